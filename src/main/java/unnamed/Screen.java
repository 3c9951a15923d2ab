package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The one full-screen canvas the game draws on. A frame is drawn into an off-screen buffer between
 * prepareFrame and flushFrame, which shows it; pollInput then latches the keys and taps of the
 * frame for the isKeyPressed/isKeyDown/isTapped queries.
 *
 * Key masks: 2/UP 1, 8/DOWN 2, 6/RIGHT 4, 4/LEFT 8, 3 16, 9 32, 7 64, 1 128, 5/FIRE 256, 0 512,
 * * 1024, # 2048, left soft key 4096, right soft key 8192.
 */
public final class Screen {
    // Masks of the keypad keys 0-9, *, #, in the order of their key-code tables.
    private static final int[] KEYPAD_MASKS = {512, 128, 1, 16, 8, 256, 4, 64, 2, 32, 1024, 2048};

    private static final int[] KEYPAD_CODES = {
        Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
        Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND};

    private static final int LEFT_SOFT_CODE = -6;

    private static final int RIGHT_SOFT_CODE = -7;

    private static final int MASK_FIRE = 256;

    private static final int MASK_LEFT_SOFT = 4096;

    private static final int MASK_RIGHT_SOFT = 8192;

    private static final View view = new View();

    private static Image buffer;

    private static Graphics graphics;

    private static int frameNumber;

    // Set-up values as Launcher gives them.
    private static boolean canvasFlag;

    private static int canvasWidth = -1;

    private static int canvasHeight = -1;

    private static boolean fullScreen;

    private static boolean[] options = new boolean[3];

    private static boolean doubleBuffer;

    private static MIDlet midlet;

    private static boolean viewportCentred;

    private static int viewportWidth;

    private static int viewportHeight;

    private static boolean suspended;

    private static boolean paused;

    private static boolean hidden;

    // Key codes of 0-9, *, #, and a second table of extra codes for the same keys.
    private static int[] keyCodes = KEYPAD_CODES;

    private static int[] extraKeyCodes;

    // Keys held now, keys pressed since the last poll, and what the last poll latched.
    private static int keysHeld;

    private static int keysNew;

    private static int frameKeysDown;

    private static int frameKeysPressed;

    private static boolean tapNew;

    private static int tapNewX;

    private static int tapNewY;

    private static boolean tapped;

    private static int tapX;

    private static int tapY;

    private Screen() {
    }

    public static Displayable getInstance() {
        return view;
    }

    public static void configureCanvas(boolean flag, int width, int height) {
        canvasFlag = flag;
        canvasWidth = width;
        canvasHeight = height;
    }

    public static void setFullScreen(boolean enabled) {
        fullScreen = enabled;
    }

    public static void setOptions(boolean a, boolean b, boolean c) {
        options[0] = a;
        options[1] = b;
        options[2] = c;
    }

    /**
     * first replaces the key codes of 0-9, *, # (null keeps the phone's); second gives another
     * code for each of the same keys, such as letters on a keyboard.
     */
    public static void setKeyMap(int[] first, int[] second) {
        keyCodes = first != null ? first : KEYPAD_CODES;
        extraKeyCodes = second;
    }

    public static void setDoubleBuffer(boolean enabled) {
        doubleBuffer = enabled;
    }

    public static void attach(MIDlet owner) {
        midlet = owner;
    }

    public static void setPaused(boolean state) {
        paused = state;
    }

    /**
     * The layout size the panels are made for: getWidth/getHeight give it, and the frame is shown
     * centred on the canvas (or at its top left corner), the margin black.
     */
    public static void setViewport(boolean centred, int width, int height) {
        viewportCentred = centred;
        viewportWidth = width;
        viewportHeight = height;
    }

    public static void setSuspended(boolean state) {
        suspended = state;
    }

    /**
     * The game thread calls this first: it makes the buffer for the frame and drops any
     * key pressed before.
     */
    public static void start() {
        makeBuffer();
        reset();
    }

    public static int getWidth() {
        return viewportWidth > 0 ? viewportWidth : view.getWidth();
    }

    public static int getHeight() {
        return viewportHeight > 0 ? viewportHeight : view.getHeight();
    }

    // Where the frame's top left corner lies on the canvas.
    private static int offsetX() {
        return viewportCentred ? view.getWidth() - getWidth() >> 1 : 0;
    }

    private static int offsetY() {
        return viewportCentred ? view.getHeight() - getHeight() >> 1 : 0;
    }

    public static Graphics getGraphics() {
        if (buffer == null) {
            makeBuffer();
        }
        return graphics;
    }

    // A new buffer when there is none or the frame has changed size; the Graphics stays the same
    // object.
    private static void makeBuffer() {
        int w = getWidth();
        int h = getHeight();
        if (buffer != null && buffer.getWidth() == w && buffer.getHeight() == h) {
            return;
        }
        buffer = Image.createImage(w, h);
        if (graphics == null) {
            graphics = new Graphics(buffer.getGraphics(), w, h);
        } else {
            graphics.setTarget(buffer.getGraphics(), w, h);
        }
    }

    public static void prepareFrame() {
        makeBuffer();
    }

    /**
     * Shows the buffer on the canvas and waits until it is painted.
     */
    public static void flushFrame() {
        view.repaint();
        view.serviceRepaints();
        frameNumber++;
    }

    static int getFrameNumber() {
        return frameNumber;
    }

    /**
     * Latches the keys and the tap since the last poll for the next frame's queries.
     */
    public static void pollInput() {
        synchronized (view) {
            frameKeysPressed = keysNew;
            frameKeysDown = keysHeld | keysNew;
            keysNew = 0;
            tapped = tapNew;
            tapX = tapNewX;
            tapY = tapNewY;
            tapNew = false;
        }
    }

    /**
     * True while the canvas is hidden or the game is paused.
     */
    public static boolean isWaiting() {
        return hidden || paused;
    }

    /**
     * Drops every key and tap latched or pending, so nothing pressed before acts afterwards.
     */
    public static void reset() {
        synchronized (view) {
            keysNew = 0;
            tapNew = false;
            frameKeysPressed = 0;
            frameKeysDown = 0;
            tapped = false;
        }
    }

    /**
     * Drops every key as reset does, and forgets the keys held: MicroEmulator reports a * typed as
     * Shift+8 released as 8, so the release of * never comes.
     */
    public static void releaseAll() {
        synchronized (view) {
            keysHeld = 0;
        }
        reset();
    }

    /**
     * True if a key of the mask was pressed since the poll before the last one.
     */
    public static boolean isKeyPressed(int mask) {
        return (frameKeysPressed & mask) != 0;
    }

    /**
     * True if a key of the mask was held at the last poll, or pressed since the one before.
     */
    public static boolean isKeyDown(int mask) {
        return (frameKeysDown & mask) != 0;
    }

    public static boolean isOkPressed() {
        return isKeyPressed(MASK_FIRE | MASK_LEFT_SOFT);
    }

    public static boolean isSkipPressed() {
        return frameKeysPressed != 0;
    }

    /**
     * True if the pointer was pressed inside the rect (frame coordinates) in the last frame.
     */
    public static boolean isTapped(int x, int y, int w, int h) {
        return tapped && tapX >= x && tapX < x + w && tapY >= y && tapY < y + h;
    }

    private static int maskOf(int keyCode) {
        if (keyCode == LEFT_SOFT_CODE) {
            return MASK_LEFT_SOFT;
        }
        if (keyCode == RIGHT_SOFT_CODE) {
            return MASK_RIGHT_SOFT;
        }
        for (int i = 0; i < KEYPAD_MASKS.length; i++) {
            if (keyCodes[i] == keyCode || extraKeyCodes != null && extraKeyCodes[i] == keyCode) {
                return KEYPAD_MASKS[i];
            }
        }
        int action;
        try {
            action = view.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.RIGHT:
                return 4;
            case Canvas.LEFT:
                return 8;
            case Canvas.FIRE:
                return MASK_FIRE;
            default:
                return 0;
        }
    }

    private static final class View extends Canvas {
        View() {
            setFullScreenMode(true);
        }

        protected void paint(javax.microedition.lcdui.Graphics g) {
            if (buffer != null) {
                // the canvas's own size: the margin around the frame stays black
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(buffer, offsetX(), offsetY(), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            }
        }

        protected void keyPressed(int keyCode) {
            int mask = maskOf(keyCode);
            synchronized (this) {
                keysHeld |= mask;
                keysNew |= mask;
            }
        }

        protected void keyReleased(int keyCode) {
            int mask = maskOf(keyCode);
            synchronized (this) {
                keysHeld &= ~mask;
            }
        }

        protected void pointerPressed(int x, int y) {
            synchronized (this) {
                tapNew = true;
                tapNewX = x - offsetX();
                tapNewY = y - offsetY();
            }
        }

        protected void showNotify() {
            hidden = false;
        }

        protected void hideNotify() {
            hidden = true;
            synchronized (this) {
                keysHeld = 0;
            }
        }
    }
}
