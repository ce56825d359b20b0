/*
 * Plays the packaged game through Phone, checking matching, scoring, the timer, lives, the pause
 * menu, saving, cheats and the late levels. Board fields are written only inside Phone.between,
 * while the frame loop sleeps, so no frame sees a half-made change. After writing, the helpers
 * press keys and wait on board state, subState, gameState or menu state. Arrays such as gemGrid
 * and cellFlags are read by reference, so values checked after settle show the board as the game
 * left it, as long as it keeps the same arrays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    static byte[][] gems(Phone phone) {
        return (byte[][]) phone.get(phone.board(), "gemGrid");
    }

    static int boardState(Phone phone) {
        return phone.getInt(phone.board(), "state");
    }

    static int score(Phone phone) {
        return phone.getInt("BoardGame", "score");
    }

    /**
     * Columns are moved first, then rows, one key per press until cursorCol and cursorRow match.
     * Each loop stops after ten presses, so a target the cursor never reaches ends the loop
     * instead of hanging.
     */
    static void moveTo(Phone phone, int col, int row) {
        Object board = phone.board();
        for (int i = 0; i < 10 && phone.getInt(board, "cursorCol") < col; i++) phone.press(Phone.RIGHT);
        for (int i = 0; i < 10 && phone.getInt(board, "cursorCol") > col; i++) phone.press(Phone.LEFT);
        for (int i = 0; i < 10 && phone.getInt(board, "cursorRow") < row; i++) phone.press(Phone.DOWN);
        for (int i = 0; i < 10 && phone.getInt(board, "cursorRow") > row; i++) phone.press(Phone.UP);
    }

    /** Picks the gem at (col, row) and presses the direction towards (col2, row2). */
    static void swap(Phone phone, int col, int row, int col2, int row2) {
        moveTo(phone, col, row);
        // FIRE picks the gem, and the direction key names its neighbour. Columns are compared
        // first, so (4,3) to (4,4) has equal columns and row2 > row, which gives DOWN.
        phone.press(Phone.FIRE, col2 > col ? Phone.RIGHT : col2 < col ? Phone.LEFT : row2 > row ? Phone.DOWN : Phone.UP);
    }

    static void settle(Phone phone) {
        // Returns once the board is back at state 0, or in a state below -2 such as -3 after a
        // clear or -4 after a lost life, so callers can also catch a move that ends the level.
        phone.waitFor(() -> boardState(phone) == 0 || boardState(phone) < -2);
    }

    /** Lines up gem 1 at (2, 4) and (3, 4) and at (4, 3) over another at (4, 4), then swaps the
     * last two: a run over three boxes of the first level. */
    static void playBoxRun(Phone phone) {
        // gemGrid is indexed [col][row]. After (4,3) and (4,4) swap, row 4 holds 1 at columns 2, 3
        // and 4, a run of three.
        phone.between(() -> {
            byte[][] g = gems(phone);
            g[2][4] = g[3][4] = g[4][3] = 1;
            g[4][4] = 2;
        });
        swap(phone, 4, 3, 4, 4);
        settle(phone);
    }

    /**
     * h and v start at 1 for the gem itself and count equal neighbours along its row and its
     * column. Three or more in either direction is a run, and an empty cell (0) never counts. For
     * example, with 1s at columns 2 to 4 of row 4, (3,4) gets h = 3. The bounds assume a 10 by 10
     * grid.
     */
    static boolean inRun(byte[][] g, int col, int row) {
        int h = 1, v = 1;
        for (int c = col - 1; c >= 0 && g[c][row] == g[col][row]; c--) h++;
        for (int c = col + 1; c < 10 && g[c][row] == g[col][row]; c++) h++;
        for (int r = row - 1; r >= 0 && g[col][r] == g[col][row]; r--) v++;
        for (int r = row + 1; r < 10 && g[col][r] == g[col][row]; r++) v++;
        return g[col][row] != 0 && (h >= 3 || v >= 3);
    }

    @Test
    public void cursorWrapsAndSwapsClearRunsOrSlideBack() {
        Phone phone = Phone.newGame("target/reef.jad", false);
        Object board = phone.board();
        // LEFT from column 0 wraps to 9 and RIGHT brings it back to 0. Five UPs end on row 9, so
        // rows wrap past the top as well.
        phone.press(Phone.LEFT);
        assertEquals(9, phone.getInt(board, "cursorCol"));
        phone.press(Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0, phone.getInt(board, "cursorCol"));
        assertEquals(9, phone.getInt(board, "cursorRow"));

        // The low three bits of cell (3,4) start at 1 on the first level, and the run must clear
        // them to 0 on all three cells it covers.
        short[][] cells = (short[][]) phone.get(board, "cellFlags");
        assertEquals(1, cells[3][4] & 7);
        playBoxRun(phone);
        // The assertion allows for cascades: the score must be at least 9 and a multiple of 3.
        int gained = score(phone);
        assertTrue("score " + gained, gained >= 9 && gained % 3 == 0);
        for (int col = 2; col <= 4; col++) assertEquals(0, cells[col][4] & 7);
        // After settling, every cell must hold a gem and no run may be left standing anywhere on
        // the board.
        byte[][] g = gems(phone);
        for (int col = 0; col < 10; col++)
            for (int row = 0; row < 10; row++) {
                assertNotEquals(0, g[col][row]);
                assertFalse(inRun(g, col, row));
            }
        // A played move leaves idleFlag false.
        assertEquals(false, phone.get(board, "idleFlag"));

        // Each candidate swap is tried on a copy of every column, so the live grid is untouched.
        // col stops at 8 so that col + 1 stays inside the grid, and the first horizontal pair that
        // makes no run at either cell is kept.
        int[] pair = null;
        for (int col = 0; col < 9 && pair == null; col++)
            for (int row = 0; row < 10 && pair == null; row++) {
                byte[][] copy = new byte[10][];
                for (int c = 0; c < 10; c++) copy[c] = g[c].clone();
                byte gem = copy[col][row];
                copy[col][row] = copy[col + 1][row];
                copy[col + 1][row] = gem;
                if (!inRun(copy, col, row) && !inRun(copy, col + 1, row)) pair = new int[] {col, row};
            }
        // A swap that makes no run slides back: both gems return to their cells and the score
        // stays at gained.
        byte left = g[pair[0]][pair[1]], right = g[pair[0] + 1][pair[1]];
        swap(phone, pair[0], pair[1], pair[0] + 1, pair[1]);
        settle(phone);
        assertEquals(left, gems(phone)[pair[0]][pair[1]]);
        assertEquals(right, gems(phone)[pair[0] + 1][pair[1]]);
        assertEquals(gained, score(phone));
    }

    /** Moves the menu cursor down to row, then presses Fire. */
    static void choose(Phone phone, int row) {
        // The cursor only moves DOWN, at most ten presses, so a cursor below row reaches it only
        // if the list wraps.
        for (int i = 0; i < 10 && phone.getInt("MenuCursor", "cursor") != row; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
    }

    static void waitState(Phone phone, int state) {
        phone.waitFor(() -> boardState(phone) == state);
    }

    /** Fire on a screen that ignores keys for its first ten frames. */
    static void fireAfterGuard(Phone phone) {
        // Twelve frames get past the ten-frame guard with two to spare before FIRE is pressed.
        phone.frames(12);
        phone.press(Phone.FIRE);
    }

    @Test
    public void clearingTheBoardCountsTheBonusShowsTheFishAndLoadsTheNextLevel() {
        Phone phone = Phone.newGame("target/reef.jad", false);
        Object board = phone.board();
        // Every cell's low bits are cleared except row 4, columns 2 to 4, so the box run clears
        // the last of them and completes the level.
        phone.between(() -> {
            short[][] cells = (short[][]) phone.get(board, "cellFlags");
            for (int col = 0; col < 10; col++)
                for (int row = 0; row < 10; row++)
                    if (row != 4 || col < 2 || col > 4) cells[col][row] &= ~7;
        });
        playBoxRun(phone);
        waitState(phone, -3);
        // pendingBonus is read before it is counted. Once subState reaches 2 and FIRE is pressed,
        // the score has grown by exactly that bonus, and the fish screen (state 26) is shown.
        int before = score(phone);
        int bonus = phone.getInt(board, "pendingBonus");
        assertTrue(bonus > 0);
        phone.waitFor(() -> phone.getInt(board, "subState") == 2);
        fireAfterGuard(phone);
        assertEquals(26, phone.menuState());
        assertEquals(before + bonus, score(phone));
        // The first clear records best level 1 and unlocks fish 0 but not fish 1. Leaving the fish
        // screen loads levelNumber 1 with 5 lives and the score carried over.
        assertEquals(1, phone.call("SaveStore", "getBestLevel"));
        assertTrue(((boolean[]) phone.get("SpriteManager", "active"))[0]);
        assertFalse(((boolean[]) phone.get("SpriteManager", "active"))[1]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 1);
        assertEquals(1, phone.getInt(board, "levelNumber"));
        assertEquals(5, phone.getInt(board, "lives"));
        assertEquals(before + bonus, score(phone));
        assertEquals(0, boardState(phone));
    }

    @Test
    public void theTimerGivesExtraTimeOnceCostsLivesAndEndsTheGame() {
        Phone phone = Phone.newGame("target/reef.jad", false);
        Object board = phone.board();
        // timeLeft holds at timeLimit until the first key, here FIRE, starts it falling.
        int limit = phone.getInt(board, "timeLimit");
        phone.frames(3);
        assertEquals(limit, phone.getInt(board, "timeLeft"));
        phone.press(Phone.FIRE);
        phone.frames(3);
        assertTrue(phone.getInt(board, "timeLeft") < limit);

        // From 724, the timer runs down to the extra-time offer in state -2. DOWN, FIRE there
        // takes it for one life, 5 to 4, and sets about 720 + 2160 capped at the limit, within 3.
        // For example, a limit of 3000 expects 2880.
        phone.between(() -> phone.set(board, "timeLeft", 724));
        waitState(phone, -2);
        assertEquals(true, phone.get(board, "inExtraTimeMenu"));
        phone.frames(12);
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, phone.getInt(board, "lives"));
        assertEquals(Math.min(limit, 720 + 2160), phone.getInt(board, "timeLeft"), 3);

        // Reaching 0 costs a life, 4 to 3, in state -4. After FIRE the level restarts with
        // timeLeft back at the full limit.
        phone.between(() -> phone.set(board, "timeLeft", 0));
        waitState(phone, -4);
        assertEquals(3, phone.getInt(board, "lives"));
        fireAfterGuard(phone);
        waitState(phone, 0);
        assertEquals(limit, phone.getInt(board, "timeLeft"));

        // All four fields change in one pause between frames. With one life left, running out sets
        // gameOver, and the 20000 score then heads the high-score table under slot 0's name "A".
        phone.between(() -> {
            phone.set("BoardGame", "score", 20000);
            phone.set(board, "lives", 1);
            phone.set(board, "idleFlag", false);
            phone.set(board, "timeLeft", 0);
        });
        waitState(phone, -4);
        assertEquals(true, phone.get(board, "gameOver"));
        fireAfterGuard(phone);
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 0 && phone.menuState() == 1);
        Object table = phone.get(phone.get("GameCanvas", "menu"), "highScores");
        assertEquals(20000, ((int[]) phone.get(table, "scores"))[0]);
        assertEquals("A", decode(phone, ((byte[][]) phone.get(table, "entries"))[0]));
        // resumeFlag is still set at the main menu. Three FIREs then reach state 19, and the right
        // soft key returns to state 1.
        assertEquals(true, phone.get("MenuCursor", "resumeFlag"));
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(19, phone.menuState());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.menuState());
    }

    /**
     * Maps each glyph index through GameCanvas.indexToChar up to a 0 terminator or the end of the
     * array, the same way BitmapFont.getString reads stored text.
     */
    static String decode(Phone phone, byte[] name) {
        int[] indexToChar = (int[]) phone.get("GameCanvas", "indexToChar");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < name.length && name[i] != 0; i++) text.append((char) indexToChar[name[i]]);
        return text.toString();
    }

    @Test
    public void theRelaxedGameHasNoTimeLimit() {
        // newGame with true takes the Play menu's second entry and sets fastMode. With it, a
        // timeLeft of 0 neither leaves state 0 nor costs a life, and four frames later timeLeft is
        // back above 720.
        Phone phone = Phone.newGame("target/reef.jad", true);
        Object board = phone.board();
        assertEquals(true, phone.get("MenuCursor", "fastMode"));
        phone.press(Phone.FIRE);
        phone.between(() -> phone.set(board, "timeLeft", 0));
        phone.frames(4);
        assertEquals(0, boardState(phone));
        assertEquals(5, phone.getInt(board, "lives"));
        assertTrue(phone.getInt(board, "timeLeft") > 720);
    }

    @Test
    public void thePauseMenuResumesSwitchesSoundShowsHelpRestartsAndLeaves() {
        Phone phone = Phone.newGame("target/reef.jad", false);
        Object board = phone.board();
        Object music = phone.get("GameCanvas", "music");
        // LEFT_SOFT opens the pause menu in state -2, and FIRE on its first entry returns to play.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(-2, boardState(phone));
        phone.press(Phone.FIRE);
        assertEquals(0, boardState(phone));

        // The second entry toggles sound, and every toggle is written at once to bit 0 of the game
        // options.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(false, phone.get(music, "soundEnabled"));
        assertEquals(0, (byte) phone.call("SaveStore", "getGameOptions") & 1);
        phone.press(Phone.FIRE);
        assertEquals(true, phone.get(music, "soundEnabled"));
        assertEquals(1, (byte) phone.call("SaveStore", "getGameOptions") & 1);

        // Three more DOWNs reach the help entry, which switches to the menu system (gameState 0,
        // state 30). Leaving it returns to the paused board.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(0, phone.getInt("GameCanvas", "gameState"));
        assertEquals(30, phone.menuState());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 1);
        assertEquals(-2, boardState(phone));

        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(33, phone.menuState());
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 1);
        assertEquals(-2, boardState(phone));
        // The score is set to 300 so the restart can be seen: after choose(3) and FIRE the level
        // is playing again with the score at 0.
        phone.between(() -> phone.set("BoardGame", "score", 300));
        choose(phone, 3);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 1);
        assertEquals(0, boardState(phone));
        assertEquals(0, score(phone));

        // UP, FIRE opens the entry that sets inSubMenu, and FIRE closes it back to play.
        phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(true, phone.get(board, "inSubMenu"));
        phone.press(Phone.FIRE);
        assertEquals(0, boardState(phone));

        // Leaving through the pause menu goes to state 25, and DOWN, FIRE return to play.
        // choose(2) then FIRE quits to the main menu with a saved game in slot 0.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 0);
        assertEquals(25, phone.menuState());
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 1);
        choose(phone, 2);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.menuState() == 1 && phone.getInt("GameCanvas", "gameState") == 0);
        phone.call("SaveStore", "selectSlot", 0);
        assertEquals(true, phone.call("SaveStore", "hasSavedGame"));
    }

    @Test
    public void hidingTheGameSavesTheBoardAndComesBackPaused() {
        Phone phone = Phone.newGame("target/reef.jad", false);
        // pauseApp is called between frames, as the platform does when hiding a MIDlet. After 300
        // ms slot data shows a saved game, and startApp brings the board back paused in state -2.
        phone.between(() -> phone.call(phone.midlet, "pauseApp"));
        phone.sleep(300);
        assertEquals(true, phone.call("SaveStore", "hasSavedGame"));
        phone.call(phone.midlet, "startApp");
        phone.frames(2);
        assertEquals(-2, boardState(phone));
    }

    @Test
    public void cheatKeysWorkOnlyWithTheCheatsProperty() throws Exception {
        Phone phone = Phone.newGame("target/reef.jad", false);
        // Without the Cheats property, STAR and POUND change nothing: state stays 0 and lives stay
        // 5.
        phone.press(Phone.STAR, Phone.POUND);
        assertEquals(0, boardState(phone));
        assertEquals(5, phone.getInt(phone.board(), "lives"));

        // With the property, POUND costs a life the way a timeout does: state -4 and 4 lives.
        phone = Phone.newGame(Phone.jad("Cheats: true"), false);
        phone.press(Phone.POUND);
        assertEquals(-4, boardState(phone));
        assertEquals(4, phone.getInt(phone.board(), "lives"));
        fireAfterGuard(phone);
        waitState(phone, 0);
        // A clear with under 12 ticks left has no time bonus to count down.
        Phone cheating = phone;
        phone.between(() -> cheating.set(cheating.board(), "timeLeft", 5));
        phone.press(Phone.STAR);
        waitState(phone, -3);
        // STAR clears the level into state -3 with pendingBonus at 0, and after subState 2 the
        // fish screen still follows.
        assertEquals(0, phone.getInt(phone.board(), "pendingBonus"));
        phone.waitFor(() -> cheating.getInt(cheating.board(), "subState") == 2);
        fireAfterGuard(phone);
        assertEquals(26, phone.menuState());
    }

    @Test
    public void afterLevel32TheStageRisesAndAfterTheLastTheGameEnds() throws Exception {
        Phone phone = Phone.newGame(Phone.jad("Cheats: true"), false);
        Object board = phone.board();
        // With levelNumber 31, the STAR clear raises stage to 1. After the fish screen comes a
        // screen in state -5 and then menu state 25, from which FIRE starts the next level.
        phone.between(() -> phone.set(board, "levelNumber", 31));
        phone.press(Phone.STAR);
        waitState(phone, -3);
        assertEquals(1, phone.getInt(board, "stage"));
        phone.waitFor(() -> phone.getInt(board, "subState") == 2);
        fireAfterGuard(phone);
        waitState(phone, -5);
        fireAfterGuard(phone);
        phone.waitFor(() -> phone.menuState() == 25 && phone.getInt("GameCanvas", "gameState") == 0);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 1);
        // Some cells in columns 2 to 7, rows 3 to 5 now have low bits of 2. The level opens in
        // state -2 showing message 131 until FIRE.
        short[][] cells = (short[][]) phone.get(board, "cellFlags");
        int harder = 0;
        for (int col = 2; col <= 7; col++) for (int row = 3; row <= 5; row++) if ((cells[col][row] & 7) == 2) harder++;
        assertTrue(harder > 0);
        waitState(phone, -2);
        assertEquals(131, phone.getInt("BoardGame", "messageCode"));
        phone.press(Phone.FIRE);
        waitState(phone, 0);

        // With stage 2 and levelNumber 31, the clear sets lastLevelReached after state -5. The
        // game ends at the main menu with a top score above the 30000 set here.
        phone.between(() -> {
            phone.set(board, "stage", 2);
            phone.set(board, "levelNumber", 31);
            phone.set("BoardGame", "score", 30000);
        });
        phone.press(Phone.STAR);
        waitState(phone, -3);
        phone.waitFor(() -> phone.getInt(board, "subState") == 2);
        fireAfterGuard(phone);
        waitState(phone, -5);
        assertEquals(true, phone.get(board, "lastLevelReached"));
        fireAfterGuard(phone);
        phone.waitFor(() -> phone.menuState() == 1 && phone.getInt("GameCanvas", "gameState") == 0);
        Object table = phone.get(phone.get("GameCanvas", "menu"), "highScores");
        assertTrue(((int[]) phone.get(table, "scores"))[0] > 30000);
    }

    @Test
    public void runsFillTheNetAndTheRightSoftKeySwitchesItOffTheFirstLevel() {
        Phone phone = Phone.newGame("target/reef.jad", false);
        Object board = phone.board();
        // A box run puts at least 3 into gaugeFill. With gaugeHold forced on, the right soft key
        // on levelNumber 0 leaves bonusActive false.
        playBoxRun(phone);
        assertTrue(phone.getInt(board, "gaugeFill") >= 3);
        phone.between(() -> phone.set(board, "gaugeHold", true));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(false, phone.get(board, "bonusActive"));

        // On levelNumber 1 the same key sets bonusActive with gaugeFill at 30, and a second press
        // sets gaugeHold. FIRE at (0,9) then spends it: gaugeHold clears, the board state becomes
        // 5 and that cell is emptied.
        phone.between(() -> phone.set(board, "levelNumber", 1));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(true, phone.get(board, "bonusActive"));
        assertEquals(30, phone.getInt(board, "gaugeFill"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(true, phone.get(board, "gaugeHold"));
        moveTo(phone, 0, 9);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> !(Boolean) phone.get(board, "gaugeHold"));
        assertEquals(5, boardState(phone));
        assertEquals(0, gems(phone)[0][9]);
    }
}
