package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * The game's drawing surface: the screen's back buffer, or a mutable Bitmap. Anchors are lcdui's
 * (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32; 0 is TOP|LEFT), colours 0xRRGGBB.
 * A rectangle (x, y, w, h) covers w by h pixels; the outline members draw on its outermost
 * pixels, so frames nested 1 px apart shrink by 2. Members that take a colour leave it set.
 */
public final class Graphics {
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    private static final int TOP = 16;
    private static final int BOTTOM = 32;

    // Frames a fade takes from clear to full colour.
    private static final int FADE_STEPS = 8;

    // Rows of the overlay image a fade draws in strips down the surface.
    private static final int FADE_ROWS = 16;

    private javax.microedition.lcdui.Graphics g;

    private int width;

    private int height;

    private final CharWidths font;

    // Step of the fade in progress, the frame of its last step, and its overlay with the ARGB
    // colour the overlay was made in.
    private int fadeStep;

    private int fadeFrame = -1;

    private Bitmap fadeOverlay;

    private int fadeArgb;

    Graphics(javax.microedition.lcdui.Graphics g, int width, int height) {
        font = CharWidths.getScreenFont();
        setTarget(g, width, height);
    }

    // The screen calls this again when its buffer is made anew at another size.
    void setTarget(javax.microedition.lcdui.Graphics g, int width, int height) {
        this.g = g;
        this.width = width;
        this.height = height;
        g.setFont(font.font);
    }

    public int getColor() {
        return g.getColor();
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setColor(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public CharWidths getFont() {
        return font;
    }

    public int getTranslateX() {
        return g.getTranslateX();
    }

    public int getTranslateY() {
        return g.getTranslateY();
    }

    /**
     * Puts the origin at (x, y) of the surface, whatever it was, and returns the old origin for
     * restoreTranslate.
     */
    public int[] translate(int x, int y) {
        int[] token = new int[]{g.getTranslateX(), g.getTranslateY()};
        g.translate(x - token[0], y - token[1]);
        return token;
    }

    public void restoreTranslate(int[] token) {
        g.translate(token[0] - g.getTranslateX(), token[1] - g.getTranslateY());
    }

    /**
     * Clips drawing to the rect and returns the old clip for restoreClip. The token holds surface
     * coordinates, so it survives a translate in between.
     */
    public int[] setClip(int x, int y, int w, int h) {
        int[] token = getClip();
        g.setClip(x, y, w, h);
        return token;
    }

    public void restoreClip(int[] token) {
        g.setClip(token[0] - g.getTranslateX(), token[1] - g.getTranslateY(), token[2], token[3]);
    }

    private int[] getClip() {
        return new int[]{g.getClipX() + g.getTranslateX(), g.getClipY() + g.getTranslateY(), g.getClipWidth(), g.getClipHeight()};
    }

    /**
     * Fills the whole surface with the colour, whatever the origin and clip.
     */
    public void clear(int rgb) {
        int[] clip = getClip();
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.setClip(-tx, -ty, width, height);
        g.setColor(rgb);
        g.fillRect(-tx, -ty, width, height);
        restoreClip(clip);
    }

    /**
     * One step of a fade over the frame just drawn: with out, the colour covers it more each step
     * until it is solid; without, it starts near solid and clears. Returns true on the step that
     * ends the fade. A call that does not follow a step of the previous frame starts a new fade.
     */
    public boolean stepFade(boolean out, int rgb) {
        int frame = Screen.getFrameNumber();
        if (fadeFrame != frame - 1) {
            fadeStep = 0;
        }
        fadeFrame = frame;
        fadeStep++;
        int level = out ? fadeStep : FADE_STEPS - fadeStep;
        if (level > 0) {
            int argb = (level * 255 / FADE_STEPS) << 24 | (rgb & 0xFFFFFF);
            if (fadeOverlay == null || fadeArgb != argb || fadeOverlay.getWidth() != width) {
                int[] pixels = new int[width * FADE_ROWS];
                GameUtils.fill(pixels, argb);
                fadeOverlay = Bitmap.fromPixels(pixels, width, FADE_ROWS, true);
                fadeArgb = argb;
            }
            int[] clip = getClip();
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            g.setClip(-tx, -ty, width, height);
            for (int y = 0; y < height; y += FADE_ROWS) {
                g.drawImage(fadeOverlay.image, -tx, y - ty, TOP | LEFT);
            }
            restoreClip(clip);
        }
        if (fadeStep >= FADE_STEPS) {
            fadeStep = 0;
            fadeFrame = -1;
            return true;
        }
        return false;
    }

    // lcdui draws no text with VCENTER, so the middle is moved to the top here.
    private int textY(int y, int anchor) {
        return (anchor & VCENTER) != 0 ? y - (font.getHeight() >> 1) : y;
    }

    private static int textAnchor(int anchor) {
        return (anchor & VCENTER) != 0 ? anchor & ~VCENTER | TOP : anchor;
    }

    public void drawChar(char ch, int x, int y, int anchor) {
        g.drawChar(ch, x, textY(y, anchor), textAnchor(anchor));
    }

    public void drawString(String text, int x, int y, int anchor) {
        g.drawString(text, x, textY(y, anchor), textAnchor(anchor));
    }

    public void drawString(String text, int x, int y, int anchor, int rgb) {
        g.setColor(rgb);
        drawString(text, x, y, anchor);
    }

    /**
     * The text in colors[0] over a colors[1] shadow 1 px down and right.
     */
    public void drawTextColors(String text, int x, int y, int anchor, int[] colors) {
        drawString(text, x + 1, y + 1, anchor, colors[1]);
        drawString(text, x, y, anchor, colors[0]);
    }

    /**
     * The text centred in the box.
     */
    public void drawStringBox(String text, int x, int y, int w, int h, int rgb) {
        drawString(text, x + (w >> 1), y + (h >> 1), HCENTER | VCENTER, rgb);
    }

    public void drawStringBox(String text, int x, int y, int w, int h, int[] colors) {
        drawTextColors(text, x + (w >> 1), y + (h >> 1), HCENTER | VCENTER, colors);
    }

    /**
     * The soft-key labels at the bottom corners of the screen, 3 px in; null draws no label.
     */
    public void drawSoftKeys(String left, String right) {
        drawSoftKeys(left, right, -g.getTranslateX(), -g.getTranslateY(), Screen.getWidth(), Screen.getHeight(), 3);
    }

    public void drawSoftKeys(String left, String right, int x, int y, int w, int h) {
        drawSoftKeys(left, right, x, y, w, h, 3);
    }

    /**
     * The labels in the bottom corners of the rect, inset by margin px, in the current colour.
     */
    public void drawSoftKeys(String left, String right, int x, int y, int w, int h, int margin) {
        if (left != null) {
            drawString(left, x + margin, y + h - margin, BOTTOM | LEFT);
        }
        if (right != null) {
            drawString(right, x + w - margin, y + h - margin, BOTTOM | RIGHT);
        }
    }

    /**
     * Bitmap-font text. The font image is a row of equal glyphs in GameUtils.parseDigits order,
     * and a highlighted row of the same glyphs below it when the image is twice as high. metrics
     * is {glyph width, glyph height, advance}: glyph i is cut at x = i * width, and the pen moves
     * by advance after each glyph.
     */
    public void drawBitmapText(Bitmap font, String text, int[] metrics, int x, int y, int anchor) {
        drawGlyphs(font, GameUtils.parseDigits(text), metrics, x, y, anchor, -1);
    }

    public void drawBitmapText(Bitmap font, int[] glyphs, int[] metrics, int x, int y, int anchor) {
        drawGlyphs(font, glyphs, metrics, x, y, anchor, -1);
    }

    /**
     * The same, with glyphs 0 to split drawn from the highlighted row.
     */
    public void drawBitmapTextHighlight(Bitmap font, String text, int[] metrics, int x, int y, int anchor, int split) {
        drawGlyphs(font, GameUtils.parseDigits(text), metrics, x, y, anchor, split);
    }

    public void drawBitmapTextHighlight(Bitmap font, int[] glyphs, int[] metrics, int x, int y, int anchor, int split) {
        drawGlyphs(font, glyphs, metrics, x, y, anchor, split);
    }

    private void drawGlyphs(Bitmap font, int[] glyphs, int[] metrics, int x, int y, int anchor, int split) {
        int w = metrics[0];
        int h = metrics[1];
        int advance = metrics[2];
        if (glyphs.length == 0) {
            return;
        }
        int total = (glyphs.length - 1) * advance + w;
        if ((anchor & HCENTER) != 0) {
            x -= total >> 1;
        } else if ((anchor & RIGHT) != 0) {
            x -= total;
        }
        if ((anchor & VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & BOTTOM) != 0) {
            y -= h;
        }
        boolean twoRows = font.getHeight() >= h << 1;
        for (int i = 0; i < glyphs.length; i++) {
            int sy = twoRows && i <= split ? h : 0;
            g.drawRegion(font.image, glyphs[i] * w, sy, w, h, 0, x + i * advance, y, TOP | LEFT);
        }
    }

    public void drawImage(Bitmap image, int x, int y, int anchor) {
        g.drawImage(image.image, x, y, anchor);
    }

    // (flipX, flipY) as lcdui transforms: mirror, mirror turned 180 (a vertical flip), turn 180.
    private static int transform(boolean flipX, boolean flipY) {
        if (flipX) {
            return flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        }
        return flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
    }

    /**
     * Copies the source rect of the image, mirrored per the flags, to (x, y) at the anchor.
     */
    public void drawRegion(Bitmap image, int sx, int sy, int w, int h, boolean flipX, boolean flipY, int x, int y, int anchor) {
        g.drawRegion(image.image, sx, sy, w, h, transform(flipX, flipY), x, y, anchor);
    }

    public void drawImageFlipped(Bitmap image, boolean flipX, boolean flipY, int x, int y, int anchor) {
        drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flipX, flipY, x, y, anchor);
    }

    /**
     * Frame i of an image cut into n equal frames side by side, frame 0 leftmost.
     */
    public void drawFrame(Bitmap image, int n, int i, boolean flipX, boolean flipY, int x, int y, int anchor) {
        drawSprite(image, 1, n, 0, i, flipX, flipY, x, y, anchor);
    }

    /**
     * Cell (row, col) of an image cut into rows by cols equal cells.
     */
    public void drawSprite(Bitmap image, int rows, int cols, int row, int col, boolean flipX, boolean flipY, int x, int y, int anchor) {
        int w = image.getWidth() / cols;
        int h = image.getHeight() / rows;
        drawRegion(image, col * w, row * h, w, h, flipX, flipY, x, y, anchor);
    }

    /**
     * Covers the rect with copies of the image from its top-left corner, cut off at the rect.
     */
    public void drawTiled(Bitmap image, int x, int y, int w, int h) {
        int[] clip = getClip();
        g.clipRect(x, y, w, h);
        int iw = image.getWidth();
        int ih = image.getHeight();
        for (int ty = y; ty < y + h; ty += ih) {
            for (int tx = x; tx < x + w; tx += iw) {
                g.drawImage(image.image, tx, ty, TOP | LEFT);
            }
        }
        restoreClip(clip);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawLine(int x1, int y1, int x2, int y2, int rgb) {
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawDot(int x, int y) {
        g.fillRect(x, y, 1, 1);
    }

    /**
     * The outline of the rect with each corner cut off diagonally over cut px.
     */
    public void drawRect(int x, int y, int w, int h, int cut, int rgb) {
        g.setColor(rgb);
        if (w <= 0 || h <= 0) {
            return;
        }
        int r = x + w - 1;
        int b = y + h - 1;
        g.drawLine(x + cut, y, r - cut, y);
        g.drawLine(x + cut, b, r - cut, b);
        g.drawLine(x, y + cut, x, b - cut);
        g.drawLine(r, y + cut, r, b - cut);
        if (cut > 1) {
            g.drawLine(x, y + cut, x + cut, y);
            g.drawLine(r, y + cut, r - cut, y);
            g.drawLine(x, b - cut, x + cut, b);
            g.drawLine(r, b - cut, r - cut, b);
        }
    }

    /**
     * The shape of drawRect(x, y, w, h, cut, rgb), filled.
     */
    public void fillRect(int x, int y, int w, int h, int cut, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y + cut, w, h - (cut << 1));
        for (int i = 0; i < cut; i++) {
            int inset = cut - i;
            g.fillRect(x + inset, y + i, w - (inset << 1), 1);
            g.fillRect(x + inset, y + h - 1 - i, w - (inset << 1), 1);
        }
    }

    /**
     * A 1 px outline with one colour per edge: top, right, bottom, left; a negative entry leaves
     * that edge out.
     */
    public void drawEdges(int x, int y, int w, int h, int[] edges) {
        int r = x + w - 1;
        int b = y + h - 1;
        if (edges[0] >= 0) {
            drawLine(x, y, r, y, edges[0]);
        }
        if (edges[1] >= 0) {
            drawLine(r, y, r, b, edges[1]);
        }
        if (edges[2] >= 0) {
            drawLine(x, b, r, b, edges[2]);
        }
        if (edges[3] >= 0) {
            drawLine(x, y, x, b, edges[3]);
        }
    }

    public void fillSolidRect(int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * A 1 px outline of the rect in the colour.
     */
    public void drawRect(int x, int y, int w, int h, int rgb) {
        drawRect(x, y, w, h, 0, rgb);
    }
}
