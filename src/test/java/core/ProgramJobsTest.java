/*
 * Starts the configurator on the test thread with a fresh home whose options file selects the
 * Exklusiv type, German and no update check. Each scenario then runs inside the program's event
 * loop. Menu choices and clicks go through Gui, private widgets are read by reflection, and
 * message boxes and file dialogs are answered by Dialogs. Queued file paths must be added before
 * the action that opens a dialog. Assertions on the program's state run inside the scenario, and
 * those on written files or collected messages run after run returns and the window is closed.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the main window, run through the program as a user runs them. */
public class ProgramJobsTest
{
    /**
     * Zero-based indices of the menu-bar menus that Gui.choose picks from.
     */
    private static final int FILE = 0, TYPE = 2, SETTINGS = 3, LANGUAGE = 4, INFO = 5;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path home;
    private Dialogs dialogs;

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home").toPath();
        // Language byte 1 from writeOptions gives German texts, which the menu texts used below
        // depend on.
        ProgramRun.writeOptions(home, DoorlineKonfig.GeraeteTypen.TYP_DL_EXKLUSIV.ordinal(), false);
        // Created before the program, so every MessageBox and FileDialog built during the test is
        // a mock; its filter path is the home folder.
        dialogs = new Dialogs(home.toString());
    }

    @After
    public void tearDown()
    {
        dialogs.close();
    }

    /**
     * Reads a private DoorlineKonfig field by name; the unchecked cast fails only where the caller
     * uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(DoorlineKonfig konfig, String field) throws Exception
    {
        return (T) ProgramRun.field(konfig, field);
    }

    @Test
    public void startOpensMainWindowWithGermanTabsAndPreview() throws Throwable
    {
        ProgramRun.run(home, konfig -> {
            assertTrue(konfig.topLevelShell.isVisible());
            assertTrue(((Shell) get(konfig, "animShell")).isVisible());
            // Tab texts are compared in order, so adding or moving a tab changes this list.
            assertEquals(Arrays.asList("Allgemein", "Rufnummern", "Schaltkontakte", "Aussehen", "Klingeltasten",
                    "Codeschloss", "Betriebsart", "Tür öffnen"), texts(Gui.tabFolder(konfig).getItems()));
            assertEquals(6, konfig.topLevelShell.getMenuBar().getItemCount());
            assertEquals("&Datei", konfig.topLevelShell.getMenuBar().getItem(FILE).getText());
        });
        // A message box during the start would have put its text into dialogs.messages.
        assertEquals("no error box", new ArrayList<String>(), dialogs.messages);
    }

    @Test
    public void saveChecksThePinsFirstAndWritesPicturesBesideTheFile() throws Throwable
    {
        File picture = tmp.newFile("hintergrund.png");
        // A real PNG file is written so the program has a readable picture to take as background.
        ImageIO.write(new BufferedImage(480, 272, BufferedImage.TYPE_INT_RGB), "png", picture);
        File saved = new File(tmp.newFolder("ablage"), "konfDat.ser");
        ProgramRun.run(home, konfig -> {
            ArrayList<Text> pins = get(konfig, "pinList");
            pins.get(0).setText("12");
            // Whatever the failed checks do with this path, files.clear below empties the queue
            // before the picture path goes in, so the picture dialog gets the picture.
            dialogs.files.add(saved.getPath());
            Gui.choose(konfig, FILE, "Speichern");
            // A two-digit PIN is refused with the minimum-length message.
            assertTrue(dialogs.shown("mindestens 4 Stellen haben."));
            pins.get(0).setText("0815");
            pins.get(1).setText("0815");
            Gui.choose(konfig, FILE, "Speichern");
            // Two equal PINs other than 0000 are refused too, and nothing is written.
            assertTrue(dialogs.shown("dieselbe PIN. Nur die Standard-PIN darf mehrfach vorkommen: \"0000\"."));
            assertFalse(saved.exists());

            pins.get(1).setText("1234");
            // Gui.click on a radio also deselects the other radios of its group, each with its
            // event.
            Gui.click((Button) get(konfig, "displPictRadioBut"));
            dialogs.files.clear();
            dialogs.files.add(picture.getPath());
            // The picture button opens a file dialog, which takes the picture path queued just
            // before.
            Gui.click((Button) get(konfig, "displPictPushBut"));
            dialogs.files.add(saved.getPath());
            Gui.choose(konfig, FILE, "Speichern");
        });
        // After the window closes, the saved file has content and the picture was copied beside it
        // under its own name.
        assertTrue(saved.length() > 0);
        assertTrue(new File(saved.getParentFile(), "hintergrund.png").exists());
    }

    @Test
    public void openBringsBackWhatWasSavedAndNewRestoresDefaults() throws Throwable
    {
        File saved = new File(tmp.newFolder("ablage"), "konfDat.ser");
        ProgramRun.run(home, konfig -> {
            ArrayList<Text> names = get(konfig, "namesList");
            ArrayList<Text> numbers = get(konfig, "numberList");
            Spinner anzahl = get(konfig, "klingelAnzahlSpin");
            names.get(1).setText("Meier");
            numbers.get(2).setText("0301234");
            // Gui.spin sends the Selection event that setSelection alone would not, so the program
            // takes the bell count 3.
            Gui.spin(anzahl, 3);
            dialogs.files.add(saved.getPath());
            Gui.choose(konfig, FILE, "Speichern");
            assertTrue(saved.exists());

            // New: unsaved changes are asked about first
            names.get(1).setText("Schulz");
            // With YES as the answer to the unsaved-changes question, New goes on and clears the
            // fields, as checked below.
            dialogs.answer = org.eclipse.swt.SWT.YES;
            Gui.choose(konfig, FILE, "Neu");
            assertTrue(dialogs.shown(Messages.getString("DlKonfTxt.170")));
            assertEquals("", names.get(1).getText());
            assertEquals("", numbers.get(2).getText());
            // The bell count after New is 2, while 3 was saved.
            assertEquals(2, anzahl.getSelection());

            dialogs.files.add(saved.getPath());
            // Open takes the queued path and brings back the name, the number and the bell count
            // saved above.
            Gui.choose(konfig, FILE, "Öffnen");
            assertEquals("Meier", names.get(1).getText());
            assertEquals("0301234", numbers.get(2).getText());
            assertEquals(3, anzahl.getSelection());

            // a file that holds another serialized object is refused, and nothing changes
            File other = tmp.newFile("fremd.ser");
            try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(other)))
            {
                // A Date is a valid serialized object of another class, so any refusal comes from
                // the content's type, not from a broken stream.
                out.writeObject(new java.util.Date());
            }
            dialogs.files.add(other.getPath());
            Gui.choose(konfig, FILE, "Öffnen");
            assertTrue(dialogs.shown(Messages.getString("DatTransTxt.35")));
            assertEquals("Meier", names.get(1).getText());
        });
    }

    @Test
    public void settingsMenusAreKeptInTheOptionsFile() throws Throwable
    {
        Path options = home.resolve("DoorlinePro-Daten").resolve("options.dat");
        ProgramRun.run(home, konfig -> {
            Animation anim = get(konfig, "anim");
            // assertSame checks identity: the shown lid image must be the very image object for
            // the chosen type.
            assertSame(anim.deckelExklusiv, anim.deckelImg);
            Gui.choose(konfig, TYPE, "Doorline Pro");
            assertSame(anim.deckelPro, anim.deckelImg);
            // The menu choice rewrites the options file at once; type byte 0 is the Pro type, as
            // OptionsFileTest also reads it.
            assertEquals(0, Files.readAllBytes(options)[0]);

            Gui.choose(konfig, SETTINGS, "Auf Updates prüfen");
            // Byte 9 is the update flag, set to 1 by the check item; byte 10 is the language, 2
            // after choosing English.
            assertEquals(1, Files.readAllBytes(options)[9]);
            Gui.choose(konfig, LANGUAGE, "Englisch");
            assertEquals(2, Files.readAllBytes(options)[10]);
            assertTrue(dialogs.shown(Messages.getString("DlKonfTxt.187")));

            Gui.choose(konfig, INFO, "Firmware-Version");
            assertTrue(dialogs.shown(Messages.getString("DlKonfTxt.189")));
            Gui.choose(konfig, INFO, "Über");
            // Gui.dialog returns the first visible child shell of the main window, here the about
            // window.
            Shell about = Gui.dialog(konfig);
            assertNotNull(about);
            assertTrue(labels(about).contains("Konfigurator Version 1.4.0"));
        });
    }

    @Test
    public void languageChoiceShowsItsTextsAtTheNextStart() throws Throwable
    {
        Path options = home.resolve("DoorlinePro-Daten").resolve("options.dat");
        byte[] bytes = Files.readAllBytes(options);
        // Language 2 in byte 10 is written before the start, so the first run shows English tab
        // texts.
        bytes[10] = 2;
        Files.write(options, bytes);
        ProgramRun.run(home, konfig -> assertEquals(Arrays.asList("General", "Calling numbers", "Switch contacts",
                "Appearance", "Bell buttons", "Code lock", "Operating mode", "Door open"),
                texts(Gui.tabFolder(konfig).getItems())));

        // Language 1 with an English default locale still gives German texts, which shows the
        // choice comes from the file and not from the locale.
        bytes[10] = 1;
        Files.write(options, bytes);
        Locale system = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        try
        {
            ProgramRun.run(home, konfig -> assertEquals("Allgemein", Gui.tabFolder(konfig).getItem(0).getText()));
        }
        finally
        {
            // The default locale is put back so later tests in this JVM run with the system
            // locale.
            Locale.setDefault(system);
        }
    }

    private static ArrayList<String> texts(TabItem[] items)
    {
        ArrayList<String> list = new ArrayList<>();
        for (TabItem item : items)
            list.add(item.getText());
        return list;
    }

    private static ArrayList<String> labels(Shell shell)
    {
        ArrayList<String> list = new ArrayList<>();
        // Only direct Label children are collected, so labels inside nested composites are missed.
        for (Control c : shell.getChildren())
        {
            if (c instanceof Label)
                list.add(((Label) c).getText());
        }
        return list;
    }
}
