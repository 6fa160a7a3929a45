/*
 * Checks each job of the game menu end to end on a running game: a tour's pay, time cost and save,
 * buying meals, gear and outfits, rehearsing, and paging the stats. Each test starts a new game
 * with play, sets fields on the game screen through Phone's reflection helpers, opens a menu item
 * with Phone.open, then compares the screen's fields and the ints of the saved record with
 * expected values. GameRulesTest reuses play.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The game's jobs: tour, shop, rehearse and stats. */
public class GameTest
{
    /**
     * A week in milliseconds, a long because the need checks multiply it by 65535.
     */
    static final long WEEK = 7 * 24 * 3600000L;

    /** A new game, past its welcome text. */
    static Object play ()
    {
        Phone.start ();
        // The name is the single keypad key '2'; gender and face stay at their defaults.
        Object board = Phone.newGame (Phone.mainMenu (), '2');
        // Pressing through the welcome text leaves the game on its menu.
        Phone.accept (board, Phone.MENU);
        return board;
    }

    static int field (Object board, String name)
    {
        return (Integer) Phone.get (board, name);
    }

    @Test
    public void tourPaysTheGuestsSpendsAWeekAndSaves () throws Exception
    {
        Object board = play ();
        // Needs start at 30000 so a week's losses stay inside the range and aren't clamped.
        Phone.set (board, "hunger", 30000);
        Phone.set (board, "tiredness", 30000);
        Phone.set (board, "cleanliness", 30000);
        Phone.open (board, Phone.TOUR);

        int guests = field (board, "guestCount");
        // A new game's tour draws 50 to 89 guests.
        assertTrue (guests >= 50 && guests < 90);
        // Each guest pays 6 credits here, added to the starting 500 below.
        assertEquals (guests * 6, field (board, "tourIncome"));
        assertEquals (500 + guests * 6, field (board, "credits"));
        assertEquals (1, field (board, "fame"));
        // A week is 168 hours, so hunger drops by exactly 65535 at its 168-hour rate.
        assertEquals (30000 - 65535, field (board, "hunger"));
        // The product is formed in long before the cast, since WEEK * 65535 overflows an int;
        // tiredness drops 38228 and cleanliness 10922.
        assertEquals (30000 - (int) (WEEK * 65535 / (288 * 3600000L)), field (board, "tiredness"));
        assertEquals (30000 - (int) (WEEK * 65535 / (1008 * 3600000L)), field (board, "cleanliness"));
        // elapsedMillis counts the week five times.
        assertEquals (WEEK * 5, Phone.get (board, "elapsedMillis"));
        // The tour saves at once: credits are record int 4, fame int 3.
        assertEquals (500 + guests * 6, Phone.savedInt (4));
        assertEquals (1, Phone.savedInt (3));

        Phone.accept (board, Phone.TOUR_RESULT);
        assertEquals (2, field (board, "tourMessageRow"));
        // Seeded so the roll on leaving the result brings no event.
        Phone.seed (board, Phone.seedWhere (roll -> Math.abs (roll) % 100 > 20));
        Phone.accept (board, Phone.MENU);
    }

    @Test
    public void shopSellsAMealForItsPriceUpToAFullStomach () throws Exception
    {
        Object board = play ();
        int hunger = field (board, "hunger");
        Phone.open (board, Phone.SHOP);
        // Item 0, the mini meal, costs 50 and adds 20000 hunger.
        Phone.choose (Phone.get (board, "shopMenu"), 0);
        assertEquals (Phone.BOUGHT, field (board, "state"));
        assertEquals ("a mini meal", Phone.get (board, "purchaseDetail"));
        assertEquals (450, field (board, "credits"));
        assertEquals (hunger + 20000, field (board, "hunger"));
        // Record ints 4 and 5 hold credits and hunger.
        assertEquals (450, Phone.savedInt (4));
        assertEquals (hunger + 20000, Phone.savedInt (5));
        Phone.accept (board, Phone.MENU);

        // A meal on a full stomach leaves it full.
        Phone.set (board, "hunger", 60000);
        Phone.open (board, Phone.SHOP);
        Phone.choose (Phone.get (board, "shopMenu"), 0);
        // Hunger stops at 65535 instead of 80000.
        assertEquals (65535, field (board, "hunger"));
        Phone.accept (board, Phone.MENU);
    }

    @Test
    public void shopGearLeavesTheListOutfitsStopAtTheTopAndPricesAboveTheCreditsChargeNothing () throws Exception
    {
        Object board = play ();
        Phone.set (board, "credits", 1000);
        Phone.open (board, Phone.SHOP);
        // Item 3, the mic, costs 290 and adds 3120 to gearBonus.
        Phone.choose (Phone.get (board, "shopMenu"), 3);
        assertEquals ("a mic", Phone.get (board, "purchaseDetail"));
        assertTrue (((boolean []) Phone.get (board, "gearOwned")) [0]);
        assertEquals (3120, field (board, "gearBonus"));
        assertEquals (710, field (board, "credits"));
        String [] items = (String []) Phone.get (board, "shopItemNames");
        // The mic is gone from the list, so the items after it shift up one index.
        assertEquals (Arrays.asList ("Mini meal", "Large meal", "Mega meal", "Guitar", "Bass", "Drums",
            "Keyboard", "Turntable", "Makeup", "Stylekit", "Suit"), Arrays.asList (items));
        // Record int 8 holds the gear bonus.
        assertEquals (3120, Phone.savedInt (8));

        Phone.accept (board, Phone.MENU);
        Phone.set (board, "cleanliness", 60000);
        Phone.open (board, Phone.SHOP);
        // After the shift index 8 is Makeup: it costs 300 and raises cleanliness, here to the
        // 65535 cap.
        Phone.choose (Phone.get (board, "shopMenu"), 8);
        assertEquals ("a makeup box", Phone.get (board, "purchaseDetail"));
        assertEquals (65535, field (board, "cleanliness"));
        assertEquals (410, field (board, "credits"));

        Phone.accept (board, Phone.MENU);
        Phone.open (board, Phone.SHOP);
        // Index 10, the suit, costs more than the 410 left, so the shop shows its no-credits state
        // and charges nothing.
        Phone.choose (Phone.get (board, "shopMenu"), 10);
        assertEquals (Phone.SHOP_NO_CREDITS, field (board, "state"));
        assertEquals (410, field (board, "credits"));
        // Accepting that message returns to the shop list, not the game menu.
        Phone.accept (board, Phone.SHOP);
    }

    @Test
    public void rehearsingRaisesSkillAndCleanlinessForItsCost () throws Exception
    {
        Object board = play ();
        // Cleanliness near the top shows the rehearsal's gain is clamped.
        Phone.set (board, "cleanliness", 64800);
        Phone.open (board, Phone.REHEARSE);
        // Item 0, dancing, costs 360 of the 500 credits and leaves skill at 4369.
        Phone.choose (Phone.get (board, "rehearseMenu"), 0);
        assertEquals (Phone.REHEARSED, field (board, "state"));
        assertEquals ("dancing", Phone.get (board, "purchaseDetail"));
        assertEquals (4369, field (board, "skill"));
        assertEquals (65535, field (board, "cleanliness"));
        assertEquals (140, field (board, "credits"));
        assertEquals (4369, Phone.savedInt (9));

        Phone.accept (board, Phone.MENU);
        Phone.open (board, Phone.REHEARSE);
        // Item 1 costs more than the 140 left, so skill and credits stay as they were.
        Phone.choose (Phone.get (board, "rehearseMenu"), 1);
        assertEquals (Phone.REHEARSE_NO_CREDITS, field (board, "state"));
        assertEquals (140, field (board, "credits"));
        assertEquals (4369, field (board, "skill"));
        Phone.accept (board, Phone.REHEARSE);
    }

    @Test
    public void statsPagesFollowTheConditionLinesAndTheGear ()
    {
        Object board = play ();
        Phone.open (board, Phone.STATS);
        assertEquals (3, field (board, "statsPageCount"));
        assertEquals (Arrays.asList ("Well rested", "Satisfied", "Confident", "Clean"),
            Arrays.asList ((String []) Phone.get (board, "reportLines")).subList (0, 4));
        // Three presses down from page 0 stop at the last of three pages.
        Phone.press (Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals (2, field (board, "statsPage"));
        Phone.press (Phone.UP);
        assertEquals (1, field (board, "statsPage"));
        // Soft right leaves the stats for the game menu.
        Phone.press (Phone.SOFT_RIGHT);
        assertEquals (Phone.MENU, field (board, "state"));

        Phone.set (board, "hunger", -40000);
        boolean [] gear = (boolean []) Phone.get (board, "gearOwned");
        gear [0] = true;
        gear [5] = true;
        Phone.open (board, Phone.STATS);
        // Hunger at -40000 turns its line into Very hungry; owned gear adds a blank line, a Gear:
        // heading and one line per piece in gear order.
        assertEquals (Arrays.asList ("Well rested", "Very hungry", "Confident", "Clean", " ", "Gear:",
            "Mic", "Turntable"), Arrays.asList ((String []) Phone.get (board, "reportLines")).subList (0, 8));
        // The four extra lines need a fourth page.
        assertEquals (4, field (board, "statsPageCount"));
        // Opening the stats again starts at the first page.
        assertEquals (0, field (board, "statsPage"));
    }
}
