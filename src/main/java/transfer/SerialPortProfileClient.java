package transfer;

import core.DoorlineKonfig;
import core.Messages;

import java.io.IOException;
import java.util.ArrayList;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Klasse für einen Bluetooth-Verbindungsaufbau gemäß '{@link javax.microedition.io}' über das
 * Serial Port Profile.
 */
class SerialPortProfileClient implements DiscoveryListener {

	private final DoorlineKonfig konfig;

	private Shell listShell;
	private ArrayList<RemoteDevice> btDevices = new ArrayList<>();
	private ArrayList<String> btNames = new ArrayList<>(),
			connectionURL = new ArrayList<>();
	private int nameIndex;
	private boolean nameApplied;
	private boolean listClosed;
	/**
	 * Guards btResult and listClosed for wait/notify between establish and the discovery and SWT
	 * callbacks.
	 */
	final Object lock;
	StreamConnection streamConnection;
	/** Bluetooth-Adresse nach Verbindungsaufbau */
	long actualMacAdr;
	/**
	 * -1 means the inquiry is still running; the callbacks store their result code here.
	 */
	int btResult;
	/**
	 * Polled by the wait loop in establish at least every WAIT_INTERVAL ms; true cancels the
	 * running inquiry.
	 */
	boolean btCancel;

	/** Gefundene Bluetooth-Geräte sammeln */
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
	    //add the device to the list
	    if(!btDevices.contains(btDevice)) btDevices.add(btDevice);
	}

	/** Suche beendet */
	public void inquiryCompleted(int discType) {
		synchronized(lock) {
			btResult = discType;
			lock.notify();
		}
	}

	/** Dienstsuche beendet */
	public void serviceSearchCompleted(int transID, int respCode) {
		synchronized(lock) {
			btResult = respCode;
			lock.notify();
		}
	}

	/**
	 * {@link DiscoveryListener#servicesDiscovered(int, ServiceRecord[])}; sammle die
	 * Connection-URLs
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		if(servRecord != null) {
			for (int i=0; i<servRecord.length; i++) {
				// Requests a URL without authentication or encryption, and without requiring the
				// master role.
				connectionURL.add(servRecord[i].getConnectionURL(0,false));
			}
		}
	}

	/**
	 * Constructor
	 * @param konfig das {@link core.DoorlineKonfig}-Objekt
	 */
	SerialPortProfileClient(DoorlineKonfig konfig) {
		this.konfig = konfig;
		lock = new Object();
		/* Dauer der Bluetooth-Suchanfragen */
		System.setProperty("bluecove.inquiry.duration", "9");
		/* Timeout für Bluetooth-Verbindungsaufbau */
		System.setProperty("bluecove.connect.timeout", "10000");
	}

	/**
	 * Server-Discovery; baue Liste gefundener Geräte auf, setze {@link #nameIndex}
	 * @throws IOException bei Inquiry-Fehlern
	 * @throws MyBluetoothException bei Inquiry-Fehlern aufgrund der Bluetooth-Lib
	 * @throws InterruptedException beim {@link #lock}
	 * @throws RuntimeException bei der Aufstellung gefundener Geräte
	 * @throws Error bei Inquiry-Fehlern aufgrund der Bluetooth-Lib
	 */
	void establish() throws IOException, MyBluetoothException, InterruptedException,
		RuntimeException, Error {
		
		// Resets state so establish can be called repeatedly.
		btCancel = false;
		btResult = -1;
		final int WAIT_INTERVAL = 100;
		final String
				notStartedTxt = Messages.getString("SppClTxt.4"),
				deviceNotFoundTxt = Messages.getString("SppClTxt.5"),
				noDoorlineTxt = Messages.getString("SppClTxt.6");
		final String[] establMsg = {Messages.getString("SppClTxt.7"), Messages.getString("SppClTxt.8"),
				Messages.getString("SppClTxt.9"), Messages.getString("SppClTxt.10"),
				Messages.getString("SppClTxt.11"), Messages.getString("SppClTxt.12")};
		
		// Geräte, deren Adresse als Hex-Zahl lesbar ist
		final ArrayList<RemoteDevice> validDevices = new ArrayList<>();
		// Cleared so that the URL added at the end is the only entry, and openStream reads it with
		// get(0).
		btDevices.clear();
		btNames.clear();
		connectionURL.clear();

        //display local device address and name
        LocalDevice localDevice = LocalDevice.getLocalDevice();
        System.out.println("Address: " + localDevice.getBluetoothAddress());
        System.out.println("Name: " + localDevice.getFriendlyName());

        //find devices
        DiscoveryAgent agent = localDevice.getDiscoveryAgent();
 		System.out.println("Starting device inquiry...");
		if(!agent.startInquiry(DiscoveryAgent.GIAC, this)) {
			throw new MyBluetoothException(notStartedTxt);
		}
		synchronized(lock) {
			while(btResult == -1) {
				// Timed wait so btCancel is seen even when no notify comes.
				lock.wait(WAIT_INTERVAL);
				if(btCancel) {
					// Cancelling makes inquiryCompleted report INQUIRY_TERMINATED, which ends this
					// loop.
					agent.cancelInquiry(this);
					btCancel = false;
				}
			}
		}
		// INQUIRY_TERMINATED (5) maps to establMsg[3], the same text as an unconfirmed list.
		// INQUIRY_ERROR (7) maps to establMsg[5].
		if(btResult != DiscoveryListener.INQUIRY_COMPLETED)
			throw new MyBluetoothException(establMsg[btResult-2]);
		System.out.println("Device Inquiry Completed. ");
		btResult = -1;
		int devCount = btDevices.size();
		if(devCount <= 0) throw new MyBluetoothException(deviceNotFoundTxt);
		nameIndex = -1;

		for(int i = 0; i < devCount; i++) {
			RemoteDevice remoteDevice = btDevices.get(i);
				// get the address
				String adr = remoteDevice.getBluetoothAddress();
				System.out.println((i + 1) + ". " + adr);
				try {
					// Devices whose address is not hex are skipped.
					long adrValue = Long.parseLong(adr, 16);
					// btNames and validDevices grow together, so nameIndex indexes both.
					btNames.add(adr);
					validDevices.add(remoteDevice);
					if(adrValue == konfig.einst.btMacAdr) {
						actualMacAdr = adrValue;
						nameIndex = validDevices.indexOf(remoteDevice);
					}
				} catch (NumberFormatException e1) {
				}
		}
		devCount = validDevices.size();
		if(nameIndex == -1) {
			if(devCount <= 0) throw new MyBluetoothException(noDoorlineTxt);
			// Serverliste anzeigen thread-sicher in SWT-GUI-Thread
			konfig.display.syncExec(new Runnable() {
				public void run() {
					createListShell();
				}
			});
			// Waits until the list is gone, also when that happened before this point.
			synchronized(lock) { while(!listClosed) lock.wait(); }
			// The list was closed without confirming a device.
			if(!nameApplied) throw new MyBluetoothException(establMsg[3]);
		}
		//prepare the connection URL
		connectionURL.add("btspp://" + btNames.get(nameIndex)
				+ ":1;authenticate=false;encrypt=false;master=false");
		System.out.println(connectionURL.get(0));
	}

	void openStream() throws IOException {
		// Leaves the field null if Connector.open throws.
		streamConnection = null;
		//connect to the server
		streamConnection = (StreamConnection)
				Connector.open(connectionURL.get(0));
	}

	private void createListShell() {
		final int MARGIN = 10;
		final String labelTxt = Messages.getString("SppClTxt.20"),
			ok = Messages.getString("SppClTxt.21");

		// create Shell
		listShell = new Shell(konfig.topLevelShell, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = MARGIN;
		gridLayout.marginWidth = MARGIN;
		gridLayout.marginHeight = MARGIN;
		listShell.setLayout(gridLayout);
		
		// create Label
		Label label = new Label(listShell, SWT.NONE);
		label.setText(labelTxt);
		
		// create Liste und Count der Elemente
		final List list = new List(listShell, SWT.SINGLE);
		int i = 0;
		for(; i < btNames.size(); i++)
			list.add(btNames.get(i));
		// Preselects the first entry so confirming at once takes entry 0.
		list.setSelection(0);
		
		// create Button
		Button button = new Button(listShell, SWT.PUSH);
		button.setText(ok);
		GridData gridData = new GridData(DoorlineKonfig.PUSHBUT_WIDTH, -1);
		gridData.horizontalAlignment = SWT.END;
		button.setLayoutData(gridData);
		
		// Listener
		nameApplied = false;
		// Must be false before the shell opens; only the Dispose listener sets it true.
		listClosed = false;
		Listener myButtonListener = new Listener() {
			public void handleEvent(Event e) {
				// Shared by the button and the list; only Return confirms from the keyboard.
				if(e.type  == SWT.KeyDown && e.keyCode != SWT.CR)
					return;
				nameIndex = list.getSelectionIndex();
				// Cannot fail, because btNames holds only addresses that parsed as hex.
				actualMacAdr = Long.parseLong(btNames.get(nameIndex), 16);
				nameApplied = true;
				listShell.close();				
			}
		};
		Listener myCloseListener = new Listener() {
			public void handleEvent(Event e) {
				synchronized(lock) {
					listClosed = true;
					lock.notify();
				}
			}
		};
		// Dispose follows every close and also comes when the main window takes the list with it.
		listShell.addListener(SWT.Dispose, myCloseListener);
		button.addListener(SWT.Selection, myButtonListener);		
		list.addListener(SWT.KeyDown, myButtonListener);
		// Location und open()
		listShell.pack();
		Point pTop = konfig.topLevelShell.getSize();
		Point pProgress = listShell.getSize();
		// Centers the dialog on the main window; main width 800 and dialog width 300 give xTop +
		// 250.
		listShell.setLocation(konfig.xTop + (pTop.x - pProgress.x)/2,
				konfig.yTop + (pTop.y - pProgress.y)/2);
		listShell.open();
	}
}
