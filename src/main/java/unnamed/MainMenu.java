package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.arkanoid.ArkanoidGame;

/** The menu that lets you choose items from a list box. */
public final class MainMenu extends MainMenuScreen {

    private static final String[] MENU_ITEMS = {
        "Start" , "Info" , "Surprise a friend" , "Other Games" , "Exit" };

    /** Text to display on screen */
    private String[] items;

    /** Menu background image */
    private Image background;
    /** Pad to point at the current menu item */
    private Image selector;
    
    /** Width of the selector image */
    private final int selectorWidth;
    /** Left hand edge position of list box */
    private final int listBoxX;
    /** Additional spacing between selectable items */
    private final int listItemSpacing;
    /** Maximum width of text items plus padding (pixels) */
    private int listBoxWidth;
    private BitmapFont font;
    private final ArkanoidGame game;

    /** @param game MIDP parent */
    public MainMenu(ArkanoidGame game) {
        // The indices cover the five menu entries, one per item.
        super(game.display, new int[] {0,1,2,3,4});
        this.game = game;

        font = game.font;

        items = MENU_ITEMS;
        background = GameState.loadImage("mBck");
        selector = GameState.loadImage("menuSel");

        selectorWidth = selector.getWidth();

        ArkanoidGame.loadBanner("db");
        // Spreads the free height evenly over the gaps around the items: the screen height minus
        // 10, minus the 117 pixel header and minus the banner heights, divided over items plus one
        // gaps.
        listItemSpacing = (height - 10 - 117 - (items.length * 
                ArkanoidGame.bannerHeights[0]))
            / (items.length + 1);

        for (int i = 0 ; i < items.length ; i++) {
            int  thisWidth = font.stringWidth(items[i]);

            // The list box is as wide as the widest item plus 30 pixels of padding.
            if (listBoxWidth < thisWidth + 30) {
                listBoxWidth = thisWidth + 30;
            }
        }
        
        // Centres the list box horizontally.
        listBoxX = (width - listBoxWidth) >> 1;
    }
    
    /**
     * Releases images and the banner before calling the base reset, so later painting needs a new
     * menu.
     */
    public final void reset() {
        ArkanoidGame.releaseBanner();
        items     = null;
        selector  = null;
        background  = null;
        super.reset();
        System.gc();
    }

    public final boolean canHandle(int action, int keyCode) {
        return super.canHandle(action,keyCode);
    }

    /////////////////////////////////////////////////////////////////////
    //
    //  Leaves the menu and opens the next screen.
    //
    public final void onFinished() {
        host.screenMode = 3;
        // Mission 0 on planet 0 goes to screen 104; any other progress goes to screen 102 after
        // restoring the saved position unless the rank threshold is met.
        if (ArkanoidGame.mission == 0 && ArkanoidGame.planet ==0) {
            game.setState(104);
        } else {
            if (!ArkanoidGame.isRankThreshold(ArkanoidGame.mission)) {
                game.restoreSavedPosition();
            }
            game.setState(102);
        }
    }

    public final void goToMenu() {
        host.screenMode = 1;
        super.goToMenu();
    }

    /*
     * Handle the answer of the current dialog
     * 
     * @param msg message passed on to the parent when not handled here
     */
    public final void onMessage(Object msg) {
        if (currentDialog != null) {
            // Only dialog action 0 is handled here; messages with no open dialog are ignored.
            switch (currentDialog.kind) {
                case 0:
                    host.showOverlay(null);
                    onFinished();
                    break;

                default:
                super.onMessage(msg);
                break;
            }
        }
        
    }

    /** Enhanced drawing method paints menu page */

    public final boolean paintContent() {
        // updateEffect must come before any drawing, and restoreEffect must come after all of it,
        // so the translation stays balanced.
        this.updateEffect();
        super.paintContent();

        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The first item starts one gap below the 117 pixel header, and each later item is one gap
        // plus one banner height lower.
        for (int i = 0, y = 117 + listItemSpacing; i < items.length
                ; y += listItemSpacing + ArkanoidGame.bannerHeights[0], i++) {
            ArkanoidGame.drawBanner(graphics, font, listBoxX , y
                , items[i], listBoxWidth);

            /////////////////////////////////////////////////////////////////////
            //
            // Selection markers on both sides of the chosen item
                
            //# Left hand side pad    
            if (selectedIndex == i) {
                // The mirrored copy is anchored at its right edge, so both selectors sit 6 pixels
                // outside the list box.
                graphics.drawImage(selector, listBoxX - 6, y + 2,
                        Graphics.TOP | Graphics.LEFT);
                //# Right hand side pad
                graphics.drawRegion(selector, 0, 0, selectorWidth,
                        selector.getHeight(), Sprite.TRANS_MIRROR,
                        listBoxX + listBoxWidth + 6, y + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
        this.restoreEffect();
        return true;
    }
}
