import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {

	@Test
	public void startReachesTitleMenuWithItsImages() throws Exception {
		midlet.startApp();
		for (int i = 0; i < 100 && canvas.scene != 46; i++) {
			Thread.sleep(50);
		}
		assertEquals(46, canvas.scene);
		assertNotNull(GameCanvas.menuBgImage);
		assertNotNull(GameCanvas.optionIconImage);
		assertNotNull(GameCanvas.hudImage);
	}
}
