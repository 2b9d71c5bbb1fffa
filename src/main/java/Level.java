/*
 * Runs a tile-based level and a turn-based territory mini-game, all on static state. loadLevel
 * turns a level stream into tileMap, entities, territory nodes and a hopping bear with a six-point
 * path and a tether; the update and draw methods index those arrays, so it has to run first. Per
 * frame, updateEntities, updateParticles and updateCamera do the work. collideMove probes tiles
 * pixel by pixel, breaks tiles through GameState.breakTable, and leaves its results in the shared
 * bounce, nudge and move fields. Drawing goes through a wrapping tile cache that writeTile patches
 * in place, with entities, particles and the HUD bars on top. The territory game moves uiState
 * through setState, updateState and handleKey, and turns alternate on turnCounter.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core gameplay: level loading, player collision, entity behaviour, camera,
 * particle effects, tile rendering, HUD, menus and the territory strategy game.
 */
public class Level {

    // =====================================================================
    // TILE AND SPRITE SHEETS
    // =====================================================================
    public static Image tileSheet;
    /**
     * Sheet for tile ids 0 to 11 in the cached renderer; ids from 12 up come from tileSheet at
     * index minus 12, except in bigTiles mode where tileSheet serves every id.
     */
    private static Image altTileSheet;
    /**
     * Staggered-layout tile sheet, cut by drawTile into 28x15 cells; loaded lazily by startLevel
     * or initState step 0.
     */
    private static Image spriteSheet;

    // =====================================================================
    // PLAYER STATE
    // =====================================================================
    public static Sprite player;
    /**
     * playerX and playerY are 16.16 fixed-point positions that the bounce code copies back into
     * player.posX and posY, undoing a move that ended inside a bear or an entity.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Box size used for contact tests against bears and entities; the box is centred on the player
     * sprite's position.
     */
    public static int playerWidth = 10;
    public static int playerHeight = 10;
    /**
     * Reflected and scaled by the bounce code in advanceBear and updateEntities, as 16.16 values.
     */
    public static int velocityX;
    public static int velocityY;

    // =====================================================================
    // GAME FLOW
    // =====================================================================
    public static int comboCount;
    public static int airAimsLeft;
    /**
     * A value of 1 turns into 2 on the next bounce off a bear or an entity, and that bounce also
     * spawns a type 2 particle at the player.
     */
    public static int pendingPhase;
    public static int phaseTimer;
    public static boolean superPenguin;
    /**
     * Counts bounces off bears and entities; each such bounce also resets smashing from 1 to 0.
     */
    public static int bounceCount;
    /**
     * While non-zero, tryTile in mode 1 breaks any breakTable tile outright instead of using its
     * replacement.
     */
    public static int smashing;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Spawn point in 16.16 world pixels, taken from the header command after padding has been
     * added.
     */
    public static int spawnX;
    public static int spawnY;
    /**
     * World pixel shown at the top-left of the screen, clamped to the world by updateCamera.
     */
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;

    // =====================================================================
    // ANIMATION DATA
    // =====================================================================
    public static short[][] spriteTable;
    /**
     * Set by checkLevelUp whenever it raises DCTuxedo.regionsOpen; nothing in this class clears
     * it.
     */
    public static boolean regionOpened;

    // =====================================================================
    // TETHER AND PATH SPRITES
    // =====================================================================
    public static Sprite backdrop;
    /**
     * 0 selects primarySprite for drawing and updating the tether end, any other value selects
     * secondarySprite at the same position.
     */
    public static byte anchorReleased;
    public static Sprite secondarySprite;
    public static Sprite primarySprite;
    /**
     * World-pixel ends of the vertical line drawn by drawTether, computed in command 12 from the
     * anchor sprite's point data.
     */
    public static int tetherX;
    public static int tetherTopY;
    public static int tetherBottomY;
    /**
     * Set to 1, 2 or 3 by command 12; advanceBear uses it to choose the particle shown when the
     * bear is removed.
     */
    public static int bearKind;
    /**
     * Both start at 1 plus the number of used path points; bearHitsLeft drops by one on each
     * advanceBear call.
     */
    public static int bearHitsNeeded;
    public static int bearHitsLeft;
    /**
     * The bear's body in plain world pixels, not 16.16; null when the level has no bear or once
     * its path is used up.
     */
    public static Sprite activeSprite;
    /**
     * Hop sprite: posX and posY hold the hop destination, velX the elapsed ms and velY the hop
     * duration; a zero destination means the bear is standing still.
     */
    public static Sprite targetSprite;
    /**
     * Six (x, y) pairs in world pixels, taken in order; a pair with either coordinate 0 counts as
     * empty.
     */
    private static int[] pathQueue;
    /**
     * Seed of the linear congruential generator behind nextRandom, taken from the clock so each
     * run differs.
     */
    private static int randomSeed = (int) System.currentTimeMillis();
    /**
     * One full turn in 256 steps, with an amplitude of about 1024; filled once by initTables.
     */
    private static short[] sineTable;
    /**
     * Entry i holds floor(sqrt(i * 256)), which is 16 times sqrt(i) rounded down; isqrt scales its
     * lookups from this table.
     */
    private static short[] sqrtTable;
    private static boolean tablesReady = false;
    public static int[] palette;
    /**
     * Slot count for territory nodes; drawOrder holds this many node ids plus 20 decoration ids.
     */
    public static int nodeCount = 40;
    /**
     * curveAt reads the first four entries as its control values.
     */
    public static int[] curveCoefs = new int[6];
    /**
     * Set per mode by the header command: 20x16 normal, 40x40 bigTiles, 40x5 isoMode.
     */
    public static int tileW;
    public static int tileH;
    public static int mapCols;
    public static int mapRows;
    /**
     * Map size in pixels, used to clamp the camera and the intro view.
     */
    public static int worldWidth;
    public static int worldHeight;
    /**
     * Row-major tile ids; during loading, 127 marks padding cells until markRegion rewrites them.
     */
    private static byte[] tileMap;
    /**
     * Per node ten ints: x, y, signed unit count, index, kind, region, then the neighbour indexes
     * up, right, down and left; a neighbour of 0 means none.
     */
    public static int[][] territories;
    /**
     * Triples of (kind + 1, x, y); a first value of 0 marks an unused slot.
     */
    public static int[] decorations;
    /**
     * Ids in ascending y: below 256 a territory index, 256 + n decoration n; slot 0 is never
     * written by sortDrawOrder.
     */
    public static int[] drawOrder;
    /**
     * Shorts from the header command: [6] is the entity bounce percentage, [7] and [8] the default
     * tile bounce, and bounceTable entries index others.
     */
    public static short[] levelParams;
    /**
     * Eight frames: edges 0 top, 2 right, 4 bottom, 6 left, and corners 7, 1, 3 and 5 clockwise
     * from the top-left.
     */
    public static Sprite borderTiles;
    /**
     * Up to 40 entities with 16.16 positions; velX and velY hold the supporting tile's column and
     * row, or a packed area for type 15.
     */
    public static Sprite[] entities;
    /**
     * Maps an entity type (the array index) to a spriteTable row.
     */
    private static final int[] spriteIndex = {0, 0, 0, 60, 64, 65, 14, 66, 15, 13, 0, 0, 0, 0, 0, 2};
    public static int itemCount;
    public static boolean[] itemFlags;
    /**
     * Combo counters that add 10, 15 and 20 points each in the buildResultMenus score.
     */
    public static int doubleCombos;
    public static int tripleCombos;
    public static int quadCombos;
    /**
     * Counts tiles broken to emptyTile, plus every tile smashed outright while smashing is set.
     */
    public static int iceBroken;
    /**
     * Set when a toggleTile appears in the level data of any level other than 44.
     */
    public static boolean hasIceGates = false;
    /**
     * Sum of GameState.scoreTable values for everything recorded with side 1 by addScore.
     */
    public static int scoreOne;

    // =====================================================================
    // LEVEL DATA
    // =====================================================================
    public static int oneStarCount;
    /**
     * Sum of GameState.scoreTable values for everything recorded with side 0 by addScore.
     */
    public static int bearScore;
    /**
     * Two counters per kind: [kind*2] counts items placed (side 0) and [kind*2+1] items destroyed
     * (side 1); resetStats clears the first 32.
     */
    public static short[] statCounters;

    // =====================================================================
    // TILE AND COLLISION SYSTEM
    // =====================================================================
    public static int lastHitX;
    /**
     * lastHitX and lastHitY are the pixel point of the latest non-open tile contact in tryTile,
     * and lastTile is its tile; tryNudge and markNeighbors read them after the probe.
     */
    public static int lastHitY;
    public static int lastTile;
    /**
     * Push direction in 1/256 units written by collideMove and tryNudge; this class never clears
     * them, and spawnSpray aims its debris along them.
     */
    public static int nudgeX;
    public static int nudgeY;
    /**
     * Rebound values for the latest collideMove: from levelParams, or 125 each when the box left
     * the map.
     */
    public static int bounceX;
    public static int bounceY;
    /**
     * 16.16 displacement allowed up to the last free probe; left equal to the requested dx and dy
     * when nothing was hit.
     */
    public static int moveX;
    public static int moveY;
    /**
     * 0 follows the given point, 1 runs a timed pan, 2 follows within the bounds box, 3 eases
     * towards the point over 512 ms.
     */
    public static int cameraMode;
    private static int panStartX;
    private static int panStartY;
    private static int panTargetX;
    private static int panTargetY;
    private static int panDuration;
    private static int panTime;
    /**
     * Camera bounds from command 16 in world pixels, used by modes 2 and 3.
     */
    private static int boundsX;
    private static int boundsY;
    private static int boundsW;
    private static int boundsH;

    // =====================================================================
    // PARTICLE SYSTEM
    // =====================================================================
    private static Sprite[] particles = new Sprite[50];
    /**
     * Per particle type: {spriteTable row, lifetime in ms, 1 if the sprite loops}.
     */
    private static final int[][] particleSpecs = {
            {0, 0, 0},
            {68, 750, 0},
            {49, 2000, 1},
            {63, 900, 0},
            {0, 1500, 1},
            {67, 1500, 1},
            {48, 1500, 0},
            {0, 900, 0},
            {34, 1500, 0},
            {31, 600, 0},
            {30, 600, 0},
            {29, 800, 0},
            {28, 800, 0},
            {25, 500, 0},
            {21, 800, 0},
            {22, 700, 0},
            {24, 1400, 0},
            {16, 1500, 0},
            {17, 1500, 0},
            {68, 750, 0},
            {5, 1500, 0},
            {8, 1500, 0},
            {11, 1500, 0}
    };
    /**
     * Hint for the next free particle slot, set to a slot as soon as its particle expires.
     */
    private static int particleSlot;

    // =====================================================================
    // UI STATE MACHINE
    // =====================================================================
    private static Sprite[] uiSprites;
    /**
     * dialog is the result dialog; dialogTimer also serves as its scale in 512ths, so the dialog
     * grows open and its content appears once the value passes 512.
     */
    public static Form2 dialog;
    public static int dialogTimer;

    // =====================================================================
    // WORLD MAP DATA
    // =====================================================================
    private static int territoryTotal;
    /**
     * Territory game state; stateDelays holds the timer each state starts with.
     */
    public static int uiState;
    private static int selectedIndex;
    /**
     * Mask from canMove: bit 1 up, 2 right, 4 down, 8 left, set for each neighbour held by the
     * other side.
     */
    private static int selectedDirs;
    /**
     * Even values are the player's turn; endTurn increments it.
     */
    private static int turnCounter;
    private static int reinforcementBudget;
    /**
     * Pending units per territory, planned by planReinforcements and applied one territory at a
     * time by findNextUnit.
     */
    private static byte[] reinforcements;
    private static int fromIndex;
    private static int toIndex;
    /**
     * Signed unit counts of attacker and defender before a battle, kept for the battle animation.
     */
    private static int fromValue;
    private static int toValue;
    /**
     * True once an attack is armed and a direction key will launch it from the selected territory.
     */
    public static boolean pendingMove;
    /**
     * Starting stateTimer in ms per uiState; 0 makes setState's camera pan jump at once.
     */
    private static final int[] stateDelays = {0, 2500, 125, 0, 1000, 2500, 300, 400, 0, 0, 2500, 900, 0, 0, 0, 600};
    private static int stateTimer;
    /**
     * Set by the skip key in states 6, 11 and 12; stops camera pans and ends state 11's wait
     * early.
     */
    private static boolean skipping;
    public static Form2 difficultyMenu;
    /**
     * Position where findNextUnit resumes its scan in the reinforcement phase.
     */
    private static int nextIndex;
    /**
     * Units added by the last findNextUnit call; state 11 shows the add icon only when this is
     * non-zero.
     */
    private static int lastAdded;
    /**
     * Which hint dialog is open: 1 intro, 2 attack hint, 3 direction hint, 4 no-enemy or
     * enemy-floe text, 6 need-two text, 7 no attacks, 8 end-turn hint, 0 none.
     */
    private static int messageState;
    private static String msgAttackHint;
    private static String msgChooseDirection;
    private static String msgEnemyFloe;
    private static String msgNoEnemies;
    private static String msgNeedTwo;
    private static String msgNoAttacks;
    private static String msgEndTurnHint;
    /**
     * Attack cursors: 0 to 3 for the opponent and 4 to 7 for the player, indexed by
     * arrowDirection.
     */
    public static Sprite[] cursorSprites;
    /**
     * 0 to 3; level 3 plays successive rounds counted by roundNumber.
     */
    public static byte difficulty;
    /**
     * java.util.Random, reseeded on every drawSnow call so the flakes keep the same layout.
     */
    private static Random rng;
    public static int roundNumber;
    public static Image scratchImage;
    public static boolean scratchStale;
    public static boolean transitionDone;
    public static Sprite numberFont;
    /**
     * When true, the next drawScrolledMap call repaints the whole cache instead of scrolling it.
     */
    private static boolean offscreenDirty;
    /**
     * Wrapping off-screen cache: map cell (col, row) lives at cache cell (col % cacheCols, row %
     * cacheRows).
     */
    private static Image tileCache;
    private static Graphics tileCacheGraphics;
    /**
     * Cache size in tiles: enough to cover the view, plus one spare column and one spare row.
     */
    private static int cacheCols;
    private static int cacheRows;
    private static int viewW;
    private static int viewH;
    /**
     * Map size in tiles as given to setupTileCache; readTile and writeTile use cacheMapW as the
     * row stride.
     */
    private static int cacheMapW;
    private static int cacheMapH;
    /**
     * Map tile shown in the cache's view corner after the last drawScrolledMap call.
     */
    private static int cacheOriginX;
    private static int cacheOriginY;
    private static int tileDrawW;
    private static int tileDrawH;
    static int bgColor;

    // =====================================================================
    // HUD
    // =====================================================================
    public static Sprite hudIcon;
    /**
     * Off-screen bars that renderHud repaints and buildResultMenus puts into infoMenu.
     */
    public static Image infoBar;
    public static Image scoreBar;
    public static Form2 infoMenu;
    public static Form2 scoreMenu;
    public static int infoTimer;
    /**
     * True when the current node's level state is already 2 or more, which makes renderHud show
     * the total count instead of the required one.
     */
    private static boolean showTotal;
    public static int resultTime;

    // =====================================================================
    // TEXT LABELS
    // =====================================================================
    public static String textComplete;
    public static String textPerfect;
    public static String textTooFew;
    public static String textHeader;
    public static String textTitle;
    public static String textScoreTitle;
    public static String textStats;
    public static Sprite flagIcon;
    public static Sprite smallDigitIcon;
    /**
     * Frames 0 to 9 are digits; frame 11 is drawn between the collected and required counters.
     */
    public static Sprite digitIcon;
    public static Sprite sparkleIcon;

    // =====================================================================
    // TETHER MECHANIC
    // =====================================================================
    public static final void drawTether(Graphics g) {
        // Draws the tether line in screen space, then one of the two end sprites, always placed at
        // primarySprite's position.
        g.setColor(0);
        g.drawLine(tetherX - cameraX, tetherTopY - cameraY, tetherX - cameraX, tetherBottomY - cameraY);
        if (anchorReleased == 0) {
            primarySprite.draw(g, primarySprite.posX - cameraX, primarySprite.posY - cameraY);
        } else {
            secondarySprite.draw(g, primarySprite.posX - cameraX, primarySprite.posY - cameraY);
        }
    }

    /**
     * Advances only the end sprite that drawTether currently shows.
     */
    public static final void updateTether(int dt) {
        if (anchorReleased == 0) {
            primarySprite.update(dt);
        } else {
            secondarySprite.update(dt);
        }
    }

    // =====================================================================
    // PATH ANIMATION
    // =====================================================================
    private static final void drawPath(Graphics g) {
        // Draws the bear mid-hop along an arc when targetSprite holds a destination, otherwise
        // standing at activeSprite's position.
        if (activeSprite != null) {
            if (targetSprite.posX != 0 && targetSprite.posY != 0) {
                // hop along an arc towards the next path point
                int x = activeSprite.posX + (targetSprite.posX - activeSprite.posX) * targetSprite.velX / targetSprite.velY;
                // The sine index runs from 0 to 128 as elapsed time goes from 0 to duration, half
                // a turn, so the lift peaks at mid-hop: at half time sin is about 1024 and the
                // offset about -64 pixels.
                int y = activeSprite.posY + (targetSprite.posY - activeSprite.posY) * targetSprite.velX / targetSprite.velY
                        + (sin((targetSprite.velX << 7) / targetSprite.velY) * -64 >> 10);
                targetSprite.draw(g, x - cameraX, y - cameraY);
            } else {
                activeSprite.draw(g, activeSprite.posX - cameraX, activeSprite.posY - cameraY);
            }
        }
    }

    /**
     * While a hop runs, counts elapsed ms into velX and lands the bear once the hop duration in
     * velY is passed; a standing bear moves on when the tile below it is empty or the player's box
     * touches it.
     */
    private static final void updatePath(int dt) {
        if (activeSprite != null) {
            activeSprite.update(dt);
            targetSprite.update(dt);
            if (targetSprite.posX != 0 && targetSprite.posY != 0) {
                targetSprite.velX += dt;
                if (targetSprite.velX > targetSprite.velY) {
                    activeSprite.posX = targetSprite.posX;
                    activeSprite.posY = targetSprite.posY;
                    // Zeroing the destination ends the hop; drawPath and the check above treat a
                    // zero destination as standing still.
                    targetSprite.velY = targetSprite.velX = targetSprite.posY = targetSprite.posX = 0;
                }
            } else {
                int x = activeSprite.posX;
                int y = activeSprite.posY;
                int w = playerWidth;
                int h = playerHeight;
                int left = (player.posX >> 16) - (w >> 1);
                int top = (player.posY >> 16) - (h >> 1);
                // velY being tileH-based row plus one selects the tile directly beneath the bear's
                // position.
                if (tileAt(x / tileW, y / tileH + 1) == GameState.emptyTile) {
                    advanceBear(false);
                } else if (collidesWith(left, top, w, h, x, y, activeSprite)) {
                    advanceBear(true);
                }
            }
        }
    }

    /**
     * Handles one hit on the bear: with bounce it reflects the player's velocity off the bear,
     * then starts a hop to the next queued path point or, if none is left, scores and removes the
     * bear.
     */
    private static final void advanceBear(boolean bounce) {
        if (bounce) {
            int halfW = playerWidth >> 1;
            int halfH = playerHeight >> 1;
            int dx = (playerX >> 16) + halfW - activeSprite.posX;
            int dy = (playerY >> 16) + halfH - activeSprite.posY;
            // OR-ing in 1 keeps the divisor non-zero when the player's centre sits exactly on the
            // bear.
            int length = isqrt(dx * dx + dy * dy) | 1;
            int normalX = (dx << 8) / length;
            int normalY = (dy << 8) / length;
            int oldVx = velocityX;
            int oldVy = velocityY;
            int dot = (velocityX * normalX >> 8) + (velocityY * normalY >> 8);
            // Reflection v - 2(v·n)n, kept at 75 percent. Example: falling with velocity (0, 1000)
            // and normal (0, -256) gives dot -1000, so velY becomes (-2000 + 1000) / 100 * 75 =
            // -750, upward.
            velocityX = (-2 * (dot * normalX >> 8) + oldVx) / 100 * 75;
            velocityY = (-2 * (dot * normalY >> 8) + oldVy) / 100 * 75;
            // Putting back the stored position undoes the move that reached the bear.
            player.posX = playerX;
            player.posY = playerY;
        }
        bearHitsLeft--;
        int x = activeSprite.posX;
        int y = activeSprite.posY;
        boolean moved = false;
        // Takes the first non-empty pair in queue order and empties it, so each hit uses up one
        // path point.
        for (int i = 0; i < 6; i++) {
            int j = i * 2;
            if (pathQueue[j + 0] != 0 && pathQueue[j + 1] != 0) {
                targetSprite.posX = pathQueue[j + 0];
                targetSprite.posY = pathQueue[j + 1];
                targetSprite.velX = 0;
                int distance = approxLength(targetSprite.posX - activeSprite.posX, targetSprite.posY - activeSprite.posY);
                // Hop duration is 8 ms per pixel of approximate distance; a 50-pixel hop lasts 400
                // ms.
                targetSprite.velY = distance << 3;
                pathQueue[j + 0] = 0;
                pathQueue[j + 1] = 0;
                moved = true;
                break;
            }
        }
        // No path point left: record a side 1 kind 10 score, show a burst, and drop the bear.
        if (!moved) {
            addScore(10, 1);
            switch (bearKind) {
                case 1:
                    spawnParticle(x, y, 20);
                    break;
                case 2:
                    spawnParticle(x, y, 21);
                    break;
                default:
                    spawnParticle(x, y, 22);
                    break;
            }
            spawnBurst(x, y);
            activeSprite = null;
        }
        if (bounce) {
            if (pendingPhase == 1) {
                pendingPhase = 2;
                spawnParticle(player.posX >> 16, player.posY >> 16, 2);
            }
            if (smashing == 1) {
                smashing = 0;
            }
            bounceCount++;
        }
        spawnParticle(x, y, 3);
        spawnParticle(x, y, 1);
        restartSparkle();
        // Each hit grows the combo; from the second hit on, a floating score with the combo count
        // rises from the bear.
        comboCount++;
        if (comboCount > 1) {
            spawnParticle(x, y, 8 | comboCount << 8);
        }
        player.setAnimation(3 + nextRandom(3), -1, false);
        Platform.vibrate(350);
    }

    // =====================================================================
    // INITIALIZATION
    // =====================================================================
    public static final void startLevel() {
        // Prepares shared level resources: picks the animation table, loads tile and isometric
        // sheets if still missing, builds the lookup tables once and makes the Random used by
        // drawSnow.
        mapPixelWidth = tileW * 12 << 9;
        mapPixelHeight = tileH * 12 << 9;
        spriteTable = DCTuxedo.spriteData;
        activeSprite = null;
        loadTileSheets();
        if (spriteSheet == null) {
            spriteSheet = Sprite.loadImage(0x30017, 0, 1);
        }
        if (!tablesReady) {
            initTables();
        }
        rng = new Random();
    }

    /**
     * LCG step (wrapping 32-bit multiply and add), then scales the low 16 bits into [0, range).
     * Example: range 3 and low bits 0x8000 give 3 * 32768 >>> 16 = 1.
     */
    public static final int nextRandom(int range) {
        randomSeed = -1644122275 * randomSeed - 1644122275;
        return range * (randomSeed & 0xffff) >>> 16;
    }

    /**
     * Octagonal distance estimate: max plus about 0.414 of min. Example (3, 4): 4 + (3 * 53 >> 7)
     * = 4 + 1 = 5.
     */
    public static int approxLength(int dx, int dy) {
        int absY = Math.abs(dy);
        int absX = Math.abs(dx);
        return Math.max(absX, absY) + (Math.min(absX, absY) * 53 >> 7);
    }

    /**
     * Builds the sine quarter by rotating (c, s) in small steps of about 25/1024 radian; 64 steps
     * cover about pi/2. Entries 64 to 127 mirror the quarter and 128 to 255 negate the first half.
     */
    private static final void initTables() {
        if (tablesReady) {
            return;
        }
        tablesReady = true;
        sineTable = new short[256];
        int s = 0;
        int c = 1024;
        int i;
        for (i = 0; i < 64; i++) {
            sineTable[i] = (short) s;
            c -= s * 25 >> 10;
            s += c * 25 >> 10;
        }
        for (; i < 256; i++) {
            if (i < 128) {
                sineTable[i] = sineTable[63 - (i - 64)];
            } else {
                sineTable[i] = (short) -sineTable[i - 128];
            }
        }
        sqrtTable = new short[256];
        for (int index = 0; index < 256; index++) {
            // Bitwise square root from the top bit down: each bit is kept only if the square stays
            // at or below index*256. Example index 100 gives root 160.
            int square = index << 8;
            int root = 0;
            for (int bit = 256; bit != 0; bit >>= 1) {
                root ^= bit;
                if (root * root > square) {
                    root ^= bit;
                }
            }
            sqrtTable[index] = (short) root;
        }
    }

    /**
     * Angle in 256ths of a turn, wrapped by masking, so negative angles also work.
     */
    public static final int sin(int angle) {
        return sineTable[angle & 0xff];
    }

    /**
     * Cosine is the sine a quarter turn (64 steps) ahead.
     */
    public static final int cos(int angle) {
        return sineTable[angle + 64 & 0xff];
    }

    /**
     * Integer square root by range: from 65536 up, a scaled table guess plus one or two Newton
     * steps; 256 to 65535 a scaled guess plus one; below 256 a direct lookup. Negative input gives
     * 0.
     */
    public static int isqrt(int x) {
        if (x < 0) {
            return 0;
        }
        short[] table = sqrtTable;
        if (x >= 65536) {
            if (x >= 16777216) {
                int guess;
                if (x >= 268435456) {
                    if (x >= 1073741824) {
                        // Each branch shifts x so the index falls in the table, then scales the
                        // table's 16*sqrt result back up; the Newton steps below then refine the
                        // guess.
                        guess = table[x >> 24] << 8;
                    } else {
                        guess = table[x >> 22] << 7;
                    }
                } else if (x >= 67108864) {
                    guess = table[x >> 20] << 6;
                } else {
                    guess = table[x >> 18] << 5;
                }
                // Two Newton steps (g + x/g) / 2 with round-up, then one downward correction so
                // the result squared does not exceed x.
                int first = guess + 1 + x / guess >> 1;
                int second = first + 1 + x / first >> 1;
                if (second * second > x) {
                    second--;
                }
                return second;
            }
            int guess;
            if (x >= 1048576) {
                if (x >= 4194304) {
                    guess = table[x >> 16] << 4;
                } else {
                    guess = table[x >> 14] << 3;
                }
            } else if (x >= 262144) {
                guess = table[x >> 12] << 2;
            } else {
                // For x in [65536, 262144) the guess is table[x>>10] << 1 = floor(sqrt(x)/2)*2,
                // close enough that one Newton step plus a correction gives the floor.
                guess = table[x >> 10] << 1;
            }
            int refined = guess + 1 + x / guess >> 1;
            if (refined * refined > x) {
                refined--;
            }
            return refined;
        }
        if (x >= 256) {
            int guess;
            if (x >= 4096) {
                if (x >= 16384) {
                    guess = table[x >> 8] + 1;
                } else {
                    guess = (table[x >> 6] >> 1) + 1;
                }
            } else if (x >= 1024) {
                guess = (table[x >> 4] >> 2) + 1;
            } else {
                // Example x = 500: table[125] = 178, (178 >> 3) + 1 = 23, and 529 > 500, so the
                // result is 22.
                guess = (table[x >> 2] >> 3) + 1;
            }
            if (guess * guess > x) {
                guess--;
            }
            return guess;
        }
        // Below 256 the table already holds 16 times the root: x = 100 gives 160 >> 4 = 10.
        return table[x] >> 4;
    }

    /**
     * Catmull-Rom spline between curveCoefs[1] and [2], with t in 4096ths: t = 0 returns c[1], t =
     * 4096 returns c[2], and c[0] and c[3] shape the tangents.
     */
    public static final int curveAt(int t) {
        int t2 = t * t >> 12;
        int t3 = t2 * t >> 12;
        int[] c = curveCoefs;
        return (((-c[0] + c[2]) * t >> 12) + (((c[0] << 1) - 5 * c[1] + (c[2] << 2) - c[3]) * t2 >> 12)
                + ((-c[0] + 3 * (c[1] - c[2]) + c[3]) * t3 >> 12) >> 1) + c[1];
    }

    // =====================================================================
    // LEVEL LOADING
    // =====================================================================
    private static final void spreadTile(int index, int step) {
        // Fills a padding run by walking from index in direction step until a real tile, then
        // copying that tile back over every padding cell up to and including the start.
        int start = index;
        while (tileMap[index] == 127) {
            index += step;
        }
        byte tile = tileMap[index];
        // For horizontal spreading a slope tile is replaced by fillTile, so slopes are not
        // stretched sideways into the padding.
        if ((step == -1 || step == 1) && isSlopeTile(tile)) {
            tile = GameState.fillTile;
        }
        do {
            index -= step;
            tileMap[index] = tile;
        } while (index != start);
    }

    /**
     * Rewrites padding cells (127) after loading: corner cells become edgeTile (or emptyTile in
     * the top rows when fillTop), and band cells copy the nearest real tile via spreadTile. With
     * no padding at all it returns at once.
     */
    private static final void markRegion(int left, int right, int top, int bottom, boolean fillTop) {
        if (left == 0 && right == 0 && top == 0 && bottom == 0) {
            return;
        }
        int col = 0;
        int row = 0;
        int bottomStart = mapRows - bottom;
        int rightStart = mapCols - right;
        int total = mapCols * mapRows;
        for (int i = 0; i < total; i++) {
            if (tileMap[i] == 127) {
                // A cell in both a horizontal and a vertical padding band is a corner, where no
                // real tile lies straight across to copy.
                if (col < left && row < top || col < left && row >= bottomStart || col >= rightStart && row < top
                        || col >= rightStart && row >= bottomStart) {
                    if (fillTop) {
                        if (row < top) {
                            tileMap[i] = GameState.emptyTile;
                        } else {
                            tileMap[i] = GameState.edgeTile;
                        }
                    } else {
                        tileMap[i] = GameState.edgeTile;
                    }
                } else if (row < top) {
                    spreadTile(i, mapCols);
                } else if (row >= bottomStart) {
                    spreadTile(i, -mapCols);
                } else if (col < left) {
                    spreadTile(i, 1);
                } else if (col >= rightStart) {
                    spreadTile(i, -1);
                }
            }
            col++;
            if (col >= mapCols) {
                col = 0;
                row++;
            }
        }
    }

    /**
     * Reads one level from the stream: a skipped leading byte, a four-byte-per-level table whose
     * entry for levelIndex gives the number of bytes to skip, then the column and row bytes, the
     * tile bytes, a command count and the commands. The stream is closed on every normal return.
     */
    public static void loadLevel(DataInputStream stream, int levelIndex, boolean skipLayout, int padMode) throws IOException {
        int decorationCount = 0;
        targetSprite = null;
        activeSprite = null;
        secondarySprite = null;
        primarySprite = null;
        hasIceGates = false;
        stream.read();
        // Skips to this level's table entry; the int read next is the distance from there to the
        // level's own data.
        stream.skip(levelIndex * 4);
        stream.skip(stream.readInt());
        mapCols = stream.read();
        mapRows = stream.read();
        int padLeft = 0;
        int padRight = 0;
        int padTop = 0;
        int padBottom = 0;
        // Modes 1 and 2 widen maps smaller than the screen. Example: a 176-pixel-wide screen needs
        // 176/20 + 1 = 9 columns, so a 6-column map gets 3 columns of padding on the left.
        if (padMode == 1 || padMode == 2) {
            int minCols = DCTuxedo.screenWidth / 20 + 1;
            int minRows = DCTuxedo.screenHeight / 16 + 1;
            if (minCols > mapCols) {
                if (padMode == 1) {
                    padLeft = minCols - mapCols;
                } else if (padMode == 2) {
                    padLeft = minCols - mapCols;
                }
                mapCols = minCols;
            }
            if (minRows > mapRows) {
                if (padMode == 1) {
                    padBottom = minRows - mapRows;
                } else if (padMode == 2) {
                    padTop = minRows - mapRows;
                }
                mapRows = minRows;
            }
        }
        int total = mapCols * mapRows;
        tileMap = null;
        tileMap = new byte[total];
        int col = 0;
        int row = 0;
        for (int i = 0; i < total; i++) {
            // Cells inside the unpadded rectangle come from the stream; the rest are set to 127
            // for markRegion to fill.
            if (col >= padLeft && col < mapCols - padRight && row >= padTop && row < mapRows - padBottom) {
                byte tile = stream.readByte();
                // Level 44 keeps its tiles as stored and skips the nest count and the ice gate
                // check.
                if (levelIndex != 44) {
                    // Bomb tiles are shown as plain blocks in levels below 44 until unlock bit 64
                    // is set.
                    if (tile == GameState.bombTile && levelIndex < 44 && !LevelController.hasFlag(DCTuxedo.unlockBits, 64)) {
                        tile = GameState.plainBlockTile;
                    }
                    if (tile == GameState.nestTileA || tile == GameState.nestTileB) {
                        // Each nest tile records a side 0 kind 14 score, which getNestTotal later
                        // reads.
                        addScore(14, 0);
                    }
                    if (tile == GameState.toggleTile) {
                        hasIceGates = true;
                    }
                }
                tileMap[i] = tile;
            } else {
                tileMap[i] = 127;
            }
            col++;
            if (col >= mapCols) {
                col = 0;
                row++;
            }
        }
        // Padding is resolved only after all tiles are read, because spreadTile looks for real
        // tiles beyond the padding.
        markRegion(padLeft, padRight, padTop, padBottom, padMode == 2);
        short commandCount = stream.readShort();
        entities = null;
        entities = new Sprite[40];
        // Node arrays are allocated only when territories is null; loadTerritories clears it first
        // so a world-map load starts fresh.
        if (territories == null) {
            territories = new int[nodeCount][];
            decorations = new int[60];
            drawOrder = null;
            drawOrder = new int[nodeCount + 20];
        }
        // Commands are read one id byte at a time; command 0 sets tileW, tileH and the world size,
        // so it has to come before the commands that place things in pixels or clamp to the world.
        for (int command = 0; command < commandCount; command++) {
            switch (stream.read()) {
                case 0: {
                    int startCol = stream.read();
                    int startRow = stream.read();
                    int flags = stream.read();
                    int flagBit = flags >> 1 & 1;
                    int mode = stream.read();
                    short oneStar = stream.readShort();
                    // Level flags from the header: bit 1 of flags, mode 1 or 3 start launched,
                    // mode 2 isometric, mode 3 challenge, mode 4 big tiles, and flags exactly 1
                    // turns snow on.
                    DCTuxedo.optionBit = flagBit == 1;
                    DCTuxedo.startLaunched = mode == 1 || mode == 3;
                    DCTuxedo.isoMode = mode == 2;
                    DCTuxedo.snowing = flags == 1;
                    DCTuxedo.challengeMode = mode == 3;
                    DCTuxedo.bigTiles = mode == 4;
                    oneStarCount = oneStar;
                    short paramCount = stream.readShort();
                    stream.read();
                    if (paramCount > 0) {
                        levelParams = null;
                        levelParams = new short[paramCount];
                    }
                    for (int p = 0; p < paramCount; p++) {
                        levelParams[p] = stream.readShort();
                    }
                    // With skipLayout only the header is read; the later commands, the tile cache
                    // and hasFleeingBear are left untouched.
                    if (skipLayout) {
                        stream.close();
                        return;
                    }
                    if (DCTuxedo.isoMode) {
                        tileW = 40;
                        tileH = 5;
                        worldWidth = tileW * mapCols - 10;
                        worldHeight = tileH * mapRows - 8;
                    } else if (DCTuxedo.bigTiles) {
                        tileW = 40;
                        tileH = 40;
                        worldWidth = tileW * mapCols;
                        worldHeight = tileH * mapRows;
                    } else {
                        tileW = 20;
                        tileH = 16;
                        mapPixelWidth = tileW * 12 << 9;
                        mapPixelHeight = tileH * 12 << 9;
                        worldWidth = tileW * mapCols;
                        worldHeight = tileH * mapRows;
                        tileCache = null;
                    }
                    // Converts the spawn tile to 16.16 world pixels, with the padding offset
                    // included.
                    spawnX = (startCol + padLeft) * tileW << 16;
                    spawnY = (startRow + padTop) * tileH << 16;
                    break;
                }
                case 7: {
                    int entityCol = stream.read() + padLeft;
                    int entityRow = stream.read() + padTop;
                    int offsetX = stream.read();
                    int offsetY = stream.read();
                    // Type 3 entity; its byte offsets are pixels, shifted into 16.16 like the
                    // position.
                    int slot = spawnEntity(entityCol, entityRow, 3);
                    if (slot != -1) {
                        entities[slot].posX += offsetX << 16;
                        entities[slot].posY += offsetY << 16;
                    }
                    break;
                }
                case 8: {
                    int kind = stream.read();
                    spawnEntity(stream.read() + padLeft, stream.read() + padTop, 4 + kind);
                    break;
                }
                // Centres the intro view on the given tile, then clamps it so the screen stays
                // inside the world.
                case 10:
                    LevelController.introViewX = (stream.read() + padLeft) * tileW - (DCTuxedo.screenWidth >> 1);
                    LevelController.introViewY = (stream.read() + padTop) * tileH - (DCTuxedo.screenHeight >> 1);
                    if (LevelController.introViewX < 0) {
                        LevelController.introViewX = 0;
                    }
                    if (LevelController.introViewY < 0) {
                        LevelController.introViewY = 0;
                    }
                    if (LevelController.introViewX > worldWidth - DCTuxedo.screenWidth) {
                        LevelController.introViewX = worldWidth - DCTuxedo.screenWidth;
                    }
                    if (LevelController.introViewY > worldHeight - DCTuxedo.screenHeight) {
                        LevelController.introViewY = worldHeight - DCTuxedo.screenHeight;
                    }
                    break;
                case 11: {
                    int entityCol = stream.read() + padLeft;
                    int entityRow = stream.read() + padTop;
                    int areaCol = stream.read() + padLeft;
                    int areaRow = stream.read() + padTop;
                    int areaWidth = stream.read();
                    int areaHeight = stream.read();
                    int slot = spawnEntity(entityCol, entityRow, 15);
                    if (slot != -1) {
                        // Type 15 switch: velX packs the area column in the high half and its
                        // width in the low byte, velY the area row and height; updateEntities
                        // unpacks them when the switch is touched.
                        entities[slot].velX = areaCol << 16 | areaWidth;
                        entities[slot].velY = areaRow << 16 | areaHeight;
                    }
                    break;
                }
                case 12: {
                    int kind = stream.read();
                    // bearKind is the kind byte plus 1; kinds 0 and 1 pick their own body and hop
                    // animations, any other kind the third pair.
                    bearKind = kind + 1;
                    int bodyAnim;
                    int hopAnim;
                    if (kind == 0) {
                        bodyAnim = 4;
                        hopAnim = 3;
                    } else if (kind == 1) {
                        bodyAnim = 7;
                        hopAnim = 6;
                    } else {
                        bodyAnim = 10;
                        hopAnim = 9;
                    }
                    // Records the bear as placed (side 0, kind 10) so the bear totals include it.
                    addScore(10, 0);
                    activeSprite = new Sprite(spriteTable[bodyAnim], true);
                    targetSprite = new Sprite(spriteTable[hopAnim], true);
                    targetSprite.posX = 0;
                    targetSprite.posY = 0;
                    pathQueue = new int[12];
                    // Resting position and every path point are in plain world pixels, not 16.16.
                    activeSprite.posX = (stream.read() + padLeft) * tileW;
                    activeSprite.posY = (stream.read() + padTop) * tileH;
                    int q = 0;
                    pathQueue[q++] = (stream.read() + padLeft) * tileW;
                    pathQueue[q++] = (stream.read() + padTop) * tileH;
                    pathQueue[q++] = (stream.read() + padLeft) * tileW;
                    pathQueue[q++] = (stream.read() + padTop) * tileH;
                    pathQueue[q++] = (stream.read() + padLeft) * tileW;
                    pathQueue[q++] = (stream.read() + padTop) * tileH;
                    pathQueue[q++] = (stream.read() + padLeft) * tileW;
                    pathQueue[q++] = (stream.read() + padTop) * tileH;
                    pathQueue[q++] = (stream.read() + padLeft) * tileW;
                    pathQueue[q++] = (stream.read() + padTop) * tileH;
                    pathQueue[q++] = (stream.read() + padLeft) * tileW;
                    pathQueue[q++] = (stream.read() + padTop) * tileH;
                    bearHitsLeft = 1;
                    bearHitsNeeded = 1;
                    // Each used path point adds one required hit, so a bear with three path points
                    // needs four hits in all.
                    for (int p = 0; p < 6; p++) {
                        int j = p * 2;
                        if (pathQueue[j + 0] != 0 && pathQueue[j + 1] != 0) {
                            bearHitsLeft++;
                            bearHitsNeeded++;
                        }
                    }
                    int anchorCol = stream.read() + padLeft;
                    int anchorRow = stream.read() + padTop;
                    int depth = Math.abs(stream.read());
                    primarySprite = new Sprite(spriteTable[38], true);
                    secondarySprite = new Sprite(spriteTable[139], false);
                    anchorReleased = 0;
                    primarySprite.posX = anchorCol * tileW;
                    primarySprite.posY = anchorRow * tileH;
                    // The anchor sprite's point data, past two leading entries, gives the tether's
                    // x and top y offsets from the anchor.
                    short[] data = primarySprite.getData();
                    int offset = primarySprite.pointOffset();
                    offset++;
                    offset++;
                    tetherX = primarySprite.posX + data[offset++];
                    tetherTopY = primarySprite.posY + data[offset++];
                    primarySprite.velX = tetherX;
                    // primarySprite's velX and velY are reused here to hold a point two tiles
                    // below the tether top.
                    primarySprite.velY = tetherTopY + (tileH << 1);
                    tetherBottomY = tetherTopY;
                    // depth trims the bottom end: 1 aligns it to the tile edge, each further step
                    // moves it up one more tile. Example tileH 16, top 100, depth 3: 100 - 4 - 32
                    // = 64.
                    if (depth > 0) {
                        tetherBottomY -= tetherTopY % tileH;
                    }
                    if (depth > 1) {
                        tetherBottomY -= tileH * (depth - 1);
                    }
                    break;
                }
                case 13: {
                    int baseX = (stream.read() + padLeft) * tileW;
                    int baseY = (stream.read() + padTop) * tileH;
                    // Moving-object settings stored on GameState; its position is converted to
                    // 16.16.
                    GameState.moverRange = stream.readShort();
                    GameState.moverMode = stream.read();
                    GameState.moverSpeed = stream.readShort();
                    GameState.moverDelay = stream.readShort();
                    int x = baseX + stream.read();
                    int y = baseY + stream.read();
                    GameState.moverX = x << 16;
                    GameState.moverY = y << 16;
                    GameState.moverPhase = stream.readShort();
                    break;
                }
                case 14: {
                    int goalCol = stream.read() + padLeft;
                    int goalRow = stream.read() + padTop;
                    short width = stream.readShort();
                    short height = stream.readShort();
                    short kind = stream.readShort();
                    GameState.goalX = goalCol * tileW;
                    // Goal y is the bottom edge of its tile row.
                    GameState.goalY = (goalRow + 1) * tileH;
                    GameState.goalWidth = width;
                    GameState.goalHeight = height;
                    GameState.goalKind = kind;
                    break;
                }
                case 15: {
                    int fanCol = stream.read() + padLeft;
                    int fanRow = stream.read() + padTop;
                    int offsetX = stream.read();
                    int range = stream.read();
                    GameState.fanX = fanCol * tileW + offsetX;
                    GameState.fanY = fanRow * tileH + (tileH >> 1);
                    // Fan range is given in quarter tiles: a range of 6 with tileW 20 gives 30
                    // pixels.
                    GameState.fanRange = range * tileW >> 2;
                    break;
                }
                case 16: {
                    int boundsCol = stream.read() + padLeft;
                    int boundsRow = stream.read() + padTop;
                    int boundsCols = stream.read();
                    int boundsRows = stream.read();
                    boundsX = boundsCol * tileW;
                    boundsY = boundsRow * tileH;
                    boundsW = boundsCols * tileW;
                    boundsH = boundsRows * tileH;
                    break;
                }
                case 17: {
                    GameState.itemTotal = stream.read();
                    break;
                }
                case 18: {
                    int index = stream.read();
                    int territoryCol = stream.read();
                    int territoryRow = stream.read();
                    int kind = stream.read();
                    int region = stream.read();
                    int units = stream.read();
                    stream.read();
                    int up = stream.read();
                    int right = stream.read();
                    int down = stream.read();
                    int left = stream.read();
                    // World-map node; index 3 stores its own number, and neighbour entries point
                    // to other node indexes.
                    territories[index] = new int[10];
                    territories[index][0] = territoryCol * tileW;
                    territories[index][1] = territoryRow * tileH;
                    territories[index][2] = units;
                    territories[index][3] = index;
                    territories[index][4] = kind;
                    territories[index][5] = region;
                    territories[index][6] = up;
                    territories[index][7] = right;
                    territories[index][8] = down;
                    territories[index][9] = left;
                    // Odd rows shift 20 pixels to the right, giving the staggered layout drawWorld
                    // uses.
                    if (territoryRow % 2 == 1) {
                        territories[index][0] += 20;
                    }
                    // Keeps the highest index seen, not the number of nodes.
                    if (territoryTotal < index) {
                        territoryTotal = index;
                    }
                    break;
                }
                case 19:
                    decorations[decorationCount * 3 + 1] = stream.read() * tileW;
                    decorations[decorationCount * 3 + 2] = stream.read() * tileH;
                    // Kind is stored plus one so that sortY can treat 0 as an empty slot.
                    decorations[decorationCount * 3 + 0] = stream.read() + 1;
                    decorationCount++;
                    break;
                default:
                    break;
            }
        }
        // On the world map, fixes level state 39, advances regions and sorts node and decoration
        // drawing by y.
        if (DCTuxedo.isoMode) {
            if (DCTuxedo.levelStates.length >= 39) {
                DCTuxedo.levelStates[39] = 5;
            }
            checkLevelUp();
            sortDrawOrder();
        }
        stream.close();
        Platform.collect(4);
        // Outside isoMode, the wrapping tile cache is rebuilt at screen size for the new map.
        if (!DCTuxedo.isoMode) {
            tileCache = null;
            tileCacheGraphics = null;
            setupTileCache(tileW, tileH, mapCols, mapRows, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
        }
        DCTuxedo.hasFleeingBear = activeSprite != null;
    }

    /**
     * Sort key for drawOrder: y of a territory (id below 256) or of decoration id - 256; missing
     * entries return Integer.MAX_VALUE so they sort last.
     */
    public static final int sortY(int id) {
        if (id < 256) {
            if (territories[id] != null) {
                return territories[id][1];
            }
        } else {
            int base = (id - 256) * 3;
            if (decorations[base + 0] != 0) {
                return decorations[base + 2];
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Refills ids 1 to count-1 (nodes first, then decorations as 256 + n) and bubble-sorts them by
     * sortY; slot 0 is left out of both steps.
     */
    public static final void sortDrawOrder() {
        int count = nodeCount + 20;
        for (int i = 1; i < count; i++) {
            if (i < nodeCount) {
                drawOrder[i] = i;
            } else {
                int decorationIndex = i - nodeCount;
                drawOrder[i] = 256 + decorationIndex;
            }
        }
        boolean sorted;
        do {
            sorted = true;
            for (int i = 1; i < count - 1; i++) {
                if (sortY(drawOrder[i]) > sortY(drawOrder[i + 1])) {
                    int swap = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 1];
                    drawOrder[i + 1] = swap;
                    sorted = false;
                }
            }
        } while (!sorted);
    }

    /**
     * A node with any neighbour at state 2 or more becomes 2 if its kind is 0, or goes from 0 to 1
     * if its kind is above 0.
     */
    public static void updateStatus() {
        for (int i = 0; i < nodeCount; i++) {
            if (territories[i] != null) {
                boolean neighbourDone = false;
                for (int n = 6; n <= 9; n++) {
                    if (territories[i][n] > 0 && DCTuxedo.levelStates[territories[i][n]] >= 2) {
                        neighbourDone = true;
                    }
                }
                if (neighbourDone && territories[i][4] == 0) {
                    DCTuxedo.levelStates[i] = 2;
                } else if (neighbourDone && territories[i][4] > 0 && DCTuxedo.levelStates[i] == 0) {
                    DCTuxedo.levelStates[i] = 1;
                }
            }
        }
    }

    /**
     * Two updateStatus passes let a node completed in the first pass open its neighbours in the
     * second. A kind 3 node at state 2 or more in region regionsOpen - 1 then raises regionsOpen
     * by one, up to 4.
     */
    public static void checkLevelUp() {
        updateStatus();
        updateStatus();
        boolean found = false;
        for (int i = 0; i < nodeCount; i++) {
            if (territories[i] != null && territories[i][4] == 3 && DCTuxedo.levelStates[i] >= 2
                    && territories[i][5] == DCTuxedo.regionsOpen - 1) {
                found = true;
                break;
            }
        }
        if (found) {
            switch (DCTuxedo.regionsOpen) {
                case 1:
                    DCTuxedo.regionsOpen = 2;
                    regionOpened = true;
                    break;
                case 2:
                    DCTuxedo.regionsOpen = 3;
                    regionOpened = true;
                    break;
                case 3:
                    DCTuxedo.regionsOpen = 4;
                    regionOpened = true;
                    break;
                default:
                    break;
            }
        }
    }

    // =====================================================================
    // PALETTE AND RENDERING
    // =====================================================================
    public static void setPalette(int index) {
        // Fills four palette colours for index 0 to 3; any other index leaves the previous
        // colours, and the array is created only on first use.
        if (palette == null) {
            palette = new int[4];
        }
        if (index == 0) {
            palette[0] = 16752725;
            palette[1] = 16776573;
            palette[2] = 10086143;
            palette[3] = 9272959;
        } else if (index == 1) {
            palette[0] = 9161471;
            palette[1] = 16707585;
            palette[2] = 11132138;
            palette[3] = 16580607;
        } else if (index == 2) {
            palette[0] = 5609137;
            palette[1] = 8678737;
            palette[2] = 8678737;
            palette[3] = 12870685;
        } else if (index == 3) {
            palette[0] = 4572397;
            palette[1] = 15914200;
            palette[2] = 16777215;
            palette[3] = 11983859;
        }
    }

    /**
     * The background is the cached tile map at the current camera position.
     */
    public static void drawBackground(Graphics g) {
        drawScrolledMap(g, 0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight, cameraX, cameraY);
    }

    /**
     * Reseeding with a fixed value each call gives every flake the same base values, so only phase
     * moves them. Each flake's x drifts by driftX*phase/256 and its y falls by driftY*phase/256,
     * subtracting the screen size to wrap.
     */
    public static void drawSnow(Graphics g, int phase) {
        rng.setSeed(123456789L);
        g.setColor(16777215);
        for (int i = 0; i < 100; i++) {
            int baseX = rng.nextInt() % DCTuxedo.screenWidth;
            int size = 1 + rng.nextInt() % 2;
            int driftX = -5 + rng.nextInt() % 10;
            int driftY = 20 + rng.nextInt() % 30;
            int x = baseX + (driftX * phase >> 8);
            int y = driftY * phase >> 8;
            while (x > DCTuxedo.screenWidth) {
                x -= DCTuxedo.screenWidth;
            }
            while (y > DCTuxedo.screenHeight) {
                y -= DCTuxedo.screenHeight;
            }
            g.fillRect(x, y, size, size);
        }
    }

    /**
     * Only region 2 nodes get the animated backdrop; elsewhere backdrop keeps its previous value.
     */
    public static final void spawnBackdrop() {
        if (territories[DCTuxedo.currentNode][5] == 2) {
            backdrop = new Sprite(spriteTable[18], true);
        }
    }

    /**
     * Tiles the backdrop over the whole screen, only in state 1002. The start offset mixes a
     * cosine sway, camera parallax and a drift whose direction follows bit 1 of the node number.
     */
    public static final void drawTiledBackdrop(Graphics g) {
        if (DCTuxedo.state != 1002) {
            return;
        }
        g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
        int camX = cameraX;
        int camY = cameraY;
        Sprite tile = backdrop;
        int tileWidth = tile.getWidth();
        int tileHeight = tile.getHeight();
        int drift = DCTuxedo.backdropTime >> 6;
        int wave = DCTuxedo.backdropTime >> 10;
        // The remainder keeps the start within about one tile left of the screen edge, so the
        // do-while loops always cover the screen.
        int startX = -tileWidth + ((17 * cos(wave + wave) >> 10) - camX
                + ((DCTuxedo.currentNode & 2) == 0 ? -drift : drift)) % tileWidth;
        int startY = -tileHeight + (-drift - camY) % tileHeight;
        int right = DCTuxedo.screenWidth;
        int bottom = DCTuxedo.screenHeight;
        int x = startX;
        do {
            int y = startY;
            do {
                tile.draw(g, x, y);
                y += tileHeight;
            } while (y < bottom);
            x += tileWidth;
        } while (x < right);
    }

    // =====================================================================
    // ENTITY MANAGEMENT
    // =====================================================================
    public static int spawnEntity(int col, int row, int type) {
        // Takes the first free slot of 40. The position is the tile's top-left corner in 16.16,
        // and velX and velY record the tile below, which updateEntities checks for support.
        // Returns the slot, or -1 when all slots are in use.
        for (int i = 0; i < 40; i++) {
            if (entities[i] == null) {
                entities[i] = new Sprite(spriteTable[spriteIndex[type]], true);
                entities[i].type = type;
                entities[i].posX = (col << 16) * tileW;
                entities[i].posY = (row << 16) * tileH;
                entities[i].velX = col;
                entities[i].velY = row + 1;
                if (type == 4 || type == 5 || type == 6 | type == 7 || type == 8 || type == 9) {
                    // A random start time keeps neighbouring animated entities from animating in
                    // step.
                    entities[i].setTime(nextRandom(2500));
                }
                // Records the entity as placed (side 0) under its type as kind.
                addScore(type, 0);
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes an entity with feedback by type: the hittable types show a hit particle and count
     * toward the combo, and type 14 shows one of two random particles. Every type records a side 1
     * score before the slot is freed.
     */
    private static void removeEntity(int index) {
        int type = entities[index].type;
        switch (type) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13: {
                int x = (entities[index].posX >> 16) + (tileW >> 1);
                int y = (entities[index].posY >> 16) + (tileH >> 1);
                if (type == 8) {
                    spawnParticle(x, y, 17);
                } else if (type == 6) {
                    spawnParticle(x, y, 18);
                } else {
                    spawnParticle(x, y, 5);
                }
                spawnParticle(x, y, 1);
                restartSparkle();
                comboCount++;
                Platform.vibrate(350);
                // From the second hit in a combo, a floating score shows the combo count, carried
                // in the spec's upper bits.
                if (comboCount > 1) {
                    spawnParticle(x, y, 8 | comboCount << 8);
                }
                break;
            }
            case 14:
                if (nextRandom(2) == 0) {
                    spawnParticle((entities[index].posX >> 16) + (tileW >> 1), (entities[index].posY >> 16) + (tileH >> 1), 1);
                } else {
                    spawnParticle((entities[index].posX >> 16) + (tileW >> 1), (entities[index].posY >> 16) + (tileH >> 1), 16);
                }
                restartSparkle();
                break;
            default:
                break;
        }
        addScore(type, 1);
        entities[index] = null;
    }

    /**
     * Draws entities of every type but 0 and 2, skipping any whose doubled box lies off screen,
     * then the bear's tether and path when the level has a bear.
     */
    public static final void drawEntities(Graphics g) {
        for (int i = 0; i < 40; i++) {
            if (entities[i] != null) {
                int type = entities[i].type;
                int x = (entities[i].posX >> 16) - cameraX;
                int y = (entities[i].posY >> 16) - cameraY;
                switch (type) {
                    case 0:
                    case 2:
                        break;
                    default:
                        // The test box is twice the sprite size, starting one sprite size up-left,
                        // so sprites drawn around their anchor are not culled too early.
                        if (collidesWith(x - entities[i].getWidth(), y - entities[i].getHeight(), entities[i].getWidth() << 1,
                                entities[i].getHeight() << 1, 0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight)) {
                            entities[i].draw(g, x, y);
                        }
                        break;
                }
            }
        }
        if (DCTuxedo.hasFleeingBear) {
            drawTether(g);
            drawPath(g);
        }
    }

    /**
     * Per entity: drops it if the tile below is empty (types 2, 3 and 15 are exempt), then runs
     * contact checks for the hittable types and switch type 15, then updates the bear.
     */
    public static final void updateEntities(int dt) {
        int w = playerWidth;
        int h = playerHeight;
        int left = (player.posX >> 16) - (w >> 1);
        int top = (player.posY >> 16) - (h >> 1);
        for (int i = 0; i < 40; i++) {
            if (entities[i] != null) {
                int type = entities[i].type;
                int ex = entities[i].posX >> 16;
                int ey = entities[i].posY >> 16;
                if (type != 0) {
                    // velX and velY hold the column and row below the entity, written by
                    // spawnEntity.
                    if (type != 2 && type != 3 && type != 15 && tileAt(entities[i].velX, entities[i].velY) == GameState.emptyTile) {
                        removeEntity(i);
                    } else {
                        switch (type) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 11:
                            case 12:
                            case 13: {
                                entities[i].update(dt);
                                short[] data = entities[i].getData();
                                int offset = entities[i].pointOffset();
                                offset += 2;
                                // The frame's point data, past two leading entries, gives the
                                // contact circle's centre offset and radius.
                                int centerX = ex + data[offset++];
                                int centerY = ey + data[offset++];
                                short radius = data[offset++];
                                int diameter = radius << 1;
                                int halfW = playerWidth >> 1;
                                int halfH = playerHeight >> 1;
                                // The player counts as a circle with the smaller half-extent as
                                // radius.
                                int playerRadius = halfW < halfH ? halfW : halfH;
                                int playerCenterX = left + halfW;
                                int playerCenterY = top + halfH;
                                int reach = playerRadius + radius;
                                int dx = playerCenterX - centerX;
                                int dy = playerCenterY - centerY;
                                int prevX = playerX;
                                int prevY = playerY;
                                // A cheap box overlap first, then the exact circle test: squared
                                // centre distance below the squared sum of radii.
                                if (collidesWith(playerCenterX - playerRadius, playerCenterY - playerRadius, playerRadius << 1,
                                        playerRadius << 1, centerX - radius, centerY - radius, diameter, diameter)
                                        && dx * dx + dy * dy < reach * reach) {
                                    int offX = (playerX >> 16) + halfW - centerX;
                                    int offY = (playerY >> 16) + halfH - centerY;
                                    // OR 1 keeps the length non-zero for the normal division when
                                    // the centres coincide.
                                    int length = isqrt(offX * offX + offY * offY) | 1;
                                    int normalX = (offX << 8) / length;
                                    int normalY = (offY << 8) / length;
                                    int oldVx = velocityX;
                                    int oldVy = velocityY;
                                    int dot = (velocityX * normalX >> 8) + (velocityY * normalY >> 8);
                                    short bounce = levelParams[6];
                                    // Reflects the velocity about the contact normal and scales it
                                    // by levelParams[6] percent; with 80, a reflected speed of
                                    // 1000 becomes 800.
                                    velocityX = (-2 * (dot * normalX >> 8) + oldVx) / 100 * bounce;
                                    velocityY = (-2 * (dot * normalY >> 8) + oldVy) / 100 * bounce;
                                    player.posX = prevX;
                                    player.posY = prevY;
                                    // Type 3 bounces the player but stays in place; the other
                                    // hittable types are removed on contact.
                                    if (type == 4 || type == 5 || type == 6 || type == 7 || type == 8 || type == 9 || type == 11
                                            || type == 12 || type == 13) {
                                        removeEntity(i);
                                    }
                                    if (pendingPhase == 1) {
                                        pendingPhase = 2;
                                        spawnParticle(player.posX >> 16, player.posY >> 16, 2);
                                    }
                                    if (smashing == 1) {
                                        smashing = 0;
                                    }
                                    bounceCount++;
                                    if (type == 3) {
                                        spawnParticle(player.posX >> 16, player.posY >> 16, 1);
                                    }
                                    if (LevelController.hasFlag(DCTuxedo.unlockBits, 1)) {
                                        LevelController.sparkTimer = 900;
                                    }
                                    player.setAnimation(3 + nextRandom(3), -1, false);
                                }
                                break;
                            }
                            case 15:
                                // switch entity: toggles the tiles of its area once when touched
                                if (entities[i].getFrame() == 0 && collidesWith(left, top, w, h, ex, ey, entities[i])) {
                                    int startCol = entities[i].velX >> 16;
                                    int startRow = entities[i].velY >> 16;
                                    int endCol = startCol + (entities[i].velX & 0xff);
                                    int endRow = startRow + (entities[i].velY & 0xff);
                                    // Walks the packed area: width and height come from the low
                                    // bytes, the start from the high halves. Toggle tiles and
                                    // empty tiles swap, and a particle appears on every cell where
                                    // column and row have the same parity.
                                    for (int col = entities[i].velX >> 16; col < endCol; col++) {
                                        for (int row = entities[i].velY >> 16; row < endRow; row++) {
                                            int tile = tileAt(col, row);
                                            if (tile == GameState.toggleTile) {
                                                writeTileAt(col, row, GameState.emptyTile);
                                                if ((col & 1) == (row & 1)) {
                                                    spawnParticle(col * tileW, row * tileH, 3);
                                                }
                                            } else if (tile == GameState.emptyTile) {
                                                writeTileAt(col, row, GameState.toggleTile);
                                                if ((col & 1) == (row & 1)) {
                                                    spawnParticle(col * tileW, row * tileH, 3);
                                                }
                                            }
                                        }
                                    }
                                    entities[i].setFrame(1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        if (DCTuxedo.hasFleeingBear) {
            updateTether(dt);
            updatePath(dt);
        }
    }

    // =====================================================================
    // SCORING AND STATISTICS
    // =====================================================================
    public static final void addScore(int kind, int side) {
        // side 0 counts an item placed and adds to bearScore, side 1 counts it destroyed and adds
        // to scoreOne. Example kind 14, side 1 increments statCounters[29].
        statCounters[kind * 2 + side]++;
        if (side == 0) {
            bearScore += GameState.scoreTable[kind];
        } else if (side == 1) {
            scoreOne += GameState.scoreTable[kind];
        }
    }

    /**
     * Clears the combo and break counters, both score sums and the 32 stat counters; the counters
     * are left alone while the array is still null.
     */
    public static final void resetStats() {
        doubleCombos = 0;
        tripleCombos = 0;
        quadCombos = 0;
        iceBroken = 0;
        scoreOne = 0;
        bearScore = 0;
        if (statCounters != null) {
            for (int i = 0; i < 32; i++) {
                statCounters[i] = 0;
            }
        }
    }

    /**
     * Sums the placed counters (side 0) of kinds 4 to 13, which includes the kind 10 bear.
     */
    public static final int getBearTotal() {
        return statCounters[8] + statCounters[10] + statCounters[12] + statCounters[14] + statCounters[16] + statCounters[18]
                + statCounters[20] + statCounters[22] + statCounters[24] + statCounters[26];
    }

    /**
     * Sums the destroyed counters (side 1) of kinds 4 to 13.
     */
    public static final int getBearsHit() {
        return statCounters[9] + statCounters[11] + statCounters[13] + statCounters[15] + statCounters[17] + statCounters[19]
                + statCounters[21] + statCounters[23] + statCounters[25] + statCounters[27];
    }

    /**
     * Nests use kind 14: index 28 counts those placed, 29 those broken.
     */
    public static final int getNestTotal() {
        return statCounters[28];
    }

    public static final int getNestsBroken() {
        return statCounters[29];
    }

    // =====================================================================
    // COLLISION DETECTION
    // =====================================================================
    private static boolean isBlocked(int x, int y) {
        // A pixel outside the map is blocked; inside it, only the two open tile ids are free.
        if (x >= 0 && x <= mapCols * tileW - 1 && y >= 0 && y <= mapRows * tileH - 1) {
            int tile = tileAt(x / tileW, y / tileH);
            if (GameState.openTileA != tile && GameState.openTileB != tile) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Moves a box one pixel at a time along the longer axis of (dx, dy) and probes each
     * interpolated position with probeTile. It returns the first hit code (0 none, 1 solid, 2
     * slope, 3 map edge) and leaves the allowed 16.16 motion in moveX and moveY, with bounce and
     * nudge set.
     */
    public static int collideMove(int x, int y, int w, int h, int dx, int dy, int mode) {
        int px = x >> 16;
        int py = y >> 16;
        int stepsX = (x + dx >> 16) - px;
        int stepsY = (y + dy >> 16) - py;
        bounceX = 0;
        bounceY = 0;
        moveX = dx;
        moveY = dy;
        int hit = 0;
        // Example: from x = 10 with dx = 3.5 in 16.16, stepsX = 13 - 10 = 3, so offsets 1, 2 and 3
        // are probed; a hit at step 2 leaves moveX = 1 << 16.
        int steps = Math.max(Math.abs(stepsX), Math.abs(stepsY));
        // With no whole-pixel move the current position is still probed once.
        if (steps == 0) {
            steps = 1;
        }
        int step = 1;
        while (step <= steps) {
            int offsetX = stepsX * step / steps;
            int offsetY = stepsY * step / steps;
            hit = probeTile(px + offsetX, py + offsetY, w, h, mode);
            if (hit == 0) {
                step++;
                continue;
            }
            moveX = stepsX * (step - 1) / steps << 16;
            moveY = stepsY * (step - 1) / steps << 16;
            // Slope hits first try tryNudge to slide along the slope; if that fails they use the
            // default bounce. Other hits push away from whichever side is blocked at the contact
            // point.
            if (hit != 2 || hit == 2 && !tryNudge(px + (w >> 1), py + (h >> 1), dx, dy)) {
                if (hit == 2) {
                    bounceX = levelParams[7];
                    bounceY = levelParams[8];
                }
                if (hit != 2) {
                    if (dx > 0) {
                        if (isBlocked(px + w + offsetX, py) || isBlocked(px + w + offsetX, py + h)) {
                            nudgeX = -256;
                        }
                    } else if (dx < 0 && (isBlocked(px + offsetX, py) || isBlocked(px + offsetX, py + h))) {
                        nudgeX = 256;
                    }
                    if (dy > 0) {
                        if (isBlocked(px, py + h + offsetY) || isBlocked(px + w, py + h + offsetY)) {
                            nudgeY = -256;
                        }
                    } else if (dy < 0 && (isBlocked(px, py + offsetY) || isBlocked(px + w, py + offsetY))) {
                        nudgeY = 256;
                    }
                }
                // This method never clears nudgeX and nudgeY, so this fallback, which pushes
                // against the vertical motion (or the horizontal one when dy is 0), runs only if
                // both were zero on entry.
                if (nudgeX == 0 && nudgeY == 0) {
                    if (dy > 0) {
                        nudgeY = -256;
                    } else if (dy < 0) {
                        nudgeY = 256;
                    } else if (dx > 0) {
                        nudgeX = -256;
                    } else {
                        nudgeX = 256;
                    }
                }
            }
            // With unlock bit 8, a mode 1 tile hit also breaks the breakable tiles next to the hit
            // tile; map-edge hits are excluded.
            if (mode == 1 && hit != 3 && LevelController.hasFlag(DCTuxedo.unlockBits, 8)) {
                markNeighbors(lastHitX / tileW, lastHitY / tileH);
            }
            break;
        }
        return hit;
    }

    /**
     * Checks the box against the map edge, then tests its corners bottom-left, bottom-right,
     * top-left and top-right. Only the first hitting corner is processed, which matters because
     * tryTile breaks tiles as a side effect.
     */
    private static int probeTile(int x, int y, int w, int h, int mode) {
        // In state 1002 the box may rise above the top of the map: an upward overrun counts as
        // free, but sideways and downward overruns still hit.
        if (DCTuxedo.state == 1002) {
            if (x < 0 || x + w > mapCols * tileW - 1 || y + h > mapRows * tileH - 1) {
                bounceX = 125;
                bounceY = 125;
                return 3;
            }
            if (y < 0) {
                return 0;
            }
        } else if (x < 0 || x + w > mapCols * tileW - 1 || y < 0 || y + h > mapRows * tileH - 1) {
            bounceX = 125;
            bounceY = 125;
            return 3;
        }
        int hit = tryTile(x, y + h, mode);
        if (hit != 0) {
            return hit;
        }
        hit = tryTile(x + w, y + h, mode);
        if (hit != 0) {
            return hit;
        }
        hit = tryTile(x, y, mode);
        if (hit != 0) {
            return hit;
        }
        hit = tryTile(x + w, y, mode);
        if (hit != 0) {
            return hit;
        }
        return 0;
    }

    /**
     * Returns 0 for open tiles and for slope tiles whose triangle misses the point, 2 for a slope
     * hit and 1 for anything else. Modes 1 and 2 apply breakTable rows of {tile, replacement,
     * still solid} and set the bounce for tiles that stay solid.
     */
    private static int tryTile(int px, int py, int mode) {
        int col = px / tileW;
        int row = py / tileH;
        int result = 1;
        int tile = tileAt(col, row);
        if (GameState.openTileA == tile || GameState.openTileB == tile) {
            result = 0;
        }
        if (isSlopeTile(tile)) {
            result = hitsSlope(px - col * tileW, py - row * tileH, tile) ? 2 : 0;
        }
        if (result != 0) {
            switch (mode) {
                case 1: {
                    boolean solid = result != 0;
                    for (int i = 0; i < GameState.breakTable.length; i++) {
                        if (tile != GameState.breakTable[i][0]) {
                            continue;
                        }
                        // While smashing, a breakable tile is cleared at once and the box passes
                        // through it, whatever its replacement.
                        if (smashing != 0) {
                            iceBroken++;
                            writeTileAt(col, row, GameState.emptyTile);
                            LevelController.hitFlag = true;
                            spawnParticle(player.posX >> 16, player.posY >> 16, 12);
                            solid = false;
                            result = 0;
                        } else {
                            writeTileAt(col, row, GameState.breakTable[i][1]);
                            if (GameState.breakTable[i][1] == GameState.emptyTile) {
                                iceBroken++;
                            }
                            LevelController.hitFlag = true;
                            spawnParticle(player.posX >> 16, player.posY >> 16, 12);
                            // A row whose third value is 0 lets the box pass through the tile it
                            // just broke.
                            if (GameState.breakTable[i][2] == 0) {
                                solid = false;
                                result = 0;
                            }
                        }
                        // The bomb's cell is rewritten above before the blast, so a later mark on
                        // this cell sees the replacement and not the bomb.
                        if (tile == GameState.bombTile) {
                            explodeAt(col, row);
                        }
                        break;
                    }
                    if (solid) {
                        applyTileBounce(tile);
                    }
                    break;
                }
                case 2: {
                    boolean solid = result != 0;
                    for (int i = 0; i < GameState.breakTable.length; i++) {
                        if (tile != GameState.breakTable[i][0]) {
                            continue;
                        }
                        writeTileAt(col, row, GameState.breakTable[i][1]);
                        if (GameState.breakTable[i][2] == 0) {
                            solid = false;
                            result = 0;
                        }
                        // In mode 2, breaking a nest shows one of two random particles and records
                        // the nest as broken.
                        if (tile == GameState.nestTileA || tile == GameState.nestTileB) {
                            if ((nextRandom(2) & 1) == 0) {
                                spawnParticle(px + (tileW >> 1), py + (tileH >> 1), 1);
                            } else {
                                spawnParticle(px + (tileW >> 1), py + (tileH >> 1), 16);
                            }
                            restartSparkle();
                            addScore(14, 1);
                        }
                        if (tile == GameState.bombTile) {
                            explodeAt(col, row);
                        }
                        break;
                    }
                    if (solid) {
                        applyTileBounce(tile);
                    }
                    break;
                }
                default:
                    break;
            }
            // The hit point and tile are kept for tryNudge and markNeighbors, which collideMove
            // calls after this probe.
            lastTile = tile;
            lastHitX = px;
            lastHitY = py;
        }
        return result;
    }

    /**
     * Puts up five particles and marks a roughly round area up to four rows away. Inner cells are
     * marked twice in the same pass, so tiles whose first replacement is still breakable break
     * again. Bombs inside the area set off their own explosions through markCell.
     */
    private static void explodeAt(int col, int row) {
        int x = col * tileW;
        int y = row * tileH;
        spawnParticle(x, y, 3);
        spawnParticle(x - 20, y + 20, 3);
        spawnParticle(x - 20, y - 20, 3);
        spawnParticle(x + 20, y - 20, 3);
        spawnParticle(x + 20, y + 20, 3);
        for (int i = 0; i < 3; i++) {
            markCell(col - 1 + i, row - 4);
            markCell(col - 1 + i, row + 4);
        }
        int counter = 0;
        for (int i = 0; i < 5; i++) {
            markCell(col - 2 + i, row - 3);
            markCell(col - 2 + i, row + 3);
            // In rows 3 above and below, only the middle cell (counter 2) gets a second mark.
            if (counter == 2) {
                markCell(col - 2 + i, row - 3);
                markCell(col - 2 + i, row + 3);
            }
            counter++;
        }
        counter = 0;
        for (int i = 0; i < 7; i++) {
            markCell(col - 3 + i, row - 2);
            markCell(col - 3 + i, row - 1);
            markCell(col - 3 + i, row);
            markCell(col - 3 + i, row + 1);
            markCell(col - 3 + i, row + 2);
            // Rows 2 above and below get second marks on the middle three columns; the middle
            // three rows get them on the middle five.
            if (counter > 1 && counter < 5) {
                markCell(col - 3 + i, row - 2);
                markCell(col - 3 + i, row + 2);
            }
            if (counter > 0 && counter < 6) {
                markCell(col - 3 + i, row - 1);
                markCell(col - 3 + i, row);
                markCell(col - 3 + i, row + 1);
            }
            counter++;
        }
    }

    /**
     * Breaks breakable tiles in a plus shape: the cell and its four direct neighbours.
     */
    private static void markNeighbors(int col, int row) {
        markCell(col, row);
        markCell(col, row - 1);
        markCell(col, row + 1);
        markCell(col - 1, row);
        markCell(col + 1, row);
    }

    /**
     * Applies one breakTable step to a cell inside the map and ignores coordinates outside it. In
     * challenge mode a broken nest also scores, and a bomb explodes after its cell is rewritten.
     */
    private static void markCell(int col, int row) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col > mapCols - 1) {
            return;
        }
        if (row > mapRows - 1) {
            return;
        }
        int tile = tileAt(col, row);
        for (int i = 0; i < GameState.breakTable.length; i++) {
            if (tile != GameState.breakTable[i][0]) {
                continue;
            }
            if (DCTuxedo.challengeMode && (tile == GameState.nestTileA || tile == GameState.nestTileB)) {
                if ((nextRandom(2) & 1) == 0) {
                    spawnParticle(col * tileW + (tileW >> 1), row * tileH + (tileH >> 1), 1);
                } else {
                    spawnParticle(col * tileW + (tileW >> 1), row * tileH + (tileH >> 1), 16);
                }
                restartSparkle();
                addScore(14, 1);
            }
            byte replacement = GameState.breakTable[i][1];
            writeTileAt(col, row, replacement);
            if (replacement == GameState.emptyTile) {
                iceBroken++;
            }
            if (tile == GameState.bombTile) {
                explodeAt(col, row);
            }
            break;
        }
    }

    /**
     * GameState.bounceTable is flat triples of {tile, levelParams index for x, index for y}; the
     * first match sets the bounce, and tiles without a match use levelParams[7] and [8].
     */
    private static void applyTileBounce(int tile) {
        boolean useDefault = true;
        int count = GameState.bounceTable.length / 3;
        for (int i = 0; i < count; i++) {
            int base = i * 3;
            if (GameState.bounceTable[base + 0] == tile) {
                bounceX = levelParams[GameState.bounceTable[base + 1]];
                bounceY = levelParams[GameState.bounceTable[base + 2]];
                useDefault = false;
                break;
            }
        }
        if (useDefault) {
            bounceX = levelParams[7];
            bounceY = levelParams[8];
        }
    }

    private static boolean isSlopeTile(int tile) {
        for (int i = 0; i < GameState.slopeTiles.length; i++) {
            if (GameState.slopeTiles[i] == tile) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the tile's position in GameState.slopeTiles to one of four triangle orientations in
     * groups of five (0 to 4, 5 to 9, 10 to 14, 15 to 19). The triangles reach a pixel or two past
     * the tile edges; a tile not in the list never hits.
     */
    private static boolean hitsSlope(int localX, int localY, int tile) {
        int w = tileW;
        int h = tileH;
        int slope = 10000;
        for (int i = 0; i < GameState.slopeTiles.length; i++) {
            if (GameState.slopeTiles[i] == tile) {
                slope = i;
            }
        }
        if (slope < 5) {
            return insideTriangle(localX, localY, -2, -1, w, -1, w, h);
        }
        if (slope < 10) {
            return insideTriangle(localX, localY, w, -1, w, h, -2, h);
        }
        if (slope < 15) {
            return insideTriangle(localX, localY, -1, -1, w + 1, h, -1, h);
        }
        if (slope < 20) {
            return insideTriangle(localX, localY, -1, -1, w + 1, -1, -1, h);
        }
        return false;
    }

    /**
     * Decides whether the box centre lies where it can slide along the last slope hit; if so it
     * sets a diagonal nudge of magnitude 160 by 200 matching the slope group and returns true. A
     * tile not found in slopeTiles falls into the first group.
     */
    private static boolean tryNudge(int x, int y, int dx, int dy) {
        int w = tileW;
        int h = tileH;
        int col = lastHitX / w;
        int row = lastHitY / h;
        int tile = lastTile;
        int slope = 0;
        for (int i = 0; i < GameState.slopeTiles.length; i++) {
            if (GameState.slopeTiles[i] == tile) {
                slope = i;
            }
        }
        int localX = x - col * w;
        int localY = y - row * h;
        if (slope < 5) {
            if (sideTest(0, h, localX, localY, 5, 0, w, h - 5)) {
                nudgeX = -160;
                nudgeY = 200;
                return true;
            }
        } else if (slope < 10) {
            if (sideTest(0, 0, localX, localY, w, 5, 5, h)) {
                nudgeX = -160;
                nudgeY = -200;
                return true;
            }
        } else if (slope < 15) {
            if (sideTest(w, 0, localX, localY, -5, 5, w - 5, h + 5)) {
                nudgeX = 160;
                nudgeY = -200;
                return true;
            }
        } else if (slope < 20 && sideTest(w, h, localX, localY, w - 5, 0, 0, h - 5)) {
            nudgeX = 160;
            nudgeY = 200;
            return true;
        }
        return false;
    }

    /**
     * Sprite frame rectangles are a count followed by five shorts each, of which the first is
     * skipped and the rest are x, y, width and height relative to the origin; the box collides if
     * it overlaps any of them.
     */
    public static boolean collidesWith(int x, int y, int w, int h, int originX, int originY, Sprite sprite) {
        short[] data = sprite.getData();
        int offset = sprite.rectOffset();
        short count = data[offset++];
        for (int i = 0; i < count; i++) {
            offset++;
            if (collidesWith(x, y, w, h, originX + data[offset++], originY + data[offset++], data[offset++], data[offset++])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Point inside a triangle when all three edge cross products share one strict sign, so points
     * exactly on an edge count as outside.
     */
    private static final boolean insideTriangle(int x, int y, int ax, int ay, int bx, int by, int cx, int cy) {
        int first = (y - ay) * (bx - ax) - (x - ax) * (by - ay);
        int second = (y - by) * (cx - bx) - (x - bx) * (cy - by);
        if (first * second > 0 & second * ((y - cy) * (ax - cx) - (x - cx) * (ay - cy)) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether dx²·(py−ay)·(qy−ay) + dy²·(px−ax)·(qx−ax) is at least zero, with (dx, dy)
     * running from a to b.
     */
    private static boolean sideTest(int px, int py, int qx, int qy, int ax, int ay, int bx, int by) {
        int dx = bx - ax;
        int dy = by - ay;
        if (dx * (py - ay) * (dx * (qy - ay)) + dy * (px - ax) * (dy * (qx - ax)) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Box overlap with strict comparisons, so boxes that only share an edge do not collide.
     */
    public static final boolean collidesWith(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2;
    }

    // =====================================================================
    // CAMERA SYSTEM
    // =====================================================================
    public static final void resetCamera() {
        // Returns to plain following; with panTime 0, mode 3 takes a fresh starting point the next
        // time it eases.
        cameraMode = 0;
        panTime = 0;
        panDuration = 0;
    }

    /**
     * Linear pan from the current camera to (x, y) over duration ms; a duration of 0 makes the
     * next updateCamera jump straight there.
     */
    public static final void startPan(int x, int y, int duration) {
        cameraMode = 1;
        panStartX = cameraX;
        panStartY = cameraY;
        panTargetX = x;
        panTargetY = y;
        panDuration = duration;
        panTime = 0;
    }

    /**
     * Moves the camera by mode, then clamps it to the world. In state 1004 the top limit is one
     * tile down instead of 0.
     */
    public static final void updateCamera(int dt, int followX, int followY) {
        switch (cameraMode) {
            case 0:
                cameraX = followX;
                cameraY = followY;
                break;
            case 1:
                // Clamping panTime to panDuration also covers a zero duration, which lands on the
                // target without ever dividing by it.
                panTime = Math.min(panTime + dt, panDuration);
                if (panTime == panDuration) {
                    cameraX = panTargetX;
                    cameraY = panTargetY;
                    cameraMode = 0;
                    break;
                }
                // Linear interpolation: start 0, target 100, duration 400 and 100 ms elapsed give
                // 25.
                cameraX = panStartX + (panTargetX - panStartX) * panTime / panDuration;
                cameraY = panStartY + (panTargetY - panStartY) * panTime / panDuration;
                break;
            case 3:
                // Eases from where the camera was when the easing began towards the current follow
                // point over 512 ms (>> 9), then tracks the point directly.
                if (GameState.cameraFollow) {
                    if (panTime == 0) {
                        panStartX = cameraX;
                        panStartY = cameraY;
                        panTime = 1;
                    }
                    panTargetX = followX;
                    panTargetY = followY;
                    panTime = Math.min(panTime + dt, 512);
                    if (panTime == 512) {
                        cameraX = followX;
                        cameraY = followY;
                        break;
                    }
                    cameraX = panStartX + ((panTargetX - panStartX) * panTime >> 9);
                    cameraY = panStartY + ((panTargetY - panStartY) * panTime >> 9);
                    break;
                }
                // Without GameState.cameraFollow the easing is reset and mode 3 behaves like the
                // bounded mode below.
                panTime = 0;
                // falls through to the bounded camera
            case 2:
                // A bounds box narrower than the screen centres the camera on it; otherwise
                // following is clamped so the screen stays inside the box.
                if (boundsW < DCTuxedo.screenWidth) {
                    cameraX = boundsX + (boundsW >> 1) - (DCTuxedo.screenWidth >> 1);
                } else {
                    cameraX = followX;
                    if (cameraX < boundsX) {
                        cameraX = boundsX;
                    }
                    if (cameraX > boundsX + boundsW - DCTuxedo.screenWidth) {
                        cameraX = boundsX + boundsW - DCTuxedo.screenWidth;
                    }
                }
                if (boundsH < DCTuxedo.screenHeight) {
                    cameraY = boundsY + (boundsH >> 1) - (DCTuxedo.screenHeight >> 1);
                } else {
                    cameraY = followY;
                    if (cameraY < boundsY) {
                        cameraY = boundsY;
                    }
                    if (cameraY > boundsY + boundsH - DCTuxedo.screenHeight) {
                        cameraY = boundsY + boundsH - DCTuxedo.screenHeight;
                    }
                }
                break;
            default:
                break;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (DCTuxedo.state == 1004) {
            if (cameraY < tileH) {
                cameraY = tileH;
            }
        } else if (cameraY < 0) {
            cameraY = 0;
        }
        int maxX = worldWidth - DCTuxedo.screenWidth;
        if (cameraX > maxX) {
            cameraX = maxX;
        }
        int maxY = worldHeight - DCTuxedo.screenHeight;
        if (cameraY > maxY) {
            cameraY = maxY;
        }
    }

    // =====================================================================
    // PARTICLE EFFECTS
    // =====================================================================
    public static final void clearParticles() {
        // Empties every slot and rewinds the free-slot hint.
        for (int i = 0; i < 50; i++) {
            particles[i] = null;
        }
        particleSlot = 0;
    }

    /**
     * Moves particles by velocity times dt in 16.16 with per-type gravity, advances their
     * animation and frees any whose life has run out.
     */
    public static final void updateParticles(int dt) {
        for (int i = 0; i < 50; i++) {
            if (particles[i] != null) {
                switch (particles[i].type) {
                    case 2:
                    case 5:
                    case 6:
                        // Velocity is in 1/65536 pixel per ms: -7250 over a 16 ms frame rises
                        // about 1.8 pixels, and gravity adds 400 per such frame.
                        particles[i].posX += particles[i].velX * dt;
                        particles[i].posY += particles[i].velY * dt;
                        particles[i].velY += 25 * dt;
                        break;
                    case 8:
                        // Floating scores rise and slow down; velY is capped at 0, so they never
                        // fall back.
                        particles[i].posY += particles[i].velY * dt;
                        particles[i].velY += 20 * dt;
                        if (particles[i].velY > 0) {
                            particles[i].velY = 0;
                        }
                        break;
                    case 11:
                    case 19:
                        particles[i].posX += particles[i].velX * dt;
                        particles[i].posY += particles[i].velY * dt;
                        break;
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                    case 22:
                        particles[i].posX += particles[i].velX * dt;
                        particles[i].posY += particles[i].velY * dt;
                        particles[i].velY += 15 * dt;
                        break;
                    default:
                        break;
                }
                particles[i].update(dt);
                particles[i].life -= dt;
                if (particles[i].life <= 0) {
                    particles[i] = null;
                    // The freed slot becomes the hint for the next spawn.
                    particleSlot = i;
                }
            }
        }
    }

    /**
     * Floating scores (type 8) are drawn as digits from their life and value; every other type
     * draws its sprite.
     */
    public static final void drawParticles(Graphics g) {
        for (int i = 0; i < 50; i++) {
            if (particles[i] != null) {
                int type = particles[i].type;
                int x = (particles[i].posX >> 16) - cameraX;
                int y = (particles[i].posY >> 16) - cameraY;
                switch (type) {
                    case 8: {
                        drawScore(g, x, y, particles[i].life, particles[i].velX);
                        break;
                    }
                    case 11:
                    case 19:
                        particles[i].draw(g, x, y);
                        break;
                    default:
                        particles[i].draw(g, x, y);
                        break;
                }
            }
        }
    }

    /** The low byte of {@code spec} is the particle type, the remaining bits carry type specific data. */
    public static final void spawnParticle(int x, int y, int spec) {
        // Scans from the hint slot (or from 0) for a free slot. Burst-like and score types may
        // also replace a type 11 debris particle. If every slot is busy and nothing can be
        // replaced, no particle is made.
        int extra = spec >> 8;
        int type = spec & 0xff;
        int slot = 0;
        if (particleSlot < 49 && particles[particleSlot] == null) {
            slot = particleSlot;
        }
        boolean mayReplace = false;
        if (type == 20 || type == 21 || type == 22 || type == 5 || type == 17 || type == 18 || type == 6 || type == 8) {
            mayReplace = true;
        }
        while (slot < 50) {
            if (particles[slot] != null && (!mayReplace || particles[slot].type != 11)) {
                slot++;
                continue;
            }
            if (particles[slot] != null) {
                particles[slot] = null;
            }
            // The sprite row, looping flag and lifetime all come from particleSpecs for the type.
            particles[slot] = new Sprite(spriteTable[particleSpecs[type][0]], particleSpecs[type][2] == 1);
            particles[slot].posX = x << 16;
            particles[slot].posY = y << 16;
            particles[slot].velX = 0;
            particles[slot].velY = 0;
            particles[slot].type = type;
            particles[slot].life = particleSpecs[type][1];
            switch (type) {
                case 2:
                case 5:
                case 6:
                    particles[slot].velX = nextRandom(5000) - 2500;
                    particles[slot].velY = -7250;
                    break;
                case 8:
                    // The combo count travels in velX for drawScore to show.
                    particles[slot].velX = extra;
                    particles[slot].velY = -10000;
                    break;
                case 11:
                case 19:
                    // Debris velocity is packed in the upper bits: low byte x + 128 and next byte
                    // y + 128, each offset back and scaled by 32. A byte of 228 gives (228 - 128)
                    // << 5 = 3200.
                    particles[slot].velX = (extra & 0xff) - 128 << 5;
                    particles[slot].velY = (extra >> 8) - 128 << 5;
                    break;
                case 17:
                case 18:
                    particles[slot].velX = nextRandom(5000) - 2500;
                    particles[slot].velY = -1250;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Four type 19 particles at quarter turns (angles 0, 64, 128, 192), with velocity from sine
     * and cosine scaled down by 8.
     */
    public static final void spawnRing(int x, int y) {
        for (int angle = 0; angle < 255; angle += 64) {
            spawnParticle(x, y, 0x13 | (128 + (sin(angle) >> 3) | 128 + (cos(angle) >> 3) << 8) << 8);
        }
    }

    /**
     * 26 debris particles at random angles with speeds from 50 to 127, packed as 128-offset bytes
     * for spawnParticle. Example: speed 100 at angle 64 gives a packed byte of about 228, then
     * velX = 3200.
     */
    public static final void spawnBurst(int x, int y) {
        for (int i = 0; i < 26; i++) {
            int type = 11;
            int angle = nextRandom(255);
            int speed = 50 + nextRandom(78);
            spawnParticle(x, y, type | (128 + (speed * sin(angle) >> 10) | 128 + (speed * cos(angle) >> 10) << 8) << 8);
        }
    }

    /**
     * Spray along the current nudge: the direction is normalised to 256, four debris pieces fly
     * along one perpendicular and four along the other, each starting up to 8 pixels along the
     * nudge, then a type 10 particle.
     */
    public static final void spawnSpray(int x, int y) {
        int dirX0 = nudgeX;
        int dirY0 = nudgeY;
        int length = approxLength(dirX0, dirY0) | 1;
        int dirX = (dirX0 << 8) / length;
        int dirY = (dirY0 << 8) / length;
        int perpX = -dirY;
        int perpY = dirX;
        for (int i = 0; i < 8; i++) {
            int type = 11;
            if (i == 4) {
                perpX = dirY;
                perpY = -dirX;
            }
            spawnParticle(x + (dirX * nextRandom(8) >> 8), y + (dirY * nextRandom(8) >> 8),
                    type | (128 + (perpX * (64 + nextRandom(64)) >> 8) | 128 + (perpY * (64 + nextRandom(64)) >> 8) << 8) << 8);
        }
        spawnParticle(x, y, 10);
    }

    // =====================================================================
    // TILE MAP RENDERING
    // =====================================================================
    public static void drawWorld(Graphics g, int originX, int originY, int width, int height, int scrollPosX, int scrollPosY) {
        // Draws the staggered tile grid over a fill colour: columns 40 pixels apart, rows 5 pixels
        // apart, alternate rows shifted 20 pixels, with rows from one above the view to a few
        // below.
        g.setColor(5232383);
        g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
        int oddRow = 0;
        int firstCol = scrollPosX / tileW;
        int firstRow = scrollPosY / tileH - 1;
        int lastCol = firstCol + width / tileW + 2;
        int lastRow = firstRow + height / tileH + 4;
        int x = firstCol * tileW - scrollPosX;
        int y = firstRow * tileH - scrollPosY;
        int shift = -x;
        if (firstRow % 2 == 0) {
            oddRow = 1;
        }
        for (int row = firstRow; row < lastRow; row++) {
            int index = row * mapCols + firstCol;
            for (int col = firstCol; col < lastCol; col++) {
                if (oddRow == 1) {
                    drawTile(g, x + 20 - 8 - shift, y - 10, index);
                } else {
                    drawTile(g, x - 8 - shift, y - 10, index);
                }
                x += 40;
                index++;
            }
            y += 5;
            x = originX;
            oddRow = ~oddRow & 1;
        }
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
    }

    /**
     * Cuts 28x15 cells from spriteSheet by tile id, clipping to the cell and offsetting the whole
     * sheet. Indexes outside the map and tile 22 draw nothing.
     */
    private static void drawTile(Graphics g, int x, int y, int index) {
        if (index >= 0 && index < tileMap.length) {
            byte tile = tileMap[index];
            if (tile == 22) {
                return;
            }
            int perRow = spriteSheet.getWidth() / 28;
            int srcX = tile % perRow * 28;
            int srcY = tile / perRow * 15;
            g.setClip(x, y, 28, 15);
            g.drawImage(spriteSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    /**
     * Tile ids are read unsigned, so a stored byte of -1 comes back as 255.
     */
    public static int tileAt(int col, int row) {
        return readTile(col, row) & 0xff;
    }

    /**
     * Every map write goes through writeTile, which also repaints the cached cell.
     */
    public static void writeTileAt(int col, int row, byte tile) {
        writeTile(col, row, tile);
    }

    public static void setBorderSprite(Sprite sprite) {
        borderTiles = sprite;
    }

    // =====================================================================
    // DIALOG AND FORM RENDERING
    // =====================================================================
    public static void drawDialog(Graphics g, Form2 form, int scale) {
        // Full dialog with frame, gradient fill and content.
        drawDialogFrame(g, form, scale, true, true);
    }

    public static void drawDialogFrame(Graphics g, Form2 form, int scale, boolean showFrame, boolean paintContent) {
        drawFramedDialog(g, form, scale, showFrame, paintContent, true);
    }

    /**
     * scale is in 512ths: above 512 the form is drawn at its own position and size with content;
     * at or below 512 it is scaled and centred without content. Example: 256 draws a half-size
     * empty frame.
     */
    public static void drawFramedDialog(Graphics g, Form2 form, int scale, boolean showFrame, boolean paintContent, boolean gradient) {
        g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
        int x = form.getX();
        int y = form.getY();
        int width;
        int height;
        if (scale > 512) {
            width = form.getWidth();
            height = form.getHeight();
        } else {
            width = form.getWidth() * scale / 512;
            height = form.getHeight() * scale / 512;
            x = (DCTuxedo.screenWidth >> 1) - (width >> 1);
            y = (DCTuxedo.screenHeight >> 1) - (height >> 1);
        }
        borderTiles.setFrame(0);
        // Edge step, inset and side step come from the widths or heights of the first rectangles
        // of border frames 0, 1 and 2.
        short stepX = borderTiles.getData()[borderTiles.rectOffset() + 4];
        borderTiles.setFrame(1);
        short inset = borderTiles.getData()[borderTiles.rectOffset() + 4];
        borderTiles.setFrame(2);
        short stepY = borderTiles.getData()[borderTiles.rectOffset() + 5];
        if (gradient) {
            if (height - (inset << 1) > 1) {
                Form2.fillGradient(g, x + inset, y + inset, width - (inset << 1), height - (inset << 1), 13757951, 15724527, 5);
            }
        } else {
            g.setColor(13757951);
            g.fillRect(x + inset, y + inset, width - (inset << 1), height - (inset << 1));
        }
        // Top and bottom edges are clipped between the insets so corners can be drawn cleanly over
        // them afterwards.
        g.setClip(x + inset, y, width - (inset << 1), height);
        for (int px = x; px < x + width; px += stepX) {
            borderTiles.setFrame(0);
            borderTiles.draw(g, px, y);
            borderTiles.setFrame(4);
            borderTiles.draw(g, px, y + height);
        }
        g.setClip(x, y + inset, width, height - (inset << 1));
        for (int py = y; py < y + height; py += stepY) {
            borderTiles.setFrame(6);
            borderTiles.draw(g, x, py);
            borderTiles.setFrame(2);
            borderTiles.draw(g, x + width, py);
        }
        g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
        borderTiles.setFrame(7);
        borderTiles.draw(g, x, y);
        borderTiles.setFrame(1);
        borderTiles.draw(g, x + width, y);
        borderTiles.setFrame(3);
        borderTiles.draw(g, x + width, y + height);
        borderTiles.setFrame(5);
        borderTiles.draw(g, x, y + height);
        if (paintContent && scale > 512) {
            form.paint(g);
        }
    }

    // =====================================================================
    // TERRITORY SYSTEM
    // =====================================================================
    private static boolean isPlayerTurn() {
        // Even turns belong to the player, odd ones to the computer opponent.
        return turnCounter % 2 == 0;
    }

    /**
     * Four choices whose item ids 0 to 3 become the difficulty through getSelected in handleKey.
     */
    public static final void createDifficultyMenu() {
        difficultyMenu = new Form2();
        difficultyMenu.backColor = 9688060;
        difficultyMenu.setLayout(0, 4, 2);
        difficultyMenu.setTitle(Platform.getText(115), null, 1);
        difficultyMenu.setFonts(DCTuxedo.textFonts[0], null, null);
        difficultyMenu.addImageItem(0, 0, Platform.getText(116), null, 0);
        difficultyMenu.addImageItem(1, 0, Platform.getText(117), null, 1);
        difficultyMenu.addImageItem(2, 0, Platform.getText(118), null, 2);
        difficultyMenu.addImageItem(3, 0, Platform.getText(119), null, 3);
        DCTuxedo.setFormBounds(difficultyMenu, 5, DCTuxedo.screenHeight >> 2, DCTuxedo.screenWidth - 10, DCTuxedo.screenHeight >> 1);
        difficultyMenu.setPadding(0, 0);
        difficultyMenu.setPadding(5, 1);
        difficultyMenu.setSelected(0);
        difficultyMenu.setStyle(0);
        difficultyMenu.setAlign(2);
        difficultyMenu.setSoftKey(0, 0);
        difficultyMenu.setSoftKey(5, 1);
    }

    /**
     * Loads the territory game in numbered steps so each call does a bounded share of the work.
     * Step 3 needs the sprites of steps 1 and 2, and step 4 opens the difficulty menu; hint texts
     * are loaded only for tips not yet shown.
     */
    public static final void initState(int step) {
        if (step == 0) {
            if (spriteSheet == null) {
                spriteSheet = Sprite.loadImage(0x30017, 0, 1);
            }
        } else if (step == 1) {
            uiSprites = new Sprite[29];
            uiSprites[5] = new Sprite(spriteTable[109], true);
            uiSprites[7] = new Sprite(spriteTable[111], true);
            uiSprites[0] = new Sprite(spriteTable[97], true);
            uiSprites[1] = new Sprite(spriteTable[98], true);
            uiSprites[2] = new Sprite(spriteTable[99], true);
            uiSprites[3] = new Sprite(spriteTable[100], true);
            uiSprites[13] = new Sprite(spriteTable[110], false);
            uiSprites[15] = new Sprite(spriteTable[112], false);
        } else if (step == 2) {
            uiSprites[19] = new Sprite(spriteTable[96], false);
            uiSprites[20] = new Sprite(spriteTable[133], true);
            uiSprites[21] = new Sprite(spriteTable[134], false);
            uiSprites[22] = new Sprite(spriteTable[136], false);
            uiSprites[23] = new Sprite(spriteTable[135], false);
            uiSprites[26] = new Sprite(spriteTable[138], true);
            uiSprites[27] = new Sprite(spriteTable[137], true);
        } else if (step == 3) {
            cursorSprites = new Sprite[8];
            cursorSprites[0] = new Sprite(spriteTable[101], false);
            cursorSprites[1] = new Sprite(spriteTable[103], false);
            cursorSprites[2] = new Sprite(spriteTable[104], false);
            cursorSprites[3] = new Sprite(spriteTable[102], false);
            cursorSprites[4] = new Sprite(spriteTable[105], false);
            cursorSprites[5] = new Sprite(spriteTable[107], false);
            cursorSprites[6] = new Sprite(spriteTable[108], false);
            cursorSprites[7] = new Sprite(spriteTable[106], false);
            loadTerritories();
        } else if (step == 4) {
            uiState = 13;
            DCTuxedo.inputFlags = 0;
            createDifficultyMenu();
        } else if (step == 5) {
            setPalette(1);
            loadTileSheets();
        } else if (step == 6) {
            if (!DCTuxedo.shownTips[21]) {
                msgAttackHint = Platform.getText(127);
            }
            if (!DCTuxedo.shownTips[22]) {
                msgChooseDirection = Platform.getText(128);
            }
            if (!DCTuxedo.shownTips[25]) {
                msgEnemyFloe = Platform.getText(129);
            }
            if (!DCTuxedo.shownTips[26]) {
                msgNoEnemies = Platform.getText(130);
            }
            if (!DCTuxedo.shownTips[30]) {
                msgNeedTwo = Platform.getText(131);
            }
            if (!DCTuxedo.shownTips[32]) {
                msgEndTurnHint = Platform.getText(126);
            }
            msgNoAttacks = Platform.getText(124);
            messageState = 0;
        } else if (step == 7) {
            if (!DCTuxedo.shownTips[20]) {
                DCTuxedo.shownTips[20] = true;
                DCTuxedo.setDialogText(Platform.getText(125));
                DCTuxedo.openDialog();
                messageState = 1;
            }
        } else if (step == 12) {
            difficultyMenu.activate();
        }
    }

    /**
     * Resets turn state, loads a random map among levels 45 to 47 with no padding, and rebuilds
     * the nodes from the map. A load failure is swallowed, and the layout then runs on whatever
     * map is already in place.
     */
    private static void loadTerritories() {
        fromIndex = 1;
        toIndex = 1;
        nextIndex = 1;
        lastAdded = 0;
        turnCounter = 0;
        stateTimer = 0;
        try {
            territoryTotal = 0;
            territories = null;
            loadLevel(Platform.openStream(131072), 45 + nextRandom(3), false, 3);
            Platform.collect(4);
        } catch (Exception e) {
        }
        // layoutTerritories replaces the nodes from loadLevel with one node per tile 0 of the map.
        layoutTerritories();
        // Selects each territory with more than one unit in turn, so the last one stays selected,
        // then moves on to the next territory of the same side that can attack.
        for (int i = 0; i < territoryTotal; i++) {
            if (territories[i][2] > 1) {
                selectTerritory(i);
            }
        }
        selectNextMovable(1);
        // Snaps the camera to the pan target so the map opens already centred.
        cameraX = panTargetX;
        cameraY = panTargetY;
    }

    /**
     * Unit count is capped at 6 and picks the frame; the sign picks the sprite, negative counts
     * using sprite 7 and positive ones sprite 5. Zero draws nothing.
     */
    public static final void drawUnits(Graphics g, int x, int y, int units) {
        int count = Math.abs(units);
        if (count > 6) {
            count = 6;
        }
        if (units < 0) {
            uiSprites[7].setFrame(count - 1);
            uiSprites[7].draw(g, x, y);
        } else if (units > 0) {
            uiSprites[5].setFrame(count - 1);
            uiSprites[5].draw(g, x, y);
        }
    }

    /**
     * Direction from fromIndex to toIndex by matching coordinates: 0 up, 1 right, 2 down, 3 left;
     * -1 when neither x nor y matches.
     */
    private static final int arrowDirection() {
        int toX = territories[toIndex][0];
        int toY = territories[toIndex][1];
        int fromX = territories[fromIndex][0];
        int fromY = territories[fromIndex][1];
        if (toX == fromX) {
            if (toY < fromY) {
                return 0;
            }
            return 2;
        }
        if (toY == fromY) {
            if (toX < fromX) {
                return 3;
            }
            return 1;
        }
        return -1;
    }

    /**
     * Draws the map, nodes and units, then the overlay for the current state; states that draw
     * their own dialog skip the shared dialog.
     */
    public static final void drawUi(Graphics g) {
        int camX = cameraX;
        int camY = cameraY;
        drawTerritoriesLayer(g);
        boolean paintDialog = true;
        switch (uiState) {
            case 0:
                if (isPlayerTurn() && territories[selectedIndex][2] > 0 && pendingMove) {
                    int arrowX = territories[selectedIndex][0] - camX;
                    int arrowY = territories[selectedIndex][1] - camY - 2;
                    if ((selectedDirs & 1) != 0) {
                        uiSprites[0].draw(g, arrowX, arrowY);
                    }
                    if ((selectedDirs & 2) != 0) {
                        uiSprites[1].draw(g, arrowX, arrowY);
                    }
                    if ((selectedDirs & 4) != 0) {
                        uiSprites[2].draw(g, arrowX, arrowY);
                    }
                    if ((selectedDirs & 8) != 0) {
                        uiSprites[3].draw(g, arrowX, arrowY);
                    }
                }
                break;
            case 1:
            case 5:
            case 10: {
                int cx = DCTuxedo.screenWidth >> 1;
                int cy = DCTuxedo.screenHeight >> 1;
                g.setColor(5226992);
                g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
                int baseY = cy + (DCTuxedo.screenHeight >> 2);
                // The last 500 ms of a battle (stateTimer counts down) show the target's new
                // count. When the target now belongs to the attacking side one extra figure is
                // added, and the cases fall through to draw that many figures in a small triangle
                // formation.
                if (stateTimer < 500) {
                    int value = territories[toIndex][2];
                    if (fromValue < 0 && value < 0 || fromValue > 0 && value > 0) {
                        if (value < 0) {
                            value--;
                        } else {
                            value++;
                        }
                    }
                    if (value < 0) {
                        int count = -value;
                        int spacing = 20;
                        switch (count) {
                            case 1:
                                uiSprites[27].draw(g, cx, baseY);
                                break;
                            case 6:
                                uiSprites[27].draw(g, cx + spacing, baseY - spacing);
                            case 5:
                                uiSprites[27].draw(g, cx - spacing, baseY - spacing);
                            case 4:
                                uiSprites[27].draw(g, cx, baseY - spacing);
                            case 3:
                                uiSprites[27].draw(g, cx + spacing, baseY);
                            case 2:
                                uiSprites[27].draw(g, cx - spacing, baseY);
                                uiSprites[27].draw(g, cx, baseY);
                                break;
                            default:
                                break;
                        }
                    } else if (value > 0) {
                        int spacing = 15;
                        switch (value) {
                            case 1:
                                uiSprites[26].draw(g, cx, baseY);
                                break;
                            case 6:
                                uiSprites[26].draw(g, cx + spacing, baseY - spacing);
                            case 5:
                                uiSprites[26].draw(g, cx - spacing, baseY - spacing);
                            case 4:
                                uiSprites[26].draw(g, cx, baseY - spacing);
                            case 3:
                                uiSprites[26].draw(g, cx + spacing, baseY);
                            case 2:
                                uiSprites[26].draw(g, cx - spacing, baseY);
                                uiSprites[26].draw(g, cx, baseY);
                                break;
                            default:
                                break;
                        }
                    }
                    uiSprites[21].draw(g, cx, baseY);
                    break;
                }
                // Earlier in a battle, both pre-battle counts are drawn the same way, with a
                // falling-through switch drawing one figure per unit.
                for (int side = 0; side < 2; side++) {
                    int count;
                    if (side == 0) {
                        count = fromValue;
                    } else {
                        count = toValue;
                    }
                    int spriteIdx;
                    int spacing;
                    if (count < 0) {
                        count = -count;
                        spriteIdx = 23;
                        spacing = 20;
                    } else {
                        spriteIdx = 22;
                        spacing = 15;
                    }
                    switch (count) {
                        case 6:
                            uiSprites[spriteIdx].draw(g, cx + spacing, baseY - spacing);
                        case 5:
                            uiSprites[spriteIdx].draw(g, cx - spacing, baseY - spacing);
                        case 4:
                            uiSprites[spriteIdx].draw(g, cx, baseY - spacing);
                        case 3:
                            uiSprites[spriteIdx].draw(g, cx + spacing, baseY);
                        case 2:
                            uiSprites[spriteIdx].draw(g, cx - spacing, baseY);
                        case 1:
                            uiSprites[spriteIdx].draw(g, cx, baseY);
                            break;
                        default:
                            break;
                    }
                }
                // Sprite 20 shows only during the first 1000 ms of the 2500 ms battle.
                if (stateTimer < 1500) {
                    uiSprites[20].draw(g, cx, baseY);
                }
                break;
            }
            case 3:
            case 8:
            case 9:
                // Result dialogs grow with dialogTimer as their scale and show content once it
                // passes 512.
                drawDialog(g, dialog, dialogTimer);
                paintDialog = false;
                break;
            case 11:
                // While reinforcements arrive, an add icon marks the territory that just received
                // units, with a different sprite on the opponent's turn.
                if (!skipping) {
                    int x = territories[selectedIndex][0] - camX;
                    int y = territories[selectedIndex][1] - camY - 2;
                    int spriteIdx = 13;
                    if (!isPlayerTurn()) {
                        spriteIdx += 2;
                    }
                    if (lastAdded != 0) {
                        uiSprites[spriteIdx].draw(g, x, y);
                    }
                }
                break;
            case 13:
                // A scale of 1001 is above 512, so the menu appears at full size with its content.
                drawDialog(g, difficultyMenu, 1001);
                paintDialog = false;
                break;
            case 15: {
                int x = territories[fromIndex][0] - camX;
                int y = territories[fromIndex][1] - camY - 2;
                int cursor = arrowDirection();
                if (isPlayerTurn()) {
                    cursor += 4;
                }
                cursorSprites[cursor].draw(g, x, y);
                break;
            }
            default:
                break;
        }
        if (paintDialog) {
            DCTuxedo.paintDialog(g);
        }
    }

    /**
     * Draws the map through the tile cache, then each node's units. On the player's turn, in
     * states 0 and 4, the selected node gets its attack arrows and a highlight.
     */
    private static void drawTerritoriesLayer(Graphics g) {
        drawScrolledMap(g, 0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight, cameraX, cameraY);
        for (int i = 0; i < territoryTotal; i++) {
            int x = territories[i][0] - cameraX;
            int y = territories[i][1] - cameraY - 2;
            if ((uiState == 4 || uiState == 0) && i == selectedIndex && isPlayerTurn()) {
                if (territories[i][2] > 0 && pendingMove) {
                    int arrowX = territories[i][0] - cameraX;
                    int arrowY = territories[i][1] - cameraY - 2;
                    if ((selectedDirs & 1) != 0) {
                        uiSprites[0].draw(g, arrowX, arrowY);
                    }
                    if ((selectedDirs & 2) != 0) {
                        uiSprites[1].draw(g, arrowX, arrowY);
                    }
                    if ((selectedDirs & 4) != 0) {
                        uiSprites[2].draw(g, arrowX, arrowY);
                    }
                    if ((selectedDirs & 8) != 0) {
                        uiSprites[3].draw(g, arrowX, arrowY);
                    }
                }
                uiSprites[19].draw(g, x, y + 2);
            }
            drawUnits(g, x, y, territories[i][2]);
        }
    }

    // =====================================================================
    // STATE MACHINE UPDATE
    // =====================================================================
    public static final void updateState(int dt) {
        // Per frame: runs the state logic, counts stateTimer down and keeps the camera pan going
        // with the current position as follow point. Labelled breaks send battle and pause states
        // to the end-of-battle checks.
        uiSprites[0].update(dt);
        uiSprites[1].update(dt);
        uiSprites[2].update(dt);
        uiSprites[3].update(dt);
        updateCamera(dt, cameraX, cameraY);
        if (stateTimer > 0) {
            stateTimer -= dt;
        }
        boolean updateDialog = true;
        done: {
            battleEnd: {
                switch (uiState) {
                    case 0:
                        // With an armed attack, a direction key matching an enemy neighbour bit
                        // starts the move; the fire key cancels the armed attack.
                        if (pendingMove) {
                            if ((DCTuxedo.inputFlags & 4) != 0 && (selectedDirs & 1) != 0) {
                                DCTuxedo.inputFlags &= ~4;
                                int target = territories[selectedIndex][6];
                                if (target != 0) {
                                    startMove(selectedIndex, target);
                                }
                            }
                            if ((DCTuxedo.inputFlags & 2) != 0 && (selectedDirs & 2) != 0) {
                                DCTuxedo.inputFlags &= ~2;
                                int target = territories[selectedIndex][7];
                                if (target != 0) {
                                    startMove(selectedIndex, target);
                                }
                            }
                            if ((DCTuxedo.inputFlags & 1) != 0 && (selectedDirs & 8) != 0) {
                                DCTuxedo.inputFlags &= ~1;
                                int target = territories[selectedIndex][9];
                                if (target != 0) {
                                    startMove(selectedIndex, target);
                                }
                            }
                            if ((DCTuxedo.inputFlags & 8) != 0 && (selectedDirs & 4) != 0) {
                                DCTuxedo.inputFlags &= ~8;
                                int target = territories[selectedIndex][8];
                                if (target != 0) {
                                    startMove(selectedIndex, target);
                                }
                            }
                            if ((DCTuxedo.inputFlags & 0x10) != 0) {
                                pendingMove = false;
                                DCTuxedo.inputFlags &= ~0x10;
                                uiSprites[19].setFrame(0);
                                if (messageState == 3) {
                                    DCTuxedo.closeDialog();
                                    messageState = 0;
                                }
                            }
                            break done;
                        }
                        // Without an armed attack, direction keys move the selection to the
                        // neighbour that way and close any hint dialog related to selection.
                        if ((DCTuxedo.inputFlags & 4) != 0 && territories[selectedIndex][6] > 0) {
                            selectTerritory(territories[selectedIndex][6]);
                            DCTuxedo.inputFlags &= ~4;
                            if (messageState == 1 || messageState == 4 || messageState == 6) {
                                DCTuxedo.closeDialog();
                                messageState = 0;
                            }
                        }
                        if ((DCTuxedo.inputFlags & 2) != 0 && territories[selectedIndex][7] > 0) {
                            selectTerritory(territories[selectedIndex][7]);
                            DCTuxedo.inputFlags &= ~2;
                            if (messageState == 1 || messageState == 4 || messageState == 6) {
                                DCTuxedo.closeDialog();
                                messageState = 0;
                            }
                        }
                        if ((DCTuxedo.inputFlags & 1) != 0 && territories[selectedIndex][9] > 0) {
                            selectTerritory(territories[selectedIndex][9]);
                            DCTuxedo.inputFlags &= ~1;
                            if (messageState == 1 || messageState == 4 || messageState == 6) {
                                DCTuxedo.closeDialog();
                                messageState = 0;
                            }
                        }
                        if ((DCTuxedo.inputFlags & 8) != 0 && territories[selectedIndex][8] > 0) {
                            selectTerritory(territories[selectedIndex][8]);
                            DCTuxedo.inputFlags &= ~8;
                            if (messageState == 1 || messageState == 4 || messageState == 6) {
                                DCTuxedo.closeDialog();
                                messageState = 0;
                            }
                        }
                        // Fire arms an attack only when the territory holds more than one unit and
                        // has an enemy neighbour; otherwise, on the player's turn, it shows the
                        // hint that explains why, if that hint is still loaded.
                        if ((DCTuxedo.inputFlags & 0x10) != 0) {
                            if (territories[selectedIndex][2] > 0) {
                                if (territories[selectedIndex][2] > 1) {
                                    if (canMove(selectedIndex) != 0) {
                                        pendingMove = true;
                                        uiSprites[19].setFrame(1);
                                        DCTuxedo.shownTips[21] = true;
                                        DCTuxedo.closeDialog();
                                        messageState = 0;
                                        if (isPlayerTurn() && !DCTuxedo.shownTips[22]) {
                                            messageState = 3;
                                            DCTuxedo.setDialogText(msgChooseDirection);
                                            DCTuxedo.openDialog();
                                        }
                                    } else if (isPlayerTurn()) {
                                        messageState = 4;
                                        DCTuxedo.setDialogText(msgNoEnemies);
                                        DCTuxedo.openDialog();
                                    }
                                    DCTuxedo.inputFlags &= ~0x10;
                                } else if (isPlayerTurn() && !DCTuxedo.shownTips[30]) {
                                    messageState = 6;
                                    DCTuxedo.setDialogText(msgNeedTwo);
                                    DCTuxedo.openDialog();
                                }
                            } else if (isPlayerTurn() && !DCTuxedo.shownTips[25]) {
                                messageState = 4;
                                DCTuxedo.setDialogText(msgEnemyFloe);
                                DCTuxedo.openDialog();
                            }
                            if (messageState == 8) {
                                DCTuxedo.dialogState = 0;
                                DCTuxedo.closeDialog();
                            }
                        }
                        break done;
                    case 1:
                    case 10:
                        if (stateTimer < 500) {
                            uiSprites[21].update(dt);
                            uiSprites[27].update(dt);
                            uiSprites[26].update(dt);
                            // States 1, 10 and 2 leave through battleEnd, reaching the player's
                            // end-of-battle block below; states 5 and 6 break out of the switch
                            // and reach the opponent's block.
                            break battleEnd;
                        }
                        uiSprites[20].update(dt);
                        uiSprites[22].update(dt);
                        uiSprites[23].update(dt);
                        break battleEnd;
                    case 2:
                        break battleEnd;
                    case 3:
                    case 8:
                    case 9: {
                        updateDialog = false;
                        dialogTimer += dt;
                        dialog.update(dt);
                        break done;
                    }
                    case 4:
                        // When the pause ends, planAiMove either starts an attack or switches
                        // territory; when it does neither, the opponent reinforces, which ends its
                        // turn. Until then the highlight blinks every 250 ms.
                        if (stateTimer <= 0) {
                            if (planAiMove()) {
                                planReinforcements();
                            }
                            break done;
                        }
                        uiSprites[19].setFrame(stateTimer / 250 % 2);
                        break done;
                    case 5:
                        if (stateTimer < 500) {
                            uiSprites[21].update(dt);
                            uiSprites[27].update(dt);
                            uiSprites[26].update(dt);
                            break;
                        }
                        uiSprites[20].update(dt);
                        uiSprites[22].update(dt);
                        uiSprites[23].update(dt);
                        break;
                    case 6:
                        break;
                    case 7:
                        // After the 400 ms turn-change pause, control goes to the side whose turn
                        // turnCounter now shows.
                        if (stateTimer <= 0) {
                            if (isPlayerTurn()) {
                                setState(0);
                            } else {
                                setState(4);
                            }
                        }
                        break done;
                    case 11: {
                        int spriteIdx = 13;
                        if (!isPlayerTurn()) {
                            spriteIdx += 2;
                        }
                        uiSprites[spriteIdx].update(dt);
                        // State 11 waits 900 ms per reinforced territory unless skipping, then
                        // either ends the turn or goes back to 12 for the next one.
                        if (stateTimer > 0 && !skipping) {
                            break done;
                        }
                        Config.setStatus("STATE: STRATEGY_GAME_STATE_WAIT_ADD");
                        uiSprites[spriteIdx].setFrame(0);
                        if (nextIndex > territoryTotal) {
                            endTurn();
                            skipping = false;
                            break done;
                        }
                        setState(12);
                        break done;
                    }
                    case 12:
                        Config.setStatus("STATE: STRATEGY_GAME_STATE_ADD");
                        // Applies the next pending reinforcement; when none are left the turn
                        // ends.
                        nextIndex = findNextUnit(nextIndex);
                        while (lastAdded == 0 && nextIndex != -1) {
                            nextIndex = findNextUnit(nextIndex);
                        }
                        if (nextIndex == -1) {
                            endTurn();
                            skipping = false;
                            break done;
                        }
                        setState(11);
                        break done;
                    case 13: {
                        updateDialog = false;
                        difficultyMenu.update(dt);
                        break done;
                    }
                    case 15: {
                        // The attack cursor shows for 600 ms before the battle resolves.
                        if (stateTimer <= 0) {
                            resolveBattle(fromIndex, toIndex);
                        }
                        int cursor = arrowDirection();
                        if (isPlayerTurn()) {
                            cursor += 4;
                        }
                        cursorSprites[cursor].update(dt);
                        break done;
                    }
                    default:
                        break done;
                }
                // opponent's battle animation finished
                if (stateTimer <= 0 && !showResult(0)) {
                    setState(4);
                }
                break done;
            }
            // player's battle animation finished
            if (stateTimer <= 0) {
                if (isPlayerTurn() && DCTuxedo.shownTips[22] && !DCTuxedo.shownTips[32]) {
                    DCTuxedo.shownTips[32] = true;
                    messageState = 8;
                    DCTuxedo.setDialogText(msgEndTurnHint);
                    DCTuxedo.openDialog();
                }
                if (uiState == 10) {
                    DCTuxedo.playEffect(10);
                    setState(0);
                } else {
                    if (uiState == 1) {
                        DCTuxedo.playEffect(15);
                    }
                    if (!showResult(0)) {
                        setState(0);
                    }
                }
            }
        }
        if (updateDialog) {
            DCTuxedo.updateDialog(dt);
        }
    }

    /**
     * Scans from selectedIndex + step, wrapping through indexes 1 to territoryTotal, for a
     * territory of the selected side that can attack. It selects the first found and enters a
     * short pause state for whichever side's turn it is. Example: selected 3 and step 1 checks 4
     * first.
     */
    private static final boolean selectNextMovable(int step) {
        int side = territories[selectedIndex][2];
        int index = selectedIndex + territoryTotal + step;
        for (int i = 0; i < territoryTotal - 1; i++) {
            int candidate = (index - 1) % territoryTotal + 1;
            if (territories[candidate] != null) {
                int units = territories[candidate][2];
                if ((side > 0 && units > 0 || side < 0 && units < 0) && canMove(candidate) != 0) {
                    selectTerritory(candidate);
                    if (isPlayerTurn()) {
                        setState(2);
                    } else {
                        setState(6);
                    }
                    return true;
                }
            }
            index += step;
        }
        return false;
    }

    /**
     * Builds nodes from tile 0 cells and links the four grid neighbours. It then splits
     * territories between the sides by difficulty and deals three units per territory at random,
     * at most 6 per territory. Slot 0 is an empty node with no neighbours.
     */
    private static final void layoutTerritories() {
        territories = new int[tileMap.length][];
        territoryTotal = 1;
        territories[0] = new int[10];
        for (int i = 0; i < tileMap.length; i++) {
            if (tileMap[i] == 0) {
                territories[territoryTotal] = new int[10];
                int col = i % mapCols;
                int row = i / mapCols;
                territories[territoryTotal][0] = col * tileW;
                territories[territoryTotal][1] = row * tileH;
                territoryTotal++;
            }
        }
        for (int i = 0; i < territoryTotal; i++) {
            int col = territories[i][0] / tileW;
            int row = territories[i][1] / tileH;
            for (int j = 0; j < territoryTotal; j++) {
                // Neighbours are found by exact grid matches; unmatched directions stay 0, meaning
                // none.
                if (col - 1 == territories[j][0] / tileW && row == territories[j][1] / tileH) {
                    territories[i][9] = j;
                }
                if (col + 1 == territories[j][0] / tileW && row == territories[j][1] / tileH) {
                    territories[i][7] = j;
                }
                if (col == territories[j][0] / tileW && row - 1 == territories[j][1] / tileH) {
                    territories[i][6] = j;
                }
                if (col == territories[j][0] / tileW && row + 1 == territories[j][1] / tileH) {
                    territories[i][8] = j;
                }
            }
        }
        int penguinTerritories;
        int bearTerritories;
        // Splits by difficulty. Example with 20 territories: 0 gives 13 positive and 7 negative, 1
        // gives 10 and 10, 2 gives 7 and 13, and 3 gives 13 minus roundNumber positive (at least
        // 1). The status text calls positive penguins and negative bears.
        switch (difficulty) {
            case 1:
                bearTerritories = territoryTotal / 2;
                penguinTerritories = territoryTotal - bearTerritories;
                break;
            case 2:
                bearTerritories = territoryTotal * 65 / 100;
                penguinTerritories = territoryTotal - bearTerritories;
                break;
            case 3:
                penguinTerritories = territoryTotal * 65 / 100 - roundNumber;
                bearTerritories = territoryTotal - penguinTerritories;
                if (penguinTerritories < 1) {
                    penguinTerritories = 1;
                    bearTerritories = territoryTotal - 1;
                }
                Config.setStatus(new StringBuffer().append("bear territories = ").append(bearTerritories)
                        .append(" penguin territories = ").append(penguinTerritories).toString());
                break;
            default:
                penguinTerritories = territoryTotal * 65 / 100;
                bearTerritories = territoryTotal - penguinTerritories;
                break;
        }
        int bearUnits = bearTerritories * 3;
        int penguinUnits = penguinTerritories * 3;
        Config.setStatus(new StringBuffer().append("bears = ").append(bearUnits).append(" penguins = ").append(penguinUnits).toString());
        // Gives every territory one unit of a side, choosing the side with more territories left;
        // each unit given this way comes out of that side's pool.
        for (int i = 0; i < territoryTotal; i++) {
            int side;
            if (penguinTerritories > bearTerritories) {
                side = 1;
                penguinTerritories--;
                penguinUnits--;
            } else {
                side = -1;
                bearTerritories--;
                bearUnits--;
            }
            int pick;
            for (pick = nextRandom(territoryTotal); territories[pick][2] != 0; pick = nextRandom(territoryTotal)) {
            }
            territories[pick][2] = side;
        }
        // Adds the rest of the positive pool at random to territories that are not negative,
        // capping each at 6.
        for (int i = 0; i < penguinUnits; i++) {
            int pick;
            for (pick = nextRandom(territoryTotal); territories[pick][2] < 0; pick = nextRandom(territoryTotal)) {
            }
            territories[pick][2]++;
            if (territories[pick][2] > 6) {
                territories[pick][2] = 6;
            }
        }
        for (int i = 0; i < bearUnits; i++) {
            int pick;
            for (pick = nextRandom(territoryTotal); territories[pick][2] > 0; pick = nextRandom(territoryTotal)) {
            }
            territories[pick][2]--;
            if (territories[pick][2] < -6) {
                territories[pick][2] = -6;
            }
        }
    }

    /**
     * Sets a reinforcement budget from the territories held by the side to move: times 1.5 on
     * difficulty 0, times 1.25 on difficulty 1, then forced odd. It hands out units at random and
     * starts state 12 to apply them. Example: 8 territories on difficulty 0 give 12, made 13.
     */
    private static final void planReinforcements() {
        DCTuxedo.closeDialog();
        messageState = 0;
        reinforcementBudget = 0;
        boolean playerTurn = isPlayerTurn();
        for (int i = 0; i < territoryTotal; i++) {
            if (playerTurn) {
                if (territories[i][2] > 0) {
                    reinforcementBudget++;
                }
            } else if (territories[i][2] < 0) {
                reinforcementBudget++;
            }
        }
        if (difficulty == 0) {
            reinforcementBudget = reinforcementBudget * 3 >> 1;
        } else if (difficulty == 1) {
            reinforcementBudget += reinforcementBudget >> 2;
        }
        reinforcementBudget |= 1;
        reinforcements = null;
        reinforcements = new byte[territoryTotal];
        boolean finished = false;
        while (!finished) {
            boolean noneEligible = true;
            for (int i = 0; i < territoryTotal; i++) {
                if (playerTurn) {
                    // A territory with an enemy neighbour gets a unit with chance 3/4, any other
                    // with chance 1/2. The cap of 6 counts pending units, and the passes repeat
                    // until the budget is spent or no territory can take more.
                    if (territories[i][2] > 0 && territories[i][2] + reinforcements[i] < 6) {
                        int mask = neighborMask(i);
                        if (mask != 0 && nextRandom(4) <= 2 || mask == 0 && nextRandom(2) == 0) {
                            reinforcements[i]++;
                            reinforcementBudget--;
                        }
                        noneEligible = false;
                    }
                } else if (territories[i][2] < 0 && territories[i][2] - reinforcements[i] > -6) {
                    int mask = neighborMask(i);
                    if (mask != 0 && nextRandom(4) <= 2 || mask == 0 && nextRandom(2) == 0) {
                        reinforcements[i]++;
                        reinforcementBudget--;
                    }
                    noneEligible = false;
                }
                if (reinforcementBudget <= 0) {
                    finished = true;
                    break;
                }
            }
            if (noneEligible) {
                break;
            }
        }
        // On the player's turn the selection sweeps over owned territories, leaving the last one
        // selected.
        if (playerTurn) {
            for (int i = 0; i < territoryTotal; i++) {
                if (territories[i][2] > 0) {
                    selectTerritory(i);
                }
            }
        }
        nextIndex = 1;
        setState(12);
    }

    /**
     * On the player's turn, shows the no-attacks dialog when no territory has more than one unit
     * and an enemy neighbour.
     */
    private static final void checkNoMovesLeft() {
        if (isPlayerTurn()) {
            for (int i = 0; i < territoryTotal; i++) {
                if (territories[i][2] > 1 && canMove(i) != 0) {
                    return;
                }
            }
            DCTuxedo.setDialogText(msgNoAttacks);
            DCTuxedo.openDialog();
            messageState = 7;
        }
    }

    /**
     * Applies the pending units of the first territory from start that has any, keeping the
     * territory's sign, and selects it. Returns the index after it, or -1 when none remain
     * (lastAdded then keeps its old value).
     */
    private static final int findNextUnit(int start) {
        for (int i = start; i < territoryTotal; i++) {
            if (reinforcements[i] > 0) {
                lastAdded = reinforcements[i];
                if (territories[i][2] < 0) {
                    territories[i][2] -= lastAdded;
                } else {
                    territories[i][2] += lastAdded;
                }
                selectedIndex = i;
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * A territory with exactly one unit cannot attack because a unit must stay behind; otherwise
     * the result is the enemy-neighbour mask.
     */
    public static int canMove(int index) {
        if (Math.abs(territories[index][2]) == 1) {
            return 0;
        }
        return neighborMask(index);
    }

    /** Bit mask of the neighbouring territories (up, right, down, left) held by the other side. */
    private static int neighborMask(int index) {
        int mask = 0;
        int units = territories[index][2];
        for (int dir = 0; dir < 4; dir++) {
            int neighbor = territories[index][6 + dir];
            if (neighbor != 0) {
                int neighborUnits = territories[neighbor][2];
                if (units > 0 && neighborUnits < 0 || units < 0 && neighborUnits > 0) {
                    mask |= 1 << dir;
                }
            }
        }
        return mask;
    }

    /**
     * Entering state 0 first checks whether the player has any attack left. The new state's delay
     * becomes stateTimer and also the duration of the camera pan to the selected territory, unless
     * skipping.
     */
    public static void setState(int state) {
        if (state == 0) {
            checkNoMovesLeft();
        }
        uiState = state;
        stateTimer = stateDelays[state];
        if (!skipping) {
            startPan(territories[selectedIndex][0] - (DCTuxedo.screenWidth >> 1),
                    territories[selectedIndex][1] - (DCTuxedo.screenHeight >> 1), stateTimer);
        }
        refreshSoftKeys();
    }

    /**
     * setState(7) runs before the turn flips, so the 400 ms pause pans to the old selection. Then
     * the first territory of the opposite side that can attack is selected, or, if none can, the
     * last territory of that side found.
     */
    private static final void endTurn() {
        setState(7);
        turnCounter++;
        int fallback = -1;
        int side = territories[selectedIndex][2];
        for (int i = 0; i < territoryTotal; i++) {
            int units = territories[i][2];
            if (side > 0 && units < 0 || side < 0 && units > 0) {
                fallback = i;
                if (canMove(i) != 0) {
                    selectTerritory(i);
                    return;
                }
            }
        }
        selectTerritory(fallback);
    }

    /**
     * Mode 0 acts only when one side holds every territory; modes 1 and 2 force a result. Mode 0
     * on the player's turn and mode 1 open the state 3 dialog, which handleKey uses for the next
     * round on difficulty 3; mode 0 on the opponent's turn and mode 2 open state 8. Returns true
     * whenever a dialog is shown.
     */
    private static final boolean showResult(int mode) {
        if (!allSameSide() && mode == 0) {
            return false;
        }
        if (mode != 1 && (mode != 0 || !isPlayerTurn())) {
            String text;
            if (difficulty == 3) {
                text = Platform.formatText(Platform.getText(123), new String[]{new StringBuffer().append("").append(roundNumber).toString()});
            } else {
                text = Platform.getText(121);
            }
            dialog = DCTuxedo.createLabelForm(null, text);
            dialog.activate();
            dialogTimer = 0;
            setState(8);
            scratchStale = true;
        } else {
            String text;
            if (difficulty == 3) {
                text = Platform.formatText(Platform.getText(122), new String[]{new StringBuffer().append("").append(roundNumber + 1).toString()});
            } else {
                text = Platform.getText(120);
            }
            dialog = DCTuxedo.createLabelForm(null, text);
            dialog.activate();
            dialogTimer = 0;
            setState(3);
            scratchStale = true;
        }
        return true;
    }

    /**
     * Compares every territory from 2 on with territory 1; territories with zero units never count
     * as the other side.
     */
    private static final boolean allSameSide() {
        int side = territories[1][2];
        for (int i = 2; i < territoryTotal; i++) {
            int units = territories[i][2];
            if (side > 0 && units < 0 || side < 0 && units > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the attack cursor animations and starts the 600 ms cursor state before the battle.
     */
    private static final void startMove(int from, int to) {
        for (int i = 0; i < 8; i++) {
            cursorSprites[i].setFrame(0);
        }
        fromIndex = from;
        toIndex = to;
        setState(15);
    }

    /**
     * Each side rolls one die from 1 to 5 per unit: the attacker for all of its units, the
     * defender for its units. The attacker always keeps one unit at home. On a strictly higher
     * attack roll the target takes the attacker's sign with (units - 1) minus random losses, at
     * least 1; otherwise the defender loses 0 to (units - 1) units, keeping at least 1.
     */
    private static final boolean resolveBattle(int from, int to) {
        if (isPlayerTurn() && messageState == 3) {
            DCTuxedo.shownTips[22] = true;
            DCTuxedo.closeDialog();
            messageState = 0;
        }
        pendingMove = false;
        uiSprites[19].setFrame(0);
        int attacker = territories[from][2];
        int defender = territories[to][2];
        int sign = attacker < 0 ? -1 : 1;
        uiSprites[22].setFrame(0);
        uiSprites[23].setFrame(0);
        fromValue = attacker;
        toValue = defender;
        int moving = Math.abs(attacker) - 1;
        int defending = Math.abs(defender);
        int attackRoll = 0;
        int defendRoll = 0;
        for (int i = 0; i < moving + 1; i++) {
            attackRoll += 1 + nextRandom(5);
        }
        for (int i = 0; i < defending; i++) {
            defendRoll += 1 + nextRandom(5);
        }
        if (attackRoll > defendRoll) {
            territories[from][2] = sign;
            int losses = nextRandom(defending);
            if (sign < 0) {
                // Example: attacker -4 against 2 wins, so the target becomes -3 plus
                // nextRandom(2), that is -3 or -2; a result of 0 or more is forced to -1.
                territories[to][2] = moving * sign + losses;
                if (territories[to][2] >= 0) {
                    territories[to][2] = -1;
                }
            } else {
                territories[to][2] = moving * sign - losses;
                if (territories[to][2] <= 0) {
                    territories[to][2] = 1;
                }
            }
            if (isPlayerTurn()) {
                setState(1);
            } else {
                setState(5);
            }
            // Recomputed for the still-selected territory, which now holds a single unit, so this
            // gives 0.
            selectedDirs = canMove(selectedIndex);
            return true;
        }
        territories[from][2] = sign;
        int losses = nextRandom(moving + 1);
        if (territories[to][2] < 0) {
            territories[to][2] += losses;
            if (territories[to][2] >= 0) {
                territories[to][2] = -1;
            }
        } else {
            territories[to][2] -= losses;
            if (territories[to][2] <= 0) {
                territories[to][2] = 1;
            }
        }
        if (isPlayerTurn()) {
            setState(10);
        } else {
            setState(5);
        }
        selectedDirs = canMove(selectedIndex);
        return false;
    }

    /**
     * Selects a territory, recomputes its attack mask, resets the arrow animations and pans to it
     * over the current stateTimer. On the player's turn it shows or closes the attack hint
     * depending on whether the territory can attack.
     */
    public static final void selectTerritory(int index) {
        scratchStale = false;
        transitionDone = false;
        selectedIndex = index;
        selectedDirs = canMove(selectedIndex);
        uiSprites[0].setFrame(0);
        uiSprites[1].setFrame(0);
        uiSprites[2].setFrame(0);
        uiSprites[3].setFrame(0);
        startPan(territories[selectedIndex][0] - (DCTuxedo.screenWidth >> 1),
                territories[selectedIndex][1] - (DCTuxedo.screenHeight >> 1), stateTimer);
        if (selectedDirs != 0 && territories[selectedIndex][2] > 0) {
            if (isPlayerTurn() && !DCTuxedo.shownTips[21] && uiState != 12 && uiState != 11 && messageState == 0) {
                DCTuxedo.setDialogText(msgAttackHint);
                DCTuxedo.openDialog();
                messageState = 2;
            }
        } else if (isPlayerTurn() && messageState == 2) {
            DCTuxedo.closeDialog();
            messageState = 0;
        }
    }

    /** Chooses the opponent's next attack; returns true when no attack was started. */
    public static final boolean planAiMove() {
        // First tries the selected territory's enemy neighbours, starting at a random direction:
        // an equal force is attacked half the time, a weaker one always. Failing that, it scans
        // from the selected index, wrapping, for another territory of its side with a weaker enemy
        // neighbour and selects it, and state 4 tries again on the next frame.
        if (selectedDirs != 0) {
            int start = nextRandom(4);
            for (int i = start; i < start + 4; i++) {
                int dir = i % 4;
                if ((selectedDirs & 1 << dir) != 0) {
                    int target = territories[selectedIndex][6 + dir];
                    if (Math.abs(territories[target][2]) == Math.abs(territories[selectedIndex][2]) && nextRandom(2) == 0) {
                        startMove(selectedIndex, target);
                        return false;
                    }
                    if (Math.abs(territories[target][2]) < Math.abs(territories[selectedIndex][2])) {
                        startMove(selectedIndex, target);
                        return false;
                    }
                }
            }
        }
        int side = territories[selectedIndex][2];
        int index = selectedIndex + territoryTotal;
        for (int i = 0; i < territoryTotal - 1; i++) {
            int candidate = (index - 1) % territoryTotal;
            int units = territories[candidate][2];
            if ((side > 0 && units > 0 || side < 0 && units < 0) && canMove(candidate) != 0) {
                for (int dir = 0; dir < 4; dir++) {
                    int neighbor = territories[candidate][6 + dir];
                    if (neighbor != 0) {
                        int neighborUnits = territories[neighbor][2];
                        if ((units > 0 && neighborUnits < 0 || units < 0 && neighborUnits > 0)
                                && Math.abs(neighborUnits) < Math.abs(units)) {
                            selectTerritory(candidate);
                            return false;
                        }
                    }
                }
            }
            index++;
        }
        return true;
    }

    /**
     * Starts a game on the chosen difficulty; difficulty 3 restarts the round count. The layout
     * and selection steps match loadTerritories, without reloading the map.
     */
    public static final void setDifficulty(int level) {
        difficulty = (byte) level;
        if (level == 3) {
            roundNumber = 0;
        }
        layoutTerritories();
        for (int i = 0; i < territoryTotal; i++) {
            if (territories[i][2] > 1) {
                selectTerritory(i);
            }
        }
        selectNextMovable(1);
        cameraX = panTargetX;
        cameraY = panTargetY;
    }

    // =====================================================================
    // INPUT HANDLING
    // =====================================================================
    public static final void handleKey(int key, int action) {
        // action 3 carries the same key ids that refreshSoftKeys registers with
        // Platform.addSoftKey; actions 0 and 1 are presses and releases mapped through
        // Platform.keyToAction into inputFlags for updateState. Key 9 opens form 4 in every state.
        if (action == 3 && key == 9) {
            DCTuxedo.showForm(4);
        }
        // The difficulty menu gets every key; key 0 or the confirm action starts the game, and key
        // 5 leaves for form 2.
        if (uiState == 13) {
            boolean confirmed = false;
            difficultyMenu.onKey(key, action);
            if (action == 3) {
                if (key == 0) {
                    confirmed = true;
                } else if (key == 5) {
                    Sound.play(65548, -1, false);
                    DCTuxedo.resumeOnLoad = true;
                    DCTuxedo.showForm(2);
                }
            }
            if (action == 0 && Platform.keyToAction(key) == 53) {
                confirmed = true;
            }
            if (confirmed) {
                setDifficulty(difficultyMenu.getSelected());
                uiState = 0;
                refreshSoftKeys();
            }
        } else if (uiState == 9) {
            dialog.onKey(key, action);
            if (action == 0 && Platform.keyToAction(key) == 53 || action == 3 && key == 1) {
                setState(0);
            }
        } else if (uiState != 5 && uiState != 1 && uiState != 10) {
            // During the attack cursor, the skip key resolves the battle at once.
            if (uiState == 15) {
                if (action == 3 && key == 14 || action == 0 && Platform.keyToAction(key) == 53) {
                    stateTimer = 0;
                    resolveBattle(fromIndex, toIndex);
                    stateTimer = 0;
                }
            } else if (uiState != 6 && uiState != 12 && uiState != 11) {
                // In play states, soft key 204 ends the player's turn by reinforcing, and presses
                // set direction or fire bits in inputFlags that releases clear. With
                // DCTuxedo.cheatActivated set, two keys force showResult(2) or showResult(1).
                if (uiState != 8 && uiState != 3) {
                    if (action == 3 && uiState == 0 && key == 204) {
                        if (messageState == 7) {
                            DCTuxedo.closeDialog();
                            messageState = 0;
                        }
                        DCTuxedo.shownTips[21] = true;
                        DCTuxedo.closeDialog();
                        messageState = 0;
                        planReinforcements();
                    }
                    if (action == 0) {
                        switch (Platform.keyToAction(key)) {
                            case 48:
                                if (DCTuxedo.cheatActivated) {
                                    showResult(2);
                                }
                                break;
                            case 50:
                                DCTuxedo.inputFlags |= 4;
                                break;
                            case 52:
                                DCTuxedo.inputFlags |= 1;
                                break;
                            case 53:
                                DCTuxedo.inputFlags |= 0x10;
                                break;
                            case 54:
                                DCTuxedo.inputFlags |= 2;
                                break;
                            case 56:
                                DCTuxedo.inputFlags |= 8;
                                break;
                            case 57:
                                if (DCTuxedo.cheatActivated) {
                                    showResult(1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (action == 1) {
                        switch (Platform.keyToAction(key)) {
                            case 50:
                                DCTuxedo.inputFlags &= ~4;
                                break;
                            case 52:
                                DCTuxedo.inputFlags &= ~1;
                                break;
                            case 53:
                                DCTuxedo.inputFlags &= ~0x10;
                                break;
                            case 54:
                                DCTuxedo.inputFlags &= ~2;
                                break;
                            case 56:
                                DCTuxedo.inputFlags &= ~8;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (action == 3 && key == 1 || action == 0 && Platform.keyToAction(key) == 53) {
                    DCTuxedo.dialogTimer = 0;
                    DCTuxedo.dialogState = 0;
                    // Confirming the state 3 dialog on difficulty 3 starts the next round on a new
                    // map; any other result dialog returns to form 2.
                    if (uiState == 3 && difficulty == 3) {
                        roundNumber++;
                        loadTerritories();
                        setState(0);
                    } else {
                        Sound.play(65548, -1, false);
                        DCTuxedo.resumeOnLoad = true;
                        DCTuxedo.showForm(2);
                    }
                } else {
                    dialog.onKey(key, action);
                }
            } else if (action == 3 && key == 14 || action == 0 && Platform.keyToAction(key) == 53) {
                skipping = true;
            }
        } else if (action == 3 && key == 14 || action == 0 && Platform.keyToAction(key) == 53) {
            stateTimer = 0;
        }
    }

    /**
     * Rebuilds the soft keys for the current state; battle and reinforcement states offer skip
     * only while not skipping, and the end-turn key appears only after its hint has been shown.
     */
    public static void refreshSoftKeys() {
        Platform.clearSoftKeys();
        switch (uiState) {
            case 0:
                if (DCTuxedo.shownTips[32]) {
                    Platform.addSoftKey(204, 0);
                }
                Platform.addSoftKey(9, 0);
                break;
            case 1:
            case 5:
            case 10:
            case 11:
            case 12:
            case 15:
                if (!skipping) {
                    Platform.addSoftKey(14, 0);
                }
                Platform.addSoftKey(9, 0);
                break;
            case 3:
            case 8:
                Platform.addSoftKey(1, 0);
                Platform.addSoftKey(9, 0);
                break;
            case 13:
                difficultyMenu.activate();
                break;
            default:
                Platform.addSoftKey(9, 0);
                break;
        }
    }

    /**
     * Creates a screen-size image once and asks the runtime to collect garbage right after the
     * allocation.
     */
    public static final void ensureBuffer() {
        if (scratchImage == null) {
            scratchImage = Image.createImage(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
            System.gc();
        }
    }

    // =====================================================================
    // FLOATING SCORE TEXT
    // =====================================================================
    /** Draws a floating score that grows and fades with its remaining life; with a null graphics it only measures. */
    private static final int drawScore(Graphics g, int x, int y, int life, int value) {
        // Draws a floating number made of filled glyph rectangles. It grows to three times its
        // size and fades in during the first 375 ms of its 1500 ms life, and fades out after 1125
        // ms. A null Graphics only measures, returning the width, which the drawing call uses to
        // centre itself.
        int totalWidth = 0;
        Sprite font = numberFont;
        int divisor = 10;
        // Smallest power of ten above value, so the loop makes one more glyph than there are
        // digits. The first glyph is replaced by frame 10. Example: value 12 gives divisor 100 and
        // draws frame 10, then 1 and 2.
        while (divisor <= value) {
            divisor *= 10;
        }
        int remaining = life;
        int age = 1500 - life;
        int alpha;
        if (age > 375) {
            if (age > 1125) {
                alpha = 255 - (age - 1125 << 8) / 375;
            } else {
                alpha = 255;
            }
        } else {
            alpha = (age << 8) / 375;
        }
        // scale is in 256ths: alpha 255 gives 256 + 510 = 766, about three times size.
        int scale = 256 + (alpha * 512 >> 8);
        if (g != null) {
            // Each colour channel blends between two values by age against remaining life, which
            // always sum to 1500.
            g.setColor((255 * age + 95 * remaining) / 1500 << 16 | (252 * age + 32 * remaining) / 1500 << 8
                    | (126 * age + 0 * remaining) / 1500);
            x -= drawScore(null, 0, 0, life, value) >> 1;
            y -= font.getHeight() * scale >> 8 >> 1;
        }
        boolean first = true;
        do {
            int glyphWidth = 0;
            int frame = value / divisor % 10;
            if (first) {
                frame = 10;
            }
            font.setFrame(frame);
            short[] data = font.getData();
            int top = y - font.getOffsetY();
            int offset = font.frameStart + data[font.frameStart] * 5;
            offset++;
            int rects = data[offset];
            // Each rectangle of the glyph frame is scaled from its local origin and filled; the
            // widest right edge becomes the advance width.
            while (--rects >= 0) {
                offset += 3;
                offset++;
                short rectX = data[offset];
                offset++;
                short rectY = data[offset];
                offset++;
                int right = (rectX + data[offset]) * scale >> 8;
                offset++;
                int bottom = (rectY + data[offset]) * scale >> 8;
                int left = rectX * scale >> 8;
                glyphWidth = Math.max(glyphWidth, right);
                if (g != null) {
                    int rectTop = rectY * scale >> 8;
                    g.fillRect(x + left, top + rectTop, right - left, bottom - rectTop);
                }
            }
            if (first) {
                first = false;
                glyphWidth += scale >> 8;
            }
            x += glyphWidth;
            totalWidth += glyphWidth;
            divisor /= 10;
        } while (divisor > 0);
        return totalWidth;
    }

    // =====================================================================
    // TILE MAP SYSTEM (scrolling tile cache)
    // =====================================================================
    public static void setupTileCache(int drawW, int drawH, int mapW, int mapH, int width, int height) {
        // Records the tile size, map size and view size, marks the cache for a full repaint and
        // allocates the cache image.
        cacheMapW = mapW;
        cacheMapH = mapH;
        offscreenDirty = true;
        tileDrawW = drawW;
        tileDrawH = drawH;
        viewW = width;
        viewH = height;
        createCacheImage(width, height);
    }

    /**
     * Example: a 176x208 view with 20x16 tiles needs 9 columns (8 rounded up) and 13 rows, so the
     * cache gets 10 by 14 cells, one spare each way for scrolling.
     */
    private static void createCacheImage(int width, int height) {
        int cols = width / tileDrawW;
        int rows = height / tileDrawH;
        if (width % tileDrawW != 0) {
            cols++;
        }
        if (height % tileDrawH != 0) {
            rows++;
        }
        cacheCols = cols + 1;
        cacheRows = rows + 1;
        tileCache = Image.createImage(cacheCols * tileDrawW, cacheRows * tileDrawH);
        tileCacheGraphics = tileCache.getGraphics();
    }

    public static void releaseBuffers() {
        tileMap = null;
        tileCache = null;
        tileCacheGraphics = null;
    }

    /**
     * Writes a tile into the map and repaints its cache cell if the cell is within the cached
     * window; unchanged tiles and cells outside the map do nothing.
     */
    public static void writeTile(int col, int row, byte tile) {
        if (tileAt(col, row) == tile) {
            return;
        }
        if (col >= 0 && col < cacheMapW && row >= 0 && row < cacheMapH) {
            tileMap[row * cacheMapW + col] = tile;
            if (col >= cacheOriginX && col < cacheOriginX + cacheCols && row >= cacheOriginY && row < cacheOriginY + cacheRows) {
                int index = tile & 0xff;
                if (index > 11) {
                    int sheetIndex = index - 12;
                    // Cache cells wrap: map column 23 with 10 cache columns lands in cell 3.
                    int cellX = col % cacheCols * tileDrawW;
                    int cellY = row % cacheRows * tileDrawH;
                    tileCacheGraphics.setClip(cellX, cellY, tileW, tileDrawH);
                    tileCacheGraphics.setColor(bgColor);
                    tileCacheGraphics.fillRect(cellX, cellY, tileW, tileDrawH);
                    int perRow = tileSheet.getWidth() / tileW;
                    int srcX = cellX - sheetIndex % perRow * tileDrawW;
                    int srcY = cellY - sheetIndex / perRow * tileDrawH;
                    tileCacheGraphics.drawImage(tileSheet, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                } else {
                    int cellX = col % cacheCols * tileDrawW;
                    int cellY = row % cacheRows * tileDrawH;
                    tileCacheGraphics.setClip(cellX, cellY, tileW, tileDrawH);
                    tileCacheGraphics.setColor(bgColor);
                    tileCacheGraphics.fillRect(cellX, cellY, tileW, tileDrawH);
                    int perRow = altTileSheet.getWidth() / tileW;
                    int srcX = cellX - index % perRow * tileDrawW;
                    int srcY = cellY - index / perRow * tileDrawH;
                    tileCacheGraphics.drawImage(altTileSheet, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
    }

    /**
     * Unchecked row-major read using the width recorded by setupTileCache; the result is unsigned.
     */
    public static int readTile(int col, int row) {
        return tileMap[row * cacheMapW + col] & 0xff;
    }

    /**
     * Clamps the scroll to the map, brings the wrapping cache up to date, then blits the cache
     * four times at the wrap offsets so the pieces join into the view.
     */
    public static void drawScrolledMap(Graphics g, int x, int y, int width, int height, int scrollPosX, int scrollPosY) {
        if (scrollPosX < 0) {
            scrollPosX = 0;
        }
        if (scrollPosY < 0) {
            scrollPosY = 0;
        }
        if (scrollPosX + viewW >= cacheMapW * tileDrawW) {
            scrollPosX = cacheMapW * tileDrawW - viewW;
        }
        if (scrollPosY + viewH >= cacheMapH * tileDrawH) {
            scrollPosY = cacheMapH * tileDrawH - viewH;
        }
        int col = scrollPosX / tileDrawW;
        int row = scrollPosY / tileDrawH;
        int deltaCols = col - cacheOriginX;
        int deltaRows = row - cacheOriginY;
        // Incremental path: moves the cache origin one tile per iteration, diagonally if both
        // deltas are set, and repaints only the strips exposed by each step.
        if (!offscreenDirty) {
            // scroll the wrapping cache one tile at a time, redrawing only the exposed strips
            while (deltaCols != 0 || deltaRows != 0) {
                col = cacheOriginX;
                row = cacheOriginY;
                if (deltaCols > 0) {
                    col++;
                } else if (deltaCols < 0) {
                    col--;
                }
                if (deltaRows > 0) {
                    row++;
                } else if (deltaRows < 0) {
                    row--;
                }
                if (deltaCols > 0) {
                    deltaCols--;
                    int stripCol = cacheOriginX + cacheCols;
                    int stripRow = row;
                    int stripCols = col - cacheOriginX;
                    int stripRows = cacheOriginY + cacheRows - row;
                    redrawCacheRegion((col - 1) % cacheCols * tileDrawW, row % cacheRows * tileDrawH, stripCol, stripRow, stripCols, stripRows);
                } else if (deltaCols < 0) {
                    deltaCols++;
                    int stripCol = col;
                    int stripRow = row;
                    int stripCols = cacheOriginX - col;
                    int stripRows = cacheOriginY + cacheRows - row;
                    redrawCacheRegion(col % cacheCols * tileDrawW, row % cacheRows * tileDrawH, stripCol, stripRow, stripCols, stripRows);
                }
                if (deltaRows > 0) {
                    deltaRows--;
                    int stripCol = col;
                    int stripRow = cacheOriginY + cacheRows;
                    int stripCols = cacheCols;
                    int stripRows = row - cacheOriginY;
                    redrawCacheRegion(col % cacheCols * tileDrawW, (row - 1) % cacheRows * tileDrawH, stripCol, stripRow, stripCols, stripRows);
                } else if (deltaRows < 0) {
                    deltaRows++;
                    int stripCol = col;
                    int stripRow = row;
                    int stripCols = cacheCols;
                    int stripRows = cacheOriginY - row;
                    redrawCacheRegion(col % cacheCols * tileDrawW, row % cacheRows * tileDrawH, stripCol, stripRow, stripCols, stripRows);
                }
                cacheOriginX = col;
                cacheOriginY = row;
            }
        } else {
            // Full repaint: the visible window is painted into the wrapped cache in up to four
            // rectangles.
            offscreenDirty = false;
            int wrapCols = col;
            int wrapRows = row;
            int restCols = cacheCols - wrapCols;
            int restRows = cacheRows - wrapRows;
            int px = col * tileDrawW;
            int py = row * tileDrawH;
            redrawCacheRegion(px, py, col, row, restCols, restRows);
            redrawCacheRegion(px, py - wrapRows * tileDrawH, col, row + restRows, restCols, wrapRows);
            redrawCacheRegion(px - wrapCols * tileDrawW, py, col + restCols, row, wrapCols, restRows);
            redrawCacheRegion(px - wrapCols * tileDrawW, py - wrapRows * tileDrawH, col + restCols, row + restRows, wrapCols, wrapRows);
        }
        cacheOriginX = col;
        cacheOriginY = row;
        int cacheWidth = cacheCols * tileDrawW;
        int cacheHeight = cacheRows * tileDrawH;
        // Example: a 200-pixel-wide cache at scrollPosX 250 gives wrapX 50, so the cache is drawn
        // at x = -50 and x = 150.
        int wrapX = scrollPosX % cacheWidth;
        int wrapY = scrollPosY % cacheHeight;
        int leftX = -wrapX;
        int topY = -wrapY;
        int rightX = cacheWidth - wrapX;
        int bottomY = cacheHeight - wrapY;
        g.setClip(x, y, width, height);
        g.drawImage(tileCache, x + leftX, y + topY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileCache, x + rightX, y + topY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileCache, x + leftX, y + bottomY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileCache, x + rightX, y + bottomY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repaints a block of map tiles into the cache, starting at the cell of pixel (px, py) and
     * wrapping by modulo. The source block is clamped to the map first, and blocks with zero
     * columns or rows are skipped.
     */
    private static void redrawCacheRegion(int px, int py, int col, int row, int cols, int rows) {
        if (cols != 0 && rows != 0) {
            int cacheCol = px / tileDrawW;
            int cacheRow = py / tileDrawH;
            if (col < 0) {
                col = 0;
            }
            if (row < 0) {
                row = 0;
            }
            if (col + cols > cacheMapW) {
                cols = cacheMapW - col;
            }
            if (row + rows > cacheMapH) {
                rows = cacheMapH - row;
            }
            int rowStart = col + row * cacheMapW;
            int perRow = tileSheet.getWidth() / tileDrawW;
            int cellRow = cacheRow;
            for (int r = 0; r < rows; r++) {
                int cellCol = cacheCol;
                int index = rowStart;
                for (int c = 0; c < cols; c++) {
                    int destX = cellCol % cacheCols * tileDrawW;
                    int destY = cellRow % cacheRows * tileDrawH;
                    int tile = tileMap[index] & 0xff;
                    // In bigTiles mode tiles come straight from tileSheet with no background fill;
                    // otherwise ids above 11 come from tileSheet at id - 12 and the rest from
                    // altTileSheet, each over a bgColor fill.
                    if (DCTuxedo.bigTiles) {
                        int srcX = tile % perRow * tileDrawW;
                        int srcY = tile / perRow * tileDrawH;
                        tileCacheGraphics.setClip(destX, destY, tileDrawW, tileDrawH);
                        tileCacheGraphics.drawImage(tileSheet, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                    } else if (tile > 11) {
                        int sheetIndex = tile - 12;
                        int srcX = sheetIndex % perRow * tileDrawW;
                        int srcY = sheetIndex / perRow * tileDrawH;
                        tileCacheGraphics.setClip(destX, destY, tileDrawW, tileDrawH);
                        tileCacheGraphics.setColor(bgColor);
                        tileCacheGraphics.fillRect(destX, destY, tileDrawW, tileDrawH);
                        tileCacheGraphics.drawImage(tileSheet, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        int srcX = tile % perRow * tileDrawW;
                        int srcY = tile / perRow * tileDrawH;
                        tileCacheGraphics.setClip(destX, destY, tileDrawW, tileDrawH);
                        tileCacheGraphics.setColor(bgColor);
                        tileCacheGraphics.fillRect(destX, destY, tileDrawW, tileDrawH);
                        tileCacheGraphics.drawImage(altTileSheet, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                    }
                    index++;
                    cellCol++;
                }
                cellRow++;
                rowStart += cacheMapW;
            }
        }
    }

    // =====================================================================
    // TILESHEET LOADING
    // =====================================================================
    public static final void loadTileSheets() {
        // bigTiles mode uses one sheet; otherwise the current node's region chooses the main
        // sheet, and the alternate sheet is loaded as well. Nothing is loaded when territories is
        // null and the mode is not bigTiles.
        if (DCTuxedo.bigTiles) {
            tileSheet = Sprite.loadImage(0x5005D, 0, 1);
        } else if (territories != null) {
            switch (territories[DCTuxedo.currentNode][5]) {
                case 0:
                    tileSheet = Sprite.loadImage(0x300BA, 0, 1);
                    break;
                case 1:
                    tileSheet = Sprite.loadImage(0x300BF, 0, 1);
                    break;
                default:
                    tileSheet = Sprite.loadImage(0x300B8, 0, 1);
                    break;
            }
            altTileSheet = Sprite.loadImage(0x60033, 0, 1);
        }
    }

    // =====================================================================
    // HUD
    // =====================================================================
    public static final void initHud() {
        // Sizes the two HUD bars from the icon sprites and loads the result texts. showTotal is
        // set when the current node was already completed, state 2 or more.
        int flagHeight = 0;
        int flagWidth = 0;
        if (flagIcon != null) {
            flagHeight = flagIcon.getHeight();
            flagWidth = flagIcon.getMaxWidth();
        }
        int scoreWidth = hudIcon.getWidth() * 3 + 4;
        int barHeight = Math.max(flagHeight, hudIcon.getHeight());
        infoBar = Image.createImage(5 + (smallDigitIcon.getWidth() - 1 << 1) + (digitIcon.getWidth() - 1) + (digitIcon.getWidth() - 1 << 1)
                + (digitIcon.getWidth() - 1) + flagWidth, barHeight);
        scoreBar = Image.createImage(scoreWidth, barHeight);
        textComplete = Platform.getText(132);
        textPerfect = Platform.getText(134);
        textTooFew = Platform.getText(133);
        if (DCTuxedo.challengeMode) {
            textTitle = Platform.getText(137);
        } else if (!DCTuxedo.hasFleeingBear) {
            textTitle = Platform.getText(-2);
        } else {
            textTitle = Platform.getText(-2);
        }
        textHeader = Platform.getText(-2);
        textScoreTitle = Platform.getText(138);
        if (!DCTuxedo.challengeMode) {
            textStats = Platform.getText(135);
        } else {
            textStats = Platform.getText(136);
        }
        showTotal = DCTuxedo.levelStates[DCTuxedo.currentNode] >= 2;
    }

    /**
     * Draws the results animation at time ms. Up to 255 ms nothing, then the count ticks up 128 ms
     * per item, then the icons, then one star per bucket level every 400 ms with a 500 ms sparkle.
     * Returns the total duration; out-of-range times return it without drawing, and complete draws
     * the final frame.
     */
    public static final int renderHud(int collected, int required, int total, int time, boolean complete) {
        byte bucket = classifyBucket(collected, required, total);
        int countEnd = 255 + collected * 128;
        int iconsStart = countEnd + 200;
        int starsStart = iconsStart + 900 + 200;
        // Example: 5 collected gives countEnd 895, iconsStart 1095, starsStart 2195 and duration
        // 4295.
        int duration = starsStart + 1200 + 500 + 400;
        if (complete) {
            time = duration;
        } else {
            if (time < 0) {
                return duration;
            }
            if (time > duration) {
                return duration;
            }
        }
        Graphics infoGraphics = infoBar.getGraphics();
        infoGraphics.setClip(0, 0, infoBar.getWidth(), infoBar.getHeight());
        infoGraphics.setColor(13757951);
        infoGraphics.fillRect(0, 0, infoBar.getWidth(), infoBar.getHeight());
        int y = infoBar.getHeight() >> 1;
        int right = infoBar.getWidth() - 5;
        int shown = required;
        if (showTotal) {
            shown = total;
        }
        if (time > 255 && time < countEnd) {
            // During the count the shown value is (time - 255) / 128, so at 511 ms it reads 2.
            collected = (time - 255) / 128;
        }
        int totalX = right - (smallDigitIcon.getWidth() - 1 << 1);
        if (time > 255) {
            drawCounter(infoGraphics, smallDigitIcon, shown, totalX, y);
        }
        digitIcon.setFrame(11);
        int slashX = totalX - (digitIcon.getWidth() - 1);
        if (time > 255) {
            digitIcon.draw(infoGraphics, slashX, y);
        }
        int countX = slashX - (digitIcon.getWidth() - 1 << 1);
        if (time > 255) {
            drawCounter(infoGraphics, digitIcon, collected, countX, y);
        }
        int flagX = countX - (digitIcon.getWidth() - 1);
        if (flagIcon != null && time > 255) {
            flagIcon.draw(infoGraphics, flagX, y);
        }
        Graphics scoreGraphics = scoreBar.getGraphics();
        scoreGraphics.setClip(0, 0, scoreBar.getWidth(), scoreBar.getHeight());
        scoreGraphics.setColor(13757951);
        scoreGraphics.fillRect(0, 0, scoreBar.getWidth(), scoreBar.getHeight());
        if (!DCTuxedo.hasFleeingBear) {
            int iconWidth = hudIcon.getWidth();
            int rowWidth = iconWidth * 3 + 4;
            int x = (scoreBar.getWidth() >> 1) - (rowWidth >> 1) + (iconWidth >> 1);
            int iconY = scoreBar.getHeight() >> 1;
            if (time > iconsStart + 200) {
                hudIcon.setFrame(0);
                for (int i = 0; i < 3; i++) {
                    hudIcon.draw(scoreGraphics, x, iconY);
                    x += iconWidth;
                }
            }
            for (int i = 0; i < bucket; i++) {
                int starTime = starsStart + i * 400;
                int starX = (scoreBar.getWidth() >> 1) - (rowWidth >> 1) + (iconWidth >> 1);
                if (time > starTime + 350) {
                    hudIcon.setFrame(1);
                    hudIcon.draw(scoreGraphics, starX + iconWidth * i, iconY);
                }
                int sparkleBaseX = (scoreBar.getWidth() >> 1) - (rowWidth >> 1) + (iconWidth >> 1);
                if (time > starTime && time < starTime + 500) {
                    int sparkleX = sparkleBaseX + iconWidth * i;
                    // The sparkle advances one frame per 71 ms, capped at frame 6, over its 500
                    // ms.
                    sparkleIcon.setFrame(Math.min(6, (time - starTime) / 71));
                    sparkleIcon.draw(scoreGraphics, sparkleX, iconY);
                }
            }
        }
        return duration;
    }

    /**
     * Draws two digits, capped at 99, with a leading zero below 10; the second digit sits one
     * sprite width minus a pixel to the right. Returns the sprite height.
     */
    public static int drawCounter(Graphics g, Sprite digits, int value, int x, int y) {
        if (value > 99) {
            value = 99;
        }
        int step = digits.getWidth() - 1;
        int height = digits.getHeight();
        if (value > 9) {
            int tens = value / 10;
            value %= 10;
            digits.setFrame(tens);
            digits.draw(g, x, y);
        } else {
            digits.setFrame(0);
            digits.draw(g, x, y);
        }
        digits.setFrame(value);
        digits.draw(g, x + step, y);
        return height;
    }

    /**
     * Fills the result form with a title chosen by bucket and the HUD bars, then builds the
     * statistics form. In challenge mode the score is 5 per broken nest; otherwise ice + 5 per
     * bear hit + 10, 15 and 20 per combo tier + 10 per life. A better score replaces this node's
     * best in the grand total.
     */
    public static final void buildResultMenus(int collected, int required, int total) {
        infoTimer = 0;
        byte bucket = classifyBucket(collected, required, total);
        if (infoMenu == null) {
            infoMenu = new Form2();
            infoMenu.setLayout(1, 4, 1);
            infoMenu.compact = true;
            infoMenu.setAlign(2);
            infoMenu.setSoftKey(1, 0);
            infoMenu.setSoftKey(200, 1);
        }
        if (bucket == 3) {
            infoMenu.addImageItem(0, 1, textPerfect, null, -1);
        } else if (bucket == 0) {
            infoMenu.addImageItem(0, 1, textTooFew, null, -1);
        } else {
            infoMenu.addImageItem(0, 1, textComplete, null, -1);
        }
        infoMenu.addImageItem(1, 1, null, new Image[]{infoBar}, -1);
        if (!DCTuxedo.hasFleeingBear) {
            infoMenu.addImageItem(2, 1, null, new Image[]{scoreBar}, -1);
        } else {
            infoMenu.addImageItem(2, -1, null, null, -1);
        }
        infoMenu.setPadding(1, 0);
        infoMenu.setPadding(200, 1);
        infoMenu.setFonts(DCTuxedo.textFonts[0], DCTuxedo.textFonts[1], DCTuxedo.textFonts[1]);
        DCTuxedo.setFormBounds(infoMenu, 5, DCTuxedo.screenHeight >> 2, DCTuxedo.screenWidth - 10, DCTuxedo.screenHeight >> 1);
        int levelScore;
        if (DCTuxedo.challengeMode) {
            levelScore = getNestsBroken() * 5;
        } else {
            // Example: 12 ice, 3 bears, 1 double combo and 2 lives give 12 + 15 + 10 + 20 = 57.
            levelScore = iceBroken * 1 + getBearsHit() * 5 + doubleCombos * 10 + tripleCombos * 15 + quadCombos * 20
                    + LevelController.lives * 10;
        }
        int grandTotal = 0;
        // The grand total skips slot 0 of levelScores.
        for (int i = 1; i < DCTuxedo.levelScores.length; i++) {
            grandTotal += DCTuxedo.levelScores[i];
        }
        int best = DCTuxedo.levelScores[DCTuxedo.currentNode];
        if (levelScore > best) {
            grandTotal = grandTotal - best + levelScore;
            best = levelScore;
        }
        String[] values = {DCTuxedo.challengeMode ? Integer.toString(getNestsBroken()) : Integer.toString(getBearsHit()),
                Integer.toString(doubleCombos), Integer.toString(tripleCombos), Integer.toString(quadCombos), Integer.toString(iceBroken),
                Integer.toString(LevelController.lives), Integer.toString(levelScore), Integer.toString(best),
                Integer.toString(grandTotal)};
        scoreMenu = new Form2();
        scoreMenu.setLayout(1, 2, 1);
        scoreMenu.setSoftKey(1, 0);
        scoreMenu.setSoftKey(5, 1);
        scoreMenu.setAlign(2);
        scoreMenu.setPadding(1, 0);
        scoreMenu.setPadding(5, 1);
        scoreMenu.addImageItem(0, 1, textScoreTitle, null, -1);
        scoreMenu.addImageItem(1, 1, Platform.formatText(textStats, values), null, -1);
        scoreMenu.setFonts(DCTuxedo.textFonts[0], DCTuxedo.textFonts[1], DCTuxedo.textFonts[1]);
        DCTuxedo.setFormBounds(scoreMenu, 5, DCTuxedo.screenHeight >> 2, DCTuxedo.screenWidth - 10, DCTuxedo.screenHeight >> 1);
    }

    /**
     * Resets the sparkle to frame 0, so drawTopBar shows it again until its animation finishes.
     */
    public static final void restartSparkle() {
        sparkleIcon.setFrame(0);
    }

    /**
     * Draws the right-aligned counter from right to left: required total, the frame 11 divider,
     * collected count, then the optional icon. Digit sprites are made on first use, and the
     * sparkle plays at topBarPosition while unfinished.
     */
    public static final void drawTopBar(Graphics g, int collected, int required, boolean showSparkle, Sprite icon) {
        if (digitIcon == null || smallDigitIcon == null) {
            digitIcon = new Sprite(spriteTable[78], false);
            smallDigitIcon = new Sprite(spriteTable[33], false);
        }
        int y = (digitIcon.getHeight() << 1) / 3 + 7;
        int right = DCTuxedo.screenWidth - 5;
        int totalX = right - (smallDigitIcon.getWidth() - 1 << 1);
        drawCounter(g, smallDigitIcon, required, totalX, y);
        digitIcon.setFrame(11);
        int slashX = totalX - (digitIcon.getWidth() - 1);
        digitIcon.draw(g, slashX, y);
        int countX = slashX - (digitIcon.getWidth() - 1 << 1);
        drawCounter(g, digitIcon, collected, countX, y);
        int iconX = countX - (digitIcon.getWidth() - 1);
        if (icon != null) {
            icon.draw(g, iconX, y);
        }
        if (showSparkle && !sparkleIcon.isFinished()) {
            int position = topBarPosition();
            sparkleIcon.draw(g, position >> 16, position & 0xff);
        }
    }

    /** Packed top bar anchor: x in the high 16 bits, y in the low bits. */
    public static int topBarPosition() {
        // Packs x above bit 16 and y below it; drawTopBar reads y with & 0xff, so y has to stay
        // below 256.
        return DCTuxedo.screenWidth - 5 - (digitIcon.getWidth() - 1 << 2) << 16 | (digitIcon.getHeight() << 1) / 3 + 7;
    }

    /**
     * Returns 3 when value equals high, 2 from the midpoint up, 1 from low up to the midpoint,
     * otherwise 0. Example low 10, high 20: 20 gives 3, 17 gives 2, 12 gives 1, 8 gives 0.
     */
    public static final byte classifyBucket(int value, int low, int high) {
        int bucket = 0;
        int middle = low + (high - low) / 2;
        if (value == high) {
            bucket = 3;
        } else if (value >= middle) {
            bucket = 2;
        } else if (value >= low && value < middle) {
            bucket = 1;
        }
        return (byte) bucket;
    }
}
