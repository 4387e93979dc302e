package intercom;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.server.RMISocketFactory;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * STAND-IN for the door intercom, which cannot be had here. It is not the device: it speaks the
 * device's side of the Bluetooth SPP protocol exactly as the configurator's transfer threads
 * expect it, over BlueCove's emulated stack, and keeps what it receives in memory.
 *
 * Start (from the project root, after mvn package):
 *   java -cp "target/lib/*" stubs/intercom/IntercomStandIn.java [type 0|1|2] [firmware version]
 * It hosts BlueCove's emulator service on 127.0.0.1:8090 and opens its SPP server as the
 * device 001122334455. Its factory state is the configurator's default configuration as an
 * upload encodes it (factory-konfig.bin beside this file, recorded from an upload of the
 * defaults to this stand-in) and PIN 0000.
 */
public class IntercomStandIn
{
    static final int ACK = 0x06, NAK = 0x15;
    static final int KONF = 0x30, VERSION = 0x31, PIN = 0x32, NEW_PIN = 0x33, ALZ = 0x34, FIRMWARE = 0x35,
            DATE = 0x36, COMPLETE = 0x3F, BUTTON = 0x40, SOUND = 0x50, BACKGR = 0x60, STANDBY = 0x61;
    static final int CONFIG_VERSION = 15, MAX_DATA = 4096;
    static final String FACTORY_PIN = "0000";
    static final String DTMF = "1234567890*#";

    private final byte[] factoryConfig;
    private final int internalType;

    // what the device holds
    private byte[] config;
    private final byte[][] buttons = new byte[4][], sounds = new byte[4][];
    private byte[] background, standby, firmware, date;
    private String pin = FACTORY_PIN;
    private String firmwareVersion;

    private StreamConnectionNotifier server;
    private volatile String address;

    public IntercomStandIn(byte[] factoryConfig, int internalType, String firmwareVersion)
    {
        this.factoryConfig = factoryConfig;
        this.internalType = internalType;
        this.firmwareVersion = firmwareVersion;
        config = factoryConfig.clone();
    }

    public synchronized byte[] config() { return config; }
    public synchronized byte[] button(int i) { return buttons[i]; }
    public synchronized byte[] sound(int i) { return sounds[i]; }
    public synchronized byte[] background() { return background; }
    public synchronized byte[] standby() { return standby; }
    public synchronized byte[] firmware() { return firmware; }
    public synchronized byte[] date() { return date; }
    public synchronized String pin() { return pin; }
    public synchronized String firmwareVersion() { return firmwareVersion; }
    /** The Bluetooth address, once the server is open. */
    public String address() { return address; }

    /** Opens the SPP server (the device's first, channel 1) and answers one connection after another. */
    public void serve() throws IOException
    {
        server = (StreamConnectionNotifier) Connector
                .open("btspp://localhost:" + new UUID(0x1101).toString() + ";name=Intercom");
        address = LocalDevice.getLocalDevice().getBluetoothAddress();
        System.out.println("Intercom stand-in ready as " + address);
        while (true)
        {
            StreamConnection connection;
            try
            {
                connection = server.acceptAndOpen();
            }
            catch (IOException closed)
            {
                return;
            }
            try (InputStream in = connection.openInputStream(); OutputStream out = connection.openOutputStream())
            {
                new Session(new DataInputStream(in), out).run();
            }
            catch (IOException e)
            {
                System.out.println("connection ended: " + e);
            }
            finally
            {
                connection.close();
            }
        }
    }

    public void close() throws IOException
    {
        if (server != null)
            server.close();
    }

    /** One connection: the identification, then request frames until COMPLETE. */
    private final class Session
    {
        private final DataInputStream in;
        private final OutputStream out;
        private boolean pinOk;
        private String newPin;
        // data of the running phase: type, next expected block, bytes so far
        private int phaseType = -1, nextBlock;
        private final ByteArrayOutputStream phaseData = new ByteArrayOutputStream();
        // what an upload brings; taken over at COMPLETE once the PIN was right
        private final byte[][] received = new byte[0x100][];

        Session(DataInputStream in, OutputStream out)
        {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException
        {
            String ident = identification();
            System.out.println("identification " + ident);
            if (!ident.matches(":200[0-3]"))
                return;
            send(new byte[] { ACK });
            while (true)
            {
                int type = in.readUnsignedByte();
                int block = in.readUnsignedShort();
                int len = in.readUnsignedShort();
                byte[] data = new byte[len];
                in.readFully(data);
                int crcSent = in.readInt();
                CRC32 crc = new CRC32();
                crc.update(new byte[] { (byte) type, (byte) (block >> 8), (byte) block, (byte) (len >> 8), (byte) len });
                crc.update(data);
                if ((int) crc.getValue() != crcSent || len > MAX_DATA)
                {
                    send(new byte[] { NAK });
                    continue;
                }
                if (!answer(ident, type, block, data))
                    return;
            }
        }

        private String identification() throws IOException
        {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != '\r')
            {
                if (c < 0 || sb.length() > 16)
                    throw new EOFException("no identification");
                sb.append((char) c);
            }
            return sb.toString();
        }

        /** Answers one request; false after COMPLETE. */
        private boolean answer(String ident, int type, int block, byte[] data) throws IOException
        {
            boolean download = ident.equals(":2001");
            switch (type)
            {
                case VERSION:
                    byte[] text = (firmwareVersion() + ";").getBytes(StandardCharsets.US_ASCII);
                    frame(VERSION, block, ByteBuffer.allocate(text.length + 8).put(text).putInt(CONFIG_VERSION)
                            .putInt(internalType).array());
                    return true;
                case PIN:
                    pinOk = new String(data, StandardCharsets.US_ASCII).equals(pin());
                    frame(PIN, block, new byte[] { (byte) (pinOk ? ACK : NAK) });
                    return true;
                case NEW_PIN:
                    newPin = new String(data, StandardCharsets.US_ASCII);
                    send(new byte[] { ACK });
                    return true;
                case ALZ:
                    if (pinOk)
                        factoryReset();
                    byte[] codes = new byte[FACTORY_PIN.length()];
                    for (int i = 0; i < codes.length; i++)
                        codes[i] = (byte) (DTMF.indexOf(FACTORY_PIN.charAt(i)) + 1);
                    frame(ALZ, block, codes);
                    return true;
                case COMPLETE:
                    if (pinOk)
                        takeOver();
                    send(new byte[] { ACK });
                    return false;
                default:
                    if (download)
                        sendBlock(type, block);
                    else
                        receiveBlock(type, block, data);
                    return true;
            }
        }

        /** Download: the requested block of what the device holds; a short block ends it. */
        private void sendBlock(int type, int block) throws IOException
        {
            byte[] all = type == KONF ? config() : type == BACKGR ? background() : type == STANDBY ? standby() : null;
            if (!pinOk || all == null)
                all = new byte[0];
            int from = Math.min(all.length, block * MAX_DATA);
            frame(type, block, Arrays.copyOfRange(all, from, Math.min(all.length, from + MAX_DATA)));
        }

        /** Upload: each block is ACKed; a repeated block is ACKed again but kept once. */
        private void receiveBlock(int type, int block, byte[] data) throws IOException
        {
            if (type != phaseType || block == 0 && nextBlock != 1)
            {
                phaseType = type;
                nextBlock = 0;
                phaseData.reset();
            }
            if (block == nextBlock)
            {
                phaseData.write(data);
                nextBlock++;
                if (data.length < MAX_DATA)
                    received[type] = phaseData.toByteArray();
            }
            send(new byte[] { ACK });
        }

        private void takeOver()
        {
            synchronized (IntercomStandIn.this)
            {
                if (newPin != null)
                    pin = newPin;
                if (received[KONF] != null)
                    config = received[KONF];
                for (int i = 0; i < 4; i++)
                {
                    if (received[BUTTON + i] != null)
                        buttons[i] = received[BUTTON + i];
                    if (received[SOUND + i] != null)
                        sounds[i] = received[SOUND + i];
                }
                if (received[BACKGR] != null)
                    background = received[BACKGR];
                if (received[STANDBY] != null)
                    standby = received[STANDBY];
                if (received[DATE] != null)
                    date = received[DATE];
                if (received[FIRMWARE] != null)
                {
                    firmware = received[FIRMWARE];
                    firmwareVersion = versionOf(firmware);
                }
            }
        }

        private void frame(int type, int block, byte[] data) throws IOException
        {
            ByteBuffer frame = ByteBuffer.allocate(5 + data.length + 4);
            frame.put((byte) type).putShort((short) block).putShort((short) data.length).put(data);
            CRC32 crc = new CRC32();
            crc.update(frame.array(), 0, 5 + data.length);
            frame.putInt((int) crc.getValue());
            send(frame.array());
        }

        private void send(byte[] bytes) throws IOException
        {
            out.write(bytes);
            out.flush();
        }
    }

    private synchronized void factoryReset()
    {
        config = factoryConfig.clone();
        Arrays.fill(buttons, null);
        Arrays.fill(sounds, null);
        background = null;
        standby = null;
        pin = FACTORY_PIN;
    }

    /** The header's second line (words end at control characters), e.g. "DoorLine Pro Exclusive\n2.1.0b\n". */
    static String versionOf(byte[] file)
    {
        String head = new String(file, 0, Math.min(file.length, 256), StandardCharsets.ISO_8859_1);
        String[] words = head.split("[\\x00-\\x1F]+");
        return words.length > 1 ? words[1] : "";
    }

    public static void main(String[] args) throws Exception
    {
        int type = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        String version = args.length > 1 ? args[1] : "1.0.0b";
        Path here = Paths.get("stubs", "intercom");
        // the emulator service of this JVM, on loopback only
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMISocketFactory.setSocketFactory(new RMISocketFactory()
        {
            @Override
            public Socket createSocket(String host, int port) throws IOException
            {
                return new Socket(host, port);
            }

            @Override
            public ServerSocket createServerSocket(int port) throws IOException
            {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        });
        setDefault("bluecove.stack", "emulator");
        setDefault("bluecove.emu.rmiRegistry", "true");
        setDefault("bluecove.emu.rmiRegistryPort", "8090");
        setDefault("bluecove.deviceAddress", "001122334455");
        setDefault("bluecove.emulator.properties", here.resolve("emulator.properties").toString());
        new IntercomStandIn(Files.readAllBytes(here.resolve("factory-konfig.bin")), type, version).serve();
    }

    private static void setDefault(String key, String value)
    {
        if (System.getProperty(key) == null)
            System.setProperty(key, value);
    }
}
