/*
 * Runs the transfer menus of the configurator against an IntercomStandIn device on the BlueCove
 * emulator. The device's address is written into the options file before each start, so the
 * program connects without asking. A job selects a menu item, answers the PIN dialog with
 * Intercom.enterPin and waits with Intercom.finish until the transfer thread has ended, all inside
 * the event loop. Results are read from the program's fields and from the device's stored
 * configuration, PIN, buttons, date and firmware.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transfers to and from the intercom, started from the menus as a user starts them, against
 * the intercom stand-in.
 */
public class TransferJobsTest
{
    /**
     * Menu indices in the menu bar; index 1 is the menu that holds the transfer jobs.
     */
    private static final int FILE = 0, EXECUTE = 1, INFO = 5;
    /**
     * Device and options file use the same type, given as its ordinal, which is the value the
     * options file's type byte holds.
     */
    private static final int EXCLUSIVE = DoorlineKonfig.GeraeteTypen.TYP_DL_EXKLUSIV.ordinal();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path home;
    private Dialogs dialogs;
    private Intercom intercom;

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home").toPath();
        dialogs = new Dialogs(home.toString());
        // The device must be serving before knownTo, which needs its address.
        intercom = new Intercom(EXCLUSIVE);
        intercom.knownTo(home, EXCLUSIVE, false);
    }

    @After
    public void tearDown() throws Exception
    {
        intercom.close();
        dialogs.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(DoorlineKonfig konfig, String field) throws Exception
    {
        return (T) ProgramRun.field(konfig, field);
    }

    /** A name on bell 2, a calling number on bell 2 and three bells. */
    private static void edit(DoorlineKonfig konfig) throws Exception
    {
        // Name index 1 and number index 2 are edited; the download and open checks read the same
        // indices.
        ArrayList<Text> names = get(konfig, "namesList");
        ArrayList<Text> numbers = get(konfig, "numberList");
        names.get(1).setText("Meier");
        numbers.get(2).setText("0301234");
        Gui.spin(get(konfig, "klingelAnzahlSpin"), 3);
    }

    /**
     * With no PIN given, no PIN dialog is answered and only the end of the transfer thread is
     * awaited.
     */
    private static void upload(DoorlineKonfig konfig, String... pin) throws Exception
    {
        Gui.choose(konfig, EXECUTE, "Zum Gerät senden");
        if (pin.length > 0)
            Intercom.enterPin(konfig, pin);
        Intercom.finish(konfig);
    }

    /**
     * Looks for part as a contiguous run in data; the bound stops part running past the end, e.g.
     * part of length 3 in data of length 5 is tried at offsets 0, 1 and 2, and an empty part
     * matches at once.
     */
    private static boolean contains(byte[] data, byte[] part)
    {
        outer:
        for (int i = 0; i + part.length <= data.length; i++)
        {
            for (int j = 0; j < part.length; j++)
            {
                if (data[i + j] != part[j])
                    continue outer;
            }
            return true;
        }
        return false;
    }

    @Test
    public void uploadReachesTheIntercom() throws Throwable
    {
        ProgramRun.run(home, konfig -> {
            edit(konfig);
            upload(konfig, "0000");
        });
        // Checked after run returns, when the window is closed and the collected texts are final.
        assertTrue(dialogs.shown(Messages.getString("DatTransTxt.7")));
        byte[] config = intercom.device.config();
        // Names are stored as ISO-8859-1 bytes followed by a zero byte.
        assertTrue(contains(config, "Meier\0".getBytes(StandardCharsets.ISO_8859_1)));
        // the number in DTMF codes, '0' is 10
        assertTrue(contains(config, new byte[] { 10, 3, 10, 1, 2, 3, 4, 0x0F }));
        // Buttons count from 0: three bells leave a button at index 2 and none at index 3.
        assertNotNull(intercom.device.button(2));
        assertNull(intercom.device.button(3));
        // The upload also gives the device a date of seven bytes.
        assertEquals(7, intercom.device.date().length);
    }

    @Test
    public void downloadShowsWhatWasUploaded() throws Throwable
    {
        ProgramRun.run(home, konfig -> {
            edit(konfig);
            upload(konfig, "0000");
            // Dialogs answers YES by default, so New clears the fields even though they differ
            // from a saved file.
            Gui.choose(konfig, FILE, "Neu");
            ArrayList<Text> names = get(konfig, "namesList");
            assertEquals("", names.get(1).getText());

            // No PIN is entered for the download; the test only waits for the thread to end.
            Gui.choose(konfig, EXECUTE, "Vom Gerät laden");
            Intercom.finish(konfig);
            ArrayList<Text> numbers = get(konfig, "numberList");
            assertEquals("Meier", names.get(1).getText());
            assertEquals("0301234", numbers.get(2).getText());
            assertEquals(3, ((Spinner) get(konfig, "klingelAnzahlSpin")).getSelection());
        });
    }

    @Test
    public void factoryResetBringsBackTheDefaultsAndItsPin() throws Throwable
    {
        ProgramRun.run(home, konfig -> {
            edit(konfig);
            upload(konfig, "0000");
            // The change dialog holds two Text fields, filled in order with the old and the new
            // PIN.
            Gui.choose(konfig, EXECUTE, "PIN ändern");
            Intercom.enterPin(konfig, "0000", "4711");
            Intercom.finish(konfig);
            assertEquals("4711", intercom.device.pin());

            // Cleared so the next check sees only the messages of the reset.
            dialogs.messages.clear();
            Gui.choose(konfig, EXECUTE, "Werkseinstellung");
            Intercom.finish(konfig);
            // At most the first message may appear during the reset, and at least one must, since
            // subList(1, 0) on an empty list throws.
            assertEquals(new ArrayList<String>(), dialogs.messages.subList(1, dialogs.messages.size()));
            // After the reset the program asks for 0000 again, which matches the device PIN
            // checked after the run.
            assertEquals("0000", ProgramRun.field(Intercom.transfer(konfig), "requestedPIN"));
            ArrayList<Text> names = get(konfig, "namesList");
            assertEquals("", names.get(1).getText());
            assertEquals(2, ((Spinner) get(konfig, "klingelAnzahlSpin")).getSelection());
        });
        // The whole stored configuration equals the factory file again, and no button remains at
        // index 0.
        assertArrayEquals(Files.readAllBytes(Intercom.FACTORY), intercom.device.config());
        assertEquals("0000", intercom.device.pin());
        assertNull(intercom.device.button(0));
    }

    @Test
    public void pinChangeNeedsTheOldPinAndTheNextUploadTakesTheNewOne() throws Throwable
    {
        ProgramRun.run(home, konfig -> {
            Gui.choose(konfig, EXECUTE, "PIN ändern");
            // 1111 is not the device PIN, so the change is refused with a message and the device
            // keeps 0000.
            Intercom.enterPin(konfig, "1111", "4711");
            Intercom.finish(konfig);
            assertTrue(dialogs.shown(Messages.getString("DatTransTxt.12")));
            assertEquals("0000", intercom.device.pin());

            Gui.choose(konfig, EXECUTE, "PIN ändern");
            Intercom.enterPin(konfig, "0000", "4711");
            Intercom.finish(konfig);
            assertEquals("4711", intercom.device.pin());

            // no PIN is asked for: the new one is taken
            edit(konfig);
            upload(konfig);
        });
        assertTrue(contains(intercom.device.config(), "Meier\0".getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void wrongPinOnUploadChangesNothing() throws Throwable
    {
        ProgramRun.run(home, konfig -> {
            edit(konfig);
            // 1234 is not the device PIN, so the upload stops: no success message, the factory
            // configuration stays, and no button is stored.
            upload(konfig, "1234");
        });
        assertTrue(dialogs.shown(Messages.getString("DatTransTxt.11")));
        assertFalse(dialogs.shown(Messages.getString("DatTransTxt.7")));
        assertArrayEquals(Files.readAllBytes(Intercom.FACTORY), intercom.device.config());
        assertNull(intercom.device.button(0));
    }

    @Test
    public void firmwareUpdateChecksTheHeaderAndSendsTheWholeFile() throws Throwable
    {
        File wrong = tmp.newFile("pro.bin");
        // Its header names another device type, so the update is refused before any transfer
        // thread starts.
        Files.write(wrong.toPath(), "DoorLine Pro DP-101\n3.0.0a\n".getBytes(StandardCharsets.US_ASCII));
        File right = tmp.newFile("exclusive.bin");
        byte[] firmware = new byte[10000];
        // The second header line is the version the device reports afterwards; the rest holds i as
        // a byte, cycling through all 256 values, so a shifted or cut transfer fails
        // assertArrayEquals.
        byte[] header = "DoorLine Pro Exclusive\n2.1.0b\n".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, firmware, 0, header.length);
        for (int i = header.length; i < firmware.length; i++)
            firmware[i] = (byte) i;
        Files.write(right.toPath(), firmware);

        ProgramRun.run(home, konfig -> {
            dialogs.files.add(wrong.getPath());
            Gui.choose(konfig, EXECUTE, "Firmware-Update");
            assertTrue(dialogs.shown(Messages.getString("GUIExtTxt.47")));
            // A dead transfer thread and no stored firmware show that nothing was sent for the
            // wrong file.
            assertFalse(Intercom.transfer(konfig).sendThread.isAlive());
            assertNull(intercom.device.firmware());

            dialogs.files.add(right.getPath());
            Gui.choose(konfig, EXECUTE, "Firmware-Update");
            Intercom.enterPin(konfig, "0000");
            Intercom.finish(konfig);
            // The version query after the update shows a message that ends in the new version,
            // checked after the run.
            Gui.choose(konfig, INFO, "Firmware-Version");
        });
        assertArrayEquals(firmware, intercom.device.firmware());
        assertEquals("2.1.0b", intercom.device.firmwareVersion());
        assertTrue(dialogs.shown(Messages.getString("DlKonfTxt.188") + "2.1.0b"));
    }
}
