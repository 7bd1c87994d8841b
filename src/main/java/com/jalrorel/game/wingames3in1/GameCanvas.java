package com.jalrorel.game.wingames3in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

final class GameCanvas
    extends TouchRegionHandler
    implements Runnable
{
    private static boolean freeCellSaved;
    private static boolean spiderSaved;
    private static boolean painting;
    private static Thread thread;
    private static boolean running;
    private static GameCanvas instance;
    private static int savedState;
    private static Bitmap2 cursorImage;
    private static int cursorWidth;
    private static int cursorHeight;
    private static String[] languages;
    static GameMode soundPlayer;
    static boolean hasMoreGames;
    private static int scale;
    public static Bitmap2 splashImage;
    public static Bitmap2 backBuffer;
    public static TextFormat font;
    public static int cursorX;
    public static int cursorY;
    static int[] settings = {1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static String SETTINGS_FILENAME = "stats";
    public static int[] bounds = new int[4];
    private static int[] frameOrder = {0, 0, 1, 1, 2, 2, 1, 1};
    private static int frameIndex = 0;
    private static boolean languagesLoaded = false;
    private static boolean isFirstRun = false;
    private static Hashtable strings = new Hashtable();
    private static byte[] app_ident;
    private Bitmap2 widthNoticeImage;
    private Bitmap2 downImage;
    private Bitmap2 downTile;
    private int downHalfWidth;
    private int downTileStep;
    private int downTileHeight;
    private int pendingMenu;
    private int splashColor;
    private boolean splashCentered;
    private long frameDelay;
    private String title;
    private Vector items;
    private String[] softKeyLabels;
    private int stateBeforeMenu;
    private int scrollTop;
    private int visibleRows;
    private int itemCount;
    private int listTop;
    private boolean scrollable;
    private int[] buttonWidths;
    private int[] buttonOffsets;
    private int buttonHeight;
    private String[] adParts;
    public boolean touchMode;
    private boolean cancelled = false;
    private int expectedWidth = -1;
    private int touchOffset = 0;
    private Bitmap2 menuImage = null;

    static {
        // Only the vendor key bytes are kept; the other arrays are never used.
        byte[] heapSizeKey = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
        app_ident = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
        byte[] microEditionVersionKey = {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110};
        byte[] microEditionSdkKey = {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
        byte[] platformKey = {109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109};
        byte[] midletVersionKey = {77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
        byte[] cldcKey = {77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
        byte[] jarSizeKey = {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
        byte[] jarUrlKey = {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
        byte[] midpKey = {77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
        byte[] manifestPath = {47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
        byte[] fileScheme = {102, 105, 108, 101, 58, 47, 47};
        byte[] httpScheme = {104, 116, 116, 112, 58, 47, 47};
        byte[] httpsScheme = {104, 116, 116, 112, 115, 58, 47, 47};
    }

    public GameCanvas() {
        Card.canvas = this;
        instance = this;
    }

    /**
     * Returns defaultValue when the key is absent or its value is not a decimal integer.
     */
    private static int getIntSetting(String name, int defaultValue) {
        if (strings.get(name) != null) {
            try {
                defaultValue = Integer.parseInt((String) strings.get(name));
            } catch (Exception _ex) {
            }
        }
        return defaultValue;
    }

    public static Bitmap2 loadImage(final String imageName) {
        Bitmap2 bitmap2 = null;
        try {
            bitmap2 = Bitmap2.createImage("/" + imageName + ".png");
        } catch (Exception _ex) {
        }
        return bitmap2;
    }

    /**
     * Resets and rebuilds the list screen. mode selects inputMode: 0 lets the cursor move through
     * rows, 1 scrolls text only. onCommand later dispatches on menuId.
     * A non-null menu array takes precedence over items.
     */
    private void openMenu(final int mode, final int menuId, final String title, final Vector items, final String[] menu, final String[] softKeyLabels) {
        clearRegions();
        this.title = null;
        if (this.items != null) {
            this.items.removeAllElements();
        }
        this.items = null;
        this.softKeyLabels = null;
        System.gc();
        this.inputMode = mode;
        this.menuId = menuId;
        this.title = title;
        if (menu != null) {
            this.items = new Vector();
            for (int k = 0; k < menu.length; k++) {
                this.items.addElement(menu[k]);
            }
        } else {
            this.items = items;
        }
        this.softKeyLabels = softKeyLabels;
        // Remembers the state active before the first menu opens, so a menu chain does not
        // overwrite it with 3.
        if (gameState != 3) {
            stateBeforeMenu = gameState;
        }
        scrollTop = 0;
        itemCount = this.items.size();
        // In cursor mode each row is taller by touchOffset, and every cursor calculation elsewhere
        // must use the same sum.
        int lineHeight = font.getHeight();
        if (this.inputMode == 0) {
            lineHeight += touchOffset;
        }
        // One line height is reserved. With lineHeight 20 and bounds[3] 200 this gives height 180
        // and nine visible rows.
        int height = bounds[3] - lineHeight;
        visibleRows = height / lineHeight;
        listTop = bounds[1] + lineHeight / 2;
        scrollable = itemCount > visibleRows;
        // When fewer items than rows exist, the list is centred vertically. Four items at height
        // 20 in 180 start (180 - 80) / 2 = 50 pixels below bounds[1].
        if (itemCount < visibleRows) {
            visibleRows = itemCount;
            listTop = bounds[1] + (height - visibleRows * lineHeight) / 2;
        }
        gameState = 3;
        needsRedraw = true;
        selectedIndex = 0;
        // The cursor starts on the first row, half a font line down.
        setCursor(screenWidth >> 1, listTop + (font.getHeight() >> 1));
    }

    private void showMenu(final int menuId, final String title, final String[] items, final String[] softKeyLabels) {
        openMenu(0, menuId, title, null, items, softKeyLabels);
    }

    private static void sleep(final long interval) {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException _ex) {
        }
    }

    /**
     * Blocks the calling thread for interval milliseconds while the splash shows. Nothing happens
     * when the image fails to load.
     */
    private void showSplash(final String imageName, final int interval, final int fillColor, final boolean centered) {
        gameState = 1;
        if ((splashImage = loadImage(imageName)) != null) {
            splashColor = fillColor;
            splashCentered = centered;
            // refresh must run before the sleep so the image is painted while the thread waits.
            refresh();
            sleep(interval);
            splashImage = null;
            System.gc();
        }
    }

    /**
     * Splits on every delimiter and keeps empty fields, so "a,,b" gives three entries, the middle
     * one "". Text without the delimiter gives a one-element array holding the whole text.
     */
    private static String[] split(final String text, final char delimiter) {
        int delimiters = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == delimiter) {
                delimiters++;
            }
        }
        final String[] result = new String[delimiters];
        String sub = text;
        // Fills the array from the end, cutting at the last delimiter each time until only the
        // first field remains.
        while (--delimiters > 0) {
            result[delimiters] = sub.substring(sub.lastIndexOf(delimiter) + 1);
            sub = sub.substring(0, sub.lastIndexOf(delimiter));
        }
        result[0] = sub;
        return result;
    }

    // The text is a hex-encoded, XOR-masked UTF string of '|'-separated fields.
    private static String[] parseAdInfo(final String format, final int key, final boolean detailed) {
        String[] result = null;
        final int length = format.length() >> 1;
        // Two extra leading bytes hold the payload length big-endian, which is the header
        // DataInputStream.readUTF expects. A 300-character hex string gives 150 payload bytes,
        // stored as 0x00 and 0x96.
        final byte[] buffer = new byte[length + 2];
        buffer[0] = (byte) (length >> 8 & 0xFF);
        buffer[1] = (byte) length;
        int j = 2;
        int k = 0;
        while (k < format.length()) {
            // Expects an even-length string. A trailing odd character makes charAt(k + 1) throw.
            buffer[j] = (byte) ((hexValue(format.charAt(k)) << 4 & 0xF0 | hexValue(format.charAt(k + 1)) & 0xF) ^ 0x53);
            k += 2;
            j++;
        }
        final ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        final DataInputStream in = new DataInputStream(bais);
        String text;
        try {
            text = in.readUTF();
        } catch (Exception _ex) {
            return null;
        } finally {
            try {
                in.close();
                bais.close();
            } catch (Exception _ex) {
            }
        }
        final String[] data = split(text, '|');
        // Records with eight or fewer fields return null. result[2] and result[3] stay null unless
        // the detailed or SMSC branch fills them.
        if (data.length > 7) {
            result = new String[6];
            result[0] = data[0];
            result[1] = data[1];
            if (detailed) {
                result[4] = data[5];
                result[5] = data[6];
            } else {
                result[4] = data[7];
            }
            // A ten-field record carries per-operator alternatives. data[3], data[4], data[8] and
            // data[9] are parallel ';' lists indexed by the same position. The first prefix that
            // matches the device's SMSC number decides partner, number and cost.
            if (data.length == 10) {
                String smscNumber = System.getProperty("wireless.messaging.sms.smsc");
                if (smscNumber != null) {
                    // A leading '+' is dropped so the prefixes can be written without it.
                    if (smscNumber.startsWith("+")) {
                        smscNumber = smscNumber.substring(1);
                    }
                    final String[] partners = split(data[3], ';');
                    final String[] numbers = split(data[4], ';');
                    final String[] prefixes = split(data[8], ';');
                    final String[] costs = split(data[9], ';');
                    for (int i = 0; i < prefixes.length; i++) {
                        if (smscNumber.startsWith(prefixes[i])) {
                            result[1] = result[1] + partners[i] + " (" + costs[i] + ").";
                            if (detailed) {
                                result[1] = result[1] + "$" + data[2];
                            }
                            result[2] = partners[i];
                            result[3] = numbers[i];
                            return result;
                        }
                    }
                    return null;
                }
                result = null;
            } else if (detailed) {
                result[1] = result[1] + "$" + data[2];
                result[2] = data[3];
                result[3] = data[4];
            }
        }
        return result;
    }

    /**
     * Falls back to the key itself. Callers can therefore detect a missing string by comparing the
     * result to the key, as is done for MENU_MOREGAMES.
     */
    public static final String localize(final String name) {
        final String result = (String) strings.get(name);
        return result == null ? name : result;
    }

    /**
     * Every increment is written to the record store immediately.
     */
    public static void incrementSetting(final int index) {
        settings[index]++;
        saveSettings();
    }

    static void setCursor(final int x, final int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Clips to one cursor cell and offsets the strip image so only the frame picked by frameOrder
     * shows. The cursor image is three frames wide. The clip is reset to the full screen
     * afterwards for later drawing.
     */
    static void paintCursor(final Graphics graphics) {
        graphics.setClip(cursorX, cursorY, cursorWidth, cursorHeight);
        graphics.drawImage(cursorImage, cursorX - cursorWidth * frameOrder[frameIndex], cursorY, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (++frameIndex == frameOrder.length) {
            frameIndex = 0;
        }
    }

    // Lines are "KEY: value"; keys ending in a language code are kept only for the chosen language.
    private static void loadStrings(final String name) {
        try {
            String languageList = null;
            InputStream is = GameMidlet.getResourceAsStream(name);
            DataInputStream in = new DataInputStream(is);
            String languageCode = null;
            try {
                while (true) {
                    String line = in.readUTF();
                    if (line == null) {
                        break;
                    }
                    int colon = line.indexOf(':');
                    int lineLength = line.length();
                    if (colon > -1) {
                        String key = line.substring(0, colon);
                        // Only the first LANGUAGES record is honoured. The flag stays set until a
                        // language change clears it and reloads.
                        if (!languagesLoaded && "LANGUAGES".equals(key)) {
                            languagesLoaded = true;
                            languageList = line.substring(colon + 2, lineLength);
                            languages = split(languageList, ',');
                            // -1 in settings[1] marks that no language was ever chosen. The first
                            // language becomes the default, and isFirstRun later routes start-up
                            // through the language menu.
                            if (settings[1] == -1) {
                                isFirstRun = true;
                                settings[1] = 0;
                            }
                            languageCode = languages[settings[1]];
                        } else {
                            if (languagesLoaded) {
                                // The last two characters of the key are taken as a language code.
                                // A key shorter than two characters throws here, which ends
                                // loading of the rest of the file.
                                String languageSuffix = key.substring(key.length() - 2);
                                // Keys whose suffix appears in the language list are
                                // language-specific. LNG_ and LNG_N_ keys are kept for every
                                // language so the language menu can name them all. Other keys are
                                // kept only for the chosen language, stored without the "_xx"
                                // suffix, so for example "TITLE_EN" becomes "TITLE".
                                if (languageList.indexOf(languageSuffix) > -1) {
                                    if (key.indexOf("LNG_N_") > -1 || key.indexOf("LNG_") > -1) {
                                        strings.put(key, line.substring(colon + 2, lineLength));
                                    } else if (languageSuffix.equals(languageCode)) {
                                        strings.put(key.substring(0, key.length() - 3), line.substring(colon + 2, lineLength));
                                    }
                                } else {
                                    strings.put(key, line.substring(colon + 2, lineLength));
                                }
                            } else {
                                strings.put(key, line.substring(colon + 2, lineLength));
                            }
                        }
                    }
                }
            } catch (Exception _ex) {
            }
            try {
                in.close();
            } catch (IOException _ex) {
            }
            System.gc();
        } catch (Exception _ex3) {
        }
    }

    /**
     * Dispatches a menu result by menuId. -1 is confirm, -2 is back, -3 means no command this
     * frame, which is ignored. selectedIndex is the selected row.
     */
    private void onCommand(int command) {
        if (command != -3) {
            switch (menuId) {
                case 0: {
                    // The sound question at start-up: "yes" sets GameMode.soundOn, which soundLabel
                    // reports as sound on.
                    GameMode.soundOn = command == -1;
                    showGameMenu();
                    return;
                }
                case 1: {
                    if (command == -1) {
                        showScreen(selectedIndex);
                    } else if (command == -2) {
                        showItems(2, null, font.wrapText(localize("ENDQ"), screenWidth - 10), new String[]{localize("YES"), localize("NO")});
                    }
                    return;
                }
                case 2: {
                    if (command == -1) {
                        if (overlay != null) {
                            overlay.release();
                            overlay = null;
                        }
                        GameMidlet.exit();
                    } else if (command == -2) {
                        if (overlay != null) {
                            showExitMenu();
                        } else {
                            showGameMenu();
                        }
                    }
                    return;
                }
                case 3: {
                    if (command == -1) {
                        switch (selectedIndex) {
                            case 0: {
                                toggleSound(3);
                                return;
                            }
                            case 1: {
                                // The setting and the card flag are kept equal, so a stored 1
                                // restores animation on the next start.
                                Card.animationEnabled = !Card.animationEnabled;
                                settings[0] = Card.animationEnabled ? 1 : 0;
                                saveSettings();
                                // showScreen resets the selection, so the row and cursor are
                                // restored to keep focus on the toggled item.
                                final int previousIndex = selectedIndex;
                                showScreen(3);
                                selectedIndex = previousIndex;
                                final int lineHeight = font.getHeight() + touchOffset;
                                setCursor(screenWidth >> 1, (lineHeight >> 1) + (listTop + selectedIndex * lineHeight));
                                return;
                            }
                            case 2: {
                                if (overlay != null) {
                                    // An ad text is shown only while a game overlay exists.
                                    // Otherwise About shows the normal text with GameMidlet.version
                                    // substituted.
                                    adParts = parseAdInfo(localize("GAME__4"), 83, true);
                                    if (adParts != null) {
                                        showItems(9, adParts[0], font.wrapText(adParts[1], screenWidth - 10), new String[]{adParts[4], adParts[5]});
                                        refresh();
                                        sleep(5000L);
                                        return;
                                    }
                                }
                                showItems(9, localize("MENU_ABOUT"), font.wrapText(TextFormat.format(localize("ABOUT"), new Object[]{GameMidlet.version}), screenWidth - 10), new String[]{localize("OK")});
                                return;
                            }
                            case 3: {
                                // Without a language list this row is the more-games entry, so
                                // control falls through to the URL open below.
                                if (languagesLoaded) {
                                    showLanguageMenu();
                                    return;
                                }
                                break;
                            }
                            case 4: {
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        // The application exits only when the URL open request succeeds.
                        if (openUrl(localize("WAP_URL"))) {
                            GameMidlet.exit();
                        }
                    } else if (command == -2) {
                        showGameMenu();
                    }
                    return;
                }
                case 4: {
                    if (command == -1) {
                        switch (selectedIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                overlay = new MinesweeperScreen(this, title);
                                overlay.startLevel(selectedIndex);
                                gameState = 2;
                                break;
                            }
                            case 4: {
                                showStats(0);
                                break;
                            }
                            case 5: {
                                toggleSound(4);
                                break;
                            }
                            case 6: {
                                showHelp(0);
                                break;
                            }
                        }
                    } else if (command == -2) {
                        showGameMenu();
                    }
                    return;
                }
                case 5: {
                    if (command == -1) {
                        // Without a saved game the Continue row is absent, so the index is shifted
                        // to keep the case numbers fixed.
                        if (!freeCellSaved) {
                            selectedIndex++;
                        }
                        switch (selectedIndex) {
                            case 0:
                            case 1: {
                                overlay = new FreeCellGame(this, title);
                                overlay.startLevel(selectedIndex);
                                gameState = 2;
                                break;
                            }
                            case 2: {
                                showStats(1);
                                break;
                            }
                            case 3: {
                                toggleSound(5);
                                break;
                            }
                            case 4: {
                                showHelp(1);
                                break;
                            }
                        }
                    } else if (command == -2) {
                        showGameMenu();
                    }
                    return;
                }
                case 6: {
                    if (command == -1) {
                        // Same shift as above, for the second saved slot.
                        if (!spiderSaved) {
                            selectedIndex++;
                        }
                        switch (selectedIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                overlay = new SpiderGame(this, title);
                                overlay.startLevel(selectedIndex);
                                gameState = 2;
                                break;
                            }
                            case 4: {
                                showStats(2);
                                break;
                            }
                            case 5: {
                                toggleSound(6);
                                break;
                            }
                            case 6: {
                                showHelp(2);
                                break;
                            }
                        }
                    } else if (command == -2) {
                        showGameMenu();
                    }
                    return;
                }
                case 7: {
                    // This menu has no back button, so any command other than -2 acts on the
                    // selection.
                    if (command != -2) {
                        switch (selectedIndex) {
                            case 0: {
                                overlay.refreshCursor();
                                gameState = 2;
                                break;
                            }
                            case 1: {
                                overlay.resetLevel(0);
                                gameState = 2;
                                break;
                            }
                            case 2: {
                                overlay.resetLevel(1);
                                gameState = 2;
                                break;
                            }
                            case 3: {
                                toggleSound(7);
                                break;
                            }
                            case 4: {
                                showHelp(overlay.gameType);
                                break;
                            }
                            case 5: {
                                // Marks the slot of the game just left as saved, so its menu shows
                                // Continue.
                                stateBeforeMenu = 3;
                                overlay.release();
                                if (overlay.gameType == 1) {
                                    freeCellSaved = true;
                                } else if (overlay.gameType == 2) {
                                    spiderSaved = true;
                                }
                                showScreen(overlay.gameType);
                                overlay = null;
                                break;
                            }
                            case 6: {
                                showItems(2, null, font.wrapText(localize("ENDQ"), screenWidth - 10), new String[]{localize("YES"), localize("NO")});
                                break;
                            }
                        }
                    }
                    return;
                }
                case 8: {
                    if (command == -1) {
                        stateBeforeMenu = 3;
                        overlay.release();
                        overlay.clearSave();
                        // Leaving through this path clears the saved flag of the finished game's
                        // slot.
                        if (overlay.gameType == 1) {
                            freeCellSaved = false;
                        } else if (overlay.gameType == 2) {
                            spiderSaved = false;
                        }
                        showScreen(overlay.gameType);
                        overlay = null;
                    }
                    return;
                }
                case 9: {
                    // On the ad dialog, back withdraws the ad and is then treated as confirm.
                    if (command == -2 && overlay != null && adParts != null) {
                        adParts = null;
                        command = -1;
                    }
                    if (command == -1 && overlay != null) {
                        selectedIndex = 2;
                        // Sends the ad SMS, then falls into the exit handling by calling onCommand
                        // with menuId 2.
                        if (adParts != null) {
                            SmsSender.sendSmsMessage(adParts[2], adParts[3]);
                        } else {
                            // Without ad data the About/more-games path is replayed through the
                            // system menu before exiting.
                            ++selectedIndex;
                            menuId = selectedIndex;
                            if (languagesLoaded) {
                                ++selectedIndex;
                            }
                            onCommand(command);
                        }
                        menuId = 2;
                        onCommand(command);
                        return;
                    }
                    break;
                }
                case 10: {
                    break;
                }
                case 11: {
                    if (command == -1) {
                        // Help opened from inside a game resumes that game. Otherwise it returns
                        // to the menu recorded in pendingMenu.
                        if (stateBeforeMenu == 2) {
                            gameState = 2;
                            overlay.refreshCursor();
                            return;
                        }
                        showScreen(pendingMenu);
                    }
                    return;
                }
                case 12: {
                    if (command == -1) {
                        // Strings are reloaded only when the language actually changes. Clearing
                        // languagesLoaded lets the LANGUAGES record be read again.
                        if (selectedIndex != settings[1]) {
                            settings[1] = selectedIndex;
                            languagesLoaded = false;
                            loadStrings("/res.dat");
                        }
                        saveSettings();
                        // On the first run, choosing a language leads on to the sound question
                        // instead of the main menu.
                        if (isFirstRun) {
                            isFirstRun = false;
                            showItems(0, localize("SND"), font.wrapText(localize("SNDQ"), screenWidth - 10), new String[]{localize("YES"), localize("NO")});
                        } else {
                            showGameMenu();
                        }
                    } else if (command == -2) {
                        showScreen(pendingMenu);
                    }
                    return;
                }
                default: {
                    return;
                }
            }
            // Reached from cases 9 and 10 through break. Confirm returns to the previous menu.
            if (command == -1) {
                showScreen(pendingMenu);
            }
        }
    }

    /**
     * Keeps the current state so setActive(false) can restore it. State 4 (wrong screen width) is
     * left running. Sound stops while suspended.
     */
    static void suspend() {
        if (gameState != -1) {
            savedState = gameState;
            if (gameState != 4) {
                gameState = -1;
                painting = false;
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
            }
        }
    }

    /**
     * Records the menu in pendingMenu so help and stats screens can return to it. Each game menu
     * starts its own music unless that track is already playing.
     */
    private void showScreen(final int index) {
        pendingMenu = index;
        switch (index) {
            case 0: {
                if (GameMode.getCurrentSound() != 8) {
                    soundPlayer.stop();
                    soundPlayer.play(8, -1);
                }
                showMenu(4, localize("GAME_1"), new String[]{localize("MENU_BEGINER"), localize("MENU_AMATEUR"), localize("MENU_PROFI"), localize("MENU_LUCKY"), localize("MENU_HIGHSCORES"), soundLabel(), localize("MENU_HELP")}, new String[]{localize("OK"), localize("BACK")});
                return;
            }
            case 1: {
                // The item list is one shorter without a save, which is why onCommand shifts
                // selectedIndex.
                final String[] items = freeCellSaved ? new String[]{localize("MENU_CONT"), localize("MENU_NEW"), localize("MENU_STAT"), soundLabel(), localize("MENU_HELP")} : new String[]{localize("MENU_NEW"), localize("MENU_STAT"), soundLabel(), localize("MENU_HELP")};
                if (GameMode.getCurrentSound() != 9) {
                    soundPlayer.stop();
                    soundPlayer.play(9, -1);
                }
                showMenu(5, localize("GAME_2"), items, new String[]{localize("OK"), localize("BACK")});
                return;
            }
            case 2: {
                final String[] items = spiderSaved ? new String[]{localize("MENU_CONT"), localize("MENU_1SUIT"), localize("MENU_2SUIT"), localize("MENU_4SUIT"), localize("MENU_STAT"), soundLabel(), localize("MENU_HELP")} : new String[]{localize("MENU_1SUIT"), localize("MENU_2SUIT"), localize("MENU_4SUIT"), localize("MENU_STAT"), soundLabel(), localize("MENU_HELP")};
                if (GameMode.getCurrentSound() != 10) {
                    soundPlayer.stop();
                    soundPlayer.play(10, -1);
                }
                showMenu(6, localize("GAME_3"), items, new String[]{localize("OK"), localize("BACK")});
                return;
            }
            case 3: {
                // Sound, animation and About are always present. Language and more-games rows are
                // appended only when available, in the order onCommand expects.
                int itemCount = 3;
                if (languagesLoaded) {
                    ++itemCount;
                }
                if (hasMoreGames) {
                    ++itemCount;
                }
                final String[] items = new String[itemCount];
                int count = 0;
                items[count++] = soundLabel();
                items[count++] = (Card.animationEnabled ? (localize("ANIM_CARDS") + " " + localize("ON")) : (localize("ANIM_CARDS") + " " + localize("OFF")));
                items[count++] = localize("MENU_ABOUT");
                if (languagesLoaded) {
                    items[count++] = localize("LNG_" + languages[settings[1]]);
                }
                if (hasMoreGames) {
                    items[count++] = localize("MENU_MOREGAMES");
                }
                showMenu(3, localize("SYS_MENU"), items, new String[]{localize("OK"), localize("BACK")});
            }
            default: {
            }
        }
    }

    private void showStats(final int type) {
        final String title = localize("GAME_STAT_" + (type + 1));
        Object[] stats = null;
        switch (type) {
            case 0: {
                // The stats are passed in the order the GAME_STAT_n template expects, not in
                // storage order. For example, settings 2, 5 and 8 come first.
                stats = new Object[]{new Integer(settings[2]), new Integer(settings[5]), new Integer(settings[8]), new Integer(settings[3]), new Integer(settings[6]), new Integer(settings[9]), new Integer(settings[4]), new Integer(settings[7]), new Integer(settings[10])};
                break;
            }
            case 1: {
                stats = new Object[]{new Integer(settings[11]), new Integer(settings[12])};
                break;
            }
            case 2: {
                stats = new Object[]{new Integer(settings[13]), new Integer(settings[16]), new Integer(settings[19]), new Integer(settings[14]), new Integer(settings[17]), new Integer(settings[20]), new Integer(settings[15]), new Integer(settings[18]), new Integer(settings[21])};
                break;
            }
        }
        showItems(10, localize("GAME_" + (type + 1)), font.wrapText(TextFormat.format(title, stats), bounds[2]), new String[]{localize("OK")});
    }

    /**
     * Writes every setting as a four-byte int into record 1, creating that record the first time.
     * Errors are swallowed, so a failed save leaves the previous record.
     */
    public static void saveSettings() {
        RecordStore db = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream out = null;
        try {
            db = RecordStore.openRecordStore(SETTINGS_FILENAME, true);
            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            for (int i = 0; i < settings.length; ++i) {
                out.writeInt(settings[i]);
            }
            final byte[] data = baos.toByteArray();
            // An empty store needs addRecord-style insertion. After that, record id 1 is
            // overwritten in place.
            if (db.getNumRecords() == 0) {
                db.addRecord(data, 0, data.length);
            } else {
                db.setRecord(1, data, 0, data.length);
            }
        } catch (Exception _ex) {
        } finally {
            if (db != null) {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch (Exception _ex) {
                }
            }
            System.gc();
        }
    }

    private void showHelp(final int type) {
        pendingMenu = type;
        showItems(11, localize("GAME_" + (type + 1)), font.wrapText(localize("GAME_HLP_" + (type + 1)), bounds[2] - 4), new String[]{localize("OK")});
    }

    /**
     * Toggles sound and redraws the given menu, then puts the selection and cursor back on the row
     * that was chosen.
     */
    private void toggleSound(final int menuId) {
        // The music is stopped before the flag turns sound off.
        if (GameMode.soundOn) {
            soundPlayer.stop();
        }
        GameMode.soundOn = !GameMode.soundOn;
        int previousIndex = selectedIndex;
        switch (menuId) {
            case 3: {
                showScreen(3);
                break;
            }
            case 4: {
                showScreen(0);
                break;
            }
            case 5: {
                // Undoes the row shift that onCommand applied when no save exists.
                if (!freeCellSaved) {
                    --previousIndex;
                }
                showScreen(1);
                break;
            }
            case 6: {
                if (!spiderSaved) {
                    --previousIndex;
                }
                showScreen(2);
                break;
            }
            case 7: {
                showExitMenu();
                break;
            }
        }
        selectedIndex = previousIndex;
        final int lineHeight = font.getHeight() + touchOffset;
        setCursor(screenWidth >> 1, (lineHeight >> 1) + (listTop + selectedIndex * lineHeight));
    }

    /**
     * Maps '0'-'9' to 0-9 and letters of either case to 10 upward. Any other character counts as
     * 0. Letters past 'f' give values above 15, and the caller masks those to four bits.
     */
    private static int hexValue(final int c) {
        if (c >= 48 && c <= 57) {
            return c - 48;
        }
        if (c >= 65 && c <= 90) {
            return 10 + (c - 65);
        }
        if (c >= 97 && c <= 122) {
            return 10 + (c - 97);
        }
        return 0;
    }

    /**
     * The menu sprite sheet and button geometry load once, on first use. buttonHeight is half the
     * image height, because the lower half holds the highlighted variants.
     */
    private void showGameMenu() {
        if (menuImage == null) {
            menuImage = loadImage("menu");
            buttonWidths = new int[]{106, 124, 156, 88};
            buttonOffsets = new int[]{16, 0, 16, 0};
            buttonHeight = menuImage.getHeight() >> 1;
        }
        // Restarts the main-menu music only when track 12 is not already playing.
        if (GameMode.getCurrentSound() != 12) {
            soundPlayer.stop();
            soundPlayer.play(12, -1);
        }
        showMenu(1, localize("GAME_1"), new String[]{localize("GAME_1"), localize("GAME_2"), localize("GAME_3"), localize("SYS_MENU")}, new String[]{localize("OK"), localize("QUIT")});
        // In the grid menu the cursor is parked at a quarter of the screen, since that layout
        // draws no cursor.
        cursorX = screenWidth >> 2;
        cursorY = screenHeight >> 2;
    }

    private static String soundLabel() {
        return GameMode.soundOn ? (localize("SND") + " " + localize("ON")) : (localize("SND") + " " + localize("OFF"));
    }

    private void showLanguageMenu() {
        // On the first run there is no back button, so a language must be chosen.
        final String[] buttons = isFirstRun ? new String[]{localize("OK")} : new String[]{localize("OK"), localize("BACK")};
        final String name = localize("LNG_" + languages[settings[1]]);
        final String[] items = new String[languages.length];
        for (int i = 0; i < languages.length; ++i) {
            items[i] = localize("LNG_N_" + languages[i]);
        }
        showMenu(12, name, items, buttons);
    }

    /**
     * Opens a text view in scroll mode. Both branches make the same call, so the result is the
     * same for any menuId.
     */
    final void showItems(final int menuId, final String title, final Vector items, final String[] softKeyLabels) {
        if (menuId != 0) {
            openMenu(1, menuId, title, items, null, softKeyLabels);
        }
        if (menuId == 0) {
            openMenu(1, menuId, title, items, null, softKeyLabels);
        }
    }

    /**
     * Draws the left soft-key label at the bottom left and registers region 4 for touches on it.
     * TextFormat.systemFont selects a plain filled box; otherwise tiled images and an end cap are
     * drawn.
     */
    public final void paintTitle(final Graphics g, final String text) {
        final int width = font.stringWidth(text) + 4;
        setRegion(4, 0, screenHeight - downTileHeight, width, downTileHeight);
        if (TextFormat.systemFont) {
            g.setColor(0);
            g.fillRect(0, screenHeight - downTileHeight, width + 2, downTileHeight);
            g.setColor(15245902);
            g.drawLine(0, screenHeight - downTileHeight - 1, width + 1, screenHeight - downTileHeight - 1);
            g.drawLine(width + 1, screenHeight - downTileHeight - 1, width + 1, screenHeight);
        } else {
            g.setClip(0, screenHeight - downTileHeight, width, downTileHeight);
            for (int i = 0; i < width; i += downTileStep) {
                g.drawImage(downTile, i, screenHeight, 36);
            }
            g.setClip(width, screenHeight - downTileHeight, downHalfWidth, downTileHeight);
            g.drawImage(downImage, width - downHalfWidth, screenHeight, 36);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        font.drawString(g, text, 2, screenHeight - 1, 36);
    }

    /**
     * true starts a new game thread from state 0. false resumes from a suspension: the saved state
     * returns, and a running game is told to resume and gets a left-soft-key action.
     */
    public final void setActive(final boolean value) {
        painting = false;
        if (value) {
            gameState = 0;
            running = true;
            (thread = new Thread(this)).start();
        } else if (gameState != 4) {
            if (gameState == -1) {
                gameState = savedState;
            }
            if (gameState == 2) {
                if (this.overlay != null) {
                    this.overlay.onResume();
                }
                setAction(keySoftLeft);
            }
            System.gc();
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (graphics != null && gameState != -1) {
            painting = true;
            switch (gameState) {
                case 0: {
                    // The first paint measures the view. run() loops until screenWidth is
                    // non-zero, so no start-up work happens before this.
                    if (screenWidth == 0) {
                        sleep(100L);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 500, 500);
                        scale = screenWidth = getViewWidth();
                        screenHeight = getViewHeight();
                        scale /= app_ident[2] - 65;
                    }
                    break;
                }
                case 1: {
                    graphics.setColor(splashColor);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        if (splashCentered) {
                            graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                            break;
                        }
                        graphics.drawImage(splashImage, screenWidth >> 1, 0, 17);
                    }
                    break;
                }
                case 2: {
                    if (overlay != null) {
                        overlay.paint(graphics);
                    }
                    break;
                }
                case 3: {
                    int lineHeight = font.getHeight();
                    if (inputMode == 0) {
                        lineHeight += touchOffset;
                    }
                    graphics.setColor(3604480);
                    graphics.drawImage(backBuffer, 0, 0, 20);
                    if (title != null) {
                        font.drawString(graphics, title, screenWidth >> 1, 0, 17);
                    }
                    paintTitle(graphics, softKeyLabels[0]);
                    if (softKeyLabels.length > 1) {
                        final String text = softKeyLabels[1];
                        final int textWidth = font.stringWidth(text) + 4;
                        setRegion(5, screenWidth - textWidth, screenHeight - downTileHeight, textWidth, downTileHeight);
                        if (TextFormat.systemFont) {
                            graphics.setColor(0);
                            graphics.fillRect(screenWidth - textWidth - 2, screenHeight - downTileHeight, textWidth + 2, downTileHeight);
                            graphics.setColor(15245902);
                            graphics.drawLine(screenWidth, screenHeight - downTileHeight - 1, screenWidth - textWidth - 1, screenHeight - downTileHeight - 1);
                            graphics.drawLine(screenWidth - textWidth - 1, screenHeight - downTileHeight - 1, screenWidth - textWidth - 1, screenHeight);
                        } else {
                            for (int i = screenWidth - textWidth; i < screenWidth; i += downTileStep) {
                                graphics.drawImage(downTile, i, screenHeight, 36);
                            }
                            graphics.setClip(screenWidth - textWidth - downHalfWidth, screenHeight - downTileHeight, downHalfWidth, downTileHeight);
                            graphics.drawImage(downImage, screenWidth - textWidth - downHalfWidth, screenHeight, 36);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        font.drawString(graphics, text, screenWidth - textWidth + 2, screenHeight - 1, 36);
                    }
                    // menuId 1 is the two-by-two game grid drawn from menuImage. Every other
                    // menu draws text rows from scrollTop onward.
                    if (menuId != 1) {
                        int y = listTop;
                        for (int row = scrollTop; row < scrollTop + visibleRows && row < itemCount; ++row) {
                            font.drawString(graphics, (String) items.elementAt(row), screenWidth >> 1, y, 17);
                            y += lineHeight;
                        }
                    } else {
                        for (int i = 0; i < 4; ++i) {
                            // Each button is centred in its quadrant. imageShift moves the sheet
                            // left so the clip shows that button's slice. Slices sit side by side
                            // in the order 0 to 3, so the fourth starts after the first three
                            // widths.
                            int x = bounds[0] + (bounds[2] >> 2) - (buttonWidths[i] >> 1) + buttonOffsets[i];
                            int y;
                            int imageShift;
                            if (i < 2) {
                                y = bounds[1] + (bounds[3] >> 2) - (buttonHeight >> 1);
                                imageShift = 0;
                                if (i == 1) {
                                    imageShift = -buttonWidths[0];
                                    x += bounds[2] >> 1;
                                }
                            } else {
                                y = bounds[1] + (bounds[3] >> 1) + (bounds[3] >> 2) - (buttonHeight >> 1);
                                imageShift = -(buttonWidths[0] + buttonWidths[1]);
                                if (i == 3) {
                                    imageShift -= buttonWidths[2];
                                    x += bounds[2] >> 1;
                                }
                            }
                            graphics.setClip(x, y, buttonWidths[i], buttonHeight);
                            x += imageShift;
                            // The selected button is drawn from the lower half of the sheet.
                            if (i == selectedIndex) {
                                y -= buttonHeight;
                            }
                            graphics.drawImage(menuImage, x, y, 20);
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (inputMode == 0 && menuId != 1) {
                        paintCursor(graphics);
                        // The touch region spans two line heights around the cursor so taps near
                        // the current row register.
                        layoutRegions(0, cursorY - (lineHeight >> 1), screenWidth, lineHeight << 1);
                    }
                    needsRedraw = false;
                    break;
                }
                case 4: {
                    graphics.setColor(192, 192, 192);
                    graphics.fillRect(0, 0, getViewWidth(), getViewHeight());
                    if (widthNoticeImage != null) {
                        graphics.drawImage(widthNoticeImage, getViewWidth() >> 1, getViewHeight() >> 1, 3);
                    }
                    break;
                }
            }
            painting = false;
        }
    }

    /**
     * Maps a touch y to a row. Above the list it scrolls up, below it scrolls down. Tapping the
     * current row again selects it, and tapping another row only moves the cursor there.
     */
    @Override
    public final void handleRowTap(final int y) {
        final int lineHeight = font.getHeight() + touchOffset;
        if (y < listTop) {
            if (selectedIndex > 0) {
                setAction(50);
            }
        } else if (y > listTop + visibleRows * lineHeight) {
            if (selectedIndex < items.size()) {
                setAction(56);
            }
        } else {
            // The row counts from the first row shown, as the cursor keys count it; confirming
            // adds scrollTop. With lineHeight 20 and listTop 50, a tap at y = 95 gives row 2.
            final int row = (y - listTop) / lineHeight;
            if (selectedIndex == row) {
                setAction(53);
            } else {
                selectedIndex = row;
                cursorY = lineHeight * row + listTop + (font.getHeight() >> 1);
            }
        }
    }

    @Override
    protected final void hideNotify() {
        suspend();
    }

    @Override
    protected final void showNotify() {
        setActive(false);
    }

    /**
     * A game finishing on the end screen (menuId 8) uses clearSave(); otherwise release() runs.
     * The state is kept before gameState becomes -1.
     */
    final void destroy() {
        if (overlay != null) {
            if (gameState == 3 && menuId == 8) {
                overlay.clearSave();
            } else {
                overlay.release();
            }
        }
        savedState = gameState;
        running = false;
        gameState = -1;
        if (soundPlayer != null) {
            soundPlayer.release();
        }
        thread = null;
        soundPlayer = null;
        System.gc();
    }

    public final void showExitMenu() {
        showMenu(7, (overlay != null) ? overlay.title : null, new String[]{localize("MENU_CONT"), localize("MENU_NEW"), localize("MENU_RESTART"), soundLabel(), localize("MENU_HELP"), localize("MENU_MAINMENU"), localize("QUIT")}, new String[]{localize("OK")});
    }

    /**
     * The first pass in state 0 runs start-up: it waits for the screen size, loads settings,
     * strings, splashes and graphics, then opens the first dialog. After that the loop runs at
     * about one frame per 60 ms.
     */
    @Override
    public final void run() {
        if (gameState == 0) {
            while (screenWidth == 0) {
                sleep(10L);
                refresh();
            }
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            try {
                final RecordStore db = RecordStore.openRecordStore(SETTINGS_FILENAME, true);
                // The stored record must hold every setting. A shorter record throws part-way, and
                // the remaining settings keep their defaults.
                if (db.getNumRecords() > 0) {
                    bais = new ByteArrayInputStream(db.getRecord(1));
                    dis = new DataInputStream(bais);
                    for (int i = 0; i < settings.length; ++i) {
                        settings[i] = dis.readInt();
                    }
                    Card.animationEnabled = (settings[0] == 1);
                } else {
                    saveSettings();
                }
            } catch (Exception _ex) {
            } finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                } catch (Exception _ex2) {
                }
            }
            System.gc();
            loadStrings("/res.dat");
            TextFormat.systemFont = (getIntSetting("DF", 0) == 1);
            TextFormat.wrapAnywhere = (getIntSetting("SWRAP", 0) == 1);
            this.touchMode = (getIntSetting("TS", 0) == 1);
            // Soft-key codes default to -6 and -7 and can be overridden by resource strings.
            // USE_CL forces the defaults back.
            keySoftLeft = getIntSetting("LSK1", -6);
            keySoftLeft2 = getIntSetting("LSK2", 0);
            keySoftRight = getIntSetting("RSK1", -7);
            keySoftRight2 = getIntSetting("RSK2", 0);
            // More-games appears only when a translation for MENU_MOREGAMES exists.
            hasMoreGames = !"MENU_MOREGAMES".equals(localize("MENU_MOREGAMES"));
            if (getIntSetting("USE_CL", 0) == 1) {
                keySoftLeft = -6;
                keySoftRight = -7;
            }
            showSplash("prov", 2000, getIntSetting("ProvColor", 16777215), true);
            showSplash("prov2", 2000, getIntSetting("ProvColor", 16777215), true);
            showSplash("logo", 1000, 16777215, true);
            font = TextFormat.loadFont("/font", 0, 2);
            if (this.touchMode) {
                this.touchOffset = font.getHeight() >> 1;
            }
            this.expectedWidth = getIntSetting("ESW", -1);
            // When ESW is set and the screen width differs, state 4 shows a notice image and loops
            // here until the state changes.
            if (this.expectedWidth > 0 && screenWidth != this.expectedWidth) {
                gameState = 4;
                this.widthNoticeImage = loadImage("nor");
                while (gameState == 4) {
                    final long frameStart = System.currentTimeMillis();
                    refresh();
                    frameDelay = 60L - (System.currentTimeMillis() - frameStart);
                    if (frameDelay > 0L) {
                        sleep(frameDelay);
                    }
                }
            }
            showSplash("splash", 1000, 0, false);
            cursorImage = loadImage("cursor");
            // The cursor image is three frames wide, matching frameOrder values 0 to 2.
            cursorWidth = cursorImage.getWidth() / 3;
            cursorHeight = cursorImage.getHeight();
            final Bitmap2 tileV = loadImage("tilev");
            final Bitmap2 bg = loadImage("bg");
            final Bitmap2 bottom = loadImage("topbottom");
            final Bitmap2 corners = loadImage("corners");
            final Bitmap2 up = loadImage("up");
            final Bitmap2 upTile = loadImage("up_tile");
            final int cornerW = corners.getWidth() >> 1;
            final int cornerH = corners.getHeight() >> 1;
            // Static chrome is drawn once into backBuffer and copied behind every menu frame.
            final Graphics g = (backBuffer = Bitmap2.createImage(screenWidth, screenHeight)).getGraphics();
            final Bitmap2 tileH = loadImage("tileh");
            final int tileHHeight = tileH.getHeight();
            g.drawImage(bg, screenWidth >> 1, tileHHeight, 17);
            final int tileHWidth = tileH.getWidth();
            for (int j = 0; j < screenWidth; j += tileHWidth) {
                g.drawImage(tileH, j, 0, 20);
                g.drawImage(tileH, j, screenHeight, 36);
            }
            final int tileVHeight = tileV.getHeight();
            for (int k = 0; k < screenHeight; k += tileVHeight) {
                g.drawImage(tileV, 0, k, 20);
                g.drawImage(tileV, screenWidth, k, 24);
            }
            g.drawImage(bottom, screenWidth >> 1, screenHeight, 33);
            g.setClip(0, 0, cornerW, cornerH);
            g.drawImage(corners, 0, 0, 20);
            g.setClip(0, screenHeight - cornerH, cornerW, cornerH);
            g.drawImage(corners, 0, screenHeight, 36);
            g.setClip(screenWidth - cornerW, 0, cornerW, cornerH);
            g.drawImage(corners, screenWidth, 0, 24);
            g.setClip(screenWidth - cornerW, screenHeight - cornerH, cornerW, cornerH);
            g.drawImage(corners, screenWidth, screenHeight, 40);
            // The title plate is sized to the widest of the four main-menu titles plus four
            // pixels, and centred.
            final int plateWidth = Math.max(Math.max(font.stringWidth(localize("GAME_1")), font.stringWidth(localize("GAME_2"))), Math.max(font.stringWidth(localize("GAME_3")), font.stringWidth(localize("SYS_MENU")))) + 4;
            final int plateX = screenWidth - plateWidth >> 1;
            if (TextFormat.systemFont) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(plateX - 1, 0, plateWidth + 3, font.getHeight() + 4);
                g.setColor(15245902);
                g.drawRect(plateX, -1, plateWidth, font.getHeight() + 3);
            } else {
                final int upCornerW = up.getWidth() >> 1;
                g.setClip(plateX - upCornerW, 0, upCornerW, up.getHeight());
                g.drawImage(up, plateX - upCornerW, 0, 20);
                g.setClip(plateX + plateWidth, 0, upCornerW, up.getHeight());
                g.drawImage(up, plateX + plateWidth - upCornerW, 0, 20);
                final int upTileW = upTile.getWidth();
                g.setClip(plateX, 0, plateWidth, upTile.getHeight());
                for (int x = plateX; x < plateX + plateWidth; x += upTileW) {
                    g.drawImage(upTile, x, 0, 20);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            // bounds holds x, y, width and height of the content area inside the borders. Menu
            // layout and text wrapping depend on it, so it must be set before any menu opens.
            bounds[0] = tileV.getWidth();
            bounds[2] = screenWidth - bounds[0] - bounds[0];
            if (TextFormat.systemFont) {
                bounds[1] = font.getHeight() + 6;
                bounds[3] = screenHeight - bounds[1] - font.getHeight() - 2;
            } else {
                bounds[1] = upTile.getHeight() + 1;
                bounds[3] = screenHeight - bounds[1] - upTile.getHeight() - 1;
            }
            System.gc();
            this.downImage = loadImage("down");
            this.downTile = loadImage("down_tile");
            this.downHalfWidth = this.downImage.getWidth() >> 1;
            this.downTileStep = this.downTile.getWidth();
            this.downTileHeight = this.downTile.getHeight();
            if (TextFormat.systemFont) {
                this.downTileHeight = font.getHeight() + 4;
            }
            soundPlayer = new GameMode(new String[]{"/dealing", "/jump", "/mark", "/open", "/bomb", "/open2", "/move", "/teleport", "/minesweeper", "/freecell", "/spider", "/lose", "/mainmenu", "/win"}, getIntSetting("SMTYPE", 0));
            freeCellSaved = RecordStore.exists(FreeCellGame.saveName);
            spiderSaved = RecordStore.exists(SpiderGame.saveName);
            // splashImage is replaced with a blank screen-sized bitmap after start-up.
            splashImage = Bitmap2.createImage(screenWidth, screenHeight);
            if (languagesLoaded && isFirstRun) {
                showLanguageMenu();
            } else {
                showItems(0, localize("SND"), font.wrapText(localize("SNDQ"), screenWidth - 10), new String[]{localize("YES"), localize("NO")});
            }
        }
        while (running) {
            if (!painting) {
                // A change in view width while running switches to the width notice.
                if (this.expectedWidth != -1 && this.expectedWidth != getViewWidth() && gameState != 4) {
                    gameState = 4;
                    this.widthNoticeImage = loadImage("nor");
                }
                switch (gameState) {
                    case 2: {
                        if (overlay != null) {
                            overlay.update();
                        }
                        break;
                    }
                    case 3: {
                        final int action = mapKeyToAction(pendingAction);
                        final int lineHeight = font.getHeight() + touchOffset;
                        int command;
                        // Actions 12 and 10 confirm. In cursor mode the visible row becomes an
                        // absolute item index by adding scrollTop. pendingAction is set to 999999
                        // so the key is consumed only once.
                        if (action == 12 || action == 10) {
                            pendingAction = 999999;
                            clearRegions();
                            if (inputMode == 0) {
                                selectedIndex += scrollTop;
                            }
                            command = -1;
                        } else if (action == 13 && softKeyLabels.length > 1) {
                            pendingAction = 999999;
                            clearRegions();
                            command = -2;
                        } else if (!scrollable && inputMode == 1) {
                            command = -3;
                        } else {
                            if (menuId == 1) {
                                // Game selection grid: two columns, two rows.
                                switch (action) {
                                    case 2: {
                                        needsRedraw = true;
                                        // Up and down move by two in the two-by-two grid, wrapping
                                        // within four cells.
                                        selectedIndex -= 2;
                                        if (selectedIndex < 0) {
                                            selectedIndex += 4;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        needsRedraw = true;
                                        selectedIndex += 2;
                                        if (selectedIndex > items.size() - 1) {
                                            selectedIndex -= 4;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        needsRedraw = true;
                                        --selectedIndex;
                                        if (selectedIndex < 0) {
                                            selectedIndex = items.size() - 1;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        needsRedraw = true;
                                        ++selectedIndex;
                                        if (selectedIndex > items.size() - 1) {
                                            selectedIndex = 0;
                                        }
                                        break;
                                    }
                                }
                                if (needsRedraw) {
                                    title = (String) items.elementAt(selectedIndex);
                                }
                            } else if (inputMode == 0) {
                                switch (action) {
                                    case 2: {
                                        needsRedraw = true;
                                        --selectedIndex;
                                        // Past the top it scrolls up, or at the very top wraps to
                                        // the last item.
                                        if (selectedIndex < 0) {
                                            if (scrollTop > 0) {
                                                selectedIndex = 0;
                                                --scrollTop;
                                                break;
                                            }
                                            selectedIndex = visibleRows - 1;
                                            scrollTop = items.size() - visibleRows;
                                            cursorY = listTop + lineHeight * visibleRows - (font.getHeight() >> 1);
                                            break;
                                        }
                                        cursorY -= lineHeight;
                                        break;
                                    }
                                    case 3: {
                                        needsRedraw = true;
                                        ++selectedIndex;
                                        // Past the bottom row it scrolls down, or at the end wraps
                                        // to the first item.
                                        if (selectedIndex >= visibleRows) {
                                            if (scrollTop + visibleRows < items.size()) {
                                                ++scrollTop;
                                                --selectedIndex;
                                                break;
                                            }
                                            selectedIndex = 0;
                                            scrollTop = 0;
                                            cursorY = listTop + (font.getHeight() >> 1);
                                            break;
                                        }
                                        cursorY += lineHeight;
                                        break;
                                    }
                                }
                            } else if (inputMode == 1) {
                                switch (action) {
                                    case 2: {
                                        if (scrollTop > 0) {
                                            --scrollTop;
                                            needsRedraw = true;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (scrollTop + visibleRows < items.size()) {
                                            ++scrollTop;
                                            needsRedraw = true;
                                        }
                                        break;
                                    }
                                    case 7: {
                                        if (scrollTop > 0) {
                                            // Page moves are clamped so the view never leaves the
                                            // list.
                                            scrollTop -= visibleRows;
                                            if (scrollTop < 0) {
                                                scrollTop = 0;
                                            }
                                            needsRedraw = true;
                                        }
                                        break;
                                    }
                                    case 9: {
                                        if (scrollTop + visibleRows < items.size()) {
                                            scrollTop += visibleRows;
                                            if (scrollTop + visibleRows > items.size()) {
                                                scrollTop = items.size() - visibleRows;
                                            }
                                            needsRedraw = true;
                                        }
                                        break;
                                    }
                                }
                            }
                            pendingAction = 999999;
                            command = -3;
                        }
                        onCommand(command);
                        break;
                    }
                }
                final long frameStart = System.currentTimeMillis();
                refresh();
                // Frames are paced to 60 ms. A frame more than three seconds late during play
                // suspends the game. Otherwise the delay is at least 1 ms so the thread always
                // yields.
                frameDelay = 60L - (System.currentTimeMillis() - frameStart);
                if (frameDelay < -3000L && gameState == 2) {
                    setActive(false);
                } else if (frameDelay <= 0L) {
                    frameDelay = 1L;
                }
                if (frameDelay > 0L) {
                    sleep(frameDelay);
                }
            }
        }
    }
}
