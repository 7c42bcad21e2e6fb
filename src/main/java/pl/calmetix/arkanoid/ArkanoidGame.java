/*
 * Runs an Arkanoid-style game on top of GameState, keeping all progress in static fields that
 * other screens read and change. init restores the "ARKANOID" record store and shows the main
 * menu, and createScreen builds the main menu, game, level table, task, map and shop screens for
 * their ids. writeState and readState turn those statics, plus the task counters held by
 * TaskScreen, into one versioned record and back, and onStop and restoreGame write it again.
 * Pop-up dialogs and paid-action requests are chosen by small integer types, and the static
 * helpers at the end slice images and draw tiled banners and nine-part frames.
 */
package pl.calmetix.arkanoid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Navigator;
import unnamed.AlertDialog;
import unnamed.WrappedTextBox;
import unnamed.Displayable;
import unnamed.MainMenu;
import unnamed.StoreMessages;
import unnamed.ShopScreen;
import unnamed.GameScreen;
import unnamed.LevelData;
import unnamed.MapScreen;
import unnamed.TaskScreen;
import unnamed.LevelTable;
import unnamed.GameState;
import unnamed.BitmapFont;

public class ArkanoidGame extends GameState {

	/**
	 * When set, isRankThreshold is true for every mission, not only the listed boards; it is saved
	 * and restored with the rest of the state.
	 */
	public static boolean allUnlocked = false;

	/**
	 * Copied back into lives by restoreSavedPosition, together with the saved planet and mission.
	 */
	public static int savedLives = 1;

	public static int lives = 1;
	public static int score = 0;
	public static int coins = 0;

	/**
	 * Starts with six slots, but readState replaces the array with one of the stored length.
	 */
	public static int[] bonusCounts = new int[6];

	/**
	 * planet reads savedPlanet before that field's own initializer has run, so it starts at the
	 * int default of 0.
	 */
	public static int planet = ArkanoidGame.savedPlanet, mission = 0;
	public static int savedPlanet = 0, savedMission = 0;

	/**
	 * Index into GameScreen.offerTexts that dialog type 17 shows.
	 */
	public static int offerIndex = 0;

	/**
	 * Stored as floats in the saved record and read back as floats.
	 */
	public static float speedX = 0.15f, speedY = -0.08f;
	public static int dropChance = 25;
	public static int completedMissions = 0;

	public static long startTime = 0;

	public static boolean[] tutorialDone = new boolean[1];

	public static int replays = 0;

	/**
	 * Exactly three entries are written by writeState, and readState fills at most three, so this
	 * array must keep at least three elements.
	 */
	public static int[] activeMissions = new int[] { 1, 2, 16 };

	/**
	 * Mission indices, in ascending order, that the threshold helpers below search; dialog texts
	 * 3, 6 and 11 name the previous one as the board the player goes back to.
	 */
	private static final int[] thresholds = { 0, 3, 7, 11 };

	private static boolean musicOn = true;
	public static boolean saveEnabled = true;
	public static boolean vibrationOn = true;

	/**
	 * True for missions 0, 3, 7 and 11, or for any mission when allUnlocked is set.
	 */
	public static boolean isRankThreshold(int mission) {
		if (allUnlocked) return true;
		for (int i = 0; i < thresholds.length; i++)
			if (mission == thresholds[i]) return true;
		return false;
	}

	/**
	 * Returns the first threshold above the current mission, e.g. mission 4 gives 7; from mission
	 * 11 on there is none and it returns -1.
	 */
	private static int nextThreshold() {
		for (int i = 0; i < thresholds.length; i++)
			if (mission < thresholds[i]) return thresholds[i];
		return -1;
	}

	/**
	 * Distance to the next threshold, e.g. mission 4 gives 7 - 4 = 3. Past the last threshold it
	 * counts towards 15 instead, so mission 12 gives 3.
	 */
	private static int boardsUntilNext() {
		for (int i = 0; i < thresholds.length; i++) {
			int d = thresholds[i] - mission;
			if (d > 0) return d;
		}
		return 15 - mission;
	}

	public static void restoreSavedPosition() {
		planet = savedPlanet;
		mission = savedMission;
		lives = savedLives;
	}

	/**
	 * Returns the threshold just below the first one above the mission: mission 4 stops at 7 and
	 * returns 3, mission 0 stops at 3 and returns 0, and from mission 11 on the loop finds nothing
	 * and returns 11.
	 */
	private static int previousThreshold() {
		for (int i = 0; i < thresholds.length; i++)
			if (thresholds[i] > mission) return thresholds[i - 1];
		return thresholds[thresholds.length - 1];
	}

	public static String getLevelName() {
		// Both numbers are shown one-based, so planet 0 and mission 2 give "Planet 1Mission3".
		return "Planet " + (planet + 1) + "Mission" + (mission + 1);
	}

	/**
	 * Task 26 is completed at 30000 points and task 52 at 70000, each only while TaskScreen
	 * reports it as active; the check runs on every call, so a later gain still completes a task
	 * that became active after the score passed its mark.
	 */
	public static void addScore(int points) {
		score += points;
		if (score >= 30000) {
			if (TaskScreen.isActiveMission(26)) TaskScreen.markCompleted(26);
			if (score >= 70000 && TaskScreen.isActiveMission(52)) TaskScreen.markCompleted(52);
		}
	}

	/**
	 * Same pattern as addScore for coins: task 34 at 25 coins and task 53 at 100, each only while
	 * active.
	 */
	public static void addCoins(int amount) {
		coins += amount;
		if (coins >= 25) {
			if (TaskScreen.isActiveMission(34)) TaskScreen.markCompleted(34);
			if (coins >= 100 && TaskScreen.isActiveMission(53)) TaskScreen.markCompleted(53);
		}
	}

	/**
	 * When verifyStore is set, a failure to read the "ARKANOID" store deletes it, so the game
	 * starts from the field defaults rather than stopping; a failed delete is ignored.
	 */
	protected final void init() {
		if (verifyStore) {
			try {
				readRecords("ARKANOID");
			} catch (RecordStoreException e) {
				// unreadable store: drop it
				try {
					RecordStore.deleteRecordStore("ARKANOID");
				} catch (RecordStoreException e1) {
				}
			}
		}
		// After the splash image loads, loadStep is advanced and state 3 is entered, which
		// createScreen maps to the main menu.
		splashImage = loadImage("splash");
		loadStep++;
		showSplash();
		setState(3);
	}

	/**
	 * While the current state is one of this game's own screens (3 or 101 to 105), ids pass
	 * through unchanged; other states use the superclass mapping.
	 */
	protected final int mapScreenId(int id) {
		switch (state) {
			case 3:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
				return id;
			default:
				return super.mapScreenId(id);
		}
	}

	/**
	 * Returns a pair of the new screen and its id boxed as an Integer; ids without a case here are
	 * built by the superclass.
	 */
	protected final Object[] createScreen(int id) {
		Displayable d = null;
		switch (id) {
			case 3:
				d = new MainMenu(this);
				break;
			case 101:
				d = new GameScreen(display, this);
				break;
			case 102:
				d = new LevelTable(display, this);
				break;
			case 103:
				d = new TaskScreen(display, this);
				break;
			case 104:
				d = new MapScreen(display, this);
				break;
			case 105:
				d = new ShopScreen(display, this);
				break;
			default:
				return super.createScreen(id);
		}
		return new Object[] { d, new Integer(id) };
	}

	/**
	 * After a successful restore, the "ARKANOID" store is reset and written again from the static
	 * fields.
	 */
	public final boolean restoreGame() {
		// A store error while rewriting is reported through showError and makes the method return
		// false even though the superclass restore succeeded.
		if (super.restoreGame()) {
			try {
				resetRecords("ARKANOID");
				writeRecords("ARKANOID");
				return true;
			} catch (RecordStoreException e) {
				showError(e);
			}
		}
		return false;
	}

	/**
	 * Non-null from the moment buildDialog creates a dialog until dismissDialog clears it; while
	 * it is set, showDialog and queueDialog do nothing.
	 */
	public AlertDialog dialog;

	/**
	 * Because of the early return, buildDialog is not run for a second dialog, so side effects
	 * inside it, such as the rank rewards of type 7, happen only for a dialog that is actually
	 * built.
	 */
	public final void showDialog(int type, Object[] attachment) {
		if (dialog != null) return;
		display.showOverlay(buildDialog(type, attachment));
	}

	/**
	 * Same guard as showDialog, but hands the dialog to queueOverlay instead of showing it at
	 * once.
	 */
	public final void queueDialog(int type, Object[] attachment) {
		if (dialog != null) return;
		display.queueOverlay(buildDialog(type, attachment));
	}

	/**
	 * Removes the overlay only when the display has one, and clears the field in either case so a
	 * new dialog can be built.
	 */
	public final void dismissDialog() {
		if (dialog == null) return;
		if (display.hasOverlay()) display.showOverlay(null);
		dialog = null;
	}

	/**
	 * Builds the dialog for the given type, stores it in the dialog field and returns it; types
	 * without a case leave the field as it was and return it.
	 */
	private AlertDialog buildDialog(int type, Object[] attachment) {
		switch (type) {
			case 0:
				dialog = AlertDialog.createWithTextAt(display, type, "Basic ball ended : Can we give up the ball ?", new String[] { "Give up", "No, thanks" });
				break;
			case 1: {
				int width = AlertDialog.defaultWidth();
				// attachment must hold the reward score at index 0 and the coins at index 1, both
				// as Integer.
				int rewardScore = ((Integer) attachment[0]).intValue();
				int rewardCoins = ((Integer) attachment[1]).intValue();
				dialog = AlertDialog.create(display, type, -1, -1,
						new Displayable[] { createLabel("Victory!  You get :", titleFont, width), new Navigator(this, display, rewardScore, rewardCoins) },
						AlertDialog.OK_ONLY, 0);
				break;
			}
			case 2:
				dialog = AlertDialog.createWithTextAt(display, type, "Time's up . Make more time ?", AlertDialog.YES_NO);
				break;
			case 3:
				dialog = AlertDialog.createWithTextAt(display, type, "Unfortunately, this board game does not save .  Go back to" + (previousThreshold() + 1)
						+ "Board.  Maybe you want the game was saved on each board ?", new String[] { "I want to !", "No taraz" });
				break;
			case 4:
			// Type 4 adds "Good Luck! " to the goal and offers "Play" as the second button; type
			// 26 uses the same layout with no wish and a "Menu" button. GameScreen.instance must
			// exist, though its level may be null, which gives an empty goal.
			case 26: {
				int width = AlertDialog.defaultWidth();
				int next = nextThreshold();
				LevelData level = GameScreen.instance.level;
				String wish = type == 4 ? "Good Luck! " : "";
				String goal;
				if (level == null) {
					goal = "";
				} else if (level.timeLimit == Integer.MAX_VALUE) {
					// Integer.MAX_VALUE means the board has no time limit
					goal = "Destroy all the blocks ." + wish;
				} else {
					// the time limit is kept in milliseconds
					int seconds = level.timeLimit / 1000;
					// For a limit of 95000 ms: 95 seconds, 1 minute and 35 seconds, shown as "1
					// min. 35 sec"; a limit of 40000 ms has zero minutes and shows only "40 sec".
					int min = seconds / 60;
					int sec = seconds % 60;
					String time = min == 0 ? sec + " sec" : min + " min. " + sec + " sec";
					goal = "Destroy all the \nblocks in time :" + time + "." + wish;
				}
				// The second label picks one of three texts: the board itself is a threshold, no
				// threshold is left on this planet (next is -1), or the next threshold shown
				// one-based, e.g. mission 4 gives 8.
				dialog = AlertDialog.create(display, type, -1, -1,
						new Displayable[] { createLabel(getLevelName(), titleFont, width),
								createLabel(isRankThreshold(mission) ? "The board of record" : (next == -1 ? "Another record on the next planet" : ("Another recording on a mission :" + (next + 1))), textFont, width),
								new WrappedTextBox(display, 0, 0, width, " ", textFont),
								new WrappedTextBox(display, 0, 0, width, goal, titleFont) },
						new String[] { "Next", type == 4 ? "Play" : "Menu" }, 0);
				break;
			}
			case 5:
				dialog = AlertDialog.createWithTextAt(display, type, "We got the bomb right in the ship! Without repairs can not make further fighting. We call a mechanic ?",
						new String[] { "We call", "No" });
				break;
			case 6:
				// When exactly one board remains the text reads "To the next level"; otherwise the
				// count from boardsUntilNext is joined straight into the sentence.
				dialog = AlertDialog.createWithTextAt(display, type,
						"The game will be saved only" + ((boardsUntilNext() == 1) ? "To the next level" : "for" + boardsUntilNext() + "boards")
								+ ".  If you lose you go back to" + (previousThreshold() + 1) + "board.  Turn on saving the game on each board ?", AlertDialog.OK_ANOTHER_TIME);
				break;
			case 7: {
				int width = AlertDialog.defaultWidth();
				// attachment[0] must be an Integer rank of at least 1; rankNames is indexed by the
				// rank itself while rankRewards uses rank - 1.
				int rank = ((Integer) attachment[0]).intValue();
				// rankRewards is indexed by rank - 1, so rank starts at 1. Both the score and the
				// coins are added here, when the dialog is built, not when it is confirmed.
				int rewardScore = TaskScreen.rankRewards[rank - 1][0];
				int rewardCoins = TaskScreen.rankRewards[rank - 1][1];
				ArkanoidGame.addScore(rewardScore);
				ArkanoidGame.addCoins(rewardCoins);
				// The extra congratulation line appears only when rank equals rankRewards.length - 1.
				if (rank == TaskScreen.rankRewards.length - 1)
					dialog = AlertDialog.create(
							display,
							type,
							-1,
							-1,
							new Displayable[] { createLabel("New rank :", textFont, width), createLabel(TaskScreen.rankNames[rank], titleFont, width),
									createLabel("As a reward you \nget :", textFont, width),
									new Navigator(this, display, rewardScore, rewardCoins), new WrappedTextBox(display, 0, 0, width, "Congratulations !  You achieve maximum rank !", textFont) },
							AlertDialog.OK_ONLY, 0);
				else
					dialog = AlertDialog.create(
							display,
							type,
							-1,
							-1,
							new Displayable[] { createLabel("New rank :", textFont, width), createLabel(TaskScreen.rankNames[rank], titleFont, width),
									createLabel("As a reward you \nget :", textFont, width),
									new Navigator(this, display, rewardScore, rewardCoins) },
							AlertDialog.OK_ONLY, 0);
				break;
			}
			case 8:
				dialog = AlertDialog.createWithTextAt(display, type, "Whew ...  It worked.  Our ship is fully operational .  In addition, we were given an extra ball :)", AlertDialog.OK_ONLY);
				break;
			case 9:
				dialog = AlertDialog.createWithTextAt(display, type,
						"Oops ...  We got from the enemy !  The control mechanism has been destroyed. Just a quick reaction engineering will save us .  We call him?",
						new String[] { "We call", "No" });
				break;
			case 10:
				dialog = AlertDialog.createWithTextAt(display, type, "The ship repaired. We fight on !", AlertDialog.OK_ONLY);
				break;
			case 11:
				// Like types 3 and 6, the board named in the text is previousThreshold plus one.
				dialog = AlertDialog.createWithTextAt(display, type, "Return to main menu will undo the mission no" + (previousThreshold() + 1) + ".  Turn on saving the game ?", new String[] {
						"Yes", "No", "Cancel" });
				break;
			case 12:
				dialog = AlertDialog.createWithTextAt(display, type, "Super !  From now play will write down on each board.", AlertDialog.OK_ONLY);
				break;
			case 13: {
				int width = AlertDialog.defaultWidth();
				dialog = AlertDialog.create(display, type, -1, -1,
						new Displayable[] { createLabel("TASKS :", titleFont, width),
								new WrappedTextBox(display, 0, 0, width, "This section presents the current task to perform.  For each classified job you get a new star to his rank .  After getting the all star rank will be increased , and you get bonus coins and diamonds .", textFont), },
						AlertDialog.OK_ONLY, 0);
				break;
			}
			case 14: {
				int width = AlertDialog.defaultWidth();
				dialog = AlertDialog.create(display, type, -1, -1,
						new Displayable[] { createLabel("Shop", titleFont, width),
								new WrappedTextBox(display, 0, 0, width, "Welcome to shop !  Here you can improve things that will help you more easily navigate the next task. Simply choose the thing that interests you and click on \" FIRE \" to improve .", textFont), },
						AlertDialog.OK_ONLY, 0);
				break;
			}
			case 15:
				dialog = AlertDialog.createWithTextAt(display, type, "Too difficult task?  There is no problem . We can avoid them.  We pass ?", AlertDialog.YES_NO);
				break;
			case 16:
				dialog = AlertDialog.createWithTextAt(display, type, "Now you want a new rank?  No problem.  We include the tasks and the new rank will be yours .  Are you in?", AlertDialog.YES_NO);
				break;
			case 17:
				// offerIndex must be a valid index into GameScreen.offerTexts.
				dialog = AlertDialog.createWithTextAt(display, type, GameScreen.offerTexts[offerIndex], AlertDialog.YES_NO);
				break;
			case 18:
				dialog = AlertDialog.createWithTextAt(display, type, "We made it!  We caught a saboteur and took him to the plans of our defense system. Our planet is safe !  We can now insert Arkanoid ship to the museum. Would you like more ?  Play our game again. This time it will be much harder !", AlertDialog.OK_ONLY);
				break;
			case 19:
				dialog = AlertDialog.createWithTextAt(display, type, "This is a chart without saving . Turn on saved games and start the board from the beginning ?", new String[] { "Yes",
						"No" });
				break;
			case 20:
				dialog = AlertDialog.createWithTextAt(display, type, "We lost the ball ( can run land on the ship , which will destroy all the blocks in the blink of an eye?", new String[] {
						"Run", "No" });
				break;
			case 21:
				dialog = AlertDialog.createWithTextAt(display, type, "The next ball missed : (Can you run a shield beneath the ship , which by the end of the board will protect us against further losses ! Want ?", new String[] {
						"I want to", "No" });
				break;
			case 22:
				dialog = AlertDialog.createWithTextAt(display, type, StoreMessages.LOW_COINS_MESSAGE, new String[] { "Add", "No" });
				break;
			case 23:
				dialog = AlertDialog.createWithTextAt(display, type, StoreMessages.LOW_DIAMONDS_MESSAGE, new String[] { "Add", "No" });
				break;
			case 24:
				// The three coin buttons list bonusValues from index 2 down to 0, and type 25 does
				// the same with indices 5 down to 3 for diamonds; "No" is always last.
				dialog = AlertDialog.createWithTextAt(display, type, "We have enough coins.  Add more ?", new String[] {
						"+" + ShopScreen.bonusValues[2],
						"+" + ShopScreen.bonusValues[1],
						"+" + ShopScreen.bonusValues[0], "No" });
				break;
			case 25:
				dialog = AlertDialog.createWithTextAt(display, type, "We have enough diamonds.  Add more ?", new String[] {
						"+" + ShopScreen.bonusValues[5],
						"+" + ShopScreen.bonusValues[4],
						"+" + ShopScreen.bonusValues[3], "No" });
				break;
			default:
				break;
		}
		return dialog;
	}

	/**
	 * The label is placed at half the width with alignment 2, the same alignment value drawBanner
	 * passes together with a midpoint x.
	 */
	private Displayable createLabel(String str, BitmapFont f, int maxW) {
		WrappedTextBox label = new WrappedTextBox(display, maxW / 2, 0, maxW, str, f);
		label.alignment = 2;
		return label;
	}

	/**
	 * Set on every call to requestAction, so it holds the type of the most recent paid request.
	 */
	public static int requestCode;

	// Starts the paid request that unlocks the given action.
	public final void requestAction(int type) {
		// requestCode is stored before the switch, so an unknown type still overwrites it even
		// though no payment is started.
		requestCode = type;
		switch (type) {
			case 0:
			case 12:
				// Each price string is a constant minus priceOffset, divided by priceDivisor and
				// turned into decimal text; the product id is a fixed name plus productSuffix.
				// Types 0 and 12 share this product, and types 2, 13 and 17 share the save-game
				// one.
				requestPayment("Go to the next board ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#NEXTLEVEL" + productSuffix, "Failed to move to the next board.  Can we try again ?");
				break;
			case 1:
				requestPayment("Generates up the ball ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#EXTRABALL" + productSuffix, "Failed to generate up balls .  Can we try again ?");
				break;
			case 2:
			case 13:
			case 17:
				requestPayment("I set the save game on each board ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#SAVEGAME" + productSuffix, "Failed to set the recording on each board . Can we try again ?");
				break;
			case 3:
				// Types 3 to 5 use the three coin products and types 6 to 8 the three diamond
				// products, in the same order of prices.
				requestPayment("I add coins ...", Integer.toString((729168877 - priceOffset) / priceDivisor), "J2ME#ARKANOID#BANKCOINS1" + productSuffix, "Failed to add coins.  Can we try again ?");
				break;
			case 4:
				requestPayment("I add coins ...", Integer.toString((729568277 - priceOffset) / priceDivisor), "J2ME#ARKANOID#BANKCOINS2" + productSuffix, "Failed to add coins.  Can we try again ?");
				break;
			case 5:
				requestPayment("I add coins ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#BANKCOINS3" + productSuffix, "Failed to add coins.  Can we try again ?");
				break;
			case 6:
				requestPayment("I add diamonds ...", Integer.toString((729168877 - priceOffset) / priceDivisor), "J2ME#ARKANOID#BANKDIAMONDS1" + productSuffix, "Failed to add coins.  Can we try again ?");
				break;
			case 7:
				requestPayment("I add diamonds ...", Integer.toString((729568277 - priceOffset) / priceDivisor), "J2ME#ARKANOID#BANKDIAMONDS2" + productSuffix, "Failed to add coins.  Can we try again ?");
				break;
			case 8:
				requestPayment("I add diamonds ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#BANKDIAMONDS3" + productSuffix, "Failed to add coins.  Can we try again ?");
				break;
			case 9:
				requestPayment("I add more time ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#TIME" + productSuffix, "Failed to add more time .  Can we try again ?");
				break;
			case 10:
				requestPayment("I fix the ship ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#BOMB" + productSuffix, "Failed to repair the ship.  Can we try again ?");
				break;
			case 11:
				requestPayment("I call mechanics ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#BULLET" + productSuffix, "Failed to call a mechanic .  Can we try again ?");
				break;
			case 14:
				requestPayment("I pass by the task ...", Integer.toString((729568277 - priceOffset) / priceDivisor), "J2ME#ARKANOID#TASK" + productSuffix, "Could not get past the task. Can we try again ?");
				break;
			case 15:
				requestPayment("I establish a new rank ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#RANG" + productSuffix, "Failed to establish a new rank.  Can we try again ?");
				break;
			case 16:
				requestPayment("Activating a bonus ...", Integer.toString((729568277 - priceOffset) / priceDivisor), "J2ME#ARKANOID#BONUS" + productSuffix, "Failed to activate the bonus.  Can we try again ?");
				break;
			case 18:
				requestPayment("I run the game ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#FIRETILLEND" + productSuffix, "Failed to start parcels.  Can we try again ?");
				break;
			case 19:
				requestPayment("Turn dials ...", Integer.toString((730566777 - priceOffset) / priceDivisor), "J2ME#ARKANOID#SHIELDTILLEND" + productSuffix, "Failed to activate the shield.  Can we try again ?");
				break;
			default:
				break;
		}
	}

	/**
	 * Any store error is dropped, so callers get no sign that the write failed.
	 */
	public final void tryWriteRecords(String name) {
		try {
			writeRecords(name);
		} catch (RecordStoreException e) {
		}
	}

	public final void resetRecords(String name) {
		super.resetRecords(name);
		// Resetting "ARKANOID" also makes that store again with a single empty record after the
		// superclass deletes it.
		if (name.equals("ARKANOID")) initRecords(name, new byte[1][]);
	}

	/**
	 * Starts with 75 slots; readState replaces it with an array of the stored length.
	 */
	public static int[] missionPlays = new int[75];

	/**
	 * Only version 1 of the "ARKANOID" store writes anything here, after whatever the superclass
	 * writes for the same store; readState must read every field in exactly this order.
	 */
	protected final void writeState(String n, int v, ByteArrayOutputStream b) {
		super.writeState(n, v, b);
		if (n.equals("ARKANOID")) {
			switch (v) {
				case 1:
					// A leading byte of 1, then 4-byte numbers, an 8-byte startTime, the two
					// speeds as floats and the four flags as single bytes.
					b.write(1);
					writeNumber(b, lives, 4);
					writeNumber(b, savedLives, 4);
					writeNumber(b, score, 4);
					writeNumber(b, coins, 4);
					writeNumber(b, savedPlanet, 4);
					writeNumber(b, savedMission, 4);
					writeFloat(b, speedX);
					writeFloat(b, speedY);
					writeNumber(b, dropChance, 4);
					writeNumber(b, completedMissions, 4);
					writeNumber(b, offerIndex, 4);
					writeNumber(b, startTime, 8);
					b.write(allUnlocked ? 1 : 0);
					b.write(musicOn ? 1 : 0);
					b.write(saveEnabled ? 1 : 0);
					b.write(vibrationOn ? 1 : 0);
					writeNumber(b, TaskScreen.ordinaryBlocks, 4);
					writeNumber(b, TaskScreen.reinforcedBlocks, 4);
					writeNumber(b, TaskScreen.racketHits, 4);
					writeNumber(b, TaskScreen.distance, 4);
					writeNumber(b, TaskScreen.freakBlocks, 4);
					writeNumber(b, TaskScreen.shots, 4);
					writeNumber(b, TaskScreen.aliveTime, 4);
					writeNumber(b, TaskScreen.coverBounces, 4);
					writeNumber(b, TaskScreen.indestructibleHits, 4);
					writeNumber(b, TaskScreen.pulseBlocks, 4);
					writeNumber(b, TaskScreen.resurgentBlocks, 4);
					writeNumber(b, TaskScreen.afterburnerCoins, 4);
					writeNumber(b, TaskScreen.shootingBricks, 4);
					writeNumber(b, TaskScreen.highsCollected, 4);
					writeNumber(b, TaskScreen.clearedBlocks, 4);
					writeNumber(b, replays, 4);
					// Each array is written as its length followed by its entries, which lets
					// readState size the arrays from the record.
					writeNumber(b, bonusCounts.length, 4);
					for (int i = 0; i < bonusCounts.length; i++)
						writeNumber(b, bonusCounts[i], 4);
					// All mission ids are written first and only then the completed and claimed
					// flag pair of each mission, in the same order.
					writeNumber(b, TaskScreen.missions.length, 4);
					for (int i = 0; i < TaskScreen.missions.length; i++)
						writeNumber(b, TaskScreen.missions[i].id, 4);
					for (int i = 0; i < TaskScreen.missions.length; i++) {
						b.write(TaskScreen.missions[i].completed ? 1 : 0);
						b.write(TaskScreen.missions[i].claimed ? 1 : 0);
					}
					// The reward count is written as the constant 3, so exactly three entries of
					// activeMissions are written here. The array must hold at least three elements.
					writeNumber(b, 3L, 4);
					for (int i = 0; i < 3; i++)
						writeNumber(b, activeMissions[i], 4);
					// Flags are written one byte per entry, 1 for true and 0 for false.
					writeNumber(b, tutorialDone.length, 4);
					for (int i = 0; i < tutorialDone.length; i++)
						b.write(tutorialDone[i] ? 1 : 0);
					writeNumber(b, missionPlays.length, 4);
					for (int i = 0; i < missionPlays.length; i++)
						writeNumber(b, missionPlays[i], 4);
					break;
			}
		}
	}

	/**
	 * This must mirror writeState field for field. Arrays are rebuilt from their stored lengths,
	 * so the saved sizes of bonusCounts, tutorialDone and missionPlays replace the initial sizes.
	 */
	protected final void readState(String n, int v, ByteArrayInputStream b) {
		// Reads version 1 back in the order writeState used; other versions leave these fields as
		// they were.
		super.readState(n, v, b);
		if (n.equals("ARKANOID")) {
			switch (v) {
				case 1:
					int i, l;
					// Skips the leading byte that writeState writes as 1.
					b.read();
					lives = (int) readNumber(b, 4);
					savedLives = (int) readNumber(b, 4);
					score = (int) readNumber(b, 4);
					coins = (int) readNumber(b, 4);
					// The stored position sets both the saved and the current planet and mission,
					// so a restore resumes at the saved board.
					savedPlanet = planet = (int) readNumber(b, 4);
					savedMission = mission = (int) readNumber(b, 4);
					speedX = readFloat(b);
					speedY = readFloat(b);
					dropChance = (int) readNumber(b, 4);
					completedMissions = (int) readNumber(b, 4);
					offerIndex = (int) readNumber(b, 4);
					startTime = readNumber(b, 8);
					// Only a byte equal to 1 counts as true, so any other value, including the -1
					// of an exhausted stream, reads as false.
					allUnlocked = b.read() == 1;
					musicOn = b.read() == 1;
					saveEnabled = b.read() == 1;
					vibrationOn = b.read() == 1;
					TaskScreen.ordinaryBlocks = (int) readNumber(b, 4);
					TaskScreen.reinforcedBlocks = (int) readNumber(b, 4);
					TaskScreen.racketHits = (int) readNumber(b, 4);
					TaskScreen.distance = (int) readNumber(b, 4);
					TaskScreen.freakBlocks = (int) readNumber(b, 4);
					TaskScreen.shots = (int) readNumber(b, 4);
					TaskScreen.aliveTime = (int) readNumber(b, 4);
					TaskScreen.coverBounces = (int) readNumber(b, 4);
					TaskScreen.indestructibleHits = (int) readNumber(b, 4);
					TaskScreen.pulseBlocks = (int) readNumber(b, 4);
					TaskScreen.resurgentBlocks = (int) readNumber(b, 4);
					TaskScreen.afterburnerCoins = (int) readNumber(b, 4);
					TaskScreen.shootingBricks = (int) readNumber(b, 4);
					TaskScreen.highsCollected = (int) readNumber(b, 4);
					TaskScreen.clearedBlocks = (int) readNumber(b, 4);
					replays = (int) readNumber(b, 4);
					bonusCounts = new int[(int) readNumber(b, 4)];
					for (i = 0, l = bonusCounts.length; i < l; i++)
						bonusCounts[i] = (int) readNumber(b, 4);
					// Task flags are matched to tasks by their stored ids, not by position, and
					// only a stored 1 marks a task; flags that are already set are not cleared
					// here.
					int[] taskIds = new int[(int) readNumber(b, 4)];
					for (i = 0, l = taskIds.length; i < l; i++)
						taskIds[i] = (int) readNumber(b, 4);
					for (i = 0, l = taskIds.length; i < l; i++) {
						if (b.read() == 1) TaskScreen.markCompleted(taskIds[i]);
						if (b.read() == 1) TaskScreen.markClaimed(taskIds[i]);
					}
					// A stored count above three is cut down to three before the entries are read,
					// so the three-element activeMissions array is never overrun.
					if ((l = (int) readNumber(b, 4)) > 3) {
						for (i = 0; i < l - 3; i++)
							b.read();
						l = 3;
					}
					// A stored count below three leaves the remaining activeMissions entries unchanged.
					for (i = 0; i < l; i++)
						activeMissions[i] = (int) readNumber(b, 4);
					// A stored length of zero gives an empty array, and the loop then reads
					// nothing.
					tutorialDone = new boolean[(int) readNumber(b, 4)];
					for (i = 0, l = tutorialDone.length; i < l; i++)
						tutorialDone[i] = b.read() == 1;
					missionPlays = new int[(int) readNumber(b, 4)];
					for (i = 0, l = missionPlays.length; i < l; i++)
						missionPlays[i] = (int) readNumber(b, 4);
					break;
			}
		}
	}

	/**
	 * After the superclass accepts the stop, the game state is written to the store and any store
	 * error is ignored.
	 */
	protected final boolean onStop(Thread t) {
		if (super.onStop(t)) {
			try {
				writeRecords("ARKANOID");
			} catch (RecordStoreException e) {
			}
			return true;
		}
		return false;
	}

	/**
	 * Splits the image into count equal columns of width im.getWidth() / count, e.g. 90 pixels and
	 * count 3 give three 30-pixel frames. Integer division drops leftover columns on the right,
	 * and a count of 0 throws ArithmeticException.
	 */
	public static Image[] loadImageStrip(String name, int count) {
		Image im = loadImage(name);
		int w = im.getWidth() / count, h = im.getHeight();
		Image[] frames = new Image[count];
		for (int i = 0; i < count; i++)
			frames[i] = Image.createImage(im, w * i, 0, w, h, Sprite.TRANS_NONE);
		// The full sheet is only referenced locally, so after the frames are cut it can be
		// collected.
		System.gc();
		return frames;
	}

	/**
	 * Cuts the image into seven equal columns and copies each one's ARGB pixels into its own
	 * array, row by row with a scan length of frameW.
	 */
	public static int[][] loadRgbFrames(String name) {
		Image im = loadImage(name);
		int frameW = im.getWidth() / 7;
		int frameH = im.getHeight();
		int[][] frames = new int[7][frameW * frameH];
		for (int i = 0; i < 7; i++)
			im.getRGB(frames[i], 0, frameW, frameW * i, 0, frameW, frameH);
		System.gc();
		return frames;
	}

	public static float randomRange(float a, float b) {
		// Scales nextFloat, which lies in [0, 1), so the result lies in [a, b) when a < b.
		return random.nextFloat() * (b - a) + a;
	}

	/**
	 * The banner arrays hold one entry each, filled by loadBanner and cleared by releaseBanner;
	 * drawBanner needs loadBanner first.
	 */
	private static int[] bannerWidths;
	public static int[] bannerHeights;
	private static int[] bannerCaps;
	private static Image[] bannerImages;
	/**
	 * These four saved clip values are shared by drawBanner and drawFrame, and each draw
	 * overwrites them.
	 */
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;

	/**
	 * Loads the whole image as the single banner and splits its width into three equal caps, e.g.
	 * 48 pixels gives 16-pixel left, middle and right parts.
	 */
	public static void loadBanner(String resId) {
		Image spriteSheet = loadImageStrip(resId, 1)[0];
		bannerImages = new Image[1];
		bannerWidths = new int[1];
		bannerHeights = new int[1];
		bannerCaps = new int[1];
		for (int i = 0; i <= 0; i++) {
			bannerImages[i] = spriteSheet;
			bannerWidths[i] = spriteSheet.getWidth();
			bannerHeights[i] = spriteSheet.getHeight();
			bannerCaps[i] = bannerWidths[i] / 3;
		}
	}

	// Draws the banner from its left cap, tiled middle and right cap.
	public static void drawBanner(Graphics g, BitmapFont f, int x, int y, String text, int w) {
		// For w = 100 and cap = 16, middle tiles start at 16, 32, 48, 64 and 80; the clip stops
		// the last one at 84 so it does not cover the right cap at 84.
		int cap = bannerCaps[0];
		int h = bannerHeights[0];
		Image img = bannerImages[0];
		g.drawRegion(img, 0, 0, cap, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		// clipRect narrows the current clip, which is why the clip is saved first and restored
		// before the right cap is drawn.
		g.clipRect(x + cap, y, w - (cap << 1), h);
		for (int i = cap; i < w - cap; i += cap)
			g.drawRegion(img, cap, 0, cap, h, Sprite.TRANS_NONE, x + i, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		g.drawRegion(img, cap << 1, 0, cap, h, Sprite.TRANS_NONE, x + w - cap, y, Graphics.TOP | Graphics.LEFT);
		// The text is anchored at the horizontal middle and moved down by half the height left
		// over after the font height, (h - f.height) >> 1, since the shift binds after the
		// subtraction.
		if (text != null) f.drawText(g, text, x + w / 2, y + (h - f.height >> 1), 2);
	}

	public static void releaseBanner() {
		bannerImages = null;
		bannerWidths = null;
		bannerCaps = null;
		bannerHeights = null;
	}

	private static int[] frameWidths;
	public static Image[][] frameImages;

	/**
	 * The strip holds three frame variants side by side; sliceFrame splits each into parts, and
	 * the width of part 0 becomes that variant's corner size.
	 */
	public static void loadFrames(String resBase) {
		Image[] srcImages = ArkanoidGame.loadImageStrip(resBase, 3);
		frameImages = new Image[3][];
		frameWidths = new int[3];
		for (int v = 0; v < 3; v++) {
			frameImages[v] = sliceFrame(srcImages[v]);
			frameWidths[v] = frameImages[v][0].getWidth();
		}
	}

	// Draws a nine-part frame: corners, then tiled edges and centre.
	public static void drawFrame(Graphics g, int v, int w, int h) {
		// Draws at the origin of the current translation: parts 0, 2, 6 and 8 are the corners, 1
		// and 7 the top and bottom edges, 3 and 5 the left and right edges, and 4 the centre.
		// loadFrames must have run first.
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		// Tiles advance by twice the corner width. With corner 8 and a 100 by 60 frame: rightX 92,
		// bottomY 52, inner area 84 by 44.
		int dw = frameWidths[v] << 1;
		int rightX = w - frameWidths[v];
		int bottomY = h - frameWidths[v];
		int innerW = w - dw;
		int innerH = h - dw;
		g.drawImage(frameImages[v][0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(frameImages[v][2], rightX, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(frameImages[v][6], 0, h - frameWidths[v], Graphics.TOP | Graphics.LEFT);
		g.drawImage(frameImages[v][8], rightX, h - frameWidths[v], Graphics.TOP | Graphics.LEFT);
		// setClip replaces rather than narrows the caller's clip, so each edge and the centre are
		// cut to their own strip and the saved clip is put back at the end.
		g.setClip(frameWidths[v], 0, innerW, frameWidths[v]);
		for (int x = frameWidths[v]; x < rightX; x += dw)
			g.drawImage(frameImages[v][1], x, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(frameWidths[v], bottomY, innerW, frameWidths[v]);
		for (int x = frameWidths[v]; x < rightX; x += dw)
			g.drawImage(frameImages[v][7], x, bottomY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, frameWidths[v], frameWidths[v], innerH);
		for (int y = frameWidths[v]; y < bottomY; y += dw)
			g.drawImage(frameImages[v][3], 0, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(rightX, frameWidths[v], frameWidths[v], innerH);
		for (int y = frameWidths[v]; y < bottomY; y += dw)
			g.drawImage(frameImages[v][5], rightX, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(frameWidths[v], frameWidths[v], innerW, innerH);
		for (int x = frameWidths[v]; x < rightX; x += dw)
			for (int y = frameWidths[v]; y < bottomY; y += dw)
				g.drawImage(frameImages[v][4], x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	public static void releaseFrames() {
		frameImages = null;
		frameWidths = null;
	}

	/**
	 * After the superclass applies its settings, the two easing values are copied into TaskScreen.
	 */
	protected final void applySettings() {
		super.applySettings();
		TaskScreen.easeInCurve = easeInSetting;
		TaskScreen.easeOutCurve = easeOutSetting;
	}

}
