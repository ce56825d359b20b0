/*
 * Drives the packaged game's menus through Phone by pressing keys and reading the MIDlet's statics
 * and menu object by reflection. It checks menu states, settings items, saved options and slot
 * data, and whether the MIDlet is still current. Each test builds its own emulator with
 * Phone.mainMenu or Phone.newGame, and starting a Phone first stops any running one. The settings
 * test also restarts the same emulator to show that its choices are still in effect on the next
 * start.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenusTest {
    /**
     * GameCanvas.menu is fetched again on every call, so the array read belongs to whatever menu
     * object is current at that moment.
     */
    static int[] items(Phone phone, String name) {
        return (int[]) phone.get(phone.get("GameCanvas", "menu"), name);
    }

    @Test
    public void optionsSwitchSoundClearASlotAndChangeTheLanguage() {
        // newGame with false takes the Play menu's first entry and names slot 0 "A", which gives
        // the slot-clearing steps below a name to clear.
        Phone first = Phone.newGame("target/reef.jad", false);
        SlotsTest.leaveGame(first);
        // restart ends the MIDlet through its own exit and launches it again. soundToMainMenu
        // answers the sound question with sound on, so the later FIRE on the first settings item
        // turns sound off.
        Phone phone = first.restart().soundToMainMenu();
        // Two DOWNs then FIRE open the settings list in state 13. Its first item reads 65 before
        // the toggle and 66 after.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(13, phone.menuState());
        assertEquals(65, items(phone, "settingsItems")[0]);
        phone.press(Phone.FIRE);
        assertEquals(66, items(phone, "settingsItems")[0]);
        assertEquals(false, phone.get(phone.get("GameCanvas", "music"), "soundEnabled"));
        // The cast unboxes the Byte returned by the reflective call before bit 0 is masked. That
        // bit follows the sound setting.
        assertEquals(0, (byte) phone.call("SaveStore", "getGameOptions") & 1);

        // The second settings entry goes through states 17 and 27 and back to 13. Afterwards the
        // first stored name starts with the 0 terminator, so it is empty.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(17, phone.menuState());
        phone.press(Phone.FIRE);
        assertEquals(27, phone.menuState());
        phone.press(Phone.FIRE);
        assertEquals(13, phone.menuState());
        assertEquals(0, ((byte[][]) phone.call("SaveStore", "loadPlayerNames"))[0][0]);
        // hasSavedGame takes no slot argument, so slot 0 is selected before asking.
        phone.call("SaveStore", "selectSlot", 0);
        assertEquals(false, phone.call("SaveStore", "hasSavedGame"));

        // Row 2 opens the language list in state 35. The fourth entry returns to settings, and
        // text id 16 now reads in the chosen language.
        PlayTest.choose(phone, 2);
        assertEquals(35, phone.menuState());
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(13, phone.menuState());
        assertEquals("Jouer", phone.call("BitmapFont", "getText", 16));

        // A restarted MIDlet opens at state 32 with the cursor on row 1. It skips the screen that
        // mainMenu answers with its first FIRE, and both the sound item 66 and the language are
        // kept.
        Phone again = phone.restart();
        assertEquals(32, again.menuState());
        assertEquals(1, again.getInt("MenuCursor", "cursor"));
        again.soundToMainMenu();
        again.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(66, items(again, "settingsItems")[0]);
        assertEquals("Jouer", again.call("BitmapFont", "getText", 16));
    }

    @Test
    public void helpPagesScrollBetweenTheirEndsAndTheCreditsLoop() {
        Phone phone = Phone.mainMenu("target/reef.jad");
        // Three DOWNs and two FIREs open help in state 3. UP at the top leaves scrollPos at 0,
        // because scrolling stops at the top instead of wrapping.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(3, phone.menuState());
        phone.press(Phone.UP);
        assertEquals(0, phone.getInt("MenuCursor", "scrollPos"));
        int lines = phone.getInt("MenuCursor", "textLines"), visible = phone.getInt("MenuCursor", "visibleLines");
        assertTrue(lines > visible);
        // lines + 1 DOWNs are enough to reach the bottom, where scrollPos stops at textLines -
        // visibleLines. For example, 12 lines with 8 visible stop at 4, and one UP then gives 3.
        for (int i = 0; i <= lines; i++) phone.press(Phone.DOWN);
        assertEquals(lines - visible, phone.getInt("MenuCursor", "scrollPos"));
        phone.press(Phone.UP);
        assertEquals(lines - visible - 1, phone.getInt("MenuCursor", "scrollPos"));
        // The right soft key leaves for state 30 and resets the cursor to row 0.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(30, phone.menuState());
        assertEquals(0, phone.getInt("MenuCursor", "cursor"));

        // Row 4 opens the credits in state 2. Their slideY must fall within two frames.
        PlayTest.choose(phone, 4);
        assertEquals(2, phone.menuState());
        Object menu = phone.get("GameCanvas", "menu");
        int y = phone.getInt(menu, "slideY");
        phone.frames(2);
        assertTrue(phone.getInt(menu, "slideY") < y);
        // slideY is set to -slideLimit while the loop sleeps, which puts the credits at their end.
        // One frame later slideY is above 100, so the scroll has started again from below instead
        // of stopping.
        phone.between(() -> phone.set(menu, "slideY", -phone.getInt(menu, "slideLimit")));
        phone.frames(1);
        assertTrue(phone.getInt(menu, "slideY") > 100);
        phone.press(Phone.FIRE);
        assertEquals(30, phone.menuState());
    }

    @Test
    public void theFishScreenMovesInItsGridAndSetsUnlockedFishSwimming() {
        Phone phone = Phone.mainMenu("target/reef.jad");
        // DOWN then FIRE from the main menu open the fish screen in state 26.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(26, phone.menuState());
        // The asserted indices pin down the grid's moves: UP from 0 gives 5, DOWN then RIGHT gives
        // 6, and LEFT from 6 gives 0.
        phone.press(Phone.UP);
        assertEquals(5, phone.getInt("MenuCursor", "pageIndex"));
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(6, phone.getInt("MenuCursor", "pageIndex"));
        phone.press(Phone.LEFT);
        assertEquals(0, phone.getInt("MenuCursor", "pageIndex"));
        // Early in play only fish 0 is active. FIRE, DOWN, FIRE puts sprite id 0 in the first
        // swimming slot and leaves the second at -1.
        boolean[] active = (boolean[]) phone.get("SpriteManager", "active");
        assertTrue(active[0]);
        assertFalse(active[1]);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        byte[] swimming = (byte[]) phone.get("SpriteManager", "spriteIds");
        assertEquals(0, swimming[0]);
        assertEquals(-1, swimming[1]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.menuState());
    }

    @Test
    public void exitAsksAndEndsTheMidlet() {
        Phone phone = Phone.mainMenu("target/reef.jad");
        // The main menu has five entries, and UP from the first wraps to the last, which opens the
        // question in state 15.
        assertEquals(5, ((int[]) phone.get("MenuCursor", "menuItems")).length);
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(15, phone.menuState());
        // DOWN then FIRE take the question's second choice back to state 1. UP, FIRE asks again,
        // and FIRE on the first choice ends the game.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, phone.menuState());
        phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
        // The game thread is read before waiting. The test passes once that loop is gone or dead
        // and the emulator's current MIDlet is no longer this one.
        Thread loop = (Thread) phone.get(phone.canvas(), "gameThread");
        phone.waitFor(() -> loop == null || !loop.isAlive());
        phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void moreGamesHandsTheCatalogUrlToThePhone() throws Exception {
        List<String> messages = new ArrayList<>();
        // The listener keeps every message text the emulator reports, so the wait below can find
        // the catalog address once it is handed to the phone.
        Message.addListener((level, title, text, error) -> messages.add(text));
        // Phone.jad appends the catalog property to a copy of the descriptor. That makes the fifth
        // main-menu item 169, and UP, UP, FIRE on it opens state 36.
        Phone phone = Phone.mainMenu(Phone.jad("UNITYGAMECATALOGURL: http://localhost/games"));
        int[] menu = (int[]) phone.get("MenuCursor", "menuItems");
        assertEquals(169, menu[4]);
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(36, phone.menuState());
        phone.press(Phone.FIRE);
        phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
        phone.waitFor(() -> messages.stream().anyMatch(m -> m != null && m.contains("http://localhost/games")));
    }
}
