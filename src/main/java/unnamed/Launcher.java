/*
 * Connects the game to the MIDlet. The constructor configures Screen once, and the static helpers
 * reach the running instance through XMIDlet.launcher to read application properties, exit, or
 * open a URL. A URL is opened with platformRequest in run(), called either on a new thread that
 * launchUrl polls or directly on the caller's thread; result passes the outcome back.
 */
package unnamed;

import com.jalsatix.midlet.XMIDlet;

import javax.microedition.lcdui.Display;

public final class Launcher implements Runnable {
    private XMIDlet midlet;

    public Thread worker;

    public GameWorld world;

    private boolean threaded = false;

    private boolean fallbackRun = false;

    /**
     * -1 while a request is pending, 0 when platformRequest failed or threw, 1 when it succeeded.
     */
    private int result = -1;

    private String url = "";

    public Launcher(XMIDlet midlet) {
        this.midlet = midlet;
        threaded = false;
        fallbackRun = false;
        Bitmap.setCached(true);
        CharWidths.setCached(true);
        Screen.configureCanvas(false, -1, -1);
        Screen.setFullScreen(false);
        Screen.setOptions(false, false, false);
        Screen.setKeyMap(null, new int[] { 'm', 'r', 't', 'y', 'f', 'g', 'h', 'v', 'b', 'n', 'j', 'u' });
        Screen.setDoubleBuffer(true);
        Screen.attach(this.midlet);
        Screen.setPaused(false);
        Screen.setViewport(true, 176, 208);
    }

    public static Display getDisplay() {
        return Display.getDisplay(XMIDlet.launcher.midlet);
    }

    public static void exit() {
        getDisplay().setCurrent(null);
        XMIDlet.launcher.midlet.destroyApp(true);
    }

    /**
     * A missing property gives an empty string instead of null.
     */
    public static String getAppProperty2(String key) {
        String value;
        if((value = XMIDlet.launcher.midlet.getAppProperty(key)) == null) {
            value = "";
        }

        return value;
    }

    /**
     * A boolean property reads "true" or "false" in any case; missing or any other text gives
     * defaultValue.
     */
    public static boolean getAppProperty2(String key, boolean defaultValue) {
        String value = getAppProperty2(key).trim();
        if(value.equalsIgnoreCase("true")) {
            return true;
        } else if(value.equalsIgnoreCase("false")) {
            return false;
        }

        return defaultValue;
    }

    /**
     * The request is always made with exitAfter false, so it returns true only when run() set
     * result to 1. Then GameWorld.stop() ends the main loop after its current pass.
     */
    public static boolean openUrl(String url, boolean exitAfter) {
        System.out.println("[URL] = " + url);
        boolean success = false;
        if(success = XMIDlet.launcher.launchUrl(url, false)) {
            GameWorld.stop();
        }

        return success;
    }

    private boolean launchUrl(String url, boolean exitAfter) {
        this.url = url;
        result = -1;
        if(threaded) {
            Thread thread = new Thread(this);
            thread.start();

            // Polls every 500 ms until run() on the new thread replaces the -1.
            while(result == -1) {
                GameUtils.sleep(500L);
            }
        } else {
            if(fallbackRun) {
                Screen.setSuspended(false);
            }

            run();
            if(fallbackRun) {
                Screen.setSuspended(true);
            }
        }

        // A successful request forces true whatever exitAfter was passed.
        if(result == 1) {
            exitAfter = true;
        }

        return exitAfter;
    }

    /**
     * result ends at 1 only when platformRequest returns true; a false return or any Throwable
     * gives 0.
     */
    public void run() {
        result = -1;
        boolean opened = false;

        try {
            opened = midlet.platformRequest(url);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if(opened) {
            result = 1;
        } else {
            result = 0;
        }

    }

    public static boolean isSoundEnabled() {
        return XMIDlet.launcher.fallbackRun;
    }
}
