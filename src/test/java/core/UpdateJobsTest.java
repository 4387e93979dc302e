/*
 * Tests the program's update check against a local HTTPS server on loopback port 443, with the
 * check switched on in the options. At start, a newer version.txt entry opens a dialog, and its
 * yes button downloads the setup file to the path the save dialog returns. An equal entry, a
 * response without a length, and a server that is down are also covered. After an upload to an
 * intercom, a newer firmware for that device kind is offered the same way. Only one server can
 * hold port 443, so each test stops one server before starting the next.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import updateserver.UpdateServer;

/** The update check against the update server stand-in, with the update check switched on. */
public class UpdateJobsTest
{
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    private static final Path SERVED = Paths.get("stubs", "updateserver", "www", "fwupdate", "DLPro");
    private static final int EXCLUSIVE = DoorlineKonfig.GeraeteTypen.TYP_DL_EXKLUSIV.ordinal();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path home;
    private Dialogs dialogs;
    /**
     * Kept in fields so tearDown can stop whichever server is still running when an assertion
     * fails partway through a test.
     */
    private UpdateServer server;
    private HttpsServer serverWithoutLength;

    @Before
    public void setUp() throws Exception
    {
        // Each test gets a fresh home, so options written by one test cannot reach another.
        home = tmp.newFolder("home").toPath();
        dialogs = new Dialogs(home.toString());
    }

    @After
    public void tearDown()
    {
        // The tests null a field after stopping its server themselves, so no server is stopped
        // twice here.
        if (server != null)
            server.stop();
        if (serverWithoutLength != null)
            serverWithoutLength.stop(0);
        dialogs.close();
    }

    /** Serves a folder whose version.txt has the given lines, beside the shipped files. */
    private void serve(String versionTxt) throws Exception
    {
        // A new folder on each call, so a second serve in the same test does not hit existing
        // files when copying.
        Path folder = tmp.newFolder().toPath();
        Path dir = Files.createDirectories(folder.resolve("fwupdate").resolve("DLPro"));
        for (String name : new String[] { "dp100setup.zip", "Firmware_Excl_V1.0.1b.bin" })
            Files.copy(SERVED.resolve(name), dir.resolve(name));
        Files.write(dir.resolve("version.txt"), versionTxt.getBytes("US-ASCII"));
        server = new UpdateServer(folder, 443, Paths.get("stubs", "updateserver", "server.p12"));
    }

    /** Serves the same files as serve, but sends them without a length, in chunks. */
    private void serveWithoutLength(String versionTxt) throws Exception
    {
        // A backlog of 0 lets the JDK use its default.
        serverWithoutLength = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        serverWithoutLength.setHttpsConfigurator(
                new HttpsConfigurator(UpdateServer.tls(Paths.get("stubs", "updateserver", "server.p12"))));
        serverWithoutLength.createContext("/", exchange -> {
            // Only the last path segment is used, so any folder in the URL maps to SERVED, and
            // version.txt gives the text passed in.
            String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
            byte[] body = name.equals("version.txt") ? versionTxt.getBytes("US-ASCII") : Files.readAllBytes(SERVED.resolve(name));
            // A length of 0 makes the exchange send the body chunked, with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        serverWithoutLength.start();
    }

    /** The update dialog, if one is open: the shell with a label of that text. */
    private static Shell updateDialog(DoorlineKonfig konfig, String key)
    {
        for (Shell shell : konfig.topLevelShell.getShells())
        {
            for (Control c : shell.getChildren())
            {
                // Label text is compared with Messages.getString(key), so the match follows the
                // current language's text, not the key.
                if (!shell.isDisposed() && c instanceof Label && Messages.getString(key).equals(((Label) c).getText()))
                    return shell;
            }
        }
        return null;
    }

    /** Yes in the dialog: the served file is written where the save dialog points. */
    private void yes(DoorlineKonfig konfig, Shell dialog, File target, String served, String doneKey) throws Exception
    {
        // The path is queued before the click, so the save dialog opened by yes answers with it.
        dialogs.files.add(target.getPath());
        for (Control c : dialog.getChildren())
        {
            // Every button whose text matches GUIExtTxt.2 is clicked.
            if (c instanceof Button && ((Button) c).getText().equals(Messages.getString("GUIExtTxt.2")))
                Gui.click(c);
        }
        byte[] expected = Files.readAllBytes(SERVED.resolve(served));
        // Waiting for the dialog labelled doneKey ensures the download has finished before its
        // bytes are compared.
        ProgramRun.waitFor(konfig, () -> updateDialog(konfig, doneKey) != null, 10000);
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
        assertEquals(served, dialogs.fileNames.get(dialogs.fileNames.size() - 1));
    }

    private void pump(DoorlineKonfig konfig, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        // The limit is ms + 1000, so waitFor does not give up before the clock passes end; for
        // example, with ms = 1000 the condition turns true after about 1 s, within a 2 s limit.
        ProgramRun.waitFor(konfig, () -> System.currentTimeMillis() > end, ms + 1000);
    }

    @Test
    public void versionCheckAtStartOpensTheDialogOnlyForAnotherVersion() throws Throwable
    {
        ProgramRun.writeOptions(home, EXCLUSIVE, true);
        File setup = new File(tmp.newFolder(), "dp100setup.zip");

        // The test expects version 1.5.0 to open the dialog and 1.4.0 not to.
        serve("1.5.0\n");
        ProgramRun.run(home, konfig -> {
            ProgramRun.waitFor(konfig, () -> updateDialog(konfig, "GUIExtTxt.7") != null, 10000);
            yes(konfig, updateDialog(konfig, "GUIExtTxt.7"), setup, "dp100setup.zip", "GUIExtTxt.52");
        });
        // Stopped here so the next serve can bind port 443 again.
        server.stop();

        serve("1.4.0\n");
        ProgramRun.run(home, konfig -> {
            // A request proves the check ran, and the extra second gives a dialog time to appear
            // if one would.
            ProgramRun.waitFor(konfig, () -> server.requests() > 0, 10000);
            pump(konfig, 1000);
            assertNull(updateDialog(konfig, "GUIExtTxt.7"));
        });
        server.stop();
        // Nulled so tearDown does not stop it a second time.
        server = null;

        // a server that sends no length: the whole file is still downloaded
        serveWithoutLength("1.5.0\n");
        File setup2 = new File(tmp.newFolder(), "dp100setup.zip");
        ProgramRun.run(home, konfig -> {
            ProgramRun.waitFor(konfig, () -> updateDialog(konfig, "GUIExtTxt.7") != null, 10000);
            yes(konfig, updateDialog(konfig, "GUIExtTxt.7"), setup2, "dp100setup.zip", "GUIExtTxt.52");
        });
        serverWithoutLength.stop(0);
        serverWithoutLength = null;

        // server down: nothing opens and nothing breaks
        ProgramRun.run(home, konfig -> {
            pump(konfig, 2000);
            assertNull(updateDialog(konfig, "GUIExtTxt.7"));
            assertTrue(konfig.topLevelShell.isVisible());
        });
        // Dialogs is shared by all four runs, so this covers every run: none showed a message box.
        assertTrue(dialogs.messages.isEmpty());
    }

    @Test
    public void otherFirmwareOfTheDeviceKindIsOfferedAfterAnUpload() throws Throwable
    {
        // Besides the 1.4.0 line, which opens no dialog at start, the test expects the dialog
        // after the upload to lead to Firmware_Excl_V1.0.1b.bin for the exclusive type.
        serve("1.4.0\nPro101-1.0.1a\nExcl-1.0.0a\nExcl-1.0.1b\n");
        File target = new File(tmp.newFolder(), "firmware.bin");
        try (Intercom intercom = new Intercom(EXCLUSIVE))
        {
            intercom.knownTo(home, EXCLUSIVE, true);
            ProgramRun.run(home, konfig -> {
                // The startup check must have reached the server before the upload begins.
                ProgramRun.waitFor(konfig, () -> server.requests() > 0, 10000);
                // Sends to the device through the menu entry "Zum Gerät senden", entering PIN
                // 0000.
                Gui.choose(konfig, 1, "Zum Gerät senden");
                Intercom.enterPin(konfig, "0000");
                Intercom.finish(konfig);
                ProgramRun.waitFor(konfig, () -> updateDialog(konfig, "GUIExtTxt.8") != null, 10000);
                Shell dialog = updateDialog(konfig, "GUIExtTxt.8");
                assertNotNull(dialog);
                // Here the completion dialog is the one labelled GUIExtTxt.53, not GUIExtTxt.52 as
                // at start.
                yes(konfig, dialog, target, "Firmware_Excl_V1.0.1b.bin", "GUIExtTxt.53");
            });
        }
    }
}
