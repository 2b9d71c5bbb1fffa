/*
 * Runs a javax.microedition game screen as one integer state machine: handleKey turns key events
 * into inputFlags bits or passes them to the menu on screen, updateFrame advances the current
 * state, and paintScreen draws it. State changes are queued with requestState or showForm and only
 * take effect at the start of the next updateFrame, where applyPendingState runs each state's
 * entry work. Entering a level, the world map, the intro or an ending goes through startLevel,
 * which marks the sprites that state needs and waits in loading state 1000 while they are read one
 * per frame. Progress (node states, best scores, unlocks, tips, position) is written to record "g"
 * on entering the map unless the cheat or an exit is active, and sound and language settings go to
 * record "s".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTuxedo extends BaseCanvas {
    /**
     * Screen size in pixels, read from Platform in the first startup stage; most layout, camera
     * clamping and bar geometry below depend on it.
     */
    public static int screenHeight;
    public static int screenWidth;
    public static boolean ready = true;

    // ── Splash screens ───────────────────────────────────────────────────────
    private static Image logoImage;
    /**
     * Picture placed in form 22 by buildMainMenu; loaded again each time the main menu is rebuilt.
     */
    private static Image bannerImage;
    /**
     * Text drawn in the second splash phase when neither splash image 1 nor image 3 is available;
     * set in updateStartup.
     */
    private static String loadingText;
    /**
     * Four slots: slot 2 is loaded by loadSplashAndMenus, slots 0, 1 and 3 by loadSplashImages.
     * Slots 0 and 2 are dropped when the splash ends; slot 3, if present, is reused as the main
     * menu title and as the backdrop while the intro loads.
     */
    private static Image[] splashImages;

    // ── Cheat input ──────────────────────────────────────────────────────────
    public static boolean cheatActivated = false;
    /**
     * How many cheatCode entries have been matched in a row; a mismatching press resets it to 0,
     * and a full match resets it and sets cheatActivated.
     */
    private static int cheatIndex;
    // key codes of the cheat sequence
    private static byte[] cheatCode = {0x32, 0x36, 0x38, 0x32, 0x37, 0x32, 0x38, 0x34, 0x32};

    // ── Sprites ──────────────────────────────────────────────────────────────
    private static Sprite[] introSprites;
    /**
     * Sprite drawn behind the text of states 6 to 9; rebuilt from sprite 140 by updateLoading on
     * each load of those states.
     */
    private static Sprite endingSprite;
    /**
     * Which introSprites entry is playing in state 3; it advances when the current sprite finishes
     * and stops at 7, where sprite 8 is drawn as a fixed backdrop.
     */
    private static int introStep;
    /**
     * Text 83 wrapped to three quarters of the screen width, drawn centred in states 6 to 9.
     */
    private static String[] creditLines;

    // ── State machine fields ─────────────────────────────────────────────────
    private static int pendingState;
    /**
     * Current state id. 0 shows forms, 1 and 24 run startup stages, 2 the splash, 3 the intro
     * sprites, 6 to 9 the label screens, 13 the world map, 22 the map reveal, 14 to 16 and 18
     * platform screens, 17 a settings save, 20 the unlock choice, 21 the prompt on a completed
     * node, 23 a language reload, 1000 sprite loading, and 1001, 1002 and 1004 the three gameplay
     * modes.
     */
    public static int state;
    /**
     * State that was current before the last applied change; commands 108 and 113 return to it,
     * and rebuildPauseMenu offers a resume entry only while it is non-zero.
     */
    private static int previousState;
    /**
     * Gameplay state remembered when a quit confirmation (form 24 or 25) opens, so cancelling can
     * restore previousState; rebuildPauseMenu also falls back to it when previousState is 0.
     */
    private static int returnState;
    /**
     * Next spriteLoaded index the loading state looks at; index 0 is a setup step, not a sprite.
     */
    private static int loadIndex;
    /**
     * Sprites read so far in this load; with loadStepCounter it fills the loading bar.
     */
    private static int loadedCount;
    /**
     * Number of entries marked 1 by startLevel, counted after marking, so an index marked twice
     * counts once.
     */
    private static int loadTotal;
    /**
     * Set by paintScreen once the loading bar has been drawn; state 1000 does no reading before
     * that, so the bar is on screen before the first blocking read.
     */
    private static boolean loadBarDrawn;
    /**
     * Target state of the load in progress; queued as pendingState when updateLoading finishes and
     * read by getLevelIndex.
     */
    private static int loadingState;
    /**
     * Finishing steps done after the sprites: it jumps to 12 for states whose setup is one call,
     * or counts 0 to 11 for 1001, 1002 and 1004, whose setup runs over twelve frames.
     */
    private static int loadStepCounter;
    /**
     * Set when command 102 routes through the save screen (state 18), so that screen's exit calls
     * startLevel(flags[6]) instead of requestState.
     */
    private static boolean pendingAction;

    // ── Form array ─────────────────────────────────────────────────────────
    private static Form2[] forms;
    private static boolean formsBuilt;
    /**
     * For each form id, the form that row result 5 and the other back rows return to.
     */
    private static int[] parentForms;
    /**
     * Form id queued by showForm, -1 when none is waiting; applied by applyRequestedForm only
     * while state is 0.
     */
    private static int requestedForm;
    /**
     * Form shown and updated in state 0; -1 until a form has been applied.
     */
    private static int activeForm = -1;
    private static Sprite[] sceneSprites;
    /**
     * Icons for menu rows, built once by updateStartup through makeSprite so each has its own
     * selected frame.
     */
    private static Sprite[] menuIcons;

    // ── Misc ────────────────────────────────────────────────────────────────
    public static int inputFlags;
    /**
     * Score screen from Platform.createScoreboard, created in buildMainMenu; shown in state 15 and
     * fed by submitScore and applyLevelResult.
     */
    private static Leaderboard scoreboard;
    /**
     * Platform screen shown in state 18; its isActive(n) answers decide whether start, exit and
     * first-run flows pass through it. Created in startup stage 10.
     */
    private static Screen saveMenu;
    /**
     * Milliseconds spent in the current timed state (splash, intro); reset on entry.
     */
    private static int stateTime;

    /**
     * Shared slots: 0 menu music (1 wanted, 2 started), 1 progress 0 to 100 for staged work, 2
     * settings record found, 3 settings changed and not yet saved, 4 and 5 target state and form
     * for loadingTransition, 6 and 7 state and form to go to after state 18, 8 highlighted
     * language row.
     */
    public static int[] flags = new int[9];

    /**
     * Set when the save screen returns 4, or at startup when the save screen is shown first; while
     * set saveProgress writes nothing and saveSettings leaves music off.
     */
    private static boolean exitRequested;

    /**
     * Set by an update tick and cleared after painting, so the states gated on it only redraw when
     * something advanced.
     */
    private boolean needsRedraw;

    // ── Frame timing ────────────────────────────────────────────────────────
    private static int frameAccum;
    /**
     * Time fed to the backdrop in state 1002; advanced only while snowing or on nodes whose column
     * 5 is 2.
     */
    public static int backdropTime;

    // {face, style, size} for Font.getFont
    private static final int[][] fontParams = {
        {Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE},
        {Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM},
        {Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL},
    };

    public static Font[] fonts;

    /**
     * Fonts from startup stage 60: 0 and 1 are image fonts over fonts[0] and fonts[1], 3 wraps
     * fonts[1] without an image; slot 2 is left null.
     */
    public static BitmapFont[] textFonts;

    // ── Sprite data cache ────────────────────────────────────────────────────
    public static short[][] spriteData;
    /**
     * Per sprite index: 0 not needed, 1 needed but not read yet, 2 read and held.
     */
    public static byte[] spriteLoaded;
    /**
     * Offset of each sprite in resource 393315, read once at startup; entry 0 stays 0 because the
     * table starts at index 1.
     */
    public static int[] spriteOffsets;

    // ── Camera sub-state ────────────────────────────────────────────────────
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera speed in fixed-point units per millisecond, set by computeCameraSteps and zeroed when
     * cameraTimer runs out.
     */
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * Milliseconds left in the current camera glide; 0 when none is running.
     */
    private static int cameraTimer;
    /**
     * Camera position that would centre currentNode on screen.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Territory the player stands on or is walking to; saved with progress and set to 39 by a
     * reset.
     */
    public static int currentNode;

    // ── Tile/overlay sprite arrays ──
    public static Sprite[] overlaySprites;
    /**
     * Map node and path sprites by role; slot 5 is never filled here.
     */
    public static Sprite[] tileSprites;

    /**
     * Map fade-in progress from 0 to 512 ms; below 512 the map is copied from a cached image with
     * speed bars over it.
     */
    public static int transitionProgress;

    // ── Movement constants & player state ────────────────────────────────
    final int hardLimit = 7000;
    final int softLimit = 3500;

    /**
     * Player position on the map in 16.16 fixed point.
     */
    private static int playerPosX, playerPosY;
    /**
     * Position of currentNode in fixed point, where the current walk stops.
     */
    private static int targetPosX, targetPosY;
    /**
     * Walk speed in fixed-point units per ms: a 20 ms tick moves 90000 units, about 1.37 pixels.
     */
    final int moveSpeed = 4500;
    /**
     * Walk direction: -1 idle, 0 up (y falls), 1 right, 2 down, 3 left.
     */
    private static int moveDir;
    private static Sprite playerSprite;
    /**
     * Idle animation timer: above 0 it counts down, 0 means a one-shot animation is playing, and
     * once it drops below 0 the next tick starts another random one-shot.
     */
    private static int blinkTimer;

    // ── Cursor sprite ────────────────────────────────────────────────────
    private static Sprite cursorSprite;

    // ── Canvas timing ──
    public static long lastFrameTime;
    public static boolean paused;
    public static boolean musicOn, levelCompleted, hintShown, hasFleeingBear, startLaunched, snowing;
    public static boolean isoMode, challengeMode, bigTiles, optionBit;

    // ── Save / progress state ────────────────────────────────────────────
    public static byte[] levelStates;
    /**
     * Best points per territory; their sum is posted to scoreboard entry 0.
     */
    public static int[] levelScores;

    /**
     * Stars held over all territories; compared with getStarThreshold to open the unlock screen.
     * Saved as a single byte.
     */
    public static int starCount;
    /**
     * Running count of stars won, raised by every result even when a node's best does not improve;
     * it is not part of the save record.
     */
    public static int score;

    /**
     * Number of open regions; a territory is drawn only when its column 5 is below this. A reset
     * sets it to 1.
     */
    public static byte regionsOpen;
    /**
     * Milliseconds in the current screen, used to time label forms and the map reveal.
     */
    private static int animTime;

    // ── Unlock/save data ─────────────────────────────────────────────────
    public static int difficulty;
    /**
     * Bit n is set once unlock choice n (0 to 8) has been taken.
     */
    public static int unlockBits;

    /**
     * When set, entering state 0 rebuilds the main menu first and clears the flag.
     */
    public static boolean resumeOnLoad;

    private boolean pausedByKey;

    /**
     * When set, paintScreen draws the text overlay before the state's own screen; the resume event
     * clears it.
     */
    private boolean overlayVisible;

    // ── Loading overlay resources ────────────────────────────────────────
    private static String[] overlayLines;
    private static Font overlayFont;

    // ── Menu / choice state ──────────────────────────────────────────────
    private static Form2 currentMenu;
    /**
     * Phase of the unlock screen (state 20): 0 wait, 1 choice menu, 2 to 4 reward form, 5 closing;
     * see updateTransition.
     */
    private static byte transitionMode;
    /**
     * Milliseconds in the current transitionMode.
     */
    private static int transitionTimer;
    /**
     * Unlock row whose text the dialog shows; handleKey updates the text when the selection moves.
     */
    private static int selectedUnlock;
    private static Form2 rewardForm;

    // ── Dialog module state ──
    public static int messageTimer = -1;
    /**
     * Bottom dialog phase: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
     */
    public static int dialogState;
    /**
     * Dialog bar height in pixels, set by initDialog from the font line height.
     */
    public static int dialogHeight = 0;
    /**
     * Set while the dialog shows the start hint, whose text then follows the direction walked;
     * cleared when a node is entered.
     */
    public static boolean dialogPending;
    /**
     * Milliseconds in the current dialog phase; the slide amount is derived from it as timer >> 2.
     */
    public static int dialogTimer;
    public static Form2 dialogForm;

    /**
     * One flag per tip (33), so each tip is shown once; saved with progress.
     */
    public static boolean[] shownTips;

    // ── Loading hint sprites ─────────────────────────────────────────────
    private static Sprite[] hintSprites;
    /**
     * Random picture chosen at the start of a load and drawn under the bar; cleared when the load
     * ends.
     */
    private static Sprite hintSprite;

    public static String playerName = "---";

    public static String lastMessage;

    /**
     * Stars needed before the next unlock, by difficulty: 5, 10, 20, 30, 40, 50, 65, 80 for 0 to
     * 7, and 96 for any other value. Example: difficulty 2 needs 20 stars.
     */
    public static final int getStarThreshold() {
        switch (difficulty) {
        case 0:
            return 5;
        case 1:
            return 10;
        case 2:
            return 20;
        case 3:
            return 30;
        case 4:
            return 40;
        case 5:
            return 50;
        case 6:
            return 65;
        case 7:
            return 80;
        default:
            return 96;
        }
    }

    /**
     * True while difficulty is at most 8, so nine unlocks (choices 0 to 8) can be taken before the
     * threshold stops mattering.
     */
    public static final boolean canAdvanceDifficulty() {
        if (difficulty > 8)
            return false;
        return true;
    }

    public DCTuxedo() {
    }

    public MenuWidget createMenu() {
        return new Form2();
    }

    /**
     * Routes a key event by state. k0 is a key code, or for k1 == 3 a command id bound in
     * bindSoftKeys; action is the platform's action code for k0. In gameplay, kind 0 sets a held
     * bit and kind 1 clears it, as for a press and release; other states set one-shot bits that
     * updateFrame reads.
     */
    public void handleKey(int k0, int k1) {
        int action = Platform.keyToAction(k0);
        switch (state) {
        case 0:
            if (k1 == 0) {
                // Each plain key event is compared with the next cheat code entry; a complete
                // sequence opens form 9.
                if (k0 == cheatCode[cheatIndex]) {
                    cheatIndex++;
                    if (cheatIndex == cheatCode.length) {
                        cheatIndex = 0;
                        cheatActivated = true;
                        showForm(9);
                    }
                } else {
                    cheatIndex = 0;
                }
            }
            // Any key in the menus asks for menu music if none was requested yet (flags[0] goes
            // from 0 to 1).
            if (flags[0] == 0)
                flags[0] = 1;
            if (activeForm != -1)
                forms[activeForm].onKey(k0, k1);
            break;
        case 2:
            // Splash: either of these actions sets a trigger, and updateFrame then skips to the
            // next splash phase.
            if (k1 == 0 && (action == 53 || action == 42)) {
                inputFlags |= 0x10;
            }
            break;
        case 3:
            // Intro: the bound command 14 or action 53 ends the intro on the next tick.
            if (k1 == 3 && k0 == 14) {
                inputFlags |= 0x10;
            }
            if (k1 == 0 && action == 53) {
                inputFlags |= 0x10;
            }
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            // Label screens: command 7 sets 0x1, commands 2 and 1 set 0x10, and other events go to
            // the label form on screen. updateFrame reads 0x10 as confirm and any bit as leave.
            if (k1 == 3 && k0 == 7) {
                inputFlags |= 1;
            } else if (k1 == 3 && k0 == 2) {
                inputFlags |= 0x10;
            } else if (k1 == 3 && k0 == 1) {
                inputFlags |= 0x10;
            } else {
                if (state == 6)
                    forms[16].onKey(k0, k1);
                else if (state == 7)
                    forms[17].onKey(k0, k1);
                else if (state == 9)
                    forms[19].onKey(k0, k1);
                else
                    forms[18].onKey(k0, k1);
            }
            if (k1 == 0 && action == 53) {
                inputFlags |= 0x10;
            }
            break;
        case 13:
            // Map keys count only while no state change is queued, so a walk or a level start
            // cannot be issued twice before the frame applies it.
            if (k1 == 0 && pendingState == -1) {
                switch (action) {
                case 42:
                    // Cheat: an unfinished node becomes 5 if it is type 3, otherwise completed
                    // with 3 stars (value 4, three stars added), and the map is reloaded.
                    if (cheatActivated && levelStates[currentNode] < 2) {
                        if (Level.territories[currentNode][4] == 3) {
                            levelStates[currentNode] = 5;
                        } else {
                            levelStates[currentNode] = 4;
                            starCount += 3;
                            score += 3;
                        }
                        startLevel(13);
                    }
                    break;
                // Directions: 50 up, 52 left, 54 right, 56 down (moveToNeighbor 2, 0, 1, 3); 53
                // enters the node.
                case 50:
                    moveToNeighbor(2);
                    break;
                case 52:
                    moveToNeighbor(0);
                    break;
                case 53:
                    moveToNeighbor(4);
                    break;
                case 54:
                    moveToNeighbor(1);
                    break;
                case 55:
                    // Cheat: jumps to label state 8, creating Level's 32 stat counters first when
                    // they do not exist yet.
                    if (cheatActivated) {
                        if (Level.statCounters == null) {
                            Level.statCounters = new short[32];
                            Level.resetStats();
                        }
                        startLevel(8);
                    }
                    break;
                case 56:
                    moveToNeighbor(3);
                    break;
                default:
                    break;
                }
            }
            // Bound commands: 9 opens form 4; 205 enters the node as action 53 does, but only
            // while idle on a node below 39 whose type is above 0.
            if (k1 == 3) {
                if (k0 == 9) {
                    showForm(4);
                }
                if (k0 == 205 && moveDir == -1 && currentNode < 39 && Level.territories[currentNode][4] > 0) {
                    dialogState = 0;
                    dialogTimer = 0;
                    dialogPending = false;
                    // A completed node opens the prompt state 21 over a fresh map image instead of
                    // the level; an unfinished one loads state 1001 for type 2 and 1002 otherwise.
                    if (levelStates[currentNode] >= 2) {
                        Level.scratchStale = true;
                        requestState(21);
                        break;
                    } else {
                        startLevel(Level.territories[currentNode][4] == 2 ? 1001 : 1002);
                    }
                }
            }
            break;
        case 14:
            // States 14 to 18 hand every key to their own screens.
            SmsSender.onKey(k0, k1);
            break;
        case 15:
            scoreboard.onKey(k0, k1);
            break;
        case 16:
            LinkMenu.onKey(k0, k1);
            break;
        case 18:
            saveMenu.onKey(k0, k1);
            break;
        case 20:
            // Unlock screen: keys reach the choice menu only in mode 1.
            if (transitionMode == 1) {
                currentMenu.onKey(k0, k1);
            } else if (transitionMode == 3) {
            }
            if (k1 == 0) {
                switch (action) {
                // Action 53 takes the highlighted unlock, shows a map hint and returns to the map
                // with requestState, so no sprites are reloaded.
                case 53:
                    dialogTimer = 0;
                    dialogState = 0;
                    Platform.clearSoftKeys();
                    unlockBit(currentMenu.getSelected());
                    showLevelHint(3);
                    requestState(13);
                    break;
                default:
                    break;
                }
            }
            // Command 201 takes the unlock and reloads the map through startLevel; command 5 in
            // mode 1 starts the closing phase.
            if (k1 == 3 && k0 != 0) {
                if (k0 == 201) {
                    dialogTimer = 0;
                    dialogState = 0;
                    Platform.clearSoftKeys();
                    unlockBit(currentMenu.getSelected());
                    startLevel(13);
                } else if (k0 == 5 && transitionMode == 1) {
                    dialogTimer = 0;
                    dialogState = 0;
                    switchTransition(5);
                }
            }
            // After any key, if the highlighted unlock changed the dialog text follows it; setting
            // dialogTimer to 1 starts the 256 ms pulse of phase 2.
            int selected = currentMenu.getSelected();
            if (selectedUnlock != selected) {
                setDialogText(Platform.getText(getUnlockTextId(selected)));
                dialogTimer = 1;
                selectedUnlock = selected;
            }
            break;
        case 21:
            // Prompt on a completed node: command 2 or action 53 sets 0x10 (enter the level
            // again), command 7 sets 0x8 (back to the map); other keys go to forms[21].
            if (k1 == 3 && k0 == 2) {
                inputFlags |= 0x10;
            } else if (k1 == 3 && k0 == 7) {
                inputFlags |= 0x8;
            } else {
                if (k1 == 0) {
                    switch (action) {
                    case 53:
                        inputFlags |= 0x10;
                        inputFlags |= 0x10;
                        break;
                    default:
                        break;
                    }
                }
                forms[21].onKey(k0, k1);
            }
            break;
        case 22:
            if (k1 == 3 && k0 == 14) {
                inputFlags |= 0x10;
            }
            if (k1 == 0 && action == 53) {
                inputFlags |= 0x10;
            }
            if (k1 == 3 && k0 == 9) {
                showForm(4);
            }
            break;
        case 1001:
            // Mode 2 keys go to the popup; modes 5 and 6 go to Level's info and score menus.
            if (GameState.mode == 2) {
                GameState.popup.onKey(k0, k1);
            } else if (Level.infoMenu != null) {
                if (GameState.mode == 5)
                    Level.infoMenu.onKey(k0, k1);
                else if (GameState.mode == 6)
                    Level.scoreMenu.onKey(k0, k1);
            }
            if (k1 == 0) {
                switch (action) {
                // Cheat: closes the dialog, sets lives and Level.itemCount to GameState.itemTotal
                // and switches to mode 3.
                case 42:
                    if (cheatActivated && !paused) {
                        closeDialog();
                        LevelController.lives = Level.itemCount = GameState.itemTotal;
                        GameState.mode = 3;
                    }
                    break;
                // Presses set held direction and fire bits; the matching releases below clear
                // them.
                case 50:
                    inputFlags |= 0x4;
                    break;
                case 52:
                    inputFlags |= 0x1;
                    break;
                case 53:
                    inputFlags |= 0x10;
                    GameState.actionPending = true;
                    break;
                case 54:
                    inputFlags |= 0x2;
                    break;
                case 56:
                    inputFlags |= 0x8;
                    break;
                default:
                    break;
                }
            }
            if (k1 == 1) {
                switch (action) {
                case 50:
                    inputFlags &= ~0x4;
                    break;
                case 52:
                    inputFlags &= ~0x1;
                    break;
                case 53:
                    inputFlags &= ~0x10;
                    GameState.actionPending = false;
                    break;
                case 54:
                    inputFlags &= ~0x2;
                    break;
                case 56:
                    inputFlags &= ~0x8;
                    break;
                default:
                    break;
                }
            }
            // Popup mode 2: command 202 calls GameState.reset with the fire bit cleared, command
            // 203 reloads the map.
            if (GameState.mode == 2) {
                if (k1 == 3 && k0 == 202) {
                    Platform.clearSoftKeys();
                    Platform.addSoftKey(9, 0);
                    GameState.reset();
                    inputFlags &= ~0x10;
                } else if (k1 == 3 && k0 == 203) {
                    Platform.clearSoftKeys();
                    Platform.addSoftKey(9, 0);
                    startLevel(13);
                }
            } else if (GameState.mode == 5 || GameState.mode == 6) {
                if (k0 == 1)
                    GameState.actionPending = true;
                if (k0 == 200) {
                    Level.infoTimer = 0;
                    Level.scoreMenu.activate();
                    GameState.mode = 6;
                }
                if (k0 == 5) {
                    Level.resultTime = Level.renderHud(Level.getNestsBroken(), Level.oneStarCount, Level.getNestTotal(), 0, true);
                    Level.infoTimer = 0;
                    Level.infoMenu.activate();
                    GameState.mode = 5;
                }
            } else {
                if (k1 == 3 && k0 == 9) {
                    showForm(4);
                }
            }
            break;
        case 1002:
            // Same routing as 1001, keyed on LevelController.state 3 and 4, and only for bound
            // commands.
            if (Level.infoMenu != null) {
                if (LevelController.state == 3)
                    Level.infoMenu.onKey(k0, k1);
                else if (LevelController.state == 4)
                    Level.scoreMenu.onKey(k0, k1);
            }
            if (k1 == 3) {
                if (k0 == 9) {
                    showForm(4);
                }
                if (LevelController.state == 3 || LevelController.state == 4) {
                    if (k0 == 1)
                        LevelController.actionPending = true;
                    if (k0 == 200) {
                        Level.infoTimer = 0;
                        Level.scoreMenu.activate();
                        LevelController.state = 4;
                    }
                    if (k0 == 5) {
                        Level.resultTime = Level.renderHud(Level.getBearsHit(), Level.oneStarCount, Level.getBearTotal(), 0, true);
                        Level.infoTimer = 0;
                        Level.infoMenu.activate();
                        LevelController.state = 3;
                    }
                }
            }
            if (k1 == 0) {
                switch (action) {
                // Cheat: scores each bear not yet hit with addScore(7, 1); with a fleeing bear the
                // controller pans to it in state 5, otherwise it goes to state 2.
                case 42:
                    if (cheatActivated && !paused) {
                        closeDialog();
                        int bearCount = Level.getBearTotal() - Level.getBearsHit();
                        for (int i = 0; i < bearCount; i++) {
                            Level.addScore(7, 1);
                        }
                        if (hasFleeingBear) {
                            LevelController.fadeTimer = 0;
                            LevelController.state = 5;
                            // Pan target puts primarySprite at the screen centre: a sprite at x
                            // 300 on a 240 wide screen gives 300 - 120 = 180.
                            int centerX = Level.primarySprite.posX;
                            int centerY = Level.primarySprite.posY;
                            Level.startPan(centerX - (screenWidth >> 1), centerY - (screenHeight >> 1), 3500);
                            break;
                        }
                        LevelController.state = 2;
                    }
                    break;
                case 50:
                    inputFlags |= 0x4;
                    break;
                case 52:
                    inputFlags |= 0x1;
                    break;
                case 53:
                    inputFlags |= 0x10;
                    LevelController.actionPending = true;
                    break;
                case 54:
                    inputFlags |= 0x2;
                    break;
                case 56:
                    inputFlags |= 0x8;
                    break;
                default:
                    break;
                }
            }
            if (k1 == 1) {
                switch (action) {
                case 50:
                    inputFlags &= ~0x4;
                    break;
                case 52:
                    inputFlags &= ~0x1;
                    break;
                case 53:
                    inputFlags &= ~0x10;
                    LevelController.actionPending = false;
                    break;
                case 54:
                    inputFlags &= ~0x2;
                    break;
                case 56:
                    inputFlags &= ~0x8;
                    break;
                default:
                    break;
                }
            }
            break;
        // State 1004 hands all keys to Level.
        case 1004:
            Level.handleKey(k0, k1);
            break;
        default:
            break;
        }
    }

    /**
     * 96 stars or more shows label state 9, fewer shows state 7.
     */
    private static void showEnding() {
        if (starCount >= 96) {
            startLevel(9);
        } else {
            startLevel(7);
        }
    }

    /**
     * Places the player at (x, y) in fixed point and the camera half a screen up and left of it,
     * then starts a 1024 ms glide that centres currentNode and clamps the start. Example: player
     * at 200 px on a 240 wide screen gives cameraX of (200 << 16) - (240 << 15), which is 80 px.
     */
    public static void setScrollTarget(int x, int y) {
        playerPosX = x;
        playerPosY = y;
        cameraTargetX = ((Level.territories[currentNode][0] - (screenWidth >> 1)) << 16);
        cameraTargetY = ((Level.territories[currentNode][1] - (screenHeight >> 1)) << 16);
        targetPosX = (Level.territories[currentNode][0] << 16);
        targetPosY = (Level.territories[currentNode][1] << 16);
        // screenWidth << 15 is half the screen width already in 16.16 form.
        cameraX = playerPosX - (screenWidth << 15);
        cameraY = playerPosY - (screenHeight << 15);
        // The velocity is computed from the unclamped start; only the position is clamped
        // afterwards.
        computeCameraSteps(1024);
        // Clamp: x from 0 up to worldWidth - screenWidth, y from tileH up to worldHeight -
        // screenHeight; the upper limits apply only when the world is larger than the screen.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (Level.worldWidth > screenWidth && cameraX >> 16 > Level.worldWidth - screenWidth) {
            cameraX = (Level.worldWidth - screenWidth << 16);
        }
        if (cameraY >> 16 < Level.tileH) {
            cameraY = (Level.tileH << 16);
        } else if (Level.worldHeight > screenHeight && cameraY >> 16 > Level.worldHeight - screenHeight) {
            cameraY = (Level.worldHeight - screenHeight << 16);
        }
    }

    /**
     * Points the camera and walk targets at currentNode and sets a constant velocity that covers
     * the distance in duration ms. Example: 100 px is 6553600 units, divided by 1024 gives 6400
     * per ms. Integer division drops the remainder, so the glide can end up to duration - 1 units
     * short.
     */
    private static final void computeCameraSteps(int duration) {
        cameraTargetX = ((Level.territories[currentNode][0] - (screenWidth >> 1)) << 16);
        cameraTargetY = ((Level.territories[currentNode][1] - (screenHeight >> 1)) << 16);
        targetPosX = (Level.territories[currentNode][0] << 16);
        targetPosY = (Level.territories[currentNode][1] << 16);
        cameraVelX = (cameraTargetX - cameraX) / duration;
        cameraVelY = (cameraTargetY - cameraY) / duration;
        cameraTimer = duration;
    }

    /**
     * Platform events: 2 restarts the startup stages (state 24); 0 clears music and key state and
     * opens form 4 in most states, or form 2 from the splash; 1 resumes and clears input; 5 drops
     * held sprites and opens the save screen, returning to form 2.
     */
    public void onStateEvent(int id) {
        if (id == 2) {
            requestState(24);
        }
        if (id == 0) {
            flags[0] = 0;
            Form2.pendingKey = 0;
            if (state != 1 && state != 1000 && state != 24) {
                if (state != 0 && state != 16 && state != 14 && state != 15 && state != 1 && state != 24 && state != 18 && state != 2) {
                    showForm(4);
                } else if (state == 2) {
                    showForm(2);
                }
            }
        }
        if (id == 1) {
            pausedByKey = false;
            overlayVisible = false;
            // On resume, menu music is asked for again in state 0 on forms other than 0, 1, 3, 4
            // and 5, and on the save screen.
            if ((state == 0 && activeForm != 4 && activeForm != 5 && activeForm != 1 && activeForm != 0 && activeForm != 3) || state == 18) {
                flags[0] = 1;
            }
            Form2.pendingKey = 0;
            // Held bits are cleared so a key released during the pause does not stay held.
            inputFlags = 0;
        }
        if (id == 5) {
            releaseSprites();
            requestState(18);
            flags[6] = 0;
            flags[7] = 2;
        }
    }

    /**
     * Fills the link menu (state 16) with four text pairs and three images; the fourth row has no
     * image.
     */
    private static void buildMoreGamesMenu() {
        Sound.setEnabled(true);
        Platform.clearSoftKeys();
        LinkMenu.init(new String[] {
                Platform.getText(27), Platform.getText(29), Platform.getText(31), Platform.getText(33)
        }, null, new String[] {
                Platform.getText(28), Platform.getText(30), Platform.getText(32), Platform.getText(62)
        }, new Image[] {
                Platform.loadImage(65545), Platform.loadImage(65546), Platform.loadImage(65547), null
        });
    }

    public String[][] getLabelTable() {
        return new String[][] {
            {Platform.getText(142)}
        };
    }

    public String formatNumber(int key, int pad, int value) {
        return "" + value;
    }

    /**
     * Restarts frame timing from now, so time spent in a blocking step is not counted as one long
     * frame.
     */
    public final void resetFrameClock() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Per-frame update with ms elapsed. It first applies a queued state, then a queued form, so a
     * showForm from the last frame takes effect now, and then advances the current state. States
     * 13 and 22 leave the switch for the map code at the end; the others return. An exception is
     * printed and the rest of the frame skipped.
     */
    public void updateFrame(int ms) {
        // Gameplay states and the map skip flushFrame; every other state calls it each frame.
        if (state != 1002 && state != 13 && state != 1004 && state != 1001) {
            BaseCanvas.flushFrame();
        }
        try {
            applyPendingState();
            applyRequestedForm();
            // On music forms, tune 65548 is started once flags[0] asks for it; flags[0] moves to 2
            // only when Sound.play reports success, so a failed start is tried again next frame.
            if (state == 0 && activeForm != 4 && activeForm != 5 && activeForm != 1 && activeForm != 0 && activeForm != 3) {
                if (flags[0] == 1 && Sound.play(65548, -1, false)) {
                    flags[0] = 2;
                }
            }
            switch (state) {
            case 0:
                // Forms 2 and above update on the 20 ms tick; forms 0 and 1 update every frame.
                if (activeForm >= 2) {
                    frameAccum += ms;
                    if (frameAccum > 20) {
                        if (frameAccum > 200)
                            frameAccum = 200;
                        handleFormAction();
                        needsRedraw = true;
                        frameAccum = 0;
                    }
                } else {
                    handleFormAction();
                    needsRedraw = true;
                }
                return;
            case 1:
                updateStartup(ms);
                return;
            case 2:
                // Splash: image 0 until 3000 ms, then image 1 until 6000 ms. A key jumps to the
                // next phase: pressed at 1200 ms it sets 3000, pressed at 4000 ms it sets 6000 and
                // ends the splash.
                stateTime += ms;
                if (inputFlags != 0) {
                    if (stateTime < 3000) {
                        stateTime = 3000;
                    } else {
                        stateTime = 6000;
                    }
                    inputFlags = 0;
                }
                if (stateTime >= 6000) {
                    // Images 0 and 2 are not drawn again, so their slots are released.
                    splashImages[0] = null;
                    splashImages[2] = null;
                    showForm(2);
                }
                return;
            case 3:
                stateTime += ms;
                // Intro sprites play in order; finishing step 6 resets stateTime so step 7's slide
                // starts from 0, and finishing step 7 or any key loads the map reveal (22).
                introSprites[introStep].update(ms);
                boolean shouldAdvance = false;
                if (introSprites[introStep].isFinished()) {
                    switch (introStep) {
                    case 6:
                        stateTime = 0;
                        introStep++;
                        break;
                    case 7:
                        shouldAdvance = true;
                        break;
                    default:
                        introStep++;
                        break;
                    }
                }
                if (inputFlags != 0)
                    shouldAdvance = true;
                if (shouldAdvance)
                    startLevel(22);
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                frameAccum += ms;
                if (frameAccum > 20) {
                    if (frameAccum > 200)
                        frameAccum = 200;
                    endingSprite.update(frameAccum);
                    if (state == 6) {
                        forms[16].update(frameAccum);
                    } else if (state == 9) {
                        forms[19].update(frameAccum);
                    } else if (state == 8) {
                        forms[18].update(frameAccum);
                    } else {
                        forms[17].update(frameAccum);
                    }
                    updateCamera(frameAccum);
                    animTime += frameAccum;
                    // On input: state 8 picks the ending; state 6 returns to the main menu, wiping
                    // progress first when 0x10 is set; states 7 and 9 apply result 2 on 0x10 and
                    // otherwise move to state 6.
                    if (inputFlags != 0) {
                        if (state == 8) {
                            showEnding();
                        } else if (state != 7 && state != 9) {
                            if (state == 6) {
                                if ((inputFlags & 0x10) != 0) {
                                    resetSaveData();
                                }
                                flags[0] = 1;
                                showForm(2);
                            } else {
                                startLevel(22);
                            }
                        } else if ((inputFlags & 0x10) != 0) {
                            applyLevelResult(2);
                        } else {
                            requestState(6);
                        }
                    }
                    needsRedraw = true;
                    frameAccum = 0;
                }
                return;
            case 13:
                break;
            case 14:
                // Platform screens report a non-zero result when done; the main menu form 2 is
                // then shown, with menu music requested again after states 14 and 15.
                if (SmsSender.update(ms) != 0) {
                    flags[0] = 1;
                    showForm(2);
                }
                return;
            case 15:
                if (scoreboard.update(ms) == 1) {
                    flags[0] = 1;
                    showForm(2);
                }
                return;
            case 16:
                if (LinkMenu.update(ms) != 0) {
                    showForm(2);
                }
                return;
            case 17:
                runLoadStep();
                return;
            case 18:
                // Save screen result: 4 marks exit. Then result 3 with target 13 returns to form
                // 2; target 17 saves settings and restarts startup state 1; target 0 shows form
                // flags[7]; a pending command 102 loads flags[6] through startLevel; otherwise
                // flags[6] is entered directly.
                int promptResult = saveMenu.update(ms);
                if (promptResult != 0) {
                    exitRequested = (promptResult == 4);
                    if (promptResult == 3 && flags[6] == 13) {
                        showForm(2);
                    } else if (flags[6] == 17) {
                        loadingTransition(1, 0);
                    } else if (flags[6] == 0) {
                        showForm(flags[7]);
                    } else if (pendingAction) {
                        startLevel(flags[6]);
                        pendingAction = false;
                    } else {
                        requestState(flags[6]);
                    }
                }
                return;
            case 20:
                // The map under the unlock screen uses the same camera limits as updateCamera.
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (Level.worldWidth > screenWidth && cameraX >> 16 > Level.worldWidth - screenWidth) {
                    cameraX = (Level.worldWidth - screenWidth << 16);
                }
                if (cameraY >> 16 < Level.tileH) {
                    cameraY = (Level.tileH << 16);
                } else if (Level.worldHeight > screenHeight && cameraY >> 16 > Level.worldHeight - screenHeight) {
                    cameraY = (Level.worldHeight - screenHeight << 16);
                }
                updateTransition(ms);
                return;
            case 21:
                animTime += ms;
                // Prompt result: 0x10 enters the node's level again; any other bit returns to the
                // map, marking the cached map stale and showing the start hint again while node 1
                // is not completed.
                forms[21].update(ms);
                if (inputFlags != 0) {
                    if ((inputFlags & 0x10) != 0) {
                        startLevel(Level.territories[currentNode][4] == 2 ? 1001 : 1002);
                    } else {
                        if (levelStates[1] < 2) {
                            if (currentNode != 39) {
                                setDialogText(Platform.getText(100));
                            } else {
                                setDialogText(Platform.getText(99));
                            }
                            openDialog();
                            dialogPending = true;
                        }
                        Level.scratchStale = true;
                        requestState(13);
                    }
                }
                return;
            case 22:
                // The reveal skips the fade-in by marking it complete.
                transitionProgress = 512;
                break;
            case 23:
                // Language reload over three frames: 0 only advances so the bar is drawn, 25
                // rebinds soft keys, 75 rebuilds the menus, and 100 saves settings and shows form
                // 5 through loadingTransition.
                if (flags[1] == 100) {
                    loadingTransition(0, 5);
                } else if (flags[1] == 75) {
                    buildMainMenu(true);
                    flags[1] = 100;
                } else if (flags[1] == 25) {
                    bindSoftKeys();
                    flags[1] = 75;
                } else {
                    flags[1] = 25;
                }
                return;
            case 24:
                runStartupStep();
                return;
            case 1000:
                // Sprite loading, one step per frame once the bar is on screen. At index 0 the
                // first call picks a random hint picture and returns so it can be painted; the
                // next call releases Level's buffers. After that each frame reads the sprite at
                // loadIndex if it is marked 1, marks it 2 and skips ahead to the next marked
                // index. When all are read, updateLoading runs the finishing steps.
                if (loadBarDrawn) {
                    if (loadedCount < loadTotal && loadIndex < 142) {
                        if (loadIndex == 0) {
                            if (hintSprites == null) {
                                hintSprites = new Sprite[4];
                            }
                            // Loads for the intro (3) show splash image 3 instead of a hint
                            // picture.
                            if (loadingState != 3) {
                                if (hintSprite == null) {
                                    int choice = Level.nextRandom(4);
                                    switch (choice) {
                                    case 0:
                                        hintSprites[choice] = new Sprite(Sprite.loadSprite(spriteOffsets[125]), false);
                                        break;
                                    case 1:
                                        hintSprites[choice] = new Sprite(Sprite.loadSprite(spriteOffsets[126]), false);
                                        break;
                                    case 2:
                                        hintSprites[choice] = new Sprite(Sprite.loadSprite(spriteOffsets[127]), false);
                                        break;
                                    case 3:
                                        hintSprites[choice] = new Sprite(Sprite.loadSprite(spriteOffsets[128]), false);
                                        break;
                                    default:
                                        break;
                                    }
                                    hintSprite = hintSprites[choice];
                                    return;
                                }
                            } else {
                                hintSprite = null;
                            }
                            Level.releaseBuffers();
                            loadIndex++;
                            return;
                        }
                        // A sprite already in memory is counted without being read again.
                        if (spriteLoaded[loadIndex] == 1) {
                            if (spriteData[loadIndex] == null) {
                                spriteData[loadIndex] = Sprite.loadSprite(spriteOffsets[loadIndex]);
                            }
                            loadedCount++;
                            spriteLoaded[loadIndex] = 2;
                        }
                        if (loadedCount < loadTotal) {
                            while (loadIndex < 142 && spriteLoaded[loadIndex] != 1) {
                                loadIndex++;
                            }
                        }
                        return;
                    }
                    // loadStepCounter passes the finishing step number; updateLoading ends the
                    // load once the counter reaches 12.
                    updateLoading(loadStepCounter);
                }
                return;
            case 1001:
                // Gameplay states share the 20 ms tick and the 200 ms cap.
                frameAccum += ms;
                if (frameAccum > 20) {
                    if (frameAccum > 200)
                        frameAccum = 200;
                    GameState.update(frameAccum);
                    needsRedraw = true;
                    frameAccum = 0;
                }
                return;
            case 1002:
                frameAccum += ms;
                if (frameAccum > 20) {
                    if (frameAccum > 200)
                        frameAccum = 200;
                    LevelController.update(frameAccum);
                    if (snowing || Level.territories[currentNode][5] == 2) {
                        backdropTime += frameAccum;
                    }
                    needsRedraw = true;
                    frameAccum = 0;
                }
                return;
            case 1004:
                frameAccum += ms;
                if (frameAccum > 20) {
                    if (frameAccum > 200)
                        frameAccum = 200;
                    Level.updateState(frameAccum);
                    needsRedraw = true;
                    frameAccum = 0;
                }
                return;
            default:
                return;
            }
            // world map (states 13 and 22)
            frameAccum += ms;
            // Map tick. During the fade-in only transitionProgress advances: a 40 ms tick at 480
            // gives 520, which ends it.
            if (frameAccum > 20) {
                if (frameAccum > 200)
                    frameAccum = 200;
                if (transitionProgress < 512) {
                    transitionProgress += frameAccum;
                } else {
                    if (state == 22) {
                        animTime += frameAccum;
                        // The reveal ends after 5 s or any key, snapping the camera to centre
                        // currentNode and stopping any glide before the map opens.
                        if (animTime > 5000 || inputFlags != 0) {
                            cameraX = ((Level.territories[currentNode][0] - (screenWidth >> 1)) << 16);
                            cameraY = ((Level.territories[currentNode][1] - (screenHeight >> 1)) << 16);
                            cameraVelX = 0;
                            cameraVelY = 0;
                            cameraTimer = 0;
                            requestState(13);
                        }
                    }
                    if (state == 13) {
                        updateDialog(frameAccum);
                        // messageTimer counts only once started (above 0); past 15000 ms the blink
                        // stops.
                        if (messageTimer > 0) {
                            if (messageTimer > 15000) {
                                messageTimer = -1;
                            } else {
                                messageTimer += frameAccum;
                            }
                        }
                    }
                    // Only these map sprites are advanced over time; tile 6 is set to a frame per
                    // node while drawing instead.
                    tileSprites[2].update(frameAccum);
                    tileSprites[13].update(frameAccum);
                    tileSprites[14].update(frameAccum);
                    tileSprites[15].update(frameAccum);
                    tileSprites[12].update(frameAccum);
                    if (overlaySprites != null && overlaySprites[3] != null) {
                        overlaySprites[3].update(frameAccum);
                    }
                    updateCamera(frameAccum);
                    // A walk moves the fixed-point position by moveSpeed per ms and snaps to the
                    // target once it passes it; arrival sets moveDir -1, refreshes soft keys and
                    // plays a random one-shot animation 2 to 5. Example: 40 px (2621440 units) at
                    // 90000 per 20 ms tick takes 30 ticks.
                    switch (moveDir) {
                    case -1:
                        // Idle: after a one-shot finishes, animation 2 loops for 1 to 4 s, then
                        // another random one-shot plays.
                        if (playerSprite.isFinished() && blinkTimer == 0) {
                            playerSprite.setAnimation(2, -1, false);
                            blinkTimer = 1000 + Level.nextRandom(3000);
                        } else if (blinkTimer < 0) {
                            playerSprite.setAnimation(2 + Level.nextRandom(4), 1, false);
                            blinkTimer = 0;
                        } else if (blinkTimer > 0) {
                            blinkTimer -= ms;
                        }
                        break;
                    case 0:
                        playerPosY -= (moveSpeed * frameAccum);
                        if (playerPosY < targetPosY) {
                            playerPosY = targetPosY;
                            moveDir = -1;
                            updateMapSoftKeys();
                            playerSprite.setAnimation(2 + Level.nextRandom(4), 1, false);
                        }
                        break;
                    case 1:
                        playerPosX += (moveSpeed * frameAccum);
                        if (playerPosX > targetPosX) {
                            playerPosX = targetPosX;
                            moveDir = -1;
                            updateMapSoftKeys();
                            playerSprite.setAnimation(2 + Level.nextRandom(4), 1, false);
                        }
                        break;
                    case 2:
                        playerPosY += (moveSpeed * frameAccum);
                        if (playerPosY > targetPosY) {
                            playerPosY = targetPosY;
                            moveDir = -1;
                            updateMapSoftKeys();
                            playerSprite.setAnimation(2 + Level.nextRandom(4), 1, false);
                        }
                        break;
                    case 3:
                        playerPosX -= (moveSpeed * frameAccum);
                        if (playerPosX < targetPosX) {
                            playerPosX = targetPosX;
                            moveDir = -1;
                            updateMapSoftKeys();
                            playerSprite.setAnimation(2 + Level.nextRandom(4), 1, false);
                        }
                        break;
                    default:
                        break;
                    }
                    playerSprite.update(frameAccum);
                }
                needsRedraw = true;
                frameAccum = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishing work of a load for loadingState, called once per frame with step. States 3, 6 to
     * 9, 13, 20 and 22 do all their work at step 0 and end at once; 1001, 1002 and 1004 run one
     * step per frame for steps 0 to 11. At the end the target state is queued and the hint picture
     * dropped.
     */
    private static void updateLoading(int step) {
        boolean isLoadStep = true;
        switch (loadingState) {
        case 3:
            // Intro sprites are built once and reused by later intros.
            if (introSprites == null) {
                introSprites = new Sprite[9];
                introSprites[0] = new Sprite(spriteData[116], false);
                introSprites[1] = new Sprite(spriteData[117], false);
                introSprites[2] = new Sprite(spriteData[118], false);
                introSprites[3] = new Sprite(spriteData[119], false);
                introSprites[4] = new Sprite(spriteData[120], false);
                introSprites[5] = new Sprite(spriteData[121], false);
                introSprites[6] = new Sprite(spriteData[122], false);
                introSprites[7] = new Sprite(spriteData[123], false);
                introSprites[8] = new Sprite(spriteData[124], false);
            }
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            // Label states rebuild their sprite and wrap the credit text on each load.
            endingSprite = new Sprite(spriteData[140], true);
            creditLines = Form2.wrapText(Platform.getText(83), textFonts[0], screenWidth - (screenWidth >> 2));
            break;
        case 13:
        case 20:
        case 22:
            // While node 1 is not completed the map opens with the start hint; its text depends on
            // whether the player stands on node 39.
            if (levelStates[1] < 2) {
                if (currentNode != 39) {
                    setDialogText(Platform.getText(100));
                } else {
                    setDialogText(Platform.getText(99));
                }
                openDialog();
                dialogPending = true;
            }
            // falls through
        case 1001:
            // Step 0 reloads the territory table from resource 131072; a read error is ignored.
            if (step == 0) {
                try {
                    Level.territories = null;
                    Level.loadLevel(Platform.openStream(131072), 44, false, 4);
                    Platform.collect(4);
                } catch (Exception e) {
                }
                // Map-only setup, skipped for 1001: the player, tile and overlay sprites are built
                // from spriteData when missing. releaseSprites nulls tileSprites and playerSprite
                // at the next startLevel, so they are rebuilt from freshly read data.
                if (loadingState != 1001) {
                    if (playerSprite == null) {
                        playerSprite = new Sprite(new short[][] { spriteData[72], spriteData[73], spriteData[50], spriteData[54], spriteData[55], spriteData[52], spriteData[53], spriteData[51] }, true);
                    }
                    // Player and camera start on currentNode.
                    if (Level.territories[currentNode] != null) {
                        setScrollTarget(Level.territories[currentNode][0] << 16, Level.territories[currentNode][1] << 16);
                    }
                    moveDir = -1;
                    playerSprite.setAnimation(2, -1, false);
                    if (tileSprites == null) {
                        tileSprites = new Sprite[16];
                        tileSprites[0] = new Sprite(spriteData[81], false);
                        tileSprites[1] = new Sprite(spriteData[82], false);
                        tileSprites[2] = new Sprite(spriteData[84], true);
                        tileSprites[3] = new Sprite(spriteData[83], false);
                        tileSprites[4] = new Sprite(spriteData[85], false);
                        tileSprites[6] = new Sprite(spriteData[89], false);
                        tileSprites[7] = new Sprite(spriteData[129], false);
                        tileSprites[8] = new Sprite(spriteData[130], false);
                        tileSprites[9] = new Sprite(spriteData[131], false);
                        tileSprites[10] = new Sprite(spriteData[132], false);
                        tileSprites[13] = new Sprite(spriteData[86], true);
                        tileSprites[14] = new Sprite(spriteData[12], true);
                        tileSprites[11] = new Sprite(spriteData[90], false);
                        tileSprites[12] = new Sprite(spriteData[87], true);
                        tileSprites[15] = new Sprite(spriteData[88], true);
                    }
                    if (overlaySprites == null) {
                        overlaySprites = new Sprite[4];
                        overlaySprites[0] = new Sprite(spriteData[91], false);
                        overlaySprites[1] = new Sprite(spriteData[92], false);
                        overlaySprites[2] = new Sprite(spriteData[93], false);
                        overlaySprites[3] = new Sprite(spriteData[94], true);
                    }
                    // cursorSprite and flagIcon are rebuilt on every load; the digit icons only
                    // when one is missing.
                    cursorSprite = new Sprite(spriteData[27], false);
                    Level.flagIcon = new Sprite(spriteData[141], false);
                    if (Level.digitIcon == null || Level.smallDigitIcon == null) {
                        Level.digitIcon = new Sprite(spriteData[78], false);
                        Level.smallDigitIcon = new Sprite(spriteData[33], false);
                    }
                }
            }
            // 1001 hands each step to GameState.loadStep; 20 builds the unlock menu; 22 places the
            // camera, clamped, on the first type-3 node still at state 0 or 1, and
            // computeCameraSteps then glides it back to currentNode over 5 s.
            if (loadingState == 1001) {
                isLoadStep = false;
                if (step == 0) {
                    Platform.collect(4);
                }
                GameState.loadStep(step);
            } else if (loadingState == 20) {
                showUnlockMenu();
            } else if (loadingState == 22) {
                animTime = 0;
                for (int n = 1; n < Level.nodeCount; n++) {
                    if (Level.territories[n] != null && (levelStates[n] == 1 || levelStates[n] == 0) && Level.territories[n][4] == 3) {
                        cameraX = ((Level.territories[n][0] - (screenWidth >> 1)) << 16);
                        cameraY = ((Level.territories[n][1] - (screenHeight >> 1)) << 16);
                        if (cameraX < 0) {
                            cameraX = 0;
                        } else if (Level.worldWidth > screenWidth && cameraX >> 16 > Level.worldWidth - screenWidth) {
                            cameraX = (Level.worldWidth - screenWidth << 16);
                        }
                        if (cameraY >> 16 < Level.tileH) {
                            cameraY = (Level.tileH << 16);
                        } else if (Level.worldHeight > screenHeight && cameraY >> 16 > Level.worldHeight - screenHeight) {
                            cameraY = (Level.worldHeight - screenHeight << 16);
                        }
                        computeCameraSteps(5000);
                        break;
                    }
                }
            }
            break;
        case 1002:
            // 1002 and 1004 hand each step to their own loaders.
            isLoadStep = false;
            LevelController.runStep(step);
            break;
        case 1004:
            isLoadStep = false;
            Level.initState(step);
            break;
        default:
            break;
        }
        // One-shot states jump to 12; stepped states count up, so steps 0 to 11 each run in their
        // own frame and the load ends after step 11.
        if (isLoadStep) {
            loadStepCounter = 12;
        } else {
            loadStepCounter++;
        }
        if (loadStepCounter >= 12) {
            // Platform.endLoad is called, the target is queued for the next frame and the hint
            // picture released.
            Platform.endLoad();
            pendingState = loadingState;
            hintSprite = null;
        }
    }

    /**
     * Advances the camera glide by dt ms and clamps the result. The tick that ends a glide adds no
     * motion: with 1024 ms and 20 ms ticks, 51 ticks move 1020 ms worth and the 52nd stops it.
     */
    private static void updateCamera(int dt) {
        if (cameraTimer > 0) {
            cameraTimer -= dt;
            if (cameraTimer <= 0) {
                cameraVelX = 0;
                cameraVelY = 0;
                cameraTimer = 0;
            }
        }
        cameraX += (cameraVelX * dt);
        cameraY += (cameraVelY * dt);
        // Limits as in setScrollTarget: x from 0 to worldWidth - screenWidth, y from tileH to
        // worldHeight - screenHeight, the upper limits only when the world is larger than the
        // screen.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (Level.worldWidth > screenWidth && cameraX >> 16 > Level.worldWidth - screenWidth) {
            cameraX = (Level.worldWidth - screenWidth << 16);
        }
        if (cameraY >> 16 < Level.tileH) {
            cameraY = (Level.tileH << 16);
        } else if (Level.worldHeight > screenHeight && cameraY >> 16 > Level.worldHeight - screenHeight) {
            cameraY = (Level.worldHeight - screenHeight << 16);
        }
    }

    /**
     * Queues a state for the start of the next updateFrame; only one request is kept, so a later
     * call in the same frame replaces an earlier one.
     */
    public static final void requestState(int id) {
        pendingState = id;
    }

    /**
     * Queues state 0 together with the form to show there; the form is applied after the state
     * change within the next updateFrame.
     */
    public static final void showForm(int id) {
        pendingState = 0;
        requestedForm = id;
    }

    /**
     * Activates the queued form, but only in state 0; in any other state the request waits until
     * state 0 is entered. Form 0 records its highlighted row in flags[8] so a language change can
     * be detected, and forms 4 and 5 mute sound and ask for music for when they are left.
     */
    private static final void applyRequestedForm() {
        if (requestedForm == -1) {
            return;
        }
        if (state != 0) {
            return;
        }
        activeForm = requestedForm;
        forms[activeForm].activate();
        requestedForm = -1;
        if (activeForm == 0) {
            flags[8] = forms[activeForm].getSelected();
        }
        if (activeForm != 1 && activeForm != 0 && (activeForm == 4 || activeForm == 5)) {
            Sound.setEnabled(false);
            flags[0] = 1;
        }
        // Input and pending form keys are cleared so the key that opened this form does not act on
        // it.
        inputFlags = 0;
        Form2.pendingKey = 0;
    }

    /**
     * Applies a queued state and runs its entry work. The pause form is rebuilt on every change so
     * its resume entry follows previousState, and frame timing is reset at the end so a slow entry
     * is not counted as a long frame.
     */
    private static final void applyPendingState() {
        if (pendingState == -1) {
            return;
        }
        inputFlags = 0;
        previousState = state;
        state = pendingState;
        pendingState = -1;
        rebuildPauseMenu();
        switch (state) {
        case 0:
            stateTime = 0;
            inputFlags = 0;
            if (resumeOnLoad) {
                buildMainMenu(true);
                resumeOnLoad = false;
            }
            // Coming back from the link menu (16) restarts the menu tune.
            if (previousState == 16) {
                Sound.play(65548, -1, false);
            }
            break;
        // State 23 mutes sound and then shares state 1's reset of the progress counter.
        case 23:
            Sound.setEnabled(false);
        case 1:
            flags[1] = 0;
            stateTime = 0;
            inputFlags = 0;
            BaseCanvas.getInstance().resetFrameClock();
            Platform.clearSoftKeys();
            break;
        case 2:
            Sound.play(65548, -1, false);
            flags[0] = 2;
            stateTime = 0;
            inputFlags = 0;
            break;
        case 3:
            Platform.clearSoftKeys();
            Platform.addSoftKey(14, 0);
            stateTime = 0;
            inputFlags = 0;
            // All nine intro sprites rewind so a repeated intro starts from its first frame.
            for (int i = 0; i < 9; i++) {
                introSprites[i].setFrame(0);
            }
            introStep = 0;
            Sound.play(65548, -1, false);
            break;
        // State 5 also clears the progress counter, then shares the loading entry: soft keys
        // cleared and sound muted.
        case 5:
            flags[1] = 0;
        case 1000:
            inputFlags = 0;
            Platform.clearSoftKeys();
            Sound.setEnabled(false);
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            stateTime = 0;
            inputFlags = 0;
            animTime = 0;
            if (state == 8) {
                forms[18].activate();
            } else if (state == 6) {
                forms[16].activate();
            } else if (state == 7) {
                forms[17].activate();
            } else if (state == 9) {
                forms[19].activate();
            }
            break;
        case 13:
            // Entering the map drops Level's result menus and saves progress. If a region was just
            // opened the map is left at once: with 4 regions open to label state 8, otherwise to
            // the reveal (22).
            Level.infoMenu = null;
            Level.scoreMenu = null;
            saveProgress();
            if (Level.regionOpened) {
                Level.regionOpened = false;
                if (regionsOpen == 4) {
                    startLevel(8);
                } else {
                    startLevel(22);
                }
            } else {
                Sound.play(65550, -1, false);
                updateMapSoftKeys();
            }
            break;
        case 14:
            Sound.setEnabled(false);
            Platform.clearSoftKeys();
            SmsSender.setMessage(Platform.getText(26));
            break;
        case 15:
            Sound.setEnabled(true);
            Platform.clearSoftKeys();
            scoreboard.reset(0);
            break;
        case 16:
            buildMoreGamesMenu();
            break;
        case 18:
            Sound.setEnabled(true);
            flags[0] = 1;
            Platform.clearSoftKeys();
            break;
        case 20:
            if (transitionMode == 1) {
                currentMenu.activate();
            }
            break;
        case 21:
            animTime = 0;
            inputFlags = 0;
            forms[21].activate();
            break;
        case 22:
            Platform.clearSoftKeys();
            Platform.addSoftKey(14, 0);
            stateTime = 0;
            inputFlags = 0;
            animTime = 0;
            break;
        case 24:
            flags[1] = 0;
            break;
        case 1001:
            if (previousState != 0 && previousState != 17 && previousState == 1001) {
            }
            // The menu matching GameState.mode regains focus; with none, only soft key 9 is shown.
            if (GameState.mode == 2) {
                GameState.popup.activate();
            } else if (GameState.mode == 4 || GameState.mode == 5) {
                Level.infoMenu.activate();
            } else if (GameState.mode == 6) {
                Level.scoreMenu.activate();
            } else {
                Platform.clearSoftKeys();
                Platform.addSoftKey(9, 0);
            }
            Sound.play(65551, -1, false);
            break;
        case 1002:
            if (previousState != 0 && previousState != 17 && previousState == 1002) {
            }
            if (LevelController.state == 2 || LevelController.state == 3) {
                Level.infoMenu.activate();
            } else if (LevelController.state == 4) {
                Level.scoreMenu.activate();
            } else {
                Platform.clearSoftKeys();
                Platform.addSoftKey(9, 0);
            }
            Sound.play(65548, -1, false);
            break;
        case 1004:
            if (previousState != 0 && previousState != 17 && previousState == 1004) {
            }
            Level.refreshSoftKeys();
            if (Level.uiState == 13) {
                Level.difficultyMenu.activate();
            }
            Sound.play(65552, -1, false);
            break;
        default:
            break;
        }
        frameAccum = 0;
        BaseCanvas.getInstance().resetFrameClock();
    }

    /**
     * Writes progress to record "g": regionsOpen and starCount as bytes, difficulty and unlockBits
     * as ints, one byte per node state, one int per best score, one boolean per tip, then
     * currentNode as a byte. loadSaveData reads in the same order, so both must change together. A
     * write error calls saveRecord with null instead.
     */
    private static void saveProgress() {
        if (!cheatActivated && !exitRequested) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeByte(regionsOpen);
                dos.writeByte(starCount);
                dos.writeInt(difficulty);
                dos.writeInt(unlockBits);
                for (int i = 0; i < levelStates.length; i++) {
                    dos.writeByte(levelStates[i]);
                }
                for (int i = 0; i < levelScores.length; i++) {
                    dos.writeInt(levelScores[i]);
                }
                for (int i = 0; i < shownTips.length; i++) {
                    dos.writeBoolean(shownTips[i]);
                }
                dos.writeByte(currentNode);
                Platform.saveRecord("g", bos.toByteArray());
            } catch (Exception e) {
                Platform.saveRecord("g", null);
            }
        }
        Platform.collect(4);
    }

    /**
     * Sets progress to a new game: region 1 open, no stars, difficulty 0, player on node 39, and
     * calls saveRecord with null for "g". levelScores is cleared with levelStates' length, so both
     * arrays must keep the same length.
     */
    private static void resetSaveData() {
        for (int i = 0; i < levelStates.length; i++) {
            levelStates[i] = 0;
            levelScores[i] = 0;
        }
        for (int i = 0; i < shownTips.length; i++) {
            shownTips[i] = false;
        }
        regionsOpen = 1;
        starCount = 0;
        difficulty = 0;
        unlockBits = 0;
        currentNode = 39;
        Platform.saveRecord("g", null);
    }

    /**
     * Allocates progress arrays for Level.nodeCount territories and 33 tips, then reads record "g"
     * in saveProgress order. A missing record or any read error, such as a record shorter than the
     * arrays expect, resets to a new game.
     */
    private static void loadSaveData() {
        levelStates = new byte[Level.nodeCount];
        levelScores = new int[Level.nodeCount];
        shownTips = new boolean[33];
        byte[] data = Platform.loadRecord("g");
        if (data != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                regionsOpen = dis.readByte();
                starCount = dis.readByte();
                difficulty = dis.readInt();
                unlockBits = dis.readInt();
                for (int i = 0; i < levelStates.length; i++) {
                    levelStates[i] = dis.readByte();
                }
                for (int i = 0; i < levelScores.length; i++) {
                    levelScores[i] = dis.readInt();
                }
                for (int i = 0; i < shownTips.length; i++) {
                    shownTips[i] = dis.readBoolean();
                }
                currentNode = dis.readByte();
            } catch (Exception e) {
                resetSaveData();
            }
        } else {
            resetSaveData();
        }
        Platform.collect(4);
    }

    /**
     * Updates the active form and acts on its result: result[0] 1 carries a command id in
     * result[1], result[0] 0 a row id. Commands 1 to 25 open that form at its first row, 100 and
     * up run actions, and rows are handled per form below.
     */
    private static final void handleFormAction() {
        int[] result = forms[activeForm].update(BaseCanvas.getInstance().getFrameTime());
        if (activeForm == 0) {
            // On form 0 a newly highlighted language is applied at once through
            // Platform.setOption.
            int newLang = forms[0].getSelected();
            if (newLang != flags[8]) {
                Platform.setOption(0, Platform.getLanguages()[newLang][1]);
                flags[8] = newLang;
            }
        }
        // On music forms the tune is started whenever flags[0] asks and no form change is queued.
        if (state == 0 && activeForm != 1 && activeForm != 0 && activeForm != 4 && activeForm != 5) {
            if (requestedForm == -1 && flags[0] == 1) {
                Sound.play(65548, -1, false);
            }
        }
        if (result != null) {
            if (result[0] == 1) {
                int command = result[1];
                if (command > 0 && command < 26) {
                    showForm(command);
                    if (forms[command] != null) {
                        forms[command].setSelected(0);
                    }
                }
                if (command == 103)
                    requestState(15);
                if (command == 104)
                    requestState(16);
                if (command == 105)
                    requestState(14);
                // Command 111 only acts when the save screen reports mode 4; it then opens state
                // 18 and returns to form 2.
                if (command == 111 && saveMenu.isActive(4)) {
                    flags[6] = 0;
                    flags[7] = 2;
                    requestState(18);
                }
                if (command == 109) {
                    requestState(1);
                }
                // Volume slider (item 3, range 0 to 5) is applied and a sample tune played;
                // flags[3] marks the settings to be saved later.
                if (command == 106) {
                    Form2 form = forms[activeForm];
                    Platform.setVolume(form.getValue(3));
                    Platform.setLevel(form.getValue(3));
                    Platform.playTune(65549, 1);
                    flags[3] = 1;
                    refreshSoundToggles();
                }
                if (command == 110) {
                    Platform.setSfxOn(forms[activeForm].getValue(5) == 1);
                    flags[3] = 1;
                    refreshSoundToggles();
                }
                // Language commands exist only with more than one language: 100 (first-run list)
                // applies the choice and rebuilds splash and menus, then shows the save screen or
                // form 1; 101 (settings list) switches language and reloads the menus in state 23.
                if (Platform.getLanguages().length > 1) {
                    if (command == 100) {
                        Platform.setLanguage(forms[0].getSelected());
                        bindSoftKeys();
                        loadSplashAndMenus();
                        if (saveMenu.isActive(2)) {
                            requestState(18);
                            flags[6] = 0;
                            flags[7] = 1;
                        } else {
                            requestState(0);
                            showForm(1);
                        }
                    }
                    if (command == 101) {
                        Platform.setLanguage(forms[6].getSelected());
                        flags[1] = 0;
                        requestState(23);
                    }
                    lastMessage = Platform.getMessage();
                }
                // Start: while node 1 is still at state 0 the intro (3) loads; with enough stars
                // and unlocks left, the unlock screen (20); otherwise the map (13). When the save
                // screen reports mode 3, the same target goes to flags[6] and is reached through
                // state 18.
                if (command == 102) {
                    if (saveMenu.isActive(3)) {
                        pendingAction = true;
                        if (levelStates[1] == 0) {
                            flags[6] = 3;
                        } else if (canAdvanceDifficulty() && getStarThreshold() <= starCount) {
                            flags[6] = 20;
                        } else {
                            flags[6] = 13;
                        }
                        requestState(18);
                    } else if (levelStates[1] == 0) {
                        startLevel(3);
                    } else if (canAdvanceDifficulty() && getStarThreshold() <= starCount) {
                        startLevel(20);
                    } else {
                        startLevel(13);
                    }
                }
                if (command == 112) {
                    startLevel(1004);
                }
                if (command == 113) {
                    if (flags[3] == 1) {
                        flags[4] = 1001;
                        loadingTransition(previousState, -1);
                    }
                    startLevel(previousState);
                }
                // Resume: returns to previousState, through state 17 to save changed settings
                // first.
                if (command == 108) {
                    if (flags[3] == 1) {
                        loadingTransition(previousState, -1);
                    } else {
                        requestState(previousState);
                    }
                }
            }
            if (result[0] == 0) {
                int row = result[1];
                // Row 5 returns to the parent form; leaving forms 4 or 5 with changed settings
                // saves them first.
                if (row == 5) {
                    if ((activeForm == 4 || activeForm == 5) && flags[3] == 1) {
                        loadingTransition(0, parentForms[activeForm]);
                    } else {
                        showForm(parentForms[activeForm]);
                    }
                    if (activeForm == 5) {
                        flags[0] = 1;
                    }
                }
                // Row 13 from a level asks for confirmation with form 25 (state 1004) or 24 (1001,
                // 1002), remembering the level in returnState; from anywhere else it returns to
                // the main menu after a settings save.
                if (row == 13) {
                    dialogState = 0;
                    dialogTimer = 0;
                    dialogPending = false;
                    if (previousState == 1004) {
                        returnState = previousState;
                        showForm(25);
                    } else if (previousState == 1001 || previousState == 1002) {
                        returnState = previousState;
                        showForm(24);
                    } else {
                        flags[0] = 1;
                        loadingTransition(0, 2);
                    }
                }
                switch (activeForm) {
                // Form 1: row 2 calls setLevel(3) when volume is 0, any other row calls
                // setLevel(0); settings are then saved and startup state 1 follows.
                case 1:
                    if (row == 2) {
                        if (Platform.getVolume() == 0)
                            Platform.setLevel(3);
                    } else {
                        Platform.setLevel(0);
                    }
                    loadingTransition(1, 0);
                    break;
                case 2:
                    if (row == 6) {
                        showForm(3);
                    }
                    break;
                case 3:
                    // Form 3: row 2 sets exitPending on the canvas; any other row returns to the
                    // main menu.
                    if (row == 2) {
                        BaseCanvas.getInstance().exitPending = true;
                        break;
                    }
                    showForm(2);
                    break;
                case 7:
                    if (row == 1) {
                        showForm(5);
                    }
                    break;
                case 9:
                    if (row == 5) {
                        showForm(parentForms[activeForm]);
                    }
                    break;
                // Form 20: row 7 goes back, row 2 wipes progress and returns to the main menu.
                case 20:
                    if (row == 7) {
                        showForm(parentForms[activeForm]);
                    } else if (row == 2) {
                        resetSaveData();
                        showForm(2);
                    }
                    break;
                // Forms 24 and 25: row 7 cancels, restoring previousState from returnState and
                // rebuilding the pause form so its resume entry comes back; row 2 quits to the
                // main menu.
                case 24:
                case 25:
                    if (row == 7) {
                        showForm(parentForms[activeForm]);
                        previousState = returnState;
                        rebuildPauseMenu();
                    } else if (row == 2) {
                        flags[0] = 1;
                        loadingTransition(0, 2);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Startup state 1, one stage per frame keyed on flags[1]: 0 only lets the bar draw; 25 loads
     * splash images, sounds and menu icons; 50 loads progress and the main menu; 75 builds the
     * other menus, reads the sprite offset table and starts Level; 80 sets 100 and moves to the
     * splash.
     */
    private static final void updateStartup(int dt) {
        if (dt > 0) {
            stateTime += dt;
        }
        if (flags[1] == 0) {
            flags[1] = 25;
        } else if (flags[1] == 25) {
            loadingText = Platform.getText(4);
            loadSplashImages();
            preloadSounds();
            flags[0] = 1;
            if (menuIcons == null) {
                menuIcons = new Sprite[21];
                menuIcons[0] = makeSprite(131084);
                menuIcons[1] = makeSprite(196661);
                menuIcons[2] = makeSprite(131074);
                menuIcons[3] = makeSprite(196679);
                menuIcons[4] = makeSprite(196677);
                menuIcons[5] = makeSprite(131142);
                menuIcons[6] = makeSprite(131165);
                menuIcons[7] = makeSprite(196672);
                menuIcons[8] = makeSprite(131183);
                menuIcons[9] = makeSprite(131106);
                menuIcons[10] = makeSprite(131225);
                menuIcons[11] = makeSprite(131188);
                menuIcons[12] = makeSprite(131204);
                menuIcons[13] = makeSprite(131237);
                menuIcons[14] = makeSprite(196671);
                menuIcons[15] = makeSprite(131140);
                menuIcons[16] = makeSprite(196663);
                menuIcons[17] = makeSprite(131239);
                menuIcons[18] = makeSprite(196706);
                menuIcons[19] = makeSprite(196708);
                menuIcons[20] = makeSprite(393312);
            }
            if (sceneSprites == null) {
                sceneSprites = new Sprite[5];
            }
            flags[1] = 50;
        } else if (flags[1] == 50) {
            loadSaveData();
            buildMainMenu(false);
            Level.ensureBuffer();
            inputFlags = 0;
            flags[1] = 75;
        } else if (flags[1] == 75) {
            buildMenus();
            spriteData = new short[142][];
            spriteLoaded = new byte[142];
            spriteOffsets = new int[142];
            DataInputStream dis = Platform.openStream(393315);
            try {
                // Offsets are read for indices 1 to 141; an IOException leaves the rest at 0.
                for (int i = 1; i < 142; i++) {
                    spriteOffsets[i] = dis.readInt();
                }
                dis.close();
            } catch (IOException e) {
            }
            Platform.collect(4);
            Level.startLevel();
            Level.setBorderSprite(new Sprite(new short[][] { Sprite.loadSprite(131146) }, false));
            flags[1] = 80;
        } else if (flags[1] == 80) {
            flags[1] = 100;
            requestState(2);
        }
    }

    /**
     * Queues a settings save (state 17) that then enters toState, or shows form toForm when
     * toState is 0.
     */
    private static final void loadingTransition(int toState, int toForm) {
        flags[4] = toState;
        flags[5] = toForm;
        flags[1] = 0;
        requestState(17);
    }

    /**
     * Two frames: the first sets progress to 50 so the bar shows it, the second queues the target
     * and writes the settings record.
     */
    private static final void runLoadStep() {
        if (flags[1] == 0) {
            flags[1] = 50;
        } else {
            if (flags[4] == 0) {
                showForm(flags[5]);
            } else {
                requestState(flags[4]);
            }
            saveSettings();
        }
    }

    /**
     * Copies the current volume and effects setting into both form 4 and form 5; does nothing
     * until form 5 exists.
     */
    private static final void refreshSoundToggles() {
        if (forms == null)
            return;
        if (forms[5] == null)
            return;
        int vol = Platform.getVolume();
        forms[5].setItemValue(3, vol);
        forms[4].setItemValue(3, vol);
        forms[5].setItemValue(5, Platform.isSfxOn() ? 1 : 0);
        forms[4].setItemValue(5, Platform.isSfxOn() ? 1 : 0);
    }

    /**
     * Writes record "s": volume, effects flag as 0 or 1, and the language index when there is a
     * choice; loadSettings reads the same order. Music is switched on for the write and left on
     * unless exit was requested, and flags[3] is cleared.
     */
    private static final void saveSettings() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(Platform.getVolume());
            dos.writeInt(Platform.isSfxOn() ? 1 : 0);
            if (Platform.getLanguages().length > 1) {
                dos.writeInt(Platform.getSelectedLanguage());
            }
        } catch (Exception e) {
        }
        Platform.setMusic(true);
        Platform.saveRecord("s", bos.toByteArray());
        flags[3] = 0;
        Platform.setMusic(!exitRequested);
    }

    /**
     * Starts from level 3 with effects on, then applies record "s" if present; a broken record
     * keeps whatever was read before the error. flags[2] is set when a record exists or Platform
     * property 7 is set, which skips the first-run language list.
     */
    private static final void loadSettings() {
        byte[] data = Platform.loadRecord("s");
        Platform.setLevel(3);
        Platform.setSfxOn(true);
        if (data != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                int vol = dis.readInt();
                Platform.setLevel(vol);
                Platform.setVolume(vol);
                Platform.setSfxOn(dis.readInt() == 1);
                if (Platform.getLanguages().length > 1) {
                    Platform.setLanguage(dis.readInt());
                }
            } catch (Exception e) {
            }
            flags[2] = 1;
        }
        if (Platform.getProperty(7) != null) {
            flags[2] = 1;
        }
    }

    /**
     * Draws wrapped text centred on a cleared screen; the lines are wrapped once and kept in
     * overlayLines.
     */
    private static void paintLoadingScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        g.setColor(0);
        g.setFont(overlayFont);
        if (overlayLines == null) {
            overlayLines = wrapText(Platform.formatText(Platform.getText(-2), new String[] { Platform.getText(4) }), Platform.getWidth() - Platform.getWidth() / 8, overlayFont);
        }
        // Top of the text block: half the screen height minus half the block height.
        int y = Platform.getHeight() / 2 - overlayLines.length * overlayFont.getHeight() / 2;
        for (int i = 0; i < overlayLines.length; i++) {
            int x = Platform.getWidth() / 2 - overlayFont.stringWidth(overlayLines[i]) / 2;
            g.drawString(overlayLines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += overlayFont.getHeight();
        }
    }

    /**
     * Splits text at each two-character separator (a backslash followed by n), then wraps each
     * part greedily: characters are added until maxWidth is reached, and the line breaks at the
     * last space seen, or one character back when there is none. Empty text gives one empty line.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        int start = 0;
        int end = 0;
        int textLen = text.length();
        Vector lines = new Vector();
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (end < textLen) {
            end = text.indexOf("\\n", start);
            if (end == -1) {
                end = textLen;
            }
            boolean lineDone = false;
            while (!lineDone) {
                int i = start;
                int width = 0;
                int lastSpace = -1;
                while (width < maxWidth && i < end) {
                    char ch = text.charAt(i);
                    width += font.charWidth(ch);
                    i++;
                    if (ch == ' ') {
                        lastSpace = i;
                    }
                }
                // The part fits: finish it. Otherwise cut before the last space, or drop the
                // character that overflowed.
                if (i == end && width <= maxWidth) {
                    lineDone = true;
                } else if (lastSpace != -1) {
                    i = lastSpace - 1;
                } else {
                    i--;
                }
                lines.addElement(text.substring(start, i));
                // After a finished part, skip the two separator characters; after a space break,
                // skip the space.
                if (lineDone && i < textLen) {
                    i += 2;
                } else if (lastSpace != -1) {
                    i++;
                }
                start = i;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Draws the current state, with the overlay first when shown. States driven by the 20 ms tick
     * paint only when needsRedraw is set and otherwise leave the previous frame; an exception is
     * printed and the frame skipped.
     */
    public void paintScreen(Graphics g) {
        try {
            if (overlayVisible) {
                paintLoadingScreen(g);
            }
            switch (state) {
            case 0:
                if (needsRedraw) {
                    forms[activeForm].paint(g, 0, 0);
                }
                break;
            case 1:
                paintProgressBar(g);
                break;
            case 2:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Second splash phase: image 1, else image 3, else the loading text wrapped and
                // centred.
                if (stateTime > 3000) {
                    if (splashImages[1] != null) {
                        g.drawImage(splashImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (splashImages[3] != null) {
                        g.drawImage(splashImages[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        String[] lines = Form2.wrapText(loadingText, textFonts[0], screenWidth);
                        int textY = (screenHeight >> 1) - ((lines.length * textFonts[0].getLineHeight()) >> 1);
                        for (int i = 0; i < lines.length; i++) {
                            textFonts[0].drawString(g, lines[i], screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                            textY += textFonts[0].getLineHeight();
                        }
                    }
                } else if (splashImages != null && splashImages[0] != null) {
                    g.drawImage(splashImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 3:
                g.setColor(5226992);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (introStep == 7) {
                    // Step 7 slides sprite 7 left across sprite 8: at 1650 ms on a 240 wide screen
                    // it is drawn at 120 - 120 = 0.
                    int x = (screenWidth >> 1) - (stateTime * screenWidth / 3300);
                    introSprites[8].draw(g, screenWidth >> 1, screenHeight >> 1);
                    introSprites[7].draw(g, x, screenHeight >> 1);
                } else if (introStep == 0) {
                    int y;
                    if (stateTime < 3300) {
                        // Step 0 rises from one screen below the centre to the centre over 3300
                        // ms: at 1650 ms with height 320, y = 160 + 160 = 320.
                        y = (screenHeight >> 1) + ((3300 - stateTime) * screenHeight / 3300);
                    } else {
                        y = screenHeight >> 1;
                    }
                    introSprites[0].draw(g, screenWidth >> 1, y);
                } else {
                    introSprites[introStep].draw(g, screenWidth >> 1, screenHeight >> 1);
                }
                break;
            case 5:
            case 23:
            case 1000: {
                // Bar fill counts sprites read plus finishing steps against their total; state 23
                // uses flags[1] out of 100. Example: 16 of 32 sprites read on a 176 wide screen
                // fills (176 - 51) * 16 / 44 = 45 px.
                int cur = loadedCount + loadStepCounter;
                int total = loadTotal + 12;
                if (state == 23) {
                    cur = flags[1];
                    total = 100;
                }
                g.setColor(5226992);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (loadingState == 3 && splashImages[3] != null) {
                    g.drawImage(splashImages[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else if (hintSprite != null) {
                    hintSprite.draw(g, screenWidth >> 1, screenHeight >> 1);
                }
                int barY = screenHeight - (screenHeight >> 3) - 4;
                g.setColor(16777215);
                g.drawRect(25, barY, screenWidth - 50, 4);
                g.setColor(16552004);
                g.fillRect(26, barY + 1, (screenWidth - 50 - 1) * cur / total, 3);
                // State 1000 may start reading now that the bar is visible.
                loadBarDrawn = true;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
                if (needsRedraw) {
                    g.setColor(5226992);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    endingSprite.draw(g, screenWidth >> 1, screenHeight >> 1);
                    int textX = screenWidth >> 1;
                    int textY = screenHeight >> 1;
                    int lineCount = creditLines.length;
                    int lineHeight = textFonts[0].getLineHeight() + 2;
                    // Lines are centred on the middle: the first starts half the line count of
                    // line heights above it.
                    int startY = textY - (lineHeight * (lineCount >> 1));
                    for (int i = 0; i < lineCount; i++) {
                        textFonts[0].drawString(g, creditLines[i], textX, startY, Graphics.BASELINE | Graphics.HCENTER);
                        startY += lineHeight;
                    }
                    if (state == 7) {
                        Level.drawDialog(g, forms[17], animTime);
                    } else if (state == 6) {
                        Level.drawDialog(g, forms[16], animTime);
                    } else if (state == 9) {
                        Level.drawDialog(g, forms[19], animTime);
                    }
                    needsRedraw = false;
                }
                break;
            case 13:
            case 22:
                if (needsRedraw) {
                    // During the fade-in the map is drawn into Level.scratchImage only when stale,
                    // then copied each frame with speed bars over it; progress t * t / 1024 maps 0
                    // to 512 ms onto 0 to 256, so 256 ms gives 64.
                    if (transitionProgress < 512) {
                        if (Level.scratchStale) {
                            paintWorld(Level.scratchImage.getGraphics());
                            paintStarCount(Level.scratchImage.getGraphics());
                            Level.scratchStale = false;
                        }
                        g.drawImage(Level.scratchImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        paintSpeedBars(g, transitionProgress * transitionProgress << 8 >> 18, 0);
                    } else {
                        paintWorld(g);
                        if (state == 13) {
                            paintDialog(g);
                        }
                        paintStarCount(g);
                    }
                    needsRedraw = false;
                }
                break;
            case 14:
                paintBackground(g);
                SmsSender.paint(g);
                break;
            case 15:
                paintBackground(g);
                scoreboard.paint(g);
                break;
            case 16:
                paintBackground(g);
                LinkMenu.paint(g);
                break;
            case 18:
                paintBackground(g);
                saveMenu.paint(g);
                break;
            case 20:
                paintTransition(g);
                break;
            case 21:
                g.setColor(8237251);
                g.fillRect(0, 0, screenWidth, screenHeight);
                Level.drawDialog(g, forms[21], animTime);
                break;
            case 24:
                paintProgressBar(g);
                break;
            case 1001:
                if (needsRedraw) {
                    GameState.paint(g);
                    needsRedraw = false;
                }
                break;
            case 1002:
                if (needsRedraw) {
                    LevelController.paint(g);
                    needsRedraw = false;
                }
                break;
            case 1004:
                if (needsRedraw) {
                    Level.drawUi(g);
                    needsRedraw = false;
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the world map at the camera: terrain from Level, then paths between nodes of open
     * regions, plain markers, and finally nodes and decorations in Level.drawOrder with the player
     * inserted by y so objects lower on screen cover it. Until tileSprites exist the screen is
     * only filled with a colour.
     */
    private static void paintWorld(Graphics g) {
        if (tileSprites == null) {
            g.setColor(5232383);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        int camX = cameraX >> 16;
        int camY = cameraY >> 16;
        Level.drawWorld(g, 0, 0, screenWidth, screenHeight, camX, camY);
        // Path sprite sizes; the visibility box at each path end is twice a sprite wide and tall.
        int vertPathW = tileSprites[9].getWidth();
        int vertPathBoxW = vertPathW << 1;
        int vertPathH = tileSprites[9].getHeight();
        int horzPathW = tileSprites[7].getWidth();
        int horzPathH = tileSprites[7].getHeight();
        int horzPathBoxH = horzPathH << 1;
        // paths between connected nodes
        for (int node = 1; node < Level.nodeCount; node++) {
            if (Level.territories[node] != null) {
                // Only territories in open regions draw paths; columns 7 and 8 link to the
                // neighbour on the right and the one below.
                if (Level.territories[node][5] < regionsOpen) {
                    int nodeX = Level.territories[node][0] - camX;
                    int nodeY = Level.territories[node][1] - camY;
                    for (int link = 7; link <= 8; link++) {
                        if (Level.territories[node][link] > 0 && Level.territories[Level.territories[node][link]] != null) {
                            boolean visible = false | Level.collidesWith(0, 0, screenWidth, screenHeight, nodeX - vertPathW, nodeY - horzPathH, vertPathBoxW, horzPathBoxH);
                            int pathWidth;
                            int pathHeight;
                            boolean pathVisible;
                            if (link == 8) {
                                pathWidth = 1;
                                // Path length on screen: the neighbour's world y minus this node's
                                // world y (nodeY + camY).
                                pathHeight = Level.territories[Level.territories[node][link]][1] - nodeY - camY;
                                pathVisible = visible | Level.collidesWith(0, 0, screenWidth, screenHeight, nodeX - vertPathW, nodeY + pathHeight - horzPathH, vertPathBoxW, horzPathBoxH);
                            } else {
                                pathWidth = Level.territories[Level.territories[node][link]][0] - nodeX - camX;
                                pathHeight = 1;
                                pathVisible = visible | Level.collidesWith(0, 0, screenWidth, screenHeight, nodeX + pathWidth - vertPathW, nodeY - horzPathH, vertPathBoxW, horzPathBoxH);
                            }
                            if (pathVisible) {
                                // Paths whose two ends have both been reached (state not 0) use
                                // sprites 7 and 9, others 8 and 10; the clip cuts the last repeat
                                // at the path end.
                                if (levelStates[node] != 0 && levelStates[Level.territories[node][link]] != 0) {
                                    if (link != 6 && link != 8) {
                                        g.setClip(nodeX, 0, pathWidth, screenHeight);
                                        for (int px = nodeX; px < nodeX + pathWidth; px += horzPathW) {
                                            tileSprites[7].draw(g, px, nodeY);
                                        }
                                    } else {
                                        g.setClip(0, nodeY, screenWidth, pathHeight);
                                        for (int py = nodeY; py < nodeY + pathHeight; py += vertPathH) {
                                            tileSprites[9].draw(g, nodeX, py);
                                        }
                                    }
                                } else if (link != 6 && link != 8) {
                                    g.setClip(nodeX, 0, pathWidth, screenHeight);
                                    for (int px = nodeX; px < nodeX + pathWidth; px += horzPathW) {
                                        tileSprites[8].draw(g, px, nodeY);
                                    }
                                } else {
                                    g.setClip(0, nodeY, screenWidth, pathHeight);
                                    for (int py = nodeY; py < nodeY + pathHeight; py += vertPathH) {
                                        tileSprites[10].draw(g, nodeX, py);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The loops walk drawOrder from 1 to nodeCount + 19; values of 256 and more stand for
        // decoration value - 256.
        int orderCount = Level.nodeCount;
        orderCount += 20;
        g.setClip(0, 0, screenWidth, screenHeight);
        // plain node markers
        for (int i = 1; i < orderCount; i++) {
            int idx = Level.drawOrder[i];
            // Type 0 nodes of open regions that have been reached get the plain marker.
            if (idx < 256 && Level.territories[idx] != null && Level.territories[idx][5] < regionsOpen && levelStates[idx] != 0) {
                int tx = Level.territories[idx][0] - camX;
                int ty = Level.territories[idx][1] - camY;
                if (Level.territories[idx][4] == 0 && Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[0])) {
                    tileSprites[0].draw(g, tx, ty);
                }
            }
        }
        int playerX = (playerPosX - cameraX >> 16) + 11;
        int playerY = (playerPosY - cameraY >> 16) + 1 + 4;
        int playerDrawn = 0;
        int lastY = 0;
        // depth-sorted objects; the player is drawn in between by y order
        for (int i = 1; i < orderCount; i++) {
            int idx = Level.drawOrder[i];
            if (idx >= 256) {
                // Each decoration is three entries: type (0 none, else overlay type - 1), x, y.
                int offset = (idx - 256) * 3;
                if (Level.decorations[offset + 0] != 0) {
                    int objX = Level.decorations[offset + 1] - camX;
                    int objY = Level.decorations[offset + 2] - camY;
                    // The player is drawn just before the first object whose y passes the
                    // player's, once the previous object was not below it.
                    if (playerDrawn == 0 && playerSprite != null && lastY <= playerY && objY > playerY) {
                        playerSprite.draw(g, playerX, playerY);
                        playerDrawn = 1;
                    }
                    lastY = objY;
                    if (Level.collidesWith(0, 0, screenWidth, screenHeight, objX, objY, overlaySprites[Level.decorations[offset + 0] - 1])) {
                        overlaySprites[Level.decorations[offset + 0] - 1].draw(g, objX, objY);
                    }
                }
            } else if (Level.territories[idx] != null && Level.territories[idx][5] < regionsOpen && Level.territories[idx][4] != 0) {
                int tx = Level.territories[idx][0] - camX;
                int ty = Level.territories[idx][1] - camY;
                // Marker by node state. State 0: tile 13 for type 3, else 3. State 1: tile 13 for
                // types 2 and 3, else 2. Completed (2 to 5): tile 15 on node 39, tiles 13 and 11
                // for type 2, else 4; nodes not of type 3 with 1 to 3 stars also get tile 6.
                switch (levelStates[idx]) {
                case 0:
                    if (Level.territories[idx][4] == 3) {
                        if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[13])) {
                            tileSprites[13].draw(g, tx, ty);
                        }
                        break;
                    }
                    if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[3])) {
                        tileSprites[3].draw(g, tx, ty);
                    }
                    break;
                case 1:
                    if (Level.territories[idx][4] == 2) {
                        if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[13])) {
                            tileSprites[13].draw(g, tx, ty);
                        }
                        break;
                    }
                    if (Level.territories[idx][4] == 3) {
                        if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[13])) {
                            tileSprites[13].draw(g, tx, ty);
                        }
                        break;
                    }
                    if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[2])) {
                        tileSprites[2].draw(g, tx, ty);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    if (idx == 39) {
                        if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[15])) {
                            tileSprites[15].draw(g, tx, ty);
                        }
                        break;
                    }
                    if (Level.territories[idx][4] == 2) {
                        if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[13])) {
                            tileSprites[13].draw(g, tx, ty);
                        }
                        if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[11])) {
                            tileSprites[11].draw(g, tx, ty);
                        }
                    } else if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[4])) {
                        tileSprites[4].draw(g, tx, ty);
                    }
                    if (Level.territories[idx][4] != 3 && levelStates[idx] >= 2 && levelStates[idx] <= 4) {
                        // Frame equals the star count: state 2 shows frame 1, state 4 frame 3.
                        tileSprites[6].setFrame(levelStates[idx] - 2 + 1);
                        if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[6])) {
                            tileSprites[6].draw(g, tx, ty);
                        }
                    }
                    break;
                default:
                    break;
                }
                // Type 3 nodes get a second marker: 12 once completed, 14 before.
                if (Level.territories[idx][4] == 3) {
                    if (levelStates[idx] != 1 && levelStates[idx] != 0) {
                        if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[12])) {
                            tileSprites[12].draw(g, tx, ty);
                        }
                    } else if (Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[14])) {
                        tileSprites[14].draw(g, tx, ty);
                    }
                }
                // Type 2 nodes other than 39 get tile 11 on top whatever their state.
                if (idx != 39 && Level.territories[idx][4] == 2 && Level.collidesWith(0, 0, screenWidth, screenHeight, tx, ty, tileSprites[11])) {
                    tileSprites[11].draw(g, tx, ty);
                }
                if (playerDrawn == 0 && playerSprite != null && lastY <= playerY && ty > playerY) {
                    playerSprite.draw(g, playerX, playerY);
                    playerDrawn = 1;
                }
                lastY = ty;
            }
        }
        // If nothing lies below the player it is drawn last, on top of everything.
        if (playerDrawn == 0 && playerSprite != null) {
            playerSprite.draw(g, playerX, playerY);
        }
    }

    private static void paintBackground(Graphics g) {
        Form2.fillGradient(g, 0, 0, screenWidth, screenHeight, 16746538, 16774535, 10);
    }

    /**
     * Startup bar: a 42 by 6 outline centred near the bottom, filled 39 * flags[1] / 100 px, so
     * flags[1] 50 fills 19 px.
     */
    private static final void paintProgressBar(Graphics g) {
        int barX = (screenWidth >> 1) - 21;
        int barY = screenHeight - 12;
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (flags[1] <= 100) {
            g.setColor(0);
            g.drawRect(barX, barY, 42, 6);
            g.fillRect(barX + 2, barY + 2, 39 * flags[1] / 100, 3);
        }
    }

    /**
     * Binds command ids (first argument) on the platform; these ids come back as k0 with k1 == 3
     * in handleKey, for example 9 opens form 4 and 205 enters a map node.
     */
    private static final void bindSoftKeys() {
        Platform.bindKey(1, 48, null, 0);
        Platform.bindKey(0, 50, null, 0);
        Platform.bindKey(2, 51, null, 0);
        Platform.bindKey(5, 52, null, 2);
        Platform.bindKey(6, 53, null, 3);
        Platform.bindKey(14, 18, null, 0);
        Platform.bindKey(7, 54, null, 2);
        Platform.bindKey(9, 55, Platform.loadImage(65539), 2);
        Platform.bindKey(13, 56, null, 2);
        Platform.bindKey(200, 20, null, 2);
        Platform.bindKey(201, 3, null, 0);
        Platform.bindKey(202, 46, null, 0);
        Platform.bindKey(203, 114, null, 2);
        Platform.bindKey(204, 19, null, 0);
        Platform.bindKey(205, 21, null, 0);
        Platform.bindKey(3, 58, null, 1);
        Platform.bindKey(8, 59, null, 4);
        Platform.bindKey(11, 60, null, 2);
        Platform.bindKey(12, 61, null, 0);
    }

    private static final void loadSplashImages() {
        splashImages[0] = Platform.loadImage(65536);
        splashImages[1] = Platform.loadImage(65537);
        splashImages[3] = Platform.loadImage(65538);
    }

    private static final void preloadSounds() {
        Platform.preload(65548);
        Platform.preload(65550);
        Platform.preload(65551);
        Platform.preload(65552);
    }

    /**
     * Builds the main menu (form 2), the exit confirmation (3), the pause form (4), settings (5)
     * and form 22; with rebuild it also builds the other menus. Row command ids match
     * handleFormAction: 102 start, 112 state 1004, 10 the help list, 5 settings, 103 to 105
     * platform screens, 22 and 3 forms.
     */
    private static final void buildMainMenu(boolean rebuild) {
        if (forms == null) {
            forms = new Form2[26];
        }
        if (scoreboard == null) {
            scoreboard = Platform.createScoreboard();
        }
        forms[2] = new Form2();
        forms[2].setLayout(0, 10, 0);
        if (splashImages[3] != null) {
            forms[2].setTitle(null, splashImages[3], 1);
        } else {
            forms[2].setTitle(Platform.getText(4), splashImages[3], 1);
        }
        forms[2].setSoftKey(0, 0);
        // The first row exists only when the save screen has a title.
        String line = saveMenu.getTitle();
        if (line != null) {
            forms[2].addSpriteItem(0, 0, line, menuIcons[2], 111);
        }
        line = null;
        forms[2].addSpriteItem(1, 0, Platform.getText(5), menuIcons[10], 102);
        forms[2].addSpriteItem(2, 0, Platform.getText(15), menuIcons[17], 112);
        forms[2].addSpriteItem(3, 0, Platform.getText(7), menuIcons[3], 10);
        forms[2].addSpriteItem(5, 0, Platform.getText(8), menuIcons[13], 5);
        forms[2].addSpriteItem(4, 0, scoreboard.getSummary(), menuIcons[7], 103);
        // Rows 6 and 7 appear only when Platform properties 5 and 6 are set.
        if (Platform.getProperty(5) != null) {
            forms[2].addSpriteItem(6, 0, Platform.getText(33), menuIcons[2], 104);
        }
        if (Platform.getProperty(6) != null) {
            forms[2].addSpriteItem(7, 0, Platform.getText(34), menuIcons[16], 105);
        }
        forms[2].addSpriteItem(8, 0, Platform.getText(14), menuIcons[0], 22);
        forms[2].addSpriteItem(9, 0, Platform.getText(53), menuIcons[20], 3);
        forms[2].setSize(Platform.getWidth(), Platform.getHeight());
        forms[2].setSelected(0);
        forms[3] = new Form2();
        forms[3].setLayout(1, 1, 3);
        forms[3].setSoftKey(2, 0);
        forms[3].setSoftKey(7, 1);
        forms[3].addImageItem(0, 1, Platform.getText(13), null, -1);
        forms[3].setTitle(Platform.getText(53), null, 1);
        forms[3].setSize(Platform.getWidth(), Platform.getHeight());
        // Form 4 is only created here when missing; rebuildPauseMenu does nothing while it is null
        // and replaces it afterwards.
        if (forms[4] == null) {
            forms[4] = new Form2();
        }
        rebuildPauseMenu();
        forms[5] = new Form2();
        parentForms[5] = 2;
        forms[5].setLayout(0, 8, 0);
        forms[5].setSoftKey(0, 0);
        forms[5].setSoftKey(5, 1);
        forms[5].setTitle(Platform.getText(8), null, 1);
        buildSettingsForm(forms[5]);
        if (Platform.getLanguages().length > 1) {
            forms[5].addSpriteItem(7, 0, Platform.getText(11), menuIcons[4], 6);
        }
        forms[5].setSize(Platform.getWidth(), Platform.getHeight());
        forms[22] = new Form2();
        forms[22].setLayout(1, 3, 0);
        forms[22].setTitle(Platform.getText(14), null, 1);
        if (saveMenu.getTitle() == null) {
            forms[22].addImageItem(0, 1, Platform.getText(23), null, -1);
        } else {
            forms[22].addImageItem(0, 1, Platform.getText(24), null, -1);
        }
        bannerImage = Sprite.loadImage(196610, 0, 1);
        forms[22].addImageItem(1, 1, null, new Image[] {
            bannerImage
        }, -1);
        forms[22].addImageItem(2, 1, Platform.getText(25), null, -1);
        forms[22].setSoftKey(5, 1);
        parentForms[22] = 2;
        forms[22].setSize(Platform.getWidth(), Platform.getHeight());
        if (rebuild) {
            buildMenus();
        }
    }

    /**
     * Builds the language list (6) and form 7 when several languages exist, the label forms 16 to
     * 19, the help list 10 with pages 11 to 15, the reset confirmation 20, forms 21 and 9, and the
     * quit confirmations 24 and 25, recording each back target in parentForms.
     */
    private static final void buildMenus() {
        if (Platform.getLanguages().length > 1) {
            String[][] langs = Platform.getLanguages();
            forms[6] = new Form2();
            parentForms[6] = 5;
            forms[6].setLayout(0, langs.length, 0);
            forms[6].setSoftKey(0, 0);
            forms[6].setSoftKey(5, 1);
            forms[6].setTitle(Platform.getText(11), null, 1);
            for (int i = 0; i < langs.length; i++) {
                forms[6].addImageItem(i, 0, langs[i][0], null, 101);
            }
            forms[6].setSize(Platform.getWidth(), Platform.getHeight());
            forms[7] = new Form2();
            forms[7].setLayout(1, langs.length, 0);
            forms[7].setSoftKey(1, 0);
            forms[7].addImageItem(0, 1, Platform.getText(12), null, -1);
            forms[7].setSize(Platform.getWidth(), Platform.getHeight());
        }
        buildSubMenus();
        forms[10] = new Form2();
        forms[10].setLayout(0, 5, 0);
        forms[10].setTitle(Platform.getText(7), null, 1);
        forms[10].addImageItem(0, 0, Platform.getText(90), null, 11);
        forms[10].addImageItem(1, 0, Platform.getText(93), null, 12);
        forms[10].addImageItem(2, 0, Platform.getText(91), null, 13);
        forms[10].addImageItem(3, 0, Platform.getText(92), null, 14);
        forms[10].addImageItem(4, 0, Platform.getText(94), null, 15);
        forms[10].setSoftKey(0, 0);
        forms[10].setSoftKey(5, 1);
        parentForms[10] = 2;
        forms[10].setSize(Platform.getWidth(), Platform.getHeight());
        forms[10].setSelected(0);
        forms[11] = new Form2();
        forms[11].setLayout(1, 1, 0);
        forms[11].setTitle(Platform.getText(90), null, 1);
        forms[11].addImageItem(0, 1, Platform.getText(84) + "\\n\\n" + Platform.getText(85), null, 0);
        parentForms[11] = 10;
        forms[11].setSoftKey(5, 1);
        forms[11].setSize(Platform.getWidth(), Platform.getHeight());
        forms[12] = new Form2();
        forms[12].setLayout(1, 1, 0);
        forms[12].setTitle(Platform.getText(93), null, 1);
        forms[12].addImageItem(0, 1, Platform.getText(87), null, 0);
        parentForms[12] = 10;
        forms[12].setSoftKey(5, 1);
        forms[12].setSize(Platform.getWidth(), Platform.getHeight());
        forms[13] = new Form2();
        forms[13].setLayout(1, 1, 0);
        forms[13].setTitle(Platform.getText(91), null, 1);
        forms[13].addImageItem(0, 1, Platform.getText(88), null, 0);
        parentForms[13] = 10;
        forms[13].setSoftKey(5, 1);
        forms[13].setSize(Platform.getWidth(), Platform.getHeight());
        forms[14] = new Form2();
        forms[14].setLayout(1, 1, 0);
        forms[14].setTitle(Platform.getText(92), null, 1);
        forms[14].addImageItem(0, 1, Platform.getText(89), null, 0);
        parentForms[14] = 10;
        forms[14].setSoftKey(5, 1);
        forms[14].setSize(Platform.getWidth(), Platform.getHeight());
        forms[15] = new Form2();
        forms[15].setLayout(1, 1, 0);
        forms[15].setTitle(Platform.getText(94), null, 1);
        forms[15].addImageItem(0, 1, Platform.getText(86), null, 0);
        parentForms[15] = 10;
        forms[15].setSoftKey(5, 1);
        forms[15].setSize(Platform.getWidth(), Platform.getHeight());
        forms[20] = new Form2();
        forms[20].setLayout(1, 1, 3);
        forms[20].setTitle(Platform.getText(16), null, 1);
        forms[20].addImageItem(0, 1, Platform.getText(17), null, 0);
        parentForms[20] = 5;
        forms[20].setSoftKey(2, 0);
        forms[20].setSoftKey(7, 1);
        forms[20].setSize(Platform.getWidth(), Platform.getHeight());
        forms[21] = createLabelForm(null, Platform.getText(95));
        forms[21].setSoftKey(2, 0);
        forms[21].setSoftKey(7, 1);
        forms[9] = new Form2();
        forms[9].setLayout(1, 3, 3);
        forms[9].addImageItem(0, 1, Platform.getText(143), null, -1);
        forms[9].setSoftKey(5, 1);
        parentForms[9] = 2;
        forms[9].setSize(Platform.getWidth(), Platform.getHeight());
        forms[24] = new Form2();
        forms[24].setLayout(1, 1, 3);
        forms[24].setTitle(Platform.getText(10), null, 1);
        forms[24].addImageItem(0, 1, Platform.getText(139), null, 0);
        parentForms[24] = 4;
        forms[24].setSoftKey(2, 0);
        forms[24].setSoftKey(7, 1);
        forms[24].setSize(Platform.getWidth(), Platform.getHeight());
        forms[25] = new Form2();
        forms[25].setLayout(1, 1, 3);
        forms[25].setTitle(Platform.getText(10), null, 1);
        forms[25].addImageItem(0, 1, Platform.getText(140), null, 0);
        parentForms[25] = 4;
        forms[25].setSoftKey(2, 0);
        forms[25].setSoftKey(7, 1);
        forms[25].setSize(Platform.getWidth(), Platform.getHeight());
        formsBuilt = true;
        refreshSoundToggles();
        Platform.clearSoftKeys();
    }

    /**
     * Label forms for states 6 to 9: form 18 has no text, the others have soft keys 2 (confirm)
     * and 7 (leave).
     */
    private static void buildSubMenus() {
        forms[18] = createLabelForm(null, "");
        forms[17] = createLabelForm(null, Platform.getText(82));
        forms[17].setSoftKey(2, 0);
        forms[17].setSoftKey(7, 1);
        forms[19] = createLabelForm(null, Platform.getText(141));
        forms[19].setSoftKey(2, 0);
        forms[19].setSoftKey(7, 1);
        forms[16] = createLabelForm(null, Platform.getText(17));
        forms[16].setSoftKey(2, 0);
        forms[16].setSoftKey(7, 1);
    }

    /**
     * Adds the volume slider (item 3, 0 to 5) and the effects option (item 5) with the current
     * values. The pause form also gets a return-to-level item (113) when the last state was 1001
     * or 1002; any other form gets the reset item (20).
     */
    private static final void buildSettingsForm(MenuWidget menu) {
        if (menu == null) {
            return;
        }
        Form2 form = (Form2) menu;
        String[] options = new String[] {
                Platform.getText(40), Platform.getText(39)
        };
        form.addSliderItem(3, Platform.getText(42), menuIcons[8], 0, 5, 106);
        form.setItemValue(3, Platform.getVolume());
        form.addOptionItem(5, Platform.getText(44), menuIcons[18], options, null, 110);
        if (Platform.isSfxOn()) {
            form.setItemValue(5, 1);
        } else {
            form.setItemValue(5, 0);
        }
        if (forms[4] == form && (previousState == 1001 || previousState == 1002)) {
            forms[4].addSpriteItem(6, 0, Platform.getText(9), menuIcons[12], 113);
        }
        if (forms[4] != form) {
            form.addSpriteItem(6, 0, Platform.getText(16), menuIcons[11], 20);
        }
    }

    /**
     * Rebuilds form 4 from scratch on every state change once it exists. A previousState of 0 is
     * replaced by returnState, so the resume item (108) survives a trip through a quit
     * confirmation.
     */
    public static final void rebuildPauseMenu() {
        if (forms == null) {
            return;
        }
        if (forms[4] == null) {
            return;
        }
        if (previousState == 0) {
            previousState = returnState;
        }
        forms[4] = new Form2();
        parentForms[4] = 2;
        forms[4].setLayout(0, 8, 0);
        forms[4].setSoftKey(0, 0);
        forms[4].setSoftKey(13, 1);
        forms[4].setTitle(Platform.getText(55), null, 1);
        if (previousState != 0) {
            forms[4].addSpriteItem(0, 0, Platform.getText(6), menuIcons[1], 108);
        }
        buildSettingsForm(forms[4]);
        forms[4].setSize(Platform.getWidth(), Platform.getHeight());
        refreshSoundToggles();
    }

    /**
     * Creates the form array and the first-run forms: the language list (0, only with several
     * languages) and form 1 showing splash image 2 with two rows.
     */
    private static final void loadSplashAndMenus() {
        splashImages = new Image[4];
        splashImages[2] = Sprite.loadImage(131235, 0, 1);
        forms = new Form2[26];
        parentForms = new int[26];
        if (Platform.getLanguages().length > 1) {
            String[][] langs = Platform.getLanguages();
            forms[0] = new Form2();
            forms[0].setLayout(0, langs.length, 3);
            forms[0].setSoftKey(0, 0);
            for (int i = 0; i < langs.length; i++) {
                forms[0].addImageItem(i, 0, langs[i][0], null, 100);
            }
            forms[0].setPadding(10);
            forms[0].setFonts(textFonts[0], textFonts[1], textFonts[1]);
            forms[0].setSize(Platform.getWidth(), Platform.getHeight());
        }
        forms[1] = new Form2();
        forms[1].setLayout(1, 2, 3);
        forms[1].setSoftKey(2, 0);
        forms[1].setSoftKey(7, 1);
        forms[1].addImageItem(0, 1, null, new Image[] {
            splashImages[2]
        }, -1);
        forms[1].addImageItem(1, 1, Platform.getText(45), null, -1);
        forms[1].setPadding(1);
        forms[1].setFonts(textFonts[0], textFonts[1], textFonts[1]);
        forms[1].setSize(Platform.getWidth(), Platform.getHeight());
    }

    /**
     * Drops every held sprite (state 2) and marks it 0; entries marked 1 but not yet read are
     * kept. The map sprites are nulled so updateLoading rebuilds them from fresh data.
     */
    private static final void releaseSprites() {
        for (int i = 0; i < 142; i++) {
            if (spriteLoaded[i] != 0 && spriteLoaded[i] != 1) {
                spriteLoaded[i] = 0;
                spriteData[i] = null;
            }
        }
        tileSprites = null;
        playerSprite = null;
        Level.flagIcon = null;
    }

    /**
     * Starts loading targetState: mutes sound, drops held sprites, marks the sprites the state
     * needs, counts them in loadTotal and goes to state 1000, or straight to the target when
     * nothing is needed. Example: the map list marks 32 distinct sprites (78 and 33 appear twice),
     * so loadTotal is 32 and the bar totals 44.
     */
    public static void startLevel(int targetState) {
        Sound.setEnabled(false);
        releaseSprites();
        // Anything not held is unmarked; after releaseSprites that is every entry, so each load
        // reads its whole list again.
        for (int i = 0; i < 142; i++) {
            if (spriteLoaded[i] != 2) {
                spriteLoaded[i] = 0;
            }
        }
        switch (targetState) {
        case 3:
            spriteLoaded[116] = 1;
            spriteLoaded[117] = 1;
            spriteLoaded[118] = 1;
            spriteLoaded[119] = 1;
            spriteLoaded[120] = 1;
            spriteLoaded[121] = 1;
            spriteLoaded[122] = 1;
            spriteLoaded[123] = 1;
            spriteLoaded[124] = 1;
            break;
        case 8:
            spriteLoaded[140] = 1;
            break;
        case 13:
        case 20:
        case 22:
            transitionProgress = 0;
            Level.scratchStale = true;
            spriteLoaded[72] = 1;
            spriteLoaded[73] = 1;
            spriteLoaded[50] = 1;
            spriteLoaded[78] = 1;
            spriteLoaded[33] = 1;
            spriteLoaded[141] = 1;
            spriteLoaded[27] = 1;
            spriteLoaded[78] = 1;
            spriteLoaded[33] = 1;
            spriteLoaded[81] = 1;
            spriteLoaded[82] = 1;
            spriteLoaded[84] = 1;
            spriteLoaded[85] = 1;
            spriteLoaded[89] = 1;
            spriteLoaded[83] = 1;
            spriteLoaded[86] = 1;
            spriteLoaded[90] = 1;
            spriteLoaded[12] = 1;
            spriteLoaded[87] = 1;
            spriteLoaded[88] = 1;
            spriteLoaded[129] = 1;
            spriteLoaded[130] = 1;
            spriteLoaded[131] = 1;
            spriteLoaded[132] = 1;
            spriteLoaded[91] = 1;
            spriteLoaded[92] = 1;
            spriteLoaded[93] = 1;
            spriteLoaded[94] = 1;
            spriteLoaded[53] = 1;
            spriteLoaded[52] = 1;
            spriteLoaded[51] = 1;
            spriteLoaded[55] = 1;
            spriteLoaded[54] = 1;
            spriteLoaded[95] = 1;
            break;
        case 1001:
            spriteLoaded[19] = 1;
            spriteLoaded[78] = 1;
            spriteLoaded[33] = 1;
            spriteLoaded[23] = 1;
            spriteLoaded[22] = 1;
            spriteLoaded[81] = 1;
            spriteLoaded[82] = 1;
            spriteLoaded[73] = 1;
            spriteLoaded[56] = 1;
            spriteLoaded[57] = 1;
            spriteLoaded[61] = 1;
            spriteLoaded[45] = 1;
            spriteLoaded[69] = 1;
            spriteLoaded[75] = 1;
            spriteLoaded[76] = 1;
            spriteLoaded[59] = 1;
            spriteLoaded[61] = 1;
            spriteLoaded[62] = 1;
            spriteLoaded[58] = 1;
            spriteLoaded[50] = 1;
            spriteLoaded[79] = 1;
            spriteLoaded[80] = 1;
            spriteLoaded[70] = 1;
            spriteLoaded[71] = 1;
            spriteLoaded[72] = 1;
            spriteLoaded[113] = 1;
            spriteLoaded[115] = 1;
            spriteLoaded[114] = 1;
            spriteLoaded[37] = 1;
            spriteLoaded[68] = 1;
            spriteLoaded[63] = 1;
            spriteLoaded[67] = 1;
            spriteLoaded[48] = 1;
            spriteLoaded[31] = 1;
            spriteLoaded[20] = 1;
            spriteLoaded[34] = 1;
            spriteLoaded[30] = 1;
            spriteLoaded[29] = 1;
            spriteLoaded[28] = 1;
            spriteLoaded[24] = 1;
            spriteLoaded[74] = 1;
            spriteLoaded[141] = 1;
            spriteLoaded[32] = 1;
            spriteLoaded[53] = 1;
            spriteLoaded[52] = 1;
            spriteLoaded[51] = 1;
            spriteLoaded[55] = 1;
            spriteLoaded[54] = 1;
            break;
        case 1002:
            spriteLoaded[4] = 1;
            spriteLoaded[3] = 1;
            spriteLoaded[7] = 1;
            spriteLoaded[6] = 1;
            spriteLoaded[10] = 1;
            spriteLoaded[9] = 1;
            spriteLoaded[38] = 1;
            spriteLoaded[139] = 1;
            spriteLoaded[39] = 1;
            spriteLoaded[40] = 1;
            spriteLoaded[41] = 1;
            spriteLoaded[42] = 1;
            spriteLoaded[43] = 1;
            spriteLoaded[44] = 1;
            spriteLoaded[2] = 1;
            spriteLoaded[45] = 1;
            spriteLoaded[77] = 1;
            spriteLoaded[46] = 1;
            spriteLoaded[47] = 1;
            spriteLoaded[35] = 1;
            spriteLoaded[36] = 1;
            spriteLoaded[49] = 1;
            spriteLoaded[67] = 1;
            spriteLoaded[60] = 1;
            spriteLoaded[78] = 1;
            spriteLoaded[141] = 1;
            spriteLoaded[26] = 1;
            spriteLoaded[19] = 1;
            spriteLoaded[32] = 1;
            spriteLoaded[79] = 1;
            spriteLoaded[80] = 1;
            spriteLoaded[65] = 1;
            spriteLoaded[34] = 1;
            spriteLoaded[64] = 1;
            spriteLoaded[66] = 1;
            spriteLoaded[13] = 1;
            spriteLoaded[14] = 1;
            spriteLoaded[15] = 1;
            spriteLoaded[16] = 1;
            spriteLoaded[17] = 1;
            spriteLoaded[48] = 1;
            spriteLoaded[63] = 1;
            spriteLoaded[22] = 1;
            spriteLoaded[30] = 1;
            spriteLoaded[29] = 1;
            spriteLoaded[28] = 1;
            spriteLoaded[68] = 1;
            spriteLoaded[25] = 1;
            spriteLoaded[21] = 1;
            spriteLoaded[18] = 1;
            spriteLoaded[5] = 1;
            spriteLoaded[8] = 1;
            spriteLoaded[11] = 1;
            break;
        case 1004:
            spriteLoaded[95] = 1;
            spriteLoaded[109] = 1;
            spriteLoaded[111] = 1;
            spriteLoaded[110] = 1;
            spriteLoaded[112] = 1;
            spriteLoaded[133] = 1;
            spriteLoaded[134] = 1;
            spriteLoaded[136] = 1;
            spriteLoaded[135] = 1;
            spriteLoaded[138] = 1;
            spriteLoaded[137] = 1;
            spriteLoaded[101] = 1;
            spriteLoaded[102] = 1;
            spriteLoaded[103] = 1;
            spriteLoaded[104] = 1;
            spriteLoaded[105] = 1;
            spriteLoaded[106] = 1;
            spriteLoaded[107] = 1;
            spriteLoaded[108] = 1;
            spriteLoaded[97] = 1;
            spriteLoaded[98] = 1;
            spriteLoaded[99] = 1;
            spriteLoaded[100] = 1;
            spriteLoaded[96] = 1;
            spriteLoaded[78] = 1;
            spriteLoaded[33] = 1;
            spriteLoaded[27] = 1;
            break;
        default:
            break;
        }
        loadTotal = 0;
        for (int i = 0; i < 142; i++) {
            if (spriteLoaded[i] == 1) {
                loadTotal++;
            }
        }
        loadStepCounter = 0;
        loadedCount = 0;
        loadIndex = 0;
        loadBarDrawn = false;
        loadingState = targetState;
        if (loadTotal == 0) {
            requestState(loadingState);
        } else {
            requestState(1000);
        }
    }

    /**
     * Level number for the gameplay state being loaded: column 2 of currentNode for 1001, column 3
     * for 1002, taken from node 1 when currentNode is 0; -1 for any other state.
     */
    public static int getLevelIndex() {
        switch (loadingState) {
        case 1001:
            if (currentNode > 0) {
                return Level.territories[currentNode][2];
            }
            return Level.territories[1][2];
        case 1002:
            if (currentNode > 0) {
                return Level.territories[currentNode][3];
            }
            return Level.territories[1][3];
        default:
            return -1;
        }
    }

    /**
     * Builds a one-text form 5 px from the sides, a quarter of the screen down and half the screen
     * tall, with soft key 1 and the first two bitmap fonts.
     */
    public static Form2 createLabelForm(String title, String text) {
        Form2 form = new Form2();
        form.setLayout(1, 2, 0);
        if (title != null) {
            form.setTitle(title, null, 1);
        }
        form.addImageItem(1, 1, text, null, -1);
        form.setPadding(2);
        form.setSoftKey(1, 0);
        form.setFonts(textFonts[0], textFonts[1], textFonts[1]);
        setFormBounds(form, 5, screenHeight >> 2, screenWidth - 10, screenHeight >> 1);
        return form;
    }

    /**
     * Creates the bottom dialog bar: one title line, height = line height + 12, placed by
     * dialogTop, starting hidden.
     */
    public static void initDialog() {
        dialogForm = new Form2();
        dialogForm.setLayout(1, 0, 0);
        dialogForm.setTitle("", null, 1);
        dialogForm.setPadding(8);
        dialogForm.setBounds(0, dialogTop(), screenWidth, screenHeight);
        dialogForm.setFonts(textFonts[1], null, null);
        dialogHeight = textFonts[1].getLineHeight() + 10 + 2;
        dialogForm.setAlign(0);
        dialogState = 0;
        dialogTimer = 0;
    }

    /**
     * Replaces the dialog text and places the bar again, since dialogTop follows the footer
     * height.
     */
    public static void setDialogText(String text) {
        dialogForm.setTitle(text, null, 1);
        dialogForm.setBounds(0, dialogTop(), screenWidth, screenHeight);
        dialogForm.setAlign(0);
    }

    /**
     * Starts the slide-in from the beginning, whatever the current phase.
     */
    public static final void openDialog() {
        dialogTimer = 0;
        dialogState = 1;
    }

    /**
     * Starts the slide-out only while the bar is coming in or shown; it runs back from the current
     * timer.
     */
    public static final void closeDialog() {
        if (dialogState == 1 || dialogState == 2) {
            dialogState = 3;
        }
    }

    /**
     * Slide phases pass alpha = timer / 4, reaching 255 at 1020 ms; phase 2 passes 255, the fully
     * shown value.
     */
    public static final void paintDialog(Graphics g) {
        if (dialogState == 0) {
            return;
        }
        drawFormOverlay(g, dialogForm, dialogState != 2 ? dialogTimer >> 2 : 255);
    }

    public static final int dialogTop() {
        return screenHeight - Platform.getFooterHeight() - dialogHeight;
    }

    /**
     * Phase 1 counts to 1020 ms and then shows the bar; phase 2 runs a 256 ms pulse whenever the
     * timer is made non-zero; phase 3 counts down and hides the bar at 0. Closing from phase 2,
     * whose timer rests at 0, hides the bar on the next update.
     */
    public static final void updateDialog(int dt) {
        switch (dialogState) {
        case 0:
            return;
        case 1:
            dialogTimer += dt;
            if (dialogTimer > 1020) {
                dialogTimer = 0;
                dialogState = 2;
            }
            break;
        case 2:
            if (dialogTimer != 0) {
                dialogTimer += dt;
                if (dialogTimer > 256) {
                    dialogTimer = 0;
                }
            }
            break;
        case 3:
            dialogTimer -= dt;
            if (dialogTimer < 0) {
                dialogTimer = 0;
                dialogState = 0;
            }
            break;
        default:
            break;
        }
        dialogForm.update(dt);
    }

    /**
     * Draws the dialog frame: a white body with border tiles along the top and bottom, slid in
     * from the right (phase 1) or out to the left (phase 3) by screenWidth * (256 - alpha) / 256;
     * the form text is drawn only at alpha 255. Example: alpha 128 on a 240 wide screen shifts
     * phase 1 by 120 px.
     */
    public static final void drawFormOverlay(Graphics g, Form2 form, int alpha) {
        if (alpha == 0)
            return;
        int width = form.getWidth();
        int headerHeight = dialogHeight;
        int startX = form.getX();
        int startY = form.getY() - 5;
        Level.borderTiles.setAnimation(0, 0, false);
        Level.borderTiles.setFrame(0);
        // Width of one border tile, read from the sprite's rectangle data.
        short tileStep = Level.borderTiles.getData()[Level.borderTiles.rectOffset() + 4];
        g.setClip(0, 0, screenWidth, screenHeight);
        int slideOffsetX = 0;
        if (alpha != 255) {
            switch (dialogState) {
            case 1:
                slideOffsetX = screenWidth - (screenWidth * alpha >> 8);
                break;
            case 3:
                slideOffsetX = -screenWidth + (screenWidth * alpha >> 8);
                break;
            default:
                break;
            }
        }
        // Pulse: the height shrinks from full to half at 128 ms and back, and alpha 254 keeps the
        // text hidden meanwhile. Example: height 30 at timer 64 gives 15 + 64 * 30 / 256 = 22.
        if (dialogState == 2 && dialogTimer != 0) {
            headerHeight = (headerHeight >> 1) + (Math.abs(dialogTimer - 128) * headerHeight >> 8);
            alpha = 254;
        }
        g.setColor(16777215);
        g.fillRect(slideOffsetX + startX, startY + 1, width, headerHeight - 1);
        int endX = startX + width;
        for (int sx = startX; sx < endX; sx += tileStep) {
            // The last tile is pulled back so it ends flush with the right edge instead of running
            // past it.
            if (sx + tileStep > endX) {
                sx = endX - tileStep;
            }
            Level.borderTiles.setFrame(0);
            Level.borderTiles.draw(g, slideOffsetX + sx, startY);
            Level.borderTiles.setFrame(4);
            Level.borderTiles.draw(g, slideOffsetX + sx, startY + headerHeight);
        }
        if (alpha == 255) {
            g.setClip(0, 0, screenWidth, screenHeight);
            form.paint(g);
        }
    }

    /**
     * Unlock screen timing: mode 0 waits 500 ms and shows the menu; 2 shows the reward form for 1
     * s, then 3; 4 shows it for 1 s, then the menu; 5 waits 500 ms and returns to the map.
     */
    public static final void updateTransition(int dt) {
        updateDialog(dt);
        switch (transitionMode) {
        case 0:
            transitionTimer += dt;
            if (transitionTimer > 500) {
                switchTransition(1);
            }
            break;
        case 1:
            transitionTimer += dt;
            currentMenu.update(dt);
            break;
        case 2:
            transitionTimer += dt;
            if (transitionTimer > 1000) {
                switchTransition(3);
            }
            rewardForm.update(dt);
            break;
        case 3:
            transitionTimer += dt;
            rewardForm.update(dt);
            break;
        case 4:
            transitionTimer += dt;
            if (transitionTimer > 1000) {
                switchTransition(1);
            }
            rewardForm.update(dt);
            break;
        case 5:
            transitionTimer += dt;
            if (transitionTimer > 500) {
                requestState(13);
            }
            break;
        default:
            currentMenu.update(dt);
            break;
        }
    }

    /**
     * Copies the cached map, redrawn only when stale, and draws the unlock or reward form over it,
     * then the dialog bar.
     */
    private static final void paintTransition(Graphics g) {
        if (Level.scratchStale) {
            paintWorld(Level.scratchImage.getGraphics());
            Level.scratchStale = false;
        }
        g.drawImage(Level.scratchImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (transitionMode) {
        case 2:
            Level.drawDialog(g, rewardForm, 1001);
            break;
        case 3:
            Level.drawDialog(g, rewardForm, transitionTimer);
            break;
        case 4:
            Level.drawDialog(g, rewardForm, 10001 - transitionTimer);
            break;
        default:
            Level.drawDialog(g, currentMenu, 1001);
            break;
        }
        paintDialog(g);
    }

    /**
     * Opens the dialog with the highlighted unlock's text, focuses the form of the new mode and
     * restarts the mode timer.
     */
    private static final void switchTransition(int mode) {
        openDialog();
        setDialogText(Platform.getText(getUnlockTextId(currentMenu.getSelected())));
        if (mode == 3) {
            rewardForm.activate();
        } else if (mode == 1) {
            currentMenu.activate();
        }
        transitionTimer = 0;
        transitionMode = (byte) mode;
    }

    /**
     * Sets bit index (0 to 8) in unlockBits, so 3 sets 8, and raises difficulty by one; an index
     * outside 0 to 8 sets no bit but still raises difficulty.
     */
    public static final void unlockBit(int index) {
        switch (index) {
        case 0:
            unlockBits = LevelController.or(unlockBits, 1);
            break;
        case 1:
            unlockBits = LevelController.or(unlockBits, 2);
            break;
        case 2:
            unlockBits = LevelController.or(unlockBits, 4);
            break;
        case 3:
            unlockBits = LevelController.or(unlockBits, 8);
            break;
        case 4:
            unlockBits = LevelController.or(unlockBits, 16);
            break;
        case 5:
            unlockBits = LevelController.or(unlockBits, 32);
            break;
        case 6:
            unlockBits = LevelController.or(unlockBits, 64);
            break;
        case 7:
            unlockBits = LevelController.or(unlockBits, 128);
            break;
        case 8:
            unlockBits = LevelController.or(unlockBits, 256);
            break;
        default:
            break;
        }
        difficulty++;
    }

    /**
     * Text id describing each unlock choice; 0 for any other value.
     */
    private static final int getUnlockTextId(int choice) {
        switch (choice) {
        case 0:
            return 65;
        case 1:
            return 67;
        case 2:
            return 69;
        case 3:
            return 73;
        case 4:
            return 71;
        case 5:
            return 75;
        case 6:
            return 77;
        case 7:
            return 81;
        case 8:
            return 79;
        default:
            return 0;
        }
    }

    /**
     * Builds the unlock choice menu over the map. Each row's id and unlock index equal its bit
     * number; some rows appear only after another is taken or enough regions are open, for example
     * row 7 needs choice 0 taken and two regions. The box is half the screen tall, but no taller
     * than the space above the dialog.
     */
    public static final void showUnlockMenu() {
        Level.scratchStale = true;
        currentMenu = new Form2();
        currentMenu.backColor = 9688060;
        currentMenu.setLayout(0, 9, 0);
        currentMenu.setTitle(Platform.getText(63), null, 1);
        currentMenu.setFonts(textFonts[0], null, null);
        if (!LevelController.hasFlag(unlockBits, 1)) {
            currentMenu.addSpriteItem(0, 0, Platform.getText(64), makeSprite(393257), 0);
        } else if (regionsOpen >= 2 && !LevelController.hasFlag(unlockBits, 128)) {
            currentMenu.addSpriteItem(7, 0, Platform.getText(80), makeSprite(393263), 7);
        }
        if (!LevelController.hasFlag(unlockBits, 2)) {
            currentMenu.addSpriteItem(1, 0, Platform.getText(66), makeSprite(393259), 1);
        } else if (!LevelController.hasFlag(unlockBits, 4)) {
            currentMenu.addSpriteItem(2, 0, Platform.getText(68), makeSprite(393251), 2);
        }
        if (!LevelController.hasFlag(unlockBits, 8)) {
            currentMenu.addSpriteItem(3, 0, Platform.getText(72), makeSprite(393255), 3);
        }
        if (!LevelController.hasFlag(unlockBits, 16)) {
            currentMenu.addSpriteItem(4, 0, Platform.getText(70), makeSprite(393261), 4);
        } else if (!LevelController.hasFlag(unlockBits, 64)) {
            currentMenu.addSpriteItem(6, 0, Platform.getText(76), makeSprite(393249), 6);
        }
        if (regionsOpen >= 2) {
            if (!LevelController.hasFlag(unlockBits, 32)) {
                currentMenu.addSpriteItem(5, 0, Platform.getText(74), makeSprite(393265), 5);
            } else if (regionsOpen >= 3 && !LevelController.hasFlag(unlockBits, 256)) {
                currentMenu.addSpriteItem(8, 0, Platform.getText(78), makeSprite(393253), 8);
            }
        }
        currentMenu.setPadding(2);
        currentMenu.setSelected(0);
        int sel = currentMenu.getSelected();
        selectedUnlock = sel;
        setDialogText(Platform.getText(getUnlockTextId(sel)));
        int boxHeight = screenHeight >> 1;
        int remaining = dialogTop() - 5;
        System.out.println("remainingSpaceforUnlockBox = " + remaining);
        if (remaining < boxHeight) {
            boxHeight = remaining;
        }
        // The box is centred in the space above the dialog: with dialogTop 270 the space is 265
        // and a 160 box sits at (265 - 160) >> 1 = 52; when the box fills the space it starts at
        // 0.
        int boxY = remaining == boxHeight ? 0 : remaining - boxHeight >> 1;
        setFormBounds(currentMenu, 5, boxY, screenWidth - 10, boxHeight);
        currentMenu.setSoftKey(201, 0);
        currentMenu.setSoftKey(-1, 1);
        switchTransition(1);
    }

    /**
     * Draws the top bar with stars held and the threshold; while messageTimer runs the bar blinks,
     * shown only in the second half of each 2 s, so hidden at 500 ms and shown at 1500 ms.
     */
    public static void paintStarCount(Graphics g) {
        int threshold = getStarThreshold();
        if (messageTimer == -1 || messageTimer % 2000 > 1000) {
            Level.drawTopBar(g, starCount, threshold, false, Level.flagIcon);
        }
    }

    /**
     * Posts to scoreboard entry -1 unless the cheat is active.
     */
    public static void submitScore(int points) {
        if (!cheatActivated) {
            scoreboard.record(-1, new int[] { points }, "");
        }
    }

    /**
     * Pitch 76 for id 15, else 60, for 300 ms at volume * 20, so slider value 3 plays at 60; any
     * error is ignored.
     */
    public static void playEffect(int id) {
        try { // a tone: the ids are no tunes, and Sound.play would stop the battle music
            if (Platform.isSfxOn()) {
                javax.microedition.media.Manager.playTone(id == 15 ? 76 : 60, 300, Platform.getVolume() * 20);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Applies a finished level to progress: result 0 counts nests, 1 counts bears, 2 sets the node
     * to 5 if the bear count earns any star. Stars already held are state - 1, at least 0; a
     * better result replaces them in starCount and levelStates. Example: a node at state 2 won
     * with 3 stars gives starCount - 1 + 3 and state 4. Then the unlock screen opens when the
     * threshold is reached, otherwise a hint and the map.
     */
    public static void applyLevelResult(int result) {
        int previousStars = levelStates[currentNode] - 2 + 1;
        if (previousStars < 0)
            previousStars = 0;
        byte actualStars = 0;
        if (result == 0) {
            actualStars = Level.classifyBucket(Level.getNestsBroken(), Level.oneStarCount, Level.getNestTotal());
            if (actualStars > previousStars) {
                starCount -= previousStars;
                starCount += actualStars;
                levelStates[currentNode] = (byte) (2 + actualStars - 1);
            }
            score += actualStars;
            submitScore(Level.getNestsBroken());
            int pts = Level.getNestsBroken() * 5;
            // A new best is stored and the sum of all bests posted, unless the cheat is active.
            if (pts > levelScores[currentNode]) {
                levelScores[currentNode] = pts;
                int total = 0;
                for (int i = 0; i < levelScores.length; i++) {
                    total += levelScores[i];
                }
                if (!cheatActivated) {
                    scoreboard.record(0, new int[] { total }, "");
                }
            }
        } else if (result == 1) {
            actualStars = Level.classifyBucket(Level.getBearsHit(), Level.oneStarCount, Level.getBearTotal());
            if (actualStars > previousStars) {
                starCount -= previousStars;
                starCount += actualStars;
                levelStates[currentNode] = (byte) (2 + actualStars - 1);
            }
            score += actualStars;
            // Points: 1 per ice, 5 per bear, 10, 15 and 20 per double, triple and quad combo, and
            // 10 per life left.
            int pts = Level.iceBroken * 1 + Level.getBearsHit() * 5 + Level.doubleCombos * 10 + Level.tripleCombos * 15 + Level.quadCombos * 20 + LevelController.lives * 10;
            submitScore(pts);
            if (pts > levelScores[currentNode]) {
                levelScores[currentNode] = pts;
                int total = 0;
                for (int i = 0; i < levelScores.length; i++) {
                    total += levelScores[i];
                }
                if (!cheatActivated) {
                    scoreboard.record(0, new int[] { total }, "");
                }
            }
        } else if (result == 2) {
            actualStars = Level.classifyBucket(Level.getBearsHit(), Level.oneStarCount, Level.getBearTotal());
            if (actualStars > 0) {
                levelStates[currentNode] = 5;
            }
        }
        messageTimer = -1;
        dialogTimer = 0;
        dialogState = 0;
        if (canAdvanceDifficulty() && getStarThreshold() <= starCount) {
            startLevel(20);
        } else {
            showLevelHint(actualStars);
            startLevel(13);
        }
        if (playerSprite != null) {
            playerSprite.setAnimation(2, -1, false);
        }
        moveDir = -1;
    }

    /**
     * Shows at most one map hint, the first that applies: tip 27 once after a win when the left
     * neighbour (column 9) is a type-2 node other than 39; the start hint while node 1 is not
     * completed; tip 12 once with 1 to 4 stars, naming the stars still needed and starting the
     * top-bar blink.
     */
    private static final void showLevelHint(int stars) {
        if (!shownTips[27] && stars != 0 && Level.territories[currentNode][9] != 0 && Level.territories[Level.territories[currentNode][9]][4] == 2 && Level.territories[currentNode][9] != 39) {
            setDialogText(Platform.getText(110));
            openDialog();
            shownTips[27] = true;
        } else if (levelStates[1] < 2) {
            if (currentNode != 39) {
                setDialogText(Platform.getText(100));
            } else {
                setDialogText(Platform.getText(99));
            }
            openDialog();
            dialogPending = true;
        } else if (!shownTips[12] && starCount >= 1 && starCount < 5) {
            setDialogText(Platform.formatText(Platform.getText(101), new String[] {
                    Integer.toString(getStarThreshold() - starCount)
            }));
            openDialog();
            shownTips[12] = true;
            messageTimer = 1;
        }
    }

    /**
     * Builds a four-frame sprite from three copies of id plus a selected frame, which is a
     * different resource for three of the ids; -1 gives null.
     */
    public static final Sprite makeSprite(int id) {
        if (id != -1) {
            int selectedId = id;
            if (id == 131183) {
                selectedId = 131106;
            } else if (id == 196706) {
                selectedId = 196708;
            } else if (id == 196671) {
                selectedId = 131140;
            }
            return new Sprite(Sprite.loadSprites(new int[] {
                    id, id, id, selectedId
            }), false);
        }
        return null;
    }

    /**
     * Covers the screen with wavy bars that shrink as progress goes from 0 to 256. The mode sets
     * the wave: step scales Level.sin, stride is the phase step per bar and amt the starting
     * phase; mode 3 draws vertical bars from the top, the others horizontal bars from the left. At
     * 0 the bars are full size; at 256 only the wobble term is left.
     */
    public static final void paintSpeedBars(Graphics g, int progress, int mode) {
        int dir = 0;
        int amt = 0;
        int step = 20;
        int stride = 3;
        if (mode == 1) {
            stride = 2;
            step = 40;
            amt = 256;
        } else if (mode == 2) {
            stride = 10;
            step = 10;
            amt = 24;
        } else if (mode == 3) {
            stride = 1;
            step = 60;
            amt = 43;
            dir = 1;
        } else if (mode == 4) {
            stride = 2;
            step = 14;
            amt = 18;
        }
        int barW = screenWidth;
        int barH = screenHeight;
        int phase = amt;
        g.setColor(5226992);
        switch (dir) {
        case 0:
            for (int y = 0; y < screenHeight; y += 5) {
                phase += stride;
                g.fillRect(0, y, barW - (progress * (barW + (Level.sin(phase) * step >> 10)) >> 8), 5);
            }
            break;
        case 1:
            for (int x = 0; x < screenWidth; x += 4) {
                phase += stride;
                int top = progress * (barH + (Level.sin(phase) * step >> 10)) >> 8;
                g.fillRect(x, top, 4, barH - top);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Map soft keys: state 22 shows only 14; the map shows 9, plus 205 while idle on a node below
     * 39 whose type is above 0.
     */
    private static final void updateMapSoftKeys() {
        Platform.clearSoftKeys();
        if (state == 22) {
            Platform.addSoftKey(14, 0);
        } else {
            Platform.addSoftKey(9, 0);
            if (moveDir == -1 && currentNode < 39 && Level.territories[currentNode][4] > 0) {
                Platform.addSoftKey(205, 0);
            }
        }
    }

    /**
     * Starts a walk to the neighbour in column 9 (dir 0, left), 7 (1, right), 6 (2, up) or 8 (3,
     * down), or enters the node (4). A walk needs the player idle, a linked neighbour, and either
     * this node or that neighbour completed (state 2 or more). The player starts from this node's
     * exact position, currentNode becomes the neighbour and the camera glides there in 1024 ms.
     */
    private static final void moveToNeighbor(int dir) {
        switch (dir) {
        case 0:
            if (moveDir == -1 && Level.territories[currentNode][9] > 0 && (levelStates[currentNode] >= 2 || levelStates[currentNode] < 2 && levelStates[Level.territories[currentNode][9]] >= 2)) {
                playerPosX = Level.territories[currentNode][0] << 16;
                playerPosY = Level.territories[currentNode][1] << 16;
                currentNode = Level.territories[currentNode][9];
                playerSprite.setAnimation(1, -1, false);
                moveDir = 3;
                updateMapSoftKeys();
                computeCameraSteps(1024);
                // While the start hint is pending, its text follows the direction walked.
                if (dialogState != 0 && dialogPending) {
                    setDialogText(Platform.getText(99));
                }
            }
            break;
        case 1:
            if (moveDir == -1 && Level.territories[currentNode][7] > 0 && (levelStates[currentNode] >= 2 || levelStates[currentNode] < 2 && levelStates[Level.territories[currentNode][7]] >= 2)) {
                playerPosX = Level.territories[currentNode][0] << 16;
                playerPosY = Level.territories[currentNode][1] << 16;
                currentNode = Level.territories[currentNode][7];
                playerSprite.setAnimation(0, -1, false);
                moveDir = 1;
                updateMapSoftKeys();
                computeCameraSteps(1024);
                if (dialogState != 0 && dialogPending) {
                    setDialogText(Platform.getText(100));
                }
            }
            break;
        case 2:
            if (moveDir == -1 && Level.territories[currentNode][6] > 0 && (levelStates[currentNode] >= 2 || levelStates[currentNode] < 2 && levelStates[Level.territories[currentNode][6]] >= 2)) {
                playerPosX = Level.territories[currentNode][0] << 16;
                playerPosY = Level.territories[currentNode][1] << 16;
                currentNode = Level.territories[currentNode][6];
                playerSprite.setAnimation(0, -1, false);
                moveDir = 0;
                updateMapSoftKeys();
                computeCameraSteps(1024);
            }
            break;
        case 3:
            if (moveDir == -1 && Level.territories[currentNode][8] > 0 && (levelStates[currentNode] >= 2 || levelStates[currentNode] < 2 && levelStates[Level.territories[currentNode][8]] >= 2)) {
                playerPosX = Level.territories[currentNode][0] << 16;
                playerPosY = Level.territories[currentNode][1] << 16;
                currentNode = Level.territories[currentNode][8];
                playerSprite.setAnimation(1, -1, false);
                moveDir = 2;
                updateMapSoftKeys();
                computeCameraSteps(1024);
            }
            break;
        case 4:
            // Entering follows the same rules as command 205 in handleKey.
            if (moveDir == -1 && currentNode < 39 && Level.territories[currentNode][4] > 0) {
                dialogState = 0;
                dialogTimer = 0;
                dialogPending = false;
                if (levelStates[currentNode] >= 2) {
                    Level.scratchStale = true;
                    requestState(21);
                    break;
                }
                startLevel(Level.territories[currentNode][4] == 2 ? 1001 : 1002);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Startup state 24, one stage per frame as flags[1] rises by 10: 0 screen size, 10 settings,
     * soft keys and save screen, 20 Sprite.initAll, 30 logo and system fonts, 40 menu row frames,
     * 60 bitmap fonts, 80 splash and first forms, 90 the dialog bar; other values only draw the
     * bar. At 100 it shows the language list on a first run with several languages, else the save
     * screen if it reports mode 2, else form 1.
     */
    private static final void runStartupStep() {
        int step = flags[1];
        if (step == 0) {
            screenWidth = Platform.getWidth();
            screenHeight = Platform.getHeight();
        } else if (step == 10) {
            loadSettings();
            bindSoftKeys();
            saveMenu = Platform.createScreen();
        } else if (step == 20) {
            try {
                Sprite.initAll();
            } catch (Exception e) {
            }
        } else if (step == 30) {
            logoImage = Platform.loadImage(65540);
            fonts = new Font[3];
            fonts[0] = Font.getFont(fontParams[0][0], fontParams[0][1], fontParams[0][2]);
            fonts[1] = Font.getFont(fontParams[1][0], fontParams[1][1], fontParams[1][2]);
            fonts[2] = Font.getFont(fontParams[2][0], fontParams[2][1], fontParams[2][2]);
        } else if (step == 40) {
            short[] leftPart = Sprite.loadSprite(196659);
            short[] rightPart = Sprite.loadSprite(131167);
            // Menu row frames: left and right parts for normal and selected rows; the third part
            // is left null.
            Sprite normalFrame = new Sprite(new short[][] { leftPart, rightPart, null }, false);
            short[] selectedLeftPart = Sprite.loadSprite(196697);
            short[] selectedRightPart = Sprite.loadSprite(196719);
            Form2.bindSprites(normalFrame, new Sprite(new short[][] { selectedLeftPart, selectedRightPart, null }, false));
        } else if (step == 60) {
            textFonts = new BitmapFont[4];
            Image fontImage0 = Platform.loadImage(65541);
            Image fontImage1 = Platform.loadImage(65542);
            try {
                // A font that fails to load leaves its slot null; the Form2 defaults below use
                // textFonts[0] in every case.
                textFonts[0] = new BitmapFont(fontImage0, Platform.openStream(65553), fonts[0], 0, 0);
                textFonts[1] = new BitmapFont(fontImage1, Platform.openStream(65554), fonts[1], 0, 0);
                textFonts[3] = new BitmapFont(null, null, fonts[1], 0, -1);
            } catch (Exception e) {
            }
            Form2.setDefaultFonts(textFonts[0], textFonts[0], textFonts[0]);
        } else if (step == 80) {
            loadSplashAndMenus();
        } else if (step == 90) {
            initDialog();
        }
        flags[1] += 10;
        if (flags[1] >= 100) {
            if (Platform.getLanguages().length > 1 && flags[2] == 0) {
                showForm(0);
            } else if (saveMenu.isActive(2)) {
                exitRequested = true;
                requestState(18);
                flags[6] = 0;
                flags[7] = 1;
            } else {
                showForm(1);
            }
        }
    }

    public static void setFormBounds(Form2 form, int x, int y, int width, int height) {
        form.setBounds(x, y, width, height);
    }
}
