/*
 * Runs the game on one full-screen canvas: a thread asks for a repaint about every 50 ms, and
 * paint does all the work for that frame, from reading keys to moving and drawing. Key handlers
 * only set bits in keyState and keysPressed, and paint takes the latched presses once per frame
 * and dispatches on gameState to the menu, a tick of play or the unlock screen. newGame and
 * startLevel build a board in Flags and serve a ball; play moves the paddle and balls and hands
 * brick hits to Flags, while drawPlay moves the falling capsules and applies the caught ones.
 * State is shared through static fields that other classes read and write, and the constructor
 * must load texts.txt before the first paint indexes texts.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The full-screen canvas of the game: the menu, the loop that plays the levels, the capsules, the
 * sounds and the trial gate. Positions on the playfield are fixed point, 256 to the pixel.
 */
public class Game extends Canvas implements Runnable {

    /** The game's code: registeredId must equal it to play past the trial. */
    static final short GAME_CODE = 1207;

    /** Levels of levels.dat that are played without registering. */
    static final int TRIAL_LEVELS = 2;

    /**
     * gameState is 5 while a level is played, 20 in the menu and this value while the unlock
     * screen runs; paint draws nothing for any other value.
     */
    static final int STATE_UNLOCK = 30;

    /**
     * Target length of a frame: run sleeps what is left of 50 ms, which gives about 20 frames a
     * second.
     */
    static final int FRAME_MILLIS = 50;

    /**
     * Set by pauseGame; paint then skips play and run stops asking for repaints, so no tick
     * happens while paused.
     */
    static boolean paused;
    static int gameState;
    /**
     * 0 selects play and 1 selects exit; menu flips between the two.
     */
    static int menuIndex;

    /**
     * Bits of the keys held now, set on press and cleared on release; play reads it for steering.
     */
    static int keyState;
    /**
     * Bits of every key pressed since the last frame; paint takes and clears it, so a press and
     * release between two frames still counts.
     */
    static int keysPressed;
    static int lastKeyCode;
    static char[] keyChars = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', 'Z' + 1};

    String[] lines;
    int numLines;

    /**
     * Only the first ballCount slots are live; a lost ball is replaced by the last live one.
     */
    static Ball[] balls = new Ball[2];
    static int ballCount;
    static Paddle paddle;
    static Flags bricks;
    static int[] paddleWidths = {30, 35, 40, 45, 50};
    static Game court;
    Ball twinBall;
    static int lives;

    static boolean demoMode;
    static boolean speedReset;
    static int difficulty;

    static int bounceState;
    static int pendingEffect;
    static int[] effects = {0};
    static int effectIndex;
    static boolean drawingPaddle;
    static int delayBase;

    static long score;
    /**
     * Set to 2 by item 8 and back to 1 by serve.
     */
    static int scoreMultiplier = 1;

    static Player soundPlayer;
    static EventPump pump;

    static Vector animations = new Vector();
    static Vector capsules = new Vector();
    static SpriteSet flashSprites;
    static SpriteSet capsuleSheet;
    static SpriteSet font;
    static SpriteSet[] spriteSets = new SpriteSet[6];
    static TileAnimation tileAnim;
    /**
     * True while at least one capsule is on screen; drawPlay recomputes it each frame.
     */
    static boolean capsuleFalling;
    /**
     * Set when the whole screen must be drawn again: on a new level and after resume.
     */
    static boolean redrawAll;
    static Random random = new Random();
    /**
     * Counts from 0; the score bar shows levelIndex + 1, and difficulty grows by 10 per level.
     */
    static int levelIndex;
    /** Where each level of levels.dat starts after the count: the earlier levels' 5 + 2 * w * h. */
    static int[] levelOffsets = {0, 115, 230, 367};

    static Image[] imageCache = new Image[150];
    static boolean forceCache;
    static boolean highCacheSlots;
    static boolean narrowFont;
    static SpriteSet ballSprites;

    static short registeredId;

    /** Game's own lines from texts.txt, after UnlockScreen's. */
    static String[] texts;
    /**
     * Frames left to show the message line; showMessage sets 40, which at 50 ms a frame is about
     * two seconds.
     */
    static int messageTimer;
    /**
     * Position of the moving bar in drawProgress, advanced by 3 on each call.
     */
    static int progressTick;

    UnlockScreen unlock;
    /**
     * Loop condition of run; startGame sets it before starting the thread, exitGame clears it.
     */
    boolean running;

    Game() {
        // Sprite sets are loaded once here into static fields, and the texts are loaded before any
        // paint, since menu and drawPlay index texts.
        setFullScreenMode(true);
        court = this;
        ballSprites = loadSprites("/ball");
        flashSprites = loadSprites("/flash");
        spriteSets[5] = loadSprites("/explosion");
        capsuleSheet = loadSprites("/capsules");
        font = loadSprites("/font");
        bricks = new Flags();
        loadTexts();
    }

    static SpriteSet loadSprites(String name) {
        SpriteSet set = new SpriteSet();
        set.loadSprite(name, true);
        return set;
    }

    /**
     * One line a text, '^' for a line break: UnlockScreen's 25 fields in their declared order,
     * then Game's own lines.
     */
    static void loadTexts() {
        // The stream is read byte by byte into memory and decoded as UTF-8 in one go, so
        // multi-byte characters are never split.
        Vector found = new Vector();
        try {
            InputStream in = Game.class.getResourceAsStream("/texts.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // Each line ends at '\n'; text after the last '\n' is not taken, so the file's last
            // line needs one too, and a '\r' before it would stay in the line.
            for (int end = all.indexOf('\n'); end >= 0; end = all.indexOf('\n', start)) {
                found.addElement(replaceSeparator(all.substring(start, end), '^'));
                start = end + 1;
            }
        } catch (Exception e) {
        }
        // t[0] to t[24] go to UnlockScreen and the rest to texts, so the file needs at least 25
        // lines, and 31 for the texts[0] to texts[5] that Game reads.
        String[] t = new String[found.size()];
        found.copyInto(t);
        UnlockScreen.pageTitle = t[0];
        UnlockScreen.defaultLabel = t[1];
        UnlockScreen.itemLabel = t[2];
        UnlockScreen.retryLabel = t[3];
        UnlockScreen.headerText = t[4];
        UnlockScreen.titleText = t[5];
        UnlockScreen.promptText = t[6];
        UnlockScreen.senderPrefix = t[7];
        UnlockScreen.waitText = t[8];
        UnlockScreen.failText = t[9];
        UnlockScreen.fallbackCode = t[10];
        UnlockScreen.timeoutText = t[11];
        UnlockScreen.defaultMessage = t[12];
        UnlockScreen.headingText = t[13];
        UnlockScreen.subText = t[14];
        UnlockScreen.menuItemText = t[15];
        UnlockScreen.okLabel = t[16];
        UnlockScreen.cancelLabel = t[17];
        UnlockScreen.skipLabel = t[18];
        UnlockScreen.primaryButton = t[19];
        UnlockScreen.altButton = t[20];
        UnlockScreen.yesLabel = t[21];
        UnlockScreen.actionLabel = t[22];
        UnlockScreen.noLabel = t[23];
        UnlockScreen.extraLabel = t[24];
        texts = new String[t.length - 25];
        System.arraycopy(t, 25, texts, 0, texts.length);
    }

    void startGame() {
        // The unlock screen is set up before the loop starts, since paint in STATE_UNLOCK calls
        // unlock.paintState.
        UnlockScreen.init(cMIDlet.instance, this, System.currentTimeMillis());
        unlock = new UnlockScreen();
        menuIndex = 0;
        gameState = 20;
        running = true;
        pump = new EventPump(this);
        pump.start();
        // Started after running is set, so the first check in run passes.
        new Thread(this).start();
    }

    void pauseGame() {
        paused = true;
        stopSound(soundPlayer);
    }

    void resumeGame() {
        paused = false;
        // The next frame redraws the whole screen.
        redrawAll = true;
        repaint();
    }

    void exitGame() {
        // run ends after its current frame; the sound pump is stopped separately.
        running = false;
        pump.stop();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            // Time left of the 50 ms frame: a 30 ms frame sleeps 20 ms, while a 60 ms frame gives
            // -10 and sleeps the 5 ms floor, so other threads still get time.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Digits set only their own bit, 0x100 << (digit - '2'); the soft keys set 0x100000 (left)
     * and 0x80000 (right); other keys set 1, 2, 4, 8 or 0x10 by their game action.
     */
    int keyBit(int code) {
        // Example: '2' gives 0x100, '5' gives 0x800 and '9' gives 0x8000.
        if (code >= '2' && code <= '9') {
            return 0x100 << (code - '2');
        }
        if (code == -6) {
            return 0x100000;
        }
        if (code == -7) {
            return 0x80000;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key code;
        // such keys set no bit.
        try {
            switch (getGameAction(code)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 0x10;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int code) {
        lastKeyCode = code;
        int bit = keyBit(code);
        // keyState records the key as held, keysPressed latches it until paint takes it.
        keyState |= bit;
        keysPressed |= bit;
    }

    protected void keyReleased(int code) {
        // Only the held bit is cleared; the latched press stays for the next frame.
        keyState &= ~keyBit(code);
    }

    protected void paint(Graphics g) {
        // Taking and clearing the latched presses first means a press is seen by the next frame
        // only and not again.
        int keys = keysPressed;
        keysPressed = 0;
        // SpriteSet.canvasGraphics is pointed at this frame's graphics before any state draws.
        SpriteSet.canvasGraphics = g;
        switch (gameState) {
            case 5:
                if (!paused) {
                    play(keys);
                }
                // play can switch to the unlock screen at a new level or to the menu at game over;
                // the playfield is drawn only if play is still the state.
                if (gameState == 5) {
                    drawPlay(g);
                }
                break;
            case 20:
                menu(keys, g);
                break;
            case STATE_UNLOCK:
                unlock.paintState(keys, g);
                break;
            default:
                break;
        }
    }

    void menu(int keys, Graphics g) {
        // UP and DOWN both toggle, as there are only two items.
        if ((keys & 1) != 0 || (keys & 2) != 0) {
            menuIndex = 1 - menuIndex;
        }
        if ((keys & 0x10) != 0) {
            // FIRE acts before drawing and returns, so the frame that starts a game draws no menu.
            if (menuIndex == 0) {
                newGame();
                return;
            }
            cMIDlet.instance.destroyApp(true);
            return;
        }
        // The menu clears the whole 176 by 220 screen and draws texts[0] and texts[1] centred, 24
        // pixels apart, the chosen one in yellow.
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        for (int i = 0; i < 2; i++) {
            g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(texts[i], 88, 90 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
    }

    void newGame() {
        score = 0;
        lives = 3;
        levelIndex = 0;
        startLevel();
    }

    /**
     * Past the trial levels an unregistered game opens the unlock screen instead; past the last
     * level of levels.dat every board is generated.
     */
    void startLevel() {
        // Levels 0 and 1 are free; from levelIndex 2 on, registeredId must equal GAME_CODE, else
        // the SMS unlock screen starts and no board is loaded.
        if (levelIndex >= TRIAL_LEVELS && registeredId != GAME_CODE) {
            UnlockScreen.start(GAME_CODE, UnlockScreen.KIND_SMS, (byte) 0);
            gameState = STATE_UNLOCK;
            return;
        }
        // With four offsets, levels 0 to 3 come from levels.dat and levelIndex 4 onward is
        // generated. Example on the offsets: 115 = 5 + 2 * 55 for an 11 by 5 board, while the
        // third level spans 367 - 230 = 137 = 5 + 2 * 66.
        BoardGenerator.initialized = levelIndex >= levelOffsets.length;
        // The hit queue of the previous level is emptied before the new board is loaded.
        Flags.queueHead = Flags.queueTail = 0;
        bricks.loadLevel(levelIndex);
        // Drawn once per level: black, with grey walls below the 25-pixel score bar, 11 pixels
        // wide on the left, 9 on the right from x 167 and 5 on top from y 25.
        Image background = Image.createImage(176, 220);
        Graphics g = background.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0x808080);
        g.fillRect(0, 25, 11, 195);
        g.fillRect(167, 25, 9, 195);
        g.fillRect(0, 25, 176, 5);
        bricks.background = background;
        // Example: levelIndex 2 gets difficulty 20, so getBallSpeed gives 1024 + 100 = 1124.
        difficulty = 10 * levelIndex;
        speedReset = true;
        redrawAll = true;
        // Effects and capsules of the last level are dropped before the serve.
        animations.removeAllElements();
        capsules.removeAllElements();
        serve();
        // Set last, so the first playing frame sees a fully built level.
        gameState = 5;
    }

    /**
     * A new paddle holding a new ball: the capsules' effects end here.
     */
    void serve() {
        // The ball starts at the paddle's centre and is held by it through paddle.ball, so play
        // does not move it until fire releases it.
        paddle = new Paddle();
        Paddle.magnetCooldown = 0;
        scoreMultiplier = 1;
        twinBall = null;
        balls[0] = new Ball(paddle.centerX, paddle.y, 0, 0);
        ballCount = 1;
        paddle.ball = balls[0];
        paddle.update();
    }

    static int getBallSpeed() {
        // In fixed point 1024 is 4 pixels; each level adds 50, as difficulty grows by 10 per
        // level.
        return 1024 + 5 * difficulty;
    }

    /**
     * One tick of play: keys, paddle, balls, bricks; then a lost life or the next level.
     */
    void play(int keys) {
        // A board with no solid bricks left ends the level at the start of the next tick.
        if (Flags.solidCount == 0) {
            levelIndex++;
            startLevel();
            return;
        }
        // Steering reads held keys, so holding LEFT or RIGHT keeps accelerating; FIRE reads only
        // new presses.
        if ((keyState & 4) != 0) {
            paddle.accelerate(false);
        }
        if ((keyState & 8) != 0) {
            paddle.accelerate(true);
        }
        if ((keys & 0x10) != 0) {
            // Fire releases a held ball first; with no ball held, the magnet or turret is armed
            // only when the paddle has that flag, and sparks are spawned.
            if (paddle.ball != null) {
                paddle.releaseBall();
            } else {
                paddle.magnetPressed = (paddle.flags & 2) != 0;
                paddle.turretPressed = (paddle.flags & 8) != 0;
                paddle.spawnSparks();
            }
        }
        paddle.update();
        for (int i = 0; i < ballCount; i++) {
            Ball ball = balls[i];
            // A held ball moves with the paddle, not on its own.
            if (ball == paddle.ball) {
                continue;
            }
            ball.move();
            bricks.moveAndCollide(ball);
            if (ball.intersects(paddle)) {
                // With the magnet (flag 2) a falling ball is held until fire.
                if ((paddle.flags & 2) != 0 && paddle.ball == null && ball.dy > 0) {
                    paddle.ball = ball;
                    // While the ball is held, dx keeps its offset from the paddle centre.
                    ball.dx = ball.x - paddle.centerX;
                } else {
                    // rebound gets the hit point's offset from the paddle centre and the paddle
                    // width.
                    ball.rebound(ball.x - paddle.centerX, paddle.width, true);
                }
            }
        }
        // Hits queued by brick collisions are handled after every ball has moved.
        if (Flags.queueHead != Flags.queueTail) {
            bricks.processQueue();
        }
        bricks.advancePower();
        if (Flags.detonating) {
            bricks.tickPhase();
        }
        bricks.updateWanderers();
        // Walked backwards because a lost ball is overwritten by the last live one: with two balls
        // and ball 0 lost, balls[0] takes balls[1], slot 1 is cleared and ballCount drops to 1,
        // and the moved ball was already checked. y >> 8 >= 197 means at or below pixel row 197.
        for (int i = ballCount - 1; i >= 0; i--) {
            if (balls[i].y >> 8 >= 197) {
                balls[i] = balls[--ballCount];
                balls[ballCount] = null;
            }
        }
        // With one ball left no twin remains.
        if (ballCount == 1) {
            twinBall = null;
        }
        if (ballCount == 0) {
            // At zero lives the game-over event is queued and the menu returns; otherwise event 1
            // is queued, falling capsules vanish and a new ball is served.
            lives--;
            if (lives == 0) {
                triggerEvent(2, true);
                menuIndex = 0;
                gameState = 20;
                return;
            }
            triggerEvent(1, true);
            capsules.removeAllElements();
            serve();
        }
    }

    void drawPlay(Graphics g) {
        // The board is drawn with the full clip; from here on drawing is clipped to the playfield
        // below the 25-pixel bar.
        bricks.render(g, false);
        g.setClip(0, 25, 176, 195);
        // Both lists are walked backwards so that removing an element does not skip the next one.
        for (int i = animations.size() - 1; i >= 0; i--) {
            TileAnimation animation = (TileAnimation) animations.elementAt(i);
            animation.draw(0, 0, 0, true, false);
            if (animation.finished) {
                animations.removeElementAt(i);
            }
        }
        for (int i = capsules.size() - 1; i >= 0; i--) {
            Scroller capsule = (Scroller) capsules.elementAt(i);
            capsule.scroll(true);
            if (capsule.overlaps(paddle)) {
                capsules.removeElementAt(i);
                applyCapsule(capsule.item);
            } else if (capsule.scrollY >> 8 >= 197 - capsule.renderer.getHeight()) {
                capsules.removeElementAt(i);
            }
        }
        capsuleFalling = capsules.size() > 0;
        for (int i = 0; i < ballCount; i++) {
            balls[i].render(g);
        }
        paddle.drawPaddle(g, false);
        g.setClip(0, 0, 176, 25);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 25);
        // Score on the left, lives and the 1-based level on the right, each after its label from
        // texts.
        font.drawText(g, texts[2] + ' ' + score, 2, 16, 0);
        font.drawText(g, texts[3] + ' ' + lives + ' ' + texts[4] + ' ' + (levelIndex + 1), 174, 16, Graphics.RIGHT);
        // messageTimer counts down by one per drawn frame.
        if (messageTimer > 0) {
            messageTimer--;
            g.setClip(0, 0, 176, 220);
            font.drawText(g, texts[5], 88, 140, Graphics.HCENTER);
        }
    }

    static void addAnimation(TileAnimation animation) {
        animations.addElement(animation);
    }

    /**
     * Items 1 to 14 drop a capsule from (x, y); other items drop nothing.
     */
    static void spawnBonus(int item, int x, int y) {
        // Item 1 shows frame 0 of the capsule sheet and item 14 shows frame 13.
        if (item < 1 || item > 14) {
            return;
        }
        Scroller capsule = new Scroller(capsuleSheet);
        capsule.item = item;
        capsule.renderer.setFrame(item - 1);
        capsule.scrollX = x;
        capsule.scrollY = y;
        capsules.addElement(capsule);
        capsuleFalling = true;
    }

    /**
     * What a caught capsule does, by its item.
     */
    void applyCapsule(int item) {
        switch (item) {
            case 6:
            case 14:
                // sizeIndex is kept from 0 to 4: items 6 and 14 widen the paddle, items 1 and 11
                // narrow it, each by one step.
                if (paddle.sizeIndex < 4) {
                    paddle.sizeIndex++;
                }
                break;
            case 1:
            case 11:
                if (paddle.sizeIndex > 0) {
                    paddle.sizeIndex--;
                }
                break;
            case 2:
                // Flag 2 is the magnet that play uses to hold a falling ball, and flag 8 is the
                // turret armed on fire.
                paddle.addFlags(2);
                break;
            case 3:
            case 13:
                paddle.addFlags(8);
                break;
            case 9:
                paddle.addFlags(0x10);
                break;
            case 5:
                paddle.addFlags(0x4000);
                break;
            case 4:
            case 10:
                for (int i = 0; i < ballCount; i++) {
                    // Every ball in play gets the new shape; items 4 and 10 set different shapes.
                    balls[i].shape = item == 4 ? 3072 : 3073;
                }
                break;
            case 7:
            case 12:
                // At most one twin is made, since the loop stops once twinBall is set: it copies
                // the first ball the paddle does not hold and mirrors its dx, so the two fly
                // apart. With only a held ball nothing happens. twinBall is null only while one
                // ball is in play, so two slots suffice.
                for (int i = 0; i < ballCount && twinBall == null; i++) {
                    if (balls[i] != paddle.ball) {
                        twinBall = new Ball(balls[i], 1);
                        twinBall.dx = -twinBall.dx;
                        balls[ballCount++] = twinBall;
                    }
                }
                break;
            case 8:
                // Stays 2 until serve resets it.
                scoreMultiplier = 2;
                break;
            default:
                break;
        }
    }

    static void showMessage() {
        messageTimer = 40;
    }

    static void playSound(int note, int n) {
        try {
            // playTone takes a duration in milliseconds and a volume from 0 to 100: n = 3 gives a
            // 150 ms tone at full volume.
            Manager.playTone(note, 50 * n, 100);
        } catch (Exception e) {
        }
    }

    static void triggerEvent(int event, boolean flag) {
        // enqueue hands the event number to the EventPump started in startGame.
        pump.enqueue(event);
    }

    /**
     * Plays sound event i from /sound<i>.wav; false while the last one still plays.
     */
    boolean tryPlay(int i) {
        // A sound that is still playing is not cut short; false tells the caller it was skipped.
        if (soundPlayer != null && soundPlayer.getState() == Player.STARTED) {
            return false;
        }
        stopSound(soundPlayer);
        try {
            soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound" + i + ".wav"), "audio/x-wav");
            soundPlayer.start();
        } catch (Exception e) {
            // A missing or unplayable file leaves no player but still returns true.
            soundPlayer = null;
        }
        return true;
    }

    static void stopSound(Player player) {
        if (player == null) {
            return;
        }
        try {
            // Exceptions from stop are ignored so that close still runs.
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        // The field is cleared only when the closed player is the current one.
        if (player == soundPlayer) {
            soundPlayer = null;
        }
    }

    static int sign(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    /**
     * Integer square root, taking n as unsigned so that sums of squares up to 2^32 - 1 work.
     */
    static int sqrt(int n) {
        long value = n & 0xFFFFFFFFL;
        long root = 0;
        // Digit-by-digit root over pairs of bits from 2^30 down, 2^30 being the highest power of
        // four below 2^32. Example: 25 gives 5, and -1, read as 4294967295, gives 65535.
        for (long bit = 1L << 30; bit != 0; bit >>= 2) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    static void drawSoftKeys(Graphics g, String left, String right) {
        g.setColor(0xFFFFFF);
        if (left != null) {
            g.drawString(left, 2, 218, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, 174, 218, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * A bar that moves along a box of the given width while a transfer waits.
     */
    static void drawProgress(Graphics g, int width) {
        int x = 88 - width / 2;
        // Example: width 100 makes the tick run from 0 to 79, so the 17-pixel bar spans x + 2 to
        // at most x + 98, inside the box.
        progressTick = (progressTick + 3) % (width - 20);
        g.setColor(0xFFFFFF);
        g.drawRect(x, 130, width, 8);
        g.fillRect(x + 2 + progressTick, 132, 17, 5);
    }

    static String replaceSeparator(String text, char separator) {
        // loadTexts uses it to turn '^' into line breaks.
        return text.replace(separator, '\n');
    }

    /**
     * Cuts the text at each '\n' and wraps it, at spaces, to the screen width in UnlockScreen's
     * font.
     */
    void splitLines(String text) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Vector found = new Vector();
        int start = 0;
        // Looping while start <= length makes a text that ends in a line break give a final empty
        // line, and an empty text give one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word < end) {
                int space = text.indexOf(' ', word);
                // A space past the line's end belongs to a later line, so the word ends at the
                // break.
                if (space < 0 || space > end) {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space) : line + ' ' + text.substring(word, space);
                // A word moves to a new line only if the line already holds text, so a single word
                // wider than 160 pixels stays whole on a line of its own.
                if (line.length() > 0 && f.stringWidth(next) > 160) {
                    found.addElement(line);
                    line = text.substring(word, space);
                } else {
                    line = next;
                }
                word = space + 1;
            }
            found.addElement(line);
            start = end + 1;
        }
        // lines and numLines are replaced together.
        lines = new String[found.size()];
        found.copyInto(lines);
        numLines = lines.length;
    }
}
