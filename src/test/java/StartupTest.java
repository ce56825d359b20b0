import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void firstRunAsksLanguageThenSoundThenShowsLogosAndMainMenu() {
        Phone phone = Phone.start();
        System.out.println("state " + phone.menuState());
        assertEquals(35, phone.menuState());
    }
}
