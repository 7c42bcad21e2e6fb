package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelDraw {
    /**
     * Draws w x h pixels as Graphics.drawRGB does, through an image, since the phone's drawRGB
     * ignores the translation.
     */
    public static void drawPixels(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int w, int h,
            boolean alpha) {
        // The area is packed densely because scanlength may be wider than w and createRGBImage
        // takes rows of w.
        int[] area = new int[w * h];
        for (int row = 0; row < h; row++) {
            // Row r of the source starts at offset + r * scanlength.
            System.arraycopy(pixels, offset + row * scanlength, area, row * w, w);
        }
        g.drawImage(Image.createRGBImage(area, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
