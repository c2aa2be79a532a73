import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor on a map, 16x32 px like the hero. Kinds 1..6 are enemies, 7 a boss and 8 the special
 * actor. GameCanvas spawns them from the map, updates each one every frame, draws those on screen
 * and collects the ones in state 15. Directions are the hero's: 0 down, 1 left, 2 right, 3 up.
 */
public class Actor {
	// px an actor walks each frame
	static final int SPEED = 2;
	// the kill on a map that drops the next skill
	static final int KILLS_FOR_SKILL = 3;
	// frames between two shots
	static final int RELOAD = 40;
	// frames an actor rests after it hits, so that the hero gets a turn
	static final int REST = 16;
	// effect kind that each actor kind shoots, -1 for none. The boss picks its own.
	static final int[] SHOTS = { -1, -1, -1, 0, 1, -1, 2, -1, -1 };
	// sword reach and skill 1's flying swords, {x, y, width, height} from the hero, by facing
	static final int[][] SWORD_RECTS = { { 0, 16, 16, 32 }, { -16, 0, 16, 32 }, { 16, 0, 16, 32 }, { 0, -16, 16, 32 } };
	/**
	 * Each lane runs 112 px past the hero's body; the down lane starts 32 px below the hero's top,
	 * at its feet.
	 */
	static final int[][] LINE_RECTS = { { 0, 32, 16, 112 }, { -112, 8, 112, 16 }, { 16, 8, 112, 16 }, { 0, -112, 16, 112 } };

	GameCanvas canvas;
	int x;
	int y;
	int state = 0;
	int kind;
	int mode = 0;
	int itemType = 0;
	int points = 0;
	int spriteSlot;
	int life;
	int power;
	int reward;
	int direction = 0;
	int walkTick = 0;
	// the way round a wall, -1 when none
	int detour = -1;
	int reload;
	// actionState of the swing or cast that last struck this actor, so each strikes once
	int struckBy = 0;
	int hurtTimer = 0;
	int fireTimer = 0;
	int rest = 0;
	boolean walking = false;

	public Actor(GameCanvas canvas, int kind, int x, int y, int spriteSlot, int life, int power, int reward, int index) {
		this.canvas = canvas;
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.spriteSlot = spriteSlot;
		this.life = life;
		this.power = power;
		this.reward = reward;
		// actors spawned together do not all shoot on the same frame
		reload = RELOAD / 2 + index % RELOAD;
	}

	/**
	 * Open-edged box test against this actor's 16x32 body, so boxes that only touch do not
	 * overlap.
	 */
	public boolean overlaps(int ox, int oy, int width, int height) {
		return x < ox + width && ox < x + 16 && y < oy + height && oy < y + 32;
	}

	/**
	 * Direction of (dx, dy). dy counts half, since bodies are twice as tall as wide.
	 */
	static int side(int dx, int dy) {
		// Ties go vertical. dx 10, dy -18 gives 20 > 18, so right (2); dx 8, dy -18 gives 16, so
		// up (3).
		if (Math.abs(dx) * 2 > Math.abs(dy)) {
			return dx < 0 ? 1 : 2;
		}
		return dy < 0 ? 3 : 0;
	}

	/**
	 * The timers tick first, even for an actor that lies defeated or is off screen.
	 */
	public void update(int heroX, int heroY) {
		if (hurtTimer > 0) {
			hurtTimer--;
		}
		if (fireTimer > 0) {
			fireTimer--;
		}
		if (rest > 0) {
			rest--;
		}
		walking = false;
		// A defeated actor lies until the hero's swing or cast is over, so that its drop can be
		// taken (collectItem gives nothing during a cast, and a skill only while the hero stands).
		if (life <= 0 && kind != 8) {
			if (canvas.actionState == 0) {
				defeat();
			}
			return;
		}
		// Once the hero's action changes, a new swing or cast may strike again; the same one never
		// strikes twice.
		if (canvas.actionState != struckBy) {
			struckBy = 0;
		}
		if (kind != 8) {
			takeStrikes(heroX, heroY);
			// Struck down this frame: it neither blocks nor moves, and from the next frame it only
			// lies.
			if (life <= 0) return;
		}
		int toHero = side(heroX - x, heroY - y);
		// Next to the hero: the hero cannot walk into this side. updateGame frees all four
		// sides again each frame.
		int reach = canvas.moveSpeed;
		// The hero's box is grown by its move speed on each side, so blocking starts before the
		// bodies overlap. toHero is the hero's side, so the hero may not move back towards the
		// actor.
		if (overlaps(heroX - reach, heroY - reach, 16 + reach * 2, 32 + reach * 2)) {
			switch (toHero) {
				case 0:
					GameCanvas.canMoveUp = false;
					break;
				case 1:
					GameCanvas.canMoveRight = false;
					break;
				case 2:
					GameCanvas.canMoveLeft = false;
					break;
				case 3:
					GameCanvas.canMoveDown = false;
					break;
			}
		}
		// Off screen an actor still blocks and takes strikes, but it neither walks nor shoots.
		// Kind 8 never walks.
		if (kind == 8 || !canvas.inView(x, y)) {
			return;
		}
		// While touching the hero the actor hits instead of walking, and its reload does not count
		// down.
		if (overlaps(heroX, heroY, 16, 32)) {
			direction = toHero;
			hitHero(toHero);
		} else if (mode == 4) {
			// overlapping another actor: step aside, across the way to the hero
			mode = 0;
			// The spriteSlot parity splits neighbours. Coming from above or below they go left (1)
			// or right (2); coming from the side they go down (0) or up (3), since 0 * 3 = 0 and 1
			// * 3 = 3.
			if (toHero == 0 || toHero == 3) {
				step(1 + spriteSlot % 2);
			} else {
				step(spriteSlot % 2 * 3);
			}
		} else {
			if (step(toHero)) {
				// blocked: go round along the other axis, keeping to one side until the way is free
				if (detour < 0) {
					// off is the hero's offset across the blocked way. With off 0 the parity picks
					// the side, so a crowd at a wall splits.
					int off = toHero == 1 || toHero == 2 ? heroY - y : heroX - x;
					boolean before = off < 0 || off == 0 && spriteSlot % 2 == 0;
					detour = toHero == 1 || toHero == 2 ? (before ? 3 : 0) : (before ? 1 : 2);
				}
				step(detour);
				// It keeps facing the hero while it goes round, for its sprite row and its shots.
				direction = toHero;
			} else {
				// The way is free again, so the next wall picks a side anew.
				detour = -1;
			}
			shoot(heroX, heroY, toHero);
		}
	}

	// walks one step with the hero's own map and wall tests; true when blocked
	private boolean step(int dir) {
		// computeMove gives {x, y, 1 when blocked}.
		int[] moved = canvas.computeMove(x, y, dir, SPEED);
		x = moved[0];
		y = moved[1];
		direction = dir;
		walking = true;
		walkTick++;
		return moved[2] == 1;
	}

	// as updateEffects hits: only a standing or striking hero is hurt
	private void hitHero(int push) {
		// rest keeps one actor from hitting on every frame. A hurt, casting or walking hero is not
		// hit.
		if (rest == 0 && (canvas.actionState == 0 || canvas.actionState == 5)) {
			rest = REST;
			canvas.actionState = 6;
			canvas.hp -= power;
			canvas.knockbackDir = push;
			canvas.animTick = 0;
			// the boss knocks the hero back
			canvas.attackType = kind == 7 ? 42 : 0;
			// Shows the striking sheet for 4 frames.
			fireTimer = 4;
		}
	}

	private void shoot(int heroX, int heroY, int dir) {
		int shot = SHOTS[kind];
		// The boss sends the wave (3) up or down, and kind 0 sideways.
		if (kind == 7) {
			shot = dir == 0 || dir == 3 ? 3 : 0;
		}
		// reload also counts down for kinds that never shoot.
		if (reload > 0) {
			reload--;
			return;
		}
		if (shot < 0) return;
		int along = dir == 0 || dir == 3 ? Math.abs(heroY - y) : Math.abs(heroX - x);
		int across = dir == 0 || dir == 3 ? Math.abs(heroX - x) : Math.abs(heroY - y);
		// The hero must be in line: at most 96 px ahead and 12 px across.
		if (along > 96 || across > 12) return;
		int[][] effects = canvas.effects;
		// The first free slot is used. With none free no shot is made, and reload stays 0 so it
		// tries again next frame.
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				// {x, y, direction, speed, kind, age}. The wave (kind 3) is 144 px wide.
				effects[i] = new int[] { shot == 3 ? x - 64 : x + 4, dir == 3 && shot == 3 ? y - 20 : y, dir, 4, shot, 0 };
				reload = RELOAD;
				fireTimer = 6;
				return;
			}
		}
	}

	/**
	 * The hero strikes with canvas.attackPower: the sword on the side it faces, or a skill where it is
	 * drawn (1 the flying swords, 3 the shock, 7 the ring, 9 the storm).
	 */
	private void takeStrikes(int heroX, int heroY) {
		int action = canvas.actionState;
		// the shock and storm casts are marked while they last; tickShockSkill and tickStormSkill
		// clear the marks at their ends
		if (action == 3 && !GameCanvas.shockActive) {
			GameCanvas.shockActive = true;
			canvas.enemyCount++;
		} else if (action == 9 && !GameCanvas.stormActive) {
			GameCanvas.stormActive = true;
			canvas.enemyCount++;
		}
		// This actor was already struck by this action.
		if (action == struckBy) return;
		// animFrame counts from 1, three frames to a facing: 1..3 give 0 and 7..9 give 2.
		int face = (GameCanvas.animFrame - 1) / 3;
		boolean struck = false;
		if (action == 5) {
			struck = overlapsFrom(heroX, heroY, SWORD_RECTS[face]);
		} else if (action == 1) {
			struck = overlapsFrom(heroX, heroY, LINE_RECTS[face]);
		} else if (action == 3) {
			// A 55x55 square that starts 16 px left of and above the hero.
			struck = overlaps(heroX - 16, heroY - 16, 55, 55);
		} else if (action == 7 && canvas.animTick >= 16 && canvas.attackPoints != null) {
			for (int i = 0; i < canvas.attackPoints.length; i++) {
				struck |= overlaps(canvas.attackPoints[i][0] + GameCanvas.scrollX, canvas.attackPoints[i][1] + GameCanvas.scrollY, 52, 43);
			}
		} else if (action == 9) {
			// The storm strikes every actor on screen.
			struck = canvas.inView(x, y);
		}
		if (struck) {
			struckBy = action;
			hurtTimer = 4;
			// life may fall below 0; update handles the defeat on a later frame.
			life -= canvas.attackPower;
		}
	}

	private boolean overlapsFrom(int heroX, int heroY, int[] rect) {
		return overlaps(heroX + rect[0], heroY + rect[1], rect[2], rect[3]);
	}

	private void defeat() {
		state = 15;
		points = reward;
		// A killCount of 2 makes this the third kill. At most 4 skills are taught.
		if (canvas.skillsLearnt < 4 && canvas.killCount == KILLS_FOR_SKILL - 1) {
			itemType = 3;
		} else {
			itemType = canvas.randomRange(0, 2);
		}
		// a beaten boss stays beaten: spawnActors reads these latches
		if (kind == 7 && GameCanvas.mapIndex == 1) {
			canvas.eventLatched[1][3] = true;
		} else if (kind == 7 && GameCanvas.mapIndex == 7) {
			canvas.eventLatched[7][2] = true;
		}
	}

	public void draw(Graphics g) {
		Image sheet;
		if (kind == 8) {
			sheet = GameCanvas.keyImage;
		} else if (kind == 7) {
			sheet = fireTimer > 0 ? GameCanvas.punchImage : walking ? GameCanvas.kickImage : GameCanvas.spinImage;
		} else if (!walking) {
			sheet = GameCanvas.enemyIdleImage;
		} else {
			Image[] walkSheets = { GameCanvas.enemy1Image, GameCanvas.enemy2Image, GameCanvas.enemy3Image, GameCanvas.enemy4Image,
				GameCanvas.enemy5Image, GameCanvas.enemy6Image };
			// Only kinds 1..6 reach here, so kind - 1 is 0..5.
			sheet = walkSheets[kind - 1];
		}
		int screenX = x - GameCanvas.scrollX;
		int screenY = y - GameCanvas.scrollY;
		// sheets hold two 16x32 frames a row, one row a direction; spriteSlot keeps neighbours out
		// of step
		int frame = direction * 2 + (walking ? (walkTick + spriteSlot) / 4 % 2 : 0) + 1;
		canvas.drawFrame(g, sheet, screenX, screenY, frame, 16, 32);
		if (fireTimer > 0 && kind < 7) {
			canvas.drawFrame(g, GameCanvas.fireImage, screenX, screenY, frame, 16, 32);
		}
		// A defeated enemy keeps the hit overlay until it is collected.
		if (hurtTimer > 0 || life <= 0 && kind != 8) {
			canvas.drawFrame(g, GameCanvas.hitImage, screenX, screenY, frame, 16, 32);
		}
	}
}
