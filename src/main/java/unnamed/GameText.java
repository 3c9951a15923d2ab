package unnamed;

/**
 * Fixed texts that no data file carries.
 */
public final class GameText {

    /**
     * One tip per tutorial step of MenuScreen: steps 0 to 2 expect key 1 (basic attack), step 3
     * key 2 and step 4 key 3. null would show no text.
     */
    public static String[] tutorialTexts = {
        "战斗开始后先安排本回合的行动。按1键或点击图标选择普通攻击。",
        "普通攻击每回合可以多次选择，再按一次1键。",
        "每个指令都要消耗气，气大于0时才能继续输入。再按1键。",
        "按2键选择第二个技能。除普通攻击外，每个技能每回合只能用一次。",
        "按3键选择第三个技能。输入完成后，本回合的行动将依次执行。",
    };
}
