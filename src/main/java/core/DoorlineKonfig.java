package core;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import transfer.DatenTransfer;

public class DoorlineKonfig
{
	// Datenverzeichnis im Homeverzeichnis und Name der Optionendatei
	public static final String USER_HOME = "user.home";
	public static final String DATA_DIRECTORYNAME = "DoorlinePro-Daten";
	public static final String OPTIONS_FILENAME = "options.dat";
	public static final String KLANG_DIR = "/Klang/";
	private static final String ICON_DIR = "/icons/";
	
	// Grenzen der Eingaben
	static final int PIN_LIMIT_MIN = 4;

	// Indizes des auf den Werkzeugknöpfen liegenden Bildes
	private static final int TOOL_INDEX_NEW = 0;
	private static final int TOOL_INDEX_OPEN = 1;
	private static final int TOOL_INDEX_SAVE = 2;
	private static final int TOOL_INDEX_SEPARATOR1 = 3;
	private static final int TOOL_INDEX_FACTORY = 4;
	private static final int TOOL_INDEX_DOWN = 5;
	private static final int TOOL_INDEX_UP = 6;

	// Tabulator-Abstände für Tabs
	static final int TAB_MARGIN_WIDTH = 10;
	static final int TAB_MARGIN_HEIGHT = 10;
	static final int TAB_HOR_SPACING = 20;
	static final int TAB_VERT_SPACING = 15;
	
	// Tabulator-Abstände für Groups
	static final int GROUP_MARGIN_WIDTH = 5;
	static final int GROUP_MARGIN_HEIGHT = 5;
	static final int GROUP_SPACING = 8;

	// Versatz für Checkboxen
	static final int CHECK_HOR_INDENT = 20;
	
	// Abstand vom Bildschirmrand
	private static final int SHELL_ABSTAND = 20;
	
	// Darstellung Hausfarbe
	private static final int COL_RECT_WIDTH = 40;
	private static final int COL_RECT_HEIGHT = 10;
	
	// Bildgröße ist um diese Pixel kleiner als der Rahmen
	private static final int BELL_MARGIN = 2;

	// Breit "normaler" Pushbuttons
	public static final int PUSHBUT_WIDTH = 95;

	// Tabulatoren in Einrichtungsdialog
	private static final int TAB_GEN_INDEX = 0;
	public static final int TAB_CALL_INDEX = 1;
	private static final int TAB_SWITCH_INDEX = 2;
	private static final int TAB_APPEAR_INDEX = 3;
	public static final int TAB_BELL_INDEX = 4;
	public static final int TAB_CODE_INDEX = 5;
	private static final int TAB_OPERATE_INDEX = 6;
	private static final int TAB_DOOR_INDEX = 7;

	// Helligkeit im XP-modus nur bis 100%
	private static final int BRIGHT_MAX = 100;

	// Auffrischgeschwindigkeit des Rahmens im XP-Modus
	private static final int XP_REFRESH_RATE = 750;

	// Indizes in HSB-Arrays
	private static final int HUE = 0;
	private static final int SAT = 1;
	private static final int BRIGHT = 2;

	// Arten der Umleitung
	static class Weiterleitung
	{
		static final int AUS = 0;
		static final int SOFORT = 1;
		static final int ZEIT = 2;

		// Textversionen der letzten Weiterleitungswahl
		private static final String[] text = new String[3];
	}
	
	// Arten von Schaltkontakten
	public static class SchaltKont
	{
		private static final int RADIO_NACHWAHL = 0;
		private static final int RADIO_BEWEGUNG = 1;
		private static final int RADIO_KLINGEL = 2;
		private static final int RADIO_ZEIT = 3;
		//
		// Textversionen der verfügbaren Buttons,
		// passen zu den Konstanten
		// 
		private static final String[] texte = new String[4];

		/**
		 * The codes step by 16 (0, 16, 32, 48), which suggests they sit in the upper bits of a
		 * byte beside a lower 4-bit field.
		 */
		public static final int KLINGEL = 0;   // Kontakt wird bei Klingelbetrieb geschlossen
		public static final int BEWEGUNG = 16; // Kontakt wird bei Bewegungserkennung geschlossen
		public static final int NACHWAHL = 32; // Kontakt wird bei Nachwahl geschlossen
		public static final int ZEIT = 48;     // Kontakt wird zu bestimmten Zeiten geschlossen

		// Radio-Index auf Konstante
		private static final int[] table = {
												NACHWAHL,
												BEWEGUNG,
												KLINGEL,
												ZEIT
										   };
	}

	// Länge des Namensfeldes festsetzen
	private static final int NAME_LENGTH = 25;

	// Maximale Länge der Rufnummern und Wiederholungen
	public static final int MAX_RUFNUMMER_LAENGE = 24;
	static final int MAX_GESCHW_STUFE = 12;
	
	// Maximale Anzahl an Tasten
	public static final int MAX_KLINGELTASTEN = 4;
	
	// Maximale Anzahl an Rufnummern pro Taste
	public static final int MAX_RUFNUMMERN_PRO_TASTE = 2;
	
	// Referenz für Image/Canvas
	private final GUIExtension guiExt;

	// Animationswerkzeug
	private final Animation anim;
	
	// Fenster für Animation
	private final Animation.MyAWTCanvas canvas;
	
	// Datensammler
	private KonfigurationsDaten konfDat;
	
	// Schnittstelle zur Datenübertragung
	private final DatenTransfer dataTrans;

	// Einstellungen, die vor dem Programmstart feststehen müssen
	public class EinstellungsDaten
    {
		public GeraeteTypen geraeteTyp = GeraeteTypen.TYP_DL_EXKLUSIV;
		public long btMacAdr;
		boolean updateFlag = true;
		byte languageIndex;
	}
	public final EinstellungsDaten einst;

	public final Display display; // Servicereferenz
    public final Shell topLevelShell; // Basis zur Anwendung
    private final Shell animShell; // Unterfenster für Animation
    private final Rectangle displayBounds; // Für Bildschirmgröße
    private final FileDialog pictureFileDialog;
    private Composite deckelComp;
    public FontData[] standardFont;

	// Farben
	public Color[] bellColor = new Color[MAX_KLINGELTASTEN]; // Für Klingel
	public Color[] bellTextColor = new Color[MAX_KLINGELTASTEN]; // Für Klingeltext
    public Color displColor; // Für Hintergrund
	public Color frameColor; // Für Umrandung
	public Color houseColor; // Für Hausschild
	public Font[] bellFont = new Font[MAX_KLINGELTASTEN]; // Für Klingelfont
	Image tgIcon; // Icons von der Toolgroup
	private Image displColorImage; // Filler für  Displ. Color
	private Image frameColorImage; // Filler für  Frame Color
	private Image houseColorImage; // Filler für  Hause Color
    private Image[] klingelColorImage = new Image[MAX_KLINGELTASTEN]; // Filler für Klingel Color
	private float[] frameHSBref; // Sollwerte zur Berechnung
	private float frameScaleSelConst; // Nur zu merken für Updates der Farbwahlfelder
	private int indexKontakt; // merken, welcher Schaltkontakt passend zum Label ist
	private int tabSwitchChange; // merken, welche Schaltkontakte verändert wurden
	private int tastenanzahlMerk; // merken, wie viele Tasten es vorher waren
	private final boolean win8;
    private boolean dontListen; // auf TRUE, wenn irgendetwas programmseitig geändert wurde
	
	// Files der Bilder
	public File hintergrundGrafik;
	public File logoGrafik;
	public File firmwareFile;
	
	// Position des Hauptfensters
    public int xTop;
    public int yTop;
    
    /**
     * Used as a monitor for access to the image array.
     */
    final Object imArrayLock = new Object();
    float frameBrightnessConst;
    
    // Wichtigste Informationen zum Laden/Sichern
    public final String[] fileMessages = new String[3];
        
    // Welche Taste gerade editiert wird
    int tastenIndex;

    boolean houseColorSelection; // Hausfarbe weicht vom Standard ab
    final boolean osWindows;
    
    public final String soundNotFound;
    final String[] tastenTxt = new String[4];
    private final String unitSeconds;
    private final String messageKontakt;
    private String hinweisZurSicherung;
    
    final String pinMenuTxt;
    final String firmwareUpdateMenuTxt;

    private class SwitchBox
    {
    	// Arten der SwitchBox
    	final int SB221 = 1;
    	final String[] bezeichnung = { Messages.getString("DlKonfTxt.24"), "SB-221", "SB-222", "SB-442" };         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		/**
		 * Indexed by the position in bezeichnung, so all three arrays must keep the same length
		 * and order.
		 */
		final int[] maxTeilnehmer = { 1, 2, 2, 4 };
		final int[] maxKontakte = { 2, 3, 4, 5 };
    }
    private final SwitchBox switchbox;
    private class IOBox
    {
    	final String[] bezeichnung = { Messages.getString("DlKonfTxt.28"), "IO-332" };   //$NON-NLS-1$ //$NON-NLS-2$
		/**
		 * Index 0 is the "none" entry, which allows no contacts.
		 */
		final int[] maxKontakte = { 0, 3 };
    }    
    private final IOBox iobox;
    
	class ReturnHelper
    {
    	File grafik;
    	String name;
    	ByteArrayOutputStream stream;
        BufferedImage tftImg;

    	ReturnHelper(File grafik, String name, ByteArrayOutputStream stream, BufferedImage tftImg)
        {
    		this.grafik = grafik;
    		this.name = name;
    		this.stream = stream;
            this.tftImg = tftImg;
    	}
    }
	
    // Haupt- oder gemeinsames Label neben den Gruppenboxen
	private final Label[] tastenLabelGeneral = new Label[MAX_KLINGELTASTEN];
	private Label activeDurationLabel;
	
	// Auswahl welche Funktion der "Tür öffnen"-Button bieten soll
	private Button doorOpenFunctionBut;
    
    // Auswahl der montierten Box zur Erweiterung
	private Combo typeSwitchCombo;
	private Combo typeIOCombo;
	
    // Kontaktcodes für externe Aktoren
    private Text oldSwitchBoxField;
    private Text oldIOBoxField;
    private Text newSwitchBoxField;
    private Text newIOBoxField;

    // Zeiten
    private final Spinner[] switchBoxSpin = new Spinner[MAX_KLINGELTASTEN];
    private Spinner talkDurationSpin;
    private Spinner activeDurationSpin;
	
	// Zeiten für Türöffner
	private Spinner doorOpenSpin;        // Türöffner
	private Spinner doorCallSpin;       // Türruf
	private Button activeUnlimitedBut; // zeitlich nicht begrenzte Mikrofonaktivierung wenn Türruf erfolgt
    
	// Uhr stellen
	private Button transmitDateBut;
	
    // Comboboxen für Umleitungen und Kontakte
	private Combo languageCombo;
	private final Label[] tastenLabelCalling = new Label[MAX_KLINGELTASTEN];
	private final ArrayList<Combo> forwardList = new ArrayList<Combo>(MAX_KLINGELTASTEN); // FÜR UMLEITEN (AUS, SOFORT, ZEIT)
	/**
	 * Two number fields per key: 4 keys times 2 numbers gives 8 entries.
	 */
	private final ArrayList<Text> numberList = new ArrayList<Text>(MAX_KLINGELTASTEN * MAX_RUFNUMMERN_PRO_TASTE); // Ziel dazu
	private final ArrayList<Text> pinList = new ArrayList<Text>(MAX_KLINGELTASTEN); // PINs
    private Combo kontaktCombo;
	
	// Radiobuttons, welche Klingeltaste welchen Schaltkontakt öffnet
	private final Button[] schaltRadioBut = new Button[SchaltKont.texte.length];
	// Checkboxes zum Einstellen, welcher Tastendruck welchen Kontakt schaltet (beliebig kombinierbar)
	private final ArrayList<Button> schaltTastList = new ArrayList<Button>(MAX_KLINGELTASTEN);
	private Button schaltTuerCheckBut; // AN = Tür wird bei Zeitschaltung immer geöffnet
	private Button schaltHellCheckBut; // AN = Licht wird bei Zeitschaltung immer eingeschaltet
	
	// Knopf zum Einstellen der Hell/Dunkel-Schaltzeiten
	private Button schaltTimeButton;
	
	// Kachelbilder für den Hintergrund
	// Alternativ ein Foto
	private Button displColorRadioBut;
	private Button displColorPushBut;
	private Button displPictRadioBut;
	private Button displPictPushBut;
	
	// Rahmenumrandung
	// Wenn Wechsel gewünscht ist, kann "speed" eingestellt werden
	private Button frameRadioButChange;
	private Button frameRadioButConst;
	private Button frameRadioButOff;
	private Button frameColorBut;
	
	// Hausfarbe
	private Button houseColorBut;

	// Geschwindigkeit
	private Scale waveSpeedScale;

	// Helligkeit
	private Scale tftBrightScale, // TFT-Display
				  frameBrightScale; // Rahmendarstellung
	// Beschriftung daran ("Unendlich", "xxx %")
	private Label frameColorLabel;
	private Label frameBrightLabel;
    // Knopf für Helligkeit
	private Button brightnessBut;
	
	// Knöpfe und Farben pro Taste
	//
	// Auswahl der Klingelfarben
	private final ArrayList<Button> colorRadioList = new ArrayList<Button>(MAX_KLINGELTASTEN); // FARBE
	private final ArrayList<Button> colorPushList = new ArrayList<Button>(MAX_KLINGELTASTEN); // ÄNDERN
	// Auswahl der Bilder
	private final ArrayList<Combo> pictComboList = new ArrayList<Combo>(MAX_KLINGELTASTEN); // FERTIGE
	private final Button[] pictRadioBut = new Button[MAX_KLINGELTASTEN]; // AUS FILE
	// Auswahl der Klingeltöne
	private final ArrayList<Button> soundCheckList = new ArrayList<Button>(MAX_KLINGELTASTEN);
	private final ArrayList<Button> hearPushList = new ArrayList<Button>(MAX_KLINGELTASTEN);
	// Namen auf der Klingel
	private final ArrayList<Text> namesList = new ArrayList<Text>(MAX_KLINGELTASTEN);
	// Fonts
	private final ArrayList<Button> fontPushList = new ArrayList<Button>(MAX_KLINGELTASTEN);
	// Font-Auswahl
	private final FontDialog[] fontDialog = new FontDialog[MAX_KLINGELTASTEN];

	private final Label[] tastenLabelBell = new Label[MAX_KLINGELTASTEN];

	private Spinner klingelAnzahlSpin;
	
	private Label posLabel;
	private Label beschrPosLabel;
	private Label namesLabel;
	private Label fontLabel;
	
	private Label backgrLabel;
	private Label soundLabel;
	
	private Label wholeLogoLabel;
	private Label wholeSoundLabel;
	private Button wholeActiveCheckBut;
	private Button wholeOpenBut;
	private Button wholeSoundCheckBut;
	private Button wholeHearBut;
	
	private Combo posCombo;
	private Combo beschrPosCombo;
	
	private final Combo[] soundCombo = new Combo[MAX_KLINGELTASTEN];
	private Combo wholeSoundCombo;
	
    // Für Codetastenfeld
	
	private Button codeKeyBut;
	private Text codeKeyPin;
	
	// Für Auswahl der Geräteart
	public enum GeraeteTypen
    {
		TYP_DL_PRO,
		TYP_DL_EXKLUSIV
	}

    // Timer für XPert.-Anzeige
    private final Runnable runnableAlways = new Runnable() { public void run() 
                                                                    { canvas.repaint(); 
                                                                        // This reschedules itself on every run, so the
                                                                        // canvas repaints every anim.drawInterval ms without
                                                                        // end.
                                                                        display.timerExec(anim.drawInterval, this);
                                                                    }};
    // Timer nur für ersten Neuaufbau als XPert.
    private final Runnable runnableOnce = new Runnable() { public void run() { canvas.repaint(); } };


	// Timer zum Schreiben der Daten im XPert.-Modus
    private final Runnable runnableXP = new Runnable() { public void run() 
                                                                        { 
                                                                        	// Farbe auf Standard testen
                                                                            if (! display.getSystemColor(
                                                                                    SWT.COLOR_WHITE)
                                                                                                  .equals(houseColor))
                                                                            {
                                                                                houseColorSelection = true; 
                                                                            }
                                    	                                    // The whole background is redrawn only when the
                                    	                                    // frame is not in change mode. In change mode the
                                    	                                    // animation already refreshes the frame
                                    	                                    // continuously.
                                    	                                    if (konfDat.rahmen.frameSel != KonfigurationsDaten.FrameRadioSelect.WECHSEL)
                                                                            {
                                                                            	anim.repBackgr = Animation.RepaintRequest.COMPLETE;
                                                                            	// Wave modes ordered after WECHSEL get one extra
                                                                            	// repaint. This relies on the declaration order of
                                                                            	// WaveRadioSelect.
                                                                            	if (konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) > 0)
                                                                            	{
                                                                            		// Auffrischen der Darstellung
                                                                            		display.timerExec(anim.drawInterval, runnableOnce);
                                                                            	}
                                    	                                    }
                                                                            // The runnable reschedules itself, so it repeats
                                                                            // every XP_REFRESH_RATE ms (750) for as long as the
                                                                            // display runs the timer.
                                                                            display.timerExec(XP_REFRESH_RATE, this);
                                                                    }};

    /**
     * The layout is 1 type byte, 8 MAC bytes, 1 update boolean and 1 language byte, 11 bytes in
     * all. readOptionsFile reads these by fixed offsets, so the order must not change.
     */
    public void writeOptionsFile(Path path) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Gerätetyp
        dos.writeByte(einst.geraeteTyp.ordinal());
        // Zuletztgefundene BT-MAC-Adresse
        dos.writeLong(einst.btMacAdr);
        // Prüfung, ob Update starten soll
        dos.writeBoolean(einst.updateFlag);
        // Voreingestellte Sprache
        dos.writeByte(einst.languageIndex);
        // The bytes are taken before close; nothing is buffered beyond the ByteArrayOutputStream,
        // so the array is already complete.
        final byte[] options = baos.toByteArray(); 
        dos.close();
        // Files.write überschreibt
        Files.write(path, options); // THROWS
    }

    // Liest die Optionendatei ein oder legt sie mit Standardwerten an
    private void readOptionsFile()
    {
        try
        {
            // Starts true so that a directory that already exists counts as usable; it only turns
            // false when mkdir fails.
            boolean directoryCreated = true;
            boolean fileExisted = false;
            // This stays null when the directory could not be created. The catch block below then
            // passes null to deleteIfExists.
            Path path = null;
            // Option file in home directory holds device type
            // relevant data for startup
            final File dir = new File(System.getProperty(USER_HOME), DATA_DIRECTORYNAME);
            if ( ! dir.exists() )
            {
                directoryCreated = dir.mkdir();
            }
            try
            {
                if ( directoryCreated )
                {
                    path = new File(dir, OPTIONS_FILENAME).toPath();
                    fileExisted = Files.exists(path);
                    if ( ! fileExisted )
                    {
                        // Create file
                        writeOptionsFile(path);
                    }
                    else
                    {
                        // Make sure file data is sane
                        if ( Files.size(path) < 1024 )
                        {
                            final byte[] options = Files.readAllBytes(path);
                            // Read file
                            if ( options.length > 0 )
                            {
                                // The label lets the break leave the loop at the first matching
                                // type.
                                loop:
                                for ( GeraeteTypen ger : GeraeteTypen.values() )
                                {
                                    // The type byte is compared against enum ordinals. An unknown
                                    // value matches no constant and leaves the default type
                                    // TYP_DL_EXKLUSIV. Reordering GeraeteTypen changes what stored
                                    // files mean.
                                    if ( options[0] == ger.ordinal() )
                                    {
                                        einst.geraeteTyp = ger;
                                        break loop;
                                    }
                                }
                            }

                            // Needs at least 9 bytes: 1 type byte plus an 8-byte MAC. Later fields
                            // are optional, so files written with fewer fields still load and keep
                            // the defaults for the rest.
                            if ( options.length >= 9 )
                            {
                                // Bluetooth MAC
                                try ( ByteArrayInputStream bais = new ByteArrayInputStream(options) ;
                                        DataInputStream dis = new DataInputStream(bais) )
                                {
                                    // Skips the type byte already read via options[0]; the long
                                    // starts at offset 1.
                                    dis.skip(1);
                                    einst.btMacAdr = dis.readLong();
                                    // Offset 9 holds the update flag, so the file must be at least
                                    // 10 bytes long for it to be read.
                                    if ( options.length >= 10 )
                                        einst.updateFlag = dis.readBoolean();
                                    // Offset 10 holds the language index, so the file needs at
                                    // least 11 bytes; a shorter file keeps the field's default 0.
                                    if ( options.length >= 11 )
                                        einst.languageIndex = dis.readByte();
                                }
                                catch ( IOException ioe )
                                {
                                    // Unwichtig
                                }
                            }
                        }
                        else
                        {
                            // The bundle is built from the current languageIndex before the
                            // message is fetched. On this path the file was not read, so the
                            // default index is used.
                            Messages.createBundle(einst.languageIndex);
                            boxNotification(Messages.getString("DlKonfTxt.31"), //$NON-NLS-1$
                                                SWT.ICON_ERROR);
                        }
                    }
                }
                else
                {
                    // Install problem
                    Messages.createBundle(einst.languageIndex);
                    boxNotification(Messages.getString("DlKonfTxt.30"), SWT.ICON_ERROR); //$NON-NLS-1$
                }
            }
            catch ( IOException ioe )
            {
                Messages.createBundle(einst.languageIndex);
                boxNotification(Messages.getString("DlKonfTxt.30"), SWT.ICON_ERROR); //$NON-NLS-1$
                // The partly written file is removed only if this run created it, so an existing
                // options file is never deleted after a read error.
                if ( ! fileExisted )
                {
                    try
                    {
                        Files.deleteIfExists(path);
                    }
                    catch ( IOException ioe1 )
                    {
                        boxNotification(ioe1.toString(), SWT.ICON_ERROR);
                    }
                }
            }
        }
        catch ( Throwable thrown )
        {
            // Any Throwable, checked ones included, is passed to rethrow$ and thrown from there,
            // so this method needs no throws clause.
            throw rethrow$(thrown);
        }
    }
}
