package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens and panels
 */

public abstract class Displayable {
    /** Parent communicator */
    public final GameHost host;

    //# Dimensions and Position relative to parent

    /**X position relative to parent. */
    public int posX;
    /**Y position relative to parent. */
    public int posY;
    /**height */
    public int height;
    /**width */
    public int width;

    /** Total time spent paused */
    private long pausedTime;
    /** Start time of the currently active pause period, 0 if not paused */
    private long pauseStart = 0;

    /** True if properties changed so needs to be redrawn */
    public boolean needsRedraw;
    /** Any object that when changed will cause a redraw to happen. */
    public volatile Object state;
    private Object lastState;

    /** Current time, for easy access. */
    protected long time;
    protected long localTime;

    /** Save the graphics context on entry and release it on exit */
    protected Graphics graphics;

    
    //# cliping

    /** Clip save state stack */
    private int[][] clipStack; 

    /** Current clip save state stack depth for a render action */
    private int clipDepth;

    /** "Wake up" notification tokens. */
    public static final Object WAKE_TOKEN = new Object();

    /** When false, the item is redrawn on every render */
    public boolean active;
    
    //# Slide effect

    volatile Object[] effectData;
    private Object[] lastEffectData;
    private long effectEnd;
    private int slideDirection;
    private int slideX;
    private int slideY;

    private int offsetX;
    private int offsetY;
    private int prevOffsetX;
    private int prevOffsetY;

    public Displayable(GameHost host, int width, int height) {
        this(host , 0, 0, width, height);
    }

    /**
     * Base panel initialiser
     * @param posX X location relative to parent
     * @param posY Y location relative to parent
     * @param width  width
     * @param height height
     */
    public Displayable(GameHost host , int posX, int posY, int width, int height) {
        this.host = host;
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        needsRedraw = true;
        active = true;
    }

    /** Pause game clock for this screen */
    public final void pause() {
        // Calling pause twice restarts the pause period at the later time, so the time between the
        // two calls is not excluded.
        pauseStart = GameState.now();
    }
    
    /**
     * Resume game clock for this screen
     * After a pause new times are "continued" from where they left off.
     */
    public final void resume() {
        // Accumulates the pause length so later local times continue from where they stopped, e.g.
        // a pause from 1000 to 1600 subtracts 600 from every later global time. A screen that is
        // not paused keeps its time.
        pausedTime += isPaused() ? GameState.now() - pauseStart : 0;
        pauseStart = 0;
    }
    
    /**True if this screen is paused. */
    public final boolean isPaused() {
        // Zero marks "not paused", which assumes the host clock never reports zero for a real
        // pause start.
        return pauseStart != 0;
    }
    
    /**
     * Converts a global time to this screen's time, excluding paused periods
     * @param globalTime time to compensate
     * @return compensated time
     */
    public final long toLocalTime(long globalTime) {
        // While paused, time is frozen at the pause start, so local time stops advancing until
        // resume() folds the pause length into pausedTime.
        globalTime = pauseStart == 0 ? globalTime : pauseStart;
        return globalTime - pausedTime;
    }

    /**
     * Non polymorphic rendering point  
     * This method handles the canvas effects in a uniform way.
     * 
     * @param time global time
     * @param graphics graphics object
     */
    public final void render(long time , Graphics graphics) {
        // Both times and the graphics context are valid only for the duration of paintContent;
        // graphics is cleared again afterwards.
        this.time = time;
        this.localTime = toLocalTime(time);
        this.graphics = graphics;

        // Inactive items are forced to repaint every frame; active items repaint only when the
        // state object reference changes.
        if (!active) {
            this.needsRedraw = true;
        } else {
            Object currentState = state;
            // Compares references, not contents, so callers must assign a new object to trigger a
            // redraw.
            if (currentState != lastState) {
                lastState = currentState;
                needsRedraw = true;
            }
        }

        // Translating to the item's position lets paintContent draw in local coordinates; the
        // opposite translation below undoes it.
        graphics.translate(posX, posY);
        // The return value of paintContent replaces any earlier flag, so the next render starts
        // from what it reported.
        needsRedraw = paintContent();
        graphics.translate(-posX, -posY);
        
        this.graphics = null;
    }
    
    /**
     * Save clip rectangle on stack 
     **/
    protected final void saveClip() {
        // The stack grows three entries at a time; each entry holds clip x, y, width, height and
        // translate x, y.
        if (clipStack == null) {
            clipStack = new int[3][6];
        } else if (clipDepth >= clipStack.length) {
            int[][] newStack = new int[clipStack.length + 3][];

            for (int i = 0 ; i < newStack.length ; i++) {
                // Existing entries are kept by reference and only the new slots are allocated.
                newStack[i] = i < clipStack.length ? clipStack[i] : new int[6];
            }

            clipStack = newStack;
        }

        int[] t = clipStack[clipDepth++];
        t[0] = graphics.getClipX();
        t[1] = graphics.getClipY();
        t[2] = graphics.getClipWidth();
        t[3] = graphics.getClipHeight();
        t[4] = graphics.getTranslateX();
        t[5] = graphics.getTranslateY();
    }

    /**
     * Restore clip rectangle from stack 
     **/
    protected final void restoreClip() {
        // Every restoreClip must match an earlier saveClip in the same render; an unmatched call
        // runs below depth zero.
        clipDepth--;
        int[] t = clipStack[clipDepth];
        // Translation is restored first because setClip takes coordinates in the current
        // translated space.
        graphics.translate(t[4] - graphics.getTranslateX(), t[5] - graphics.getTranslateY());
        graphics.setClip(t[0], t[1], t[2], t[3]);
    }

    /**
     * Restore clip rectangle from stack without popping 
     **/
    protected final void reapplyClip() {
        // Same as restoreClip but keeps the entry, so the saved clip can be reapplied several
        // times.
        int[] t = clipStack[clipDepth - 1];
        graphics.translate(t[4] - graphics.getTranslateX(), t[5] - graphics.getTranslateY());
        graphics.setClip(t[0], t[1], t[2], t[3]);
    }
    
    /**
    * Draw the content of a form implemented in the extending class.
    * NOTE: Called while graphics and times are valid 
    * 
    * @return true if this item should be redrawn
    */
    public abstract boolean paintContent();

    /**
     * Default is attention for all.
     * @param action key action: 0 pressed, 1 released, 2 repeated
     * @param keyCode key code
     * @return true if the key event should be handled by this item.
     */

    public boolean canHandle(int action, int keyCode) {
        return true;
    }

    /**
     * Called when the visibility changes; does nothing by default.
     * @param visible true if the displayable should be visible.
     */
    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Receives raw data; does nothing by default.
     * @param data received bytes
     */

    public void onData(byte[] data) {

    }

    /**
     * Handle an event from the system event polling mechanism
     * @param command MIDP command type
     */

    public void onCommand(Command command) {
    }

    /**
     * Accepts the wake token and marks this item active.
     * @param token token to check
     * @return true if the token was the wake token.
     */

    public boolean activate(Object token) {
        if (token == WAKE_TOKEN) {
            active = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Information or a request from an organisational unit.
     * Does nothing by default.
     * @param message
     */
    public void onMessage(Object message) {
    }

    /**
     * Releases the clip stack when not rendering
     */

    public void reset() {
        // The clip stack is dropped only outside a render, while no saved states can still be in
        // use.
        if (graphics == null) {
            clipStack = null; // Start clear
        }
    }

    //# Slide effect driven by effectData

    
    protected final void updateEffect() {
        Object[] data = effectData;
        // A new effect starts only when a different array is assigned to effectData; element 0 is
        // a bit mask, 1 a start time, 2 a finished flag.
        if (data!= lastEffectData) {
            lastEffectData = data;
            // Every slide lasts 500 time units from its start time.
            effectEnd = ((Long)data[1]).longValue() + 500;
            int mask = ((Integer)data[0]).intValue();
            // Bit 0 picks the slide direction; bit 1 picks a vertical slide over the full height
            // instead of a horizontal one over the full width.
            slideDirection = (mask & 1) == 0 ? -1 : 1;
            slideX = (mask & 2) == 0 ? width : 0;
            slideY = (mask & 2) == 2 ? height : 0;
            prevOffsetX = prevOffsetY = 0;
        }

        if (localTime < effectEnd) {
            needsRedraw = true;
            // Elapsed time in 0..500, clamped so a start time in the future gives 0.
            int elapsed = Math.max(0, 500 - (int)(effectEnd - localTime));

            offsetX = slideX == 0 ? 0
                : (host.easeCurve[(host.easeCurve.length - 1) * elapsed / 500] * slideX) >> 10;
            offsetY = slideY == 0 ? 0
                : (host.easeCurve[(host.easeCurve.length - 1) * elapsed / 500] * slideY) >> 10;

            int deltaX = prevOffsetX - offsetX;
            prevOffsetX = offsetX;
            int deltaY = prevOffsetY - offsetY;
            prevOffsetY = offsetY;
            // Shifts already drawn pixels by this frame's change, then translates drawing by the
            // remaining distance so content slides in.
            graphics.copyArea(0, 0, width, height , deltaX * slideDirection ,
                    deltaY * slideDirection , Graphics.TOP | Graphics.LEFT);
            graphics.translate((slideX - offsetX) * slideDirection ,
                    (slideY - offsetY) * slideDirection );
        }
    }

    /**
     * Restore translation caused in [paintContent] by an earlier call to [updateEffect].
     * @return true while the effect is still running.
     */
    protected final boolean restoreEffect() {
        if (localTime < effectEnd) {
            // Reverses the translation made in updateEffect; it must run in the same paintContent,
            // with localTime unchanged.
            graphics.translate((offsetX - slideX) * slideDirection ,
                    (offsetY - slideY) * slideDirection );
            return true;
        } else {
            // Element 2 is set only once per effect, and the host flag is cleared only when no
            // newer effect has replaced it.
            if (lastEffectData != null && !((Boolean)lastEffectData[2]).booleanValue()) {
                lastEffectData[2] = new Boolean(true);
                if (effectData == lastEffectData) {
                    host.effectsRunning = false;
                }
            }
            return false;
        }
    }
}
