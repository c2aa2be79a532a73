/*
 * Runs the MIDlet's own frame thread in real time, unlike the stepped tests, to check start-up,
 * pause and resume, and exit.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameTestBase {

	private void runFor(int millis) throws Exception {
		Thread.sleep(millis);
	}

	@Test
	public void startReachesTitleMenuWithItsImages() throws Exception {
		// GameTestBase showed a blank form and paused the MIDlet, so the canvas is shown again and
		// the frames restart.
		midlet.display.setCurrent(canvas);
		midlet.startApp();
		for (int i = 0; i < 200 && canvas.scene != 46; i++) {
			runFor(50);
		}
		assertEquals(46, canvas.scene);
		assertNotNull(GameCanvas.menuBgImage);
		assertNotNull(GameCanvas.optionIconImage);
		assertNotNull(GameCanvas.hudImage);
		// a resource stream may give fewer bytes than asked for in one read, as a jar's does
		InputStream stream = new FilterInputStream(canvas.openResource("/images/menu.bin")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 16));
			}
		};
		// The first chunk is read and dropped. The second must match menuTitleImage's width even
		// though each read gives at most 16 bytes.
		canvas.readImageChunk(stream);
		assertEquals(GameCanvas.menuTitleImage.getWidth(), canvas.readImageChunk(stream).getWidth());
	}

	@Test
	public void pauseAppAndStartAppStopAndRestartTheFrames() throws Exception {
		int menuAnim = GameCanvas.menuAnim;
		runFor(300);
		// menuAnim changes only while the frame thread runs, so it stays the same after the pause
		// in setup.
		assertEquals(menuAnim, GameCanvas.menuAnim);
		midlet.startApp();
		runFor(300);
		assertNotEquals(menuAnim, GameCanvas.menuAnim);
		midlet.pauseApp();
		// A frame already under way when pauseApp returns may still change menuAnim, so the
		// reference is taken after 100 ms.
		runFor(100);
		menuAnim = GameCanvas.menuAnim;
		runFor(300);
		assertEquals(menuAnim, GameCanvas.menuAnim);
	}

	@Test
	public void exitFromTheTitleEndsTheMidlet() throws Exception {
		toTitle();
		// left from the first item wraps to the last, exit
		press(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(5, canvas.menuIndex);
		press(SELECT);
		assertTrue(midletEnded());
	}
}
