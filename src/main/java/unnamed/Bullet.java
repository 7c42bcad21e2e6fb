package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A shot of the paddle's guns (rising) or of a shooting brick (falling, drawn upside down). */
public final class Bullet {
    /**
     * Shared by every bullet and must be set before the first draw.
     */
    public static Image bulletImage;
    public static int bulletWidth;
    public static int bulletHeight;

    public float x;
    public float y;
    public final boolean fromPaddle;

    public Bullet(float x, float y, boolean fromPaddle) {
        this.x = x;
        this.y = y;
        this.fromPaddle = fromPaddle;
    }

    public void draw(Graphics g) {
        // Falling bullets reuse the same sprite, turned by 180 degrees.
        g.drawRegion(bulletImage, 0, 0, bulletWidth, bulletHeight, fromPaddle ? Sprite.TRANS_NONE : Sprite.TRANS_ROT180,
                (int) x, (int) y, Graphics.TOP | Graphics.LEFT);
    }
}
