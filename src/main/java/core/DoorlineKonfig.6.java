package core;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import transfer.DatenTransfer;

public class DoorlineKonfig {
	
	// Größe Rufnummernfeld
	public static final int MAX_RUFNUMMER_LAENGE = 24;	// maximale Stellenzahl für Rufnummer
	public static final int MAX_KLINGELTASTEN = 4;
	public static final int MAX_RUFNUMMERN_PRO_TASTE = 2;
	
	private KonfigurationsDaten konfDat;

	// Abmessungen für diverse Layout-Parameter
	static final int TAB_MARGIN_WIDTH = 10;
	static final int TAB_MARGIN_HEIGHT = 10;
	static final int TAB_HOR_SPACING = 20;
	static final int TAB_VERT_SPACING = 15;
	static final int GROUP_MARGIN_WIDTH = 5;
	static final int GROUP_MARGIN_HEIGHT = 5;
	static final int GROUP_SPACING = 8;
	static final int CHECK_HOR_INDENT = 20;

	static class Weiterleitung {
    	static final int AUS		= 0;
    	static final int SOFORT		= 1;
    	static final int ZEIT		= 2;
    	private static final String text[] = new String[3];
	}
	
	public static class SchaltKont {
		private static final int RADIO_NACHWAHL = 0;
		private static final int RADIO_BEWEGUNG = 1;
		private static final int RADIO_KLINGEL = 2;
		private static final int RADIO_ZEIT = 3;
		private static final String texte[] = new String[4];
		public static final int KLINGEL = 0;
		public static final int BEWEGUNG = 16;
		public static final int NACHWAHL = 32;
		public static final int ZEIT = 48;
		// Funktionscode je Radio-Button (Index RADIO_*)
		private static final int table[] = {SchaltKont.NACHWAHL, SchaltKont.BEWEGUNG, SchaltKont.KLINGEL,
				SchaltKont.ZEIT};
	}
	
	// Objekte und Variable
	private final GUIExtension guiExt;
	private final Animation anim;
	public final Display display;
	private final FileDialog pictureFileDialog;
	
	public final String fileMessages[] = new String[3];
	
	/**
	 * Carries the results of the file dialog back to the caller, because openButtonHandler only
	 * returns success or failure.
	 */
	class ReturnHelper {
		File grafik;
		String name;
		ByteArrayOutputStream stream;
		BufferedImage tftImg;
		
		ReturnHelper(File grafik, String name, ByteArrayOutputStream stream, 
							BufferedImage tftImg) {
			this.grafik = grafik;
			this.name = name;
			this.stream = stream;
			this.tftImg = tftImg;
		}
	}
	
	// Mögliche Einträge Gesamttexte in Klingeltasten-Box
	final String tastenTxt[] = new String[MAX_KLINGELTASTEN];
	private final Label tastenLabelCalling[] = new Label [MAX_KLINGELTASTEN];
	
	private final ArrayList<Combo> forwardList = new ArrayList<Combo>(MAX_KLINGELTASTEN);   
	private final ArrayList<Text> numberList = new ArrayList<Text>(MAX_KLINGELTASTEN * MAX_RUFNUMMERN_PRO_TASTE);
	private final ArrayList<Text> pinList = new ArrayList<Text>(MAX_KLINGELTASTEN);
	
	private Combo kontaktCombo;
	private int indexKontakt;
	private final Button schaltRadioBut[] = new Button[SchaltKont.texte.length];
	private final ArrayList<Button> schaltTastList = new ArrayList<Button> (MAX_KLINGELTASTEN);
	private Button schaltTuerCheckBut, schaltHellCheckBut;
	private Button schaltTimeButton;
	private final String messageKontakt;
	private final SwitchBox switchbox;
	
	float frameBrightnessConst;
	boolean houseColorSelection;
	
	// einmaliges Neuzeichnen
	private final Runnable runnableOnce = new Runnable() {
		// Repaints the canvas exactly once; scheduled via timerExec after the drawing interval.
		@Override
		public void run() {
			canvas.repaint();
		}
	};
	
	private void createCallingNumbersGUI(final Composite comp) {
		final String headerTxt[] = {Messages.getString("DlKonfTxt.96"),
								Messages.getString("DlKonfTxt.97"),
								"PIN", Messages.getString("DlKonfTxt.99")};
		final Label[] headerLabel = new Label[headerTxt.length];	// Beschriftung
		
		// A temporary text field supplies the line height for the input field sizes and is
		// disposed right away.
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
		
		final Listener myComboSelector = new Listener() {
			public void handleEvent(Event e) {
				Combo combo = (Combo) e.widget;
				// The combo's position in forwardList equals the bell button index, because
				// exactly one combo is added per button in order.
				int index = forwardList.indexOf(combo);	// in 0...(max_klingel-1)
				int help = combo.getSelectionIndex();
				konfDat.klingel[index].weiter = help;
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

			    // Field width is character width times the maximum number of digits, so all 24
			    // digits fit without scrolling.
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
					// Number fields lie in numberList in button order, two per button, so button i
					// owns indices i*2 and i*2+1.
					numberList.get(i * MAX_RUFNUMMERN_PRO_TASTE + j).setEnabled(false);	// Rufnummer
				}
				pinInputField.setEnabled(false);
				forwardCombo.setEnabled(false);
			}
		}
	}	// end createCallingNumbersGUI()
	
	private void createSwitchGUI(final Composite comp) {
		final int START_INDEX = 0;
		indexKontakt = 0;
		final String tuerTxt, hellTxt;
		
		tuerTxt = Messages.getString("DlKonfTxt.100");
		hellTxt= Messages.getString("DlKonfTxt.101");

		final RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginWidth = TAB_MARGIN_WIDTH;
		layout.marginHeight = TAB_MARGIN_HEIGHT;
		layout.spacing = TAB_VERT_SPACING;				
		comp.setLayout(layout);

		final Listener schaltComboListener = new Listener() {
			public void handleEvent(Event e) {
				// Bit mask of the bell buttons that exist: with tastenanzahl 3 it is (1 << 3) - 1
				// = 0b0111, so bits of buttons beyond the configured count are ignored when
				// testing for an assigned button.
				int maske = (1 << konfDat.tastenanzahl) - 1;
				// Combo-Änderungen abfangen, wenn Klingel-Funktion ohne zugeordnete Taste gesetzt ist
				if (schaltRadioBut[SchaltKont.RADIO_KLINGEL].getSelection()
				&& ((konfDat.kontakt.taste[indexKontakt] & maske) == 0)) {
					if (boxNotification(messageKontakt, SWT.ICON_WARNING | SWT.YES | SWT.NO) == SWT.YES) {
						int selIndex = kontaktCombo.getSelectionIndex();
						String str = kontaktCombo.getItem(selIndex);
						// The combo shows item texts, so the contact index is found again by text;
						// this relies on the item texts being distinct.
						indexKontakt = konfDat.kontakt.indexOf(str);	// neuer Kontakt
						auswertungKontakte(indexKontakt, true);
					} else {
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
		
		final Listener schaltRadioListener = new Listener() {
			public void handleEvent(Event e) {
				// Switchbox-Typ 1: Kontakt mit Index 2 wird nicht geändert
				int switchBoxTyp = konfDat.switchBoxTyp;
				// For switch box type 1, contact index 2 keeps its function, and its dependent
				// controls are also left unchanged.
				if (switchBoxTyp == 1) {
					if (indexKontakt == 2)
						return;
				}
	
				Button button = (Button) e.widget;
				boolean sel = button.getSelection();
				int i ;
				// Radio buttons also fire on deselection; only the selection event stores a
				// function code, while both events enable or disable the dependent controls.
				if (sel) {	// Auswahl-Event
					for (i = 0; i < SchaltKont.table.length; i++) {
						if (button == schaltRadioBut[i]) {
							// The radio index is mapped through SchaltKont.table, so the RADIO_*
							// order and the table order must stay aligned.
							konfDat.kontakt.funktion[indexKontakt] = SchaltKont.table[i];
						}
					}
				}

				if (button == schaltRadioBut[SchaltKont.RADIO_KLINGEL]) {
					// Only the configured bell buttons are enabled; checkboxes above tastenanzahl
					// stay disabled.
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
				schaltRadioBeschriftung(indexKontakt);
			}
		};
		
		final Listener hellCheckListener = new Listener() {
			public void handleEvent(Event e) {
				konfDat.kontakt.hell[indexKontakt] = schaltHellCheckBut.getSelection();
			}
		};
		
		final Listener schaltCheckListener = new Listener() {		// one for all
			public void handleEvent(Event e) {
				Button button = (Button) e.widget;
				// One listener serves all checkboxes; the list position gives the bit number, so
				// the boxes must be added in button order.
				int indexTaste = schaltTastList.indexOf(button);
				if (button.getSelection())
					konfDat.kontakt.taste[indexKontakt] |= 1 << indexTaste;
				else
					konfDat.kontakt.taste[indexKontakt] &= ~(1 << indexTaste);
			}
		};
		
		final Listener timePushListener = new Listener() {
			public void handleEvent(Event e) {
				guiExt.createPhaseShell(konfDat.kontakt.phase[indexKontakt],
						konfDat.kontakt.getItem(indexKontakt));
			}
		};
		
		kontaktCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The widest item is added only to measure the width the combo needs, and it is removed
		// again before the real items are added.
		kontaktCombo.add(konfDat.kontakt.getWidestItem());			// hilfsweise für Breitenberechnung
		Point p = kontaktCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		kontaktCombo.remove(START_INDEX);
		kontaktCombo.setLayoutData(new RowData(p.x, SWT.DEFAULT));	// Höhe: Standard
		
		// The number of selectable contacts depends on the switch box type, which indexes
		// maxKontakte.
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
		
		grData = new GridData();				// je ein checkbox-Objekt je Klingeltaste
		grData.horizontalIndent = CHECK_HOR_INDENT;
		for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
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
		
		// Loads contact 0 into the controls; this has to run after all buttons exist because the
		// evaluation accesses them.
		auswertungKontakte(0,true);
	}	// end createSwitchGUI()
	
	// Animation
	void repaintCondition(Animation.RepaintRequest rep) {
		
		// TFT_DIM must not overwrite the last request or the show/hide button text, otherwise the
		// toggle state would be lost.
		if (rep != Animation.RepaintRequest.TFT_DIM) {				// Toggle-Button nicht überschreiben
			anim.lastRepReq = rep;
			String str;
			if (rep == Animation.RepaintRequest.TFT_STANDBY)
				str = guiExt.hideTxt;
			else
				str = guiExt.showTxt;
			guiExt.operateShowBut.setText(str);
		}

		// With the alternating frame no background request is stored here.
		if (konfDat.rahmen.frameSel != KonfigurationsDaten.FrameRadioSelect.WECHSEL) {
			// Without a request, the background follows the display setting: colour or image.
			if (rep == null)
				anim.repBackgr = konfDat.lcd.farbenOderBilder ? Animation.RepaintRequest.TFT_COLOR : Animation.RepaintRequest.TFT_IMAGE;
			else
				anim.repBackgr = rep;
		
			// A single repaint is scheduled only for wave selections ordered after WECHSEL in the
			// enum; the order of the enum constants therefore matters.
			if (konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) > 0)
				display.timerExec(anim.drawInterval, runnableOnce);
		}
	}

	boolean openButtonHandler(final ReturnHelper retHelp) {
		
		// Dateiauswahl-Dialog starten
		String path = pictureFileDialog.open();  
		if (path != null) {
			// Datei öffnen
			try {
				File file = new File(path);
				java.awt.Image localImg = ImageIO.read(file);
				// ImageIO.read returns null for files without a readable image format; this case
				// is reported as an error.
				if (localImg == null) {
					boxNotification(fileMessages[0], SWT.ICON_ERROR | SWT.OK);
					return false;
				}

				retHelp.grafik = file;
				retHelp.name = retHelp.grafik.getName();
				
				// The previous output stream is discarded because a new file was chosen.
				retHelp.stream = null;
			
				// File and name are already taken over even when fileOpenOK stops the image
				// preparation here.
				if (!anim.fileOpenOK)
					return false;
				
				// The image is scaled to the display size and drawn into a premultiplied ARGB
				// buffer; returns true only when this buffer is filled.
				localImg =  localImg.getScaledInstance (anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, java.awt.Image.SCALE_SMOOTH);
				retHelp.tftImg = new BufferedImage(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, BufferedImage.TYPE_INT_ARGB_PRE);
				retHelp.tftImg.createGraphics().drawImage(localImg,0,0,null);
				return true;
			} catch (IOException ex) {
				boxNotification(fileMessages[2], SWT.ICON_ERROR | SWT.OK);
				return false;
			}
		} else
			return false;	// Cancel
	}
	
	private void frameColorHandler(float[] hsb) {
		// Hue and saturation are kept at full brightness; the brightness is stored separately in
		// frameBrightnessConst.
		RGB rgb = new RGB(hsb[0], hsb[1], 1.0f);		// Farbton und Sättigung bei voller Helligkeit
		anim.frameColor = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
		frameBrightnessConst = hsb[2];
			
		// A colour change requires a complete redraw, not just the background.
		anim.repBackgr = Animation.RepaintRequest.COMPLETE;
		houseColorSelection = true;
			
		// As in repaintCondition, a single repaint is only scheduled for wave selections after
		// WECHSEL.
		if (konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) > 0)
			display.timerExec(anim.drawInterval, runnableOnce);
	}

}		// end class DoorlineKonfig
