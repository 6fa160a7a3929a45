/*
 * Checks the game's numeric rules on a running game: how passing time moves the four needs and
 * clamps them, how a tour's quality and crowd set fame and income, how a gear breakdown returns
 * the piece to the shop, and how the shop list scrolls. Each test starts a game with
 * GameTest.play, writes fields straight into the game screen through Phone's reflection helpers,
 * then drives it with keys and reads the fields back. Random rolls are fixed by handing the game a
 * seeded Random, found with Phone.seedWhere and set just before the key that causes the roll.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the game's jobs rest on. */
public class GameRulesTest
{
    /**
     * Millisecond units for advanceTime's time argument.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Unboxes an int field; a field of another type fails with a ClassCastException rather than an
     * assertion message.
     */
    static int field (Object board, String name)
    {
        return (Integer) Phone.get (board, name);
    }

    static void needs (Object board, int hunger, int tiredness, int cleanliness, int skill)
    {
        Phone.set (board, "hunger", hunger);
        Phone.set (board, "tiredness", tiredness);
        Phone.set (board, "cleanliness", cleanliness);
        Phone.set (board, "skill", skill);
    }

    /**
     * Each assertion carries the need's name, so a failure says which of the four values is off.
     */
    static void assertNeeds (Object board, int hunger, int tiredness, int cleanliness, int skill)
    {
        assertEquals ("hunger", hunger, field (board, "hunger"));
        assertEquals ("tiredness", tiredness, field (board, "tiredness"));
        assertEquals ("cleanliness", cleanliness, field (board, "cleanliness"));
        assertEquals ("skill", skill, field (board, "skill"));
    }

    /** Accepts a tour's result with no random event rolled. */
    static void endTour (Object board)
    {
        Phone.accept (board, Phone.TOUR_RESULT);
        // Seeding comes after the result is shown, so the roll made on the next key has an
        // absolute value modulo 100 above 20.
        Phone.seed (board, Phone.seedWhere (roll -> Math.abs (roll) % 100 > 20));
        Phone.accept (board, Phone.MENU);
    }

    @Test
    public void timeSpendsNeedsAtTheirRatesAndStopsAtTheLimits ()
    {
        Object board = GameTest.play ();
        Phone.set (board, "elapsedMillis", 0L);

        needs (board, 0, 0, 0, 0);
        // With flags true, false, one hour moves hunger by -65535/48 = -1365, tiredness by +6553,
        // cleanliness by -32 and skill by -195; Java's division truncates toward zero.
        Phone.call (board, "advanceTime", HOUR, true, false);
        assertNeeds (board, -65535 / 48, 65535 / 10, -65535 / 2016, -65535 / 336);
        // One hour passed to advanceTime adds five hours to elapsedMillis.
        assertEquals (HOUR * 5, Phone.get (board, "elapsedMillis"));

        needs (board, -40000, 0, 0, 0);
        Phone.call (board, "advanceTime", HOUR, true, false);
        // With hunger at -40000, tiredness rises at half its rate, 65535/20 = 3276 an hour; the
        // other rates are unchanged.
        assertNeeds (board, -40000 - 65535 / 48, 65535 / 20, -65535 / 2016, -65535 / 336);

        needs (board, 0, 0, 0, 0);
        Phone.call (board, "advanceTime", HOUR, false, false);
        // False, false turns tiredness downward at 65535/36 = 1820 an hour and halves the
        // cleanliness loss to 16.
        assertNeeds (board, -65535 / 48, -65535 / 36, -65535 / 4032, -65535 / 336);

        needs (board, 0, 0, 0, 0);
        Phone.call (board, "advanceTime", HOUR, false, true);
        // False, true leaves skill alone and slows hunger to 65535/168 = 390 an hour.
        assertNeeds (board, -65535 / 168, -65535 / 288, -65535 / 1008, 0);

        needs (board, -60000, 60000, -60000, -60000);
        Phone.call (board, "advanceTime", 30 * DAY, true, false);
        // Thirty days push every need far past the range, so all four end clamped at -65535 or
        // 65535.
        assertNeeds (board, -65535, 65535, -65535, -65535);
        needs (board, 0, -60000, -60000, 0);
        Phone.call (board, "advanceTime", 30 * DAY, false, true);
        assertNeeds (board, -65535, -65535, -65535, 0);
    }

    @Test
    public void goodTourRaisesFameByQualityButNoMoreThanAQuarter ()
    {
        Object board = GameTest.play ();
        needs (board, 0, 0, 0, 0);
        Phone.set (board, "gearBonus", 0);
        Phone.set (board, "fame", 1000);
        Phone.open (board, Phone.TOUR);
        // From fame 1000 the tour adds 26, well under the quarter cap of 250.
        assertEquals (1026, field (board, "fame"));
        assertEquals (2, field (board, "tourMessageRow"));
        endTour (board);

        needs (board, 0, 0, 0, 65535);
        Phone.set (board, "gearBonus", 65535);
        Phone.set (board, "fame", 100);
        Phone.open (board, Phone.TOUR);
        // With skill and gear at the top, fame 100 gains only the cap, 100 / 4 = 25.
        assertEquals (125, field (board, "fame"));
        assertEquals (3, field (board, "tourMessageRow"));
    }

    @Test
    public void badTourBeforeALargeCrowdScalesIncomeAndFameByQualityAndCrowd ()
    {
        Object board = GameTest.play ();
        for (boolean aboveAQuarter : new boolean [] {true, false})
        {
            // Quality 0.4: the needs at their neutral point, skill at -0.6.
            needs (board, 0, 0, 0, -39322);
            Phone.set (board, "gearBonus", 0);
            Phone.set (board, "fame", 3000);
            Phone.seed (board, Phone.seedWhere (roll ->
            {
                // The predicate assumes the crowd is 9050 plus the roll's absolute value modulo
                // 120040 at fame 3000; under 14000 guests gives a factor above 0.25, over 20000
                // one below 0.2.
                int guests = 9050 + Math.abs (roll) % (3001 * 40);
                return aboveAQuarter ? guests < 14000 : guests > 20000 && guests < 40000;
            }));
            Phone.open (board, Phone.TOUR);

            int guests = field (board, "guestCount");
            // Fame 3000 pays 6 + 3000/130 = 29 credits a guest before scaling.
            int unscaled = guests * (6 + 3000 / 130);
            // Guards that the drawn crowd lands in the large-crowd case the scaling applies to.
            assertTrue (guests > 7232 && unscaled > 32768);
            // For 10000 guests the factor is 0.4 * 30000 / 40000 = 0.3.
            double factor = 0.4 * (40000 - guests) / 40000;
            assertEquals (unscaled * factor, field (board, "tourIncome"), unscaled * 0.001);
            // A bad tour halves fame, whatever the crowd.
            assertEquals (1500, field (board, "fame"));
            assertEquals (aboveAQuarter ? 1 : 0, field (board, "tourMessageRow"));
            // Returns to the game menu so the next pass can open a tour again.
            endTour (board);
        }
    }

    @Test
    public void brokenGearGoesBackToTheShopAndTakesItsBonus ()
    {
        Object board = GameTest.play ();
        // The array is the game's own, so these writes and the later reads see the game's state.
        boolean [] gear = (boolean []) Phone.get (board, "gearOwned");
        gear [0] = true;
        gear [1] = true;
        // The mic's and guitar's bonuses added, so what remains after the loss shows which piece
        // broke.
        Phone.set (board, "gearBonus", 3120 + 6241);
        Phone.open (board, Phone.TOUR);
        Phone.accept (board, Phone.TOUR_RESULT);
        // A roll whose absolute value modulo 100 is at most 8 brings the breakdown event.
        Phone.seed (board, Phone.seedWhere (roll -> Math.abs (roll) % 100 <= 8));
        Phone.accept (board, Phone.TOUR_EVENT);

        assertTrue (gear [0] != gear [1]);
        // The piece still owned tells which was lost: gear[0] still true means index 1 broke.
        int lost = gear [0] ? 1 : 0;
        assertEquals (lost == 0 ? 6241 : 3120, field (board, "gearBonus"));
        String name = ((String []) Phone.get (board, "gearNames")) [lost];
        // The event text joins its parts with | separators.
        assertTrue (((String) Phone.get (board, "tourEventText")).matches ("The\\|" + name + "\\|(broke|died)"));
        List<String> shop = Arrays.asList ((String []) Phone.get (board, "shopItemNames"));
        // The lost piece goes back on the list, eleven items while the other stays owned.
        assertEquals (11, shop.size ());
        assertTrue (shop.contains (new String [] {"Mic", "Guitar"} [lost]));
        assertFalse (shop.contains (new String [] {"Mic", "Guitar"} [1 - lost]));
        Phone.accept (board, Phone.MENU);
    }

    @Test
    public void shopListScrollsFiveItemsAtATime ()
    {
        Object board = GameTest.play ();
        Phone.open (board, Phone.SHOP);
        Object list = Phone.get (board, "shopMenu");
        Phone.await ("list shown", () -> (Integer) Phone.get (list, "visibleCount") == 5);
        // selected is the row inside the five-row window and firstVisible its top: the window
        // scrolls with the cursor on row 1 until its top reaches 7, then the cursor walks to row
        // 4, the twelfth item, and stays.
        int [] down = {1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 4}, downFirst = {0, 1, 2, 3, 4, 5, 6, 7, 7, 7, 7, 7};
        for (int press = 0; press < down.length; press ++)
        {
            Phone.press (Phone.DOWN);
            assertEquals (down [press], Phone.get (list, "selected"));
            assertEquals (downFirst [press], Phone.get (list, "firstVisible"));
        }
        // Seven presses up from item 11 reach item 4, shown as row 4 of the window scrolled back
        // to the top.
        Phone.press (Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals (4, Phone.get (list, "selected"));
        assertEquals (0, Phone.get (list, "firstVisible"));
        Phone.press (Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        // Further presses stop at the first item rather than wrap.
        assertEquals (0, Phone.get (list, "selected"));
        Phone.press (Phone.SOFT_LEFT);
        assertEquals ("a mini meal", Phone.get (board, "purchaseDetail"));
    }
}
