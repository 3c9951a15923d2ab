package unnamed;

/**
 * An item (id and count) with its bonuses, the item tables from /item.dat, and the constant
 * battle tables.
 *
 * item.dat columns, one row per item id: itemSlots = where it is worn (0 weapon, which goes to
 * Heroine.weaponId; 1 to 4 the equipment slots 1 to 4; -1 not wearable), itemLabels = name,
 * itemValues = shop price in gold, itemNotes = description, itemIcons = icon frame in
 * /k_itemicon.png, itemPower .. itemExpPct = power, attack, defense (crit per mille), hit (dodge
 * per mille), hp, mp, money %, exp % bonuses.
 *
 * Ids (slot price icon: bonuses): 0-9 weapons, slot 0, icon 0: 0 木剑 0 pow2; 1 铁剑 300 pow6 atk1;
 * 2 青钢剑 800 pow12 atk2; 3 精钢剑 1500 pow20 atk3; 4 寒铁剑 2500 pow30 atk4; 5 赤焰剑 4000 pow42
 * atk5 def10; 6 玄冰剑 6000 pow55 atk6 hit10; 7 龙吟剑 9000 pow70 atk8 def10 hit10; 8 青冥剑 13000
 * pow88 atk10 def15 hit15; 9 轩辕剑 20000 pow110 atk12 def30 hit20.
 * 10-14 body, slot 1, icon 1: 布衣 100 hp30; 皮甲 400 hp80; 锁子甲 1200 hp150; 鳞甲 3000 hp250;
 * 金丝软甲 8000 hit5 hp400. 15-19 head, slot 2, icon 2: 布巾 100 mp20; 皮帽 400 mp50; 铁盔 1200
 * hp20 mp90; 玉冠 3000 hp40 mp140; 紫金冠 8000 hp60 mp220. 20-24 feet, slot 3, icon 3: 草鞋 100
 * hit10; 布靴 400 hit20; 皮靴 1200 hit35; 轻羽靴 3000 hit50; 踏云靴 8000 hit70. 25-29 trinkets,
 * slot 4, icon 4: 铜戒指 300 atk3; 银手镯 1000 def20; 护身符 1500 hp50 mp50; 招财符 2000 money20;
 * 玉佩 2000 exp10. 30-48 slot -1, no bonus: 30 狼皮 20, 31 兽骨 30, 32 草药 15, 33 灵芝 80,
 * 34 蛇胆 60, 35 铁矿石 40 (icon 7); 36 金创药 50 (icon 5, the battle potion); 37 妖丹 150,
 * 38 虎皮 120, 39 熊掌 150, 40 鹿茸 200, 41 人参 300, 42 雪莲 400, 43 朱果 500, 44 龙鳞 800,
 * 45 凤羽 800 (icon 7); 46 夜明珠 1000, 47 翡翠 1200, 48 金元宝 2000 (icon 8); 49 不屈意志 1000
 * (icon 6, the revive item).
 */
public final class GameData {

    public static short[] itemSlots;
    public static String[] itemLabels;
    public static short[] itemValues;
    public static String[] itemNotes;
    public static short[] itemIcons;
    public static short[] itemPower;
    public static short[] itemAttack;
    public static short[] itemDefense;
    public static short[] itemHit;
    public static short[] itemHp;
    public static short[] itemMp;
    public static short[] itemMoneyPct;
    public static short[] itemExpPct;
    public static short itemCount;

    /** Frames side by side in /k_itemicon.png. */
    public static int itemIconFrames = 9;

    public short id;
    public String name;
    /** Icon frame. */
    public int iconFrame;
    /** Count shown in the item grid; negative hides it. */
    public int badgeValue;
    public int powerBonus;
    public int attackBonus;
    public int defenseBonus;
    public int hitBonus;
    public int hpBonus;
    public int mpBonus;
    public int moneyBonusPct;
    public int expBonusPct;

    /**
     * An id outside the table gives an item with no name and no bonuses, which isValid rejects.
     */
    public GameData(int id, int count) {
        this.id = (short) id;
        this.badgeValue = count;
        if (isValid(this)) {
            name = itemLabels[id];
            iconFrame = itemIcons[id];
            powerBonus = itemPower[id];
            attackBonus = itemAttack[id];
            defenseBonus = itemDefense[id];
            hitBonus = itemHit[id];
            hpBonus = itemHp[id];
            mpBonus = itemMp[id];
            moneyBonusPct = itemMoneyPct[id];
            expBonusPct = itemExpPct[id];
        }
    }

    public static boolean isValid(GameData item) {
        return item.id >= 0 && item.id < itemCount;
    }

    // ---- battle tables ----

    /**
     * Per stage battle: enemy name, enemy sprite (a .bin base name), opening speaker (blank for
     * none) and opening line.
     */
    public static String[][] stageNames = {
        { "山贼", "zd-gw1", "叶问天", "光天化日之下拦路抢劫，先过我这一关！" },
        { "野狼王", "zd-gw2", "小唯", "公子小心，这头狼王比别的狼凶猛得多。" },
        { "树妖", "zd-gw3", "龙女", "这片林子妖气好重，它就藏在附近。" },
        { "黑风寨主", "zd-boss1", "叶问天", "黑风寨主，你作恶多端，今日便是你的死期！" },
        { "千年蛇妖", "zd-boss2", "龙女", "千年道行的蛇妖……一起上！" },
    };

    /** What the active partner (0 小唯, 1 龙女) may say when a random encounter starts. */
    public static String[][] encounterLines = {
        { "公子小心，有妖物出没！", "又来了，我们一起对付它。", "小唯会帮你的！" },
        { "哼，不自量力的东西。", "让我来会会它。", "小心，它来者不善。" },
    };

    /** Skill types that spawn extra effects at the hero, and the effect modes of each. */
    public static int[] skillGroups = { 7, 8, 9 };

    public static int[][] skillGroupEffects = { { 3 }, { 1 }, { 1, 3 } };

    /** Random-encounter enemy name and sprite per scene. */
    public static String[] enemyNames = { "山贼", "山贼", "野狼", "树妖", "树妖" };

    public static String[] enemySprites = { "zd-gw1", "zd-gw1", "zd-gw2", "zd-gw3", "zd-gw3" };
}
