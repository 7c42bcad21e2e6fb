/*
 * Shows a framed dialog with a vertical stack of items and, when options are given, one option
 * label at a time in a banner with animated arrows. create loads the shared frame, banner and
 * arrow art, sizes the dialog to its content and centres it in a 240 by 320 area. canHandle
 * records key presses as a pending scroll step or option change. paintContent advances these over
 * 200 ms using localTime and returns true while anything is still moving. scrollOffset, scrollEnd
 * and scrollUp are shared by both methods under lock, and createBorder builds the framed
 * background image for a dialog.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// dialog with text and/or user-defined items in multiple lines and an optional choice selector
public final class AlertDialog extends Displayable {
    /**
     * Ready-made option label sets; only one label is shown at a time, and getSelected returns an
     * index into whichever array was passed in.
     */
    public static final String[] OK_ONLY = {"OK"};
    public static final String[] OK_ANOTHER_TIME = {"OK", "Another Time"};
    public static final String[] OK_CANCEL = {"OK", "Cancel"};
    public static final String[] YES_NO = {"Yes", "No"};
    public final int kind;
    private final Displayable[] items;
    private final String[] options;
    /**
     * Height of the item area; scrollOffset is kept between viewportHeight - totalItemHeight and
     * 0.
     */
    private final int viewportHeight;
    private final int totalItemHeight;
    private final int innerWidth;
    private final int contentWidth;
    /**
     * True only when the items are taller than the viewport, and only then is a scroll bar drawn.
     */
    private final boolean scrollable;
    private final int[] optionWidths;
    /**
     * Index of the shown option; it changes only when an option animation completes in
     * paintContent.
     */
    private int selected;

    /**
     * -1 means no option change is pending; canHandle sets it and paintContent reads it, so it is
     * volatile.
     */
    private volatile int animTarget = -1;

    /**
     * 0 until the first full paint after a move, then the time at which the 200 ms option
     * animation ends.
     */
    private long animEnd = 0;

    private boolean blinkOn;

    /**
     * 0 means the blink has not started; otherwise it is the next time blinkOn flips, kept no more
     * than 500 ms ahead of localTime.
     */
    private long blinkTime;

    /**
     * Arrow offsets in units of 1/1024 of 15 pixels, indexed across one 500 ms blink phase.
     */
    public static int[] blinkTable;


    /**
     * Guards scrollOffset, scrollEnd and scrollUp between canHandle and paintContent.
     */
    private Object lock = new Object();


    /**
     * 0 shows the first item at the top; more negative values move the content up.
     */
    private int scrollOffset;

    /**
     * Time at which the current 40-pixel scroll step finishes, or 0 when no scroll is running.
     */
    private long scrollEnd = 0;

    /**
     * True moves the offset toward 0, bringing earlier items back into view.
     */
    private boolean scrollUp;

    /**
     * Nine frame slices used by createBorder in 3 by 3 order: corners 0, 2, 6, 8, edges 1, 3, 5, 7
     * and centre 4.
     */
    private static Image[] borderImages;
    private static int[] bannerPixels;
    private static int bannerCapWidth;
    private static int bannerHeight;

    private static Image arrowImage;
    private static int arrowWidth;
    private static int arrowHeight;
    private static int[][] scrollBarColours;
    private final BitmapFont font;
    private static int borderWidth;
    private static int borderStep;

    private final int optionHeight;
    private final int optionAreaHeight;
    private int arrowY;
    private final int optionTextY;

    /**
     * -1 selects the default width of 216.
     */
    private static int orDefault(int value) {
        return value == -1 ? 216 : value;
    }

    public static int defaultWidth() {
        // Shift binds looser than subtraction, so this is 216 minus twice (borderWidth - 2) minus
        // 8; with borderWidth 10 it gives 192, the content width less the 4-pixel margin on each
        // side where items are drawn.
        return orDefault(-1) - (borderWidth - 2 << 1) - 8;
    }

    /**
     * Border, banner and arrow images load once and are shared by all dialogs; a null host only
     * loads them and returns an empty dialog.
     */
    public static AlertDialog create(GameHost host, int kind, int width, int height, Displayable[] items, String[] options, int selected) {
        if (borderImages == null) {
            borderImages = GameState.sliceFrame(GameState.loadImage("dc"));
            borderWidth = borderImages[0].getWidth();
            borderStep = borderWidth << 1;
        }
        if (bannerPixels == null) {
            Image banner = GameState.loadImage("db");
            int bannerWidth = banner.getWidth();
            bannerCapWidth = bannerWidth / 3;
            bannerHeight = banner.getHeight();
            bannerPixels = new int[bannerWidth * bannerHeight];
            banner.getRGB(bannerPixels, 0, bannerWidth, 0, 0, bannerWidth, bannerHeight);
        }
        if (arrowImage == null) {
            arrowImage = GameState.loadImage("da");
            arrowWidth = arrowImage.getWidth();
            arrowHeight = arrowImage.getHeight();
        }
        // The gradient is rebuilt on every call, including the call with a null host.
        scrollBarColours = GameState.buildGradient(2, -13619928, -5593184, -5593184);

        if (host == null) {
            return new AlertDialog(null, kind, 0, 0, 0, 0, 0, false, null, 0, null, null, 0);
        }

        {
            int newWidth = orDefault(width);
            // A height of -1 selects 288.
            int blockHeight = height == -1 ? 288 : height;
            int total = 0;
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    total += items[i] == null ? 0 : items[i].height;
                }
            }
            BitmapFont optionFont = host.midlet.font;
            // The viewport is the block minus the inner border on both sides and a 4-pixel top
            // gap, minus the option area (banner height + 8) or a 4-pixel pad when there are no
            // options.
            int textHeight = blockHeight - (borderWidth - 2 << 1) - 4 - (options != null ? bannerHeight + 8 : 4);
            // Extra room shrinks both heights to fit the items: with borderWidth 10, a banner 20
            // high and items totalling 100, 288 gives a viewport of 240, spare 140, so block 148
            // and viewport 100; a negative spare keeps the heights and makes the dialog
            // scrollable.
            int spare = textHeight - total;
            if (spare > 0) {
                blockHeight -= spare;
                textHeight -= spare;
            }
            // Centres the dialog: a width of 216 gives x 12, a block of 148 gives y 86.
            return new AlertDialog(host, kind, (240 - newWidth) >> 1, (320 - blockHeight) >> 1, newWidth, blockHeight,
                    textHeight, spare < 0, options, selected,
                    optionFont, items == null ? new Displayable[0] : items, total);
        }

    }

    private AlertDialog(GameHost host, int kind, int x, int y, int width, int height, int viewportHeight, boolean scrollable, String[] options, int selected, BitmapFont font, Displayable[] items, int totalItemHeight) {
        super(host, x, y, width, height);
        this.kind = kind;
        this.viewportHeight = viewportHeight;
        // Inner width inside the border on both sides; the option banner is centred within it.
        contentWidth = width - (borderWidth - 2 << 1);
        innerWidth = contentWidth;
        this.scrollable = scrollable;
        this.items = items;
        this.totalItemHeight = totalItemHeight;
        if (options == null || options.length <= 0) {
            this.options = null;
            optionWidths = null;
            this.font = null;
            optionHeight = 0;
            optionAreaHeight = 0;
            optionTextY = 0;
        } else {
            this.options = options;
            optionWidths = new int[options.length];
            this.selected = selected;
            this.font = font;
            optionHeight = this.font.lineHeight;
            // Centers the option text vertically within the banner.
            optionTextY = bannerHeight - optionHeight >> 1;
            // The option area holds the banner, drawn 4 pixels down, plus 8 pixels in total.
            optionAreaHeight = bannerHeight + 8;
            arrowY = optionAreaHeight - arrowHeight >> 1;
            for (int i = 0; i < optionWidths.length; i++) {
                optionWidths[i] = this.font.stringWidth(options[i]);
            }
            if (options.length > 1) {
                // Several options need the blinking arrows; 0 makes the first paint start the
                // blink phase.
                blinkTime = 0;
            }
        }
    }

    private static AlertDialog createWithText(GameHost host, int kind, String text, String[] options, int selected) {
        BitmapFont textFont = host.midlet.textFont;
        return create(host, kind, -1, -1, text == null ? null :
                new Displayable[]{new WrappedTextBox(host, 0, 0, AlertDialog.defaultWidth(), text, textFont)}, options, selected);
    }

    public static AlertDialog createWithOptions(GameHost host, String text, String[] options, int selected) {
        return createWithText(host, 4, text, options, selected);
    }

    public static AlertDialog createWithTextAt(GameHost host, int kind, String text, String[] options) {
        return createWithText(host, kind, text, options, 0);
    }

    public static AlertDialog createWithTitle(GameHost host, String text) {
        return createWithText(host, 0, text, null, 0);
    }

    public final int getSelected() {
        // While an option change is animating, the target index is returned, so a confirmation
        // reads the option being moved to.
        return animTarget == -1 ? this.selected : animTarget;
    }

    /**
     * Never consumes the key; action 1 (release) ignores moves and scrolls.
     */
    public final boolean canHandle(int action, int keyCode) {
        // Every case falls through to return false, so the key is never reported as handled.
        switch (keyCode) {
            case -5:
                if (action == 0 && options != null) {
                    // Posts event 18 only on action 0, and only when the dialog has options.
                    host.midlet.postEvent(18, null);
                }
                break;
            case -4:
                if (action != 1 && options != null) {
                    state = new Object();
                    // The index wraps: with 3 options and selected 2 the target is 0; the case
                    // below turns 0 into 2.
                    animTarget = (this.selected + 1) % options.length;
                }
                break;
            case -3:
                if (action != 1) {
                    if (options != null) {
                        state = new Object();
                        animTarget = (options.length + this.selected - 1) % options.length;
                    }
                }
                break;
            case -2:
                if (action != 1) {
                    synchronized (lock) {
                        // A step starts only when the content can still move up and no step is
                        // running, so repeated presses queue nothing.
                        if (scrollOffset > viewportHeight - totalItemHeight && scrollEnd == 0) {
                            state = new Object();
                            scrollUp = false;
                            // The step runs for 200 ms of dialog-local time, matching the
                            // interpolation in paintContent.
                            scrollEnd = toLocalTime(GameState.now()) + 200L;
                        }
                    }
                }
                break;
            case -1:
                if (action != 1) {
                    synchronized (lock) {
                        if (scrollOffset < 0 && scrollEnd == 0) {
                            state = new Object();
                            scrollUp = true;
                            scrollEnd = toLocalTime(GameState.now()) + 200L;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    public final boolean paintContent() {
        boolean result = false;
        saveClip();
        // A full repaint first restores the saved background over the whole dialog.
        if (needsRedraw) {
            graphics.setClip(0, 0, width, height);
            graphics.drawImage(host.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Moves the origin to the inner top-left corner, 4 pixels below the border.
        graphics.translate(borderWidth - 2, borderWidth - 2 + 4);
        graphics.setClip(0, 0, innerWidth, viewportHeight);
        int offset;
        synchronized (lock) {
            if (scrollEnd != 0) {
                result = true;
                if (localTime > scrollEnd) {
                    // Once the step time has passed, the full 40 pixels are committed, clamped to
                    // the valid offset range, and the step ends.
                    offset = scrollOffset + (scrollUp ? 1 : -1) * 40;
                    if (offset < viewportHeight - totalItemHeight) {
                        offset = viewportHeight - totalItemHeight;
                    }
                    if (offset > 0) {
                        offset = 0;
                    }
                    scrollEnd = 0;
                    scrollOffset = offset;
                } else {
                    // Moves in proportion to elapsed time: 100 ms into a downward step from 0
                    // gives -1 * 40 * 100 / 200 = -20.
                    offset = scrollOffset + (scrollUp ? 1 : -1) * 40 * (int) ((200L - scrollEnd + localTime)) / 200;
                    if (offset < viewportHeight - totalItemHeight) {
                        offset = viewportHeight - totalItemHeight;
                        // Hitting either end sets scrollEnd to now, so a later frame commits the
                        // clamped offset.
                        scrollEnd = localTime;
                    } else if (offset > 0) {
                        offset = 0;
                        scrollEnd = localTime;
                    }
                }
            } else {
                offset = scrollOffset;
            }
        }

        if (needsRedraw) {
            // curY is the top of each item in the stack, since each item adds its height.
            int curY = offset;
            graphics.translate(4, 0);

            for (int i = 0; i < items.length; i++) {
                Displayable item = items[i];
                // An item is drawn only if its span, at its place in the scrolled stack, overlaps
                // the viewport.
                if (curY + item.posY + item.height > 0 && curY + item.posY < viewportHeight) {
                    graphics.translate(0, curY);
                    item.needsRedraw = true;
                    item.render(time, graphics);
                    // An item that leaves needsRedraw set after rendering asks for another frame.
                    result |= item.needsRedraw;
                    graphics.translate(0, -curY);
                }
                curY += item.height;
            }
            graphics.translate(-4, 0);
            if (scrollable) {
                // The scroll bar gets -offset as the scrolled distance from the top.
                GameState.drawScrollBar(graphics, totalItemHeight, viewportHeight, -offset, innerWidth - 4 - 1, 0, 32, 2, scrollBarColours, 2);
            }
        }
        // Moves the origin down to the option area below the viewport.
        graphics.translate(0, viewportHeight);
        if (options != null) {
            graphics.setClip(0, 0, contentWidth, optionAreaHeight);
            int optionWidth;
            if (needsRedraw) {
                int animIndex;
                if ((animIndex = animTarget) != -1) {
                    result = true;
                    // The first frame after a move only starts the 200 ms timer and still shows
                    // the old width.
                    if (animEnd == 0) {
                        animEnd = localTime + 200L;
                        optionWidth = optionWidths[this.selected];
                    } else if (localTime <= animEnd) {
                        int animTime = (int) ((animEnd - localTime));
                        // Blends the two widths linearly: from 40 to 80 with 50 ms left gives (40
                        // * 50 + 80 * 150) / 200 = 70.
                        optionWidth = (optionWidths[this.selected] * animTime + optionWidths[animIndex] * (200 - animTime)) / 200;
                    } else {
                        animTarget = -1;
                        this.selected = animIndex;
                        animEnd = 0;
                        optionWidth = optionWidths[this.selected];
                    }
                } else {
                    optionWidth = optionWidths[this.selected];
                }
            } else {
                // Without a full repaint the banner is not redrawn, so its current width is used
                // only to place the arrows.
                optionWidth = optionWidths[this.selected];
            }

            // Centres the banner, which is optionWidth + 20 wide: contentWidth 200 and optionWidth
            // 60 give x 60.
            int optionX = (contentWidth - (optionWidth + 20)) >> 1;
            if (options.length > 1) {
                if (blinkTime == 0) {
                    blinkTime = localTime + 500L;
                } else if (blinkTime <= localTime) {
                    // Each 500 ms that has passed flips blinkOn once, so a missed frame still
                    // keeps the phase right.
                    do {
                        blinkOn = !blinkOn;
                        blinkTime += 500L;
                    } while (blinkTime <= localTime);
                } else {
                    // If localTime moved back, blinkTime is pulled back until it is within 500 ms
                    // ahead.
                    while (blinkTime > localTime + 500L) {
                        blinkOn = !blinkOn;
                        blinkTime -= 500L;
                    }
                }
                // Runs from blinkTable.length - 1 just after a flip down to 0 at the next flip.
                int blinkIndex = (blinkTable.length - 1) * (int) ((blinkTime - localTime)) / 500;
                // Reading the table backwards in one phase makes the arrows move out and back; a
                // value of 1024 gives a shift of 15 pixels.
                int arrowShift = 15 * blinkTable[blinkOn ? blinkTable.length - 1 - blinkIndex : blinkIndex] >> 10;
                if (!needsRedraw) {
                    // Without a full repaint, strips 15 + arrowWidth wide covering each arrow's
                    // travel are restored from the background before the arrows are redrawn.
                    int arrowStart = optionX - (arrowWidth << 1) - 15;
                    arrowStart = Math.max(-(borderWidth - 2), arrowStart);
                    graphics.drawRegion(host.background, borderWidth - 2 + arrowStart, borderWidth - 2 + 4 + viewportHeight + arrowY, 15 + arrowWidth, arrowHeight, Sprite.TRANS_NONE, arrowStart, arrowY, Graphics.TOP | Graphics.LEFT);
                    arrowStart = optionX + optionWidth + 20 + arrowWidth;
                    // Clamped so the right strip stays within the inner width of the dialog.
                    arrowStart = Math.min(width - (15 + arrowWidth) - (borderWidth - 2), arrowStart);
                    graphics.drawRegion(host.background, borderWidth - 2 + arrowStart, borderWidth - 2 + 4 + viewportHeight + arrowY, 15 + arrowWidth, arrowHeight, Sprite.TRANS_NONE, arrowStart, arrowY, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_NONE, optionX - (arrowWidth << 1) - arrowShift, arrowY, Graphics.TOP | Graphics.LEFT);
                // The arrow image is mirrored for the right arrow.
                graphics.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_MIRROR, optionX + optionWidth + 20 + arrowWidth + arrowShift, arrowY, Graphics.TOP | Graphics.LEFT);
            }
            if (needsRedraw) {
                // bannerPixels holds three equal tiles in a row: left cap, middle and right cap.
                PixelDraw.drawPixels(graphics, bannerPixels, 0, bannerCapWidth * 3, optionX, 4, bannerCapWidth, bannerHeight, true);
                PixelDraw.drawPixels(graphics, bannerPixels, bannerCapWidth << 1, bannerCapWidth * 3, optionX + optionWidth + 20 - bannerCapWidth, 4, bannerCapWidth, bannerHeight, true);
                // The middle tile repeats across the gap between the caps, with a clip so the last
                // tile does not overdraw the right cap.
                graphics.setClip(optionX + bannerCapWidth, 4, optionWidth + 20 - (bannerCapWidth << 1), optionAreaHeight);
                for (int x = 0; x < optionWidth + 20 - (bannerCapWidth << 1); x += bannerCapWidth) {
                    PixelDraw.drawPixels(graphics, bannerPixels, bannerCapWidth, bannerCapWidth * 3, optionX + bannerCapWidth + x, 4, bannerCapWidth, bannerHeight, true);
                }
                // The text is clipped to the animated width, so the banner's width during a change
                // decides how much of the label shows.
                graphics.setClip(optionX + 10, 4 + optionTextY, optionWidth, optionHeight);
                font.drawText(graphics, options[this.selected], (contentWidth - optionWidths[this.selected]) >> 1, 4 + optionTextY, 0);
            }
        }
        graphics.translate(-(borderWidth - 2), -(borderWidth - 2 + viewportHeight));
        restoreClip();
        return result;
    }

    /**
     * Starts from host.cloneRegion of the dialog's rectangle of original and draws the frame over
     * it.
     */
    public static Image createBorder(AlertDialog dialog, Image original) {
        Image background = dialog.host.cloneRegion(dialog.posX, dialog.posY, dialog.width, dialog.height, original);
        Graphics g = background.getGraphics();
        int right = dialog.width - borderWidth;
        int bottom = dialog.height - borderWidth;
        int frameWidth = dialog.width - borderStep;
        int frameHeight = dialog.height - borderStep;
        // The four corner slices go first, at the fixed corners.
        g.drawImage(borderImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderImages[2], right, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderImages[6], 0, dialog.height - borderWidth, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderImages[8], right, dialog.height - borderWidth, Graphics.TOP | Graphics.LEFT);
        // Each edge is tiled in steps of borderStep, twice borderWidth, clipped so tiles stop
        // short of the corners.
        g.setClip(borderWidth, 0, frameWidth, borderWidth);
        for (int curX = borderWidth; curX < right; curX += borderStep) {
            g.drawImage(borderImages[1], curX, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(borderWidth, bottom, frameWidth, borderWidth);
        for (int curX = borderWidth; curX < right; curX += borderStep) {
            g.drawImage(borderImages[7], curX, bottom, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, borderWidth, borderWidth, frameHeight);
        for (int y = borderWidth; y < bottom; y += borderStep) {
            g.drawImage(borderImages[3], 0, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(right, borderWidth, borderWidth, frameHeight);
        for (int y = borderWidth; y < bottom; y += borderStep) {
            g.drawImage(borderImages[5], right, y, Graphics.TOP | Graphics.LEFT);
        }
        // The centre slice fills the inside in a grid with the same step and clip.
        g.setClip(borderWidth, borderWidth, frameWidth, frameHeight);
        for (int x = borderWidth; x < right; x += borderStep) {
            for (int y = borderWidth; y < bottom; y += borderStep) {
                g.drawImage(borderImages[4], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        return background;
    }
}
