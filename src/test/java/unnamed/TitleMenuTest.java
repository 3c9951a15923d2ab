/*
 * Drives the game inside the emulator from its title menu: each test presses keys, waits until the
 * game thread is inside a named method, and then reads or calls game fields and methods by name to
 * check the result. The helpers hold the shared steps: waiting for a still map, walking, leaving a
 * game through its menu, waiting for the MIDlet to end, and reading the lead's position. The
 * continue test depends on the save made before a restart still being in the record stores
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.choose;
import static unnamed.GameHost.lead;
import static unnamed.GameHost.sceneIndex;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The title menu's jobs, saving from the map's game menu, and loading a slot after the MIDlet has
 * been ended and started again (the record stores stay with the emulator). Every test starts and
 * ends at the title menu.
 */
public class TitleMenuTest {

    // this channel shows no "more games", so an entry's place in the menu is its index
    private static final int NEW_GAME = 0, CONTINUE = 1, SOUND = 2, HELP = 3, ABOUT = 4, EXIT = 5;

    @Before
    public void atTitle() {
        GameHost.start();
        // Start-up can be slow, so the wait allows up to 20 seconds.
        assertTrue("title menu", GameHost.waitInside("Dialog.runTitleMenu", 20000));
    }

    @Test
    public void newGameStartsAfreshAtSceneOneAfterAPlayedGame() {
        choose(NEW_GAME);
        onMap();
        // Taken before any walking, so the second new game can be compared with the untouched
        // starting spot.
        int[] start = place();
        // Moving and adding money make the played game differ from a fresh one, so the equal
        // checks below can only pass if New Game resets them.
        walkLeft();
        GameHost.call(GameHost.call("GameWorld", "getPlayer"), "addMoney", 500);
        backToTitle();

        choose(NEW_GAME);
        onMap();
        assertEquals(1, sceneIndex());
        assertArrayEquals(start, place());
        Object hero = GameHost.call("GameWorld", "getPlayer");
        // A fresh purse holds 2000; a purse carried over would hold 2500 after the 500 added
        // above.
        assertEquals(2000, GameHost.getInt(hero, "money"));
        // A fresh hero's items must equal the item table held in Labels.
        assertArrayEquals((short[]) GameHost.get("Labels", "itemIds"), (short[]) GameHost.get(hero, "itemIds"));
        backToTitle();
    }

    @Test
    public void afterARestartContinueListsSlotTwoRefusesAnEmptySlotAndLoadsIt() {
        choose(NEW_GAME);
        onMap();
        walkLeft();
        Object hero = GameHost.call("GameWorld", "getPlayer");
        GameHost.call(hero, "addMoney", 123);
        GameHost.call(hero, "addItem", Short.valueOf((short) 5), Short.valueOf((short) 2));
        GameHost.call(hero, "appendExpGain", 400, new StringBuffer()); // level 3, 60 exp over
        GameHost.call(hero, "damage", 100);
        // Stats are read by field name and kept in order, so the same names can be read back and
        // compared after the load.
        String[] stats = {"level", "hp", "maxHp", "mp", "maxMp", "power", "attack", "defense", "hitRate", "exp", "expToNext"};
        int[] saved = new int[stats.length];
        for (int i = 0; i < stats.length; i++) {
            saved[i] = GameHost.getInt(hero, stats[i]);
        }
        int[] place = place();
        int money = GameHost.getInt(hero, "money");
        short[] ids = (short[]) GameHost.get(hero, "itemIds");
        short[] counts = (short[]) GameHost.get(hero, "itemCounts");

        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue("game menu", GameHost.waitInside("Dialog.showGameMenu", 10000));
        GameHost.key(GameHost.FIRE); // save
        assertTrue("slot picker", GameHost.waitInside("Dialog.chooseSlot", 10000));
        // One DOWN from the picker's first slot selects the second slot, which is index 1 in the
        // name and empty-slot arrays checked after the restart.
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE); // slot 2
        assertTrue("saved notice", GameHost.waitInside("Dialog.show", 10000));
        GameHost.key(GameHost.FIRE);
        onMap();
        backToTitle();

        // Exiting and restarting shows that the loaded game comes from the record stores and not
        // from memory left in the running MIDlet.
        choose(EXIT);
        ended();
        GameHost.restart();
        assertTrue("title after the restart", GameHost.waitInside("Dialog.runTitleMenu", 20000));

        choose(CONTINUE);
        assertTrue("slot picker", GameHost.waitInside("Dialog.chooseSlot", 10000));
        String[][] names = (String[][]) GameHost.call("GameWorld", "loadNames");
        // Empty slots show a placeholder and a blank second field, while the saved slot shows its
        // scene and "Lv3", the level reached above.
        assertArrayEquals(new String[] {"暂无存档", ""}, names[0]);
        assertArrayEquals(new String[] {"竹林小屋", "Lv3"}, names[1]);
        assertArrayEquals(new String[] {"暂无存档", ""}, names[2]);
        assertArrayEquals(new boolean[] {true, false, true}, (boolean[]) GameHost.call("GameWorld", "getEmptySlots"));

        GameHost.key(GameHost.FIRE); // slot 1 is empty: the picker stays, nothing loads
        GameHost.pause(1500);
        assertTrue(GameHost.inside("Dialog.chooseSlot"));
        assertEquals(0, GameHost.getInt("GameWorld", "state"));

        // The picker still points at slot 1, so one DOWN selects the saved slot.
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        onMap();
        assertEquals(1, sceneIndex());
        assertArrayEquals(place, place());
        hero = GameHost.call("GameWorld", "getPlayer");
        assertEquals(money, GameHost.getInt(hero, "money"));
        assertArrayEquals(ids, (short[]) GameHost.get(hero, "itemIds"));
        assertArrayEquals(counts, (short[]) GameHost.get(hero, "itemCounts"));
        for (int i = 0; i < stats.length; i++) {
            // The stat name is the message, so a failure says which stat differs.
            assertEquals(stats[i], saved[i], GameHost.getInt(hero, stats[i]));
        }
        backToTitle();
    }

    @Test
    public void soundEntryTogglesTheSettingAndTheTitleMusic() {
        boolean was = ((Boolean) GameHost.get("GameUtils", "soundEnabled")).booleanValue();
        for (int i = 1; i <= 2; i++) {
            // The first pass flips the setting and the second pass restores it, so the test leaves
            // sound as it found it.
            boolean on = i == 1 ? !was : was;
            choose(SOUND);
            // Waits at most about ten seconds, in 100 ms steps, and stops as soon as the toggle
            // returns.
            for (int t = 0; t < 100 && GameHost.inside("Dialog.toggleSound"); t++) {
                GameHost.pause(100);
            }
            assertEquals(on, ((Boolean) GameHost.get("GameUtils", "soundEnabled")).booleanValue());
            Object music = GameHost.get("GameUtils", "player");
            // 400 is the MMAPI Player STARTED state, so music only counts as playing when a player
            // exists and has started.
            assertEquals("title music playing", on, music != null && ((Integer) GameHost.call(music, "getState")).intValue() == 400);
        }
    }

    @Test
    public void helpAndAboutShowTheirLinesUntilAKey() {
        // HELP and ABOUT are adjacent indices, so one loop covers both entries.
        for (int entry = HELP; entry <= ABOUT; entry++) {
            choose(entry);
            assertTrue("box", GameHost.waitInside("Dialog.showBox", 10000));
            // The pause shows that the box does not close by itself and only a key dismisses it.
            GameHost.pause(500);
            assertTrue("stays up", GameHost.inside("Dialog.showBox"));
            GameHost.key(GameHost.FIRE);
            assertTrue(GameHost.waitInside("Dialog.runTitleMenu", 10000));
            assertFalse(GameHost.inside("Dialog.showBox"));
        }
    }

    /** Waits for the map with no menu or script running and the lead standing still. */
    private static void onMap() {
        // The map must be drawing with no soft-key menu and no script running, and the lead must
        // exist and not be moving; otherwise later key presses could be lost or positions read
        // mid-step.
        GameHost.waitFor("map", () -> GameHost.inside("SpriteScene.draw") && !GameHost.inside("StoryScene.openSoftKeyMenu")
                && !GameHost.inside("Counters.runScript") && lead() != null && !((Boolean) GameHost.get(lead(), "moving")).booleanValue(), 30000);
    }

    private static void walkLeft() {
        int x = place()[0];
        // Holding LEFT for 600 ms should move the lead; the check below fails the test if the lead
        // was blocked and stayed put.
        GameHost.hold(GameHost.LEFT, 600);
        onMap();
        assertNotEquals(x, place()[0]);
    }

    /** The game menu's last entry, then yes. */
    private static void backToTitle() {
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue("game menu", GameHost.waitInside("Dialog.showGameMenu", 10000));
        // UP from the menu's opening entry is how the last entry is reached.
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.FIRE);
        assertTrue("question", GameHost.waitInside("Dialog.confirm", 10000));
        GameHost.key(GameHost.FIRE);
        assertTrue("title", GameHost.waitInside("Dialog.runTitleMenu", 20000));
    }

    /** The game thread has finished and the emulator runs no game MIDlet. */
    private static void ended() {
        // The game thread must have left its run loop, and the emulator's current MIDlet must no
        // longer be one from the game's package.
        GameHost.waitFor("MIDlet ended", () -> !GameHost.inside("GameWorld.run")
                && !MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("com.jalsatix"), 20000);
    }

    private static int[] place() {
        Object lead = lead();
        // An array lets callers compare both coordinates at once with assertArrayEquals.
        return new int[] {GameHost.getInt(lead, "x"), GameHost.getInt(lead, "y")};
    }
}
