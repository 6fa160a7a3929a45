/*
 * Checks the main menu's items on the running MIDlet: creating a character, overwriting a save,
 * continuing a saved game, paging the instructions and exiting. Tests drive the menu by choosing
 * list items or pressing keys through Phone, then poll the menu's state field until it reaches the
 * expected screen, since keys are handled on the emulator's threads. A save is made by sleeping
 * and exiting a game; Phone.restart then starts the MIDlet again on the same record store, so the
 * next main menu sees that save.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The main menu's jobs: new game, continue, instructions and exit. */
public class MainMenuTest
{
    /**
     * Values of the main menu's state field for the screens these tests wait on.
     */
    static final int MAIN_MENU = 1, OVERWRITE = 5, GENDER = 6, NAME = 7, FACE = 8, INSTRUCTIONS = 10;

    static void awaitState (Object menu, int state)
    {
        // Keys are handled on the emulator's threads, so the state is polled rather than read
        // once.
        Phone.await ("menu state " + state, () -> (Integer) Phone.get (menu, "state") == state);
    }

    static char nameChar (Object menu, int slot)
    {
        // A slot of the name being typed; an empty slot holds a space.
        return ((char []) Phone.get (menu, "nameChars")) [slot];
    }

    /** Sleep/Exit with the score server down: the game is saved and the MIDlet ends. */
    static void sleepAndExit (Object board)
    {
        Phone.open (board, Phone.SLEEP);
        Phone.accept (board, Phone.SUBMIT);
        Phone.press (Phone.SOFT_LEFT);
        // The wait ends once any other screen, or none, shows in place of the game.
        Phone.await ("MIDlet ended", () -> Phone.screen () != board);
    }

    @Test
    public void newGameTakesGenderNameAndFace ()
    {
        Phone.start ();
        Object menu = Phone.mainMenu ();
        Phone.choose (Phone.get (menu, "mainList"), 0);
        awaitState (menu, GENDER);
        // Soft left accepts the gender prompt with its default choice.
        Phone.press (Phone.SOFT_LEFT);
        awaitState (menu, NAME);

        // Keypad multi-tap: three presses of 2 cycle A, B, C in the first slot.
        Phone.press ('2', '2', '2');
        Phone.await ("C", () -> nameChar (menu, 0) == 'C');
        // A different key commits the C and starts D in the next slot.
        Phone.press ('3');
        Phone.await ("D in the next slot", () -> nameChar (menu, 1) == 'D');
        assertEquals ('C', nameChar (menu, 0));
        // Soft right deletes the last typed letter; with the name empty it goes back to the gender
        // prompt.
        Phone.press (Phone.SOFT_RIGHT);
        Phone.await ("D cleared", () -> nameChar (menu, 1) == ' ');
        Phone.press (Phone.SOFT_RIGHT);
        Phone.await ("C cleared", () -> nameChar (menu, 0) == ' ');
        Phone.press (Phone.SOFT_RIGHT);
        awaitState (menu, GENDER);

        Phone.choose (Phone.get (menu, "genderList"), 1);
        awaitState (menu, NAME);
        // Three 5s give L and a 2 gives A; soft left ends the name.
        Phone.press ('5', '5', '5', '2', Phone.SOFT_LEFT);
        awaitState (menu, FACE);
        assertEquals (0, Phone.get (menu, "faceGender"));
        // The array is the menu's own, so it shows each change as keys are handled.
        int [] face = (int []) Phone.get (menu, "faceValues");
        // Hair starts at 1 with three choices: two presses right wrap it to 0, one left wraps it
        // to 2.
        Phone.press (Phone.RIGHT, Phone.RIGHT);
        Phone.await ("hair wraps at 3", () -> face [0] == 0);
        Phone.press (Phone.LEFT);
        Phone.await ("hair wraps back", () -> face [0] == 2);
        // Down moves to the eyes, which start at 1 with five choices, so four presses right wrap
        // them to 0.
        Phone.press (Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        Phone.await ("eyes wrap at 5", () -> face [1] == 0);
        Phone.press (Phone.SOFT_LEFT);

        Object board = Phone.game ();
        assertEquals (500, Phone.get (board, "credits"));
        // The two typed letters padded with spaces to six.
        assertEquals ("LA    ", Phone.get (board, "playerName"));
        // A new game's sleep text is one of its welcome texts.
        assertTrue (Arrays.asList ((String []) Phone.get (board, "welcomeTexts"))
            .contains (Phone.get (board, "sleepText")));
        // The chosen face becomes statValues: hair 2, eyes 0 and the untouched third value 1.
        assertArrayEquals (new int [] {2, 0, 1}, (int []) Phone.get (board, "statValues"));
        assertEquals (0, Phone.get (board, "characterType"));
    }

    @Test
    public void newGameOverASaveAsksToOverwrite ()
    {
        Phone.start ();
        Object board = Phone.newGame (Phone.mainMenu (), '2');
        Phone.accept (board, Phone.MENU);
        // Saves the game so the next new game has something to overwrite.
        sleepAndExit (board);
        Phone.restart ();
        Object menu = Phone.mainMenu ();
        Phone.choose (Phone.get (menu, "mainList"), 0);
        awaitState (menu, OVERWRITE);
        // Item 1 declines and returns to the main menu; item 0 below accepts and starts character
        // creation.
        Phone.choose (Phone.get (menu, "overwriteList"), 1);
        awaitState (menu, MAIN_MENU);
        Phone.choose (Phone.get (menu, "mainList"), 0);
        awaitState (menu, OVERWRITE);
        Phone.choose (Phone.get (menu, "overwriteList"), 0);
        awaitState (menu, GENDER);
    }

    @Test
    public void continueGoesOnFromTheSave () throws Exception
    {
        Phone.start ();
        // Name keys 2 and 3 give A and D.
        Object board = Phone.newGame (Phone.mainMenu (), '2', '3');
        Phone.accept (board, Phone.MENU);
        // statValues is the game's own array, so changing it sets the face that gets saved.
        int [] face = (int []) Phone.get (board, "statValues");
        face [0] = 2;
        face [1] = 0;
        // Distinctive values, each read back after the restart.
        Object [][] fields = {{"fame", 1234}, {"credits", 5678}, {"gearBonus", 4444},
            {"playerId", "0123456789ABCDEF"}, {"gearOwned", new boolean [] {false, true, false, true, false, false}}};
        for (Object [] field : fields) Phone.set (board, (String) field [0], field [1]);
        Phone.set (board, "hunger", 1111);
        Phone.set (board, "tiredness", 2222);
        Phone.set (board, "cleanliness", 3333);
        Phone.set (board, "skill", 5555);
        Phone.set (board, "elapsedMillis", 6666666L);
        // Timestamps around the save and around continuing bound the real time the game was
        // closed.
        long savedFrom = System.currentTimeMillis ();
        sleepAndExit (board);
        long savedBy = System.currentTimeMillis ();

        Phone.restart ();
        Object menu = Phone.mainMenu ();
        // With a save the second main item reads Continue; the soft left below is expected to
        // continue from it.
        assertEquals ("Continue", ((String []) Phone.get (menu, "mainMenuItems")) [1]);
        long continuedFrom = System.currentTimeMillis ();
        Phone.press (Phone.SOFT_LEFT);
        Object game = Phone.game ();
        long continuedBy = System.currentTimeMillis ();

        for (Object [] field : fields)
        {
            Object value = Phone.get (game, (String) field [0]);
            if (value instanceof boolean []) assertArrayEquals ((boolean []) field [1], (boolean []) value);
            else assertEquals ((String) field [0], field [1], value);
        }
        // The letters A and D come back padded to six.
        assertEquals ("AD    ", Phone.get (game, "playerName"));
        assertArrayEquals (new int [] {2, 0, 1}, (int []) Phone.get (game, "statValues"));
        assertEquals (1, Phone.get (game, "characterType"));

        // The time away, five times over, goes through advanceTime, which counts it five times.
        long played = (Long) Phone.get (game, "elapsedMillis") - 6666666L;
        // played is 25 times the real gap: the away time is five times the gap and advanceTime
        // counts it five times; the gap lies between continuedFrom - savedBy and continuedBy -
        // savedFrom.
        assertTrue (played / 25 >= continuedFrom - savedBy && played / 25 <= continuedBy - savedFrom);
        // For a real gap of 2 seconds, away is 10 seconds and played 50 seconds.
        long away = played / 5, hour = 3600000, day = 24 * hour;
        // The needs move by away at the rates GameRulesTest checks for flags true, false: hunger
        // over 48 hours, skill over 336, tiredness up over 10, cleanliness over 2016.
        assertEquals (1111 - (int) (away * 65535 / (2 * day)), Phone.get (game, "hunger"));
        assertEquals (5555 - (int) (away * 65535 / (14 * day)), Phone.get (game, "skill"));
        assertEquals (2222 + (int) (away * 65535 / (10 * hour)), Phone.get (game, "tiredness"));
        assertEquals (3333 - (int) (away * 65535 / (2016 * hour)), Phone.get (game, "cleanliness"));
        // Needs left above the line give a sleep text from the fine texts.
        assertTrue (Arrays.asList ((String []) Phone.get (game, "fineTexts"))
            .contains (Phone.get (game, "sleepText")));
    }

    @Test
    public void continueMoodIsTheFirstNeedBelowTheLineThenTheCredits ()
    {
        Phone.start ();
        Object board = Phone.newGame (Phone.mainMenu (), '2');
        Phone.accept (board, Phone.MENU);
        Phone.set (board, "hunger", -20000);
        // Hunger and skill both low; a hungry text shows hunger is checked before skill.
        Phone.set (board, "skill", -20000);
        sleepAndExit (board);
        Phone.restart ();
        Phone.mainMenu ();
        Phone.press (Phone.SOFT_LEFT);
        board = Phone.game ();
        assertTrue (Arrays.asList ((String []) Phone.get (board, "hungryTexts"))
            .contains (Phone.get (board, "sleepText")));

        Phone.accept (board, Phone.MENU);
        Phone.set (board, "hunger", 0);
        Phone.set (board, "skill", 0);
        // Needs back at 0 with 499 credits give a happy text.
        Phone.set (board, "credits", 499);
        sleepAndExit (board);
        Phone.restart ();
        Phone.mainMenu ();
        Phone.press (Phone.SOFT_LEFT);
        board = Phone.game ();
        assertTrue (Arrays.asList ((String []) Phone.get (board, "happyTexts"))
            .contains (Phone.get (board, "sleepText")));
    }

    @Test
    public void instructionsPageBySixLines ()
    {
        Phone.start ();
        Object menu = Phone.mainMenu ();
        Phone.choose (Phone.get (menu, "mainList"), 2);
        awaitState (menu, INSTRUCTIONS);
        // Each press down moves six lines.
        Phone.press (Phone.DOWN);
        assertEquals (6, Phone.get (menu, "instructionScroll"));
        // The second press stops at 12, the last scroll position for this text.
        Phone.press (Phone.DOWN, Phone.DOWN);
        assertEquals (12, Phone.get (menu, "instructionScroll"));
        Phone.press (Phone.UP);
        assertEquals (6, Phone.get (menu, "instructionScroll"));
        // Soft right returns from the instructions to the main menu.
        Phone.press (Phone.SOFT_RIGHT);
        assertEquals (MAIN_MENU, Phone.get (menu, "state"));
    }

    @Test
    public void exitEndsTheMidlet ()
    {
        Phone.start ();
        Object menu = Phone.mainMenu ();
        Object midlet = Phone.get (menu, "popstar");
        // Item 3 is Exit.
        Phone.choose (Phone.get (menu, "mainList"), 3);
        // The wait ends once the MIDlet's instance field is cleared.
        Phone.await ("MIDlet ended", () -> Phone.get (midlet, "instance") == null);
        assertTrue ((Boolean) Phone.get (menu, "exitRequested"));
        assertNull (Phone.get (midlet, "instance"));
        // The game screen held by the MIDlet has stopped as well.
        assertFalse ((Boolean) Phone.get (Phone.get (midlet, "board"), "started"));
    }
}
