/**High scores manager class, that controls everything related to high scores management. Efficient saving occurs here.
 */
public final class HighScores {
    /**The highscores list. The length of this array is equal to the capacity of the highscores list.
     * Each saved line has the next structure:
     * {name, name, ...., name (12 characters), score, score, score, score (4 bytes)}
     */
    public           byte[][] entries;
    /**
     * Load and save use a literal 10 rows of 16 bytes, so changing capacity alone does not change
     * the stored record size.
     */
    public           int      capacity = 10;
    /**The highscores list. The length of this array is equal to the capacity of the highscores list and corresponds 
     * with the entries array, with the same indices.
     */
    public           int[]    scores;

    public HighScores() {
        // Each row is 12 name bytes followed by a 4-byte big-endian score.
        entries = new byte[capacity][16];
        scores = new int[capacity];
        load();
    }

    /**
     * Returns the rank at which the score was placed, or -1 if it did not beat any entry; the list
     * is saved either way.
     */
    public final int addScore(byte[] name, int score) {
        int insertIndex = -1;
        // where to insert it?
        for (int i = 0; i < scores.length; i++) {
            // Strictly greater, so a score equal to an existing one ranks below it.
            if (score > scores[i]) {
                insertIndex = i;
                break;
            }
        }
        // insert it, if it's good
        if (insertIndex >= 0) {
            // move lower scores
            for (int i = scores.length - 1; i > insertIndex; i--) {
                scores[i] = scores[i - 1];
                entries[i] = entries[i - 1];
            }
            // insert new high score
            scores[insertIndex] = (score);
            // The caller's array is stored by reference, so later changes to it would alter this
            // entry.
            entries[insertIndex] = name;
        }
        // save all the scores
        save();

        return (insertIndex);
    }

    private void load() {
        byte[] data = new byte[10 * 16];
        boolean success = SaveStore.readRecord("highscores", data);

        for (int i = 0; i < 10; i++) {
            int offset = i * 16;

            // With no stored record, the table is filled with default entries scoring 10000 down
            // to 1000.
            if (!success) {
                byte[] buffer;
                System.arraycopy(buffer = BitmapFont.newEntry(89),
                                    0,
                                    entries[i],
                                    0,
                                    buffer.length - 1);
                scores[i] = (10000 - (i * 1000));

            } else {
                for (int offset1 = 0; offset1 < 12; offset1++)
                    entries[i][offset1] = data[offset1 + offset];

                // Rebuilds the big-endian score; masking with 0xFF stops sign extension, e.g.
                // bytes 00 00 27 10 give 10000.
                scores[i] = (data[offset + 12] & 0xFF) << 24;
                scores[i] |= (data[offset + 13] & 0xFF) << 16;
                scores[i] |= (data[offset + 14] & 0xFF) << 8;
                scores[i] |= (data[offset + 15] & 0xFF);
            }
        }
    }

    public final void save() {
        byte[] data = new byte[10 * 16];

        for (int i = 0; i < 10; i++) {
            int offset = i * 16;

            for (int offset1 = 0; offset1 < 12; offset1++)
                data[offset1 + offset] = entries[i][offset1];

            // Written big-endian to match load.
            data[offset + 12] = (byte) ((scores[i] & 0xFF000000) >>> 24);
            data[offset + 13] = (byte) ((scores[i] & 0x00FF0000) >>> 16);
            data[offset + 14] = (byte) ((scores[i] & 0x0000FF00) >>> 8);
            data[offset + 15] = (byte) (scores[i] & 0x000000FF);
        }

        SaveStore.writeRecord("highscores", data, data.length);
    }
}
