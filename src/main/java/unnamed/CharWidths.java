package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Metrics of the one font the game draws text with. Text is measured char by char every frame,
 * so with setCached(true) each char's width is asked of the font only once.
 */
public final class CharWidths {
    private static boolean cached = false;

    private static CharWidths screenFont;

    final Font font;

    private final Hashtable widths = new Hashtable();

    private CharWidths(Font font) {
        this.font = font;
    }

    // The small plain system font. It is 12 px high in the emulator, the line height the 16 px
    // rows of showConfirmDialog are made for; the 20 to 24 px menu rows keep a margin.
    static CharWidths getScreenFont() {
        if (screenFont == null) {
            screenFont = new CharWidths(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        return screenFont;
    }

    public static void setCached(boolean enabled) {
        cached = enabled;
    }

    public int widthOf(char ch) {
        if (!cached) {
            return font.charWidth(ch);
        }
        Character key = new Character(ch);
        Integer width = (Integer) widths.get(key);
        if (width == null) {
            width = new Integer(font.charWidth(ch));
            widths.put(key, width);
        }
        return width.intValue();
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int measureText(String text) {
        return font.stringWidth(text);
    }
}
