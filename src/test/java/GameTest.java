/*
 * Runs the game's MIDlet in a headless MicroEmulator and drives it only through key presses on its
 * canvas, then checks the canvas's static and private state. Each test starts the MIDlet with
 * start(), which polls until the main menu shows, and @After destroys it again. "memory" stores
 * vanish with the MIDlet, while "file" stores live under a temporary home directory that @Before
 * empties, so only restart() within one test sees saved data. The key helpers build on one
 * another: choose() presses a number key and then the left soft key, and guess() cycles a number
 * key until the wanted letter shows.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game's jobs, with the MIDlet run by MicroEmulator headless and driven by its keys. */
public class GameTest {

    static final int LEFT = -6, RIGHT = -7;
    static final int MENU = 1, HELP = 2, RECORD = 3, INFO = 5, GAME = 10, EXIT = 11, DELETE_RECORD = 12, NEW_GAME_QUERY = 13;
    static final String[] KEYPAD = {"AÁBC", "DEÉF", "GHIÍ", "JKL", "MNOÓÖ", "PQRS", "TUÚÜV", "WXYZ"};
    static final File HOME;

    static {
        try {
            // The home directory is set once for the whole JVM, so every test shares this
            // directory.
            HOME = Files.createTempDirectory("phone").toFile(); // the record stores of --rms file
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("user.home", HOME.getPath());
    }

    HangmanCanvas canvas;

    @Before
    public void clearRecordStores() {
        // Each test then begins with no saved game, record or sound setting.
        delete(new File(HOME, ".microemulator"));
    }

    @After
    public void stop() throws Exception {
        // After the exit test the MIDlet has already ended, so destroyApp is only called while a
        // Game is still current.
        if (MIDletBridge.getCurrentMIDlet() instanceof Game) MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    // ---- the phone ----

    /** Starts the MIDlet as the host does, skips the splash with a key and waits for the menu. */
    HangmanCanvas start(String rms) throws Exception {
        // The flag is static and would otherwise carry the previous test's sound setting into this
        // one.
        Game.soundEnabled = true; // as in a new VM
        // With the system class loader the MIDlet should run on the test's own classes, so the
        // static fields read below belong to the running game.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "Game"});
        canvas = null;
        // Polls every 100 ms for at most 100 rounds (about ten seconds), until the canvas is
        // shown, the menu is up and the canvas is running.
        for (int i = 0; i < 100 && !(canvas != null && HangmanCanvas.screen == MENU && HangmanCanvas.running); i++) {
            Thread.sleep(100);
            Object shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            canvas = shown instanceof HangmanCanvas ? (HangmanCanvas) shown : null;
            // Any key other than the menu's screen is pressed through to leave the splash.
            if (canvas != null && HangmanCanvas.screen != MENU) canvas.keyPressed('0');
        }
        assertEquals("the main menu", MENU, HangmanCanvas.screen);
        return canvas;
    }

    void restart() throws Exception {
        stop();
        start("file");
    }

    void key(int key) {
        canvas.keyPressed(key);
    }

    void choose(int item) {
        key('0' + item);
        key(LEFT);
    }

    /**
     * Reads a private field by reflection. Primitive fields come back boxed, so assertEquals(2,
     * get("selected")) compares two Integers with equals.
     */
    Object get(String name) throws Exception {
        Field f = HangmanCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    WordGame game() throws Exception {
        return (WordGame) get("game");
    }

    String[] menu() throws Exception {
        return (String[]) get("menu");
    }

    /** "Új játék" on the word after wordIndex. */
    WordGame newGame(int wordIndex) throws Exception {
        // nextWord advances by wordStep from wordIndex, so newGame(1) sets index 0 and the round
        // gets word 1, as WordGameTest also shows.
        WordGame.wordIndex = wordIndex - 1;
        WordGame.wordStep = 1;
        choose(1);
        assertEquals(GAME, HangmanCanvas.screen);
        return game();
    }

    /** Chooses the letter with its number key and guesses it with the left soft key. */
    void guess(char letter) throws Exception {
        for (int k = 0; k < KEYPAD.length; k++) {
            if (KEYPAD[k].indexOf(letter) >= 0) {
                while (!game().cycleLetter.equals(String.valueOf(letter))) key('2' + k);
                key(LEFT);
                return;
            }
        }
        fail("no key for " + letter);
    }

    void solve(WordGame game) throws Exception {
        for (char c : game.currentWord.toCharArray()) {
            // Letters that repeat are guessed again, which scores nothing (guessLetter returns 0
            // for a repeat).
            if (c != ' ') guess(c);
        }
    }

    /** The best score kept in the record store "Settings", after the sound setting. */
    int savedBestScore() throws Exception {
        DataInputStream settings = canvas.readRecord("Settings");
        // The record holds the sound flag first, so it is skipped before the score is read.
        settings.readBoolean();
        return settings.readInt();
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        if (files != null) for (File c : files) delete(c);
        f.delete();
    }

    // ---- the jobs ----

    @Test
    public void startShowsTheMenuAndMovesTheBar() throws Exception {
        start("memory");
        assertArrayEquals(new String[] {"Új játék", "Útmutató", "Rekord", "Hang: Van", "Névjegy"}, menu());
        key(canvas.getKeyCode(Canvas.DOWN));
        key(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(2, get("selected"));
        key(canvas.getKeyCode(Canvas.UP));
        assertEquals(1, get("selected"));
        // Digit 4 moves the bar straight to index 3.
        key('4');
        assertEquals(3, get("selected"));
    }

    @Test
    public void playWinAndLose() throws Exception {
        start("memory");
        WordGame game = newGame(1);
        assertEquals("HUNYADI MÁTYÁS", game.currentWord);
        assertEquals("SZEMÉLY", game.categoryLabel);
        assertEquals("_______ ______", game.revealed.toString());

        guess('Á');
        assertEquals("_______ _Á__Á_", game.revealed.toString());
        guess('Q'); // wrong
        assertEquals("Q", game.wrongLetters.toString());
        solve(game);
        assertTrue(canvas.won);
        assertTrue(canvas.noGame);
        assertTrue(canvas.newRecord);
        // Eleven distinct letters at 104 each, one wrong letter at 137, and 144 per second. This
        // matches the first-minute rate in WordGameTest, so it assumes the round took under a
        // minute.
        int expected = 18000 + 11 * 104 - 137 - 144 * (int) (canvas.elapsedTime / 1000);
        assertEquals("Pont: " + expected, canvas.statusText);
        assertEquals(expected, savedBestScore());

        // The same WordGame object goes on to the next word, so the old reference is checked.
        key(LEFT); // "Új játék": the next word
        assertEquals(2, game.currentIndex);
        for (char c : "BDFGPQR".toCharArray()) guess(c); // none is in MICHAEL JACKSON
        assertFalse(canvas.won);
        assertTrue(canvas.noGame);
        // Seven wrong letters end the round as lost.
        assertEquals(7, game.wrongLetters.length());
        key(RIGHT); // "Menü"
        assertEquals(MENU, HangmanCanvas.screen);
        // With no round in progress the menu has five items again, with no entry for continuing.
        assertEquals(5, menu().length);
    }

    @Test
    public void pauseAndContinue() throws Exception {
        start("file");
        WordGame game = newGame(1);
        guess('A');
        // The sleep makes sure the clock has counted at least 300 ms before the pause.
        Thread.sleep(300);
        key(RIGHT); // "Szünet"
        assertEquals(MENU, HangmanCanvas.screen);
        assertEquals("Folytatás", menu()[0]);
        long elapsed = canvas.elapsedTime;
        assertTrue(elapsed >= 300);
        choose(0);
        assertEquals(GAME, HangmanCanvas.screen);
        assertEquals(1, game.currentIndex);
        assertEquals("A", game.guessedLetters.toString());
        Thread.sleep(300);

        MIDletBridge.getMIDletAccess().pauseApp(); // the host pauses it the same way
        assertEquals(MENU, HangmanCanvas.screen);
        assertTrue(canvas.elapsedTime >= elapsed + 300);
        // Reloaded time is expected at whole hundreds of ms, so 1234 becomes 1200.
        elapsed = canvas.elapsedTime / 100 * 100;
        // Only the "file" store survives stop(), so the paused round comes back after the restart.
        restart();
        assertEquals("Folytatás", menu()[0]);
        choose(0);
        assertEquals(1, game().currentIndex);
        assertEquals("A", game().guessedLetters.toString());
        assertEquals(elapsed, canvas.elapsedTime);
    }

    @Test
    public void newGameOverAGameInProgressAsksFirst() throws Exception {
        start("memory");
        newGame(1);
        key(RIGHT);
        // With a round paused, choosing a new game asks first instead of starting one.
        choose(1);
        assertEquals(NEW_GAME_QUERY, HangmanCanvas.screen);
        key(RIGHT); // "Nem"
        assertEquals(MENU, HangmanCanvas.screen);
        assertEquals(1, game().currentIndex);
        choose(1);
        key(LEFT); // "Igen"
        assertEquals(GAME, HangmanCanvas.screen);
        assertEquals(2, game().currentIndex);
    }

    @Test
    public void helpPagesOnToTheAboutPages() throws Exception {
        start("memory");
        choose(2);
        assertEquals(HELP, HangmanCanvas.screen);
        key(LEFT); // "Tovább": the rules fit one page
        assertEquals(INFO, HangmanCanvas.screen);
        key(RIGHT); // "Vissza"
        assertEquals(MENU, HangmanCanvas.screen);

        choose(5); // "Névjegy"
        assertEquals(INFO, HangmanCanvas.screen);
        assertEquals(0, get("subState"));
        key(LEFT);
        // A second left key on the last page stays on it (subState 1) and does not leave the
        // screen.
        key(LEFT); // on the last page
        assertEquals(INFO, HangmanCanvas.screen);
        assertEquals(1, get("subState"));
        key(RIGHT);
        assertEquals(MENU, HangmanCanvas.screen);
    }

    @Test
    public void recordShownAndDeleted() throws Exception {
        start("memory");
        solve(newGame(1));
        key(RIGHT);
        choose(3);
        assertEquals(RECORD, HangmanCanvas.screen);
        int best = (Integer) get("bestScore");
        assertTrue(best > 100);
        key(RIGHT); // "Törlés"
        assertEquals(DELETE_RECORD, HangmanCanvas.screen);
        key(LEFT); // "Igen"
        assertEquals(RECORD, HangmanCanvas.screen);
        assertEquals(0, get("bestScore"));
        assertEquals(0, savedBestScore());
        // Once the best score is 0, the right key does nothing.
        key(RIGHT); // no "Törlés" without a record
        assertEquals(RECORD, HangmanCanvas.screen);
        key(LEFT); // "Vissza"
        assertEquals(MENU, HangmanCanvas.screen);
    }

    @Test
    public void exitSavesTheSoundSettingForTheNextStart() throws Exception {
        start("file");
        choose(4); // "Hang"
        assertFalse(Game.soundEnabled);
        key(RIGHT); // "Kilép"
        assertEquals(EXIT, HangmanCanvas.screen);
        key(RIGHT); // "Nem"
        assertEquals(MENU, HangmanCanvas.screen);
        key(RIGHT);
        // The right key asks again and the left key confirms, which ends the MIDlet.
        key(LEFT); // "Igen"
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Game);

        start("file");
        // The second start reads the flag from the file store that exit wrote.
        assertFalse(Game.soundEnabled);
        assertEquals("Hang: Nincs", menu()[3]);
    }
}
