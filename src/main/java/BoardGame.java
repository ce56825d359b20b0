/*
 * Runs one ten-by-ten match-three board. update advances an integer state machine once per frame,
 * and paint redraws only what changed into GameCanvas.offGraphics. loadLevel reads each cell's
 * packed flags from a level resource. startNewGame then deals random gems, or startLevel restores
 * a saved board. Play cycles from a selected gem through trySwap, the slide states 6 to 8,
 * removeMatches in state 3, the explosion state 5 and applyGravity in state 2, until allCleared
 * ends the level. gemGrid, cellFlags, fallStep, cellScore and dirtyCells are shared by logic and
 * drawing, and each logic step marks the cells it touches dirty so redrawDirty repaints them;
 * negative states are pause, stats, life-lost and win screens, and SaveStore keeps lives, score,
 * level and board across them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BoardGame {

   /**
    * findMove reads this table in eight blocks of ten bytes, one block per pattern. In each block
    * the first two bytes bound how far the pattern reaches from the scanned cell, and the next
    * eight are four column/row offset pairs. findMove's second pass reads every pair with column
    * and row exchanged, so each block also serves as its transposed pattern. The length must stay
    * at 80, or the last pattern reads past the end.
    */
   private final byte[] matchOffsets = new byte[] {
      3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 3, 0, 2, 0, 1, 0, 0, 0, 2, 1, 2, 1, 2, 0, 0, 0, 1, 0,
      2, 1, 1, 1, 1, 0, 0, 0, 2, 0, 2, 1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1, 2, 1, 1, 0, 1, 1,
      0, 1, 2, 1, 2, 1, 2, 0, 2, 1, 0, 1, 1, 1
   };
   /**
    * Indexed by col * row, which is 0 to 81 on a 10x10 board. The value picks the frame of
    * boxImage that drawColumn and drawMoving show, and the lift that drawTile applies. Every entry
    * is 0 or 1.
    */
   private final byte[] tileOffsets = new byte[] {
      0, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1, 0, 0,
      1, 0, 1, 1, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 0,
      1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 1, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 1, 0
   };
   /**
    * Static, so it is shared by every BoardGame instance. loadLevel sets it from the first byte of
    * the level file. It sizes gemPool and is the modulus in randomGem.
    */
   private static int colorCount;
   /**
    * Pixel size of one cell, taken once from GameImages.getGridSize in the constructor. halfTile
    * is half of it and is used to find cell centres for the cursor icon.
    */
   private int tileSize;
   private int halfTile;
   private int boardWidth;
   private int boardHeight;
   /**
    * Cursor cell before the last setCursor call. redrawAround repaints around this cell so the old
    * cursor outline and icon are erased.
    */
   private int prevCol;
   private int prevRow;
   /**
    * Set by setCursor and toggleDrop; paint then repaints the cells around the old cursor once
    * and clears it.
    */
   private static boolean repaintPending;
   /**
    * Set by setState(2) and cleared in update once applyGravity moves nothing. While it is set,
    * gravity keeps stepping in any non-negative state.
    */
   private boolean dropPending = false;
   /**
    * True after the fire key on a selectable gem. The next direction key then attempts a swap, or
    * with gaugeHold set, removes the gem.
    */
   private boolean selecting = false;
   public boolean inSubMenu = false;
   /**
    * GameCanvas.frameCounter when a confirm screen opened. Those screens ignore the confirm key
    * until more than 10 frames have passed, so a held key does not skip them at once.
    */
   private int stateFrame = 0;
   private int cursorCol;
   private int cursorRow;
   /**
    * Play states are 0 (cursor free), 1, 2 (gravity), 3 (match check), 5 (explosion) and 6 to 8
    * (swap slides). Negative values are -2 pause, -3 level stats, -4 life lost, -5 win. Many
    * checks rely on state >= 0 meaning "in play".
    */
   public int state;
   /**
    * Two cells found by findMove that drawHint outlines. They stay at their last values when
    * findMove returns false.
    */
   private int hintCol1;
   private int hintRow1;
   private int hintCol2;
   private int hintRow2;
   /**
    * Ranges 0 to 510 and drives the timer bar colour in drawBar. For example, 510 * timeLeft /
    * timeLimit gives 255 when half the time is left. fading switches drawBar to its red-to-yellow
    * scale once the level falls below 255, and drawBar clears it again when the level is back at
    * 255 or more.
    */
   private int fadeLevel = 255;
   private boolean fading = false;
   /**
    * Set to 120 on entering states 0 and 2 and decremented once per active play frame. paint shows
    * the hint only while it is 0 or below. drawHint restarts it at 120 on reaching -9, so the hint
    * shows for 9 paints and then waits again.
    */
   private int hintTimer;
   private int boardOriginX;
   private int boardOriginY;
   /**
    * Upper-left cell of the two cells in the last swap: the smaller column and the smaller row of
    * the pair. drawMoving and undoMove use it together with swapHorizontal.
    */
   private int swapCol = 0;
   private int swapRow = 0;
   private boolean swapHorizontal;
   /**
    * Gem values drawn sliding in drawMoving. A moves from the swapCol/swapRow cell, B moves into
    * it, and state 7 exchanges the two so state 8 slides them back.
    */
   private int swapArrowA;
   private int swapArrowB;
   /**
    * colorCount distinct gem values from 1 to 9, built by fillRandom or fillFromBoard. randomGem
    * draws from it.
    */
   private byte[] gemPool;
   /**
    * Frame counters: slideTicks for states 6 to 8, stepTicks between gravity steps in state 2, and
    * fallTicks for the explosion in state 5. Each also offsets a sprite frame or a slide position
    * while drawing.
    */
   private int slideTicks;
   private int stepTicks;
   private int fallTicks;
   /**
    * Third byte of the level file. randomGem compares it with a random value from 0 to 127, so a
    * value of 8 gives the special gem a 1-in-16 chance once enough matches have been made.
    */
   private int specialChance;
   /**
    * Size of the clip rectangle that animateOut grows by 8 pixels per frame from the screen
    * centre. It is reset to zero when the rectangle covers the screen.
    */
   private int popWidth = 0;
   private int popHeight = 0;
   /**
    * On the stats screen, 1 while animateOut is still growing and 2 once the stats are drawn.
    * drawBackground and drawBar also move the timer graphic when it is 2.
    */
   private int subState = 1;
   /**
    * Incremented each time gravity settles, and reset to 0 on entering state 0. removeMatches
    * treats a matched special gem differently while it is still 0, that is, in the first check
    * straight after a swap and before any cascade.
    */
   private int missCount = 0;
   /**
    * Counts cleared cells from 0 up to 30. drawGauge fills that share of the net image, so 15
    * fills half its height. One more clear past 30 turns on bonusActive.
    */
   private int gaugeFill = 0;
   /**
    * gaugeValue, gaugeTarget, gaugeBusy, gaugeMode and gaugeDelay belong to tickBonus,
    * advanceBonus and addPending. Hits raise gaugeValue. After gaugeDelayMax frames without a hit
    * it drains by 2 per frame, and then climbs to any hits that arrived while it drained.
    * drawTimeline maps gaugeValue from 0 to 60 onto the tongue position.
    */
   private int gaugeValue = 0;
   private int gaugeTarget = 0;
   private boolean gaugeBusy = false;
   private int gaugeMode = 1;
   private int gaugeDelay = 0;
   private int gaugeDelayMax = 60;
   /**
    * Animation state for tongueImage in drawTimeline. menuAnim picks the sequence and menuFrame is
    * the frame within it. menuIndex walks the idle frame list of sequence 4.
    */
   private int menuAnim = 0;
   private int menuFrame = 0;
   private int menuIndex = 0;
   /**
    * Makes sound 3 play at most once per gauge cycle when gaugeValue reaches 59. tickBonus clears
    * it when a new drain starts.
    */
   private boolean highSoundPlayed = false;
   /**
    * Each tip message is shown at most once per BoardGame instance. The number is the message id
    * placed in messageCode.
    */
   private boolean tipShown135 = false;
   private boolean tipShown130 = false;
   private boolean tipShown131 = false;
   private boolean tipShown139 = false;
   private boolean tipShown138 = false;
   private boolean tipShown140 = false;
   /**
    * Text id shown by showEndScreen in the tip dialog. It is static because showEndScreen is
    * static.
    */
   private static int messageCode;
   /**
    * Set by nextLevel when the last level of the third stage is finished. It changes the text of
    * the win screen and makes the -5 confirm reset the saved game.
    */
   private boolean lastLevelReached = false;
   /**
    * Indexed [col][row] with 11 rows, one more than the board, so applyGravity can read row + 1
    * under the bottom row. 0 is empty, pool colours run from 1 to 9, and 10 is the special gem
    * from randomGem.
    */
   private byte[][] gemGrid;
   /**
    * Second buffer that removeMatches writes the next board into before swapping it with gemGrid.
    * After the swap it holds the gems from before removal, which state 5 uses to draw explosions
    * where gems vanished.
    */
   private byte[][] gemShadow;
   // Bits 0-2 hold the tile type, 8 marks a gem slot, 16 a playable cell, 32 a cell that spawns gems.
   private short[][] cellFlags;
   private int remainingGems;
   /**
    * Raised by markMatch and lowered by clearFlag when the cell carries bit 128. randomGem can
    * only produce the special gem once this exceeds 10.
    */
   private int matchCount;
   /**
    * Cells that need repainting. redrawDirty repaints each column from one row above its first
    * dirty cell down to its last dirty cell, and drawColumn clears the flags it paints.
    */
   private boolean[][] dirtyCells;
   /**
    * How the gem in each cell arrived in the last gravity step: 0 still, 3 straight down from
    * above, 1 diagonally from the column to the right, 2 diagonally from the column to the left.
    * drawColumn animates by this value, and a cell with a nonzero value cannot be selected or
    * swapped into.
    */
   private byte[][] fallStep;
   /**
    * Forces a full repaint of the background and every board column on the next paint. paint
    * clears it afterwards.
    */
   public boolean redraw;
   private boolean cursorDirty;
   /**
    * bonusActive shows the full animated net in drawGauge. gaugeHold makes the next selection
    * remove a gem instead of swapping it. toggleDrop switches between the two, and state 3 sets
    * gaugeHold when no move is left.
    */
   private boolean bonusActive = false;
   private boolean gaugeHold;
   /**
    * inExtraTimeMenu and showingDialog select what the -2 pause screen draws and which keys it
    * reads. gameOver chooses between the game-over and retry texts on the -4 screen.
    */
   private boolean inExtraTimeMenu = false;
   private boolean gameOver = false;
   private boolean showingDialog = false;
   int levelNumber = 0;
   /**
    * Static totals. lastScore is the score already credited on the stats screen, and scoreDelta is
    * the gain shown there.
    */
   public static int score = 0;
   public static int lastScore = 0;
   public static int scoreDelta = 0;
   /**
    * Starts at -1 so the first drawScore always converts the score to digits.
    */
   private int lastDrawnScore = -1;
   /**
    * Multiplier for match points: markMatch adds 3 * comboCount for each cell. It rises when a
    * match hits blocks without hitting chains, and drops back to 1 when the gauge drains to zero.
    */
   private int comboCount = 1;
   private byte[] digitBuffer;
   /**
    * Score above which one extra life is given. The threshold then moves up 50000, as in addScore
    * and the stats count.
    */
   private int nextBonusScore;
   /**
    * Points to pop up over each cell, with -1 meaning none. removeMatches writes 0, 3 * comboCount
    * or 100. drawPopups shows the positive values while flashTimer runs and then resets every cell
    * to -1.
    */
   private byte[][] cellScore;
   /**
    * Frames left for the score popups. removeMatches sets it to 5 whenever anything changed.
    */
   private byte flashTimer;
   private byte[] comboBuffer;
   private int digitWidth = -1;
   private byte[] numberBuffer;
   /**
    * timeLeft counts down once per active play frame from timeLimit, which is the level file's
    * second byte times 720. Below zero costs a life, and at exactly 720 the extra-time menu opens.
    */
   public int timeLeft;
   private int timeLimit;
   private int lives;
   /**
    * Time bonus for the finished level. pendingBonus is the total, and bonusLeft is the part the
    * stats screen has not yet counted; it falls by 100 per frame.
    */
   private int pendingBonus = 0;
   private int bonusLeft = 0;
   /**
    * Saved with the game. loseLife raises it and nextLevel resets it to 0.
    */
   private int livesLost = 0;
   /**
    * Difficulty stage from 0 to 2. It rises after level 32. loadLevel reinforces box cells on
    * later stages, and the win screen draws stage + 1 masks.
    */
   private int stage;
   /**
    * Public flags that this class raises to end play: levelLoaded for leaving the board,
    * levelComplete and gameFinished for the pause choices that set them.
    */
   public boolean levelLoaded;
   public boolean levelComplete;
   public boolean gameFinished;
   /**
    * While true the timer, hint timer and gauge do not run. The first gem selection after a new
    * game clears it.
    */
   public boolean idleFlag = true;
   /**
    * Cheat flags: forcedMatch makes the next allCleared return true, and noMatchFlag makes the
    * next findMove return false.
    */
   public boolean forcedMatch = false;
   public boolean noMatchFlag = false;
   /**
    * Play state that was active when pause was called, restored by unpause.
    */
   private int savedState;
   private boolean gameStarted = false;
   /**
    * Glyph ids of the extra-time choices. update's -2 branch handles 3 and 4, and the cursor index
    * selects between them.
    */
   final int[] extraTimeItems;
   /**
    * Glyph ids of the pause list, which also serve as the action codes in update. Entry 1 switches
    * between 65 and 66 to show the current sound setting.
    */
   final int[] pauseItems = new int[] {73, 65, 31, 30, 29, 33};
   /**
    * Set by the pause menu's sound items and applied at the start of the next update, so the
    * option is saved and the music started outside the menu handling.
    */
   private boolean pendingSoundOff = false;
   private boolean pendingSoundOn = false;
   /**
    * Set by toggleDrop so that redrawAround also repaints two columns right of the old cursor
    * once.
    */
   boolean forceRedrawSwap = false;


   /**
    * Allocates 10 columns by 11 rows for every board array. The extra row lets code read the cell
    * under the bottom row without leaving the array. lives starts at 5 but startLevel replaces it
    * from SaveStore.
    */
   public BoardGame() {
      this.extraTimeItems = new int[] {3, 4};
      this.tileSize = GameImages.getGridSize();
      this.halfTile = this.tileSize >> 1;
      this.digitBuffer = new byte[11];
      this.comboBuffer = new byte[4];
      this.numberBuffer = new byte[4];
      this.gemShadow = new byte[10][];
      this.gemGrid = new byte[10][];
      this.cellFlags = new short[10][];
      this.dirtyCells = new boolean[10][];
      this.fallStep = new byte[10][];
      this.cellScore = new byte[10][];

      for(int col = 0; col < 10; ++col) {
         this.gemShadow[col] = new byte[11];
         this.gemGrid[col] = new byte[11];
         this.cellFlags[col] = new short[11];
         this.dirtyCells[col] = new boolean[11];
         this.fallStep[col] = new byte[11];
         this.cellScore[col] = new byte[11];
      }

      this.levelLoaded = false;
      this.levelComplete = false;
      this.lives = 5;
      SpriteManager.clearSprites();
   }

   /**
    * Draws the explosion sprite for a cell, raised by tileSize * (tileOffsets[col * row] + 1) when
    * the cell's type is 1, 3 or 5. For example, tileSize 16 with an offset of 1 lifts it 32
    * pixels. The cell stays dirty so the next paint draws it again.
    */
   private void drawTile(int col, int row, int x, int y) {
      int lift = (this.cellFlags[col][row] & 7) == 1 || (this.cellFlags[col][row] & 7) == 3 || (this.cellFlags[col][row] & 7) == 5?this.tileSize * (this.tileOffsets[col * row] + 1):0;
      GameCanvas.drawImage(GameImages.explosionImage, x, y - lift);
      this.dirtyCells[col][row] = true;
   }

   /**
    * Skipped while the stats screen is still animating in, and while paused unless a dialog is
    * showing. It is never drawn on level 0 of stage 0. The fill height is frameHeight * gaugeFill
    * / 30, taken from the bottom. For example, frameHeight 30 and gaugeFill 10 clip 10 pixels
    * starting 20 below the top. With bonusActive the whole frame shows, and the frame picked from
    * (timeLeft % 6 >> 1) + 1 steps through frames 1 to 3.
    */
   private void drawGauge() {
      if(this.state != -3 || this.subState != 1) {
         if(this.state != -2 || this.showingDialog) {
            int frameWidth = GameImages.netImage.getWidth() / 4;
            int frameHeight = GameImages.netImage.getHeight();
            if(this.levelNumber != 0 || this.stage != 0) {
               GameCanvas.setClip(83, 101, frameWidth, frameHeight);
               this.drawBackground();
               int frameX;
               if(this.bonusActive) {
                  frameX = frameWidth * ((this.timeLeft % 6 >> 1) + 1);
               } else {
                  frameX = frameWidth * 3;
               }

               GameCanvas.drawImage(GameImages.whiteNetImage, 83, 101);
               GameCanvas.setClip(83, 101 + (this.bonusActive?0:frameHeight - frameHeight * this.gaugeFill / 30), frameWidth, this.bonusActive?frameHeight:frameHeight * this.gaugeFill / 30);
               GameCanvas.drawImage(GameImages.netImage, 83 - frameX, 101);
            }

         }
      }
   }

   /**
    * Looks up the title bytes for messageId and draws the panel with that title and text id.
    */
   public static void showMessage(int messageId, int textId) {
      showPanel(BitmapFont.getMessage(messageId), textId);
   }

   /**
    * Draws a panel centred horizontally, starting 5 pixels above MenuCursor.baseY, with the title
    * and then text drawn below it. repaintPending is cleared because the panel covers the area the
    * cursor repaint would restore.
    */
   public static void showPanel(byte[] title, int textId) {
      int boxX = GameCanvas.screenWidth - GameImages.menuBoxImage.getWidth() >> 1;
      int boxY = MenuCursor.baseY - 5;
      int textY = boxY + 6;
      int titleGap = GameCanvas.font.height - 1;
      int lineHeight = GameCanvas.font.height - 1;
      int centerX = GameCanvas.screenWidth >> 1;
      repaintPending = false;
      GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GameCanvas.drawImage(GameImages.menuBoxImage, boxX, boxY);
      GameCanvas.font.drawBytes(GameCanvas.offGraphics, GameCanvas.screenWidth >> 1, textY - 2, title);
      GameCanvas.font.drawRow(GameCanvas.offGraphics, centerX, textY + titleGap, 10, textId, 0, true, lineHeight);
   }

   /**
    * Draws one frame. A full redraw first repaints the background. States 6 to 8 draw only the
    * dirty columns and the sliding gems. The other states draw the HUD, the board, any screen for
    * the current negative state, then hint, cursor, popups, menu, footer and cursor icon in that
    * order, so later layers sit on top.
    */
   public final void paint() {
      if(this.redraw) {
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         this.drawBackground();
         if(this.state == 1 || this.selecting && this.state >= 0) {
            // After a full background repaint the cursor outline has to be drawn again.
            this.cursorDirty = true;
         }
      }

      if(this.state != 6 && this.state != 7 && this.state != 8) {
         // The full-screen stats page and the win screen skip the board and HUD, which they paint
         // over.
         if((this.state != -3 || this.subState != 2) && this.state != -5) {
            this.drawTimeline();
            this.redrawDirty();
            this.drawGauge();
            this.drawScore();
         }

         // Cleared before the screens below are drawn, because drawStats and drawWinScreen draw
         // the background themselves.
         this.redraw = false;
         if(this.state == -3) {
            this.drawStats();
         } else if(this.state == -5) {
            this.drawWinScreen();
         } else if(this.state == -4) {
            if(this.gameOver) {
               showMessage(6, 14);
            } else {
               showMessage(1, 2);
            }
         }

         // The hint outline is drawn while the player can act and hintTimer has run out.
         if((this.state == 0 || this.state == 1 || this.selecting && this.state >= 0) && this.hintTimer <= 0) {
            this.drawHint();
         }

         // repaintPending was set by setCursor or toggleDrop. redrawAround erases the old cursor
         // position before the new one is drawn below.
         if(repaintPending) {
            this.redrawAround();
            repaintPending = false;
         }

         if(this.state == 1 || this.selecting && this.state >= 0) {
            this.cursorDirty = true;
         }

         // The outline is a one-pixel rectangle just inside the cursor cell.
         if(this.cursorDirty) {
            this.cursorDirty = false;
            Graphics g = GameCanvas.offGraphics;
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(65535);
            g.drawRect(this.cursorCol * this.tileSize + this.boardOriginX, this.cursorRow * this.tileSize + this.boardOriginY, this.tileSize - 1, this.tileSize - 1);
         }

         this.drawPopups();
         if(this.state == -2) {
            this.drawMenu();
         }

         this.drawFooter();
         // The icon sits at the cursor cell's centre. It is drawn in play and under the tip
         // dialog, though drawCursorIcon itself draws only in play states.
         if(this.state >= 0 || this.showingDialog) {
            this.drawCursorIcon(this.cursorCol * this.tileSize + this.boardOriginX + this.halfTile, this.cursorRow * this.tileSize + this.boardOriginY + this.halfTile);
            return;
         }
      } else {
         // Both branches repaint the dirty cells; a full redraw also clears the flag.
         if(this.redraw) {
            this.redrawDirty();
            this.redraw = false;
         } else {
            this.redrawDirty();
         }

         this.drawMoving();
         this.drawFooter();
      }

   }

   /**
    * Draws the -2 screen in one of three forms: the extra-time choices, the tip dialog, or the
    * main pause list with level and lives. In the sub-menu only the footer is drawn. Each
    * extra-time item gets a highlight box, and the one at MenuCursor.cursor is marked.
    */
   private void drawMenu() {
      int boxWidth = GameImages.menuSelectionBoxImage.getWidth();
      int itemHeight = GameImages.menuSelectionBoxImage.getHeight() >> 1;
      int itemStep = itemHeight + 1;
      int centerX = GameCanvas.screenWidth >> 1;
      int itemY = MenuCursor.baseY;
      if(this.inExtraTimeMenu) {
         showMessage(5, 114);
         int count = this.extraTimeItems.length;

         for(int index = 0; index < count; ++index) {
            int itemX = GameCanvas.screenWidth - boxWidth >> 1;
            // Rows are placed relative to the bottom of menuBoxImage and step down by itemStep for
            // each item, so the two choices sit in the lower part of the panel.
            int rowY = itemY + GameImages.menuBoxImage.getHeight() - 2 * itemStep - 10;
            GameCanvas.setClip(itemX, rowY, boxWidth, itemHeight);
            MenuCursor.drawHighlight(itemX, rowY, MenuCursor.cursor == index);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.highFont.drawGlyph(GameCanvas.offGraphics, centerX, rowY + 1, this.extraTimeItems[index]);
            itemY += itemStep;
         }
      } else if(this.showingDialog) {
         showEndScreen();
      } else if(!this.inSubMenu) {
         // Level and lives are printed right-aligned, 5 pixels inside the selection box width. The
         // level is shown 1-based.
         int left = GameCanvas.screenWidth - boxWidth >> 1;
         int lineStep = itemHeight - 4;
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         GameCanvas.menu.drawScrollMenu(this.pauseItems);
         GameCanvas.menu.showText(95);
         GameCanvas.font.drawSymbol(GameCanvas.offGraphics, left + 5, 0, 82);
         GameCanvas.font.toDigits(this.levelNumber + 1, this.numberBuffer, 0);
         String levelText = "" + (this.levelNumber + 1);
         GameCanvas.font.drawText(GameCanvas.offGraphics, left + boxWidth - GameCanvas.font.stringWidth(levelText) - 5, 0, levelText);
         GameCanvas.font.drawSymbol(GameCanvas.offGraphics, left + 5, 0 + lineStep, 96);
         GameCanvas.font.toDigits(this.lives, this.numberBuffer, 0);
         String livesText = "" + this.lives;
         GameCanvas.font.drawText(GameCanvas.offGraphics, left + boxWidth - GameCanvas.font.stringWidth(livesText) - 5, 0 + lineStep, livesText);
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

      // The cursor is shown on the main pause list and in the extra-time list, and hidden in
      // sub-menus and dialogs.
      if(!this.inSubMenu && !this.showingDialog || this.inExtraTimeMenu) {
         MenuCursor.drawFooterButton7();
      } else {
         MenuCursor.drawFooterButtonCentered();
      }

   }

   /**
    * Tiles tileImage over the whole current clip area, then draws the timer top. That sits at (1,
    * 91) in play and at (45, 32) on the stats page. Callers set a clip first, so only that area is
    * actually repainted.
    */
   private void drawBackground() {
      int timerY = this.subState == 2?32:91;
      int timerX = this.subState == 2?45:1;
      if(GameImages.tileImage != null) {
         int tileWidth = GameImages.tileImage.getWidth();
         int columns = GameCanvas.screenWidth / tileWidth + 1;
         // Rows use the image width as the step, so the tile is assumed square.
         int rows = GameCanvas.screenHeight / tileWidth + 1;

         for(int tx = 0; tx < columns; ++tx) {
            for(int ty = 0; ty < rows; ++ty) {
               GameCanvas.drawImage(GameImages.tileImage, tileWidth * tx, tileWidth * ty);
            }
         }
      }

      // The timer top is only drawn in play, on the stats page, or in the sub-menu.
      if(this.state >= 0 || this.subState == 2 || this.inSubMenu) {
         GameCanvas.drawImage(GameImages.timerTopImage, timerX, timerY);
      }

   }

   /**
    * Restores lives, score, stage and level from SaveStore and loads the level's cells. With a
    * saved game it then takes the saved cells and gems, rebuilds gemPool from them, and enters
    * state 2 so gravity settles the board. Without one it deals a new board.
    */
   public final void startLevel() {
      this.levelLoaded = false;
      this.lives = SaveStore.getLives();
      score = SaveStore.getScore();
      lastScore = SaveStore.getLastScore();
      this.stage = SaveStore.getStage();
      this.livesLost = SaveStore.getLivesLost();
      this.loadLevel(SaveStore.getLevel());
      this.matchCount = 0;
      // The first extra life comes 50000 points above the score restored at this point.
      this.nextBonusScore = score + 50000;
      if(SaveStore.hasSavedGame()) {
         this.timeLeft = SaveStore.getTimeLeft();
         SaveStore.loadCells(this.cellFlags);
         SaveStore.loadGems(this.gemGrid);
         this.fillFromBoard();
         this.setState(2);
         this.redraw = true;
         // Saving at once keeps the record in step with the board that has just been restored.
         this.saveProgress();
      } else {
         this.startNewGame();
      }

      this.gameStarted = true;
   }

   /**
    * Saves the board when play had started and the game is in play or paused.
    */
   public final void resume() {
      this.levelLoaded = true;
      if(this.gameStarted && (this.state >= 0 || this.state == -2)) {
         this.saveProgress();
      }

   }

   /**
    * Only play states can pause. The sound entry is set from the current music setting so the list
    * shows the right label, and the play state is kept for unpause.
    */
   public final void pause() {
      if(this.state >= 0) {
         MenuCursor.cursor = 0;
         this.pauseItems[1] = GameCanvas.music.soundEnabled?65:66;
         this.savedState = this.state;
         this.setState(-2);
         this.redraw = true;
      }
   }

   /**
    * Restores the saved play state and closes both the extra-time menu and the dialog. A full
    * redraw is requested in every case.
    */
   public final void unpause() {
      if(this.state == -2) {
         this.redraw = true;
         this.setState(this.savedState);
         this.inExtraTimeMenu = false;
         this.showingDialog = false;
      }

      this.redraw = true;
   }

   /**
    * Saves lives, score, level and stage together with the full board and time left. saveLevel
    * stores the same fields without the board.
    */
   private void saveProgress() {
      SaveStore.saveGame(this.lives, score, lastScore, this.levelNumber, this.stage, this.livesLost, this.timeLeft, this.cellFlags, this.gemGrid);
      SaveStore.saveGameRecord();
   }

   private void saveLevel() {
      SaveStore.setGameInfo(this.lives, score, lastScore, this.levelNumber, this.stage, this.livesLost);
      SaveStore.saveGameRecord();
   }

   /**
    * Reads /levels/N.dat for level N - 1: one byte of colour count, one byte that is multiplied by
    * 720 for the time limit, one byte of special chance, then 100 cell bytes in row order. A level
    * of 32 or more only sets levelLoaded. The board is centred in the screen minus a 52-pixel
    * strip and clamped at 0. For example, a 176x208 screen with 16-pixel tiles gives an origin of
    * (8, 0).
    */
   public final void loadLevel(int level) {
      if(level >= 32) {
         this.levelLoaded = true;
      } else {
         InputStream stream = null;
         this.redraw = true;
         this.remainingGems = 0;

         try {
            String path = "/levels/" + (level + 1) + ".dat";
            stream = this.getClass().getResourceAsStream(path);
            this.levelLoaded = false;
            this.boardWidth = 10;
            this.boardHeight = 10;
            colorCount = stream.read();
            this.timeLimit = stream.read() * 720;
            this.specialChance = stream.read();
            int halfWidth = this.boardWidth * this.tileSize >> 1;
            int halfHeight = this.boardHeight * this.tileSize >> 1;
            this.boardOriginX = (GameCanvas.screenWidth >> 1) - halfWidth;
            this.boardOriginY = (GameCanvas.screenHeight - 52 >> 1) - halfHeight;
            if(this.boardOriginX < 0) {
               this.boardOriginX = 0;
            }

            if(this.boardOriginY < 0) {
               this.boardOriginY = 0;
            }

            for(int row = 0; row < this.boardHeight; ++row) {
               for(int col = 0; col < this.boardWidth; ++col) {
                  // Casting through byte sign-extends cell bytes of 128 and above into negative
                  // shorts.
                  short value = (short)((byte)stream.read());
                  this.cellFlags[col][row] = value;
                  // On stage 1, each playable box cell (type 1, 3 or 5) gets +1 with a 1-in-2
                  // chance, and on later stages every one does. This moves it to the next type.
                  if(this.stage == 1 && ((this.cellFlags[col][row] & 7) == 1 || (this.cellFlags[col][row] & 7) == 3 || (this.cellFlags[col][row] & 7) == 5) && (this.cellFlags[col][row] & 16) != 0 && (GameCanvas.random.nextInt() >>> 16) % 2 == 0 || this.stage > 1 && ((this.cellFlags[col][row] & 7) == 1 || (this.cellFlags[col][row] & 7) == 3 || (this.cellFlags[col][row] & 7) == 5) && (this.cellFlags[col][row] & 16) != 0) {
                     ++this.cellFlags[col][row];
                  }

                  // remainingGems counts every cell whose original byte is nonzero.
                  if(value != 0) {
                     ++this.remainingGems;
                  }
               }
            }

            this.levelNumber = level;
            stream.close();
         } catch (IOException e) {
            try {
               if(stream != null) {
                  stream.close();
               }
            } catch (Exception closeError) {
               ;
            }
         }

         int startCol = 0;

         int startRow;
         // The cursor starts on row (10 - 1) >> 1 = 4, in the first column from the left whose
         // cell is nonzero.
         for(startRow = this.boardHeight - 1 >> 1; this.cellFlags[startCol][startRow] == 0; ++startCol) {
            ;
         }

         // Calling setCursor twice makes prevCol and prevRow equal the start cell too, so
         // redrawAround does not repaint the previous level's cursor position.
         this.setCursor(startCol, startRow);
         this.setCursor(startCol, startRow);
      }
   }

   /**
    * Picks a fresh colour pool, fills the board without ready-made runs, and refills up to 3 more
    * times if findMove sees no move. It then resets the gauge, combo, popups, timer and fade, and
    * waits in state 0 with idleFlag set until the first selection.
    */
   public final void startNewGame() {
      this.matchCount = 0;
      this.fillRandom();
      this.refillBoard();

      int attempts;
      for(attempts = 0; !this.findMove() && attempts < 3; ++attempts) {
         this.refillBoard();
      }

      this.setState(0);
      this.gaugeFill = 0;
      this.gaugeValue = 0;
      scoreDelta = 0;
      this.gaugeHold = false;
      this.bonusActive = false;
      this.subState = 1;
      this.comboCount = 1;
      this.clearCounts();
      this.redraw = true;
      this.timeLeft = this.timeLimit;
      this.gameStarted = true;
      this.fading = false;
      this.fadeLevel = 510;
      this.idleFlag = true;
   }

   /**
    * Advances the game by one frame. It applies pending sound changes, opens tip dialogs, handles
    * time running out and the extra-time menu, ticks timers and the fade level, reads the pause
    * and gauge keys and the cheats, steps gravity and swaps, and finally runs the handler for the
    * current state. Several branches return early, which ends the frame before the state handler
    * runs.
    */
   public final void update() {
      if(this.pendingSoundOff) {
         this.pendingSoundOff = false;
         SaveStore.clearOption(1);
      }

      if(this.pendingSoundOn) {
         this.pendingSoundOn = false;
         GameCanvas.music.play(1);
         SaveStore.setOption(1);
      }

      // A dialog raised last frame by removeMatches or a tip below is shown through the pause
      // state.
      if(this.showingDialog) {
         this.pause();
      }

      // Each tip shows at most once per session, and only for a player whose best stage matches.
      if(!this.tipShown130 && this.levelNumber == 0 && SaveStore.getBestStage() == 0) {
         this.showingDialog = true;
         messageCode = 130;
         this.tipShown130 = true;
      } else if(!this.tipShown131 && this.levelNumber == 0 && SaveStore.getBestStage() == 1) {
         this.showingDialog = true;
         messageCode = 131;
         this.tipShown131 = true;
      } else if(!this.tipShown139 && this.levelNumber == 3 && SaveStore.getBestStage() == 0) {
         this.showingDialog = true;
         messageCode = 139;
         this.tipShown139 = true;
      } else if(!this.tipShown138 && this.levelNumber == 10 && SaveStore.getBestStage() == 0) {
         this.showingDialog = true;
         messageCode = 138;
         this.tipShown138 = true;
      } else if(!this.tipShown140 && this.levelNumber == 2 && SaveStore.getBestStage() == 0) {
         this.showingDialog = true;
         messageCode = 140;
         this.tipShown140 = true;
      }

      // Running out of time costs a life unless the timer is unlimited. At exactly 720 ticks left
      // the extra-time menu (inExtraTimeMenu) opens once.
      if(this.state != -2 && this.state != -4 && !MenuCursor.fastMode && this.timeLeft < 0) {
         this.loseLife();
      } else if(!this.inExtraTimeMenu && !MenuCursor.fastMode && this.timeLeft == 720 && this.lives > 0) {
         GameCanvas.music.play(8);
         this.inExtraTimeMenu = true;
         this.pause();
         this.saveProgress();
      }

      // The timer, hint timer and gauge only run in play once a gem has been selected. In fastMode
      // the timer refills on reaching 0 instead of running out.
      if(this.state >= 0 && !this.idleFlag) {
         --this.timeLeft;
         if(MenuCursor.fastMode && this.timeLeft <= 0) {
            this.timeLeft = this.timeLimit;
         }

         --this.hintTimer;
         this.tickBonus();
      }

      if(this.state == -3 && this.subState == 2) {
         // During the stats count-down the bar follows the remaining bonus: half of the bonus left
         // gives 255. With no time bonus there is nothing left to count.
         this.fadeLevel = this.pendingBonus == 0?0:510 * this.bonusLeft / this.pendingBonus;
         if(this.fadeLevel < 255) {
            this.fading = true;
         }

         this.fadeLevel = this.fadeLevel > 0?this.fadeLevel:0;
      } else if(!MenuCursor.fastMode) {
         // For example, timeLimit 7200 with timeLeft 1800 gives 127, which turns on the fading
         // colours.
         this.fadeLevel = 510 * this.timeLeft / this.timeLimit;
         if(this.fadeLevel < 255) {
            this.fading = true;
         }

         this.fadeLevel = this.fadeLevel > 0?this.fadeLevel:0;
      } else {
         this.fadeLevel = 510;
         this.fading = false;
      }

      if(this.state != -2) {
         // Key bit 131072 pauses from any play state, and from -2, but not from the stats,
         // life-lost or win screens. The frame ends there.
         if(KeyState.isKeyHeld(131072) != 0) {
            switch(this.state) {
            case -5:
            case -4:
            case -3:
               break;
            default:
               this.pause();
               return;
            }
         }

         // Key bit 262144 switches between bonusActive and gaugeHold, subject to toggleDrop's own
         // conditions.
         if(KeyState.isKeyHeld(262144) != 0) {
            switch(this.state) {
            case -5:
            case -4:
            case -3:
               break;
            default:
               this.toggleDrop();
            }
         }
      }

      // Cheat keys: bit 32 forces the level to count as cleared through state 3. Bit 128 costs a
      // life the same way loseLife does, but without its sound or livesLost.
      if(BigKahunaReef.cheatsEnabled) {
         if(KeyState.isKeyHeld(32) != 0 && this.state >= 0) {
            this.forcedMatch = true;
            this.setState(3);
            return;
         }

         if(KeyState.isKeyHeld(128) != 0 && this.state >= 0) {
            this.noMatchFlag = true;
            --this.lives;
            if(this.lives <= 0) {
               GameCanvas.gameEnded = true;
               SaveStore.resetGameState(false);
               SaveStore.saveGameRecord();
               this.gameOver = true;
            } else {
               this.saveLevel();
            }

            this.setState(-4);
            return;
         }
      }

      // Gravity runs in state 2, and in any play state while a drop is pending. The cursor stays
      // movable, and every second frame applyGravity moves gems one step. When nothing moves, the
      // board goes to state 3 to look for matches.
      if(this.state == 2 || this.state >= 0 && this.dropPending) {
         ++this.stepTicks;
         if(!this.selecting) {
            this.moveCursorInput();
         }

         if(this.stepTicks >= 2) {
            if(!this.applyGravity()) {
               ++this.missCount;
               this.dropPending = false;
               this.setState(3);
            }

            this.stepTicks = 0;
         }
      }

      // With a gem selected, keys 1, 2, 4 and 8 try a swap up, down, left and right. At the board
      // edge the selection is dropped instead. Key 16 cancels the selection and starts a gravity
      // pass.
      if(this.state >= 0 && this.selecting) {
         if(!this.gaugeHold) {
            if(KeyState.isKeyHeld(1) != 0) {
               if(this.cursorRow > 0) {
                  this.trySwap(this.cursorCol, this.cursorRow, this.cursorCol, this.cursorRow - 1);
               } else {
                  this.selecting = false;
               }
            } else if(KeyState.isKeyHeld(2) != 0) {
               if(this.cursorRow < this.boardHeight - 1) {
                  this.trySwap(this.cursorCol, this.cursorRow, this.cursorCol, this.cursorRow + 1);
               } else {
                  this.selecting = false;
               }
            } else if(KeyState.isKeyHeld(4) != 0) {
               if(this.cursorCol > 0) {
                  this.trySwap(this.cursorCol, this.cursorRow, this.cursorCol - 1, this.cursorRow);
               } else {
                  this.selecting = false;
               }
            } else if(KeyState.isKeyHeld(8) != 0) {
               if(this.cursorCol < this.boardWidth - 1) {
                  this.trySwap(this.cursorCol, this.cursorRow, this.cursorCol + 1, this.cursorRow);
               } else {
                  this.selecting = false;
               }
            } else if(KeyState.isKeyHeld(16) != 0) {
               this.selecting = false;
               this.setState(2);
               // Marking the cell dirty erases the selection look on the next paint.
               this.dirtyCells[this.cursorCol][this.cursorRow] = true;
            }
         } else if(this.cursorCol >= 0 && this.cursorCol < 10 && (this.cellFlags[this.cursorCol][this.cursorRow] & 16) != 0 && (this.cellFlags[this.cursorCol][this.cursorRow] & 8) != 0 && (this.cellFlags[this.cursorCol][this.cursorRow] & 7) < 3 && this.fallStep[this.cursorCol][this.cursorRow] == 0) {
            // With the gauge held, the selected gem is removed instead of swapped.
            this.setCell(this.cursorCol, this.cursorRow, 0);
            // State 5 then plays the explosion, and gravity fills the hole.
            this.dirtyCells[this.cursorCol][this.cursorRow] = true;
            this.setState(5);
            this.gaugeHold = false;
            this.selecting = false;
            this.redraw = true;
         }
      }

      switch(this.state) {
      case -5:
         // Confirming the win screen ends play. Stage 1 and stage 2 activate sprite 10 or 11, and
         // finishing the last level resets the saved game.
         if(KeyState.isKeyHeld(16) != 0 && GameCanvas.frameCounter - this.stateFrame > 10) {
            this.levelLoaded = true;
            if(this.stage == 1) {
               SpriteManager.activate((byte)10);
            }

            if(this.stage == 2) {
               SpriteManager.activate((byte)11);
            }

            if(this.lastLevelReached) {
               SaveStore.resetGameState(false);
               SaveStore.saveGameRecord();
            }
         }
         break;
      case -4:
         // After game over, confirming leaves the board. Otherwise the same level is reloaded and
         // a fresh board dealt.
         if(KeyState.isKeyHeld(16) != 0 && GameCanvas.frameCounter - this.stateFrame > 10) {
            if(this.gameOver) {
               this.levelLoaded = true;
               this.gameOver = false;
               MenuCursor.resumeFlag = true;
            } else {
               this.loadLevel(this.levelNumber);
               this.startNewGame();
            }
         }
         break;
      case -3:
         // Confirming on the stats page credits the time bonus if it was still counting, so it is
         // added once whether skipped or counted out. After level 32, which nextLevel has already
         // reached, the counter wraps to 0 and the win screen opens. Otherwise control returns to
         // the menu in state 26.
         if(KeyState.isKeyHeld(16) != 0 && GameCanvas.frameCounter - this.stateFrame > 10 && this.subState == 2) {
            if(this.bonusLeft > 0) {
               score += this.pendingBonus;
            }

            scoreDelta = score - lastScore;
            lastScore = score;
            if(this.levelNumber == 32) {
               this.levelNumber = 0;
               SaveStore.setGameInfo(this.lives, score, lastScore, this.levelNumber, this.stage, this.livesLost);
               SaveStore.saveGameRecord();
               this.setState(-5);
               return;
            }

            GameCanvas.startMenu();
            MenuCursor.pausedFlag = true;
            MenuCursor.setState(26);

            for(int index = 0; index < 12; ++index) {
               if(this.levelNumber == SpriteManager.frameOffsets[index] && SaveStore.getBestStage() == 0) {
                  GameCanvas.music.play(1);
               }
            }

            return;
         }

         // While counting, 100 bonus points are moved per frame. For example, a bonus of 1200
         // counts down in 12 frames.
         if(this.bonusLeft > 0 && this.subState == 2) {
            this.bonusLeft = this.bonusLeft - 100 <= 0?0:this.bonusLeft - 100;
            return;
         }

         // When the count-down ends, the bonus is added once. lastScore then equals score, so this
         // runs only on that frame, and passing nextBonusScore here gives a life.
         if(lastScore != score && this.subState == 2) {
            score += this.pendingBonus;
            scoreDelta = score - lastScore;
            lastScore = score;
            if(score > this.nextBonusScore) {
               ++this.lives;
               this.redraw = true;
               this.nextBonusScore += 50000;
               return;
            }
         }
         break;
      case -2:
         // Extra-time menu: choice 3 only lowers timeLeft by one, so it no longer equals 720 and
         // the menu does not reopen. Choice 4 costs a life for 2160 more ticks, capped at
         // timeLimit. For example, timeLimit 3600 with 720 left becomes 2880.
         if(this.inExtraTimeMenu) {
            if(KeyState.isKeyHeld(1) != 0) {
               MenuCursor.moveCursor(0, this.extraTimeItems.length);
            } else if(KeyState.isKeyHeld(2) != 0) {
               MenuCursor.moveCursor(1, this.extraTimeItems.length);
            } else if((KeyState.isKeyHeld(16) != 0 || KeyState.isKeyHeld(GameCanvas.selectKey) != 0) && GameCanvas.frameCounter - this.stateFrame > 10) {
               switch(this.extraTimeItems[MenuCursor.cursor]) {
               case 3:
                  --this.timeLeft;
                  break;
               case 4:
                  --this.lives;
                  this.timeLeft += 2160;
                  if(this.timeLeft > this.timeLimit) {
                     this.timeLeft = this.timeLimit;
                  }
               }

               this.unpause();
            }
         } else if(this.showingDialog) {
            if(KeyState.isKeyHeld(16) != 0) {
               this.unpause();
               this.showingDialog = false;
            }
         } else if(KeyState.isKeyHeld(1) != 0) {
            MenuCursor.moveCursor(0, this.pauseItems.length);
         } else if(KeyState.isKeyHeld(2) != 0) {
            MenuCursor.moveCursor(1, this.pauseItems.length);
         } else if(KeyState.isKeyHeld(16) != 0 || KeyState.isKeyHeld(GameCanvas.selectKey) != 0) {
            // Pause actions use the glyph id of the chosen item: 29 opens menu state 30, 30 ends
            // the level as complete, 31 ends the game after saving, 33 opens the sub-menu, 65 and
            // 66 turn sound off and on, and 73 resumes.
            if(!this.inSubMenu) {
               switch(this.pauseItems[MenuCursor.cursor]) {
               case 29:
                  MenuCursor.cursor = 0;
                  GameCanvas.startMenu();
                  MenuCursor.pausedFlag = true;
                  MenuCursor.setState(30);
                  break;
               case 30:
                  this.levelLoaded = true;
                  this.levelComplete = true;
                  break;
               case 31:
                  MenuCursor.cursor = 0;
                  this.gameFinished = true;
                  this.levelLoaded = true;
                  GameCanvas.instance.hidden = false;
                  // Inside the -2 handler state is always -2, so this check never stops the save.
                  if(this.state < 0 && this.state != -2) {
                     break;
                  }

                  SpriteManager.updateActive();
                  this.saveProgress();
                  break;
               case 33:
                  this.redraw = true;
                  this.inSubMenu = true;
                  break;
               case 65:
                  this.pauseItems[1] = 66;
                  GameCanvas.music.release();
                  GameCanvas.music.setEnabled(false);
                  this.pendingSoundOff = true;
                  break;
               case 66:
                  this.pauseItems[1] = 65;
                  GameCanvas.music.setEnabled(true);
                  this.pendingSoundOn = true;
                  break;
               case 73:
                  this.unpause();
                  break;
               default:
                  break;
               }
            } else if(KeyState.isKeyHeld(GameCanvas.selectKey) == 0) {
               this.inSubMenu = false;
               this.unpause();
            }
         }
         break;
      case 0:
         // The cursor wraps at each board edge; for example, moving left from column 0 lands on
         // column 9.
         int newCol = this.cursorCol;
         int newRow = this.cursorRow;
         if(KeyState.isKeyHeld(1) != 0) {
            --newRow;
            if(newRow < 0) {
               newRow = this.boardHeight - 1;
            }
         } else if(KeyState.isKeyHeld(2) != 0) {
            ++newRow;
            if(newRow >= this.boardHeight) {
               newRow = 0;
            }
         } else if(KeyState.isKeyHeld(4) != 0) {
            --newCol;
            if(newCol < 0) {
               newCol = this.boardWidth - 1;
            }
         } else if(KeyState.isKeyHeld(8) != 0) {
            ++newCol;
            if(newCol >= this.boardWidth) {
               newCol = 0;
            }
         }

         if(newCol != this.cursorCol || newRow != this.cursorRow) {
            this.setCursor(newCol, newRow);
         }

         // Fire selects only a still, playable gem-slot cell with type below 3 that holds a gem.
         // Chained cells (type 3 and up) cannot be picked. Selecting also starts the timer.
         if(KeyState.isKeyHeld(16) != 0 && this.fallStep[this.cursorCol][this.cursorRow] == 0 && this.cursorCol >= 0 && this.cursorCol < 10 && (this.cellFlags[this.cursorCol][this.cursorRow] & 16) != 0 && (this.cellFlags[this.cursorCol][this.cursorRow] & 8) != 0 && (this.cellFlags[this.cursorCol][this.cursorRow] & 7) < 3 && this.gemGrid[this.cursorCol][this.cursorRow] != 0 && (this.cellFlags[this.cursorCol][this.cursorRow] & 8) != 0) {
            this.selecting = true;
            this.idleFlag = false;
         }
         break;
      case 3:
         if(!this.selecting) {
            this.moveCursorInput();
         }

         // Any match goes to the explosion state. With none, a cleared board ends the level, and a
         // board with a possible move, or the very first level, waits for input.
         if(this.removeMatches()) {
            if(this.showingDialog) {
               this.pause();
            }

            this.setState(5);
            return;
         }

         if(this.allCleared()) {
            this.nextLevel();
            return;
         }

         if(this.findMove() || this.levelNumber == 0 && this.stage == 0) {
            this.setState(0);
            return;
         }

         // No move is left: the gauge is filled and gaugeHold set, so the player's next selection
         // removes a gem instead. The state stays at 3 until then.
         this.gaugeFill = 30;
         this.gaugeHold = true;
         return;
      case 5:
         if(!this.selecting) {
            this.moveCursorInput();
         }

         // The explosion lasts 6 frames. Then the chain-break marks are cleared and gravity closes
         // the gaps.
         ++this.fallTicks;
         if(this.fallTicks >= 6) {
            this.clearFlags();
            this.setState(2);
            return;
         }
         break;
      case 6:
         // A swap that made a run slides for 2 frames. The cursor then follows the moved gem and
         // the board is checked in state 3.
         ++this.slideTicks;
         if(this.slideTicks >= 2) {
            this.undoMove();
            this.setState(3);
            return;
         }
         break;
      case 7:
         // A swap that made no run slides out in state 7, then the gems are exchanged and slide
         // back in state 8. undoMove runs at the end of each, so the cursor ends where it began.
         ++this.slideTicks;
         if(this.slideTicks >= 2) {
            this.undoMove();
            int arrow = this.swapArrowA;
            this.swapArrowA = this.swapArrowB;
            this.swapArrowB = arrow;
            this.setState(8);
            return;
         }
         break;
      case 8:
         ++this.slideTicks;
         if(this.slideTicks >= 2) {
            this.undoMove();
            this.setState(2);
            return;
         }
      }

   }

   /**
    * Full-screen win page: title lines, a text pair that depends on lastLevelReached, up to three
    * masks (stage + 1), and the final score. Each line advances y by the height of the font it
    * used.
    */
   private void drawWinScreen() {
      byte highHeight = GameCanvas.highFont.height;
      byte lineHeight = GameCanvas.font.height;
      GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.drawBackground();
      repaintPending = false;
      int centerX = GameCanvas.screenWidth >> 1;
      GameCanvas.font.drawGlyph(GameCanvas.offGraphics, centerX, 2, 161);
      int y = 2 + lineHeight;
      GameCanvas.highFont.drawGlyph(GameCanvas.offGraphics, centerX, y, 9);
      y += highHeight - 2;
      GameCanvas.font.drawGlyph(GameCanvas.offGraphics, centerX, y, 165);
      y += lineHeight;
      if(!this.lastLevelReached) {
         GameCanvas.font.drawGlyph(GameCanvas.offGraphics, centerX, y, 11);
         y += lineHeight;
         GameCanvas.font.drawGlyph(GameCanvas.offGraphics, centerX, y, 171);
         y += lineHeight;
      } else {
         GameCanvas.font.drawGlyph(GameCanvas.offGraphics, centerX, y, 13);
         y += lineHeight;
         GameCanvas.font.drawGlyph(GameCanvas.offGraphics, centerX, y, 166);
         y += lineHeight;
      }

      y += 2;
      if(this.stage < 3) {
         // The masks are centred as a row with 2 pixels between them.
         int maskX = GameCanvas.screenWidth - (this.stage + 1) * (GameImages.maskImage.getWidth() + 2) >> 1;

         for(int index = 0; index < this.stage + 1; ++index) {
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.drawImage(GameImages.maskImage, maskX + index * (GameImages.maskImage.getWidth() + 2), y);
         }

         y += GameImages.maskImage.getHeight();
      }

      y += 2;
      GameCanvas.highFont.drawGlyph(GameCanvas.offGraphics, centerX, y, 8);
      y += highHeight;
      GameCanvas.font.toDigits(score, this.digitBuffer, 0);
      String scoreText = "" + score;
      GameCanvas.highFont.drawLabel(GameCanvas.offGraphics, centerX, y, scoreText);
      MenuCursor.drawFooterButtonCentered();
   }

   /**
    * While subState is 1, each call grows the animateOut rectangle until it covers the screen.
    * After that it draws the level summary: bonus bar, bonus counted so far, credited score, gain,
    * and lives. The confirm button appears once the bar is empty.
    */
   private void drawStats() {
      repaintPending = false;
      if(this.subState == 1) {
         this.subState = this.animateOut()?1:2;
      } else {
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         this.drawBackground();
         int elapsed = (this.timeLimit - this.timeLeft) / 12 % 60;
         GameCanvas.highFont.drawLabel(GameCanvas.offGraphics, GameCanvas.screenWidth >> 1, 2, BitmapFont.getLabel(82) + " " + this.levelNumber);
         int titleY = 2 + GameCanvas.highFont.ascent;
         GameCanvas.highFont.drawGlyph(GameCanvas.offGraphics, GameCanvas.screenWidth >> 1, titleY, 10);
         // The bar shows the uncounted share of the bonus in 0 to 11 steps. For example, 600 left
         // of 1200 gives 5.
         int barLevel = this.pendingBonus == 0?0:11 * this.bonusLeft / this.pendingBonus;
         this.drawBar(45, 43, barLevel);
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // The bonus line adds the 500 points for finishing to the part already counted. For
         // example, 500 + 1200 - 700 shows 1000.
         GameCanvas.font.toDigits(500 + this.pendingBonus - this.bonusLeft, this.digitBuffer, 0);
         String bonusText = "" + (500 + this.pendingBonus - this.bonusLeft);
         int right = GameCanvas.screenWidth - 1;
         int top = 70;
         int lineStep = GameCanvas.highFont.height - 4;
         GameCanvas.font.drawSymbol(GameCanvas.offGraphics, 1, top, 162);
         GameCanvas.highFont.drawText(GameCanvas.offGraphics, right - GameCanvas.highFont.stringWidth(bonusText), top, bonusText);
         GameCanvas.font.toDigits(lastScore, this.digitBuffer, 0);
         String scoreText = "" + lastScore;
         GameCanvas.font.drawSymbol(GameCanvas.offGraphics, 1, top + lineStep, 98);
         GameCanvas.highFont.drawText(GameCanvas.offGraphics, right - GameCanvas.highFont.stringWidth(scoreText), top + lineStep, scoreText);
         GameCanvas.font.toDigits(scoreDelta, this.digitBuffer, 0);
         String deltaText = "" + scoreDelta;
         GameCanvas.font.drawSymbol(GameCanvas.offGraphics, 1, top + lineStep * 2, 163);
         GameCanvas.highFont.drawText(GameCanvas.offGraphics, right - GameCanvas.highFont.stringWidth(deltaText), top + lineStep * 2, deltaText);
         GameCanvas.font.toDigits(elapsed, this.digitBuffer, 0);
         GameCanvas.font.toDigits(this.lives, this.digitBuffer, 0);
         String livesText = "" + this.lives;
         GameCanvas.font.drawSymbol(GameCanvas.offGraphics, 1, top + lineStep * 3, 96);
         GameCanvas.highFont.drawText(GameCanvas.offGraphics, right - GameCanvas.highFont.stringWidth(livesText), top + lineStep * 3, livesText);
         if(barLevel <= 0) {
            MenuCursor.drawFooterButtonCentered();
         }
      }

   }

   /**
    * Repaints the score centred on the bottom line. The area under it is cleared first so a
    * shorter number leaves no digits behind. It is hidden while any menu or dialog is up.
    */
   private void drawScore() {
      if(!this.inSubMenu && !this.showingDialog && this.state != -2) {
         if(this.lastDrawnScore != score) {
            this.lastDrawnScore = score;
            GameCanvas.font.toDigits(score, this.digitBuffer, 0);
         }

         boolean showLabel;
         // Screens under 140 pixels wide drop the label symbol to make room.
         if(GameCanvas.screenWidth < 140) {
            showLabel = false;
         } else {
            showLabel = true;
         }

         String scoreText = "" + score;
         int textWidth = GameCanvas.font.stringWidth(scoreText) + (showLabel?GameCanvas.font.charWidth(98):0);
         int boxWidth = 5 + textWidth;
         int left = (GameCanvas.screenWidth - boxWidth) / 2;
         int top = GameCanvas.screenHeight - GameCanvas.font.height;
         GameCanvas.setClip(left, top, boxWidth, GameCanvas.font.height);
         this.drawBackground();
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if(showLabel) {
            GameCanvas.font.drawSymbol(GameCanvas.offGraphics, left, top, 98);
         }

         int labelWidth = showLabel?GameCanvas.font.charWidth(98):0;
         GameCanvas.font.drawText(GameCanvas.offGraphics, left + labelWidth + GameCanvas.font.stringWidth(":"), top, scoreText);
      }

   }

   /**
    * Sets every popup value to -1, meaning no popup.
    */
   private void clearCounts() {
      for(int row = 0; row < this.boardHeight; ++row) {
         for(int col = 0; col < this.boardWidth; ++col) {
            this.cellScore[col][row] = -1;
         }
      }

   }

   /**
    * While flashTimer runs, draws each positive cellScore centred over its cell and keeps that
    * cell dirty so it is repainted after. On the last frame every value returns to -1. A value
    * above 19, such as the 100 for a special gem, also forces a full redraw.
    */
   private void drawPopups() {
      String text = "";
      byte lastValue = -1;
      if(this.flashTimer > 0) {
         --this.flashTimer;
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

         for(int col = 0; col < this.boardWidth; ++col) {
            int centerX = this.boardOriginX + col * this.tileSize + (this.tileSize >> 1);
            int y = this.boardOriginY - 4;

            for(int row = 0; row < this.boardHeight; ++row) {
               byte value;
               if((value = this.cellScore[col][row]) > 0) {
                  if(value != lastValue) {
                     lastValue = value;
                     text = "" + value;
                     // The half-width is recomputed only when the value differs from the previous
                     // one drawn.
                     this.digitWidth = GameCanvas.font.stringWidth(text) >> 1;
                  }

                  GameCanvas.font.drawText(GameCanvas.offGraphics, centerX - this.digitWidth, y + 4, text);
                  this.dirtyCells[col][row] = true;
               }

               y += this.tileSize;
               if(this.flashTimer == 0) {
                  if(value > 19) {
                     this.redraw = true;
                  }

                  this.cellScore[col][row] = -1;
               }
            }
         }
      }

   }

   /**
    * In play, draws symbol 91 at the bottom left. Symbol 90 is added at the right while
    * bonusActive or gaugeHold is set, except on level 0 of stage 0.
    */
   private void drawFooter() {
      GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int y = GameCanvas.screenHeight - GameCanvas.font.height;
      if(this.state >= 0) {
         GameCanvas.font.drawSymbol(GameCanvas.offGraphics, 1, y, 91);
         if((this.bonusActive || this.gaugeHold) && (this.levelNumber != 0 || this.stage != 0)) {
            int x = GameCanvas.screenWidth - 1 - GameCanvas.font.charWidth(90);
            GameCanvas.font.drawSymbol(GameCanvas.offGraphics, x, y, 90);
         }
      }

   }

   /**
    * Draws one frame of a swap slide. It erases the old cursor area, repaints the backdrop of both
    * swap cells by tile type, then draws the two gems moved toward each other by tileSize *
    * slideTicks / 4. For example, tileSize 16 and slideTicks 1 give 4 pixels. The cursor icon
    * rides on whichever gem started under the cursor.
    */
   private void drawMoving() {
      this.redrawAround();
      // prev is set to the cursor here so the next redrawAround starts from where this frame drew.
      this.prevCol = this.cursorCol;
      this.prevRow = this.cursorRow;
      int x = this.swapCol * this.tileSize + this.boardOriginX;
      int y = this.swapRow * this.tileSize + this.boardOriginY;
      if((this.cellFlags[this.swapCol][this.swapRow] & 7) == 0) {
         GameCanvas.setClip(x, y, this.tileSize, this.tileSize);
         GameCanvas.drawImage(GameImages.waterImage, x, y);
      } else if((this.cellFlags[this.swapCol][this.swapRow] & 7) == 1 || (this.cellFlags[this.swapCol][this.swapRow] & 7) == 3 || (this.cellFlags[this.swapCol][this.swapRow] & 7) == 5) {
         GameCanvas.setClip(x, y, this.tileSize, this.tileSize);
         GameCanvas.drawImage(GameImages.boxImage, x - this.tileOffsets[this.swapCol * this.swapRow] * this.tileSize, y);
      } else if((this.cellFlags[this.swapCol][this.swapRow] & 7) == 2 || (this.cellFlags[this.swapCol][this.swapRow] & 7) == 4 || (this.cellFlags[this.swapCol][this.swapRow] & 7) == 6) {
         GameCanvas.setClip(x, y, this.tileSize, this.tileSize);
         GameCanvas.drawImage(GameImages.ironImage, x, y);
      }

      int slide = this.tileSize * this.slideTicks / 4;
      int firstX;
      int firstY;
      int secondX;
      int secondY;
      // A horizontal swap uses the cell to the right of swapCol, a vertical one the cell below
      // swapRow.
      if(this.swapHorizontal) {
         if((this.cellFlags[this.swapCol + 1][this.swapRow] & 7) == 0) {
            GameCanvas.setClip(x + this.tileSize, y, this.tileSize, this.tileSize);
            GameCanvas.drawImage(GameImages.waterImage, x + this.tileSize, y);
         } else if((this.cellFlags[this.swapCol + 1][this.swapRow] & 7) == 1 || (this.cellFlags[this.swapCol + 1][this.swapRow] & 7) == 3 || (this.cellFlags[this.swapCol + 1][this.swapRow] & 7) == 5) {
            GameCanvas.setClip(x + this.tileSize, y, this.tileSize, this.tileSize);
            GameCanvas.drawImage(GameImages.boxImage, x + this.tileSize - this.tileOffsets[(this.swapCol + 1) * this.swapRow] * this.tileSize, y);
         } else if((this.cellFlags[this.swapCol + 1][this.swapRow] & 7) == 2 || (this.cellFlags[this.swapCol + 1][this.swapRow] & 7) == 4 || (this.cellFlags[this.swapCol + 1][this.swapRow] & 7) == 6) {
            GameCanvas.setClip(x + this.tileSize, y, this.tileSize, this.tileSize);
            GameCanvas.drawImage(GameImages.ironImage, x + this.tileSize, y);
         }

         firstX = x + slide;
         secondX = x + this.tileSize - slide;
         secondY = y;
         firstY = y;
         this.dirtyCells[this.swapCol + 1][this.swapRow] = true;
      } else {
         if((this.cellFlags[this.swapCol][this.swapRow + 1] & 7) == 0) {
            GameCanvas.setClip(x, y + this.tileSize, this.tileSize, this.tileSize);
            GameCanvas.drawImage(GameImages.waterImage, x, y + this.tileSize);
         } else if((this.cellFlags[this.swapCol][this.swapRow + 1] & 7) == 1 || (this.cellFlags[this.swapCol][this.swapRow + 1] & 7) == 3 || (this.cellFlags[this.swapCol][this.swapRow + 1] & 7) == 5) {
            GameCanvas.setClip(x, y + this.tileSize, this.tileSize, this.tileSize);
            GameCanvas.drawImage(GameImages.boxImage, x - this.tileOffsets[this.swapCol * (this.swapRow + 1)] * this.tileSize, y + this.tileSize);
         } else if((this.cellFlags[this.swapCol][this.swapRow + 1] & 7) == 2 || (this.cellFlags[this.swapCol][this.swapRow + 1] & 7) == 4 || (this.cellFlags[this.swapCol][this.swapRow + 1] & 7) == 6) {
            GameCanvas.setClip(x, y + this.tileSize, this.tileSize, this.tileSize);
            GameCanvas.drawImage(GameImages.ironImage, x, y + this.tileSize);
         }

         secondX = x;
         firstX = x;
         firstY = y + slide;
         secondY = y + this.tileSize - slide;
         this.dirtyCells[this.swapCol][this.swapRow + 1] = true;
      }

      this.dirtyCells[this.swapCol][this.swapRow] = true;
      GameCanvas.setClip(secondX, secondY, this.tileSize, this.tileSize);
      GameCanvas.drawImage(GameImages.kahunaImage, secondX - this.tileSize * (this.swapArrowB - 1), secondY);
      GameCanvas.setClip(firstX, firstY, this.tileSize, this.tileSize);
      GameCanvas.drawImage(GameImages.kahunaImage, firstX - this.tileSize * (this.swapArrowA - 1), firstY);
      if(this.cursorCol == this.swapCol && this.cursorRow == this.swapRow) {
         this.drawCursorIcon(firstX + this.halfTile, firstY + this.halfTile);
      } else {
         this.drawCursorIcon(secondX + this.halfTile, secondY + this.halfTile);
      }

   }

   /**
    * Shows the tip text in messageCode under title 141, with a centred confirm button.
    */
   private static void showEndScreen() {
      showMessage(141, messageCode);
      MenuCursor.drawFooterButtonCentered();
   }

   /**
    * Draws the lower HUD strip: combo value, timer bar and the animated tongue. It also advances
    * the tongue animation by one frame. Sequence 0 plays frames 0 to 7 and then idles, 3 climbs to
    * 13 and loops 13 to 20 as sequence 1, 2 falls back to 8 and then restarts 0, and 4 cycles the
    * idle list.
    */
   private void drawTimeline() {
      if(this.state != -3 || this.subState != 1) {
         if(this.state != -2 || this.inSubMenu) {
            int frameWidth = GameImages.tongueImage.getWidth() / 21;
            int frameHeight = GameImages.tongueImage.getHeight();
            int travel = 55 - frameWidth;
            // The tongue travels 55 - frameWidth pixels as gaugeValue goes from 0 to 60. For
            // example, with frameWidth 15 and gaugeValue 30 it sits 20 pixels in.
            int tongueX = this.gaugeValue < 60?this.gaugeValue * travel / 60:travel;
            int frameOffset = frameWidth * this.menuFrame;
            switch(this.menuAnim) {
            case 0:
               if(this.menuFrame == 7) {
                  this.menuFrame = 0;
                  this.menuAnim = 4;
               } else {
                  ++this.menuFrame;
               }
               break;
            case 1:
               if(this.menuFrame == 20) {
                  this.menuFrame = 13;
               } else {
                  ++this.menuFrame;
               }
               break;
            case 2:
               if(this.menuFrame > 8) {
                  --this.menuFrame;
               } else {
                  this.menuFrame = 0;
                  this.menuAnim = 0;
               }
               break;
            case 3:
               if(this.menuFrame < 13) {
                  ++this.menuFrame;
               } else {
                  this.menuFrame = 13;
                  this.menuAnim = 1;
               }
               break;
            case 4:
               int[] idleFrames = new int[] {5, 5, 6, 6, 7, 7, 6, 6};
               this.menuIndex = this.menuIndex < idleFrames.length - 1?this.menuIndex + 1:0;
               this.menuFrame = idleFrames[this.menuIndex];
            }

            GameCanvas.setClip(0, 102, GameCanvas.screenWidth, GameCanvas.screenHeight - 102);
            this.drawBackground();
            GameCanvas.setClip(55, 101, GameImages.treasureImage.getWidth(), GameImages.treasureImage.getHeight());
            GameCanvas.drawImage(GameImages.treasureImage, 55, 101);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.font.toDigits(3 * this.comboCount, this.comboBuffer, 0);
            String comboText = "" + 3 * this.comboCount;
            int textX = 65 - (GameCanvas.font.stringWidth(comboText) >> 1);
            GameCanvas.font.drawText(GameCanvas.offGraphics, textX, 104, comboText);
            // In fastMode the bar is always full. Otherwise it shows 11 * timeLeft / timeLimit
            // steps.
            this.drawBar(1, 102, MenuCursor.fastMode?11:11 * this.timeLeft / this.timeLimit);
            GameCanvas.setClip(1 + tongueX, 103, frameWidth, frameHeight);
            GameCanvas.offGraphics.drawImage(GameImages.tongueImage, 1 + tongueX - frameOffset, 103, 20);
         }
      }
   }

   /**
    * Outlines the two hint cells as one two-cell rectangle, horizontal when they share a row and
    * vertical otherwise, starting from the upper or left cell. Both cells are marked dirty so the
    * outline is erased later. At -9 the timer restarts at 120 instead of drawing.
    */
   private void drawHint() {
      if(this.hintTimer <= -9) {
         this.hintTimer = 120;
      } else {
         boolean horizontal = false;
         int x = this.boardOriginX + this.hintCol1 * this.tileSize;
         int y = this.boardOriginY + this.hintRow1 * this.tileSize;
         if(this.hintRow1 < this.hintRow2) {
            y = this.boardOriginY + this.hintRow1 * this.tileSize;
         } else if(this.hintRow1 > this.hintRow2) {
            y = this.boardOriginY + this.hintRow2 * this.tileSize;
         } else if(this.hintCol1 < this.hintCol2) {
            horizontal = true;
            x = this.boardOriginX + this.hintCol1 * this.tileSize;
         } else {
            horizontal = true;
            x = this.boardOriginX + this.hintCol2 * this.tileSize;
         }

         GameCanvas.offGraphics.setColor(65280);
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if(horizontal) {
            GameCanvas.offGraphics.drawRect(x, y, 2 * this.tileSize - 1, this.tileSize - 1);
         } else {
            GameCanvas.offGraphics.drawRect(x, y, this.tileSize - 1, 2 * this.tileSize - 1);
         }

         this.dirtyCells[this.hintCol1][this.hintRow1] = true;
         this.dirtyCells[this.hintCol2][this.hintRow2] = true;
      }
   }

   /**
    * Losing a life raises livesLost. With no lives left the save is reset and game over
    * shows on the -4 screen.
    */
   private void loseLife() {
      // Sound 7 marks the lost life.
      --this.lives;
      GameCanvas.music.play(7);
      ++this.livesLost;
      GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(this.lives <= 0) {
         GameCanvas.gameEnded = true;
         SaveStore.resetGameState(false);
         SaveStore.saveGameRecord();
         this.gameOver = true;
      } else {
         this.saveLevel();
      }

      this.setState(-4);
   }

   /**
    * Records the level as the best reached, moves to the next level and computes the time bonus as
    * timeLeft / 12 * 10. For example, 1440 ticks left gives 1200. It adds 500 points, advances the
    * stage after level 32, saves, and opens the stats screen.
    */
   private void nextLevel() {
      SaveStore.recordBestLevel(this.stage, this.levelNumber + 1);
      ++this.levelNumber;
      this.livesLost = 0;
      this.pendingBonus = this.timeLeft / 12 * 10;
      this.bonusLeft = this.pendingBonus;
      if(this.pendingBonus < 0) {
         this.pendingBonus = 0;
      }

      this.addScore(500);
      if(this.levelNumber == 32) {
         ++this.stage;
         // Past the third stage the game is over. The stage stays at 2 and lastLevelReached
         // selects the final text.
         if(this.stage == 3) {
            GameCanvas.gameEnded = true;
            this.lastLevelReached = true;
            this.stage = 2;
         } else {
            SaveStore.recordBestLevel(this.stage, 0);
            this.lastLevelReached = false;
         }
      }

      // The saved record includes the time bonus, the live score does not yet.
      try {
         score += this.pendingBonus;
         this.saveLevel();
      } finally {
         score -= this.pendingBonus;
      }

      this.setState(-3);
   }

   /**
    * Waits gaugeDelayMax frames after the last hit before starting a drain, then runs advanceBonus
    * every frame while it reports busy. A drain of a nonzero gauge also starts tongue sequence 3
    * and re-arms the high sound.
    */
   private void tickBonus() {
      if(!this.gaugeBusy) {
         if(this.gaugeDelay < this.gaugeDelayMax) {
            ++this.gaugeDelay;
            return;
         }

         if(this.gaugeValue > 0) {
            this.highSoundPlayed = false;
            this.menuAnim = 3;
            this.menuFrame = 8;
         }

         this.gaugeBusy = this.advanceBonus();
      } else {
         this.gaugeBusy = this.advanceBonus();
      }

   }

   /**
    * The level is cleared when no playable cell has a nonzero tile type, that is, every box, iron
    * and chain has been broken.
    */
   private boolean allCleared() {
      if(this.forcedMatch) {
         this.forcedMatch = false;
         return true;
      } else {
         for(int row = 0; row < this.boardHeight; ++row) {
            for(int col = 0; col < this.boardWidth; ++col) {
               if((this.cellFlags[col][row] & 7) != 0 && (this.cellFlags[col][row] & 16) != 0) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   /**
    * Cursor movement for states 2, 3 and 5, so the player can move and select while the board
    * settles. It works like state 0's handler, but ends by clearing the keys so one press acts
    * once per frame.
    */
   private void moveCursorInput() {
      int newCol = this.cursorCol;
      int newRow = this.cursorRow;
      if(KeyState.isKeyHeld(1) != 0) {
         --newRow;
         if(newRow < 0) {
            newRow = this.boardHeight - 1;
         }
      } else if(KeyState.isKeyHeld(2) != 0) {
         ++newRow;
         if(newRow >= this.boardHeight) {
            newRow = 0;
         }
      } else if(KeyState.isKeyHeld(4) != 0) {
         --newCol;
         if(newCol < 0) {
            newCol = this.boardWidth - 1;
         }
      } else if(KeyState.isKeyHeld(8) != 0) {
         ++newCol;
         if(newCol >= this.boardWidth) {
            newCol = 0;
         }
      }

      if(newCol != this.cursorCol || newRow != this.cursorRow) {
         this.setCursor(newCol, newRow);
      }

      if(KeyState.isKeyHeld(16) != 0 && this.fallStep[this.cursorCol][this.cursorRow] == 0 && this.cursorCol >= 0 && this.cursorCol < 10 && (this.cellFlags[this.cursorCol][this.cursorRow] & 16) != 0 && (this.cellFlags[this.cursorCol][this.cursorRow] & 8) != 0 && (this.cellFlags[this.cursorCol][this.cursorRow] & 7) < 3 && this.gemGrid[this.cursorCol][this.cursorRow] != 0 && (this.cellFlags[this.cursorCol][this.cursorRow] & 8) != 0) {
         this.selecting = true;
         this.idleFlag = false;
      }

      KeyState.clearKeys();
   }

   /**
    * Only outside the first tutorial level, in play but not during gravity, and with no gem
    * selected. bonusActive becomes gaugeHold with an empty gauge, or gaugeHold becomes bonusActive
    * with a full one. Calling setCursor with the same cell requests the cursor area repaint.
    */
   private void toggleDrop() {
      if((this.levelNumber != 0 || this.stage != 0) && this.state != 2 && this.state >= 0 && !this.dropPending && !this.selecting) {
         if(this.bonusActive) {
            this.gaugeFill = 0;
            this.gaugeHold = true;
            this.bonusActive = false;
            this.forceRedrawSwap = true;
            repaintPending = true;
            this.setCursor(this.cursorCol, this.cursorRow);
         } else if(this.gaugeHold) {
            this.bonusActive = true;
            this.gaugeHold = false;
            this.forceRedrawSwap = true;
            this.gaugeFill = 30;
            repaintPending = true;
            this.setCursor(this.cursorCol, this.cursorRow);
         }
      }

   }

   /**
    * Clears a centred rectangle that grows by 8 pixels per call and returns true while it is still
    * smaller than the screen. For example, a 208-pixel-high screen needs 26 more calls. When it
    * covers the screen the size resets and false is returned.
    */
   private boolean animateOut() {
      GameCanvas.setClip((GameCanvas.screenWidth >> 1) - (this.popWidth >> 1), (GameCanvas.screenHeight >> 1) - (this.popHeight >> 1), this.popWidth, this.popHeight);
      this.drawBackground();
      if(this.popWidth >= GameCanvas.screenWidth && this.popHeight >= GameCanvas.screenHeight) {
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         this.popHeight = 0;
         this.popWidth = 0;
         return false;
      } else {
         this.popWidth += 8;
         this.popHeight += 8;
         return true;
      }
   }

   /**
    * Moves each gem at most one cell per call. Cells are scanned from the bottom row up and from
    * right to left, and a gem moved into row + 1 has already been scanned, so it is not moved
    * again. Straight falls are tried first, then diagonal slides, and then empty spawner cells get
    * new gems. It returns whether anything moved, and state 2 repeats until it returns false.
    */
   private boolean applyGravity() {
      boolean moved = false;
      if(!this.selecting) {
         this.moveCursorInput();
      }

      int col;
      int row;
      for(row = this.boardHeight - 1; row >= 0; --row) {
         for(col = this.boardWidth - 1; col >= 0; --col) {
            // Each cell's fall marker is cleared as it is scanned; cells below were already
            // handled this pass.
            this.fallStep[col][row] = 0;
            if(this.gemGrid[col][row + 1] == 0 && (this.cellFlags[col][row + 1] & 16) != 0) {
               byte gem;
               // A gem falls straight when the cell below is empty and playable and this cell is a
               // free gem slot. A spawner counts as a source even while empty, and moving it sets
               // the gem-slot bit on the cell below.
               if(col >= 0 && col < 10 && (this.cellFlags[col][row] & 16) != 0 && (this.cellFlags[col][row] & 8) != 0 && (this.cellFlags[col][row] & 7) < 3 && (this.gemGrid[col][row] != 0 || (this.cellFlags[col][row] & 32) != 0)) {
                  gem = this.gemGrid[col][row];
                  moved = true;
                  this.setCell(col, row + 1, gem);
                  this.setCell(col, row, 0);
                  this.fallStep[col][row + 1] = 3;
               } else if(col < 0 || col >= 10 || (this.cellFlags[col][row] & 16) == 0 || (this.cellFlags[col][row] & 8) == 0 || (this.cellFlags[col][row] & 7) >= 3 || this.gemGrid[col][row] != 0 || (row <= 0 || this.gemGrid[col][row - 1] == 0 || col < 0 || col >= 10 || (this.cellFlags[col][row - 1] & 16) == 0 || (this.cellFlags[col][row - 1] & 8) == 0 || (this.cellFlags[col][row - 1] & 7) >= 3) && (col >= this.boardWidth - 1 || this.gemGrid[col + 1][row - 1] == 0 || col + 1 < 0 || col + 1 >= 10 || (this.cellFlags[col + 1][row - 1] & 16) == 0 || (this.cellFlags[col + 1][row - 1] & 8) == 0 || (this.cellFlags[col + 1][row - 1] & 7) >= 3) && (col <= 0 || this.gemGrid[col - 1][row - 1] == 0 || col - 1 < 0 || col - 1 >= 10 || (this.cellFlags[col - 1][row - 1] & 16) == 0 || (this.cellFlags[col - 1][row - 1] & 8) == 0 || (this.cellFlags[col - 1][row - 1] & 7) >= 3)) {
                  // A diagonal fill only happens when this cell has nothing to drop and no gem
                  // above, above-right or above-left could reach it. It takes the gem on the right
                  // first. The gem on the left is used only when that gem cannot fall straight
                  // into its own column.
                  if(col + 1 >= 0 && col + 1 <= this.boardWidth - 1 && col + 1 >= 0 && col + 1 < 10 && (this.cellFlags[col + 1][row] & 16) != 0 && (this.cellFlags[col + 1][row] & 8) != 0 && (this.cellFlags[col + 1][row] & 7) < 3 && this.gemGrid[col + 1][row] != 0) {
                     gem = this.gemGrid[col + 1][row];
                     moved = true;
                     this.setCell(col, row + 1, gem);
                     this.setCell(col + 1, row, 0);
                     this.fallStep[col][row + 1] = 1;
                  } else if(col - 1 >= 0 && col - 1 <= this.boardWidth - 1 && col - 1 >= 0 && col - 1 < 10 && (this.cellFlags[col - 1][row] & 16) != 0 && (this.cellFlags[col - 1][row] & 8) != 0 && (this.cellFlags[col - 1][row] & 7) < 3 && this.gemGrid[col - 1][row] != 0 && (this.gemGrid[col - 1][row + 1] != 0 || col - 1 < 0 || col - 1 >= 10 || (this.cellFlags[col - 1][row + 1] & 16) == 0 || (this.cellFlags[col - 1][row + 1] & 8) == 0 || (this.cellFlags[col - 1][row + 1] & 7) >= 3 || col - 1 < 0 || col - 1 >= 10 || (this.cellFlags[col - 1][row] & 16) == 0 || (this.cellFlags[col - 1][row] & 8) == 0 || (this.cellFlags[col - 1][row] & 7) >= 3)) {
                     gem = this.gemGrid[col - 1][row];
                     moved = true;
                     this.setCell(col, row + 1, gem);
                     this.setCell(col - 1, row, 0);
                     this.fallStep[col][row + 1] = 2;
                  }
               }
            }
         }
      }

      // Any empty free slot marked as a spawner gets a new random gem. It is animated as dropping
      // in from above.
      for(row = this.boardHeight - 1; row >= 0; --row) {
         for(col = this.boardWidth - 1; col >= 0; --col) {
            if(col >= 0 && col < 10 && (this.cellFlags[col][row] & 16) != 0 && (this.cellFlags[col][row] & 8) != 0 && (this.cellFlags[col][row] & 7) < 3 && this.gemGrid[col][row] == 0 && (this.cellFlags[col][row] & 32) != 0) {
               this.setCell(col, row, this.randomGem());
               moved = true;
               this.fallStep[col][row + 1] = 3;
               this.fallStep[col][row] = 3;
            }
         }
      }

      return moved;
   }

   /**
    * Picks colorCount different values from 1 to 9 by redrawing repeats. This needs colorCount to
    * be at most 9, since only nine values exist.
    */
   private final void fillRandom() {
      boolean[] used = new boolean[11];

      for(int gem = 1; gem <= 10; ++gem) {
         used[gem] = false;
      }

      this.gemPool = new byte[colorCount];

      for(int index = 0; index < colorCount; ++index) {
         byte gem;
         while(used[gem = (byte)((GameCanvas.random.nextInt() >>> 16) % 9 + 1)]) {
            ;
         }

         this.gemPool[index] = gem;
         used[gem] = true;
      }

   }

   /**
    * Builds the pool from the colours on a restored board, scanning from the bottom row up. It
    * takes each new value found in a gem-slot cell and stops once the pool is full.
    */
   private final void fillFromBoard() {
      boolean[] used = new boolean[11];

      for(int gem = 1; gem <= 10; ++gem) {
         used[gem] = false;
      }

      // An empty cell is no colour.
      used[0] = true;
      int count = 0;
      this.gemPool = new byte[colorCount];

      for(int row = this.boardHeight - 1; row >= 0; --row) {
         for(int col = 0; col < this.boardWidth; ++col) {
            byte gem;
            if((this.cellFlags[col][row] & 8) != 0 && !used[gem = this.gemGrid[col][row]]) {
               if(count >= this.gemPool.length) {
                  return;
               }

               this.gemPool[count] = gem;
               used[gem] = true;
               ++count;
            }
         }
      }

      // A board with fewer colours than colorCount gets the rest at random, as fillRandom does.
      for(; count < this.gemPool.length; ++count) {
         byte gem;
         while(used[gem = (byte)((GameCanvas.random.nextInt() >>> 16) % 9 + 1)]) {
            ;
         }

         this.gemPool[count] = gem;
         used[gem] = true;
      }

   }

   /**
    * After more than 10 matches, returns the special gem 10 with a chance of specialChance in 128.
    * Otherwise it returns a uniformly chosen pool entry.
    */
   private final byte randomGem() {
      if(this.matchCount > 10 && GameCanvas.random.nextInt() >>> 25 < this.specialChance) {
         return 10;
      }

      byte index = (byte)((GameCanvas.random.nextInt() >>> 16) % colorCount);
      return this.gemPool[index];
   }

   /**
    * After a slide, moves the cursor onto the other of the two swap cells so it follows the gem it
    * picked. With gaugeHold set, the cursor stays put.
    */
   private void undoMove() {
      if(!this.gaugeHold) {
         if(this.swapHorizontal) {
            if(this.cursorCol == this.swapCol) {
               this.setCursor(this.cursorCol + 1, this.cursorRow);
            } else {
               this.setCursor(this.cursorCol - 1, this.cursorRow);
            }
         } else if(this.cursorRow == this.swapRow) {
            this.setCursor(this.cursorCol, this.cursorRow + 1);
         } else {
            this.setCursor(this.cursorCol, this.cursorRow - 1);
         }
      }

   }

   /**
    * Repaints the area the old cursor could have drawn over: the prevCol column and the two
    * columns to its right, over prevRow and the row below, clamped to the bottom row. When the old
    * cursor was on the last row or column, the strip just outside the board is repainted with the
    * background and the HUD drawn over it.
    */
   private void redrawAround() {
      if(this.prevRow == this.boardHeight - 1) {
         GameCanvas.setClip(this.boardOriginX + this.prevCol * this.tileSize, this.boardOriginY + (this.prevRow + 1) * this.tileSize, this.tileSize * 2, this.tileSize * 2);
         this.drawBackground();
         this.drawTimeline();
         this.drawGauge();
         this.drawScore();
      }

      if(this.prevCol == this.boardWidth - 1) {
         GameCanvas.setClip(this.boardOriginX + (this.prevCol + 1) * this.tileSize, this.boardOriginY + this.prevRow * this.tileSize, this.tileSize + this.boardOriginX, this.tileSize * 2);
         this.drawBackground();
         this.drawTimeline();
         this.drawGauge();
         this.drawScore();
      } else {
         // Two columns from the right edge, a held gauge or a toggle also needs the strip outside
         // the board repainted.
         if(this.prevCol == this.boardWidth - 2 && (this.gaugeHold || this.forceRedrawSwap)) {
            this.forceRedrawSwap = false;
            GameCanvas.setClip(this.boardOriginX + (this.prevCol + 2) * this.tileSize, this.boardOriginY + this.prevRow * this.tileSize, this.tileSize + this.boardOriginX, this.tileSize * 2);
            this.drawBackground();
            this.drawTimeline();
            this.drawGauge();
            this.drawScore();
         }

         this.drawColumn(this.prevCol + 1, this.prevRow, this.prevRow >= this.boardHeight - 1?this.boardHeight - 1:this.prevRow + 1);
         this.drawColumn(this.prevCol + 2, this.prevRow, this.prevRow >= this.boardHeight - 1?this.boardHeight - 1:this.prevRow + 1);
      }

      this.drawColumn(this.prevCol, this.prevRow, this.prevRow >= this.boardHeight - 1?this.boardHeight - 1:this.prevRow + 1);
   }

   /**
    * On a full redraw every column is repainted. Otherwise each column with dirty cells is
    * repainted from one row above its first dirty cell down to its last. For example, dirty rows 3
    * and 6 repaint rows 2 to 6.
    */
   private void redrawDirty() {
      int col;
      if(this.redraw) {
         for(col = 0; col < this.boardWidth; ++col) {
            this.drawColumn(col, 0, this.boardHeight - 1);
         }
      } else {
         for(col = 0; col < this.boardWidth; ++col) {
            boolean found = false;
            int firstRow = 0;

            for(int row = 0; row < this.boardHeight; ++row) {
               if(this.dirtyCells[col][row]) {
                  found = true;
                  firstRow = row == 0?row:row - 1;
                  break;
               }
            }

            if(found) {
               int lastRow = firstRow;

               for(int row = firstRow; row < this.boardHeight; ++row) {
                  if(this.dirtyCells[col][row]) {
                     lastRow = row;
                  }
               }

               this.drawColumn(col, firstRow, lastRow);
            }
         }
      }

   }

   /**
    * Repaints rows startRow to endRow of one column, bottom layer first: tile backdrop by type,
    * then the gem or explosion, then chain overlays. Cells still animating mark themselves and
    * their neighbours dirty so the next paint draws them again. fallOffset, slideX and explodeX
    * turn the step counters into pixel offsets and sprite frames.
    */
   private void drawColumn(int cellX, int startRow, int endRow) {
      int x = this.boardOriginX + cellX * this.tileSize;
      int y = this.boardOriginY + startRow * this.tileSize;
      int fallOffset = this.tileSize * this.stepTicks / 4;
      int clipX = x;
      int clipY = y;
      int clipWidth = this.tileSize;
      int clipHeight = (endRow - startRow + 1) * this.tileSize;
      GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
      int slideX = x - this.slideTicks * this.tileSize;
      int explodeX = x - this.fallTicks * this.tileSize;

      // Neighbour lookups may run past the board edge; drawing simply stops there.
      try {
         // While the pause list covers the screen, the board is not drawn.
         if(this.state != -2 || this.inSubMenu || this.showingDialog) {
            for(int row = startRow; row <= endRow; ++row) {
               this.dirtyCells[cellX][row] = false;
               // Non-playable cells with a type draw a frame of edgesImage chosen by type - 1 over
               // the background.
               if((this.cellFlags[cellX][row] & 16) == 0 && (this.cellFlags[cellX][row] & 7) != 0) {
                  GameCanvas.setClip(x, y, this.tileSize, this.tileSize);
                  this.drawBackground();
                  GameCanvas.drawImage(GameImages.edgesImage, x - this.tileSize * ((7 & this.cellFlags[cellX][row]) - 1), y);
                  GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
               } else if((this.cellFlags[cellX][row] & 7) == 0 && (this.cellFlags[cellX][row] & 16) != 0) {
                  GameCanvas.setClip(x, y, this.tileSize, this.tileSize);
                  GameCanvas.drawImage(GameImages.waterImage, x, y);
               } else if((this.cellFlags[cellX][row] & 7) == 1 || (this.cellFlags[cellX][row] & 7) == 3 || (this.cellFlags[cellX][row] & 7) == 5) {
                  GameCanvas.setClip(x, y, this.tileSize, this.tileSize);
                  GameCanvas.drawImage(GameImages.boxImage, x - this.tileOffsets[cellX * row] * this.tileSize, y);
               } else if((this.cellFlags[cellX][row] & 7) == 2 || (this.cellFlags[cellX][row] & 7) == 4 || (this.cellFlags[cellX][row] & 7) == 6) {
                  GameCanvas.setClip(x, y, this.tileSize, this.tileSize);
                  GameCanvas.drawImage(GameImages.ironImage, x, y);
               }

               // A cell byte of zero is outside the board, so only the background shows.
               if(this.cellFlags[cellX][row] == 0) {
                  GameCanvas.setClip(x, y, this.tileSize, this.tileSize);
                  this.drawBackground();
                  GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
               } else if(this.gemGrid[cellX][row] == 0 && (this.cellFlags[cellX][row] & 16) != 0) {
                  // In state 5, a cell that lost its gem shows the explosion. Its frame is chosen
                  // by fallTicks.
                  if(this.state == 5 && this.gemShadow[cellX][row] != 0) {
                     this.drawTile(cellX, row, explodeX, y);
                  }
               } else if(this.gemGrid[cellX][row] != 0 && (this.state != -2 || this.showingDialog)) {
                  GameCanvas.setClip(x, 0, GameCanvas.screenWidth, this.boardOriginY);
                  this.drawBackground();
                  GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
                  if(this.fallStep[cellX][row] == 0) {
                     GameCanvas.setClip(x, y, clipWidth, clipHeight);
                     GameCanvas.drawImage(GameImages.kahunaImage, x - this.tileSize * (this.gemGrid[cellX][row] - 1), y);
                  } else if(this.fallStep[cellX][row] == 3) {
                     // A straight fall draws the gem a tile higher, moved down by fallOffset. For
                     // example, tileSize 16 and stepTicks 1 place it 12 pixels above its cell.
                     GameCanvas.setClip(x, y + fallOffset - this.tileSize, clipWidth, clipHeight);
                     GameCanvas.drawImage(GameImages.kahunaImage, x - this.tileSize * (this.gemGrid[cellX][row] - 1), y - this.tileSize + fallOffset);
                     this.dirtyCells[cellX][row] = true;
                  } else if(this.fallStep[cellX][row] == 2) {
                     // A gem arriving from the left also redraws the left neighbour's gem in
                     // place, and clears that neighbour's own fall marker.
                     GameCanvas.setClip(x - this.tileSize, y, clipWidth, clipHeight);
                     GameCanvas.drawImage(GameImages.kahunaImage, x - this.tileSize - this.tileSize * (this.gemGrid[cellX - 1][row] - 1), y);
                     GameCanvas.setClip(x + fallOffset - this.tileSize, y + fallOffset - this.tileSize, clipWidth, clipHeight);
                     GameCanvas.drawImage(GameImages.kahunaImage, x - this.tileSize * (this.gemGrid[cellX][row] - 1) + fallOffset - this.tileSize, y - this.tileSize + fallOffset);
                     this.dirtyCells[cellX][row] = true;
                     if(cellX > 0) {
                        if(row > 0) {
                           this.dirtyCells[cellX - 1][row - 1] = true;
                        }

                        this.fallStep[cellX - 1][row] = 0;
                        this.dirtyCells[cellX - 1][row] = true;
                     }
                  } else if(this.fallStep[cellX][row] == 1) {
                     GameCanvas.setClip(x + this.tileSize, y, clipWidth, clipHeight);
                     GameCanvas.drawImage(GameImages.kahunaImage, x + this.tileSize - this.tileSize * (this.gemGrid[cellX + 1][row] - 1), y);
                     GameCanvas.setClip(x - fallOffset + this.tileSize, y + fallOffset - this.tileSize, clipWidth, this.tileSize);
                     GameCanvas.drawImage(GameImages.kahunaImage, x - this.tileSize * (this.gemGrid[cellX][row] - 1) - fallOffset + this.tileSize, y - this.tileSize + fallOffset);
                     this.dirtyCells[cellX][row] = true;
                     if(cellX < this.boardWidth - 1) {
                        if(row > 0) {
                           this.dirtyCells[cellX + 1][row - 1] = true;
                        }

                        this.fallStep[cellX + 1][row] = 0;
                        this.dirtyCells[cellX + 1][row] = true;
                     }
                  }

                  // A gem sliding in from the upper left of the cell below also crosses this cell,
                  // so it is drawn here too.
                  if(cellX > 0 && this.fallStep[cellX - 1][row + 1] == 1) {
                     GameCanvas.setClip(x - fallOffset, y + fallOffset, clipWidth, this.tileSize);
                     GameCanvas.drawImage(GameImages.kahunaImage, x - this.tileSize * (this.gemGrid[cellX - 1][row + 1] - 1) - fallOffset, y + fallOffset);
                     this.dirtyCells[cellX - 1][row] = true;
                     this.dirtyCells[cellX][row] = true;
                     if(cellX < this.boardWidth - 1) {
                        this.dirtyCells[cellX + 1][row] = true;
                     }
                  }

                  if(cellX > 0 && this.fallStep[cellX - 1][row] == 1) {
                     GameCanvas.setClip(x - fallOffset, y - this.tileSize + fallOffset, clipWidth, this.tileSize);
                     GameCanvas.drawImage(GameImages.kahunaImage, x - this.tileSize * (this.gemGrid[cellX - 1][row] - 1) - fallOffset, y - this.tileSize + fallOffset);
                     this.dirtyCells[cellX - 1][row - 1] = true;
                     this.dirtyCells[cellX][row - 1] = true;
                     this.dirtyCells[cellX][row] = true;
                  }

                  GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
               }

               // Bit 64 marks a chain broken in this check. With the cell still chained, the plain
               // chain is drawn. Otherwise the chain frame follows slideTicks. Types 3 and up draw
               // one chain and types 5 and 6 add a second, so each layer shows.
               if((this.cellFlags[cellX][row] & 64) != 0 && (this.cellFlags[cellX][row] & 7) > 2 && (this.cellFlags[cellX][row] & 16) != 0) {
                  GameCanvas.drawImage(GameImages.chainImage, x, y);
                  this.dirtyCells[cellX][row] = true;
               } else if((this.cellFlags[cellX][row] & 64) != 0) {
                  GameCanvas.drawImage(GameImages.chainImage, slideX, y);
                  this.dirtyCells[cellX][row] = true;
               } else if((this.cellFlags[cellX][row] & 7) > 2 && (this.cellFlags[cellX][row] & 16) != 0) {
                  GameCanvas.drawImage(GameImages.chainImage, x, y);
                  this.dirtyCells[cellX][row] = true;
               }

               if((this.cellFlags[cellX][row] & 7) > 4 && (this.cellFlags[cellX][row] & 16) != 0) {
                  GameCanvas.drawImage(GameImages.chain2Image, x, y);
                  this.dirtyCells[cellX][row] = true;
               }

               y += this.tileSize;
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * One step of the gauge. In mode 1 it drains by 2 until zero, which also resets comboCount to 1
    * and switches to mode 2. In mode 2 it climbs by 1 toward gaugeTarget, and once there
    * everything resets and it returns false. For example, 6 with no new hits drains in 3 frames,
    * and the next call finishes the cycle.
    */
   private boolean advanceBonus() {
      boolean busy = true;
      if(this.gaugeMode == 1) {
         this.gaugeValue -= 2;
         if(this.gaugeValue <= 0) {
            this.gaugeValue = 0;
            this.comboCount = 1;
            this.gaugeMode = 2;
         }
      } else if(this.gaugeValue < this.gaugeTarget) {
         ++this.gaugeValue;
      } else {
         this.gaugeMode = 1;
         this.gaugeTarget = 0;
         this.gaugeValue = 0;
         busy = false;
         if(this.menuAnim != 4) {
            this.menuAnim = 2;
            this.menuFrame = 13;
         }
      }

      this.gaugeDelay = 0;
      return busy;
   }

   /**
    * Records a hit. It also restarts the idle delay, and while a drain is running the hit raises
    * the climb target instead of the value.
    */
   private void addPending() {
      this.gaugeDelay = 0;
      if(this.gaugeBusy) {
         ++this.gaugeTarget;
      } else {
         ++this.gaugeValue;
      }

   }

   /**
    * Removes bit 64 from every cell after the explosion, so broken chains stop animating.
    */
   private void clearFlags() {
      for(int row = 0; row < this.boardHeight; ++row) {
         for(int col = 0; col < this.boardWidth; ++col) {
            this.cellFlags[col][row] = (short)(this.cellFlags[col][row] & ~64);
         }
      }

   }

   /**
    * Each matched cell is worth 3 * comboCount points, and the popup shows the same value.
    */
   private void markMatch(int col, int row) {
      ++this.matchCount;
      this.addScore(3 * this.comboCount);
      this.cellScore[col][row] = (byte)(3 * this.comboCount);
   }

   /**
    * Bit 64 marks a gem in a run on a chained or non-slot cell; drawColumn animates it until
    * clearFlags.
    */
   private void setFlag(int col, int row) {
      this.cellFlags[col][row] |= 64;
   }

   private void setFlag2(int col, int row) {
      this.cellFlags[col][row] |= 256;
   }

   /**
    * matchCount is lowered only when bit 128 was set, so repeated calls lower it at most once.
    */
   private void clearFlag(int col, int row) {
      if((this.cellFlags[col][row] & 128) != 0) {
         --this.matchCount;
      }

      this.cellFlags[col][row] &= ~128;
   }

   /**
    * Marks every gem that is part of a run of three or more. It builds the resulting board in
    * gemShadow while reading only gemGrid, so every run is judged on the same board. It then swaps
    * the buffers, plays sounds, and returns whether anything changed. Free gems in runs are
    * removed and chipped tiles score. Gems on chained cells stay, but lose one chain layer.
    */
   private boolean removeMatches() {
      int changed = 0;
      boolean chainHit = false;
      boolean blockHit = false;

      for(int row = 0; row < this.boardHeight; ++row) {
         for(int col = 0; col < this.boardWidth; ++col) {
            if(this.gemGrid[col][row] != 0 && this.hasRun(col, row)) {
               if(col >= 0 && col < 10 && (this.cellFlags[col][row] & 16) != 0 && (this.cellFlags[col][row] & 8) != 0 && (this.cellFlags[col][row] & 7) < 3) {
                  this.gemShadow[col][row] = 0;
                  this.cellScore[col][row] = 0;
                  // Each removed gem adds one to the gauge. The first removal beyond 30 turns on
                  // bonusActive, except on level 0 for a player with no best stage.
                  if(this.gaugeFill <= 30) {
                     ++this.gaugeFill;
                  } else if(!this.bonusActive && (this.levelNumber != 0 || SaveStore.getBestStage() != 0)) {
                     this.bonusActive = true;
                     if(!this.tipShown135 && this.levelNumber == 1 && SaveStore.getBestStage() == 0) {
                        this.showingDialog = true;
                        messageCode = 135;
                        this.tipShown135 = true;
                     }
                  }

                  // A special gem in a run made directly by a swap, before any gravity step, takes
                  // the else branch below. In a cascade it scores 100.
                  if(this.gemGrid[col][row] != 10 || this.missCount != 0) {
                     if(this.gemGrid[col][row] == 10) {
                        this.addScore(100);
                        this.cellScore[col][row] = 100;
                     }

                     // Within this branch the type is below 3, so this first path is for type 0.
                     // There the gem just disappears without points.
                     if((this.cellFlags[col][row] & 7) != 1 && (this.cellFlags[col][row] & 7) != 3 && (this.cellFlags[col][row] & 7) != 5 && (this.cellFlags[col][row] & 7) != 2 && (this.cellFlags[col][row] & 7) != 4 && (this.cellFlags[col][row] & 7) != 6 || (this.cellFlags[col][row] & 7) > 2 && (this.cellFlags[col][row] & 16) != 0) {
                        if((this.cellFlags[col][row] & 7) != 0) {
                           --this.cellFlags[col][row];
                           if(this.gemGrid[col][row] != 10) {
                              this.markMatch(col, row);
                           }
                        }
                     } else {
                        // On a type 1 or 2 cell the type drops by one: 2 becomes 1, and 1 becomes
                        // 0, which is cleared. It scores, may spawn a sprite with a 1-in-4 chance,
                        // feeds the gauge and counts as a block hit.
                        if((GameCanvas.random.nextInt() >>> 16) % 4 == 0) {
                           SpriteManager.spawn(col * this.tileSize, row * this.tileSize);
                        }

                        --this.cellFlags[col][row];
                        if(this.gemGrid[col][row] != 10) {
                           this.markMatch(col, row);
                        }

                        blockHit = true;
                        this.addPending();
                     }

                     ++changed;
                     this.dirtyCells[col][row] = true;
                  } else {
                     // A special gem from a direct swap turns its cell into type 2: type 0 gains 2
                     // and type 1 gains 1. Bit 256 is set on the cell.
                     this.clearFlag(col, row);
                     if((this.cellFlags[col][row] & 7) != 2 && (this.cellFlags[col][row] & 7) != 4 && (this.cellFlags[col][row] & 7) != 6) {
                        this.cellFlags[col][row] += (this.cellFlags[col][row] & 7) != 1 && (this.cellFlags[col][row] & 7) != 3 && (this.cellFlags[col][row] & 7) != 5?2:1;
                     }

                     this.setFlag2(col, row);
                     ++changed;
                     this.dirtyCells[col][row] = true;
                  }
               } else {
                  // The gem stays on a chained or non-slot cell. Each chain layer costs 2 types,
                  // so 5 becomes 3 and 3 becomes 1.
                  this.gemShadow[col][row] = this.gemGrid[col][row];
                  if((this.cellFlags[col][row] & 7) > 2 && (this.cellFlags[col][row] & 16) != 0) {
                     this.addPending();
                     this.cellFlags[col][row] -= 2;
                     if(this.gaugeFill <= 30) {
                        ++this.gaugeFill;
                     }

                     chainHit = true;
                  }

                  this.setFlag(col, row);
                  this.dirtyCells[col][row] = true;
                  ++changed;
               }
            } else {
               this.gemShadow[col][row] = this.gemGrid[col][row];
            }
         }
      }

      // The exchange makes the new board current and leaves the old gems in gemShadow, where state
      // 5 draws the explosions.
      byte[][] previous = this.gemShadow;
      this.gemShadow = this.gemGrid;
      this.gemGrid = previous;
      if(chainHit) {
         GameCanvas.music.play(5);
      }

      // Block hits without chain hits raise the combo and restart the tongue animation from the
      // idle loop. Sound 3 plays once when the gauge is near full.
      if(blockHit && !chainHit) {
         ++this.comboCount;
         if(this.menuAnim == 4) {
            this.menuAnim = 0;
            this.menuFrame = 0;
         }

         if(this.gaugeValue >= 59 && !this.highSoundPlayed) {
            GameCanvas.music.play(3);
            this.highSoundPlayed = true;
         } else {
            GameCanvas.music.play(2);
         }
      }

      if(changed == 0) {
         return false;
      } else {
         this.flashTimer = 5;
         return true;
      }
   }

   /**
    * Counts equal values in a line through the cell, first across and then down. For example,
    * values 4 at columns 2 to 4 give a count of 3 when checking column 3: columns 3 and 2 going
    * left, then column 4 going right. A vertical check runs only when the horizontal count is
    * below 3.
    */
   private boolean hasRun(int col, int row) {
      byte gem = this.gemGrid[col][row];
      int count = 0;

      int index;
      for(index = col; index >= 0 && this.gemGrid[index][row] == gem; --index) {
         ++count;
      }

      for(index = col + 1; index < this.boardWidth && this.gemGrid[index][row] == gem; ++index) {
         ++count;
      }

      if(count >= 3) {
         return true;
      } else {
         count = 0;

         for(index = row; index >= 0 && this.gemGrid[col][index] == gem; --index) {
            ++count;
         }

         for(index = row + 1; index < this.boardHeight && this.gemGrid[col][index] == gem; ++index) {
            ++count;
         }

         return count >= 3;
      }
   }

   /**
    * Deals gems to every cell that should hold one and empties the rest. Non-playable cells and
    * free cells without the gem-slot bit stay empty. Cells are filled left to right and top to
    * bottom, so each check only needs the two cells to the left and the two above.
    */
   private void refillBoard() {
      for(int row = 0; row < this.boardHeight; ++row) {
         for(int col = 0; col < this.boardWidth; ++col) {
            this.dirtyCells[col][row] = true;
            if((this.cellFlags[col][row] & 16) == 0) {
               this.gemGrid[col][row] = 0;
            } else if(col >= 0 && (this.cellFlags[col][row] & 7) < 3 && (this.cellFlags[col][row] & 16) != 0 && (this.cellFlags[col][row] & 8) == 0) {
               this.gemGrid[col][row] = 0;
            } else {
               // Redraw until the gem does not complete a run of three.
               byte gem;
               do {
                  gem = this.randomGem();
                  if(col >= 2) {
                     int leftRun = 0;

                     for(int index = col - 1; index >= 0 && this.gemGrid[index][row] == gem; --index) {
                        ++leftRun;
                     }

                     if(leftRun == 2) {
                        gem = -1;
                     }
                  }

                  if(row >= 2) {
                     int upRun = 0;

                     for(int index = row - 1; index >= 0 && this.gemGrid[col][index] == gem; --index) {
                        ++upRun;
                     }

                     if(upRun == 2) {
                        gem = -1;
                     }
                  }
               } while(gem == -1);

               this.gemGrid[col][row] = gem;
            }
         }
      }

   }

   /**
    * Scans rows bottom-up for the first pattern where two selectable, non-empty cells are found
    * and two more cells share the first one's colour. Those two cells become the hint. Each
    * pattern is tried as stored and then with columns and rows exchanged. The first two bytes only
    * guard the right and bottom edges.
    */
   private boolean findMove() {
      if(this.noMatchFlag) {
         this.noMatchFlag = false;
         return false;
      } else {
         for(int row = this.boardHeight - 1; row >= 0; --row) {
            for(int col = 0; col < this.boardWidth; ++col) {
               for(int pattern = 0; pattern < 8; ++pattern) {
                  int base = pattern * 10;
                  if(col + this.matchOffsets[base] < this.boardWidth && row + this.matchOffsets[base + 1] < this.boardHeight) {
                     int firstCol = col + this.matchOffsets[base + 2];
                     int firstRow = row + this.matchOffsets[base + 3];
                     int secondCol = col + this.matchOffsets[base + 4];
                     int secondRow = row + this.matchOffsets[base + 5];
                     int thirdCol = col + this.matchOffsets[base + 6];
                     int thirdRow = row + this.matchOffsets[base + 7];
                     int fourthCol = col + this.matchOffsets[base + 8];
                     int fourthRow = row + this.matchOffsets[base + 9];
                     byte gem = this.gemGrid[firstCol][firstRow];
                     if(firstCol >= 0 && (this.cellFlags[firstCol][firstRow] & 7) < 3 && (this.cellFlags[firstCol][firstRow] & 16) != 0 && this.gemGrid[firstCol][firstRow] != 0 && this.gemGrid[secondCol][secondRow] != 0 && secondCol >= 0 && (this.cellFlags[secondCol][secondRow] & 7) < 3 && (this.cellFlags[secondCol][secondRow] & 16) != 0 && gem == this.gemGrid[thirdCol][thirdRow] && gem == this.gemGrid[fourthCol][fourthRow]) {
                        this.hintCol1 = firstCol;
                        this.hintRow1 = firstRow;
                        this.hintCol2 = secondCol;
                        this.hintRow2 = secondRow;
                        return true;
                     }
                  }

                  if(col + this.matchOffsets[base + 1] < this.boardWidth && row + this.matchOffsets[base] < this.boardHeight) {
                     int firstCol = col + this.matchOffsets[base + 3];
                     int firstRow = row + this.matchOffsets[base + 2];
                     int secondCol = col + this.matchOffsets[base + 5];
                     int secondRow = row + this.matchOffsets[base + 4];
                     int thirdCol = col + this.matchOffsets[base + 7];
                     int thirdRow = row + this.matchOffsets[base + 6];
                     int fourthCol = col + this.matchOffsets[base + 9];
                     int fourthRow = row + this.matchOffsets[base + 8];
                     byte gem = this.gemGrid[firstCol][firstRow];
                     if(firstCol >= 0 && (this.cellFlags[firstCol][firstRow] & 7) < 3 && (this.cellFlags[firstCol][firstRow] & 16) != 0 && secondCol >= 0 && (this.cellFlags[secondCol][secondRow] & 7) < 3 && (this.cellFlags[secondCol][secondRow] & 16) != 0 && this.gemGrid[firstCol][firstRow] != 0 && this.gemGrid[secondCol][secondRow] != 0 && gem == this.gemGrid[thirdCol][thirdRow] && gem == this.gemGrid[fourthCol][fourthRow]) {
                        this.hintCol1 = firstCol;
                        this.hintRow1 = firstRow;
                        this.hintCol2 = secondCol;
                        this.hintRow2 = secondRow;
                        return true;
                     }
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Changes state and resets the per-state timers. Only -5 and -2 in the extra-time menu reach the
    * stateFrame stamp at the end.
    */
   private void setState(int newState) {
      // Every state change puts the menu cursor back on the first item. Negative states other than
      // pause force a full redraw.
      MenuCursor.cursor = 0;
      this.state = newState;
      if(this.state < 0 && this.state != -2) {
         this.redraw = true;
      }

      switch(this.state) {
      case -5:
         break;
      case -4:
         this.stateFrame = GameCanvas.frameCounter;
         this.selecting = false;
         return;
      case -3:
         this.stateFrame = GameCanvas.frameCounter;
         this.subState = 1;
         this.selecting = false;
         return;
      case -2:
         this.redraw = true;
         if(this.inExtraTimeMenu) {
            break;
         }

         return;
      case 0:
         // Entering state 0 starts a new move: the cascade count and the hint delay are reset.
         this.missCount = 0;
         this.hintTimer = 120;
         return;
      case 1:
         this.cursorDirty = true;
         return;
      case 2:
         // State 2 starts a gravity pass from a fresh step counter, and also resets the hint
         // delay.
         this.dropPending = true;
         this.stepTicks = 0;
         this.hintTimer = 120;
         return;
      case 5:
         this.fallTicks = 0;
         return;
      case 6:
      case 7:
         this.slideTicks = 0;
         return;
      case 8:
         this.slideTicks = 0;
         return;
      default:
         return;
      }

      this.stateFrame = GameCanvas.frameCounter;
   }

   /**
    * Shows one half of cursorImage, shifted a quarter tile left. The second half is used while
    * gaugeHold is set.
    */
   private void drawCursorIcon(int x, int y) {
      if(this.state >= 0) {
         int offset = this.tileSize >> 2;
         GameCanvas.setClip(x - offset, y, GameImages.cursorImage.getWidth() >> 1, GameImages.cursorImage.getHeight());
         GameCanvas.drawImage(GameImages.cursorImage, x - (this.gaugeHold?(GameImages.cursorImage.getWidth() >> 1) + offset:0), y);
      }

   }

   /**
    * Keeps the old cell in prevCol and prevRow and requests the repaint that erases it. The new
    * cell is not checked against the board bounds here.
    */
   private void setCursor(int col, int row) {
      repaintPending = true;
      this.prevRow = this.cursorRow;
      this.prevCol = this.cursorCol;
      this.cursorRow = row;
      this.cursorCol = col;
   }

   /**
    * Writing a gem also sets the gem-slot bit, so a cell that received a gem stays a slot even
    * after it empties.
    */
   private void setCell(int col, int row, int gem) {
      this.dirtyCells[col][row] = true;
      this.gemGrid[col][row] = (byte)gem;
      this.cellFlags[col][row] |= 8;
   }

   /**
    * If the target is empty, or cannot take part in a swap, the selection is cancelled into a
    * gravity pass. Otherwise the two gems are exchanged and the slide is set up. If neither cell
    * then has a run, the exchange is undone at once and state 7 plays the slide out and back; with
    * a run, state 6 slides and then checks for matches.
    */
   private void trySwap(int fromCol, int fromRow, int toCol, int toRow) {
      if(this.gemGrid[toCol][toRow] == 0) {
         this.dirtyCells[fromCol][fromRow] = true;
         this.setState(2);
      } else {
         if(toCol >= 0 && toCol < 10 && (this.cellFlags[toCol][toRow] & 16) != 0 && (this.cellFlags[toCol][toRow] & 8) != 0 && (this.cellFlags[toCol][toRow] & 7) < 3 && this.fallStep[toCol][toRow] == 0) {
            byte fromGem = this.gemGrid[fromCol][fromRow];
            this.setCell(fromCol, fromRow, this.gemGrid[toCol][toRow]);
            this.setCell(toCol, toRow, fromGem);
            this.swapCol = fromCol < toCol?fromCol:toCol;
            this.swapRow = fromRow < toRow?fromRow:toRow;
            // swapArrowB takes the gem now in the upper-left cell and swapArrowA the gem in the
            // other cell. drawMoving slides B out of the upper-left cell and A into it.
            this.swapArrowB = this.gemGrid[this.swapCol][this.swapRow];
            if(fromRow == toRow) {
               this.swapArrowA = this.gemGrid[this.swapCol + 1][this.swapRow];
               this.swapHorizontal = true;
            } else {
               this.swapArrowA = this.gemGrid[this.swapCol][this.swapRow + 1];
               this.swapHorizontal = false;
            }

            this.selecting = false;
            if(!this.hasRun(fromCol, fromRow) && !this.hasRun(toCol, toRow)) {
               // No match: swap back and play the return animation.
               byte swappedGem = this.gemGrid[fromCol][fromRow];
               this.setCell(fromCol, fromRow, this.gemGrid[toCol][toRow]);
               this.setCell(toCol, toRow, swappedGem);
               this.setState(7);
            } else {
               this.setState(6);
            }
         } else {
            this.dirtyCells[fromCol][fromRow] = true;
            this.setState(2);
         }
      }

   }

   /**
    * Draws a timer bar of level pixels, 0 to 11, filled upward, then the timerImage frame over it.
    * It sits at x 8 in play and x 52 on the stats page. When not fading, the colour comes from
    * fadeLevel. For example, 510 gives (0, 128, 255) and 300 gives (210, 180, 45). While fading it
    * runs from (255, 254, 0) down to (255, 0, 0).
    */
   private void drawBar(int x, int y, int level) {
      int barHeight = GameImages.timerImage.getHeight();
      int barWidth = GameImages.timerImage.getWidth();
      int fillX;
      GameCanvas.setClip(fillX = this.subState != 2?8:52, y, barWidth, barHeight);
      this.drawBackground();
      GameCanvas.offGraphics.setColor(0);
      GameCanvas.offGraphics.fillRect(fillX, y - 7, 9, barHeight);
      if(this.fadeLevel >= 255) {
         this.fading = false;
      }

      if(this.fading) {
         GameCanvas.offGraphics.setColor(255, this.fadeLevel, 0);
      } else {
         GameCanvas.offGraphics.setColor(510 - this.fadeLevel, 192 + (255 - this.fadeLevel >> 2), this.fadeLevel - 255);
      }

      GameCanvas.offGraphics.fillRect(fillX, y + barHeight - level - 7, 9, level);
      GameCanvas.offGraphics.setColor(16777215);
      GameCanvas.offGraphics.drawLine(fillX, y + barHeight - level - 7, fillX + 9, y + barHeight - level - 7);
      GameCanvas.setClip(x, y, barWidth, barHeight);
      GameCanvas.drawImage(GameImages.timerImage, x, y);
   }

   /**
    * Gives at most one extra life per call, then moves the threshold up 50000. For example,
    * starting at 0, reaching 50001 gives a life and the next comes above 100000.
    */
   private void addScore(int points) {
      score += points;
      if(score > this.nextBonusScore) {
         ++this.lives;
         this.redraw = true;
         this.nextBonusScore += 50000;
      }

   }
}
