package transfer;

import core.DoorlineKonfig;
import core.Messages;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.eclipse.swt.SWT;

public class DatenTransfer {

	private class GUINotification implements Runnable {
		String message = ""; //$NON-NLS-1$
		int style = SWT.ICON_ERROR; 
		@Override
		public void run () {
			closeProgressShell();
			konfig.boxNotification(message, style | SWT.OK); 
		}
	}

	private enum PinStates { IDLE, TX_KENNUNG, TX_OLD_PIN, TX_NEW_PIN, TX_COMPLETE, END, RX_ACK, RX_PIN };
	private enum TransferResult { OK, EXCEPTION };

	private final String transferMessageErrorEstablish = Messages.getString("DatTransTxt.3"); //$NON-NLS-1$
	private final String transferMessageErrorTrans = Messages.getString("DatTransTxt.4"); //$NON-NLS-1$
	private final String transferMessageErrorClose = Messages.getString("DatTransTxt.6"); //$NON-NLS-1$
	private final String transferMessageSuccess = Messages.getString("DatTransTxt.7"); //$NON-NLS-1$
      
	private final Object txLock;
	private final DoorlineKonfig konfig;
	private DataOutputStream dos;
	
	//Verbindungs-Objekt
	private final SerialPortProfileClient sppClient;

	private PinStates pinState;
	private PinStates lastPinState;
	private int blockZhl;
	private int blockMerk;
	private int repeatLimit;
	
	private boolean btEstablished;
	private boolean pinApplied;
	private boolean pinConfirmed;
	
	public String latestPIN;
	public String actualPIN;
	private String requestedPIN;
	

	private byte[] dataBuf;
	private long timeStamp;
	
	private Runnable refreshProgress = new Runnable() {

		@Override
		public void run() {
			refreshProgressShell(transferMessageRunning, 0);
		}
	}; 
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
				pinConfirmed = false;
				
				exceptionMessage = transferMessageErrorTrans;
				konfig.display.syncExec(refreshProgress);
				// The receiver thread is started before the loop and given one second; the loop
				// only idles in the default branch until that thread moves pinState into a send
				// state.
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
						// From the old PIN onward, blockTransfer may repeat a block up to three
						// times; the identification frame before it used a limit of one.
						repeatLimit = 3;													
						blockTransfer(50);	
						lastPinState = pinState;
						pinState = PinStates.RX_PIN;
						break;
					case TX_NEW_PIN:
						dataBuf = actualPIN.getBytes();			
						blockTransfer(51);	
						lastPinState = pinState;
						pinState = PinStates.RX_ACK;
						break;
					case TX_COMPLETE:
						dataBuf = new byte[0];
						blockTransfer(63);
						lastPinState = pinState;
						pinState = PinStates.RX_ACK;
						break;
					// IDLE, RX_ACK and RX_PIN wait here up to 500 ms per pass, so a notify on
					// txLock wakes the loop early and a missed one costs at most half a second.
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

						// The success box and the stored PIN are only set once the connection
						// closed without error and the transfer ended with no exception or
						// interrupt.
						if (result == TransferResult.OK && ! Thread.currentThread().isInterrupted()) {
							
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

}
