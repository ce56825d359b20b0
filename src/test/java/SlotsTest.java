/*
 * Drives the menus with simulated key presses to cover the save slots. It checks keypad name entry
 * into a new slot, and that a game left from the pause menu is stored in its slot. After a restart
 * on the same stored data, that game must continue exactly, or be ended so its score reaches the
 * high-score table and the level picker opens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SlotsTest {
    static String pin(Phone phone) {
        // Text typed so far on the name-entry screen.
        return phone.get("MenuCursor", "pinBuffer").toString();
    }

    static String name(Phone phone, int slot) {
        return PlayTest.decode(phone, ((byte[][]) phone.get("SaveStore", "playerNames"))[slot]);
    }

    @Test
    public void nameEntryCyclesLettersKeepsThreeCharactersAndStartsLevelOne() {
        Phone phone = Phone.mainMenu("target/reef.jad");
        phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(20, phone.menuState());
        // Down then Fire before any letter is typed does not leave state 20.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(20, phone.menuState());
        // Two presses of key 2 cycle the same letter from A to B.
        phone.press(Phone.UP, '2', '2');
        assertEquals("B", pin(phone));
        // Letting twelve frames pass closes the letter, so 7 starts a new one (P) and 0 adds a
        // digit; the 1 is dropped because only three characters are kept.
        phone.frames(12);
        phone.press('7', '0', '1');
        assertEquals("BP0", pin(phone));
        // CLEAR removes the last character, and 9 then puts W in its place.
        phone.press(Phone.CLEAR, '9');
        assertEquals("BPW", pin(phone));
        phone.press(Phone.DOWN, Phone.FIRE);
        // Confirming starts play with the name stored in the second slot (index 1) and the first
        // level, numbered 0.
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 1);
        assertEquals("BPW", name(phone, 1));
        assertEquals(0, phone.getInt(phone.board(), "levelNumber"));
    }

    /** Pause menu, main menu, yes: the game is left with its board saved in the slot. */
    static void leaveGame(Phone phone) {
        phone.press(Phone.LEFT_SOFT);
        leavePaused(phone);
    }

    static void leavePaused(Phone phone) {
        // Pause-menu item 2 opens the confirmation in state 25; Fire answers it and the main menu
        // (state 1) follows.
        PlayTest.choose(phone, 2);
        phone.waitFor(() -> phone.menuState() == 25);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.menuState() == 1);
    }

    @Test
    public void aSavedGameContinuesExactlyOrEndsIntoTheScoresAndTheLevelPicker() {
        Phone first = Phone.newGame("target/reef.jad", false);
        PlayTest.playBoxRun(first);
        first.between(() -> first.set("BoardGame", "score", 20000));
        first.press(Phone.LEFT_SOFT);
        // These are deep copies, so later writes to the live arrays cannot change the expected
        // values.
        short[][] cells = copy((short[][]) first.get(first.board(), "cellFlags"));
        byte[][] gems = copy(PlayTest.gems(first));
        int timeLeft = first.getInt(first.board(), "timeLeft");
        leavePaused(first);

        Phone second = first.restart().soundToMainMenu();
        second.press(Phone.FIRE, Phone.FIRE);
        assertEquals(17, second.menuState());
        // After the restart, slot 0 lists player A, and Fire at the state-25 prompt continues that
        // game.
        assertEquals("A", name(second, 0));
        second.press(Phone.FIRE);
        assertEquals(25, second.menuState());
        second.press(Phone.FIRE);
        Object board = second.board();
        // The continued game opens with a dialog in board state -2, and Fire must dismiss it
        // before play (state 0) resumes with the saved board, score, timeLeft, five lives and
        // level 0.
        second.waitFor(() -> (Boolean) second.get(board, "showingDialog") && PlayTest.boardState(second) == -2);
        second.press(Phone.FIRE);
        PlayTest.waitState(second, 0);
        assertArrayEquals(cells, (short[][]) second.get(board, "cellFlags"));
        assertArrayEquals(gems, PlayTest.gems(second));
        assertEquals(20000, PlayTest.score(second));
        assertEquals(5, second.getInt(board, "lives"));
        assertEquals(0, second.getInt(board, "levelNumber"));
        assertEquals(timeLeft, second.getInt(board, "timeLeft"));
        leaveGame(second);

        Phone third = second.restart().soundToMainMenu();
        third.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(28, third.menuState());
        third.press(Phone.DOWN, Phone.FIRE);
        assertEquals(25, third.menuState());
        // Taking the other answer at the prompt ends the saved game: its 20000 by A heads the
        // high-score table, and the level picker (state 19) opens.
        third.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(19, third.menuState());
        Object table = third.get(third.get("GameCanvas", "menu"), "highScores");
        assertEquals(20000, ((int[]) third.get(table, "scores"))[0]);
        assertEquals("A", PlayTest.decode(third, ((byte[][]) third.get(table, "entries"))[0]));

        third.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(19, third.menuState());
        // From the second item, two LEFT presses pass the first item and wrap to the last one,
        // index 31 on page 3.
        third.press(Phone.LEFT, Phone.LEFT);
        assertEquals(31, third.getInt("MenuCursor", "itemIndex"));
        assertEquals(3, third.getInt("MenuCursor", "itemPage"));
        third.press(Phone.RIGHT);
        // With progress byte 6 set to 5, item 6 stays locked and the picker stays at 19, while
        // item 5 starts level 5.
        third.between(() -> ((byte[]) third.get("SaveStore", "gameData"))[6] = 5);
        third.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(19, third.menuState());
        third.press(Phone.LEFT, Phone.FIRE);
        third.waitFor(() -> third.getInt("GameCanvas", "gameState") == 1);
        assertEquals(5, third.getInt(third.board(), "levelNumber"));

        Phone fourth = third.restart().soundToMainMenu();
        Object kept = fourth.get(fourth.get("GameCanvas", "menu"), "highScores");
        assertEquals(20000, ((int[]) fourth.get(kept, "scores"))[0]);
    }

    @Test
    public void theHighScoreTableStartsFromText89AndBackReturns() {
        Phone phone = Phone.mainMenu("target/reef.jad");
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(4, phone.menuState());
        Object table = phone.get(phone.get("GameCanvas", "menu"), "highScores");
        for (int row = 0; row < 10; row++) {
            // The default table runs from 10000 down to 1000 in steps of 1000, with every entry
            // named REF.
            assertEquals(10000 - 1000 * row, ((int[]) phone.get(table, "scores"))[row]);
            assertEquals("REF", PlayTest.decode(phone, ((byte[][]) phone.get(table, "entries"))[row]));
        }
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(31, phone.menuState());
    }

    static short[][] copy(short[][] cells) {
        // Each row is cloned on its own; cloning only the outer array would share the rows with
        // the live board.
        short[][] copy = new short[cells.length][];
        for (int i = 0; i < cells.length; i++) copy[i] = cells[i].clone();
        return copy;
    }

    static byte[][] copy(byte[][] gems) {
        byte[][] copy = new byte[gems.length][];
        for (int i = 0; i < gems.length; i++) copy[i] = gems[i].clone();
        return copy;
    }
}
