/*
 * Runs the game's menus as one numbered state machine. update() reads KeyState for the current
 * static state and moves to other screens through setState. paint() draws the screen for that
 * state into GameCanvas.offGraphics. setState does per-screen setup first, such as resetting the
 * cursor, seeding the level picker or measuring help text, and it skips the switch itself while
 * GameCanvas.gameState is 1. Nearly all selection data is static (cursor, pageIndex,
 * itemIndex/itemPage and the pause and slot flags), so the static helpers and the instance methods
 * share it. State 0 plays the logo sequence and ends in runLoadingBar, which loads images step by
 * step before the main menu appears.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCursor {

	/**
	 * The current screen number; update() and paint() both switch on it. resetIntro() sets it to 0
	 * to replay the logo and loading sequence.
	 */
	public static int state = 1;
	/**
	 * These drive state 0 only. phase indexes GameImages.logoImages, countdown counts calls before
	 * the next logo, and progressWidth is the progress bar width in pixels.
	 */
	private int countdown, phase, progressWidth;
	/**
	 * Index of the highlighted row in the list the current screen shows. moveCursor wraps it, and
	 * setState sets it back to 0 on most transitions.
	 */
	public static int cursor;
	/**
	 * Selected cell of the 12-cell grid in state 26, from 0 to 11, moved by moveCursorGrid.
	 */
	public static int pageIndex = 0;
	public boolean finished;
	/**
	 * The constructor sets rowCount and baseY. rowCount is how many highFont lines fit the screen
	 * height. baseY is one pixel above the bottom of headerImage, and the menus are laid out from
	 * it.
	 */
	public static int scrollOffset, rowCount, baseY;
	/**
	 * Selection in the level picker (state 19): itemIndex runs 0..31 within a page, and itemPage
	 * runs 1..3. setState(19) seeds both from SaveStore.
	 */
	public static int itemIndex = 0, itemPage = 1;
	/**
	 * Set when the language screen (35) is opened from settings, so a choice returns to settings
	 * (13) instead of going on to state 32.
	 */
	public static boolean pendingReturn = false;
	/**
	 * While pausedFlag is true, Back from states 26 and 30 returns to the board instead of the
	 * main menu, and pendingSoundOn waits. slotSelected makes the slot list (17) clear a slot
	 * instead of starting one. resumeFlag sends an occupied slot straight to the level picker.
	 */
	public static boolean pausedFlag = false, slotSelected = false,
			resumeFlag = false, fastMode = false;
	/**
	 * The sound flags are raised by the menu toggles and applied at the top of the next update().
	 * The SaveStore option changes there, not at the key press.
	 */
	private boolean pendingSoundOff = false;
	public boolean pendingSoundOn = false;
	/**
	 * The main menu list. It is gameItemsExtended when the catalog URL flag is set and gameItems
	 * otherwise; the extended list adds item 169, which opens state 36.
	 */
	static int[] menuItems;
	private static String titleText;
	/**
	 * Help text paging for state 3. textLines is the wrapped line count, scrollPos is the first
	 * shown line, stringId is the text to show, and visibleLines is how many lines fit.
	 */
	private static int textLines, scrollPos, stringId, visibleLines;
	/**
	 * First row shown by drawScrollMenu; it persists between paints so the window only moves when
	 * the cursor leaves it.
	 */
	private static int viewOffset = 0;
	/**
	 * Each list holds text ids. update() switches on the id of the selected row, not on its
	 * position, so reordering a list changes only what is shown.
	 */
	final int[] playItems = { 20, 17, 23 },
			optionItems = { 155, 156, 157, 158, 159 },
			helpItems = { 143, 144, 145, 146, 24 };
	static final int[] gameItems = { 16, 18, 19, 21, 25 },
			gameItemsExtended = { 16, 18, 19, 21, 169, 25 };
	/**
	 * One drawFrame id per grid cell, indexed by pageIndex in renderThumbnail.
	 */
	static final int[] thumbnailFrames = { 117, 118, 119, 120, 121, 122, 123,
			124, 125, 126, 127, 128 };
	/**
	 * Entry 0 is rewritten between 65 and 66 to match the sound option, so the settings menu shows
	 * the current state and the switch picks the opposite action.
	 */
	int[] settingsItems = { 66, 27, 154 };
	/**
	 * confirmItems feeds the shared two-row prompt screens and drawSlotList. yesNoItems feeds
	 * state 25.
	 */
	int[] confirmItems, yesNoItems;
	/**
	 * Name records for the three slots, reloaded when the slot list opens. A first byte of 0 marks
	 * an empty slot.
	 */
	private byte[][] saveSlots;
	/**
	 * Scrolling text for state 2. slideY is its current top, slideLimit its total height in
	 * pixels, and slideWidth its wrapped line count.
	 */
	private int slideY, slideLimit, slideWidth;
	private String currentText;
	private HighScores highScores;
	/**
	 * Cache for the grid thumbnail. The image is redrawn only when the requested frame differs
	 * from cachedFrame, and -1 forces the first draw.
	 */
	public static int cachedFrame = -1;
	public static Image cacheImage = null;
	/**
	 * handleKeyInput caps nameBuffer at 10 characters and pinBuffer at 3. State 20 edits
	 * pinBuffer, and setState(20) replaces it with an empty one.
	 */
	private static StringBuffer nameBuffer = new StringBuffer(10), pinBuffer = new StringBuffer(
			3);
	/**
	 * charCycle is the position in the current multi-tap table, or -1 when no letter is pending.
	 * lastKey is the last key flag handled. cursorTimer counts calls until a pending letter is
	 * committed, or is -1 when idle.
	 */
	private static int charCycle = -1, lastKey = -1, cursorTimer = -1;
	/**
	 * While true, the next letter key appends a character instead of overwriting the last one.
	 */
	private static boolean firstKeyPress = true;
	/**
	 * Multi-tap tables for the letter keys. Each ends with its digit, and cycleKey wraps back to
	 * the first letter after the digit.
	 */
	private static final char[] key2Chars = { 'A', 'B', 'C', '2' }, key3Chars = {
			'D', 'E', 'F', '3' }, key4Chars = { 'G', 'H', 'I', '4' },
			key5Chars = { 'J', 'K', 'L', '5' }, key6Chars = { 'M', 'N', 'O',
					'6' }, key7Chars = { 'P', 'Q', 'R', 'S', '7' },
			key8Chars = { 'T', 'U', 'V', '8' }, key9Chars = { 'W', 'X', 'Y',
					'Z', '9' };

	/**
	 * The constructor reads GameCanvas fonts, the screen size and GameImages.headerImage, so those
	 * must be ready before it runs. It also loads the start images and refreshes SpriteManager's
	 * active cells.
	 */
	public MenuCursor() {
		confirmItems = new int[] { 71, 72 };
		yesNoItems = new int[] { 92, 93 };
		System.out.println(" MENU CONSTRUCTOR  ");
		finished = false;
		GameImages.loadStartImages();
		SpriteManager.updateActive();
		highScores = new HighScores();
		rowCount = GameCanvas.screenHeight / GameCanvas.highFont.lineHeight;
		baseY = GameImages.headerImage.getHeight() - 1;
	}

	/**
	 * Clears pendingReturn so a later language choice goes on to state 32. A value below 1 opens
	 * the language screen (35); any other value opens state 32.
	 */
	public static void returnToState(final byte value) {
		pendingReturn = false;
		if (value < 1) {
			setState(35);
			return;
		}
		setState(32);
	}

	/**
	 * Replays the intro from the growing bar: phase 0 with an empty bar and a full countdown.
	 */
	private void resetIntro() {
		setState(0);
		phase = 0;
		progressWidth = 0;
		countdown = 30;
	}

	/**
	 * Runs the setup for newState, then decides whether cursor is reset, and switches only when
	 * GameCanvas.gameState is not 1.
	 */
	public static void setState(final int newState) {
		// Entering the grid (26) reloads the screen images and rebuilds the sprite set before
		// SpriteManager.updateActive marks which cells are open.
		if (newState == 26) {
			GameImages.collectGarbageAfterLoad();
			GameImages.initScreenImages();
			SpriteManager.clearSprites();
			SpriteManager.updateActive();
			cursor = 0;
		} else if (newState == 19) {
			// The stored stage is zero-based and the page is one-based, so stage 0 opens page 1.
			itemPage = SaveStore.getStage() + 1;
			itemIndex = SaveStore.getLevel();
		} else if (newState == 20) {
			pinBuffer = new StringBuffer(3);
			// A multi-tap cycle left from the last entry would replace a letter the new buffer
			// does not have.
			firstKeyPress = true;
			charCycle = -1;
		} else if (newState == 1) {
			// Names are reloaded only when a slot is selected (selectedSlot is -1 when none is).
			if (SaveStore.selectedSlot != -1) {
				SaveStore.loadPlayerNames();
			}
			if (BigKahunaReef.hasCatalogUrl) {
				menuItems = gameItemsExtended;
			} else {
				menuItems = gameItems;
			}
		}
		// Example: a 208-pixel screen with font spacing 12 and highFont spacing 14 gives
		// visibleLines = (208 - 12) / 14 = 14.
		if (newState == 3) {
			scrollPos = 0;
			titleText = BitmapFont.getText(stringId);
			// textLines holds the wrapped line count; scrolling stops when the last line is visible.
			textLines = GameCanvas.highFont.wrapLineCount(titleText, GameCanvas.screenWidth - 6
					- GameImages.upDownArrowsImage.getWidth());
			visibleLines = (GameCanvas.screenHeight - GameCanvas.font.lineSpacing())
					/ GameCanvas.highFont.lineSpacing();
		}
		// The cursor is kept when entering 30, 3 or 2 from any state but 1, so returning from a
		// help page leaves the same help item highlighted.
		if (state == 1
				|| (newState != 30 && newState != 3 && newState != 2)) {
			cursor = 0;
		}
		if (newState == 32) {
			// Flipping the lowest bit of the stored options picks the starting row: options 0
			// gives cursor 1, and options 1 gives cursor 0.
			cursor = SaveStore.getGameOptions() ^ 1;
		}
		// The side effects above always run, but the state itself only changes when GameCanvas.gameState
		// is not 1.
		if (GameCanvas.gameState != 1) {
			state = newState;
		}
	}

	/**
	 * Handles one round of input for the current state. Most branches return right after the first
	 * key they act on, so one round performs at most one action.
	 */
	public final void update() {
		if (pendingSoundOff) {
			pendingSoundOff = false;
			SaveStore.clearOption(1);
		}
		if (pendingSoundOn && !pausedFlag) {
			pendingSoundOn = false;
			GameCanvas.music.play(0);
			SaveStore.setOption(1);
		}
		// The label lets the nested item switches leave the whole state switch with break l1.
		l1: switch (state) {
		case 0:
			// Key 16 during logo phases 1 and 2 skips to the next logo. It is ignored while the
			// bar grows (phase 0) and during loading (phase 3).
			if (KeyState.isKeyHeld(16) != 0 && phase != 0 && phase != 3) {
				if (phase > 0 && phase < 3) {
					phase++;
					if (phase < GameImages.logoImages.length) {
						progressWidth = 0;
						countdown = 30;
					} else {
						runLoadingBar();
					}
				}
				countdown = 30;
				return;
			}
			// Phase 0 grows the bar by barMax/32 per call. Example: a screen width of 240 gives
			// barMax 192 and a step of 6, so the 33rd call reaches 198 > 192 and moves to phase 1.
			if (phase == 0) {
				final int barMax = GameCanvas.screenWidth * 8 / 10;
				progressWidth += barMax / 32;
				if (progressWidth > barMax) {
					countdown = 30;
					phase = 1;
				}
				return;
			}
			if (phase == 3) {
				runLoadingBar();
				return;
			}
			// From a countdown of 30 the value drops below 0 on the 31st call. Past the last logo
			// the loading sequence runs.
			--countdown;
			if (countdown < 0) {
				++phase;
				if (phase < GameImages.logoImages.length) {
					progressWidth = 0;
					countdown = 30;
				} else {
					runLoadingBar();
				}
				return;
			}
			break;
		case 1:
			if (KeyState.isKeyHeld(1) != 0) {
				moveCursor(0, menuItems.length);
				return;
			}
			if (KeyState.isKeyHeld(2) != 0) {
				moveCursor(1, menuItems.length);
				return;
			}
			// Either key 16 or the device select key confirms the highlighted item.
			if (KeyState.isKeyHeld(16) != 0
					|| KeyState.isKeyHeld(GameCanvas.selectKey) != 0) {
				switch (menuItems[cursor]) {
				case 16: {
					setState(31);
					return;
				}
				case 18: {
					setState(26);
					return;
				}
				case 21: {
					setState(30);
					return;
				}
				// Before settings open, entry 0 is set to 65 when option 1 is on and to 66
				// otherwise.
				case 19: {
					if (SaveStore.hasOption(1)) {
						settingsItems[0] = 65;
					} else {
						settingsItems[0] = 66;
					}
					setState(13);
					return;
				}
				case 25: {
					setState(15);
					return;
				}
				case 169: {
					setState(36);
					return;
				}
				}
				return;
			}
			break;
		// Name entry. Row 0 is the text field and row 1 confirms; flags 1048576 and 2097152 move
		// between the two rows.
		case 20:
			if (KeyState.isKeyHeld(1048576) != 0) {
				moveCursor(0, 2);
				return;
			}
			if (KeyState.isKeyHeld(2097152) != 0) {
				moveCursor(1, 2);
				return;
			}
			if (KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
				setState(17);
				return;
			}
			switch (cursor) {
			case 1:
				if (KeyState.isKeyHeld(16) != 0 || KeyState.isKeyHeld(GameCanvas.selectKey) != 0) {
					// An empty name is ignored. Otherwise it is encoded, stored for the selected
					// slot and the game state is reset before the level starts.
					if (pinBuffer.length() > 0) {
						SaveStore.saveSelectedName(BitmapFont.encode(pinBuffer
								.toString()));
						SaveStore.resetGameState(true);
						GameCanvas.board.startLevel();
						if (BigKahunaReef.hasCatalogUrl) {
							menuItems = gameItemsExtended;
						} else {
							menuItems = gameItems;
						}
						finished = true;
						return;
					}
					return;
				}
				break;
			case 0:
				// a pending multi-tap letter is committed once its timer runs out
				if (cursorTimer >= 0) {
					--cursorTimer;
					if (cursorTimer < 0) {
						firstKeyPress = true;
						charCycle = -1;
					}
				}
				// An exception from key handling is printed so that it does not end this round of
				// update().
				try {
					handleKeyInput(pinBuffer);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return;
			}
			break;
		case 3:
			if (KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
				setState(30);
			}
			// Paging down stops once the last line is visible. Example: 20 lines with 14 visible
			// let scrollPos reach 6.
			if (KeyState.isKeyHeld(18) != 0
					&& scrollPos + visibleLines < textLines) {
				++scrollPos;
			}
			if (KeyState.isKeyHeld(1) != 0 && scrollPos > 0) {
				--scrollPos;
				return;
			}
			break;
		case 4: {
			if (KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
				setState(31);
			}
			return;
		}
		case 2:
			// The text rises 3 pixels per call. Once it is entirely above the top edge (slideY +
			// slideLimit < 0), it restarts at the bottom of the screen.
			slideY -= 3;
			if (slideY + slideLimit < 0) {
				slideY = GameCanvas.screenHeight;
			}
			if (KeyState.isKeyHeld(16) != 0 || KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
				setState(30);
				return;
			}
			break;
		// These share one two-row prompt built from confirmItems. The action depends on whether
		// the highlighted item is 71 or the other one, and then on the current state.
		case 21:
		case 22:
		case 14:
		case 15:
		case 16:
		case 27:
		case 28:
		case 33:
		case 36:
		case 32:
			if (KeyState.isKeyHeld(1) != 0) {
				moveCursor(0, confirmItems.length);
				return;
			}
			if (KeyState.isKeyHeld(2) != 0) {
				moveCursor(1, confirmItems.length);
				return;
			}
			if (KeyState.isKeyHeld(16) == 0 && KeyState.isKeyHeld(GameCanvas.selectKey) == 0) {
				break;
			}
			if (confirmItems[cursor] != 71) {
				// This branch handles the item that is not 71.
				if (state == 16) {
					setState(17);
					return;
				}
				if (state == 21) {
					GameCanvas.board.startNewGame();
					finished = true;
					return;
				}
				if (state == 22) {
					setState(13);
					return;
				}
				if (state == 27) {
					// With slotSelected set, the selection is cleared and a reset record is saved
					// before settings reopen.
					if (slotSelected) {
						SaveStore.selectSlot(-1);
						SaveStore.resetGameState(true);
						SaveStore.loadPlayerNames();
						SaveStore.saveGameRecord();
						slotSelected = false;
					}
					setState(13);
					return;
				}
				if (state == 28) {
					setState(25);
					return;
				}
				// The music is stopped and flagged off, and the intro and loading sequence then
				// run again from resetIntro.
				if (state == 32) {
					GameCanvas.music.release();
					GameCanvas.music.setEnabled(false);
					pendingSoundOff = true;
					resetIntro();
					return;
				}
				if (state == 33) {
					// Returns to the board as it was, marked for redraw.
					GameCanvas.board.redraw = true;
					GameCanvas.board.levelComplete = false;
					GameCanvas.startBoard();
					return;
				}
				setState(1);
				return;
			} else {
				// From here on the highlighted item is 71. State 14 stores the high score table
				// and stays on the same screen.
				if (state == 14) {
					highScores.save();
					return;
				}
				if (state == 21) {
					finished = true;
					return;
				}
				// Releases the music if there is any, opens the catalog and then ends the
				// application.
				if (state == 36) {
					if (GameCanvas.music != null) {
						GameCanvas.music.release();
					}
					openCatalog();
					GameCanvas.midlet.destroyApp(true);
					return;
				}
				if (state == 15) {
					GameCanvas.quit();
					return;
				}
				// State 27 skips this block and clears the selected slot at the end of the branch.
				if (state != 27) {
					if (state == 28) {
						// the slot's saved score goes into the table, not the last game's
						BoardGame.score = SaveStore.getScore();
						loadSave();
						setState(19);
						return;
					}
					// Mirror of the other path: the music is flagged on and the intro replays.
					if (state == 32) {
						GameCanvas.music.setEnabled(true);
						pendingSoundOn = true;
						resetIntro();
						return;
					}
					if (state == 33) {
						// Restarts the current level with the score it had when the level began,
						// then returns to the board.
						GameCanvas.redrawPending = false;
						GameCanvas.board.levelComplete = false;
						BoardGame.score = BoardGame.lastScore;
						GameCanvas.board.loadLevel(GameCanvas.board.levelNumber);
						GameCanvas.board.startNewGame();
						GameCanvas.board.unpause();
						GameCanvas.startBoard();
						return;
					}
					// States 16 and 22 do nothing on item 71.
					break;
				}
				SaveStore.clearSelectedSlot();
				SaveStore.resetGameState(true);
				SaveStore.loadPlayerNames();
				SaveStore.saveGameRecord();
				setState(13);
				slotSelected = false;
				return;
			}
		// Slot list with three rows. Back returns to settings in clear mode and to the play menu
		// otherwise, and either way leaves clear mode.
		case 17:
			if (KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
				if (slotSelected) {
					setState(13);
				} else {
					setState(31);
				}
				slotSelected = false;
				return;
			}
			if (KeyState.isKeyHeld(1) != 0) {
				moveCursor(0, 3);
				return;
			}
			if (KeyState.isKeyHeld(2) != 0) {
				moveCursor(1, 3);
				return;
			}
			// The check on cursor < 3 keeps saveSlots[cursor] within the three loaded records.
			if ((KeyState.isKeyHeld(16) != 0 || KeyState.isKeyHeld(GameCanvas.selectKey) != 0) && cursor < 3) {
				SaveStore.selectSlot(cursor);
				// In normal mode an occupied slot opens the level picker (when resumeFlag is set)
				// or state 25, and an empty slot opens name entry. In clear mode only an occupied
				// slot leads on, to the confirm screen 27.
				if (!slotSelected) {
					if (saveSlots[cursor][0] != 0) {
						if (resumeFlag) {
							setState(19);
							resumeFlag = false;
						} else {
							setState(25);
						}
					} else {
						setState(20);
					}
				} else if (saveSlots[cursor][0] != 0) {
					setState(27);
				}
				return;
			}
			break;
		case 25:
			if (KeyState.isKeyHeld(1) != 0) {
				moveCursor(0, yesNoItems.length);
				return;
			}
			if (KeyState.isKeyHeld(2) != 0) {
				moveCursor(1, yesNoItems.length);
				return;
			}
			if (KeyState.isKeyHeld(16) != 0 || KeyState.isKeyHeld(GameCanvas.selectKey) != 0) {
				// For both items, a finished game takes a shorter path: item 92 returns to the
				// main menu and item 93 returns to the board.
				switch (yesNoItems[cursor]) {
				case 92: {
					if (GameCanvas.board.gameFinished) {
						GameCanvas.board.gameFinished = false;
						setState(1);
						break l1;
					}
					GameCanvas.redrawPending = false;
					GameCanvas.board.startLevel();
					if (BigKahunaReef.hasCatalogUrl) {
						menuItems = gameItemsExtended;
					} else {
						menuItems = gameItems;
					}
					finished = true;
					break l1;
				}
				case 93: {
					if (GameCanvas.board.gameFinished) {
						GameCanvas.board.redraw = true;
						GameCanvas.board.gameFinished = false;
						GameCanvas.startBoard();
						break l1;
					}
					// The break leaves only the item switch, so the return after it ends the call.
					setState(28);
					break;
				}
				}
				return;
			}
			break;
		// Grid of 12 cells moved by flags 1, 2, 8 and 4. Select passes the cell number to
		// SpriteManager.placeSprite.
		case 26:
			if (KeyState.isKeyHeld(1) != 0) {
				moveCursorGrid(0);
				return;
			}
			if (KeyState.isKeyHeld(2) != 0) {
				moveCursorGrid(1);
				return;
			}
			if (KeyState.isKeyHeld(8) != 0) {
				moveCursorGrid(2);
				return;
			}
			if (KeyState.isKeyHeld(4) != 0) {
				moveCursorGrid(3);
				return;
			}
			if (KeyState.isKeyHeld(16) != 0 || KeyState.isKeyHeld(GameCanvas.selectKey) != 0) {
				SpriteManager.placeSprite((byte) pageIndex);
				return;
			}
			if (KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
				// When the grid was opened from pause, Back reloads the current level and returns
				// to the board instead of the main menu.
				if (pausedFlag) {
					GameImages.collectGarbage();
					GameCanvas.board.loadLevel(GameCanvas.board.levelNumber);
					GameCanvas.board.startNewGame();
					GameCanvas.startBoard();
					pausedFlag = false;
					return;
				}
				GameImages.collectGarbage();
				GameImages.loadMenuImages();
				setState(1);
				return;
			}
			break;
		case 30:
			if (KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
				// When opened from pause, Back returns to the board instead of to state 1.
				if (pausedFlag) {
					cursor = 0;
					GameCanvas.startBoard();
					GameCanvas.board.redraw = true;
					pausedFlag = false;
				} else {
					setState(1);
				}
			}
			if (KeyState.isKeyHeld(1) != 0) {
				moveCursor(0, helpItems.length);
				return;
			}
			if (KeyState.isKeyHeld(2) != 0) {
				moveCursor(1, helpItems.length);
				return;
			}
			if (KeyState.isKeyHeld(16) == 0 && KeyState.isKeyHeld(GameCanvas.selectKey) == 0) {
				break;
			}
			// Items 143 to 146 open the text pages 147 to 150 in state 3. Item 24 starts the
			// scrolling text of state 2.
			switch (helpItems[cursor]) {
			case 143: {
				stringId = 147;
				setState(3);
				break l1;
			}
			case 144: {
				stringId = 148;
				setState(3);
				break l1;
			}
			case 145: {
				stringId = 149;
				setState(3);
				break l1;
			}
			case 146: {
				stringId = 150;
				setState(3);
				break;
			}
			case 24: {
				// The text starts just below the screen. Example: 10 wrapped lines at spacing 14
				// give slideLimit = (10 + 2) * 14 = 168 pixels.
				slideY = GameCanvas.screenHeight;
				currentText = BitmapFont.getText(0);
				slideWidth = GameCanvas.highFont.wrapLineCount(currentText, GameCanvas.screenWidth);
				slideLimit = (slideWidth + 2) * GameCanvas.highFont.lineSpacing();
				setState(2);
				scrollOffset = 0;
				break l1;
			}
			}
			return;
		case 31:
			if (KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
				setState(1);
				return;
			}
			if (KeyState.isKeyHeld(1) != 0) {
				moveCursor(0, playItems.length);
				return;
			}
			if (KeyState.isKeyHeld(2) != 0) {
				moveCursor(1, playItems.length);
				return;
			}
			if (KeyState.isKeyHeld(16) == 0 && KeyState.isKeyHeld(GameCanvas.selectKey) == 0) {
				break;
			}
			switch (playItems[cursor]) {
			// Both items open the slot list, and fastMode records which one was chosen. The slot
			// names are loaded after setState so that paint sees them.
			case 17:
			case 20: {
				fastMode = (playItems[cursor] == 17);
				setState(17);
				saveSlots = SaveStore.loadPlayerNames();
				break l1;
			}
			case 23: {
				setState(4);
				break;
			}
			}
			return;
		// This screen only waits for a confirm key, then returns to the main menu.
		case 34:
			if (KeyState.isKeyHeld(16) == 0 && KeyState.isKeyHeld(GameCanvas.selectKey) == 0) {
				break;
			}
			setState(1);
			return;
		case 13:
			if (KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
				setState(1);
			}
			if (KeyState.isKeyHeld(1) != 0) {
				moveCursor(0, settingsItems.length);
				return;
			}
			if (KeyState.isKeyHeld(2) != 0) {
				moveCursor(1, settingsItems.length);
				return;
			}
			if (KeyState.isKeyHeld(16) == 0 && KeyState.isKeyHeld(GameCanvas.selectKey) == 0) {
				break;
			}
			switch (settingsItems[cursor]) {
			// Turning sound off releases and disables the music at once; the stored option is
			// cleared by the next update().
			case 65: {
				settingsItems[0] = 66;
				GameCanvas.music.release();
				GameCanvas.music.setEnabled(false);
				pendingSoundOff = true;
				return;
			}
			case 66: {
				settingsItems[0] = 65;
				GameCanvas.music.setEnabled(true);
				pendingSoundOn = true;
				return;
			}
			// Item 27 shows the slot list in clear mode when no slot is selected or the selected
			// slot is empty. Otherwise it asks for confirmation in state 27.
			case 27: {
				if (SaveStore.selectedSlot == -1
						|| SaveStore.playerNames[SaveStore.selectedSlot][0] == 0) {
					setState(17);
					saveSlots = SaveStore.loadPlayerNames();
					slotSelected = true;
					return;
				}
				setState(27);
				return;
			}
			case 154: {
				pendingReturn = true;
				setState(35);
				break;
			}
			}
			break;
		// Items 155 to 159 set languages 1 to 5. After a choice the screen returns to settings or
		// goes on to state 32, depending on pendingReturn.
		case 35:
			if (KeyState.isKeyHeld(1) != 0) {
				moveCursor(0, optionItems.length);
				return;
			}
			if (KeyState.isKeyHeld(2) != 0) {
				moveCursor(1, optionItems.length);
				return;
			}
			if (KeyState.isKeyHeld(16) == 0 && KeyState.isKeyHeld(GameCanvas.selectKey) == 0) {
				break;
			}
			switch (optionItems[cursor]) {
			case 155: {
				GameCanvas.setLanguage((byte) 1);
				break;
			}
			case 156: {
				GameCanvas.setLanguage((byte) 2);
				break;
			}
			case 157: {
				GameCanvas.setLanguage((byte) 3);
				break;
			}
			case 158: {
				GameCanvas.setLanguage((byte) 4);
				break;
			}
			case 159: {
				GameCanvas.setLanguage((byte) 5);
				break;
			}
			}
			if (pendingReturn) {
				pendingReturn = false;
				setState(13);
				return;
			}
			setState(32);
			return;
		case 19:
			if (KeyState.isKeyHeld(16) != 0 || KeyState.isKeyHeld(GameCanvas.selectKey) != 0) {
				// A level can be picked if its page is below the best stage's page, or if it is on
				// that page at an index no higher than the best level. For example, best stage 0
				// and best level 5 unlock page 1 entries 0..5 only. paint() repeats this test for
				// the unlocked marker, so the two must be changed together.
				if ((itemIndex <= SaveStore.getBestLevel() && itemPage == SaveStore
						.getBestStage() + 1)
						|| itemPage < SaveStore.getBestStage() + 1) {
					// The picker stores the page as a zero-based stage, so page 2 is saved as
					// stage 1.
					SaveStore.resetGameState(false);
					SaveStore.setLevel(itemIndex);
					SaveStore.setStage(itemPage - 1);
					GameCanvas.board.startLevel();
					if (BigKahunaReef.hasCatalogUrl) {
						menuItems = gameItemsExtended;
					} else {
						menuItems = gameItems;
					}
					finished = true;
					return;
				}
				break;
			} else {
				// Moving past index 31 goes to index 0 on the next page, and page 3 wraps to page
				// 1. Example: page 3, index 31 becomes page 1, index 0.
				if (KeyState.isKeyHeld(8) != 0) {
					if (itemIndex >= 31) {
						itemIndex = 0;
						itemPage = ((itemPage == 3) ? 1 : (itemPage + 1));
						break;
					}
					++itemIndex;
					break;
				} else if (KeyState.isKeyHeld(4) != 0) {
					if (itemIndex <= 0) {
						itemIndex = 31;
						itemPage = ((itemPage == 1) ? 3 : (itemPage - 1));
						break;
					}
					--itemIndex;
					break;
				} else {
					if (KeyState.isKeyHeld(GameCanvas.backKey) != 0) {
						setState(1);
						return;
					}
					break;
				}
			}
		}
	}

	/**
	 * Draws the bytes centred horizontally in the plain font, one pixel above baseY.
	 */
	private static void drawSlotText(final byte[] text) {
		final int baseLine = baseY - 1;
		GameCanvas.font.drawText(GameCanvas.offGraphics, GameCanvas.screenWidth >> 1, baseLine, text);
	}

	public final void showText(final int id) {
		drawSlotText(BitmapFont.getTextBytes(id));
	}

	/**
	 * menuSelectionBoxImage holds two stacked halves, and each row is one half high. Rows start at
	 * baseY - 4 + 4*boxHeight/3 and are boxHeight + 1 apart; with boxHeight 18 the first row is at
	 * baseY + 20 and the second at baseY + 39.
	 */
	private void drawVerticalMenu(final int[] items) {
		final int width = GameImages.menuSelectionBoxImage.getWidth();
		final int boxHeight = GameImages.menuSelectionBoxImage.getHeight() >> 1;
		final int step = boxHeight + 1;
		final int centerX = GameCanvas.screenWidth >> 1;
		int y = baseY - 5;
		GameCanvas.drawImage(GameImages.menuBoxImage,
				GameCanvas.screenWidth - GameImages.menuBoxImage.getWidth() >> 1, y);
		++y;
		for (int length = items.length, k = 0; k < length; ++k) {
			final int x = GameCanvas.screenWidth - width >> 1;
			final int rowY = y + 4 * boxHeight / 3;
			GameCanvas.setClip(x, rowY, width, boxHeight);
			drawHighlight(x, rowY, cursor == k);
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.highFont.drawText(GameCanvas.offGraphics, centerX, rowY, items[k]);
			y += step;
		}
	}

	/**
	 * Shows items.length - 1 rows at a time and draws arrows beside the list.
	 */
	public final void drawScrollMenu(final int[] items) {
		final int width = GameImages.menuSelectionBoxImage.getWidth();
		final int boxHeight = GameImages.menuSelectionBoxImage.getHeight() >> 1;
		final int step = boxHeight + 1;
		final int centerX = GameCanvas.screenWidth >> 1;
		int y = baseY - 5;
		GameCanvas.drawImage(GameImages.menuBoxImage,
				GameCanvas.screenWidth - GameImages.menuBoxImage.getWidth() >> 1, y);
		// keep the selected row inside the visible window of rows
		final int count = items.length - 2;
		// Example with 6 items: count is 4, so rows viewOffset to viewOffset + 4 are drawn. Cursor
		// 5 sets viewOffset to 1, and cursor 0, reached by wrapping, jumps the window back to the
		// top.
		if (cursor == 0) {
			viewOffset = 0;
		} else if (cursor < viewOffset) {
			viewOffset = cursor;
		} else if (cursor > viewOffset + count) {
			viewOffset = cursor - count;
		}
		int row = viewOffset;
		int limit = count + viewOffset;
		++limit;
		for (; row < limit; ++row) {
			final int x = GameCanvas.screenWidth - width >> 1;
			final int rowY = y + 4 * boxHeight / 3 + 3;
			GameCanvas.setClip(x, rowY, width, boxHeight);
			drawHighlight(x, rowY, cursor == row);
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.highFont.drawText(GameCanvas.offGraphics, centerX, rowY, items[row]);
			y += step;
		}
		// The arrow image is split into quarters. The clip shows one quarter at the right edge,
		// with the image raised by one quarter, and one at the left edge.
		GameImages.getUpDownArrowsImage();
		final int arrowH = GameImages.upDownArrowsImage.getHeight() >> 2;
		final int arrowW = GameImages.upDownArrowsImage.getWidth();
		final int arrowY = baseY + 3;
		final int arrowX = GameCanvas.screenWidth - arrowW - 8;
		GameCanvas.offGraphics.setClip(arrowX, arrowY, arrowW, arrowH);
		GameCanvas.drawImage(GameImages.upDownArrowsImage, arrowX, arrowY - arrowH);
		GameCanvas.offGraphics.setClip(8, arrowY, arrowW, arrowH);
		GameCanvas.drawImage(GameImages.upDownArrowsImage, 8, arrowY);
		GameCanvas.offGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Uses the same layout as drawVerticalMenu, but draws raw byte strings such as player names.
	 */
	private void drawSaveList(final byte[][] array) {
		final int width = GameImages.menuSelectionBoxImage.getWidth();
		final int boxHeight = GameImages.menuSelectionBoxImage.getHeight() >> 1;
		final int step = boxHeight + 1;
		final int centerX = GameCanvas.screenWidth >> 1;
		int y = baseY - 5;
		GameCanvas.drawImage(GameImages.menuBoxImage,
				GameCanvas.screenWidth - GameImages.menuBoxImage.getWidth() >> 1, y);
		for (int length = array.length, k = 0; k < length; ++k) {
			final int x = GameCanvas.screenWidth - width >> 1;
			final int rowY = y + 4 * boxHeight / 3;
			GameCanvas.setClip(x, rowY, width, boxHeight);
			drawHighlight(x, rowY, cursor == k);
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.highFont.drawText(GameCanvas.offGraphics, centerX, rowY, array[k]);
			y += step;
		}
	}

	/**
	 * The selected row shifts the image up by one half so its lower half shows; an unselected row
	 * shows the upper half. The clip is left set to that box.
	 */
	public static void drawHighlight(final int x, final int y,
			final boolean selected) {
		final int width = GameImages.menuSelectionBoxImage.getWidth();
		final int height = GameImages.menuSelectionBoxImage.getHeight() >> 1;
		GameCanvas.setClip(x, y, width, height);
		if (selected) {
			GameCanvas.drawImage(GameImages.menuSelectionBoxImage, x, y - height);
		} else {
			GameCanvas.drawImage(GameImages.menuSelectionBoxImage, x, y);
		}
	}

	private static void drawFooterButton37() {
		// This icon sits at the soft key that goes back: at the right when the left soft key
		// selects, else at the left; drawFooterButton7 mirrors this.
		if (!GameCanvas.leftSoftKeySelects) {
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.font.drawIcon(GameCanvas.offGraphics, 2, GameCanvas.screenHeight - GameCanvas.font.lineHeight, 37);
			return;
		}
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.font.drawIcon(GameCanvas.offGraphics, GameCanvas.screenWidth - GameCanvas.font.iconWidth(37) - 2, GameCanvas.screenHeight
				- GameCanvas.font.lineHeight, 37);
	}

	/**
	 * Placed on the same side as icon 37.
	 */
	private static void drawFooterButton36() {
		if (!GameCanvas.leftSoftKeySelects) {
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.font.drawIcon(GameCanvas.offGraphics, 2, GameCanvas.screenHeight - GameCanvas.font.lineHeight, 36);
			return;
		}
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.font.drawIcon(GameCanvas.offGraphics, GameCanvas.screenWidth - GameCanvas.font.iconWidth(36) - 2, GameCanvas.screenHeight
				- GameCanvas.font.lineHeight, 36);
	}

	/**
	 * Placed on the side opposite icons 36 and 37, 3 pixels from the right edge when it sits on
	 * the right.
	 */
	public static void drawFooterButton7() {
		if (!GameCanvas.leftSoftKeySelects) {
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.font.drawIcon(GameCanvas.offGraphics, GameCanvas.screenWidth - GameCanvas.font.iconWidth(7) - 3, GameCanvas.screenHeight
					- GameCanvas.font.lineHeight, 7);
			return;
		}
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.font.drawIcon(GameCanvas.offGraphics, 2, GameCanvas.screenHeight - GameCanvas.font.lineHeight, 7);
	}

	/**
	 * Icon 38 is centred on the bottom line.
	 */
	public static void drawFooterButtonCentered() {
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.font.drawIcon(GameCanvas.offGraphics, GameCanvas.screenWidth - GameCanvas.font.iconWidth(38) >> 1, GameCanvas.screenHeight
				- GameCanvas.font.lineHeight, 38);
	}

	/**
	 * The cache image is 46 pixels narrower and 4 pixels shorter than the screen, and
	 * drawThumbnailScreen places it at (23, 4). The tiles therefore start at (-23, -4) so they
	 * line up with the screen background behind it.
	 */
	private static void renderThumbnail(final int frameIndex) {
		if (cachedFrame == frameIndex) {
			return;
		}
		if (cacheImage == null) {
			cacheImage = Image.createImage(GameCanvas.screenWidth - 46, GameCanvas.screenHeight - 4);
		}
		final Graphics g = cacheImage.getGraphics();
		// drawBackground clips and draws into g, the cache image's graphics, so the header is
		// included in the cached picture.
		drawBackground(g, -1);
		if (GameImages.tileImage != null) {
			final int w = GameImages.tileImage.getWidth();
			for (int i = -23; i < GameCanvas.screenWidth - 46; i += w) {
				for (int j = -4; j < GameCanvas.screenHeight - 4; j += w) {
					g.drawImage(GameImages.tileImage, i, j, 20);
				}
			}
		} else {
			g.setColor(255);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		GameCanvas.font.drawFrame(g, 0, 0, 11, thumbnailFrames[frameIndex],
				0, false, GameCanvas.font.lineHeight - 2);
		// The frame is recorded only after drawing, so a failed draw is retried on the next call.
		cachedFrame = frameIndex;
	}

	private void drawThumbnailScreen(final int frameIndex) {
		renderThumbnail(frameIndex);
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.offGraphics.drawImage(cacheImage, 23, 4, 20);
	}

	/**
	 * Draws the two confirmItems rows inside the lower part of menuBoxImage, at menuBoxImage
	 * height - 2*step - 6 below its top.
	 */
	private void drawSlotList() {
		final int width = GameImages.menuSelectionBoxImage.getWidth();
		final int boxHeight = GameImages.menuSelectionBoxImage.getHeight() >> 1;
		final int step = boxHeight + 1;
		final int centerX = GameCanvas.screenWidth >> 1;
		int y = baseY - 5;
		for (int length = confirmItems.length, k = 0; k < length; ++k) {
			final int x = GameCanvas.screenWidth - width >> 1;
			final int rowY = y + GameImages.menuBoxImage.getHeight() - 2
					* step - 6;
			GameCanvas.setClip(x, rowY, width, boxHeight);
			drawHighlight(x, rowY, cursor == k);
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.highFont.drawText(GameCanvas.offGraphics, centerX, rowY,
					confirmItems[k]);
			y += step;
		}
	}

	/**
	 * Cases that break fall through to drawFooterButton7 at the end; cases that return draw their
	 * own footer or none.
	 */
	public final void paint() {
		final Graphics graphics = GameCanvas.offGraphics;
		switch (state) {
		case 0: {
			// Logo phase 2 has a black background and the others white. The anchor 3 centres the
			// logo on the screen.
			graphics.setColor((phase == 2) ? 0 : 16777215);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.drawImage(GameImages.logoImages[phase], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
					3);
			// The intro bar starts one tenth in from the left, 9/10 of the way down the screen,
			// and stops 4 pixels above the bottom.
			if (phase == 0) {
				graphics.setColor(12294400);
				graphics.fillRect(GameCanvas.screenWidth * 1 / 10, GameCanvas.screenHeight * 9 / 10, progressWidth,
						GameCanvas.screenHeight - GameCanvas.screenHeight * 9 / 10 - 4);
				return;
			}
			if (phase == 3) {
				GameCanvas.offGraphics.setColor(12294400);
				GameCanvas.offGraphics.fillRect(0, GameCanvas.screenHeight - 9, progressWidth, 9);
				return;
			}
			final int iconHalf = GameCanvas.font.iconWidth(38) >> 1;
			GameCanvas.font.drawIcon(GameCanvas.offGraphics, (GameCanvas.screenWidth >> 1) - iconHalf, GameCanvas.screenHeight
					- GameCanvas.font.lineHeight, 38);
			return;
		}
		case 1: {
			clearScreen();
			if (BigKahunaReef.hasCatalogUrl) {
				drawScrollMenu(menuItems);
			} else {
				drawVerticalMenu(menuItems);
			}
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (SaveStore.selectedSlot != -1
					&& SaveStore.playerNames[SaveStore.selectedSlot][0] != 0) {
				drawSlotText(SaveStore.playerNames[SaveStore.selectedSlot]);
			}
			drawFooterButton7();
			return;
		}
		// The name field and the confirm row use the same two-half highlight. The second row sits
		// two steps below the first, leaving space for the text.
		case 20: {
			final int width = GameImages.menuSelectionBoxImage.getWidth();
			final int boxHeight = GameImages.menuSelectionBoxImage.getHeight() >> 1;
			final int step = boxHeight + 2;
			final int centerX = GameCanvas.screenWidth >> 1;
			int y = baseY - 5;
			clearScreen();
			GameCanvas.drawImage(GameImages.menuBoxImage,
					GameCanvas.screenWidth - GameImages.menuBoxImage.getWidth() >> 1, y);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			showText(79);
			for (int k = 0; k < 2; ++k) {
				final int x = GameCanvas.screenWidth - width >> 1;
				final int rowY = y + boxHeight + 8;
				GameCanvas.setClip(x, rowY, width, boxHeight);
				drawHighlight(x, rowY, cursor == k);
				y += ((k == 0) ? (2 * step) : step);
			}
			final int i = baseY - 5 + boxHeight + 8;
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.highFont.drawText(GameCanvas.offGraphics, centerX, i + 1, pinBuffer);
			// blinking text cursor after the entered name
			if (GameCanvas.frameCounter % 4 < 2) {
				// The line sits at the right edge of the centred text: centerX + w - w/2, where w
				// is the text width. For example w = 30 puts it at centerX + 15.
				GameCanvas.offGraphics.drawLine(centerX
						+ GameCanvas.highFont.stringWidth(pinBuffer.toString().trim())
						- (GameCanvas.highFont.stringWidth(pinBuffer.toString().trim()) >> 1), i + 1 - 1,
						centerX
								+ GameCanvas.highFont.stringWidth(pinBuffer.toString()
										.trim())
								- (GameCanvas.highFont.stringWidth(pinBuffer
										.toString().trim()) >> 1), i + 1
								+ GameCanvas.highFont.lineHeight - 3);
			}
			final int lineY = i + step;
			final int hintY = lineY + step;
			GameCanvas.highFont.drawText(GameCanvas.offGraphics, centerX, hintY + 1, 37);
			drawFooterButton36();
			break;
		}
		case 2: {
			final int centerX = GameCanvas.screenWidth >> 1;
			clearScreen();
			GameCanvas.highFont.drawFrame(graphics, centerX, slideY, 1, 0, scrollOffset, true,
					GameCanvas.highFont.lineHeight);
			GameCanvas.highFont.drawFrame(graphics, centerX, slideY, slideWidth, 0, scrollOffset, true,
					GameCanvas.highFont.lineHeight);
			drawBottomBar();
			drawFooterButton36();
			return;
		}
		// Empty slots show text 32 instead of a name.
		case 17: {
			final byte[][] strings = new byte[3][];
			for (int l = 0; l < 3; ++l) {
				strings[l] = BitmapFont.getTextBytes(32);
				if (SaveStore.playerNames[l][0] != 0) {
					strings[l] = SaveStore.playerNames[l];
				}
			}
			clearScreen();
			drawSaveList(strings);
			showText(76);
			drawFooterButton36();
			break;
		}
		case 19: {
			// level picker: page dots, side arrows and the level number
			final int width = GameImages.questionBoxImage.getWidth();
			final int height = GameImages.questionBoxImage.getHeight();
			final int top = baseY - 5;
			final int boxX = GameCanvas.screenWidth - GameImages.menuBoxImage.getWidth() >> 1;
			final int levelY = top + 34;
			final int levelX = GameCanvas.screenWidth - width >> 1;
			final int leftX = boxX + 16;
			final int rightX = boxX + GameImages.menuBoxImage.getWidth()
					- (GameImages.leftRightArrowsImage.getWidth() >> 1) - 16;
			final int dotW = GameImages.miniMaskImage.getWidth() >> 1;
			final int dotH = GameImages.miniMaskImage.getHeight();
			clearScreen();
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.drawImage(GameImages.menuBoxImage, boxX, top);
			GameCanvas.drawImage(GameImages.questionBoxImage, levelX, levelY);
			GameCanvas.setClip(leftX, levelY + (height >> 1), GameImages.leftRightArrowsImage.getWidth() >> 1,
					GameImages.leftRightArrowsImage.getHeight() >> 1);
			GameCanvas.drawImage(GameImages.leftRightArrowsImage, leftX, levelY + (height >> 1)
					- (GameImages.leftRightArrowsImage.getHeight() >> 1));
			GameCanvas.setClip(rightX, levelY + (height >> 1), GameImages.leftRightArrowsImage.getWidth() >> 1,
					GameImages.leftRightArrowsImage.getHeight() >> 1);
			GameCanvas.drawImage(GameImages.leftRightArrowsImage, rightX - (GameImages.leftRightArrowsImage.getWidth() >> 1),
					levelY + (height >> 1) - (GameImages.leftRightArrowsImage.getHeight() >> 1));
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// This is the same unlock test as in update(), so only levels that can be picked get
			// the marker.
			if ((itemIndex <= SaveStore.getBestLevel() && itemPage == SaveStore
					.getBestStage() + 1)
					|| itemPage < SaveStore.getBestStage() + 1) {
				GameCanvas.drawImage(GameImages.bgSmallImage, levelX + 5, levelY + 5);
			}
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.font.drawText(GameCanvas.offGraphics, GameCanvas.screenWidth >> 1, top + 17, 83);
			// Three page dots are centred on the screen. Every page up to itemPage shifts its dot
			// image left by dotW so the other half shows; page 2 marks the first two dots.
			final int dotsX = GameCanvas.screenWidth - 3 * (dotW + 2) >> 1;
			for (int k = 0; k < 3; ++k) {
				GameCanvas.setClip(dotsX + k * (dotW + 2), levelY - dotH + 3, dotW, dotH);
				GameCanvas.drawImage(GameImages.miniMaskImage, dotsX + k * (dotW + 2)
						- ((itemPage > k) ? dotW : 0), levelY - dotH + 3);
			}
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			showText(75);
			// The level number is shown one-based, so itemIndex 0 appears as 1.
			final String number = new StringBuffer().append(itemIndex + 1).toString();
			GameCanvas.highFont.drawCenteredString(GameCanvas.offGraphics, GameCanvas.screenWidth >> 1,
					levelY + height - 4, number);
			drawFooterButton36();
			break;
		}
		case 3: {
			clearScreen();
			final int barH = GameImages.upDownArrowsImage.getHeight() >> 2;
			final int barW = GameImages.upDownArrowsImage.getWidth();
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.highFont.drawWrapped(graphics, titleText, 3, 0,
					GameCanvas.screenWidth - 6 - GameImages.upDownArrowsImage.getWidth(), -1, scrollPos,
					visibleLines);
			// The up arrow shows while earlier lines exist, and the down arrow shows while lines
			// remain below, using the same limit as the scroll in update().
			if (scrollPos > 0) {
				final int y = GameCanvas.highFont.lineHeight - barH >> 1;
				final int x = GameCanvas.screenWidth - barW - 2;
				graphics.setClip(x, y, barW, barH);
				GameCanvas.drawImage(GameImages.upDownArrowsImage, x, y - barH);
			}
			if (scrollPos + visibleLines < textLines) {
				final int x = GameCanvas.screenWidth - barW - 2;
				final int baseLineY = GameCanvas.highFont.lineHeight * rowCount;
				graphics.setClip(x, baseLineY - 10, barW, barH);
				GameCanvas.drawImage(GameImages.upDownArrowsImage, x, baseLineY
						- 10);
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawFooterButton36();
			return;
		}
		case 13: {
			clearScreen();
			drawVerticalMenu(settingsItems);
			showText(19);
			drawFooterButton36();
			break;
		}
		case 30: {
			clearScreen();
			drawVerticalMenu(helpItems);
			showText(21);
			drawFooterButton36();
			break;
		}
		case 35: {
			clearScreen();
			drawVerticalMenu(optionItems);
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			showText(154);
			break;
		}
		case 28: {
			if (!pausedFlag) {
				clearScreen();
			}
			if (state == 28) {
				BoardGame.showMessage(70, 115);
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawSlotList();
			break;
		}
		case 34: {
			clearScreen();
			BoardGame.showMessage(168, 167);
			drawFooterButtonCentered();
			return;
		}
		case 14:
		case 15:
		case 16:
		case 21:
		case 22:
		case 27:
		case 32:
		case 33:
		case 36: {
			// Title ids: states 15 and 22 use 70, 14 uses 69, 21 uses 102, 32 uses 142, 33 uses
			// 30, 36 uses 169, and 16 and 27 use 77.
			final int titleId = ((state == 15
					|| state == 22) ? 70
					: ((state == 14) ? 69
							: ((state == 21) ? 102
									: ((state == 32) ? 142
											: ((state == 33) ? 30
													: ((state == 36) ? 169
															: 77))))));
			clearScreen();
			// When the selected slot has a name, state 27 shows it in a panel instead of the plain
			// title.
			if (state == 27
					&& SaveStore.selectedSlot != -1
					&& SaveStore.playerNames[SaveStore.selectedSlot][0] != 0) {
				BoardGame.showPanel(
						SaveStore.playerNames[SaveStore.selectedSlot], 28);
			} else if (state == 15) {
				BoardGame.showMessage(-1, titleId);
			} else if (state == 33) {
				BoardGame.showMessage(titleId, 151);
			} else if (state == 32) {
				BoardGame.showMessage(titleId, 152);
			} else if (state == 36) {
				BoardGame.showMessage(titleId, 170);
			} else {
				showText(titleId);
			}
			drawSlotList();
			if (state == 21) {
				GameCanvas.font.drawFrame(graphics, GameCanvas.screenWidth >> 1, 84,
						2, 103, 0, true, GameCanvas.font.lineHeight);
				break;
			}
			break;
		}
		case 25: {
			clearScreen();
			if (GameCanvas.board.gameFinished) {
				BoardGame.showMessage(70, 153);
			} else {
				BoardGame.showMessage(92, 113);
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawSlotList();
			break;
		}
		case 26: {
			// fishBubblesImage is 12 columns by 2 rows. Active cells show the top row and others
			// the bottom row, selected by shifting the image up by frameH.
			final int frameW = GameImages.fishBubblesImage.getWidth() / 12;
			final int frameH = GameImages.fishBubblesImage.getHeight() >> 1;
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (GameImages.tileImage != null) {
				final int w = GameImages.tileImage.getWidth();
				final int h = GameCanvas.screenWidth / w + 1;
				final int v = GameCanvas.screenHeight / w + 1;
				for (int k = 0; k < h; ++k) {
					for (int l = 0; l < v; ++l) {
						graphics.drawImage(GameImages.tileImage, w * k, w * l, 20);
					}
				}
			}
			for (int k = 0; k < 12; ++k) {
				GameCanvas.setClip(SpriteManager.spawnPoints[k][0], SpriteManager.spawnPoints[k][1],
						frameW, frameH);
				GameCanvas.drawImage(GameImages.fishBubblesImage, SpriteManager.spawnPoints[k][0] - k * frameW,
						SpriteManager.spawnPoints[k][1] - (SpriteManager.active[k]
								? 0 : frameH));
				// partial progress bar under the next locked item
				if (SpriteManager.frameOffsets[k] - SaveStore.getBestLevel() > 0
						&& SpriteManager.frameOffsets[(k == 0) ? k : (k - 1)]
								- SaveStore.getBestLevel() < 0) {
					// With d = best level minus the previous offset, the width is 2*d + (d - 1) =
					// 3*d - 1 pixels; for example d = 2 gives 5 pixels.
					final int progress = 2
							* (SaveStore.getBestLevel() - SpriteManager.frameOffsets[(k == 0) ? k : (k - 1)])
							+ (SaveStore.getBestLevel()
									- SpriteManager.frameOffsets[(k == 0) ? k
											: (k - 1)] - 1);
					// The bar starts 1 pixel in when the previous and current offsets differ by 4,
					// and 2 pixels in otherwise. For cell 0 the previous index is the cell itself,
					// so the test above cannot pass and cell 0 never gets a bar.
					final int xOff = (SpriteManager.frameOffsets[k]
							- SpriteManager.frameOffsets[(k == 0) ? k : (k - 1)] == 4) ? 1
							: 2;
					GameCanvas.setClip(SpriteManager.spawnPoints[k][0] + xOff,
							SpriteManager.spawnPoints[k][1] + (frameH - 2), progress, 2);
					GameCanvas.drawImage(GameImages.fishBubblesImage,
							SpriteManager.spawnPoints[k][0] - k * frameW,
							SpriteManager.spawnPoints[k][1]);
				}
				if (k == pageIndex) {
					GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					GameCanvas.drawImage(GameImages.selectedImage,
							SpriteManager.spawnPoints[k][0] - 1, SpriteManager.spawnPoints[k][1]
									- 2);
				}
			}
			// A thumbnail and icon 7 appear only for an active cell; icon 37 is always drawn.
			if (SpriteManager.active[pageIndex]) {
				drawThumbnailScreen(pageIndex);
				drawFooterButton7();
			}
			drawFooterButton37();
			return;
		}
		case 31: {
			clearScreen();
			drawVerticalMenu(playItems);
			showText(19);
			drawFooterButton36();
			break;
		}
		// High score table: a framed box one row taller than capacity, with a header row and a
		// centre divider. Each score is right-aligned to the middle and followed by the first
		// three characters of its name.
		case 4: {
			clearScreen();
			final int lineH = GameCanvas.font.lineHeight - 2;
			graphics.setColor(6638099);
			graphics.fillRect(3, 2, GameCanvas.screenWidth - 7, (highScores.capacity + 1) * lineH + 3);
			graphics.setColor(11571019);
			graphics.fillRect(3, 2, GameCanvas.screenWidth - 7, lineH + 1);
			graphics.drawRect(3, 2, GameCanvas.screenWidth - 7, (highScores.capacity + 1) * lineH + 3);
			graphics.drawLine((GameCanvas.screenWidth >> 1) + 2, 2, (GameCanvas.screenWidth >> 1) + 2, 2 + (highScores.capacity + 1) * lineH + 3);
			GameCanvas.font.drawText(GameCanvas.offGraphics, GameCanvas.screenWidth >> 1, 1, BitmapFont.getTextBytes(106));
			graphics.setColor(16777215);
			int rowY = 3 + lineH;
			for (int count = 0; count < highScores.capacity; ++count) {
				final int nameLen = BitmapFont.lengthOf(highScores.entries[count]);
				// Names must be shorter than 15 bytes, because a terminating 0 is written after
				// them.
				final byte[] displayName = new byte[15];
				System.arraycopy(highScores.entries[count], 0, displayName, 0, nameLen);
				displayName[nameLen] = 0;
				String line = "";
				for (int c = 0; c < 3; ++c) {
					line = new StringBuffer().append(line).append((char) GameCanvas.indexToChar[displayName[c]])
							.toString();
				}
				final String scoreStr = new StringBuffer().append(highScores.scores[count])
						.toString();
				final int scoreX = (GameCanvas.screenWidth >> 1) - GameCanvas.font.stringWidth(scoreStr) + 1;
				final String rowText = new StringBuffer().append(scoreStr).append(" ").append(line).toString();
				GameCanvas.font.drawString(GameCanvas.offGraphics, scoreX, rowY, rowText);
				rowY += lineH;
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawFooterButton36();
			return;
		}
		default:
			return;
		}
		drawFooterButton7();
	}

	/**
	 * Clears the off-screen buffer with the background and, except in states 2, 3 and 4, the
	 * header, but no title.
	 */
	private static final void clearScreen() {
		drawBackground(GameCanvas.offGraphics, -1);
	}

	private static void drawBackground(final Graphics g, final int titleId) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (GameImages.tileImage != null) {
			final int w = GameImages.tileImage.getWidth();
			// One extra tile per direction covers the partial last column and row. Example: a
			// 240-pixel width with 32-pixel tiles draws 8 columns, to x = 256.
			final int h = GameCanvas.screenWidth / w + 1;
			final int v = GameCanvas.screenHeight / w + 1;
			for (int k = 0; k < h; ++k) {
				for (int l = 0; l < v; ++l) {
					g.drawImage(GameImages.tileImage, w * k, w * l, 20);
				}
			}
		} else {
			g.setColor(255);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		if (state != 2
				&& state != 3
				&& state != 4) {
			g.drawImage(GameImages.headerImage,
					GameCanvas.screenWidth - GameImages.headerImage.getWidth() >> 1, -1, 20);
		}
		// The title sits at baseY, or one line down in state 3.
		if (titleId != -1) {
			GameCanvas.highFont.drawText(GameCanvas.offGraphics, GameCanvas.screenWidth >> 1, (state == 3)
					? GameCanvas.highFont.lineHeight : baseY, titleId);
		}
	}

	/**
	 * Fills the bottom line, one font line high, and then overlays tiles that start at its top
	 * edge.
	 */
	private static void drawBottomBar() {
		GameCanvas.offGraphics.setColor(255);
		GameCanvas.offGraphics.fillRect(0, GameCanvas.screenHeight - GameCanvas.font.lineHeight, GameCanvas.screenWidth, GameCanvas.font.lineHeight);
		if (GameImages.tileImage != null) {
			final int w = GameImages.tileImage.getWidth();
			final int h = GameCanvas.screenWidth / w + 1;
			final int v = GameCanvas.font.lineHeight / w + 1;
			for (int k = 0; k < h; ++k) {
				for (int l = 0; l < v; ++l) {
					GameCanvas.offGraphics.drawImage(GameImages.tileImage, w * k, w * l
							+ (GameCanvas.screenHeight - GameCanvas.font.lineHeight), 20);
				}
			}
		}
	}

	/**
	 * Direction 0 moves back and 1 moves forward, wrapping at both ends; any other value leaves
	 * the cursor alone. Example with length 3: back from 0 gives 2, and forward from 2 gives 0.
	 */
	public static void moveCursor(final int direction, final int length) {
		if (direction == 0) {
			--cursor;
			if (cursor < 0) {
				cursor = length - 1;
			}
		} else if (direction == 1) {
			++cursor;
			if (cursor >= length) {
				cursor = 0;
			}
		}
	}

	// moves through a 6x2 grid, wrapping within each row
	private static void moveCursorGrid(final int direction) {
		if (direction == 0) {
			switch (pageIndex) {
			case 0: {
				pageIndex = 5;
				return;
			}
			case 6: {
				pageIndex = 11;
				return;
			}
			default: {
				--pageIndex;
				return;
			}
			}
		} else if (direction == 1) {
			switch (pageIndex) {
			case 5: {
				pageIndex = 0;
				return;
			}
			case 11: {
				pageIndex = 6;
				return;
			}
			default: {
				++pageIndex;
				return;
			}
			}
		} else if (direction == 2 || direction == 3) {
			if (pageIndex < 6) {
				pageIndex += 6;
			} else {
				pageIndex -= 6;
			}
		}
	}

	/**
	 * Copies the selected slot's name, records BoardGame.score under it in the high scores, and
	 * returns to the main menu.
	 */
	public final void loadSave() {
		final int nameLen = SaveStore.getSelectedName().length;
		final byte[] rawName = SaveStore.getSelectedName();
		final byte[] displayName = new byte[nameLen];
		for (int c = 0; c < nameLen; ++c) {
			displayName[c] = rawName[c];
		}
		highScores.addScore(displayName, BoardGame.score);
		setState(1);
	}

	/**
	 * Handles at most one key per call, in a fixed order. The combined mask deletes the last
	 * character, keys 64 and 256 append the digits 0 and 1 directly, and the letter keys go
	 * through cycleKey. Pressing a different letter key while a letter is pending ends the old
	 * cycle so the new letter is appended.
	 */
	private void handleKeyInput(final StringBuffer buffer) {
		if (KeyState.isKeyHeld(-2143289344) != 0) {
			if (buffer.length() > 0) {
				buffer.setLength(buffer.length() - 1);
				firstKeyPress = true;
			}
			return;
		}
		if (KeyState.isKeyHeld(64) != 0) {
			if ((buffer == nameBuffer && buffer.length() < 10)
					|| (buffer == pinBuffer && buffer.length() < 3)) {
				buffer.append('0');
			}
			lastKey = 64;
			firstKeyPress = true;
			return;
		}
		if (KeyState.isKeyHeld(256) != 0) {
			if ((buffer == nameBuffer && buffer.length() < 10)
					|| (buffer == pinBuffer && buffer.length() < 3)) {
				buffer.append('1');
			}
			lastKey = 256;
			firstKeyPress = true;
			return;
		}
		if (KeyState.isKeyHeld(512) != 0) {
			if (charCycle != -1 && lastKey != 512) {
				firstKeyPress = true;
				charCycle = -1;
			}
			cycleKey(key2Chars, buffer);
			lastKey = 512;
			return;
		}
		if (KeyState.isKeyHeld(1024) != 0) {
			if (charCycle != -1 && lastKey != 1024) {
				firstKeyPress = true;
				charCycle = -1;
			}
			cycleKey(key3Chars, buffer);
			lastKey = 1024;
			return;
		}
		if (KeyState.isKeyHeld(2048) != 0) {
			if (charCycle != -1 && lastKey != 2048) {
				firstKeyPress = true;
				charCycle = -1;
			}
			cycleKey(key4Chars, buffer);
			lastKey = 2048;
			return;
		}
		if (KeyState.isKeyHeld(4096) != 0) {
			if (charCycle != -1 && lastKey != 4096) {
				firstKeyPress = true;
				charCycle = -1;
			}
			cycleKey(key5Chars, buffer);
			lastKey = 4096;
			return;
		}
		if (KeyState.isKeyHeld(8192) != 0) {
			if (charCycle != -1 && lastKey != 8192) {
				firstKeyPress = true;
				charCycle = -1;
			}
			cycleKey(key6Chars, buffer);
			lastKey = 8192;
			return;
		}
		if (KeyState.isKeyHeld(16384) != 0) {
			if (charCycle != -1 && lastKey != 16384) {
				firstKeyPress = true;
				charCycle = -1;
			}
			cycleKey(key7Chars, buffer);
			lastKey = 16384;
			return;
		}
		if (KeyState.isKeyHeld(32768) != 0) {
			if (charCycle != -1 && lastKey != 32768) {
				firstKeyPress = true;
				charCycle = -1;
			}
			cycleKey(key8Chars, buffer);
			lastKey = 32768;
			return;
		}
		if (KeyState.isKeyHeld(65536) != 0) {
			if (charCycle != -1 && lastKey != 65536) {
				firstKeyPress = true;
				charCycle = -1;
			}
			cycleKey(key9Chars, buffer);
			lastKey = 65536;
			return;
		}
	}

	// multi-tap entry: repeated presses of one key replace the last letter
	private static void cycleKey(final char[] chars, final StringBuffer buffer) {
		// Example in pinBuffer: three quick presses of key 512 give A, then B over it, then C over
		// it. Each press resets cursorTimer to 10 calls before the letter is committed.
		++charCycle;
		if (charCycle >= chars.length) {
			charCycle = 0;
		}
		// In nameBuffer only the table's last entry, the digit, is appended, and no cycle is kept.
		if (buffer == nameBuffer) {
			if (nameBuffer.length() < 10) {
				nameBuffer.append(chars[chars.length - 1]);
			}
			charCycle = -1;
		} else {
			if (firstKeyPress) {
				if (buffer.length() < 3) {
					buffer.append(chars[charCycle]);
				}
			} else {
				buffer.setCharAt(pinBuffer.length() - 1, chars[charCycle]);
			}
			cursorTimer = 10;
		}
		firstKeyPress = false;
	}

	private static void openCatalog() {
		GameCanvas.midlet.openCatalog();
	}

	/**
	 * Loads in six steps. Before each load the bar grows by screenWidth/5 and is pushed to the
	 * screen with repaint and serviceRepaints. Logo images are unloaded before the menu images
	 * load. Example: a width of 240 grows the bar in 48-pixel steps, and the last step reaches
	 * 288, past the screen edge.
	 */
	private void runLoadingBar() {
		final int step = GameCanvas.screenWidth / 5;
		progressWidth = 0;
		progressWidth += step;
		GameCanvas.offGraphics.setColor(12294400);
		GameCanvas.offGraphics.fillRect(0, GameCanvas.screenHeight - 9, progressWidth, 9);
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
		GameImages.unloadLogoImages();
		progressWidth += step;
		GameCanvas.offGraphics.setColor(12294400);
		GameCanvas.offGraphics.fillRect(0, GameCanvas.screenHeight - 9, progressWidth, 9);
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
		GameImages.loadMenuImages();
		progressWidth += step;
		GameCanvas.offGraphics.setColor(12294400);
		GameCanvas.offGraphics.fillRect(0, GameCanvas.screenHeight - 9, progressWidth, 9);
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
		GameImages.initScreenImages();
		progressWidth += step;
		GameCanvas.offGraphics.setColor(12294400);
		GameCanvas.offGraphics.fillRect(0, GameCanvas.screenHeight - 9, progressWidth, 9);
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
		GameImages.loadGameImages();
		progressWidth += step;
		GameCanvas.offGraphics.setColor(12294400);
		GameCanvas.offGraphics.fillRect(0, GameCanvas.screenHeight - 9, progressWidth, 9);
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
		GameCanvas.ensureBoard();
		progressWidth += step;
		GameCanvas.offGraphics.setColor(12294400);
		GameCanvas.offGraphics.fillRect(0, GameCanvas.screenHeight - 9, progressWidth, 9);
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
		// A full record store (-3) gets screen 34 before the main menu.
		if (GameCanvas.storeStatus == -3) {
			setState(34);
		} else {
			setState(1);
		}
	}
}
