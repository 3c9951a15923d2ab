package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.waitFor;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles run by the game thread as the game starts them (scene event 2 for a random encounter,
 * the opening script's stage 0 for the tutorial) and played with keys 1-9. The game's random
 * source is fixed, so every roll is the same: 130 gives hits without criticals, misses or dodges
 * and a level-2 encounter; 0 makes every attack miss. The tutorial moves the game to scene 4, so
 * it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    private static final int K1 = '1', K2 = '2', K3 = '3', K4 = '4', K7 = '7', K8 = '8', K9 = '9';
    private static final short POTION = 36;

    /** A random source whose every int is the same number. */
    static final class Fixed extends Random {
        volatile int value;

        public int nextInt() {
            return value;
        }
    }

    private static final Fixed RANDOM = new Fixed();
    private Object hero;

    @Before
    public void onMap() {
        GameHost.toMap(90000);
        hero = GameHost.get("GameWorld", "player");
        RANDOM.value = 130;
        GameHost.set("GameUtils", "random", RANDOM);
    }

    @Test
    public void aLostBattleOffersThePaidReviveThenGoesBackToTheTitle() {
        GameHost.set(hero, "hp", 1);
        encounter();
        plan(K1, K9);
        waitFor("k_lose notice", () -> GameHost.inside("Dialog.showBox"));
        GameHost.key(GameHost.FIRE);
        waitFor("revive offer", () -> GameHost.inside("SkillShop.chooseItem"));
        GameHost.key(GameHost.RIGHT_SOFT);
        waitFor("title", () -> GameHost.inside("Dialog.runTitleMenu"));
        assertNull(GameHost.get("Roles", "instance"));
    }

    @Test
    public void bPlanRefusesAnUnlearnedSlotAndRepeatsTheLastPlanWhileItHolds() {
        encounter();
        // slot 4 (skill 5) is not learned: refused, so the plan is the potion and one attack
        plan(K4, K8, K1, K9);
        waitFor("potion plan", () -> Arrays.equals(new int[] {7, 0, -1, -1, -1, -1}, actions()));
        waitFor("potion drunk", () -> GameHost.count(hero, POTION) == 2);
        plan(K9);
        waitFor("plan repeated", () -> GameHost.count(hero, POTION) == 1);
        plan(K9);
        waitFor("plan repeated", () -> GameHost.count(hero, POTION) == -1);
        // no potion left: the last plan fails, and basic attacks fill as many slots as MP pays
        plan(K9);
        waitFor("basic attacks", () -> Arrays.equals(new int[] {0, 0, 0, 0, 0, 0}, actions()));
        win();
    }

    @Test
    public void cRandomBattleWonPaysExpAndGoldSeenOnTheMap() {
        GameHost.set(hero, "exp", GameHost.getInt(hero, "expToNext") - 1);
        int money = GameHost.getInt(hero, "money"), trust = counter(6);
        encounter();
        Object battle = GameHost.get("Roles", "instance");
        Object enemy = GameHost.get(battle, "enemy");
        // a level-2 enemy: monster.dat gives 120 + 60 a level hp and 14 + 6 a level power
        assertEquals(2, GameHost.getInt(enemy, "level"));
        assertEquals(240, GameHost.getInt(enemy, "maxHp"));
        assertEquals(26, GameHost.getInt(enemy, "power"));
        // every attack misses: a miss (-1) of 疾风步 (key 3, three hits) leaves both sides' hp,
        // and the skill's exp, as they were
        waitFor("plan", () -> GameHost.inside("Dialog.chooseSkills"));
        RANDOM.value = 0;
        int hp = GameHost.getInt(hero, "hp");
        plan(K3, K9);
        waitFor("next plan", () -> GameHost.inside("Dialog.chooseSkills"));
        assertEquals(240, GameHost.getInt(enemy, "hp"));
        assertEquals(hp, GameHost.getInt(hero, "hp"));
        assertEquals(0, skillExp(2));
        RANDOM.value = 130;
        // 烈焰剑 (key 2) lands and gains exp; the enemy's attack lands on the hero
        plan(K2, K1, K9);
        waitFor("next plan", () -> GameHost.inside("Dialog.chooseSkills") || GameHost.inside("Dialog.showBox"));
        assertTrue(GameHost.getInt(enemy, "hp") < GameHost.getInt(enemy, "maxHp"));
        assertTrue(GameHost.getInt(hero, "hp") < hp);
        assertEquals(1, skillExp(1));
        win();
        // level-2 enemy: 40 exp (one past the level), 20 gold, trust +1; the level-up refills hp
        assertEquals(2, GameHost.getInt(hero, "level"));
        assertEquals(39, GameHost.getInt(hero, "exp"));
        assertEquals(money + 20, GameHost.getInt(hero, "money"));
        assertEquals(trust + 1, counter(6));
        assertEquals(GameHost.getInt(hero, "maxHp"), GameHost.getInt(hero, "hp"));
        assertEquals(false, GameHost.get(GameHost.call(GameHost.scene(), "getActor", 9), "active"));
    }

    @Test
    public void dJointAttackOfPartnerOneIsHerSkillNineWithFullFavor() {
        // slot 7 is skill 8 (小唯's) for partner 0 and skill 9 (龙女's) for partner 1
        GameHost.set(hero, "partner", Short.valueOf((short) 1));
        GameHost.call(hero, "addCompanion", Short.valueOf((short) 9));
        GameHost.set(hero, "favor", GameHost.get(hero, "favorLimit"));
        encounter();
        plan(K7, K9);
        waitFor("plan", () -> actions() != null);
        assertEquals("[6, -1, -1, -1, -1, -1]", Arrays.toString(actions()));
        win();
    }

    @Test
    public void dRewardTextListsExpLevelSkillGoldDropAndTrust() throws Exception {
        Object h = GameHost.type("Heroine").getConstructor().newInstance();
        Object enemy = GameHost.type("Enemy").getConstructor(boolean.class, short.class, boolean.class)
                .newInstance(Boolean.TRUE, Short.valueOf((short) 3), Boolean.FALSE);
        GameHost.set(h, "exp", GameHost.getInt(h, "expToNext") - 1);
        ((short[]) GameHost.get(h, "companionExp"))[1] = 10; // 烈焰剑 has the 10 exp level 1 needs
        StringBuffer text = new StringBuffer();
        // stage 1 drops item 11 half the time: the fixed roll (29 of 0-100) drops it
        GameHost.call(h, "grantBattleRewards", enemy, text, Integer.valueOf(1));
        assertEquals("获得经验50|等级升至2级|烈焰剑升至2级|获得金钱25|获得皮甲|龙女信赖+1", text.toString());
        assertEquals(2, GameHost.getInt(h, "level"));
        assertEquals(49, GameHost.getInt(h, "exp"));
        assertEquals(2000 + 25, GameHost.getInt(h, "money"));
        assertEquals(2, ((short[]) GameHost.get(h, "companionLevels"))[1]);
        assertEquals(0, ((short[]) GameHost.get(h, "companionExp"))[1]);
        assertEquals(1, ((Integer) GameHost.call(h, "getItemCount", Integer.valueOf(11))).intValue());
    }

    @Test
    public void eTutorialRunsItsFiveStepsThenTheGameGoesToSceneFour() {
        GameHost.hold(GameHost.DOWN, 1500); // out of the door: the opening script
        waitFor("tutorial", () -> {
            if (GameHost.inside("MenuScreen.planTurn")) {
                return true;
            }
            if (GameHost.inside("Counters.runScript")) {
                GameHost.key(GameHost.FIRE);
            }
            return false;
        });
        GameHost.pause(400);
        // 2 first is refused (step 0 wants 1); then 1, 1, 1, 2, 3 as the steps ask
        for (int key : new int[] {K2, K1, K1, K1, K2, K3}) {
            GameHost.key(key);
            GameHost.pause(300);
        }
        waitFor("tutorial plan", () -> Arrays.equals(new int[] {0, 0, 0, 1, 2, -1}, actions()));
        assertEquals(Boolean.TRUE, GameHost.get("MenuScreen", "tutorialShown"));
        win();
        waitFor("scene 4", () -> GameHost.sceneIndex() == 4);
    }

    // ---- helpers ----

    /** Scene event 2 as a wandering monster queues it, for actor 9 (a tree of scene 1). */
    private static void encounter() {
        GameHost.call(GameHost.scene(), "queueEvent", Integer.valueOf(2), Integer.valueOf(9));
        waitFor("battle", () -> GameHost.get("Roles", "instance") != null && GameHost.get(GameHost.get("Roles", "instance"), "enemyActor") != null);
    }

    /** Waits for the planning screen, presses the keys and waits for it to close. */
    private static void plan(int... keys) {
        waitFor("plan", () -> GameHost.inside("Dialog.chooseSkills"));
        GameHost.pause(400);
        for (int key : keys) {
            GameHost.key(key);
        }
        waitFor("plan taken", () -> !GameHost.inside("Dialog.chooseSkills"));
    }

    /** Leaves the enemy 1 hp, attacks until the k_win notice, closes it and waits for the map. */
    private static void win() {
        for (int turn = 0; turn < 20; turn++) {
            waitFor("plan or result", () -> GameHost.inside("Dialog.chooseSkills") || GameHost.inside("Dialog.showBox"));
            if (GameHost.inside("Dialog.showBox")) {
                break;
            }
            GameHost.set(GameHost.get(GameHost.get("Roles", "instance"), "enemy"), "hp", 1);
            plan(K1, K9);
        }
        GameHost.pause(400);
        GameHost.key(GameHost.FIRE);
        waitFor("map", () -> !GameHost.inside("Roles.runBattle") && GameHost.inside("SpriteScene.draw"));
    }

    private static int[] actions() {
        return (int[]) GameHost.get(GameHost.get("Roles", "instance"), "chosenActions");
    }

    private int skillExp(int index) {
        return ((short[]) GameHost.get(hero, "companionExp"))[index];
    }

    private static int counter(int index) {
        return ((byte[]) GameHost.get("Counters", "counters"))[index];
    }
}
