/*
 * Builds and runs the SWT configuration window for a doorbell unit: a tabbed editor whose widgets
 * mirror a KonfigurationsDaten object, next to a second shell that hosts an AWT canvas showing a
 * live preview driven by Animation. main constructs the object (display, shells, options file,
 * translated texts, helper objects), then initWorkingVariables turns stored colours into SWT
 * colours and preview pixel arrays, then createTopLevelGUI builds menus, toolbar and eight tabs
 * and runs the event loop until the main shell is disposed. Most widget listeners write changes
 * straight into konfDat and ask for preview repaints through repaintCondition and display timers.
 * collectFromWidgetsAndObjects copies the remaining widget values back before upload,
 * checkFromWidgets validates them, and refreshTopLevelGUI loads a new KonfigurationsDaten into
 * every widget. A small binary options file in the user's home directory keeps device type, last
 * MAC address, update flag and language between runs.
 */
package core;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import javax.imageio.ImageIO;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import lombok.Lombok;

import core.Animation.RepaintRequest;
import core.KonfigurationsDaten.FrameRadioSelect;
import core.KonfigurationsDaten.WaveRadioSelect;
import transfer.DatenTransfer;

/**
 * Das Hauptprogramm der doorLine Konfiguration
 */
@SuppressWarnings({"deprecation", "nls"})
public class DoorlineKonfig
{

	// Datenverzeichnis im Homeverzeichnis und Name der Optionendatei
	public static final String USER_HOME = "user.home";
	// Folder created under the user.home directory; readOptionsFile and
	// writeOptionsFileWithinListener both build the options file path from it and
	// OPTIONS_FILENAME, so changing either moves where the settings are read and written.
	public static final String DATA_DIRECTORYNAME = "DoorlinePro-Daten";
	public static final String OPTIONS_FILENAME = "options.dat";
	// Classpath prefix for sound resources; myHearListener appends a file name from
	// anim.klGrafik.getSoundFiles() and loads it with getResource, so the leading slash makes the
	// lookup absolute rather than relative to this class's package.
	public static final String KLANG_DIR = "/Klang/";
	// Classpath prefix for the window icon and the tool icons loaded in createTopLevelGUI; a
	// resource missing under it yields a null stream and, for tool icons, sets iconWarning.
	private static final String ICON_DIR = "/icons/";
	
	// Grenzen der Eingaben
	static final int PIN_LIMIT_MIN = 4;

	// Indizes des auf den Werkzeugknöpfen liegenden Bildes
	private static final int TOOL_INDEX_NEW = 0;
	private static final int TOOL_INDEX_OPEN = 1;
	private static final int TOOL_INDEX_SAVE = 2;
	// The separator occupies a real slot, so toolStrings, toolIcons and toolItems keep one entry
	// per position; createTopLevelGUI creates a SEPARATOR item here, adds no listener to it and
	// skips it when disposing icons.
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
	// Size of the colour swatch images on the colour push buttons; colorHandler,
	// moveThroughColorTriangle and refreshTopLevelGUI repaint exactly this rectangle, so every
	// swatch image is created at this size.
	private static final int COL_RECT_HEIGHT = 10;
	
	// Bildgröße ist um diese Pixel kleiner als der Rahmen
	private static final int BELL_MARGIN = 2;

	// Breit "normaler" Pushbuttons
	public static final int PUSHBUT_WIDTH = 95;

	// Tabulatoren in Einrichtungsdialog
	private static final int TAB_GEN_INDEX = 0;
	// Tab positions must match the order of tabStrings and of the tab builder calls in
	// createTopLevelGUI; checkFromWidgets and warnungKontaktOhneTaste use them to bring the tab
	// with the faulty entry to the front.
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
	// Positions in the float[3] returned by RGB.getHSB: hue in degrees 0..360, saturation and
	// brightness each in 0..1.
	private static final int SAT = 1;
	private static final int BRIGHT = 2;

	// Arten der Umleitung
	static class Weiterleitung
	{
		/**
		 * The values double as indices into text and as selection indices of each forwarding
		 * combo, so myComboSelector stores the combo index directly in klingel[i].weiter and
		 * checkFromWidgets compares against AUS.
		 */
		static final int AUS = 0;
		static final int SOFORT = 1;
		static final int ZEIT = 2;

		// Textversionen der letzten Weiterleitungswahl
		private static final String[] text = new String[3];
	}
	
	// Arten von Schaltkontakten
	public static class SchaltKont
	{
		/**
		 * Radio indices give the button order in schaltRadioBut and texte; they are not the
		 * function codes stored in konfDat, and table maps each radio index to its code.
		 */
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
		 * Function codes stored in konfDat.kontakt.funktion, spaced 16 apart; this file only
		 * compares them for equality, e.g. auswertungKontakte selects the radio whose table entry
		 * equals the stored code.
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
	// Upper end of waveSpeedScale; stored ledSpeed values are clamped into 1..MAX_GESCHW_STUFE
	// before being shown, e.g. a stored 0 shows as 1 and 20 as 12.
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

	/**
	 * Einstellungsdaten.
	 */
	public class EinstellungsDaten {
		/**
		 * Written to the options file as a one-byte ordinal, and readOptionsFile maps the byte
		 * back by ordinal, so reordering GeraeteTypen changes how existing files are read.
		 */
		public GeraeteTypen geraeteTyp;
		/**
		 * Stored as eight bytes right after the type byte; readOptionsFile reads it only when the
		 * file holds at least 9 bytes, otherwise it stays 0.
		 */
		public long btMacAdr;
		/**
		 * When true, createTopLevelGUI asks guiExt to check the version file once the window is
		 * open; the settings menu check item toggles it and rewrites the options file.
		 */
		boolean updateFlag;
		/**
		 * Index into the language menu items and argument to Messages.createBundle; it stays 0
		 * when the options file has fewer than 11 bytes.
		 */
		byte languageIndex;

		/**
		 * Initialisierung.
		 */
		public EinstellungsDaten() {
			// Defaults for a first start; readOptionsFile writes them unchanged when no options
			// file exists yet.
			updateFlag = true;
			geraeteTyp = GeraeteTypen.TYP_DL_EXKLUSIV;
		}
	}
	public final EinstellungsDaten einst;

	// Every widget, colour, font and timer in this class is created on this display, so it lives
	// until createTopLevelGUI disposes it after the event loop.
	public final Display display; // Servicereferenz
    public final Shell topLevelShell; // Basis zur Anwendung
    // Second shell holding the preview canvas; its minimised state is coupled to topLevelShell by
    // the Iconify and Deiconify listeners added in the constructor.
    private final Shell animShell; // Unterfenster für Animation
    // Primary monitor bounds, used to centre both shells side by side and passed to Animation.
    private final Rectangle displayBounds; // Für Bildschirmgröße
    // Shared by the background, logo and standby image buttons through openButtonHandler, so the
    // chosen filter and folder carry over between them.
    private final FileDialog pictureFileDialog;
    private Composite deckelComp;
    // Arial font data if the platform lists any, else the system font, with the first entry's
    // height forced to 24; used as every bell's starting font and as the fallback when a stored
    // font string cannot be parsed.
    public FontData[] standardFont;

	// Farben
	public Color[] bellColor = new Color[MAX_KLINGELTASTEN]; // Für Klingel
	// SWT colours and fonts in these fields are owned here: each replacement disposes the previous
	// object, and createTopLevelGUI disposes the last ones after the event loop ends.
	public Color[] bellTextColor = new Color[MAX_KLINGELTASTEN]; // Für Klingeltext
    public Color displColor; // Für Hintergrund
	public Color frameColor; // Für Umrandung
	public Color houseColor; // Für Hausschild
	public Font[] bellFont = new Font[MAX_KLINGELTASTEN]; // Für Klingelfont
	// Window icon loaded from ICON_DIR; stays null when the resource is missing, which
	// createTopLevelGUI checks before disposing it.
	Image tgIcon; // Icons von der Toolgroup
	private Image displColorImage; // Filler für  Displ. Color
	private Image frameColorImage; // Filler für  Frame Color
	private Image houseColorImage; // Filler für  Hause Color
    private Image[] klingelColorImage = new Image[MAX_KLINGELTASTEN]; // Filler für Klingel Color
	// HSB of the chosen constant frame colour; the brightness scale keeps its hue and saturation
	// and varies only the brightness through moveThroughColorTriangle.
	private float[] frameHSBref; // Sollwerte zur Berechnung
	// Constant-mode brightness in 0..1, kept apart from konfDat.rahmen.hellWechselnd so each frame
	// mode restores its own scale position when its radio button is chosen again.
	private float frameScaleSelConst; // Nur zu merken für Updates der Farbwahlfelder
	// konfDat.kontakt index of the contact chosen in kontaktCombo; every switch-tab listener reads
	// and writes this contact, and auswertungKontakte loads the widgets from it.
	private int indexKontakt; // merken, welcher Schaltkontakt passend zum Label ist
	// Any non-zero value makes abfrageTabSwitchChange re-evaluate the switch tab, which then
	// resets the mask to 0.
	private int tabSwitchChange; // merken, welche Schaltkontakte verändert wurden
	// Bell count saved when logo mode forces one bell; turning logo mode off restores it, and
	// refreshTopLevelGUI sets it to the loaded count.
	private int tastenanzahlMerk; // merken, wie viele Tasten es vorher waren
	// True on Windows with an os.version of 6.2 or more; klingeltastenRedrawOriginal then opens
	// its helper shell at the main window's position and below it instead of at 0,0.
	private final boolean win8;
    // refreshTopLevelGUI sets this while it fills the name fields, so myTextListener ignores those
    // Modify events instead of redrawing bells from half-loaded data.
    private boolean dontListen; // auf TRUE, wenn irgendetwas programmseitig geändert wurde
	
	// Files der Bilder
	public File hintergrundGrafik;
	public File logoGrafik;
	// Set and read outside this file; nothing here assigns it.
	public File firmwareFile;
	
	// Position des Hauptfensters
    public int xTop;
    // Top-left of the main shell, computed so that both shells sit centred as a pair with 20 px
    // between them; recomputed when the device type changes.
    public int yTop;
    
    // Monitor held while tastenanzahl, klingelHeight and anim's bell pixel arrays are replaced
    // together in the graphic combo and bell count listeners; package visibility lets other
    // classes synchronize on the same object.
    final Object imArrayLock = new Object();
    // Brightness of the constant frame colour; anim.frameColor always receives the colour at full
    // brightness and this value carries the actual brightness separately.
    float frameBrightnessConst;
    
    // Wichtigste Informationen zum Laden/Sichern
    public final String[] fileMessages = new String[3];
        
    // Welche Taste gerade editiert wird
    int tastenIndex;

    // Listeners set it after any change that needs the frame area redrawn, not only after house
    // colour changes, and the Deiconify listeners set it unconditionally.
    boolean houseColorSelection; // Hausfarbe weicht vom Standard ab
    // True when os.name starts with "Windows"; combined with the parsed os.version to derive winXP
    // and win8.
    final boolean osWindows;
    
    public final String soundNotFound;
    // Labels for the four bell buttons, reused as row labels on the general, calling and bell tabs
    // and as check box texts on the switch tab.
    final String[] tastenTxt = new String[4];
    private final String unitSeconds;
    // Warning shown as a yes/no question when a contact has the bell function without an assigned
    // active bell; asked by schaltComboListener and by warnungKontaktOhneTaste.
    private final String messageKontakt;
    // Remains null until the firmware update listener first shows the backup hint; after that the
    // hint is skipped for the rest of the run, even when the user cancelled it.
    private String hinweisZurSicherung;
    
    // Menu texts kept as fields because they are read outside this class as well as in
    // createTopLevelGUI.
    final String pinMenuTxt;
    final String firmwareUpdateMenuTxt;

    // Per-type tables indexed by konfDat.switchBoxTyp in 0..3, where index 0 is the "none" entry
    // whose text comes from Messages.
    private class SwitchBox
    {
    	// Arten der SwitchBox
    	final int SB221 = 1;
    	/**
    	 * Combo items; position i is type index i, so typeSwitchCombo.getSelectionIndex() can be
    	 * stored directly as switchBoxTyp.
    	 */
    	final String[] bezeichnung = { Messages.getString("DlKonfTxt.24"), "SB-221", "SB-222", "SB-442" };         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		/**
		 * Upper bound of each bell's participant spinner for the selected type, e.g. type 3 allows
		 * up to 4; entry 1 is also the count auswertungKontakte requires for the fixed SB221
		 * contact.
		 */
		final int[] maxTeilnehmer = { 1, 2, 2, 4 };
		/**
		 * Number of switch contacts listed in kontaktCombo for each type; the last entry, 5, is
		 * also the offset at which I/O box contacts start in konfDat.kontakt.
		 */
		final int[] maxKontakte = { 2, 3, 4, 5 };
    }
    private final SwitchBox switchbox;

	/**
	 * IO-332
	 */
	private class IOBox {
		/**
		 * Type 0 ("none") keeps the default of 0 contacts and type 1 gets 3; these are appended
		 * after the switch box contacts whenever kontaktCombo is rebuilt.
		 */
		private IOBox() {
			maxKontakte = new int[2];
			maxKontakte[1] = 3;
		}
		/**
		 * Combo items; position i is I/O type index i, stored as konfDat.ioModulTyp.
		 */
		final String[] bezeichnung = { Messages.getString("DlKonfTxt.28"), "IO-332" };
		final int[] maxKontakte;
	}    
    private final IOBox iobox;
  
  // Bundles the four values an image helper may change (file, display name, upload stream, preview
  // image) so one call can hand them back; callers copy every field back into its owner
  // afterwards.
  class ReturnHelper {
    File grafik;
    String name;
    ByteArrayOutputStream stream;
    BufferedImage tftImg;
    
    ReturnHelper(File grafik, String name, ByteArrayOutputStream stream, BufferedImage tftImg) {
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
	// One combo per bell in bell order; myComboSelector finds the bell by indexOf on this list, so
	// positions must equal bell indices.
	private final ArrayList<Combo> forwardList = new ArrayList<Combo>(MAX_KLINGELTASTEN); // FÜR UMLEITEN (AUS, SOFORT, ZEIT)
	// Two fields per bell in bell-major order: bell i's numbers sit at i*MAX_RUFNUMMERN_PRO_TASTE
	// and the next position, e.g. bell 2 uses 4 and 5; myDigitVerifier uses membership in this
	// list to allow '*' and '#'.
	private final ArrayList<Text> numberList = new ArrayList<Text>(MAX_KLINGELTASTEN * MAX_RUFNUMMERN_PRO_TASTE); // Ziel dazu
	// One PIN field per bell in bell order; read by checkFromWidgets and
	// collectFromWidgetsAndObjects rather than mirrored into konfDat by a listener.
	private final ArrayList<Text> pinList = new ArrayList<Text>(MAX_KLINGELTASTEN); // PINs
    // Lists contact names, switch box contacts first, then I/O box contacts; selections are mapped
    // back to konfDat.kontakt indices by name with indexOf, not by position.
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

	// Bell count 1..MAX_KLINGELTASTEN; its Selection listener rebuilds the preview pixel arrays
	// and fonts for the new count.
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
	
	// Alignment for a lone bell; enabled only while tastenanzahl is 1.
	private Combo posCombo;
	// Position of the name on every bell; changing it redraws all active bells.
	private Combo beschrPosCombo;
	
	private final Combo[] soundCombo = new Combo[MAX_KLINGELTASTEN];
	private Combo wholeSoundCombo;
	
    // Für Codetastenfeld
	
	private Button codeKeyBut;
	private Text codeKeyPin;
	
	// Für Auswahl der Geräteart
	public enum GeraeteTypen
    {
		/**
		 * Ordinals are stored in the options file and index typeRadioMenuItems, so this order
		 * fixes both.
		 */
		TYP_DL_PRO,
		TYP_DL_EXKLUSIV
	}

    // Timer für XPert.-Anzeige
    private final Runnable runnableAlways = new Runnable() { public void run() 
                                                                    { canvas.repaint(); 
                                                                        // Rescheduling itself gives a repaint every
                                                                        // anim.drawInterval ms until some caller cancels it
                                                                        // with timerExec(-1, runnableAlways).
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
                                                                                // Any house colour other than system white sets the
                                                                                // redraw flag again on every tick of this timer.
                                                                                houseColorSelection = true; 
                                                                            }
                                    	                                    // Without a changing frame there is no continuous
                                    	                                    // repaint, so each tick asks for a complete
                                    	                                    // background repaint and, for wave selections
                                    	                                    // ordered after WECHSEL, schedules one single
                                    	                                    // repaint.
                                    	                                    if (konfDat.rahmen.frameSel != KonfigurationsDaten.FrameRadioSelect.WECHSEL)
                                                                            {
                                                                            	anim.repBackgr = Animation.RepaintRequest.COMPLETE;
                                                                            	if (konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) > 0)
                                                                            	{
                                                                            		// Auffrischen der Darstellung
                                                                            		display.timerExec(anim.drawInterval, runnableOnce);
                                                                            	}
                                    	                                    }
                                                                            // Rescheduling every XP_REFRESH_RATE ms; the Iconify
                                                                            // listener cancels it and both Deiconify listeners
                                                                            // start it again when winXP is true.
                                                                            display.timerExec(XP_REFRESH_RATE, this);
                                                                    }};

    // Serialises einst in a fixed 11-byte layout: type ordinal (1 byte), MAC (8 bytes, high byte
    // first as DataOutputStream writes), update flag (1 byte), language (1 byte). readOptionsFile
    // reads the same offsets, so new fields can only be appended at the end.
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
        // DataOutputStream writes straight through to the ByteArrayOutputStream, so all eleven
        // bytes are already there before close.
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
            // Starts true so an existing directory counts as usable; only a failed mkdir makes it
            // false and leads to the install-problem message.
            boolean directoryCreated = true;
            // Tells the IOException handler whether the file was already there; only a file this
            // call created is deleted again.
            boolean fileExisted = false;
            // Assigned only when the directory is usable.
            Path path = null;
            // Option file in home directory holds device type
            // relevant data for startup
            final File dir = new File(System.getProperty(USER_HOME), DATA_DIRECTORYNAME);
            // mkdir creates just the last path element, so this relies on the home directory
            // existing.
            if ( ! dir.exists() )
            {
                directoryCreated = dir.mkdir();
            }
            try
            {
                if ( directoryCreated )
                {
                    // Options file inside the data directory; the same path is built in
                    // writeOptionsFileWithinListener.
                    path = new File(dir, OPTIONS_FILENAME).toPath();
                    // A missing file is created with the defaults set by the EinstellungsDaten
                    // constructor.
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
                            // Files of 1024 bytes or more are only reported; smaller ones are read
                            // whole and parsed by length, so a shorter file keeps the defaults for
                            // the fields it lacks.
                            final byte[] options = Files.readAllBytes(path);
                            // Read file
                            if ( options.length > 0 )
                            {
                                // Compares the first byte with each enum ordinal; a value matching
                                // none leaves the default TYP_DL_EXKLUSIV.
                                for ( GeraeteTypen ger : GeraeteTypen.values() )
                                {
                                    if ( options[0] == ger.ordinal() )
                                    {
                                        einst.geraeteTyp = ger;
                                        break;
                                    }
                                }
                            }

                            if ( options.length >= 9 )
                            {
                                // Bluetooth MAC
                                try ( ByteArrayInputStream bais = new ByteArrayInputStream(options) ;
                                        DataInputStream dis = new DataInputStream(bais) )
                                {
                                    // Steps over the type byte handled above, so the stream is at
                                    // offset 1 where the 8-byte MAC starts.
                                    dis.skip(1);
                                    einst.btMacAdr = dis.readLong();
                                    // 10 bytes mean the update flag is present, 11 add the
                                    // language byte; a field that is missing keeps its constructor
                                    // default.
                                    if ( options.length >= 10 )
                                        einst.updateFlag = dis.readBoolean();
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
                            // The constructor creates the bundle only after this method returns,
                            // so each error path creates it here first, using languageIndex as
                            // read so far.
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
                // Any IOException while checking, reading or creating the file is reported with
                // the same install-problem text.
                Messages.createBundle(einst.languageIndex);
                boxNotification(Messages.getString("DlKonfTxt.30"), SWT.ICON_ERROR); //$NON-NLS-1$
                // Deletes only a file this call created, so a failed first write does not leave a
                // truncated file to be parsed on the next start.
                if ( ! fileExisted )
                {
                    try
                    {
                        Files.deleteIfExists(path);
                    }
                    catch ( IOException ioe1 )
                    {
                        // A failed delete is reported with the raw exception text.
                        boxNotification(ioe1.toString(), SWT.ICON_ERROR);
                    }
                }
            }
        }
        catch ( Throwable thrown )
        {
            // Any Throwable, checked ones included, is passed to Lombok.sneakyThrow and thrown
            // from there, so this method needs no throws clause.
            throw Lombok.sneakyThrow(thrown);
        }
    }

	/**
	 * Initialisierung Programm.
	 */
	private DoorlineKonfig() {
		// Point height applied to standardFont[0], the starting font for every bell and font
		// dialog.
		final int FONT_PREVIEW_HEIGHT = 24;
		// Architecture, OS name, version and default charset are printed to standard output; only
		// os.name and os.version are used further.
		String arch = System.getProperty("os.arch");
		System.out.println(arch);
		String os = System.getProperty("os.name");
		System.out.println(os);
		String version = System.getProperty("os.version");
		System.out.println(version);
        System.out.println(Charset.defaultCharset().name());
		osWindows = os.startsWith("Windows");
		float fVers = 0;
		try {
			// Parses the version as a float, e.g. "6.1" gives 6.1; a string Float cannot parse
			// leaves fVers at 0.
			fVers = Float.parseFloat(version);
		}
		catch (NumberFormatException e1) {
		}
		// winXP holds for Windows versions up to 6, including the fallback 0; only then do the
		// runnableXP timers run.
		final boolean winXP = osWindows && fVers <= 6;
		win8 = osWindows && fVers >= 6.2f;

		// Display and both shells are created before any listener or timer, since timerExec and
		// every widget need the display.
		display = new Display();
		topLevelShell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
		animShell = new Shell(display, SWT.BORDER);

		// Minimieren und Wiederherstellen beider Fenster koppeln
		topLevelShell.addListener(SWT.Iconify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Minimising the main window cancels both repeating timers and minimises the
				// preview shell too.
				if (winXP) display.timerExec(-1, runnableXP);
				display.timerExec(-1, runnableAlways);
				animShell.setMinimized(true);
			}
		});
		topLevelShell.addListener(SWT.Deiconify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				final int delay1 = 500;

				// Acts only when the preview files loaded and the preview is minimised; the
				// preview is restored 500 ms later in a timer, after which focus returns to the
				// main window.
				if (anim.fileOpenOK && animShell.getMinimized()) {
					display.timerExec(delay1, new Runnable() {
						@Override
						public void run() {
							animShell.setMinimized(false);
							topLevelShell.setFocus();
						}
					});
					// Timers restart after the restore: XP refresh after 1750 ms, repaint after
					// 1000 ms, both later than the 500 ms shell restore.
					if (winXP) display.timerExec(1750, runnableXP);
					anim.repBackgr = Animation.RepaintRequest.COMPLETE;
					houseColorSelection = true;
					// A non-changing frame with a wave selection after WECHSEL needs only one
					// repaint; any other combination restarts the repeating repaint.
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

				// Restoring the preview restores the main window in turn; the getMinimized checks
				// in both listeners stop each restore from triggering the other again.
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
		// Starts the XP refresh loop at start-up; runnableAlways is started separately by
		// createTopLevelGUI.
		if (winXP) display.timerExec(XP_REFRESH_RATE, runnableXP);

		// Bildschirminitialisierung
		displayBounds = display.getPrimaryMonitor().getBounds();
		// getFontList with scalable true lists scalable Arial fonts; an empty list falls back to
		// the system font's data.
		standardFont = display.getFontList("Arial", true);
		if (standardFont.length == 0) {
			standardFont = display.getSystemFont().getFontData();
		}
		// Only the first entry is used and resized, so bellFont and every font dialog start at
		// this height.
		standardFont[0].setHeight(FONT_PREVIEW_HEIGHT);

		// Einstellungsvariablen initialisieren
		einst = new EinstellungsDaten();

		// Einlesen Einstellungen
		readOptionsFile();

		// Übersetzungen
		Messages.createBundle(einst.languageIndex);
		// Fills the static text tables before any tab is built, because the forwarding combos and
		// switch radio buttons take their texts from them.
		Weiterleitung.text[Weiterleitung.AUS] = Messages.getString("DlKonfTxt.5"); //$NON-NLS-1$
		Weiterleitung.text[Weiterleitung.SOFORT] = Messages.getString("DlKonfTxt.6"); //$NON-NLS-1$
		Weiterleitung.text[Weiterleitung.ZEIT] = Messages.getString("DlKonfTxt.7"); //$NON-NLS-1$
		SchaltKont.texte[SchaltKont.RADIO_NACHWAHL] = Messages.getString("DlKonfTxt.8"); //$NON-NLS-1$
		SchaltKont.texte[SchaltKont.RADIO_BEWEGUNG] = Messages.getString("DlKonfTxt.9"); //$NON-NLS-1$
		SchaltKont.texte[SchaltKont.RADIO_KLINGEL] = Messages.getString("DlKonfTxt.10"); //$NON-NLS-1$
		SchaltKont.texte[SchaltKont.RADIO_ZEIT] = Messages.getString("DlKonfTxt.11"); //$NON-NLS-1$
		// Indexed by constants held in anim (INVALID_FORMAT, OPENING_ERROR, NOT_FOUND,
		// fileMessageIndex), so the three entries must keep this order.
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
		// Order matters: Animation needs konfDat, the canvas is an inner instance of anim,
		// DatenTransfer needs both, GUIExtension needs all three, and dataTrans receives guiExt
		// afterwards because each refers to the other.
		anim = new Animation(this, konfDat, displayBounds);
		canvas = anim.new MyAWTCanvas();
		dataTrans = new DatenTransfer(this, konfDat, anim);
		guiExt = new GUIExtension(this, konfDat, anim, dataTrans);
		dataTrans.setGUIExtension(guiExt);

		// Vorbereitung Kontaktauswahl
		switchbox = new SwitchBox();
		iobox = new IOBox();

		// Seeds the saved count with the loaded one, so leaving logo mode before any change
		// restores it.
		tastenanzahlMerk = konfDat.tastenanzahl;

		// Dateiauswahl Hintergrundbild
		String[] filterNames = new String[] { Messages.getString("DlKonfTxt.32"),
				Messages.getString("DlKonfTxt.33"),
				Messages.getString("DlKonfTxt.34"),
				Messages.getString("DlKonfTxt.35"),
				Messages.getString("DlKonfTxt.36") };
		// Parallel to filterNames; index 1, the combined image filter, is preselected, and
		// whatever is picked must be readable by ImageIO in openButtonHandler.
		String[] filterExtensions = new String[] { "*.*", "*.jpg;*.jpeg;*.png;*.bmp", "*.jpg;*.jpeg", "*.png", "*.bmp" };
		pictureFileDialog = new FileDialog(topLevelShell, SWT.OPEN);
		pictureFileDialog.setFilterPath(System.getProperty(USER_HOME));
		pictureFileDialog.setFilterExtensions(filterExtensions);
		pictureFileDialog.setFilterNames(filterNames);
		pictureFileDialog.setFilterIndex(1);
		// ^Dateiauswahl Hintergrundbild

		// Uhrzeit und Bildschirmgröße anzeigen
		Calendar cal = Calendar.getInstance();
		// Start time and monitor size are printed to standard output and not used further.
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
		// Each colour exists twice, as SWT colour for the swatches and AWT colour on anim, because
		// the preview canvas draws with AWT.
		houseColor = new Color(display, konfDat.rahmen.hausFarbe);
		anim.houseColor = new java.awt.Color(houseColor.getRed(), houseColor.getGreen(), houseColor.getBlue());
		canvas.setBackground(anim.houseColor);

		frameColor = new Color(display, konfDat.rahmen.farbe);
		// The preview gets the frame colour at full brightness, with the real brightness kept in
		// frameBrightnessConst; e.g. RGB 128,0,0 has brightness about 0.5 and is sent to anim as
		// 255,0,0.
		frameHSBref = frameColor.getRGB().getHSB();
		frameScaleSelConst = frameHSBref[BRIGHT];

		RGB rgb = new RGB(frameHSBref[HUE], frameHSBref[SAT], 1.0f);
		anim.frameColor = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
		frameBrightnessConst = frameHSBref[BRIGHT];
		// Derives the preview's wave speed from the stored speed level.
		anim.calculateWaveSpeed(konfDat.ledSpeed);

		displColor = new Color(display, konfDat.lcd.hintergrundfarbe1);
		anim.displColor = new java.awt.Color(displColor.getRed(), displColor.getGreen(), displColor.getBlue());

		// All four bells get colours, even inactive ones, so raising the bell count later finds
		// them ready.
		for (int i = 0; i < MAX_KLINGELTASTEN; ++i) {
			bellColor[i] = new Color(display, konfDat.klingel[i].hintergrundfarbe1);
			bellTextColor[i] = new Color(display, konfDat.klingel[i].vordergrundfarbe1);
		}

		// Vorbereitung Bildspeicher
		byte[] alphas = klingeltastenInit();
		// Bit position of the alpha channel in anim's pixel format, taken as the lowest set bit of
		// the fourth mask; e.g. 0xFF000000 gives 24.
		final int shift = Integer.numberOfTrailingZeros(anim.rgbMaskFarben[3]);
		// A plain rectangle in bell 0's colour; every active slot of imArrayFarben is filled from
		// it here.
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
			// Each slot must hold klingelWidth*klingelHeight ints, which getPixels fills from the
			// image.
			imData.getPixels(0, 0, anim.klingelWidth*anim.klingelHeight, anim.imArrayFarben[anz], 0);
			for (int i = 0; i < alphas.length; ++i) {
				// ORs each pixel's alpha into its alpha bits; the colour bits read from the image
				// are kept.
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
		// MessageBox.open is modal and returns the pressed button's SWT constant, which callers
		// compare with YES, NO or CANCEL.
		MessageBox mb = new MessageBox(topLevelShell, style);
		mb.setMessage(message);
		return mb.open();
	}

	// Validates in groups ordered by tab: calling numbers, code lock, boxes, operating mode, logo,
	// door opener timing, door contact. The first group with errors selects its tab, shows its
	// collected messages in one box and returns false; true only when all pass. PINs and numbers
	// come from the widgets, other settings from konfDat, so listeners must have kept konfDat
	// current.
	public boolean checkFromWidgets(TabFolder folder)
	{
		String pin;
		StringBuilder result = new StringBuilder(256);

		// Reports the short-PIN message at most once, for the first active bell that fails.
		for (int i = 0; i < konfDat.tastenanzahl; i++)
		{
			pin = pinList.get(i).getText();
			if (pin.length() < PIN_LIMIT_MIN)
			{
				String message = Messages.getString("DlKonfTxt.49") + PIN_LIMIT_MIN //$NON-NLS-1$
					+ Messages.getString("DlKonfTxt.50"); //$NON-NLS-1$
				result.append(message);
				break;
			}
		}
		// Pairwise duplicate check over active bells; a PIN equal to alzPIN is skipped on either
		// side, so several bells may share it. The labelled break stops after the first duplicate.
		mainloop:
		for (int anf = 0; anf < konfDat.tastenanzahl - 1; anf++)
		{
			String pin1 = pinList.get(anf).getText();
			if (pin1.equals(KonfigurationsDaten.alzPIN))
				continue;
			for (int i = anf + 1; i < konfDat.tastenanzahl; i++)
			{
				String pin2 = pinList.get(i).getText();
				if (pin2.equals(KonfigurationsDaten.alzPIN))
					continue;
				if (pin1.equals(pin2))
				{
					String message = Messages.getString("DlKonfTxt.51") + KonfigurationsDaten.alzPIN //$NON-NLS-1$
						+ "\".\n"; //$NON-NLS-1$
					result.append(message);
					break mainloop;
				}
			}
		}
		for (int i = 0; i < konfDat.tastenanzahl; i++)
		{
			// A bell with forwarding on needs its second number field (position i*2+1) filled and
			// a PIN other than alzPIN; the first failing bell ends the loop.
			if (konfDat.klingel[i].weiter != Weiterleitung.AUS)
			{
				if (numberList.get(i * MAX_RUFNUMMERN_PRO_TASTE + 1)
					.getText().length() == 0)
				{
					String message = Messages.getString("DlKonfTxt.53"); //$NON-NLS-1$
					result.append(message);
					break;
				}
				if (pinList.get(i).getText().equals(KonfigurationsDaten.alzPIN))
				{
					String message = Messages.getString("DlKonfTxt.54") + KonfigurationsDaten.alzPIN //$NON-NLS-1$
						+ Messages.getString("DlKonfTxt.55"); //$NON-NLS-1$
					result.append(message);
					break;
				}
			}
		}
		for (int i = 0; i < konfDat.tastenanzahl; i++)
		{
			// A bell with a door opener mode other than AUS also needs a PIN other than alzPIN.
			if (konfDat.klingel[i].tuerAuf.modus != KonfigurationsDaten.TuerAufTaste.AUS)
			{
				if (pinList.get(i).getText().equals(KonfigurationsDaten.alzPIN))
				{
					String message = Messages.getString("DlKonfTxt.56") + KonfigurationsDaten.alzPIN //$NON-NLS-1$
						+ Messages.getString("DlKonfTxt.57"); //$NON-NLS-1$
					result.append(message);
					break;
				}
			}
		}
		// Errors of the calling tab are shown before any later check runs, so one call reports at
		// most one group's problems.
		if (result.length() > 0)
		{
			folder.setSelection(TAB_CALL_INDEX);
			boxNotification(result.toString(), SWT.ICON_ERROR | SWT.OK);
			return false;
		}

		// code lock
		if (codeKeyPin.getText().length() < PIN_LIMIT_MIN)
		{
			// The code lock PIN is checked for length even when the lock is off.
			String message = Messages.getString("DlKonfTxt.58") + PIN_LIMIT_MIN //$NON-NLS-1$
				+ Messages.getString("DlKonfTxt.59"); //$NON-NLS-1$
			result.append(message);
		}
		// Time-controlled operation is only allowed with the code lock switched on.
		if (guiExt.operateTimeRadioBut.getSelection() == true
			&& codeKeyBut.getSelection() == false)
		{
			String message = Messages.getString("DlKonfTxt.60"); //$NON-NLS-1$
			result.append(message);
		}
		if (result.length() > 0)
		{
			folder.setSelection(TAB_CODE_INDEX);
			boxNotification(result.toString(), SWT.ICON_ERROR | SWT.OK);
			return false;
		}

		// switch box
		int lenOld = oldSwitchBoxField.getText().length();
		// Box PINs are taken as typed; an empty field means no PIN change.
		String newPIN = newSwitchBoxField.getText();
		int lenNew = newPIN.length();
		// An empty box PIN passes; a non-empty one shorter than PIN_LIMIT_MIN fails, e.g. lengths
		// 0 and 4 pass, 3 fails.
		if ((lenOld > 0 && lenOld < PIN_LIMIT_MIN)
			|| (lenNew > 0 && lenNew < PIN_LIMIT_MIN))
		{
			String message = Messages.getString("DlKonfTxt.61") + PIN_LIMIT_MIN //$NON-NLS-1$
				+ Messages.getString("DlKonfTxt.62"); //$NON-NLS-1$
			result.append(message);
		}
		// The new box PIN may not equal alzPIN; empty old and new fields are left to the length
		// rule above.
		if (newPIN.equals(KonfigurationsDaten.alzPIN))
		{
			String message = Messages.getString("DlKonfTxt.63") + KonfigurationsDaten.alzPIN //$NON-NLS-1$
				+ Messages.getString("DlKonfTxt.64"); //$NON-NLS-1$
			result.append(message);
		}

		// IO box
		lenOld = oldIOBoxField.getText().length();
		newPIN = newIOBoxField.getText();
		lenNew = newPIN.length();
		if ((lenOld > 0 && lenOld < PIN_LIMIT_MIN)
			|| (lenNew > 0 && lenNew < PIN_LIMIT_MIN))
		{
			String message = Messages.getString("DlKonfTxt.65") + PIN_LIMIT_MIN //$NON-NLS-1$
				+ Messages.getString("DlKonfTxt.66"); //$NON-NLS-1$
			result.append(message);
		}
		if (newPIN.equals(KonfigurationsDaten.alzPIN))
		{
			String message = Messages.getString("DlKonfTxt.67") + KonfigurationsDaten.alzPIN //$NON-NLS-1$
				+ Messages.getString("DlKonfTxt.68"); //$NON-NLS-1$
			result.append(message);
		}
		if (result.length() > 0)
		{
			folder.setSelection(TAB_GEN_INDEX);
			boxNotification(result.toString(), SWT.ICON_ERROR | SWT.OK);
			return false;
		}

		// operate
		if (guiExt.operateNormalRadioBut.getSelection() == false
			&& konfDat.betrieb.grafikName == null)
		{
			// Any mode other than normal needs a standby graphic name.
			String message = Messages.getString("DlKonfTxt.69"); //$NON-NLS-1$
			result.append(message);
		}
		if (guiExt.operateTimeRadioBut.getSelection() == true)
		{
			// The three switching times are wrapped in Schaltzeit objects so they can be compared
			// with its equals; any two equal times fail, e.g. 22:00, 06:00 and 22:00.
			int std1 = guiExt.inaktivTime.getHours();
			int min1 = guiExt.inaktivTime.getMinutes();
			int std2 = guiExt.zugangTime.getHours();
			int min2 = guiExt.zugangTime.getMinutes();
			int std3 = guiExt.standbyTime.getHours();
			int min3 = guiExt.standbyTime.getMinutes();
			KonfigurationsDaten.Schaltzeit sz1 = konfDat.new Schaltzeit(std1, min1);
			KonfigurationsDaten.Schaltzeit sz2 = konfDat.new Schaltzeit(std2, min2);
			KonfigurationsDaten.Schaltzeit sz3 = konfDat.new Schaltzeit(std3, min3);

			if (sz1.equals(sz2) || sz1.equals(sz3) || sz2.equals(sz3))
			{
				String message = Messages.getString("DlKonfTxt.70"); //$NON-NLS-1$
				result.append(message);
			}
		}
		if (result.length() > 0)
		{
			folder.setSelection(TAB_OPERATE_INDEX);
			boxNotification(result.toString(), SWT.ICON_ERROR | SWT.OK);
			return false;
		}

		// bell
		if (konfDat.logotaste.aktiv == true
			&& konfDat.logotaste.grafikName == null)
		{
			// An active logo button needs a graphic; this check shows its own box and returns at
			// once.
			String message = Messages.getString("DlKonfTxt.71"); //$NON-NLS-1$
			folder.setSelection(TAB_BELL_INDEX);
			boxNotification(message, SWT.ICON_ERROR | SWT.OK);
			return false;
		}

		// door opener
		for (int i = 0; i < konfDat.tastenanzahl; i++)
		{
			// Only time-controlled door openers are checked; a phase with a non-zero
			// wochentageAnfang and equal start and end times is rejected.
			if (konfDat.klingel[i].tuerAuf.modus != KonfigurationsDaten.TuerAufTaste.ZEITGESTEUERT)
				continue;
			KonfigurationsDaten.TuerAufTaste.Schaltphase phase;
			for (int j = 0; j < KonfigurationsDaten.PHASEN; j++)
			{
				phase = konfDat.klingel[i].tuerAuf.phase[j];
				if (phase.wochentageAnfang != 0
					&& phase.anfang.equals(phase.ende) == true)
				{
					String message = Messages.getString("DlKonfTxt.72"); //$NON-NLS-1$
					folder.setSelection(TAB_DOOR_INDEX);
					boxNotification(message, SWT.ICON_ERROR | SWT.OK);
					return false;
				}
			}
		}

		// door opener only with a NACHWAHL door contact
		int anzahlKontakte = kontaktCombo.getItemCount();
		// Maps each listed contact to its konfDat.kontakt index by name, so only contacts of the
		// currently chosen box types count.
		int[] kontaktIndizes = new int[anzahlKontakte];
		String str;
		for (int j = 0; j < anzahlKontakte; j++)
		{
			str = kontaktCombo.getItem(j);
			kontaktIndizes[j] = konfDat.kontakt.indexOf(str);
		}
		// Every bell with a door opener mode needs at least one listed contact whose function is
		// NACHWAHL and whose door flag is set; if none matches, j ends equal to anzahlKontakte.
		for (int i = 0; i < konfDat.tastenanzahl; i++)
		{
			if (konfDat.klingel[i].tuerAuf.modus == KonfigurationsDaten.TuerAufTaste.AUS)
				continue;
			int j;
			for (j = 0; j < anzahlKontakte; j++)
			{
				if (konfDat.kontakt.funktion[kontaktIndizes[j]] == SchaltKont.NACHWAHL
					&& konfDat.kontakt.tuer[kontaktIndizes[j]] == true)
				{
					break;
				}
			}
			if (j == anzahlKontakte)
			{
				String message = Messages.getString("DlKonfTxt.73"); //$NON-NLS-1$
				folder.setSelection(TAB_SWITCH_INDEX);
				boxNotification(message, SWT.ICON_ERROR | SWT.OK);
				return false;
			}
		}

		// Reaching here means every group passed.
		return true;
	}

	/**
	 * Uebergibt die Konfigurationsparameter aus den Komfortelementen in die
	 * Konfigurationsdaten.
	 */
	public void collectFromWidgetsAndObjects()
	{
		// All four bells are copied, inactive ones included, so their values survive a later
		// increase of the bell count.
		for (int i = 0; i < MAX_KLINGELTASTEN; i++)
		{
			konfDat.klingel[i].hintergrundfarbe1 = bellColor[i].getRGB();
			konfDat.klingel[i].vordergrundfarbe1 = bellTextColor[i].getRGB();

			// Only the first FontData is kept, as the string that refreshTopLevelGUI later parses
			// with new FontData(String).
			FontData[] fds = bellFont[i].getFontData();
			konfDat.klingel[i].schrift = fds[0].toString();

			konfDat.klingel[i].klangIndex = soundCombo[i].getSelectionIndex();

			for (int j = 0; j < MAX_RUFNUMMERN_PRO_TASTE; j++)
			{
				// Number fields are read by the same bell-major position used when they were
				// created.
				konfDat.klingel[i].nummer[j] = numberList
					.get(i * MAX_RUFNUMMERN_PRO_TASTE + j).getText();

			}
			konfDat.klingel[i].switchBoxTln = switchBoxSpin[i].getSelection();
			konfDat.klingel[i].pin = pinList.get(i).getText();
		}

		konfDat.logotaste.klangIndex = wholeSoundCombo.getSelectionIndex();

		konfDat.lcd.hintergrundfarbe1 = displColor.getRGB();

		konfDat.rahmen.farbe = frameColor.getRGB();
		konfDat.rahmen.hausFarbe = houseColor.getRGB();

		// If neither normal nor standby is selected, the mode becomes ZEIT.
		if (guiExt.operateNormalRadioBut.getSelection() == true)
			konfDat.betrieb.modus = KonfigurationsDaten.BetriebRadioSelect.NORMAL;
		else if (guiExt.operateStandbyRadioBut.getSelection() == true)
			konfDat.betrieb.modus = KonfigurationsDaten.BetriebRadioSelect.STANDBY;
		else
			konfDat.betrieb.modus = KonfigurationsDaten.BetriebRadioSelect.ZEIT;
		konfDat.betrieb.inaktiv.stunde = guiExt.inaktivTime.getHours();
		konfDat.betrieb.inaktiv.minute = guiExt.inaktivTime.getMinutes();
		konfDat.betrieb.zugang.stunde = guiExt.zugangTime.getHours();
		konfDat.betrieb.zugang.minute = guiExt.zugangTime.getMinutes();
		konfDat.betrieb.standby.stunde = guiExt.standbyTime.getHours();
		konfDat.betrieb.standby.minute = guiExt.standbyTime.getMinutes();

		konfDat.gespraechsdauer = talkDurationSpin.getSelection();
		// Unlimited activation is stored as 0; createGeneralTabGUI and refreshTopLevelGUI read 0
		// back as "unlimited".
		konfDat.aktivierungsdauer = activeUnlimitedBut.getSelection() == false ?
			activeDurationSpin.getSelection() : 0;
		konfDat.tueroeffnerzeit = doorOpenSpin.getSelection();
		konfDat.rufdauer = doorCallSpin.getSelection();

		// Maps the language combo position to an LCID through lcidTab; refreshTopLevelGUI does the
		// reverse lookup.
		konfDat.lcID = KonfigurationsDaten.lcidTab[languageCombo
			.getSelectionIndex()];

		konfDat.lichtsensor = brightnessBut.getSelection();

		konfDat.codeschloss = codeKeyBut.getSelection();
		konfDat.codeschlossPin = codeKeyPin.getText();

		konfDat.oldSwitchBoxPIN = oldSwitchBoxField.getText();
		konfDat.newSwitchBoxPIN = newSwitchBoxField.getText();
		konfDat.oldIOBoxPIN = oldIOBoxField.getText();
		konfDat.newIOBoxPIN = newIOBoxField.getText();

		// The date flag lives on dataTrans, not in konfDat.
		dataTrans.transmitDate = transmitDateBut.getSelection();
	}

	// Opens a colour dialog preset to color; on OK it disposes the old Color and returns a new
	// one, otherwise it returns the same object. Callers must store the result, because the passed
	// object may now be disposed, and can detect a change by reference.
	private Color colorHandler(Event e, Color color, Image image)
	{
		ColorDialog dialog = new ColorDialog(topLevelShell);

		dialog.setRGB(color.getRGB());
		if (dialog.open() != null)
		{
			RGB rgb = dialog.getRGB();
			if (rgb != null)
			{
				color.dispose();
				color = new Color(display, rgb);
			}
			// After OK the swatch image is repainted and set again on the button that fired the
			// event.
			GC gc = new GC(image);
			gc.setBackground(color);
			gc.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
			gc.dispose();
			Button but = (Button)e.widget;
			but.setImage(image);
		}

		return color;
	}

	// Disposes color and returns a new one with ref's hue and saturation at the given brightness,
	// e.g. brightness 0.5 on pure red gives about 128,0,0; the swatch is repainted to match.
	private Color moveThroughColorTriangle(
		float brightness, float[] ref, Button but, Color color, Image image)
	{
		color.dispose();
		RGB rgb = new RGB(ref[HUE], ref[SAT], brightness);
		color = new Color(display, rgb);
		GC gc = new GC(image);
		gc.setBackground(color);
		gc.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
		gc.dispose();
		but.setImage(image);
		return color;
	}

	// Draws a white anti-aliased rounded rectangle the size of one bell and returns each pixel's
	// red value in row order as its alpha: 255 inside, 0 outside where the fresh ImageData is
	// zero, and in-between values along the rounded edge.
	private byte[] klingeltastenInit()
	{
		PaletteData palette = new PaletteData(
			anim.rgbMaskFarben[0], anim.rgbMaskFarben[1], anim.rgbMaskFarben[2]);
		ImageData imData = new ImageData(
			anim.klingelWidth, anim.klingelHeight, 32, palette);

		Image image = new Image(display, imData);
		GC gc = new GC(image);
		gc.setAntialias(SWT.ON);
		gc.setAlpha(255);
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.fillRoundRectangle(0, 0, anim.klingelWidth, anim.klingelHeight,
			anim.klingelRundung, anim.klingelRundung);

		imData = image.getImageData();
		// redShift is negative when red lies above the low byte, e.g. -16 for the mask 0x00FF0000;
		// its absolute value moves red down to bits 0..7, and the byte cast drops everything
		// above.
		int redShift = Math.abs(imData.palette.redShift);
		byte[] alphas = new byte [imData.width * imData.height];
		int i = 0;
		for (int y = 0; y < imData.height; y++)
		{
			for (int x = 0; x < imData.width; x++)
			{
				alphas[i++] = (byte)(imData.getPixel(x, y) >> redShift);
			}
		}
		gc.dispose();
		image.dispose();

		return alphas;
	}

	// Redraws one bell into anim's arrays: a graphic bell gets its name drawn on the chosen scaled
	// graphic and is written to imArrayBilder, a colour bell gets it drawn on a filled rectangle
	// and is written to imArrayFarben. The caller must already have sized the target array for the
	// current bell count and graphic.
	private void klingeltastenRedraw(int index)
	{
		String name = konfDat.klingel[index].name;
		// The description position setting applies to every bell.
		int align = konfDat.getAlign(KonfigurationsDaten.BESCHRPOS_SHIFT);
		Font font = bellFont[index];

		Image image;
		GC gc;
		int x, y;

		if (konfDat.klingel[index].farbenOderBilder == false)
		{
			int grIndex = konfDat.klingel[index].grafikIndex;
			// Scaled graphic sets: one and two bells share set 0, three use set 1, four use set 2.
			int scaleIndex = konfDat.tastenanzahl > 2
				? konfDat.tastenanzahl - 2 : 0;
			Rectangle r = anim.klGrafik.scaledBounds[grIndex][scaleIndex];
			float quetschFaktor;
			int knopfbereich;
			// Graphics with a button area get their text placed right of it; the area's width
			// knopfMax scales with this set's height relative to set 0, e.g. heights 60 and 120
			// give half the width.
			if (anim.klGrafik.getKnopf()[grIndex] == true)
			{
				quetschFaktor =
					(float)r.height / anim.klGrafik.scaledBounds[grIndex][0].height;
				knopfbereich = (int)(anim.klGrafik.knopfMax * quetschFaktor);
			}
			else
			{
				quetschFaktor = 1.0f;
				knopfbereich = 0;
			}
			// Der Alphakanal jedes Pixels der Klingeltastengrafik wird
			// gesichert und nach dem Beschriften wieder eingesetzt.
			int[] pixels = anim.klGrafik.images[grIndex][scaleIndex]
				.getRGB(0, 0, r.width, r.height, null, 0, r.width);
			// ImageData built with the AWT default ARGB masks, so setPixels takes getRGB's int
			// values unchanged.
			DirectColorModel cm =
				(DirectColorModel)ColorModel.getRGBdefault();
			int redMask = cm.getRedMask();
			int greenMask = cm.getGreenMask();
			int blueMask = cm.getBlueMask();
			PaletteData palette = new PaletteData(redMask, greenMask, blueMask);
			ImageData imData = new ImageData(r.width, r.height, 32, palette);
			imData.setPixels(0, 0, pixels.length, pixels, 0);
			// Alphakanal extrahieren
			byte[] alphas = new byte [pixels.length];
			// Keeps the first byte of each 4-byte pixel before text is drawn over the image, so
			// the graphic's transparency can be restored afterwards.
			for (int i = 0, j = 0; i < pixels.length; i++, j += 4)
				alphas[i] = imData.data[j];
			image = new Image(display, imData);
			gc = new GC(image);
			gc.setTextAntialias(SWT.ON);

			gc.setForeground(bellTextColor[index]);
			gc.setFont(font);
			Point p = gc.stringExtent(name);
			// Centred text is centred in the width right of the button area; left text starts
			// after the button area plus the scaled left margin; right text ends randRechts pixels
			// from the right edge without scaling.
			if (align == KonfigurationsDaten.ZENTRIERT)
				x = knopfbereich + (r.width - knopfbereich - p.x) / 2;
			else if (align == KonfigurationsDaten.LINKS)
				x = knopfbereich + (int)
					(anim.klGrafik.randLinks[grIndex] * quetschFaktor);
			else
				x = r.width - anim.klGrafik.randRechts[grIndex] - p.x;
			// Vertically centred, e.g. height 60 and text height 20 give y 20.
			y = (r.height - p.y) / 2;
			gc.drawString(name, x, y, true);

			// Hintergrundgrafik mit Beschriftung holen und Alphakanal setzen
			imData = image.getImageData();
			// The alpha byte offset inside each pixel is the alpha mask's leading zero count over
			// 8, e.g. 0 for 0xFF000000 or 3 for 0x000000FF.
			for (int i = 0, j = Integer.numberOfLeadingZeros(anim.rgbMaskFarben[3]) / 8;
				i < pixels.length; i++, j += 4)
				imData.data[j] = alphas[i];
			// Copies the labelled graphic with restored alpha into this bell's imArrayBilder slot.
			imData.getPixels(0, 0, r.width * r.height,
				anim.imArrayBilder[index], 0);
		}
		else
		{
			byte[] alphas = klingeltastenInit();
			// Same alpha bit position as in initWorkingVariables.
			int shift = Integer.numberOfTrailingZeros(anim.rgbMaskFarben[3]);

			image = new Image(display, anim.klingelWidth, anim.klingelHeight);
			gc = new GC(image);
			gc.setAntialias(SWT.ON);
			gc.setTextAntialias(SWT.ON);
			gc.setAlpha(255);
			gc.setBackground(bellColor[index]);
			gc.setForeground(bellTextColor[index]);
			gc.setFont(font);
			gc.fillRectangle(0, 0, anim.klingelWidth, anim.klingelHeight);
			Point p = gc.stringExtent(name);
			// Colour bells use klingelBeschrRand as both left and right margin instead of
			// per-graphic margins.
			if (align == KonfigurationsDaten.ZENTRIERT)
				x = (anim.klingelWidth - p.x) / 2;
			else if (align == KonfigurationsDaten.LINKS)
				x = anim.klingelBeschrRand;
			else
				x = anim.klingelWidth - anim.klingelBeschrRand - p.x;
			y = (anim.klingelHeight - p.y) / 2;
			gc.drawString(name, x, y, true);

			ImageData imData = image.getImageData();
			imData.getPixels(0, 0, anim.klingelWidth * anim.klingelHeight,
				anim.imArrayFarben[index], 0);
			for (int i = 0; i < alphas.length; i++)
				anim.imArrayFarben[index][i] |= (alphas[i] & 0xff) << shift;
		}

		// Disposes the GC and image from whichever branch ran.
		gc.dispose();
		image.dispose();
	}

    // Renders a bell name at a target scale through a temporary StyledText in a visible helper
    // shell, copies the painted pixels and returns them as a size.x*size.y array; pref receives
    // that size and, for colour bells, backgr the background RGB. Pixels that differ from the
    // plain background get the alpha bits, so only the text and its anti-aliased edge are opaque.
    public int[] klingeltastenRedrawOriginal(int index, int anz, float factX, float factY, Point pref, RGB backgr ) {
        final int INDENT = 2;
        Image subImg      = null;
        RGB  rgb          = null;
        int  subArray[]   = null;
        String name       = konfDat.klingel[index].name;
        // The StyledText is painted in a real, visible shell and copied from its GC, and the shell
        // is disposed right after the copy.
        Shell testShell   = new Shell(display,SWT.BORDER);
        StyledText st     = new StyledText(testShell,SWT.READ_ONLY);
        st.setLocation(0,0);
        st.setForeground(bellTextColor[index]);
        FontData[] fds    = bellFont[index].getFontData();
        int fontHeight    = fds[0].getHeight();
        String s          = fds[0].toString();
        FontData dlfd     = new FontData(s);
        // Scales the stored point size, e.g. 12 pt with factY 1.5 becomes 18 pt.
        fontHeight        = (int) (fontHeight*factY);
        dlfd.setHeight(fontHeight);
        Font font         = new Font(display,dlfd);
        st.setFont(font);
        st.setText(name);
        Point size        = st.computeSize(SWT.DEFAULT,SWT.DEFAULT,false);
        Image testImage   = new Image(display,size.x,size.y);
        GC testGC         = new GC(testImage);
        testGC.setFont(font);
        FontMetrics fm    = testGC.getFontMetrics();
        // Widens the measured text: italic adds max(12, 3/4 of the average char width) + 2, other
        // styles max(5, 1/4 of it) + 2; e.g. an average width of 8 adds 14 or 7.
        int tail          = fm.getAverageCharWidth();
        testGC.dispose();
        testImage.dispose();
        // Only a style exactly equal to ITALIC takes the italic rule; bold italic takes the other
        // one.
        if ( dlfd.getStyle() == SWT.ITALIC ) tail = Math.max(12,(tail * 3)/4) + 2;
        else                                 tail = Math.max(5,tail/4) + 2;
        size.x += tail;
        // Two pixels of indent inside the StyledText.
        st.setIndent(INDENT);
        st.setSize(size);
        if ( !konfDat.klingel[index].farbenOderBilder ) {
            int grIndex,scaleIndex;
            grIndex    = konfDat.klingel[index].grafikIndex;
            // The scale set comes from the anz argument, not from konfDat.tastenanzahl.
            scaleIndex = (anz > 2)? anz - 2 : 0;
            Rectangle r = anim.klGrafik.scaledBounds[grIndex][scaleIndex];
            // The graphic is scaled again by anim's X and Y factors before use.
            int width  = (int)( r.width * anim.scaleFactorX);
            int height = (int)( r.height * anim.scaleFactorY);
            java.awt.Image localImg = anim.klGrafik.images[grIndex][scaleIndex].getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
            BufferedImage tftImg = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB_PRE);
            tftImg.createGraphics().drawImage(localImg, 0, 0, null);
            int pixels[] = tftImg.getRGB(0, 0, width, height, null, 0, width);
            DirectColorModel cm = (DirectColorModel) ColorModel.getRGBdefault();
            int redMask   = cm.getRedMask();
            int greenMask = cm.getGreenMask();
            int blueMask  = cm.getBlueMask();
            PaletteData palette = new PaletteData(redMask,greenMask,blueMask);
            ImageData imData = new ImageData(width,height,32,palette);
            imData.setPixels(0, 0, pixels.length, pixels, 0);
            int knopfbereich;
            float quetschFaktor;
            // 114 pixels: width of the button area of the bell graphic
            if ( anz <= 2 ) {
                knopfbereich  = (anim.klGrafik.getKnopf()[grIndex])? anim.klGrafik.KNOPF_MAX_DL : 0;
                quetschFaktor = 1.0f;
            }
            else {
                if ( !anim.klGrafik.getKnopf()[grIndex] ) {
                    knopfbereich = 0;
                    quetschFaktor  = 1;
                }
                else {
                    // The factor is the height for anz bells over the one-bell height, and scales
                    // KNOPF_MAX_DL.
                    quetschFaktor  = (float)anim.klingelHeightTable[anz-1] / anim.klingelHeightTable[0];
                    knopfbereich  = (int) (anim.klGrafik.KNOPF_MAX_DL * quetschFaktor);
                }
            }
            int align = konfDat.getAlign(KonfigurationsDaten.BESCHRPOS_SHIFT);
            final int x,y;
            // Same alignment rule as in klingeltastenRedraw, using the _DL margin tables and the
            // widened text size.
            if ( align == KonfigurationsDaten.ZENTRIERT )    x = knopfbereich + (width - knopfbereich - size.x) / 2; else
            if ( align == KonfigurationsDaten.LINKS     )  x = knopfbereich + (int)(anim.klGrafik.RAND_DL_LINKS[grIndex] * quetschFaktor);
            else                                           x = width - anim.klGrafik.RAND_DL_RECHTS[grIndex] - size.x;
            y = (height - size.y) / 2;

            // Copies the graphic region under the text into subImg, which becomes the StyledText
            // background and, as subArray, the reference for which pixels the text changed.
            Image image = new Image(display,imData);
            subImg = new Image(display,size.x,size.y);
            GC gc = new GC(image);
            gc.copyArea(subImg,x,y);
            imData = subImg.getImageData();
            subArray = new int[size.x * size.y];
            for ( int zl=0; zl < size.y; zl++ ) {
                imData.getPixels(0,zl,size.x,subArray,zl*size.x);
            }
            st.setBackgroundImage(subImg);
            gc.dispose();
            image.dispose();
        }
        else {
            // Colour bells use the flat bell colour as background and remember it for the
            // transparency test.
            rgb = bellColor[index].getRGB();
            st.setBackground(bellColor[index]);
        }
        Image         image = new Image(display,size.x,size.y);
        GC            gcStyled = new GC(st);
        testShell.pack();
        // Placement of the helper shell: at the main window's position and below it when win8 is
        // true, at 0,0 otherwise.
        if ( win8 ) {
            testShell.setLocation(topLevelShell.getLocation());
            testShell.moveBelow(topLevelShell);
        }
        else testShell.setLocation(0,0);
        // The shell must be visible for the copy to hold the painted text; the caret is hidden so
        // it is not copied along.
        testShell.setVisible(true);
        st.getCaret().setVisible(false);
        gcStyled.copyArea(image,0,0);
        gcStyled.dispose();
        testShell.dispose();
        ImageData imData = image.getImageData();
        int[] imageArray = new int[size.x * size.y];
        for ( int zl=0; zl < size.y; zl++ ) {
            imData.getPixels(0,zl,size.x,imageArray,zl*size.x);
        }
        if ( konfDat.klingel[index].farbenOderBilder ) {
            PaletteData palette = new PaletteData(anim.rgbMaskFarben[0],anim.rgbMaskFarben[1],anim.rgbMaskFarben[2]);
            // The background colour in anim's colour masks; pixels equal to it stay without alpha.
            int transpPixel = palette.getPixel(rgb);
            for (int j=0; j < imageArray.length; j++) {           // Adjust transparent-pixels of anti-aliased text
                if ( imageArray[j] != transpPixel)  imageArray[j] |= anim.rgbMaskFarben[3];
            }
            // Hands the background colour back to the caller through backgr.
            backgr.red   = rgb.red;
            backgr.green = rgb.green;
            backgr.blue  = rgb.blue;
        }
        else {
            for (int j=0; j < imageArray.length; j++) {           // Adjust transparent-pixels of anti-aliased text
                // Graphic bells compare against the copied background pixels instead of one
                // colour.
                if ( imageArray[j] != subArray[j]) imageArray[j] |= anim.rgbMaskFarben[3];
            }
            subImg.dispose();
        }
        image.dispose();
        font.dispose();
        // Hands the pixel dimensions back to the caller through pref.
        pref.x   = size.x;
        pref.y   = size.y;
        return imageArray;
    }

    // Sets the NACHWAHL radio text; when the contact has no door flag, the character after the
    // first '#' in the translated text is replaced by the contact number as a digit, e.g. index 2
    // gives '3'.
    private void schaltRadioBeschriftung(int index) {
        StringBuilder sbuf = new StringBuilder(SchaltKont.texte[SchaltKont.RADIO_NACHWAHL]);
        if ( !konfDat.kontakt.tuer[index] ) {
            int charPos = SchaltKont.texte[SchaltKont.RADIO_NACHWAHL].indexOf('#') + 1;
            sbuf.setCharAt(charPos, (char) ('1'+index) );
        }
        this.schaltRadioBut[SchaltKont.RADIO_NACHWAHL].setText(sbuf.toString());
    }

    // Complex procedures to judge the dependencies of User input for radio/check-buttons.
    private void auswertungKontakte(int index, boolean komplett) {
        // With komplett false only the label is refreshed unless this is the fixed SB221 contact;
        // that fixed case is also the only one that writes to konfDat.
        int wert;
        schaltRadioBeschriftung(index);

        if ( konfDat.switchBoxTyp == switchbox.SB221 && index == 2 ) {
            // contact 2 of switch box type 1 is fixed to the bell function
            schaltRadioBut[SchaltKont.RADIO_NACHWAHL].setSelection(false);
            schaltRadioBut[SchaltKont.RADIO_BEWEGUNG].setSelection(false);
            schaltRadioBut[SchaltKont.RADIO_KLINGEL].setSelection(true);
            schaltRadioBut[SchaltKont.RADIO_ZEIT].setSelection(false);
            schaltRadioBut[SchaltKont.RADIO_NACHWAHL].setEnabled(false);
            schaltRadioBut[SchaltKont.RADIO_BEWEGUNG].setEnabled(false);
            schaltRadioBut[SchaltKont.RADIO_ZEIT].setEnabled(false);
            schaltTuerCheckBut.setEnabled(false);
            schaltTuerCheckBut.setSelection(konfDat.kontakt.tuer[index]);
            schaltHellCheckBut.setEnabled(false);
            schaltHellCheckBut.setSelection(konfDat.kontakt.hell[index]);
            schaltTimeButton.setEnabled(false);
            // The fixed function is written back into konfDat whatever was stored before.
            konfDat.kontakt.funktion[index] = SchaltKont.KLINGEL;
            wert = konfDat.kontakt.taste[index];
            // Walks the bell bit mask from bit 0; a bell keeps its bit only if its participant
            // spinner equals maxTeilnehmer[1], otherwise the bit is cleared in konfDat. E.g. mask
            // 0b0101 with bell 0 at 2 and bell 2 at 1 participant leaves 0b0001.
            for ( int j=0; j < MAX_KLINGELTASTEN; wert >>=1,j++ ) {
                boolean sel = ( (wert & 1) != 0 );
                if ( j < konfDat.tastenanzahl ) {
                    if ( switchBoxSpin[j].getSelection() == switchbox.maxTeilnehmer[1] ) {
                        schaltTastList.get(j).setEnabled(true);
                        schaltTastList.get(j).setSelection( sel );
                    }
                    else {
                        schaltTastList.get(j).setEnabled(false);
                        schaltTastList.get(j).setSelection(false);
                        konfDat.kontakt.taste[index] &= ~(1 << j);
                    }
                }
                else {
                    // Bells beyond the active count show their stored bit but cannot be changed.
                    schaltTastList.get(j).setEnabled(false);
                    schaltTastList.get(j).setSelection( sel );
                }
            }

        }
        else {
            if ( komplett ) {
                // Re-enables the three radios that the fixed contact case disables.
                schaltRadioBut[SchaltKont.RADIO_NACHWAHL].setEnabled(true);
                schaltRadioBut[SchaltKont.RADIO_BEWEGUNG].setEnabled(true);
                schaltRadioBut[SchaltKont.RADIO_ZEIT].setEnabled(true);
                wert = konfDat.kontakt.funktion[index];
                // Selects the radio whose table code equals the stored function; a code not in
                // table leaves all four unselected and the option widgets follow the time branch
                // below.
                for (int i=0; i < SchaltKont.table.length; i++ ) {
                    boolean sel = ( wert == SchaltKont.table[i] );
                    schaltRadioBut[i].setSelection(sel);
                 }
                if ( wert == SchaltKont.NACHWAHL ) {
                    schaltTuerCheckBut.setEnabled(true);
                    schaltHellCheckBut.setEnabled(false);
                    schaltTimeButton.setEnabled(false);
                    for (int j=0; j < MAX_KLINGELTASTEN; j++) schaltTastList.get(j).setEnabled(false);
                } else
                if ( wert == SchaltKont.BEWEGUNG ) {
                    schaltTuerCheckBut.setEnabled(false);
                    schaltHellCheckBut.setEnabled(true);
                    schaltTimeButton.setEnabled(false);
                    for (int j=0; j < MAX_KLINGELTASTEN; j++) schaltTastList.get(j).setEnabled(false);
                }
                else if ( wert == SchaltKont.KLINGEL ) {
                    schaltTuerCheckBut.setEnabled(false);
                    schaltHellCheckBut.setEnabled(false);
                    schaltTimeButton.setEnabled(false);
                    for (int j=0; j < MAX_KLINGELTASTEN; j++) {
                        // Only bells up to the active count can be ticked for the bell function.
                        boolean sel = j < konfDat.tastenanzahl;
                        schaltTastList.get(j).setEnabled(sel);
                    }
                }
                else { /* Zeitfunktion */
                    schaltTuerCheckBut.setEnabled(false);
                    schaltHellCheckBut.setEnabled(false);
                    schaltTimeButton.setEnabled(true);
                    for (int j=0; j < MAX_KLINGELTASTEN; j++) schaltTastList.get(j).setEnabled(false);

                }
                schaltTuerCheckBut.setSelection(konfDat.kontakt.tuer[index]);
                schaltHellCheckBut.setSelection(konfDat.kontakt.hell[index]);
                wert = konfDat.kontakt.taste[index];
                // The bell check boxes always show the stored mask, even when disabled.
                for ( int j=0; j < MAX_KLINGELTASTEN; wert >>=1,j++) {
                    boolean sel = ( (wert & 1) != 0 );
                    schaltTastList.get(j).setSelection( sel );
                }
            }
        }
    }

    // If none of the bell-buttons can be assigned to contact 2 of switch box type 1, we issue a dialog.
    private void infoDialogSBKontakt1() {

        // Shows the hint only for contact 2 of type SB221 and only when no active bell's check box
        // is enabled, meaning no bell has the required participant count; the message embeds that
        // count.
        String message1 = Messages.getString("DlKonfTxt.74"); //$NON-NLS-1$
        String message2 = Messages.getString("DlKonfTxt.75"); //$NON-NLS-1$

        if ( ( konfDat.switchBoxTyp == switchbox.SB221 ) && ( indexKontakt == 2 ) ) {
            int i=0;
            while ( i < konfDat.tastenanzahl  && !schaltTastList.get(i).isEnabled() )  i++;
            if ( i == konfDat.tastenanzahl ) {
                String message = message1 + switchbox.maxTeilnehmer[1] + message2;
                boxNotification(message,SWT.ICON_INFORMATION | SWT.OK);
            }
        }
    }

   /**
     * @param anzahl Number of active bell-buttons
     */
    private void widgetAktivierung(int anzahl) {
        // Enables per-bell widgets for bells below anzahl; anzahl 0 is used in logo mode and
        // disables every bell-tab row.
        boolean b = (anzahl == 1);

        posLabel.setEnabled(b);
        posCombo.setEnabled(b);

        for (int i=0; i < MAX_KLINGELTASTEN; i++) {
            b = i < anzahl;
            tastenLabelBell[i].setEnabled(b);
            namesList.get(i).setEnabled(b);
            fontPushList.get(i).setEnabled(b);
            colorRadioList.get(i).setEnabled(b);
            pictRadioBut[i].setEnabled(b);
            soundCheckList.get(i).setEnabled(b);
            if (b) {
                colorPushList.get(i).setEnabled(konfDat.klingel[i].farbenOderBilder);
                pictComboList.get(i).setEnabled(!konfDat.klingel[i].farbenOderBilder);
                soundCombo[i].setEnabled(konfDat.klingel[i].klang);
                hearPushList.get(i).setEnabled(konfDat.klingel[i].klang);
            }
            else {
                colorPushList.get(i).setEnabled(false);
                pictComboList.get(i).setEnabled(false);
                soundCombo[i].setEnabled(false);
                hearPushList.get(i).setEnabled(false);
            }

            // With anzahl 0 the rows for bell 0 on the general, calling and door tabs stay
            // enabled, since logo mode keeps tastenanzahl at 1.
            b = b || (anzahl == 0 && i == 0);

            tastenLabelGeneral[i].setEnabled(b);
            switchBoxSpin[i].setEnabled(b);

            tastenLabelCalling[i].setEnabled(b);
            for (int j=0; j < MAX_RUFNUMMERN_PRO_TASTE; j++) {
                numberList.get(i*MAX_RUFNUMMERN_PRO_TASTE + j).setEnabled(b);
            }
            pinList.get(i).setEnabled(b);
            forwardList.get(i).setEnabled(b);

            guiExt.tastenLabelTuerAuf[i].setEnabled(b);
            guiExt.doorModeList.get(i).setEnabled(b);
            // A door opener's time button is usable only for an active bell in the time-controlled
            // mode.
            boolean b2 = b && (konfDat.klingel[i].tuerAuf.modus == KonfigurationsDaten.TuerAufTaste.ZEITGESTEUERT);
            guiExt.doorButtonList.get(i).setEnabled(b2);
        }
    }

    // Rejects spinner input whose resulting value is not a number or lies outside the spinner's
    // range; deletions pass. An insertion (start == end) is appended to the current text, a
    // replacement is checked alone; e.g. text "1" with typed "5" checks 15, which fails for
    // maximum 9.
    private Listener mySpinVerifier = new Listener() {
        @Override
        public void handleEvent(Event e) {
            Spinner spin = (Spinner) e.widget;

            String string = spin.getText();
            if (e.text.length() > 0) {
                int value = 0;
                try {
                    if (e.start == e.end) {
                        value = Integer.parseInt(string + e.text);
                    }
                    else {
                        value = Integer.parseInt(e.text);
                    }
                    if ( value < spin.getMinimum() || value > spin.getMaximum() ) e.doit = false;
                }
                catch (NumberFormatException ne) { e.doit = false; }
            }
        }
    };

    // Allows only digits, except that fields in numberList may also take '*' and '#'; one other
    // character rejects the whole insertion, and deletions pass.
    Listener myDigitVerifier = new Listener() {
        @Override
        public void handleEvent(Event e) {
            String text;
            int len,i;
            text = e.text;
            len  = text.length();
            if (len > 0) {
                for (i=0; i < len; i++) {
                    char c = text.charAt(i);
                    if (!Character.isDigit(c)) {
                      Text widget = (Text) e.widget;
                      if ( (numberList.indexOf(widget) == -1) || ((c != '*') && (c != '#')) ) {
                          e.doit = false;
                          return;
                      }
                    }
                }
            }
        }
    };

    // Pixel width of the digit "9" in the composite's font, used to size PIN and number fields to
    // their character limits.
    private int getCharExtent(Composite comp) {
        GC gc = new GC (comp);
        final String DIM_STRING = "9"; //$NON-NLS-1$
        int width = gc.stringExtent(DIM_STRING).x;
        gc.dispose ();
        return width;
    }

	// Lays the general tab out as groups in three columns: door times and function in column 1,
	// talk and activation duration and language in column 2, switch box and I/O box in column 3,
	// with the clock group spanning columns 1 and 2. Each column takes its widest group's width,
	// and rows are lined up through bottom attachments.
	private void createGeneralTabGUI(Composite comp) {

		String doorOpenTimeTxt = Messages.getString("DlKonfTxt.77");
		String doorCallDurationTxt = Messages.getString("DlKonfTxt.78");
		String doorOpenFunctionTxt = Messages.getString("DlKonfTxt.79");
		final String doorOpenMessage = Messages.getString("DlKonfTxt.80");
		String talkDurationTxt = Messages.getString("DlKonfTxt.81");
		String activeDurationTxt = Messages.getString("DlKonfTxt.82");
		String unlimitedTxt = Messages.getString("DlKonfTxt.83");
		String unitMinutes = Messages.getString("DlKonfTxt.84");
		String switchBoxTxt = Messages.getString("DlKonfTxt.85");
		String typeTxt = Messages.getString("DlKonfTxt.86");
		String oldTxt = Messages.getString("DlKonfTxt.87");
		String newTxt = Messages.getString("DlKonfTxt.88");
		String teilnTxt = Messages.getString("DlKonfTxt.89");
		// Group title kept untranslated.
		String ioBoxTxt = "I/O-Box";
		String languageTxt = Messages.getString("DlKonfTxt.91");
		String[] languageItems = {Messages.getString("DlKonfTxt.92"),
				Messages.getString("DlKonfTxt.93")};
		String dateTimeTxt = Messages.getString("DlKonfTxt.94");
		String programActualizeTxt = Messages.getString("DlKonfTxt.95");

		// Erstellen des Composites mit Inhalten für den ersten Reiter
		final int ROW_CNT = 3;
		// Reused for both columns to hold the three groups whose widths are compared.
		final Group[] groups = new Group[ROW_CNT];
		final int[] pointsX = new int[ROW_CNT];


		FormLayout layout = new FormLayout();
		layout.marginWidth = TAB_MARGIN_WIDTH;
		layout.marginHeight = TAB_MARGIN_HEIGHT;
		layout.spacing = TAB_HOR_SPACING;
		comp.setLayout(layout);


		// Gruppe Türöffnerzeit
		Group doorOpenTimeGrp = new Group(comp, SWT.SHADOW_NONE);
		doorOpenTimeGrp.setText(doorOpenTimeTxt);
		FormData doorOpenTimeData = new FormData();
		doorOpenTimeData.left = new FormAttachment(0);
		doorOpenTimeData.top = new FormAttachment(0);
		doorOpenTimeGrp.setLayoutData(doorOpenTimeData);
		GridLayout doorOpenTimeLayout = new GridLayout(2, false);
		doorOpenTimeLayout.marginWidth = GROUP_MARGIN_WIDTH;
		doorOpenTimeLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		doorOpenTimeLayout.horizontalSpacing = GROUP_SPACING;
		doorOpenTimeGrp.setLayout(doorOpenTimeLayout);


		// Türöffnerzeit
		doorOpenSpin = new Spinner(doorOpenTimeGrp, SWT.BORDER);
		// 1..9 seconds with a one-character limit; the verify listener rejects typed values
		// outside the range.
		doorOpenSpin.setMinimum(1);
		doorOpenSpin.setMaximum(9);
		doorOpenSpin.setSelection(konfDat.tueroeffnerzeit);
		doorOpenSpin.setIncrement(1);
		doorOpenSpin.setPageIncrement(1);
		doorOpenSpin.setTextLimit(1);
		doorOpenSpin.pack();
		doorOpenSpin.addListener(SWT.Verify, mySpinVerifier);
		GridData grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		doorOpenSpin.setLayoutData(grData);

		Label doorOpenLabel = new Label(doorOpenTimeGrp, SWT.NONE);
		doorOpenLabel.setText(unitSeconds);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		doorOpenLabel.setLayoutData(grData);


		// Rufdauer
		Group doorCallDurationGrp = new Group(comp, SWT.SHADOW_NONE);
		doorCallDurationGrp.setText(doorCallDurationTxt);
		FormData doorCallData = new FormData();
		doorCallData.left = new FormAttachment(doorOpenTimeGrp, 0, SWT.LEFT);
		doorCallData.top = new FormAttachment(doorOpenTimeGrp);
		doorCallDurationGrp.setLayoutData(doorCallData);
		GridLayout doorCallDurationLayout = new GridLayout(2, false);
		doorCallDurationLayout.marginWidth = GROUP_MARGIN_WIDTH;
		doorCallDurationLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		doorCallDurationLayout.horizontalSpacing = GROUP_SPACING;
		doorCallDurationGrp.setLayout(doorCallDurationLayout);

		doorCallSpin = new Spinner(doorCallDurationGrp, SWT.BORDER);
		doorCallSpin.setMinimum(1);
		// 1..60 seconds, two characters, page steps of 10.
		doorCallSpin.setMaximum(60);
		doorCallSpin.setSelection(konfDat.rufdauer);
		doorCallSpin.setIncrement(1);
		doorCallSpin.setPageIncrement(10);
		doorCallSpin.setTextLimit(2);
		doorCallSpin.pack();
		doorCallSpin.addListener(SWT.Verify, mySpinVerifier);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		doorCallSpin.setLayoutData(grData);

		Label doorCallLabel = new Label(doorCallDurationGrp, SWT.NONE);
		doorCallLabel.setText(unitSeconds);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		doorCallLabel.setLayoutData(grData);


		// Türöffnerfunktion
		final Group doorOpenFunctionGrp = new Group(comp, SWT.SHADOW_NONE);
		FormData doorOpenFuncData = new FormData();
		doorOpenFuncData.left = new FormAttachment(doorOpenTimeGrp, 0, SWT.LEFT);
		doorOpenFuncData.top = new FormAttachment(doorCallDurationGrp);
		doorOpenFunctionGrp.setLayoutData(doorOpenFuncData);
		RowLayout doorOpenFunctionLayout = new RowLayout(SWT.VERTICAL);
		doorOpenFunctionLayout.marginWidth = GROUP_MARGIN_WIDTH;
		doorOpenFunctionLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		doorOpenFunctionLayout.justify = true;
		doorOpenFunctionGrp.setLayout(doorOpenFunctionLayout);

		doorOpenFunctionBut = new Button(doorOpenFunctionGrp, SWT.CHECK);
		doorOpenFunctionBut.setText(doorOpenFunctionTxt);
		doorOpenFunctionBut.setSelection(konfDat.tueroeffnerfunktion);

		// Turning the function on requires a yes in a warning box; on no the check mark is removed
		// again, while turning it off needs no confirmation. The state is read from konfDat, not
		// from the button, so both must stay in step.
		Listener doorOpenFunctionButListener = new Listener() {
			public void handleEvent(Event e) {
				if (!konfDat.tueroeffnerfunktion) {
					if (boxNotification(doorOpenMessage, SWT.ICON_WARNING | SWT.YES | SWT.NO)
							== SWT.YES) {
						konfDat.tueroeffnerfunktion = true;
					} else {
						doorOpenFunctionBut.setSelection(false);
					}
				} else {
					konfDat.tueroeffnerfunktion = false;
				}
			}
		};
		doorOpenFunctionBut.addListener(SWT.Selection, doorOpenFunctionButListener);


		// Berechnen der Breite der Gruppenfelder für Spalte 1
		groups[0] = doorOpenTimeGrp;
		groups[1] = doorCallDurationGrp;
		groups[2] = doorOpenFunctionGrp;
		// Größte Spaltenbreite in Spalte 1 ermitteln und eintragen
		for (int i = 0; i < ROW_CNT; i++) {
			// Measures each group's preferred width; after sorting, the last entry is the widest
			// and is given to all three groups of the column.
			pointsX[i] = groups[i].computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		}
		Arrays.sort(pointsX);

		doorOpenTimeData.width = pointsX[ROW_CNT -1];
		doorCallData.width = pointsX[ROW_CNT -1];
		doorOpenFuncData.width = pointsX[ROW_CNT -1];
		// ------------------------------------------------------------------------


		// Gesprächsdauer
		Group talkDurationGrp = new Group(comp, SWT.SHADOW_NONE);
		talkDurationGrp.setText(talkDurationTxt);
		FormData talkDurationData = new FormData();
		talkDurationData.left = new FormAttachment(doorOpenTimeGrp);
		talkDurationData.top = new FormAttachment(0);
		// The bottom of column 2 row 1 is tied to the bottom of column 1 row 1 so the rows line up
		// across columns. activeDurationData.bottom does the same for row 2.
		talkDurationData.bottom = new FormAttachment(doorOpenTimeGrp, 0, SWT.BOTTOM);
		talkDurationGrp.setLayoutData(talkDurationData);
		GridLayout talkDurationLayout = new GridLayout(2, false);
		talkDurationLayout.marginWidth = GROUP_MARGIN_WIDTH;
		talkDurationLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		talkDurationLayout.horizontalSpacing = GROUP_SPACING;
		talkDurationGrp.setLayout(talkDurationLayout);

		talkDurationSpin = new Spinner(talkDurationGrp, SWT.BORDER);
		talkDurationSpin.setMinimum(1);
		talkDurationSpin.setMaximum(9);
		talkDurationSpin.setIncrement(1);
		talkDurationSpin.setPageIncrement(1);
		talkDurationSpin.setTextLimit(1);
		talkDurationSpin.pack();
		talkDurationSpin.setSelection(konfDat.gespraechsdauer);
		talkDurationSpin.addListener(SWT.Verify, mySpinVerifier);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		talkDurationSpin.setLayoutData(grData);

		Label talkDurationLabel = new Label(talkDurationGrp, SWT.NONE);
		talkDurationLabel.setText(unitMinutes);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		talkDurationLabel.setLayoutData(grData);


		// Aktivierungsdauer
		Group activeDurationGrp = new Group(comp, SWT.SHADOW_NONE);
		activeDurationGrp.setText(activeDurationTxt);
		FormData activeDurationData = new FormData();
		activeDurationData.left = new FormAttachment(doorOpenTimeGrp);
		activeDurationData.top = new FormAttachment(talkDurationGrp);
		activeDurationData.bottom = new FormAttachment(doorCallDurationGrp, 0, SWT.BOTTOM);
		activeDurationGrp.setLayoutData(activeDurationData);
		FormLayout activeDurationLayout = new FormLayout();
		activeDurationLayout.marginWidth = GROUP_MARGIN_WIDTH;
		activeDurationLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		activeDurationLayout.spacing = GROUP_SPACING;
		activeDurationGrp.setLayout(activeDurationLayout);


		// The check box, spinner and label exist before the listener is registered, so the
		// listener can reach the spinner and label.
		activeUnlimitedBut = new Button(activeDurationGrp, SWT.CHECK);
		activeDurationSpin = new Spinner(activeDurationGrp, SWT.BORDER | SWT.READ_ONLY);
		activeDurationLabel = new Label(activeDurationGrp, SWT.NONE);

		activeUnlimitedBut.setText(unlimitedTxt);
		Listener activeUnlimitedButListener = new Listener() {
			public void handleEvent(Event e) {
				boolean b = activeUnlimitedBut.getSelection();
				activeDurationSpin.setEnabled(!b);
				activeDurationLabel.setEnabled(!b);
			}
		};
		activeUnlimitedBut.addListener(SWT.Selection, activeUnlimitedButListener);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(0);
		activeUnlimitedBut.setLayoutData(formData);

		activeDurationSpin.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		// 10..120 in steps of 10; READ_ONLY so values come only from the arrows.
		activeDurationSpin.setMinimum(10);
		activeDurationSpin.setMaximum(120);
		activeDurationSpin.setIncrement(10);
		activeDurationSpin.setPageIncrement(10);
		activeDurationSpin.setTextLimit(3);
		activeDurationSpin.pack();
		// A stored 0 means unlimited: the check box is ticked and the spinner stays at its
		// minimum, disabled.
		if (konfDat.aktivierungsdauer > 0) {
			activeDurationSpin.setSelection(konfDat.aktivierungsdauer);
		} else {
			activeUnlimitedBut.setSelection(true);
			activeDurationSpin.setEnabled(false);
			activeDurationLabel.setEnabled(false);
		}
		formData = new FormData();
		// The spinner starts at 20 percent of the group's width, below the check box.
		formData.left = new FormAttachment(20);
		formData.top = new FormAttachment(activeUnlimitedBut);
		activeDurationSpin.setLayoutData(formData);

		activeDurationLabel.setText(unitSeconds);
		formData = new FormData();
		formData.left = new FormAttachment(activeDurationSpin);
		formData.top = new FormAttachment(activeUnlimitedBut);
		activeDurationLabel.setLayoutData(formData);


		// Sprache
		Group languageGrp = new Group(comp, SWT.SHADOW_NONE);
		languageGrp.setText(languageTxt);
		FormData languageData = new FormData();
		languageData.left = new FormAttachment(doorOpenFunctionGrp);
		languageData.top = new FormAttachment(activeDurationGrp);
		languageGrp.setLayoutData(languageData);
		RowLayout languageLayout = new RowLayout(SWT.VERTICAL);
		languageLayout.marginWidth = GROUP_MARGIN_WIDTH;
		languageLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		languageLayout.justify = true;
		languageGrp.setLayout(languageLayout);

		languageCombo = new Combo(languageGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
		languageCombo.setItems(languageItems);
		// Always selects the first language here; refreshTopLevelGUI selects the entry matching
		// the stored LCID.
		languageCombo.select(0);

		// ------------------------------------------------------------------------
		// Berechnen der Breite der Gruppenfelder für Spalte 2
		groups[0] = talkDurationGrp;
		groups[1] = activeDurationGrp;
		groups[2] = languageGrp;
		// Größte Spaltenbreite in Spalte 2 ermitteln und eintragen
		for (int i = 0; i < ROW_CNT; i++) {
			pointsX[i] = groups[i].computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		}
		Arrays.sort(pointsX);
		talkDurationData.width = pointsX[ROW_CNT -1];
		activeDurationData.width = pointsX[ROW_CNT -1];
		languageData.width = pointsX[ROW_CNT -1];

		// Column 1's third group ends where the language group ends, so the third row lines up
		// across columns.
		doorOpenFuncData.bottom = new FormAttachment(languageGrp, 0, SWT.BOTTOM);


		// Uhr stellen
		Group transmitDateGrp = new Group(comp, SWT.SHADOW_NONE);
		transmitDateGrp.setText(dateTimeTxt);
		FormData transmitDateData = new FormData();
		transmitDateData.left = new FormAttachment(doorOpenTimeGrp, 0, SWT.LEFT);
		transmitDateData.top = new FormAttachment(doorOpenFunctionGrp);
		transmitDateData.right = new FormAttachment(activeDurationGrp, 0, SWT.RIGHT);
		transmitDateGrp.setLayoutData(transmitDateData);
		RowLayout transmitDateLayout = new RowLayout(SWT.VERTICAL);
		transmitDateLayout.marginWidth = GROUP_MARGIN_WIDTH;
		transmitDateLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		transmitDateLayout.justify = true;
		transmitDateGrp.setLayout(transmitDateLayout);

		transmitDateBut = new Button(transmitDateGrp, SWT.CHECK);
		transmitDateBut.setText(programActualizeTxt);
		// Selected by default and not taken from konfDat; collectFromWidgetsAndObjects copies it
		// to dataTrans.
		transmitDateBut.setSelection(true); // Standard: Uhrzeit übertragen



		// Switchbox - Gruppe mit Inhalten
		Group switchBoxGrp = new Group(comp, SWT.SHADOW_NONE);
		switchBoxGrp.setText(switchBoxTxt);
		FormData switchBoxData = new FormData(SWT.DEFAULT, SWT.DEFAULT);
		switchBoxData.left = new FormAttachment(talkDurationGrp);
		switchBoxData.top = new FormAttachment(0);
		switchBoxGrp.setLayoutData(switchBoxData);
		FormLayout switchBoxLayout = new FormLayout();
		switchBoxLayout.marginWidth = GROUP_MARGIN_WIDTH;
		switchBoxLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		switchBoxLayout.spacing = GROUP_SPACING;
		switchBoxGrp.setLayout(switchBoxLayout);

		// Switchbox - Typ
		Label typeSwitchLabel = new Label(switchBoxGrp, SWT.NONE);
		typeSwitchLabel.setText(typeTxt);
		typeSwitchCombo = new Combo(switchBoxGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
		typeSwitchCombo.setItems(switchbox.bezeichnung);
		typeSwitchCombo.select(konfDat.switchBoxTyp);
		typeSwitchCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e){
				// Every participant spinner's maximum follows the newly chosen type.
				konfDat.switchBoxTyp = typeSwitchCombo.getSelectionIndex();
				// Maximalwerte der Teilnehmer-Spinner an den Typ anpassen
				for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
					switchBoxSpin[i].setMaximum(switchbox.maxTeilnehmer[konfDat.switchBoxTyp]);
				}

				// PIN nur bei Switchbox-Typen über 1
				boolean sbPinEnable = (konfDat.switchBoxTyp > 1);
				// PIN fields are enabled only for switch box type indices above 1.
				oldSwitchBoxField.setEnabled(sbPinEnable);
				newSwitchBoxField.setEnabled(sbPinEnable);
				// Bit 0 of tabSwitchChange marks a changed box type, switch box or I/O box. Bit 1
				// (mySpinListener) marks a changed participant spinner. The bits are OR-ed in and never
				// cleared here.
				tabSwitchChange |= (1 << 0);
			}
		});
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(typeSwitchCombo, 0, SWT.CENTER);
		typeSwitchLabel.setLayoutData(formData);

		// Switchbox-PIN-Daten
		Label oldSwitchLabel = new Label(switchBoxGrp, SWT.NONE);
		oldSwitchLabel.setText(oldTxt);
		Label newSwitchLabel = new Label(switchBoxGrp, SWT.NONE);
		newSwitchLabel.setText(newTxt);

		// Same rule as in the type listener, applied to the loaded type.
		boolean pinEnable = konfDat.switchBoxTyp > 1;
		oldSwitchBoxField = new Text(switchBoxGrp, SWT.BORDER);
		oldSwitchBoxField.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		oldSwitchBoxField.setText(konfDat.oldSwitchBoxPIN);
		oldSwitchBoxField.setEnabled(pinEnable);
		oldSwitchBoxField.addListener(SWT.Verify, myDigitVerifier);

		int width = getCharExtent(comp);
		GC gc = new GC(comp);
		// The PIN fields are attached to whichever of the two labels is wider, so both labels fit
		// to their left.
		Label longerLabel = (gc.stringExtent(oldTxt).x > gc.stringExtent(newTxt).x)
			? oldSwitchLabel : newSwitchLabel;
		gc.dispose();

		// Field width is one "9" per allowed PIN character.
		formData = new FormData(width * DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		formData.left = new FormAttachment(longerLabel);
		formData.top = new FormAttachment(typeSwitchCombo);
		oldSwitchBoxField.setLayoutData(formData);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(oldSwitchBoxField, 0, SWT.CENTER);
		oldSwitchLabel.setLayoutData(formData);

		// The combo is attached to the PIN field's left edge so combo and fields form one column.
		formData = new FormData();
		formData.left = new FormAttachment(oldSwitchBoxField, 0, SWT.LEFT);
		formData.top = new FormAttachment(0);
		typeSwitchCombo.setLayoutData(formData);

		newSwitchBoxField = new Text(switchBoxGrp, SWT.BORDER);
		newSwitchBoxField.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		newSwitchBoxField.setText(konfDat.newSwitchBoxPIN);
		newSwitchBoxField.setEnabled(pinEnable);
		newSwitchBoxField.addListener(SWT.Verify, myDigitVerifier);
		formData = new FormData(width * DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		formData.left = new FormAttachment(oldSwitchBoxField, 0, SWT.LEFT);
		formData.top = new FormAttachment(oldSwitchBoxField);
		newSwitchBoxField.setLayoutData(formData);

		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(newSwitchBoxField, 0, SWT.CENTER);
		newSwitchLabel.setLayoutData(formData);

		// Switchbox-Teilnehmer
		Label teilnLabel = new Label(switchBoxGrp, SWT.NONE);
		teilnLabel.setText(teilnTxt);
		formData = new FormData();
		// The participants heading is centred over the PIN field column, 10 px below it.
		formData.left = new FormAttachment(newSwitchBoxField, 0, SWT.CENTER);
		formData.top = new FormAttachment(newSwitchBoxField, 10);
		teilnLabel.setLayoutData(formData);

		Listener mySpinListener = new Listener() {
			public void handleEvent(Event e) {
				tabSwitchChange |= (1 << 1);
			}
		};

		for(int i = 0; i < MAX_KLINGELTASTEN; i++) {
			tastenLabelGeneral[i] = new Label(switchBoxGrp, SWT.NONE);
			tastenLabelGeneral[i].setText(tastenTxt[i]);
			formData = new FormData();
			formData.left = new FormAttachment(0);
			// The first row sits under the heading, each later row under the previous bell's
			// spinner.
			formData.top = (i == 0) ? new FormAttachment(teilnLabel)
				: new FormAttachment(switchBoxSpin[i-1]);
			tastenLabelGeneral[i].setLayoutData(formData);

			Spinner spinner = new Spinner(switchBoxGrp, SWT.BORDER);
			spinner.setMinimum(1);
			// Maximum depends on the switch box type, via maxTeilnehmer.
			spinner.setMaximum(switchbox.maxTeilnehmer[konfDat.switchBoxTyp]);
			spinner.setSelection(konfDat.klingel[i].switchBoxTln);
			spinner.setIncrement(1);
			spinner.setPageIncrement(1);
			spinner.setTextLimit(1);
			spinner.pack();
			spinner.addListener(SWT.Verify, mySpinVerifier);
			spinner.addListener(SWT.Selection, mySpinListener);
			formData = new FormData();
			formData.left = new FormAttachment(teilnLabel, 0, SWT.CENTER);
			formData.top = new FormAttachment(tastenLabelGeneral[i], 0, SWT.CENTER);
			spinner.setLayoutData(formData);
			switchBoxSpin[i] = spinner;

			// Rows for bells beyond the active count are created but disabled.
			if (i >= konfDat.tastenanzahl) {
				tastenLabelGeneral[i].setEnabled(false);
				spinner.setEnabled(false);
			}
		}
		switchBoxGrp.pack();
		// ------------------------------------------------------------------------


		comp.layout();
		// Measured after comp.layout(), once the switch box has its final height.
		Point switchBoxArea = switchBoxGrp.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Column 1 ends its first row at a fixed offset taken from the switch box height rather
		// than from its own content. This lets rows 1 and 2 together fill the switch box height.
		// For example, a switch box 220 px high gives (220 - 20) / 2 = 100 px. The second row then
		// starts one TAB_HOR_SPACING lower and ends at the switch box bottom.
		doorOpenTimeData.bottom = new FormAttachment(0, ((switchBoxArea.y - TAB_HOR_SPACING) / 2));
		doorCallData.bottom = new FormAttachment(switchBoxGrp, 0, SWT.BOTTOM);



		// Sonstige Versorgung - I/O-Box
		Group ioBoxGrp = new Group(comp, SWT.SHADOW_NONE);
		ioBoxGrp.setText(ioBoxTxt);
		FormData ioBoxData = new FormData(SWT.DEFAULT, SWT.DEFAULT);
		ioBoxData.left = new FormAttachment(talkDurationGrp);
		// The I/O box sits below the switch box at the same width and ends level with the clock
		// group.
		ioBoxData.top = new FormAttachment(switchBoxGrp);
		ioBoxData.right = new FormAttachment(switchBoxGrp, 0, SWT.RIGHT);
		ioBoxData.bottom = new FormAttachment(transmitDateGrp, 0, SWT.BOTTOM);
		ioBoxGrp.setLayoutData(ioBoxData);
		GridLayout ioBoxLayout = new GridLayout(2, false);
		ioBoxLayout.marginWidth = GROUP_MARGIN_WIDTH;
		ioBoxLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		ioBoxLayout.horizontalSpacing = GROUP_SPACING;
		ioBoxLayout.verticalSpacing = GROUP_SPACING;
		ioBoxGrp.setLayout(ioBoxLayout);

		// I/O-Box-Typ
		Label typeIOLabel = new Label(ioBoxGrp, SWT.NONE);
		typeIOLabel.setText(typeTxt);
		typeIOCombo = new Combo(ioBoxGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
		typeIOCombo.setItems(iobox.bezeichnung);
		// Selection index equals the stored I/O module type.
		typeIOCombo.select(konfDat.ioModulTyp);
		typeIOCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				konfDat.ioModulTyp = typeIOCombo.getSelectionIndex();
				// The I/O box PIN fields are enabled for every type index above 0. This matches
				// the initial state set below.
				boolean pinEnable = konfDat.ioModulTyp > 0;
				oldIOBoxField.setEnabled(pinEnable);
				newIOBoxField.setEnabled(pinEnable);
				tabSwitchChange |= (1 << 0);
			}
		});

		// I/O-Box-PIN-Daten
		pinEnable = konfDat.ioModulTyp > 0;
		Label oldIOLabel = new Label(ioBoxGrp, SWT.NONE);
		oldIOLabel.setText(oldTxt);
		oldIOBoxField = new Text(ioBoxGrp, SWT.BORDER);
		oldIOBoxField.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		oldIOBoxField.setText(konfDat.oldIOBoxPIN);
		oldIOBoxField.setEnabled(pinEnable);
		oldIOBoxField.addListener(SWT.Verify, myDigitVerifier);
		// Same width rule as the switch box PIN fields.
		grData = new GridData(width * DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		oldIOBoxField.setLayoutData(grData);

		Label newIOLabel = new Label(ioBoxGrp, SWT.NONE);
		newIOLabel.setText(newTxt);
		newIOBoxField = new Text(ioBoxGrp, SWT.BORDER);
		newIOBoxField.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		newIOBoxField.setText(konfDat.newIOBoxPIN);
		newIOBoxField.setEnabled(pinEnable);
		newIOBoxField.addListener(SWT.Verify, myDigitVerifier);
		grData = new GridData(width * DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		newIOBoxField.setLayoutData(grData);
	}
	
	// Builds a grid with one row per bell (label, two number fields, PIN field, forwarding combo)
	// under a header row. GridLayout fills cells in creation order with headerTxt.length + 1
	// columns, so the creation order below is what places each widget.
	private void createCallingNumbersGUI(final Composite comp) {
		final String headerTxt[] = {Messages.getString("DlKonfTxt.96"),
								Messages.getString("DlKonfTxt.97"),
								"PIN", Messages.getString("DlKonfTxt.99")};
		final Label[] headerLabel = new Label[headerTxt.length];	// Beschriftung
		
		// A throw-away Text measures the line height given to every field.
		Text dummy = new Text(comp, SWT.BORDER);
		final int lineHeight = dummy.getLineHeight();
		dummy.dispose();
		
		final GridLayout layout = new GridLayout(headerTxt.length + 1,false);
		layout.marginWidth = TAB_MARGIN_WIDTH;
		layout.marginHeight = TAB_MARGIN_HEIGHT;
		layout.horizontalSpacing = TAB_HOR_SPACING;
		layout.verticalSpacing = TAB_VERT_SPACING;
		comp.setLayout(layout);
		
		// unsichtbarer Platzhalter über der Spalte der Tastenbeschriftungen
		final Label blindLabel = new Label(comp, SWT.NONE);	
		blindLabel.setVisible(false);
		
		// Zeile "Spaltentitel"
		for (int i = 0; i < headerTxt.length; i++) {
			headerLabel[i] = new Label(comp, SWT.NONE);
			headerLabel[i].setText(headerTxt[i]);
			headerLabel[i].setLayoutData(new GridData(
					SWT.CENTER,SWT.CENTER,false,false));
		}
		
		// Writes the forwarding mode straight into konfDat; numbers and PINs are instead read from
		// the widgets by collectFromWidgetsAndObjects.
		final Listener myComboSelector = new Listener() {
			public void handleEvent(Event e) {
				Combo combo = (Combo) e.widget;
				int index = forwardList.indexOf(combo);	// in 0...(max_klingel-1)
				konfDat.klingel[index].weiter = combo.getSelectionIndex();
			}
		};			// Ende Listener myComboSelector

	    final int width = getCharExtent(comp);
		for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
			tastenLabelCalling[i] = new Label(comp, SWT.NONE);
			tastenLabelCalling[i].setText(tastenTxt[i]);
			
			// Rufnummernfelder anlegen
			for (int j = 0; j < MAX_RUFNUMMERN_PRO_TASTE; j++) {
				Text text = new Text(comp, SWT.BORDER);
				text.setTextLimit(MAX_RUFNUMMER_LAENGE);
				numberList.add(text);
				
				text.addListener(SWT.Verify, myDigitVerifier);

			    // Number fields fit MAX_RUFNUMMER_LAENGE digits of the tab's font.
			    text.setLayoutData(new GridData(width * MAX_RUFNUMMER_LAENGE, lineHeight));
			}
			// PIN
			Text pinInputField = new Text(comp, SWT.BORDER);
			pinInputField.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
			pinInputField.setText(konfDat.klingel[i].pin);
			pinList.add(pinInputField);
			
			pinInputField.addListener(SWT.Verify, myDigitVerifier);

		    pinInputField.setLayoutData(new GridData(width * DatenTransfer.PIN_LIMIT_MAX, lineHeight));
			
		    // Combo nach Rufnummern
			Combo forwardCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
			forwardCombo.setItems(Weiterleitung.text);
			forwardCombo.select(konfDat.klingel[i].weiter);
			forwardList.add(forwardCombo);
			forwardCombo.addListener(SWT.Selection, myComboSelector);	

			// nicht vorhandene Klingeltasten deaktivieren
			if (i >= konfDat.tastenanzahl) {
				tastenLabelCalling[i].setEnabled(false);
				for (int j = 0; j < MAX_RUFNUMMERN_PRO_TASTE; j++) {
					numberList.get(i * MAX_RUFNUMMERN_PRO_TASTE + j).setEnabled(false);	// Rufnummer
				}
				pinInputField.setEnabled(false);
				forwardCombo.setEnabled(false);
			}
		}
	}	// end createCallingNumbersGUI()
	
	// Builds the switch contact tab: a combo choosing the contact, then one group with four
	// function radios and their dependent options. All listeners act on the contact at
	// indexKontakt, and auswertungKontakte reloads the widgets whenever that contact changes.
	private void createSwitchGUI(final Composite comp) {
		final int START_INDEX = 0;
		// The tab opens on the first listed contact.
		indexKontakt = 0;
		final String tuerTxt, hellTxt;
		
		tuerTxt = Messages.getString("DlKonfTxt.100");
		hellTxt= Messages.getString("DlKonfTxt.101");

		final RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginWidth = TAB_MARGIN_WIDTH;
		layout.marginHeight = TAB_MARGIN_HEIGHT;
		layout.spacing = TAB_VERT_SPACING;				
		comp.setLayout(layout);

		// Before leaving a contact whose function is bell but which has no bit for an active bell,
		// asks for confirmation; yes switches anyway, no reselects the old contact. maske has one
		// bit per active bell, e.g. 3 bells give 0b111.
		final Listener schaltComboListener = new Listener() {
			public void handleEvent(Event e) {
				int maske = (1 << konfDat.tastenanzahl) - 1;
				// Combo-Änderungen abfangen, wenn Klingel-Funktion ohne zugeordnete Taste gesetzt ist
				if (schaltRadioBut[SchaltKont.RADIO_KLINGEL].getSelection()
				&& ((konfDat.kontakt.taste[indexKontakt] & maske) == 0)) {
					if (boxNotification(messageKontakt, SWT.ICON_WARNING | SWT.YES | SWT.NO) == SWT.YES) {
						// New contact is found by the selected item's name.
						int selIndex = kontaktCombo.getSelectionIndex();
						String str = kontaktCombo.getItem(selIndex);
						indexKontakt = konfDat.kontakt.indexOf(str);	// neuer Kontakt
						auswertungKontakte(indexKontakt, true);
					} else {
						// The old contact's combo position is found by name, since combo positions
						// and kontakt indices differ.
						String str = konfDat.kontakt.getItem(indexKontakt);
						int selIndex = kontaktCombo.indexOf(str);
						kontaktCombo.select(selIndex);		// alter Kontakt
						infoDialogSBKontakt1();
					}
				} else {
					int selIndex = kontaktCombo.getSelectionIndex();
					String str = kontaktCombo.getItem(selIndex);
					indexKontakt = konfDat.kontakt.indexOf(str);	// neuer Kontakt
					auswertungKontakte(indexKontakt, true);
					infoDialogSBKontakt1();
				}
			}
		};
		
		// Radio buttons fire for deselection as well as selection; only the selected one stores
		// its function code, while every event enables or disables the options belonging to that
		// radio. The fixed SB221 contact 2 is left untouched.
		final Listener schaltRadioListener = new Listener() {
			public void handleEvent(Event e) {
				// Switchbox-Typ 1: Kontakt mit Index 2 wird nicht geändert
				int switchBoxTyp = konfDat.switchBoxTyp;
				if (switchBoxTyp == switchbox.SB221) {
					if (indexKontakt == 2)
						return;
				}
	
				Button button = (Button) e.widget;
				boolean sel = button.getSelection();
				int i ;
				if (sel) {	// Auswahl-Event
					// table turns the radio index into the function code stored in konfDat.
					for (i = 0; i < SchaltKont.table.length; i++) {
						if (button == schaltRadioBut[i]) {
							konfDat.kontakt.funktion[indexKontakt] = SchaltKont.table[i];
						}
					}
				}

				// Each radio's own options follow its selection state: bell check boxes, door
				// check box, light check box or time button.
				if (button == schaltRadioBut[SchaltKont.RADIO_KLINGEL]) {
					for (i = 0; i < konfDat.tastenanzahl; i++)
						schaltTastList.get(i).setEnabled(sel);
				} else if (button == schaltRadioBut[SchaltKont.RADIO_NACHWAHL])
						schaltTuerCheckBut.setEnabled(sel);
				else if (button == schaltRadioBut[SchaltKont.RADIO_BEWEGUNG])
						schaltHellCheckBut.setEnabled(sel);
				else  
					schaltTimeButton.setEnabled(sel);
			}
		};
		
		final Listener tuerCheckListener = new Listener() {
			public void handleEvent(Event e) {
				konfDat.kontakt.tuer[indexKontakt] = schaltTuerCheckBut.getSelection();
				// The NACHWAHL radio's text depends on the door flag, so it is relabelled.
				schaltRadioBeschriftung(indexKontakt);
			}
		};
		
		final Listener hellCheckListener = new Listener() {
			public void handleEvent(Event e) {
				konfDat.kontakt.hell[indexKontakt] = schaltHellCheckBut.getSelection();
			}
		};
		
		// Sets or clears this bell's bit in the contact's mask; e.g. ticking the third bell (index
		// 2) ORs in 4.
		final Listener schaltCheckListener = new Listener() {		// one for all
			public void handleEvent(Event e) {
				Button button = (Button) e.widget;
				int indexTaste = schaltTastList.indexOf(button);
				if (button.getSelection())
					konfDat.kontakt.taste[indexKontakt] |= 1 << indexTaste;
				else
					konfDat.kontakt.taste[indexKontakt] &= ~(1 << indexTaste);
			}
		};
		
		// Opens guiExt's phase editor on the current contact's time phases, titled with the
		// contact name.
		final Listener timePushListener = new Listener() {
			public void handleEvent(Event e) {
				guiExt.createPhaseShell(konfDat.kontakt.phase[indexKontakt],
						konfDat.kontakt.getItem(indexKontakt));
			}
		};
		
		// The widest contact name is added briefly so computeSize yields a width that fits every
		// name, then removed before the real items are added.
		kontaktCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		kontaktCombo.add(konfDat.kontakt.getWidestItem());			// hilfsweise für Breitenberechnung
		Point p = kontaktCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		kontaktCombo.remove(START_INDEX);
		kontaktCombo.setLayoutData(new RowData(p.x, SWT.DEFAULT));	// Höhe: Standard
		
		// Lists the switch box contacts for the current type only; I/O contacts are appended by
		// abfrageTabSwitchChange and refreshTopLevelGUI.
		for (int i = 0; i < switchbox.maxKontakte[konfDat.switchBoxTyp]; i++)
			kontaktCombo.add(konfDat.kontakt.getItem(i));
		
		kontaktCombo.select(START_INDEX);
		kontaktCombo.addListener(SWT.Selection, schaltComboListener);
		
		final Group group = new Group(comp, SWT.SHADOW_NONE);

		// Layout nur für die radio-controls innerhalb der Group
		final GridLayout gridLayout = new GridLayout (1,false);
		gridLayout.marginWidth = GROUP_MARGIN_WIDTH;
		gridLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		gridLayout.verticalSpacing = GROUP_SPACING;
		group.setLayout(gridLayout);
		
		// Nachwahl-Funktion
		schaltRadioBut[SchaltKont.RADIO_NACHWAHL] = new Button(group, SWT.RADIO);
		schaltRadioBut[SchaltKont.RADIO_NACHWAHL].addListener(SWT.Selection, schaltRadioListener);
	    schaltTuerCheckBut = new Button(group, SWT.CHECK);
		schaltTuerCheckBut.setText(tuerTxt);
		schaltTuerCheckBut.addListener(SWT.Selection, tuerCheckListener);
		GridData grData = new GridData();
		grData.horizontalIndent = CHECK_HOR_INDENT;
		schaltTuerCheckBut.setLayoutData(grData);
		
		// Bewegungsfunktion
		schaltRadioBut[SchaltKont.RADIO_BEWEGUNG] = new Button(group, SWT.RADIO);
		schaltRadioBut[SchaltKont.RADIO_BEWEGUNG].setText(SchaltKont.texte[SchaltKont.RADIO_BEWEGUNG]);
		schaltRadioBut[SchaltKont.RADIO_BEWEGUNG].addListener(SWT.Selection, schaltRadioListener);
		schaltHellCheckBut = new Button(group, SWT.CHECK);
		schaltHellCheckBut.setText(hellTxt);
		schaltHellCheckBut.addListener(SWT.Selection, hellCheckListener);
		grData = new GridData();
		grData.horizontalIndent = CHECK_HOR_INDENT;
		schaltHellCheckBut.setLayoutData(grData);
		
		// Spezial-Funktion/Klingeln
		schaltRadioBut[SchaltKont.RADIO_KLINGEL] = new Button(group, SWT.RADIO);
		schaltRadioBut[SchaltKont.RADIO_KLINGEL].setText(SchaltKont.texte[SchaltKont.RADIO_KLINGEL]);
		schaltRadioBut[SchaltKont.RADIO_KLINGEL].addListener(SWT.Selection, schaltRadioListener);
		
		// One check box per bell, in bell order, so schaltCheckListener's indexOf equals the bit
		// number.
		for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
			grData = new GridData();				// je ein checkbox-Objekt je Klingeltaste
			grData.horizontalIndent = CHECK_HOR_INDENT;
			Button button = new Button(group, SWT.CHECK);
			button.setText(tastenTxt[i]);
			button.setLayoutData(grData);
			button.addListener(SWT.Selection, schaltCheckListener);	// one for all
			schaltTastList.add(button);
		}
		
		// Zeitsteuerung
		schaltRadioBut[SchaltKont.RADIO_ZEIT] = new Button(group, SWT.RADIO);
		schaltRadioBut[SchaltKont.RADIO_ZEIT].setText(SchaltKont.texte[SchaltKont.RADIO_ZEIT]);
		schaltRadioBut[SchaltKont.RADIO_ZEIT].addListener(SWT.Selection, schaltRadioListener);
		
		schaltTimeButton = new Button(group, SWT.PUSH);
		schaltTimeButton.setText(guiExt.timeTxt);
		grData = new GridData();
		grData.horizontalIndent = CHECK_HOR_INDENT;
		schaltTimeButton.setLayoutData(grData);
		schaltTimeButton.addListener(SWT.Selection, timePushListener);
		
		// Loads contact 0 into the widgets now that all of them exist.
		auswertungKontakte(0,true);
	}	// end createSwitchGUI()
	
	// Animation
	void repaintCondition(Animation.RepaintRequest rep) {
		
		// Any request other than TFT_DIM becomes anim.lastRepReq and sets the show button text,
		// hideTxt for standby and showTxt otherwise. A null request stands for the display
		// background and picks colour or image from konfDat.lcd below.
		if (rep != Animation.RepaintRequest.TFT_DIM) {				// Toggle-Button nicht überschreiben
			anim.lastRepReq = rep;
			String str;
			if (rep == Animation.RepaintRequest.TFT_STANDBY)
				str = guiExt.hideTxt;
			else
				str = guiExt.showTxt;
			guiExt.operateShowBut.setText(str);
		}

		// With a changing frame, repBackgr is left as it is; otherwise the request is stored and,
		// for wave selections after WECHSEL, one repaint is scheduled.
		if (konfDat.rahmen.frameSel != KonfigurationsDaten.FrameRadioSelect.WECHSEL) {
			if (rep == null)
				anim.repBackgr = konfDat.lcd.farbenOderBilder ? Animation.RepaintRequest.TFT_COLOR : Animation.RepaintRequest.TFT_IMAGE;
			else
				anim.repBackgr = rep;
		
			if (konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) > 0)
				display.timerExec(anim.drawInterval, runnableOnce);
		}
	}

	// Lets the user pick an image, checks that ImageIO can read it and fills retHelp with file,
	// name, a cleared stream and a TFT-sized preview copy, returning true. On cancel or an
	// unreadable file retHelp is untouched; when anim.fileOpenOK is false, file and name are taken
	// but false is returned and the preview image is kept.
	boolean openButtonHandler(final ReturnHelper retHelp) {
		
		// Dateiauswahl-Dialog starten
		String path = pictureFileDialog.open();  
		if (path != null) {
			// Datei öffnen
			try {
				File file = new File(path);
				java.awt.Image localImg = ImageIO.read(file);
				if (localImg == null) {
					boxNotification(fileMessages[anim.INVALID_FORMAT], SWT.ICON_ERROR | SWT.OK);
					return false;
				}

				retHelp.grafik = file;
				retHelp.name = retHelp.grafik.getName();
				
				// Drops the stream held for the previous image.
				retHelp.stream = null;
			
				if (!anim.fileOpenOK)
					return false;
				
				// The preview copy is scaled to the TFT size and drawn into a premultiplied ARGB
				// image.
				localImg =  localImg.getScaledInstance (anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, java.awt.Image.SCALE_SMOOTH);
				retHelp.tftImg = new BufferedImage(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, BufferedImage.TYPE_INT_ARGB_PRE);
				retHelp.tftImg.createGraphics().drawImage(localImg,0,0,null);
				return true;
			} catch (IOException ex) {
				boxNotification(fileMessages[anim.OPENING_ERROR], SWT.ICON_ERROR | SWT.OK);
				return false;
			}
		} else
			return false;	// Cancel
	}
	
	// Pushes a constant frame colour to the preview: hue and saturation at full brightness go to
	// anim.frameColor, the brightness to frameBrightnessConst, then a complete redraw is
	// requested.
	private void frameColorHandler(float[] hsb) {
		RGB rgb = new RGB(hsb[HUE], hsb[SAT], 1.0f);		// Farbton und Sättigung bei voller Helligkeit
		anim.frameColor = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
		frameBrightnessConst = hsb[BRIGHT];
			
		anim.repBackgr = Animation.RepaintRequest.COMPLETE;
		houseColorSelection = true;
			
		if (konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) > 0)
			display.timerExec(anim.drawInterval, runnableOnce);
	}

  // Builds the appearance tab as three stacked groups: frame lighting (house colour, changing,
  // constant or off, colour and brightness), wave speed, and display background and brightness.
  // The one frame brightness scale means hellWechselnd in changing mode and frameScaleSelConst in
  // constant mode.
  private void createAppearanceGUI(Composite comp) {
    final int LIGHTNING_GRID_COLOUMS = 3;
    final int BRIGHT_MIN = 0;
    final int BRIGHT_INC = 2;
    final int BRIGHT_PAGE_INC = 10;
    String frameLightningTxt = Messages.getString("DlKonfTxt.102"); //$NON-NLS-1$
    String[] waveRadioTxt = {Messages.getString("DlKonfTxt.103"), Messages.getString("DlKonfTxt.104"),  //$NON-NLS-1$ //$NON-NLS-2$
                                           Messages.getString("DlKonfTxt.105"), Messages.getString("DlKonfTxt.106")}; //$NON-NLS-1$ //$NON-NLS-2$
    String colTxt = Messages.getString("DlKonfTxt.107"); //$NON-NLS-1$
    String houseColTxt = Messages.getString("DlKonfTxt.108"); //$NON-NLS-1$
    String brightTxt = Messages.getString("DlKonfTxt.109"); //$NON-NLS-1$
    String speedTxt = Messages.getString("DlKonfTxt.110"); //$NON-NLS-1$
    String displayTxt = Messages.getString("DlKonfTxt.111"); //$NON-NLS-1$
    String bgPictureTxt = Messages.getString("DlKonfTxt.112"); //$NON-NLS-1$
    String bgColorTxt = Messages.getString("DlKonfTxt.113"); //$NON-NLS-1$
    String openTxt = Messages.getString("DlKonfTxt.114"); //$NON-NLS-1$
    String brightnessTxt = Messages.getString("DlKonfTxt.115"); //$NON-NLS-1$

    // Layout für den Reiter
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = TAB_MARGIN_WIDTH;
    layout.marginHeight = TAB_MARGIN_HEIGHT;
    layout.horizontalSpacing = TAB_HOR_SPACING;
    layout.verticalSpacing = TAB_VERT_SPACING;
    comp.setLayout(layout);

    // Gruppe für Rahmenbeleuchtung
    Group frameLightningGrp = new Group(comp, SWT.SHADOW_NONE);
    frameLightningGrp.setText(frameLightningTxt);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
    frameLightningGrp.setLayoutData(gridData);
    GridLayout frameLightGridLayout = new GridLayout(LIGHTNING_GRID_COLOUMS, false);
    frameLightGridLayout.marginWidth = GROUP_MARGIN_WIDTH;
    frameLightGridLayout.marginHeight = GROUP_MARGIN_HEIGHT;
    frameLightGridLayout.horizontalSpacing = GROUP_SPACING;
    frameLightGridLayout.verticalSpacing = GROUP_SPACING;
    frameLightningGrp.setLayout(frameLightGridLayout);

    // 'label' für 'Farbe Türgewand'
    Label houseLabel = new Label(frameLightningGrp, SWT.NONE);
    houseLabel.setText(houseColTxt);
    // Preferred label widths collected into pMax below.
    Point p1 = houseLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    // dummy 'Label' als Platzhalter
    Label blindFrameLabel1 = new Label(frameLightningGrp, SWT.NONE);
    gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    blindFrameLabel1.setLayoutData(gridData);
    // 'Button' für Farbe 'Türgewand'
    houseColorBut = new Button(frameLightningGrp, SWT.PUSH);
    houseColorImage = new Image(display, COL_RECT_WIDTH, COL_RECT_HEIGHT);
    GC gc = new GC(houseColorImage);
    gc.setBackground(houseColor);
    gc.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
    gc.dispose();
    houseColorBut.setImage(houseColorImage);
    gridData = new GridData();
    gridData.horizontalAlignment = SWT.TRAIL;
    houseColorBut.setLayoutData(gridData);
    // 'Radiobutton' Farbe wechselnd
    frameRadioButChange = new Button(frameLightningGrp, SWT.RADIO);
    frameRadioButChange.setText(waveRadioTxt[1]);
    // Radio states come from konfDat.rahmen.frameSel, one per mode.
    if (konfDat.rahmen.frameSel == FrameRadioSelect.WECHSEL) frameRadioButChange.setSelection(true);

    // 'Radiobutton' Farbe konstant ------------------------------------------------------------------
    frameRadioButConst = new Button(frameLightningGrp, SWT.RADIO);
    frameRadioButConst.setText(waveRadioTxt[2]);
    // 'label' Farbe konstant
    frameColorLabel = new Label(frameLightningGrp, SWT.NONE);
    frameColorLabel.setText(colTxt);
    gridData = new GridData(SWT.TRAIL, SWT.CENTER, true, false);
    frameColorLabel.setLayoutData(gridData);
    // 'button' color for Farbe konstant
    frameColorBut = new Button(frameLightningGrp, SWT.PUSH);
    frameColorImage = new Image(display, COL_RECT_WIDTH, COL_RECT_HEIGHT);
    gc = new GC(frameColorImage);
    gc.setBackground(frameColor);
    gc.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
    gc.dispose();
    frameColorBut.setImage(frameColorImage);
    gridData = new GridData();
    gridData.horizontalAlignment = SWT.TRAIL;
    frameColorBut.setLayoutData(gridData);
    // initialize radio fields
    if (konfDat.rahmen.frameSel == FrameRadioSelect.KONSTANT) frameRadioButConst.setSelection(true);
    else { // (konfDat.rahmen.frameSel != FrameRadioSelect.KONSTANT)
      frameColorLabel.setEnabled(false);
      frameColorBut.setEnabled(false);
    }
    // adjust button height
    Point lineHeight = frameColorBut.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    gridData = new GridData(SWT.DEFAULT, lineHeight.y);
    gridData.horizontalSpan = LIGHTNING_GRID_COLOUMS;
    frameRadioButChange.setLayoutData(gridData);
    gridData = new GridData(SWT.DEFAULT, lineHeight.y);
    frameRadioButConst.setLayoutData(gridData);
    Point p2 = frameRadioButConst.computeSize(SWT.DEFAULT, SWT.DEFAULT);

    // 'Radiobutton' Farbe aus
    frameRadioButOff = new Button(frameLightningGrp, SWT.RADIO);
    frameRadioButOff.setText(waveRadioTxt[3]);
    if (konfDat.rahmen.frameSel == FrameRadioSelect.AUS) frameRadioButOff.setSelection(true);
    gridData = new GridData(SWT.DEFAULT, lineHeight.y);
    gridData.horizontalSpan = LIGHTNING_GRID_COLOUMS;
    frameRadioButOff.setLayoutData(gridData);

    // 'label' Helligkeit
    frameBrightLabel = new Label(frameLightningGrp, SWT.NONE);
    frameBrightLabel.setText(brightTxt);
    Point p3 = frameBrightLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    // Widest of three texts; the display brightness label in the other group is given this width.
    final int pMax = Math.max(Math.max(p1.x, p2.x), p3.x);
    // 'scale' Helligkeit frame lightning
    frameBrightScale = new Scale(frameLightningGrp, SWT.HORIZONTAL);
    frameBrightScale.setMaximum(BRIGHT_MAX);
    frameBrightScale.setMinimum(BRIGHT_MIN);
    frameBrightScale.setPageIncrement(BRIGHT_PAGE_INC);
    frameBrightScale.setIncrement(BRIGHT_INC);
    // The scale shows percent, e.g. hellWechselnd 0.45 shows 45, capped at BRIGHT_MAX; in off mode
    // it stays disabled.
    if (konfDat.rahmen.frameSel == FrameRadioSelect.WECHSEL) 
      frameBrightScale.setSelection(Math.min((int) (konfDat.rahmen.hellWechselnd * 100), BRIGHT_MAX));
    else if (konfDat.rahmen.frameSel == FrameRadioSelect.KONSTANT) 
      frameBrightScale.setSelection(Math.min((int) (frameScaleSelConst * 100), BRIGHT_MAX));
    else {
      frameBrightLabel.setEnabled(false);
      frameBrightScale.setEnabled(false);
    }
    gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    gridData.horizontalSpan = LIGHTNING_GRID_COLOUMS - 1;
    frameBrightScale.setLayoutData(gridData);
    frameBrightScale.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        float hell;
        // In changing mode only the stored brightness changes; otherwise the colour is rebuilt
        // from frameHSBref at the new brightness and sent to the preview.
        hell = frameBrightScale.getSelection() / 100F;
        if (konfDat.rahmen.frameSel == FrameRadioSelect.WECHSEL) konfDat.rahmen.hellWechselnd = hell;
        else {
          frameScaleSelConst = hell;
          frameColor = moveThroughColorTriangle(frameScaleSelConst, frameHSBref, frameColorBut, frameColor, frameColorImage);
          float [] hsb = frameColor.getRGB().getHSB();
          frameColorHandler(hsb);

        }
      }
    });

    // listeners for radio buttons and colour buttons ----------------------------------------
    // frame brightness, wechselnd
    frameRadioButChange.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        // Radio buttons also fire when deselected, so each handler acts only on its own selected
        // state.
        if (frameRadioButChange.getSelection()) {
          frameBrightLabel.setEnabled(true);
          frameBrightScale.setEnabled(true);
          frameBrightScale.setSelection(Math.min((int) (konfDat.rahmen.hellWechselnd * 100), BRIGHT_MAX));
          konfDat.rahmen.frameSel = FrameRadioSelect.WECHSEL;
          anim.repBackgr = Animation.RepaintRequest.COMPLETE;
          // timerExec with a runnable that is already pending just reschedules it.
          display.timerExec(anim.drawInterval, runnableAlways);
        }
      }
    });

    // frame Handler (frame lightning mode = konstant)
    frameRadioButConst.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        boolean b = frameRadioButConst.getSelection();
        if (b) {
          frameBrightLabel.setEnabled(true);
          frameBrightScale.setEnabled(true);
          frameBrightScale.setSelection(Math.min((int) (frameScaleSelConst * 100), BRIGHT_MAX));
          konfDat.rahmen.frameSel = FrameRadioSelect.KONSTANT;
          anim.repBackgr = Animation.RepaintRequest.COMPLETE;
          houseColorSelection = true;
          // For wave selections after WECHSEL the repeating repaint is replaced by a single one.
          if (konfDat.welle.waveSel.compareTo(WaveRadioSelect.WECHSEL) > 0) {
            display.timerExec(-1, runnableAlways);
            display.timerExec(anim.drawInterval, runnableOnce);
          }
        }
        frameColorLabel.setEnabled(b); // enable/disable frame colour choice
        frameColorBut.setEnabled(b);
      }
    });

    // frame Handler (frame lightning mode = off)
    frameRadioButOff.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        if (frameRadioButOff.getSelection()) {
          frameBrightLabel.setEnabled(false);
          frameBrightScale.setEnabled(false);
          konfDat.rahmen.frameSel = FrameRadioSelect.AUS;
          anim.repBackgr = Animation.RepaintRequest.COMPLETE;
          houseColorSelection = true;
          if (konfDat.welle.waveSel.compareTo(WaveRadioSelect.WECHSEL) > 0) {
              display.timerExec(-1, runnableAlways);
              display.timerExec(anim.drawInterval, runnableOnce);
          }
        }
      }
    });

    // frame colour Handler (frame lightning mode = konstant)
    frameColorBut.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        // colorHandler returns the same object after a cancel, so reference inequality means a new
        // colour.
        Color color = colorHandler(e, frameColor, frameColorImage);
        if (color != frameColor) {
          frameColor = color;
          frameHSBref = frameColor.getRGB().getHSB(); // HSB of base colour
          // ignore old brightness setting of frame lightning
          frameScaleSelConst = frameHSBref[BRIGHT];
          frameBrightScale.setSelection(Math.min((int) (frameScaleSelConst * 100), BRIGHT_MAX));
          frameColorHandler(frameHSBref);
        }
      }
    });
    
    // house colour Handler
    houseColorBut.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        // The AWT copy and redraw run even when the dialog was cancelled.
        houseColor = colorHandler(e, houseColor, houseColorImage);
        RGB rgb = houseColor.getRGB();
        anim.houseColor = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
        anim.repBackgr = Animation.RepaintRequest.COMPLETE;
        houseColorSelection = true;
        // The extra single repaint is needed only when no continuous repaint comes from a changing
        // frame.
        if ((konfDat.rahmen.frameSel != FrameRadioSelect.WECHSEL) && (konfDat.welle.waveSel.compareTo(WaveRadioSelect.WECHSEL) > 0)) {
          display.timerExec(anim.drawInterval, runnableOnce);   
        }
      }
    });

    // 'group' Geschwindigkeit
    Group lightningSpeedGrp = new Group(comp, SWT.SHADOW_NONE);
    lightningSpeedGrp.setText(speedTxt);
    gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
    lightningSpeedGrp.setLayoutData(gridData);
    FormLayout speedLayout = new FormLayout();
    speedLayout.marginWidth = GROUP_MARGIN_WIDTH;
    speedLayout.marginHeight = GROUP_MARGIN_HEIGHT;
    lightningSpeedGrp.setLayout(speedLayout);
    waveSpeedScale = new Scale(lightningSpeedGrp, SWT.HORIZONTAL);
    waveSpeedScale.setMaximum(MAX_GESCHW_STUFE);
    waveSpeedScale.setMinimum(1);
    waveSpeedScale.setPageIncrement(1);
    // Clamps the stored level into the scale's 1..MAX_GESCHW_STUFE range.
    waveSpeedScale.setSelection(Math.min(Math.max(1, konfDat.ledSpeed), MAX_GESCHW_STUFE));
    FormData fData = new FormData();
    fData.left = new FormAttachment(10);
    fData.right = new FormAttachment(90);
    waveSpeedScale.setLayoutData(fData);
    waveSpeedScale.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        // The speed is stored and recomputed for the preview at once.
        konfDat.ledSpeed = waveSpeedScale.getSelection();
        anim.calculateWaveSpeed(konfDat.ledSpeed);
      }
    });
    
    // 'group' display
    Group displayGrp = new Group(comp, SWT.SHADOW_NONE);
    displayGrp.setText(displayTxt);
    gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
    displayGrp.setLayoutData(gridData);
    GridLayout displayGridLayout = new GridLayout(LIGHTNING_GRID_COLOUMS, false);
    displayGridLayout.marginWidth = GROUP_MARGIN_WIDTH;
    displayGridLayout.marginHeight = GROUP_MARGIN_HEIGHT;
    displayGridLayout.verticalSpacing = GROUP_SPACING;
    displayGrp.setLayout(displayGridLayout);
    // radio button keep colour
    displColorRadioBut = new Button(displayGrp, SWT.RADIO);
    displColorRadioBut.setText(bgColorTxt);
    // farbenOderBilder true means a colour background; the picture radio shows the opposite.
    displColorRadioBut.setSelection(konfDat.lcd.farbenOderBilder);
    gridData = new GridData();
    gridData.horizontalSpan = LIGHTNING_GRID_COLOUMS - 1;
    gridData.grabExcessHorizontalSpace = true;
    displColorRadioBut.setLayoutData(gridData);
    // push button colour background tft
    displColorPushBut = new Button(displayGrp, SWT.PUSH);
    displColorImage = new Image(display, COL_RECT_WIDTH, COL_RECT_HEIGHT);
    gc = new GC(displColorImage);
    gc.setBackground(displColor);
    gc.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
    gc.dispose();
    displColorPushBut.setImage(displColorImage);
    displColorPushBut.setEnabled(konfDat.lcd.farbenOderBilder);
    gridData = new GridData();
    gridData.horizontalAlignment = SWT.TRAIL;
    displColorPushBut.setLayoutData(gridData);
    // radio button keep picture
    displPictRadioBut = new Button(displayGrp, SWT.RADIO);
    displPictRadioBut.setText(bgPictureTxt);
    displPictRadioBut.setSelection(!konfDat.lcd.farbenOderBilder);
    gridData = new GridData();
    gridData.horizontalSpan = LIGHTNING_GRID_COLOUMS - 1;
    gridData.grabExcessHorizontalSpace = true;
    displPictRadioBut.setLayoutData(gridData);
    // push button select picture
    displPictPushBut = new Button(displayGrp, SWT.PUSH);
    displPictPushBut.setText(openTxt);
    gridData = new GridData(PUSHBUT_WIDTH, SWT.DEFAULT);
    gridData.horizontalAlignment = SWT.TRAIL;
    gridData.verticalAlignment = SWT.CENTER;
    displPictPushBut.setLayoutData(gridData);
    displPictPushBut.setEnabled(!konfDat.lcd.farbenOderBilder);
    // label display brightness
    Label tftBrightLabel = new Label(displayGrp, SWT.NONE);
    tftBrightLabel.setText(brightTxt);
    tftBrightLabel.setLayoutData(new GridData(pMax, SWT.DEFAULT));
    // scale display brightness
    tftBrightScale = new Scale(displayGrp, SWT.HORIZONTAL);
    tftBrightScale.setMaximum(BRIGHT_MAX);
    // The display scale starts at 10 percent, unlike the frame scale at 0.
    tftBrightScale.setMinimum(10);
    tftBrightScale.setPageIncrement(BRIGHT_PAGE_INC);
    tftBrightScale.setIncrement(BRIGHT_INC);
    tftBrightScale.setSelection(Math.min((int) (konfDat.lcd.helligkeit * 100), BRIGHT_MAX));
    gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData.horizontalSpan = LIGHTNING_GRID_COLOUMS - 1;
    tftBrightScale.setLayoutData(gridData);
    // button: flags: SWT.CHECK
    brightnessBut = new Button(displayGrp, SWT.CHECK);
    brightnessBut.setText(brightnessTxt);
    brightnessBut.setSelection(konfDat.lichtsensor);
    gridData = new GridData();
    gridData.horizontalSpan = LIGHTNING_GRID_COLOUMS;
    brightnessBut.setLayoutData(gridData);
    
    // Handler
    // tft brightness
    tftBrightScale.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        // Stores 0.1..1.0 from the 10..100 scale and asks for a dim-only repaint, which leaves the
        // show button text as it is.
        konfDat.lcd.helligkeit = tftBrightScale.getSelection() / 100F;
        repaintCondition(Animation.RepaintRequest.TFT_DIM);
      }
    });

    // displColor selection radio button
    displColorRadioBut.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        konfDat.lcd.farbenOderBilder = displColorRadioBut.getSelection();
        displColorPushBut.setEnabled(konfDat.lcd.farbenOderBilder);
        displPictPushBut.setEnabled(!konfDat.lcd.farbenOderBilder);
        // While the logo button is active the background is not repainted.
        if (!konfDat.logotaste.aktiv) repaintCondition(null);
      }
    });

    // background colour
    displColorPushBut.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        displColor = colorHandler(e, displColor, displColorImage);
        RGB rgb = displColor.getRGB();
        anim.displColor = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
        if (!konfDat.logotaste.aktiv) repaintCondition(null);
      }
    });

    // background picture tft
    displPictPushBut.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        // The owners' values go in and come back out, because openButtonHandler changes only the
        // helper.
        ReturnHelper retHelp = new ReturnHelper(hintergrundGrafik, konfDat.lcd.grafikName, 
                                                dataTrans.tempImgArrayStream, anim.tftBackgrImg);
        boolean repaint = openButtonHandler(retHelp);
        hintergrundGrafik = retHelp.grafik;
        konfDat.lcd.grafikName = retHelp.name;
        dataTrans.tempImgArrayStream = retHelp.stream;
        anim.tftBackgrImg = retHelp.tftImg;
        
        if (repaint && !konfDat.logotaste.aktiv) repaintCondition(null);
      }
    });
  }

    // Builds the bell tab: bell count and alignment combos, then one row per bell (name, font
    // button, colour or graphic choice, sound), and a group for the logo button that replaces all
    // bells. Listeners update konfDat, redraw the affected bell with klingeltastenRedraw and
    // request a preview repaint.
    private void createBellGUI(Composite comp) {
        int LINE_SPACE = 20;		// vertical space between lines
        int COLUMN_SPACE = 20; 	// horizontal space between columns

        // local variables from resource, neccessary only in this method
        String[] posComboTxt = {Messages.getString("DlKonfTxt.116"), Messages.getString("DlKonfTxt.117"), Messages.getString("DlKonfTxt.118")};
        String[] beschrPosComboTxt = {Messages.getString("DlKonfTxt.119"), Messages.getString("DlKonfTxt.120"), Messages.getString("DlKonfTxt.121")};
        String tastAnzahlTxt =  Messages.getString("DlKonfTxt.122");
        String posTxt =  Messages.getString("DlKonfTxt.123");
        String beschrPosTxt =  Messages.getString("DlKonfTxt.124");
        String namesTxt =  Messages.getString("DlKonfTxt.125");
        String fontTxt =  Messages.getString("DlKonfTxt.126");
        String fontPushTxt =  Messages.getString("DlKonfTxt.127");
        String backgrTxt =  Messages.getString("DlKonfTxt.128");
        String colorTxt =  Messages.getString("DlKonfTxt.129");
        String pictureTxt =  Messages.getString("DlKonfTxt.130");
        String soundTxt =  Messages.getString("DlKonfTxt.131");
        String hearTxt =  Messages.getString("DlKonfTxt.132");
        String wholeDisplTxt =  Messages.getString("DlKonfTxt.133");
        String aktivTxt =  Messages.getString("DlKonfTxt.134");
        String openTxt =  Messages.getString("DlKonfTxt.135");
        String logoTxt =  Messages.getString("DlKonfTxt.136");

        Composite[] backgrComp = new Composite[MAX_KLINGELTASTEN];

        posLabel = new Label(comp, SWT.NONE);
        posCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        beschrPosCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);

        // One-element array because FontDialog.setFontList takes an array.
        FontData[] fds = new FontData[1]; 			// standard font for font dialog in every case
        FormLayout layout = new FormLayout();		// layout for tab page widgets
        layout.marginWidth = GROUP_MARGIN_WIDTH;
        layout.marginHeight = GROUP_MARGIN_HEIGHT;
        layout.spacing = GROUP_SPACING;

        comp.setLayout(layout);

        // Initialize standard font, Color of font for font dialog in every case from saved/default setting.
        // Standard font is the first font in list
        fds[0] = standardFont[0];
        // Every bell starts with the standard font and its own text colour; refreshTopLevelGUI
        // later replaces them with the stored ones.
        for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
            bellFont[i] = new Font(display, fds[0]);
            fontDialog[i] = new FontDialog(topLevelShell);
            fontDialog[i].setFontList(fds); // set font in the font dialog
            fontDialog[i].setRGB(bellTextColor[i].getRGB()); // initial color of font in the font dialog is the color set for text
        }

        // modify listener for the bell name texts
        Listener myTextListener = new Listener() {
            public void handleEvent(Event e) {
            	// Ignores Modify events caused by refreshTopLevelGUI's setText calls.
            	if (!dontListen) {
	                // widget that was typed in a name for a bell
	                Text text = (Text) e.widget;
	                tastenIndex = namesList.indexOf(text); // the bell index for that widget
	                // in every case save the bell name
	                konfDat.klingel[tastenIndex].name = text.getText();
	                klingeltastenRedraw(tastenIndex);
	                // In standby preview the request is null, i.e. a background repaint; otherwise
	                // the bells are repainted.
	                repaintCondition(anim.lastRepReq != RepaintRequest.TFT_STANDBY ? RepaintRequest.TFT_KLINGEL : null);
            	}
            }
        };

        // Font-listener for font dialog, open font dialog and remember new font for bell text
        Listener myFontListener = new Listener() {
            public void handleEvent(Event e) {
                // widget that was selected to change the font
                Button button = (Button) e.widget;
                tastenIndex = fontPushList.indexOf(button); // button index for that widget
                // set the current font and text color as the actual one in font dialog
                RGB oldrgb = bellTextColor[tastenIndex].getRGB();
                fontDialog[tastenIndex].setRGB(oldrgb);

                // open font dialog and read the chosen font data
                FontData bellFontData = fontDialog[tastenIndex].open();
                // only if a font was chosen
                if (bellFontData != null) {
                    // at first check the heights
                    int height = bellFontData.getHeight();
                    // Converts points to pixels as points * dpi / 72, e.g. 12 pt at 96 dpi is 16
                    // px; above klingelHeight - 2 the height is cut back and converted to points
                    // again.
                    float dpi = display.getDPI().y;
                    height = (int) (height*(dpi/72)); 		// height 72DPI --> calculate absolute pixels for the current dpi
                    if (height > anim.klingelHeight - 2) { 	// 2 pixels free for text
                        height = anim.klingelHeight - 2;
                        height = (int) (height*(72/dpi));
                        bellFontData.setHeight(height);
                    }
                    // insert font for bell with tastenIndex
                    bellFont[tastenIndex].dispose();
                    bellFont[tastenIndex] = new Font(display, bellFontData);

                    RGB rgb = fontDialog[tastenIndex].getRGB(); // read color for new font
                    // A null colour from the dialog keeps the current text colour.
                    if (rgb != null) {
                        bellTextColor[tastenIndex].dispose();
                        bellTextColor[tastenIndex] = new Color(display, rgb);
                    }
                    klingeltastenRedraw(tastenIndex);

                    // update screen
                    repaintCondition(anim.lastRepReq != RepaintRequest.TFT_STANDBY ? RepaintRequest.TFT_KLINGEL : null);
                }
            }
        };

        // Life-listener for widgets in tab "Klingel", bell graphic radio buttons color or graphic
        Listener myRadioListener = new Listener() {
            public void handleEvent(Event e) {
                Button button = (Button) e.widget; // checked radio button
                // bell button number
                int index = colorRadioList.indexOf(button);
                konfDat.klingel[index].farbenOderBilder = button.getSelection();
                colorPushList.get(index).setEnabled(konfDat.klingel[index].farbenOderBilder);
                pictComboList.get(index).setEnabled(!konfDat.klingel[index].farbenOderBilder);
                klingeltastenRedraw(index);
                repaintCondition(null);
            }
        };

        // Life-Listener for widgets in tabbing "Bell", bell color setting button
        Listener myColorListener = new Listener() {
            public void handleEvent(Event e) {
                Button button = (Button) e.widget; // last pushed button
                int index = colorPushList.indexOf(button); // bell button number of last pushed button

                // Include the color handler that opens the color dialog
                bellColor[index] = colorHandler(e, bellColor[index], klingelColorImage[index]);

                klingeltastenRedraw(index);
                repaintCondition(null);
            }
        };

        // Life-Combo-Listener for widgets in tab "Bell", bell graf combo action
        Listener myGraphicListener = new Listener() {
            public void handleEvent(Event e) {
                Combo combo = (Combo) e.widget; // last changed combo
                int index = pictComboList.indexOf(combo); // bell combo number of last changed combo
                int grIndex = combo.getSelectionIndex();	// index into array with scaled rectangles
                // Scale set for the current count, as in klingeltastenRedraw.
                int scaleIndex = (konfDat.tastenanzahl > 2) ? konfDat.tastenanzahl - 2 : 0; // index into 2. dimension with this number of buttons
                // get scaled bound for addressing imArrayBilder
                Rectangle r = anim.klGrafik.scaledBounds[grIndex][scaleIndex];

                // lock while the bell image arrays are changed
                synchronized (imArrayLock) {
                    // first save the choosen graphic button, then resize imArrayBilder array accordingly
                    konfDat.klingel[index].grafikIndex = grIndex;
                    // The array is resized to the new graphic's scaled size before drawing, inside
                    // imArrayLock together with the new graphic index.
                    anim.imArrayBilder[index] = new int[r.width*r.height];
                    // update the bell
                    klingeltastenRedraw(index);
                }
                // update screen
                repaintCondition(null);
            }
        };

        // life sound check box listener for sending back selection status
        Listener myCheckListener = new Listener() {
            public void handleEvent(Event e) {
                Button button = (Button) e.widget;
                int index = soundCheckList.indexOf(button);
                // Sound combo and hear button follow the check box.
                konfDat.klingel[index].klang = button.getSelection();
                soundCombo[index].setEnabled(konfDat.klingel[index].klang);
                hearPushList.get(index).setEnabled(konfDat.klingel[index].klang);
            }
        };

        // hear listener
        Listener myHearListener = new Listener() {
            // Pauses the repeating repaint while a sound starts and restarts it 1500 ms later, but
            // only for a changing frame or a wave selection before KONSTANT.
            public void handleEvent(Event e) {
                // stop the repaint timer while the sound is started
                if  ((konfDat.rahmen.frameSel == FrameRadioSelect.WECHSEL) ||
                    (konfDat.welle.waveSel.compareTo(WaveRadioSelect.KONSTANT) < 0))
                {
                	display.timerExec(-1, runnableAlways);
                }

                Button button = (Button) e.widget;
                int index;
                // Bell hear buttons map to their bell's sound combo, the logo hear button to the
                // logo sound combo; the resulting index picks a file from getSoundFiles().
                if (button != wholeHearBut) {
                	index = hearPushList.indexOf(button);		// selected sound index
                	index = soundCombo[index].getSelectionIndex(); 	// selected sound file
                }
                else
                	index = wholeSoundCombo.getSelectionIndex(); 	// selected sound file

                // A missing resource yields null and a message box instead of a sound.
                URL url = getClass().getResource(KLANG_DIR + anim.klGrafik.getSoundFiles()[index]);
                if (url != null) {
                    // sound available
                    AudioClip sound = Applet.newAudioClip(url);
                    // play sound only once
                    sound.play();
                }
                else {
                    // sound not available
                    boxNotification (soundNotFound, SWT.ICON_ERROR | SWT.OK);
                }

                // restart the repaint timer after 1500 ms
                if  ((konfDat.rahmen.frameSel == FrameRadioSelect.WECHSEL) ||
                    (konfDat.welle.waveSel.compareTo(WaveRadioSelect.KONSTANT) < 0))
                {
                	display.timerExec(1500, runnableAlways);
                }
            }
        };

        // life-combo listener for bell text alignment
        Listener myPosListener = new Listener() {
            public void handleEvent(Event e) {
            	// Stores the lone bell's alignment in the EINZELTAST bits of konfDat's alignment
            	// value.
            	konfDat.setAlign(posCombo.getSelectionIndex(), KonfigurationsDaten.EINZELTAST_SHIFT);
                repaintCondition(null);
            }
        };

        // life-combi listener for description text position
        Listener myBeschrListener = new Listener() {
            public void handleEvent(Event e) {
            	// The description position affects every bell, so all active bells are redrawn.
            	konfDat.setAlign(beschrPosCombo.getSelectionIndex(), KonfigurationsDaten.BESCHRPOS_SHIFT);
            	for (int i = 0; i < konfDat.tastenanzahl; i++)
            		klingeltastenRedraw(i);
                repaintCondition(null);
            }
        };

        // life bell spin listener for number of bells
        // activate or deactivate number of buttons
        // set new size, graphics and fonts
        class MySpinListener implements Listener {
            /**
             * Changes the bell count: inside imArrayLock it sets tastenanzahl and klingelHeight,
             * reallocates both pixel arrays for the new count, shrinks fonts that no longer fit
             * and redraws each bell; then it updates widget states and marks the change.
             */
            public void handleEvent(Event e) {
                Spinner spin = (Spinner) e.widget;	// number of buttons
                int anzahl = spin.getSelection();

                // lock while the number of buttons and the bell image arrays are changed
                synchronized (imArrayLock) {
                    konfDat.tastenanzahl = anzahl;
                    // new height for the image for bell group panel (anim.klingelHeight)
                    anim.klingelHeight = anim.klingelHeightTable[anzahl - 1];
                    anim.imArrayFarben = new int[anzahl][anim.klingelWidth * anim.klingelHeight];
                    anim.imArrayBilder = new int[anzahl][];
                    // depending on number of bells chose the right dimension for required array
                    int scaleIndex = (anzahl > 2) ? anzahl - 2 : 0;
                    // change the bell height and graphics and font and draw new background color panel and graphics
                    // all accordingly
                    for (int i = 0; i < anzahl; i++) {
                        // get scaled bound for modifying imArrayBilder and resize arrays
                        int grIndex = konfDat.klingel[i].grafikIndex;
                        Rectangle r = anim.klGrafik.scaledBounds[grIndex][scaleIndex];
                        // resize imArrayBilder again because number of buttons new
                        int height = r.height;
                        // Graphic arrays are sized to the scaled graphic even for colour bells.
                        anim.imArrayBilder[i] = new int[r.width*height];
                        // Graphic bells fit their font to the graphic's height, colour bells to
                        // klingelHeight.
                        if (konfDat.klingel[i].farbenOderBilder) {
                            height = anim.klingelHeight;
                        }

                        // font size maybe changed because of new bell height, initialize font
                        FontData[] bellFontData = bellFont[i].getFontData();
                        int fontHeight = bellFontData[0].getHeight();
                        float dpi = display.getDPI().y;
                        fontHeight = (int) (fontHeight*(dpi/72)); 	// height 72DPI --> calculate absolute pixels for the current dpi
                        // Same limit as in the font listener, e.g. a 20 px font for a 16 px bell
                        // becomes 14 px.
                        if (fontHeight > (height - 2)) { 	// 2 pixels free for text
                            fontHeight = height - 2;
                            fontHeight = (int) (fontHeight*(72/dpi));
                            bellFontData[0].setHeight(fontHeight);
                            // change inital fonts
                            bellFont[i].dispose();
                            bellFont[i] = new Font(display, bellFontData[0]);
                            // The font dialog starts from the shrunk font next time.
                            fontDialog[i].setFontList(bellFontData);
                        }
                        klingeltastenRedraw(i);
                    }
                }

                // enable the widgets for the number of bells
                widgetAktivierung(anzahl);
                // Bit 2 (value 4) of tabSwitchChange marks a change on this tab. Other tabs use other bits.
                tabSwitchChange |= 4; 		// mark change
                // A background repaint follows every count change.
                repaintCondition(null);
            }
        }
        MySpinListener mySpinListener = new MySpinListener();

        // begin number of buttons
        namesLabel = new Label(comp, SWT.NONE);
        namesLabel.setText(namesTxt);
        Label klingelAnzahlLabel = new Label(comp, SWT.NONE);
        klingelAnzahlLabel.setText(tastAnzahlTxt);
        // 1..MAX_KLINGELTASTEN bells, one digit, checked by mySpinVerifier.
        klingelAnzahlSpin = new Spinner(comp, SWT.BORDER);
        klingelAnzahlSpin.setMinimum(1);
        klingelAnzahlSpin.setMaximum(MAX_KLINGELTASTEN);
        klingelAnzahlSpin.setSelection(konfDat.tastenanzahl);
        klingelAnzahlSpin.setIncrement(1);
        klingelAnzahlSpin.setPageIncrement(1);
        klingelAnzahlSpin.setTextLimit(1);
        klingelAnzahlSpin.pack();
        klingelAnzahlSpin.addListener(SWT.Verify, mySpinVerifier);
        klingelAnzahlSpin.addListener(SWT.Selection, mySpinListener);
        FormData formData = new FormData();
        formData.left = new FormAttachment(klingelAnzahlLabel);
        formData.top = new FormAttachment(0);
        klingelAnzahlSpin.setLayoutData(formData);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(klingelAnzahlSpin, 0, SWT.CENTER);
        klingelAnzahlLabel.setLayoutData(formData);

        // combo for alignment of the bell text; only if one bell
        posLabel.setText(posTxt);
        formData = new FormData();
        formData.right = new FormAttachment(posCombo);
        formData.top = new FormAttachment(klingelAnzahlSpin, 0, SWT.CENTER);
        posLabel.setLayoutData(formData);
        // Alignment is meaningful for a single bell only.
        posLabel.setEnabled(konfDat.tastenanzahl == 1);
        posCombo.setItems(posComboTxt);
        posCombo.select(konfDat.getAlign(KonfigurationsDaten.EINZELTAST_SHIFT));
        posCombo.setEnabled(konfDat.tastenanzahl == 1);
        posCombo.addListener(SWT.Selection, myPosListener);

        // combo for description text position
        beschrPosLabel = new Label(comp, SWT.NONE);
        beschrPosLabel.setText(beschrPosTxt);
        beschrPosCombo.setItems(beschrPosComboTxt);
        beschrPosCombo.select(konfDat.getAlign(KonfigurationsDaten.BESCHRPOS_SHIFT));
        beschrPosCombo.addListener(SWT.Selection, myBeschrListener);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(beschrPosCombo, 0, SWT.CENTER);
        beschrPosLabel.setLayoutData(formData);

        formData = new FormData();
        formData.right = new FormAttachment(posCombo, 0, SWT.RIGHT);
        formData.top = new FormAttachment(posCombo);
        beschrPosCombo.setLayoutData(formData);

        // calculate bell name text field size for setting FormData
        GC gc = new GC(comp);
        FontMetrics fm = gc.getFontMetrics(); 	// standard font
        // Name fields are NAME_LENGTH average characters plus a third, e.g. 25 characters at 6 px
        // give 200 px.
        int width = NAME_LENGTH*fm.getAverageCharWidth()*4/3; // appropriate width
        gc.dispose();

        for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
            // text label with bell number
            tastenLabelBell[i] = new Label(comp, SWT.NONE);
            tastenLabelBell[i].setText(tastenTxt[i]);
            // text name editor
            Text text = new Text(comp, SWT.BORDER);
            // List position equals bell index, used by myTextListener.
            namesList.add(text);
            text.setTextLimit(NAME_LENGTH); // set max. number of characters
            int height = text.getLineHeight(); // line height of the current font
            // add my listener for name changes
            text.addListener(SWT.Modify, myTextListener);

            formData = new FormData();
            formData.left = new FormAttachment(0);
            formData.top = new FormAttachment(text, 0, SWT.CENTER);
            tastenLabelBell[i].setLayoutData(formData);

            // push button for font dialog
            Button fontPushBut = new Button(comp, SWT.PUSH);
            fontPushList.add(fontPushBut);
            fontPushBut.setText(fontPushTxt);
            formData = new FormData(PUSHBUT_WIDTH, SWT.DEFAULT);
            formData.left = new FormAttachment(text, COLUMN_SPACE);
            formData.top = new FormAttachment(text, 0, SWT.CENTER);
            fontPushBut.setLayoutData(formData);
            fontPushBut.addListener(SWT.Selection, myFontListener);

            // basic composite for color, two vertically aligned radio buttons
            backgrComp[i] = new Composite(comp, SWT.NONE);
            formData = new FormData();
            formData.left = new FormAttachment(fontPushBut, COLUMN_SPACE);
            formData.top = new FormAttachment(fontPushBut, 0, SWT.TOP);
            backgrComp[i].setLayoutData(formData);

            GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.horizontalSpacing = 0;
            gridLayout.verticalSpacing = GROUP_SPACING;

            backgrComp[i].setLayout(gridLayout);

            // two vertically aligned radio buttons for background color and picture
            Button colorRadioBut = new Button(backgrComp[i], SWT.RADIO);
            colorRadioList.add(colorRadioBut);
            colorRadioBut.setText(colorTxt);
            // Colour and picture radios are in the same composite, so SWT keeps them mutually
            // exclusive.
            colorRadioBut.setSelection(konfDat.klingel[i].farbenOderBilder);
            colorRadioBut.addListener(SWT.Selection, myRadioListener);

            Button colorPushBut = new Button(backgrComp[i], SWT.PUSH);
            colorPushList.add(colorPushBut);

            // Image for color button
            klingelColorImage[i] = new Image(display, COL_RECT_WIDTH, COL_RECT_HEIGHT);
            gc = new GC(klingelColorImage[i]);
            gc.setBackground(bellColor[i]);
            gc.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
            gc.dispose();
            colorPushBut.setImage(klingelColorImage[i]);
            colorPushBut.setEnabled(konfDat.klingel[i].farbenOderBilder);
            GridData gridData = new GridData();
            gridData.horizontalAlignment = SWT.RIGHT;
            colorPushBut.setLayoutData(gridData);
            colorPushBut.addListener(SWT.Selection, myColorListener);

            // grafic radio button
            pictRadioBut[i] = new Button(backgrComp[i], SWT.RADIO);
            pictRadioBut[i].setText(pictureTxt);
            pictRadioBut[i].setSelection(!konfDat.klingel[i].farbenOderBilder);

            Combo pictCombo = new Combo(backgrComp[i], SWT.DROP_DOWN | SWT.READ_ONLY);
            pictCombo.setItems(anim.klGrafik.getItems());
            pictCombo.select(konfDat.klingel[i].grafikIndex);
            pictCombo.setEnabled(!konfDat.klingel[i].farbenOderBilder);
            gridData = new GridData();
            gridData.horizontalAlignment = SWT.RIGHT;
            pictCombo.setLayoutData(gridData);
            pictCombo.addListener(SWT.Selection, myGraphicListener);
            pictComboList.add(pictCombo);

            // line with bell name to the left
            formData = new FormData(width, height);
            formData.left = new FormAttachment(tastenLabelBell[i], 10);
            formData.top = (i == 0) ? new FormAttachment(namesLabel, 10) : new FormAttachment(backgrComp[i - 1], 20);
            text.setLayoutData(formData);

            // life sound check box
            Button soundCheckBut = new Button(comp, SWT.CHECK);
            soundCheckList.add(soundCheckBut);
            soundCheckBut.setSelection(konfDat.klingel[i].klang);
            soundCheckBut.addListener(SWT.Selection, myCheckListener);
            formData = new FormData();
            formData.left = new FormAttachment(backgrComp[i], COLUMN_SPACE);
            formData.top = new FormAttachment(text, 0, SWT.CENTER);
            soundCheckBut.setLayoutData(formData);

            // sound combo-field
            soundCombo[i] = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
            soundCombo[i].setItems(anim.klGrafik.getSoundItems());
            soundCombo[i].select(konfDat.klingel[i].klangIndex);
            soundCombo[i].setEnabled(konfDat.klingel[i].klang);
            formData = new FormData();
            formData.left = new FormAttachment(soundCheckBut);
            formData.top = new FormAttachment(text, 0, SWT.CENTER);
            soundCombo[i].setLayoutData(formData);

            // hear push button
            Button hearPushBut = new Button(comp, SWT.PUSH);
            hearPushList.add(hearPushBut);
            hearPushBut.setText(hearTxt);
            hearPushBut.setEnabled(konfDat.klingel[i].klang);
            hearPushBut.addListener(SWT.Selection, myHearListener);
            formData = new FormData();
            formData.left = new FormAttachment(soundCombo[i], 0, SWT.LEFT);
            formData.top = new FormAttachment(soundCombo[i]);
            hearPushBut.setLayoutData(formData);

            // not neccessary bell buttons are deactivated
            if (i >= konfDat.tastenanzahl) {
                tastenLabelBell[i].setEnabled(false);
                text.setEnabled(false);
                fontPushBut.setEnabled(false);
                colorRadioBut.setEnabled(false);
                colorPushBut.setEnabled(false);
                pictRadioBut[i].setEnabled(false);
                pictCombo.setEnabled(false);
                soundCheckBut.setEnabled(false);
                soundCombo[i].setEnabled(false);
                hearPushBut.setEnabled(false);
            }
        }

        // position combo right aligned with the first name text
        formData = new FormData();
        // The alignment combo ends level with the name fields' right edge.
        formData.right = new FormAttachment(namesList.get(0), 0, SWT.RIGHT);
        formData.top = new FormAttachment(klingelAnzahlSpin, 0, SWT.CENTER);
        posCombo.setLayoutData(formData);

        // locate the column labels
        formData = new FormData();
        formData.left = new FormAttachment(namesList.get(0), 0, SWT.CENTER);
        formData.top = new FormAttachment(beschrPosCombo, LINE_SPACE/2, SWT.DEFAULT);
        namesLabel.setLayoutData(formData);
        fontLabel = new Label(comp, SWT.NONE);
        fontLabel.setText(fontTxt);
        formData = new FormData();
        formData.left = new FormAttachment(fontPushList.get(0), 0, SWT.CENTER);
        formData.top = new FormAttachment(namesLabel, 0, SWT.TOP);
        fontLabel.setLayoutData(formData);
        backgrLabel = new Label(comp, SWT.NONE);
        backgrLabel.setText(backgrTxt);
        formData = new FormData();
        formData.left = new FormAttachment(backgrComp[0], 0, SWT.CENTER);
        formData.top = new FormAttachment(namesLabel, 0, SWT.TOP);
        backgrLabel.setLayoutData(formData);
        soundLabel = new Label(comp, SWT.NONE);
        soundLabel.setText(soundTxt);
        formData = new FormData();
        formData.left = new FormAttachment(soundCombo[0], 0, SWT.LEFT);
        formData.top = new FormAttachment(namesLabel, 0, SWT.TOP);
        soundLabel.setLayoutData(formData);

        // active check box listener for whole display button
        Listener wholeActiveCheckListener = new Listener() {
            // Turning the logo button on saves the bell count, forces one bell, disables the bell
            // rows and shows the logo; turning it off restores the saved count and the normal
            // background.
            public void handleEvent(Event e) {
                Button button = (Button) e.widget;
                // update active flag and enable/disable widgets accordingly
                konfDat.logotaste.aktiv = button.getSelection();
                wholeLogoLabel.setEnabled(konfDat.logotaste.aktiv);
                wholeOpenBut.setEnabled(konfDat.logotaste.aktiv);
                wholeSoundLabel.setEnabled(konfDat.logotaste.aktiv);
                wholeSoundCheckBut.setEnabled(konfDat.logotaste.aktiv);
                wholeSoundCombo.setEnabled(konfDat.logotaste.aktiv && konfDat.logotaste.klang);
                wholeHearBut.setEnabled(konfDat.logotaste.aktiv && konfDat.logotaste.klang);

                // Number of bells directly linked with logo button, set to 1/value saved if disabled
                // disable/enable Spinner, Combo and all Label and Text and Button widgets concerning bells
                // in all cases update screen
                klingelAnzahlSpin.setEnabled(!konfDat.logotaste.aktiv);
                beschrPosLabel.setEnabled(!konfDat.logotaste.aktiv);
                beschrPosCombo.setEnabled(!konfDat.logotaste.aktiv);
                namesLabel.setEnabled(!konfDat.logotaste.aktiv);
                fontLabel.setEnabled(!konfDat.logotaste.aktiv);
                backgrLabel.setEnabled(!konfDat.logotaste.aktiv);
                soundLabel.setEnabled(!konfDat.logotaste.aktiv);

                if (konfDat.logotaste.aktiv) {
                    // Saved so that turning logo mode off can restore it.
                    tastenanzahlMerk = konfDat.tastenanzahl; 	// save actual number of bells
                    konfDat.tastenanzahl = 1; 					// set one bell
                    klingelAnzahlSpin.setSelection(1);
                    widgetAktivierung(0);
                    repaintCondition(RepaintRequest.TFT_LOGO);
                }
                else {
                    // Restores the count saved when logo mode was turned on.
                    konfDat.tastenanzahl = tastenanzahlMerk;
                    klingelAnzahlSpin.setSelection(konfDat.tastenanzahl);
                    // if saved bell number, enable all concerning widgets accordingly by sending number of bells
                    widgetAktivierung(konfDat.tastenanzahl);
                    repaintCondition(null);
                }

                tabSwitchChange |= 4; // mark change
            }
        };

        // sound check box listener for the logo button
        Listener wholeSoundCheckListener = new Listener() {
            public void handleEvent(Event e) {
                Button button = (Button) e.widget;
                konfDat.logotaste.klang = button.getSelection();
                wholeSoundCombo.setEnabled(konfDat.logotaste.klang);
                wholeHearBut.setEnabled(konfDat.logotaste.klang);
            }
        };

        // open button listener for the logo graphic
        Listener wholeOpenButListener = new Listener() {
            // The logo's file, name, stream and preview image go in and come back out, as for the
            // background picture.
            public void handleEvent(Event e) {
                ReturnHelper retHelp = new ReturnHelper(logoGrafik, konfDat.logotaste.grafikName, dataTrans.tempLogoArrayStream,
                		anim.tftLogoImg);
                boolean repaint = openButtonHandler (retHelp);

                logoGrafik = retHelp.grafik;
                konfDat.logotaste.grafikName = retHelp.name;
                dataTrans.tempLogoArrayStream = retHelp.stream;
                anim.tftLogoImg = retHelp.tftImg;
                if (repaint) {
                	repaintCondition(RepaintRequest.TFT_LOGO); // update Screen
                }
            }
        };

        // new group paramters for display button
        Group wholeDisplGrp = new Group(comp, SWT.SHADOW_NONE);
        wholeDisplGrp.setText(wholeDisplTxt);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        // The logo group sits below the last bell row.
        formData.top = new FormAttachment(backgrComp[MAX_KLINGELTASTEN - 1]);
        wholeDisplGrp.setLayoutData(formData);

        FormLayout wholeFormLayout = new FormLayout();
        wholeFormLayout.marginWidth = GROUP_MARGIN_WIDTH;
        wholeFormLayout.marginHeight = GROUP_MARGIN_HEIGHT;
        wholeFormLayout.spacing = GROUP_SPACING;

        wholeDisplGrp.setLayout(wholeFormLayout);

        // new active button and label and push button
        wholeActiveCheckBut = new Button(wholeDisplGrp, SWT.CHECK);
        wholeActiveCheckBut.setText(aktivTxt);
        // Initial states follow konfDat.logotaste.
        wholeActiveCheckBut.setSelection(konfDat.logotaste.aktiv);
        wholeActiveCheckBut.addListener(SWT.Selection, wholeActiveCheckListener);
        wholeLogoLabel = new Label(wholeDisplGrp, SWT.NONE);
        wholeLogoLabel.setText(logoTxt);
        wholeLogoLabel.setEnabled(konfDat.logotaste.aktiv);
        wholeOpenBut = new Button(wholeDisplGrp, SWT.PUSH);
        wholeOpenBut.setText(openTxt);
        wholeOpenBut.setEnabled(konfDat.logotaste.aktiv);
        wholeOpenBut.addListener(SWT.Selection, wholeOpenButListener);
        formData = new FormData (PUSHBUT_WIDTH, SWT.DEFAULT);
        formData.left = new FormAttachment(wholeLogoLabel);
        formData.top = new FormAttachment(0);
        wholeOpenBut.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(wholeOpenBut, 0, SWT.CENTER);
        wholeActiveCheckBut.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(wholeActiveCheckBut, COLUMN_SPACE);
        formData.top = new FormAttachment(wholeOpenBut, 0, SWT.CENTER);
        wholeLogoLabel.setLayoutData(formData);

        // sound label for the logo button
        wholeSoundLabel = new Label(wholeDisplGrp, SWT.NONE);
        wholeSoundLabel.setText(soundTxt);
        wholeSoundLabel.setEnabled(konfDat.logotaste.aktiv);
        formData = new FormData();
        formData.left = new FormAttachment(wholeOpenBut, COLUMN_SPACE);
        formData.top = new FormAttachment(wholeOpenBut, 0, SWT.CENTER);
        wholeSoundLabel.setLayoutData(formData);

        // check box button for whole sound
        wholeSoundCheckBut = new Button(wholeDisplGrp, SWT.CHECK);
        wholeSoundCheckBut.setSelection(konfDat.logotaste.klang);
        wholeSoundCheckBut.setEnabled(konfDat.logotaste.aktiv);
        wholeSoundCheckBut.addListener(SWT.Selection, wholeSoundCheckListener);
        formData = new FormData();
        formData.left = new FormAttachment(wholeSoundLabel);
        formData.top = new FormAttachment(wholeOpenBut, 0, SWT.CENTER);
        wholeSoundCheckBut.setLayoutData(formData);

        // combo for logo sound
        wholeSoundCombo = new Combo(wholeDisplGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
        wholeSoundCombo.setItems(anim.klGrafik.getSoundItems());
        wholeSoundCombo.select(konfDat.logotaste.klangIndex);
        wholeSoundCombo.setEnabled(konfDat.logotaste.aktiv && konfDat.logotaste.klang);
        formData = new FormData();
        formData.left = new FormAttachment(wholeSoundCheckBut);
        formData.top = new FormAttachment(wholeOpenBut, 0, SWT.CENTER);
        wholeSoundCombo.setLayoutData(formData);

        // hear push button
        wholeHearBut = new Button(wholeDisplGrp, SWT.PUSH);
        wholeHearBut.setText(hearTxt);
        wholeHearBut.setEnabled(konfDat.logotaste.aktiv && konfDat.logotaste.klang);
        wholeHearBut.addListener(SWT.Selection, myHearListener);
        formData = new FormData();
        formData.left = new FormAttachment(wholeSoundCombo, 0, SWT.LEFT);
        formData.top = new FormAttachment(wholeSoundCombo);
        wholeHearBut.setLayoutData(formData);
    }

	// Builds the code lock tab with an enable check box and a PIN field sized for PIN_LIMIT_MAX
	// digits; both are read back in collectFromWidgetsAndObjects and checked in checkFromWidgets.
	private void createCodeKeyGUI(Composite comp) {
		// separate Registerkarten "Codeschloss"
		final int COLUMN_SPACE = 20;
		String activeTxt = Messages.getString("DlKonfTxt.137");
		String pinTxt = "PIN"; //$NON-NLS-1$
		Label pinLabel;
		FormData formData;
		FormLayout layout = new FormLayout();
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		layout.spacing = GROUP_SPACING;
		comp.setLayout(layout);

		codeKeyBut = new Button(comp, SWT.CHECK);
		codeKeyBut.setText(activeTxt);
		codeKeyBut.setSelection(konfDat.codeschloss);

		pinLabel = new Label(comp, SWT.NONE);
		pinLabel.setText(pinTxt);

		codeKeyPin = new Text(comp, SWT.BORDER);
		codeKeyPin.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		codeKeyPin.setText(konfDat.codeschlossPin);
		codeKeyPin.addListener(SWT.Verify, myDigitVerifier);

		int width = getCharExtent(comp);
		formData = new FormData(width*DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		formData.left = new FormAttachment(pinLabel);
		formData.top = new FormAttachment(0);
		codeKeyPin.setLayoutData(formData);	
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(codeKeyPin, 0, SWT.CENTER);
		codeKeyBut.setLayoutData(formData);	
		formData = new FormData();
		formData.left = new FormAttachment(codeKeyBut, COLUMN_SPACE);
		formData.top = new FormAttachment(codeKeyPin, 0, SWT.CENTER);
		pinLabel.setLayoutData(formData);	
	}

	// Embeds an AWT frame in an SWT composite sized to the preview lid plus a RAHMENSCHIMMER
	// border on each side, adds the canvas and returns the packed shell size for positioning.
	private Point createAnimationShell() {
		animShell.setLayout(new RowLayout());
		deckelComp = new Composite(animShell, SWT.EMBEDDED);
		// Each side of the lid gets one RAHMENSCHIMMER of extra space.
		deckelComp.setLayoutData(new RowData(anim.DECKEL_WIDTH+2*anim.RAHMENSCHIMMER, anim.DECKEL_HEIGHT+2*anim.RAHMENSCHIMMER));
		Frame frame = SWT_AWT.new_Frame(deckelComp);
		frame.add(canvas);
		animShell.pack();
		return animShell.getSize();
	}

	// Switches the preview to the other device type: cancels both repaint timers, waits, loads the
	// matching lid geometry and image, recreates the embedded composite for the canvas, re-centres
	// both shells and restarts the repaint.
	private void changeAnimationShell(GeraeteTypen typ) {
		// Animation vollständig beenden
		display.timerExec(-1, runnableAlways);
		display.timerExec(-1, runnableOnce);
		// Sleeping on the UI thread blocks event handling for one draw interval plus 10 ms.
		try { Thread.sleep(anim.drawInterval+10); } 
		catch (InterruptedException e) { }
		if(typ==GeraeteTypen.TYP_DL_PRO) { anim.initDeckelKoord(anim.deckelKoordPro, anim.absoluteScale); anim.deckelImg = anim.deckelPro; }
		else                             { anim.initDeckelKoord(anim.deckelKoordExklusiv, anim.absoluteScale); anim.deckelImg = anim.deckelExklusiv; }
		// ungewünschter Hack: Komponente für den Canvas neu anlegen
		deckelComp.dispose();
		deckelComp = new Composite(animShell, SWT.EMBEDDED);
		deckelComp.setLayoutData(new RowData(anim.DECKEL_WIDTH+2*anim.RAHMENSCHIMMER, anim.DECKEL_HEIGHT+2*anim.RAHMENSCHIMMER));
		Frame frame = SWT_AWT.new_Frame(deckelComp);
		frame.add(canvas);
		animShell.layout();
		animShell.pack();
		Point pAnim = animShell.getSize();

		Point pTop = topLevelShell.getSize();
		// Centres the pair with a 20 px gap and x clamped to 0, e.g. screen width 1920 with shells
		// 900 and 700 wide gives (1920 - 1620) / 2 = 150.
		xTop = Math.max((displayBounds.width-(pTop.x+pAnim.x+20))/2, 0);
		yTop = (displayBounds.height-Math.max(pAnim.y, pTop.y))/2;
		topLevelShell.setLocation(xTop, yTop);
		// The preview is moved left if it would run past the right screen edge.
		int xAnim = Math.min(xTop+pTop.x+20, displayBounds.width-pAnim.x);
		animShell.setLocation(xAnim, yTop);

		// Animation wieder starten
		anim.repBackgr = Animation.RepaintRequest.COMPLETE;
		// Repeating repaint for a changing frame or wave selections up to WECHSEL, a single
		// repaint otherwise.
		if(konfDat.rahmen.frameSel==KonfigurationsDaten.FrameRadioSelect.WECHSEL || konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL)<=0) 
			 display.timerExec(anim.drawInterval, runnableAlways);
		else display.timerExec(anim.drawInterval, runnableOnce);
	}

	// Applies changes marked in tabSwitchChange: a type change (bit 0) rebuilds the contact list
	// and selects contact 0, and any change re-evaluates the widgets for the current contact.
	private void abfrageTabSwitchChange() {
		if(tabSwitchChange != 0) {
			boolean typeChange = (tabSwitchChange&1) != 0; tabSwitchChange = 0;
			if(typeChange) {
				kontaktCombo.removeAll();
				for(int i=0; i<switchbox.maxKontakte[konfDat.switchBoxTyp]; i++) kontaktCombo.add(konfDat.kontakt.getItem(i));
				// I/O box contacts follow the largest possible switch box block in
				// konfDat.kontakt, so they start at the last maxKontakte entry whatever type is
				// chosen.
				int offset = switchbox.maxKontakte[switchbox.maxKontakte.length-1];
				for(int i=0; i<iobox.maxKontakte[konfDat.ioModulTyp]; i++) kontaktCombo.add(konfDat.kontakt.getItem(offset+i));
				indexKontakt = 0;
				kontaktCombo.select(indexKontakt);
			}
			auswertungKontakte(indexKontakt, true);
		}
	}

	// Applies pending switch tab changes, then returns false only when the current contact has the
	// bell function with no active bell and the user answers no; yes lets the caller proceed.
	private boolean warnungKontaktOhneTaste(TabFolder folder) {
		abfrageTabSwitchChange();
		int maske = (1<<konfDat.tastenanzahl)-1;
		// dritter Schaltkontakt-Radiobutton gewählt, aber keine Taste zugeordnet
		if(schaltRadioBut[SchaltKont.RADIO_KLINGEL].getSelection() && (konfDat.kontakt.taste[indexKontakt]&maske)==0) {
			folder.setSelection(TAB_SWITCH_INDEX);  // Sicherheitsabfrage
			if(boxNotification(messageKontakt, SWT.ICON_WARNING | SWT.YES | SWT.NO) == SWT.NO) {
				infoDialogSBKontakt1();
				return false;
			}
		}
		return true;
	}

	// Builds the options path as readOptionsFile does and reports a write failure in a message box
	// instead of throwing, so it can be called from listeners.
	private void writeOptionsFileWithinListener() {
		File dir = new File(System.getProperty(USER_HOME), DATA_DIRECTORYNAME);
		Path path = new File(dir, OPTIONS_FILENAME).toPath();
		try { writeOptionsFile(path); } 
		catch (IOException ioe) { boxNotification(Messages.getString("DlKonfTxt.139"), SWT.ICON_ERROR); } //$NON-NLS-1$
	}

	// Builds menus, toolbar and tabs, positions both shells, starts the preview and runs the SWT
	// event loop until the main shell is disposed, then disposes images, colours, fonts and the
	// display. Menu items and tool items share the same listener objects.
	private void createTopLevelGUI() {
		// Vorbesetzen der Zeichenketten und des Flags für Menüs
		final String[] menuBarStrings = { Messages.getString("DlKonfTxt.140"), Messages.getString("DlKonfTxt.141"),
				Messages.getString("DlKonfTxt.142"), Messages.getString("DlKonfTxt.143"),
				Messages.getString("DlKonfTxt.144"), Messages.getString("DlKonfTxt.145") };
		final String endMenuString = Messages.getString("DlKonfTxt.146");
		final String[] infoMenuStrings = { Messages.getString("DlKonfTxt.147"), Messages.getString("DlKonfTxt.148") };
		// Entry order must follow GeraeteTypen ordinals, because the stored type's ordinal selects
		// the radio item.
		final String[] typeMenuStrings = { "Doorline Pro", "Doorline Exclusive" };
		final String[] languageMenuStrings = { Messages.getString("DlKonfTxt.151"), Messages.getString("DlKonfTxt.152"),
				Messages.getString("DlKonfTxt.153") };

		final String[] tabStrings = { Messages.getString("DlKonfTxt.154"), Messages.getString("DlKonfTxt.155"),
				Messages.getString("DlKonfTxt.156"), Messages.getString("DlKonfTxt.157"),
				Messages.getString("DlKonfTxt.158"), Messages.getString("DlKonfTxt.159"),
				Messages.getString("DlKonfTxt.160"), Messages.getString("DlKonfTxt.161") };
		// Order follows the TOOL_INDEX constants; the empty string fills the separator slot.
		final String[] toolStrings = { Messages.getString("DlKonfTxt.162"), Messages.getString("DlKonfTxt.163"),
				Messages.getString("DlKonfTxt.164"), "", Messages.getString("DlKonfTxt.166"),
				Messages.getString("DlKonfTxt.167"), Messages.getString("DlKonfTxt.168") };

		final String iconWarnMessage = Messages.getString("DlKonfTxt.169");
		final String messageDiscard = Messages.getString("DlKonfTxt.170");
		// Thread names for the transfer threads; the firmware update reuses the upload name.
		final String upThreadName = "BT-UploadSending";
		final String downThreadName = "BT-DownloadSending";

		final MenuItem[] typeRadioMenuItems = new MenuItem[typeMenuStrings.length];
		final MenuItem[] languageRadioMenuItems = new MenuItem[languageMenuStrings.length];
		final ArrayList<MenuItem> languageMenuList = new ArrayList<MenuItem>();

		final Image[] toolIcons = new Image[toolStrings.length];
		final ToolItem[] toolItems = new ToolItem[toolStrings.length];
		final TabItem[] tabItems = new TabItem[tabStrings.length];

		final Composite[] composites = new Composite[tabStrings.length];

		// Set when any tool icon resource is missing, leading to one warning after the window
		// opens.
		boolean iconWarning = false;

		// Anfang
		topLevelShell.setText("DoorlinePro Konfigurator");
		// A missing window icon is skipped without a warning.
		InputStream inStream = getClass().getResourceAsStream(ICON_DIR + "TG-CR1.ico");
		if (inStream != null) {
			tgIcon = new Image(display, inStream);
			topLevelShell.setImage(tgIcon);
		}
		// File
		final Menu menuBar = new Menu(topLevelShell, SWT.BAR);
		topLevelShell.setMenuBar(menuBar);

		final MenuItem fileMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		fileMenuItem.setText(menuBarStrings[0]);
		final Menu fileMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		fileMenuItem.setMenu(fileMenu);

		final MenuItem originMenuItem = new MenuItem(fileMenu, SWT.PUSH);
		originMenuItem.setText(toolStrings[TOOL_INDEX_NEW]);

		inStream = getClass().getResourceAsStream(ICON_DIR + "document-new.png");

		if (inStream != null) {
			toolIcons[TOOL_INDEX_NEW] = new Image(display, inStream);
			originMenuItem.setImage(toolIcons[TOOL_INDEX_NEW]);
		}
		else {
			// The menu item keeps its text only; the toolbar button then shows its tooltip without
			// an image.
			iconWarning = true;
		}

		final MenuItem openMenuItem = new MenuItem(fileMenu, SWT.PUSH);
		openMenuItem.setText(toolStrings[TOOL_INDEX_OPEN]);

		inStream = this.getClass().getResourceAsStream(ICON_DIR + "document-open.png");
		if (inStream != null) {
			toolIcons[TOOL_INDEX_OPEN] = new Image(display, inStream);
			openMenuItem.setImage(toolIcons[TOOL_INDEX_OPEN]);
		}
		else {
			iconWarning = true;
		}
		final MenuItem saveMenuItem = new MenuItem(fileMenu, SWT.PUSH);
		saveMenuItem.setText(toolStrings[TOOL_INDEX_SAVE]);
		inStream = this.getClass().getResourceAsStream(ICON_DIR + "document-save.png");
		if (inStream != null) {
			toolIcons[TOOL_INDEX_SAVE] = new Image(display, inStream);
			saveMenuItem.setImage(toolIcons[TOOL_INDEX_SAVE]);
		}
		else {
			iconWarning = true;
		}
		final MenuItem endSeparatorItem = new MenuItem(fileMenu, SWT.SEPARATOR);
		endSeparatorItem.setEnabled(true);

		final MenuItem endMenuItem = new MenuItem(fileMenu, SWT.PUSH);
		endMenuItem.setText(endMenuString);
		endMenuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// Disposing the main shell ends the event loop below.
				topLevelShell.dispose();
			}
		});
		// Execute

		final MenuItem executeMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		executeMenuItem.setText(menuBarStrings[1]);
		final Menu executeMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		executeMenuItem.setMenu(executeMenu);

		final MenuItem factoryMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		factoryMenuItem.setText(toolStrings[TOOL_INDEX_FACTORY]);
		inStream = this.getClass().getResourceAsStream(ICON_DIR + "configure.png");
		if (inStream != null) {
			toolIcons[TOOL_INDEX_FACTORY] = new Image(display, inStream);
			factoryMenuItem.setImage(toolIcons[TOOL_INDEX_FACTORY]);
		}
		else {
			iconWarning = true;
		}

		final MenuItem downMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		downMenuItem.setText(toolStrings[TOOL_INDEX_DOWN]);

		inStream = this.getClass().getResourceAsStream(ICON_DIR + "download.png");
		if (inStream != null) {
			toolIcons[TOOL_INDEX_DOWN] = new Image(display, inStream);
			downMenuItem.setImage(toolIcons[TOOL_INDEX_DOWN]);
		}
		else {
			iconWarning = true;
		}
		final MenuItem upMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		upMenuItem.setText(toolStrings[TOOL_INDEX_UP]);
		inStream = this.getClass().getResourceAsStream(ICON_DIR + "upload.png");
		if (inStream != null) {
			toolIcons[TOOL_INDEX_UP] = new Image(display, inStream);
			upMenuItem.setImage(toolIcons[TOOL_INDEX_UP]);
		}
		else {
			iconWarning = true;
		}
		final MenuItem pinMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		pinMenuItem.setText(pinMenuTxt);
		final MenuItem firmwareUpdateMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		firmwareUpdateMenuItem.setText(firmwareUpdateMenuTxt);
		final FileDialog fileDialog = new FileDialog(topLevelShell, SWT.OPEN);
		fileDialog.setFilterPath(System.getProperty(USER_HOME));

		// Gerätetyp (Pro, Exklusiv)
		final MenuItem typeMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		typeMenuItem.setText(menuBarStrings[2]);
		final Menu typeMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		typeMenuItem.setMenu(typeMenu);
		for (int i = 0; i < typeMenuStrings.length; i++) {
			typeRadioMenuItems[i] = new MenuItem(typeMenu, SWT.RADIO);
			typeRadioMenuItems[i].setText(typeMenuStrings[i]);
		}
		// Checks the radio item for the type read from the options file.
		typeRadioMenuItems[einst.geraeteTyp.ordinal()].setSelection(true);
		// Einstellungen
		final MenuItem einstMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		einstMenuItem.setText(menuBarStrings[3]);
		final Menu einstMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		einstMenuItem.setMenu(einstMenu);

		final MenuItem updateMenuItem = new MenuItem(einstMenu, SWT.CHECK);
		updateMenuItem.setText(Messages.getString("DlKonfTxt.181"));
		updateMenuItem.setSelection(einst.updateFlag);
		// Sprache
		final MenuItem languageMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		languageMenuItem.setText(menuBarStrings[4]);
		final Menu languageMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		languageMenuItem.setMenu(languageMenu);

		for (int i = 0; i < languageMenuStrings.length; i++) {
			languageRadioMenuItems[i] = new MenuItem(languageMenu, SWT.RADIO);
			languageRadioMenuItems[i].setText(languageMenuStrings[i]);
			languageMenuList.add(languageRadioMenuItems[i]);
		}
		// Checks the radio item for the stored language.
		languageRadioMenuItems[einst.languageIndex].setSelection(true);

		// Informationen
		final MenuItem infoMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		infoMenuItem.setText(menuBarStrings[5]);
		final Menu infoMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		infoMenuItem.setMenu(infoMenu);

		final MenuItem firmwareVersionMenuItem = new MenuItem(infoMenu, SWT.PUSH);
		firmwareVersionMenuItem.setText(infoMenuStrings[0]);
		final MenuItem aboutMenuItem = new MenuItem(infoMenu, SWT.PUSH);
		aboutMenuItem.setText(infoMenuStrings[1]);
		final RowLayout rowlayout;
		// RowLayout für das Shell
		rowlayout = new RowLayout(SWT.VERTICAL);
		rowlayout.marginTop = 5;
		rowlayout.spacing = 10;
		topLevelShell.setLayout(rowlayout);
		final ToolBar toolbar;
		toolbar = new ToolBar(topLevelShell, SWT.HORIZONTAL);
		// Every slot except the separator becomes a push item with its icon, when loaded, and the
		// text as tooltip.
		for (int i = 0; i < toolStrings.length; i++) {
			if (i != TOOL_INDEX_SEPARATOR1) {
				toolItems[i] = new ToolItem(toolbar, SWT.PUSH);
				if (toolIcons[i] != null) {
					toolItems[i].setImage(toolIcons[i]);
				}
				toolItems[i].setToolTipText(toolStrings[i]);
			}
			else {
				toolItems[i] = new ToolItem(toolbar, SWT.SEPARATOR);

			}
		}
		TabFolder tabFolder;
		tabFolder = new TabFolder(topLevelShell, SWT.TOP);

		for (int i = 0; i < tabStrings.length; i++) {
			tabItems[i] = new TabItem(tabFolder, SWT.NONE);
			tabItems[i].setText(tabStrings[i]);
			composites[i] = new Composite(tabFolder, SWT.NONE);
			composites[i].setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			tabItems[i].setControl(composites[i]);
		}

		// Listener für TabFolder
		tabFolder.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// Entering the switch tab applies pending box and bell changes first and repeats
				// the SB221 hint if it applies.
				if (tabFolder.getSelectionIndex() == TAB_SWITCH_INDEX) {
					abfrageTabSwitchChange();
					infoDialogSBKontakt1();
				}
			}
		});

		final Listener originListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// Widgets are collected first so the comparison with dataTrans.compDat sees the
				// current state; a difference needs a yes before dataTrans.origin() runs.
				collectFromWidgetsAndObjects();
				if (konfDat.equals(dataTrans.compDat)) {
					dataTrans.origin();
				}
				else {
					final int answer = boxNotification(messageDiscard, SWT.ICON_WARNING | SWT.YES | SWT.NO);

					if (answer == SWT.YES) {
						dataTrans.origin();
					}
				}
			}
		};
		final Listener openListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// Same guard as for the origin action, before dataTrans.open() runs.
				collectFromWidgetsAndObjects();
				if (konfDat.equals(dataTrans.compDat)) {
					dataTrans.open();
				}
				else {
					final int answer = boxNotification(messageDiscard, SWT.ICON_WARNING | SWT.YES | SWT.NO);

					if (answer == SWT.YES) {
						dataTrans.open();
					}
				}
			}
		};

		final Listener saveListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// Saving is cancelled only when the user declines the contact warning.
				if (!warnungKontaktOhneTaste(tabFolder)) {
					return;
				}
				dataTrans.save(tabFolder);
			}
		};
		final Listener factoryListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// A new transfer starts only while no send thread is alive; clicks during a
				// transfer do nothing.
				if (!dataTrans.sendThread.isAlive()) {
					final String messageFactoryReset = Messages.getString("DlKonfTxt.182") + Messages.getString("DlKonfTxt.183");

					final int answer =
							boxNotification(messageFactoryReset, SWT.ICON_WARNING | SWT.YES | SWT.NO);

					if (answer == SWT.YES) {
						dataTrans.createProgressShell(toolStrings[TOOL_INDEX_FACTORY]);
						// true selects the factory reset variant of the download thread.
						dataTrans.sendThread = new Thread(dataTrans.new DownloadSending(true), downThreadName);
						dataTrans.sendThread.start();
					}
				}
			}
		};
		final Listener downloadListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				if (!dataTrans.sendThread.isAlive()) {
					dataTrans.createProgressShell(toolStrings[TOOL_INDEX_DOWN]);
					dataTrans.sendThread = new Thread(dataTrans.new DownloadSending(false), downThreadName);
					dataTrans.sendThread.start();
				}
			}
		};
		final Listener uploadListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				if (!dataTrans.sendThread.isAlive()) {
					// Upload order: pending switch changes and contact warning, then validation,
					// then the progress shell, then copying widgets into konfDat, then the upload
					// thread.
					if (!warnungKontaktOhneTaste(tabFolder)) {
						return;
					}
					if (!checkFromWidgets(tabFolder)) {
						return;
					}
					dataTrans.createProgressShell(toolStrings[TOOL_INDEX_UP]);
					collectFromWidgetsAndObjects();
					dataTrans.sendThread = new Thread(dataTrans.new UploadSending(false), upThreadName);
					dataTrans.sendThread.start();
				}
			}
		};
		final Listener pinListener = new Listener() {

			@Override
			public void handleEvent(final Event e) {
				guiExt.createPINShell();
			}
		};
		final Listener firmwareUpdateListener = new Listener() {

			@Override
			public void handleEvent(final Event e) {
				// The backup hint is shown only on the first use in a run.
				if (hinweisZurSicherung == null) {
					hinweisZurSicherung = Messages.getString("DlKonfTxt.184") + Messages.getString("DlKonfTxt.185")
							+ Messages.getString("DlKonfTxt.186");
					final int selectedButton =
							boxNotification(hinweisZurSicherung, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					if (selectedButton == SWT.CANCEL) {
						return;
					}

				}
				// The chosen path, or null after a cancel, is passed on unchanged.
				final String fileName = fileDialog.open();
				guiExt.startFirmwareUpdate(fileName, upThreadName);
			}
		};

		// Typ der Sprechstelle -------------------------------

		final Listener typeProRadioMenuListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {

				// Registered on the first type item only; SWT radio items send Selection on both
				// check and uncheck, so this item's state alone decides between the two types.
				final GeraeteTypen bisherigerTyp = einst.geraeteTyp;
				final MenuItem item = (MenuItem) e.widget;
				einst.geraeteTyp = item.getSelection() ? GeraeteTypen.TYP_DL_PRO : GeraeteTypen.TYP_DL_EXKLUSIV;
				// Unchanged types are not written or applied.
				if (einst.geraeteTyp == bisherigerTyp) {
					return;
				}
				writeOptionsFileWithinListener();
				changeAnimationShell(einst.geraeteTyp);
			}
		};

		// Sprache ---------------------------------------
		final Listener languageRadioMenuListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				final int bisherigerIndex = einst.languageIndex;
				final MenuItem item = (MenuItem) e.widget;
				if (item.getSelection()) {
					// The language index is the item's menu position; a change is saved to the
					// options file and a message is shown, without rebuilding any text in this
					// run.
					einst.languageIndex = (byte) languageMenuList.indexOf(item);
					if (einst.languageIndex == bisherigerIndex) {
						return;
					}
					writeOptionsFileWithinListener();
					final String message = Messages.getString("DlKonfTxt.187");
					boxNotification(message, SWT.ICON_INFORMATION | SWT.OK);
				}
			}
		};
		final Listener updateMenuListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				final MenuItem item = (MenuItem) e.widget;
				// The flag is saved immediately.
				einst.updateFlag = item.getSelection();
				writeOptionsFileWithinListener();
			}
		};
		final Listener firmwareVersionListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				String message;
				// Shows the version held by dataTrans, or another text while it is null.
				if (dataTrans.firmwareVersion != null) {
					message = Messages.getString("DlKonfTxt.188") + dataTrans.firmwareVersion;
				}
				else {
					message = Messages.getString("DlKonfTxt.189");
				}
				boxNotification(message, SWT.ICON_INFORMATION | SWT.OK);
			}
		};
		final Listener aboutListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// Ubergang zu guiExt
				guiExt.createAboutShell();
			}
		};

		// Change Listener verbinden
		originMenuItem.addListener(SWT.Selection, originListener);
		openMenuItem.addListener(SWT.Selection, openListener);
		saveMenuItem.addListener(SWT.Selection, saveListener);
		factoryMenuItem.addListener(SWT.Selection, factoryListener);
		downMenuItem.addListener(SWT.Selection, downloadListener);
		upMenuItem.addListener(SWT.Selection, uploadListener);
		pinMenuItem.addListener(SWT.Selection, pinListener);
		firmwareUpdateMenuItem.addListener(SWT.Selection, firmwareUpdateListener);
		// Only the first type item gets the listener, which handles both types.
		typeRadioMenuItems[GeraeteTypen.TYP_DL_PRO.ordinal()].addListener(SWT.Selection, typeProRadioMenuListener);
		updateMenuItem.addListener(SWT.Selection, updateMenuListener);
		for (int i = 0; i < languageMenuStrings.length; i++) {
			languageRadioMenuItems[i].addListener(SWT.Selection, languageRadioMenuListener);
		}
		firmwareVersionMenuItem.addListener(SWT.Selection, firmwareVersionListener);
		aboutMenuItem.addListener(SWT.Selection, aboutListener);
		toolItems[TOOL_INDEX_NEW].addListener(SWT.Selection, originListener);
		toolItems[TOOL_INDEX_OPEN].addListener(SWT.Selection, openListener);
		toolItems[TOOL_INDEX_SAVE].addListener(SWT.Selection, saveListener);
		toolItems[TOOL_INDEX_FACTORY].addListener(SWT.Selection, factoryListener);
		toolItems[TOOL_INDEX_DOWN].addListener(SWT.Selection, downloadListener);
		toolItems[TOOL_INDEX_UP].addListener(SWT.Selection, uploadListener);

		// Inhalte der Tabs aufbauen
		createGeneralTabGUI(composites[TAB_GEN_INDEX]);
		// Tab builders run in tab order; createSwitchGUI's initial auswertungKontakte reads the
		// participant spinners made by createGeneralTabGUI.
		createCallingNumbersGUI(composites[TAB_CALL_INDEX]);

		createSwitchGUI(composites[TAB_SWITCH_INDEX]);

		createAppearanceGUI(composites[TAB_APPEAR_INDEX]);

		createBellGUI(composites[TAB_BELL_INDEX]);
		createCodeKeyGUI(composites[TAB_CODE_INDEX]);

		// guiExt builds the operating mode and door opener tabs.
		guiExt.createOperatingModeGUI(composites[TAB_OPERATE_INDEX]);

		guiExt.createDoorOpenGUI(composites[TAB_DOOR_INDEX]);

		Point pAnim;
		// Animationsshells aufbauen
		pAnim = createAnimationShell();
		// The tab folder is packed before the shell so the shell size includes every tab.
		tabFolder.pack();
		topLevelShell.pack();

		final Point pTop = topLevelShell.getSize();
		// Same side-by-side centring as changeAnimationShell.
		xTop = Math.max((displayBounds.width - (pTop.x + pAnim.x + 20)) / 2, 0);
		yTop = (displayBounds.height - Math.max(pAnim.y, pTop.y)) / 2;

		topLevelShell.setLocation(xTop, yTop);
		// Maximalwert x = displayBounds.width - pAnim.x
		final int xAnim = Math.min(xTop + pTop.x + 20, displayBounds.width - pAnim.x);
		animShell.setLocation(xAnim, yTop);

		// If anim could not load its files, the window is shown only to report the error and is
		// then disposed, which ends the loop below at once.
		if (anim.fileOpenOK) {
			topLevelShell.open();
			animShell.setVisible(true);
			display.timerExec(anim.drawInterval, runnableAlways);
			if (iconWarning) {
				boxNotification(iconWarnMessage, SWT.ICON_WARNING | SWT.OK);
			}
			if (einst.updateFlag) {
				guiExt.checkVersionFile();
			}
		}
		else {
			topLevelShell.open();
			boxNotification(fileMessages[anim.fileMessageIndex], SWT.ICON_ERROR | SWT.OK);
			topLevelShell.dispose();
		}
		while (!topLevelShell.isDisposed()) {
			// Abschliessen, wenn Windows-Button zum Schliessen gedrueckt wird
			if (!display.readAndDispatch()) {
				// Sleeps until the next event when none is waiting.
				display.sleep();
			}
		}
		// Resources are disposed only after the loop, when no listener can use them any more.
		animShell.dispose();
		if (tgIcon != null) {
			tgIcon.dispose();
		}

		// Tool icons that failed to load are null and skipped.
		for (int i = 0; i < toolStrings.length; i++) {
			if (((i != TOOL_INDEX_SEPARATOR1) && (toolIcons[i] != null))) {
				toolIcons[i].dispose();
			}
		}
		displColorImage.dispose();
		frameColorImage.dispose();
		houseColorImage.dispose();
		displColor.dispose();
		for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
			klingelColorImage[i].dispose();
			bellColor[i].dispose();
			bellTextColor[i].dispose();
			bellFont[i].dispose();
		}
		frameColor.dispose();
		houseColor.dispose();
		display.dispose();
	}
	// Loads a graphic file (or uses the given image) and produces a copy scaled to the TFT size
	private ReturnHelper openGraphicHandler(String parent, BufferedImage bufImg, boolean condition, File grafik, String name, ByteArrayOutputStream stream, BufferedImage tftImg) {
		// With no image passed in, parent/name is loaded unless condition is true; with an image,
		// only the preview copy is made. The returned helper carries the possibly changed file,
		// the name (null after any error), stream and preview image.
		if (bufImg == null) {
			// The preview image starts cleared, so it stays null when condition is true or loading
			// fails.
			tftImg = null;
			// Nothing is loaded without a parent folder or a name.
			if (parent != null && !condition && name != null) {
				File file = new File(parent, name);
				if (file.exists())
					try {
						java.awt.Image localImg = ImageIO.read(file);
						if (localImg != null) {
							grafik = file;
							// A file read from disk replaces any stream held for the previous
							// image.
							stream = null;
							if (anim.fileOpenOK) {
								// Bild für lokale Kontrolle skalieren
								localImg = localImg.getScaledInstance(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, java.awt.Image.SCALE_SMOOTH);
								tftImg = new BufferedImage(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, BufferedImage.TYPE_INT_ARGB);
								tftImg.createGraphics().drawImage(localImg, 0, 0, null);
							}
						}
						else {
							boxNotification(fileMessages[anim.INVALID_FORMAT], SWT.ICON_ERROR | SWT.OK);
							// An unreadable file clears the name, so later checks see no graphic.
							name = null;
						}
					} catch (IOException e) {
						boxNotification(fileMessages[anim.OPENING_ERROR], SWT.ICON_ERROR | SWT.OK);
						name = null;
					}
				else {
					// A missing file is reported and its name cleared as well.
					boxNotification(fileMessages[anim.NOT_FOUND], SWT.ICON_ERROR | SWT.OK);
					name = null;
				}
			}
		} else
			if (anim.fileOpenOK) {
				// Bild für lokale Kontrolle skalieren
				java.awt.Image localImg = bufImg.getScaledInstance(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, java.awt.Image.SCALE_SMOOTH);
				tftImg = new BufferedImage(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, BufferedImage.TYPE_INT_ARGB);
				tftImg.createGraphics().drawImage(localImg, 0, 0, null);
			}
		return new ReturnHelper(grafik, name, stream, tftImg);
	}

   // Bedient alle Klingeltasten, Darstellungen auf dem Display
   public void refreshTopLevelGUI(String parent, BufferedImage bufImg, BufferedImage bufImgStandby, KonfigurationsDaten lokalDat) {
      
      // Loads lokalDat into every widget and helper: cancels the preview timers, hands the object
      // to anim, dataTrans and guiExt, refills each tab, rebuilds colours, fonts and images,
      // resizes and redraws the bell arrays and restarts the preview. parent is the folder for
      // image files named in the data; bufImg and bufImgStandby, when given, are used instead of
      // reading files.
      int anzahl, i, j, help, index;
      boolean flag;
      // One-element array because FontDialog.setFontList takes an array.
      FontData []fds = new FontData[1];
      String fdArgExceptStr = null;
      boolean fdArgExceptFlag = false;
      
      // Both repaint timers are cancelled before konfDat is swapped.
      display.timerExec(-1, runnableAlways);
      display.timerExec(-1, runnableOnce);
      
      try {
         // Blocks the UI thread for one draw interval plus 10 ms.
         Thread.sleep(anim.drawInterval + 10);
      } catch (InterruptedException e1) {}
      
      // Every helper receives the same new object.
      konfDat = lokalDat;
      anim.setKonfDat(lokalDat);
      dataTrans.setKonfDat(lokalDat);
      guiExt.setKonfDat(lokalDat);
      
      // Betrieb Widgets
      talkDurationSpin.setSelection(konfDat.gespraechsdauer);
      // A stored 0 means unlimited, as in createGeneralTabGUI.
      boolean limited = konfDat.aktivierungsdauer > 0;
      if (limited) {
         activeDurationSpin.setSelection(konfDat.aktivierungsdauer);
      }
      activeUnlimitedBut.setSelection(!limited);
      activeDurationSpin.setEnabled(limited);
      activeDurationLabel.setEnabled(limited);
      
      doorOpenSpin.setSelection(konfDat.tueroeffnerzeit);
      doorCallSpin.setSelection(konfDat.rufdauer);
      doorOpenFunctionBut.setSelection(konfDat.tueroeffnerfunktion);
      
      // Reverse lookup of lcID in lcidTab; an unknown ID falls back to index 0.
      index = 0;
      for (int lcid : KonfigurationsDaten.lcidTab) {
         if (lcid == konfDat.lcID) {
            break;
         }
         index++;
      }
      if (index == KonfigurationsDaten.lcidTab.length) {
         index = 0;
      }
      languageCombo.select(index);
      
      typeSwitchCombo.select(konfDat.switchBoxTyp);
      flag = konfDat.switchBoxTyp > 1;
      oldSwitchBoxField.setText(konfDat.oldSwitchBoxPIN);
      oldSwitchBoxField.setEnabled(flag);
      newSwitchBoxField.setText(konfDat.newSwitchBoxPIN);
      newSwitchBoxField.setEnabled(flag);
      
      typeIOCombo.select(konfDat.ioModulTyp);
      flag = konfDat.ioModulTyp > 0;
      oldIOBoxField.setText(konfDat.oldIOBoxPIN);
      oldIOBoxField.setEnabled(flag);
      newIOBoxField.setText(konfDat.newIOBoxPIN);
      newIOBoxField.setEnabled(flag);
      
      // Rebuilds the contact list for the loaded box types, as abfrageTabSwitchChange does for bit
      // 0.
      kontaktCombo.removeAll();
      for (i = 0; i < switchbox.maxKontakte[konfDat.switchBoxTyp]; i++) {
         kontaktCombo.add(konfDat.kontakt.getItem(i));
      }
      // Start of the I/O contacts in konfDat.kontakt.
      anzahl = switchbox.maxKontakte[switchbox.maxKontakte.length-1];
      for (i = 0; i < iobox.maxKontakte[konfDat.ioModulTyp]; i++) {
         kontaktCombo.add(konfDat.kontakt.getItem(anzahl + i));
      }
      indexKontakt = 0;
      kontaktCombo.select(indexKontakt);
      
      // Suppresses myTextListener while names are set below.
      dontListen = true;
      for (i = 0; i < MAX_KLINGELTASTEN; i++) {
         switchBoxSpin[i].setMaximum(switchbox.maxTeilnehmer[konfDat.switchBoxTyp]);
         switchBoxSpin[i].setSelection(konfDat.klingel[i].switchBoxTln);
         for (j = 0; j < MAX_RUFNUMMERN_PRO_TASTE; j++) {
            numberList.get(i*MAX_RUFNUMMERN_PRO_TASTE + j).setText(konfDat.klingel[i].nummer[j]);
         }
         pinList.get(i).setText(konfDat.klingel[i].pin);
         
         forwardList.get(i).select(konfDat.klingel[i].weiter);
         
         flag = konfDat.klingel[i].farbenOderBilder;
         colorRadioList.get(i).setSelection(flag);
         pictRadioBut[i].setSelection(!flag);

         soundCheckList.get(i).setSelection(konfDat.klingel[i].klang);
         
         // Each bell colour is disposed before it is replaced, and its swatch is repainted.
         bellColor[i].dispose();
         bellColor[i] = new Color(display, konfDat.klingel[i].hintergrundfarbe1);
         GC gcKlingel = new GC(klingelColorImage[i]);
         gcKlingel.setBackground(bellColor[i]);
         gcKlingel.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
         gcKlingel.dispose();
         colorPushList.get(i).setImage(klingelColorImage[i]);
         
         bellTextColor[i].dispose();
         bellTextColor[i] = new Color(display, konfDat.klingel[i].vordergrundfarbe1);
         
         // Nicht lesbare Schriftangabe: Standardschrift verwenden und Meldung merken
         try {
            // A font string FontData cannot parse is replaced by the standard font and written
            // back to konfDat; the last exception text is shown once at the end.
            fds[0] = new FontData(konfDat.klingel[i].schrift);
         } catch (IllegalArgumentException iae) {
            fds[0] = standardFont[0];
            konfDat.klingel[i].schrift = fds[0].toString();
            fdArgExceptFlag = true;
            fdArgExceptStr = iae.toString();
         }
         // The old font is disposed before the new one replaces it.
         bellFont[i].dispose();
         bellFont[i] = new Font(display, fds[0]);
         
         fontDialog[i].setFontList(fds);
         fontDialog[i].setRGB(bellTextColor[i].getRGB());
         
         pictComboList.get(i).select(konfDat.klingel[i].grafikIndex);
         soundCombo[i].select(konfDat.klingel[i].klangIndex);
         
         namesList.get(i).setText(konfDat.klingel[i].name);
         
         // The door opener mode index selects the combo entry; only the time-controlled mode
         // enables its time button.
         help = konfDat.klingel[i].tuerAuf.modus;
         guiExt.doorModeList.get(i).select(help);
         flag = help == KonfigurationsDaten.TuerAufTaste.ZEITGESTEUERT;
         guiExt.doorButtonList.get(i).setEnabled(flag);
      }
      
      // Listening resumes before auswertungKontakte so later edits are handled normally.
      dontListen = false;
      auswertungKontakte(indexKontakt, true);
      
      // Clamps into the scale's range, as at creation.
      waveSpeedScale.setSelection(Math.min(Math.max(1, konfDat.ledSpeed), MAX_GESCHW_STUFE));
      anim.calculateWaveSpeed(konfDat.ledSpeed);
      
      brightnessBut.setSelection(konfDat.lichtsensor);
      
      tftBrightScale.setSelection(Math.min((int) (konfDat.lcd.helligkeit*100), BRIGHT_MAX));
      displColorRadioBut.setSelection(konfDat.lcd.farbenOderBilder);
      displColorPushBut.setEnabled(konfDat.lcd.farbenOderBilder);
      displPictRadioBut.setSelection(!konfDat.lcd.farbenOderBilder);
      displPictPushBut.setEnabled(!konfDat.lcd.farbenOderBilder);
      
      displColor.dispose();
      displColor = new Color(display, konfDat.lcd.hintergrundfarbe1);
      anim.displColor = new java.awt.Color(displColor.getRed(), displColor.getGreen(), displColor.getBlue());
      GC gcDispl = new GC(displColorImage);
      gcDispl.setBackground(displColor);
      gcDispl.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
      gcDispl.dispose();
      displColorPushBut.setImage(displColorImage);
      
      // The background graphic is loaded only when logo mode is off; condition is
      // farbenOderBilder, so a colour background skips reading the file.
      if (! konfDat.logotaste.aktiv) {
         ReturnHelper retHelp = openGraphicHandler(
               parent, bufImg, konfDat.lcd.farbenOderBilder, hintergrundGrafik, konfDat.lcd.grafikName, 
               dataTrans.tempImgArrayStream, anim.tftBackgrImg);
         
         hintergrundGrafik = retHelp.grafik;
         konfDat.lcd.grafikName = retHelp.name;
         dataTrans.tempImgArrayStream = retHelp.stream;
         anim.tftBackgrImg = retHelp.tftImg;
      }
      
      frameColor.dispose();
      frameColor = new Color(display, konfDat.rahmen.farbe);
      // Umrechnung in HSB
      frameHSBref = frameColor.getRGB().getHSB();
      frameScaleSelConst = frameHSBref[BRIGHT];      // Für Auswahl am Nachfolgencode vorbei retten
      // damit ist Ausgangshelligkeit auf 1.0 gestellt.
      RGB rgb = new RGB(frameHSBref[HUE], frameHSBref[SAT], 1.f);
      anim.frameColor = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
      frameBrightnessConst = frameHSBref[BRIGHT];
      GC gcFrame = new GC(frameColorImage);
      // Nicht die veränderte Farbe nehmen, sondern die ursprüngliche
      gcFrame.setBackground(frameColor);
      gcFrame.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
      gcFrame.dispose();
      frameColorBut.setImage(frameColorImage);
      
      // Initialisierungen
      frameRadioButChange.setSelection(false);
      // All frame widgets are reset first, then only the stored mode's controls are turned on.
      frameRadioButConst.setSelection(false);
      frameRadioButOff.setSelection(false);
      frameColorLabel.setEnabled(false);
      frameColorBut.setEnabled(false);
      frameBrightLabel.setEnabled(false);
      frameBrightScale.setEnabled(false);
      
      if (konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect.WECHSEL) {
         frameRadioButChange.setSelection(true);
         frameBrightLabel.setEnabled(true);
         frameBrightScale.setEnabled(true);
         frameBrightScale.setSelection(Math.min((int) (konfDat.rahmen.hellWechselnd*100), BRIGHT_MAX));
         
      } else if (konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect.KONSTANT) {
         frameRadioButConst.setSelection(true);
         frameColorLabel.setEnabled(true);
         frameColorBut.setEnabled(true);
         frameBrightLabel.setEnabled(true);
         frameBrightScale.setEnabled(true);
         frameBrightScale.setSelection(Math.min((int) (frameScaleSelConst*100), BRIGHT_MAX));
         
      } else {
         frameRadioButOff.setSelection(true);
      }

      // The house colour is rebuilt and both swatch and preview colour follow it.
      houseColor.dispose();
      houseColor = new Color(display, konfDat.rahmen.hausFarbe);
      anim.houseColor = new java.awt.Color(houseColor.getRed(), houseColor.getGreen(), houseColor.getBlue());
      houseColorSelection = true;
      GC houseGC = new GC(houseColorImage);
      houseGC.setBackground(houseColor);
      houseGC.fillRectangle(0, 0, COL_RECT_WIDTH, COL_RECT_HEIGHT);
      houseGC.dispose();
      houseColorBut.setImage(houseColorImage);

      anzahl = konfDat.tastenanzahl;
      // The saved count follows the loaded one, so leaving logo mode restores this file's count.
      tastenanzahlMerk = anzahl;
      klingelAnzahlSpin.setSelection(anzahl);
      
      posCombo.select(konfDat.getAlign(KonfigurationsDaten.EINZELTAST_SHIFT));
      beschrPosCombo.select(konfDat.getAlign(KonfigurationsDaten.BESCHRPOS_SHIFT));
      // Logo mode passes 0 so bell rows are disabled except bell 0 on the other tabs.
      widgetAktivierung(konfDat.logotaste.aktiv ? 0 : anzahl);
      
      klingelAnzahlSpin.setEnabled(! konfDat.logotaste.aktiv);
      beschrPosLabel.setEnabled( ! konfDat.logotaste.aktiv);
      beschrPosCombo.setEnabled( ! konfDat.logotaste.aktiv);
      
      namesLabel.setEnabled( ! konfDat.logotaste.aktiv);
      fontLabel.setEnabled( ! konfDat.logotaste.aktiv);
      backgrLabel.setEnabled( ! konfDat.logotaste.aktiv);
      soundLabel.setEnabled( ! konfDat.logotaste.aktiv);
      
      wholeActiveCheckBut.setSelection(konfDat.logotaste.aktiv);
      wholeLogoLabel.setEnabled(konfDat.logotaste.aktiv);
      wholeOpenBut.setEnabled(konfDat.logotaste.aktiv);
      wholeSoundLabel.setEnabled(konfDat.logotaste.aktiv);
      wholeSoundCheckBut.setSelection(konfDat.logotaste.klang);
      wholeSoundCheckBut.setEnabled(konfDat.logotaste.aktiv);
      wholeSoundCombo.select(konfDat.logotaste.klangIndex);
      wholeSoundCombo.setEnabled(konfDat.logotaste.aktiv &&  konfDat.logotaste.klang);
      wholeHearBut.setEnabled(konfDat.logotaste.aktiv &&  konfDat.logotaste.klang);
      
      // The logo passes condition false, so a named logo is always loaded; bufImg is also the
      // background argument, but only one of the two branches can run.
      if (konfDat.logotaste.aktiv) {
         ReturnHelper retHelp = openGraphicHandler(parent, bufImg, false, logoGrafik, konfDat.logotaste.grafikName, 
               dataTrans.tempLogoArrayStream, anim.tftLogoImg);
         
         logoGrafik = retHelp.grafik;
         konfDat.logotaste.grafikName = retHelp.name;
         dataTrans.tempLogoArrayStream = retHelp.stream;
         anim.tftLogoImg = retHelp.tftImg;
      } else {
         anim.tftLogoImg = null;     // Das in jedem Fall dann auch weg
      }
   
      codeKeyBut.setSelection(konfDat.codeschloss);
      codeKeyPin.setText(konfDat.codeschlossPin);
      
      // A standby graphic is loaded only for a mode other than normal.
      if (konfDat.betrieb.modus != KonfigurationsDaten.BetriebRadioSelect.NORMAL) {
         ReturnHelper retHelp = openGraphicHandler(parent, bufImgStandby, false, guiExt.standbyGrafik, konfDat.betrieb.grafikName, 
               dataTrans.tempStandbyArrayStream, anim.tftStandbyImg);
         
         guiExt.standbyGrafik = retHelp.grafik;
         konfDat.betrieb.grafikName = retHelp.name;
         dataTrans.tempStandbyArrayStream = retHelp.stream;
         anim.tftStandbyImg = retHelp.tftImg;
      } else {
         anim.tftStandbyImg = null;
      }
      // Cleared so the next repaint request is recorded fresh.
      anim.lastRepReq = null;

      // Initialisierungen
      guiExt.operateNormalRadioBut.setSelection(false);
      guiExt.operateStandbyRadioBut.setSelection(false);
      guiExt.operateTimeRadioBut.setSelection(false);
      // The open and show buttons of the operating mode tab follow the loaded mode.
      if (konfDat.betrieb.modus == KonfigurationsDaten.BetriebRadioSelect.NORMAL) {
         guiExt.operateNormalRadioBut.setSelection(true);
         guiExt.operateOpenBut.setEnabled(false);
         guiExt.operateShowBut.setEnabled(false);
         guiExt.operateShowBut.setText(guiExt.hideTxt);
         
      } else if (konfDat.betrieb.modus == KonfigurationsDaten.BetriebRadioSelect.STANDBY) {
         guiExt.operateStandbyRadioBut.setSelection(true);
         guiExt.operateOpenBut.setEnabled(true);
         flag = konfDat.betrieb.grafikName != null;
         guiExt.operateShowBut.setEnabled(flag);
         guiExt.operateShowBut.setText(flag ? guiExt.showTxt : guiExt.hideTxt);
         
      } else if (konfDat.betrieb.modus == KonfigurationsDaten.BetriebRadioSelect.ZEIT) {
         guiExt.operateTimeRadioBut.setSelection(true);
         guiExt.operateOpenBut.setEnabled(true);
         flag = konfDat.betrieb.grafikName != null;
         guiExt.operateShowBut.setEnabled(flag);
         guiExt.operateShowBut.setText(flag ? guiExt.showTxt : guiExt.hideTxt);
      }
      
      guiExt.inaktivTime.setHours(konfDat.betrieb.inaktiv.stunde);
      guiExt.inaktivTime.setMinutes(konfDat.betrieb.inaktiv.minute);
      guiExt.zugangTime.setHours(konfDat.betrieb.zugang.stunde);
      guiExt.zugangTime.setMinutes(konfDat.betrieb.zugang.minute);
      guiExt.standbyTime.setHours(konfDat.betrieb.standby.stunde);
      guiExt.standbyTime.setMinutes(konfDat.betrieb.standby.minute);


      // Same reallocation as the bell count spinner, for the loaded count; anzahl must be
      // 1..MAX_KLINGELTASTEN since it indexes klingelHeightTable at anzahl - 1.
      anim.klingelHeight = anim.klingelHeightTable[anzahl-1];
      anim.imArrayFarben = new int[anzahl][anim.klingelWidth * anim.klingelHeight];
      anim.imArrayBilder = new int[anzahl][];
      int grIndex;
      int scaleIndex = anzahl > 2 ?  (anzahl - 2) : 0;
      Rectangle r;
      for (i = 0; i < anzahl; i++) {
         grIndex = konfDat.klingel[i].grafikIndex;
         // scaleIndex für 1 2 3 4 Tasten: 0 0 1 2
         r = anim.klGrafik.scaledBounds[grIndex][scaleIndex];
         // Falls null hier NullPointerException
         anim.imArrayBilder[i] = new int[r.width * r.height];
         // Redraws each active bell into the freshly sized arrays.
         klingeltastenRedraw(i);
      }
      // The preview restarts only when anim's files loaded.
      if (anim.fileOpenOK) {
         anim.repBackgr = Animation.RepaintRequest.COMPLETE;
         if ((konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect.WECHSEL)
             || konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) <= 0){
            display.timerExec(anim.drawInterval, runnableAlways);
         } else {
            display.timerExec(anim.drawInterval, runnableOnce);
         }
      }
      
      // One message for the last unreadable font string, shown after the GUI is filled.
      if (fdArgExceptFlag) {
         boxNotification(fdArgExceptStr + Messages.getString("DlKonfTxt.190"), SWT.ICON_ERROR | SWT.OK);      // Schrift nicht anwendbar   
      }
   }

   // Construction, then colour and pixel setup, then the GUI; createTopLevelGUI returns only after
   // the window is closed and the display disposed.
   public static void main(String[] args) {
      DoorlineKonfig konfig = new DoorlineKonfig();
      // Must run before createTopLevelGUI, whose tabs paint swatches from the colours created
      // here.
      konfig.initWorkingVariables();
      konfig.createTopLevelGUI();
   }
}
