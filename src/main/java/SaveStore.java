/*
 * Persists the game's language, options, player names, saved games and high scores in one RMS
 * record store, addressing each record by a fixed ID. readRecord and writeRecord map each record
 * name to its ID, open the store if needed, and report failure through return values instead of
 * throwing. The selected slot's saved game lives in the static gameData buffer: setters and
 * saveGame change it only in memory, and saveGameRecord or selectSlot write it to the slot's
 * record. openOrCreateStore runs first and, on a fresh store, writes the records in ID order.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**Everything that is related to the RMS is taken care of here. The backing store holds 9 records:
 * 
 *  <li> language(1)
 *  <li> gameoptions (2)
 *  <li> PlayerNames, 16-byte each (3-5)
 *  <li> Player1(6), Player2(7), Player3(8) saved games.
 *  <li> highscores (9)
 */
public final class SaveStore {
    /**
     * Holds the language byte. getLanguage and setLanguage allocate it if it is still null.
     */
    public static byte   [] languageData;
    /**
     * Holds the option bit mask. It is allocated only by getGameOptions or during store creation,
     * so when the store already existed, getGameOptions or hasOption must run before setOption or
     * clearOption, which use it without a null check.
     */
    private static byte  [] optionsData;
    /**
     * Layout: bytes 0 to 16 hold the header, 17 to 216 hold 100 two-byte cell flags, and 217 to
     * 316 hold 100 gem bytes, 317 bytes in all.
     */
    private static byte  []      gameData = new byte[317];
    /**
     * Opened on demand by openOrCreateStore, readRecord or writeRecord, and kept for later calls.
     */
    private static RecordStore recordStore = null;
    /**
     * Three 16-byte name buffers indexed by slot 0 to 2; null until loadPlayerNames runs or the
     * store is created.
     */
    public static byte[][] playerNames;
    /**
     * -1 means no slot is selected; 0 to 2 choose the matching nameN and gameN records.
     */
    public static int selectedSlot = -1;

    /**Opens the pre-existing store or creates it if it does not already exist. This method should
     * be called at the startup of the program.
     */
    public static void openOrCreateStore() {
        try {
            System.out.println("Opening recordStore");
            // With the second argument false, openRecordStore throws when the store does not
            // exist, which sends control to the creation branch below.
            recordStore = RecordStore.openRecordStore("BKReef", false);
        } catch (Exception ex) {
            // A record store was not opened - create it
            System.out.println("Creating recordStore - maybe it's first time");

            try {
                recordStore = RecordStore.openRecordStore("BKReef", true);
            } catch (Exception ex2) {
                // If creation also fails, recordStore stays null, and each write below tries again
                // to open the store with create set.
                System.out.println("Error while creating record store");
            }

            // On a new store each write falls from setRecord's InvalidRecordIDException to
            // addRecord, and RMS assigns IDs from 1 upward. So the order matters: language gets 1,
            // gameoptions 2, name0 to name2 get 3 to 5, and game0 to game2 get 6 to 8, matching
            // the mapping in writeRecord. The highscores record, ID 9, is added by its first
            // write.
            languageData = new byte[1];
            optionsData = new byte[1];
            setLanguage(0);
            // the first option bit is on by default
            setOption(1);
            playerNames = new byte[3][];

            for (int y = 0; y < 3; y++) {
                playerNames[y] = new byte[16];
            }

            writeRecord("name0", playerNames[0], 16);
            writeRecord("name1", playerNames[1], 16);
            writeRecord("name2", playerNames[2], 16);
            resetGameState(true);
            writeRecord("game0", gameData, gameData.length);
            writeRecord("game1", gameData, gameData.length);
            writeRecord("game2", gameData, gameData.length);
        }
    }

    /**
     * Reads all three names on every call. The first call allocates zero-filled buffers, and a
     * name whose record cannot be read keeps its previous bytes.
     */
    public static byte[][] loadPlayerNames() {
        if (playerNames == null) {
            playerNames = new byte[3][];

            for (int y = 0; y < 3; y++) {
                playerNames[y] = new byte[16];
            }

            readRecord("name0", playerNames[0]);
            readRecord("name1", playerNames[1]);
            readRecord("name2", playerNames[2]);
        } else {
            readRecord("name0", playerNames[0]);
            readRecord("name1", playerNames[1]);
            readRecord("name2", playerNames[2]);
        }

        return (playerNames);
    }

    /**
     * Needs loadPlayerNames to have run and a slot from 0 to 2; with selectedSlot at -1 it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] getSelectedName() {
        return (playerNames[selectedSlot]);
    }

    /**
     * Copies name.length bytes, so name must be at most 16 bytes; a shorter name leaves the rest
     * of the stored name unchanged. Only the selected slot's record is written.
     */
    public static void saveSelectedName(byte[] name) {
        if (selectedSlot != -1) {
            System.arraycopy(name, 0, playerNames[selectedSlot], 0, name.length);

            switch (selectedSlot) {
            case 0:
                writeRecord("name0", playerNames[0], 16);

                break;

            case 1:
                writeRecord("name1", playerNames[1], 16);

                break;

            case 2:
                writeRecord("name2", playerNames[2], 16);

                break;
            }
        }
    }

    public static byte getGameOptions() {
        if (optionsData == null) {
            optionsData = new byte[1];
        }

        // The record is read on every call. If it cannot be read, setOption(0) leaves the mask
        // unchanged but writes it, which creates or rewrites the record.
        if (!readRecord("gameoptions", optionsData)) {
            setOption(0);
        }

        return (optionsData[0]);
    }

    /**
     * Tests bits, so option may combine several flags; the result is true if any of them is set.
     * After store creation, bit 1 is on.
     */
    public static boolean hasOption(int option) {
        if ((getGameOptions() & option) != 0) {
            return (true);
        }

        return (false);
    }

    public static void setOption(int option) {
        optionsData[0] |= option;
        writeRecord("gameoptions", optionsData, 1);
    }

    public static void clearOption(int option) {
        optionsData[0] &= ~option;
        writeRecord("gameoptions", optionsData, 1);
    }

    /**
     * setLevel and setStage change only gameData in memory; saveGameRecord must run to persist
     * them.
     */
    public static void setLevel(int level) {
        gameData[0] = (byte) level;
    }

    public static void setStage(int stage) {
        gameData[3] = (byte) stage;
    }

    /**
     * Only header bytes 0 to 14 change; the time left, cells and gems in bytes 15 to 316 keep
     * their old values. hasSavedGame returns false afterwards.
     */
    public static void resetGameState(boolean resetBest) {
        gameData[0] = 0; // the level the player was on
        gameData[1] = 5; // the lives
        gameData[3] = 0; // the stage
        if (resetBest) {
            gameData[5] = 0; // the best stage
            gameData[6] = 0; // the best level reached on the best stage
        }
        // Bytes 5 and 6 are kept unless resetBest is true, so a reset can keep the best stage and
        // level.
        gameData[4] = 0; // the lives lost on this level
        gameData[2] = 0; // hasGame flag
        gameData[7] = 0;
        gameData[8] = 0;
        gameData[9] = 0;
        gameData[10] = 0; // score
        gameData[11] = 0;
        gameData[12] = 0;
        gameData[13] = 0;
        gameData[14] = 0; // the score when the level started
    }

    public static void setGameInfo(int lives, int score, int lastScore, int level, int stage, int livesLost) {
        // Values are cast to byte, and the getters return them sign-extended, so lives, level,
        // stage or livesLost above 127 read back negative. Byte 2 is cleared, so hasSavedGame
        // reports false until saveGame sets it again.
        gameData[1] = (byte) lives;
        gameData[0] = (byte) level;
        gameData[2] = 0;
        gameData[3] = (byte) stage;
        gameData[4] = (byte) livesLost;
        // The score and the score when the level started are stored as 4 bytes each, high byte
        // first.
        gameData[7] = (byte) (score >> 24);
        // For a score of 70000 (0x00011170), bytes 7 to 10 become 0x00, 0x01, 0x11 and 0x70, and
        // getScore ORs them back into 70000.
        gameData[8] = (byte) (score >> 16 & 0xFF);
        gameData[9] = (byte) (score >> 8 & 0xFF);
        gameData[10] = (byte) (score & 0xFF);
        gameData[11] = (byte) (lastScore >> 24);
        gameData[12] = (byte) (lastScore >> 16 & 0xFF);
        gameData[13] = (byte) (lastScore >> 8 & 0xFF);
        gameData[14] = (byte) (lastScore & 0xFF);
    }

    public static void recordBestLevel(int stage, int level) {
        // gameData holds signed bytes, so stage and level compare correctly only in the range 0 to
        // 127; a larger stored value wraps negative.
        if (stage > gameData[5]) {
            // Example with best stage 2 and best level 7: (3, 1) sets stage 3, resets the level to
            // 0, then the test below raises it to 1; (2, 9) raises the level to 9; (1, 20) changes
            // nothing.
            gameData[5] = (byte) stage;
            gameData[6] = 0;
        }

        if (stage == gameData[5] &&
                level > gameData[6]) {
            gameData[6] = (byte) level;
        }
    }

    public static void saveGame(int lives, int score, int lastScore, int level, int stage, int livesLost, int timeLeft,
            short[][] cells, byte[][] gems) {
        // Builds the whole saved game in gameData without touching the store; saveGameRecord must
        // follow to persist it. cells and gems must be at least 10 by 10.
        setGameInfo(lives, score, lastScore, level, stage, livesLost);
        gameData[2] = 1; //hasSaved flag

        // set the timeLeft
        gameData[15] = (byte) (timeLeft >> 8 & 0xFF);
        gameData[16] = (byte) (timeLeft &0xFF);

        // Cell (x, y) is stored at 17 + 2 * (y * 10 + x), high byte first, so cell (3, 1) uses
        // bytes 43 and 44 and the last cell ends at byte 216.
        int pointer = 17;

        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // The cells are written row by row as cells[x][y], while gems below are written
                // column by column as gems[y][x]; loadCells and loadGems use the same order.
                gameData[pointer++] = (byte) (cells[x][y] >> 8 & 0xFF);
                gameData[pointer++] = (byte) (cells[x][y] & 0xFF);
            }
        }

        // gems[y][x] is stored at 217 + x * 10 + y, so x 3, y 1 uses byte 248, and the last gem
        // lands on byte 316.
        pointer = 217;

        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                gameData[pointer++] = gems[y][x];
            }
        }
    }

    public static int getBestLevel() {
        return (gameData[6]);
    }

    public static int getBestStage() {
        return (gameData[5]);
    }

    public static int getLevel() {
        return (gameData[0]);
    }

    public static int getLives() {
        return (gameData[1]);
    }

    public static int getScore() {
        return (((gameData[7] & 0xFF) << 24) | ((gameData[8] & 0xFF) << 16) | ((gameData[9] & 0xFF) << 8) |
                (gameData[10] & 0xFF));
    }

    public static int getLastScore() {
        return (((gameData[11] & 0xFF) << 24) | ((gameData[12] & 0xFF) << 16) | ((gameData[13] & 0xFF) << 8) |
                (gameData[14] & 0xFF));
    }

    public static int getStage() {
        return (gameData[3]);
    }

    public static int getLivesLost() {
        return (gameData[4]);
    }

    public static int getTimeLeft() {
        return (((gameData[15] & 0xFF) << 8) | (gameData[16] & 0xFF));
    }

    public static void loadCells(short[][] cells) {
        int pointer = 17;

        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // Java evaluates the left operand first, so the high byte is read before pointer
                // moves to the low byte. The short cast drops the sign extension of the high byte
                // and restores the stored 16 bits.
                cells[x][y] = (short) ((gameData[pointer++] << 8) | (gameData[pointer++] & 0xFF));
            }
        }
    }

    public static void loadGems(byte[][] gems) {
        int pointer = 217;

        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                gems[y][x] = gameData[pointer++];
            }
        }
    }

    public static boolean hasSavedGame() {
        if (gameData[2] == 1) {
            return (true);
        }

        return (false);
    }

    /**
     * Writes the current gameData into the selected slot's record; with no
     * slot selected it does nothing and returns 0.
     */
    public static int saveGameRecord() {
        int result = 0;

        switch (selectedSlot) {
        case 0:
            result = writeRecord("game0", gameData, gameData.length);

            break;

        case 1:
            result = writeRecord("game1", gameData, gameData.length);

            break;

        case 2:
            result = writeRecord("game2", gameData, gameData.length);

            break;
        }

        return (result);
    }

    public static int selectSlot(int slot) {
        // The current gameData is first written to the previously selected slot, so its progress
        // is kept; with no slot selected, this write does nothing.
        saveGameRecord();

        boolean recordLoaded = false;
        selectedSlot = slot;

        switch (slot) {
        case -1:
            recordLoaded = false;

            break;

        case 0:
            // A successful read overwrites gameData with up to 317 bytes of the record.
            recordLoaded = readRecord("game0", gameData);

            break;

        case 1:
            recordLoaded = readRecord("game1", gameData);

            break;

        case 2:
            recordLoaded = readRecord("game2", gameData);

            break;

        default:
            // An out-of-range slot is treated as no slot.
            recordLoaded = false;
            selectedSlot = -1;

            break;
        }

        // For a missing record, the fresh state is written to the new slot at once and that
        // write's result is returned. For slot -1 or an invalid slot, saveGameRecord writes
        // nothing and 0 is returned, as after a successful load.
        if (!recordLoaded) {
            resetGameState(true);

            return (saveGameRecord());
        }

        return (0);
    }

    public static boolean readRecord(String recordName, byte[] buffer) {
        ByteArrayInputStream byteArrayIS = null;
        boolean success = false;
        int index = 0;

        // An unknown name leaves index 0, which is not a valid RMS record ID, so the read fails
        // and false is returned.
        if (recordName.equals("highscores")) {
            index = 9;
        } else if (recordName.equals("gameoptions")) {
            index = 2;
        } else if (recordName.equals("name0")) {
            index = 3;
        } else if (recordName.equals("name1")) {
            index = 4;
        } else if (recordName.equals("name2")) {
            index = 5;
        } else if (recordName.equals("game0")) {
            index = 6;
        } else if (recordName.equals("game1")) {
            index = 7;
        } else if (recordName.equals("game2")) {
            index = 8;
        } else if (recordName.equals("language")) {
            index = 1;
        }

        // Errors here are swallowed. If the store still cannot be opened, recordStore stays null
        // and the getRecord call below throws, which also ends in false.
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("BKReef", false);
            }

            recordStore.getSize();
        } catch (RecordStoreException ex) {
        }

        try {
            byteArrayIS = new ByteArrayInputStream(recordStore.getRecord(index));
            // A record shorter than buffer fills only its own length and leaves the rest of buffer
            // unchanged, while a longer one is cut to buffer.length; success is reported either
            // way.
            byteArrayIS.read(buffer, 0, buffer.length);
            success = true;
        } catch (Exception ex) {
            try {
                if (byteArrayIS != null) byteArrayIS.close();
            } catch (Exception ex2) {
            }
        }

        return (success);
    }

    /**Clears the name and the saved game of the selected slot.
     */
    public static synchronized void clearSelectedSlot() {
        try {
            String recordName = "";
            String recordGame = "";

            // Slot 2 and every other value, including -1, select name2 and game2. With -1, the
            // playerNames index then throws and the catch swallows it, so nothing is written.
            switch (selectedSlot) {
            case 0:
                recordName = "name0";
                recordGame = "game0";

                break;

            case 1:
                recordName = "name1";
                recordGame = "game1";

                break;

            default:
                recordName = "name2";
                recordGame = "game2";
            }

            playerNames[selectedSlot] = new byte[16];
            writeRecord(recordName, playerNames[selectedSlot], 16);
            // Passing true clears the best stage and level too, and gameData then holds the
            // cleared game for this slot.
            resetGameState(true);
            writeRecord(recordGame, gameData, gameData.length);
        } catch (Exception ex) {
        }
    }

    public static int writeRecord(String recordName, byte[] buffer, int size) {
        int index = 0;

        // Uses the same name-to-ID mapping as readRecord. An unknown name maps to 0, so setRecord
        // fails, addRecord appends a record with a new ID, and -1 is returned.
        if (recordName.equals("highscores")) {
            index = 9;
        } else if (recordName.equals("gameoptions")) {
            index = 2;
        } else if (recordName.equals("name0")) {
            index = 3;
        } else if (recordName.equals("name1")) {
            index = 4;
        } else if (recordName.equals("name2")) {
            index = 5;
        } else if (recordName.equals("game0")) {
            index = 6;
        } else if (recordName.equals("game1")) {
            index = 7;
        } else if (recordName.equals("game2")) {
            index = 8;
        } else if (recordName.equals("language")) {
            index = 1;
        }

        int result = 0;

        try {
            if (recordStore == null) {
                // Unlike readRecord, this opens with create set, so a write can create the store.
                recordStore = RecordStore.openRecordStore("BKReef", true);
            }

            // Replaces the record's data with the first size bytes of buffer; a record that does
            // not exist yet is handled by the InvalidRecordIDException branch.
            recordStore.setRecord(index, buffer, 0, size);
        } catch (InvalidRecordIDException ex) {
            try {
                int ID = recordStore.addRecord(buffer, 0, size);

                // Returns 0 on success, -1 on other failures or when the added ID is not the
                // record's fixed ID, -2 on add failure, and -3 when the store is full.
                if (ID != index) {
                    result = -1;
                }
            } catch (RecordStoreFullException ex2) {
                result = -3;
            } catch (Exception ex2) {
                result = -2;
            }
        } catch (RecordStoreFullException ex) {
            result = -3;
        } catch (Exception ex) {
            result = -1;
        }

        return (result);
    }

    public static byte getLanguage() {
        if (languageData == null) {
            languageData = new byte[1];
        }

        // A failed read writes language 0 and returns 0, so the record exists after the first
        // call.
        if (!readRecord("language", languageData)) {
            setLanguage(0);

            return (0);
        }

        return (languageData[0]);
    }

    public static void setLanguage(int value) {
        if (languageData == null) {
            languageData = new byte[1];
        }

        languageData[0] = (byte) value;
        writeRecord("language", languageData, 1);
    }
}
