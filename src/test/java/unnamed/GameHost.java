package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged game in MicroEmulator's headless host, with its own MIDlet class loader, and
 * reaches the game's classes, keys and screen from a test. One game runs per test JVM.
 */
final class GameHost {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static ClassLoader loader;

    static synchronized void start() {
        if (loader != null) {
            return;
        }
        Headless.main(new String[] { "--quiet", "--rms", "memory", System.getProperty("game.jad", "target/jalsatix-rpg.jad") });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /**
     * Once the game has ended, starts it again from the emulator's launcher list (FIRE on its
     * entry), as a user would. The record store manager, and so every store, stays.
     */
    static synchronized void restart() {
        waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != null && !isGame(MIDletBridge.getCurrentMIDlet()), 20000);
        DisplayAccess list = display();
        list.keyPressed(FIRE);
        waitFor("the game", () -> isGame(MIDletBridge.getCurrentMIDlet()), 20000);
        list.keyReleased(FIRE);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    private static boolean isGame(MIDlet midlet) {
        return midlet != null && midlet.getClass().getName().startsWith("com.jalsatix");
    }

    static Class type(String name) {
        try {
            return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field, "Class.field", or a field of an object. */
    static Object get(Object owner, String name) {
        try {
            if (owner instanceof String) {
                return field(type((String) owner), name).get(null);
            }
            return field(owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            if (owner instanceof String) {
                field(type((String) owner), name).set(null, value);
            } else {
                field(owner.getClass(), name).set(owner, value);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    /** Calls a static method (owner a class name) or an instance method, matched by name and arity. */
    static Object call(Object owner, String name, Object... args) {
        Class c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Class k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(owner instanceof String ? null : owner, args);
                    } catch (IllegalArgumentException e) {
                        // another overload
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Presses and releases a key, holding it for a few frames so the game's poll sees it. */
    static void key(int code) {
        key(code, code);
    }

    /** Presses a key and releases it under another code, as MicroEmulator does for a * typed as Shift+8. */
    static void key(int code, int releaseCode) {
        display().keyPressed(code);
        pause(250);
        display().keyReleased(releaseCode);
        pause(250);
    }

    static void hold(int code, long millis) {
        display().keyPressed(code);
        pause(millis);
        display().keyReleased(code);
        pause(200);
    }

    /** Holds a key until done answers true or millis pass, then releases it; returns done's answer. */
    static boolean holdUntil(int code, java.util.concurrent.Callable<Boolean> done, long millis) {
        display().keyPressed(code);
        long end = System.currentTimeMillis() + millis;
        boolean ok = false;
        try {
            while (!(ok = done.call().booleanValue()) && System.currentTimeMillis() < end) {
                pause(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            display().keyReleased(code);
        }
        pause(200);
        return ok;
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        pause(150);
        display().pointerReleased(x, y);
        pause(250);
    }

    /** True while the game thread's stack holds the given method, such as "Dialog.runTitleMenu". */
    static boolean inside(String method) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if ((e.getClassName() + "." + e.getMethodName()).equals("unnamed." + method)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean waitInside(String method, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (inside(method)) {
                return true;
            }
            pause(100);
        }
        return false;
    }

    /** Waits until done holds, failing the test after millis. */
    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!done.call().booleanValue()) {
                if (System.currentTimeMillis() >= end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                pause(100);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits as long as a battle may take, failing the test after it. */
    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) {
        waitFor(what, done, 90000);
    }

    /** Waits until the game thread is inside method, such as "SpriteScene.draw". */
    static void waitFor(String method) {
        waitFor(method, () -> inside(method));
    }

    /** Presses OK while the game thread is inside method (a dialog line takes one to reveal, one to close). */
    static void pressOkThrough(String method) {
        waitFor(method);
        long end = System.currentTimeMillis() + 20000;
        while (inside(method) && System.currentTimeMillis() < end) {
            key(FIRE);
        }
        if (inside(method)) {
            throw new AssertionError("still in " + method);
        }
    }

    // Fields, not methods: a method called often through reflection fails under the MIDlet's class
    // loader once the JVM makes an accessor class for it.

    /** The map's scene, or null while there is none. */
    static Object scene() {
        return get("GameWorld", "scene");
    }

    static int sceneIndex() {
        Object scene = scene();
        return scene == null ? -1 : getInt(scene, "sceneIndex");
    }

    static Object lead() {
        Object scene = scene();
        return scene == null ? null : get(scene, "leadActor");
    }

    /** How many of an item the hero holds: -1 for none, -2 when caught between the two arrays' updates. */
    static int count(Object hero, int id) {
        short[] ids = (short[]) get(hero, "itemIds");
        short[] counts = (short[]) get(hero, "itemCounts");
        if (counts.length != ids.length) {
            return -2;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return counts[i];
            }
        }
        return -1;
    }

    /** Puts the lead onto an entry (an actor) of a scene, as a script's scene change does, and waits for the map. */
    static void enter(int scene, int entry) {
        Object before = scene();
        call("GameWorld", "enterScene", scene, entry, 0);
        waitFor("scene " + scene, () -> scene() != before && sceneIndex() == scene && inside("SpriteScene.draw"));
        pause(500);
    }

    /** Waits for the screen shown by caller, such as "SkillShop.purchase" and "Dialog.confirm", and OKs it. */
    static void answer(String caller, String screen) {
        waitFor(screen + " in " + caller, () -> inside(caller) && inside(screen), 60000);
        pause(300);
        key(FIRE);
    }

    /** Moves the title cursor onto the entry and takes it. */
    static void choose(int entry) {
        for (int i = 0; i < 8 && getInt("Dialog", "titleIndex") != entry; i++) {
            key(DOWN);
        }
        if (getInt("Dialog", "titleIndex") != entry) {
            throw new AssertionError("title entry " + entry);
        }
        key(FIRE);
    }

    /** Starts the game if it isn't running and, from the title, a new game; returns on the map. */
    static void toMap(long millis) {
        start();
        waitFor("title or map", () -> inside("Dialog.runTitleMenu") || inside("SpriteScene.draw"), millis);
        if (inside("Dialog.runTitleMenu")) {
            key(FIRE); // new game
        }
        waitFor("map", () -> inside("SpriteScene.draw") && !inside("Dialog.runTitleMenu"), millis);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
