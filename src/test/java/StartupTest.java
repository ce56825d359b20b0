/*
 * Follows a first start: the record store is created with eight records, then the language and
 * sound questions are asked, and loading ends at the main menu. A restart then skips the language
 * question.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartupTest {
    @Test
    public void firstRunAsksLanguageAndSoundThenLoadsToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        RecordStore store = (RecordStore) phone.get("SaveStore", "recordStore");
        // These are the expected byte sizes of records 1 to 8; byte 0 of record 1 stays 0 until a
        // language is chosen.
        int[] sizes = {1, 1, 16, 16, 16, 317, 317, 317};
        assertEquals(sizes.length, store.getNumRecords());
        for (int id = 1; id <= sizes.length; id++) assertEquals(sizes[id - 1], store.getRecordSize(id));
        assertEquals(0, store.getRecord(1)[0]);
        assertEquals(35, phone.menuState());

        // Choosing the second language stores 2, loads German text and moves to the sound question
        // with the cursor on its first row.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, store.getRecord(1)[0]);
        assertEquals("Spielen", phone.call("BitmapFont", "getText", 16));
        assertEquals(32, phone.menuState());
        assertEquals(0, phone.getInt("MenuCursor", "cursor"));

        // The second sound row turns sound off; bit 0 of record 2 is clear once two frames have
        // run.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, phone.menuState());
        phone.frames(2);
        assertEquals(0, store.getRecord(2)[0] & 1);
        assertEquals(false, phone.get(phone.get("GameCanvas", "music"), "soundEnabled"));

        phone.waitFor(() -> phone.getInt(phone.get("GameCanvas", "menu"), "phase") == 1);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.getInt(phone.get("GameCanvas", "menu"), "phase"));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.menuState() == 1);
        // Once the main menu shows, the logo images are dropped and kahunaImage is loaded.
        assertNull(phone.get("GameImages", "logoImages"));
        assertNotNull(phone.get("GameImages", "kahunaImage"));

        Phone again = phone.restart();
        // With the language already stored, a restart opens on the sound question, with the cursor
        // on the row chosen last time.
        assertEquals(32, again.menuState());
        assertEquals(1, again.getInt("MenuCursor", "cursor"));
        assertEquals("Spielen", again.call("BitmapFont", "getText", 16));
    }
}
