package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The canvas every screen draws into: an off-screen buffer holding the current screen, with the
 * dialog over it, and the keys for both.
 */
public final class GameHost extends Canvas implements CommandListener {

    /** "Nothing to show"; building it loads the shared dialog images. */
    public static final AlertDialog NO_DIALOG = AlertDialog.create(null, 0, -1, -1, null, null, 0);

    public final GameState midlet;
    /** What a dialog paints behind itself: the screen under it, framed. */
    public Image background;
    public int[] easeCurve;
    public volatile boolean effectsRunning;
    public int screenMode;
    public final Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * At most 12 characters, which fits "+48" and nine digits.
     */
    public final TextBox phoneInput = new TextBox("Phone number", "", 12, TextField.ANY) {
        // MIDP clears the text for null; the phone's TextBox would throw
        public void setString(String text) {
            super.setString(text == null ? "" : text);
        }
    };

    /**
     * A fixed 240×320 buffer, the same area that beginPaint clips to.
     */
    final Image screenBuffer = Image.createImage(240, 320);
    private final Graphics bufferGraphics = screenBuffer.getGraphics();
    AlertDialog overlay;
    private AlertDialog queued;
    private AlertDialog shown;
    private Image covered;

    GameHost(GameState midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        phoneInput.addCommand(okCommand);
        phoneInput.addCommand(new Command("Back", Command.BACK, 2));
        phoneInput.setCommandListener(this);
    }

    /** Shows d over the current screen now; null hides the dialog. */
    public void showOverlay(AlertDialog d) {
        overlay = d;
    }

    /** Shows d after the current frame. */
    public void queueOverlay(AlertDialog d) {
        queued = d;
    }

    public boolean hasOverlay() {
        return overlay != null;
    }

    /** Leaves the phone-number input for the game canvas. */
    public void closePhoneInput() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /** A copy of a region of src, or of the screen when src is null. */
    public Image cloneRegion(int x, int y, int w, int h, Image src) {
        Image copy = Image.createImage(w, h);
        copy.getGraphics().drawImage(src == null ? screenBuffer : src, -x, -y, Graphics.TOP | Graphics.LEFT);
        return copy;
    }

    /** Back to the screen's origin and whole clip. */
    public static void beginPaint(Graphics g) {
        // Undoes whatever translation the previous painter left behind.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
    }

    /** Renders one frame: the screen, or while a dialog is up the dialog over the screen as it was. */
    void frame(long time) {
        Displayable screen = midlet.screen;
        beginPaint(bufferGraphics);
        // The dialog changed since the last frame, so the buffer has to be rebuilt once.
        if (overlay != shown) {
            // put back what the last dialog covered, for screens that repaint only in part
            if (shown != null) {
                bufferGraphics.drawImage(covered, shown.posX, shown.posY, Graphics.TOP | Graphics.LEFT);
            }
            shown = overlay;
            screen.needsRedraw = true;
            if (shown != null) {
                // The screen is drawn once under the new dialog, so the saved region and the
                // framed background show it as it is now.
                screen.render(time, bufferGraphics);
                // Render may have left a translation or clip behind, and cloneRegion needs screen
                // coordinates.
                beginPaint(bufferGraphics);
                covered = cloneRegion(shown.posX, shown.posY, shown.width, shown.height, null);
                background = AlertDialog.createBorder(shown, screenBuffer);
                shown.needsRedraw = true;
            }
        }
        if (shown == null) {
            screen.render(time, bufferGraphics);
        } else {
            shown.render(time, bufferGraphics);
        }
        // A queued dialog only takes over on the next frame, so this frame still shows the old
        // one.
        if (queued != null) {
            overlay = queued;
            queued = null;
        }
        repaint();
        // Blocks until paint has copied the buffer, so the next frame never draws into it while it
        // is on screen.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // Action 0 is pressed, 1 released and 2 repeated. Keys are queued, so screens handle them
        // on the game-loop thread.
        midlet.postEvent(GameState.KEY, new int[] {0, mapKey(keyCode)});
    }

    protected void keyReleased(int keyCode) {
        midlet.postEvent(GameState.KEY, new int[] {1, mapKey(keyCode)});
    }

    protected void keyRepeated(int keyCode) {
        midlet.postEvent(GameState.KEY, new int[] {2, mapKey(keyCode)});
    }

    /** The number keys 2, 8, 4, 6, 5 and 1, 3 act as the arrows, fire and the soft keys. */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return -1;
            case KEY_NUM8:
                return -2;
            case KEY_NUM4:
                return -3;
            case KEY_NUM6:
                return -4;
            case KEY_NUM5:
                return -5;
            case KEY_NUM1:
                return -6;
            case KEY_NUM3:
                return -7;
            default:
                return keyCode;
        }
    }

    public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
        // Commands from phoneInput reach the screen through the queue, on the game-loop thread.
        midlet.postEvent(GameState.COMMAND, c);
    }
}
