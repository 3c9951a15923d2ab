package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.answer;
import static unnamed.GameHost.waitFor;

import java.util.Random;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Paid features bought where the game offers them, with keys. The SMS gateway stand-in refuses
 * every message unless the test lets some through. Sound stays off: no purchase may start music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {

    /** Scene 1's chest (20 exp) and scene 2's hermit (the grab skill, item 8) are both actor 7. */
    private static final int CHEST = 7, HERMIT = 7;

    private Object shop;

    @Before
    public void onMap() {
        GameHost.toMap(60000);
        shop = GameHost.call("GameWorld", "getLogic");
    }

    @Test
    public void aRefusedPurchaseHoldsTheLevelCapAndLeavesDevourLocked() {
        Object hero = GameHost.get("GameWorld", "player");
        GameHost.set(hero, "level", Integer.valueOf(9));
        GameHost.call(hero, "recalcStats");
        int expToNext = GameHost.getInt(hero, "expToNext");
        GameHost.set(hero, "exp", Integer.valueOf(expToNext - 1));
        // the chest's 20 exp would make level 10, the free version's cap: the purchase is offered
        GameHost.enter(1, CHEST);
        GameHost.key(GameHost.FIRE);
        answer("Heroine.tryLevelUp", "Dialog.show"); // 等级达到10级上限
        answer("SkillShop.purchase", "Dialog.confirm"); // yes: sent, refused
        answer("SkillShop.purchase", "Dialog.show"); // 发送失败，未能购买
        answer("StoryScene.onShortEvent", "Dialog.showBox"); // 获得经验20
        waitFor("SpriteScene.draw");
        assertEquals(9, GameHost.getInt(hero, "level"));
        assertEquals(expToNext - 1, GameHost.getInt(hero, "exp"));
        assertEquals(10, GameHost.getInt(shop, "levelCap"));

        GameHost.key('7'); // devour is locked: offered, refused, the mode stays off
        answer("SkillShop.purchase", "Dialog.confirm");
        answer("SkillShop.purchase", "Dialog.show");
        waitFor("SpriteScene.draw");
        assertFalse(unlocked(2) || unlocked(5) || ((Boolean) GameHost.call(shop, "isDevourMode")).booleanValue());
        assertEquals(0, Connection.sent.size());
        assertNull("music", GameHost.get("GameUtils", "player"));
    }

    @Test
    public void bItemEightTakesTwoMessagesAndTheCreditAndUnlockComeBackFromRecordFour() {
        GameHost.set("GameUtils", "random", new Random() {
            public int nextInt() {
                return 0; // scene 2's monsters stand still
            }
        });
        GameHost.enter(2, HERMIT);
        // the first message goes, the second is refused: the part payment stays as credit
        Connection.accept(1);
        askHermit();
        answer("GamePayment.payFor", "Dialog.confirm"); // 你已成功发送1条，还需发送1条
        answer("SkillShop.purchase", "Dialog.show"); // refused
        closeSkills();
        assertFalse(unlocked(8));
        assertEquals(2, GameHost.getInt(shop, "paid"));
        assertEquals(0, counters()[15]);
        assertNull("music", GameHost.get("GameUtils", "player"));

        // two more messages: 6 paid, 4 spent, 2 kept
        Connection.accept(2);
        askHermit();
        answer("GamePayment.payFor", "Dialog.confirm");
        answer("SkillShop.purchase", "Dialog.show"); // 购买成功
        GameHost.pressOkThrough("Dialog.speak"); // 好，此技已传授于你。
        closeSkills();
        assertTrue(unlocked(8));
        assertEquals(2, GameHost.getInt(shop, "paid"));
        assertEquals(1, counters()[15]);
        assertNull("music", GameHost.get("GameUtils", "player"));
        String[] payload = (String[]) GameHost.call(shop, "getSmsPayload");
        assertEquals(3, Connection.sent.size());
        for (Object message : Connection.sent) {
            assertEquals(payload[1] + " " + payload[0], message);
        }

        // exit and start again: the start reads record 4
        GameHost.key(GameHost.LEFT_SOFT);
        waitFor("Dialog.showGameMenu");
        GameHost.key(GameHost.UP); // 返回标题
        GameHost.key(GameHost.FIRE);
        answer("Dialog.showGameMenu", "Dialog.confirm");
        waitFor("Dialog.runTitleMenu");
        GameHost.choose(5); // 退出游戏
        GameHost.restart();
        waitFor("Dialog.runTitleMenu");
        shop = GameHost.call("GameWorld", "getLogic");
        assertTrue(unlocked(8));
        assertFalse(unlocked(2) || unlocked(5));
        assertEquals(2, GameHost.getInt(shop, "paid"));
        assertEquals(10, GameHost.getInt(shop, "levelCap"));
    }

    @Test
    public void cTheJadChannelChoosesFeeCodeLogoAndMenuOrder() {
        // the channel the README's build sets: CID 06, pom.xml's default
        String[] payload = (String[]) GameHost.call(shop, "getSmsPayload");
        assertEquals("1065800000", payload[1]);
        assertEquals("DN1ZM", payload[0]);
        assertArrayEquals(new String[] {"/logo2.png"}, (String[]) GameHost.call(shop, "getLogoUrl"));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 6, 5}, (int[]) GameHost.call(shop, "getMenuIndices"));
    }

    /** Yes to the hermit's price; the first message goes without asking. */
    private static void askHermit() {
        GameHost.key(GameHost.FIRE);
        GameHost.pressOkThrough("Dialog.speak");
        answer("SkillShop.purchase", "Dialog.confirm");
    }

    /** The hermit's script ends on the skill screen. */
    private static void closeSkills() {
        waitFor("StoryScene.openSkillMenu");
        GameHost.pause(400);
        GameHost.key(GameHost.RIGHT_SOFT);
        waitFor("SpriteScene.draw");
        for (int i = 0; i < 100 && GameHost.inside("Counters.runScript"); i++) {
            GameHost.pause(100);
        }
    }

    private boolean unlocked(int id) {
        return ((Boolean) GameHost.call(shop, "isUnlocked", Integer.valueOf(id))).booleanValue();
    }

    private static byte[] counters() {
        return (byte[]) GameHost.get("Counters", "counters");
    }
}
