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

    static void moveTo(Phone phone, int col, int row) {
        Object board = phone.board();
        while (phone.getInt(board, "cursorCol") < col) phone.press(Phone.RIGHT);
        while (phone.getInt(board, "cursorCol") > col) phone.press(Phone.LEFT);
        while (phone.getInt(board, "cursorRow") < row) phone.press(Phone.DOWN);
        while (phone.getInt(board, "cursorRow") > row) phone.press(Phone.UP);
    }

    /** Picks the gem at (col, row) and presses the direction towards (col2, row2). */
    static void swap(Phone phone, int col, int row, int col2, int row2) {
        moveTo(phone, col, row);
        phone.press(Phone.FIRE, col2 > col ? Phone.RIGHT : col2 < col ? Phone.LEFT : row2 > row ? Phone.DOWN : Phone.UP);
    }

    static void settle(Phone phone) {
        phone.waitFor(() -> boardState(phone) == 0 || boardState(phone) < -2);
    }

    /** Lines up gem 1 at (2, 4) and (3, 4) and at (4, 3) over another at (4, 4), then swaps the
     * last two: a run over three boxes of the first level. */
    static void playBoxRun(Phone phone) {
        phone.between(() -> {
            byte[][] g = gems(phone);
            g[2][4] = g[3][4] = g[4][3] = 1;
            g[4][4] = 2;
        });
        swap(phone, 4, 3, 4, 4);
        settle(phone);
    }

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
        phone.press(Phone.LEFT);
        assertEquals(9, phone.getInt(board, "cursorCol"));
        phone.press(Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0, phone.getInt(board, "cursorCol"));
        assertEquals(9, phone.getInt(board, "cursorRow"));

        short[][] cells = (short[][]) phone.get(board, "cellFlags");
        assertEquals(1, cells[3][4] & 7);
        playBoxRun(phone);
        int gained = score(phone);
        assertTrue("score " + gained, gained >= 9 && gained % 3 == 0);
        for (int col = 2; col <= 4; col++) assertEquals(0, cells[col][4] & 7);
        byte[][] g = gems(phone);
        for (int col = 0; col < 10; col++)
            for (int row = 0; row < 10; row++) {
                assertNotEquals(0, g[col][row]);
                assertFalse(inRun(g, col, row));
            }
        assertEquals(false, phone.get(board, "idleFlag"));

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
        byte left = g[pair[0]][pair[1]], right = g[pair[0] + 1][pair[1]];
        swap(phone, pair[0], pair[1], pair[0] + 1, pair[1]);
        settle(phone);
        assertEquals(left, gems(phone)[pair[0]][pair[1]]);
        assertEquals(right, gems(phone)[pair[0] + 1][pair[1]]);
        assertEquals(gained, score(phone));
    }
}
