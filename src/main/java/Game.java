/*
 * Runs the MIDlet lifecycle around a single canvas and a fixed set of six sounds that the
 * constructor builds up front. The static instance field lets the static exit method reach the
 * running MIDlet. Every call to playSound first stops the sound named by currentSound, so a new
 * sound replaces the one before it. Exit goes through destroyApp, which stops sound and the
 * canvas, before notifyDestroyed.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
	private static Game instance;
	private static HangmanCanvas canvas;
	public static boolean paused = false;
	public static boolean soundEnabled = true;
	/**
	 * Index of the sound started last, or -1 when none; stopSound uses it to know what to stop and
	 * then resets it to -1.
	 */
	private static int currentSound = -1;
	public static Sound[] sounds = new Sound[6]; // index 0 és 1 egyszerű hangjel, 2-5 dallam

	private static final byte goodLetterTune[] = {
		2, 74, 58, 64, 4, 0, 20, 
		-106, -51, -109, 66, 14, 33, 37, -112,
		-94, 32, 8, 0, -92, 0};

	private static final byte wrongLetterTune[] = {
		2, 74, 58, 64, 4, 0, 14, 
		-122, -51, -104, 33, 98, 18, 33, 18, 
		4, 0, 82, 0};

	private static final byte winTune[] = {
		2, 74, 58, 64, 4, 0, 46, 
		-106, 73, 22, 65, 84, 22, 65, -126, 
		24, 65, 100, 24, 65, -94, 26, 65, 	
		-124, 26, 66, -120, -112, -102, 8, -95,
		38, -48, 104, -118, 32, -128, -128, 10,
		64, 0};

	private static final byte loseTune[] = {
		2, 74, 58, 64, 4, 0, 30, 
		-106, 70, 19, 73, 52, 19, 97, 52,
		22, 65, 86, 21, 65, 54, 19, 65, 
		38, 19, 33, 4, 4, 0, 82, 0};


	public Game() {
		instance = this;
		initSounds();
		canvas = new HangmanCanvas(Display.getDisplay(this));
	}

	public void destroyApp(boolean unconditional) {
		stopSound();
		if(canvas!=null) canvas.exit();
	}

	private static void initSounds() {
		sounds[0] = new Sound(440, 100);
		sounds[1] = new Sound(587, 100);
		sounds[2] = new Sound(goodLetterTune, 1);
		sounds[3] = new Sound(wrongLetterTune, 1);
		sounds[4] = new Sound(winTune, 1);
		sounds[5] = new Sound(loseTune, 1);
	}

	public void pauseApp() {
		// The pause flag is set before the canvas is told to pause, so the canvas can already read
		// it as true.
		canvas.pauseGame(paused = true);
	}

	public static void playSound(int index, boolean wait) {
		stopSound();
		// Sounds that are turned off and indexes out of range are ignored without error, but any
		// earlier sound has still been stopped.
		if(soundEnabled && index>=0 && index<sounds.length && sounds[index]!=null) {
			sounds[currentSound = index].play(1);
			// Only the two short tones (index 0 and 1) are waited for, by polling in a loop; the
			// longer tunes return at once so the caller is not held up.
			if(wait && index<2) while(sounds[index].getState()==Sound.SOUND_PLAYING); // várakozás a hang végéig
		}
	}

	public static void exit() {
		instance.destroyApp(false);
		// destroyApp is called by hand first because notifyDestroyed does not call it.
		instance.notifyDestroyed();
	}

	public void startApp() {
		paused = false;
		canvas.refresh();
	}

	public static void stopSound() {
		// Does nothing when nothing is playing, so it can be called any number of times.
		if(currentSound<0 || currentSound>=sounds.length || sounds[currentSound]==null) return;
		sounds[currentSound].stop();
		currentSound = -1;
	}

}
