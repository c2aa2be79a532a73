import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageTest extends GameTestBase {

	/** Walks with the digit keys until the hero stands at (x, y), or play is interrupted. */
	void walkTo(int x, int y) {
		// Stops after 400 presses, on a scene change or an open dialog.
		for (int i = 0; i < 400 && canvas.scene == 34 && canvas.dialogClosed && (canvas.heroX != x || canvas.heroY != y); i++) {
			// Walks along x first, then along y.
			int key = canvas.heroX < x ? '6' : canvas.heroX > x ? '4' : canvas.heroY < y ? '8' : '2';
			press(key);
		}
	}

	@Test
	public void newGameRunsStoryLoadingAndIntroIntoPlayOnMapZero() {
		toTitle();
		press(SELECT);
		assertEquals(10, canvas.scene);
		// the story crawls up until it is off the screen
		framesUntilScene(56, 600);
		framesUntilScene(58, 40);
		assertEquals(0, GameCanvas.mapIndex);
		int startX = canvas.heroX;
		// the intro pans left and down on its own, then play begins
		framesUntilScene(34, 200);
		assertTrue(canvas.heroX < startX);
		assertEquals(500, canvas.hp);
		assertEquals(1, canvas.level);
		assertNotNull(canvas.actorArray[0]);
	}

	@Test
	public void newGameSkipsStoryAndIntroToTheStageEntrance() {
		newGame();
		assertEquals(0, GameCanvas.mapIndex);
		assertEquals(canvas.entranceRects[0][0], canvas.heroX);
		// The hero stands 16 px above the entrance rectangle's y.
		assertEquals(canvas.entranceRects[0][1] - 16, canvas.heroY);
	}

	@Test
	public void clearedStageExitLeadsToNextStageAndEntranceLeadsBack() throws Exception {
		newGame();
		int[] exit = canvas.exitRects[0];
		walkTo(exit[0], exit[1] - 16);
		assertEquals(7, canvas.scene);
		framesUntilScene(8, 30);
		// the stage name is shown while the screen is dark
		assertTrue(canvas.fadeTimer >= 16);
		// Two more frames load the next stage.
		frames(2);
		assertEquals(1, canvas.currentStage);
		assertEquals(1, GameCanvas.mapIndex);
		framesUntilScene(34, 30);
		assertEquals(canvas.entranceRects[1][0], canvas.heroX);
		// Opening with false throws when no store exists, so this shows the stage was saved.
		RecordStore.openRecordStore("dbname", false).closeRecordStore();
		// Reset so that loadGame has to bring the stage back.
		canvas.currentStage = 0;
		assertTrue(canvas.loadGame());
		assertEquals(1, canvas.currentStage);

		// step off the entrance, then back onto it
		walkTo(canvas.heroX + 16, canvas.heroY);
		walkTo(canvas.heroX - 16, canvas.heroY);
		assertEquals(7, canvas.scene);
		framesUntilScene(34, 60);
		assertEquals(0, canvas.currentStage);
		assertEquals(exit[0], canvas.heroX);

		// an uncleared stage does not let the hero on
		canvas.stageCleared[0] = false;
		walkTo(canvas.heroX - 16, canvas.heroY);
		walkTo(exit[0], exit[1] - 16);
		frames(5);
		assertEquals(34, canvas.scene);
		assertEquals(0, canvas.currentStage);
	}

	@Test
	public void storyEventAtStageThreeExitTypesOutAndPlayGoesOn() {
		newGame();
		enterStage(3);
		int[] exit = canvas.exitRects[3];
		walkTo(exit[0], exit[1] - 16);
		assertFalse(canvas.dialogClosed);
		// Stage 3 starts uncleared; the exit event clears it.
		assertTrue(canvas.stageCleared[3]);
		frame();
		assertNotNull(canvas.stageTexts);
		int lines = canvas.stageTexts.length;
		int pages = 0;
		for (int i = 0; i < 2000 && !canvas.dialogClosed; i++) {
			frame();
			if (!canvas.typing) {
				// the page is typed out: a key turns it
				pages++;
				press('5');
			}
		}
		assertTrue(canvas.dialogClosed);
		// Each line takes at least one page.
		assertTrue(pages >= lines);
		// stageTextsTable[10] holds this event's three lines.
		assertEquals(10, canvas.eventId);
		// play goes on, and the cleared stage now lets the hero on
		frame();
		assertEquals(7, canvas.scene);
	}

	@Test
	public void pauseKeyAndHideNotifyPausePlay() {
		newGame();
		press(SOFT_LEFT);
		assertEquals(55, canvas.scene);
		int heroX = canvas.heroX;
		// Walking does nothing while paused.
		press('6');
		assertEquals(heroX, canvas.heroX);
		press(SOFT_LEFT);
		assertEquals(34, canvas.scene);

		// hideNotify pauses play, and showNotify leaves it paused.
		canvas.hideNotify();
		assertFalse(canvas.visible);
		assertEquals(55, canvas.scene);
		canvas.showNotify();
		assertTrue(canvas.visible);
		assertEquals(55, canvas.scene);
	}

	@Test
	public void inGameMenuResumesLoadsGoesToTitleAndExits() throws Exception {
		newGame();
		walkTo(canvas.heroX + 40, canvas.heroY);
		int heroX = canvas.heroX;
		// resume keeps the hero where it was
		press(SOFT_RIGHT);
		framesUntilScene(47, 30);
		canvas.menuIndex = 0;
		press(SELECT);
		framesUntilScene(34, 60);
		assertEquals(heroX, canvas.heroX);
		// Resume loads the hero's images again.
		assertNotNull(GameCanvas.standImage);

		// load goes back to the last save, the start of the stage
		canvas.score = 900;
		press(SOFT_RIGHT);
		framesUntilScene(47, 30);
		canvas.menuIndex = 1;
		press(SELECT);
		framesUntilScene(34, 60);
		assertEquals(0, canvas.score);
		assertEquals(canvas.entranceRects[0][0], canvas.heroX);

		press(SOFT_RIGHT);
		framesUntilScene(47, 30);
		canvas.menuIndex = 4;
		press(SELECT);
		assertEquals(46, canvas.scene);
		frame();

		newGame();
		press(SOFT_RIGHT);
		framesUntilScene(47, 30);
		canvas.menuIndex = 5;
		press(SELECT);
		assertTrue(midletEnded());
	}
}
