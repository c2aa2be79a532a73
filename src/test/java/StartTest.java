import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameTestBase {

	private void runFor(int millis) throws Exception {
		Thread.sleep(millis);
	}

	@Test
	public void startReachesTitleMenuWithItsImages() throws Exception {
		midlet.display.setCurrent(canvas);
		midlet.startApp();
		for (int i = 0; i < 200 && canvas.scene != 46; i++) {
			runFor(50);
		}
		assertEquals(46, canvas.scene);
		assertNotNull(GameCanvas.menuBgImage);
		assertNotNull(GameCanvas.optionIconImage);
		assertNotNull(GameCanvas.hudImage);
	}

	@Test
	public void pauseAppAndStartAppStopAndRestartTheFrames() throws Exception {
		int menuAnim = GameCanvas.menuAnim;
		runFor(300);
		assertEquals(menuAnim, GameCanvas.menuAnim);
		midlet.startApp();
		runFor(300);
		assertNotEquals(menuAnim, GameCanvas.menuAnim);
		midlet.pauseApp();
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
