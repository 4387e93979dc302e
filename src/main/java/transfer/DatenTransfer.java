package transfer;

import core.Animation;
import core.DoorlineKonfig;
import core.GUIExtension;
import core.KonfigurationsDaten;
import core.Messages;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Verwaltet den gesamten Datenverkehr über die Bluetooth-Schnittstelle.
 *
 */
public class DatenTransfer {

	private enum UploadStates {IDLE, TX_KENNUNG, TX_VERSION, TX_PIN, TX_DATE, TX_KONF_PREP, TX_KONF_DATA, TX_BUTTON_PREP, TX_BUTTON_DATA,
		TX_SOUND_PREP, TX_SOUND_DATA, TX_BACKGR_PREP, TX_BACKGR_DATA, TX_STANDBY_PREP, TX_STANDBY_DATA,
		TX_FIRMW_PREP, TX_FIRMW_DATA, TX_COMPLETE, END, RX_ACK, RX_VERSION, RX_PIN};

	private enum DownloadStates {IDLE, TX_KENNUNG, TX_VERSION, TX_PIN, TX_ALZ_CMD, TX_KONF_CMD,
		TX_BACKGR_PREP, TX_BACKGR_CMD, TX_STANDBY_PREP, TX_STANDBY_CMD, TX_COMPLETE, END, RX_ACK, RX_VERSION, RX_PIN, RX_ALZ, RX_DATA};

	private enum PinStates {IDLE, TX_KENNUNG, TX_OLD_PIN, TX_NEW_PIN, TX_COMPLETE, END, RX_ACK, RX_PIN};

	private enum TransferResult {OK, EXCEPTION};

	/**
	 * Parsed as hex, so the value is 12.
	 */
	public static final int PIN_LIMIT_MAX = Integer.valueOf("c", 16);

	public static final int DL_TFT_WIDTH = 480;
	public static final int DL_TFT_HEIGHT = 272;

	private static final String KONFIG_FILENAME = "konfDat.ser";
	private static final String BACKUP_FILENAME = "konfDat.se~";

	/**
	 * Equals 480 x 272 x 2, one 16-bit value per pixel of the display size above.
	 */
	private static final int TFT_BUFFER_SIZE = 261120;
	/**
	 * Timeouts are in milliseconds; RX_TIMEOUT_UNIT is the step by which a wait is counted down.
	 */
	private static final int RX_TIMEOUT_SPAN = 10000;
	private static final int RX_TIMEOUT_EXTENSION = 20000;
	private static final int RX_TIMEOUT_UNIT = 200;
	private static final int HEADER_LEN = 5;
	private static final int CRC_LEN = 4;
	private static final int MAX_DATA_LEN = 4096;
	/**
	 * Largest frame: 5-byte header, up to 4096 data bytes and a 4-byte CRC, so 4105 bytes.
	 */
	private static final int MAX_PROTOCOL_LEN = HEADER_LEN + CRC_LEN + MAX_DATA_LEN ;
	private static final int KONFIG_STREAM_SIZE = 2048;
	private static final int PNG_STREAM_SIZE = 163840;
	private static final int REPEAT_LIMIT = 3;

	private static final int END_OF_PROGRESS_DELAY = 500;

	/**
	 * Key codes used in the keypad protocol, distinct from the 1-based DTMF mapping built in the
	 * constructor.
	 */
	private static final byte KEY_0 = 0xA;
	private static final byte KEY_1 = 0x1;
	private static final byte KEY_C = 0xF;

	/**
	 * ASCII control codes ACK, NAK and SYN used as handshake replies.
	 */
	private static final byte ACK = 0x6;
	private static final byte NAK = 0x15;
	private static final byte SYN = 0x16;

	private static final int TYP_DLPE_DISKRET = 2;

	/**
	 * Block type identifiers sent in the protocol header to tag each kind of payload.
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

	private Shell progressShell;
	private Shell pinShell;
	private Label progressLabel, detailLabel;
	private ProgressBar progressBar;
	private Button cancelButton;

	public ByteArrayOutputStream tempImgArrayStream, tempLogoArrayStream, tempStandbyArrayStream;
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

	public Thread sendThread;
	public KonfigurationsDaten compDat;

	private final DoorlineKonfig konfig;
	private GUIExtension guiExt;
	private final Animation anim;
	private KonfigurationsDaten konfDat;

	private final SerialPortProfileClient sppClient;
	private final Object txLock;

	private final HashMap<Character, Byte> dtmfMap = new HashMap<>(20);
	private final char[] dtmfChars = new char[]{'1','2','3','4','5','6','7','8','9','0','*','#'};
	private UploadStates uploadState, lastUpState;
	private DownloadStates downloadState, lastDownState;
	private PinStates pinState, lastPinState;
	private final ArrayList<UploadStates> upStateList = new ArrayList<>();
	private final ArrayList<DownloadStates> downStateList = new ArrayList<>();
	private final ArrayList<PinStates> pinStateList = new ArrayList<>();

	private final FileDialog saveDialog, openDialog;

	private int blockAnzahl, blockZhl, blockMerk, blockLen;
	private int bufIndex;
	private int repeatLimit;
	private int tastenZhl;
	private int rxTimeout;

	public int internerTyp;
	private byte answerOnComplete;
	
	public boolean transmitDate;
	private boolean btEstablished;
	private boolean pinApplied;
	private boolean pinConfirmed;
	private boolean delayForProgressBar;

	private LittleEndianArrayOutputStream receiveStream;
	private String formatName;
	public String latestPIN, actualPIN;
	public String firmwareVersion, preliminaryVersion;
	private String requestedPIN;
	private String receiveErrorMessage;

	private byte[] header, dataBuf;
	private long sum, timeStamp;

	/**
	 * One slot per doorbell key, indexed up to DoorlineKonfig.MAX_KLINGELTASTEN.
	 */
	private final TastenDaten[] receivedButtons = new TastenDaten[DoorlineKonfig.MAX_KLINGELTASTEN];
	private final String[] receivedSounds = new String[DoorlineKonfig.MAX_KLINGELTASTEN];
	private final String[] soundsToSend = new String[DoorlineKonfig.MAX_KLINGELTASTEN];
	private final Rectangle[] tastenKoordDL = new Rectangle[DoorlineKonfig.MAX_KLINGELTASTEN];

	private final boolean testProperty;
	private boolean[] equalsResult;

	public DatenTransfer(DoorlineKonfig konfig, KonfigurationsDaten konfDat, Animation anim) {
		this.konfig = konfig;
		this.konfDat = konfDat;
		this.anim = anim;
		compDat = new KonfigurationsDaten(konfig);
		sppClient = new SerialPortProfileClient(konfig);
		txLock = new Object();
		// An unstarted placeholder thread, so sendThread is never null before the first transfer.
		sendThread = new Thread();

		File dir;
		String parent;
		dir = new File(System.getProperty("user.home"), "DoorlinePro-Daten"); //$NON-NLS-1$ //$NON-NLS-2$
		parent = dir.getPath();
		
		// Filter index 1 selects the configuration filter, matching both the normal file and the
		// backup extension.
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

		// Boolean.parseBoolean returns false when the property is unset.
		testProperty = Boolean.parseBoolean(System.getProperty("TEST")); //$NON-NLS-1$

		// DTMF codes start at 1, not 0: '1' maps to 1, '0' to 10, '*' to 11 and '#' to 12. A byte
		// counter suffices because there are only twelve characters.
		for(byte b=1; b<=dtmfChars.length; b++) {
			dtmfMap.put(dtmfChars[b-1], b);
		}

		// The state lists hold the enum values in declaration order, so their indices equal the
		// ordinals.
		for(UploadStates us: UploadStates.values()) {
			upStateList.add(us);
		}

		for(DownloadStates ds: DownloadStates.values()) {
			downStateList.add(ds);
		}

		for(PinStates ps: PinStates.values()) {
			pinStateList.add(ps);
		}

		// Prefers a writer named "png" or "PNG"; if neither is registered, the first available
		// ImageIO format is used, so saved images may not be PNG.
		String[] names = ImageIO.getWriterFormatNames();
		// ImageIO normally registers at least one writer; with none, names[0] would throw.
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

	public void setGUIExtension(GUIExtension guiExt) {
		this.guiExt = guiExt;
	}

	/**
	 * Copies through Java serialization, so orig and everything it references must be Serializable
	 * or an IOException is thrown. The cast is unchecked; the result has the runtime class of
	 * orig.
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
	 * Appends only the first suppressed exception; any further ones are dropped from the text.
	 */
	public String exceptNotification(Exception e, String message) {
		StringBuilder sb = new StringBuilder(message + e.toString());
		Throwable[] t = e.getSuppressed();
		if(t.length>0) {
			sb.append("\n" + t[0].toString()); //$NON-NLS-1$
		}
		return sb.toString();
	}

	private String renameAndSaveFromStream(String parent, String name, ByteArrayOutputStream stream) throws IOException {
		// Only the last segment after '/' is kept, so a path-like name is saved as a plain file
		// name directly in parent.
		String[] arrStrings = name.split("/"); //$NON-NLS-1$
		if(arrStrings.length>1)
			name = arrStrings[arrStrings.length-1];
		// Replaces everything after the last dot with formatName, e.g. "logo.bmp" becomes
		// "logo.png". With no dot, lastIndexOf gives -1, the prefix is empty and the name becomes
		// just the format name.
		name = name.substring(0, name.lastIndexOf('.')+1) + formatName;
		File grafikFile = new File(parent, name);
		// The file is overwritten if it exists; try-with-resources closes the stream even when
		// writeTo fails, and the IOException still reaches the caller.
		try(FileOutputStream tempImgFileStream = new FileOutputStream(grafikFile)) {
			stream.writeTo(tempImgFileStream);
		}
		return name;
	}

	/**
	 * Exposes ByteArrayOutputStream's protected buf and count for converting received data without
	 * an extra copy.
	 */
	private class LittleEndianArrayOutputStream extends ByteArrayOutputStream {

		LittleEndianArrayOutputStream(int size) {
			super(size);
		}

		/**
		 * Reads bytes pairwise as little-endian 16-bit values, e.g. bytes 0x34, 0x12 give 0x1234.
		 * An odd trailing byte is ignored because count/2 rounds down.
		 */
		short[] toLEShortArray() {
			int len = count/2;
			short[] ret = new short[len];
			for(int i=0; i<len; i++) {
				int bi = i*2;
				int ch1 = (buf[bi] & 0xFF);
				int ch2 = (buf[bi+1] & 0xFF);
				ret[i] = (short)((ch2<<8)|ch1);
			}
			return ret;
		}

	}
}
