package core;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import transfer.DatenTransfer;

/**
 * inkludiert Erweiterungen der Quick-Section und der GUI
 */
public class GUIExtension {
    /**
     * Software-Stand
     */
    private final String swStand = "1.4.0";
    /**
     * Referenz zur Klasse DoorlineKonfig, enthaelt die Basis-GUI
     */
    private final DoorlineKonfig            konfig;
    /**
     * Hilfsklasse fuer Animationen
     */
    private final Animation                 anim;
    /**
     * Referenz auf Konfigurationsdaten
     */
    private KonfigurationsDaten             konfDat;
    /**
     * Referenz auf Daten-Transfer
     */
    private final DatenTransfer             dataTrans;
    /**
     * Shell zur grafischen Repraesentation
     */
    private Shell shell;
    /**
     * Shell fuer Download-Anforderungen
     */
    private Shell updateShell;
    /**
     * thread fuer Downloads
     */
    private Thread copyKonfThread;
    private Thread copyFirmwareThread;
    /**
     * Hilfsliste fuer die vom Update-Server eingelesenen Firmwaredaten
     */
    private ArrayList<String> fwVerList = new ArrayList<String>();
    /**
     * FW-Dateiname
     */
    private String fwFileName;
    /**
     * Fortschritt beim Kopieren in der Anzeige
     */
    private int streamPos;
    /**
     * Letztgelesener Display-Code (zum Vergleich mit den vorhandenen FW)
     */
    private char displCodeFromDL;
    /**
     * einige Konstanten
     */
    private final String ok = Messages.getString("GUIExtTxt.0");
    private final String ja = Messages.getString("GUIExtTxt.2");
    private final String nein = Messages.getString("GUIExtTxt.3");
    private final String abbrechen = Messages.getString("GUIExtTxt.4");
    private final String TG_FWUPDATE_DLPRO = "https://www.vendor.example/fwupdate/DLPro/";
    private final String SETUP_FILENAME = "dp100setup.zip";
    private final String updateKonfTxt = Messages.getString("GUIExtTxt.7");
    private final String updateFirmwareTxt = Messages.getString("GUIExtTxt.8");
    /**
     * Label fuer Anzeigeschalter
     */
    final String showTxt = Messages.getString("GUIExtTxt.9"); //$NON-NLS-1$
	/**
	 * Label fuer Anzeigeschalter
	 */
	final String hideTxt = Messages.getString("GUIExtTxt.10"); //$NON-NLS-1$
	/**
	 * Label fuer Zeitbetrieb
	 */
	final String timeTxt = Messages.getString("GUIExtTxt.11"); //$NON-NLS-1$
    /**
     * File fuer Inhalte des Bildes im Datenspeicher
     */
    public  File standbyGrafik;
	
	Button operateNormalRadioBut;
	Button operateStandbyRadioBut;
	Button operateTimeRadioBut;
	Button operateOpenBut;
	Button operateShowBut;
	DateTime inaktivTime;
	DateTime zugangTime;
	DateTime standbyTime;
	final Label tastenLabelTuerAuf[] = new Label[DoorlineKonfig.MAX_KLINGELTASTEN];
	final ArrayList<Combo> doorModeList = new ArrayList<Combo>(DoorlineKonfig.MAX_KLINGELTASTEN);
	final ArrayList<Button> doorButtonList = new ArrayList<Button>(DoorlineKonfig.MAX_KLINGELTASTEN);
	Button weekdayButtons[][] = new Button[KonfigurationsDaten.PHASEN][7];
	DateTime startzeit[] = new DateTime[KonfigurationsDaten.PHASEN];
	DateTime endezeit[] = new DateTime[KonfigurationsDaten.PHASEN];

	/**
	 * Konstruktor, er erhaelt Referenzen zur DoorlineKonfig, Altdaten
	 * und Daten-Transfer
	 * @param konfig Referenz zur primaeren Konfigurations-Klasse
	 * @param konfDat Referenz auf Konfigurationsdaten
	 * @param anim Referenz zur Animations-Klasse
     * @param dataTrans Referenz zur Uebertragungsklasse
	 */
	GUIExtension(DoorlineKonfig konfig, KonfigurationsDaten konfDat,
            Animation anim, DatenTransfer dataTrans) {
		this.konfig = konfig;
		this.konfDat = konfDat;
        this.anim = anim;
        this.dataTrans = dataTrans;
	}
	
	/**
	* setzt nach der Reinitialisierung die neue Datenstruktur
	 */
	void setKonfDat(KonfigurationsDaten konfDat) {
		this.konfDat = konfDat;
	}

	/**
	 * Erzeugt den Betriebsmodus-Tab
	 * @param comp Composite des Tabs
	 */
	void createOperatingModeGUI(Composite comp) {
		int butWider = 10;
		String normTxt = Messages.getString("GUIExtTxt.12");
		String standbyTxt = Messages.getString("GUIExtTxt.13");
		String zeitTxt = Messages.getString("GUIExtTxt.14");
		String phaseInaktivTxt = Messages.getString("GUIExtTxt.15");
		String phaseZugangTxt = Messages.getString("GUIExtTxt.16");
		String phaseStandbyTxt = Messages.getString("GUIExtTxt.17");
		String openTxt = Messages.getString("GUIExtTxt.18");
		String uhr = Messages.getString("GUIExtTxt.19");
		String grafikTxt = Messages.getString("GUIExtTxt.20");

		operateOpenBut = new Button(comp, SWT.PUSH);
		operateShowBut = new Button(comp, SWT.PUSH);
		operateShowBut.setEnabled(false);

		// Hauptlayout
		FormLayout layout = new FormLayout();
		layout.marginWidth = DoorlineKonfig.TAB_MARGIN_WIDTH;
		layout.marginHeight = DoorlineKonfig.TAB_MARGIN_HEIGHT;
		layout.spacing = DoorlineKonfig.TAB_VERT_SPACING;
		comp.setLayout(layout);

		Group group = new Group(comp, SWT.SHADOW_NONE);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(0);
		group.setLayoutData(formData);

		FormLayout groupLayout = new FormLayout();
		groupLayout.marginWidth = DoorlineKonfig.GROUP_MARGIN_WIDTH;
		groupLayout.marginHeight = DoorlineKonfig.GROUP_MARGIN_HEIGHT;
		groupLayout.spacing = DoorlineKonfig.GROUP_SPACING + 12;
		group.setLayout(groupLayout);

		/* Handler am Normal-Radiobutton, schaltet den Oeffnen-Button frei, sobald ein anderer Modus gewaehlt ist */
		Listener operateNormalRadioButListener = new Listener() {
			public void handleEvent(Event e) {
				if (operateNormalRadioBut.getSelection() == true) {
					operateOpenBut.setEnabled(false);
                    operateShowBut.setEnabled(false);
					if (konfDat.betrieb.grafikName != null) {
						konfig.repaintCondition(
								                konfDat.logotaste.aktiv ? Animation.RepaintRequest.TFT_LOGO : null);
					}
				} else {
					operateOpenBut.setEnabled(true);
					if (konfDat.betrieb.grafikName != null) {
                        operateShowBut.setEnabled(true);
                        konfig.repaintCondition(Animation.RepaintRequest.TFT_STANDBY);
                    }
				}
			}
		};
		
		/* erster RadioButton usw. */
		operateNormalRadioBut = new Button(group, SWT.RADIO);
		operateNormalRadioBut.setText(normTxt);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(0);
		operateNormalRadioBut.setLayoutData(formData);
		operateNormalRadioBut.addListener(SWT.Selection,
				                                            operateNormalRadioButListener);
		if (KonfigurationsDaten.BetriebRadioSelect.NORMAL == konfDat.betrieb.modus) {
			operateNormalRadioBut.setSelection(true);
			operateOpenBut.setEnabled(false);
		}

		operateStandbyRadioBut = new Button(group, SWT.RADIO);
		operateStandbyRadioBut.setText(standbyTxt);
		formData = new FormData();
		formData.left = new FormAttachment(operateNormalRadioBut, 0,
				                                                    SWT.LEFT);
		formData.top = new FormAttachment(operateNormalRadioBut);
		operateStandbyRadioBut.setLayoutData(formData);
		if (KonfigurationsDaten.BetriebRadioSelect.STANDBY == konfDat.betrieb.modus) {
			operateStandbyRadioBut.setSelection(true);
		}

		operateTimeRadioBut = new Button(group, SWT.RADIO);
		operateTimeRadioBut.setText(zeitTxt);
		formData = new FormData();
		formData.left = new FormAttachment(operateStandbyRadioBut, 0,
				                                                    SWT.LEFT);
		formData.top = new FormAttachment(operateStandbyRadioBut);
		operateTimeRadioBut.setLayoutData(formData);
		if (KonfigurationsDaten.BetriebRadioSelect.ZEIT == konfDat.betrieb.modus) {
			operateTimeRadioBut.setSelection(true);
		}

		/* darunter Textanzeige zum Zeitbetrieb */
		Label phaseInaktivLabel = new Label(group, SWT.NONE);
		phaseInaktivLabel.setText(phaseInaktivTxt);
		formData = new FormData();
		formData.left = new FormAttachment(operateTimeRadioBut, DoorlineKonfig.CHECK_HOR_INDENT,
				                                                SWT.LEFT);
		formData.top = new FormAttachment(operateTimeRadioBut);
		phaseInaktivLabel.setLayoutData(formData);

		Label phaseZugangLabel = new Label(group, SWT.NONE);
		phaseZugangLabel.setText(phaseZugangTxt);
		formData = new FormData();
		formData.left = new FormAttachment(phaseInaktivLabel, 0, SWT.LEFT);
		formData.top = new FormAttachment(phaseInaktivLabel);
		phaseZugangLabel.setLayoutData(formData);

		Label phaseNummerLabel = new Label(group, SWT.NONE);
		phaseNummerLabel.setText(phaseStandbyTxt);
		formData = new FormData();
		formData.left = new FormAttachment(phaseZugangLabel, 0, SWT.LEFT);
		formData.top = new FormAttachment(phaseZugangLabel);
		phaseNummerLabel.setLayoutData(formData);

		/* breiteste Label wird genommen */
		GC gc = new GC(group);
		Label longerLabel = (gc.stringExtent(phaseInaktivTxt).x > gc
				.stringExtent(phaseZugangTxt).x) ? phaseInaktivLabel
				: phaseZugangLabel;
		if (gc.stringExtent(phaseStandbyTxt).x > gc.stringExtent(
				longerLabel.getText()).x) {
			longerLabel = phaseNummerLabel;
		}
		gc.dispose();

		/* Date/Time-Feld fuer "inaktiv" */
		inaktivTime = new DateTime(group, SWT.TIME | SWT.SHORT);
		formData = new FormData();
		formData.left = new FormAttachment(longerLabel);
		formData.top = new FormAttachment(phaseInaktivLabel, 0,
				                                              SWT.CENTER);
		inaktivTime.setLayoutData(formData);
		inaktivTime.setHours(konfDat.betrieb.inaktiv.stunde);
		inaktivTime.setMinutes(konfDat.betrieb.inaktiv.minute);

		/* Date/Time-Feld fuer "Zugang" */
		zugangTime = new DateTime(group, SWT.TIME | SWT.SHORT);
		formData = new FormData();
		formData.left = new FormAttachment(inaktivTime, 0, SWT.LEFT);
		formData.top = new FormAttachment(phaseZugangLabel, 0,
				                                              SWT.CENTER);
		zugangTime.setLayoutData(formData);
		zugangTime.setHours(konfDat.betrieb.zugang.stunde);
		zugangTime.setMinutes(konfDat.betrieb.zugang.minute);

		/* Date/Time-Feld fuer "StandBy" */
		standbyTime = new DateTime(group, SWT.TIME | SWT.SHORT);
		formData = new FormData();
		formData.left = new FormAttachment(inaktivTime, 0, SWT.LEFT);
		formData.top = new FormAttachment(phaseNummerLabel, 0, SWT.CENTER);
		standbyTime.setLayoutData(formData);
		standbyTime.setHours(konfDat.betrieb.standby.stunde);
		standbyTime.setMinutes(konfDat.betrieb.standby.minute);

		/* neben den 3 Date/Time-Feldern noch "Uhr" */
		Label uhrLabel1 = new Label(group, SWT.NONE);
		uhrLabel1.setText(uhr);
		formData = new FormData();
		formData.left = new FormAttachment(inaktivTime);
		formData.top = new FormAttachment(phaseInaktivLabel, 0,
				                                              SWT.CENTER);
		uhrLabel1.setLayoutData(formData);

		Label uhrLabel2 = new Label(group, SWT.NONE);
		uhrLabel2.setText(uhr);
		formData = new FormData();
		formData.left = new FormAttachment(uhrLabel1, 0, SWT.LEFT);
		formData.top = new FormAttachment(phaseZugangLabel, 0,
				                                              SWT.CENTER);
		uhrLabel2.setLayoutData(formData);

		Label uhrLabel3 = new Label(group, SWT.NONE);
		uhrLabel3.setText(uhr);
		formData = new FormData();
		formData.left = new FormAttachment(uhrLabel1, 0, SWT.LEFT);
		formData.top = new FormAttachment(phaseNummerLabel, 0,
				                                              SWT.CENTER);
		uhrLabel3.setLayoutData(formData);

		/* Open-Button unterhalb vom Radio-Kasten*/
		Listener operateOpenButListener = new Listener() {
			public void handleEvent(Event e) {
				DoorlineKonfig.ReturnHelper retHelp = konfig.new ReturnHelper(standbyGrafik, konfDat.betrieb.grafikName,
						                                       dataTrans.tempStandbyArrayStream, anim.tftStandbyImg);
				boolean repaint = konfig.openButtonHandler(retHelp);
				standbyGrafik = retHelp.grafik;
				konfDat.betrieb.grafikName = retHelp.name;
				if (konfDat.betrieb.grafikName != null) {
					operateShowBut.setEnabled(true);
				}
				dataTrans.tempStandbyArrayStream = retHelp.stream;
				anim.tftStandbyImg = retHelp.tftImg;
				if (repaint == true) {
					konfig.repaintCondition(Animation.RepaintRequest.TFT_STANDBY);
				}
			} // handle
		}; // lokaler Listener

		Listener operateShowButListener = new Listener() {
			public void handleEvent(Event e) {
				if (operateShowBut.getText() == showTxt) {
					konfig.repaintCondition(Animation.RepaintRequest.TFT_STANDBY);
				} else {
                    konfig.repaintCondition(konfDat.logotaste.aktiv ? Animation.RepaintRequest.TFT_LOGO : null);
				}
			} // handle
		}; // lokaler Listener
		
		operateOpenBut.setText(openTxt);
		formData = new FormData(DoorlineKonfig.PUSHBUT_WIDTH + butWider, SWT.DEFAULT);
		formData.right = new FormAttachment(group, 0, SWT.RIGHT);
		formData.top = new FormAttachment(group);
		operateOpenBut.setLayoutData(formData);
		operateOpenBut.addListener(SWT.Selection, operateOpenButListener);

		/* Text zur Show-Taste */ 
		Label grafikLabel = new Label(comp, SWT.NONE);
		grafikLabel.setText(grafikTxt);
		formData = new FormData();
		formData.left = new FormAttachment(group, 0, SWT.LEFT);
		formData.top = new FormAttachment(operateOpenBut, 0, SWT.CENTER);
		grafikLabel.setLayoutData(formData);

		/* Show-Button unterhalb Open */
		operateShowBut.setText(hideTxt);
		formData = new FormData(DoorlineKonfig.PUSHBUT_WIDTH + butWider, SWT.DEFAULT);
		formData.left = new FormAttachment(operateOpenBut, 0, SWT.LEFT);
		formData.top = new FormAttachment(operateOpenBut);
		operateShowBut.setLayoutData(formData);
		operateShowBut.addListener(SWT.Selection, operateShowButListener);

	} // Betriebsmodus-Tab

	/**
	 * Erzeugung eines Popup-Fensters zum Setzen der Phasen
	 * @param phasenArray Zeiger auf Phasen-array der veraenderten Taste
	 * @param name Namen der aktuellen Taste
	 */
	
	void createPhaseShell(final KonfigurationsDaten.TuerAufTaste.Schaltphase[] phasenArray, String name) {
		String[] headerTxt = {
				"",
				Messages.getString("GUIExtTxt.22"),
				Messages.getString("GUIExtTxt.23"),
				Messages.getString("GUIExtTxt.24") 
		};
		String phaseTxt = Messages.getString("GUIExtTxt.25");
		String weekdayTxt[] = {
				Messages.getString("GUIExtTxt.26"),
				Messages.getString("GUIExtTxt.27"),
				Messages.getString("GUIExtTxt.28"),
				Messages.getString("GUIExtTxt.29"),
				Messages.getString("GUIExtTxt.30"),
				Messages.getString("GUIExtTxt.31"),
				Messages.getString("GUIExtTxt.32")
		};

		shell = new Shell(konfig.topLevelShell, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setText(name);
		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = DoorlineKonfig.TAB_MARGIN_WIDTH;
		formLayout.marginHeight = DoorlineKonfig.TAB_MARGIN_HEIGHT;
		formLayout.spacing = DoorlineKonfig.TAB_VERT_SPACING;
		shell.setLayout(formLayout);

		ScrolledComposite sc1 = new ScrolledComposite(shell, SWT.V_SCROLL | SWT.BORDER);
		FormData formData = new FormData(SWT.DEFAULT, 480);
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(0);
		sc1.setLayoutData(formData);

		Composite comp = new Composite(sc1, SWT.NONE);
		sc1.setContent(comp);

		GridLayout gridLayout = new GridLayout(headerTxt.length, false);
		gridLayout.marginWidth = DoorlineKonfig.TAB_MARGIN_WIDTH;
		gridLayout.marginHeight = DoorlineKonfig.TAB_MARGIN_HEIGHT;
		gridLayout.horizontalSpacing = DoorlineKonfig.TAB_HOR_SPACING;
		gridLayout.verticalSpacing = DoorlineKonfig.TAB_VERT_SPACING;
		comp.setLayout(gridLayout);

		/* Headerzeile */
		for (int i = 0; i < headerTxt.length; i++) {
			Label headerLabel = new Label(comp, SWT.NONE);
			headerLabel.setText(headerTxt[i]);
			headerLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		}

		for (int i = 0; i < KonfigurationsDaten.PHASEN; i++) {
			final KonfigurationsDaten.TuerAufTaste.Schaltphase phase = phasenArray[i];
			/* am Anfang das Label */
			Label label = new Label(comp, SWT.NONE);
			label.setText(phaseTxt + (i + 1));
			/* dann die Wochentage */
			Group weekdayGroup = new Group(comp, SWT.NONE);
			RowLayout rowLayout = new RowLayout();
			weekdayGroup.setLayout(rowLayout);
			/* in der Config ist Bit 0 Sonntag, Bits 1..6 Montag bis Samstag;
			 * in der GUI steht Montag an Position 0 und Sonntag an Position 6 */
			int help = phase.wochentageAnfang;
			int sonntag = help & 1;
			help >>= 1;
			if (sonntag != 0) {
				/* Sonntag ans Ende der Liste schieben */
				help |= 0x40;
			}
			for (int j = 0; j < 7; j++) {
				weekdayButtons[i][j] = new Button(weekdayGroup, SWT.TOGGLE);
				/* Beschriftung des Wochentags */
				weekdayButtons[i][j].setText(weekdayTxt[j]);
				/* Buttons vorbelegen */
				if ((help & (1 << j)) != 0) {
					weekdayButtons[i][j].setSelection(true);
				}
			} // Schleife weekday
			/* und die Uhrzeit-Felder */
			startzeit[i] = new DateTime(comp, SWT.TIME | SWT.SHORT);
			/* fuelle die Felder mit Daten */
			startzeit[i].setHours(phase.anfang.stunde);
			startzeit[i].setMinutes(phase.anfang.minute);

			endezeit[i] = new DateTime(comp, SWT.TIME | SWT.SHORT);
			/* fuelle die Felder mit Daten */
			endezeit[i].setHours(phase.ende.stunde);
			endezeit[i].setMinutes(phase.ende.minute);
		}	// Schleife Phase
		
		comp.pack();

		/* Abbrechen und OK */
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(abbrechen);
		formData = new FormData(DoorlineKonfig.PUSHBUT_WIDTH, SWT.DEFAULT);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(sc1);
		cancelButton.setLayoutData(formData);
		cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				shell.close();
			}

		});

		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(ok);
		formData = new FormData(DoorlineKonfig.PUSHBUT_WIDTH, SWT.DEFAULT);
		formData.right = new FormAttachment(cancelButton);
		formData.top = new FormAttachment(sc1);
		okButton.setLayoutData(formData);
		okButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				/* lese Wochentag-Buttons */
				for (int i = 0; i < KonfigurationsDaten.PHASEN; i++) {
					final KonfigurationsDaten.TuerAufTaste.Schaltphase phase = phasenArray[i];
					phase.wochentageAnfang = 0;
					for (int j = 0; j < 6; j++) {
						if (weekdayButtons[i][j].getSelection() == true) {
							/* Montag erzeugt Bit 1 (2h), ... Samstag Bit 6 (40h) */
							phase.wochentageAnfang |= (2 << j);
						}
					}
					if (weekdayButtons[i][6].getSelection() == true) {
						/* Sonntag ist Bit 0 */
						phase.wochentageAnfang |= 1;
					}
					phase.wochentageEnde = phase.wochentageAnfang;
					/* lese Datumsfelder */
					KonfigurationsDaten.Schaltzeit von = konfDat.new Schaltzeit(startzeit[i].getHours(), startzeit[i].getMinutes());
					KonfigurationsDaten.Schaltzeit bis = konfDat.new Schaltzeit(endezeit[i].getHours(), endezeit[i].getMinutes());
					/* ist Startzeit groesser als Endezeit, so wird am naechsten Tag geschaltet */
					if (von.compareTo(bis) > 0) {
						int samstag = phase.wochentageEnde & 0x40;
						phase.wochentageEnde <<= 1;
						/* Samstag laeuft auf Sonntag (Bit 0) ueber */
						if (samstag != 0) {
							phase.wochentageEnde &= 0x7f;
							phase.wochentageEnde |= 1;
						}
					}
					phase.anfang = von;
					phase.ende = bis;
				}
				shell.close();
			} // OK handle
		});
		
		shell.pack();
		Point pTop = konfig.topLevelShell.getSize();
		Point pPhase = shell.getSize();
		shell.setLocation(konfig.xTop + (pTop.x - pPhase.x) / 2, konfig.yTop + (pTop.y
				- pPhase.y) / 2);
		shell.open();
	} // createPhaseShell
	
	/**
	* erzeugt den Karteikartenreiter Tuer Auf
	 * @param comp Composite des Tabs
	 */
	void createDoorOpenGUI(Composite comp) {
		String comboTxt[] = {
				Messages.getString("GUIExtTxt.33"),
				Messages.getString("GUIExtTxt.34"),
				Messages.getString("GUIExtTxt.35"),
		};
		
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = DoorlineKonfig.TAB_MARGIN_WIDTH;
		layout.marginHeight = DoorlineKonfig.TAB_MARGIN_HEIGHT;
		layout.horizontalSpacing = DoorlineKonfig.TAB_HOR_SPACING;
		layout.verticalSpacing = DoorlineKonfig.TAB_VERT_SPACING;
		comp.setLayout(layout);
		
		/* Moduswahl; nur Modus 2 schaltet den Zeit-Button frei */
		Listener myComboSelector = new Listener() {
			public void handleEvent(Event e) {
				Combo combo = (Combo) e.widget;
				/* liefert Taste, die veraendert wurde */
				int index = doorModeList.indexOf(combo);
				int help = combo.getSelectionIndex();
				konfDat.klingel[index].tuerAuf.modus = help;
				boolean b = (help == KonfigurationsDaten.TuerAufTaste.ZEITGESTEUERT);
				doorButtonList.get(index).setEnabled(b);
			} // handle
		}; // lokaler Listener
		
		Listener myButtonListener = new Listener() {
			public void handleEvent(Event e) {
				Button button = (Button) e.widget;
				int index = doorButtonList.indexOf(button);
				createPhaseShell(konfDat.klingel[index].tuerAuf.phase, konfig.tastenTxt[index]);
			} // handle
		}; // lokaler Listener

		for (int i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++) {
			/* Tastenname */
			tastenLabelTuerAuf[i] = new Label(comp, SWT.NONE);
			tastenLabelTuerAuf[i].setText(konfig.tastenTxt[i]);
			
			final Combo combo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
			combo.setItems(comboTxt);
			combo.select(konfDat.klingel[i].tuerAuf.modus);
			combo.addListener(SWT.Selection, myComboSelector);
			doorModeList.add(combo);
			
			final Button button = new Button(comp, SWT.PUSH);
			button.setText(timeTxt);
			if (konfDat.klingel[i].tuerAuf.modus != KonfigurationsDaten.TuerAufTaste.ZEITGESTEUERT) {
				button.setEnabled(false);
			}
			button.addListener(SWT.Selection, myButtonListener);
			doorButtonList.add(button);
			
			if (i >= konfDat.tastenanzahl) {
				tastenLabelTuerAuf[i].setEnabled(false);
				combo.setEnabled(false);
				button.setEnabled(false);
			}
		} // Tastenschleife
	} // Tuer Auf

	/**
	 * Erzeugung eines Popup-Fensters fuer Pin-Eingabe
	 */
	void createPINShell() {
		int MARGIN = 10;
		String labelOldTxt = Messages.getString("GUIExtTxt.36");
		String labelNewTxt = Messages.getString("GUIExtTxt.37");
		
		shell = new Shell(konfig.topLevelShell, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		FormLayout layout = new FormLayout();
		layout.marginWidth = MARGIN;
		layout.marginHeight = MARGIN;
		layout.spacing = MARGIN;
		shell.setLayout(layout);
		
		final Label labelOld = new Label(shell, SWT.NONE);
		labelOld.setText(labelOldTxt);
		final Text pinOldText = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		pinOldText.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		final Label labelNew = new Label(shell, SWT.NONE);
		labelNew.setText(labelNewTxt);
		final Text pinNewText = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		pinNewText.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		
		Button button = new Button(shell, SWT.PUSH);
		button.setText(ok);
		
		/* Breite der Felder ermitteln */
		GC gc = new GC(shell);
		/* ermittle, wie breit labelOldTxt und labelNewText sind */
		/* breites Label nimmt Text auf */
		final Label longerLabel = (gc.stringExtent(labelOldTxt).x > gc.stringExtent(labelNewTxt).x) ? labelOld : labelNew;
		/* ermittle Feldbreite fuer PIN */
		char c = 0x25cf; // schwarzer gefuellter Kreis
		char[] feld = new char[DatenTransfer.PIN_LIMIT_MAX + 1];
		Arrays.fill(feld, c);
		
		int width = gc.stringExtent(new String(feld)).x;
		gc.dispose();
		
		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(pinOldText, 0, SWT.CENTER);
		labelOld.setLayoutData(formData);
		
		formData = new FormData(width, SWT.DEFAULT);
		formData.left = new FormAttachment(longerLabel);
		formData.top = new FormAttachment(0);
		pinOldText.setLayoutData(formData);

		formData = new FormData();
		formData.left = new FormAttachment(labelOld, 0, SWT.LEFT);
		formData.top = new FormAttachment(pinNewText, 0, SWT.CENTER);
		labelNew.setLayoutData(formData);
		
		formData = new FormData(width, SWT.DEFAULT);
		formData.left = new FormAttachment(pinOldText, 0, SWT.LEFT);
		formData.top = new FormAttachment(pinOldText);
		pinNewText.setLayoutData(formData);

		formData = new FormData();
		formData.left = new FormAttachment(pinOldText, 0, SWT.LEFT);
		formData.right = new FormAttachment(pinOldText, 0, SWT.RIGHT);
		formData.top = new FormAttachment(pinNewText);
		button.setLayoutData(formData);

		Listener myButtonListener = new Listener() {
			public void handleEvent(Event e) {
		        String pin = pinNewText.getText();
				if (pin.length() < DoorlineKonfig.PIN_LIMIT_MIN) {
					String message = Messages.getString("GUIExtTxt.38") + DoorlineKonfig.PIN_LIMIT_MIN + Messages.getString("GUIExtTxt.39"); //$NON-NLS-1$ //$NON-NLS-2$
					konfig.boxNotification(message, SWT.ICON_ERROR | SWT.OK);
				} else {
					if (dataTrans.sendThread.isAlive() == false) {
						/* speichere beide PINs, die letzte und neue, zum Senden */
						dataTrans.latestPIN = pinOldText.getText();
						dataTrans.actualPIN = pin;
						/* starte den Thread zum Versenden der PIN */
						dataTrans.createProgressShell(konfig.pinMenuTxt);
                        dataTrans.sendThread = new Thread(dataTrans.new PinSending(), "BT-PinSending");
						dataTrans.sendThread.start();
					}
					shell.close();
				}
			} // Pin-OK handle
		};
		
		button.addListener(SWT.Selection, myButtonListener);
		/* Enter in den Textfeldern wirkt wie OK */
		pinOldText.addListener(SWT.DefaultSelection, myButtonListener);
		pinNewText.addListener(SWT.DefaultSelection, myButtonListener);
		pinNewText.addListener(SWT.Verify, konfig.myDigitVerifier);
		
		shell.pack();
		Point pTop = konfig.topLevelShell.getSize();
		Point pPin = shell.getSize();
		shell.setLocation(konfig.xTop + (pTop.x - pPin.x) / 2, konfig.yTop + (pTop.y
				- pPin.y) / 2);
		shell.open();
	} // createPINShell

    /**
     * kapselt die Browser-Aufrufe zu Webseiten in Listener
     */
    private Listener openWebpage = new Listener() {
        @Override
        public void handleEvent(Event event) {
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            
            if ((desktop != null) && (desktop.isSupported(Desktop.Action.BROWSE))) {
                try {
                    desktop.browse(URI.create(event.text));
                } catch (IOException ioe) {
                    konfig.boxNotification(Messages.getString("GUIExtTxt.41") + ioe.toString(), SWT.ICON_ERROR | SWT.OK); //$NON-NLS-1$
                }
            }
        } // handler
    }; // Listener

	/**
	 * Erzeugung eines Popup-Fensters, das das Programm und den Hersteller vorstellt
	 */
	void createAboutShell() {
		String label1Txt = "Doorline Pro Konfigurator";
		String label2Txt = Messages.getString("GUIExtTxt.43") + swStand;
		String label3Txt = "(C) 2015, <a href=\"http://www.vendor.example/de/\">Vendor Devices Ltd.</a>";
		int MARGIN = 10;
		
		shell = new Shell(konfig.topLevelShell, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		FormLayout layout = new FormLayout();
		layout.marginWidth = MARGIN;
		layout.marginHeight = MARGIN;
		layout.spacing = MARGIN;
		shell.setLayout(layout);

		/* obere linke Ecke, Logo */
		Label imageLabel = new Label(shell, SWT.NONE);
		imageLabel.setImage(konfig.tgIcon);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(0);
		imageLabel.setLayoutData(formData);
		
		/* neben Logo mein Programm */
		Label label1 = new Label(shell, SWT.NONE);
		label1.setText(label1Txt);
		formData = new FormData();
		formData.left = new FormAttachment(imageLabel);
		formData.top = new FormAttachment(0);
		label1.setLayoutData(formData);

		/* dann Programmstand */
		Label label2 = new Label(shell, SWT.NONE);
		label2.setText(label2Txt);
		formData = new FormData();
		formData.left = new FormAttachment(label1, 0, SWT.LEFT);
		formData.top = new FormAttachment(label1);
		label2.setLayoutData(formData);
		
		/* dann Hersteller */
		Link label3 = new Link(shell, SWT.NONE);
		label3.setText(label3Txt);
		formData = new FormData();
		formData.left = new FormAttachment(label1, 0, SWT.LEFT);
		formData.top = new FormAttachment(label2);
		label3.setLayoutData(formData);
        label3.addListener(SWT.Selection, openWebpage);
		
		/* und OK */
		Button button = new Button(shell, SWT.PUSH);
		button.setText(ok);
		formData = new FormData(DoorlineKonfig.PUSHBUT_WIDTH, SWT.DEFAULT);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(label3);
		button.setLayoutData(formData);
		button.setFocus();
		
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				shell.close();
			} // OK
		});
		
		shell.pack();
		Point pTop = konfig.topLevelShell.getSize();
		Point pPin = shell.getSize();
		shell.setLocation(konfig.xTop + (pTop.x - pPin.x) / 2, konfig.yTop + (pTop.y
				- pPin.y) / 2);
		shell.open();
	} // createAboutShell

    /**
     * prueft die Typkennung am Anfang der Firmware-Datei und startet bei passendem
     * Geraetetyp den Upload-Thread
     */
    void startFirmwareUpdate(String fileName, String threadName) {
        if (dataTrans.sendThread.isAlive()) {
            return;
        }
        if (fileName == null) {
            return;
        }
        String firmwareIdentPro = "DoorLine Pro DP-101"; 
        String firmwareIdentExklusiv = "DoorLine Pro Exclusive"; 
        String firmwareIdent = (konfig.einst.geraeteTyp == DoorlineKonfig.GeraeteTypen.TYP_DL_PRO) ?
                firmwareIdentPro : firmwareIdentExklusiv;
            konfig.firmwareFile = new File(fileName);
            try (FileInputStream fis = new FileInputStream(konfig.firmwareFile)) {
                /* erste 256 Bytes lesen */
                byte[] fileBuf = new byte[256];
                fis.read(fileBuf);
                /* vergleiche auf Typ-Identifikation */
                try (ByteArrayInputStream bis = new ByteArrayInputStream(fileBuf);
                        BufferedReader brd = new BufferedReader(new InputStreamReader(bis));) {
                    StreamTokenizer st = new StreamTokenizer(brd);
                    st.resetSyntax();
                    st.whitespaceChars('\u0000', '\u001F');
                    st.wordChars('\u0020', '\u007E');
                    st.wordChars('\u00A0', '\u00FF');

                    if ((st.nextToken() == StreamTokenizer.TT_WORD)
                            && (st.sval.startsWith(firmwareIdent) == true)) {
                        /* naechstes Wort ist die Versionskennung */
                        if (st.nextToken() == StreamTokenizer.TT_WORD) {
                            dataTrans.preliminaryVersion = st.sval;
                        }
                    } else {
                        konfig.boxNotification(Messages.getString("GUIExtTxt.47"), SWT.ICON_ERROR | SWT.OK); //$NON-NLS-1$
                        return;
                    }
                }

                dataTrans.createProgressShell(konfig.firmwareUpdateMenuTxt);
                dataTrans.sendThread = new Thread(dataTrans.new UploadSending(true), threadName);
                dataTrans.sendThread.start();
            } catch (IOException ioe) {
                String errorText = dataTrans.exceptNotification(ioe, Messages.getString("GUIExtTxt.48")); //$NON-NLS-1$
                konfig.boxNotification(errorText, SWT.ICON_ERROR | SWT.OK);
            }
    }

    /**
     * generische Meldung fuer Zugriffe auf den Server
     * @param ioe   Ausnahme-Meldung
     */
    private void exceptionOnDownload(IOException ioe) {
        String str;
        if (ioe instanceof FileNotFoundException) {
            str = dataTrans.exceptNotification(ioe, Messages.getString("GUIExtTxt.49")); //$NON-NLS-1$
        } else {
            str = dataTrans.exceptNotification(ioe, Messages.getString("GUIExtTxt.50")); //$NON-NLS-1$
        }
        konfig.display.asyncExec(new Runnable() {
            public void run() {
                konfig.boxNotification(str, SWT.ICON_ERROR | SWT.OK);
                if (updateShell.isDisposed() == false)
                    updateShell.close();
            }
        });
    }

    /**
     * kopiert eine Datei vom Server,  auf nicht ausreichenden Datenpfad und andere "normale" Zugriffsfehler wird
     * hingewiesen und die Shell geschlossen <br>
     * mit Hilfe des Shells und mehrerer Variablen wird Feedback dem Nutzer gegeben
     * <p> nicht moeglicher Zugriff wird ueber exceptionOnDownload gemeldet
     * @param source    Url der Datei
     * @param target    Zieldateiname incl. Pfad
     * @param label     Feedback-Label
     * @param endTxt    Endetext auf Label
     * @param bar       zugehoeriger Fortschrittbalken
     */
    private void copyFileFromServer(String source, String target, final Label label,
            final String endTxt, final ProgressBar bar) {
        URLConnection urlConn;
        try {
            urlConn = new URL(source).openConnection();
        } catch (IOException ioe) {
            exceptionOnDownload(ioe);
            return;
        }
        try (InputStream in = urlConn.getInputStream();
                FileOutputStream fos = new FileOutputStream(target)) {
            byte[] buffer = new byte[131_072];
            streamPos = 0;
            final int size = urlConn.getContentLength();
            int count;
            // Reads to the end of the stream; a server may send no length (-1).
            while ((count = in.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
                streamPos += count;
                konfig.display.syncExec(new Runnable() {
                    public void run() {
                        if (updateShell.isDisposed() == false) {
                            int sel = (int)((long) streamPos * bar.getMaximum() / size);
                            bar.setSelection(sel);
                        }
                    }
                });
            }
            // A connection that ends before the announced length is a failed download.
            if (streamPos < size)
                throw new EOFException();
            konfig.display.asyncExec(new Runnable() {
                public void run() {
                    if (updateShell.isDisposed() == false) {
                        label.setText(endTxt);
                        label.pack();
                        updateShell.layout();
                        updateShell.pack();
                    }
                }
            });
        } catch (IOException ioe) {
            exceptionOnDownload(ioe);
        }
    }
    
    /**
     * Expander, Vorinstanz des Kopierens vom Server
     * @param fileName Name der Datei
     * @param button    gedrueckter Button, unter dem Label und Balken angeordnet werden
     * @param label     Feedback-Label
     * @param bar       zugehoeriger Fortschrittbalken
     * @return Pfadname, null, falls gecanceled wurde
     */
    private String expandUpdateInfoShell(String fileName, Button button, Label label,
            ProgressBar bar) {
        File dir = new File(System.getProperty(DoorlineKonfig.USER_HOME), DoorlineKonfig.DATA_DIRECTORYNAME);
        String parent = dir.getPath();

        /* liefert Mantel des File-Requesters */
        FileDialog saveDialog = new FileDialog(konfig.topLevelShell, SWT.NONE | SWT.SAVE);
        saveDialog.setFilterPath(parent);
        saveDialog.setFileName(fileName);
        saveDialog.setOverwrite(true);
        /* fehlt das Default-Verzeichnis, wird auf das Home-Verzeichnis ausgewichen */
        File file = new File(saveDialog.getFilterPath());
        if (file.exists() == false) {
            konfig.boxNotification(dataTrans.stdDirectoryNotApplied, SWT.ICON_WARNING | SWT.OK);
            saveDialog.setFilterPath(System.getProperty(DoorlineKonfig.USER_HOME));
        }
        /* liefert String mit Filepfadname bzw. null */
        String path = saveDialog.open();
        if (path != null) {
            label.setText(Messages.getString("GUIExtTxt.51"));
            FormData formData = new FormData();
            formData.left = new FormAttachment(0);
            formData.top = new FormAttachment(button);
            label.setLayoutData(formData);
            formData = new FormData();
            formData.left = new FormAttachment(0);
            formData.right = new FormAttachment(100);
            formData.top = new FormAttachment(label);
            bar.setLayoutData(formData);
            updateShell.setActive();
            updateShell.layout();
            updateShell.pack();
        }
        return path;
    }

    private Listener yesForKonfigurator = new Listener() {
        public void handleEvent(Event e) {
            if (copyKonfThread == null) {
                final Label label2 = new Label(updateShell, SWT.NONE);
                final ProgressBar progressBar = new ProgressBar(updateShell, SWT.HORIZONTAL);
                /* vorinstanz zum Zugriff auf den File-Folder */
                String target = expandUpdateInfoShell(SETUP_FILENAME, (Button) e.widget, label2, progressBar);
                if (target != null) {
                    copyKonfThread = new Thread(new Runnable() {
                        public void run() {
                            String source = TG_FWUPDATE_DLPRO + SETUP_FILENAME;
                            String endTxt = Messages.getString("GUIExtTxt.52");
                            copyFileFromServer(source, target, label2, endTxt, progressBar);
                        }
                    });
                    copyKonfThread.start();
                }
            }
        } // handle
    }; // Listener

    private Listener yesForFirmware = new Listener() {
        public void handleEvent(Event e) {
            if (copyFirmwareThread == null) {
                final Label label2 = new Label(updateShell, SWT.NONE);
                final ProgressBar progressBar = new ProgressBar(updateShell, SWT.HORIZONTAL);
                /* vorinstanz zum Zugriff auf den File-Folder */
                String target = expandUpdateInfoShell(fwFileName, (Button) e.widget, label2, progressBar);
                if (target != null) {
                    copyFirmwareThread = new Thread(new Runnable() {
                        public void run() {
                            String source = TG_FWUPDATE_DLPRO + fwFileName;
                            String endTxt = Messages.getString("GUIExtTxt.53");
                            copyFileFromServer(source, target, label2, endTxt, progressBar);
                        }
                    });
                    copyFirmwareThread.start();
                }
            }
        } // handle
    }; // Listener

    /**
     * Erzeugung eines Popup-Fensters, das zu einem Update auffordert, Externe Verlinkungen moeglich
     * @param infoText  Information vor dem Link
     * @param yesButtonListener Ereignis des Ja-Buttons
     */
    private void createUpdateInfoShell(String infoText, Listener yesButtonListener) {
        String aenderungenTxt = Messages.getString("GUIExtTxt.54") + TG_FWUPDATE_DLPRO + Messages.getString("GUIExtTxt.55");
        final String anleitungsID[] = { "150100", "115292" };
        String anleitungTxt = Messages.getString("GUIExtTxt.58") + anleitungsID[konfig.einst.geraeteTyp.ordinal()]
                + Messages.getString("GUIExtTxt.59");
        int MARGIN = 10;

        updateShell = new Shell(konfig.topLevelShell, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        FormLayout layout = new FormLayout();
        layout.marginWidth = MARGIN;
        layout.marginHeight = MARGIN;
        layout.spacing = MARGIN;
        updateShell.setLayout(layout);

        Label label1 = new Label(updateShell, SWT.NONE);
        label1.setText(infoText);
        FormData formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(0);
        label1.setLayoutData(formData);

        /* dann Aenderungen Link */
        final Link link1 = new Link(updateShell, SWT.NONE);
        link1.setText(aenderungenTxt);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(label1);
        link1.setLayoutData(formData);
        link1.addListener(SWT.Selection, openWebpage);

        final Link link2 = new Link(updateShell, SWT.NONE);
        link2.setText(anleitungTxt);
        formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(link1);
        link2.setLayoutData(formData);
        link2.addListener(SWT.Selection, openWebpage);

        /* Ja-Button */
        final Button yesButton = new Button(updateShell, SWT.PUSH);
        yesButton.setText(ja);
        formData = new FormData(DoorlineKonfig.PUSHBUT_WIDTH, SWT.DEFAULT);
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(link2);
        yesButton.setLayoutData(formData);
        yesButton.setFocus();

        yesButton.addListener(SWT.Selection, yesButtonListener);

        /* Nein-Button */
        Button noButton = new Button(updateShell, SWT.PUSH);
        noButton.setText(nein);
        formData = new FormData(DoorlineKonfig.PUSHBUT_WIDTH, SWT.DEFAULT);
        formData.right = new FormAttachment(100);
        formData.top = new FormAttachment(yesButton, 0, SWT.TOP);
        noButton.setLayoutData(formData);
        noButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                updateShell.close();
            } // schliesst die aktuelle Shell
        });

        updateShell.pack();
        Point pTop = konfig.topLevelShell.getSize();
        Point pPin = updateShell.getSize();
        updateShell.setLocation(konfig.xTop + (pTop.x - pPin.x) / 2, konfig.yTop + (pTop.y
                - pPin.y) / 2);
        updateShell.open();
    } // createUpdateInfoShell
    
       /**
     * prueft, ob aktuellere Daten auf dem Update-Server liegen
     */
    void checkVersionFile() {
        /* Abfrage im Hintergrund-Thread */
        (new Thread(new Runnable() {
            public void run() {
                URI uri = URI.create(TG_FWUPDATE_DLPRO + "version.txt");
                /* Beginn des Lesens */
                try (BufferedReader br = new BufferedReader(new InputStreamReader(uri.toURL().openStream()));) {
                    /* erstmal Konfi und FW auslesen */
                    String strKonf = br.readLine();
                    System.out.println(strKonf);
                    String strFw;
                    while ((strFw = br.readLine()) != null) {
                        fwVerList.add(strFw);
                        System.out.println(strFw);
                    }
                    if (swStand.equals(strKonf) == false) {
                        konfig.display.asyncExec(new Runnable() {
                            public void run() {
                                /* erzeuge Updateinfo-Shell */
                                createUpdateInfoShell(updateKonfTxt, yesForKonfigurator);
                            } // erzeugt Meldung fuer neueres Konfi.
                        }); // runnable
                    } // strKonf anders
                } catch (IOException ioe) {
                    System.out.println(ioe.toString());
                }
            } // runnable
        })).start();
    }
    
    /**
     * Vergleich der Geraete-Firmware mit den Versionen vom Update-Server
     */
    public void checkFirmwareVersions() {
        String prefix[] = { "Pro101", "Excl", "DLPEdis" };
        String actualPrefix = prefix[dataTrans.internerTyp];
        /* Versionscheck nur einmal, bei eingeschalteter Update-Pruefung und bekannter Firmwareversion */
        if ((konfig.einst.updateFlag == true)
                && (displCodeFromDL == 0)
                && (dataTrans.firmwareVersion != null)) {
            /* letztes Zeichen ist der Display-Code */
            int len = dataTrans.firmwareVersion.length();
            displCodeFromDL = dataTrans.firmwareVersion.charAt(len - 1);
            if (Character.isDigit(displCodeFromDL)) {
                /* Ziffer statt Display-Code: als 'u' behandeln */
                displCodeFromDL = 'u';
                actualPrefix = prefix[0];
            }
            /*
             * erste FW mit gleichem Display-Code und Prefix, aber anderer Version waehlen
             */
            for (String ver : fwVerList) {
                len = ver.length();
                char displCodeFromList = ver.charAt(len - 1);
                /* extrahiere die Version hinter dem '-' */
                String pureVer = ver.substring(ver.indexOf('-') + 1);
                if ((displCodeFromDL == displCodeFromList) && ver.startsWith(actualPrefix)
                        && (dataTrans.firmwareVersion.equals(pureVer) == false)) {
                    /* abweichende Firmware gefunden */
                    fwFileName = "Firmware_" + actualPrefix + "_V" + pureVer + ".bin";
                    konfig.display.asyncExec(new Runnable() {
                        public void run() {
                            /* erzeuge Updateinfo-Shell */
                            createUpdateInfoShell(updateFirmwareTxt, yesForFirmware);
                        } // runnable
                    });
                    break;
                }
            } // Listen-Iteration
        }
    } // checkFirmwareVersions

}
