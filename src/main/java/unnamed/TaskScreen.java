/*
 * Tracks progress on the missions in the three active task slots and draws the task screen with
 * its row of rank stars. Static tables hold the missions, the rank names and the stars per rank.
 * Static counters supply the remaining amount appended to each slot's text. paintContent() runs a
 * small state machine: a completed slot blinks, slides out, and is replaced by the next unclaimed
 * mission sliding in. When the rank's stars are full, the stars flash and dialog 7 is queued.
 * Dialog answers reach onMessage() and onVisibilityChanged(), which recompute the rank, write the
 * "ARKANOID" records or pick the next completed slot to animate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.arkanoid.ArkanoidGame;

public final class TaskScreen extends Displayable {

    /**
     * Animation state read by paintContent(): 0 idle with banners shown, 1 a completed slot
     * blinking, 2 the stars flashing, 3 a slot sliding out, 4 a replacement sliding in.
     */
    private int state;
    private Image background;
    private int bannerWidth;
    /**
     * Slot size is fixed in the constructor; the star box reuses slotWidth so both line up at x =
     * 5.
     */
    private final int slotWidth;
    private final int slotHeight;
    private final int starBoxHeight;
    private final int starBoxTop;
    private Image[] stars;
    private BitmapFont smallFont;
    BitmapFont font;
    private BitmapFont titleFont;
    private BitmapFont labelFont;
    private final TaskSlot[] slots;
    /**
     * Index into rankNames and starsPerRank, set only by compute().
     */
    private int rank;
    private String title;
    /**
     * Stars already lit in the current rank; paintContent() adds one each time a completed slot
     * starts sliding out.
     */
    private int earnedStars;
    private int starX;
    private int starRowY;
    private final int starStep;
    /**
     * Time of the last blink toggle; paintContent() flips blinkToggle when more than 400 ms have
     * passed since it.
     */
    private long blinkStart;
    private long blinkEnd;
    private boolean blinkToggle;
    /**
     * Slot index picked by selectCompletedSlot(), or -1 when no active mission is completed.
     */
    private int currentSlot;
    /**
     * Only its identity matters: activate() writes the records when handed this object, and
     * paintContent() posts it with event 17 after a mission is counted.
     */
    private final Object saveToken;
    private ArkanoidGame game;
    /**
     * Sets the flag on every table entry with this id; an id not in the table changes nothing.
     */
    public static final void markCompleted(int id) {
        for(int i = 0; i < missions.length; ++i) {
            if(id == missions[i].id) {
                missions[i].completed = true;
            }
        }
    }

    public static final void markClaimed(int id) {
        for(int i = 0; i < missions.length; ++i) {
            if(id == missions[i].id) {
                missions[i].claimed = true;
            }
        }
    }

    /**
     * Linear search of the table; returns null for -1 or any id not listed, which callers such as
     * findCompletedSlot() rely on to skip empty slots.
     */
    private static Mission findMission(int id) {
        for(int i = 0; i < missions.length; ++i) {
            if(id == missions[i].id) {
                return missions[i];
            }
        }

        return null;
    }

    /**
     * Scans every entry of ArkanoidGame.activeMissions, so an empty slot holding -1 matches only a
     * query for -1.
     */
    public static final boolean isActiveMission(int id) {
        for(int i = 0; i < ArkanoidGame.activeMissions.length; ++i) {
            if(ArkanoidGame.activeMissions[i] == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first mission in table order that is not claimed and not already in a slot, or
     * -1 when none is left. A completed but unclaimed mission can still be returned.
     */
    private static final int nextMission() {
        int ret = -1;

        for(int i = 0; i < missions.length; ++i) {
            if(!missions[i].claimed) {
                boolean notInSlot = true;

                for(int j = 0; j < ArkanoidGame.activeMissions.length; ++j) {
                    if(ArkanoidGame.activeMissions[j] == missions[i].id) {
                        notInSlot = false;
                        break;
                    }
                }

                if(notInSlot) {
                    ret = missions[i].id;
                    break;
                }
            }
        }

        return ret;
    }

    private static int findCompletedSlot() {
        Mission mi = null;

        // Only the first three slots are checked. The lowest-index completed slot wins, so
        // completions are animated one at a time from the top.
        for(int i = 0; i < 3; ++i) {
            if((mi = findMission(ArkanoidGame.activeMissions[i])) != null && mi.completed) {
                return i;
            }
        }

        return -1;
    }

    public static boolean hasCompletedMission() {
        return findCompletedSlot() != -1;
    }

    /**
     * Builds a slot label from the mission description plus, for counted missions, how much is
     * left, clamped at 0. For example, id 2 with ordinaryBlocks = 12 appends 38. Ids with no case
     * get the description alone.
     */
    private static String describeMission(int id) {
        if(id == -1) {
            return "NO_MISSION";
        } else {
            String title = findMission(id).description;
            switch(id) {
            case 2:
                title = title + Math.max(0, 50 - ordinaryBlocks);
                break;
            case 7:
                title = title + Math.max(0, 10 - reinforcedBlocks);
                break;
            case 8:
                title = title + Math.max(0, 150 - racketHits);
                break;
            case 12:
                // distance is divided by 60 before being taken from the meter target; distance =
                // 120000 gives 5000 - 2000 = 3000, shown as "3000 m.".
                title = title + Math.max(0, 5000 - distance / 60) + " m.";
                break;
            case 14:
                title = title + Math.max(0, 20 - freakBlocks);
                break;
            case 15:
                title = title + Math.max(0, 50 - shots);
                break;
            case 16:
                // The time missions append the counter itself rather than a remainder, converted
                // from milliseconds, so aliveTime = 8500 shows "8 sec.".
                title = title + aliveTime / 1000 + " sec.";
                break;
            case 17:
                title = title + Math.max(0, 40 - coverBounces);
                break;
            case 19:
                title = title + Math.max(0, 300 - ordinaryBlocks);
                break;
            case 21:
                title = title + Math.max(0, 80 - indestructibleHits);
                break;
            case 23:
                title = title + Math.max(0, 400 - racketHits);
                break;
            case 24:
                title = title + Math.max(0, 100 - pulseBlocks);
                break;
            case 27:
                title = title + Math.max(0, 100 - resurgentBlocks);
                break;
            case 30:
                title = title + Math.max(0, 10000 - afterburnerCoins) + " monet";
                break;
            case 31:
                title = title + Math.max(0, 15000 - distance / 60) + " m.";
                break;
            case 32:
                title = title + Math.max(0, 50 - reinforcedBlocks);
                break;
            case 35:
                title = title + Math.max(0, 12 - shootingBricks);
                break;
            case 37:
                title = title + Math.max(0, 60 - freakBlocks);
                break;
            case 38:
                title = title + Math.max(0, 100 - coverBounces);
                break;
            case 39:
                title = title + aliveTime / 1000 + " sec.";
                break;
            case 41:
                title = title + Math.max(0, 15 - highsCollected);
                break;
            case 44:
                title = title + Math.max(0, 800 - racketHits);
                break;
            case 45:
                title = title + Math.max(0, 1000 - ordinaryBlocks);
                break;
            case 48:
                title = title + Math.max(0, 25000 - distance / 60) + " m.";
                break;
            case 51:
                title = title + Math.max(0, 100 - clearedBlocks);
                break;
            case 55:
                title = title + Math.max(0, 100 - reinforcedBlocks);
                break;
            case 56:
                title = title + Math.max(0, 250 - shots);
                break;
            case 57:
                title = title + Math.max(0, 50 - shootingBricks);
                break;
            default:
                break;
            }

            return title;
        }
    }

    // Missions sharing a counter keep it when an easier one of the same kind is still active.
    private static void resetProgress(int id) {
        // Called when a mission enters a slot. For example, with 19 already active, taking 45
        // leaves ordinaryBlocks as it is; with neither 2 nor 19 active it is zeroed.
        switch(id) {
        case 2:
        case 19:
        case 45:
            if (id != 19 || !isActiveMission(2)) {
                if ((id != 45 || !isActiveMission(19)) && (id != 45 || !isActiveMission(2))) {
                    ordinaryBlocks = 0;
                }
            }
            break;
        case 7:
        case 32:
        case 55:
            if (id != 32 || !isActiveMission(7)) {
                if ((id != 55 || !isActiveMission(32)) && (id != 55 || !isActiveMission(7))) {
                    reinforcedBlocks = 0;
                }
            }
            break;
        case 8:
        case 23:
        case 44:
            if (id != 23 || !isActiveMission(8)) {
                if ((id != 44 || !isActiveMission(8)) && (id != 44 || !isActiveMission(23))) {
                    racketHits = 0;
                }
            }
            break;
        case 12:
        case 31:
        case 48:
            if (id != 31 || !isActiveMission(12)) {
                if ((id != 48 || !isActiveMission(31)) && (id != 48 || !isActiveMission(12))) {
                    distance = 0;
                }
            }
            break;
        case 14:
        case 37:
            if (id != 37 || !isActiveMission(14)) {
                freakBlocks = 0;
            }
            break;
        case 15:
        case 56:
            if (id != 56 || !isActiveMission(15)) {
                shots = 0;
            }
            break;
        case 16:
        case 39:
            if (id != 39 || !isActiveMission(16)) {
                aliveTime = 0;
            }
            break;
        case 17:
        case 38:
            if (id != 38 || !isActiveMission(17)) {
                coverBounces = 0;
            }
            break;
        // Missions without a sibling always restart their counter.
        case 21:
            indestructibleHits = 0;
            break;
        case 24:
            pulseBlocks = 0;
            break;
        case 27:
            resurgentBlocks = 0;
            break;
        case 30:
            afterburnerCoins = 0;
            break;
        case 35:
        case 57:
            if (id != 57 || !isActiveMission(35)) {
                shootingBricks = 0;
            }
            break;
        case 41:
            highsCollected = 0;
            break;
        case 51:
            clearedBlocks = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Calls LevelTable.completeUpgradeMissions() first, then completes score and coin missions
     * that are active. The higher threshold is tested only inside the lower one, so score 75000
     * completes both 26 and 52 when both are active.
     */
    private static void checkCoinMilestones() {
        LevelTable.completeUpgradeMissions();
        if(ArkanoidGame.score >= 30000) {
            if(isActiveMission(26)) {
                markCompleted(26);
            }
            if(ArkanoidGame.score >= 70000 && isActiveMission(52)) {
                markCompleted(52);
            }
        }
        if(ArkanoidGame.coins >= 25) {
            if(isActiveMission(34)) {
                markCompleted(34);
            }
            if(ArkanoidGame.coins >= 100 && isActiveMission(53)) {
                markCompleted(53);
            }
        }
    }
    public TaskScreen(GameHost display, ArkanoidGame game) {
        // The screen is laid out for 240 x 320; every position below is derived from these sizes
        // and the font and image metrics.
        super(display, 240, 320);
        this.state = 0;
        this.saveToken = new Object();
        this.game = game;
        this.font = game.font;
        this.smallFont = game.smallFont;
        this.titleFont = this.labelFont = game.smallFont;
        this.background = ArkanoidGame.loadImage("shopBck");
        ArkanoidGame.loadBanner("db");
        ArkanoidGame.loadFrames("chrome");
        // Both banners share one width, the wider of the two labels plus 20 pixels, so they match
        // on screen.
        this.bannerWidth = this.smallFont.stringWidth("OK") + 20;
        int completeWidth;
        if(this.bannerWidth < (completeWidth = this.smallFont.stringWidth("Complete the") + 20)) {
            this.bannerWidth = completeWidth;
        }

        // Line spacing is 130 percent of the font height; a 10-pixel line gives 13.
        int titleLine = this.titleFont.lineHeight * 130 / 100;
        this.stars = ArkanoidGame.loadImageStrip("stars", 2);
        // The star step is the star image width. compute() uses it to center the row of stars.
        this.starStep = this.stars[0].getWidth();
        this.starBoxHeight = titleLine + this.stars[0].getHeight() + 10 + 6;
        // compute() runs here because it needs starStep, which has just been set, to center the
        // stars.
        this.compute();
        int textLine = this.font.lineHeight * 130 / 100;
        this.slotWidth = this.width - 10;
        this.slotHeight = textLine * 3 + 10;
        this.slots = new TaskSlot[3];
        int spacing = (262 - this.starBoxHeight - 20 - this.labelFont.lineHeight - 3 - this.slotHeight * 3) / 4;
        // The first slot sits below the "TASKS :" label; with the numbers above it starts at
        // 10+3+10+8 = 31, and the next slots at 88 and 145.
        int slotTop = this.labelFont.lineHeight + 3 + 10 + spacing;

        for(int i = 0; i < 3; ++i) {
            this.slots[i] = new TaskSlot(this, this.slotWidth, this.slotHeight, describeMission(ArkanoidGame.activeMissions[i]));
            this.slots[i].posY = slotTop;
            // x = 5 is also where a slide-in animation ends, so a settled slot and a replaced one
            // line up.
            this.slots[i].posX = 5;
            this.slots[i].highlight = 0;
            slotTop += spacing + this.slotHeight;
        }

        // The star box goes one gap plus 25 pixels below the last slot, at 145+49+8+10+15 = 227 in
        // the example.
        this.starBoxTop = this.slots[2].posY + this.slots[2].height + spacing + 10 + 15;
        // Star row y leaves 5 pixels of frame padding, the title line and 4 more pixels inside the
        // box.
        this.starRowY = this.starBoxTop + 5 + titleLine + 4;
    }

    /**
     * Releases the banner and frame resources loaded by the constructor and drops the images and
     * fonts so they can be collected, then asks for a collection.
     */
    public final void reset() {
        ArkanoidGame.releaseBanner();
        ArkanoidGame.releaseFrames();
        this.background = null;
        this.stars = null;
        this.titleFont = null;
        this.font = null;
        this.smallFont = null;
        System.gc();
    }

    /**
     * Returns true only for action 1 in the idle state with a key other than the two soft keys.
     * The soft keys open dialog 16 or leave for screen 102.
     */
    public final boolean canHandle(int action, int key) {
        boolean passThrough = false;
        if(action == 1 && state == 0) {
            if(key == -6) {
                game.showDialog(16, null);
            } else if(key == -7) {
                // The host's screen mode is set before the game switches to state 102.
                host.screenMode = 1;
                game.setState(102);
            } else {
                passThrough = true;
            }
        }

        return passThrough;
    }

    public final boolean activate(Object command) {
        // The base class handles the command first; its result is returned unchanged whatever
        // branch runs here.
        boolean ret=super.activate(command);
        if(command == this.saveToken) {
            game.tryWriteRecords("ARKANOID");
        } else if(command == WAKE_TOKEN)
        {
            if(ArkanoidGame.saveEnabled) {
                game.showDialog(13, null);
            } else
            {
                game.showDialog(16, null);
            }
        }
        return ret;
    }

    /**
     * Acts only when a dialog is open, using its kind and the selected entry; any other kind is
     * ignored.
     */
    public final void onMessage(Object message) {
        if(this.game.dialog != null) {
            int selection = this.game.dialog.getSelected();
            switch(this.game.dialog.kind) {
            case 7:
                if(selection == 0) {
                    // Dialog 7 is the rank-up notice queued at the end of the star flash.
                    // Confirming it recomputes the rank so the next rank's stars appear before
                    // another completed slot is picked.
                    this.compute();
                    this.game.dismissDialog();
                    selectCompletedSlot();
                }
                break;
            case 13:
                if(selection == 0) {
                    if(ArkanoidGame.saveEnabled) {
                        // Saving is switched off before the write, and the records are written
                        // only once even if the dialog is confirmed again.
                        ArkanoidGame.saveEnabled = false;
                        this.game.tryWriteRecords("ARKANOID");
                        selectCompletedSlot();
                    }

                    this.game.dismissDialog();
                }
                break;
            case 15:
                if(selection == 0) {
                    game.requestAction(14);
                } else {
                    game.dismissDialog();
                }
                break;
            case 16:
                if(selection == 0) {
                    game.requestAction(15);
                } else {
                    this.game.dismissDialog();
                }

                // For dialog 16 the next completed slot is picked whichever entry is selected.
                selectCompletedSlot();
                break;
            default:
                break;
            }
        }

    }

    /**
     * Closes any open dialog, then reacts to ArkanoidGame.requestCode; a refused request 15 only
     * resumes picking completed slots.
     */
    public final void onVisibilityChanged(boolean accepted) {
        this.game.dismissDialog();
        if(accepted) {
            switch(ArkanoidGame.requestCode) {
            case 14:
                markCompleted(0);
                this.game.tryWriteRecords("ARKANOID");
                selectCompletedSlot();
                break;
            case 15:
                // Marks enough not-yet-completed missions, in table order, to fill the current
                // rank. For example, a rank of 3 stars with 1 earned marks the first 2 incomplete
                // missions. They need not be in a slot; only active ones are animated afterwards.
                int count = starsPerRank[rank] - earnedStars;

                for (int i = 0; i < TaskScreen.missions.length && count > 0; ++i) {
                    if (!TaskScreen.missions[i].completed) {
                        TaskScreen.missions[i].completed = true;
                        --count;
                    }
                }

                this.game.tryWriteRecords("ARKANOID");
                this.selectCompletedSlot();
                break;
            default:
                break;
            }
        } else {
            switch(ArkanoidGame.requestCode) {
            case 15:
                selectCompletedSlot();
                break;
            default:
                break;
            }
        }

    }

    // Finds the rank for the number of completed missions and how many of its stars are earned.
    private void compute() {
        // The running total of stars per rank is compared with ArkanoidGame.completedMissions. For
        // example, 7 completions give totals 3, 6, 9, so rank = 2 and earnedStars = 7 - 9 + 3 = 1.
        rank = 0;
        int sum = 0;

        for(int i = 0; i < starsPerRank.length; ++i) {
            if((sum += starsPerRank[i]) > ArkanoidGame.completedMissions) {
                rank = i;
                earnedStars = ArkanoidGame.completedMissions - sum + starsPerRank[i];
                break;
            }
        }

        title = "Your rank :" + rankNames[rank];
        // Centers the star row: starsPerRank[rank] images of width starStep on a 240-pixel screen.
        starX = (width - starsPerRank[rank] * starStep) / 2;
    }

    /**
     * Makes the stars blink for 2800 ms; paintContent() then returns to state 0 and queues dialog
     * 7 with the one-based rank.
     */
    private void startFlash() {
        blinkStart = this.localTime;
        this.state = 2;
        this.blinkEnd = this.localTime + 2800L;
    }

    private boolean selectCompletedSlot() {
        this.currentSlot = TaskScreen.findCompletedSlot();
        if(this.currentSlot != -1) {
            // localTime is 0 before the first frame, so the current time from GameState.now() is
            // used as the base for the 2800 ms blink.
            this.blinkEnd = (this.localTime == 0L?GameState.now():this.localTime) + 2800L;
            this.state = 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws one frame and advances the state machine from localTime, so state changes happen only
     * while the screen is painted.
     */
    public final boolean paintContent() {
        this.graphics.drawImage(this.background, 0, 0, 20);
        // The label is centered horizontally and placed halfway through the space above the first
        // slot.
        this.labelFont.drawText(this.graphics, "TASKS :", this.width / 2, (this.slots[0].posY - this.labelFont.lineHeight) / 2, 2);
        if(this.state == 1) {
            if(this.localTime - this.blinkStart > 400L) {
                this.blinkToggle = !this.blinkToggle;
                this.blinkStart = this.localTime;
            }

            // After the blink, the slot starts sliding out: it moves from its current x by the
            // distance to the right screen edge over 700 ms. The star is counted at this point.
            if(this.localTime >= this.blinkEnd) {
                TaskSlot completedSlot = this.slots[this.currentSlot];
                completedSlot.phaseEnd = this.localTime + 700L;
                completedSlot.fromX = completedSlot.posX;
                completedSlot.travel = completedSlot.owner.width - completedSlot.posX;
                completedSlot.phase = 1;
                this.state = 3;
                this.blinkToggle = false;
                ++this.earnedStars;
            }
        } else if(this.state == 2) {
            if(this.localTime - this.blinkStart > 400L) {
                this.blinkToggle = !this.blinkToggle;
                this.blinkStart = this.localTime;
            }

            if(this.localTime >= this.blinkEnd) {
                this.state = 0;
                blinkToggle = false;
                // The rank number in the dialog is one-based, so rank 0 is sent as 1.
                this.game.queueDialog(7, new Object[]{new Integer(this.rank + 1)});
            }
        } else {
            this.blinkToggle = false;
        }

        for(int slotIndex = 0; slotIndex < 3; ++slotIndex) {
            // Slots holding -1 are neither drawn nor animated.
            if(ArkanoidGame.activeMissions[slotIndex] != -1) {
                if(slotIndex == this.currentSlot && this.state == 1) {
                    // Only the slot being blinked alternates between frame styles 1 and 0; all
                    // others use style 0.
                    if(this.blinkToggle) {
                        this.slots[slotIndex].highlight = 1;
                    } else {
                        this.slots[slotIndex].highlight = 0;
                    }
                } else {
                    this.slots[slotIndex].highlight = 0;
                }

                TaskSlot slot = this.slots[slotIndex];
                long now = this.localTime;
                Graphics g = this.graphics;
                // Phase 1 slides the slot out, phase 2 slides it in; curve values are 10-bit fixed point.
                switch(slot.phase) {
                case 1:
                    if(now < slot.phaseEnd) {
                        long remaining = slot.phaseEnd - now;
                        // The curve index falls from length-1 to 0 as the 700 ms run out. An entry
                        // of 1024 gives offset 0 and an entry of 0 gives the full travel. From
                        // posX 5 on a 240-wide screen, travel is 235.
                        int offset = slot.travel - (slot.travel * easeOutCurve[(int)(remaining * (easeOutCurve.length - 1)) / 700] >> 10);
                        slot.posX = slot.fromX + offset;
                        break;
                    }
                    // Once time is up the slot is placed exactly at the right edge, which is the
                    // condition checked after drawing.
                    slot.posX = slot.owner.width;
                    break;
                case 2:
                    if(now < slot.phaseEnd) {
                        long remaining = slot.phaseEnd - now;
                        int offset = slot.travel - (slot.travel * easeInCurve[(int)(remaining * (easeInCurve.length - 1)) / 700] >> 10);
                        slot.posX = slot.fromX + offset;
                        break;
                    }
                    // The slide-in always finishes at x = 5, the resting column.
                    slot.posX = 5;
                    break;
                default:
                    break;
                }
                // The frame and text are drawn relative to the slot's corner; the translation is
                // undone right after.
                g.translate(slot.posX, slot.posY);
                ArkanoidGame.drawFrame(g, slot.highlight, slot.width, slot.height);
                // The text box is flagged for redraw on every frame because the slot may have
                // moved.
                slot.item.needsRedraw = true;
                slot.item.render(now, g);
                g.translate(-slot.posX, -slot.posY);

                // The slot has left the screen, so its mission is claimed and replaced by the next
                // one. A slide-in starts from -width, so for a 230-wide slot it moves from -230 by
                // 235 to end at 5.
                if(slot.phase == 1 && slot.posX >= slot.owner.width) {
                    this.state = 4;
                    markClaimed(ArkanoidGame.activeMissions[slotIndex]);
                    ArkanoidGame.activeMissions[slotIndex] = TaskScreen.nextMission();
                    if(ArkanoidGame.activeMissions[slotIndex] != -1) {
                        // The counter is reset before the label is built, so the new label shows
                        // the full remaining amount.
                        resetProgress(ArkanoidGame.activeMissions[slotIndex]);
                        this.slots[slotIndex].setLabel(describeMission(ArkanoidGame.activeMissions[slotIndex]));
                        this.slots[slotIndex].phaseEnd = this.localTime + 700L;
                        this.slots[slotIndex].fromX = -this.slots[slotIndex].width;
                        this.slots[slotIndex].travel = 5 + this.slots[slotIndex].width;
                        this.slots[slotIndex].phase = 2;
                    } else {
                        // With no missions left the slot stays off screen, and the completion is
                        // counted here instead of after a slide-in.
                        state = 0;
                        ArkanoidGame.completedMissions++;
                        this.game.postEvent(17, this.saveToken);
                        // Filling the rank's last star starts the star flash; otherwise the next
                        // completed slot, if any, starts blinking.
                        if(earnedStars == starsPerRank[rank]) {
                            this.startFlash();
                        } else {
                            selectCompletedSlot();
                        }
                    }
                } else if(this.slots[slotIndex].phase == 2 && this.slots[slotIndex].posX >= 5) {
                    this.slots[slotIndex].phase = 0;
                    state = 0;
                    ArkanoidGame.completedMissions++;
                    this.game.postEvent(17, this.saveToken);
                    TaskScreen.checkCoinMilestones();
                    if(earnedStars == starsPerRank[rank]) {
                        startFlash();
                    } else
                    {
                        selectCompletedSlot();
                    }
                }
            }
        }

        // The star box uses frame style 2 and is drawn at x = 5 with the same width as the slots.
        this.graphics.translate(5, this.starBoxTop);
        ArkanoidGame.drawFrame(this.graphics, 2, this.slotWidth, this.starBoxHeight);
        this.graphics.translate(-5, -this.starBoxTop);
        this.titleFont.drawText(this.graphics, this.title, this.width / 2, this.starBoxTop + 5 + 2, 2);

        int starIndex = 0;
        int starPosX = this.starX;
        // Draws one star per slot of the current rank, starStep apart from starX.
        while(starIndex < starsPerRank[this.rank]) {
            if(this.state == 2) {
                this.graphics.drawImage(this.stars[this.blinkToggle?1:0], starPosX, this.starRowY, 0);
            } else {
                // Image 1 is used for stars already earned, for every star in the last rank, and
                // for the next star while blinkToggle is on; image 0 is used otherwise.
                this.graphics.drawImage(this.stars[this.rank != starsPerRank.length - 1 && this.earnedStars <= starIndex && (!this.blinkToggle || starIndex != this.earnedStars) ? 0 : 1], starPosX, this.starRowY, 0);
            }
            starIndex++;
            starPosX += this.starStep;
        }

        // The soft-key banners are shown only when idle, "OK" on the right and "Complete the" on
        // the left, both on the bottom edge.
        if(this.state == 0) {
            ArkanoidGame.drawBanner(this.graphics, this.smallFont, this.width - this.bannerWidth - 3, this.height - 1 - ArkanoidGame.bannerHeights[0], "OK", this.bannerWidth);
            ArkanoidGame.drawBanner(this.graphics, this.smallFont, 3, this.height - 1 - ArkanoidGame.bannerHeights[0], "Complete the", this.bannerWidth);
        }

        return true;
    }

    /**
     * Each entry pairs a description with its id; the ids run from 1 to 59 in table order and are
     * the values stored in ArkanoidGame.activeMissions.
     */
    public static final Mission[] missions = new Mission[]{new Mission("Collect 500 coins in one mission", 1), new Mission("Destroy 50 ordinary blocks. You have to destroy the blocks :", 2), new Mission("Upgrade any items in store", 3), new Mission("Keep one ball alive for at least 30 seconds.", 4), new Mission("Go the mission without any highs ( green )", 5), new Mission("Go the mission without losing any balls", 6), new Mission("Destroy 10 reinforced blocks.  You have to destroy the blocks :", 7), new Mission("Bounce the ball on the racket 150 times.Were reflections :", 8), new Mission("Go the mission of collecting at least one afterburner interfering in an assigned gaming profile (red)", 9), new Mission("They held at least two balls on the ship", 10), new Mission("Improve each of the afterburner to at least one level", 11), new Mission("Defeat distance of 5000 meters by boat .  It was to go :", 12), new Mission("Get 4500 coins in one mission", 13), new Mission("Destroy 20 blocks freaks . You have to destroy the \nblocks :", 14), new Mission("Destroy the blocks with the help of 50 shots from the ship. It was to be destroyed :", 15), new Mission("Do not let the touch pi\u0142eczce ship by 8 sec . The best result \nso far:", 16), new Mission("Bounce the ball at least 40 times from cover under the boat . Were reflections :", 17), new Mission("Bounce the ball from the bottom of the vessel", 18), new Mission("Destroy 300 ordinary bricks. You have to destroy the \nblocks :", 19), new Mission("Get less than 500 coins in the mission", 20), new Mission("Hit 80 times in niezniszczlny block .  It was shock :", 21), new Mission("Keep one ball alive for at least 70 seconds", 22), new Mission("Bounce the ball on the racket 400 times. Were reflections :", 23), new Mission("Destroy 100 blocks using the pulse balls.It was to be destroyed :", 24), new Mission("Improve each of the afterburner to at least two levels", 25), new Mission("Accumulate 30000 coins", 26), new Mission("Destroy 100 resurgent blocks.  Left to destroy :", 27), new Mission("Go the mission of collecting at least three przeskadzaj\u0105ce ups in the game ( red )", 28), new Mission("Do not destroy any block between reflections from the ship", 29), new Mission("Collect 10,000 coins with the afterburner \n1000 .  Left to gather :", 30), new Mission("Defeat distance \n15000 meters by boat . It was to go :", 31), new Mission("Destroy 50 reinforced blocks.  You have to destroy the blocks :", 32), new Mission("Get 5500 coins in one mission", 33), new Mission("Accumulate 25 diamonds", 34), new Mission("Destroy 12 shooting bricks. You have to destroy the blocks :", 35), new Mission("Make improve any items in store to up to 5 levels", 36), new Mission("Destroy 60 blocks freaks . You have to destroy the blocks :", 37), new Mission("Bounce the ball at least 100 times from cover under the boat .  Were reflections :", 38), new Mission("Do not let dotk\u0105\u0107 pi\u0142eczce racket for 10 sec .  The best result so far:", 39), new Mission("They held at least 3 balls on the ship", 40), new Mission("Collect 15 highs magnifying ship.  Was to gather :", 41), new Mission("Get less than 400 coins in the mission", 42), new Mission("Keep one ball alive for at least  150 seconds", 43), new Mission("Bounce the ball on the racket 800 times. Were reflections :", 44), new Mission("Destroy 1000 ordinary blocks. You have to destroy the \nblocks :", 45), new Mission("Improve each of the afterburner to at least level 4", 46), new Mission("Go the mission of collecting at least ten highs przeskadzaj\u0105cyc h in the game ( red)", 47), new Mission("Defeat distance \n25000 meters by boat .  It was to go :", 48), new Mission("Go the mission in less than 60 seconds", 49), new Mission("Reduce the minimum size of the ship during the mission", 50), new Mission("Destroy any 100 blocks clear a ball .  Left to destroy :", 51), new Mission("Accumulate 70000 coins", 52), new Mission("Accumulate 100 diamonds", 53), new Mission("Get 8000 coins in one mission", 54), new Mission("Destroy 100 reinforced blocks.  You still need to destroy blocks :", 55), new Mission("Destroy 250 blocks with the shots from the ship.  It was to \nbe destroyed :", 56), new Mission("Destroy 50 shooting bricks. You have to destroy the blocks :", 57), new Mission("Improve additional life to the fullest shop", 58), new Mission("Go around the Arkanoid", 59)};
    /**
     * One pair per rank, matching the 14 entries of rankNames and starsPerRank.
     */
    public static final int[][] rankRewards = {{2000, 1}, {3000, 1}, {4000, 1}, {6000, 2}, {8000, 2}, {10000, 2}, {14000, 3},
            {18000, 3}, {22000, 3}, {26000, 3}, {30000, 4}, {35000, 5}, {40000, 6}, {50000, 10}};
    public static final String[] rankNames = {"The Sergeant", "Cadet", "The Second officer", "The first officer", "Winger",
            "The Squadron commander", "The Brigade commander", "Major", "Colonel ", "Genera\u0142", "Brigadier General",
            "Admira\u0142", "Field-marshal", "Arkanoid Master"};
    /**
     * Progress counters read by describeMission() and cleared by resetProgress() when a mission
     * using them enters a slot.
     */
    public static int ordinaryBlocks;
    public static int reinforcedBlocks;
    public static int shootingBricks;
    public static int shots;
    public static int racketHits;
    public static int distance;
    public static int aliveTime;
    public static int indestructibleHits;
    public static int coverBounces;
    public static int freakBlocks;
    public static int highsCollected;
    public static int clearedBlocks;
    public static int afterburnerCoins;
    public static int resurgentBlocks;
    public static int pulseBlocks;
    /**
     * Lookup tables for the slide animations, indexed by the share of the 700 ms that remains;
     * they are assigned outside this class.
     */
    public static int[] easeInCurve;
    public static int[] easeOutCurve;
    /**
     * Stars needed in each rank, 66 in all; compute() sums them to find the rank and the star row
     * is drawn from them.
     */
    private static int[] starsPerRank = new int[]{3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 6, 6, 7, 7};
}
