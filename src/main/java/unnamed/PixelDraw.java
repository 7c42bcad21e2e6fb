package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PixelDraw {
    public static void drawPixels(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int w, int h,
            boolean alpha) {
        g.drawRGB(pixels, offset, scanlength, x, y, w, h, alpha);
    }
}
