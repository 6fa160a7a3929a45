/*
 * Starts the game through the Phone helper and checks the opening: the splash canvas moves through
 * stages 0, 1 and 2, the left soft key skips the intro, and the main menu then shows its four
 * entries in state 1. A second test writes a made-up data/intro.dat into a temporary folder. It
 * passes that folder and target/classes to Phone.start, joined by the path separator, and checks
 * the first pixel row of each of the four intro sprites.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    @Test
    public void splashThenIntroThenMainMenu () throws Exception
    {
        Phone.start ();
        Object splash = Phone.awaitScreen ("SplashCanvas");
        assertEquals (0, Phone.get (splash, "stage"));
        Phone.await ("support splash", () -> (Integer) Phone.get (splash, "stage") == 1);
        Phone.await ("intro", () -> (Integer) Phone.get (splash, "stage") == 2);
        Phone.press (Phone.SOFT_LEFT);
        // The test takes a progress value of 10000 or more as proof that the intro was skipped.
        Phone.await ("intro skipped", () -> (Integer) Phone.get (splash, "progress") >= 10000);

        Object menu = Phone.awaitScreen ("MainMenu");
        assertEquals (Arrays.asList ("New game", "High scores", "Instructions", "Exit"),
            Arrays.asList ((String []) Phone.get (menu, "mainMenuItems")));
        assertEquals (1, Phone.get (menu, "state"));
    }

    /** Intro sprites of two pixels each, whose palettes hold 200 colours as real art may. */
    @Test
    public void spritesWithMoreThan128ColoursLoad () throws Exception
    {
        ByteArrayOutputStream intro = new ByteArrayOutputStream ();
        for (int sprite = 0; sprite < 4; sprite ++)
        {
            // The colour count is cast to a byte, giving -56 when read as signed, so a loader must
            // read it unsigned to get all 200 colours.
            intro.write (new byte [] {0, 0, 1, 16, 0, 2, 0, 1, (byte) 200, 0, 0});
            for (int colour = 0; colour < 200; colour ++)
                intro.write (new byte [] {(byte) (colour << 4), (byte) colour, (byte) 0xF0});
            // Both pixel bytes are above 127, so they are negative when read as signed bytes.
            intro.write (new byte [] {(byte) 199, (byte) 130});
        }
        Files.write (new File (folder.newFolder ("data"), "intro.dat").toPath (), intro.toByteArray ());

        Phone.start (folder.getRoot () + File.pathSeparator + "target/classes");
        Object splash = Phone.awaitScreen ("SplashCanvas");
        for (String sprite : new String [] {"splashSprite", "supportSprite", "logo1Sprite", "logo2Sprite"})
            assertArrayEquals (new short [] {(short) 0xFFC7, (short) 0xFF82},
                ((short [][]) Phone.get (Phone.get (splash, sprite), "pixels")) [0]);
    }
}
