/**
 * The game's fixed texts and numbers. GameCanvas implements it and reads every member as
 * GameData.name.
 */
public interface GameData {
	// titles shown on the loading and stage screens, one per map
	String[] stageNames = { "Stage 1 Mountain Gate", "Stage 2 Bamboo Road", "Stage 3 River Town", "Stage 4 Old Temple", "Stage 5 Dark Forest",
		"Stage 6 Stone Valley", "Stage 7 Snow Pass", "Stage 8 Last Palace" };

	// the About list, drawn 5 rows at a time
	String[] menuTexts = { "Knight of the Sword", "Version 1.0", "An action game", "for 176x208 phones.", "Walk the eight stages,",
		"beat the bosses and", "save the princess." };

	// the keys page of the help menu
	String[] helpTexts = { "2/4/6/8 or arrows: walk", "5 or select: strike", "1/3/7/9: the skills", "Left soft key: pause",
		"Right soft key: menu", "Skills charge again", "after each cast." };

	// dialog lines by eventId, each "Speaker:text"
	String[][] stageTextsTable = { {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
		{ "Leader:You passed the temple guards. Few get this far.", "Bruce Lee:Where is the princess?",
			"Leader:In the forest, with the West Viper. Go on." },
		{}, {},
		{ "West Viper:Turn back, boy. The forest is mine.", "Bruce Lee:Not for long." },
		{}, {}, {},
		{ "The Princess:You came! The monster waits in the palace.", "Bruce Lee:Then I go to the palace." } };

	// 1-based level of enemy types 1..6 on each map
	int[][] stageEnemyLevels = { { 1, 1, 1, 1, 1, 1 }, { 2, 2, 1, 1, 1, 1 }, { 2, 2, 2, 2, 2, 2 }, { 3, 3, 3, 3, 2, 2 },
		{ 4, 4, 4, 4, 3, 3 }, { 5, 5, 5, 5, 4, 4 }, { 6, 6, 6, 6, 5, 5 }, { 8, 8, 7, 7, 6, 6 } };

	// rows {life x 10, power x 10, reward}, one column a level
	int[][] enemyType1Stats = { { 600, 900, 1200, 1500, 1900, 2300, 2800, 3300 }, { 100, 140, 180, 220, 270, 320, 380, 440 },
		{ 40, 50, 60, 70, 80, 90, 100, 110 } };
	/**
	 * Stored values are ten times the real ones: type 2 at level 3 has 1400 and 200, so life 140
	 * and power 20, with reward 70.
	 */
	int[][] enemyType2Stats = { { 800, 1100, 1400, 1800, 2200, 2600, 3100, 3600 }, { 120, 160, 200, 250, 300, 350, 410, 470 },
		{ 50, 60, 70, 80, 90, 100, 110, 120 } };
	/**
	 * Enemy types 3 and 4 share this table.
	 */
	int[][] enemyType34Stats = { { 700, 1000, 1300, 1600, 2000, 2400, 2900, 3400 }, { 110, 150, 190, 240, 290, 340, 400, 460 },
		{ 60, 70, 80, 90, 100, 110, 120, 130 } };
	/**
	 * Enemy types 5 and 6 share this table.
	 */
	int[][] enemyType56Stats = { { 900, 1300, 1700, 2100, 2600, 3100, 3600, 4200 }, { 140, 180, 230, 280, 330, 390, 450, 520 },
		{ 70, 80, 90, 100, 110, 120, 130, 140 } };

	// stageCleared at a new game; stages 3, 4 and 5 are cleared by their exit events
	boolean[] unlockDefaults = { true, true, true, false, false, false, true, false };
}
