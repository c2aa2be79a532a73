import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common emulator = (Common) field.get(new Headless());
			List<String> params = new ArrayList<String>();
			params.add("--rms");
			params.add("memory");
			emulator.initParams(params, new DeviceEntry("Handset", null, "org/microemu/device/default/handset.xml", true, false), J2SEDevice.class);
			deviceReady = true;
		}
		try {
			RecordStore.deleteRecordStore("dbname");
		} catch (Exception e) {
			// no save yet
		}
		midlet = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		canvas = midlet.canvas;
		midlet.pauseApp();
		// lets a frame already under way finish
		Thread.sleep(150);
		screen = Image.createImage(176, 208);
	}

	@After
	public void stopMidlet() {
		midlet.pauseApp();
	}

	void frame() {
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
		canvas.KEYPRESSED(keyCode);
		frame();
		canvas.KEYRELEASED(keyCode);
	}

	/** Runs frames until scene is reached; fails after limit frames. */
	void framesUntilScene(int scene, int limit) {
		for (int i = 0; i < limit && canvas.scene != scene; i++) {
			frame();
		}
		org.junit.Assert.assertEquals(scene, canvas.scene);
	}

	void toTitle() {
		framesUntilScene(46, 200);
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
