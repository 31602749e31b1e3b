/*
 * Checks WordGame on its own, without a phone: key cycling, how guesses are answered, the score
 * and its time cost, and the save/load round trip. wordIndex and wordStep are static, so @Before
 * resets them before each test and calls nextWord to give every test the same first word.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The rules that a round rests on. */
public class WordGameTest {

    WordGame game = new WordGame();

    @Before
    public void hunyadi() {
        // JUnit makes a new instance for each test, but the static index would otherwise keep
        // moving from test to test.
        WordGame.wordIndex = 0;
        WordGame.wordStep = 1;
        game.nextWord(); // "HUNYADI MÁTYÁS"
    }

    @Test
    public void keysCycleTheirLettersAndWrap() {
        // Key 1 has no letters, so it returns false and leaves the cycled letter empty.
        assertFalse(game.pressKey(1));
        assertEquals("", game.cycleLetter);
        String got = "";
        for (int i = 0; i < 5; i++) {
            game.pressKey(2);
            got += game.cycleLetter;
        }
        // The fifth press wraps back to the first letter of the key.
        assertEquals("AÁBCA", got);
        game.pressKey(8); // another key starts at its first letter
        assertEquals("T", game.cycleLetter);
        game.pressKey(8);
        assertEquals("U", game.cycleLetter);
    }

    @Test
    public void guessesAnswerAndScore() {
        // Returns the count of new letters found, 0 for a repeat or a non-letter, and -1 for a
        // miss.
        assertEquals(1, game.guessLetter("a"));
        assertEquals("____A__ ______", game.revealed.toString());
        assertEquals(0, game.guessLetter("A")); // repeated
        assertEquals(0, game.guessLetter("1")); // not a letter
        assertEquals(-1, game.guessLetter("B"));
        assertEquals(-1, game.guessLetter("C"));
        assertEquals(18000 + 104 - 137 - 2 * 137, game.calculateScore(0));

        // A string of several letters counts them all as wrong but gets one -1 answer. The seventh
        // wrong letter then answers -2.
        assertEquals(-1, game.guessLetter("EFGJ"));
        assertEquals(-2, game.guessLetter("K")); // the seventh wrong letter
        assertEquals("BCEFGJK", game.wrongLetters.toString());

        game.nextWord();
        // Guessing the whole answer at once answers 2.
        assertEquals(2, game.guessLetter("MICHAEL JACKSON"));
    }

    @Test
    public void timeCostsPointsPerMinuteDownToAFloor() {
        // The cost per second falls each minute, from 144 to 82, 45, 15 and then 10. 90 s costs
        // 60·144 + 30·82.
        assertEquals(18000 - 144 * 60 - 82 * 30, game.calculateScore(90 * 1000));
        game.nextWord();
        assertEquals(18000 - (144 + 82 + 45 + 15) * 60 - 10 * 20, game.calculateScore(260 * 1000));
        game.nextWord();
        // Ten minutes would cost more than is left, so the score stops at its floor of 100.
        assertEquals(100, game.calculateScore(10 * 60 * 1000));
    }

    @Test
    public void saveThenLoadGivesBackTheRound() throws Exception {
        game.guessLetter("AQ");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.save(new DataOutputStream(bytes));

        WordGame loaded = new WordGame();
        assertTrue(loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertEquals(1, loaded.currentIndex);
        assertEquals("SZEMÉLY", loaded.categoryLabel);
        assertEquals("____A__ ______", loaded.revealed.toString());
        assertEquals("AQ", loaded.guessedLetters.toString());
        assertEquals("Q", loaded.wrongLetters.toString());
        // An empty stream loads nothing and returns false.
        assertFalse(loaded.load(new DataInputStream(new ByteArrayInputStream(new byte[0]))));
    }
}
