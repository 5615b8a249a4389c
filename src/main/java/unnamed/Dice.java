package unnamed;

/**
 * The game's rules in numbers: pace, food prices, the girls' types, levels, training and design
 * rows. Every table is indexed by the girl type (0 to 14), the food type (0 to 19) or the row (0
 * to 9).
 */
public final class Dice {

	/**
	 * GameState.tick runs up to this before the next customer spawns.
	 */
	public static int tickLimit = 100;

	/**
	 * Ticks a seated lane waits for a girl before it times out; its customers turn impatient in
	 * the last tenth.
	 */
	public static int waitLimit = 900;

	/**
	 * Ticks a collecting lane takes before it pays.
	 */
	public static int collectLimit = 200;

	/**
	 * Paints between two walk steps of a girl.
	 */
	public static int tickPeriod = 2;

	/**
	 * Updates after which an idle girl leaves the team.
	 */
	public static int ageLimit = 36000;

	/**
	 * Score from which each level starts; level 1 starts at 0.
	 */
	public static int[] levelScores = { 0, 1000, 3000, 6000, 10000 };

	/**
	 * Each rank is shared by three consecutive types, from rank 1 for types 0 to 2 up to rank 5
	 * for types 12 to 14.
	 */
	public static byte[] typeRanks = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5 };

	public static byte[] typeLevels = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5 };

	public static byte[] happiness = { 2, 3, 1, 3, 2, 4, 3, 4, 2, 4, 5, 3, 5, 4, 5 };

	public static byte[] motivation = { 2, 1, 3, 2, 4, 3, 3, 2, 4, 4, 3, 5, 4, 5, 5 };

	/**
	 * There are two rows per level: rows 0 and 1 need level 1, and rows 8 and 9 need level 5.
	 */
	public static byte[] rowLevels = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5 };

	/**
	 * Raises the spawn pace by one step for every 2000 score, up to 5.
	 */
	public static int tickStep(int score) {
		// For example, a score of 4500 gives 3, and from 8000 upward it stays at 5.
		return Math.min(1 + score / 2000, 5);
	}

	public static int coins(int food) {
		// Foods 0 to 19 pay 50 to 240 coins.
		return 50 + food * 10;
	}

	public static int score(int food) {
		return 5 + food;
	}

	public static int randomFood() {
		return GameUtils.randomInt(20);
	}

	public static int typeRank(int type) {
		return typeRanks[type];
	}

	/**
	 * Score a girl of this type brings every 1000 updates.
	 */
	public static int typeValue(int type) {
		return 10 * typeRanks[type];
	}

	public static int levelRequired(int type) {
		return typeLevels[type];
	}

	public static int hireCost(int type) {
		return 2000 + type * 1000;
	}

	public static int happinessOf(int type) {
		return happiness[type];
	}

	public static int motivationOf(int type) {
		return motivation[type];
	}

	public static int levelForScore(int score) {
		int level = 1;
		// levelScores[0] is never compared. For example, a score of 3000 gives level 3, and any
		// score from 10000 gives 5.
		while (level < levelScores.length && score >= levelScores[level]) {
			level++;
		}
		return level;
	}

	/**
	 * Team size: two girls at level 1, one more each level.
	 */
	public static int capacityFor(int level) {
		return level + 1;
	}

	public static int trainLevel(int row) {
		return rowLevels[row];
	}

	public static int trainCost(int row) {
		return 1000 + row * 500;
	}

	public static int developLevel(int row) {
		return rowLevels[row];
	}

	public static int developCost(int row) {
		return 1500 + row * 500;
	}

	/**
	 * Width of the mini-game's scoring band in percent of the meter, narrower for later rows.
	 */
	public static int trainZonePercent(int row) {
		// Row 9 leaves a 22 percent band, and developZonePercent gives 18 for the same row.
		return 40 - row * 2;
	}

	public static int developZonePercent(int row) {
		return 36 - row * 2;
	}
}
