package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * An image the game draws with Graphics: a PNG resource, a mutable off-screen image, or one built
 * from pixels.
 */
public final class Bitmap {
    private static boolean cached = false;

    // Loaded images by path and variant, kept while caching is on.
    private static final Hashtable cache = new Hashtable();

    final Image image;

    private Graphics graphics;

    private Bitmap(Image image) {
        this.image = image;
    }

    public static void setCached(boolean enabled) {
        cached = enabled;
        if (!enabled) {
            cache.clear();
        }
    }

    public static Bitmap load(String path) {
        return load(path, 0);
    }

    /**
     * Variant 0 is the PNG as it is; variant 1 is a grey copy of it with the same alpha, for
     * disabled icons. A file that cannot be read reports a crash.
     */
    public static Bitmap load(String path, int variant) {
        String key = variant + path;
        Bitmap bitmap = (Bitmap) cache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        Image image;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            GameUtils.showCrash("image error: " + path, e);
            return null;
        }
        if (variant == 1) {
            image = grey(image);
        }
        bitmap = new Bitmap(image);
        if (cached) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    private static Image grey(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Luma with weights 77/151/28 (of 256) for red, green and blue.
            int y = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 151 + (p & 0xFF) * 28) >> 8;
            pixels[i] = (p & 0xFF000000) | (y << 16) | (y << 8) | y;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public static Bitmap create(int w, int h) {
        return new Bitmap(Image.createImage(w, h));
    }

    /**
     * A w by h image whose rows run from rgbTop in the first row to rgbBottom in the last.
     */
    public static Bitmap createGradient(int w, int h, int rgbTop, int rgbBottom) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int rgb = 0xFF000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int top = (rgbTop >> shift) & 0xFF;
                int bottom = (rgbBottom >> shift) & 0xFF;
                int c = h > 1 ? top + (bottom - top) * y / (h - 1) : top;
                rgb |= c << shift;
            }
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = rgb;
            }
        }
        return new Bitmap(Image.createRGBImage(pixels, w, h, false));
    }

    /**
     * A w by h image of rgb at percent opacity.
     */
    public static Bitmap createTranslucent(int w, int h, int rgb, int percent) {
        int[] pixels = new int[w * h];
        GameUtils.fillAlpha(pixels, percent, rgb & 0xFFFFFF);
        return new Bitmap(Image.createRGBImage(pixels, w, h, true));
    }

    public static Bitmap fromPixels(int[] argb, int w, int h, boolean alpha) {
        return new Bitmap(Image.createRGBImage(argb, w, h, alpha));
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /**
     * Draws into this image; only images made by create are mutable.
     */
    public Graphics getGraphics() {
        if (graphics == null) {
            graphics = new Graphics(image.getGraphics(), image.getWidth(), image.getHeight());
        }
        return graphics;
    }
}
