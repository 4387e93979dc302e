/*
 * Checks that the options file survives a restart and that a short file leaves the later fields at
 * their defaults. Each test uses a fresh home folder and builds the program through
 * ProgramRun.create. It disposes each display in a finally block before the next create, since SWT
 * allows one display per thread.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenOptionsAreReadBackAtStart() throws Exception
    {
        Path home = tmp.newFolder().toPath();
        Path file = home.resolve("DoorlinePro-Daten").resolve("options.dat");

        // No options file exists yet in the new home, so this start writes one.
        DoorlineKonfig first = ProgramRun.create(home);
        try
        {
            // the first start creates the file with the defaults
            assertEquals(11, Files.size(file));
            first.einst.geraeteTyp = DoorlineKonfig.GeraeteTypen.TYP_DL_PRO;
            // The six-byte address fits into the eight bytes that follow the type byte.
            first.einst.btMacAdr = 0x001122334455L;
            first.einst.updateFlag = false;
            first.einst.languageIndex = 2;
            first.writeOptionsFile(file);
        }
        finally
        {
            first.display.dispose();
        }
        // Writing keeps the length at 11: one type byte, an eight-byte address, the update flag
        // and the language index.
        assertEquals(11, Files.size(file));

        DoorlineKonfig second = ProgramRun.create(home);
        try
        {
            assertEquals(DoorlineKonfig.GeraeteTypen.TYP_DL_PRO, second.einst.geraeteTyp);
            assertEquals(0x001122334455L, second.einst.btMacAdr);
            assertFalse(second.einst.updateFlag);
            assertEquals(2, second.einst.languageIndex);
        }
        finally
        {
            second.display.dispose();
        }
    }

    @Test
    public void shortFileKeepsTheDefaultsOfMissingFields() throws Exception
    {
        Path home = tmp.newFolder().toPath();
        Path dir = Files.createDirectories(home.resolve("DoorlinePro-Daten"));
        // type and address only: no update flag, no language
        Files.write(dir.resolve("options.dat"), ByteBuffer.allocate(9).put((byte) 0).putLong(42L).array());

        DoorlineKonfig konfig = ProgramRun.create(home);
        try
        {
            // Type byte 0 reads as TYP_DL_PRO and 42 comes from the long in bytes 1 to 8; the
            // update flag true and language 0 are what the absent bytes fall back to.
            assertEquals(DoorlineKonfig.GeraeteTypen.TYP_DL_PRO, konfig.einst.geraeteTyp);
            assertEquals(42L, konfig.einst.btMacAdr);
            assertTrue(konfig.einst.updateFlag);
            assertEquals(0, konfig.einst.languageIndex);
        }
        finally
        {
            konfig.display.dispose();
        }
    }
}
