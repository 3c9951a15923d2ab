package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.count;
import static unnamed.GameHost.lead;
import static unnamed.GameHost.scene;
import static unnamed.GameHost.sceneIndex;
import static unnamed.GameHost.waitFor;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The map as the game thread runs it, driven with keys: the lead walks and is stopped, an exit
 * changes the scene, the village elder's script asks a question and takes either branch, he pays
 * the wolf task even when a later task is current, a switch flips, the devour key toggles once a
 * press, a trigger's caption shows in full, and a status screen opened by a * whose release never
 * comes closes for good; a minimap smaller than its scene takes the rows its row map names. A
 * new game starts in scene 1 with the lead at (88, 78) in the hut; scene 0's entry point 4 is
 * (200, 46).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    private static final int K7 = '7';

    @Before
    public void onMap() {
        GameHost.toMap(30000);
        waitFor("map", () -> GameHost.inside("SpriteScene.draw") && !GameHost.inside("Counters.runScript"));
    }

    @Test
    public void aTheLeadWalksByItsStepAndStopsAtWallsAndBlockingActors() {
        assertEquals(1, sceneIndex());
        assertEquals(88, x());
        // The hut's west wall (column 2, x 32-47) stops the box (x - 7) at 56, four steps of 8.
        assertTrue(GameHost.holdUntil(GameHost.LEFT, () -> x() == 56, 10000));
        GameHost.hold(GameHost.LEFT, 800);
        assertEquals(56, x());
        assertEquals(78, y());
        assertEquals("stands facing left", 2, GameHost.getInt(lead(), "animIndex"));

        // 小唯 blocks at x 112-128, so the lead's box (x + 7) stops at 104.
        assertTrue(GameHost.holdUntil(GameHost.RIGHT, () -> x() == 104, 10000));
        GameHost.hold(GameHost.RIGHT, 800);
        assertEquals(104, x());
        assertEquals("stands facing right", 3, GameHost.getInt(lead(), "animIndex"));

        // OK in front of her runs her script; she turns to face the lead.
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitInside("Dialog.speak", 10000));
        assertTrue(GameHost.inside("Counters.runScript"));
        assertEquals(2, GameHost.getInt(actor(1), "animIndex"));
        GameHost.pressOkThrough("Dialog.speak");
    }

    @Test
    public void bAnExitTakesTheLeadToTheNextSceneAtItsEntryAndTheCameraFollows() {
        if (sceneIndex() == 1) {
            // Scene 1's exit to the village sits at (168, 334); one step down reaches it.
            GameHost.call(lead(), "setPosition", 168, 310);
            GameHost.key(GameHost.DOWN);
            waitFor("scene 0", () -> sceneIndex() == 0 && GameHost.inside("SpriteScene.draw"));
        } else {
            GameHost.enter(0, 4);
        }
        assertEquals(200, x());
        assertEquals(46, y());
        assertEquals("faces down (script param)", 0, GameHost.getInt(lead(), "animIndex"));

        assertTrue(GameHost.holdUntil(GameHost.DOWN, () -> y() >= 150, 10000));
        Object scene = scene();
        waitFor("camera on the lead", () -> GameHost.getInt(scene, "cameraY") == y() - 104
                && GameHost.getInt(scene, "cameraX") == x() - 88);
    }

    @Test
    public void cTheEldersQuestionTakesTheNoBranchThenTheYesBranch() {
        GameHost.enter(0, 4);
        byte[] counters = (byte[]) GameHost.get("Counters", "counters");
        Object hero = GameHost.get("GameWorld", "player");
        int money = GameHost.getInt(hero, "money");
        int potions = count(hero, 36);
        // Below the elder (136, 126), facing up: he blocks, so the lead only turns.
        GameHost.call(lead(), "setPosition", 136, 142);
        GameHost.key(GameHost.UP);
        assertEquals(142, y());

        GameHost.key(GameHost.FIRE);
        GameHost.pressOkThrough("Dialog.speak");
        assertTrue(GameHost.waitInside("Dialog.confirm", 10000));
        GameHost.key(GameHost.RIGHT_SOFT); // no
        GameHost.pressOkThrough("Dialog.speak");
        waitFor("script end", () -> !GameHost.inside("Counters.runScript"));
        assertEquals(0, counters[11]);
        assertEquals("task not taken", 0, counters[19]);
        assertEquals(money, GameHost.getInt(hero, "money"));

        GameHost.key(GameHost.FIRE);
        GameHost.pressOkThrough("Dialog.speak");
        assertTrue(GameHost.waitInside("Dialog.confirm", 10000));
        GameHost.key(GameHost.FIRE); // yes
        GameHost.pressOkThrough("Dialog.speak");
        waitFor("script end", () -> !GameHost.inside("Counters.runScript"));
        assertEquals(1, counters[11]);
        assertEquals("task taken", 1, counters[19]);
        assertEquals("story goes on to the back path", 2, counters[7]);
        assertEquals(money + 100, GameHost.getInt(hero, "money"));
        assertEquals(potions + 3, count(hero, 36));
    }

    @Test
    public void dASwitchFlipsItsImageAndItsSceneFlagBit() {
        GameHost.enter(0, 4);
        Object well = actor(13); // switch on flag bit 0, at (168, 206)
        assertEquals(0, GameHost.getInt(well, "animIndex"));
        GameHost.call(lead(), "setPosition", 168, 182);
        GameHost.key(GameHost.DOWN); // blocked: the lead only turns
        assertEquals(182, y());
        GameHost.key(GameHost.FIRE);
        waitFor("switch on", () -> GameHost.getInt(well, "animIndex") == 1);
        assertEquals(1, ((short[]) GameHost.get("SpriteScene", "flagBits"))[0] & 1);
    }

    @Test
    public void eTheDevourKeyTogglesOncePerPressAndTheIconTapTogglesBack() {
        Object logic = GameHost.call("GameWorld", "getLogic");
        // Devour is locked: the key offers it, and the SMS stand-in lets its two messages through;
        // bought, the mode turns on.
        Connection.accept(2);
        GameHost.key(K7);
        GameHost.answer("SkillShop.purchase", "Dialog.confirm"); // yes
        GameHost.answer("SkillShop.purchase", "Dialog.show"); // 购买成功
        waitFor("bought, devour on", () -> Boolean.TRUE.equals(GameHost.call(logic, "isDevourMode"))
                && !GameHost.inside("StoryScene.toggleDevourMode"));
        // Held through the qi animation (StoryScene.toggleDevourMode) and a second past it: one toggle.
        final long[] done = {0};
        final boolean[] again = {false};
        GameHost.holdUntil(K7, () -> {
            boolean off = Boolean.FALSE.equals(GameHost.call(logic, "isDevourMode"));
            boolean playing = GameHost.inside("StoryScene.toggleDevourMode");
            if (done[0] == 0 && off && !playing) {
                done[0] = System.currentTimeMillis();
            } else if (done[0] != 0) {
                again[0] |= !off || playing;
            }
            return done[0] != 0 && System.currentTimeMillis() - done[0] > 1000;
        }, 15000);
        assertTrue("toggled off", done[0] != 0);
        assertFalse("toggled again while held", again[0]);
        // The icon is 18 px square at (79, 185) in the 176x208 frame, which the 176x220 canvas
        // shows 6 px lower: its row 205 is on the icon only when the tap is moved with the frame.
        GameHost.tap(88, 205);
        waitFor("devour on again", () -> Boolean.TRUE.equals(GameHost.call(logic, "isDevourMode")));
    }

    @Test
    public void fTheStepIntoATriggerDoesNotSkipItsCaption() {
        GameHost.enter(2, 4);
        // Scene 2's trigger line (x 64-80) shows a caption of two lines, 15 frames each, unless
        // a key is pressed. The press that takes the lead onto it must not count.
        GameHost.call(lead(), "setPosition", 56, 190);
        assertTrue(GameHost.holdUntil(GameHost.RIGHT, () -> GameHost.inside("StoryScene.onShortEvent"), 10000));
        int start = ((Integer) GameHost.call("GameWorld", "getFrameCount")).intValue();
        waitFor("caption end", () -> !GameHost.inside("StoryScene.onShortEvent"));
        int frames = ((Integer) GameHost.call("GameWorld", "getFrameCount")).intValue() - start;
        assertTrue(frames + " frames", frames >= 25);
    }

    @Test
    public void gTheStatusScreenOpenedByAStarWhoseReleaseNeverComesClosesForGood() {
        GameHost.enter(0, 4);
        GameHost.call(lead(), "setPosition", 200, 142);
        GameHost.key('*', '8');
        assertTrue("status screen", GameHost.waitInside("Dialog.showStatus", 10000));
        GameHost.key(GameHost.RIGHT_SOFT);
        waitFor("map", () -> !GameHost.inside("Dialog.showStatus") && GameHost.inside("SpriteScene.draw"));
        GameHost.pause(1000);
        assertFalse("opened again", GameHost.inside("Dialog.showStatus"));
        assertTrue("walks", GameHost.holdUntil(GameHost.LEFT, () -> x() < 200, 10000));
    }

    @Test
    public void hTheElderPaysTheWolfTaskAfterTheDragonGirlHasJoined() {
        GameHost.enter(0, 4);
        byte[] counters = (byte[]) GameHost.get("Counters", "counters");
        // The wolf beaten but not reported; 龙女 joined, so task 3 is current and the ridge the goal.
        counters[19] = 1;
        counters[22] = 1;
        counters[25] = 0;
        counters[17] = 2;
        counters[20] = 3;
        counters[7] = 4;
        Object hero = GameHost.get("GameWorld", "player");
        int money = GameHost.getInt(hero, "money");
        GameHost.call(lead(), "setPosition", 136, 142);
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.FIRE);
        GameHost.pressOkThrough("Dialog.showBox");
        GameHost.pressOkThrough("Dialog.speak");
        waitFor("script end", () -> !GameHost.inside("Counters.runScript"));
        assertEquals("task 1's gold", money + 150, GameHost.getInt(hero, "money"));
        assertEquals("task 3 stays current", 3, counters[20]);
        assertEquals("the ridge stays the goal", 4, counters[7]);
    }

    @Test
    public void iTheMinimapShrinksByTheSourceRowsItsRowMapNames() {
        // four rows to two: the row map names source rows 1 and 3
        int[] pixels = (int[]) GameHost.call("TextUtil", "scaleImage", new byte[] {10, 20, 30, 40}, 1, 4, 1, 2);
        assertEquals("[20, 40]", java.util.Arrays.toString(pixels));
    }

    private static Object actor(int index) {
        return GameHost.call(scene(), "getActor", index);
    }

    private static int x() {
        return GameHost.getInt(lead(), "x");
    }

    private static int y() {
        return GameHost.getInt(lead(), "y");
    }
}
