/*
 * Runs the start screen, which combines a keyboard-driven item selection stepped by a phase
 * machine in paintContent with a chain of modal dialogs. The dialogs cover first-run rule
 * acceptance, unlocking the current level, checking for and ordering a new version, and sending
 * the app as a gift. The constructor picks a first dialog, and paintContent shows it once the
 * screen settles. Answers to dialogs arrive in onMessage, keyed by dialog kind. Downloaded data,
 * action results and typed commands arrive in onData, onVisibilityChanged and onCommand, which
 * branch on step instead, so step must be set before each request.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public abstract class MainMenuScreen extends Displayable {
   /**
    * Shared game object taken from the host; its initialized flag limits the rules dialog to the
    * first screen built.
    */
   private final GameState state;
   /**
    * Maps each selectable item position to an action code from 0 to 4, read by canHandle on fire
    * and by phase 6 of paintContent.
    */
   private int[] itemActions;
   /**
    * Highlighted item position, or -1 for none, in which case the first navigation key jumps to an
    * end instead of stepping.
    */
   protected int selectedIndex;
   /**
    * Item that last received fire; phase 6 reads it after the screen has started to leave.
    */
   private int lastIndex;
   /**
    * Selection waiting to be committed by phases 2 and 3 of paintContent; -1 when none is pending.
    */
   private int nextIndex = -1;
   /**
    * Flow in progress as read by the callbacks: 1 rules acceptance, 2 rules from the menu, 3 and 4
    * level unlock at start or from the menu, 5 and 6 update check at start or from the menu, 7
    * gift, 0 idle.
    */
   private int step;
   public AlertDialog currentDialog;
   /**
    * Dialog chosen before the screen is ready; paintContent hands it to the host in phase 2 once
    * the screen is active, then clears it.
    */
   private AlertDialog pendingDialog;
   /**
    * Phase run by paintContent; input is taken only in 2, 6 acts on lastIndex, and 7 has no case
    * so the machine stops there.
    */
   private int phase;
   /**
    * Every assignment sets it to the current localTime, so each timed phase advances on the same
    * call that starts it.
    */
   private long deadline;
   private String rulesText;
   private String[] buttonLabels;
   private int[] buttonIds;
   private String[] menuLabels;
   private int[] menuIds;
   /**
    * This field, smsNumber and newVersionName are filled from the update-check response in the
    * order url, name, number.
    */
   private String newVersionUrl;
   private String smsNumber;
   private String newVersionName;
   /**
    * Last number typed for a gift, used to prefill the input on a retry; empty until the first
    * entry.
    */
   private String giftNumber = "";
   /**
    * Identity token posted with event 17 in phase 6; activate recognises it only by reference.
    */
   private static final Object startToken = new Object();
   /**
    * Body text shared by the rules dialog and the menu, joined once at class load with the store
    * bonus text.
    */
   private static String introText = new StringBuffer("It was to be another boring change in waist Aldebaran . Routine patrol around the orbit , working with fighters , cleaning of plots of plasma ...  peace and quiet, living soul in a radius of several parsecs . It was meant to be, but one day between the rings Alder2 noticed suspicious objects .  Long Range Radar one by one freezed of excess readings.  After a while, everything became clear . We were attacked . Enemy ships surrounded us on all sides , incoming dense arrays , in turn destroying our defenses.Self- ion cannons , planetary force fields , cruisers hadron - fell under the devastating fire. In the end, the rest we have only one hope . The prototype , is highly secret long-range destroyer Arkanoid . Everyone able to serve were appointed to its board .  When you set off from their home port on Titan , farewell him millions .  After two hyperspace jumps reached the battlefield. Now everything would be resolved .  The fate of the world and the fate of humanity will be decided in the coming hours ( afternoon ) .You start his service on the ship Arkanoid . Psychological tests direct you to the firing position and the first day you take part in the intergalactic skirmish with the enemy !  But this is only the beginning , hostile squadron always arrive tirelessly and yet many battles in front of you ! Climb the career ladder , destroy the alien ships , save humanity from destruction . During the game, you encounter a number of surprises . Enemy of the battle of the battle will be getting smarter and better equipped , but do not worry - our engineers also work 24 hours a day to provide you with the latest gadgets ! Improvements will gain the shop after each skirmish , you also help waiting in the heat of battle . But enough of this talk, the bridge has just sounded the alarm heralding a new wave of attacks !  Run for your post !..Navigation: Use the joystick and function keys to navigate through the application. Approve the selection by pressing the joystick (the fire) . You can also use the keys 2,8,4,6 and 5 respectively as up, down , left, right and fire . Instead of the function keys , you can use the keys 1 and 3 The application allows a free game! Additional and optional features are charged . The cost of sending a message to your special number is: \n8064 number - 0,00 z\u0142 , at number 2800 - as a normal SMS to the number \n7228 - 2,46 z\u0142 , at number 7428 - 4,92 z\u0142 , at number 7928 - \n11,07 z\u0142 . Additional paid options").append(StoreMessages.BONUS_INFO).append("\n\nWersja gry 1.0").toString();

   /**
    * Sets up a 240 by 320 screen and only chooses the first dialog; nothing is shown until
    * paintContent reaches phase 2.
    */
   public MainMenuScreen(GameHost display, int[] itemActions) {
      super(display, 240, 320);
      this.state = this.host.midlet;
      this.itemActions = itemActions;
      this.selectedIndex = 0;
      this.phase = 0;
      // Only the first screen for a state, and only when it is unlicensed, asks for acceptance;
      // demo builds get a single OK (button id 3) instead of accept, rules and exit (ids 0, 1, 2).
      if(!((GameState)this.state).initialized) {
         ((GameState)this.state).initialized = true;
         if(!this.state.licensed) {
            if(this.state.demo) {
               this.buttonLabels = new String[]{"OK"};
               this.buttonIds = new int[]{3};
            } else {
               this.buttonLabels = new String[]{"I Accept", "Regulations", "Exit"};
               this.buttonIds = new int[]{0, 1, 2};
            }

            this.pendingDialog = this.buildDialog(1);
            this.step = 1;
         }
      }

      // Without a rules prompt the start checks run now; with one they are deferred until the
      // prompt is answered in onMessage.
      if(this.pendingDialog == null) {
         this.pendingDialog = this.createStartDialog();
      }

   }

   /**
    * isExpired is checked first and leads to the unlock prompt under step 3. Otherwise an expiry
    * time already reached leads to the update-check prompt under step 5. In every other case the
    * result is null.
    */
   private AlertDialog createStartDialog() {
      if(this.state.isExpired()) {
         this.step = 3;
         return this.buildDialog(6);
      } else if(this.state.expiry <= GameState.now()) {
         this.step = 5;
         return this.buildDialog(7);
      } else {
         return null;
      }
   }

   public abstract void onFinished();

   /**
    * The base class gets the message first; only when it declines and the message is startToken
    * does onFinished run, and that is the only path returning true.
    */
   public final boolean activate(Object message) {
      if(!super.activate(message)) {
         if(message == startToken) {
            this.onFinished();
            return true;
         }
      }

      return false;
   }

   /**
    * Only the gift flow (step 7) reacts to commands; in any other step the current overlay is just
    * refreshed.
    */
   public final void onCommand(Command command) {
      boolean hadDialog = this.currentDialog != null;
      switch(this.step) {
      case 7:
         // The number input is closed before the command is inspected, for OK and cancel alike.
         this.host.closePhoneInput();
         if(command == this.host.okCommand) {
            // Trimmed so surrounding spaces do not fail validation; kept in the field so a retry
            // prefills it.
            this.giftNumber = this.host.phoneInput.getString().trim();
            if(GameState.isValidNumber(this.giftNumber)) {
               // Numbers without a leading plus get the fixed prefix, e.g. 123456789 becomes
               // +48123456789.
               if(this.giftNumber.charAt(0) != '+') {
                  this.giftNumber = new StringBuffer("+48").append(this.giftNumber).toString();
               }

               // Step stays 7 so onVisibilityChanged reports the gift outcome; the payload starts
               // with the target number.
               this.state.requestPayment("I send a gift ...", new StringBuffer().append((730838369 - GameState.priceOffset) / GameState.priceDivisor).toString(), new StringBuffer().append(this.giftNumber).append(":J2MEORDER#ARKANOID#ARKANOID").append(this.state.productSuffix).toString(), "Failed , try again?");
               this.currentDialog = GameHost.NO_DIALOG;
               break;
            }

            // Kind 15 makes onMessage reopen the input after OK, prefilled with the rejected
            // number.
            this.currentDialog = AlertDialog.createWithTextAt(this.host, 15, "Please enter a valid 9- digit telephone number (possibly preceded by +48)", AlertDialog.OK_ONLY);
         } else {
            // Cancel leaves the gift flow with nothing shown.
            this.step = 0;
            this.currentDialog = GameHost.NO_DIALOG;
         }
      }

      // NO_DIALOG means the display is already taken care of elsewhere
      if(this.currentDialog == GameHost.NO_DIALOG) {
         this.currentDialog = null;
      } else if(this.currentDialog != null || hadDialog) {
         this.host.showOverlay(this.currentDialog);
      }

   }

   public void goToMenu() {
      this.state.setState(4);
   }

   /**
    * Builds the fixed dialogs; the id is passed as the dialog kind that onMessage switches on, and
    * unknown ids give null.
    */
   private AlertDialog buildDialog(int id) {
      switch(id) {
      case 1:
         // The acceptance instructions differ for demo builds; the buttons come from buttonLabels
         // chosen in the constructor.
         return AlertDialog.createWithTextAt(this.host, id, (new StringBuffer()).append(introText).append("\n\n").append(this.state.demo?"Pressing the 'OK' button to launch the application .  In order to revoke a previously expressed agreement to the terms contained in the rules , you should uninstall the application . The content of the regulations is available in the main menu , under the heading ' info' .":"Pressing the ' I accept ' means accepting the rules. Read the terms and conditions by pressing the ' Terms ' (press left / right to change the selection). Regulations are also available on the website http://www.game-rules.example/regulamin.txt").toString(), this.buttonLabels);
      case 2:
         return AlertDialog.createWithTextAt(this.host, id, this.rulesText, AlertDialog.OK_ONLY);
      case 6:
         int level = this.state.currentLevel;
         // Unlock prompt for currentLevel: unless the level kind is one of the two literal
         // markers, formatLevel composes the text from name and price; for those markers name and
         // price are joined by a blank line.
         return AlertDialog.createWithTextAt(this.host, 6, GameState.levelKinds[level] != "PRIZE" && GameState.levelKinds[level] != "KASA"?GameState.formatLevel(GameState.levelNames[level], GameState.levelPrices[level]):(new StringBuffer()).append(GameState.levelNames[level]).append("\n\n").append(GameState.levelPrices[level]).toString(), AlertDialog.OK_CANCEL);
      case 7:
         return AlertDialog.createWithTextAt(this.host, id, "Check if there is already a new version . You must agree to an Internet connection and wait a while", new String[]{"Check now", "Another time"});
      case 8:
         return AlertDialog.createWithTextAt(this.host, 8, "Failed to check . Remember that you have configured the Internet and allowed the connection !", AlertDialog.OK_ONLY);
      case 12:
         return AlertDialog.createWithTextAt(this.host, 12, "A can connect to the page on which you can download for free the new version ?", AlertDialog.YES_NO);
      case 14:
         return AlertDialog.createWithTextAt(this.host, 14, "Send the application as a gift ! Enter the phone number and Gift our app for free!", AlertDialog.YES_NO);
      default:
         return null;
      }
   }

   /**
    * Labels and ids are kept in parallel arrays because onMessage maps the selected position back
    * through menuIds. Services is inserted first only when the state offers it, which shifts every
    * position by one, so ids rather than positions identify entries.
    */
   private AlertDialog buildMenu(int preselectedId) {
      Vector labels = new Vector(9);
      Vector ids = new Vector(9);
      int i;
      if(this.state.hasServices()) {
         labels.insertElementAt("Services", 0);
         ids.insertElementAt(new Integer(0), 0);
      }

      labels.addElement("Gift");
      ids.addElement(new Integer(1));
      labels.addElement("Great game !");
      ids.addElement(new Integer(2));
      labels.addElement("Close");
      ids.addElement(new Integer(3));
      // Ids are not in label order: new version is 5, regulations 4.
      labels.addElement("The new version");
      ids.addElement(new Integer(5));
      labels.addElement("Regulations");
      ids.addElement(new Integer(4));
      this.menuLabels = new String[labels.size()];
      this.menuIds = new int[this.menuLabels.length];

      for(i = 0; i < this.menuLabels.length; ++i) {
         this.menuLabels[i] = (String)labels.elementAt(i);
         this.menuIds[i] = ((Integer)ids.elementAt(i)).intValue();
      }

      // With Services present and preselectedId 5 the position found is 4; without Services an id
      // of 0 is absent, so the first entry is used.
      i = -1;

      for(int j = 0; j < this.menuIds.length; ++j) {
         if(this.menuIds[j] == preselectedId) {
            i = j;
            break;
         }
      }

      if(i == -1 && this.menuIds.length > 0) {
         i = 0;
      }

      return AlertDialog.createWithOptions(this.host, introText, this.menuLabels, i != -1?i:0);
   }

   /**
    * Handles the success flag of a finished action, branching on the flow in step.
    */
   public final void onVisibilityChanged(boolean success) {
      boolean hadDialog = this.currentDialog != null;
      switch(this.step) {
      // Level unlock: isReady after success, or canRetry after failure, decides whether finishStep
      // continues, which also resets step to 0.
      case 3:
      case 4:
         if(success) {
            this.currentDialog = this.state.isReady()?this.finishStep():GameHost.NO_DIALOG;
         } else {
            this.currentDialog = this.state.canRetry()?this.finishStep():GameHost.NO_DIALOG;
         }
         break;
      // New-version order: success shows the install notice when allows(2) permits, failure offers
      // the download page.
      case 5:
      case 6:
         if(success) {
            this.currentDialog = this.state.allows(2)?AlertDialog.createWithTextAt(this.host, 11, "It worked, will soon receive a message ( WAP Push tab ) with a link to the new version . NOTE : Be sure to select the installation that retains data ! Otherwise forfeit your saved game ...", AlertDialog.OK_ONLY):GameHost.NO_DIALOG;
         } else {
            this.currentDialog = this.buildDialog(12);
         }
         break;
      // Gift: the outcome dialog of kind 16 resets step when dismissed.
      case 7:
         this.currentDialog = AlertDialog.createWithTextAt(this.host, 16, success?"We made it! Link to the application will be delivered soon":"Failed to send a gift : (", AlertDialog.OK_ONLY);
         break;
      default:
         this.currentDialog = null;
      }

      if(this.currentDialog == GameHost.NO_DIALOG) {
         this.currentDialog = null;
      } else if(this.currentDialog != null || hadDialog) {
         this.host.showOverlay(this.currentDialog);
      }

   }

   /**
    * Receives downloaded bytes for the rules (steps 1 and 2) or for the update check (steps 5 and
    * 6).
    */
   public final void onData(byte[] data) {
      boolean hadDialog = this.currentDialog != null;
      switch(this.step) {
      // Decoded once into rulesText so fetchRules does not download again; null or empty data
      // gives a kind 3 notice, which onMessage treats like the rules dialog.
      case 1:
      case 2:
         if(data != null && data.length != 0) {
            this.rulesText = GameState.decodeBytes(data);
            this.currentDialog = this.buildDialog(2);
         } else {
            this.currentDialog = AlertDialog.createWithTextAt(this.host, 3, "Failed to fetch from address http://www.game-rules.example/regulamin.txt Regulations", AlertDialog.OK_ONLY);
         }
         break;
      case 5:
      case 6:
         // Null data shows the check-failed dialog 8 and empty data the kind 9 notice, each
         // subject to allows.
         if(data == null) {
            this.currentDialog = this.state.allows(0)?this.buildDialog(8):GameHost.NO_DIALOG;
            break;
         }

         if(data.length == 0) {
            this.currentDialog = this.state.allows(1)?AlertDialog.createWithTextAt(this.host, 9, "Do you have the latest version?", AlertDialog.OK_ONLY):GameHost.NO_DIALOG;
            break;
         }

         // response format: url#name#number
         String response;
         int separator;
         // Splits at the first two '#': "u#n#s" gives url u, name n and number s, and anything
         // after the second '#' stays in the number, so "u#n#s#t" gives "s#t". A missing separator
         // counts as a failed check.
         if((separator = (response = new String(data)).indexOf('#')) < 0) {
            this.currentDialog = this.state.allows(0)?this.buildDialog(8):GameHost.NO_DIALOG;
            break;
         }

         this.newVersionUrl = response.substring(0, separator);
         String rest;
         int restSeparator;
         if((restSeparator = (rest = response.substring(separator + 1)).indexOf('#')) < 0) {
            this.currentDialog = this.state.allows(0)?this.buildDialog(8):GameHost.NO_DIALOG;
            break;
         }

         this.newVersionName = rest.substring(0, restSeparator);
         this.smsNumber = rest.substring(restSeparator + 1, rest.length());
         // Kind 10 in onMessage either sends the order or falls back to the download page.
         this.currentDialog = AlertDialog.createWithTextAt(this.host, 10, (new StringBuffer("The new version is now available!  Press OK to send free SMS and get the new version (SMS number")).append(this.smsNumber).append("About the content").append(this.newVersionName).append("cost 0.00 z\u0142 ) . NOTE : Be sure to select the installation that retains data ! Otherwise forfeit your saved game ...").toString(), AlertDialog.YES_NO);
         break;
      default:
         this.currentDialog = null;
      }

      if(this.currentDialog == GameHost.NO_DIALOG) {
         this.currentDialog = null;
      } else if(this.currentDialog != null || hadDialog) {
         this.host.showOverlay(this.currentDialog);
      }

   }

   /**
    * Returns the cached rules dialog, or starts the download and returns NO_DIALOG; the text then
    * arrives in onData, which needs step 1 or 2 still set.
    */
   private AlertDialog fetchRules() {
      if(this.rulesText == null) {
         this.state.sendRequest("Downloading rules...", "http://www.game-rules.example/regulamin.txt", (byte[])null, "Failed to fetch from address http://www.game-rules.example/regulamin.txt Regulations . Try again .");
         return GameHost.NO_DIALOG;
      } else {
         return this.buildDialog(2);
      }
   }

   /**
    * Ends a level unlock: at start (step 3) it re-runs createStartDialog, which can lead straight
    * to the update check; from the menu it reopens the menu on Services.
    */
   private AlertDialog finishStep() {
      if(this.step == 3) {
         this.step = 0;
         return this.createStartDialog();
      } else {
         this.step = 0;
         return this.buildMenu(0);
      }
   }

   /**
    * Ends an update check: at start (step 5) it re-runs createStartDialog, otherwise it reopens
    * the menu on the new-version entry.
    */
   private AlertDialog finishUpdate() {
      if(this.step == 5) {
         this.step = 0;
         return this.createStartDialog();
      } else {
         this.step = 0;
         return this.buildMenu(5);
      }
   }

   /**
    * currentDialog must be the dialog just answered, since its kind and selected position are both
    * read. Unlike the other callbacks, any result but NO_DIALOG is passed to showOverlay, so a
    * null result clears the overlay.
    */
   public void onMessage(Object message) {
      int level;
      switch(this.currentDialog.kind) {
      // The position is mapped through buttonIds because demo and full builds offer different
      // buttons.
      case 1:
         switch(this.buttonIds[this.currentDialog.getSelected()]) {
         case 0:
         case 3:
            this.step = 0;
            // hasGift decides whether the start checks follow now or nothing is shown.
            this.currentDialog = this.state.hasGift()?this.createStartDialog():GameHost.NO_DIALOG;
            break;
         // Step stays 1 so the downloaded rules return to this acceptance flow.
         case 1:
            this.currentDialog = this.fetchRules();
            break;
         // Declining posts event 10, the same event phase 6 posts for the close item.
         case 2:
            this.step = 0;
            this.currentDialog = null;
            this.state.postEvent(10, (Object)null);
            break;
         default:
            break;
         }
         break;
      // Rules dialog or rules failure: during acceptance go back to the acceptance prompt,
      // otherwise back to the menu on Regulations.
      case 2:
      case 3:
         if(this.step == 1) {
            this.currentDialog = this.buildDialog(1);
         } else {
            this.step = 0;
            this.currentDialog = this.buildMenu(4);
         }
         break;
      case 4:
         // Each entry sets step before the dialog or request whose callbacks read it; Close (id 3)
         // falls to the default and only hides the menu.
         switch(this.menuIds[this.currentDialog.getSelected()]) {
         case 0:
            this.step = 4;
            this.currentDialog = this.buildDialog(6);
            break;
         case 1:
            this.step = 7;
            this.currentDialog = this.buildDialog(14);
            break;
         case 2:
            this.currentDialog = GameHost.NO_DIALOG;
            this.host.showOverlay(null);
            this.goToMenu();
            break;
         case 4:
            this.step = 2;
            this.currentDialog = this.fetchRules();
            break;
         case 5:
            this.step = 6;
            this.currentDialog = this.buildDialog(7);
            break;
         default:
            this.currentDialog = null;
            break;
         }
         break;
      // Close confirmation: "Yes" is at position 1, and phase 6 then acts on the item stored in
      // lastIndex.
      case 5:
         if(this.currentDialog.getSelected() == 1) {
            this.phase = 6;
         }

         this.currentDialog = null;
         break;
      case 6:
         // Position 0 confirms the unlock; the amount comes from the level's levelTimes entry with
         // the shared offset and divisor, and the order text joins the level kind with
         // productSuffix.
         if(this.currentDialog.getSelected() == 0) {
            level = this.state.currentLevel;
            this.state.requestPayment("Saving ...", new StringBuffer().append((GameState.levelTimes[level] - GameState.priceOffset) / GameState.priceDivisor).toString(), new StringBuffer("START ").append(GameState.levelKinds[level]).append(this.state.productSuffix).toString(), "Failed to save , try again?");
            this.currentDialog = GameHost.NO_DIALOG;
         } else {
            this.currentDialog = this.state.canRetry()?this.finishStep():GameHost.NO_DIALOG;
         }
         break;
      // Position 0 starts the request answered in onData; otherwise allows(3) decides whether
      // finishUpdate continues.
      case 7:
         if(this.currentDialog.getSelected() == 0) {
            this.state.sendRequest("Checking if a newer version ...", "http://www.updates.example/catalogue/IsUpdate.aspx?id=APP_ID", (byte[])null, "When checking the mistake occurred . Remember that you have configured the Internet and allowed the connection ! Try again ?");
            this.currentDialog = GameHost.NO_DIALOG;
         } else {
            this.currentDialog = this.state.allows(3)?this.finishUpdate():GameHost.NO_DIALOG;
         }
         break;
      // Notices that close the update flow.
      case 8:
      case 9:
      case 11:
      case 13:
         this.currentDialog = this.finishUpdate();
         break;
      // Position 0 sends the order to smsNumber; otherwise the download page is offered.
      case 10:
         if(this.currentDialog.getSelected() == 0) {
            this.state.requestPayment("Order new version", this.smsNumber, new StringBuffer("J2MEORDER#").append(this.newVersionName).append("#ARKANOID").append(this.state.productSuffix).toString(), "Failed to order a new version, try again?");
            this.currentDialog = GameHost.NO_DIALOG;
         } else {
            this.currentDialog = this.buildDialog(12);
         }
         break;
      // A failed open shows manual instructions of kind 13, which also ends in finishUpdate.
      case 12:
         if(this.currentDialog.getSelected() == 0) {
            if(this.state.openUrl(this.newVersionUrl)) {
               this.currentDialog = null;
            } else {
               this.currentDialog = this.state.allows(0)?AlertDialog.createWithTextAt(this.host, 13, (new StringBuffer("Failed to connect to the WAP page.  To download the latest version manually send an SMS")).append(this.newVersionName).append(" number ").append(this.smsNumber).append(" Cost 0,00z\u0142").toString(), AlertDialog.OK_ONLY):GameHost.NO_DIALOG;
            }
         } else {
            this.currentDialog = this.state.allows(2)?this.finishUpdate():GameHost.NO_DIALOG;
         }
         break;
      // Kind 15 always reopens the input, kind 14 only on position 0; the overlay is hidden first,
      // and the typed value arrives in onCommand.
      case 14:
      case 15:
         if(this.currentDialog.kind == 15 || this.currentDialog.getSelected() == 0) {
            this.host.showOverlay(null);
            this.state.showPhoneInput();
            this.host.phoneInput.setString(this.giftNumber);
            this.currentDialog = GameHost.NO_DIALOG;
            break;
         }

         // Declining the gift ends the flow.
         this.step = 0;
         this.currentDialog = null;
         break;
      case 16:
         this.step = 0;
         this.currentDialog = null;
         break;
      default:
         this.currentDialog = null;
      }

      if(this.currentDialog == GameHost.NO_DIALOG) {
         this.currentDialog = null;
      } else {
         this.host.showOverlay(this.currentDialog);
      }

   }

   /**
    * Reacts only in phase 2 with no dialog shown or pending, and always returns false. Key codes
    * -1 and -2 move the selection unless eventType is 1, and -5 with eventType 0 fires the
    * highlighted item.
    */
   public boolean canHandle(int eventType, int keyCode) {
      if(this.phase == 2 && this.currentDialog == null && this.pendingDialog == null) {
         if((keyCode != -2 && keyCode != -1) || eventType == 1) {
            // Fire stores lastIndex, then action 0 starts leaving via phase 6, 1 opens the menu on
            // Services or Gift, 2 starts the gift flow, 3 calls goToMenu and 4 asks to close.
            if(keyCode == -5 && eventType == 0 && this.selectedIndex != -1) {
               this.lastIndex = this.selectedIndex;
               switch(this.itemActions[this.selectedIndex]) {
               case 0:
                  this.phase = 6;
                  break;
               case 1:
                  this.host.showOverlay(this.currentDialog = this.buildMenu(this.state.hasServices()?0:1));
                  break;
               case 2:
                  this.step = 7;
                  this.host.showOverlay(this.currentDialog = this.buildDialog(14));
                  break;
               case 3:
                  this.goToMenu();
                  break;
               case 4:
                  this.host.showOverlay(this.currentDialog = AlertDialog.createWithTextAt(this.host, 5, "Close the application?", new String[]{"No!", "Yes"}));
                  break;
               default:
                  break;
               }
            }
         } else if(this.selectedIndex == -1) {
            // With nothing highlighted, -2 selects the first item and -1 the last.
            this.selectedIndex = keyCode == -2?0:this.itemActions.length - 1;
         } else {
            // Wraps around: with 4 items, -2 from 3 gives (4+3+1)%4 = 0 and -1 from 0 gives
            // (4+0-1)%4 = 3; paintContent commits it later.
            this.nextIndex = (this.itemActions.length + this.selectedIndex + (keyCode == -2?1:-1)) % this.itemActions.length;
         }
      }

      return false;
   }

   /**
    * Advances the phase machine once per call and always returns false. Cases fall through so a
    * phase that sets deadline checks it in the same call, so phase 0 reaches 2 and a pending
    * selection is committed within one call.
    */
   public boolean paintContent() {
      int nextPhase = -1;
      switch(this.phase) {
      case 0:
         this.deadline = this.localTime;
         nextPhase = 1;
      case 1:
         if(this.localTime >= this.deadline) {
            nextPhase = 2;
         }
         break;
      case 2:
         // The pending dialog waits until the screen is active and is then also stored in
         // currentDialog for onMessage to read.
         if(this.active && this.pendingDialog != null) {
            this.host.queueOverlay(this.currentDialog = this.pendingDialog);
            this.pendingDialog = null;
         }

         if(this.nextIndex == -1) {
            break;
         }

         this.deadline = this.localTime;
         nextPhase = 3;
      case 3:
         if(this.localTime >= this.deadline) {
            this.selectedIndex = this.nextIndex;
            this.nextIndex = -1;
            nextPhase = 2;
         }
         break;
      // Mirrors phases 0 and 1 but leads to phase 6.
      case 4:
         this.deadline = this.localTime;
         nextPhase = 5;
      case 5:
         if(this.localTime >= this.deadline) {
            nextPhase = 6;
         }
         break;
      // Runs once: action 0 posts the token that activate answers with onFinished, action 4 posts
      // event 10, and other actions post nothing.
      case 6:
         switch(this.itemActions[this.lastIndex]) {
         case 0:
            this.state.postEvent(17, startToken);
            break;
         case 4:
            this.state.postEvent(10, null);
         }

         nextPhase = 7;
      }

      if(nextPhase != -1) {
         this.phase = nextPhase;
      }

      return false;
   }
}
