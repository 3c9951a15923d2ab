package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDI clips of sound.dat and where the game plays them. With no sound device the emulator's
 * player still reaches STARTED (400), silent; it then reads none of the bytes it is given, so the
 * clips' contents are not checked here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @Test
    public void bWithSoundOnABattlePlaysClipOneThenTheMapClipZeroAgain() {
        GameHost.toMap(30000);
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitInside("Dialog.showGameMenu", 30000));
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE); // 声音：开
        assertPlaying(0);
        GameHost.key(GameHost.RIGHT_SOFT);
        GameHost.waitFor("map", () -> !GameHost.inside("Dialog.showGameMenu"), 30000);

        Object hero = GameHost.get("GameWorld", "player");
        GameHost.set(hero, "level", Integer.valueOf(9)); // a short fight, won
        GameHost.call(hero, "recalcStats");
        GameHost.call(hero, "restoreHp");
        GameHost.call(GameHost.scene(), "queueEvent", Integer.valueOf(2), Integer.valueOf(9));
        assertTrue(GameHost.waitInside("Roles.runBattle", 30000));
        assertPlaying(1);
        long end = System.currentTimeMillis() + 120000;
        while (GameHost.inside("Roles.runBattle")) {
            assertTrue("battle over", System.currentTimeMillis() < end);
            if (GameHost.inside("Dialog.chooseSkills")) {
                GameHost.pause(300);
                for (int key : new int[] {'1', '1', '1', '9'}) {
                    GameHost.key(key);
                }
            } else if (GameHost.inside("Dialog.showBox") || GameHost.inside("Dialog.speak")) {
                GameHost.key(GameHost.FIRE);
            }
            GameHost.pause(200);
        }
        assertTrue(GameHost.waitInside("SpriteScene.draw", 30000));
        assertPlaying(0);
    }

    private static void assertPlaying(int clip) {
        GameHost.waitFor("clip " + clip, () -> GameHost.get("GameUtils", "player") != null
                && GameHost.getInt("GameUtils", "currentSound") == clip, 10000);
        assertEquals(400, ((Integer) GameHost.call(GameHost.get("GameUtils", "player"), "getState")).intValue());
    }
}
