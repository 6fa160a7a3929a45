import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashThenIntroThenMainMenu () throws Exception
    {
        Phone.start ();
        Object splash = Phone.awaitScreen ("SplashCanvas");
        assertEquals (0, Phone.get (splash, "stage"));
        Phone.await ("support splash", () -> (Integer) Phone.get (splash, "stage") == 1);
        Phone.await ("intro", () -> (Integer) Phone.get (splash, "stage") == 2);
        Phone.press (Phone.SOFT_LEFT);
        Phone.await ("intro skipped", () -> (Integer) Phone.get (splash, "progress") >= 10000);

        Object menu = Phone.awaitScreen ("MainMenu");
        assertEquals (Arrays.asList ("New game", "High scores", "Instructions", "Exit"),
            Arrays.asList ((String []) Phone.get (menu, "mainMenuItems")));
        assertEquals (1, Phone.get (menu, "state"));
    }
}
