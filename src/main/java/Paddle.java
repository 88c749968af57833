/*
 * Models the player's paddle in 8.8 fixed point, where a value shifted right by 8 gives pixels:
 * update moves it and any held ball, finishes timed flag changes and advances sparks and the
 * magnet pull, while drawPaddle renders it with its add-ons. Flag bits gate features: 8 lets
 * spawnSparks launch sparks that climb and hit bricks, 0x10 arms a ten-tick magnet cooldown whose
 * first tick steers the balls toward the paddle, 2 draws the magnet and 0x4000 makes the paddle
 * blink. Sprites and spark slots are static and so shared by every Paddle.
 */
import javax.microedition.lcdui.Graphics;

class Paddle {
    /**
     * Horizontal centre in 8.8 units, kept between the walls at 2816 and 42752 by update.
     */
    int centerX;
    /**
     * Top edge in 8.8 units; drawPaddle resets it every frame to its home row minus any shake.
     */
    int y;
    /**
     * Added to centerX on each update; accelerate sets it and update zeroes it when no key is
     * held.
     */
    int velocity;
    int width;
    /**
     * Active feature bits; pendingFlags is copied into flags when a state transition ends in
     * update.
     */
    public int flags;
    public int pendingFlags;
    int stateTimer;
    int frameCounter;
    /**
     * 0 when idle, otherwise a transition timed by stateTimer; addFlags starts state 1 or 2.
     */
    int state;
    static SpriteSet racketSprite;
    static SpriteSet magnetSprite;
    static SpriteSet turretSprite;
    static SpriteSet reactorSprite;
    TileAnimation reactorView;
    TileAnimation magnetView;
    boolean magnetPressed;
    boolean turretPressed;
    TileAnimation turretView;
    /**
     * Ball resting on the paddle; update keeps it on top and releaseBall launches it and clears
     * this.
     */
    Ball ball;
    /**
     * When set, a held ball of shape 3072 or 3073 keeps its normal height and frame.
     */
    static boolean locked = false;
    static boolean muted = false;
    boolean shakePending = false;
    int shakeOffset = 0;
    int shakeStep = 0;
    /**
     * Index into Game.paddleWidths; drawPaddle draws only for indices 0 to 4.
     */
    int sizeIndex;
    /**
     * Four spark slots per side in 8.8 units; a Y of -1 marks a free slot and a positive Y a
     * flying spark.
     */
    static int[] leftSparkX = new int[4];
    static int[] leftSparkY = new int[4];
    static int[] rightSparkX = new int[4];
    static int[] rightSparkY = new int[4];
    static int hitCount = 0;
    static int lastSpawnIndex = -1;
    /**
     * Set to 10 by spawnSparks and decremented by updateEffects; the tick at exactly 10 does the
     * pull.
     */
    static int magnetCooldown = 0;
    static boolean updating;
    static long lastFlashTime = 0L;
    /**
     * Flips on each spark launch so successive sparks alternate sides.
     */
    static boolean sideToggle = false;
    static long lastTime = 0L;

    Paddle() {
        // 22528 and 46080 are pixel 88 and pixel 180; width is the table width in pixels shifted
        // into 8.8.
        centerX = 22528;
        y = 46080;
        sizeIndex = 2;
        width = Game.paddleWidths[sizeIndex] << 8;
        // Each sprite set loads only when the static field is still null, so later paddles reuse
        // it.
        if (reactorSprite == null) {
            reactorSprite = new SpriteSet();
            reactorSprite.loadSpriteWithFlags("/reactor", true, true, false);
        }
        if (racketSprite == null) {
            racketSprite = new SpriteSet();
            racketSprite.loadSprite("/racket_new", true);
        }
        if (magnetSprite == null) {
            magnetSprite = new SpriteSet();
            magnetSprite.loadSprite("/magnet", true);
        }
        if (turretSprite == null) {
            turretSprite = new SpriteSet();
            turretSprite.loadSprite("/turret", true);
        }
        reactorView = new TileAnimation(reactorSprite);
        magnetView = new TileAnimation(magnetSprite);
        turretView = new TileAnimation(turretSprite);
        magnetPressed = false;
        turretPressed = false;
        frameCounter = 0;
    }

    /**
     * A standing paddle starts at 512 (2 pixels per update) and a moving one changes by 1024,
     * capped at 2500 minus six times the pixel width. Example: a 40 pixel paddle has a cap of
     * 2260, so forward presses from rest give 512, 1536, then 2260.
     */
    void accelerate(boolean forward) {
        int limit = 2500 - Game.paddleWidths[sizeIndex] * 6;
        if (forward) {
            if (velocity == 0) {
                velocity = 512;
            } else {
                velocity += 1024;
            }
            if (velocity > limit) {
                velocity = limit;
            }
        } else {
            if (velocity == 0) {
                velocity = -512;
            } else {
                velocity -= 1024;
            }
            if (velocity < -limit) {
                velocity = -limit;
            }
        }
    }

    /**
     * Called by update when the paddle is pushed back from either wall.
     */
    void stopMoving(boolean atRight) {
        velocity = 0;
    }

    /**
     * Needs a held ball. dy is set to the ball's speed, then rebound gets a sideways term scaled
     * so the paddle's edge gives the full speed, plus a quarter of the paddle's velocity. Example:
     * a ball 10 px right of centre on an 80 px paddle gives 2560*2*speed/20480, a quarter of
     * speed.
     */
    void releaseBall() {
        ball.dy = ball.speed;
        ball.rebound((ball.x - centerX) * 2 * ball.speed / width, velocity >> 2, true);
        ball = null;
        Game.playSound(40, 1);
    }

    void update() {
        if (ball != null) {
            // For a held ball dx is its offset from centerX; it is clamped so the ball stays
            // inside the walls at 2816 and 42752.
            if (centerX + ball.dx + ball.halfSize >= 42752) {
                ball.dx = 42752 - centerX - ball.halfSize - 256;
            }
            if (centerX + ball.dx - ball.halfSize < 2816) {
                ball.dx = 2816 - centerX + ball.halfSize;
            }
            ball.x = centerX + ball.dx;
            // A held ball of shape 3072 or 3073 rests 2 pixels above the top with another frame
            // once the cooldown is spent and locked is clear; any other held ball sits 2 pixels
            // into the paddle.
            if ((ball.shape == 3072 || ball.shape == 3073) && magnetCooldown <= 0 && !locked) {
                if (ball.shape == 3072) {
                    ball.sprite.setFrame(2);
                } else {
                    ball.sprite.setFrame(6);
                }
                ball.y = y - ball.halfSize - 512;
            } else {
                ball.y = y - ball.halfSize + 512;
            }
        }
        width = Game.paddleWidths[sizeIndex] << 8;
        // A transition ends after 11 updates; state 2 without bit 1 in pendingFlags runs again as
        // state 1, every other case returns to 0, and flags takes pendingFlags.
        if (state != 0) {
            stateTimer++;
            if (stateTimer > 10) {
                stateTimer = 0;
                if (state != 2 || (pendingFlags & 1) != 0) {
                    state = 0;
                } else {
                    state = 1;
                }
                flags = pendingFlags;
            }
        }
        // Move first, then pull either end back to its wall and stop.
        centerX += velocity;
        if (centerX - width / 2 < 2816) {
            centerX = width / 2 + 2816;
            stopMoving(false);
        }
        if (centerX + width / 2 > 42752) {
            centerX = 42752 - width / 2;
            stopMoving(true);
        }
        // When Game.keyState is 0 the paddle halts at once, so speed never carries over between
        // presses.
        if (Game.keyState == 0 && velocity != 0) {
            velocity = 0;
        }
        updateEffects();
    }

    /**
     * On the tick magnetCooldown equals 10, each ball's velocity is turned toward the paddle at
     * unchanged speed; e.g. a ball 30 px left of and 40 px above the paddle at speed 500 gets dx
     * 300 and dy 400. A ball exactly at the paddle's centre and top returns at once, before the
     * cooldown decrement and the sparks.
     */
    void updateEffects() {
        if (magnetCooldown == 10) {
            for (int index = 0; index < Game.ballCount; index++) {
                int dx = Game.paddle.centerX - Game.balls[index].x;
                int dy = Game.paddle.y - Game.balls[index].y;
                int dist = Game.sqrt(dx * dx + dy * dy);
                int speed = Game.sqrt(Game.balls[index].dx * Game.balls[index].dx + Game.balls[index].dy * Game.balls[index].dy);
                if (dist == 0) {
                    return;
                }
                Game.balls[index].dx = dx * speed / dist;
                Game.balls[index].dy = dy * speed / dist;
            }
        }
        if (magnetCooldown > 0) {
            magnetCooldown--;
        }
        // Each live spark climbs 1792 (7 pixels) per update; its cell is column (x-2816)/3584 and
        // row (y-7680)/1792, a grid of 14 by 7 pixel cells starting at pixel (11, 30).
        for (int index = 0; index < 4; index++) {
            if (leftSparkY[index] > 0) {
                leftSparkY[index] -= 1792;
                int col = (leftSparkX[index] - 2816) / 3584;
                int row = (leftSparkY[index] - 7680) / 1792;
                byte tile = Game.bricks.tileAt(col, row);
                // updating is raised only around the activateTile calls made by sparks.
                updating = true;
                // Any brick ends the spark; brick value 4 is hit without force.
                if (tile > 0 && tile != 4) {
                    Game.bricks.activateTile(col, row, true, 0, false, false);
                    leftSparkY[index] = -1;
                } else if (tile > 0 && tile == 4) {
                    Game.bricks.activateTile(col, row, false, 0, false, false);
                    leftSparkY[index] = -1;
                }
                updating = false;
            } else {
                leftSparkY[index] = -1;
            }
            if (rightSparkY[index] > 0) {
                rightSparkY[index] -= 1792;
                int col = (rightSparkX[index] - 2816) / 3584;
                int row = (rightSparkY[index] - 7680) / 1792;
                byte tile = Game.bricks.tileAt(col, row);
                updating = true;
                if (tile > 0 && tile != 4) {
                    Game.bricks.activateTile(col, row, true, 0, false, false);
                    rightSparkY[index] = -1;
                } else if (tile > 0 && tile == 4) {
                    Game.bricks.activateTile(col, row, false, 0, false, false);
                    rightSparkY[index] = -1;
                }
                updating = false;
            } else {
                rightSparkY[index] = -1;
            }
        }
    }

    /**
     * Only while bit 8 is set; each spark below pixel row 30 is a 6 pixel yellow line flanked by
     * two red lines.
     */
    void drawSparks(Graphics graphics) {
        if ((flags & 8) != 0) {
            for (int index = 0; index < 4; index++) {
                if (leftSparkY[index] > 0 && leftSparkY[index] >> 8 > 30) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawLine(leftSparkX[index] >> 8, leftSparkY[index] >> 8, leftSparkX[index] >> 8, (leftSparkY[index] >> 8) + 5);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(1 + (leftSparkX[index] >> 8), leftSparkY[index] >> 8, 1 + (leftSparkX[index] >> 8), (leftSparkY[index] >> 8) + 5);
                    graphics.drawLine(-1 + (leftSparkX[index] >> 8), leftSparkY[index] >> 8, -1 + (leftSparkX[index] >> 8), (leftSparkY[index] >> 8) + 5);
                }
                if (rightSparkY[index] > 0 && rightSparkY[index] >> 8 > 30) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawLine(rightSparkX[index] >> 8, rightSparkY[index] >> 8, rightSparkX[index] >> 8, (rightSparkY[index] >> 8) + 5);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(1 + (rightSparkX[index] >> 8), rightSparkY[index] >> 8, 1 + (rightSparkX[index] >> 8), (rightSparkY[index] >> 8) + 5);
                    graphics.drawLine(-1 + (rightSparkX[index] >> 8), rightSparkY[index] >> 8, -1 + (rightSparkX[index] >> 8), (rightSparkY[index] >> 8) + 5);
                }
            }
        }
    }

    /**
     * With bit 8, fills a slot pair free on both sides, at most one every 200 ms, alternating
     * sides: a left spark 5 px inside the left end, a right one 8 px inside the right end and 10
     * px lower. Each launch also sets a 3 pixel shake for drawPaddle.
     */
    void spawnSparks() {
        if ((flags & 8) != 0) {
            for (int index = 0; index < 4; index++) {
                if (leftSparkY[index] == -1 && rightSparkY[index] == -1 && System.currentTimeMillis() - lastFlashTime > 200) {
                    Game.playSound(23, 1);
                    lastFlashTime = System.currentTimeMillis();
                    int left = (centerX >> 8) - Game.paddleWidths[sizeIndex] / 2;
                    int right = (centerX >> 8) + Game.paddleWidths[sizeIndex] / 2;
                    leftSparkX[index] = left + 5 << 8;
                    rightSparkX[index] = right - 8 << 8;
                    sideToggle = !sideToggle;
                    leftSparkY[index] = -1;
                    rightSparkY[index] = -1;
                    if (sideToggle) {
                        leftSparkY[index] = y - 6;
                    } else {
                        rightSparkY[index] = y - 6 + 2560;
                    }
                    shakePending = true;
                    shakeOffset = -3;
                }
            }
        }
        // Bit 0x10 arms the pull when the cooldown is over, except while bit 2 is set and the
        // paddle holds a ball.
        if ((flags & 0x10) != 0 && magnetCooldown == 0) {
            if ((flags & 2) != 0 && Game.paddle.ball != null) {
                return;
            }
            magnetCooldown = 10;
        }
    }

    /**
     * Ignored if any given bit is already active; otherwise the bits take effect at once and in
     * pendingFlags, and a transition starts as state 1 for values of 32 and up, state 2 below
     * that.
     */
    void addFlags(int bits) {
        if ((bits & flags) != 0) {
            return;
        }
        pendingFlags |= bits;
        flags |= bits;
        if (bits >= 32) {
            state = 1;
        } else {
            state = 2;
        }
        stateTimer = 0;
    }

    void drawPaddle(Graphics graphics, boolean mirror) {
        // The blink runs on a 104 frame cycle counted only in game state 5: frames 0 to 11 flash
        // every 3 frames, 12 to 51 are hidden, 52 to 63 flash, 64 to 103 are shown.
        if ((flags & 0x4000) != 0) {
            if (Game.gameState == 5) {
                frameCounter++;
            }
            if (frameCounter % 104 < 12) {
                if (frameCounter % 6 < 3) {
                    return;
                }
            } else {
                if (frameCounter % 104 < 52) {
                    return;
                }
                if (frameCounter % 104 < 64 && frameCounter % 6 < 3) {
                    return;
                }
            }
        }
        graphics.setColor(16777215);
        int shift = 0;
        // The shake offset is in pixels and is subtracted from y below, so the -3 from spawnSparks
        // draws the paddle 3 pixels lower; it moves by shakeStep each frame while nonzero.
        if (shakePending) {
            shakePending = false;
            shakeOffset += shakeStep;
            shift = shakeOffset << 8;
        } else if (shakeOffset != 0) {
            shakeOffset += shakeStep;
            shift = shakeOffset << 8;
        }
        int flip;
        // Mirrored drawing puts the paddle at y 8192 (pixel 32) with flipped sprites; unmirrored,
        // game states 50 and 51 keep the current y.
        if (mirror) {
            flip = 1;
            y = 8192 - shift;
        } else {
            flip = 0;
            if (Game.gameState != 50 && Game.gameState != 51) {
                y = 46080 - shift;
            }
        }
        drawSparks(graphics);
        int colorTop;
        int colorMid;
        int colorBot;
        // The three edge lines swap colours whenever the paddle is off its home row, as during a
        // shake.
        if (y != 46080 && (y != 8192 || !mirror)) {
            colorTop = 1245183;
            colorMid = 279807;
            colorBot = 1245183;
        } else {
            colorTop = 279807;
            colorMid = 1245183;
            colorBot = 279807;
        }
        SpriteSet.canvasGraphics = graphics;
        // Any other size draws nothing, since paddleWidths is indexed with it below.
        if (sizeIndex >= 0 && sizeIndex < 5) {
            SpriteSet.frame = 0;
            int left = (centerX >> 8) - Game.paddleWidths[sizeIndex] / 2;
            int right = (centerX >> 8) + Game.paddleWidths[sizeIndex] / 2;
            int baseY = y >> 8;
            int rowOff;
            if (mirror) {
                rowOff = 6;
            } else {
                rowOff = 0;
            }
            graphics.setColor(colorTop);
            graphics.drawLine(left + 6, baseY + rowOff, right - 6, baseY + rowOff);
            graphics.setColor(colorMid);
            graphics.drawLine(left + 6, baseY + 1 + rowOff, right - 6, baseY + 1 + rowOff);
            graphics.setColor(colorBot);
            graphics.drawLine(left + 6, baseY + 2 + rowOff, right - 6, baseY + 2 + rowOff);
            Game.drawingPaddle = true;
            int gunX;
            if (mirror) {
                gunX = 3;
            } else {
                gunX = 0;
            }
            // The middle is tiled with frame 2 every 3 pixels between frame 1 joints; a 60 px
            // paddle gets (60-30)/3+1 = 11 tiles. Size 0 gets neither tiles nor joints.
            if (sizeIndex != 0) {
                int count = (Game.paddleWidths[sizeIndex] - 30) / 3;
                for (int k = 0; k < count + 1; k++) {
                    racketSprite.renderFrame(2, left + 15 + k * 3 + gunX, baseY + 2, flip);
                }
                racketSprite.renderFrame(1, left + 13 + gunX, baseY + 2, flip);
                racketSprite.renderFrame(1, right - 15 + gunX, baseY + 2, flip + 2);
            }
            int mirrorX;
            int mirrorY;
            if (mirror) {
                mirrorX = 14;
                mirrorY = 1;
            } else {
                mirrorX = 0;
                mirrorY = 0;
            }
            racketSprite.renderFrame(0, left + mirrorX, baseY + mirrorY, flip);
            racketSprite.renderFrame(0, right - 13 + mirrorX, baseY + mirrorY, flip + 2);
            int liftY;
            if (mirror) {
                liftY = -3;
            } else {
                liftY = 0;
            }
            // The reactor flame shows on the trailing end: the left end when moving right, the
            // right end when moving left.
            if (velocity > 0) {
                reactorView.setFrame(1);
                reactorView.setPosition(left + 3 << 8, baseY + 5 + liftY << 8);
                reactorView.draw(0, 0, 0, true, false);
            }
            if (velocity < 0) {
                reactorView.setFrame(0);
                reactorView.setPosition(right - 4 << 8, baseY + 5 + liftY << 8);
                reactorView.draw(0, 0, 0, true, false);
            }
            if ((flags & 2) != 0) {
                if (magnetPressed) {
                    magnetView.looping = true;
                    magnetView.setFrame(1);
                    magnetPressed = false;
                } else {
                    magnetView.looping = false;
                    magnetView.setFrame(0);
                }
                magnetView.setPosition(left << 8, baseY - 1 + liftY << 8);
                magnetView.draw(0, 0, 0, true, false);
                magnetView.setPosition(right - 12 << 8, baseY - 1 + liftY << 8);
                magnetView.draw(0, 0, 2, true, false);
                // On animation frame 2 from subframe 3 on, beams of (width-30)/3 pixels reach
                // inward from both magnets; on frame 2 before that nothing is drawn, and on other
                // frames four coloured lines span the whole paddle.
                if (magnetView.frameIndex == 2) {
                    if (magnetView.subFrame >= 3) {
                        int span = (Game.paddleWidths[sizeIndex] - 30) / 3;
                        if (span > 0) {
                            graphics.setColor(-384457);
                            graphics.drawLine(left + 12, baseY - 1, left + 12 + span, baseY - 1 + liftY);
                            graphics.setColor(-384457);
                            graphics.drawLine(right - 12 - span, baseY - 1, right - 12, baseY - 1 + liftY);
                            graphics.setColor(-27036);
                            graphics.drawLine(left + 12, baseY, left + 12 + span, baseY + liftY);
                            graphics.setColor(-27036);
                            graphics.drawLine(right - 12 - span, baseY, right - 12, baseY + liftY);
                            graphics.setColor(-206081);
                            graphics.drawLine(left + 12, baseY + 1, left + 12 + span, baseY + 1 + liftY);
                            graphics.setColor(-206081);
                            graphics.drawLine(right - 12 - span, baseY + 1, right - 12, baseY + 1 + liftY);
                            graphics.setColor(-4115911);
                            graphics.drawLine(left + 12, baseY + 2, left + 12 + span, baseY + 2 + liftY);
                            graphics.setColor(-4115911);
                            graphics.drawLine(right - 12 - span, baseY + 2, right - 12, baseY + 2 + liftY);
                        }
                    }
                } else {
                    graphics.setColor(-384457);
                    graphics.drawLine(left + 12, baseY - 1, right - 13 + 1, baseY - 1 + liftY);
                    graphics.setColor(-27036);
                    graphics.drawLine(left + 12, baseY, right - 13 + 1, baseY + liftY);
                    graphics.setColor(-206081);
                    graphics.drawLine(left + 12, baseY + 1, right - 13 + 1, baseY + 1 + liftY);
                    graphics.setColor(-4115911);
                    graphics.drawLine(left + 12, baseY + 2, right - 13 + 1, baseY + 2 + liftY);
                }
            }
            // The turret pair follows the same pattern as the magnet: one press loops frame 1 for
            // a single draw, otherwise frame 0.
            if ((flags & 8) != 0) {
                if (turretPressed) {
                    turretView.looping = true;
                    turretView.setFrame(1);
                    turretPressed = false;
                } else {
                    turretView.looping = false;
                    turretView.setFrame(0);
                }
                turretView.setPosition(left + 3 << 8, baseY - 4 + liftY << 8);
                turretView.draw(0, 0, 0, true, false);
                turretView.setPosition(right - 13 + 1 << 8, baseY - 4 + liftY << 8);
                turretView.draw(0, 0, 2, true, false);
            }
            Game.drawingPaddle = false;
        }
    }

    /**
     * Left edge in 8.8 units; getRight mirrors it on the other side of centerX.
     */
    public final int getLeft() {
        return centerX - width / 2;
    }

    public final int getRight() {
        return centerX + width / 2;
    }

    public final int getY() {
        return y;
    }

    /**
     * 2560 puts the lower edge 10 pixels below the top.
     */
    public final int getLowerY() {
        return y + 2560;
    }
}
