package transfer;

import core.DoorlineKonfig;
import core.KonfigurationsDaten;
import core.Messages;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.CRC32;

public class DatenTransfer {

/** Zustände des Download-Ablaufs.<p/>
	 * <code>IDLE</code>: Wartezustand.<br/>
	 * <code>END</code>: Beenden aller Datenkommunikationsoperationen.<br/>
	 * <code>RX_ACK</code>: ACK bzw. NACK vom Empfänger erwarten.<br/>
	 * <code>RX_DATA</code>: Empfang der eigentlichen Datenblöcke.
	 */
	private enum DownloadStates {IDLE, TX_KENNUNG, TX_VERSION, TX_PIN, TX_ALZ_CMD, TX_KONF_CMD, TX_BACKGR_PREP,
	TX_BACKGR_CMD, TX_STANDBY_PREP, TX_STANDBY_CMD, TX_COMPLETE, END, RX_ACK, RX_VERSION, RX_PIN, RX_ALZ, RX_DATA}

	//Texte für Fehlermeldungen bei Empfangsoperationen:
	/** Fehlermeldung für Verbindungsaufbau. */
	private final String transferMessageErrorEstablish = Messages.getString("DatTransTxt.3");

	/** Fehlermeldung für Transferfehler. */
	private final String transferMessageErrorTrans = Messages.getString("DatTransTxt.4");

	/** Fehlermeldung für Optionendateizugriffsfehler. */
	private final String transferMessageErrorOptionsFile = Messages.getString("DatTransTxt.5");

	/** Fehlermeldung für Fehler während der Verbindungsbeendigung. */
	private final String transferMessageErrorClose = Messages.getString("DatTransTxt.6");

	/** Timeout beim Einlesen. */
	private final String receiveMessageErrorTimeout = Messages.getString("DatTransTxt.9");

	/** Fehlermeldung bei ungültiger Antwort. */
	private final String receiveMessageErrorAnswer = Messages.getString("DatTransTxt.10");

	/** Fehler bei falscher Geräte-PIN. */
	private final String receiveMessageErrorPin = Messages.getString("DatTransTxt.11");

	/** Fehler für ungültige ALZ-PIN. */
	private final String receiveMessageErrorALZPin = Messages.getString("DatTransTxt.13");

	/** Fehlermeldung bei inkompatibler Konfigurationsversion. */
	private final String receiveMessageErrorConfVers = Messages.getString("DatTransTxt.14");

	/** Fehlerzusatz bei veralteter PC-Software. */
	private final String receiveMessageErrorActualizePC = Messages.getString("DatTransTxt.15");
	
	/** Fehlerzusatz bei veralteter Doorline-Software. */
	private final String receiveMessageErrorActualizeDoorline = Messages.getString("DatTransTxt.16");
	
	/** Fehlerdarstellung bei inkompatiblem Gerätetyp. */
	private final String receiveMessageErrorGeraeteTyp = Messages.getString("DatTransTxt.17");

	/** Sendethread, wird bei Empfangsfehlern unterbrochen. */
	public Thread sendThread;

	final private DoorlineKonfig konfig;

	private KonfigurationsDaten konfDat;

	/** Bluetooth-Verbindung zum Gerät. */
	private final SerialPortProfileClient sppClient;

	/** Sperrobjekt zur Synchronisation mit dem Sendethread. */
	private final Object txLock;

	/** Zeichen der DTMF-Tasten für die Umsetzung der empfangenen PIN. */
	private final char [] dtmfChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '*', '#'};

	/** Aktueller Zustand des Download-Ablaufs. */
	private DownloadStates downloadState;
	
	private DownloadStates lastDownState;
	
	/** Arraylist mit Download-Empfänger-Statuswerten. */
	private final ArrayList <DownloadStates> downStateList = new ArrayList <DownloadStates> ();
	
/** Erwartete Blocknummer des nächsten Datenblocks. */
	private int blockZhl;

	/** Gemerkte Blocknummer bzw. -1 nach abgeschlossenem Kommando. */
	private int blockMerk;

	/** Maximale Anzahl Wiederholungen bei fehlerhaften Antworten bzw. Timeouts. */
	private int repeatLimit;
	
	/** Vom Gerät gemeldeter interner Gerätetyp. */
	public int internerTyp;
	
	/** Merker für bestätigte PIN. */
	private boolean pinConfirmed;
	
	/** Merker für weitere 500-ms-Wartezeit, d. h. wg. Ablauf der Progress Bar. */
	private boolean delayForProgressBar;
	
	/** Puffer für die empfangenen Konfigurationsdaten. */
	private LittleEndianArrayOutputStream receiveStream;
	
	/** Diverse Hilfsvariable für Kommunikation. */
	private String requestedPIN, receiveErrorMessage;

/** Zeigt eine Meldung im GUI-Thread an und schließt zuvor die Fortschrittsanzeige. */
private class GUINotification implements Runnable {
	String message = "";
	int style = 1;

	public void run () {
		closeProgressShell ();
		konfig.boxNotification (message, style | 0x20);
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
	
	public void run () {
	GUINotification guiNotify = new GUINotification ();
	String exceptionMessage = transferMessageErrorEstablish;
	DataInputStream dis = null;
	int timeoutZhl = 0, receiveSum = 0, repeatCount = 0, blockTyp = 0,
	receiveZhl = 0, receiveLen = 0;
	// Header (5 Bytes) + max. 4096 Datenbytes + CRC (4 Bytes)
	final byte [] blockBuffer = new byte [4105];
	byte [] tempPIN = null;
	boolean headerReceived = false;
	try (final InputStream inStream = sppClient.streamConnection.openInputStream ();
	final BufferedInputStream bis = new BufferedInputStream (inStream)) {
		downloadState = DownloadStates.TX_KENNUNG;
		while (downloadState != DownloadStates.END) {
			exceptionMessage = transferMessageErrorTrans;
			// Polls every 200 ms; timeoutZhl counts empty polls, so 50 of them make a 10 s
			// timeout.
			Thread.sleep (200);
			timeoutZhl ++;

			int receiveCount;
			if ((receiveCount = bis.available ()) > 0) {
				timeoutZhl = 0;
				// Reads append after the bytes already collected, so a block may arrive in several
				// pieces.
				receiveCount = bis.read (blockBuffer, receiveSum, Math.min (4105 - receiveSum,
				receiveCount));
				switch (downloadState) {
					case RX_ACK:
						// An ACK counts only if it is the single byte 6; anything else, including
						// extra bytes, is retried by going back to lastDownState.
						if ((blockBuffer [0] == 6) && (receiveCount == 1)) {
							repeatCount = 0;
							blockMerk = -1;
							blockZhl = 0;
							// After TX_COMPLETE following a rejected PIN or version, the ACK ends
							// the transfer with the stored error text instead of continuing.
							if (!pinConfirmed && (lastDownState == DownloadStates.TX_COMPLETE))
								throw new MyBluetoothException (receiveErrorMessage);
							if (alz && (lastDownState == DownloadStates.TX_COMPLETE)) {
								final char [] chars = new char [tempPIN.length];
								for (int i = 0; i < tempPIN.length; i ++)
									chars [i] = dtmfChars [tempPIN [i] - 1];
								requestedPIN = new String (chars);
							}
							// The next state is the one after lastDownState in downStateList, so
							// that list fixes the order of the whole sequence.
							downloadState = downStateList.get (downStateList.indexOf (lastDownState) + 1);
						} else {
							repeatCount ++;
							if (repeatCount >= repeatLimit) throw new MyBluetoothException (receiveMessageErrorAnswer);
							downloadState = lastDownState;
						}
						// Every outcome of a receive step wakes the send thread, which waits on
						// txLock for the result.
						synchronized (txLock) {
							txLock.notify ();
						}
						break;
					case RX_VERSION:
					case RX_PIN:
					case RX_ALZ:
					case RX_DATA:
						receiveSum += receiveCount;

						// The header (type 1 byte, block number 2, length 2, read big-endian) is
						// parsed once, as soon as 5 bytes are present.
						if (receiveSum >= 5) {
							if (!headerReceived) {
								headerReceived = true;
								dis = new DataInputStream (new ByteArrayInputStream (blockBuffer));
								blockTyp = dis.readUnsignedByte ();
								receiveZhl = dis.readUnsignedShort ();
								receiveLen = dis.readUnsignedShort ();
							}

							// Acts only on an exact match of header + payload + CRC; a longer
							// count never matches and only the timeout resets it.
							if (receiveSum == 5 + receiveLen + 4) {
								// Checksumme kontrollieren
								final CRC32 crc = new CRC32 ();
								// The CRC covers header and payload, but not the 4 trailing CRC
								// bytes.
								crc.update (blockBuffer, 0, receiveSum -  4);
								// Marks the position after the header so the payload can be reread
								// with reset() below.
								dis.mark (-1);
								dis.skip (receiveLen);
								try {
									// A block is accepted only with the expected block number and
									// a matching CRC; any other block falls through to the retry
									// below.
									if ((blockZhl == receiveZhl) && (dis.readInt () == (int) crc.getValue ())) {
										if (downloadState == DownloadStates.RX_DATA) {
											repeatCount = 0;
											receiveStream.write (blockBuffer, 5, receiveLen);
											blockZhl ++;
											konfig.display.syncExec (actualizeProgress);
											// A full 4096-byte block means more blocks follow; a
											// shorter block, even an empty one, ends the data
											// phase.
											if (receiveLen == 4096) {
												downloadState = lastDownState;
											} else {
												if (delayForProgressBar) {
													delayForProgressBar = false;
													// Keeps the progress bar visible for another 500 ms
													// before moving on.
													Thread.sleep (500);
												}
												blockMerk = -1;
												blockZhl = 0;
												downloadState = downStateList.get (downStateList.indexOf (lastDownState) + 1);
											}
											break;
										} else {
											if ((downloadState == DownloadStates.RX_VERSION) && (blockTyp == 49)) {
												repeatCount = 0;
												blockMerk = -1;
												blockZhl = 0;
												final byte [] feld = new byte [receiveLen];
												dis.reset ();
												dis.read (feld);
												final long verTyp = splitRxVersionString (feld);
												// splitRxVersionString packs the configuration
												// version in the upper 32 bits and the device type
												// in the lower 32 bits.
												final int configVersion = (int) (verTyp >> 32);
												internerTyp = (int) (verTyp & 0xFFFFFFFFL);
												// Type 2 is also accepted when TYP_DL_EXKLUSIV is
												// configured; otherwise the ordinal must match
												// exactly.
												if ((configVersion == konfDat.KONF_VERS) &&
												((internerTyp == konfig.einst.geraeteTyp.ordinal ()) || ((internerTyp == 2) &&
												(konfig.einst.geraeteTyp == DoorlineKonfig.GeraeteTypen.TYP_DL_EXKLUSIV))))
													downloadState = DownloadStates.TX_PIN;
												else {
													pinConfirmed = false;
													// On mismatch the session is still finished via
													// TX_COMPLETE; the error is reported after the final
													// ACK.
													downloadState = DownloadStates.TX_COMPLETE;
													if (configVersion > konfDat.KONF_VERS)
														receiveErrorMessage = receiveMessageErrorConfVers + receiveMessageErrorActualizePC;
													else if (configVersion < konfDat.KONF_VERS)
														receiveErrorMessage = receiveMessageErrorConfVers + receiveMessageErrorActualizeDoorline;
														else receiveErrorMessage = receiveMessageErrorGeraeteTyp;
												}
												break;
											} else if ((downloadState == DownloadStates.RX_PIN) &&
											(blockTyp == 50)) {
												dis.reset ();
												final int answer = dis.readUnsignedByte ();
												// 6: PIN bestätigt, 21: falsche PIN, 22: falsche ALZ-PIN
												if ((answer == 6) ||
												(answer == 21) ||
												(answer == 22)) {
													repeatCount = 0;
													blockMerk = -1;
													blockZhl = 0;
													if (answer == 6) {
														// Compares references, not string contents, so the
														// options file may also be rewritten when the
														// address text is equal.
														if (sppClient.actualMacAdr != konfig.einst.btMacAdr) {
															konfig.einst.btMacAdr = sppClient.actualMacAdr;
															final File dir = new File (System.getProperty ("user.home"), "DoorlinePro-Daten");
															final Path path = new File (dir, "options.dat").toPath ();
															// Set before the write so a failure there is
															// reported as an options file error.
															exceptionMessage = transferMessageErrorOptionsFile;
															konfig.writeOptionsFile (path);
														}
														pinConfirmed = true;
														downloadState = alz ? DownloadStates.TX_ALZ_CMD : DownloadStates.TX_KONF_CMD;
													} else {
														pinConfirmed = false;
														downloadState = DownloadStates.TX_COMPLETE;
														receiveErrorMessage = answer == 21 ?
														receiveMessageErrorPin : receiveMessageErrorALZPin;
													}
													break;
												}
											} else if ((downloadState == DownloadStates.RX_ALZ) &&
											(blockTyp == 52)) {
												// The received ALZ PIN is held in raw form and only
												// turned into DTMF characters after the final ACK.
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
									// Reached on wrong block number, bad CRC or an unexpected
									// block type or answer.
									repeatCount ++;
									if (repeatCount >= repeatLimit) throw new MyBluetoothException (receiveMessageErrorAnswer);
									downloadState = lastDownState;
								} finally {
									// Runs on every complete block, accepted or not, so the next
									// block starts with an empty buffer and a fresh header.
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
				// A partly received block is discarded on timeout and the last send step is
				// repeated.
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
		// Stops the send thread only when the transfer ended early; after END it has already
		// finished its work.
		if (downloadState != DownloadStates.END) sendThread.interrupt ();
	}
}
} //DownloadReceiving
}
