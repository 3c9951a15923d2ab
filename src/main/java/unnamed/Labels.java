package unnamed;

/**
 * Constant tables per scene and per stage battle, the new hero's start, and the stat formulas.
 * Scenes are 0 to 4, stage battles 0 to 4 (stage 0 is the tutorial fight).
 */
public final class Labels {

    // ---- per scene (index = scene id) ----

    /** Scene title drawn at the top right of the map. */
    public static final String[] sceneNames = { "青石镇", "竹林小屋", "后山小路", "落霞林", "黑风岭" };

    /** Base level of random encounters; the fight is this level plus or minus 2, at least 1. */
    public static final short[] encounterLevels = { 1, 1, 3, 5, 8 };

    /** Item a random encounter may drop (5 % chance), 0 for none. */
    public static final short[] sceneDrops = { 0, 32, 30, 31, 33 };

    /** Map marker of each scene as x,y pairs over the map picture of the status screen. */
    public static final short[] markerPositions = {
        70, 60,
        30, 80,
        55, 40,
        95, 30,
        120, 55,
    };

    /** Story progress (counter 7) to the scene that holds the current objective. */
    public static final short[] objectiveScenes = { 1, 0, 2, 3, 4 };

    /** Fill colours of the script screen flash (command 6). */
    public static final int[] flashColors = { 0xFFFFFF, 0xFF0000, 0x000000 };

    // ---- per stage battle (index = stage id) ----

    /**
     * One row per stage: battle level, drop item id, drop chance in percent.
     */
    public static final short[][] dropTable = {
        { 1, 36, 100 },
        { 3, 11, 50 },
        { 5, 33, 50 },
        { 8, 26, 40 },
        { 12, 49, 100 },
    };

    // ---- a new hero ----

    /** Starting companions (skills): 0 is the basic attack, 3 and 4 the skills of slots 1 and 2. */
    public static final short[] companionIds = { 0, 3, 4 };

    public static final short[] companionLevels = { 1, 1, 1 };

    /** Starting inventory: three potions (item 36). */
    public static final short[] itemIds = { 36 };

    public static final short[] itemCounts = { 3 };

    // ---- stat formulas ----

    public static int maxHp(Heroine h) {
        return 200 + 40 * (h.level - 1);
    }

    /**
     * Each battle turn gives back 100 + level MP, so the pool is a few turns of that.
     */
    public static short maxMp(Heroine h) {
        return (short) (300 + 20 * (h.level - 1));
    }

    /**
     * Level 1 needs 100, level 2 needs 240, level 10 needs 2800.
     */
    public static int expToNext(Heroine h) {
        return 20 * h.level * h.level + 80 * h.level;
    }

    public static int power(Heroine h) {
        return 20 + 5 * (h.level - 1);
    }

    public static short attack(Heroine h) {
        return (short) (10 + 3 * (h.level - 1));
    }

    /**
     * Critical chance of the hero's hits, out of 1000.
     */
    public static short defense(Heroine h) {
        return (short) (50 + 2 * h.level);
    }

    /**
     * An enemy hit lands only when a roll of 0 to 1000 is greater than this, so it is the
     * hero's dodge chance out of 1000.
     */
    public static short hitRate(Heroine h) {
        return (short) (50 + h.level);
    }

    /** Power bonus of the active partner: 0 is 小唯, 1 is 龙女. */
    public static int partnerPower(short partner) {
        return partner == 0 ? 4 : 8;
    }

    public static int partnerAttack(short partner) {
        return partner == 0 ? 8 : 4;
    }

    /**
     * Damage an attacker deals to the hero: its power, varied by 10 % either way, at least 1. -1
     * is never returned, since it marks a miss.
     */
    public static int damage(Entity who, Heroine self) {
        int d = who.power * GameUtils.randomInt(90, 110) / 100;
        return d < 1 ? 1 : d;
    }

    /**
     * An enemy of level 1 gives 30; enemies far below the hero give half.
     */
    public static int expReward(Heroine h, Enemy e) {
        int exp = 20 + 10 * e.level;
        if (e.level + 5 < h.level) {
            exp /= 2;
        }
        return exp;
    }

    public static int goldGain(Heroine h, Enemy e) {
        return 10 + 5 * e.level;
    }

    /**
     * Companion exp needed to rise from the given level. A skill gains one exp per landed use, so
     * level 1 needs 10 hits.
     */
    public static int upgradeCost(short level) {
        return 10 * level;
    }
}
