/*
 * Runs one level as a static state machine that shares its fields with Level and DCTuxedo. runStep
 * must be called with step numbers 0 to 12 in order: it loads the map, builds sprites, places the
 * player and queues tips, and returns true only at step 12. After that, update and paint are
 * called each frame and branch on state. In play, updatePlayer moves the player in 16.16 fixed
 * point according to Level.pendingPhase, bounce reflects velocity off contact normals, and reset
 * spends a life per shot until checkFinished or running out of lives moves state to the result
 * screens.
 */
import javax.microedition.lcdui.Graphics;

public class LevelController {
	/**
	 * True when any bit of mask is set in bits, e.g. bits 0x30 with mask 0x10 gives true and with
	 * mask 0x08 gives false.
	 */
	public static final boolean	hasFlag( int bits, int mask ) {
	return ( bits & mask ) != 0;
}

	/**
	 * Opens the dialog at once when none is busy; otherwise the text replaces whatever waits in
	 * the single pendingMessage slot. messageBusy is set here and cleared only in step 10 of
	 * runStep, so after the first message of a level every later call goes to pendingMessage.
	 */
	public static final void showMessage( String text ) {
	if ( !messageBusy ) {
		DCTuxedo.setDialogText( text );
		DCTuxedo.openDialog();

		messageBusy = true;
	} else {
		pendingMessage = text;
	}
}

	/**
	 * spawnX and spawnY carry 16 fractional bits, so the shift gives pixels. The scroll offset is
	 * set to one eighth of the screen and the camera pans so the spawn point ends at that offset,
	 * e.g. screenWidth 240 gives scrollX 30 and a spawn x of 500 pans to camera x 470.
	 */
	private static final void centerCamera( int duration ) {
	int x = Level.spawnX >> 16;
	int y = Level.spawnY >> 16;

		Level.scrollX = DCTuxedo.screenWidth >> 3;
		Level.scrollY = DCTuxedo.screenHeight >> 3;

	Level.startPan( x - Level.scrollX, y - Level.scrollY, duration );
}

	/**
	 * Column of a Level.territories row holding the map form: 0 and 1 pick two background colours,
	 * MAP_TYPE_ICE_CAVE enables the tiled backdrop, and any other value gets the third colour.
	 */
	private static final byte MAP_FORM	= 5;

	private static final int MAP_TYPE_ICE_CAVE	= 2;

	/**
	 * Map size in tiles, used in step 8 to scale player motion.
	 */
	private static final byte  MAP_COLUMNS		= 12,  MAP_ROWS		= 12;

	/**
	 * Indices into Level.spriteTable for the HUD, aim and player sprites.
	 */
	private static final int SPR_FINISH_ICON                 = 26;
	private static final int SPR_HUD_LEFT                    = 79;
	private static final int SPR_HUD_NUM_LEFT                = 80;
	private static final int SPR_NUM_BIG                     = 141;
	private static final int SPR_BLINK                       = 32;
	private static final int SPR_HUD_ICON                    = 19;
	private static final int SPR_DIGIT_HELP                  = 78;
	private static final int SPR_SMALL_FONT                  = 33;
	private static final int SPR_AIM_CENTRE              = 36;
	private static final int SPR_AIM_ARROW         = 35;
	private static final int SPR_NUMBER = 34;
	private static final int SPR_PLAYER_BLINKING0            = 39;
	private static final int SPR_PLAYER_BLINKING1            = 40;
	private static final int SPR_PLAYER_BLINKING2            = 41;
	private static final int SPR_PLAYER_BLINKING3            = 42;
	private static final int SPR_PLAYER_JUMP                 = 43;
	private static final int SPR_PLAYER_LANDING              = 44;
	private static final int SPR_PLAYER_BLINK_EYES           = 45;
	private static final int SPR_PLAYER_BLINK_2              = 46;
	private static final int SPR_PLAYER_BLINK_1              = 47;
	private static final int SPR_PLAYER_BULLET               = 77;

	/**
	 * Lower bound on speed when leaving aim mode, so a nearly still player still launches with
	 * some velocity.
	 */
	private static final int	AIM_MIN_SPEED	= 8500;

	// states: 0 = intro, 1 = playing, 2 = prepare end screen, 3 = end info screen, 4 = score screen, 5 = level won
	public static int state;
	/**
	 * Camera start for the intro pan, set in step 0 to the right end of the world at the top.
	 */
	public static int introViewX, introViewY;
	public static String pendingMessage;
	/**
	 * Time spent in state 5; above 5500 the level moves to state 2.
	 */
	public static int fadeTimer;
	private static boolean messageBusy;
	/**
	 * aimHintShown means the aim tip is on screen and must stay until the player aims;
	 * aimHintQueued means it waits in pendingMessage and becomes shown when updatePlayer opens it.
	 */
	public static boolean aimHintShown, aimHintQueued;

	/**
	 * Twelve slots, of which step 5 fills only indices 2, 3, 5, 8 and 9; the rest stay null.
	 */
	public static Sprite[ ] hudSprites;

	/**
	 * Read as the player's action input; this class never sets it true, only clears it after
	 * consuming it.
	 */
	public static boolean actionPending;
	/**
	 * Bear count shown as the top-bar target, chosen in step 11.
	 */
	public static int required;
	/**
	 * Shots left; starts at the item total and reset lowers it by one for each shot.
	 */
	public static int lives;
	/**
	 * Time until the next trail particle may spawn; shared by spark, slide and super-penguin
	 * trails.
	 */
	private static int cooldown;
	/**
	 * Aim angle with 16 fractional bits whose integer part counts 256 units per full turn, as
	 * paintAim's conversion to degrees shows.
	 */
	private static int angle;
	/**
	 * Reset to 500 on each reset and on fast slides; slow sliding drains it and a negative value
	 * ends the shot.
	 */
	public static int stallTimer;
	public static int sparkTimer;
	/**
	 * Limits the spray effect in bounce to once per updatePlayer call.
	 */
	public static boolean hitFlag;

	public static final int or( int a, int b ) {
		return a | b;
	}

	/**
	 * Each call performs one setup step and returns false, except step 12, which returns true;
	 * numbers above 12 do nothing. The order matters: step 8 calls reset, which needs the player
	 * from step 4 and itemFlags from step 2, and step 10 leaves state at 0 for the intro.
	 */
	public static boolean runStep( int step ) {
		switch ( step ) {
			case 0:
				// Allocated once and reused for later levels; resetStats clears it each time.
				if ( Level.statCounters == null ) {
					Level.statCounters = new short[ 32 ];
				}

		Level.resetStats();

		introViewX = Level.worldWidth - DCTuxedo.screenWidth;
		introViewY = 0;

			break;

			case 1:
		Level.startLevel();

			break;

			case 2:
				/* load level map data */
				try {
					// Any exception is swallowed, so on a failed load lives and itemFlags keep
					// their previous values.
					Level.loadLevel( Platform.openStream( 131072 ), DCTuxedo.getLevelIndex(), false, 2 );
					// Odd indices are true, e.g. 5 items give false, true, false, true, false;
					// reset reads one entry per shot to decide superPenguin.
					lives = Level.itemCount = GameState.itemTotal;
					Level.itemFlags = new boolean[ Level.itemCount ];
					for ( int i = 1; i < Level.itemCount; i += 2 ) {
						Level.itemFlags[ i ] = true;
					}

					Platform.collect( 4 );
				} catch ( Exception e ) {
				}

				break;

			case 3:
				switch ( Level.territories[ DCTuxedo.currentNode ][ MAP_FORM ] ) {
					case 0:
						Level.bgColor = 0x6ed2f5;
						break;

					case 1:
						Level.bgColor = 0xc8c66a;
						break;

					default:
						Level.bgColor = 0xdf8c00;
						break;
				}

				break;

			case 4:
				// Drops the previous sprite reference before the new one is built.
				Level.player = null;
				// The ten frame tables are fixed in this order; the animation numbers 0 to 9 used
				// with setAnimation in this class span the same range.
				Level.player = new Sprite( new short[][]{ Level.spriteTable[ SPR_PLAYER_BLINKING0 ], Level.spriteTable[ SPR_PLAYER_BLINKING1 ], Level.spriteTable[ SPR_PLAYER_BLINKING2 ], Level.spriteTable[ SPR_PLAYER_BLINKING3 ], Level.spriteTable[ SPR_PLAYER_JUMP ], Level.spriteTable[ SPR_PLAYER_LANDING ], Level.spriteTable[ SPR_PLAYER_BLINK_EYES ], Level.spriteTable[ SPR_PLAYER_BULLET ], Level.spriteTable[ SPR_PLAYER_BLINK_2 ], Level.spriteTable[ SPR_PLAYER_BLINK_1 ] }, false );
				break;

			case 5:
				hudSprites = new Sprite[ 12 ];

		Level.numberFont = new Sprite( Level.spriteTable[ SPR_NUMBER ], false );
		hudSprites[ 2 ] = new Sprite( Level.spriteTable[ SPR_HUD_LEFT ], false );
		hudSprites[ 3 ] = new Sprite( Level.spriteTable[ SPR_HUD_NUM_LEFT ], false );

		hudSprites[ 5 ] = new Sprite( Level.spriteTable[ SPR_NUM_BIG ], false );

		Level.sparkleIcon = new Sprite( Level.spriteTable[ SPR_BLINK ], false );
		// slow icon
		Level.sparkleIcon.setFrameDuration( 10000 );
				// One step so the slowed icon starts advancing; update then runs it until
				// isFinished.
				Level.sparkleIcon.update( 1 );

		Level.flagIcon = new Sprite( Level.spriteTable[ SPR_FINISH_ICON ], false );
		Level.hudIcon = new Sprite( Level.spriteTable[ SPR_HUD_ICON ], false );

		// The digit icons are created only once and kept for later levels.
		if ( Level.digitIcon == null ) {
					Level.digitIcon = new Sprite( Level.spriteTable[ SPR_DIGIT_HELP ], false );
		}

		if ( Level.smallDigitIcon == null ) {
					Level.smallDigitIcon = new Sprite( Level.spriteTable[ SPR_SMALL_FONT ], false );
				}

				// Aim centre and rotating arrow, drawn by paintAim during phase 4.
				hudSprites[ 8 ] = new Sprite( Level.spriteTable[ SPR_AIM_CENTRE ], false );
				hudSprites[ 9 ] = new Sprite( Level.spriteTable[ SPR_AIM_ARROW ], false );

			break;

			case 6:
		Level.initHud();

			break;

			case 7:
				// The backdrop exists only for ice-cave maps; update and paint test the same
				// condition before touching it.
				if ( Level.territories[ DCTuxedo.currentNode ][ MAP_FORM ] == MAP_TYPE_ICE_CAVE ) {
		Level.spawnBackdrop();
				}

			break;

			case 8:
				// Multiplication binds before the shift, so tileW 16 gives 16 * 12 << 9 = 98304;
				// updatePlayer uses it as a per-frame scale, e.g. 98304 * 40 >> 16 = 60 for d =
				// 40.
				Level.mapPixelWidth = Level.tileW * MAP_COLUMNS << 9;
				Level.mapPixelHeight = Level.tileH * MAP_ROWS << 9;

		// Places the player on the spawn point and spends the first life, so with 5 items the
		// first shot uses itemFlags[0].
		reset( true );

		Level.resetCamera();

			break;

			case 9:
				// pan duration grows with the scroll distance
				int duration = Level.approxLength( introViewX, introViewY ) * 1000 / ( Level.tileW * 4 );


		// The camera jumps to the intro view, then centerCamera pans it back toward the spawn.
		Level.cameraX = introViewX;
				Level.cameraY = introViewY;

		centerCamera( duration );

				aimHintShown = false;

			break;

			case 10:
		/* dialog system */
		aimHintQueued = false;
		pendingMessage = null;

				messageBusy = false;

				/* one-time dialog messages */
				if ( !DCTuxedo.shownTips[ 2 ] ) {
					DCTuxedo.shownTips[ 2 ] = true;
			showMessage( Platform.getText( 96 ) );
				}

				if ( !DCTuxedo.shownTips[ 29 ] && DCTuxedo.hasFleeingBear && pendingMessage == null ) {
					DCTuxedo.shownTips[ 29 ] = true;
			showMessage( Platform.getText( 112 ) );
				}

				if ( !DCTuxedo.shownTips[ 31 ] && Level.hasIceGates && pendingMessage == null ) {
					DCTuxedo.shownTips[ 31 ] = true;
			showMessage( Platform.getText( 109 ) );
				}

				if ( !DCTuxedo.shownTips[ 16 ] && hasFlag( DCTuxedo.unlockBits, 0x10 ) && pendingMessage == null ) {
					DCTuxedo.shownTips[ 16 ] = true;
			showMessage( Platform.getText( 105 ) );
				}

				if ( !DCTuxedo.shownTips[ 17 ] && hasFlag( DCTuxedo.unlockBits, 0x08 ) && pendingMessage == null ) {
					DCTuxedo.shownTips[ 17 ] = true;
			showMessage( Platform.getText( 106 ) );
			}

				if ( !DCTuxedo.shownTips[ 18 ] && hasFlag( DCTuxedo.unlockBits, 0x01 ) && pendingMessage == null ) {
					DCTuxedo.shownTips[ 18 ] = true;
			showMessage( Platform.getText( 107 ) );
				}

			if ( !DCTuxedo.shownTips[ 19 ] && hasFlag( DCTuxedo.unlockBits, 0x40 ) && pendingMessage == null ) {
					DCTuxedo.shownTips[ 19 ] = true;
			showMessage( Platform.getText( 108 ) );
				}

				// If the dialog is free the aim tip is shown now; otherwise it becomes pending and
				// aimHintQueued makes updatePlayer treat it as shown once it opens.
				if ( !DCTuxedo.shownTips[ 9 ] && hasFlag( DCTuxedo.unlockBits, 0x20 ) && pendingMessage == null ) {
					DCTuxedo.shownTips[ 9 ] = true;

					if ( !messageBusy ) {
				aimHintShown = true;
					} else {
						aimHintQueued = true;
					}

				showMessage( Platform.getText( 98 ) );
				}

		/* restart from the intro state */
		state = 0;
				// Counts up to 900 during the intro and drives the speed bars.
				DCTuxedo.transitionProgress = 0;

			break;

			case 11:
		Level.resultTime = 0;

				// Full clearing of the node, levelStates 2 or more, raises the target from the
				// one-star count to every bear.
				required = Level.oneStarCount;

			if ( DCTuxedo.levelStates[ DCTuxedo.currentNode ] >= 2 ) {
					required = Level.getBearTotal();
				}

		break;

			case 12:
			return true;

			default:
			break;
		}

	return false;
}

	/**
	 * Called each frame with d, the elapsed time in the units of the timers here. States 0, 1 and
	 * 5 advance the world; 2 builds the result menus once; 3 and 4 run the menus and commit the
	 * result on action.
	 */
	public static void update( int d ) {
		if ( Level.territories[ DCTuxedo.currentNode ][ MAP_FORM ] == MAP_TYPE_ICE_CAVE ) {
		Level.backdrop.update( d );
		}

		switch ( state ) {
			case 0:
				Level.updateEntities( d );

				Level.updateParticles( d );

				// During the intro the camera follows the spawn point rather than the player; play
				// starts once the progress reaches 900 and cameraMode is 0.
				Level.updateCamera( d, ( Level.spawnX >> 16 ) - Level.scrollX, ( Level.spawnY >> 16 ) - Level.scrollY );

				if ( DCTuxedo.transitionProgress < 900 ) {
					DCTuxedo.transitionProgress += d;
				}

				if ( Level.cameraMode == 0 && DCTuxedo.transitionProgress >= 900 ) {
					state = 1;
				}
		break;

			case 1:
				// Dialog, entities, player logic, particles, then the camera following the player,
				// so the camera uses this frame's position.
				DCTuxedo.updateDialog( d );

				Level.updateEntities( d );

				updateState( d );

				Level.updateParticles( d );

				Level.updateCamera( d, ( Level.player.posX >> 16 ) - Level.scrollX, ( Level.player.posY >> 16 ) - Level.scrollY );

				if ( !Level.sparkleIcon.isFinished() ) {
					Level.sparkleIcon.update( d );
				}

			break;

			case 2:
			// Runs for a single frame, then the info screen takes over.
			Level.buildResultMenus( Level.getBearsHit(), Level.oneStarCount, Level.getBearTotal() );

				state = 3;

			Level.infoMenu.activate();

			break;

			case 3:
			// Only the info screen advances resultTime; both screens share infoTimer and the code
			// below.
			Level.resultTime += d;
			// fall through

			case 4:
			Level.infoTimer += d;

				if ( state == 4 ) {
				Level.scoreMenu.update( d );
				} else {
					Level.infoMenu.update( d );
				}

				DCTuxedo.updateDialog( d );

				// The result passed is 2 on levels with a fleeing bear and 1 otherwise.
				if ( actionPending ) {
		Platform.clearSoftKeys();

					if ( DCTuxedo.hasFleeingBear ) {
			DCTuxedo.applyLevelResult( 2 );
		} else {
			DCTuxedo.applyLevelResult( 1 );
		}
				}

			break;

		case 5:
			Level.updateEntities( d );

				Level.updateParticles( d );

				Level.updateCamera( d, Level.cameraX, Level.cameraY );

				// Once the win pan has stopped, a burst, ring and vibration fire at primarySprite;
				// anchorReleased going to 1 keeps them from repeating.
				if ( Level.cameraMode == 0 && Level.anchorReleased == 0 ) {
				int x = Level.primarySprite.posX, y = Level.primarySprite.posY;

				Level.spawnParticle( x, y, 6 );
				Level.spawnParticle( x, y, 3 );
				Level.spawnRing( x, y );

					Level.anchorReleased = 1;

					Platform.vibrate( 250 );
				}

				fadeTimer += d;

				if ( fadeTimer > 5500 ) {
				state = 2;
			}

			break;

			default:
			break;
		}
	}

	/**
	 * Works only while waiting in phase 0. collideMove is asked with zero movement whether the
	 * player box, centred on the position (half the width in 16.16 is playerWidth << 16 >> 1), is
	 * free; only then does phase 1 start with phaseTimer 1024, which updatePlayer counts down to
	 * widen the scroll offset.
	 */
	public static void launchIfReady() {
		if ( Level.pendingPhase == 0 ) {
		/* can launch ? */
		if ( Level.collideMove( Level.player.posX - ( Level.playerWidth << 16 >> 1 ), Level.player.posY - ( Level.playerHeight << 16 >> 1 ), Level.playerWidth, Level.playerHeight, 0, 0, 0 ) == 0 ) {
			Level.player.setAnimation( 1, 1, false );

			Level.pendingPhase = 1;

			Level.phaseTimer = 1024;
			}
		}
	}

	/**
	 * Called at level start and after each shot with shot true, and with false when a waiting
	 * player slides off the right edge. With no lives left during play the level ends in state 2;
	 * otherwise the player returns half a tile, tileW << 15, left of the spawn and all motion and
	 * bounce state is cleared.
	 */
	public static void reset( boolean shot ) {
		checkFinished();

		if ( ( lives <= 0 ) && shot && state == 1 ) {
			recordHits();

			state = 2;

			Level.player.posX = Level.spawnX - ( Level.tileW << 15 );

			Level.player.posY = Level.spawnY;
		} else {
			actionPending = false;

			// With startLaunched set the player starts already in phase 1 instead of waiting for
			// an action.
			if ( !DCTuxedo.startLaunched ) {
				Level.pendingPhase = 0;

				Level.player.setAnimation( 0, -1, false );
		} else {
				Level.pendingPhase = 1;

				Level.player.setAnimation( 1, 1, false );
		}

			// player starting position
			Level.player.posX = Level.spawnX - ( Level.tileW << 15 );

			Level.player.posY = Level.spawnY;

			// levelParams is indexed by role: 0 start speed, 1 drag divisor, 2 launch gravity, 4
			// gravity, 23 vertical speed limit.
			Level.velocityX = Level.levelParams[ 0 ];

			Level.velocityY = 0;

			Level.playerX = 0;
			Level.playerY = 0;

			Level.nudgeX = 0;
			Level.nudgeY = 0;

			Level.bounceX = 0;
			Level.bounceY = 0;

			Level.moveX = 0;
			Level.moveY = 0;

			Level.lastTile = -1;

		// total collisions
			Level.bounceCount = 0;

			stallTimer = 500;

			sparkTimer = cooldown = 0;

			// One mid-air aim per shot, two with unlock bit 0x0100.
			Level.airAimsLeft = 1;

			if ( hasFlag( DCTuxedo.unlockBits, 0x0100 ) ) {
				Level.airAimsLeft = 2;
			}

			// Tallies the combo of the shot that just ended before the new shot starts.
			recordHits();

			if ( shot ) {
				lives--;
			}

		int itemCount = Level.itemCount;

			if ( hasFlag( DCTuxedo.unlockBits, 0x10 ) ) {
			// lives is already lowered, so with 5 items the shots read indices 0, 1, 2, 3, 4 in
			// turn and superPenguin alternates off and on.
			Level.superPenguin = Level.itemFlags[ itemCount - ( lives + 1 ) ];

			Level.smashing = ( Level.itemFlags[ itemCount - ( lives + 1 ) ] ? 1 : 0 );
		} else {
				Level.superPenguin = false;

				Level.smashing = 0;
			}
		}
	}

	/**
	 * Counts the combo just ended: 2 hits add a double, 3 a triple, 4 or more a quad, 0 or 1 add
	 * nothing; comboCount is then cleared.
	 */
	private static final void recordHits() {
		// update combos count
		Level.comboCount = Math.min( Level.comboCount, 4 );

		switch ( Level.comboCount ) {
			case 2:
				Level.doubleCombos++;

		break;

	case 3:
				Level.tripleCombos++;

		break;

	case 4:
				Level.quadCombos++;

		default:
		break;
	}

		Level.comboCount = 0;
	}

	/**
	 * States 0, 1 and 5 draw the world in layers with the HUD last; the aim is drawn in 1 and 5
	 * and dialogs in 1 and 3. States 3 and 4 reuse the image that state 2 froze.
	 */
	public static void paint( Graphics g ) {
		switch ( state ) {
			case 0:
				Level.drawBackground( g );

			Level.drawEntities( g );

			Level.drawParticles( g );

			if ( Level.territories[ DCTuxedo.currentNode ][ MAP_FORM ] == MAP_TYPE_ICE_CAVE ) {
		Level.drawTiledBackdrop( g );
			} else {
				if ( DCTuxedo.snowing ) {
			}

		// Snow is drawn only on maps without the tiled backdrop.
		if ( DCTuxedo.snowing ) {
			Level.drawSnow( g, DCTuxedo.backdropTime );
				}
			}

		paintHud( g );

			if ( DCTuxedo.transitionProgress < 900 ) {
					// Progress is scaled to 0..256, e.g. 450 gives 128.
					DCTuxedo.paintSpeedBars( g, ( DCTuxedo.transitionProgress << 8 ) / 900, 3 );
				}

		break;

			case 1:
		Level.drawBackground( g );

				Level.drawEntities( g );

			paintAim( g );

			Level.drawParticles( g );

			if ( Level.territories[ DCTuxedo.currentNode ][ MAP_FORM ] == MAP_TYPE_ICE_CAVE ) {
		Level.drawTiledBackdrop( g );
			} else {
				if ( DCTuxedo.snowing ) {
			}

		if ( DCTuxedo.snowing ) {
			Level.drawSnow( g, DCTuxedo.backdropTime );
				}
			}

		paintHud( g );

			DCTuxedo.paintDialog( g );

			break;

			case 2:
				// The world is rendered once into scratchImage so the result screens can copy it
				// instead of redrawing every layer.
				Level.drawBackground( Level.scratchImage.getGraphics() );

		Level.drawEntities( Level.scratchImage.getGraphics() );

			paintAim( Level.scratchImage.getGraphics() );

			Level.drawParticles( Level.scratchImage.getGraphics() );

				// compose background to minimize drawn objects
		g.drawImage( Level.scratchImage, 0, 0, Graphics.TOP | Graphics.LEFT );

			break;

			case 3:
				g.drawImage( Level.scratchImage, 0, 0, Graphics.TOP | Graphics.LEFT );

		// The result HUD appears after 512, with its own time starting from 0 at that moment.
		if ( Level.resultTime > 512 ) {
			Level.renderHud( Level.getBearsHit(), Level.oneStarCount, Level.getBearTotal(), Level.resultTime - 512, false );
			}

		Level.drawFramedDialog( g, Level.infoMenu, Level.infoTimer, false, true, false );

				DCTuxedo.paintDialog( g );

			break;

		case 4:
		g.drawImage( Level.scratchImage, 0, 0, Graphics.TOP | Graphics.LEFT );

		Level.drawDialogFrame( g, Level.scoreMenu, Level.infoTimer, false, true );

			break;

				case 5:
		Level.drawBackground( g );

				Level.drawEntities( g );

			paintAim( g );

			Level.drawParticles( g );

			if ( Level.territories[ DCTuxedo.currentNode ][ MAP_FORM ] == MAP_TYPE_ICE_CAVE ) {
		Level.drawTiledBackdrop( g );
			} else {
				if ( DCTuxedo.snowing ) {
			}

		if ( DCTuxedo.snowing ) {
			Level.drawSnow( g, DCTuxedo.backdropTime );
				}
			}

		paintHud( g );

			break;

			default:
			break;
		}
	}

	/**
	 * Converts the 16.16 world position to screen pixels by removing the camera; the player is
	 * hidden in phase 3.
	 */
	private static void paintAim( Graphics g ) {
		// the player where it is in the world (also while the camera pans)
		int x = ( Level.player.posX >> 16 ) - Level.cameraX, y = ( Level.player.posY >> 16 ) - Level.cameraY;

		if ( Level.pendingPhase != 3 ) {
			Level.player.draw( g, x, y );
		}

		if ( Level.pendingPhase == 4 ) {
			// Degrees are (angle >> 16) * 360 >> 8; adding 90, taking the absolute remainder and
			// subtracting from 360 picks one of 32 arrow frames, e.g. integer angle 0 gives 270 /
			// 11 = 24 and 64 gives 180 / 11 = 16.
			int frame = ( 360 - Math.abs( ( ( ( ( angle >> 16 ) * 360 ) >> 8 ) + 90 ) % 360 ) ) / 11;

			if ( frame < 0 ) {
				frame = 0;
			}

			if ( frame > 31 ) {
				frame = 31;
			}

			hudSprites[ 9 ].setFrame( frame );

			hudSprites[ 9 ].draw( g, x, y );

			hudSprites[ 8 ].draw( g, x, y );
		}
	}

	/**
	 * Phases 0, 1 and 2 move the player; phase 3 waits out a finished shot; phase 4 aims with the
	 * player frozen, since updatePlayer is not called.
	 */
	private static void updateState( int d ) {
		int dirX, dirY;

		switch ( Level.pendingPhase ) {
			case 1:
				// Once the launch animation ends, animation 2 takes over, then the phase-1 player
				// update still runs.
				if ( Level.player.isFinished() ) {
					Level.player.setAnimation( 2, 1000, false );
				}
				// fall through

			case 0:
			case 2:
				updatePlayer( d );

				break;

		case 3:

			// phaseTimer starts at 0 when phase 3 begins. After 500 the camera pans back to the
			// spawn unless the level is finished, and after 1300 with the camera idle the next
			// shot is reset.
			Level.phaseTimer += d;

				if ( Level.phaseTimer > 1300 && Level.cameraMode == 0 ) {
			reset( true );
				} else if ( Level.phaseTimer > 500 && Level.cameraMode != 1 && !checkFinished() ) {
					centerCamera( 1000 );
			}

				break;

				case 4:
				// aim angle rotates over time
				angle += d << 16 >> 3;

				if ( actionPending ) {
					// The direction is scaled so that dividing by 256 below leaves the speed, e.g.
					// a sin result of 1024 gives dirX 256 and velocityX equal to speed.
					dirX = 256 * Level.sin( angle >> 16 ) >> 10;

					dirY = 256 * Level.cos( angle >> 16 ) >> 10;

					int speed = Level.approxLength( Level.velocityX, Level.velocityY );

					if ( speed < AIM_MIN_SPEED ) {
						speed = AIM_MIN_SPEED;
					}

					Level.player.setAnimation( 5, -1, false );

					Level.velocityX = ( dirX * speed >> 8 );

					Level.velocityY = ( dirY * speed >> 8 );

					Level.pendingPhase = 2;

					Level.smashing = 0;

					actionPending = false;
				}

			default:
				break;
		}
	}

	/**
	 * Advances trail timers, handles the action, integrates velocity for the current phase, blends
	 * the scroll offset, resolves collisions and applies the move, then ends the shot on too many
	 * bounces or a stall.
	 */
	private static final void updatePlayer( int d ) {
		if ( cooldown > 0 ) {
			cooldown -= d;
		}

		if ( sparkTimer > 0 ) {
			sparkTimer -= d;

			if ( cooldown <= 0 ) {
		Level.spawnParticle( ( Level.player.posX >> 16 ) + Level.nextRandom( 4 ) - 2, ( Level.player.posY >> 16 ) + Level.nextRandom( 4 ) - 2, 14 );

				cooldown = 50;
			}
		}

		// In phase 0 the action tries to launch; in the air it enters aim mode if aims remain and
		// unlock bit 0x20 is set. Unless the aim tip is showing, the action also dismisses the
		// dialog and opens any pending message.
		if ( actionPending ) {
			if ( Level.pendingPhase == 0 ) {
				launchIfReady();
		} else if ( Level.airAimsLeft > 0 && hasFlag( DCTuxedo.unlockBits, 0x20 ) ) {
			Level.airAimsLeft--;

		Level.pendingPhase = 4;

				if ( aimHintShown ) {
					DCTuxedo.closeDialog();

					aimHintShown = false;
				}
			}

			if ( !aimHintShown ) {
				DCTuxedo.closeDialog();

				if ( pendingMessage != null ) {
					DCTuxedo.setDialogText( pendingMessage );
					DCTuxedo.openDialog();

					if ( aimHintQueued ) {
						aimHintShown = true;
					}

					pendingMessage = null;
				}
			}

			actionPending = false;
		}

		// Gravity is added in every phase, but phase 0 discards it by zeroing vertical speed.
		Level.velocityY += Level.levelParams[ 4 ] * d;

		int x = 0, y = 0;

		// While waiting, the scroll offset stays at one eighth of the screen and the player slides
		// horizontally without collision checks.
		if ( Level.pendingPhase == 0 ) {
			Level.scrollX = DCTuxedo.screenWidth >> 3;

		Level.scrollY = DCTuxedo.screenHeight >> 3;

				// reset when the player passes the right edge of the map
				if ( ( Level.player.posX >> 16 ) > ( Level.tileW * Level.mapCols ) ) {

		reset( false );
		}

		Level.velocityY = 0;

		x = ( Level.velocityX * ( Level.mapPixelWidth * d >> 16 ) );

		Level.moveX = x;
		} else if ( Level.pendingPhase == 1 ) {
			// Drag removes part of half the speed each frame, e.g. velocityX 8000, d 40 and
			// levelParams[1] 1000 lose 4000 * 40 / 1000 = 160; the clamp stops drag from reversing
			// direction.
			Level.velocityX = Level.velocityX - ( ( Level.velocityX >> 1 ) * d / Level.levelParams[ 1 ] );

			Level.velocityY = Level.velocityY + Level.levelParams[ 2 ] * d;

			if ( Level.velocityX < 0 ) {
				Level.velocityX = 0;
			}

			x = ( Level.velocityX * ( Level.mapPixelWidth * d >> 16 ) );

			y = ( Level.velocityY * ( Level.mapPixelHeight * d >> 16 ) );
		} else if ( Level.pendingPhase == 2 ) {
			Level.velocityY = Level.velocityY + Level.levelParams[ 4 ] * d;

			x = ( Level.velocityX * ( Level.mapPixelWidth * d >> 16 ) );

			y = ( Level.velocityY * ( Level.mapPixelHeight * d >> 16 ) );
		}

		// While phaseTimer counts down from 1024 the offset moves from one eighth to one half of
		// the screen, e.g. width 240 gives 120 - 90 = 30 at 1024 and 75 at 512.
		if ( Level.pendingPhase != 0 ) {
			if ( Level.phaseTimer >= 0 ) {
				int dx = ( DCTuxedo.screenWidth >> 1 ) - ( DCTuxedo.screenWidth >> 3 );

				int dy = ( DCTuxedo.screenHeight >> 1 ) - ( DCTuxedo.screenHeight >> 3 );

				Level.scrollX = ( DCTuxedo.screenWidth >> 1 ) - ( dx * Level.phaseTimer >> 10 );

				Level.scrollY = ( DCTuxedo.screenHeight >> 1 ) - ( dy * Level.phaseTimer >> 10 );

				Level.phaseTimer -= d;
			} else {
				Level.scrollX = DCTuxedo.screenWidth >> 1;

				Level.scrollY = DCTuxedo.screenHeight >> 1;
			}
		}

		// Cleared so stale contact data from the previous frame cannot reach bounce.
		Level.nudgeX = 0;

			Level.nudgeY = 0;

		Level.lastTile = -1;

			hitFlag = false;

				int collisionCount = 0;

		if ( Level.pendingPhase != 0 ) {
					// The box is passed by its top-left corner, half the size (size << 15) up and
					// left of the centre.
					collisionCount = Level.collideMove( Level.player.posX - ( Level.playerWidth << 15 ), Level.player.posY - ( Level.playerHeight << 15 ), Level.playerWidth, Level.playerHeight, x, y, 1 );
		}

		if ( collisionCount != 0 ) {
			bounce( d );
		}

		// The position before this frame's move is kept in playerX and playerY.
		Level.playerX = Level.player.posX;

		Level.playerY = Level.player.posY;

			Level.player.posX += Level.moveX;

			Level.player.posY += Level.moveY;

				// clamp the vertical speed
		int vy = Level.velocityY;

			// Vertical speed is limited to plus or minus levelParams[23] after the move.
			if ( vy < -Level.levelParams[ 23 ] ) {
				Level.velocityY = -Level.levelParams[ 23 ];
			} else if ( vy > Level.levelParams[ 23 ] ) {
				Level.velocityY = Level.levelParams[ 23 ];
			}

			Level.player.update( d );

		if ( ( Level.pendingPhase == 0 || Level.pendingPhase == 1 ) && Level.superPenguin && cooldown <= 0 ) {
			Level.spawnParticle( ( Level.player.posX >> 16 ) + Level.nextRandom( 4 ) - 2, ( Level.player.posY >> 16 ) + Level.nextRandom( 4 ) - 2, 15 );

			cooldown = 50;
		}

		// Three bounces are allowed, plus two for unlock bit 1 and two for bit 0x80, at most 7;
		// the shot ends on the bounce after the limit.
		int maxBounces = 3;

			if ( hasFlag( DCTuxedo.unlockBits, 1 ) ) {
			maxBounces += 2;
			}

			if ( hasFlag( DCTuxedo.unlockBits, 0x80 ) ) {
			maxBounces += 2;
		}

			if ( Level.bounceCount > maxBounces || stallTimer < 0 ) {
				Level.phaseTimer = 0;

				Level.pendingPhase = 3;

				Level.spawnParticle( Level.player.posX >> 16, Level.player.posY >> 16, 6 );

			Level.spawnParticle( Level.player.posX >> 16, Level.player.posY >> 16, 3 );
			}
		}

	/**
	 * Splits velocity along the contact normal and tangent in 8.8 fixed point, scales the tangent
	 * part by bounceX and reflects the normal part scaled by bounceY. The first contact after
	 * launch also moves phase 1 to phase 2.
	 */
	private static final void bounce( int d ) {

		int s;

		Level.smashing = 0;

		if ( Level.pendingPhase == 1 ) {
			Level.pendingPhase = 2;

			Level.player.setAnimation( 3, 1, false );

			Level.spawnParticle( ( Level.player.posX >> 16 ), ( Level.player.posY >> 16 ), 2 );
		}

		// normalize the collision normal to 8.8 fixed point
		s = Level.isqrt( Level.nudgeX * Level.nudgeX + Level.nudgeY * Level.nudgeY ) | 1;

		int nx = ( Level.nudgeX << 8 ) / s;

		int ny = ( Level.nudgeY << 8 ) / s;

		// tangent of the collision surface
		int tx = -ny, ty = nx;

		// speed along the tangent
			s	= ( Level.velocityX * tx >> 8 ) + ( Level.velocityY * ty >> 8 );

		int rx = ( s * tx ) >> 8;

			int ry = ( s * ty ) >> 8;

		// scale the tangential part by the friction factor
		tx = Level.bounceX * ( rx ) >> 8;

			ty = Level.bounceX * ( ry ) >> 8;

		// speed along the normal
		s = ( Level.velocityX * nx >> 8 ) + ( Level.velocityY * ny >> 8 );

		// reflect the normal part
		rx = -( ( s * nx ) >> 8 );

			ry = -( ( s * ny ) >> 8 );

				// scale the reflected part by the bounce factor
		rx = Level.bounceY * rx >> 8;

			ry = Level.bounceY * ry >> 8;

		// E.g. velocity (1000, 2000) on normal (0, -255) with bounceX 256 and bounceY 128 becomes
		// about (992, -993): the tangent part is kept and the normal part reversed and halved.
		Level.velocityX = tx + rx;

			Level.velocityY = ty + ry;

		// High friction with low bounce counts as sliding: no bounce is counted, the slide
		// animation follows exact nudge values, and slow sliding drains stallTimer.
		if ( Level.bounceX >= 240 && Level.bounceY <= 35 ) {

			sparkTimer = 0;

			if ( Level.velocityX < 0 ) {
				if ( Level.nudgeX == -160 && Level.nudgeY == -200 ) {
					Level.player.setAnimation( 9, 0, false );
			} else if ( Level.nudgeY == -256 ) {
					Level.player.setAnimation( 7, 0, false );
			}

				} else {
				if ( Level.nudgeX == 160 && Level.nudgeY == -200 ) {
		Level.player.setAnimation( 8, 0, false );
				} else if ( Level.nudgeY == -256 ) {
			Level.player.setAnimation( 6, 0, false );
				}
			}

			// Sliding below 550 drains stallTimer; anything faster restores it to 500.
			if ( Level.approxLength( Level.velocityX, Level.velocityY ) < 550 ) {
				stallTimer -= d;
			} else {
				stallTimer = 500;
			}

			if ( cooldown <= 0 ) {
				Level.spawnParticle( ( Level.player.posX >> 16 ) + Level.nextRandom( 4 ) - 2, ( Level.player.posY >> 16 ) + Level.nextRandom( 4 ) - 2, 13 );

				cooldown = 40;
			}
		} else {

		// A real bounce counts toward the limit and, with unlock bit 1, starts 900 of spark trail.
		if ( hasFlag( DCTuxedo.unlockBits, 1 ) ) {
				sparkTimer = 900;
			}

			Level.bounceCount++;

			Level.player.setAnimation( 3 + Level.nextRandom( 3 ), -1, false );

			if ( !hitFlag ) {
				hitFlag = true;

				Level.spawnSpray( ( Level.player.posX >> 16 ) + Level.moveX, ( Level.player.posY >> 16 ) + Level.moveY );
		}
			}

	}

	/**
	 * Finished when the hit count equals the bear total. Levels with a fleeing bear go to state 5
	 * with a 3500 pan centring primarySprite; others go straight to state 2. Callers use the
	 * result to skip camera work.
	 */
	public static final boolean checkFinished() {
		if ( Level.getBearTotal() == Level.getBearsHit() ) {
			recordHits();

			if ( DCTuxedo.hasFleeingBear ) {
				fadeTimer = 0;

				state = 5;

				int centerX = Level.primarySprite.posX, centerY = Level.primarySprite.posY;

				Level.startPan( centerX - ( DCTuxedo.screenWidth >> 1 ), centerY - ( DCTuxedo.screenHeight >> 1 ), 3500 );
			} else {
				state = 2;
			}

			return true;
		}

		return false;
	}

	public static final void paintHud( Graphics g ) {

		int count = lives;

		// The lives counter is anchored to the spawn point in the world, so it scrolls with the
		// camera.
		int x = ( Level.spawnX >> 16 ) - Level.cameraX + 15;

		int y = ( Level.spawnY >> 16 ) - Level.cameraY + 19;

// digit background
		hudSprites[ 2 ].draw( g, x, y );

		x += 4;

		y += 4;

		// The tens digit is drawn only from 10 up, but the units position advances either way, so
		// 7 and 12 put their units digit in the same place.
		if ( count >= 10 ) {
		hudSprites[ 3 ].setFrame( count / 10 );

		hudSprites[ 3 ].draw( g, x, y );
		}

		x = x + ( hudSprites[ 3 ].getWidth() + 4 );

		hudSprites[ 3 ].setFrame( count % 10 );

		hudSprites[ 3 ].draw( g, x, y );

		x = x + hudSprites[ 3 ].getWidth();

		if ( DCTuxedo.hasFleeingBear ) {
			paintBar( g );
		} else {
			Level.drawTopBar( g, Level.getBearsHit(), required, true, Level.flagIcon );
		}
	}
	/**
	 * Draws a vertical meter 6 wide near the right edge, above the footer; the filled part at the
	 * bottom is the hits still left. needed must be nonzero, as it divides. E.g. needed 4, left 2
	 * and innerH 100 leave 50 empty and 50 filled.
	 */
	private static final void paintBar( Graphics g ) {
		int left = Level.bearHitsLeft;

		int needed = Level.bearHitsNeeded;

	int innerH = ( ( DCTuxedo.screenHeight >> 1 ) - 1 - 1 - Platform.getFooterHeight() );
int h = ( ( DCTuxedo.screenHeight >> 1 ) - Platform.getFooterHeight() );
int emptyH = innerH * ( needed - left ) / needed;
int x = DCTuxedo.screenWidth - 4 - 6, y = DCTuxedo.screenHeight - 4 - h - Platform.getFooterHeight();
int rs = 0xf9, gs = 0xd1, bs = 0x00, re = 0xdb, ge = 0x62, be = 0x25;

		// The colour moves from the start colour toward the end colour as left grows, e.g. red
		// 0xf9 + (0xdb - 0xf9) * 2 / 4 = 234 for half the hits left.
		int ri = rs + ( ( re - rs ) * left / needed ), gi = gs + ( ( ge - gs ) * left / needed ), bi = bs + ( ( be - bs ) * left / needed );

	// Outer frame first, then the dark inner well, then the fill, so each layer covers the
	// previous one.
	g.setColor( 0x542f1e );
g.fillRect( x, y, 6, h );
g.setColor( 0x311100 );
g.fillRect( x + 1, y + 1, 4, h - 1 - 1 );
g.setColor( ri, gi, bi );
g.fillRect( x + 1, y + 1 + emptyH, 4, innerH - emptyH );
	}

}
