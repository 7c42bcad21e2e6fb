package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The framework under every screen: the MIDlet life cycle, the game loop and its events, the
 * screens, the record stores, payments and downloads, and the start checks.
 */
public abstract class GameState extends MIDlet implements Runnable {

    /** Event codes for postEvent: exit, activate(arg) and onMessage(arg) on the current screen. */
    public static final int EXIT = 10, ACTIVATE = 17, MESSAGE = 18;
    /** Internal event codes: a key, a payment result, a download result, a TextBox command. */
    static final int KEY = 30, PAID = 31, DATA = 32, COMMAND = 33;

    private static final String SETTINGS = "SETTINGS";
    /** A paid service and the version check both run for 30 days. */
    private static final long PERIOD = 30L * 24 * 60 * 60 * 1000;

    public static final Random random = new Random();
    /** The encoded numbers stay as the code writes them: (n - priceOffset) / priceDivisor. */
    public static int priceOffset = 0, priceDivisor = 1;

    /** The paid services offered from the Info menu, one entry per service. */
    public static final String[] levelKinds = {"VIP"};
    public static final String[] levelNames = {"All paid options of the game for 30 days"};
    public static final String[] levelPrices = {"4,92 z\u0142"};
    public static final int[] levelTimes = {729568277};

    public GameHost display;
    public int state;
    public boolean verifyStore = true;
    public Image splashImage;
    public int loadStep;
    public BitmapFont font, smallFont, textFont, titleFont;
    public boolean initialized, licensed, demo;
    public long expiry;
    public int currentLevel;
    public String productSuffix;
    public int[] easeInSetting, easeOutSetting;

    /** End of the paid service period, 0 when none was paid. */
    private long paidUntil;
    Displayable screen;
    private Thread thread;
    private volatile boolean running;
    private final Vector events = new Vector();
    /** The progress or retry dialog of a running request, and that request. */
    private AlertDialog ownDialog;
    private Object[] request;

    protected abstract void init();

    protected void startApp() {
        if (display == null) {
            display = new GameHost(this);
            // The font and titleFont fields share one object, as do smallFont and textFont.
            font = titleFont = new BitmapFont(loadImage("font"), 1, 1);
            smallFont = textFont = new BitmapFont(loadImage("fontSmall"), 1, 1);
            demo = "true".equals(getAppProperty("Demo"));
            String suffix = getAppProperty("Product-Suffix");
            productSuffix = suffix == null ? "" : suffix;
            try {
                readRecords(SETTINGS);
            } catch (RecordStoreException e) {
                // first start: the version check is due one period from now
                expiry = now() + PERIOD;
                saveSettings();
            }
            easeInSetting = new int[33];
            easeOutSetting = new int[33];
            for (int i = 0; i <= 32; i++) {
                // Both curves run from 0 to 1024 over 33 steps. At step 16, ease-in gives 256 and
                // ease-out gives 768.
                easeInSetting[i] = 1024 * i * i / (32 * 32);
                easeOutSetting[i] = 1024 - 1024 * (32 - i) * (32 - i) / (32 * 32);
            }
            applySettings();
        }
        Display.getDisplay(this).setCurrent(display);
        // pauseApp clears thread through onStop, so a later startApp starts a new loop.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
        if (thread != null) {
            onStop(thread);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (thread != null) {
            onStop(thread);
        }
    }

    /** The game loop: events first, then one frame, about 40 frames a second. */
    public final void run() {
        if (screen == null) {
            // init only runs while there is no screen, so resuming after a pause keeps the current
            // screen.
            init();
        }
        while (running) {
            long start = now();
            dispatchEvents();
            // An EXIT handled during dispatch has cleared running, so no frame is drawn after it.
            if (running) {
                display.frame(now());
            }
            try {
                // Frames get a 25 ms budget. A frame that took 18 ms sleeps 7 ms, and an overrun
                // still sleeps 5 ms.
                Thread.sleep(Math.max(5, 25 - (now() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public final void postEvent(int code, Object arg) {
        // Vector is synchronized, so key, command and network threads can post while the loop
        // drains the queue.
        events.addElement(new Object[] {new Integer(code), arg});
    }

    /** Hands the queued events on, with those they post. */
    final void dispatchEvents() {
        // isEmpty is checked again on each pass, so events posted during dispatch are handled in
        // the same pass.
        while (!events.isEmpty()) {
            Object[] e = (Object[]) events.elementAt(0);
            events.removeElementAt(0);
            dispatch(((Integer) e[0]).intValue(), e[1]);
        }
    }

    private void dispatch(int code, Object arg) {
        switch (code) {
            case EXIT:
                // Runs on the loop thread, so onStop does not join itself.
                if (onStop(Thread.currentThread())) {
                    notifyDestroyed();
                }
                break;
            case ACTIVATE:
                screen.activate(arg);
                break;
            case MESSAGE:
                // A message while this class's own dialog is up goes to the request logic, not to
                // the screen.
                if (ownDialog != null && display.overlay == ownDialog) {
                    answerOwnDialog();
                } else {
                    screen.onMessage(arg);
                }
                break;
            case KEY: {
                int[] key = (int[]) arg;
                // While any dialog is shown, it takes every key.
                if (display.overlay != null) {
                    display.overlay.canHandle(key[0], key[1]);
                } else {
                    screen.canHandle(key[0], key[1]);
                }
                break;
            }
            case PAID:
            case DATA:
                requestDone(code, arg);
                break;
            case COMMAND:
                screen.onCommand((Command) arg);
                break;
            default:
                break;
        }
    }

    /** Stops the game loop; true when the program may end. */
    protected boolean onStop(Thread t) {
        running = false;
        // Joining the current thread would wait forever. pauseApp and destroyApp wait here until
        // the loop has ended.
        if (t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // The loop may still be running, so the program must not end yet.
                return false;
            }
        }
        thread = null;
        // Settings are written on every pause or exit.
        saveSettings();
        return true;
    }

    //# Screens

    protected int mapScreenId(int id) {
        return id;
    }

    /**
     * Subclasses extend this. setState needs a non-null result for every id it is given.
     */
    protected Object[] createScreen(int id) {
        if (id == 4) {
            return new Object[] {new GiftScreen(display), new Integer(id)};
        }
        return null;
    }

    /** Leaves the current screen and opens screen id with the host's slide. */
    public final void setState(int id) {
        id = mapScreenId(id);
        if (screen != null) {
            screen.reset();
        }
        Object[] made = createScreen(id);
        Displayable next = (Displayable) made[0];
        state = ((Integer) made[1]).intValue();
        // The transition data: the host's screenMode, the start time in the screen's own clock,
        // and a flag that starts false.
        next.effectData = new Object[] {new Integer(display.screenMode), new Long(next.toLocalTime(now())),
                new Boolean(false)};
        display.effectsRunning = true;
        screen = next;
        // right after the event that switched, ahead of the queue: a dialog the old screen still
        // dismisses is not the new one's, and the keys that follow reach an active screen
        events.insertElementAt(new Object[] {new Integer(ACTIVATE), Displayable.WAKE_TOKEN}, 0);
    }

    protected final void showSplash() {
        Graphics g = display.screenBuffer.getGraphics();
        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        display.repaint();
        display.serviceRepaints();
    }

    public final void showError(Exception e) {
        // With request cleared, the next message closes this dialog in answerOwnDialog.
        ownDialog = AlertDialog.createWithTextAt(display, 0, "Error: " + e.getMessage(), AlertDialog.OK_ONLY);
        request = null;
        display.showOverlay(ownDialog);
    }

    /** Where settings reach the game: the slide and blink curves. */
    protected void applySettings() {
        display.easeCurve = easeOutSetting;
        AlertDialog.blinkTable = easeInSetting;
    }

    //# Records: one record per store, the layout version first

    protected void writeState(String name, int version, ByteArrayOutputStream out) {
        // Layout 1 is the licensed byte, then expiry and paidUntil as 8 bytes each: 17 bytes after
        // the version byte.
        if (name.equals(SETTINGS) && version == 1) {
            out.write(licensed ? 1 : 0);
            writeNumber(out, expiry, 8);
            writeNumber(out, paidUntil, 8);
        }
    }

    protected void readState(String name, int version, ByteArrayInputStream in) {
        if (name.equals(SETTINGS) && version == 1) {
            // Fields must be read in the order writeState writes them.
            licensed = in.read() == 1;
            expiry = readNumber(in, 8);
            paidUntil = readNumber(in, 8);
        }
    }

    /** Reads the store into the fields. */
    public final void readRecords(String name) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            // No record, an empty record or a layout other than 1 counts the same as a missing
            // store.
            if (data == null || data.length == 0 || data[0] != 1) {
                throw new RecordStoreException("unreadable store " + name);
            }
            // Skips the version byte.
            ByteArrayInputStream in = new ByteArrayInputStream(data, 1, data.length - 1);
            try {
                readState(name, data[0], in);
            } catch (RuntimeException e) {
                throw new RecordStoreException("unreadable store " + name);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Writes the fields into the store. */
    public final void writeRecords(String name) throws RecordStoreException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        writeState(name, 1, out);
        byte[] data = out.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            // Each store holds a single record, id 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Resets the store. */
    public void resetRecords(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // there was none
        }
    }

    /** Creates the store with these records. */
    public final void initRecords(String name, byte[][] records) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < records.length; i++) {
                // A null entry is added as an empty record.
                rs.addRecord(records[i], 0, records[i] == null ? 0 : records[i].length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            showError(e);
        }
    }

    public boolean restoreGame() {
        try {
            readRecords(SETTINGS);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    private void saveSettings() {
        try {
            writeRecords(SETTINGS);
        } catch (RecordStoreException e) {
            showError(e);
        }
    }

    /** Little-endian, as the level file. */
    public static void writeNumber(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Lowest byte first: writeNumber(out, 0x0102, 2) writes 0x02 and then 0x01.
            out.write((int) (value >> (i << 3)) & 255);
        }
    }

    public static long readNumber(ByteArrayInputStream in, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IllegalStateException("record too short");
            }
            value |= (long) b << (i << 3);
        }
        // a 4-byte value is an int
        return bytes == 4 ? (int) value : value;
    }

    public static void writeFloat(ByteArrayOutputStream out, float value) {
        writeNumber(out, Float.floatToIntBits(value), 4);
    }

    public static float readFloat(ByteArrayInputStream in) {
        return Float.intBitsToFloat((int) readNumber(in, 4));
    }

    //# Payments, downloads and the phone-number input

    /** Sends text as an SMS to number while title shows; the screen hears onVisibilityChanged. */
    public final void requestPayment(String title, String number, String text, String failText) {
        // A null in the last slot marks an SMS; Boolean.TRUE marks an HTTP request.
        startRequest(new Object[] {title, number, text, failText, null});
    }

    /** Sends an HTTP request (POST when postData is given); the screen hears onData. */
    public final void sendRequest(String title, String url, byte[] postData, String failText) {
        startRequest(new Object[] {title, url, postData, failText, Boolean.TRUE});
    }

    private void startRequest(final Object[] r) {
        request = r;
        ownDialog = AlertDialog.createWithTitle(display, (String) r[0]);
        display.showOverlay(ownDialog);
        // The blocking I/O runs on its own thread. Its result returns as an event, so screen
        // callbacks run on the loop thread.
        new Thread() {
            public void run() {
                if (r[4] == null) {
                    postEvent(PAID, new Boolean(sendSms((String) r[1], (String) r[2])));
                } else {
                    postEvent(DATA, download((String) r[1], (byte[]) r[2]));
                }
            }
        }.start();
    }

    private static boolean sendSms(String number, String text) {
        try {
            MessageConnection c = (MessageConnection) Connector.open("sms://" + number);
            try {
                TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
                m.setPayloadText(text);
                c.send(m);
            } finally {
                c.close();
            }
            return true;
        } catch (IOException e) {
            // Any failure reports false, which leads to the retry dialog.
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] download(String url, byte[] postData) {
        try {
            HttpConnection c = (HttpConnection) Connector.open(url);
            try {
                if (postData != null) {
                    c.setRequestMethod(HttpConnection.POST);
                    OutputStream out = c.openOutputStream();
                    out.write(postData);
                    out.close();
                }
                // Any status but 200 counts as a failure, and the body is not read.
                if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = c.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    body.write(b);
                }
                in.close();
                return body.toByteArray();
            } finally {
                c.close();
            }
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void requestDone(int code, Object result) {
        // A result that arrives after the request was dropped is ignored.
        if (request == null) {
            return;
        }
        // SMS success is true. A download succeeds on any non-null body, including an empty one.
        if (code == PAID ? ((Boolean) result).booleanValue() : result != null) {
            finishRequest(result);
        } else {
            ownDialog = AlertDialog.createWithTextAt(display, 0, (String) request[3], AlertDialog.YES_NO);
            display.showOverlay(ownDialog);
        }
    }

    /** Yes on the retry dialog sends again; No gives up. */
    private void answerOwnDialog() {
        if (request == null) {
            // the error dialog
            ownDialog = null;
            display.showOverlay(null);
        } else if (ownDialog.getSelected() == 0) {
            startRequest(request);
        } else {
            // No gives the screen the same value as a failure: false for an SMS, null for a
            // download.
            finishRequest(request[4] == null ? (Object) new Boolean(false) : null);
        }
    }

    private void finishRequest(Object result) {
        // The request kind is taken before request is cleared.
        boolean sms = request[4] == null;
        request = null;
        ownDialog = null;
        display.showOverlay(null);
        // Returns to the game canvas even when the number input was never shown.
        display.closePhoneInput();
        if (sms) {
            screen.onVisibilityChanged(((Boolean) result).booleanValue());
        } else {
            screen.onData((byte[]) result);
        }
    }

    public final boolean openUrl(String url) {
        try {
            platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    /** Opens the phone-number input; its commands reach the screen's onCommand. */
    public final void showPhoneInput() {
        Display.getDisplay(this).setCurrent(display.phoneInput);
    }

    //# Rules, services and the version check

    /** Records that the rules were accepted; the start checks follow. */
    public final boolean hasGift() {
        licensed = true;
        saveSettings();
        return true;
    }

    public final boolean hasServices() {
        return levelKinds.length > 0;
    }

    /** True when a paid service period has ended. */
    public final boolean isExpired() {
        // 0 means nothing was paid, which never counts as expired.
        return paidUntil != 0 && paidUntil <= now();
    }

    /** After a paid service SMS: records the paid period. */
    public final boolean isReady() {
        // Every paid SMS starts a new 30-day period from now; it does not extend the old one.
        paidUntil = now() + PERIOD;
        saveSettings();
        return !isExpired();
    }

    /** After a refused service SMS or Cancel: the screen goes on; the start offers it again while expired. */
    public final boolean canRetry() {
        return true;
    }

    /** Records a finished version check (0 failed, 1 latest, 2 new version, 3 postponed). */
    public final boolean allows(int outcome) {
        // A failed check comes due again after PERIOD / 30, one day (86,400,000 ms); any other
        // outcome after 30 days.
        expiry = now() + (outcome == 0 ? PERIOD / 30 : PERIOD);
        saveSettings();
        return true;
    }

    public static String formatLevel(String name, String price) {
        return "Order: " + name + ".\n\nPrice: " + price + " ?";
    }

    //# Helpers

    public static int randomInt(int n) {
        // n <= 0 gives 0 rather than the exception Random.nextInt throws.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** The PNG resource /name.png. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            throw new IllegalArgumentException("missing image " + name);
        }
    }

    /** Nine equal parts, 0..8 in row order. */
    public static Image[] sliceFrame(Image img) {
        // Integer division: a 100×100 image gives 33×33 parts, and the last column and row are
        // dropped.
        int w = img.getWidth() / 3, h = img.getHeight() / 3;
        Image[] parts = new Image[9];
        for (int i = 0; i < 9; i++) {
            parts[i] = Image.createImage(img, i % 3 * w, i / 3 * h, w, h, Sprite.TRANS_NONE);
        }
        return parts;
    }

    /** Scroll-bar colours: rows of width pixels for the track, the thumb and its ends. */
    public static int[][] buildGradient(int width, int track, int thumb, int ends) {
        int[][] rows = new int[3][width];
        for (int i = 0; i < width; i++) {
            rows[0][i] = track;
            rows[1][i] = thumb;
            rows[2][i] = ends;
        }
        return rows;
    }

    /**
     * Scroll bar for content of total px seen through visible px, scrolled by position; the thumb
     * is at least minThumb high and its ends are edge rows high.
     */
    public static void drawScrollBar(Graphics g, int total, int visible, int position, int x, int y, int minThumb,
            int width, int[][] colours, int edge) {
        // Thumb height is visible² / total, clamped to [minThumb, visible]. For visible 200 and
        // total 800, it is 50.
        int thumb = Math.min(visible, Math.max(minThumb, visible * visible / Math.max(1, total)));
        // With a 50-px thumb in 200 px and total 800, position 300 of 600 puts the thumb at 75.
        // Content that fits gives 0.
        int thumbY = total > visible ? (visible - thumb) * position / (total - visible) : 0;
        int[] bar = new int[width * visible];
        for (int i = 0; i < visible; i++) {
            int[] row = colours[0];
            if (i >= thumbY && i < thumbY + thumb) {
                // The first and last edge rows of the thumb use the ends colour.
                row = i < thumbY + edge || i >= thumbY + thumb - edge ? colours[2] : colours[1];
            }
            // Every colour row must be at least width entries long.
            System.arraycopy(row, 0, bar, i * width, width);
        }
        PixelDraw.drawPixels(g, bar, 0, width, x, y, width, visible, true);
    }

    /** Text colours on light backgrounds, for recolor. */
    public static int[] loadPalette() {
        return new int[] {0x000000, 0x303030, 0x606060};
    }

    /** A copy of img with dark, middle and light pixels in c0, c1 and c2; alpha is kept. */
    public static Image recolor(Image img, int c0, int c1, int c2) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            // Channel average: below 85 is dark, below 170 is middle, anything higher is light.
            int light = ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) / 3;
            // Alpha comes from the source pixel, and the top byte of each colour is dropped.
            px[i] = p & 0xFF000000 | (light < 85 ? c0 : light < 170 ? c1 : c2) & 0xFFFFFF;
        }
        return Image.createRGBImage(px, w, h, true);
    }

    /** 9 digits, or +48 and 9 digits. */
    public static boolean isValidNumber(String s) {
        // "+48" and nine digits make 12 characters, the limit of phoneInput.
        int start = s.startsWith("+48") ? 3 : 0;
        if (s.length() - start != 9) {
            return false;
        }
        for (int i = start; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** The UTF-8 text of a download. */
    public static String decodeBytes(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return new String(data);
        }
    }
}
