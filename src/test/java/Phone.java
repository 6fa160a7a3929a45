import static org.junit.Assert.assertNotEquals;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the Popstar MIDlet in MicroEmulator's headless host, with a memory record store and the
 * game's classes in the emulator's MIDlet class loader, as a phone would load them. Keys go in as
 * the phone sends them; the game's objects are read through their public fields.
 */
final class Phone
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** GameScreen's states and main menu items. */
    static final int MENU = -1, TOUR = 0, SHOP = 1, REHEARSE = 2, STATS = 3, SLEEP = 4, SUBMIT = 6,
        TOUR_RESULT = 10, TOUR_EVENT = 11, BOUGHT = 400, REHEARSED = 401, SHOP_NO_CREDITS = 20,
        REHEARSE_NO_CREDITS = 21;

    static final String [] HEADLESS = {"--resizableDevice", "128", "128", "--quiet",
        "--appclasspath", "target/classes", "Popstar"};

    /** A new phone with an empty record store; the score server is down until a test says. */
    static void start ()
    {
        start ("target/classes");
    }

    /** The same, with the game's classes and resources looked up along the given class path. */
    static void start (String appClasspath)
    {
        scoreServer (closedPort ());
        String [] args = HEADLESS.clone ();
        args [5] = appClasspath;
        Headless.main (args);
    }

    /** The MIDlet started again on the same phone, which keeps its record store. */
    static void restart ()
    {
        RecordStoreManager store = ((Common) MIDletBridge.getMicroEmulator ()).getRecordStoreManager ();
        Headless.main (HEADLESS.clone ());
        ((Common) MIDletBridge.getMicroEmulator ()).setRecordStoreManager (store);
    }

    /** Points the game's server addresses at this machine's port, as the start script does. */
    static void scoreServer (int port)
    {
        System.setProperty ("http.proxyHost", "127.0.0.1");
        System.setProperty ("http.proxyPort", "" + port);
    }

    static int closedPort ()
    {
        try (ServerSocket socket = new ServerSocket (0))
        {
            return socket.getLocalPort ();
        }
        catch (IOException ex)
        {
            throw new AssertionError (ex);
        }
    }

    /** Waits for the main menu, skipping the intro's slide with a key. */
    static Object mainMenu ()
    {
        Object splash = awaitScreen ("SplashCanvas");
        await ("intro", () -> screen () != splash || (Integer) get (splash, "stage") == 2);
        if (screen () == splash) press (SOFT_LEFT);
        return awaitScreen ("MainMenu");
    }

    /**
     * From the main menu: New game, Boy, the name typed with the given keys, the face as it is.
     * Returns the game screen once it shows its welcome text.
     */
    static Object newGame (Object menu, int... nameKeys)
    {
        choose (get (menu, "mainList"), 0);
        await ("gender prompt", () -> (Integer) get (menu, "state") == 6);
        press (SOFT_LEFT);
        await ("name entry", () -> (Integer) get (menu, "state") == 7);
        press (nameKeys);
        press (SOFT_LEFT);
        await ("face", () -> (Integer) get (menu, "state") == 8);
        press (SOFT_LEFT);
        return game ();
    }

    /** Waits for the game screen to start, and returns it. */
    static Object game ()
    {
        Object board = awaitScreen ("GameScreen");
        await ("game started", () -> (Boolean) get (board, "started"));
        return board;
    }

    /** From the game's menu, opens one of its items and waits out the input delay after it. */
    static void open (Object board, int item)
    {
        await ("game menu", () -> (Integer) get (board, "state") == MENU);
        choose (get (board, "mainMenu"), item);
        await ("state " + item, () -> (Integer) get (board, "state") == item);
        ready (board);
    }

    /** Waits until the game screen takes keys again. */
    static void ready (Object board)
    {
        await ("input delay", () -> System.currentTimeMillis () - (Long) get (board, "lastKeyTime")
            >= (Integer) get (board, "inputDelay"));
    }

    /** Accepts the shown message and waits for the next state. */
    static void accept (Object board, int next)
    {
        press (SOFT_LEFT);
        await ("state " + next, () -> (Integer) get (board, "state") == next);
    }

    /** Moves a MenuList to an item with up and down, then selects it. */
    static void choose (Object list, int item)
    {
        await ("list shown", () -> (Integer) get (list, "visibleCount") > 0);
        while (true)
        {
            int at = (Integer) get (list, "selected") + (Integer) get (list, "firstVisible");
            if (at == item) break;
            press (at < item ? DOWN : UP);
            assertNotEquals ("list moved", at, (Integer) get (list, "selected") + (Integer) get (list, "firstVisible"));
        }
        press (SOFT_LEFT);
    }

    /**
     * Hands the game a Random with a seed. The game's own loop draws from it every 50 ms while
     * idle; those draws don't advance it, so the seed alone decides the rolls that keys cause.
     */
    static void seed (Object board, long seed)
    {
        final Thread loop = (Thread) get (MIDletBridge.getCurrentMIDlet (), "thread");
        set (board, "rng", new Random (seed)
        {
            protected int next (int bits)
            {
                return Thread.currentThread () == loop ? 0 : super.next (bits);
            }
        });
    }

    /** The first seed whose first draw passes the test. */
    static long seedWhere (IntPredicate firstDraw)
    {
        for (long seed = 0; ; seed ++)
            if (firstDraw.test (new Random (seed).nextInt ())) return seed;
    }

    /** The shown screen. */
    static Object screen ()
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess ().getDisplayAccess ();
        return display == null ? null : display.getCurrent ();
    }

    /** Sends the keys and waits until the phone has handled them. */
    static void press (int... codes)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess ().getDisplayAccess ();
        for (int code : codes)
        {
            display.keyPressed (code);
            display.keyReleased (code);
        }
        final boolean [] handled = {false};
        display.getDisplay ().callSerially (() -> handled [0] = true);
        await ("keys handled", () -> handled [0]);
    }

    /** The saved game's record, as the game's SaveStore wrote it. */
    static byte [] savedRecord () throws Exception
    {
        RecordStore store = RecordStore.openRecordStore ("PopstarRecord", false);
        byte [] record = store.getRecord (1);
        store.closeRecordStore ();
        return record;
    }

    /**
     * One of the eleven ints of the saved record, in their order: 0 to 2 the face values, then
     * fame, credits, hunger, tiredness, cleanliness, gear bonus, skill and gender.
     */
    static int savedInt (int index) throws Exception
    {
        byte [] record = savedRecord ();
        int at = 0;
        for (int strings = 0; strings < 2; at ++)
            if (record [at] == 0) strings ++;
        at += 16 + 4 * index;
        return (record [at] & 0xFF) | (record [at + 1] & 0xFF) << 8
            | (record [at + 2] & 0xFF) << 16 | record [at + 3] << 24;
    }

    static Object get (Object target, String name)
    {
        try
        {
            return field (target, name).get (target);
        }
        catch (Exception ex)
        {
            throw new AssertionError (ex);
        }
    }

    static void set (Object target, String name, Object value)
    {
        try
        {
            field (target, name).set (target, value);
        }
        catch (Exception ex)
        {
            throw new AssertionError (ex);
        }
    }

    static Object call (Object target, String name, Object... args)
    {
        try
        {
            for (Method method : target.getClass ().getMethods ())
                if (method.getName ().equals (name) && method.getParameterCount () == args.length)
                    return method.invoke (target, args);
            throw new NoSuchMethodException (name);
        }
        catch (Exception ex)
        {
            throw new AssertionError (ex);
        }
    }

    private static Field field (Object target, String name) throws NoSuchFieldException
    {
        for (Class<?> type = target.getClass (); ; type = type.getSuperclass ())
        {
            try
            {
                Field field = type.getDeclaredField (name);
                field.setAccessible (true);
                return field;
            }
            catch (NoSuchFieldException ex)
            {
                if (type.getSuperclass () == null) throw ex;
            }
        }
    }

    /** Polls until the condition holds, for at most 15 seconds. */
    static void await (String what, Callable<Boolean> condition)
    {
        long end = System.currentTimeMillis () + 15000;
        try
        {
            while (!Boolean.TRUE.equals (condition.call ()))
            {
                if (System.currentTimeMillis () > end) throw new AssertionError ("timed out: " + what);
                Thread.sleep (20);
            }
        }
        catch (AssertionError ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new AssertionError (ex);
        }
    }

    /** Waits for a screen of the named class to show, and returns it. */
    static Object awaitScreen (String className)
    {
        await (className + " shown", () -> screen () != null
            && screen ().getClass ().getName ().equals (className));
        return screen ();
    }
}
