package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.sound.midi.MidiSystem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDI clips of sound.dat and where the game plays them. With no sound device the emulator's
 * player still reaches STARTED (400), silent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @Test
    public void aTheOffsetsInSoundDatGiveEachClipItsOwnMidiFile() throws Exception {
        GameHost.start();
        assertTrue(GameHost.waitInside("Dialog.runTitleMenu", 30000));
        byte[] file = (byte[]) GameHost.call("GameUtils", "readResource", "/sound.dat");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
        int[] offsets = new int[in.readInt()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = in.readInt();
        }
        int clips = offsets.length - 1, start = 4 + 4 * offsets.length;
        assertEquals(clips, GameHost.getInt("GameUtils", "soundCount"));
        assertTrue("title and battle clips", clips >= 2);
        assertEquals(file.length, start + offsets[clips] - offsets[0]);
        Set<String> seen = new HashSet<String>();
        for (int j = 0; j < clips; j++) {
            byte[] clip = Arrays.copyOfRange(file, start + offsets[j] - offsets[0], start + offsets[j + 1] - offsets[0]);
            // one whole type-0 file: header and track fill the clip
            assertEquals("MThd", new String(clip, 0, 4, "US-ASCII"));
            DataInputStream smf = new DataInputStream(new ByteArrayInputStream(clip, 18, 4));
            assertEquals("clip " + j, clip.length, 22 + smf.readInt());
            assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(clip)).getTickLength() > 0);
            assertTrue("clip " + j + " is its own", seen.add(Arrays.toString(clip)));
        }
    }

    @Test
    public void bWithSoundOnABattlePlaysClipOneThenTheMapClipZeroAgain() {
        GameHost.start();
        assertTrue(GameHost.waitInside("Dialog.runTitleMenu", 30000));
        choose(2); // 声音：开
        assertPlaying(0);
        choose(0); // 开始游戏
        assertTrue(GameHost.waitInside("SpriteScene.draw", 30000));
        assertPlaying(0);

        Object hero = GameHost.get("GameWorld", "player");
        GameHost.set(hero, "level", Integer.valueOf(9)); // a short fight, won
        GameHost.call(hero, "recalcStats");
        GameHost.call(hero, "restoreHp");
        GameHost.call(GameHost.call("GameWorld", "getScene"), "queueEvent", Integer.valueOf(2), Integer.valueOf(9));
        assertTrue(GameHost.waitInside("Roles.checkCondition", 30000));
        assertPlaying(1);
        long end = System.currentTimeMillis() + 120000;
        while (GameHost.inside("Roles.checkCondition")) {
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

    private static void choose(int entry) {
        for (int i = 0; i < 8 && GameHost.getInt("Dialog", "titleIndex") != entry; i++) {
            GameHost.key(GameHost.DOWN);
        }
        assertEquals(entry, GameHost.getInt("Dialog", "titleIndex"));
        GameHost.key(GameHost.FIRE);
    }

    private static void assertPlaying(int clip) {
        long end = System.currentTimeMillis() + 10000;
        Object player;
        while ((player = GameHost.get("GameUtils", "player")) == null || GameHost.getInt("GameUtils", "currentSound") != clip) {
            assertTrue("clip " + clip, System.currentTimeMillis() < end);
            GameHost.pause(100);
        }
        assertEquals(400, ((Integer) GameHost.call(player, "getState")).intValue());
    }
}
