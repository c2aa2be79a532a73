/*
 * Steps the title menu and its sub-screens by setting canvas.menuIndex directly and pressing
 * select and the soft keys, then checks canvas.scene and the list scroll. The scenes compared are
 * 46 for the title, 48 for the help index with its pages 49 to 52, 53 for sound, 54 for About and
 * 47 for the in-game menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends GameTestBase {

	@Test
	public void helpShowsEachOfItsFourPagesWithScrollingAndBack() {
		toTitle();
		canvas.menuIndex = 3;
		press(SELECT);
		assertEquals(48, canvas.scene);
		for (int page = 0; page < 4; page++) {
			canvas.menuIndex = page;
			press(SOFT_RIGHT);
			assertEquals(49 + page, canvas.scene);
			// Each page needs more than five rows, or there would be nothing to scroll.
			assertTrue(canvas.menuCount > 5);
			press('2');
			assertEquals(0, canvas.menuScroll);
			// One '8' per row is more than enough, so the scroll must stop at menuCount - 5, the
			// last five rows.
			for (int i = 0; i < canvas.menuCount; i++) {
				press('8');
			}
			assertEquals(canvas.menuCount - 5, canvas.menuScroll);
			press('2');
			assertEquals(canvas.menuCount - 6, canvas.menuScroll);
			press(SOFT_LEFT);
			assertEquals(48, canvas.scene);
			assertEquals(0, canvas.menuScroll);
		}
		press(SOFT_LEFT);
		assertEquals(46, canvas.scene);
	}

	@Test
	public void aboutListScrollsAndGoesBack() {
		toTitle();
		canvas.menuIndex = 4;
		press(SELECT);
		assertEquals(54, canvas.scene);
		// Five presses against the seven About rows stop the scroll at 2 (7 - 5), and one '2'
		// brings it to 1.
		for (int i = 0; i < 5; i++) {
			press('8');
		}
		assertEquals(GameData.menuTexts.length - 5, canvas.menuScroll);
		press('2');
		assertEquals(GameData.menuTexts.length - 6, canvas.menuScroll);
		press(SOFT_LEFT);
		assertEquals(46, canvas.scene);
	}

	@Test
	public void aboutOpensAfterBackFromHelp() {
		toTitle();
		canvas.menuIndex = 3;
		press(SELECT);
		press(SOFT_LEFT);
		assertEquals(46, canvas.scene);
		canvas.menuIndex = 4;
		// a press lasts more than one frame on the phone
		hold(SELECT, 2);
		assertEquals(54, canvas.scene);
	}

	@Test
	public void soundOptionSetsMusicFromTitleAndInGameMenu() {
		toTitle();
		canvas.menuIndex = 2;
		press(SELECT);
		assertEquals(53, canvas.scene);
		press(canvas.getKeyCode(Canvas.DOWN));
		press(SELECT);
		assertFalse(canvas.musicOn);
		assertEquals(46, canvas.scene);

		newGame();
		press(SOFT_RIGHT);
		framesUntilScene(47, 30);
		canvas.menuIndex = 2;
		press(SELECT);
		assertEquals(53, canvas.scene);
		press(canvas.getKeyCode(Canvas.DOWN));
		// From the in-game menu, soft right ends with music on and returns to scene 47, not the
		// title.
		press(SOFT_RIGHT);
		assertTrue(canvas.musicOn);
		assertEquals(47, canvas.scene);
	}

	@Test
	public void continueNeedsASaveAndBringsBackStageLevelAndScore() {
		toTitle();
		canvas.menuIndex = 1;
		// GameTestBase deletes the record store, so with no save Continue leaves the title where
		// it is.
		press(SELECT);
		assertEquals(46, canvas.scene);

		newGame();
		canvas.level = 3;
		canvas.score = 2500;
		enterStage(2);
		// the in-game menu, back to the title, where a new game would reset everything
		press(SOFT_RIGHT);
		framesUntilScene(47, 30);
		canvas.menuIndex = 4;
		press(SELECT);
		assertEquals(46, canvas.scene);
		// Reset on the title, so the asserts after Continue can pass only with values read back
		// from the save.
		canvas.level = 1;
		canvas.score = 0;
		canvas.currentStage = 0;

		canvas.menuIndex = 1;
		press(SELECT);
		framesUntilScene(34, 60);
		assertEquals(2, canvas.currentStage);
		assertEquals(2, GameCanvas.mapIndex);
		assertEquals(3, canvas.level);
		assertEquals(2500, canvas.score);
		// maxHpBase is rebuilt from the level
		assertEquals(550, canvas.maxHpBase);
	}
}
