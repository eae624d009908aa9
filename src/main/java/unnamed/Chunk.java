package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One colour slot of a bitmap font: the foreground (key) and background (tint) it was made for,
 * the blended shades between them and the glyph sheet rows tinted in them.
 */
public final class Chunk {
    public int key;
    public int tint;
    public int[] palette;
    public Image[] images;

    public Chunk(Object unused) {
    }
}
