/*
 * Builds three fixed store texts once, when the class initialises, by interleaving literal phrases
 * with entries of ShopScreen.bonusValues in StringBuffers. Each static block fills exactly one
 * final constant, and the blocks run top to bottom, so all three read the same bonusValues
 * contents. Only the two short messages below the first each quote a single entry.
 */
package unnamed;

/**
 * Messages to go in the "Store" menu
 */

public abstract class StoreMessages {
    public static final String BONUS_INFO; 
    /** The full speil for the "store" */
    static {
        // Prices are read from ShopScreen while the class initialises, so ShopScreen must already
        // hold its values by then.
        StringBuffer buff = new StringBuffer();
        
        // Coin and diamond figures alternate in pairs: entries 0 and 3, then 1 and 4, then 2 and
        // 5.
        buff.append("Additional");
        buff.append(ShopScreen.bonusValues[0]);
        buff.append("coins , Extra");
        buff.append(ShopScreen.bonusValues[3]);
        buff.append("diamonds - \n7228 . Additional");
        buff.append(ShopScreen.bonusValues[1]);
        buff.append("coins , Extra");
        buff.append(ShopScreen.bonusValues[4]);
        buff.append("diamonds , Bypass tasks Bonus - shooting boat to " +
                "the end of the mission , Bonus - lengthening the ship " +
                "twice Bonus - slowing down all the balls for the " +
                "duration of the mission , Bonus - 2x more points " +
                "for the missions , bonus - an additional 3 lives " +
                "Bonus - guard the ship for the duration of the " +
                "mission  - \n7428 .  Go to the next board , additional " +
                "ball , recording on all boards , Extra");
        buff.append(ShopScreen.bonusValues[2]);
        buff.append("coins , Extra");
        buff.append(ShopScreen.bonusValues[5]);
        buff.append("diamonds , extra time on a mission , " +
                "ship repair after hitting a bomb , call a mechanic " +
                "to repair the control mechanism , obtain a new rank, " +
                "the Start-up disk beneath the ship , the ship Launching " +
                "plots - 7928 .");
        
        // The text is fixed here: bonusValues entries changed after class initialisation do not
        // appear in BONUS_INFO.
        BONUS_INFO = buff.toString();
    }
    
    public static final String LOW_COINS_MESSAGE;
    static {
        StringBuffer buff = new StringBuffer();
        buff.append("But you have a few coins ( not manage to improve any " +
                "meaningful boost. Maybe add");    
        // Reads the same entry as the third coin figure in BONUS_INFO, so this suggestion quotes
        // that listed amount.
        buff.append(ShopScreen.bonusValues[2]);
        buff.append("coins ?");
        LOW_COINS_MESSAGE = buff.toString();
    }
    
    public static final String LOW_DIAMONDS_MESSAGE;
    static {
        StringBuffer buff = new StringBuffer();
        
        buff.append("Just as many diamonds? Terribly enough!  We need to " +
                "buy more than you want to improve cool afterburner . " +
                "can we add");    
        // Reads the same entry as the third diamond figure in BONUS_INFO.
        buff.append(ShopScreen.bonusValues[5]);
        buff.append("diamonds?");
        LOW_DIAMONDS_MESSAGE = buff.toString();
    }
}
