/*
 * For each language code from 1 to 5, setLanguage must load that language's text, whose entry 0
 * carries the version string, and store the code in SaveStore.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextTest {
    @Test
    public void eachLanguageLoadsItsTextWithTheVersion() {
        Phone phone = Phone.start();
        String[] play = {"Play", "Spielen", "Jugar", "Jouer", "Gioca"};
        for (int language = 1; language <= 5; language++) {
            phone.call("GameCanvas", "setLanguage", (byte) language);
            assertEquals(play[language - 1], phone.call("BitmapFont", "getText", 16));
            String credits = (String) phone.call("BitmapFont", "getText", 0);
            assertTrue(credits, credits.contains(" 1.0.0\n"));
            assertEquals((byte) language, phone.call("SaveStore", "getLanguage"));
        }
    }
}
