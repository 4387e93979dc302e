package transfer;
import core.DoorlineKonfig;
import core.Messages;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DatenTransfer {

	private enum PinStates {
		IDLE, TX_KENNUNG, TX_OLD_PIN, TX_NEW_PIN, TX_COMPLETE, END, RX_ACK, RX_PIN
	}

	/**
	 * Closes the progress dialog and shows a message box with an OK button; style defaults to an
	 * error icon. Must run on the display thread.
	 */
	private class GUINotification implements Runnable {
		String message = "";
		int style = SWT.ICON_ERROR;

		@Override
		public void run() {
			closeProgressShell();
			konfig.boxNotification(message, style | SWT.OK);
		}
	}

	public static final int PIN_LIMIT_MAX = Integer.valueOf(12);

	private final String transferMessageRunning = Messages.getString("DatTransTxt.2");
	private final String transferMessageErrorEstablish = Messages.getString("DatTransTxt.3");
	private final String transferMessageErrorTrans = Messages.getString("DatTransTxt.4");
	private final String transferMessageErrorOptionsFile = Messages.getString("DatTransTxt.5");
	private final String transferMessageErrorClose = Messages.getString("DatTransTxt.6");
	private final String receiveMessageErrorTimeout = Messages.getString("DatTransTxt.9");
	private final String receiveMessageErrorAnswer = Messages.getString("DatTransTxt.10");
	private final String receiveMessageErrorPinOld = Messages.getString("DatTransTxt.12");

	public Thread sendThread;

	private final DoorlineKonfig konfig;
	private final SerialPortProfileClient sppClient;
	private final Object txLock;
	private PinStates pinState;
	private PinStates lastPinState;
	private final ArrayList<PinStates> pinStateList = new ArrayList<>();
	private Shell progressShell;
	private Shell pinShell;
	private Label progressLabel;
	private ProgressBar progressBar;
	private Button cancelButton;
	private int blockZhl;
	private int blockMerk;
	private int repeatLimit;
	private boolean btEstablished;
	private boolean pinApplied;
	private String requestedPIN;
	private String receiveErrorMessage;

	/**
	 * Receiving side of the PIN exchange. It drives pinState and wakes the sending thread through
	 * txLock after each answer, repeat or timeout.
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
			byte[] blockBuffer = new byte[4105];
			boolean headerReceived = false;
			boolean pinOK = false;
			try (InputStream inStream = sppClient.streamConnection.openInputStream();
					BufferedInputStream bis = new BufferedInputStream(inStream)) {
				pinState = PinStates.TX_KENNUNG;
				while (pinState != PinStates.END) {
					exceptionMessage = transferMessageErrorTrans;

					// Polls every 200 ms; 50 empty polls give a timeout of about ten seconds
					// before the last send state is repeated.
					Thread.sleep(200L);
					++timeoutZhl;

					int receiveCount = bis.available();
					if (receiveCount > 0) {
						timeoutZhl = 0;
						// Reads at most what is available and never beyond the 4105-byte buffer,
						// appending after bytes already collected for the current block.
						receiveCount = bis.read(blockBuffer, receiveSum,
								Math.min(4105 - receiveSum, receiveCount));
						switch (pinState) {
						case RX_ACK:
							// A valid acknowledgement is exactly one byte of value 6; a longer
							// read or any other byte is handled as a failed attempt.
							if (blockBuffer[0] == 6 && receiveCount == 1) {
								repeatCount = 0;
								blockMerk = -1;
								blockZhl = 0;
								// An acknowledged TX_COMPLETE without a confirmed PIN ends the
								// exchange with the stored error text instead of continuing.
								if (!pinOK && lastPinState == PinStates.TX_COMPLETE)
									throw new MyBluetoothException(receiveErrorMessage);
								// Advances to the state that follows lastPinState in pinStateList,
								// so the list must hold the send states in protocol order and
								// lastPinState must not be its last entry.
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
							if (receiveSum >= 5) {
								// header: block type, block counter, payload length
								if (!headerReceived) {
									headerReceived = true;
									dis = new DataInputStream(new ByteArrayInputStream(blockBuffer));
									blockTyp = (int) dis.readUnsignedByte();
									receiveZhl = dis.readUnsignedShort();
									receiveLen = dis.readUnsignedShort();
								}
								// A block is complete once the 5-byte header, the payload of
								// receiveLen bytes and a 4-byte CRC32 trailer are in; the first
								// payload byte is the answer code. Example: receiveLen 1 gives a
								// 10-byte block.
								if (receiveSum == 5 + receiveLen + 4) {
									CRC32 crc = new CRC32();
									// The checksum covers header and payload only, so the trailing
									// Integer.BYTES are left out before comparing with the
									// transmitted int.
									crc.update(blockBuffer, 0, receiveSum - Integer.BYTES);
									answer = dis.readUnsignedByte();
									try {
										// The block is accepted only if the counter matches, the
										// CRC matches, the type is 50 and the answer is 6 or 21;
										// anything else counts as a repeat, up to repeatLimit.
										if (blockZhl == receiveZhl && (int) crc.getValue() == dis.readInt()
												&& blockTyp == 50
												&& (answer == 6 || answer == 21)) {
											repeatCount = 0;
											blockMerk = -1;
											blockZhl = 0;
											if (answer == 6) {
												// Compares references, not string contents, so the
												// options file is rewritten whenever the two objects
												// differ.
												if (sppClient.actualMacAdr != konfig.einst.btMacAdr) {
													konfig.einst.btMacAdr = sppClient.actualMacAdr;
													File dir = new File(System.getProperty("user.home"),
															"DoorlinePro-Daten");
													Path path = new File(dir, "options.dat").toPath();
													// Set before writing so an IOException from the
													// options file is reported with the matching
													// message.
													exceptionMessage = transferMessageErrorOptionsFile;
													konfig.writeOptionsFile(path);
												}
												pinOK = true;
												pinState = PinStates.TX_NEW_PIN;
											} else {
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
					// On timeout any partial block is discarded and the sender is woken to resend
					// from lastPinState, until repeatLimit attempts are used up.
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
				// Bluetooth errors carry their own text after the stage message; other exceptions
				// are formatted by exceptNotification, and runtime exceptions also print a stack
				// trace.
				if (e instanceof MyBluetoothException)
					guiNotify.message = exceptionMessage + e.getMessage();
				else {
					if (e instanceof RuntimeException)
						e.printStackTrace();
					guiNotify.message = exceptNotification(e, exceptionMessage);
				}
				konfig.display.syncExec(guiNotify);
				// The sending thread is interrupted only when the exchange did not finish, so it
				// does not wait on txLock forever.
				if (pinState != PinStates.END)
					sendThread.interrupt();
			}// try
		}
	}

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
		// Sorted only to take the widest message, so the bar fits whichever text is shown later,
		// plus 50 pixels.
		Arrays.sort(widths);
		grData = new GridData(widths[widths.length - 1] + 50, SWT.DEFAULT);
		grData.horizontalAlignment = SWT.CENTER;
		progressBar.setLayoutData(grData);
		// The cancel button exists only before the connection is established; it may cancel only
		// while the connection attempt has no result yet.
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

	private void refreshProgressShell(String labelText, int state) {
		if (!progressShell.isDisposed()) {
			progressShell.setActive();
			progressLabel.setText(labelText);
			progressBar.setState(state);
			// Assumes cancelButton was created; it is removed once progress is refreshed.
			if (!cancelButton.isDisposed())
				cancelButton.dispose();
			progressShell.layout();
		}
	}

	private void closeProgressShell() {
		if (!progressShell.isDisposed())
			progressShell.close();
	}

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
		char c = (char) 0x25cf;
		// The field is sized for PIN_LIMIT_MAX plus two bullet characters, the glyph shown by a
		// password field, so a full PIN fits.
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
		// Reset for each dialog so an earlier entry is never taken as applied.
		pinApplied = false;
		Listener myButtonListener = new Listener() {

			@Override
			public void handleEvent(Event e) {
				requestedPIN = pinText.getText();
				pinApplied = true;
				pinShell.close();
			}
		};
		// Closing the PIN dialog without OK also closes the progress dialog; in both cases the
		// waiting sender is woken and checks pinApplied.
		Listener myCloseListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (!pinApplied)
					closeProgressShell();
				synchronized (txLock) {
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
