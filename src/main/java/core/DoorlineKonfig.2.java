package core;
import java.nio.charset.Charset;
import java.util.Calendar;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import transfer.DatenTransfer;

/**
 * Configuration of the doorline device: display, windows and their listeners, translated texts,
 * device boxes, and the colour and image working values.
 */
@SuppressWarnings("deprecation")
public class DoorlineKonfig {

	static class Weiterleitung {
		static final int AUS = 0;
        static final int SOFORT = 1;
        static final int ZEIT = 2;
		private static final String[] text = new String[3];
	}

	public static class SchaltKont {
		private static final int RADIO_NACHWAHL = 0;
        private static final int RADIO_BEWEGUNG = 1;
        private static final int RADIO_KLINGEL = 2;
        private static final int RADIO_ZEIT = 3;
		private static final String[] texte = new String[4];

		public static final int KLINGEL = 0;
        public static final int BEWEGUNG = 0x10;
        public static final int NACHWAHL = 0x20;
        public static final int ZEIT = 0x30;
		/**
		 * This maps a radio button index to its contact code. Radio index 0 (NACHWAHL) gives 0x20,
		 * 1 gives 0x10, 2 gives 0 and 3 gives 0x30.
		 */
		private static final int[] table = new int[] { NACHWAHL, BEWEGUNG, KLINGEL, ZEIT };
	}

	public static final int MAX_KLINGELTASTEN = 4;
	private final GUIExtension guiExt;
	private final Animation anim;
	private final Animation.MyAWTCanvas canvas;
	private KonfigurationsDaten konfDat;
	private final DatenTransfer dataTrans;

	public final EinstellungsDaten einst;
	public final Display display;
	public final Shell topLevelShell;
	private final Shell animShell;
	private final Rectangle displayBounds;
	private final FileDialog pictureFileDialog;
	public FontData[] standardFont; // erstes Feld mit Vorschauhöhe

	/**
	 * Einstellungsdaten.
	 */
	public class EinstellungsDaten {
		public GeraeteTypen geraeteTyp;
		public long btMacAdr;
		boolean updateFlag;
		byte languageIndex;

		/**
		 * Initialisierung.
		 */
		public EinstellungsDaten() {
			// A new settings object starts with the update flag set and the exclusive device type.
			updateFlag = true;
			geraeteTyp = GeraeteTypen.TYP_DL_EXKLUSIV;
		}
	}

	/** Farben der Klingeltasten (Hintergrund und Text) */
	public Color[] bellColor = new Color[MAX_KLINGELTASTEN];
	public Color[] bellTextColor = new Color[MAX_KLINGELTASTEN];
	public Color displColor;
	public Color frameColor;
	public Color houseColor;

	/** normale Frame-Farbe als HSB-Werte */
	private float[] frameHSBref;

	/** Startwert: Helligkeit der Frame-Farbe */
	private float frameScaleSelConst;

	/** gemerkte Tastenanzahl */
	private int tastenanzahlMerk;
	private final boolean win8;

	/** Helligkeit der Frame-Farbe */
	float frameBrightnessConst;

	/** wird beim Wiederherstellen der Fenster gesetzt */
	boolean houseColorSelection;
	final boolean osWindows;

	/** Meldungen */
	public final String[] fileMessages = new String[3];
	public final String soundNotFound;
	final String[] tastenTxt = new String[4];
	private final String unitSeconds;
	private final String messageKontakt;
	final String pinMenuTxt;
	final String firmwareUpdateMenuTxt;

	/**
	 * SB-221, SB-222, SB-442; maximale Teilnehmer- und Kontaktanzahl
	 */
	private class SwitchBox {
		final int SB221 = 1;
		final String[] bezeichnung = { Messages.getString("DlKonfTxt.24"), "SB-221", "SB-222", "SB-442" };
		/**
		 * These arrays are parallel to bezeichnung: the same index gives the participant and
		 * contact limits of the same box type.
		 */
		final int[] maxTeilnehmer = { 1, 2, 2, 4 };
		final int[] maxKontakte = { 2, 3, 4, 5 };
	}
	private final SwitchBox switchbox;

	/**
	 * IO-332
	 */
	private class IOBox {
		private IOBox() {
			maxKontakte = new int[2];
			// Index 0, which belongs to the translated first label, keeps the limit 0, and IO-332
			// allows 3 contacts.
			maxKontakte[1] = 3;
		}
		final String[] bezeichnung = { Messages.getString("DlKonfTxt.28"), "IO-332" };
		final int[] maxKontakte;
	}
	private final IOBox iobox;

	// Runnable für wiederholte Anzeige
	private final Runnable runnableAlways = new Runnable() {
		@Override
		public void run() {
			canvas.repaint();
			// The runnable schedules itself again, so repainting repeats every drawInterval until
			// it is cancelled with timerExec(-1, ...).
			display.timerExec(anim.drawInterval, this);
		}
	};

	// Runnable für einmalige Anzeige
	private final Runnable runnableOnce = new Runnable() {
		@Override
		public void run() {
			canvas.repaint();
		}
	};

	/**
	 * Initialisierung Programm.
	 */
	private DoorlineKonfig() {
		final int FONT_PREVIEW_HEIGHT = 24;
		String arch = System.getProperty("os.arch");
		System.out.println(arch);
		String os = System.getProperty("os.name");
		System.out.println(os);
		String version = System.getProperty("os.version");
		System.out.println(version);
        System.out.println(Charset.defaultCharset().name());
		// osWindows is derived from the os.name prefix. The version number only distinguishes
		// Windows releases.
		osWindows = os.startsWith("Windows");
		float fVers = 0;
		try {
			fVers = Float.parseFloat(version);
		}
		catch (NumberFormatException e1) {
		}
		// If the version cannot be parsed, fVers stays 0, so any Windows system then counts as
		// winXP. "6.1" gives 6.1, which is neither winXP nor win8, and "10.0" counts as win8.
		final boolean winXP = osWindows && fVers <= 6;
		win8 = osWindows && fVers >= 6.2f;

		display = new Display();
		topLevelShell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
		animShell = new Shell(display, SWT.BORDER);

		// Minimieren und Wiederherstellen beider Fenster koppeln
		topLevelShell.addListener(SWT.Iconify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// A delay of -1 cancels a pending timerExec of this runnable. This stops the
				// repeating repaint while the windows are minimized.
				if (winXP) display.timerExec(-1, runnableXP);
				display.timerExec(-1, runnableAlways);
				animShell.setMinimized(true);
			}
		});
		topLevelShell.addListener(SWT.Deiconify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				final int delay1 = 500;
				final int delay2 = 500;

				// The other window is restored only when it is still minimized. Its own Deiconify
				// listener then finds this window not minimized, so the two listeners do not keep
				// triggering each other.
				if (anim.fileOpenOK && animShell.getMinimized()) {
					display.timerExec(delay1, new Runnable() {
						@Override
						public void run() {
							animShell.setMinimized(false);
							topLevelShell.setFocus();
						}
					});
					if (winXP) display.timerExec(1750, runnableXP);
					anim.repBackgr = Animation.RepaintRequest.COMPLETE;
					houseColorSelection = true;
					// A single repaint is enough only when neither the frame nor the wave uses
					// WECHSEL. Otherwise the continuously repeating runnable is started.
					if (konfDat.rahmen.frameSel != KonfigurationsDaten.FrameRadioSelect.WECHSEL &&
							konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) > 0) {
						display.timerExec(1000, runnableOnce);
					}
					else display.timerExec(1000, runnableAlways);
				}
			}
		});
		animShell.addListener(SWT.Deiconify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				final int delay1 = 500;
				final int delay2 = 160;

				if (anim.fileOpenOK && topLevelShell.getMinimized()) {
					display.timerExec(delay1, new Runnable() {
						@Override
						public void run() {
							topLevelShell.setMinimized(false);
							topLevelShell.setFocus();
						}
					});
					if (winXP) display.timerExec(910, runnableXP);
					anim.repBackgr = Animation.RepaintRequest.COMPLETE;
					houseColorSelection = true;
					if (konfDat.rahmen.frameSel != KonfigurationsDaten.FrameRadioSelect.WECHSEL &&
							konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) > 0) {
						display.timerExec(delay2, runnableOnce);
					}
					else display.timerExec(delay2, runnableAlways);
				}
			}
		});
		if (winXP) display.timerExec(750, runnableXP);

		// Bildschirminitialisierung
		displayBounds = display.getPrimaryMonitor().getBounds();
		standardFont = display.getFontList("Arial", true);
		if (standardFont.length == 0) {
			standardFont = display.getSystemFont().getFontData();
		}
		// Only the first font entry gets the preview height of 24. If Arial is not found, the
		// system font data is used instead, so the array is not empty at this point.
		standardFont[0].setHeight(FONT_PREVIEW_HEIGHT);

		// Einstellungsvariablen initialisieren
		einst = new EinstellungsDaten();

		// Einlesen Einstellungen
		readOptionsFile();

		// Übersetzungen
		Messages.createBundle(einst.languageIndex);
		// The texts can only be read after createBundle. The bundle in turn needs languageIndex,
		// which readOptionsFile sets, so this order must stay.
		Weiterleitung.text[Weiterleitung.AUS] = Messages.getString("DlKonfTxt.5"); //$NON-NLS-1$
		Weiterleitung.text[Weiterleitung.SOFORT] = Messages.getString("DlKonfTxt.6"); //$NON-NLS-1$
		Weiterleitung.text[Weiterleitung.ZEIT] = Messages.getString("DlKonfTxt.7"); //$NON-NLS-1$
		SchaltKont.texte[SchaltKont.RADIO_NACHWAHL] = Messages.getString("DlKonfTxt.8"); //$NON-NLS-1$
		SchaltKont.texte[SchaltKont.RADIO_BEWEGUNG] = Messages.getString("DlKonfTxt.9"); //$NON-NLS-1$
		SchaltKont.texte[SchaltKont.RADIO_KLINGEL] = Messages.getString("DlKonfTxt.10"); //$NON-NLS-1$
		SchaltKont.texte[SchaltKont.RADIO_ZEIT] = Messages.getString("DlKonfTxt.11"); //$NON-NLS-1$
		fileMessages[0] = Messages.getString("DlKonfTxt.12"); //$NON-NLS-1$
		fileMessages[1] = Messages.getString("DlKonfTxt.13"); //$NON-NLS-1$
		fileMessages[2] = Messages.getString("DlKonfTxt.14"); //$NON-NLS-1$
		soundNotFound = Messages.getString("DlKonfTxt.15"); //$NON-NLS-1$
		tastenTxt[0] = Messages.getString("DlKonfTxt.16");
		tastenTxt[1] = Messages.getString("DlKonfTxt.17");
		tastenTxt[2] = Messages.getString("DlKonfTxt.18");
		tastenTxt[3] = Messages.getString("DlKonfTxt.19");
		unitSeconds = Messages.getString("DlKonfTxt.20");
		messageKontakt = Messages.getString("DlKonfTxt.21");
		pinMenuTxt = Messages.getString("DlKonfTxt.22");
		firmwareUpdateMenuTxt = Messages.getString("DlKonfTxt.23");
		// ^Übersetzungen

		konfDat = new KonfigurationsDaten(this);
		anim = new Animation(this, konfDat, displayBounds);
		canvas = anim.new MyAWTCanvas();
		dataTrans = new DatenTransfer(this, konfDat, anim);
		guiExt = new GUIExtension(this, konfDat, anim, dataTrans);
		dataTrans.setGUIExtension(guiExt);

		// Vorbereitung Kontaktauswahl
		switchbox = new SwitchBox();
		iobox = new IOBox();

		// This keeps the button count at startup so it can be compared with later changes.
		tastenanzahlMerk = konfDat.tastenanzahl;

		// Dateiauswahl Hintergrundbild
		String[] filterNames = new String[] { Messages.getString("DlKonfTxt.32"),
				Messages.getString("DlKonfTxt.33"),
				Messages.getString("DlKonfTxt.34"),
				Messages.getString("DlKonfTxt.35"),
				Messages.getString("DlKonfTxt.36") };
		String[] filterExtensions = new String[] { "*.*", "*.jpg;*.jpeg;*.png;*.bmp", "*.jpg;*.jpeg", "*.png", "*.bmp" };
		pictureFileDialog = new FileDialog(topLevelShell, SWT.OPEN);
		pictureFileDialog.setFilterPath(System.getProperty("user.home"));
		pictureFileDialog.setFilterExtensions(filterExtensions);
		pictureFileDialog.setFilterNames(filterNames);
		// Filter index 1 preselects the combined jpg, jpeg, png and bmp filter instead of all
		// files.
		pictureFileDialog.setFilterIndex(1);
		// ^Dateiauswahl Hintergrundbild

		// Uhrzeit und Bildschirmgröße anzeigen
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		System.out.printf("%02d:%02d Uhr%n", hour, minute);
		System.out.printf("Monitor %d x %d pixel%n", displayBounds.width, displayBounds.height);
		// ^Uhrzeit und Bildschirmgröße anzeigen
	}

	/**
	 * Initialisierung der Arbeitsvariablen: Farben und Pixeldaten der Klingeltasten.
	 */
	private void initWorkingVariables() {
		// Each SWT colour is mirrored as an AWT colour because the animation canvas paints with
		// AWT.
		houseColor = new Color(display, konfDat.rahmen.hausFarbe);
		anim.houseColor = new java.awt.Color(houseColor.getRed(), houseColor.getGreen(), houseColor.getBlue());
		canvas.setBackground(anim.houseColor);

		frameColor = new Color(display, konfDat.rahmen.farbe);
		frameHSBref = frameColor.getRGB().getHSB();
		frameScaleSelConst = frameHSBref[2];

		// The animation frame colour keeps the hue and saturation but uses full brightness 1.0.
		// The original brightness is kept separately in frameBrightnessConst.
		RGB rgb = new RGB(frameHSBref[0], frameHSBref[1], 1.0f);
		anim.frameColor = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
		frameBrightnessConst = frameHSBref[2];
		anim.calculateWaveSpeed(konfDat.ledSpeed);

		displColor = new Color(display, konfDat.lcd.hintergrundfarbe1);
		anim.displColor = new java.awt.Color(displColor.getRed(), displColor.getGreen(), displColor.getBlue());

		// Colours are created for all MAX_KLINGELTASTEN buttons, regardless of how many buttons
		// are configured.
		for (int i = 0; i < MAX_KLINGELTASTEN; ++i) {
			bellColor[i] = new Color(display, konfDat.klingel[i].hintergrundfarbe1);
			bellTextColor[i] = new Color(display, konfDat.klingel[i].vordergrundfarbe1);
		}

		// Vorbereitung Bildspeicher
		byte[] alphas = klingeltastenInit();
		// This is the bit position of the lowest set bit of mask entry 3, which is where the alpha
		// channel starts. For example, a mask of 0xFF000000 gives a shift of 24.
		final int shift = Integer.numberOfTrailingZeros(anim.rgbMaskFarben[3]);
		Image image = new Image(display, anim.klingelWidth, anim.klingelHeight);
		GC gc = new GC(image);
		gc.setAntialias(SWT.ON);
		gc.setAlpha(255);
		gc.setBackground(bellColor[0]);
		gc.fillRectangle(0, 0, anim.klingelWidth, anim.klingelHeight);
		gc.dispose();
		ImageData imData = image.getImageData();

		// Pixelarrays mit Tastenfarben füllen, Alphawerte einsetzen
		for (int anz = 0; anz < konfDat.tastenanzahl; ++anz) {
			imData.getPixels(0, 0, anim.klingelWidth*anim.klingelHeight, anim.imArrayFarben[anz], 0);
			for (int i = 0; i < alphas.length; ++i) {
				// Each alpha byte is moved into the alpha channel's bit position of the pixel
				// value and OR-ed onto the button colour taken from the image.
				anim.imArrayFarben[anz][i] |= alphas[i] << shift;
			}
		}
		image.dispose();
	}

	/**
	 * Fenster für Nachrichten zum Nutzer anzeigen.
	 * 
	 * @param message Nachrichtentext
	 * @param style SWT-Stil der MessageBox
	 * @return value, mögliche Werte:
	 *         SWT.OK, SWT.CANCEL, SWT.YES, SWT.NO, SWT.ABORT
	 *         SWT.IGNORE, SWT.RETRY
	 */
	public int boxNotification(String message, int style) {
		MessageBox mb = new MessageBox(topLevelShell, style);
		mb.setMessage(message);
		return mb.open();
	}
}
