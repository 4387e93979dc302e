/*
 * Runs an IntercomStandIn device on its own BlueCove emulator stack inside the test JVM, and gives
 * the tests the steps that reach it through the program. The static block switches BlueCove to its
 * emulator and starts the in-process server before any instance exists. The constructor then
 * serves the device on a new emulated stack and waits until it has an address. knownTo writes that
 * address into the options file, enterPin answers the PIN dialog once the transfer thread waits,
 * and finish waits for that thread to end.
 */
package core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import javax.bluetooth.BluetoothStateException;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import intercom.IntercomStandIn;
import transfer.DatenTransfer;

/** The intercom stand-in on a device of its own in this JVM's BlueCove emulator. */
public final class Intercom implements AutoCloseable
{
    /**
     * Configuration the device starts from; tests compare its stored configuration with this file
     * to show that nothing was written.
     */
    static final Path FACTORY = Paths.get("stubs", "intercom", "factory-konfig.bin");

    static
    {
        // These properties must be in place before BlueCove first initialises, which the static
        // block ensures by running on first use of the class.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emulator.properties", "stubs/intercom/emulator.properties");
        EmulatorTestsHelper.startInProcessServer();
        try
        {
            // the program's transfer threads share one emulated device of their own
            EmulatorTestsHelper.useThreadLocalEmulator();
            // The stack id of the test thread becomes the default for threads that have none of
            // their own.
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        }
        catch (BluetoothStateException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public final IntercomStandIn device;

    public Intercom(int type) throws Exception
    {
        // The device starts from the factory configuration, the given device type and the version
        // string passed here.
        device = new IntercomStandIn(Files.readAllBytes(FACTORY), type, "1.0.0b");
        // serve runs on a new emulated stack, so the device gets an address of its own; an
        // IOException is only printed and ends that thread.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try
            {
                device.serve();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        });
        // The wait gives up after about ten seconds without failing; address() then stays null,
        // and knownTo fails in Long.parseLong.
        long end = System.currentTimeMillis() + 10000;
        while (device.address() == null && System.currentTimeMillis() < end)
            Thread.sleep(50);
    }

    /** The options file of a program that knows this device: it connects without asking. */
    public void knownTo(Path home, int typ, boolean updateFlag) throws Exception
    {
        ProgramRun.writeOptions(home, typ, updateFlag);
        Path file = home.resolve(DoorlineKonfig.DATA_DIRECTORYNAME).resolve(DoorlineKonfig.OPTIONS_FILENAME);
        byte[] options = Files.readAllBytes(file);
        // Bytes 1 to 8 of the options file hold the address as a big-endian long parsed from
        // hexadecimal, e.g. 001122334455 becomes 0x001122334455; the type, update flag and
        // language written just before are kept.
        java.nio.ByteBuffer.wrap(options).putLong(1, Long.parseLong(device.address(), 16));
        Files.write(file, options);
    }

    public static DatenTransfer transfer(DoorlineKonfig konfig) throws Exception
    {
        return (DatenTransfer) ProgramRun.field(konfig, "dataTrans");
    }

    /** Types the PIN into the dialog the transfer opens, and confirms it. */
    public static void enterPin(DoorlineKonfig konfig, String... pins) throws Exception
    {
        DatenTransfer dataTrans = transfer(konfig);
        // First waits up to 30 seconds, with events dispatched, for a visible shell that holds a
        // Text.
        ProgramRun.waitFor(konfig, () -> textShell(konfig) != null, 30000);
        // a person types slower than the transfer thread starts waiting for the PIN
        ProgramRun.waitFor(konfig, () -> dataTrans.sendThread.getState() == Thread.State.WAITING
                || !dataTrans.sendThread.isAlive(), 5000);
        Shell shell = textShell(konfig);
        int i = 0;
        Button ok = null;
        // Text children receive the pins in getChildren order, one each, so fewer pins than fields
        // throws ArrayIndexOutOfBoundsException; the last Button child is the one clicked.
        for (Control c : shell.getChildren())
        {
            if (c instanceof Text)
                ((Text) c).setText(pins[i++]);
            if (c instanceof Button)
                ok = (Button) c;
        }
        Gui.click(ok);
    }

    /** Waits until the transfer thread has ended. */
    public static void finish(DoorlineKonfig konfig) throws Exception
    {
        DatenTransfer dataTrans = transfer(konfig);
        // Waits up to a minute while the event loop keeps running, so dialogs and results that the
        // transfer thread posts are handled meanwhile.
        ProgramRun.waitFor(konfig, () -> !dataTrans.sendThread.isAlive(), 60000);
        ProgramRun.waitFor(konfig, () -> true, 0);
    }

    private static Shell textShell(DoorlineKonfig konfig)
    {
        for (Shell s : konfig.topLevelShell.getShells())
        {
            // A shell counts when it is visible, not disposed, and has a Text among its direct
            // children; the first such child shell of the main window is returned.
            if (s.isDisposed() || !s.isVisible())
                continue;
            for (Control c : s.getChildren())
            {
                if (c instanceof Text)
                    return s;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException
    {
        device.close();
    }
}
