/*
 * Runs an unlock flow for a game on a 176x220 canvas. It reads messaging and web endpoints from
 * the application descriptor, keeps a session token and a received code in a record store, and
 * draws a few full-screen pages. init must run first to load properties and the token; start then
 * picks the opening page, and the host calls paintState each frame with a key bitmask. The static
 * screen, step and pendingAction fields form a state machine shared across frames: menu pages lead
 * to code entry, then a waiting page that polls SmsWorker for send and reply results, then a
 * result page. SMS payloads are packed with encode6bit, and each helper that lays out text through
 * Game.splitLines clears Game's line buffer afterwards.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class UnlockScreen
{
    static final String VENDOR_SITE = "publisher.example";

    /** VARIABLES */
    static String pageTitle, defaultLabel, itemLabel, retryLabel,
            headerText, titleText, promptText, senderPrefix, waitText,
            failText, fallbackCode, timeoutText, defaultMessage, headingText,
            subText, menuItemText, okLabel, cancelLabel, skipLabel,
            primaryButton, altButton, yesLabel, actionLabel, noLabel, extraLabel;

    /**
     * Descriptor value SMS1P; step 4 shows it between news1Text and news3Text.
     */
    static String sms1Param = null;
    static String news1Text = null;
    static String news3Text = null;

    private static String smsUrl1 = null;
    private static String smsCommand1 = null;
    public static String smsReplyUrl = null;
    private static String smsUrl2 = null;
    private static String smsCommand2 = null;
    private static String httpUrl2 = null;
    private static String smsUrl0 = null;
    private static String smsCommand0 = null;
    private static String httpUrl3 = null;
    private static String gameId = null;
    /**
     * Application object, used for descriptor properties and for platformRequest on the web links.
     */
    private static cMIDlet midlet = null;
    private static boolean active = false;

    public static boolean loaded = false;
    public static boolean canContinue = false;
    public static boolean retryRequested = false;
    public static boolean started = false;
    public static boolean ready = false;
    public static int lastResult = -1;
    public static byte startMode = 0;
    public static boolean exitRequested = false;
    public static long requestTime = 0L;

    /** MODELO DE INICIO */
    public static final byte KIND_SMS = 1;
    public static final byte KIND_HTTP = 2;
    public static final byte KIND_PLAIN = 3;
    public static final byte KIND_NONE = 4;

    public static final boolean sendingEnabled = false;
    private static final boolean allowSms = true;
    private static final boolean allowHttp = true;
    /**
     * Seconds the STATE_SENT wait allows for a reply before showing defaultMessage; the other
     * waiting states use a fixed 180-second limit instead.
     */
    private static short timeoutSeconds = 600;
    private static final boolean allowRetry = true;
    private static final boolean debugMode = false;
    private static final boolean showBanner = true;
    private static final byte commandCount = 3;
    private static final int maxRetries = 4;
    private static final int retryDelay = 2;
    /**
     * Pause in paintWaiting after a follow-up transfer succeeds. It runs inside painting, so the
     * screen does not update for six seconds.
     */
    private static final int sleepMillis = 6000;
    private static final int[] keyCodes = new int[]
    {0, 200, 201};

    /** COLORES */
    public static final int COLOR_HOT = 0xFEFEFE;
    public static final int COLOR_WARM = 0xFE7E7E;
    public static final int COLOR_COOL = 0xFE00FE;

    private static Thread worker = null;
    private static Game game = null;

    /**
     * Stored code text. init sets it to "-", and saveToRecordStore replaces it with any text
     * longer than five characters; step 3 shows it instead of senderPrefix plus the decimal id.
     */
    private static String inputText = null;
    /**
     * Base-36 form of the code given to start, sent as the s parameter; gameIdDecimal holds the
     * same number in base 10 for display.
     */
    private static String gameIdHex = null;
    private static String gameIdDecimal = null;
    /**
     * Set once a second record exists; it lets step 3's first menu choice go straight to step 4
     * without code entry.
     */
    private static boolean recordLoaded;
    /**
     * What paintWaiting polls for; a value other than the four waiting states ends on the failText
     * result page.
     */
    private static byte pendingAction;
    private static boolean waitingForReply;
    private static String statusText = null;
    private static boolean sending = false;
    /**
     * Text drawn by paintMainMenu and paintResult; steps 3 and 4 rebuild it each frame.
     */
    private static String messageText = null;
    private static String lastText = null;
    private static String[] options = null;

    private static TextField nameField = null;
    private static ChoiceGroup optionGroup = null;
    private static Command okCommand = null;
    private static Command backCommand = null;

    /**
     * Sixty-four symbols whose index is the 6-bit value each carries, so encode6bit and decode6bit
     * depend on this exact order.
     */
    private static final String BASE64_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";
    private static SmsWorker smsWorker = null;
    /**
     * At most 15 base-36 characters built in init, replaced by the decoded first record when one
     * exists, and null after a record store failure, which start turns into the failText page.
     */
    private static String sessionToken;
    public static boolean dataChanged = false;
    public static Image logoImage = null;

    /**
     * pendingAction values: SENDING waits for the outgoing code message, SENT for its reply, and
     * the two WAIT values for a later transfer whose success leaves through screen 4.
     */
    private static final byte STATE_SENDING = 4;
    private static final byte STATE_SENT = 5;
    private static final byte STATE_WAIT_SMS = 100;
    private static final byte STATE_WAIT_HTTP = 101;

    private static final byte STATE_IDLE = 0;
    private static final byte STATE_READY = 1;
    private static final byte STATE_PENDING = 2;
    private static final byte STATE_TIMEOUT = 5;
    private static final byte STATE_ERROR = 6;
    private static final byte STATE_DONE = 9;
    private static final byte STATE_OFF = 0;
    private static final byte STATE_ON = 1;

    private static final byte ACTION_HTTP = 16;
    private static final byte ACTION_SMS = 1;
    private static final byte FLAG_MODE = 3;
    private static final byte FLAG_LONG = 16;
    private static final byte FLAG_CASE = 11;
    private static final byte FLAG_BYTE = 12;
    private static final byte FLAG_NEW = 13;

    /** MENU DE INICIO */
    public static final int SCREEN_MENU = 0;
    public static final int SCREEN_INPUT = 1;
    public static final int SCREEN_CONFIRM = 2;
    public static final int SCREEN_SENDING = 3;
    public static final int SCREEN_RESULT = 4;

    public static final int ITEM_YES = 0;
    public static final int ITEM_NO = 1;
    public static final int ITEM_HELP = 2;
    public static final int ITEM_BACK = 3;
    public static final int ITEM_EXIT = 4;
    public static final int ITEM_MORE = 5;

    /**
     * Page chosen by paintState: 0 menu, 2 code entry, 3 waiting, 4 leave the flow, 5 result.
     */
    public static int screen;
    /**
     * Bold system font at medium size; the constructor takes lineHeight from it.
     */
    Font font = Font.getFont(0, 1, 0x0);
    /**
     * Vertical advance between consecutive menu/text lines.
     */
    public static int lineHeight = 0x00;
    public static final int MARGIN_TOP = 10;
    public static final int TEXT_ANCHOR = 20;
    /**
     * Cursor row in drawMenu, shared by every menu, so page changes reset it to 0.
     */
    public static int selectedIndex = 0;
    public static int columnX = 30;
    static int frameCounter = 0;
    public static long lastInputTime = 0L;
    /**
     * Content of menu page 0: 1 opens httpUrl2 on confirm, 2 sends through smsUrl0, 3 shows the
     * code text and its menu, 4 sends the entered code.
     */
    public static int step;
    public static int returnStep;
    /**
     * Current page (0 or 1) of a long step-3 text; lineCount holds the page count set by
     * isLongText.
     */
    public static int itemIndex = 0;
    public static int lineCount = 0;
    /**
     * Idle time after which code entry moves the cursor past a finished character.
     */
    private static final long FRAME_MILLIS = 1000L;
    private static long lastKeyTime = 0;
    private static int lastKey = 0;
    /**
     * Set by a digit press and cleared whenever the cursor moves; the idle timeout advances only
     * while it is set.
     */
    private static boolean keyHeld = false;
    public static String enteredCode = null;
    /**
     * Eight-slot entry buffer where a 0 char marks the end of the code.
     */
    public static char[] codeChars = null;
    public static int cursorBlink = 0;
    public static int cursorPos = 0;
    /**
     * Copied into Game.registeredId once an accepted reply arrives.
     */
    private static short gameIdShort = 0;
    private static byte attemptCount = 0;

    /**
     * Dispatches on screen once per frame, passing on the frame's key bitmask unchanged.
     */
    public void paintState(int keys, Graphics g) {
        switch (screen) {
            case 0:
                paintMainMenu(keys, g);
                break;
            case 2:
                paintNameEntry(keys, g);
                break;
            case 3:
                paintWaiting(keys, g);
                // The progress bar is drawn after paintWaiting, so it sits over the waiting page.
                Game.drawProgress(g, 100);
                break;
            case 4:
                // Screen 4 ends the flow: it closes the messaging connection and hands control
                // back to Game by resetting its menu index and setting gameState to 20.
                SmsWorker.closeConnection();
                Game.menuIndex = 0;
                Game.gameState = 20;
                break;
            case 5:
                paintResult(keys, g);
                break;
        }
    }

    /**
     * Draws the option list with a '>' cursor and moves the selection
     * with up (bit 1) and down (bit 2).
     */
    public void drawMenu(Graphics g, String items[], int itemCount, int x, int y, int keys) {
        // Labels sit 10 pixels right of the '>' column, one lineHeight apart.
        for (int i = 0; i < itemCount; i++)
            drawShadowedString(g, items[i],
                    x + 10, y + (i * lineHeight), TEXT_ANCHOR);
        // Cursor
        g.drawString(">", x, y + (selectedIndex * lineHeight), TEXT_ANCHOR);
        // Up from row 0 wraps to the last row: with three items, 0 becomes 2. Down wraps through
        // the modulo: 2 becomes 3 % 3 = 0. itemCount must be at least 1, which holds because
        // callers pass non-empty label arrays.
        if ((keys & 1) != 0) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = itemCount - 1;
            selectedIndex %= itemCount;
        } else if ((keys & 2) != 0) {
            selectedIndex++;
            selectedIndex %= itemCount;
        }
    }

    public void paintResult(int keys, Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.setFont(font);

        // Centred on the middle of the 176x220 area; key bit 0x100000 leaves through screen 4.
        drawWrappedText(g, messageText,
                88, 110,
                Graphics.BASELINE | Graphics.HCENTER);
        Game.drawSoftKeys(g, primaryButton, null);
        if ((keys & 0x100000) != 0)
            screen = 4;
    }

    // Draws the text with a black outline and returns the y of the next line
    int drawShadowedString(Graphics g, String text, int x, int y, int anchor) {
        // lineHeight is set by the constructor, so the advance is zero until an instance exists.
        int nextY = y + lineHeight;
        // Four black copies, offset one pixel in each direction, form the outline under the white
        // copy. The Graphics colour is left white for the caller.
        g.setColor(0x000000);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
        return nextY;
    }

    // More than 5 lines are shown on two pages
    public boolean isLongText(String text) {
        boolean longText = false;
        lineCount = 1;
        // Fills game.lines and game.numLines; a heading plus a message that wrap to more than five
        // lines gets two pages.
        game.splitLines(text); //split lines
        if (game.numLines > 5) {
            longText = true;
            lineCount = 2;
        }
        // Clears the shared split buffer so the next helper splits its own text; lineCount keeps
        // the page count, 1 or 2.
        game.numLines = 0;
        game.lines = null;
        return longText;
    }

    /**
     * Builds the page for the current step, draws it, and then acts on this frame's keys. The back
     * and confirm bits change step, screen or pendingAction, or start a transfer.
     */
    public void paintMainMenu(int keys, Graphics g) {
        boolean longMode = false;
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.setFont(font);

        String[] labels = null;
        int labelCount = 0;

        switch (step) {
            case 3:
                // A stored code longer than five characters is shown as-is; otherwise the sender
                // prefix and the decimal id are shown.
                if (inputText.length() > 5) {
                    messageText = inputText;
                } else {
                    messageText = senderPrefix + gameIdDecimal;
                }
                messageText = headingText + '\n' +
                        messageText;
                // Measured after headingText is prepended, so the heading counts toward the
                // five-line limit.
                longMode = isLongText(messageText);

                labels = new String[]
                        {
                                headerText,
                                menuItemText
                        };
                labelCount = labels.length;

                // On two pages, each page gets its own soft-key pair: primary/yes on the first,
                // alternate/action on the second.
                if (longMode) {
                    if (itemIndex == ITEM_YES)
                        Game.drawSoftKeys(g, primaryButton, yesLabel);
                    else
                        Game.drawSoftKeys(g, altButton, actionLabel);
                } else {
                    Game.drawSoftKeys(g, primaryButton, actionLabel);
                }
                break;

            case 1:
            case 0:
                Game.drawSoftKeys(g, primaryButton, defaultLabel);
                break;

            case 2:
                Game.drawSoftKeys(g, retryLabel, defaultLabel);
                break;

            case 4:
                // Step 4 rebuilds its confirmation text from the descriptor each frame, with a
                // single menu entry.
                messageText = news1Text + sms1Param + news3Text;
                labels = new String[]
                        {
                                itemLabel
                        };
                labelCount = labels.length;
                Game.drawSoftKeys(g, primaryButton, actionLabel);
                break;

            default:
                Game.drawSoftKeys(g, primaryButton, defaultLabel);
                break;
        }

        int drawY = MARGIN_TOP;
        g.setClip(0, 0, 176, 220);
        if (longMode) {
            if (itemIndex == ITEM_YES) {
                drawY += 20;
                drawWrappedTextRange(g, messageText, 0, 6,
                        columnX, drawY, TEXT_ANCHOR);
            } else {
                drawY += 20;
                drawY = drawWrappedTextRange(g, messageText, 6, -1,
                        columnX, drawY, TEXT_ANCHOR);
                if (null != labels)
                    drawMenu(g, labels, labelCount,
                            columnX, drawY, keys);
            }
        } else {
            // For a short text, the message is centred at x 88 from y 10, the blank string adds
            // one lineHeight of spacing, and the menu starts below it.
            int finalY = drawWrappedText(g, " ",
                    0, drawWrappedText(g, messageText,
                            88, drawY,
                            Graphics.TOP | Graphics.HCENTER), TEXT_ANCHOR);
            if (null != labels)
                drawMenu(g, labels, labelCount,
                        columnX, finalY, keys);
        }

        // Key bit 0x100000 acts as back or leave.
        if ((keys & 1048576) != 0) {
            switch (step) {
                // Leaving step 2 opens step 3 from its first page and first row.
                case 2:
                    returnStep = step;
                    selectedIndex = 0;
                    itemIndex = 0;
                    step = 3;
                    return;
                case 3:
                    // On the second page of a two-page text this key turns back a page instead of
                    // leaving.
                    if (itemIndex == lineCount - 1
                            && lineCount > 1) {
                        itemIndex--;
                        return;
                    }
                    break;
                default:
                    break;
            }
            screen = 4;

        } else if ((keys & 2064) != 0 ||
                (keys & 524288) != 0) {
            switch (step) {
                case 1:
                    try {
                        // Opens the web link with f=2 plus the base-36 code, game id and session
                        // token. A failing request is ignored, and the flow ends either way.
                        midlet.platformRequest(httpUrl2 +
                                "?f=2&s=" +
                                gameIdHex + "&i=" + gameId
                                + "&u=" + sessionToken
                        );
                    } catch (Exception e1) {
                    }
                    screen = 4;
                    retryRequested = false;
                    break;

                case 2:
                    // Sends an f|3 payload through smsUrl0 and waits with pendingAction
                    // STATE_WAIT_HTTP; on success, paintWaiting leaves with retryRequested set.
                    screen = 3;
                    pendingAction = STATE_WAIT_HTTP;
                    SmsWorker.address = smsUrl0;
                    SmsWorker.outgoingText = smsCommand0 +
                            encode6bit("f|3|i|" + gameId +
                                    "|u|" + sessionToken);
                    if (SmsWorker.outgoingText.length() == 0)
                        SmsWorker.outgoingText += SmsWorker.incomingText;
                    smsWorker.startTransfer(ACTION_SMS);
                    break;

                case 3:
                    // Only the last page acts on the menu; confirming an earlier page turns to the
                    // next one.
                    if (itemIndex == lineCount - 1) {
                        switch (selectedIndex) {
                            case 0:
                                // With a stored record, the first choice skips code entry and goes
                                // to the step-4 send page.
                                if (recordLoaded) {
                                    selectedIndex = 0;
                                    itemIndex = 0;
                                    pendingAction = STATE_SENDING;
                                    step = 4;
                                    break;
                                }
                                // Opens code entry with eight zeroed slots, the cursor at slot 0
                                // and no previous key, so the first digit press starts a fresh
                                // character.
                                screen = 2;
                                cursorPos = 0;
                                lastKey = 0;
                                codeChars = new char[8];
                                enteredCode = null;
                                for (int i = 0; i < 8; ++i) codeChars[i] = 0;
                                cursorBlink = 0;
                                break;
                            case 1:
                                try {
                                    // The second choice opens the f=3 web link and stays on this
                                    // page.
                                    midlet.platformRequest(httpUrl3 +
                                            "?f=3&s=" +
                                            gameIdHex + "&i=" + gameId
                                            + "&u=" + sessionToken
                                    );
                                } catch (Exception e1) {
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        itemIndex++;
                    }
                    break;

                case 4:
                    screen = 3;
                    SmsWorker.address = smsUrl1;
                    // The encoded payload carries the entered code, the base-36 code, the game id
                    // and the session token as |-separated pairs.
                    SmsWorker.outgoingText = smsCommand1 +
                            encode6bit("f|0|n|" + enteredCode + "|l|0|s|" + gameIdHex +
                                    "|i|" + gameId +
                                    "|u|" + sessionToken);
                    smsWorker.startTransfer(ACTION_SMS);
                    // Setting pendingAction after starting the transfer makes paintWaiting poll it
                    // as the outgoing code message.
                    pendingAction = STATE_SENDING;
                    break;

                default:
                    break;
            }
        }
    }

    // Multi-tap input: repeated presses of the same key cycle through its characters
    void onDigitKey(int gameCode) {
        // Game.keyChars gives each key's first character; key k cycles from keyChars[k-'2'] up to
        // one below keyChars[k-'2'+1], so the table needs an entry beyond the highest key.
        keyHeld = true;
        // A different key starts a new character in the next slot; at slot 7 it is ignored and
        // lastKey keeps the earlier key.
        if (0 != lastKey && lastKey != gameCode) {
            if (cursorPos < 7) {
                cursorPos++;
                codeChars[cursorPos] =
                        Game.keyChars[gameCode - '2'];
                lastKey = gameCode;
            }
        } else {
            // On the first press into a slot not already holding the key's first character, the
            // slot is primed one below it, so the increment yields that first character.
            if (Game.keyChars[gameCode - '2'] != codeChars[cursorPos] && 0 == lastKey) {
                codeChars[cursorPos] = (char) (Game.keyChars[gameCode - '2'] - 1);
            }
            // If keyChars started 'a','d', pressing '2' repeatedly gives 'a', 'b', 'c', and then
            // 'd' wraps back to 'a'.
            codeChars[cursorPos]++;
            if (codeChars[cursorPos] == Game.keyChars[gameCode + 1 - '2'])
                codeChars[cursorPos] = Game.keyChars[gameCode - '2'];
            lastKey = gameCode;
        }
    }

    /**
     * Draws the eight-character entry box and applies this frame's key to codeChars. Confirming a
     * non-empty code stores it in enteredCode and moves to step 4.
     */
    public void paintNameEntry(int keys, Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        drawWrappedText(g, titleText, 88, 10, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFF0000);
        g.fillRect(24, 52, 128, 24);
        g.setColor(0x000000);
        g.drawRect(24, 52, 127, 23);
        drawWrappedText(g, promptText, 88, 80, Graphics.TOP | Graphics.HCENTER);
        int textX = 35;
        int textY = 54;
        g.setColor(0xFFFFFF);
        int length;
        // Characters are drawn 14 pixels apart up to the first empty slot.
        for (length = 0; length < 8 && codeChars[length] != 0; length++) {
            g.drawChar(codeChars[length], textX + 14 * length, textY, TEXT_ANCHOR);
        }
        // Blinking cursor
        cursorBlink++;
        // The counter reaches 8 after eight frames, draws the underscore once and restarts, so the
        // cursor shows one frame in eight.
        if (cursorBlink % 16 > 7) {
            g.drawChar('_', textX + 14 * cursorPos, textY + 3, TEXT_ANCHOR);
            cursorBlink = 0;
        }
        Game.drawSoftKeys(g, primaryButton, actionLabel);
        if (keys != 0) {
            // Bit 8 moves right only onto a slot after a filled one and not past slot 7.
            if ((keys & 8) != 0 && cursorPos < 7 && codeChars[cursorPos] != 0) {
                cursorPos++;
                keyHeld = false;
                lastKey = 0;
            } else if ((keys & 4) != 0) {
                codeChars[cursorPos] = 0;
                keyHeld = false;
                if (cursorPos > 0) {
                    cursorPos--;
                }
                lastKey = 0;
            } else if ((keys & 0xff00) != 0) {
                onDigitKey(Game.lastKeyCode);
            } else if ((keys & 0x10) == 0 && (keys & 0x80000) == 0) {
                if ((keys & 0x100000) != 0) {
                    screen = 0;
                    step = 3;
                }
            } else if (codeChars[0] != 0) {
                screen = 0;
                selectedIndex = 0;
                pendingAction = STATE_SENDING;
                step = 4;
                int codeLength;
                // Counts up to the first empty slot: slots 'a','b',0 give length 2, so enteredCode
                // is "ab".
                for (codeLength = 0; codeLength < 8 && codeChars[codeLength] != 0; codeLength++) {
                }
                enteredCode = new String(codeChars, 0, codeLength);
            }
            // Any key restarts the idle timer, so the auto-advance counts from the last press.
            lastKeyTime = System.currentTimeMillis();
        } else {
            // Without input for a second the cursor moves on
            long now = System.currentTimeMillis();
            // After more than a second without keys, a finished character is accepted and the
            // cursor moves on.
            if (now - lastKeyTime > FRAME_MILLIS) {
                if (cursorPos < 7 && codeChars[cursorPos] != 0 && keyHeld) {
                    keyHeld = false;
                    cursorPos++;
                    lastKey = 0;
                }
                lastKeyTime = now;
            }
        }
    }

    /**
     * Splits the text, draws each line with an outline, and returns the y just below the last
     * line.
     */
    public int drawWrappedText(Graphics g, String text, int x, int y, int align) {
        int yFinal = y;
        game.splitLines(text); //split lines
        for (int i = 0; i < game.numLines; ++i)
            yFinal = drawShadowedString(g, game.lines[i],
                    x, yFinal, align);
        game.numLines = 0;
        game.lines = null;
        return yFinal;
    }

    /**
     * Draws split lines from firstLine up to lastLine, excluding lastLine; -1 means through the
     * last line. It returns the next y.
     */
    public int drawWrappedTextRange(Graphics g, String text, int firstLine, int lastLine, int x, int y, int align) {
        int currentY = y;
        game.splitLines(text); //split lines
        if (lastLine == -1) lastLine = game.numLines;
        for (int i = firstLine; i < lastLine; ++i)
            currentY = drawShadowedString(g, game.lines[i],
                    x, currentY, align);
        game.numLines = 0;
        game.lines = null;
        return currentY;
    }

    /**
     * Shows waitText and polls SmsWorker each frame, moving pendingAction through its states. It
     * ends on screen 4 or on the result page.
     */
    public void paintWaiting(int keys, Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.setFont(font);

        g.drawString(waitText, 88, 110,
                Graphics.BASELINE | Graphics.HCENTER);
        Game.drawSoftKeys(g, primaryButton, null);
        if ((keys & 0x100000) != 0)
            screen = 4;

        switch (pendingAction) {
            case STATE_SENDING:
            case STATE_WAIT_SMS:
            case STATE_WAIT_HTTP:
                // SmsWorker.startTime is in seconds; more than 180 seconds without a result shows
                // the result page.
                if ((((long) System.currentTimeMillis()) / 1000) - SmsWorker.startTime > 180) {
                    pendingAction = STATE_SENDING;
                    // Result code -13 selects timeoutText; any other code uses defaultMessage.
                    messageText = SmsWorker.resultCode == -13
                            ? timeoutText
                            : defaultMessage;
                    screen = 5;
                    break;
                }
                if (SmsWorker.finished)
                    if (SmsWorker.resultCode == 0) {
                        SmsWorker.incomingText = "";
                        // A successful code message is followed by a second transfer, started with
                        // argument 2, whose reply the STATE_SENT branch reads.
                        if (pendingAction == STATE_SENDING) {
                            // the code was sent, now wait for the reply
                            pendingAction = STATE_SENT;
                            smsWorker.startTransfer((byte) 2);
                        } else {
                            try {
                                // A successful follow-up transfer pauses six seconds and then
                                // leaves the flow.
                                Thread.sleep(sleepMillis);
                            } catch (Exception xError) {
                            }
                            screen = 4;
                            if (pendingAction == STATE_WAIT_HTTP)
                                retryRequested = true;
                        }
                    } else {
                        if (SmsWorker.resultCode != 0) {
                            // Zeroing startTime makes the 180-second check true on the next frame,
                            // because now/1000 - 0 exceeds 180, so a failure ends on the result
                            // page.
                            SmsWorker.startTime = 0;
                        }
                    }
                break;

            case STATE_SENT:
                if (SmsWorker.finished) {
                    int p = SmsWorker.incomingText.indexOf('|');
                    if (p > 0) {
                        SmsWorker.address = "sms://" + SmsWorker.incomingText.substring(p + 1);
                        SmsWorker.incomingText = SmsWorker.incomingText.substring(0, p);
                        pendingAction = STATE_WAIT_SMS;
                    } else {
                        // Replies under five characters are replaced by fallbackCode and not
                        // stored. A five-character reply is registered here, but saveToRecordStore
                        // keeps only longer text.
                        if (SmsWorker.incomingText.length() < 5)
                        {
                            SmsWorker.incomingText = fallbackCode;
                        } else {
                            Game.registeredId = gameIdShort;
                            saveToRecordStore(SmsWorker.incomingText);
                        }
                        selectedIndex = 0;
                        itemIndex = 0;
                        // Returns to step 3, which shows the stored text when it is longer than
                        // five characters.
                        screen = 0;
                        step = 3;
                    }
                    SmsWorker.closeConnection();

                } else if (SmsWorker.resultCode != 0) {
                    SmsWorker.closeConnection();
                    messageText = SmsWorker.resultCode == -13
                            ? timeoutText
                            : defaultMessage;
                    screen = 5;
                } else if (!SmsWorker.finished &&
                        (((long) System.currentTimeMillis()) / 1000 - SmsWorker.startTime > timeoutSeconds)) {
                    SmsWorker.closeConnection();
                    messageText = defaultMessage;
                    screen = 5;
                }
                break;

            default:
                // Any other pendingAction, such as STATE_IDLE, ends on the failText page.
                messageText = failText;
                screen = 5;
                break;
        }
    }

    protected UnlockScreen() {
        // lineHeight is static, so creating the instance sets the spacing used by all static-state
        // drawing.
        lineHeight = font.getHeight();
    }

    /**
     * Loads descriptor properties, builds a session token, then reads the record store. It must
     * run before start and before any painting.
     */
    public static void init(cMIDlet app, Game mainGame, long startTime) {
        recordLoaded = false;
        midlet = app;
        game = mainGame;
        // The game id is the base-36 form of the numeric GGI property; a missing or non-numeric
        // value makes parseLong throw NumberFormatException.
        gameId = Long.toString(Long.parseLong(midlet.getAppProperty("GGI")), 36);
        smsUrl0 = "sms://" + midlet.getAppProperty("SMS0U");
        smsCommand0 = midlet.getAppProperty("SMS0C") + ' ';
        httpUrl2 = "http://" + midlet.getAppProperty("HTTP0U2");
        httpUrl3 = "http://" + midlet.getAppProperty("HTTP0U3");
        smsUrl1 = "sms://" + midlet.getAppProperty("SMS1U");
        smsReplyUrl = "sms://:" + midlet.getAppProperty("SMS1UR");
        smsCommand1 = midlet.getAppProperty("SMS1C") + ' ';
        sms1Param = midlet.getAppProperty("SMS1P");
        smsUrl2 = "sms://" + midlet.getAppProperty("SMS2U");
        smsCommand2 = midlet.getAppProperty("SMS2C") + ' ';
        news1Text = Game.replaceSeparator(midlet.getAppProperty("SMSNEWS1"), (char) 94);
        news3Text = Game.replaceSeparator(midlet.getAppProperty("SMSNEWS3"), (char) 94);
        // Joins the time, free memory and JAR size in base 36 and keeps the last 15 characters
        // when longer.
        sessionToken = Long.toString(System.currentTimeMillis(), 36)
                + Long.toString(Runtime.getRuntime().freeMemory(), 36)
                + Long.toString(Long.parseLong(midlet.getAppProperty("MIDlet-Jar-Size")), 36);
        if (sessionToken.length() > 15) {
            sessionToken = sessionToken.substring(sessionToken.length() - 15);
        }
        inputText = "-";
        // VERIFICO SI ESTA REGISTRADO EL CODIGO
        saveToRecordStore(inputText);
        ready = true;
    }

    /**
     * Text longer than five characters is saved; shorter text only reads. Record 1 holds the
     * encode6bit form of the session token and record 2 the code.
     */
    public static void saveToRecordStore(String textChange) {
        if (textChange.length() > 5) inputText = textChange;
        textChange.getBytes();
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(gameId, true);
            // An empty store gets only the encoded token; code text passed on this call is not
            // written.
            if (recordStore.getNumRecords() <= 0) {
                dataChanged = true;
                // first record: the encoded session token
                byte[] sessionTokenByte = encode6bit(sessionToken).getBytes();
                recordStore.addRecord(sessionTokenByte,
                        0, sessionTokenByte.length);
            } else if (recordStore.getNumRecords() == 1) {
                // RMS record ids start at 1, so record 1 is the token written on first run.
                sessionToken = decode6bit(new String(recordStore.getRecord(1)));
                if (textChange.length() > 5) {
                    recordLoaded = true;
                    recordStore.addRecord(inputText.getBytes(),
                            0, inputText.getBytes().length);
                }
            } else if (recordStore.getNumRecords() == 2) {
                sessionToken = decode6bit(new String(recordStore.getRecord(1)));
                recordLoaded = true;
                // With two records, longer text overwrites the code; otherwise the stored code is
                // read into inputText.
                if (textChange.length() > 5) {
                    recordStore.setRecord(2, inputText.getBytes(),
                            0, inputText.getBytes().length);
                } else {
                    inputText = new String(recordStore.getRecord(2));
                }
            }

        } catch (RecordStoreException ex) {
            // A null token makes start show the failText page.
            sessionToken = null;
        } finally {
            try {
                // Errors when closing are swallowed, including when opening failed and recordStore
                // is still null.
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Resets per-attempt state, records the code in base 36 and decimal, and chooses the first
     * page from mode. It relies on init having set sessionToken.
     */
    public static void start(short gameCode, byte mode, byte option) {
        started = false;
        gameIdHex = Integer.toString(gameCode, 36);
        gameIdDecimal = String.valueOf(gameCode);
        gameIdShort = gameCode;
        pendingAction = STATE_IDLE;
        waitingForReply = false;
        sending = false;

        // Each start creates a new SmsWorker, used by every transfer in this attempt.
        smsWorker = new SmsWorker();

        if (null == sessionToken) {
            messageText = failText;
            screen = 5;
        } else {
            // KIND_SMS and the default both open step 3 on its first page; the default leaves
            // selectedIndex as it was.
            switch (startMode = mode) {
                case KIND_SMS:
                    screen = 0;
                    itemIndex = 0;
                    selectedIndex = 0;
                    step = 3;
                    break;
                case KIND_PLAIN:
                    messageText = subText;
                    selectedIndex = 0;
                    screen = 0;
                    step = 1;
                    break;
                default:
                    screen = 0;
                    itemIndex = 0;
                    step = 3;
                    break;
            }
        }
    }

    private static char setBit(char c, int e, boolean canAdd) {
        // Returns c with bit e set when canAdd is true, or cleared otherwise.
        return canAdd ? (char) (c | (1 << e)) : (char) (c & ~(1 << e));
    }

    // Packs the low 8 bits of each char into 6-bit symbols of BASE64_ALPHABET
    public static String encode6bit(String text) {
        // Text "A" (65, bits read low first) gives symbols 1 and 1, so it encodes to "bb".
        int bitsOut = 0;
        char byteOut = 0;
        StringBuffer out = new StringBuffer();
        if (null != text)
            for (int i = 0; i < text.length(); i++) {
                char n = text.charAt(i);
                // Bits are taken least significant first, eight per char; higher bits of the char
                // are dropped.
                for (int k = 0; k < 8; ++k) {
                    if (bitsOut == 6) {
                        out.append(BASE64_ALPHABET.charAt(byteOut));
                        byteOut = 0;
                        bitsOut = 0;
                    }
                    byteOut = setBit(byteOut, bitsOut++, (n & 0x01) > 0);
                    n >>= 1;
                }
            }
        // Emits the last partly filled symbol.
        if (bitsOut > 0) {
            out.append(BASE64_ALPHABET.charAt(byteOut));
        }
        if (bitsOut == 6) {
            // When the input length is a multiple of three, the bits end exactly on a symbol, so
            // an extra index-0 symbol follows. It lets decode6bit flush the last byte.
            out.append(BASE64_ALPHABET.charAt(0));
        }

        return out.toString();
    }

    // Reverse of encode6bit
    public static String decode6bit(String in) {
        // Takes six bits per symbol, low first, and rebuilds 8-bit chars; "bb" gives back "A".
        int bitsOut = 0;
        char byteOut = 0;
        char byteIn = 0;
        StringBuffer out = new StringBuffer();
        if (null != in) {
            for (int i = 0; i < in.length(); i++) {
                // A character outside the alphabet gives index -1, which the cast and mask turn
                // into 0xFF, so it contributes six one-bits.
                byteIn = (char) (BASE64_ALPHABET.indexOf(in.charAt(i)));
                byteIn &= 0xFF;
                for (int n = 0; n < 6; ++n) {
                    // A byte is written only when another bit follows it, so trailing bits that
                    // never complete and flush a byte are dropped.
                    if (bitsOut == 8) {
                        out.append(byteOut);
                        byteOut = 0;
                        bitsOut = 0;
                    }
                    byteOut = setBit(byteOut, bitsOut++, (byteIn & 0x01) > 0);
                    byteIn >>= 1;
                }
            }
        }
        return out.toString();
    }


}
