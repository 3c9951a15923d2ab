package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Script engine, story variables and the script string table.
 *
 * /script.dat, read with the TextUtil readers (big-endian):
 *   STRA  strings   u16 count, then count UTF strings (lookupString ids)
 *   u16   n         number of scripts
 *   n x SMAT        script i: u16 rows, each u16 len + len shorts = [cmd, params...]
 * A row's params are the shorts after cmd. Commands 1 to 38 go to the scene's onShortEvent with
 * exactly those params. The engine runs these itself:
 *   0  END                      stop the script
 *   39 IF    counter, value, L  when counters[counter] != value go on after LABEL L
 *   40 LABEL L                  jump target, does nothing
 *   41 SET   counter, value     counters[counter] = value
 *   42 EVENT kind, value        queue scene event kind (StoryScene.onEvent) with value; the scene
 *                               handles it at the end of the frame, after the script
 * A script also ends after its last row, and as soon as the game leaves the scene: enterScene,
 * loadSlot and resetToTitle all call stopScript, which stops the running script.
 */
public final class Counters {
    private static final int END = 0;
    private static final int IF = 39;
    private static final int LABEL = 40;
    private static final int SET = 41;
    private static final int EVENT = 42;

    /**
     * Story variables, saved with the game. Fixed slots: 3/4 affection and 5/6 trust of partner
     * 0/1, 7 story progress (map target), 20 current task id. The rest are named by scripts.
     */
    public static byte[] counters = new byte[32];

    private static String[] strings;
    private static short[][] commands;
    private static short[][][] params;
    private static boolean stopped;

    public static void loadScript(String path) throws IOException {
        DataInputStream dis = GameUtils.openResource(path);
        strings = TextUtil.readStringArray(dis);
        int n = dis.readUnsignedShort();
        commands = new short[n][];
        params = new short[n][][];
        for (int i = 0; i < n; i++) {
            short[][] rows = TextUtil.readShortMatrix(dis);
            commands[i] = new short[rows.length];
            params[i] = new short[rows.length][];
            for (int j = 0; j < rows.length; j++) {
                // The params are copied once here, so each command gets an array of its own length.
                commands[i][j] = rows[j][0];
                params[i][j] = new short[rows[j].length - 1];
                System.arraycopy(rows[j], 1, params[i][j], 0, params[i][j].length);
            }
        }
        dis.close();
    }

    /**
     * Runs script id to its end, blocking. An id with no script does nothing.
     */
    public static void runScript(int id) {
        if (id < 0 || id >= commands.length) {
            return;
        }
        short[] cmds = commands[id];
        short[][] args = params[id];
        stopped = false;
        int pc = 0;
        while (!stopped && pc < cmds.length) {
            short[] p = args[pc];
            switch (cmds[pc++]) {
                case END:
                    return;
                case IF:
                    if (counters[p[0]] != p[1]) {
                        pc = findLabel(id, p[2]);
                    }
                    break;
                case LABEL:
                    break;
                case SET:
                    counters[p[0]] = (byte) p[1];
                    break;
                case EVENT:
                    GameWorld.getScene().queueEvent(p[0], p[1]);
                    break;
                default:
                    GameWorld.getScene().onShortEvent(cmds[pc - 1], p);
                    break;
            }
        }
    }

    // The row after LABEL label; a missing label ends the script.
    private static int findLabel(int id, short label) {
        for (int i = 0; i < commands[id].length; i++) {
            if (commands[id][i] == LABEL && params[id][i][0] == label) {
                return i + 1;
            }
        }
        return commands[id].length;
    }

    public static String lookupString(short id) {
        return strings[id];
    }

    /**
     * Leaving the scene (a scene change, a loaded game or the title) stops the running script.
     * The counters are kept.
     */
    public static void stopScript() {
        stopped = true;
    }

    public static void clearAll() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        stopped = true;
    }

    public static void resetCounter(int i) {
        counters[i] = 0;
    }

    public static void saveCounters(DataOutputStream dos) throws IOException {
        dos.write(counters);
    }

    public static void loadCounters(DataInputStream dis) throws IOException {
        dis.readFully(counters);
    }
}
