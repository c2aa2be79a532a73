/*
 * Drives Actor through whole game frames on the canvas that GameTestBase starts. Each test starts
 * a game, moves actors next to the hero by setting their x and y, presses keys, steps frames, and
 * then checks hp, life, score, scenes and map latches. Actors are looked up by kind in
 * canvas.actorArray. One counts as collected once that array no longer holds it. dropsWillBe swaps
 * the static GameCanvas.random, so its value holds for every later drop in the test.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class ActorTest extends GameTestBase {

	/**
	 * Returns the first actor of that kind in array order. fail throws, so the null return is
	 * never reached.
	 */
	Actor actorOfKind(int kind) {
		for (int i = 0; i < canvas.actorArray.length; i++) {
			if (canvas.actorArray[i] != null && canvas.actorArray[i].kind == kind) {
				return canvas.actorArray[i];
			}
		}
		fail("no actor of kind " + kind);
		return null;
	}

	/**
	 * Both boxes are 16x32 in Actor.overlaps, so dx 16 puts the actor touching the hero's right
	 * side without overlapping it.
	 */
	Actor place(Actor actor, int dx, int dy) {
		actor.x = canvas.heroX + dx;
		actor.y = canvas.heroY + dy;
		return actor;
	}

	/**
	 * Compares identity, not kind, so another actor of the same kind does not count.
	 */
	boolean collected(Actor actor) {
		for (int i = 0; i < canvas.actorArray.length; i++) {
			if (canvas.actorArray[i] == actor) return false;
		}
		return true;
	}

	/** The hero faces right after the intro: a sword blow on an enemy just right of it. */
	void swordKill(Actor enemy) {
		place(enemy, 16, 0);
		press('5');
		// A defeated actor lies until actionState is 0, calls defeat, and only then leaves the
		// array, so this takes several frames; 20 is the limit.
		for (int i = 0; i < 20 && !collected(enemy); i++) {
			frame();
		}
		assertTrue(collected(enemy));
	}

	/** Runs frames until the skill cast, and the icon flight after it, are over. */
	void waitForCast() {
		// Stopping at 6 as well means a hit from an enemy also ends the wait, since hitHero sets
		// actionState 6.
		for (int i = 0; i < 60 && canvas.actionState != 0 && canvas.actionState != 6; i++) {
			frame();
		}
	}

	void waitForHero() {
		for (int i = 0; i < 60 && canvas.actionState != 0; i++) {
			frame();
		}
		assertEquals(0, canvas.actionState);
	}

	/** canvas.randomRange(0, 2) then gives value. */
	void dropsWillBe(final int value) {
		// Only the no-argument nextInt is replaced, and every call returns the same number.
		GameCanvas.random = new Random() {
			public int nextInt() {
				return value * 2;
			}
		};
	}

	@Test
	public void enemyWalksToTheHeroAndHurtsIt() {
		newGame();
		Actor enemy = place(actorOfKind(1), 48, 0);
		// From 48 px at 2 px a frame the enemy needs at least 17 frames to overlap (48 - 2 * 17 =
		// 14 < 16). The loop stops at the first hit, since REST would hold back a second one.
		for (int i = 0; i < 40 && canvas.hp == 500; i++) {
			frame();
		}
		assertEquals(500 - enemy.power, canvas.hp);
		assertEquals(6, canvas.actionState);
		assertTrue(enemy.x < canvas.heroX + 16);
		// the hero cannot walk into it
		assertFalse(GameCanvas.canMoveRight);
		assertTrue(GameCanvas.canMoveLeft);
	}

	@Test
	public void heldOneThreeSevenNineAtNewGameKeepsHpFromGoingBelowZero() {
		newGameHolding('1', '3', '7', '9');
		canvas.hp = 3;
		// At dx 10 the enemy overlaps at once and may hit again every REST frames whenever the
		// hero stands, so any hit on hp 3 would go below zero.
		place(actorOfKind(1), 10, 0);
		frames(60);
		assertEquals(0, canvas.hp);
		assertEquals(34, canvas.scene);
	}

	@Test
	public void hpBelowZeroEndsTheGameAndSavesLevelAndScoreAtDeath() {
		newGame();
		canvas.level = 2;
		canvas.score = 640;
		canvas.hp = 3;
		place(actorOfKind(1), 10, 0);
		framesUntilScene(36, 10);
		framesUntilScene(46, 200);
		assertEquals(1, canvas.menuIndex);
		// These are reset after the death, so the asserts below pass only if loadGame reads 2 and
		// 640 back from the save.
		canvas.level = 1;
		canvas.score = 0;
		assertTrue(canvas.loadGame());
		assertEquals(2, canvas.level);
		assertEquals(640, canvas.score);
	}

	@Test
	public void wallsStopEnemiesAsTheyStopTheHero() {
		newGame();
		Actor enemy = place(actorOfKind(2), 64, 0);
		// a blocking tile between them, at the height of the enemy's feet
		int col = (canvas.heroX + 40) / 16;
		int row = (canvas.heroY + 16) / 16;
		GameCanvas.mapCells[col + row * canvas.mapCols] = 3 + 18 * 100;
		for (int i = 0; i < 30; i++) {
			frame();
			// Checks the enemy's lower half, inset by one pixel (x + 1..x + 15, y + 17..y + 31),
			// against the 16x16 tile.
			boolean inWall = enemy.x + 1 < col * 16 + 16 && col * 16 < enemy.x + 15 && enemy.y + 17 < row * 16 + 16 && row * 16 < enemy.y + 31;
			assertFalse(inWall);
		}
		// it finds its way around
		assertTrue(enemy.y != canvas.heroY);
	}

	@Test
	public void specialActorBlocksTheHeroAndIsNotFought() {
		newGame();
		Actor special = place(actorOfKind(8), 24, 0);
		hold('6', 10);
		// Kind 8 still runs the side-blocking part of update before it returns, which is what
		// stops the hero.
		assertTrue(canvas.heroX + 16 <= special.x);
		press('5');
		frames(10);
		assertFalse(collected(special));
		// Kind 8 skips takeStrikes and so never reaches defeat, leaving the score at 0.
		assertEquals(0, canvas.score);
	}

	@Test
	public void rangedEnemyShootsAlongItsLine() {
		newGame();
		place(actorOfKind(3), 80, 0);
		int[] shot = null;
		// reload starts at 20 plus the spawn index and drops once in each frame shoot runs. At dx
		// 80 the hero is in line (along 80 <= 96, across 0 <= 12), so the shot goes left,
		// direction 1.
		for (int i = 0; i < 80 && shot == null; i++) {
			frame();
			for (int k = 0; k < canvas.effects.length; k++) {
				if (canvas.effects[k] != null) shot = canvas.effects[k];
			}
		}
		assertNotNull(shot);
		assertEquals(0, shot[4]);
		assertEquals(1, shot[2]);
		for (int i = 0; i < 10 && canvas.hp == 500; i++) {
			frame();
		}
		assertEquals(494, canvas.hp);
	}

	@Test
	public void swordDefeatsEnemiesForScoreDropsAndALevelUp() {
		newGame();
		// Ten points short of the next level, so any reward of 10 or more crosses it.
		int score = canvas.nextExpBase - 10;
		canvas.score = score;
		canvas.hp = 300;
		dropsWillBe(2);
		Actor first = actorOfKind(1);
		int reward = first.reward;
		swordKill(first);
		assertEquals(score + reward, canvas.score);
		// the heal: 30% of maxHpBase
		assertEquals(4, canvas.actionState);
		waitForHero();
		assertEquals(2, canvas.level);
		assertEquals(300 + canvas.maxHpBase * 3 / 10, canvas.hp);
		assertEquals(canvas.levelPower[1], canvas.attackPower);

		dropsWillBe(0);
		swordKill(actorOfKind(2));
		// the strength bonus
		assertEquals(2, canvas.bonusKind);
		assertEquals(canvas.levelPower[1] + canvas.bonusPower, canvas.attackPower);
		waitForHero();

		// the third kill on a map teaches the next skill: its cast plays, then it is charged
		swordKill(actorOfKind(3));
		assertEquals(1, canvas.skillsLearnt);
		waitForHero();
		assertTrue(canvas.pieceDone[0]);
	}

	@Test
	public void learntSkillIsCastWithItsKeyHitsItsAreaOnceAndRecharges() {
		newGame();
		press('1');
		assertEquals(0, canvas.actionState);
		canvas.pieceDone[0] = true;
		Actor near = place(actorOfKind(1), 40, 0);
		Actor far = place(actorOfKind(2), 100, 0);
		Actor outside = place(actorOfKind(4), 40, -100);
		// 1000 life keeps all three alive, so a single strike shows up as exactly one attackPower
		// off.
		near.life = far.life = outside.life = 1000;
		press('1');
		assertEquals(1, canvas.actionState);
		waitForCast();
		// Facing right, LINE_RECTS covers heroX + 16..heroX + 128 and heroY + 8..heroY + 24. That
		// box takes in dx 40 and dx 100, but not the actor 100 px above. struckBy keeps each actor
		// to one hit per cast.
		assertEquals(1000 - canvas.attackPower, near.life);
		assertEquals(1000 - canvas.attackPower, far.life);
		assertEquals(1000, outside.life);
		assertFalse(canvas.pieceDone[0]);
		assertTrue(canvas.pieceReady[0]);
		// Clearing the actors keeps any of them from hurting the hero during the 800 recharge
		// frames.
		for (int i = 0; i < canvas.actorArray.length; i++) {
			canvas.actorArray[i] = null;
		}
		frames(800);
		assertTrue(canvas.pieceDone[0]);
	}

	@Test
	public void heldTwoFourSixEightCastsEachSkillUnchargedOnItsArea() {
		newGameHolding('2', '4', '6', '8');
		// skill key, its actionState, and an x inside and outside its area to the right
		int[][] casts = { { '3', 3, 20, 100 }, { '7', 7, 60, 170 }, { '9', 9, 60, 200 } };
		for (int c = 0; c < casts.length; c++) {
			Actor inside = place(actorOfKind(1 + c), casts[c][2], 0);
			Actor outside = place(actorOfKind(4 + c), casts[c][3], 0);
			inside.life = outside.life = 1000;
			press(casts[c][0]);
			assertEquals(casts[c][1], canvas.actionState);
			waitForCast();
			assertEquals("skill " + (char) casts[c][0], 1000 - canvas.attackPower, inside.life);
			assertEquals("skill " + (char) casts[c][0], 1000, outside.life);
			assertFalse(GameCanvas.shockActive || GameCanvas.stormActive);
			// Moves both actors away, so neither can hit the hero while it finishes.
			inside.x = outside.x = 300;
			waitForHero();
		}
	}

	@Test
	public void beatingTheLastBossWinsAndResetsTheSave() {
		newGame();
		canvas.score = 700;
		enterStage(7);
		Actor boss = actorOfKind(7);
		assertEquals(3000, boss.life);
		// 50 life goes below zero at one sword blow.
		boss.life = 50;
		place(boss, 16, 0);
		press('5');
		framesUntilScene(35, 20);
		framesUntilScene(46, 200);
		assertEquals(0, canvas.menuIndex);
		// Set again so the asserts below show the save was reset to score 0 and stage 0.
		canvas.score = 700;
		assertTrue(canvas.loadGame());
		assertEquals(0, canvas.score);
		assertEquals(0, canvas.currentStage);
	}

	@Test
	public void beatenBossOnMapOneDoesNotReturn() {
		newGame();
		enterStage(1);
		Actor boss = actorOfKind(7);
		boss.life = 50;
		swordKill(boss);
		// defeat latches this for a kind 7 actor on map 1, and the next spawn reads it.
		assertTrue(canvas.eventLatched[1][3]);
		enterStage(1);
		for (int i = 0; i < canvas.actorArray.length; i++) {
			assertTrue(canvas.actorArray[i] == null || canvas.actorArray[i].kind != 7);
		}
	}
}
