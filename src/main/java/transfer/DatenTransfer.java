/*
 * Moves configuration data, button images, sounds, background and standby images, firmware and PIN
 * changes between this program and the device over a Bluetooth serial link, and saves or loads
 * configurations as serialized files. Each transfer pairs a sender Runnable (UploadSending,
 * DownloadSending, PinSending) with a receiver thread (UploadReceiving, DownloadReceiving,
 * PinReceiving), and the two share the outer instance's state fields, the stream dos and the block
 * counters. The receiver polls the input every 200 ms, checks each reply and writes the next send
 * state; the sender sends what that state asks for and otherwise waits on txLock. Blocks carry a
 * 5-byte header, up to 4096 payload bytes and a CRC32, and a wrong or missing reply rewinds the
 * state so the block is sent again until the retry limit throws. GUI work goes to the SWT display
 * thread through syncExec, and successful transfers record what the device holds so later uploads
 * can skip unchanged button images and sounds.
 */
package transfer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

import lombok.Lombok;

import core.Animation;
import core.DoorlineKonfig;
import core.GUIExtension;
import core.KonfigurationsDaten;
import core.Messages;

/**
 * Verwaltet den gesamten Datenverkehr über die Bluetooth-Schnittstelle.
 *
 */
public class DatenTransfer {


  /**
   * Upload states: the sender acts on the TX_* states, sends, and switches to an RX_* state;
   * UploadReceiving handles the reply and writes the next TX_* state, or restores lastUpState to
   * have the same block sent again. In IDLE and the RX_* states the sender only waits, and END
   * stops both loops.
   */
  private enum UploadStates
  {
    IDLE,
    TX_KENNUNG,
    TX_VERSION,
    TX_PIN,
    TX_DATE,
    TX_KONF_PREP,
    TX_KONF_DATA,
    TX_BUTTON_PREP,
    TX_BUTTON_DATA,
    TX_SOUND_PREP,
    TX_SOUND_DATA,
    TX_BACKGR_PREP,
    TX_BACKGR_DATA,
    TX_STANDBY_PREP,
    TX_STANDBY_DATA,  
    TX_FIRMW_PREP,
    TX_FIRMW_DATA,
    TX_COMPLETE,
    END,
    RX_ACK,
    RX_VERSION,
    RX_PIN
  }

/** Zustände des Download-Ablaufs.<p/>
	 * <code>IDLE</code>: Wartezustand.<br/>
	 * <code>END</code>: Beenden aller Datenkommunikationsoperationen.<br/>
	 * <code>RX_ACK</code>: ACK bzw. NACK vom Empfänger erwarten.<br/>
	 * <code>RX_DATA</code>: Empfang der eigentlichen Datenblöcke.
	 */
	private enum DownloadStates {IDLE, TX_KENNUNG, TX_VERSION, TX_PIN, TX_ALZ_CMD, TX_KONF_CMD, TX_BACKGR_PREP,
	/**
	 * The successor of a TX_* state after an ACK or after the last data block is the next constant
	 * in this list (downStateList.indexOf(...) + 1): TX_KENNUNG leads to TX_VERSION, TX_KONF_CMD
	 * to TX_BACKGR_PREP, TX_BACKGR_CMD to TX_STANDBY_PREP, TX_STANDBY_CMD to TX_COMPLETE and
	 * TX_COMPLETE to END, so reordering the constants changes the exchange.
	 */
	TX_BACKGR_CMD, TX_STANDBY_PREP, TX_STANDBY_CMD, TX_COMPLETE, END, RX_ACK, RX_VERSION, RX_PIN, RX_ALZ, RX_DATA}

	/**
	 * PinReceiving also takes successors by list position: an ACK after TX_KENNUNG leads to
	 * TX_OLD_PIN, after TX_NEW_PIN to TX_COMPLETE and after TX_COMPLETE to END, so this order is
	 * part of the exchange.
	 */
	private enum PinStates {
		IDLE, TX_KENNUNG, TX_OLD_PIN, TX_NEW_PIN, TX_COMPLETE, END, RX_ACK, RX_PIN
	}
  /**
   * Outcome each sender keeps; only OK lets it report success and take over the sent or received
   * data.
   */
  private enum TransferResult
  {
    OK, EXCEPTION
  }

	/**
	 * Parses to 12, the number of entries in dtmfChars; it is the fixed size of every PIN field on
	 * the wire and the text limit of the PIN dialog.
	 */
	public static final int PIN_LIMIT_MAX = Integer.valueOf("c", 16);

	/**
	 * Device screen size in pixels; images for it are built as 480 × 272 TYPE_USHORT_565_RGB, and
	 * a first button with height 272 is read back as the logo button.
	 */
	public static final int DL_TFT_WIDTH = 480;
	public static final int DL_TFT_HEIGHT = 272;

	/**
	 * Default name offered by the save dialog; when a file of the chosen name exists, save() first
	 * moves it to BACKUP_FILENAME in the same directory.
	 */
	private static final String KONFIG_FILENAME = "konfDat.ser";
	private static final String BACKUP_FILENAME = "konfDat.se~";

	/**
	 * 261120 = 480 × 272 × 2 bytes, one 16-bit pixel per screen point; used as buffer capacity
	 * and, in the download, to count 261120 / 4096 + 1 = 64 blocks for a full-screen image.
	 */
	private static final int TFT_BUFFER_SIZE = 261120;
	private static final int RX_TIMEOUT_SPAN = 10000;
	private static final int RX_TIMEOUT_EXTENSION = 20000;
	/**
	 * Poll interval of the receiver threads in milliseconds; timeouts are counted in these ticks,
	 * so 50 ticks are 10 seconds and 150 ticks 30 seconds.
	 */
	private static final int RX_TIMEOUT_UNIT = 200;
	/**
	 * Block header: one type byte, a 16-bit block number and a 16-bit payload length, big-endian
	 * as DataOutputStream writes them.
	 */
	private static final int HEADER_LEN = 5;
	private static final int CRC_LEN = 4;
	/**
	 * Largest payload per block; in a download a payload shorter than this marks the last block of
	 * an item.
	 */
	private static final int MAX_DATA_LEN = 4096;
	/**
	 * 5 + 4 + 4096 = 4105 bytes, the receive buffer for one complete block.
	 */
	private static final int MAX_PROTOCOL_LEN = HEADER_LEN + CRC_LEN + MAX_DATA_LEN ;
	/**
	 * Initial capacities only; the ByteArrayOutputStreams grow past them as needed.
	 */
	private static final int KONFIG_STREAM_SIZE = 2048;
	private static final int PNG_STREAM_SIZE = 163840;
	/**
	 * Retries allowed once the identification has been acknowledged; before that repeatLimit is 1,
	 * so the first wrong or missing reply to the identification string already ends the transfer.
	 */
	private static final int REPEAT_LIMIT = 3;

	/**
	 * Pause in milliseconds after the last block of an item, so the full progress bar stays
	 * visible before the next item resets it.
	 */
	private static final int END_OF_PROGRESS_DELAY = 500;

	private static final byte KEY_0 = 0xA;
	private static final byte KEY_1 = 0x1;
	private static final byte KEY_C = 0xF;

	/**
	 * ASCII control codes: a single ACK byte confirms a block, and as first payload byte of a PIN
	 * reply NAK and SYN mark the two kinds of refused PIN.
	 */
	private static final byte ACK = 0x6;
	private static final byte NAK = 0x15;
	private static final byte SYN = 0x16;

	/**
	 * Device type reported by the device that is also accepted when the configured type is
	 * TYP_DL_EXKLUSIV.
	 */
	private static final int TYP_DLPE_DISKRET = 2;

	/**
	 * First header byte of each block. BUTTON and SOUND are bases to which the button index is
	 * added, so button 2's image goes out as 0x42 and its sound as 0x52.
	 */
	private static class Block
	{
		static final int KONF_DATA		= 0x30;
		static final int VERSION		= 0x31;
		static final int PIN_REQUEST	= 0x32;
		static final int PIN_CHANGE		= 0x33;
		static final int ALZ			= 0x34;
		static final int FIRMWARE		= 0x35;
		static final int DATE_TIME		= 0x36;
		static final int COMPLETE		= 0x3F;
		static final int BUTTON			= 0x40;
		static final int SOUND			= 0x50;
		static final int BACKGR			= 0x60;
		static final int STANDBY		= 0x61;
	}

	/**
	 * Progress dialog widgets, created by createProgressShell and changed only on the display
	 * thread through the Runnables below.
	 */
	private Shell progressShell;
	private Shell pinShell;
	private Label progressLabel, detailLabel;
	private ProgressBar progressBar;
	private Button cancelButton;

	/**
	 * Encoded images (formatName) of the background, logo and standby screen last received from or
	 * sent to the device. When set, save() writes them next to the configuration file, the upload
	 * draws the background from tempImgArrayStream instead of the file and does not send it, skips
	 * the logo image, and skips the standby image.
	 */
	public ByteArrayOutputStream tempImgArrayStream, tempLogoArrayStream, tempStandbyArrayStream;
	/**
	 * Output stream of the current connection, shared by the sender loops and blockTransfer; the
	 * senders close it in their finally blocks only after joining the receiver.
	 */
	private DataOutputStream dos;

	private final String transferMessageRunning = Messages.getString("DatTransTxt.2"); //$NON-NLS-1$
	private final String transferMessageErrorEstablish = Messages.getString("DatTransTxt.3"); //$NON-NLS-1$
	private final String transferMessageErrorTrans = Messages.getString("DatTransTxt.4"); //$NON-NLS-1$
	private final String transferMessageErrorOptionsFile = Messages.getString("DatTransTxt.5"); //$NON-NLS-1$
	private final String transferMessageErrorClose = Messages.getString("DatTransTxt.6"); //$NON-NLS-1$
	private final String transferMessageSuccess = Messages.getString("DatTransTxt.7"); //$NON-NLS-1$
	private final String transferMessageErrorWriteTempGraphics = Messages.getString("DatTransTxt.8"); //$NON-NLS-1$
	private final String receiveMessageErrorTimeout = Messages.getString("DatTransTxt.9"); //$NON-NLS-1$
	private final String receiveMessageErrorAnswer = Messages.getString("DatTransTxt.10"); //$NON-NLS-1$
	private final String receiveMessageErrorPin = Messages.getString("DatTransTxt.11"); //$NON-NLS-1$
	private final String receiveMessageErrorPinOld = Messages.getString("DatTransTxt.12"); //$NON-NLS-1$
	private final String receiveMessageErrorALZPin = Messages.getString("DatTransTxt.13"); //$NON-NLS-1$
	private final String receiveMessageErrorConfVers = Messages.getString("DatTransTxt.14"); //$NON-NLS-1$
	private final String receiveMessageErrorActualizePC = Messages.getString("DatTransTxt.15"); //$NON-NLS-1$
	private final String receiveMessageErrorActualizeDoorline = Messages.getString("DatTransTxt.16"); //$NON-NLS-1$
	private final String receiveMessageErrorGeraeteTyp = Messages.getString("DatTransTxt.17"); //$NON-NLS-1$
	private final String theoreticalStreamWriteError = Messages.getString("DatTransTxt.18"); //$NON-NLS-1$
	private final String hgrBildTxt = Messages.getString("DatTransTxt.19"); //$NON-NLS-1$
	private final String standbyBildTxt = Messages.getString("DatTransTxt.20"); //$NON-NLS-1$
	public final String stdDirectoryNotApplied = Messages.getString("DatTransTxt.21");

	/**
	 * Holds the thread that runs the current sender; a receiver that fails interrupts it, which
	 * ends the sender's loop or its wait on txLock with InterruptedException.
	 */
	public Thread sendThread;
	/**
	 * Configuration as last saved, loaded or reset, made by deepCopy or built separately so that
	 * later edits of the working data do not reach it.
	 */
	public KonfigurationsDaten compDat;

	private final DoorlineKonfig konfig;
	private GUIExtension guiExt;
	private final Animation anim;
	private KonfigurationsDaten konfDat;

	private final SerialPortProfileClient sppClient;
	/**
	 * Shared by sender, receiver and PIN dialog: the receiver notifies after each handled reply or
	 * timeout, the sender waits on it for at most 500 ms while in a receive state, and
	 * pinAuthentication waits on it until the PIN dialog closes.
	 */
	private final Object txLock;

	/**
	 * Maps each keypad character to its wire digit code: '1' to '9' become 1 to 9, '0' becomes 10,
	 * '*' 11 and '#' 12; dtmfChars[code - 1] turns a code back into its character.
	 */
	private final HashMap<Character, Byte> dtmfMap = new HashMap<>(20);
	private final char[] dtmfChars = new char[]{'1','2','3','4','5','6','7','8','9','0','*','#'};
	/**
	 * Current and last send state of each exchange; restoring the last state makes the sender
	 * repeat a block, and blockTransfer then reuses the cached header because blockZhl has not
	 * changed.
	 */
	private UploadStates uploadState, lastUpState;
	private DownloadStates downloadState, lastDownState;
	private PinStates pinState, lastPinState;
	/**
	 * State lists in enum order, used by the download and PIN receivers to find the successor
	 * state.
	 */
	private final ArrayList<UploadStates> upStateList = new ArrayList<>();
	private final ArrayList<DownloadStates> downStateList = new ArrayList<>();
	private final ArrayList<PinStates> pinStateList = new ArrayList<>();

	private final FileDialog saveDialog, openDialog;

	/**
	 * Block bookkeeping shared by sender and receiver: blockAnzahl blocks in the current item,
	 * blockZhl the block now sent or expected, blockMerk the block whose header and CRC are cached
	 * (-1 forces new ones), blockLen the payload length of the current block.
	 */
	private int blockAnzahl, blockZhl, blockMerk, blockLen;
	/**
	 * Offset of the current block's payload in dataBuf; the upload receiver advances it by
	 * blockLen after each confirmed block.
	 */
	private int bufIndex;
	/**
	 * Failed tries tolerated per exchange: 1 until the identification is acknowledged, then
	 * REPEAT_LIMIT.
	 */
	private int repeatLimit;
	/**
	 * Index of the button whose image or sound the upload is handling.
	 */
	private int tastenZhl;
	/**
	 * Upload receiver timeout in 200 ms ticks: 50 at the start, 150 once the completion block has
	 * been sent.
	 */
	private int rxTimeout;

	/**
	 * Low 32 bits of the last version reply, compared with the configured device type.
	 */
	public int internerTyp;
	/**
	 * First byte of the reply to the upload's completion block, ACK or NAK; NAK adds the
	 * switch-box note to the success message.
	 */
	private byte answerOnComplete;
	
	/**
	 * When true, the upload sends the current date and time after an accepted PIN and before the
	 * configuration.
	 */
	public boolean transmitDate;
	/**
	 * Set once a stream has been opened; later transfers then skip establish() and the progress
	 * dialog gets no cancel button.
	 */
	private boolean btEstablished;
	/**
	 * pinApplied: the PIN dialog was closed with OK or Enter; pinShellClosed: it was closed in any
	 * way; pinConfirmed: the device accepted a PIN, so later transfers skip the dialog and send
	 * requestedPIN again.
	 */
	private boolean pinApplied;
	private boolean pinShellClosed;
	private boolean pinConfirmed;
	/**
	 * Set when the progress bar reaches its end, asking the receiver for the END_OF_PROGRESS_DELAY
	 * pause.
	 */
	private boolean delayForProgressBar;

	/**
	 * Where download payloads are written; DownloadSending points it at the stream of the item
	 * before requesting that item.
	 */
	private LittleEndianArrayOutputStream receiveStream;
	private String formatName;
	/**
	 * PinSending sends latestPIN as the old and actualPIN as the new PIN; after a successful
	 * change actualPIN becomes requestedPIN.
	 */
	public String latestPIN, actualPIN;
	/**
	 * firmwareVersion holds the text before ';' of the last version reply; after a firmware upload
	 * it is replaced by preliminaryVersion.
	 */
	public String firmwareVersion, preliminaryVersion;
	/**
	 * PIN text from the dialog, or after an ALZ download the one sent by the device; PIN request
	 * blocks carry the bytes of its characters.
	 */
	private String requestedPIN;
	/**
	 * Reason for a refused version or PIN; the receivers throw it only when the completion block
	 * has been acknowledged, so the device is sent TX_COMPLETE before the error shows.
	 */
	private String receiveErrorMessage;

	/**
	 * header and sum are the cached header and CRC of the current block, dataBuf the item being
	 * sent; timeStamp only feeds the timing printouts.
	 */
	private byte[] header, dataBuf;
	private long sum, timeStamp;

	/**
	 * What the device is known to hold per button, filled by a download or a successful upload;
	 * the upload compares against it to skip unchanged button images and sounds.
	 */
	private final TastenDaten[] receivedButtons = new TastenDaten[DoorlineKonfig.MAX_KLINGELTASTEN];
	private final String[] receivedSounds = new String[DoorlineKonfig.MAX_KLINGELTASTEN];
	/**
	 * Upper-case sound file names the current upload assigns per button, empty for a button
	 * without sound.
	 */
	private final String[] soundsToSend = new String[DoorlineKonfig.MAX_KLINGELTASTEN];
	/**
	 * Button rectangles on the device screen, set while the upload image is drawn; unused buttons
	 * get an empty rectangle before the configuration record is written.
	 */
	private final Rectangle[] tastenKoordDL = new Rectangle[DoorlineKonfig.MAX_KLINGELTASTEN];

	/**
	 * From the system property TEST (false when absent); when true, image and sound payloads are
	 * cut to a small fixed size and downloaded images are decoded with only 20 rows.
	 */
	private final boolean testProperty;
	/**
	 * Per button, true when its image need not be uploaded; created anew for each upload and
	 * filled by prepareKonfDatForUpload.
	 */
	private boolean[] equalsResult;

	/**
	 * Sets up the Bluetooth client, both file dialogs pointing at the data directory under the
	 * user's home, the keypad code map, the state lists and the image format for stored images;
	 * the dialogs filter on all files or on configuration and backup files, with the latter
	 * preselected.
	 */
	public DatenTransfer(DoorlineKonfig konfig, KonfigurationsDaten konfDat, Animation anim) {
		this.konfig = konfig;
		this.konfDat = konfDat;
		this.anim = anim;
		compDat = new KonfigurationsDaten(konfig);
		sppClient = new SerialPortProfileClient(konfig);
		txLock = new Object();
		sendThread = new Thread();

		File dir;
		String parent;
		dir = new File(System.getProperty(DoorlineKonfig.USER_HOME), DoorlineKonfig.DATA_DIRECTORYNAME);
		parent = dir.getPath();
		
		final String[] filterExtensions = new String[]{"*.*", "*.ser;*.se~"}; //$NON-NLS-1$ //$NON-NLS-2$
		final String[] filterNames = new String[]{Messages.getString("DatTransTxt.24"), Messages.getString("DatTransTxt.25")}; //$NON-NLS-1$ //$NON-NLS-2$
		saveDialog = new FileDialog(konfig.topLevelShell, SWT.SAVE);
		saveDialog.setFilterPath(parent);
		saveDialog.setFileName(KONFIG_FILENAME);
		saveDialog.setFilterExtensions(filterExtensions);
		saveDialog.setFilterNames(filterNames);
		saveDialog.setFilterIndex(1);
		saveDialog.setOverwrite(true);
		
		openDialog = new FileDialog(konfig.topLevelShell, SWT.OPEN);
		openDialog.setFilterPath(parent);
		openDialog.setFilterExtensions(filterExtensions);
		openDialog.setFilterNames(filterNames);
		openDialog.setFilterIndex(1);

		testProperty = Boolean.parseBoolean(System.getProperty("TEST")); //$NON-NLS-1$

		// Codes start at 1, so '1' maps to 1 and the last entry '#' to 12; a byte counter is
		// enough for twelve entries.
		for(byte b=1; b<=dtmfChars.length; b++) {
			dtmfMap.put(dtmfChars[b-1], b);
		}

		for(UploadStates us: UploadStates.values()) {
			upStateList.add(us);
		}

		for(DownloadStates ds: DownloadStates.values()) {
			downStateList.add(ds);
		}

		for(PinStates ps: PinStates.values()) {
			pinStateList.add(ps);
		}

		// Prefers a PNG writer under either spelling and otherwise takes the first format ImageIO
		// can write; renameAndSaveFromStream also uses this name as the file extension.
		String[] names = ImageIO.getWriterFormatNames();
		formatName = names[0];
		for(String s: names) {
			if(s.equals("png") || s.equals("PNG")) { //$NON-NLS-1$ //$NON-NLS-2$
				formatName = s;
				break;
			}
		}
	}

	public void setKonfDat(KonfigurationsDaten konfDat) {
		this.konfDat = konfDat;
	}

	/**
	 * guiExt must be set before save() meets a standby image, before a standby upload, and before
	 * any configuration upload ends, since all three use it.
	 */
	public void setGUIExtension(GUIExtension guiExt) {
		this.guiExt = guiExt;
	}

	/**
	 * Copies an object graph by serializing it to memory and reading it back, so everything
	 * reachable from orig must be Serializable and the result shares no objects with it.
	 */
	@SuppressWarnings("unchecked")
	private <T> T deepCopy(T orig) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(0x1000);
		new ObjectOutputStream(baos).writeObject(orig);
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		Object copy = new ObjectInputStream(bais).readObject();
		return (T)copy;
	}

	/**
	 * Dialog text made of the prefix, the exception's toString and, if present, only the first
	 * suppressed exception, such as one thrown while a try-with-resources stream was closed.
	 */
	public String exceptNotification(Exception e, String message) {
		StringBuilder sb = new StringBuilder(message + e.toString());
		Throwable[] t = e.getSuppressed();
		if(t.length>0) {
			sb.append("\n" + t[0].toString()); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * Writes an in-memory image under the last path segment of name with its extension replaced by
	 * formatName and returns that name for the configuration. Example: "img/hg.jpg" with "png"
	 * becomes "hg.png"; a name without '.' keeps nothing before the extension, so "logo" becomes
	 * "png".
	 */
	private String renameAndSaveFromStream(String parent, String name, ByteArrayOutputStream stream) throws IOException {
		String[] arrStrings = name.split("/"); //$NON-NLS-1$
		if(arrStrings.length>1)
			name = arrStrings[arrStrings.length-1];
		name = name.substring(0, name.lastIndexOf('.')+1) + formatName;
		File grafikFile = new File(parent, name);
		try(FileOutputStream tempImgFileStream = new FileOutputStream(grafikFile)) {
			stream.writeTo(tempImgFileStream);
		}
		return name;
	}

  /**
   * Klasse fuer die Darstellung des aus der Box empfangenen Grafikstreams
   * als BufferedImage
   */
  private class LittleEndianArrayOutputStream extends ByteArrayOutputStream
  {
    LittleEndianArrayOutputStream( int size )
    {
      super( size );
    }
    
    // Methode zur Erzeugung des Short-Arrays fuer den
    // DataBufferUShort-Konstruktor in applyToGUI der Klasse
    // DownloadSending
    short[] toLEShortArray()
    {
      // Pairs bytes low byte first: bytes 0x08, 0xFC give the short 0xFC08. An odd last byte is
      // dropped, since len is count / 2.
      int len = count / 2;
      final short[] ret = new short[len];
      for ( int i = 0; i < len; i++ ) {
        int bi = i * 2; // an dieser Stelle beginnt der Wert
        int ch1 = buf[ bi ] & 0xFF; // nicht signed, daher jeweils -> unsigned short
        int ch2 = buf[ bi + 1 ] & 0xFF;
        ret[ i ] = (short)( ( ch2 << 8 ) | ch1 );
      }
      return ret;
    }
  }

	/**
	 * Validates the GUI, asks for a file, moves an existing file of that name to the backup name,
	 * then serializes the configuration and places each image it refers to next to the file. The
	 * expected I/O and serialization errors are shown in dialogs; anything else is rethrown
	 * unchecked through Lombok.sneakyThrow.
	 */
	public void save(TabFolder folder) {
		try {
			if ( !konfig.checkFromWidgets(folder) ) return;
			
			// Versuch, das Verzeichnis des letzten Zugriffs zu finden
			File file = new File( saveDialog.getFilterPath() );
			// If the last used directory has gone, the dialog starts in the user's home instead.
			if ( !file.exists() ) {
				konfig.boxNotification(stdDirectoryNotApplied, SWT.ICON_WARNING | SWT.OK);
				saveDialog.setFilterPath( System.getProperty(DoorlineKonfig.USER_HOME) );
			}
			
			String str;
			str = saveDialog.open();
			if ( str == null ) return;
			file = new File( str );
			
			// altes File umbenennen
			Path target = null;
			// Keeps one earlier version: the old file is moved to BACKUP_FILENAME in the same
			// directory, replacing an older backup.
			try {	
				if ( file.exists() ) {
					Path source = file.toPath();
					target = source.resolveSibling(BACKUP_FILENAME);
					Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException ioe1) {
				// A failed move is reported, the backup name is removed if present, and saving
				// goes on.
				final String message2 = Messages.getString("DatTransTxt.31");
			    konfig.boxNotification(message2 + ioe1.toString(), SWT.ICON_ERROR | SWT.OK);
			    try {
					Files.deleteIfExists(target);
				} catch (IOException e) { }
			} 

			konfig.collectFromWidgetsAndObjects();
			
			File grafikFile;
			String parent = file.getParent();
			// Image files go into the same directory as the configuration file, which stores only
			// their names.
			try (	FileOutputStream	fos = new FileOutputStream(file);
					ObjectOutputStream	oos = new ObjectOutputStream(fos);	){
				// For each image: when it is in use, its source file is copied or, if a stream
				// from the device or an earlier upload exists, that stream is written and the new
				// name stored; when it is not in use, its name and its preview image are dropped.
				if ( konfDat.lcd.grafikName != null ) {
					if ( konfDat.lcd.farbenOderBilder == false ) {
						if ( tempImgArrayStream == null ) {
							grafikFile = new File(parent, konfDat.lcd.grafikName);
							Files.copy(	konfig.hintergrundGrafik.toPath(),
										grafikFile.toPath(),
										StandardCopyOption.REPLACE_EXISTING );
						} else {
							konfDat.lcd.grafikName = renameAndSaveFromStream(	parent,
																				konfDat.lcd.grafikName,
																				tempImgArrayStream );
						}
					} else {
						konfDat.lcd.grafikName = null;
						anim.tftBackgrImg = null;
					}
				}
				if ( konfDat.logotaste.grafikName != null ) {
					if ( konfDat.logotaste.aktiv ) {
						if ( tempLogoArrayStream == null ) {
							grafikFile = new File(parent, konfDat.logotaste.grafikName);
							Files.copy(	konfig.logoGrafik.toPath(),
										grafikFile.toPath(),
										StandardCopyOption.REPLACE_EXISTING );
						} else {
							konfDat.logotaste.grafikName = renameAndSaveFromStream(	parent,
																					konfDat.logotaste.grafikName,
																					tempLogoArrayStream );
						}
					} else {
						konfDat.logotaste.grafikName = null;
						anim.tftLogoImg = null;
					}
				}
				if ( konfDat.betrieb.grafikName != null ) {
					if ( konfDat.betrieb.modus != KonfigurationsDaten.BetriebRadioSelect.NORMAL ) {
						if ( tempStandbyArrayStream == null ) {
							grafikFile = new File(parent, konfDat.betrieb.grafikName);
							Files.copy(	guiExt.standbyGrafik.toPath(),
										grafikFile.toPath(),
										StandardCopyOption.REPLACE_EXISTING );
						} else {
							konfDat.betrieb.grafikName = renameAndSaveFromStream(	parent,
																					konfDat.betrieb.grafikName,
																					tempStandbyArrayStream );
						}
					} else {
						konfDat.betrieb.grafikName = null;
						anim.tftStandbyImg = null;				}
				}
				String leer = "";
				boolean sbCond = !konfDat.newSwitchBoxPIN.equals(leer) &&
								 !konfDat.oldSwitchBoxPIN.equals(leer);
				boolean ioCond = !konfDat.newIOBoxPIN.equals(leer) &&
						 !konfDat.oldIOBoxPIN.equals(leer);
				// neue PIN wird in der gespeicherten Kopie zur alten PIN
				if ( !sbCond && !ioCond ) {
					oos.writeObject(konfDat);
				} else {
					// With both old and new PIN set for a box, the written copy carries the new
					// PIN as old PIN and an empty new PIN, so a reopened file describes the box
					// after the change; clone() keeps konfDat itself unchanged.
					KonfigurationsDaten copyDat = konfDat.clone();
					if ( sbCond )  {
						copyDat.oldSwitchBoxPIN = konfDat.newSwitchBoxPIN;
						copyDat.newSwitchBoxPIN = "";
					}
					if ( ioCond )  {
						copyDat.oldIOBoxPIN = konfDat.newIOBoxPIN;
						copyDat.newIOBoxPIN = "";
					}
					oos.writeObject(copyDat);
				}
				// The comparison copy is taken from the data as it stands in memory, not from the
				// PIN-adjusted copy on disk.
				compDat = deepCopy(konfDat);
			} catch (InvalidClassException | NotSerializableException | ClassNotFoundException e) {
				str = exceptNotification(e, "");
				konfig.boxNotification(str, SWT.ICON_ERROR | SWT.OK);
			} catch (IOException ioe) {
				final String message3 = Messages.getString("DatTransTxt.34");
				str = exceptNotification(ioe, message3);
			    konfig.boxNotification(str, SWT.ICON_ERROR | SWT.OK);
			}
		} catch (Throwable undeclared) {
			throw Lombok.sneakyThrow(undeclared);
		}
	}

	/**
	 * Lets the user choose a file, deserializes a configuration through the class filter below,
	 * stores a deep copy in compDat and hands the loaded data and the file's directory to the GUI;
	 * checked exceptions outside the I/O handling are rethrown unchecked.
	 */
	public void open() {
		try {
			File file = new File( openDialog.getFilterPath() );
			
			if ( !file.exists() ) {
				konfig.boxNotification(stdDirectoryNotApplied, SWT.ICON_WARNING | SWT.OK);
				openDialog.setFilterPath( System.getProperty(DoorlineKonfig.USER_HOME) );
			}
			
			String str;
			str=openDialog.open();
			if( str == null ) return;
			file = new File( str );
			
			try (	FileInputStream		fis = new FileInputStream(file);
					ObjectInputStream	ois = new ObjectInputStream(fis);	){
				// Only the classes a saved configuration consists of are read; any other class
				// ends in an InvalidClassException.
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
						"core.KonfigurationsDaten*;org.eclipse.swt.graphics.RGB;java.lang.Enum;java.lang.String;java.lang.Object;java.util.ArrayList;!*")); //$NON-NLS-1$
				KonfigurationsDaten lokalDat = (KonfigurationsDaten)ois.readObject();
				// The wave effect is switched off after every load, whatever the file held.
				lokalDat.welle.waveSel = KonfigurationsDaten.WaveRadioSelect.AUS;
				compDat = deepCopy(lokalDat);
				konfig.refreshTopLevelGUI(file.getParent(), null, null, lokalDat);
			} catch (IOException | ClassNotFoundException ioe) {
				final String message1 = Messages.getString("DatTransTxt.35");
				str = exceptNotification(ioe, message1);
			    konfig.boxNotification(str, SWT.ICON_ERROR | SWT.OK);
			}
		} catch (Throwable undeclared) {
			throw Lombok.sneakyThrow(undeclared);
		}
	}

	/**
	 * compDat and the GUI get two separately built default objects, so edits in the GUI cannot
	 * reach the comparison copy.
	 */
	public void origin() {		// Sicherheitshalber vollständige Klone beschicken
		compDat = new KonfigurationsDaten(konfig);
		KonfigurationsDaten lokalDat = new KonfigurationsDaten(konfig);
		konfig.refreshTopLevelGUI(null, null, null, lokalDat);
	}

  /** schließt die Fortschrittsanzeige und zeigt eine Meldung in der GUI an */
  private class GUINotification
      implements
        Runnable
  {
    String message = ""; //$NON-NLS-1$

    /**
     * 1 is the value of SWT.ICON_ERROR, so a notification shows as error unless style is set to
     * SWT.ICON_INFORMATION; run closes the progress dialog, if still open, before the message box.
     */
    int style = 1;

    @Override
    public void run()
    {
      closeProgressShell();
      konfig.boxNotification(message, style | SWT.OK);
    }
  }

  /** Runnable für die Aktualisierung der Fortschrittsanzeige beim Transfer */
  private Runnable refreshProgress = new Runnable()
  {
    // Called once connection and PIN check are through: shows the running text, sets the bar state
    // to SWT.NORMAL (0) and removes the cancel button.
    @Override
    public void run()
    {
      refreshProgressShell(transferMessageRunning, 0);
    }
  };

	private Runnable actualizeProgress = new Runnable() {
		@Override
		public void run() {
			if ( !progressShell.isDisposed() && (progressBar.getStyle() & SWT.INDETERMINATE) == 0 ) {
				// nur bei bestimmter (nicht INDETERMINATE) Fortschrittsanzeige
				int sel = blockZhl * progressBar.getMaximum() / blockAnzahl;
				progressBar.setSelection(sel);
				if ( blockZhl ==  blockAnzahl ) delayForProgressBar = true;
			}
		}
	};

	/**
	 * Starts the detailed phase of a transfer: the first call replaces the indeterminate bar with
	 * a determinate one of the same width and, if detailTxt is set, puts a detail label before it;
	 * later calls only change the label text and reset the bar to 0. The dialog is laid out and
	 * packed afterwards so the new widgets fit.
	 */
	private class ExtendProgress implements Runnable {
		String detailTxt;

		@Override
		public void run() {
			if ( !progressShell.isDisposed() ) {
				if ( (progressBar.getStyle() & SWT.INDETERMINATE) != 0 ) {
					Rectangle rect = progressBar.getBounds();
					progressBar.dispose();
				
					if ( detailTxt != null ) {
						detailLabel = new Label(progressShell, SWT.NONE);
						detailLabel.setBackground(progressShell.getBackground());
						detailLabel.setText(detailTxt);
						GridData grData = new GridData();
						grData.horizontalAlignment = SWT.CENTER;
						detailLabel.setLayoutData(grData);
					}
				
					progressBar = new ProgressBar(progressShell, SWT.HORIZONTAL);
					GridData grData = new GridData( rect.width, -1 );
					grData.horizontalAlignment = SWT.CENTER;
					progressBar.setLayoutData(grData);
				} else {
					detailLabel.setText(detailTxt);
					progressBar.setSelection(0);
				}
			
				progressShell.setActive();
				progressShell.layout();
				progressShell.pack();
			}
		}
	}

	/**
	 * Connects unless a stream was opened before; any failure, runtime exceptions and Errors
	 * included, is shown on the display thread and reported as false, so the callers return before
	 * touching the stream.
	 */
	private boolean bluetoothConnectionAttempt(GUINotification guiNotify) {
		try {
			if( !btEstablished ) {
				sppClient.establish();
			}
		} catch (IOException | MyBluetoothException | InterruptedException | RuntimeException | Error ioe) {
			// A MyBluetoothException's own message is shown as it is; other failures appear with
			// their class name through toString.
			if ( ioe instanceof MyBluetoothException ) {
				guiNotify.message = transferMessageErrorEstablish + ioe.getMessage();
			} else {
				guiNotify.message = transferMessageErrorEstablish + ioe.toString();
			}
			konfig.display.syncExec(guiNotify);
			return false;
		}
		
		return true;
	}

	/**
	 * Writes one block of dataBuf: header, up to 4096 payload bytes from bufIndex, and the CRC32
	 * of header plus payload as a 4-byte int. Header and CRC are built only when blockZhl differs
	 * from blockMerk, so a repeated block goes out unchanged. Example: type 0x30, block 2 and 4096
	 * bytes give header 30 00 02 10 00; an empty dataBuf gives length 0 and sends only header and
	 * CRC.
	 */
	private void blockTransfer(int typ) throws IOException {
		if ( blockMerk != blockZhl ) {
			blockMerk = blockZhl;
			blockLen = Math.min(MAX_DATA_LEN, dataBuf.length - bufIndex);
			
			ByteArrayOutputStream headArrayStream = new ByteArrayOutputStream();
			DataOutputStream headDataStream = new DataOutputStream(headArrayStream);
			headDataStream.writeByte(typ);
			headDataStream.writeShort(blockZhl);
			headDataStream.writeShort(blockLen);
			header = headArrayStream.toByteArray();
			headDataStream.close();
			
			CRC32 crc = new CRC32();
			crc.update(header);
			crc.update(dataBuf, bufIndex, blockLen);
			sum = crc.getValue();
		}

		long itsTime;
		itsTime = new Date().getTime();
		System.out.printf("Sende Typ %02x - Block %d - %d ms\n", typ, blockZhl, (itsTime - timeStamp) );
		timeStamp = itsTime;
		dos.write(header, 0, header.length);
		dos.write(dataBuf, bufIndex, blockLen);
		// The CRC is an unsigned 32-bit value held in a long; the cast keeps its low 32 bits,
		// which the receivers compare as int.
		dos.writeInt((int)sum);
	}

	/**
	 * Returns true at once while a PIN is confirmed. Otherwise opens the PIN dialog on the display
	 * thread and blocks until it is closed, returning whether the user confirmed a PIN rather than
	 * dismissing the window. createPINShell resets pinShellClosed before syncExec returns, so the
	 * wait cannot see a flag left over from an earlier dialog.
	 */
	private boolean pinAuthentication() throws InterruptedException {
		if ( !pinConfirmed ) {
			konfig.display.syncExec( new Runnable() {
				@Override
				public void run() {
					createPINShell();
				}
			} );

			// Waits until the PIN dialog is closed, also when that happened before this point.
			synchronized (txLock) {
				while (!pinShellClosed)
					txLock.wait();
			}
			return pinApplied;
		}
		return true;
	}

	/**
	 * Splits a version reply into firmwareVersion, the text before the first ';', and a number
	 * built from all bytes after it, most significant first. Example: "V1;" followed by 00 00 00
	 * 0F 00 00 00 02 gives 0x0000000F00000002, which the callers read as configuration version 15
	 * and device type 2. Without ';' the whole reply is the version text and 0 is returned; with
	 * more than eight bytes after ';' the earliest are shifted out.
	 */
	private long splitRxVersionString(byte[] feld) {
		long versionUndTyp = 0;
		String answer;
		answer = new String(feld);
		int trennIndex = answer.indexOf(';');
		if ( trennIndex >= 0 ) {
			firmwareVersion = answer.substring( 0, trennIndex );
			for (int i = trennIndex + 1; i < feld.length; i++) {
				versionUndTyp <<= 8;
				versionUndTyp |= feld[i] & 0xFF;
			}
		} else {
			firmwareVersion = answer;
		}
		return versionUndTyp;
	}
	
	/**
	 * Snapshot of one button as the device shows it: size, colours, font, graphic, name, the LCD
	 * background it is drawn over, and the button count and alignment. The upload compares the
	 * snapshot it is about to send with the one recorded for the device to decide whether a button
	 * image must go out; the constructor builds new colour, font and string objects so later edits
	 * of the configuration leave a recorded snapshot as it was.
	 */
	private final class TastenDaten {
		boolean dlBenDefTaste;
		private Point abmessung;
		private RGB hintergrund;
		private RGB vordergrund;
		private FontData fontData;
		private String klingelGrafik;
		private String name;
		private KonfigurationsDaten.LcdConfigData lcd;
		private boolean farbenOderBilder;
		private RGB lcdHintergrund;
		private String lcdGrafik;
		private int anzahl;
		private int align;

		TastenDaten(boolean dlBenDefTaste, Point abmessung, KonfigurationsDaten.KlingeltasteConfigData klingel, String klingelGrafik, KonfigurationsDaten konfDat) {
			this.dlBenDefTaste = dlBenDefTaste;
			this.abmessung = abmessung;
			hintergrund = new RGB(klingel.hintergrundfarbe1.red, klingel.hintergrundfarbe1.green, klingel.hintergrundfarbe1.blue);
			vordergrund = new RGB(klingel.vordergrundfarbe1.red, klingel.vordergrundfarbe1.green, klingel.vordergrundfarbe1.blue);
			fontData = new FontData(klingel.schrift);
			this.klingelGrafik = klingelGrafik;
			char[] feld = klingel.name.toCharArray();
			name  = new String(feld);
			lcd = konfDat.lcd;
			farbenOderBilder = lcd.farbenOderBilder;
			lcdHintergrund = new RGB(lcd.hintergrundfarbe1.red, lcd.hintergrundfarbe1.green, lcd.hintergrundfarbe1.blue);
			// A missing LCD graphic is recorded as an empty string so equals can compare it
			// without a null check.
			if ( lcd.grafikName != null ) {
				feld = lcd.grafikName.toCharArray();
				lcdGrafik = new String(feld);
				} else {
				lcdGrafik = "";					
				}
			anzahl = konfDat.tastenanzahl;
			align = konfDat.verticalAlign;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (object instanceof TastenDaten) {
				TastenDaten td = (TastenDaten)object;
				// The LCD background enters the comparison only in the form in use, its colour
				// when farbenOderBilder is true and otherwise its graphic name; dlBenDefTaste
				// takes no part.
				if( farbenOderBilder == td.farbenOderBilder &&
					anzahl == td.anzahl &&
					align == td.align &&
					((farbenOderBilder && lcdHintergrund.equals(td.lcdHintergrund)) ||
					  (!farbenOderBilder && lcdGrafik.equals(td.lcdGrafik))  )  &&
					 abmessung.equals(td.abmessung)    &&
					hintergrund.equals(td.hintergrund) &&
					vordergrund.equals(td.vordergrund) &&
					fontData.equals(td.fontData)       &&
					klingelGrafik.equals(td.klingelGrafik) &&
					name.equals(td.name) ) {
					return true;
				}
			} 
			return false;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Mixes the compared fields in the usual 31-multiplier way, so equal snapshots give
			// equal hashes.
			final int prime = 31;
			int result = 1;
			// Only what equals compares: not dlBenDefTaste, and of the LCD background only the
			// part that farbenOderBilder selects.
			result = prime * result + ((abmessung == null) ? 0 : abmessung.hashCode());
			result = prime * result + (farbenOderBilder ? 1231 : 1237);
			result = prime * result + ((fontData == null) ? 0 : fontData.hashCode());
			result = prime * result + ((hintergrund == null) ? 0 : hintergrund.hashCode());
			result = prime * result + ((klingelGrafik == null) ? 0 : klingelGrafik.hashCode());
			result = prime * result + (farbenOderBilder ? lcdHintergrund.hashCode() : lcdGrafik.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((vordergrund == null) ? 0 : vordergrund.hashCode());
			return result;
		}
	}

  /**
   * Überträgt die Konfigurationsdaten bzw. die Firmware zum Gerät.
   */
  public class UploadSending
      implements
        Runnable
  {
    /**
     * hält die Tasteninformationsklasse für das Ermitteln der aktuellen Konfiguration für den Upload.
     */
    private final TastenDaten[] buttonsToSend = new TastenDaten[DoorlineKonfig.MAX_KLINGELTASTEN];

    /** hält das zu merkende TFT-Bild */
    private BufferedImage tempImgToSend;

    /** gibt an, ob Firmware geflashed wird */
    private boolean fwUpdate;
		/**
		 * Shared between the display-thread Runnable in createOriginalTFTImage and the upload
		 * thread: originalIndex selects the button, originalImageArray takes the redraw result,
		 * and originalPref and originalBackgr are passed to both the redraw and the layout call.
		 */
		private int [] originalImageArray;
		private Point originalPref = new Point(0, 0);
		private RGB originalBackgr = new RGB(0, 0, 0);
		private int originalIndex;
		/**
		 * Runs only when extProgress has had a detail text, which is when detailLabel exists; it
		 * changes both labels as the completion block goes out.
		 */
		private Runnable holdProgress = new Runnable()
		{
			@Override
			public void run()
			{
				progressLabel.setText(Messages.getString("DatTransTxt.39"));
				detailLabel.setText(Messages.getString("DatTransTxt.40"));
				progressShell.setActive();
				progressShell.layout();
				progressShell.pack();
			}
		};

		/**
		 * fwUpdate true sends the firmware file instead of date, configuration, images and sounds.
		 */
		public UploadSending(final boolean fwUpdate)
		{
			this.fwUpdate = fwUpdate;
		}

		// convert a RGB colour into RGB565 ready for TFT use
		private int rgb2pixel565(final RGB rgb)
		{
			// Keeps the top 5 bits of red, 6 of green and 5 of blue: RGB(255, 128, 64) gives
			// 0xF800 | 0x0400 | 0x0008 = 0xFC08.
			return ((rgb.red & 0xf8) << 8) | ((rgb.green & 0xfc) << 3) | (rgb.blue >> 3);
		} /* rgb2pixel565 */

		/**
		 * Writes KonfigurationsDaten.PHASEN time phases of six bytes each: weekday range, start
		 * hour and minute, end hour and minute; readPhasen reads the same layout back.
		 */
		private void writePhasen(final DataOutputStream dos, final KonfigurationsDaten.TuerAufTaste.Schaltphase [] phase) throws IOException
		{
			for (int j = 0; j < KonfigurationsDaten.PHASEN; j++)
			{
				dos.writeByte(phase[j].wochentageAnfang);
				dos.writeByte(phase[j].wochentageEnde);
				dos.writeByte(phase[j].anfang.stunde);
				dos.writeByte(phase[j].anfang.minute);
				dos.writeByte(phase[j].ende.stunde);
				dos.writeByte(phase[j].ende.minute);
			}
		} /* writePhasen */

		/**
		 * Writes a PIN as one length byte and twelve digit-code bytes padded with 0, so every PIN
		 * takes 13 bytes. Example: "12#" gives 03 01 02 0C and nine zeros. A character outside
		 * dtmfChars has no code and makes the call fail with an exception, and more than twelve
		 * characters do not fit buf.
		 */
		private void writePIN(final DataOutputStream dos, final String pin) throws IOException
		{
			byte [] buf = new byte [PIN_LIMIT_MAX]; // PIN-Ziffern (HEX)
			char [] ca = pin.toCharArray();
			for (int j = 0; j < ca.length; j++)
			{
				buf[j] = dtmfMap.get(ca[j]).byteValue();
			}
			dos.writeByte(ca.length);
			dos.write(buf, 0, buf.length);
		} /* writePIN */

		/**
		 * Serializes the configuration into the device's record layout and fills buttonsToSend and
		 * equalsResult on the way. Field order and widths must match retrieveKonfDatFromDownload,
		 * which reads the same layout back. tastenKoordDL must already hold the rectangles from
		 * createOriginalTFTImage or createOriginalLogoImage; strings go out through writeBytes,
		 * one low byte per character, each ended by a zero byte.
		 */
		private byte [] prepareKonfDatForUpload() throws IOException
		{
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(KONFIG_STREAM_SIZE);
					DataOutputStream dos = new DataOutputStream(baos);)
			{
				dos.writeInt(konfDat.lcID);
				dos.writeInt(konfDat.gespraechsdauer);
				// Seconds in the configuration, milliseconds on the device: 5 is sent as 5000 and
				// the reader divides by 1000 again.
				dos.writeInt(konfDat.aktivierungsdauer * 1000);
				dos.writeInt(konfDat.tueroeffnerzeit * 1000);
				dos.writeInt(konfDat.switchBoxTyp);
				writePIN(dos, konfDat.oldSwitchBoxPIN);
				writePIN(dos, konfDat.newSwitchBoxPIN);
				dos.writeInt(konfDat.ioModulTyp);
				writePIN(dos, konfDat.oldIOBoxPIN);
				writePIN(dos, konfDat.newIOBoxPIN);
				// Brightness 0.0 to 1.0 sent as percent: 0.75 gives 75.
				dos.writeByte((int) (konfDat.lcd.helligkeit * 100f));
				// The background graphic flag is true only when neither the logo nor colour mode
				// is on; only then does its name precede the terminating zero.
				boolean fob = konfDat.logotaste.aktiv || konfDat.lcd.farbenOderBilder;
				dos.writeBoolean(!fob);
				dos.writeShort(rgb2pixel565(konfDat.lcd.hintergrundfarbe1));
				if (!fob && konfDat.lcd.grafikName != null)
				{
					dos.writeBytes(konfDat.lcd.grafikName);
				}
				dos.writeByte(0);

				// Wave colour as percent of 255 in blue, red, green order, truncated: 128 gives
				// 12800 / 255 = 50.
				dos.writeByte(konfDat.welle.waveSel.ordinal());
				dos.writeByte((konfDat.welle.farbe.blue * 100 / 255));
				dos.writeByte((konfDat.welle.farbe.red * 100 / 255));
				dos.writeByte((konfDat.welle.farbe.green * 100 / 255));
				dos.writeByte((int) (konfDat.welle.hellWechselnd * 100f));

				// Sent one higher, so the reader can treat 0 as not set.
				dos.writeByte(konfDat.rahmen.frameSel.ordinal() + 1);

				// RGB factors in range 0=lowest to 100=highest
				float farbe = konfDat.rahmen.farbe.blue * 100.0F / 255F;
				// Rounded here, unlike the wave colour: 128 gives 50.2 + 0.5, written as 50, and
				// componentsToRGB turns 50 back into 128.
				dos.writeByte((int) (farbe + 0.5F));
				farbe = konfDat.rahmen.farbe.red * 100f / 255f;
				dos.writeByte((int) (farbe + 0.5F));
				farbe = konfDat.rahmen.farbe.green * 100f / 255f;
				dos.writeByte((int) (farbe + 0.5F));
				dos.writeByte((int) (konfDat.rahmen.hellWechselnd * 100f));
				dos.writeByte(konfDat.rahmen.hausFarbe.red);
				dos.writeByte(konfDat.rahmen.hausFarbe.green);
				dos.writeByte(konfDat.rahmen.hausFarbe.blue);
				dos.writeBoolean(konfDat.codeschloss);
				writePIN(dos, konfDat.codeschlossPin);
				dos.writeByte(konfDat.ledSpeed);
				dos.writeBoolean(konfDat.lichtsensor);
				dos.writeByte(konfDat.rufdauer);
				// Door opener function as 1 (on) or 10 (off); the reader takes any value other
				// than 10 as on.
				dos.writeByte(konfDat.tueroeffnerfunktion ? 1 : 10);

				// One byte per contact, then its time phases: the function code is read back from
				// the high nibble (& 0xF0), and the low nibble holds the button index for KLINGEL
				// or the door or brightness flag in bit 0 for NACHWAHL and BEWEGUNG.
				for (int i = 0; i < konfDat.kontakt.funktion.length; i++)
				{
					int funktionDL;
					if (konfDat.kontakt.funktion[i] == DoorlineKonfig.SchaltKont.KLINGEL)
						funktionDL = DoorlineKonfig.SchaltKont.KLINGEL | konfDat.kontakt.taste[i];
					else if (konfDat.kontakt.funktion[i] == DoorlineKonfig.SchaltKont.NACHWAHL)
						funktionDL = konfDat.kontakt.tuer[i] ? DoorlineKonfig.SchaltKont.NACHWAHL | 0b00000001 : DoorlineKonfig.SchaltKont.NACHWAHL;
					else if (konfDat.kontakt.funktion[i] == DoorlineKonfig.SchaltKont.BEWEGUNG)
						funktionDL = konfDat.kontakt.hell[i] ? DoorlineKonfig.SchaltKont.BEWEGUNG | 0b00000001 : DoorlineKonfig.SchaltKont.BEWEGUNG;
					else
						funktionDL = DoorlineKonfig.SchaltKont.ZEIT;

					dos.writeByte(funktionDL);
					writePhasen(dos, konfDat.kontakt.phase[i]);
				}

				dos.writeByte(konfDat.tastenanzahl);
				dos.writeByte(konfDat.verticalAlign);
				dos.writeByte(konfDat.betrieb.modus.ordinal()); // Radio-Betrieb
																// / Informations-Terminal
																// aktiv ?
				if (konfDat.betrieb.modus != KonfigurationsDaten.BetriebRadioSelect.NORMAL && konfDat.betrieb.grafikName != null)
				{
					// The standby graphic name goes out only in a mode other than NORMAL.
					dos.writeBytes(konfDat.betrieb.grafikName);
				}
				dos.writeByte(0);
				// Ruhefunktion Informations-Terminal
				dos.writeByte(konfDat.betrieb.inaktiv.stunde);
				dos.writeByte(konfDat.betrieb.inaktiv.minute);
				dos.writeByte(konfDat.betrieb.zugang.stunde);
				dos.writeByte(konfDat.betrieb.zugang.minute);
				dos.writeByte(konfDat.betrieb.standby.stunde);
				dos.writeByte(konfDat.betrieb.standby.minute);
				// Graphic per button slot: empty for unused slots and colour-mode buttons, the
				// logo's graphic for every used slot when the logo is active, otherwise the file
				// chosen by grafikIndex.
				String [] klingelGrafik = new String [DoorlineKonfig.MAX_KLINGELTASTEN];
				boolean dlBenDefTaste = true;
				for (int i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++)
				{
					final String grafik;
					if (i < konfDat.tastenanzahl)
					{
						// nicht verwendete Grafiken leer lassen
						if (konfDat.logotaste.aktiv || !konfDat.klingel[i].farbenOderBilder)
						{
							if (konfDat.logotaste.aktiv)
							{
								grafik = konfDat.logotaste.grafikName;
							} else
								grafik = anim.klGrafik.getFiles()[konfDat.klingel[i].grafikIndex];
						} else
							grafik = "";
					} else
						grafik = "";
					klingelGrafik[i] = grafik;
					if (i < konfDat.tastenanzahl)
					{
						// Snapshot of what is about to be sent, compared with receivedButtons
						// below and recorded as the device's state once the upload succeeds.
						Point abmessung = new Point(tastenKoordDL[i].width, tastenKoordDL[i].height);

						buttonsToSend[i] = new TastenDaten(true, abmessung, konfDat.klingel[i], grafik, konfDat);
					} else
					// nicht verwendete Tasten ohne Groesse und Position
					{
						tastenKoordDL[i] = new Rectangle(0, 0, 0, 0);
					}
				}

				// Marks buttons whose image can be skipped. If nothing is recorded for the device
				// or its first button is user-defined, each button is compared on its own; if the
				// device shows its own default buttons, images are skipped only when all snapshots
				// match, and then dlBenDefTaste goes out as false. With the logo active only the
				// logo is considered, and it is skipped once a logo stream exists.
				if (!konfDat.logotaste.aktiv)
				{
					if (receivedButtons[0] == null || receivedButtons[0].dlBenDefTaste)
					{
						for (int i = 0; i < konfDat.tastenanzahl; i++)
						{
							if (buttonsToSend[i].equals(receivedButtons[i])) // Tasten-Daten einzeln abgleichen
							{
								equalsResult[i] = true;
							}
						}
					} else
					{
						// nur wenn alle Tasten gleich sind
						int i;
						for (i = 0; i < konfDat.tastenanzahl; i++)
						{
							if (!buttonsToSend[i].equals(receivedButtons[i]))
								break;
						}
						if (i == konfDat.tastenanzahl)
						{
							Arrays.fill(equalsResult, true);
							dlBenDefTaste = false;
						}
					}
				} else
				{
					if (tempLogoArrayStream != null)
					{
						equalsResult[0] = true;
					}
				}
				// Fixed part of the record for all MAX_KLINGELTASTEN slots, used or not: rectangle
				// as four shorts, active, user-defined and sound flags, colours as RGB565, then
				// zero-terminated font, graphic, sound file and name.
				for (int i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++)
				{
					dos.writeShort(tastenKoordDL[i].x);
					dos.writeShort(tastenKoordDL[i].y);
					dos.writeShort(tastenKoordDL[i].width);
					dos.writeShort(tastenKoordDL[i].height);
					boolean aktiv = i < konfDat.tastenanzahl;
					dos.writeBoolean(aktiv);
					dos.writeBoolean(dlBenDefTaste);
					// For button 0 with the logo active the sound settings come from the logo,
					// otherwise from the button.
					final boolean klang = (i == 0 && konfDat.logotaste.aktiv) ? konfDat.logotaste.klang : konfDat.klingel[i].klang;
					dos.writeBoolean(klang);
					dos.writeShort(rgb2pixel565(konfDat.klingel[i].hintergrundfarbe1));
					dos.writeShort(rgb2pixel565(konfDat.klingel[i].vordergrundfarbe1));
					dos.writeBytes(konfDat.klingel[i].schrift);
					dos.writeByte(0);
					dos.writeBytes(klingelGrafik[i]);
					dos.writeByte(0);
					String wavFile = "";
					if (klang == true)
					{
						final int klangIndex = (i == 0 && konfDat.logotaste.aktiv) ? konfDat.logotaste.klangIndex : konfDat.klingel[i].klangIndex;
						// Sound names are sent in upper case, and the same string goes into
						// soundsToSend, which is compared with receivedSounds to decide whether a
						// sound must be sent.
						wavFile = anim.klGrafik.getSoundFiles()[klangIndex].toUpperCase(Locale.GERMAN);
						dos.writeBytes(wavFile);
					}
					dos.writeByte(0);
					dos.writeBytes(konfDat.klingel[i].name);
					dos.writeByte(0);
					soundsToSend[i] = wavFile;
					byte [] buf = null;
					// Each phone number takes MAX_RUFNUMMER_LAENGE + 1 bytes of digit codes padded
					// with 0x0F; the reader stops at the first 0x0F, so a number of
					// MAX_RUFNUMMER_LAENGE digits still ends in one.
					for (int j = 0; j < DoorlineKonfig.MAX_RUFNUMMERN_PRO_TASTE; j++)
					{
						// leeres Array initialisieren
						buf = new byte [DoorlineKonfig.MAX_RUFNUMMER_LAENGE + 1];
						Arrays.fill(buf, (byte) 0x0f);
						char [] ca = konfDat.klingel[i].nummer[j].toCharArray();
						for (int k = 0; k < ca.length; k++)
						{
							buf[k] = dtmfMap.get(ca[k]).byteValue();
						}
						dos.write(buf, 0, buf.length);
					}
					// Sent zero-based; the reader adds 1 again.
					dos.writeByte(konfDat.klingel[i].switchBoxTln - 1);
					// Button PIN in the writePIN layout but padded with 0x0F; getPIN reads it by
					// its length byte and skips the rest, so the pad value is never interpreted.
					buf = new byte [PIN_LIMIT_MAX]; // PIN-Ziffern (HEX)
					Arrays.fill(buf, (byte) 0x0f);
					char [] ca = konfDat.klingel[i].pin.toCharArray();
					for (int j = 0; j < ca.length; j++)
					{
						buf[j] = dtmfMap.get(ca[j]).byteValue();
					}
					dos.writeByte(ca.length);
					dos.write(buf, 0, buf.length);
					dos.writeByte(konfDat.klingel[i].weiter);
					dos.writeByte(konfDat.klingel[i].tuerAuf.modus);
					writePhasen(dos, konfDat.klingel[i].tuerAuf.phase);
				}
				return baos.toByteArray();
			}
		}

		/**
		 * Adds a short writer that puts the low byte first, the order of the device's pixel
		 * buffers, unlike the big-endian header fields.
		 */
		private class LittleEndianDataOutputStream extends DataOutputStream {

			LittleEndianDataOutputStream(OutputStream out) {
				super(out);
			}

			/**
			 * Example: 0xFC08 goes out as 08 FC.
			 */
			void writeLEShort(int v) throws IOException {
				write(v & 0xFF);
				write((v >> 8) & 0xFF);
			}
		}

		/**
		 * Renders the full screen as the device will show it: background from tempImgArrayStream,
		 * from the background file scaled to 480 × 272, or the display colour, then each button on
		 * top. Only a file-loaded background is kept in tempImgToSend, and only then does
		 * TX_BACKGR_PREP send it. Each button is first redrawn on the display thread through
		 * syncExec, then drawn into the image, and its device rectangle stored in tastenKoordDL.
		 */
		private BufferedImage createOriginalTFTImage() throws IOException {
			BufferedImage original = new BufferedImage (DL_TFT_WIDTH, DL_TFT_HEIGHT, BufferedImage.TYPE_USHORT_565_RGB);
			Graphics2D g2 = original.createGraphics();
			// Cleared so a background from an earlier upload is not sent again when this one has
			// none from a file.
			tempImgToSend = null;
			// Hintergrundbild bei Klingeltasten, Farbbild wird nacher darüber gerendert
			if (!konfDat.lcd.farbenOderBilder && konfDat.lcd.grafikName != null) {
				if (tempImgArrayStream != null) {
					byte[] buf = tempImgArrayStream.toByteArray();
					g2.drawImage(ImageIO.read(new ByteArrayInputStream(buf)), 0, 0, null);
				} else {
					if (!konfig.hintergrundGrafik.exists()) {
						// A missing file, or one ImageIO cannot read (read returns null), ends the
						// upload with the matching text from konfig.fileMessages.
						throw new IOException(konfig.fileMessages[anim.NOT_FOUND]);
					}
					Image localImg = ImageIO.read(konfig.hintergrundGrafik);
					if (localImg == null) {
						throw new IOException(konfig.fileMessages[anim.INVALID_FORMAT]);
					}
					localImg = localImg.getScaledInstance(DL_TFT_WIDTH, DL_TFT_HEIGHT, Image.SCALE_SMOOTH);
					tempImgToSend = new BufferedImage(DL_TFT_WIDTH, DL_TFT_HEIGHT, BufferedImage.TYPE_USHORT_565_RGB);
					tempImgToSend.createGraphics().drawImage(localImg, 0, 0, null);
					g2.drawImage(tempImgToSend, 0, 0, null);
				}
			} else {
				// Colour mode: the whole screen is cleared to the display colour.
				g2.setBackground(anim.displColor);
				g2.clearRect(0, 0, DL_TFT_WIDTH, DL_TFT_HEIGHT);
			}
			// Zu oberst das Layout
			Runnable redrawOriginal = new Runnable() {
				public void run() {
					originalImageArray = konfig.klingeltastenRedrawOriginal(
							originalIndex,
							konfDat.tastenanzahl,
							anim.scaleFactorX,
							anim.scaleFactorY,
							originalPref,
							originalBackgr);
				}
			};
			// originalIndex is a field so the Runnable can read it; syncExec blocks until the
			// redraw is done, so the layout call always works on the result for the same index.
			for (originalIndex = 0; originalIndex < konfDat.tastenanzahl; originalIndex++) {
				// Original Redraw Farbbild-Taste an Image Processor übergeben
				konfig.display.syncExec(redrawOriginal);
				tastenKoordDL[originalIndex] = anim.klingeltastenLayoutOriginal(
						g2, 
						originalIndex, 
						konfDat.tastenanzahl, 
						anim.scaleFactorX, 
						anim.scaleFactorY, 
						originalImageArray, 
						originalPref, 
						originalBackgr);
			}
			return original;
		}
		
		/**
		 * Builds the full-screen logo image scaled from the logo file; with a logo stream already
		 * present the image stays blank, since the logo is then marked as not to be sent and the
		 * blank image is not stored. The logo rectangle covers the whole screen, which the
		 * download uses to recognise the logo by its height of 272.
		 */
		private BufferedImage createOriginalLogoImage() throws IOException {
			BufferedImage original = new BufferedImage (DL_TFT_WIDTH, DL_TFT_HEIGHT, BufferedImage.TYPE_USHORT_565_RGB);
			Graphics2D g2 = original.createGraphics();
			if (tempLogoArrayStream == null) {
				if (!konfig.logoGrafik.exists()) {
					throw new IOException(konfig.fileMessages[anim.NOT_FOUND]);
				}
				Image localImg = ImageIO.read(konfig.logoGrafik);
				if (localImg == null) {
					throw new IOException(konfig.fileMessages[anim.INVALID_FORMAT]);
				}
				localImg = localImg.getScaledInstance(DL_TFT_WIDTH, DL_TFT_HEIGHT, Image.SCALE_SMOOTH);
				g2.drawImage(localImg, 0, 0, null);
			}
			tastenKoordDL[0] = new Rectangle(0, 0, DL_TFT_WIDTH, DL_TFT_HEIGHT);
			return original;
		}

		/**
		 * Cuts the button's rectangle from the screen image and copies it into a new image of
		 * exactly that size, since getSubimage shares the parent's pixel array and its buffer
		 * would still hold the whole screen. The pixels are then written low byte first. Example:
		 * a 200 × 100 button gives 20000 pixels, 40000 bytes and 40000 / 4096 + 1 = 10 blocks.
		 */
		private byte[] prepareButtonImgForUpload(int index, BufferedImage original) throws IOException {
			BufferedImage bi = original.getSubimage(
					tastenKoordDL[index].x, 
					tastenKoordDL[index].y, 
					tastenKoordDL[index].width, 
					tastenKoordDL[index].height);
			BufferedImage bi2 = new BufferedImage(tastenKoordDL[index].width, tastenKoordDL[index].height, BufferedImage.TYPE_USHORT_565_RGB);		
			bi2.createGraphics().drawImage(bi, 0, 0, null);
			Raster r = bi2.getData();
			DataBufferUShort db= (DataBufferUShort) r.getDataBuffer();
			short[] buf= db.getData();
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(256 * 256 * 2);
						LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(baos);) {				
				// In test mode only 8192 pixels, 16384 bytes, are written.
				int len = testProperty ? 8192 : buf.length;
				for (int i = 0; i < len; i ++)
					dos.writeLEShort(buf[i]);
				return baos.toByteArray();
			}
		}

		/**
		 * Loads the button's sound from the class path (KLANG_DIR plus file name) into one array;
		 * the size comes from available(), and a single read must return exactly that many bytes,
		 * otherwise the upload stops with an IOException. In test mode exactly 16384 bytes must be
		 * read.
		 */
		private byte[] prepareSoundForUpload(int index) throws IOException {
			InputStream inStream = this.getClass().getResourceAsStream(DoorlineKonfig.KLANG_DIR + anim.klGrafik.getSoundFiles()[konfDat.klingel[index].klangIndex]);
			if (inStream == null) throw new IOException(konfig.soundNotFound);
			try (BufferedInputStream bis = new BufferedInputStream(inStream);){
				int len = testProperty ? 16384 : bis.available();
				byte[] feld = new byte[len];
				if (bis.read(feld) != len)
					throw new IOException(Messages.getString("DatTransTxt.43")); //$NON-NLS-1$
				return feld;
			}
		}

		// Überprüft wurde die Hintergrundgrafik schon in createOriginalTFTImage
		private byte[] prepareBackgrImgForUpload() throws IOException {
			// Needs tempImgToSend from createOriginalTFTImage; all 130560 pixels become 261120
			// bytes in 64 blocks, or 80 × 120 = 9600 pixels in test mode.
			Raster r = tempImgToSend.getData();
			DataBufferUShort dBuf= (DataBufferUShort) r.getDataBuffer();
			short[] buf= dBuf.getData();
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(TFT_BUFFER_SIZE);
					LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(baos);) {				
				int len = testProperty ? 80 * 120 : buf.length;
				for (int i = 0; i < len; i ++)
					dos.writeLEShort(buf[i]);
				return baos.toByteArray();
			}
		}

		/**
		 * Scales the standby file to the full screen; a missing or unreadable file raises an
		 * IOException with the matching message.
		 */
		private BufferedImage createOriginalStandbyImage() throws IOException {
			BufferedImage original = new BufferedImage (DL_TFT_WIDTH, DL_TFT_HEIGHT, BufferedImage.TYPE_USHORT_565_RGB);
			Graphics2D g2 = original.createGraphics();
			if (!guiExt.standbyGrafik.exists()) {
				throw new IOException(konfig.fileMessages[anim.NOT_FOUND]);
			}
			Image localImg = ImageIO.read(guiExt.standbyGrafik);
			if (localImg == null) {
				throw new IOException(konfig.fileMessages[anim.INVALID_FORMAT]);
			}
			localImg = localImg.getScaledInstance(DL_TFT_WIDTH, DL_TFT_HEIGHT, Image.SCALE_SMOOTH);
			g2.drawImage(localImg, 0, 0, null);
			return original;
		}

		/**
		 * Same encoding as the background, 480 × 272 pixels low byte first, 261120 bytes, without
		 * a test-mode cut.
		 */
		private byte[] prepareStandbyImgForUpload(BufferedImage bi) throws IOException {
			Raster r = bi.getData();
			DataBufferUShort dBuf= (DataBufferUShort) r.getDataBuffer();
			short[] buf= dBuf.getData();
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(TFT_BUFFER_SIZE);
					LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(baos);) {				
				for (int i = 0; i < buf.length; i ++)
					dos.writeLEShort(buf[i]);
				return baos.toByteArray();
			}
		}

		/**
		 * Seven bytes of local time: second, minute, hour, weekday with Sunday as 0 (Calendar
		 * counts it as 1), day of month, month 1 to 12 (Calendar counts from 0), and the last two
		 * digits of the year.
		 */
		private byte[] prepareDateTimeForUpload() {
			byte[] feld = new byte[7];
			Calendar cal = Calendar.getInstance();
			feld[0] = (byte) cal.get(Calendar.SECOND);
			feld[1] = (byte) cal.get(Calendar.MINUTE);
			feld[2] = (byte) cal.get(Calendar.HOUR_OF_DAY);
			feld[3] = (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1);
			feld[4] = (byte) cal.get(Calendar.DAY_OF_MONTH);
			feld[5] = (byte) (cal.get(Calendar.MONTH) + 1);
			feld[6] = (byte) ((cal.get(Calendar.YEAR) - 2000) % 100);
			return feld;
		}

    /**
     * Drives the upload: connects, asks for the PIN if needed, starts UploadReceiving and then
     * sends what the state set by the receiver asks for until END or an interrupt. Each TX_*_PREP
     * state prepares an item and computes its block count, and the matching data state sends one
     * block per pass before handing over to RX_ACK. After the receiver has ended, the finally
     * block closes the connection and, on success, records what the device now holds.
     */
    @Override
    public void run()
    {
      String tasteTxt = Messages.getString("DatTransTxt.44"); //$NON-NLS-1$
      String klangTxt = Messages.getString("DatTransTxt.45"); //$NON-NLS-1$
      String transferMessageErrorSwitchBox = Messages.getString("DatTransTxt.46"); //$NON-NLS-1$

      String exceptionMessage = transferMessageErrorEstablish;
      /** Fehlercode der Übertragung */
      TransferResult result = TransferResult.OK;
      GUINotification guiNotify = new GUINotification();
      ExtendProgress extProgress = new ExtendProgress();
      // Stays null until the PIN check has passed, so the finally block joins only a receiver that
      // was started.
      Thread receiveThread = null;
      // merkt sich die erfolgreich gesendeten Tastendaten und Klänge
      boolean[] buttonsSent = new boolean[DoorlineKonfig.MAX_KLINGELTASTEN];
      boolean[] soundsSent = new boolean[DoorlineKonfig.MAX_KLINGELTASTEN];

      /**
       * hält für den Upload das aus der Konfiguration erzeugte TFT-Bild
       */
      BufferedImage originalTFTImage = null;

      BufferedImage originalStandbyImage = null;

      // Bluetooth-Adapter und Verbindung initialisieren
      if (!bluetoothConnectionAttempt(guiNotify))
        return;

      try
      {
        uploadState = UploadStates.IDLE;
        lastUpState = UploadStates.IDLE;
        // Cleared so the finally block closes only a stream opened by this run.
        dos = null;

        sppClient.openStream(); // vorher Verbindung aufbauen

        dos = sppClient.streamConnection.openDataOutputStream();

        btEstablished = true;

        // Kommunikationstest mit Pinabfrage
        if (!pinAuthentication())
        {
          // The finally block still runs and closes the connection; pinApplied is false then, so
          // no success message appears.
          return;
        }

        // Laufzähler für die Übertragung besetzen
        blockMerk = -1;
        // Fresh counters for this transfer; blockMerk -1 above forces blockTransfer to build the
        // first header, and repeatLimit 1 gives the identification no retry.
        blockZhl = 0;
        bufIndex = 0;
        tastenZhl = 0;
        repeatLimit = 1;

        // Empfangsarray für die Klingeltastenvergleiche anlegen
        equalsResult = new boolean[DoorlineKonfig.MAX_KLINGELTASTEN];

        exceptionMessage = transferMessageErrorTrans;

        // Empfangsthread starten
        konfig.display.syncExec(refreshProgress);

        // The receiver opens the input stream and sets TX_KENNUNG; until then the loop below only
        // waits on txLock.
        receiveThread = new Thread(new UploadReceiving(fwUpdate),
            "BT-UploadReceiving"); //$NON-NLS-1$
        receiveThread.start();

        Thread.sleep(1000);

        // Endlos-Schleife in der der Upstream gemanagt wird
        while (uploadState != UploadStates.END
            && !Thread.currentThread().isInterrupted())
        {
          switch (uploadState)
          {
            // Identification string, ":2003" for a firmware update and ":2000" for a configuration
            // upload; it goes out without block framing and the receiver expects a single ACK.
            case TX_KENNUNG:
              if (!fwUpdate)
                dataBuf = ":2000\r".getBytes(); //$NON-NLS-1$
              else
                dataBuf = ":2003\r".getBytes(); //$NON-NLS-1$
              timeStamp = new Date().getTime();

              blockAnzahl = 1;
              dos.write(dataBuf, 0, dataBuf.length);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_VERSION:
              dataBuf = new byte[4];
              blockAnzahl = 1;

              // Protokollversion 15, höchstwertiges Byte zuerst
              dataBuf[0] = (byte) (konfDat.configVersion >> 24);
              dataBuf[1] = (byte) (konfDat.configVersion >> 16);
              dataBuf[2] = (byte) (konfDat.configVersion >> 8);
              dataBuf[3] = (byte) (konfDat.configVersion);
              blockTransfer(Block.VERSION);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_VERSION;
              break;
            case TX_PIN:
              // The PIN goes out as the bytes of its characters, not as digit codes.
              dataBuf = requestedPIN.getBytes();
              blockAnzahl = 1;

              blockTransfer(Block.PIN_REQUEST);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_PIN;
              break;
            case TX_DATE:
              dataBuf = prepareDateTimeForUpload();
              blockAnzahl = 1;

              blockTransfer(Block.DATE_TIME);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            // The screen image must be built first, since it sets tastenKoordDL, which the
            // configuration record contains.
            case TX_KONF_PREP:
              if (!konfDat.logotaste.aktiv)
                originalTFTImage = createOriginalTFTImage();
              else
                originalTFTImage = createOriginalLogoImage(); // alternatives TFT-Bild
              dataBuf = prepareKonfDatForUpload();

              // Example: a 3000-byte record gives 3000 / 4096 + 1 = 1 block; a length that is a
              // multiple of 4096 gets one more, empty block.
              blockAnzahl = (dataBuf.length / MAX_DATA_LEN) + 1;

              uploadState = UploadStates.TX_KONF_DATA;
              break;
            case TX_KONF_DATA:
              blockTransfer(Block.KONF_DATA);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_BUTTON_PREP:
              // Fortschritts-Detail-Info füllen
              extProgress.detailTxt = tasteTxt + (tastenZhl + 1);
              konfig.display.syncExec(extProgress);

              dataBuf = prepareButtonImgForUpload(tastenZhl,
                  originalTFTImage);
              // Marked as sent already here; the mark only takes effect if the whole upload
              // succeeds.
              buttonsSent[tastenZhl] = true;
              blockAnzahl = (dataBuf.length / MAX_DATA_LEN) + 1;

              uploadState = UploadStates.TX_BUTTON_DATA;
              break;
            case TX_BUTTON_DATA:
              // Each button has its own block type, 0x40 plus its index.
              blockTransfer(Block.BUTTON + tastenZhl);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_SOUND_PREP:
              // Fortschritts-Detail-Info füllen
              extProgress.detailTxt = klangTxt + (tastenZhl + 1);
              konfig.display.syncExec(extProgress);

              dataBuf = prepareSoundForUpload(tastenZhl);
              soundsSent[tastenZhl] = true;

              blockAnzahl = (dataBuf.length / MAX_DATA_LEN) + 1;

              uploadState = UploadStates.TX_SOUND_DATA;
              break;
            case TX_SOUND_DATA:
              blockTransfer(Block.SOUND + tastenZhl);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            // The background is sent only when createOriginalTFTImage took it from the file;
            // otherwise this step is skipped.
            case TX_BACKGR_PREP:
              if (!konfDat.logotaste.aktiv && tempImgToSend != null)
              {
                extProgress.detailTxt = hgrBildTxt;
                konfig.display.syncExec(extProgress);
                dataBuf = prepareBackgrImgForUpload();

                blockAnzahl = (dataBuf.length / MAX_DATA_LEN) + 1;

                uploadState = UploadStates.TX_BACKGR_DATA;
              }
              else
                uploadState = UploadStates.TX_STANDBY_PREP;
              break;
            case TX_BACKGR_DATA:
              blockTransfer(Block.BACKGR);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            // The standby image is sent only in a mode other than NORMAL and while no standby
            // stream exists; the finally block then stores one, so the next upload skips it.
            case TX_STANDBY_PREP:
              if (konfDat.betrieb.modus != KonfigurationsDaten.BetriebRadioSelect.NORMAL
                  && tempStandbyArrayStream == null)
              {
                extProgress.detailTxt = standbyBildTxt;
                konfig.display.syncExec(extProgress);
                originalStandbyImage = createOriginalStandbyImage();
                dataBuf = prepareStandbyImgForUpload(originalStandbyImage);

                blockAnzahl = (dataBuf.length / MAX_DATA_LEN) + 1;

                uploadState = UploadStates.TX_STANDBY_DATA;
              }
              else
                uploadState = UploadStates.TX_COMPLETE;
              break;
            case TX_STANDBY_DATA:
              blockTransfer(Block.STANDBY);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            // Firmware upload: the whole firmware file goes out as FIRMWARE blocks; extProgress
            // runs with a null detail text, so only the determinate bar appears.
            case TX_FIRMW_PREP:
              konfig.display.syncExec(extProgress);

              dataBuf = Files.readAllBytes(konfig.firmwareFile.toPath());
              blockAnzahl = dataBuf.length / MAX_DATA_LEN + 1;

              uploadState = UploadStates.TX_FIRMW_DATA;
              break;
            case TX_FIRMW_DATA:
              blockTransfer(Block.FIRMWARE);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_COMPLETE:
              // Fortschrittsanzeige festhalten, sofern Detailanzeige aktiv war
              if (extProgress.detailTxt != null)
                konfig.display.syncExec(holdProgress);

              dataBuf = new byte[0]; // Datapacket mit Null-Länge schicken Ende!
              blockAnzahl = 1;

              blockTransfer(Block.COMPLETE);
              // 150 ticks, 30 seconds, for the answer to the completion block instead of 50.
              rxTimeout = 150;

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            // Receive states: wait for the receiver's notify, at most 500 ms, then look at the
            // state again.
            default:
              synchronized (txLock)
              {
                txLock.wait(500);
              }
          }
        }
      }
      catch (IOException | RuntimeException e)
      {
        // END also stops the receiver loop, which the finally block then joins.
        uploadState = UploadStates.END;
        result = TransferResult.EXCEPTION;
        if (e instanceof RuntimeException)
          e.printStackTrace();
        guiNotify.message = exceptNotification(e, exceptionMessage);
        konfig.display.syncExec(guiNotify);
      }
      catch (InterruptedException e)
      {
        // An interrupt comes from the receiver after it has shown its own message, so nothing more
        // is shown here.
        result = TransferResult.EXCEPTION;
      }
      finally
      {
        int zhl;
        String finalMessage;

        // bis zu 3 Versuche, die Verbindung zu schließen
        zhl = 0;
        finalMessage = transferMessageErrorClose;
        boolean done = false;
        do
        {
          try
          {
            if (receiveThread != null)
              receiveThread.join(); // muss zwingend vor dem dos close kommen

            if (dos != null)
              dos.close();

            if (sppClient.streamConnection != null)
              sppClient.streamConnection.close();

            // done means the connection is closed; an error while storing images afterwards ends
            // the loop without another close attempt.
            done = true;

            // bei ordnungsgemäßem Abschluss die GUI über das Ergebnis
            // des Uploads informieren
            if (pinApplied && result == TransferResult.OK
                && !Thread.currentThread().isInterrupted())
            {
              // erfolgreich gesendete Tastendaten und Klänge übernehmen
              for (int i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++)
                // nur die gewählten Tasten-Felder belegen
                if (i < konfDat.tastenanzahl)
                {
                  // Only buttons and sounds actually sent are taken over; skipped ones keep their
                  // earlier record, which already matched.
                  if (buttonsSent[i] == true)
                    receivedButtons[i] = buttonsToSend[i];
                  if (soundsSent[i] == true)
                    receivedSounds[i] = soundsToSend[i];
                }
                else
                {
                  receivedButtons[i] = null;
                  receivedSounds[i] = null;
                }

              // GUI und Info-String bestücken
              guiNotify.style = SWT.ICON_INFORMATION;

              StringBuilder sb = new StringBuilder(48);
              sb.append(transferMessageSuccess);
              // Hinweis anhängen, wenn das Gerät den Abschluss mit Fehlercode beantwortet hat
              if (answerOnComplete == NAK)
                sb.append(transferMessageErrorSwitchBox);
              guiNotify.message = sb.toString();
              konfig.display.syncExec(guiNotify);

              // gesendete Bilder für evtl. Weiterverarbeitung merken
              if (!konfDat.logotaste.aktiv)
              {
                // Dropping the logo stream makes the next upload with the logo active send the
                // logo again.
                tempLogoArrayStream = null;

                // Tastenbild merken
                if (tempImgToSend != null)
                {
                  // From here a failure is reported with the image-storing message, and the catch
                  // below then also discards tempImgArrayStream.
                  finalMessage = transferMessageErrorWriteTempGraphics;
                  tempImgArrayStream = new ByteArrayOutputStream(PNG_STREAM_SIZE);
                  boolean b = ImageIO.write(tempImgToSend, formatName,
                      tempImgArrayStream);
                  // The stored stream now stands for the device's background; with tempImgToSend
                  // cleared, the next upload draws from the stream and does not send the
                  // background again.
                  tempImgToSend = null;
                  if (!b)
                    throw new IOException(theoreticalStreamWriteError);
                }
              }
              else if (tempLogoArrayStream == null)
              // Logo merken, sofern noch nicht erfolgt
              {
                finalMessage = transferMessageErrorWriteTempGraphics;
                tempLogoArrayStream = new ByteArrayOutputStream(PNG_STREAM_SIZE);
                if (!ImageIO.write(originalTFTImage, formatName,
                    tempLogoArrayStream))
                  throw new IOException(theoreticalStreamWriteError);
              }

              // StandbyBild merken
              if (konfDat.betrieb.modus != KonfigurationsDaten.BetriebRadioSelect.NORMAL
                  && tempStandbyArrayStream == null)
              {
                finalMessage = transferMessageErrorWriteTempGraphics;
                tempStandbyArrayStream = new ByteArrayOutputStream(PNG_STREAM_SIZE);
              
                if (!ImageIO.write(originalStandbyImage, formatName,
                    tempStandbyArrayStream))
                  throw new IOException(theoreticalStreamWriteError);
              }
            }
          }
          catch (IOException | InterruptedException ioe)
          {
            // Comparing references is enough, since finalMessage only ever holds one of these two
            // fields.
            if (finalMessage == transferMessageErrorWriteTempGraphics)
              tempImgArrayStream = null;

            guiNotify.style = SWT.ICON_ERROR;
            guiNotify.message = finalMessage + ioe.toString();
            konfig.display.syncExec(guiNotify);
          }
        }
        while (!done && ++zhl < 3);
        // checkFirmwareVersions runs after every configuration upload, successful or not.
        if (!fwUpdate)
          guiExt.checkFirmwareVersions();
      }
    }

	}
	
    
	/**
	 * Receiver half of the upload, run in its own thread: it sets the first send state, polls the
	 * input every 200 ms, checks each reply against the state it is in, writes the next send state
	 * and notifies txLock after each handled reply or timeout. A wrong, corrupt or missing reply
	 * restores lastUpState so the sender repeats its block; after repeatLimit failures it throws,
	 * shows the error and interrupts the sender.
	 */
	private class UploadReceiving implements Runnable 
	{
		private boolean fwUpdate;
		
		// Bestimmt nach einem fertig gesendeten Datenblock den nächsten Sendezustand
		private void wieGehtsWeiter(UploadStates rxZustand)
		{
			// After the configuration (tastenZhl still 0) or a button image, the next button not
			// marked in equalsResult follows; when none is left, the first button whose sound
			// differs from the record, otherwise the background step. Example: three buttons with
			// equalsResult true, false, true: after the configuration button 1 is sent, and after
			// it index 3 ends the button phase.
			if (rxZustand != UploadStates.TX_SOUND_DATA)
			{
				if (rxZustand == UploadStates.TX_BUTTON_DATA)
					tastenZhl += 1;
				
				while (tastenZhl < konfDat.tastenanzahl &&
						equalsResult[tastenZhl] == true)
						tastenZhl += 1;
				
				if (tastenZhl < konfDat.tastenanzahl)
					uploadState = UploadStates.TX_BUTTON_PREP;
				
				else
				{
					tastenZhl = 0;
					
					while (tastenZhl < konfDat.tastenanzahl)
					{
						boolean klang = tastenZhl==0 && konfDat.logotaste.aktiv ?
									konfDat.logotaste.klang :
									konfDat.klingel[tastenZhl].klang;
						 				
						// A sound is sent when the button has one and its name differs from the
						// record; a missing record never equals.
						if (klang == true && soundsToSend[tastenZhl].equals(receivedSounds[tastenZhl])==false) 
							break;
								
						tastenZhl += 1;
					}
					uploadState = tastenZhl < konfDat.tastenanzahl ? UploadStates.TX_SOUND_PREP : UploadStates.TX_BACKGR_PREP;
				}			
			}
			else if (rxZustand == UploadStates.TX_SOUND_DATA)
			{
				// After a sound the scan goes on with the next button rather than from the start.
				tastenZhl += 1;
				
				while (tastenZhl < konfDat.tastenanzahl)
				{
					boolean klang = tastenZhl==0 && konfDat.logotaste.aktiv ?
							konfDat.logotaste.klang :
							konfDat.klingel[tastenZhl].klang;
					
				 				
					if (klang == true && soundsToSend[tastenZhl].equals(receivedSounds[tastenZhl])==false) 
						break;
				
					tastenZhl += 1;
				}
				uploadState = tastenZhl < konfDat.tastenanzahl ? UploadStates.TX_SOUND_PREP : UploadStates.TX_BACKGR_PREP;
			}
		}
		

		private UploadReceiving(boolean fwUpdate)  
		{
			this.fwUpdate = fwUpdate;
			// Reset for every transfer, so a flag left from an earlier run cannot delay the first
			// item.
			delayForProgressBar = false;
		}
		

		@Override
		public void run() 
        {
			GUINotification guiNotify = new GUINotification();
			String exceptionMessage = transferMessageErrorEstablish;
			DataInputStream dis = null;
			
			// rxZhl zählt die 200-ms-Takte ohne Empfang, rxBlock ist die empfangene Blocknummer
			int rxZhl=0, rxPos=0, repZhl=0, rxTyp=0;
			// rxPos is the fill level of buf, repZhl counts failed tries, and rxTyp and rxLen come
			// from the block header.
			int  rxBlock=0, rxLen=0;
			// True once the header of the block being assembled has been parsed.
			boolean readCompleted=false;
					
			byte[] buf = new byte[MAX_PROTOCOL_LEN];
			
			try 
			{
				try (InputStream inStream = sppClient.streamConnection.openInputStream();
						final BufferedInputStream bis = new BufferedInputStream(inStream))
				{

					// The sender starts only now, after the input stream exists, so no reply can
					// be missed.
					uploadState = UploadStates.TX_KENNUNG;
					// 50 ticks of 200 ms: 10 seconds for each reply.
					rxTimeout=50;

					while (uploadState != UploadStates.END)
					{
						exceptionMessage = transferMessageErrorTrans;
						Thread.sleep(RX_TIMEOUT_UNIT);
						rxZhl += 1;

						int available = bis.available();
						// With the buffer full nothing more can be read, so the timeout below
						// must still be able to fire.
						if (available > 0 && rxPos < buf.length)  
						{
							rxZhl = 0;
							// Reads no more than fits and no more than is buffered; available then
							// holds the number of bytes actually read.
							int rxLen2 = Math.min(buf.length-rxPos, available);
							available = bis.read(buf, rxPos, rxLen2);

							switch (uploadState) 
							{
								// Framed replies may arrive in pieces; bytes collect in buf until
								// header, payload and CRC are all there.
								case RX_VERSION:
								case RX_PIN:
									rxPos += available;                                      

									// Kopf: Typ (1 Byte), Blocknummer (2), Datenlänge (2); danach Daten und CRC32 (4)
									if (rxPos >= HEADER_LEN) 
									{
										if (readCompleted == false)
										{
											readCompleted = true;
											dis = new DataInputStream( new ByteArrayInputStream(buf) );
											rxTyp = dis.readUnsignedByte();
											rxBlock = dis.readUnsignedShort();
											rxLen = dis.readUnsignedShort();
										}

										if (rxPos == HEADER_LEN + rxLen + CRC_LEN) 
										{
											// The CRC covers header and payload; mark at the
											// payload start lets it be read again after skipping
											// to the CRC, and ByteArrayInputStream ignores the
											// mark's read limit, so -1 does not restrict reset.
											CRC32 crc32 = new CRC32();
											crc32.update(buf, 0,  rxPos-CRC_LEN);
											dis.mark(-1);
											dis.skip(rxLen);
											
											try 
											{
												// break pruefe skips the retry counting below;
												// leaving the block normally means a wrong block
												// number, a bad CRC or an unexpected reply type.
												pruefe: {
													if (blockZhl == rxBlock && dis.readInt() == (int) crc32.getValue()) 
													{
														// Accepted when the configuration version matches
														// and the device type equals the configured one, or
														// is TYP_DLPE_DISKRET while TYP_DL_EXKLUSIV is
														// configured; otherwise the exchange is closed with
														// TX_COMPLETE and the reason, chosen by whether the
														// device version is higher, lower or equal, is
														// thrown after its ACK.
														if (uploadState == UploadStates.RX_VERSION && rxTyp == Block.VERSION)
														{													
															// A valid reply resets the retry count and the block
															// counters for the next exchange.
															repZhl = 0;
															blockMerk = -1;
															blockZhl = 0;
															
															byte[] feld = new byte[rxLen];
															
															dis.reset();
															dis.read(feld);
															// obere 32 Bit: Konfigurationsversion, untere 32 Bit: interner Gerätetyp
															long verTyp = splitRxVersionString(feld);
															int configVersion = (int) (verTyp >> 32);
															internerTyp = (int) (verTyp & 0xFFFFFFFFL);

															if (configVersion == konfDat.configVersion && (internerTyp == konfig.einst.geraeteTyp.ordinal()
																	|| internerTyp == TYP_DLPE_DISKRET && konfig.einst.geraeteTyp == DoorlineKonfig.GeraeteTypen.TYP_DL_EXKLUSIV))
																	uploadState = UploadStates.TX_PIN;	

															else
															{	
																pinConfirmed = false;
																uploadState = UploadStates.TX_COMPLETE;
																
																if (configVersion > konfDat.configVersion)
																	receiveErrorMessage = receiveMessageErrorConfVers + receiveMessageErrorActualizePC;
																else if (configVersion < konfDat.configVersion)
																	receiveErrorMessage = receiveMessageErrorConfVers + receiveMessageErrorActualizeDoorline;
																else
																	receiveErrorMessage = receiveMessageErrorGeraeteTyp;
															}
															break pruefe;
														}
														else if (uploadState == UploadStates.RX_PIN && rxTyp == Block.PIN_REQUEST) 
														{
															dis.reset();
															int prefix = dis.readUnsignedByte();

															if (prefix == ACK || prefix == NAK || prefix == SYN) 
															{

																repZhl = 0;
																blockMerk = -1;
																blockZhl = 0;
																if (prefix == ACK)
																{ 
																	// When a device other than the stored one accepts
																	// the PIN, its address is stored and the options
																	// file rewritten; exceptionMessage changes first so
																	// a write failure is reported as an options-file
																	// error.
																	if (sppClient.actualMacAdr != konfig.einst.btMacAdr) 
																	{
																		konfig.einst.btMacAdr = sppClient.actualMacAdr;
																		Path optionsPath = new File( new File( System.getProperty(DoorlineKonfig.USER_HOME), DoorlineKonfig.DATA_DIRECTORYNAME), DoorlineKonfig.OPTIONS_FILENAME ).toPath();
																		exceptionMessage = transferMessageErrorOptionsFile;
																		konfig.writeOptionsFile(optionsPath);
																	}
																pinConfirmed = true;

																// Next comes date and time if requested, then the
																// configuration; a firmware upload goes straight to
																// the firmware.
																if (fwUpdate == false)
																	uploadState = !transmitDate ? UploadStates.TX_KONF_PREP : UploadStates.TX_DATE;    
																else 
																	uploadState = UploadStates.TX_FIRMW_PREP;

																} 
																else 
																{
																	// A refused PIN also closes with TX_COMPLETE; NAK
																	// and SYN select different messages, thrown after
																	// the completion ACK.
																	pinConfirmed = false;
																	uploadState = UploadStates.TX_COMPLETE;
																	receiveErrorMessage = prefix == NAK ? receiveMessageErrorPin : receiveMessageErrorALZPin;
																}
																break pruefe;
															}
														}
													}
													
													// fehlerhafter oder unerwarteter Block: erneut anfordern
													repZhl += 1;
													
													// Here repeatLimit is REPEAT_LIMIT, raised after the
													// identification ACK.
													if (repZhl >= repeatLimit) 
														throw new MyBluetoothException(receiveMessageErrorAnswer);
													
													// Back to the send state, so the same block goes out
													// again with its cached header.
													uploadState = lastUpState;
												}
											} 
											finally 
											{
												// Whatever the outcome, the assembly buffer is
												// emptied and the sender woken.
												dis.close();
												dis = null;
												rxPos = 0;
												readCompleted = false;
												synchronized (txLock)
												{
													txLock.notify();
												}
											}
										}   
									}   	
									break;
								
								// Acknowledgements are single bytes; rxPos is 0 in this state, so
								// the byte sits in buf[0].
								case RX_ACK:
									long rxTst;
						            rxTst = new Date().getTime();


						            System.out.printf("%02x Block %d - %d ms\n", buf[0], blockZhl, rxTst - timeStamp);
						            timeStamp = rxTst;   
									
									// A single ACK confirms the block; after the completion block
									// a single NAK is accepted too and kept in answerOnComplete.
									if ( available == 1 && (buf[0] == ACK || (buf[0] == NAK && (lastUpState == UploadStates.TX_COMPLETE)) ) )
									{
										repZhl = 0;
										blockZhl += 1;
										
										konfig.display.syncExec(actualizeProgress);
										
										// More blocks of the same item: the payload offset moves
										// on by the block just confirmed and the data state sends
										// the next. Example: 40000 bytes go out as nine 4096-byte
										// blocks and one of 3136.
										if (blockZhl < blockAnzahl) 
										{
											bufIndex += blockLen;
											uploadState = lastUpState;      
										}   
										else 
										{
											// Pause so the full bar stays visible before the next
											// item resets it; skipped after the completion block,
											// where the transfer ends anyway.
											if (delayForProgressBar == true)
											{
												delayForProgressBar = false;
												
												if (lastUpState != UploadStates.TX_COMPLETE)
													Thread.sleep(END_OF_PROGRESS_DELAY);							
											}

											// Counters restart for the next item; without
											// blockMerk -1 a single-block item would leave
											// blockMerk at 0, equal to the new blockZhl, and
											// blockTransfer would reuse the old header.
											blockMerk = -1;
											blockZhl = 0;
											bufIndex = 0;
											
											switch (lastUpState)
											{
											// After the identification the retries rise to
											// REPEAT_LIMIT; a firmware upload skips the version
											// check.
											case TX_KENNUNG:
												repeatLimit = REPEAT_LIMIT;
												uploadState =  !fwUpdate ? UploadStates.TX_VERSION : UploadStates.TX_PIN;
												break;
											case TX_DATE:
												uploadState = UploadStates.TX_KONF_PREP;
												break;
											case TX_KONF_DATA:
											case TX_BUTTON_DATA:
											case TX_SOUND_DATA:
												wieGehtsWeiter(lastUpState);
												break;
											case TX_BACKGR_DATA:
												uploadState = UploadStates.TX_STANDBY_PREP;
												break;										
											case TX_STANDBY_DATA:
											case TX_FIRMW_DATA:
												uploadState = UploadStates.TX_COMPLETE;
												break; 
											case TX_COMPLETE:
												// A refused version or PIN is reported only now,
												// after the device has acknowledged the close.
												if (pinConfirmed != true) 
													throw new MyBluetoothException(receiveErrorMessage);
												answerOnComplete = buf[0];
												// preliminaryVersion becomes firmwareVersion only
												// after a complete firmware upload.
												if (fwUpdate == true)
													firmwareVersion = preliminaryVersion;
												uploadState = UploadStates.END;
												break;
											default:
												break;
											}   
										}   
									}   
											
									else 
									{       
										// Anything else, several bytes at once included, counts as
										// a failed try; the text is printed for diagnosis.
										String lastMessage = new String(buf, 0, available);
										System.out.println(lastMessage);
										
										repZhl += 1;
										
										if (repZhl >= repeatLimit) 
											throw new MyBluetoothException(receiveMessageErrorAnswer);
										
										uploadState = lastUpState;
									}

									synchronized (txLock) 
									{
										txLock.notify();
									}

									break;

								default:
									break;
							}   			
						}
						else if (rxZhl == rxTimeout)
						{
							// No data for rxTimeout ticks: the partial block is dropped, a try
							// counted and the state restored so the last block is sent again.
							if (dis != null)
								dis.close(); 
							
							repZhl += 1;
							
							if (repZhl >= repeatLimit)
								throw new MyBluetoothException(receiveMessageErrorTimeout);   
							
							rxZhl = 0;
							rxPos = 0;
							readCompleted = false;
							uploadState = lastUpState;
							synchronized (txLock)
							{
								txLock.notify();
							}
						}
					}
					exceptionMessage = transferMessageErrorClose;
				}            
			}
			catch (IOException | InterruptedException | MyBluetoothException | RuntimeException e)
			{
				if (e instanceof MyBluetoothException)
					guiNotify.message = exceptionMessage + e.getMessage();

				else 
				{
					if (e instanceof RuntimeException)
						e.printStackTrace();
					guiNotify.message = exceptNotification(e, exceptionMessage);
				}
			   	konfig.display.syncExec(guiNotify);
				
				// Unless the exchange had reached END, the interrupt ends the sender's wait or
				// loop, and it closes the connection without a further message.
				if (uploadState != UploadStates.END) 
					sendThread.interrupt();
			}
		}
	}
  
  /**
   * Klasse mit ihrer run-Methode zum Senden der aktuell verwalteten 
   * oder vorgesehen zu verwaltenden Daten.
   */
  public class DownloadSending implements Runnable
  {
    /**
     * Result of applyToGUI: whether it went without error, the encoded stream to keep and the
     * decoded image for the GUI.
     */
    private class ReturnHelper
    {
      boolean ok;
      ByteArrayOutputStream stream;
      BufferedImage bufImg;
      
      ReturnHelper( boolean ok, ByteArrayOutputStream stream, BufferedImage bufImg )
      {
        this.ok = ok;
        this.stream = stream;
        this.bufImg = bufImg;
      }
    }
    /**
     * Configuration built from the received record, handed to the GUI at the end of run.
     */
    private KonfigurationsDaten lokalDat;
    /**
     * True for the ALZ download, which sends the ALZ command after the PIN and takes the device's
     * PIN from the reply.
     */
    private boolean alz;
    /**
     * Receive targets for the background and standby pixel data, 261120 bytes each when complete.
     */
    private LittleEndianArrayOutputStream backgrLEStream;
    private LittleEndianArrayOutputStream standbyLEStream;

    /**
     * @param alz setzt {@link DownloadSending#alz}
     */
    public DownloadSending( boolean alz )
    {
      super();
      this.alz = alz;
    }
    
    /**
     * Umrechnung von 16 Bit 565 Pixelformat unsigned short (= pixel) zu RGB
     * 
     * @param pixel als kombinierte aus dem Eingabestream ausgelesene Farbenbytes
     * @return ermittelte RGB-basierte Farbenwerte 
     */
    private RGB pixel565ToRGB( int pixel )
    {
      int red, green, blue;
      // Inverse of rgb2pixel565 with the low bits left zero: 0xFC08 gives RGB(248, 128, 64), so
      // 255 comes back as 248.
      red = pixel >> 8 & 0xf8;
      green = pixel >> 3 & 0xfc;
      blue = pixel << 3 & 0xf8;
      return new RGB( red, green, blue );
    }
    
    /**
     * Umrechnung von den von {@link DataInputStream} ausgelesenen
     * Farbeingangsdaten zu einem fuer SWT verwertbaren {@link RGB}-Objekt
     * 
     * @param dis der eingabestream
     * @return die ermittelten RGB-Farben
     * @throws IOException bei Lesefehlern
     */
    private RGB componentsToRGB( DataInputStream dis ) throws IOException
    {
      int red;
      int green;
      int blue;
      // Percent back to 0 to 255, rounded: 50 gives 127.5 + 0.5 = 128.
      float farbe = dis.readUnsignedByte() * 255.0f / 100.0f;
      blue = (int)( farbe + 0.5f ); // Reihenfolge: blau, rot, gruen
      farbe = dis.readUnsignedByte() * 255.0f / 100.0f;
      red = (int)( farbe + 0.5f );
      farbe = dis.readUnsignedByte() * 255.0f / 100.0f;
      green = (int)( farbe + 0.5f );
      return new RGB( red, green, blue );
    }
    
    /**
     * Rekonstruiert den String aus dem dtmfChars-Array bzw. wird er uninitialisiert
     * als leerer String zurueckgegeben
     * 
     * @param dis der Eingabestream mit den PIN-Ziffern
     * @return die erhaltenen Werte
     */
    private String getPIN( DataInputStream dis ) throws IOException
    {
      // Each digit code c becomes dtmfChars[c - 1], so 10 gives '0'; 13 bytes are consumed in all,
      // as writePIN writes them, and length 0 gives an empty string and skips all twelve digit
      // bytes. A code of 0 or above 12 has no character and raises an index exception.
      final int help = dis.readUnsignedByte();
      final byte[] buffer = new byte[ help ];
      dis.readFully( buffer );
      // Feld wird immer komplett übertragen
      dis.skip( PIN_LIMIT_MAX - help );
      final char[] chars = new char[ help ];
      for ( int i = 0; i < help; i++ ) {
        chars[ i ] = dtmfChars[ buffer[ i ] - 1 ];
      }
      return new String( chars );
    }
    
    /**
     * Einlesen der Phasedaten bei {@link DownloadSending#retrieveKonfDatFromDownload()}
     * 
     * @param dis die Empfangsdaten
     * @param phase das Phasendaten-Array
     * @throws IOException  bei uebertragungsfehlern
     */
    private void readPhasen( DataInputStream dis, KonfigurationsDaten.TuerAufTaste.Schaltphase[] phase ) 
         throws IOException 
    {
      // Fills the existing phase objects in place, six bytes per phase as writePhasen writes them.
      for ( int j = 0 ; j < KonfigurationsDaten.PHASEN ; j++ ) {
        phase[ j ].wochentageAnfang = dis.readUnsignedByte();
        phase[ j ].wochentageEnde = dis.readUnsignedByte();
        phase[ j ].anfang.stunde = dis.readUnsignedByte();
        phase[ j ].anfang.minute = dis.readUnsignedByte();
        phase[ j ].ende.stunde = dis.readUnsignedByte();
        phase[ j ].ende.minute = dis.readUnsignedByte();
      }
    }

    /**
     * Verarbeitung der empfangenen {@link #receiveStream}-Daten
     * 
     * @throws IOException Fehler waehrend des uebertragungsvorgangs
     */
    private void retrieveKonfDatFromDownload() throws IOException
    {
      // Reads the record in the order prepareKonfDatForUpload writes it, starting from a default
      // configuration so fields the record does not carry keep their defaults. Besides lokalDat it
      // refreshes receivedButtons and receivedSounds, which the next upload compares against; baos
      // collects each zero-terminated string and is reset before the next.
      int i, j, k, help, red, green, blue;
      String helpStr, klingelGrafik;
      Point abmessung;
      char[] chars;
      byte[] buffer;
      boolean klang, dlBenDefTaste;
      
      try ( ByteArrayOutputStream baos = new ByteArrayOutputStream( 128 ); // temporärer Stream wg. reset/toString
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream( 
                receiveStream.toByteArray() ) ) ) 
      {
        lokalDat = new KonfigurationsDaten( konfig );
      
        lokalDat.lcID = dis.readInt();
        lokalDat.gespraechsdauer = dis.readInt();
        // Milliseconds back to seconds: 5000 gives 5.
        lokalDat.aktivierungsdauer = dis.readInt() / 1000;
        // uint32_t, in ms
        lokalDat.tueroeffnerzeit = dis.readInt() / 1000;
    //    KlingelUndLicht
        lokalDat.switchBoxTyp = dis.readInt();
        lokalDat.oldSwitchBoxPIN = getPIN( dis );
        lokalDat.newSwitchBoxPIN = getPIN( dis );
        lokalDat.ioModulTyp = dis.readInt();
        lokalDat.oldIOBoxPIN = getPIN( dis );
        lokalDat.newIOBoxPIN = getPIN( dis );
        lokalDat.lcd.helligkeit = dis.readUnsignedByte() / 100.0f;
        // Negated as on upload: the flag on the wire is true when the background graphic is shown.
        lokalDat.lcd.farbenOderBilder = !dis.readBoolean();
        lokalDat.lcd.hintergrundfarbe1 = pixel565ToRGB( dis.readUnsignedShort() );
        while ( ( help = dis.readUnsignedByte() ) != 0 ) {
          baos.write( help );
        }
        // The graphic name is taken only when colour mode is off.
        if ( baos.size() != 0 && !lokalDat.lcd.farbenOderBilder ) {
          lokalDat.lcd.grafikName = baos.toString();
        }
        // Wert wird nicht ausgewertet
        help = dis.readUnsignedByte();
        lokalDat.welle.farbe = componentsToRGB( dis );
        lokalDat.welle.hellWechselnd = dis.readUnsignedByte() / 100.0f;
    //    Rahmen
        help = dis.readUnsignedByte() - 1; // Wert 0 = uninit
        // A 0 on the wire becomes -1, which matches no ordinal, so the default frame stays.
        for ( KonfigurationsDaten.FrameRadioSelect frame : KonfigurationsDaten.FrameRadioSelect.values() ) {
          if ( help == frame.ordinal() ) {
            lokalDat.rahmen.frameSel = frame;
            break;
          }
        }
        lokalDat.rahmen.farbe = componentsToRGB( dis );
        lokalDat.rahmen.hellWechselnd = dis.readUnsignedByte() / 100.0f;
        red = dis.readUnsignedByte();
        green = dis.readUnsignedByte();
        blue = dis.readUnsignedByte();
        lokalDat.rahmen.hausFarbe = new RGB ( red, green, blue );
    //    Codeschloss
        lokalDat.codeschloss = dis.readBoolean();
        lokalDat.codeschlossPin = getPIN( dis );
        lokalDat.ledSpeed = dis.readUnsignedByte();
        lokalDat.lichtsensor = dis.readBoolean();
        lokalDat.rufdauer = dis.readUnsignedByte();
        lokalDat.tueroeffnerfunktion = ( dis.readUnsignedByte() != 10 );
    //    Kontakfunktionen
        for ( int i1 = 0; i1 < lokalDat.kontakt.funktion.length; i1++ ) {
          help = dis.readUnsignedByte();
          // The high nibble selects the function; a value matching none of the four leaves the
          // contact's defaults.
          if ( ( help & 0xF0 ) == DoorlineKonfig.SchaltKont.KLINGEL ) {
            lokalDat.kontakt.funktion[ i1 ] = DoorlineKonfig.SchaltKont.KLINGEL;
            lokalDat.kontakt.taste[ i1 ] = help & 0xF;
            lokalDat.kontakt.tuer[ i1 ] = false;
            lokalDat.kontakt.hell[ i1 ] = false;
          } else if ( ( help & 0xF0 ) == DoorlineKonfig.SchaltKont.BEWEGUNG ) {
            lokalDat.kontakt.funktion[ i1 ] = DoorlineKonfig.SchaltKont.BEWEGUNG;
            lokalDat.kontakt.taste[ i1 ] = 0;
            lokalDat.kontakt.tuer[ i1 ] = false;
            lokalDat.kontakt.hell[ i1 ] = ( help & 0x1 ) != 0;
          } else if ( ( help & 0xF0 ) == DoorlineKonfig.SchaltKont.NACHWAHL ) {
            lokalDat.kontakt.funktion[ i1 ] = DoorlineKonfig.SchaltKont.NACHWAHL;
            lokalDat.kontakt.taste[ i1 ] = 0;
            lokalDat.kontakt.hell[ i1 ] = false;
            lokalDat.kontakt.tuer[ i1 ] = ( help & 0x1 ) != 0;
          } else {
            if ( ( help & 0xF0 ) == DoorlineKonfig.SchaltKont.ZEIT ) {
              lokalDat.kontakt.funktion[ i1 ] = DoorlineKonfig.SchaltKont.ZEIT;
              lokalDat.kontakt.taste[ i1 ] = 0;
              lokalDat.kontakt.tuer[ i1 ] = false;
              lokalDat.kontakt.hell[ i1 ] = false;
            }
          }
          readPhasen( dis, lokalDat.kontakt.phase[ i1 ] );
        }
        lokalDat.tastenanzahl = dis.readUnsignedByte();
        lokalDat.verticalAlign = dis.readUnsignedByte();
        help = dis.readUnsignedByte();
        // An unknown ordinal leaves the default mode.
        for ( KonfigurationsDaten.BetriebRadioSelect modus : KonfigurationsDaten.BetriebRadioSelect.values() ) {
          if ( help == modus.ordinal() ) {
            lokalDat.betrieb.modus = modus;
            break;
          }
        }
        baos.reset();
        while ( ( help = dis.readUnsignedByte() ) != 0 ) {
          baos.write( help );
        }
        if ( baos.size() != 0 ) {
          lokalDat.betrieb.grafikName = baos.toString();
        }
      //  Zeiteinstellungen
        lokalDat.betrieb.inaktiv.stunde = dis.readUnsignedByte();
        lokalDat.betrieb.inaktiv.minute = dis.readUnsignedByte();
        lokalDat.betrieb.zugang.stunde = dis.readUnsignedByte();
        lokalDat.betrieb.zugang.minute = dis.readUnsignedByte();
        lokalDat.betrieb.standby.stunde = dis.readUnsignedByte();
        lokalDat.betrieb.standby.minute = dis.readUnsignedByte();
    //  Klingeltasten
        for ( i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++ ) {
          // x and y are skipped; a first button of full screen height marks the logo.
          dis.skip( 4 );
          int w = dis.readUnsignedShort();
          int h = dis.readUnsignedShort();
        //  Erkennung der optionalen Logotaste
          if ( i == 0 ) {
            if ( h == DL_TFT_HEIGHT ) {
              lokalDat.logotaste.aktiv = true;
            }
          }
          // Skips the active flag.
          dis.skip( 1 );
          dlBenDefTaste = dis.readBoolean();
          // For device-default buttons the size is computed from the GUI's layout values for the
          // received button count, and unused slots get 0 × 0; TastenDaten compares this size on
          // the next upload.
          if ( !dlBenDefTaste ) {
            if ( i < lokalDat.tastenanzahl ) {
          	  w = (int)( anim.klingelWidth * anim.scaleFactorX );
          	  h = (int)( anim.klingelHeightTable[ lokalDat.tastenanzahl - 1 ] * anim.scaleFactorY );
            } else {
              w = h = 0;
            }
          }
          abmessung = new Point( w, h );
          klang = dis.readBoolean();
          if ( i == 0 && lokalDat.logotaste.aktiv ) {
            lokalDat.logotaste.klang = klang;
          } else {
            lokalDat.klingel[ i ].klang = klang;
          }
          lokalDat.klingel[ i ].hintergrundfarbe1
            = pixel565ToRGB( dis.readUnsignedShort() );
          lokalDat.klingel[ i ].vordergrundfarbe1
            = pixel565ToRGB( dis.readUnsignedShort() );
          baos.reset();
          while ( ( help = dis.readUnsignedByte() ) != 0 ) {
            baos.write( help );
          }
          if ( baos.size() != 0 ) {
            // The font is taken only for user-defined buttons.
            if ( dlBenDefTaste ) {
              lokalDat.klingel[ i ].schrift = baos.toString();
            }
          }
          baos.reset();
          while ( ( help = dis.readUnsignedByte() ) != 0 ) {
            baos.write( help );
          }
          // Grafikname der Taste bzw. des optionalen Logos
          if ( baos.size() != 0 && dlBenDefTaste ) {
            helpStr = baos.toString();
            klingelGrafik = helpStr;
            // A button graphic is looked up by exact name among the available files; if none
            // matches, grafikIndex keeps its default.
            if ( !( i == 0 && lokalDat.logotaste.aktiv ) ) {
              lokalDat.klingel[ i ].farbenOderBilder = false;
              j = 0;
              // suche Index auf vorhandene Bilder
              for ( String filename : anim.klGrafik.getFiles() ) {
                if ( filename.equals( helpStr ) ) {
                  lokalDat.klingel[ i ].grafikIndex = j;
                  break;
                }
                j++;
              }
            } else {
              lokalDat.logotaste.grafikName = helpStr;
            }
          } else { // Taste ohne Grafik
            // No graphic, or a device-default button: recorded with an empty graphic and colour
            // mode on.
            lokalDat.klingel[ i ].farbenOderBilder = true;
            klingelGrafik = ""; //$NON-NLS-1$
          }
          baos.reset();
          while ( ( help = dis.readUnsignedByte() ) != 0 ) {
            baos.write( help );
          }
          // Sound names are matched ignoring case, since the upload sends them in upper case;
          // receivedSounds keeps the name as received, or an empty string without a sound.
          if ( baos.size() != 0 && klang ) {
            helpStr = baos.toString();
            j = 0;
            // suche Index auf verfügbare Sounds
            for ( String filename : anim.klGrafik.getSoundFiles() ) {
              if ( filename.equalsIgnoreCase( helpStr ) ) {
                if ( i == 0 && lokalDat.logotaste.aktiv ) {
                  lokalDat.logotaste.klangIndex = j;
                } else {
                  lokalDat.klingel[ i ].klangIndex = j;
                }
                break;
              }
              j++;
            }
          } else {
            helpStr = ""; //$NON-NLS-1$
          }
        //  Name der Klingeltaste
          baos.reset();
          while ( ( help = dis.readUnsignedByte() ) != 0 ) {
            baos.write( help );
          }
          // Decoded as ISO-8859-1, the counterpart of writeBytes, which writes each character's
          // low byte.
          lokalDat.klingel[ i ].name = baos.toString( "ISO-8859-1" ); //$NON-NLS-1$
          // Record of what the device holds, compared on the next upload.
          receivedButtons[ i ] = new TastenDaten( dlBenDefTaste,
              abmessung, lokalDat.klingel[ i ], klingelGrafik, lokalDat );
          receivedSounds[ i ] = helpStr;
          for ( j = 0; j < DoorlineKonfig.MAX_RUFNUMMERN_PRO_TASTE; j++ ) {
            baos.reset();
            // Digit codes up to the 0x0F terminator; n digits and the terminator take n + 1 bytes
            // of the MAX_RUFNUMMER_LAENGE + 1 byte field, so MAX_RUFNUMMER_LAENGE - n are skipped.
            while ( ( help = dis.readUnsignedByte() ) != 0xF ) {
              baos.write( help );
            }
            dis.skip( DoorlineKonfig.MAX_RUFNUMMER_LAENGE - baos.size() );
            // nun wird die Nummer gemacht
            buffer = baos.toByteArray();
            chars = new char[ buffer.length ];
            for ( k = 0; k < buffer.length; k++ ) {
              chars[ k ] = dtmfChars[ buffer[ k ] - 1 ];
            }
            lokalDat.klingel[ i ].nummer[ j ] = new String( chars );
          }
          // Back to one-based, the counterpart of the - 1 on upload.
          lokalDat.klingel[ i ].switchBoxTln = dis.readUnsignedByte() + 1;
          lokalDat.klingel[ i ].pin = getPIN( dis );
          lokalDat.klingel[ i ].weiter =  dis.readUnsignedByte();
             lokalDat.klingel[ i ].tuerAuf.modus =  dis.readUnsignedByte();
          readPhasen( dis, lokalDat.klingel[ i ].tuerAuf.phase );
        }
      }
    }

    /**
     * Turns received pixel data into an image for the GUI and an encoded stream for later saving.
     * Nothing is built when condition is true (image not in use) or name is null; ok is still true
     * then and stream and image are null. A given outStream is decoded instead of built, though
     * run passes null. On failure the error is shown, ok is false, and a stream built here is
     * discarded.
     */
    private ReturnHelper applyToGUI( LittleEndianArrayOutputStream leStream, boolean condition, String name, ByteArrayOutputStream outStream ) {
      final GUINotification guiNotify = new GUINotification();
      String message = transferMessageErrorWriteTempGraphics;
      BufferedImage bi = null;
      boolean ok = false;
      try {
        // nur bei nicht erfuellter Bedingung und vorhandenem Namen
        if ( !condition && name != null ) { 
          // Erzeugung nur, wenn noch kein Bildstream vorliegt
          if ( outStream == null ) {
            // Erzeugung der BufferedImage-Variablen aus dem als Short-Wert behandelten Eingangsstream 
            final int[] rgbMask565 = { 0xf800, 0x07e0, 0x001f };
            // RGB565 masks: red 0xF800, green 0x07E0, blue 0x001F, the layout rgb2pixel565
            // produces.
            final DirectColorModel model565 = new DirectColorModel( 16, 
                rgbMask565[ 0 ], rgbMask565[ 1 ], rgbMask565[ 2 ] );
            final short imgBuf[] = leStream.toLEShortArray();        
            final DataBufferUShort dataBuf = new DataBufferUShort( imgBuf, imgBuf.length );
            // als Testhilfe Darstellung nur eines Teilbilds
            final int height = !testProperty ? DL_TFT_HEIGHT : 20;
            // The scanline stride equals the width, so pixel (x, y) is short y × 480 + x; 130560
            // shorts cover all 272 rows.
            final WritableRaster raster = Raster.createPackedRaster( dataBuf,
                DL_TFT_WIDTH, height,
                DL_TFT_WIDTH, rgbMask565, null );
            bi = new BufferedImage( model565, raster, false, null );
            // Aus dem BufferedImage wird nun ein Bildstream im Format formatName erzeugt
            outStream = new ByteArrayOutputStream( PNG_STREAM_SIZE );
            if ( !ImageIO.write( bi, formatName, outStream ) ) {
              throw new IOException( theoreticalStreamWriteError );
            }
          } else {
            // Decoding an existing stream reports its own message on failure, and that stream is
            // kept.
            message = Messages.getString("DatTransTxt.54"); //$NON-NLS-1$
            final byte[] buf = outStream.toByteArray();
            bi = ImageIO.read( new ByteArrayInputStream( buf ) );
          }
        }
        ok = true;
      } catch ( IOException | RuntimeException ioe ) {
        guiNotify.message = exceptNotification( ioe, message );
        if ( ioe instanceof RuntimeException ) {
          ioe.printStackTrace();
        } else {
          if ( message == transferMessageErrorWriteTempGraphics ) {
            // der erzeugte Bildstream ist unbrauchbar
            outStream = null;
          }
        }
        konfig.display.syncExec( guiNotify );
      }
      return new ReturnHelper( ok, outStream, bi );
    }

    /**
     * Holt Konfiguration, Hintergrund- und Standbybild vom Gerät (bei alz nach dem
     * Rücksetzen auf Werkseinstellung) und zeigt sie im GUI an.
     */
    @Override
    public void run()
    {
      String exceptionMessage = transferMessageErrorEstablish;
      TransferResult result = TransferResult.OK;
      final GUINotification guiNotify = new GUINotification();
      final ExtendProgress extProgress = new ExtendProgress();
      Thread receiveThread = null;
      // The configuration record lands here first; receiveStream is later switched to the
      // background and standby streams.
      LittleEndianArrayOutputStream konfStream = new LittleEndianArrayOutputStream( KONFIG_STREAM_SIZE );

      // Bluetooth-Adapter und Verbindung initialisieren
      if ( !bluetoothConnectionAttempt( guiNotify ) )
        return;

      try
      {
        downloadState = DownloadStates.IDLE;
        lastDownState = DownloadStates.IDLE;
        dos = null;

        sppClient.openStream();
        dos = sppClient.streamConnection.openDataOutputStream();
        btEstablished = true;

        // Kommunikationstest mit Pinabfrage
        if ( !pinAuthentication() )
          return;

        blockMerk = -1;
        blockZhl = 0;
        bufIndex = 0;
        // The identification gets no retry; TX_VERSION raises the limit to REPEAT_LIMIT.
        repeatLimit = 1;
        receiveStream = konfStream;
        backgrLEStream = new LittleEndianArrayOutputStream( TFT_BUFFER_SIZE );
        standbyLEStream = new LittleEndianArrayOutputStream( TFT_BUFFER_SIZE );

        exceptionMessage = transferMessageErrorTrans;
        konfig.display.syncExec( refreshProgress );

        receiveThread = new Thread( new DownloadReceiving( alz ), "BT-DownloadReceiving" ); //$NON-NLS-1$
        receiveThread.start();
        Thread.sleep( 1000 );

        // Kommandos senden, der Empfangsthread bestimmt den Folgezustand
        while ( downloadState != DownloadStates.END && !Thread.currentThread().isInterrupted() )
        {
          switch ( downloadState )
          {
            case TX_KENNUNG:
              // ":2001" announces a download.
              dataBuf = ":2001\r".getBytes(); //$NON-NLS-1$
              timeStamp = new Date().getTime();
              blockAnzahl = 1;
              dos.write( dataBuf, 0, dataBuf.length );
              lastDownState = downloadState;
              downloadState = DownloadStates.RX_ACK;
              break;
            case TX_VERSION:
              repeatLimit = REPEAT_LIMIT;
              // ByteBuffer writes the int big-endian, the same four bytes the upload builds by
              // shifting.
              dataBuf = ByteBuffer.allocate( 4 ).putInt( konfDat.configVersion ).array();
              blockTransfer( Block.VERSION );
              lastDownState = downloadState;
              downloadState = DownloadStates.RX_VERSION;
              break;
            case TX_PIN:
              dataBuf = requestedPIN.getBytes();
              blockTransfer( Block.PIN_REQUEST );
              lastDownState = downloadState;
              downloadState = DownloadStates.RX_PIN;
              break;
            case TX_ALZ_CMD:
              // Empty ALZ command; the reply carries the device's PIN as digit codes.
              dataBuf = new byte[ 0 ];
              blockTransfer( Block.ALZ );
              lastDownState = downloadState;
              downloadState = DownloadStates.RX_ALZ;
              break;
            case TX_KONF_CMD:
              // jede Anforderung trägt die Nummer des erwarteten Blocks
              dataBuf = new byte[ 0 ];
              // After each full 4096-byte block the receiver returns to this state, so the next
              // request goes out with the incremented blockZhl.
              blockAnzahl = 1;
              blockTransfer( Block.KONF_DATA );
              lastDownState = downloadState;
              downloadState = DownloadStates.RX_DATA;
              break;
            case TX_BACKGR_PREP:
              extProgress.detailTxt = hgrBildTxt;
              konfig.display.syncExec( extProgress );
              // The receiver's target switches to the background stream before the first request.
              receiveStream = backgrLEStream;
              downloadState = DownloadStates.TX_BACKGR_CMD;
              break;
            case TX_BACKGR_CMD:
              dataBuf = new byte[ 0 ];
              // 261120 / 4096 + 1 = 64 blocks expected for a full screen; the count only drives
              // the progress bar, since the receiver ends the item on the first short block.
              blockAnzahl = TFT_BUFFER_SIZE / MAX_DATA_LEN + 1;
              blockTransfer( Block.BACKGR );
              lastDownState = downloadState;
              downloadState = DownloadStates.RX_DATA;
              break;
            case TX_STANDBY_PREP:
              extProgress.detailTxt = standbyBildTxt;
              konfig.display.syncExec( extProgress );
              receiveStream = standbyLEStream;
              downloadState = DownloadStates.TX_STANDBY_CMD;
              break;
            case TX_STANDBY_CMD:
              dataBuf = new byte[ 0 ];
              blockAnzahl = TFT_BUFFER_SIZE / MAX_DATA_LEN + 1;
              blockTransfer( Block.STANDBY );
              lastDownState = downloadState;
              downloadState = DownloadStates.RX_DATA;
              break;
            case TX_COMPLETE:
              dataBuf = new byte[ 0 ];
              blockAnzahl = 1;
              blockTransfer( Block.COMPLETE );
              lastDownState = downloadState;
              downloadState = DownloadStates.RX_ACK;
              break;
            default:
              synchronized ( txLock )
              {
                txLock.wait( 500 );
              }
          }
        }
      }
      catch ( IOException | RuntimeException e )
      {
        // END also stops the receiver loop before the finally block joins it.
        downloadState = DownloadStates.END;
        result = TransferResult.EXCEPTION;
        if ( e instanceof RuntimeException )
          e.printStackTrace();
        guiNotify.message = exceptNotification( e, exceptionMessage );
        konfig.display.syncExec( guiNotify );
      }
      catch ( InterruptedException e )
      {
        // The receiver has already shown its message before interrupting this thread.
        result = TransferResult.EXCEPTION;
      }
      finally
      {
        boolean done = false;
        // bis zu 3 Versuche, die Verbindung zu schließen
        for ( int zhl = 0; !done && zhl < 3; zhl++ )
        {
          try
          {
            if ( receiveThread != null )
              receiveThread.join();
            if ( dos != null )
              dos.close();
            if ( sppClient.streamConnection != null )
              sppClient.streamConnection.close();
            // Closing is tried at most three times; the first round that gets through ends the
            // loop.
            done = true;
          }
          catch ( IOException | InterruptedException ioe )
          {
            guiNotify.message = transferMessageErrorClose + ioe.toString();
            konfig.display.syncExec( guiNotify );
          }
        }
      }

      // Nothing is applied when the PIN dialog was dismissed, the transfer failed or this thread
      // was interrupted.
      if ( !pinApplied || result != TransferResult.OK || Thread.currentThread().isInterrupted() )
        return;

      // Empfangene Daten auswerten und anzeigen
      try
      {
        // Back to the configuration stream, which retrieveKonfDatFromDownload reads through
        // receiveStream.
        receiveStream = konfStream;
        retrieveKonfDatFromDownload();
      }
      catch ( IOException | RuntimeException e )
      {
        guiNotify.message = exceptNotification( e, transferMessageErrorTrans );
        konfig.display.syncExec( guiNotify );
        return;
      }
      // Background only when colour mode is off, standby only outside NORMAL mode; a true
      // condition means the image is not in use.
      final ReturnHelper backgr = applyToGUI( backgrLEStream, lokalDat.lcd.farbenOderBilder,
          lokalDat.lcd.grafikName, null );
      final ReturnHelper standby = applyToGUI( standbyLEStream,
          lokalDat.betrieb.modus == KonfigurationsDaten.BetriebRadioSelect.NORMAL,
          lokalDat.betrieb.grafikName, null );
      if ( !backgr.ok || !standby.ok )
        return;
      // Streams and GUI are updated together on the display thread; the streams then stand for the
      // device's images, so a later upload neither sends the background nor, if a standby stream
      // was built, the standby image.
      konfig.display.syncExec( new Runnable()
      {
        @Override
        public void run()
        {
          closeProgressShell();
          tempImgArrayStream = backgr.stream;
          tempStandbyArrayStream = standby.stream;
          konfig.refreshTopLevelGUI( null, backgr.bufImg, standby.bufImg, lokalDat );
        }
      } );
    }
  }
	
/** Klasse für den Gesamtempfang (Thread). Fehlerhafte Pakete und Sonstiges werden mit
 * entsprechenden Operationen (Neusendung usw.) abgewickelt.
 */
private class DownloadReceiving implements Runnable {
	
	/** Merker für Übertragung mit ALZ-Kommando. */
	private boolean alz;
	
	private DownloadReceiving (final boolean alz) {
		super ();
		this.alz = alz;
		delayForProgressBar = false;
	}
	
	/**
	 * Receiver half of the download: sets TX_KENNUNG once the input is open, checks ACKs and
	 * framed replies every 200 ms and writes the next state, taking successors after an ACK or a
	 * finished item from the enum order in downStateList. Wrong, corrupt or missing replies
	 * restore lastDownState up to repeatLimit tries; then it throws, shows the message and
	 * interrupts the sender.
	 */
	public void run () {
	GUINotification guiNotify = new GUINotification ();
	String exceptionMessage = transferMessageErrorEstablish;
	DataInputStream dis = null;
	int timeoutZhl = 0, receiveSum = 0, repeatCount = 0, blockTyp = 0,
	receiveZhl = 0, receiveLen = 0;
	// Header (5 Bytes) + max. 4096 Datenbytes + CRC (4 Bytes)
	final byte [] blockBuffer = new byte [MAX_PROTOCOL_LEN];
	// PIN digit codes from the ALZ reply, turned into requestedPIN when the close is acknowledged.
	byte [] tempPIN = null;
	boolean headerReceived = false;
	try (final InputStream inStream = sppClient.streamConnection.openInputStream ();
	final BufferedInputStream bis = new BufferedInputStream (inStream)) {
		downloadState = DownloadStates.TX_KENNUNG;
		while (downloadState != DownloadStates.END) {
			exceptionMessage = transferMessageErrorTrans;
			Thread.sleep (RX_TIMEOUT_UNIT);
			timeoutZhl ++;

			int receiveCount;
			// A full buffer takes no more bytes, so the timeout below must still be able to fire.
			if ((receiveCount = bis.available ()) > 0 && receiveSum < blockBuffer.length) {
				timeoutZhl = 0;
				receiveCount = bis.read (blockBuffer, receiveSum, Math.min (MAX_PROTOCOL_LEN - receiveSum,
				receiveCount));
				switch (downloadState) {
					case RX_ACK:
						if ((blockBuffer [0] == ACK) && (receiveCount == 1)) {
							repeatCount = 0;
							blockMerk = -1;
							blockZhl = 0;
							// A refused version or PIN is reported once the completion block is
							// acknowledged.
							if (!pinConfirmed && (lastDownState == DownloadStates.TX_COMPLETE))
								throw new MyBluetoothException (receiveErrorMessage);
							// After an ALZ download the PIN from the device becomes requestedPIN;
							// pinConfirmed is still true, so later transfers send it without
							// showing the dialog.
							if (alz && (lastDownState == DownloadStates.TX_COMPLETE)) {
								final char [] chars = new char [tempPIN.length];
								for (int i = 0; i < tempPIN.length; i ++)
									chars [i] = dtmfChars [tempPIN [i] - 1];
								requestedPIN = new String (chars);
							}
							// Successor by enum order, e.g. TX_KENNUNG to TX_VERSION and
							// TX_COMPLETE to END.
							downloadState = downStateList.get (downStateList.indexOf (lastDownState) + 1);
						} else {
							repeatCount ++;
							if (repeatCount >= repeatLimit) throw new MyBluetoothException (receiveMessageErrorAnswer);
							downloadState = lastDownState;
						}
						synchronized (txLock) {
							txLock.notify ();
						}
						break;
					case RX_VERSION:
					case RX_PIN:
					case RX_ALZ:
					case RX_DATA:
						receiveSum += receiveCount;

						if (receiveSum >= HEADER_LEN) {
							if (!headerReceived) {
								headerReceived = true;
								dis = new DataInputStream (new ByteArrayInputStream (blockBuffer));
								blockTyp = dis.readUnsignedByte ();
								receiveZhl = dis.readUnsignedShort ();
								receiveLen = dis.readUnsignedShort ();
							}

							if (receiveSum == HEADER_LEN + receiveLen + CRC_LEN) {
								// Checksumme kontrollieren
								final CRC32 crc = new CRC32 ();
								crc.update (blockBuffer, 0, receiveSum -  CRC_LEN);
								dis.mark (-1);
								dis.skip (receiveLen);
								try {
									// Block number and CRC must match; each accepted case leaves
									// the switch through break, skipping the retry counting below,
									// which handles every other reply.
									if ((blockZhl == receiveZhl) && (dis.readInt () == (int) crc.getValue ())) {
										if (downloadState == DownloadStates.RX_DATA) {
											repeatCount = 0;
											// The payload is appended to the current target
											// stream.
											receiveStream.write (blockBuffer, HEADER_LEN, receiveLen);
											blockZhl ++;
											konfig.display.syncExec (actualizeProgress);
											// A full 4096-byte block means more follow, so the
											// next one is requested; a shorter one ends the item.
											// Example: a 261120-byte image arrives as 63 full
											// blocks and a last one of 3072 bytes.
											if (receiveLen == MAX_DATA_LEN) {
												downloadState = lastDownState;
											} else {
												if (delayForProgressBar) {
													delayForProgressBar = false;
													Thread.sleep (END_OF_PROGRESS_DELAY);
												}
												blockMerk = -1;
												blockZhl = 0;
												// Item finished: TX_KONF_CMD leads to
												// TX_BACKGR_PREP, TX_BACKGR_CMD to TX_STANDBY_PREP
												// and TX_STANDBY_CMD to TX_COMPLETE.
												downloadState = downStateList.get (downStateList.indexOf (lastDownState) + 1);
											}
											break;
										} else {
											// Same acceptance rule as in the upload: matching
											// configuration version and device type, otherwise the
											// download is closed and the reason reported after the
											// close ACK.
											if ((downloadState == DownloadStates.RX_VERSION) && (blockTyp == Block.VERSION)) {
												repeatCount = 0;
												blockMerk = -1;
												blockZhl = 0;
												final byte [] feld = new byte [receiveLen];
												dis.reset ();
												dis.read (feld);
												final long verTyp = splitRxVersionString (feld);
												final int configVersion = (int) (verTyp >> 32);
												internerTyp = (int) (verTyp & 0xFFFFFFFFL);
												if ((configVersion == konfDat.configVersion) &&
												((internerTyp == konfig.einst.geraeteTyp.ordinal ()) || ((internerTyp == TYP_DLPE_DISKRET) &&
												(konfig.einst.geraeteTyp == DoorlineKonfig.GeraeteTypen.TYP_DL_EXKLUSIV))))
													downloadState = DownloadStates.TX_PIN;
												else {
													pinConfirmed = false;
													downloadState = DownloadStates.TX_COMPLETE;
													if (configVersion > konfDat.configVersion)
														receiveErrorMessage = receiveMessageErrorConfVers + receiveMessageErrorActualizePC;
													else if (configVersion < konfDat.configVersion)
														receiveErrorMessage = receiveMessageErrorConfVers + receiveMessageErrorActualizeDoorline;
														else receiveErrorMessage = receiveMessageErrorGeraeteTyp;
												}
												break;
											} else if ((downloadState == DownloadStates.RX_PIN) &&
											(blockTyp == Block.PIN_REQUEST)) {
												dis.reset ();
												final int answer = dis.readUnsignedByte ();
												// 6: PIN bestätigt, 21: falsche PIN, 22: falsche ALZ-PIN
												if ((answer == ACK) ||
												(answer == NAK) ||
												(answer == SYN)) {
													repeatCount = 0;
													blockMerk = -1;
													blockZhl = 0;
													if (answer == ACK) {
														if (sppClient.actualMacAdr != konfig.einst.btMacAdr) {
															konfig.einst.btMacAdr = sppClient.actualMacAdr;
															final File dir = new File (System.getProperty (DoorlineKonfig.USER_HOME), DoorlineKonfig.DATA_DIRECTORYNAME);
															final Path path = new File (dir, DoorlineKonfig.OPTIONS_FILENAME).toPath ();
															exceptionMessage = transferMessageErrorOptionsFile;
															konfig.writeOptionsFile (path);
														}
														pinConfirmed = true;
														// alz puts the ALZ command before the configuration
														// request.
														downloadState = alz ? DownloadStates.TX_ALZ_CMD : DownloadStates.TX_KONF_CMD;
													} else {
														pinConfirmed = false;
														downloadState = DownloadStates.TX_COMPLETE;
														receiveErrorMessage = answer == NAK ?
														receiveMessageErrorPin : receiveMessageErrorALZPin;
													}
													break;
												}
											} else if ((downloadState == DownloadStates.RX_ALZ) &&
											(blockTyp == Block.ALZ)) {
												// The payload length decides how many PIN digits
												// were received.
												tempPIN = new byte [receiveLen];
												dis.reset ();
												dis.read (tempPIN);
												repeatCount = 0;
												blockMerk = -1;
												blockZhl = 0;
												downloadState = DownloadStates.TX_KONF_CMD;
												break;
											}
										}
									}
									repeatCount ++;
									if (repeatCount >= repeatLimit) throw new MyBluetoothException (receiveMessageErrorAnswer);
									downloadState = lastDownState;
								} finally {
									dis.close ();
									dis = null;
									receiveSum = 0;
									headerReceived = false;
									synchronized (txLock) {
										txLock.notify ();
									}
								}
							}
						}
						break;
				}
			} else if (timeoutZhl == 50) {
				// No data for 50 ticks, 10 seconds: the partial block is dropped, a try counted
				// and the state restored so the last request is repeated.
				if (dis != null) dis.close ();
				repeatCount ++;
				if (repeatCount >= repeatLimit) throw new MyBluetoothException (receiveMessageErrorTimeout);
				timeoutZhl = 0;
				receiveSum = 0;
				headerReceived = false;
				downloadState = lastDownState;
				synchronized (txLock) {
					txLock.notify ();
				}
			}
		}
		exceptionMessage = transferMessageErrorClose;
	} catch (IOException | InterruptedException | MyBluetoothException | RuntimeException exc) {
		if (exc instanceof MyBluetoothException)
			guiNotify.message = exceptionMessage + exc.getMessage ();
		else {
			if (exc instanceof RuntimeException) exc.printStackTrace ();
			guiNotify.message = exceptNotification (exc, exceptionMessage);
		}
		konfig.display.syncExec (guiNotify);
		// Unless the exchange had reached END, the interrupt ends the sender, which then closes
		// the connection.
		if (downloadState != DownloadStates.END) sendThread.interrupt ();
	}
}
} 
	/**
	 * Changes the device PIN: connects, starts PinReceiving and sends the identification ":2002",
	 * the old PIN (latestPIN), the new PIN (actualPIN) and the completion block as the receiver's
	 * states ask, without showing the PIN dialog. On success the new PIN becomes requestedPIN and
	 * counts as applied and confirmed, so the next transfer uses it without asking. Closing is
	 * tried up to three times, and the success message appears only after a close that worked.
	 */
	public class PinSending implements Runnable {
		
		@Override
		public void run() {
			String exceptionMessage = transferMessageErrorEstablish;
			boolean closeOK = false;
			TransferResult result = TransferResult.OK;
			GUINotification infoBoxNotification = new GUINotification();
			Thread pinReceiver = null;

			if (!bluetoothConnectionAttempt(infoBoxNotification))
			{
				return;
			}
			
			int closeTry = 0;
			try {
				pinState = PinStates.IDLE;
				dos = null;
				
				sppClient.openStream();				
				dos = sppClient.streamConnection.openDataOutputStream();
				btEstablished = true;
				blockMerk = -1; 	
				blockZhl = 0;
				repeatLimit = 1;
				// An earlier confirmation no longer holds; it is set again only when the change
				// succeeds, so after a failed change the next transfer asks for the PIN.
				pinConfirmed = false;
				
				exceptionMessage = transferMessageErrorTrans;
				konfig.display.syncExec(refreshProgress);
				pinReceiver = new Thread(new PinReceiving(),"BT-PinReceiving");					
				pinReceiver.start();
				Thread.sleep(1000);
			  
				// Sende Blockwise
				while (pinState != PinStates.END && ! Thread.currentThread().isInterrupted()) {

					/*
					 * Statusgesteuertes Protokoll:
					 * - Kommando-Sende-Zustand => Empfangszustand egal welcher Quittung als Folgezustand setzen
					 * - Empfangend => Kommando-Send-Zustand bei besagter Quittung als Folgezustand setzen
					 */
					switch (pinState) {
					case TX_KENNUNG:
						dataBuf  =  ":2002\r".getBytes();
						timeStamp = new Date().getTime();
						dos.write(dataBuf, 0, dataBuf.length);
						lastPinState = pinState;
						pinState = PinStates.RX_ACK;
						break;
					case TX_OLD_PIN:
						dataBuf = latestPIN.getBytes();
						// The retries rise to REPEAT_LIMIT once the identification is
						// acknowledged.
						repeatLimit = REPEAT_LIMIT;													
						blockTransfer(Block.PIN_REQUEST);	
						lastPinState = pinState;
						pinState = PinStates.RX_PIN;
						break;
					case TX_NEW_PIN:
						dataBuf = actualPIN.getBytes();			
						blockTransfer(Block.PIN_CHANGE);	
						lastPinState = pinState;
						// The ACK for the new PIN leads to TX_COMPLETE by enum order.
						pinState = PinStates.RX_ACK;
						break;
					case TX_COMPLETE:
						dataBuf = new byte[0];
						blockTransfer(Block.COMPLETE);
						lastPinState = pinState;
						pinState = PinStates.RX_ACK;
						break;
					default:
						synchronized (txLock) {
							txLock.wait(500);
						}
						continue;
					}
				}
			}
			
			catch (IOException ioe)	{
				pinState = PinStates.END;
				result = TransferResult.EXCEPTION;
				infoBoxNotification.message = exceptNotification(ioe,exceptionMessage);
				konfig.display.syncExec(infoBoxNotification);
			} catch (RuntimeException e) {
				pinState = PinStates.END;
				result = TransferResult.EXCEPTION;
				e.printStackTrace();
				infoBoxNotification.message = exceptNotification(e,exceptionMessage);				
				konfig.display.syncExec(infoBoxNotification);
			} catch (InterruptedException ine) {
				result = TransferResult.EXCEPTION;
			} finally { 
				// Verbindung schließen, bis zu drei Versuche
				while (!closeOK && closeTry < 3)
				{
					try {
						if (pinReceiver != null) pinReceiver.join();
						if (dos != null) dos.close();
						if (sppClient.streamConnection != null) sppClient.streamConnection.close();
						closeOK = true;

						if (result == TransferResult.OK && ! Thread.currentThread().isInterrupted()) {
							
							// From now on transfers send the new PIN without showing the dialog.
							requestedPIN = actualPIN;
							pinApplied = true;
							pinConfirmed = true;
							infoBoxNotification.style = SWT.ICON_INFORMATION;
							infoBoxNotification.message = transferMessageSuccess;
							konfig.display.syncExec(infoBoxNotification);
						}
					}
					catch (IOException | InterruptedException ioe) {
						infoBoxNotification.message = transferMessageErrorClose + ioe.toString();
						konfig.display.syncExec(infoBoxNotification);
					}
					closeTry++;
				}
			}
		}
	}

	/**
	 * Receiver half of the PIN change. It expects single ACK bytes, whose successor state comes
	 * from the enum order, and the answer to the old PIN, which leads to TX_NEW_PIN on ACK or
	 * closes with TX_COMPLETE on NAK. pinOK records that the old PIN was accepted; without it the
	 * completion ACK ends in the old-PIN error.
	 */
	private class PinReceiving implements Runnable {

		@Override
		public void run() {
			GUINotification guiNotify = new GUINotification();
			String exceptionMessage = transferMessageErrorEstablish;
			DataInputStream dis = null;
			int timeoutZhl = 0;
			int receiveSum = 0;
			int repeatCount = 0;
			int blockTyp = 0;
			int receiveZhl = 0;
			int receiveLen = 0;
			int answer;
			byte[] blockBuffer = new byte[MAX_PROTOCOL_LEN];
			boolean headerReceived = false;
			boolean pinOK = false;
			try (InputStream inStream = sppClient.streamConnection.openInputStream();
					BufferedInputStream bis = new BufferedInputStream(inStream)) {
				pinState = PinStates.TX_KENNUNG;
				while (pinState != PinStates.END) {
					exceptionMessage = transferMessageErrorTrans;

					Thread.sleep(RX_TIMEOUT_UNIT);
					++timeoutZhl;

					int receiveCount = bis.available();
					// A full buffer takes no more bytes, so the timeout below must still fire.
					if (receiveCount > 0 && receiveSum < blockBuffer.length) {
						timeoutZhl = 0;
						receiveCount = bis.read(blockBuffer, receiveSum,
								Math.min(MAX_PROTOCOL_LEN - receiveSum, receiveCount));
						switch (pinState) {
						case RX_ACK:
							// Same acceptance rule as the other receivers: exactly one ACK byte.
							if (blockBuffer[0] == ACK && receiveCount == 1) {
								repeatCount = 0;
								blockMerk = -1;
								blockZhl = 0;
								if (!pinOK && lastPinState == PinStates.TX_COMPLETE)
									throw new MyBluetoothException(receiveErrorMessage);
								pinState = pinStateList.get(pinStateList.indexOf(lastPinState) + 1);
							} else {
								++repeatCount;
								if (repeatCount >= repeatLimit)
									throw new MyBluetoothException(receiveMessageErrorAnswer);
								pinState = lastPinState;
							}
							synchronized (txLock) {
								txLock.notify();
							}
							break;
						case RX_PIN:
							receiveSum += receiveCount;
							if (receiveSum >= HEADER_LEN) {
								// header: block type, block counter, payload length
								if (!headerReceived) {
									headerReceived = true;
									dis = new DataInputStream(new ByteArrayInputStream(blockBuffer));
									blockTyp = dis.readUnsignedByte();
									receiveZhl = dis.readUnsignedShort();
									receiveLen = dis.readUnsignedShort();
								}
								if (receiveSum == HEADER_LEN + receiveLen + CRC_LEN) {
									CRC32 crc = new CRC32();
									crc.update(blockBuffer, 0, receiveSum - Integer.BYTES);
									// The first payload byte is the answer and the CRC is read
									// right after it, so the reply must carry exactly one payload
									// byte for the check to pass.
									answer = dis.readUnsignedByte();
									try {
										if (blockZhl == receiveZhl && (int) crc.getValue() == dis.readInt()
												&& blockTyp == Block.PIN_REQUEST
												&& (answer == ACK || answer == NAK)) {
											repeatCount = 0;
											blockMerk = -1;
											blockZhl = 0;
											if (answer == ACK) {
												if (sppClient.actualMacAdr != konfig.einst.btMacAdr) {
													konfig.einst.btMacAdr = sppClient.actualMacAdr;
													File dir = new File(System.getProperty(DoorlineKonfig.USER_HOME),
															DoorlineKonfig.DATA_DIRECTORYNAME);
													Path path = new File(dir, DoorlineKonfig.OPTIONS_FILENAME).toPath();
													exceptionMessage = transferMessageErrorOptionsFile;
													konfig.writeOptionsFile(path);
												}
												// Only an accepted old PIN lets the completion end
												// without error.
												pinOK = true;
												pinState = PinStates.TX_NEW_PIN;
											} else {
												// The old PIN was refused: the exchange closes and
												// the error is thrown after the completion ACK.
												receiveErrorMessage = receiveMessageErrorPinOld;
												pinState = PinStates.TX_COMPLETE;
											}
										} else {
											++repeatCount;
											if (repeatCount >= repeatLimit)
												throw new MyBluetoothException(receiveMessageErrorAnswer);
											pinState = lastPinState;
										}
									} finally {
										dis.close();
										dis = null;
										receiveSum = 0;
										headerReceived = false;
										synchronized (txLock) {
											txLock.notify();
										}
									}
								}
							}
							break;
						default:
							break;
						}
					}
					// Checked on every tick; a read sets timeoutZhl to 0, so this fires only after
					// 50 quiet ticks, 10 seconds.
					if (timeoutZhl == 50) {
						if (dis != null)
							dis.close();
						++repeatCount;
						if (repeatCount >= repeatLimit)
							throw new MyBluetoothException(receiveMessageErrorTimeout);
						timeoutZhl = 0;
						receiveSum = 0;
						headerReceived = false;
						pinState = lastPinState;
						synchronized (txLock) {
							txLock.notify();
						}
					}
				}
				exceptionMessage = transferMessageErrorClose;
			} catch (IOException | InterruptedException | MyBluetoothException | RuntimeException e) {
				if (e instanceof MyBluetoothException)
					guiNotify.message = exceptionMessage + e.getMessage();
				else {
					if (e instanceof RuntimeException)
						e.printStackTrace();
					guiNotify.message = exceptNotification(e, exceptionMessage);
				}
				konfig.display.syncExec(guiNotify);
				if (pinState != PinStates.END)
					sendThread.interrupt();
			}// try
		}
	}

	/**
	 * Builds and opens the modal progress dialog with an indeterminate bar as wide as the wider of
	 * the connecting and running texts plus 50 pixels. A cancel button exists only while no
	 * connection has been established; while btResult is still -1 it sets sppClient.btCancel under
	 * sppClient.lock, notifies it and closes the dialog. The dialog is centred over the main
	 * window.
	 */
	public void createProgressShell(String title) {
		final int MARGIN = 10;
		String startInquiryTxt = Messages.getString("DatTransTxt.61");
		String buttonTxt = Messages.getString("DatTransTxt.62");
		String[] messages = { startInquiryTxt, transferMessageRunning };
		int[] widths = new int[messages.length];
		Color bgColor = konfig.display.getSystemColor(SWT.COLOR_WHITE);
		progressShell = new Shell(konfig.topLevelShell, SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = MARGIN;
		gridLayout.marginWidth = MARGIN;
		gridLayout.marginHeight = MARGIN;
		progressShell.setLayout(gridLayout);
		progressShell.setBackground(bgColor);
		progressLabel = new Label(progressShell, SWT.NONE);
		progressLabel.setBackground(bgColor);
		progressLabel.setText(startInquiryTxt);
		GridData grData = new GridData();
		grData.horizontalAlignment = SWT.CENTER;
		progressLabel.setLayoutData(grData);
		progressBar = new ProgressBar(progressShell, SWT.INDETERMINATE);
		GC gc = new GC(progressLabel);
		for (int i = 0; i < messages.length; i++)
			widths[i] = gc.stringExtent(messages[i]).x;
		gc.dispose();
		// Sorting puts the widest text last.
		Arrays.sort(widths);
		grData = new GridData(widths[widths.length - 1] + 50, SWT.DEFAULT);
		grData.horizontalAlignment = SWT.CENTER;
		progressBar.setLayoutData(grData);
		if (!btEstablished) {
			cancelButton = new Button(progressShell, SWT.PUSH);
			cancelButton.setText(buttonTxt);
			grData = new GridData();
			grData.horizontalAlignment = SWT.CENTER;
			cancelButton.setLayoutData(grData);
			cancelButton.addListener(SWT.Selection, new Listener() {

				@Override
				public void handleEvent(Event e) {
					if (!btEstablished && sppClient.btResult == -1) {
						synchronized (sppClient.lock) {
							sppClient.btCancel = true;
							sppClient.lock.notify();
						}
						progressShell.close();
					}
				}
			});
		}
		progressShell.pack();
		Point pTop = konfig.topLevelShell.getSize();
		Point pProgress = progressShell.getSize();
		progressShell.setLocation(konfig.xTop + (pTop.x - pProgress.x) / 2, konfig.yTop + (pTop.y - pProgress.y) / 2);
		progressShell.setText(title);
		progressShell.open();
	}

	/**
	 * Sets label and bar state and removes the cancel button; once the dialog is disposed it does
	 * nothing.
	 */
	private void refreshProgressShell(String labelText, int state) {
		if (!progressShell.isDisposed()) {
			progressShell.setActive();
			progressLabel.setText(labelText);
			progressBar.setState(state);
			if (!cancelButton.isDisposed())
				cancelButton.dispose();
			progressShell.layout();
		}
	}

	/**
	 * Calling it after the dialog is gone does nothing.
	 */
	private void closeProgressShell() {
		if (!progressShell.isDisposed())
			progressShell.close();
	}

	/**
	 * Builds the modal PIN dialog: masked text limited to twelve characters, an OK button, and
	 * Enter in the text acting like OK. pinApplied and pinShellClosed are reset before it opens;
	 * OK stores the text in requestedPIN and sets pinApplied before closing, and the close
	 * listener, run however the dialog is closed, sets pinShellClosed and notifies txLock to
	 * release pinAuthentication.
	 */
	private void createPINShell() {
		final int MARGIN = 10;
		String labelTxt = Messages.getString("DatTransTxt.63");
		String ok = Messages.getString("DatTransTxt.64");
		pinShell = new Shell(konfig.topLevelShell, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		FormLayout layout = new FormLayout();
		layout.marginWidth = MARGIN;
		layout.marginHeight = MARGIN;
		layout.spacing = MARGIN;
		pinShell.setLayout(layout);
		Label label = new Label(pinShell, SWT.NONE);
		label.setText(labelTxt);
		Text pinText = new Text(pinShell, SWT.PASSWORD | SWT.BORDER);
		pinText.setTextLimit(PIN_LIMIT_MAX);
		Button button = new Button(pinShell, SWT.PUSH);
		button.setText(ok);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(pinText, 0, SWT.CENTER);
		label.setLayoutData(formData);
		GC gc = new GC(pinShell);
		// The width of PIN_LIMIT_MAX + 2 copies of this character in the dialog's font sets the
		// button width, and the text field's right edge follows the button.
		char c = 0x25cf;
		char[] feld = new char[PIN_LIMIT_MAX + 2];
		Arrays.fill(feld, c);
		int width = gc.stringExtent(new String (feld)).x;
		gc.dispose();
		formData = new FormData();
		formData.left = new FormAttachment(label);
		formData.right = new FormAttachment(button, 0, SWT.RIGHT);
		formData.top = new FormAttachment(0);
		pinText.setLayoutData(formData);
		formData = new FormData(width, SWT.DEFAULT);
		formData.left = new FormAttachment(pinText, 0, SWT.LEFT);
		formData.top = new FormAttachment(pinText);
		button.setLayoutData(formData);
		pinApplied = false;
		pinShellClosed = false;
		Listener myButtonListener = new Listener() {

			@Override
			public void handleEvent(Event e) {
				requestedPIN = pinText.getText();
				pinApplied = true;
				pinShell.close();
			}
		};
		Listener myCloseListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Closing without OK also closes the progress dialog, since pinAuthentication then
				// returns false and no transfer follows.
				if (!pinApplied)
					closeProgressShell();
				synchronized (txLock) {
					pinShellClosed = true;
					txLock.notify();
				}
			}
		};
		pinShell.addListener(SWT.Close, myCloseListener);
		button.addListener(SWT.Selection, myButtonListener);
		pinText.addListener(SWT.DefaultSelection, myButtonListener);
		pinShell.pack();
		Point pTop = konfig.topLevelShell.getSize();
		Point pPin = pinShell.getSize();
		pinShell.setLocation(konfig.xTop + (pTop.x - pPin.x) / 2, konfig.yTop + (pTop.y - pPin.y) / 2);
		pinShell.open();
	}
}
