package core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Startet den Konfigurator in einem Test so, wie main es tut, mit einem eigenen Home-Verzeichnis.
 */
public final class ProgramRun
{
    /**
     * Runs on the UI thread inside the event loop, so it may touch widgets directly.
     */
    public interface Scenario
    {
        void run(DoorlineKonfig konfig) throws Exception;
    }

    private ProgramRun()
    {
    }

    /** Options file with the given type, language Deutsch, and no update check unless asked. */
    public static void writeOptions(Path home, int typ, boolean updateFlag) throws Exception
    {
        // Bytes 1 to 8, the address, stay 0.
        Path dir = Files.createDirectories(home.resolve(DoorlineKonfig.DATA_DIRECTORYNAME));
        byte[] options = new byte[11];
        options[0] = (byte) typ;
        options[9] = (byte) (updateFlag ? 1 : 0);
        options[10] = 1;
        Files.write(dir.resolve(DoorlineKonfig.OPTIONS_FILENAME), options);
    }

    /** The private constructor, as main calls it: display, options file, bundle and parts. */
    public static DoorlineKonfig create(Path home) throws Exception
    {
        // Set before the constructor reads the options from home. The property is JVM-wide, so the
        // last test to set it wins.
        System.setProperty("user.home", home.toString());
        Constructor<DoorlineKonfig> constructor = DoorlineKonfig.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Runs main's steps on this thread; the scenario runs inside the event loop once the windows
     * are open, and the main window is closed after it, which ends the run as the user would.
     */
    public static void run(Path home, Scenario scenario) throws Throwable
    {
        DoorlineKonfig konfig = create(home);
        // An array, so the lambda can store the failure and this thread rethrow it after the loop
        // ends.
        Throwable[] failure = new Throwable[1];
        // asyncExec runs only in the event loop, once the windows are open
        konfig.display.timerExec(300, () -> konfig.display.asyncExec(() -> {
            try
            {
                scenario.run(konfig);
            }
            catch (Throwable t)
            {
                // Kept so it fails the test rather than stopping inside the event loop.
                failure[0] = t;
            }
            finally
            {
                // In finally, so a failed scenario still closes the main window and ends the loop
                // instead of hanging.
                if (!konfig.topLevelShell.isDisposed())
                    konfig.topLevelShell.dispose();
            }
        }));
        try
        {
            // The same order as main.
            call(konfig, "initWorkingVariables");
            call(konfig, "createTopLevelGUI");
        }
        finally
        {
            // Disposed even on error, so the next create on this thread can make a new Display.
            if (!konfig.display.isDisposed())
                konfig.display.dispose();
        }
        if (failure[0] != null)
            throw failure[0];
    }

    /**
     * Takes the first method declared on the class itself with the same name and argument count,
     * without checking types. The cause is unwrapped, so the test sees the program's own
     * exception.
     */
    public static Object call(Object target, String name, Object... args) throws Throwable
    {
        for (Method m : target.getClass().getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                try
                {
                    return m.invoke(target, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Only fields declared on the target's own class are found.
     */
    public static Object field(Object target, String name) throws Exception
    {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Keeps the event loop running until the condition holds; fails after the timeout. */
    public static void waitFor(DoorlineKonfig konfig, BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timeout after " + timeoutMs + " ms");
            if (!konfig.display.readAndDispatch())
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
