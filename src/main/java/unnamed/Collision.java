package unnamed;

/**
 * A skill at a given level: what it costs, which battle animation it plays, on which ticks of
 * that animation it hits, and the stat bonus it gives the hero who has learned it (the hero's
 * companions are these skills).
 *
 * Ids 0 to 2 are the three steps of the basic attack combo, 3 to 7 the skills to learn (7 drains
 * hp), 8 and 9 the joint attacks with partner 0 and partner 1, which need full favor.
 */
public class Collision
{
	// 技能表（id 順）
	private static final String[] NAMES = {
		"普通攻击", "连环斩", "回风斩", "烈焰剑", "疾风步",
		"破甲击", "会心剑", "噬血剑", "合击·幻影千重", "合击·龙吟九天"
	};
	private static final String[] DESCRIPTIONS = {
		"挥剑攻击敌人。连续使用时依次使出连环斩、回风斩。",
		"普通攻击的第二式。",
		"普通攻击的第三式。",
		"剑上燃起烈焰，连斩两次。习得后每级力量+3。",
		"身形如风，连击三次。习得后每级闪避+5。",
		"全力一击，破开敌人护甲。习得后每级攻击+3。",
		"快剑四连，直取要害。习得后每级会心+5。",
		"以剑噬血，每次命中吸取一成伤害回复生命。习得后每级生命+20。",
		"与小唯合力出招，幻影重重。需怒气已满。习得后每级真气+10。",
		"与龙女合力召唤神龙降世。需怒气已满。习得后每级生命+20。"
	};
	// skill kind: the companion id the hero must hold; 7 drains, 8 and 9 need full favor
	private static final short[] TYPES = { 0, 0, 0, 3, 4, 5, 6, 7, 8, 9 };
	private static final short[] COSTS = { 10, 10, 10, 40, 50, 60, 70, 80, 120, 120 };
	// frame of /k_skillicon.png
	private static final short[] ICONS = { 0, 0, 0, 1, 2, 3, 4, 5, 6, 7 };
	// ticks of the animation on which a hit lands, and ticks that shake the screen
	private static final short[][] TARGETS = {
		{ 5 }, { 5 }, { 5 }, { 4, 8 }, { 3, 6, 9 },
		{ 6 }, { 3, 5, 7, 9 }, { 4, 8 }, { 7, 10, 13, 16 }, { 10, 12, 14 }
	};
	private static final short[][] SHAKES = {
		{}, {}, {}, { 8 }, {},
		{ 6 }, { 9 }, {}, { 16 }, { 10, 14 }
	};
	// bonus per level: power, attack, defense, hit, hp, mp
	private static final short[][] BONUSES = {
		{ 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
		{ 3, 0, 0, 0, 0, 0 }, { 0, 0, 0, 5, 0, 0 }, { 0, 3, 0, 0, 0, 0 },
		{ 0, 0, 5, 0, 0, 0 }, { 0, 0, 0, 0, 20, 0 }, { 0, 0, 0, 0, 0, 10 },
		{ 0, 0, 0, 0, 20, 0 }
	};

	/**
	 * Number of skill icons in /k_skillicon.png; the sheet holds two more frames after them.
	 */
	public static int iconCount;

	/**
	 * The battle animation to play: the battle sprites hold idle, hurt and walk first, so a skill
	 * plays sequence id + 3.
	 */
	public short animId;
	public int level;
	public int cost;
	public int type;
	// screen flash on a critical hit: 1 white (the joint attacks), 2 red; Roles reads 0 as none
	public int flashMode;
	public int iconId;
	public short[] hitFrames;
	public short[] shakeFrames;
	public String name;
	public String description;
	public int powerBonus;
	public int attackBonus;
	public int defenseBonus;
	public int hitBonus;
	public int hpBonus;
	public int mpBonus;
	private boolean valid;

	public static void init()
	{
		int icons = 0;
		for (int i = 0; i < ICONS.length; i++)
		{
			icons = Math.max(icons, ICONS[i] + 1);
		}
		iconCount = icons;
	}

	public static boolean isValid(Collision skill)
	{
		return skill != null && skill.valid;
	}

	/**
	 * An id outside the table gives an invalid skill with no bonus.
	 */
	public Collision(int id, int level)
	{
		this.level = level;
		if (id < 0 || id >= NAMES.length)
		{
			return;
		}
		valid = true;
		this.animId = (short)(id + 3);
		name = NAMES[id];
		description = DESCRIPTIONS[id];
		type = TYPES[id];
		cost = COSTS[id];
		iconId = ICONS[id];
		hitFrames = TARGETS[id];
		shakeFrames = SHAKES[id];
		flashMode = (type == 8 || type == 9) ? 1 : 2;
		short[] b = BONUSES[id];
		powerBonus = b[0] * level;
		attackBonus = b[1] * level;
		defenseBonus = b[2] * level;
		hitBonus = b[3] * level;
		hpBonus = b[4] * level;
		mpBonus = b[5] * level;
	}
}
