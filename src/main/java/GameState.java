import javax.microedition.lcdui.Graphics;

/**
 * Game mode 1001, the special nest levels: the map penguin walks (left/right), jumps (up or fire)
 * and breaks nests on touch; a fan lifts it, the mover carries it, the goal ends the level; falling out fails.
 * Modes: 0 intro, 1 play, 2 failed (popup), 3 finished by the cheat, 4 result prepared, 5 info page, 6 score page.
 */
public class GameState {
// ---- GameState: tile constants and tables ----
// Tiles 0-11 are drawn from the shared sheet 0x60033 (cell = tile id), tiles >= 12 from the
// region sheet 0x300BA / 0x300BF / 0x300B8 (cell = tile id - 12); cells are 20x16.
    public static final byte emptyTile = 0;      // air; what broken and toggled-off tiles become
    public static final byte openTileA = 0;      // air (= emptyTile)
    public static final byte openTileB = 1;      // air, background variant (never under a target)
    public static final byte bombTile = 2;       // breaks and explodes (becomes plainBlockTile in levels < 44 until unlock 64)
    public static final byte toggleTile = 3;     // solid block switched on/off by a switch (command 11)
    public static final byte nestTileA = 4;      // nest: broken by the 1001 penguin (collideMove mode 2)
    public static final byte nestTileB = 5;      // nest, second look
    public static final byte plainBlockTile = 6; // breakable ice block (6 -> 7 -> 0)
    public static final byte fillTile = 12;      // region ground block (solid, unbreakable)
    public static final byte edgeTile = 13;      // region border rock (solid, unbreakable)
    // {tile, replacement, stillSolid (1 = the mover bounces off, 0 = passes through)}
    public static byte[][] breakTable = { { 2, 0, 0 }, { 4, 0, 0 }, { 5, 0, 0 }, { 6, 7, 1 }, { 7, 0, 1 } };
    // 4 groups of 5 (one tile per group, repeated): group 0 = ceiling solid at upper right (16),
    // group 1 = floor rising to the right "/" (14), group 2 = floor rising to the left "\" (15),
    // group 3 = ceiling solid at upper left (17)
    public static byte[] slopeTiles = { 16, 16, 16, 16, 16, 14, 14, 14, 14, 14, 15, 15, 15, 15, 15, 17, 17, 17, 17, 17 };
    // {tile, levelParams index of the tangential factor, levelParams index of the normal factor}, flat:
    // the two floor slopes and slippery ice (8) use params 9/10 (250/20 = slide); other solid tiles use params 7/8
    public static byte[] bounceTable = { 14, 9, 10, 15, 9, 10, 8, 9, 10 };
    // points by Level.addScore kind (3 bumper, 4-9 bears, 10 moving target, 14 nest, 15 switch); Level sums them only
    public static int[] scoreTable = { 0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 50, 10, 10, 10, 10, 0 };
    // Level.updateCamera mode 3: true = smooth follow (ignores the bounds), false = as mode 2 (inside command 16's bounds)
    public static boolean cameraFollow = false;

    /**
     * Velocities are 16.16 pixels per ms, added as velocity * d. WALK 5900 is about 90 px/s,
     * moving 3.6 px in a 40 ms frame. GRAVITY is added per ms to velY.
     */
    private static final int WALK = 5900, JUMP = 17600, GRAVITY = 52, FALL_MAX = 26000, FAN = 110, LIFT_MAX = 8000;

    public static int mode;
    public static Form2 popup;
    public static boolean actionPending;
    public static int itemTotal;

    // level commands 13 (mover: a moving platform), 14 (goal), 15 (fan: an updraft);
    // pixels, speed in px/s, times in ms, moverX/Y 16.16
    public static int moverRange, moverMode, moverSpeed, moverDelay, moverX, moverY, moverPhase;
    public static int goalX, goalY, goalWidth, goalHeight, goalKind;
    public static int fanX, fanY, fanRange;

    private static Sprite penguin, mover, fan, goal;
    private static int velX, velY, timer, moverTime, moverLastX, moverLastY;
    private static boolean onGround, onMover;

    public static void loadStep(int step) {
        switch (step) {
        case 0:
            // Created once and kept across levels.
            if (Level.statCounters == null) {
                Level.statCounters = new short[32];
            }
            Level.startLevel();
            int region = Level.territories[DCTuxedo.currentNode][5];
            Level.bgColor = region == 0 ? 0x6ed2f5 : region == 1 ? 0xc8c66a : 0xdf8c00;
            break;
        case 1:
            short[][] t = Level.spriteTable;
            // loadStep runs in order: reset in step 2 needs the penguin sprite from step 1.
            penguin = new Sprite(new short[][] { t[72], t[73], t[50], t[54], t[55], t[52], t[53], t[51] }, true);
            mover = new Sprite(t[56], true);
            fan = new Sprite(t[57], true);
            goal = new Sprite(t[58], true);
            Level.hudIcon = new Sprite(t[19], false);
            Level.flagIcon = new Sprite(t[141], false);
            Level.sparkleIcon = new Sprite(t[32], false);
            // Run past its end so it stays finished until a nest restarts it.
            Level.sparkleIcon.update(100000); // finished: a broken nest (Level.restartSparkle) plays it once
            if (Level.digitIcon == null) {
                Level.digitIcon = new Sprite(t[78], false);
            }
            if (Level.smallDigitIcon == null) {
                Level.smallDigitIcon = new Sprite(t[33], false);
            }
            break;
        case 2:
            reset();
            break;
        case 3:
            Level.initHud();
            popup = DCTuxedo.createLabelForm(null, Platform.getText(46));
            popup.setSoftKey(202, 0);
            popup.setSoftKey(203, 1);
            break;
        default:
            break;
        }
    }

    /** Starts (or restarts) the level: map, nests, penguin and camera as loaded. */
    public static void reset() {
        Level.resetStats();
        // Zeroed before loading, so the mover and fan stay off unless the load sets them again.
        moverSpeed = fanRange = 0;
        try {
            Level.loadLevel(Platform.openStream(131072), DCTuxedo.getLevelIndex(), false, 1);
        } catch (Exception e) {
        }
        // Spawn is 16.16. Adding half a tile centres the penguin in its spawn tile.
        penguin.posX = Level.spawnX + (Level.tileW << 15);
        penguin.posY = Level.spawnY + (Level.tileH << 15);
        velX = velY = moverTime = timer = 0;
        onGround = onMover = actionPending = false;
        Level.clearParticles();
        Level.resetCamera();
        Level.cameraMode = 3;
        DCTuxedo.transitionProgress = 0;
        mode = 0;
    }

    public static void update(int d) {
        switch (mode) {
        case 0:
            DCTuxedo.transitionProgress += d;
            // The intro runs 900 ms before play starts.
            if (DCTuxedo.transitionProgress >= 900) {
                mode = 1;
            }
            break;
        case 1:
            movePenguin(d);
            if (!Level.sparkleIcon.isFinished()) {
                Level.sparkleIcon.update(d);
            }
            break;
        case 2:
            timer += d;
            int[] r = popup.update(d);
            // Only soft-key results are forwarded; row commands from the popup are ignored.
            if (r != null && r[0] == 0) {
                // fire on the popup = its left soft key (Retry), handled as the soft key is
                BaseCanvas.getInstance().handleKey(r[1], 3);
            }
            break;
        case 3:
            // Scores each unbroken nest, so the result counts every nest as broken.
            while (Level.getNestsBroken() < Level.getNestTotal()) {
                Level.addScore(14, 1);
            }
            finish();
            return;
        case 4:
            // The info page is activated once, on the frame after the result is built.
            Level.infoMenu.activate();
            mode = 5;
            return;
        case 5:
            // resultTime advances only on the info page; infoTimer advances on both result pages.
            Level.resultTime += d;
            // fall through
        default:
            Level.infoTimer += d;
            (mode == 5 ? Level.infoMenu : Level.scoreMenu).update(d);
            if (actionPending) {
                Platform.clearSoftKeys();
                DCTuxedo.applyLevelResult(0);
            }
            return;
        }
        // Reached only in modes 0 to 2. The world and camera keep animating during the intro and
        // behind the popup.
        moverTime += d;
        mover.update(d);
        fan.update(d);
        goal.update(d);
        penguin.update(d);
        Level.updateParticles(d);
        // The camera target centres the penguin on screen.
        Level.updateCamera(d, (penguin.posX >> 16) - (DCTuxedo.screenWidth >> 1), (penguin.posY >> 16) - (DCTuxedo.screenHeight >> 1));
    }

    private static void movePenguin(int d) {
        int in = DCTuxedo.inputFlags, mx = 0, my = 0, w = Level.playerWidth, h = Level.playerHeight;
        // moverSpeed 0 means no mover. moverPos divides by it, so it is only called when positive.
        if (moverSpeed > 0) {
            mx = moverPos(0);
            my = moverPos(1);
            if (onMover) {
                // the mover carries the penguin standing on it
                penguin.posX += mx - moverLastX << 16;
                penguin.posY += my - moverLastY << 16;
            }
            moverLastX = mx;
            moverLastY = my;
        }
        // Bit 1 walks left, bit 2 right. Left wins if both are set.
        velX = (in & 1) != 0 ? -WALK : (in & 2) != 0 ? WALK : 0;
        // Jumping starts only from the ground.
        if ((in & 0x14) != 0 && onGround) {
            velY = -JUMP;
        }
        velY += GRAVITY * d;
        int x = penguin.posX >> 16, y = penguin.posY >> 16;
        // The fan lifts within one tile horizontally, from half a tile below fanY up to fanRange
        // above it. The lift never pushes past -LIFT_MAX.
        if (fanRange > 0 && velY > -LIFT_MAX && Math.abs(x - fanX) < Level.tileW && y < fanY + (Level.tileH >> 1) && y > fanY - fanRange) {
            velY = Math.max(velY - FAN * d, -LIFT_MAX);
        }
        velY = Math.min(velY, FALL_MAX);
        // walk; on the ground a blocked step is tried 8 px higher (slopes, low edges)
        if (Level.collideMove(penguin.posX - (w << 15), penguin.posY - (h << 15), w, h, velX * d, 0, 2) != 0 && onGround
                && Level.collideMove(penguin.posX - (w << 15), penguin.posY - (h << 15) - (8 << 16), w, h, velX * d, 0, 0) == 0) {
            penguin.posY -= 8 << 16;
        }
        penguin.posX += Level.moveX;
        // fall; on the ground the move reaches 8 px further down so that the penguin keeps to the floor
        int feet = (penguin.posY >> 16) + (h >> 1);
        // While standing and falling, the move reaches 8 px further down. The penguin then follows
        // a floor that drops away, such as a slope, instead of starting to fall.
        int hit = Level.collideMove(penguin.posX - (w << 15), penguin.posY - (h << 15), w, h, 0, velY * d + (onGround && velY > 0 ? 8 << 16 : 0), 2);
        penguin.posY += Level.moveY;
        onGround = hit != 0 && velY > 0;
        // landing on the mover's top (its rect 0) from above
        x = (penguin.posX >> 16) - (w >> 1);
        int top = my + mover.getOffsetY();
        // Landing requires the feet to have been above the mover's top and now be within 1 px of
        // it, while falling.
        onMover = moverSpeed > 0 && velY > 0 && feet < top && (penguin.posY >> 16) + (h >> 1) >= top - 1 && Level.collidesWith(x, top, w, 1, mx, my, mover);
        if (onMover) {
            // Parenthesised by precedence: (top - 1 - h/2) << 16 puts the feet 1 px above the
            // mover.
            penguin.posY = top - 1 - (h >> 1) << 16;
            onGround = true;
        }
        // Hit result 3 from a downward move means the penguin left the map at the bottom.
        if (hit == 3 && velY > 0) {
            // fell out at the bottom of the map
            Level.spawnParticle(x + (w >> 1), penguin.posY >> 16, 6);
            Platform.vibrate(250);
            popup.activate();
            timer = 0;
            mode = 2;
        } else if (Level.collidesWith(x, (penguin.posY >> 16) - (h >> 1), w, h, goalX, goalY - goalHeight, goalWidth, goalHeight)) {
            finish();
        }
        // Any hit stops vertical motion, including a ceiling bump during a jump.
        if (hit != 0 || onMover) {
            velY = 0;
        }
        // Animation 6 in the air, 0 walking right, 1 walking left, 2 standing.
        penguin.setAnimation(!onGround ? 6 : velX > 0 ? 0 : velX < 0 ? 1 : 2, -1, false);
    }

    /** The mover goes moverRange pixels along its axis (moverMode 1 = down, else right) and back, resting moverDelay at each end. */
    private static int moverPos(int axis) {
        // Range 80 px at 40 px/s gives leg 2000 ms. With a delay of 500, the period is 5000 ms.
        int leg = moverRange * 1000 / moverSpeed;
        int t = (moverTime + moverPhase) % (2 * (leg + moverDelay));
        if (t > leg + moverDelay) {
            // The second half mirrors the first. In the example, 2500 to 4500 maps back from 2000
            // to 0, and 4500 to 5000 goes negative and rests at the start.
            t = 2 * leg + moverDelay - t;
        }
        t = Math.max(0, Math.min(t, leg)) * moverRange / leg;
        return axis == 0 ? (moverX >> 16) + (moverMode == 1 ? 0 : t) : (moverY >> 16) + (moverMode == 1 ? t : 0);
    }

    /** Freezes the scene as the result screens' background and builds them. */
    private static void finish() {
        // The scene is frozen into scratchImage, which modes 4 and up draw as the background.
        paintScene(Level.scratchImage.getGraphics());
        Level.buildResultMenus(Level.getNestsBroken(), Level.oneStarCount, Level.getNestTotal());
        Level.resultTime = 0;
        actionPending = false;
        mode = 4;
    }

    private static void paintScene(Graphics g) {
        Level.drawBackground(g);
        int cx = Level.cameraX, cy = Level.cameraY;
        // goalY is the goal's bottom edge (collision uses goalY - goalHeight as top), so it is
        // drawn by its bottom centre.
        goal.draw(g, goalX + (goalWidth >> 1) - cx, goalY - cy);
        if (fanRange > 0) {
            fan.draw(g, fanX - cx, fanY - cy);
        }
        if (moverSpeed > 0) {
            mover.draw(g, moverPos(0) - cx, moverPos(1) - cy);
        }
        // The penguin is drawn by its feet: posY is its centre.
        penguin.draw(g, (penguin.posX >> 16) - cx, (penguin.posY >> 16) + (Level.playerHeight >> 1) - cy);
        Level.drawParticles(g);
    }

    public static void paint(Graphics g) {
        if (mode >= 4) {
            g.drawImage(Level.scratchImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (mode == 5) {
                // The HUD appears 512 ms into the info page, its timing starting from zero.
                if (Level.resultTime > 512) {
                    Level.renderHud(Level.getNestsBroken(), Level.oneStarCount, Level.getNestTotal(), Level.resultTime - 512, false);
                }
                Level.drawFramedDialog(g, Level.infoMenu, Level.infoTimer, false, true, false);
            } else if (mode == 6) {
                Level.drawDialogFrame(g, Level.scoreMenu, Level.infoTimer, false, true);
            }
            return;
        }
        paintScene(g);
        Level.drawTopBar(g, Level.getNestsBroken(), Level.getNestTotal(), true, Level.flagIcon);
        if (mode == 0 && DCTuxedo.transitionProgress < 900) {
            // Progress is scaled to 0 to 256 over the 900 ms intro.
            DCTuxedo.paintSpeedBars(g, (DCTuxedo.transitionProgress << 8) / 900, 3);
        }
        if (mode == 2) {
            Level.drawDialog(g, popup, timer);
        }
    }
}
