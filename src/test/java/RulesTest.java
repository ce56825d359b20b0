/*
 * Checks board rules and saved tables by editing live game fields through Phone's by-name access:
 * run detection, gravity refill, extra lives and the level-end bonus on a hand-built grid, then
 * high-score ranking and sprite unlocking.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test
    public void runsGravityBonusAndExtraLife() {
        Phone phone = Phone.newGame("target/reef.jad", false);
        Object board = phone.board();
        phone.call(phone.canvas(), "pause");
        phone.sleep(300);
        byte[][] g = (byte[][]) phone.get(board, "gemGrid");
        // The colour 1 + (col + 2*row) % 5 changes by 1 across and by 2 down, modulo 5, so no two
        // neighbours match; for example (3,3) is 5 and (4,3) is 1.
        for (int col = 0; col < 10; col++) for (int row = 0; row < 10; row++) g[col][row] = (byte) (1 + (col + 2 * row) % 5);
        assertFalse((Boolean) phone.call(board, "hasRun", 3, 3));
        g[4][3] = g[5][3] = g[3][3];
        assertTrue((Boolean) phone.call(board, "hasRun", 5, 3));
        // Two equal cells down column 3 are not a run, even though (3,3) already belongs to the
        // run in row 3.
        g[3][4] = g[3][3];
        assertFalse((Boolean) phone.call(board, "hasRun", 3, 4));
        g[3][5] = g[3][3];
        assertTrue((Boolean) phone.call(board, "hasRun", 3, 5));

        byte above = g[6][7];
        // Emptying (6,8) and looping until applyGravity reports nothing moved must drop the gem
        // from (6,7) into the hole and leave no empty cell in the column.
        g[6][8] = 0;
        while ((Boolean) phone.call(board, "applyGravity")) { }
        assertEquals(above, g[6][8]);
        for (int row = 0; row < 10; row++) assertNotEquals(0, g[6][row]);

        // 49999 + 3 crosses the 50000 threshold, so exactly one life is added and the threshold
        // moves to 100000.
        phone.set("BoardGame", "score", 49999);
        phone.set(board, "nextBonusScore", 50000);
        int lives = phone.getInt(board, "lives");
        phone.call(board, "addScore", 3);
        assertEquals(lives + 1, phone.getInt(board, "lives"));
        assertEquals(100000, phone.getInt(board, "nextBonusScore"));

        // With timeLeft at 1440, nextLevel records a pending bonus of 1200, while the score gains
        // 500 on top of 50002.
        phone.set(board, "timeLeft", 1440);
        phone.call(board, "nextLevel");
        assertEquals(1200, phone.getInt(board, "pendingBonus"));
        assertEquals(50002 + 500, phone.getInt("BoardGame", "score"));
    }

    @Test
    public void highScoresRankStrictlyAndFishUnlockByBestLevelAndScore() {
        Phone phone = Phone.mainMenu("target/reef.jad");
        phone.call(phone.canvas(), "pause");
        Object table = phone.get(phone.get("GameCanvas", "menu"), "highScores");
        int[] scores = (int[]) phone.get(table, "scores");
        // Against the default table of 10000 down to 1000, a 5000 ties index 5 and lands after it
        // at index 6, pushing 4000 to index 7 and dropping the last 1000; a later 2000 ties the
        // new last entry and is refused with -1.
        assertEquals(6, phone.call(table, "addScore", new byte[16], 5000));
        assertEquals(5000, scores[5]);
        assertEquals(5000, scores[6]);
        assertEquals(4000, scores[7]);
        assertEquals(2000, scores[9]);
        assertEquals(-1, phone.call(table, "addScore", new byte[16], 2000));

        byte[] game = (byte[]) phone.get("SaveStore", "gameData");
        boolean[] active = (boolean[]) phone.get("SpriteManager", "active");
        game[6] = 6;
        phone.call("SpriteManager", "updateActive");
        assertTrue(active[2]);
        assertFalse(active[3]);
        game[5] = 1;
        phone.call("SpriteManager", "updateActive");
        assertTrue(active[9] && active[10]);
        assertFalse(active[11]);
        game[5] = 2;
        phone.call("SpriteManager", "updateActive");
        assertTrue(active[11]);
    }
}
