package transfer;

import core.Animation;
import core.DoorlineKonfig;
import core.GUIExtension;
import core.KonfigurationsDaten;
import core.Messages;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.zip.CRC32;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class DatenTransfer {
	// Programmtexte
	private final String transferMessageRunning = Messages.getString("DatTransTxt.2");
	private final String transferMessageErrorEstablish = Messages.getString("DatTransTxt.3");
	public	final String stdDirectoryNotApplied = Messages.getString("DatTransTxt.21");
	
	public	KonfigurationsDaten compDat; // Vergleichsdaten
	private final DoorlineKonfig konfig;
	private GUIExtension guiExt;
	private final Animation anim;
	private KonfigurationsDaten konfDat;
	private final SerialPortProfileClient sppClient;
	private final Object txLock;

	public void save(TabFolder folder) {
		try {
			if ( !konfig.checkFromWidgets(folder) ) return;
			
			// Versuch, das Verzeichnis des letzten Zugriffs zu finden
			File file = new File( saveDialog.getFilterPath() );
			if ( !file.exists() ) {
				konfig.boxNotification(stdDirectoryNotApplied, SWT.ICON_WARNING | SWT.OK);
				saveDialog.setFilterPath( System.getProperty("user.home") );
			}
			
			String str;
			str = saveDialog.open();
			if ( str == null ) return;
			file = new File( str );
			
			// altes File umbenennen
			Path target = null;
			try {	
				if ( file.exists() ) {
					Path source = file.toPath();
					target = source.resolveSibling("konfDat.se~");
					Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException ioe1) {
				final String message2 = Messages.getString("DatTransTxt.31");
			    konfig.boxNotification(message2 + ioe1.toString(), SWT.ICON_ERROR | SWT.OK);
			    try {
					Files.deleteIfExists(target);
				} catch (IOException e) { }
			} 

			konfig.collectFromWidgetsAndObjects();
			
			File grafikFile;
			String parent = file.getParent();
			try (	FileOutputStream	fos = new FileOutputStream(file);
					ObjectOutputStream	oos = new ObjectOutputStream(fos);	){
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
			throw rethrow$(undeclared);
		}
	}

	public void open() {
		try {
			File file = new File( openDialog.getFilterPath() );
			
			if ( !file.exists() ) {
				konfig.boxNotification(stdDirectoryNotApplied, SWT.ICON_WARNING | SWT.OK);
				openDialog.setFilterPath( System.getProperty("user.home") );
			}
			
			String str;
			str=openDialog.open();
			if( str == null ) return;
			file = new File( str );
			
			try (	FileInputStream		fis = new FileInputStream(file);
					ObjectInputStream	ois = new ObjectInputStream(fis);	){
				KonfigurationsDaten lokalDat = (KonfigurationsDaten)ois.readObject();
				lokalDat.welle.waveSel = KonfigurationsDaten.WaveRadioSelect.AUS;
				compDat = deepCopy(lokalDat);
				konfig.refreshTopLevelGUI(file.getParent(), null, null, lokalDat);
			} catch (IOException | ClassNotFoundException ioe) {
				final String message1 = Messages.getString("DatTransTxt.35");
				str = exceptNotification(ioe, message1);
			    konfig.boxNotification(str, SWT.ICON_ERROR | SWT.OK);
			}
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	public void origin() {		// Sicherheitshalber vollständige Klone beschicken
		compDat = new KonfigurationsDaten(konfig);
		KonfigurationsDaten lokalDat = new KonfigurationsDaten(konfig);
		konfig.refreshTopLevelGUI(null, null, null, lokalDat);
	}
	
	private class GUINotification implements Runnable {
		String message = "";
		int style = SWT.ICON_ERROR;
		
		@Override
		public void run() {
			closeProgressShell();
			konfig.boxNotification(message, style | SWT.OK);
		}
	}
	
	// Layout der Fortschrittsanzeige
	private Shell progressShell;
	private Label detailLabel;
	private ProgressBar progressBar;
	
	private int blockAnzahl;
	private int blockZhl;
	private int blockMerk;
	private int blockLen;
	private int bufIndex;	

	private boolean btEstablished;
	private boolean pinApplied;
	private boolean pinConfirmed;
	private boolean delayForProgressBar;
	
	public	ByteArrayOutputStream tempImgArrayStream;
	public	ByteArrayOutputStream tempLogoArrayStream;
	public	ByteArrayOutputStream tempStandbyArrayStream;

	private DataOutputStream dos;
	public	String firmwareVersion;
	
	private byte[] header, dataBuf;
	private long sum;
	private final FileDialog saveDialog, openDialog;
	private long timeStamp;

	private Runnable refreshProgress = new Runnable() {
		@Override
		public void run() {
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

	private boolean bluetoothConnectionAttempt(GUINotification guiNotify) {
		try {
			if( !btEstablished ) {
				sppClient.establish();
			}
		} catch (IOException | MyBluetoothException | InterruptedException | RuntimeException | Error ioe) {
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

	private void blockTransfer(int typ) throws IOException {
		if ( blockMerk != blockZhl ) {
			blockMerk = blockZhl;
			blockLen = Math.min(4096, dataBuf.length - bufIndex);
			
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
		dos.writeInt((int)sum);
	}

	private boolean pinAuthentication() throws InterruptedException {
		if ( !pinConfirmed ) {
			konfig.display.syncExec( new Runnable() {
				@Override
				public void run() {
					createPINShell();
				}
			} );

			synchronized (txLock) {
				txLock.wait();
			}
			return pinApplied;
		}
		return true;
	}

	private long splitRxVersionString(byte[] feld) {
		long versionUndTyp = 0;
		String answer;
		answer = new String(feld);
		int trennIndex = answer.indexOf((int)';');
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
			final int prime = 31;
			int result = 1;
			result = prime * result + ((abmessung == null) ? 0 : abmessung.hashCode());
			result = prime * result + (dlBenDefTaste ? 1231 : 1237);
			result = prime * result + (farbenOderBilder ? 1231 : 1237);
			result = prime * result + ((fontData == null) ? 0 : fontData.hashCode());
			result = prime * result + ((hintergrund == null) ? 0 : hintergrund.hashCode());
			result = prime * result + ((klingelGrafik == null) ? 0 : klingelGrafik.hashCode());
			result = prime * result + ((lcdGrafik == null) ? 0 : lcdGrafik.hashCode());
			result = prime * result + ((lcdHintergrund == null) ? 0 : lcdHintergrund.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((vordergrund == null) ? 0 : vordergrund.hashCode());
			return result;
		}
	}

}
