import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the Popstar MIDlet in MicroEmulator's headless host, with a memory record store and the
 * game's classes in the emulator's MIDlet class loader, as a phone would load them. Keys go in as
 * the phone sends them; the game's objects are read through their public fields.
 */
final class Phone
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void start ()
    {
        Headless.main (new String [] {"--resizableDevice", "128", "128",
            "--quiet", "--appclasspath", "target/classes", "Popstar"});
    }

    /** The shown screen. */
    static Object screen ()
    {
        return MIDletBridge.getMIDletAccess ().getDisplayAccess ().getCurrent ();
    }

    /** The running MIDlet, read from Popstar.instance in the MIDlet's own class loader. */
    static Object midlet ()
    {
        return MIDletBridge.getCurrentMIDlet ();
    }

    static void press (int... codes)
    {
        for (int code : codes)
        {
            MIDletBridge.getMIDletAccess ().getDisplayAccess ().keyPressed (code);
            MIDletBridge.getMIDletAccess ().getDisplayAccess ().keyReleased (code);
        }
    }

    static Object get (Object target, String name)
    {
        try
        {
            Field field = field (target, name);
            return field.get (target instanceof Class ? null : target);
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

    private static Field field (Object target, String name) throws NoSuchFieldException
    {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass ();
        while (true)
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
                type = type.getSuperclass ();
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
    static Object awaitScreen (final String className)
    {
        await (className + " shown", () -> screen () != null
            && screen ().getClass ().getName ().equals (className));
        return screen ();
    }
}
