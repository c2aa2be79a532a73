import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GameMidlet in the emulator's device context, as org.microemu.app.Headless does, with
 * record stores in memory. The MIDlet's own frame thread is paused, and tests step frames the
 * way run() does: handleInput, updateScene, then paint on an offscreen screen.
 */
public abstract class GameTestBase {
	/**
	 * Soft keys and select, as the emulated handset reports them.
	 */
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;
	static final int SELECT = -20;
	static boolean deviceReady;
	GameMidlet midlet;
	GameCanvas canvas;
	Image screen;

	@Before
	public void startMidlet() throws Exception {
		if (!deviceReady) {
			// Headless keeps its emulator in a private field; setting it up once per JVM gives the
			// MIDlet a device.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common emulator = (Common) field.get(new Headless());
			List<String> params = new ArrayList<String>();
			params.add("--rms");
			params.add("memory");
			emulator.initParams(params, new DeviceEntry("Handset", null, "org/microemu/device/default/handset.xml", true, false), J2SEDevice.class);
			deviceReady = true;
		}
		// no save
		try {
			// Every test starts with no save.
			RecordStore.deleteRecordStore("dbname");
		} catch (Exception e) {
			// there was no save
		}
		midlet = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		canvas = midlet.canvas;
		midlet.startApp();
		// pauseApp stops the MIDlet's own frame thread, so only the test steps frames.
		midlet.pauseApp();
		// The emulator would paint the canvas from its own thread while a test changes it: show
		// a blank form instead, and let a frame already under way finish.
		midlet.display.setCurrent(new Form(""));
		Thread.sleep(150);
		// Images are loaded on the MIDlet's thread; wait up to 2 s for the splash image.
		for (int i = 0; i < 40 && GameCanvas.splashImage == null; i++) {
			Thread.sleep(50);
		}
		// Offscreen screen at the game's 176x208 size.
		screen = Image.createImage(176, 208);
	}

	/** Waits for the MIDlet's own frame thread to end, as it does once the game quits. */
	boolean midletEnded() throws Exception {
		Field field = GameMidlet.class.getDeclaredField("gameThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(midlet);
		// Waits at most 3 s; false when the thread is still running.
		thread.join(3000);
		return !thread.isAlive();
	}

	@After
	public void stopMidlet() {
		midlet.pauseApp();
	}

	void frame() {
		// The same order as run(): input, update, paint.
		canvas.handleInput();
		canvas.updateScene();
		canvas.paint(screen.getGraphics());
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	void press(int keyCode) {
		hold(keyCode, 1);
	}

	/** Holds a key down for count frames, then lets it go. */
	void hold(int keyCode, int count) {
		canvas.KEYPRESSED(keyCode);
		frames(count);
		canvas.KEYRELEASED(keyCode);
	}

	/** Runs frames until scene is reached; fails after limit frames. */
	void framesUntilScene(int scene, int limit) {
		for (int i = 0; i < limit && canvas.scene != scene; i++) {
			frame();
		}
		org.junit.Assert.assertEquals(scene, canvas.scene);
	}

	/** Loads a stage through scene 8, as stage travel and Continue do, and saves there. */
	void enterStage(int stage) {
		canvas.currentStage = stage;
		canvas.facingRight = true;
		// Starts the scene 8 fade at 20 frames.
		canvas.fadeTimer = 20;
		canvas.scene = 8;
		framesUntilScene(34, 30);
	}

	void toTitle() {
		framesUntilScene(46, 200);
	}

	/** A new game with keys held on the title menu, where checkCombo reads them. */
	void newGameHolding(int... keys) {
		toTitle();
		for (int i = 0; i < keys.length; i++) {
			canvas.KEYPRESSED(keys[i]);
		}
		newGame();
	}

	/** Title, new game, story skipped, loading, intro skipped: play on map 0. */
	void newGame() {
		toTitle();
		canvas.menuIndex = 0;
		press(SELECT);
		press(SOFT_LEFT);
		framesUntilScene(58, 40);
		press(SOFT_LEFT);
		org.junit.Assert.assertEquals(34, canvas.scene);
	}
}
