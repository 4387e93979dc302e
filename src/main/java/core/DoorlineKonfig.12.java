package core;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import transfer.DatenTransfer;

/**
 * Das Hauptprogramm der doorLine Konfiguration
 */
public class DoorlineKonfig {
   
   static final int               MAX_GESCHW_STUFE      = 0X0C;
   public static final int        MAX_KLINGELTASTEN     = 0X04;
   public static final int        MAX_RUFNUMMERN_PRO_TASTE     = 0X02;  
 
   private final GUIExtension     guiExt;
   private final Animation        anim;
   private KonfigurationsDaten    konfDat;
   private final DatenTransfer    dataTrans;
   public final Display           display;
   public FontData[]              standardFont;

   public Color []                bellColor = new Color[MAX_KLINGELTASTEN];
   public Color []                bellTextColor = new Color[MAX_KLINGELTASTEN];
   public Color                   displColor;
   public Color                   frameColor;
   public Color                   houseColor;
   public Font []                 bellFont = new Font[MAX_KLINGELTASTEN];

   private Image                  displColorImage;
   private Image                  frameColorImage;
   private Image                  houseColorImage;
   private Image[]                klingelColorImage = new Image[MAX_KLINGELTASTEN];
   private float[]                frameHSBref;
   private float                  frameScaleSelConst;

   private int                    indexKontakt;
   private int                    tastenanzahlMerk;
   private boolean                dontListen;
   public File                    hintergrundGrafik;
   public File                    logoGrafik;
   
   float                          frameBrightnessConst;
   boolean                        houseColorSelection;
   
   // Konfiguration und Aktivieren
   private final SwitchBox switchbox;
   private final IOBox iobox;

   private       Label            activeDurationLabel;
   private       Button           doorOpenFunctionBut;
   
   private       Combo            typeSwitchCombo;
   private       Combo            typeIOCombo;
   private       Text             oldSwitchBoxField;
   private       Text             newSwitchBoxField;
   private       Text             oldIOBoxField;
   private       Text             newIOBoxField;
   private final Spinner[]        switchBoxSpin = new Spinner[MAX_KLINGELTASTEN];
   private       Spinner          talkDurationSpin;
   private       Spinner          activeDurationSpin;
   private       Spinner          doorOpenSpin;
   private       Spinner          doorCallSpin;
   private       Button           activeUnlimitedBut;
   private       Combo            languageCombo;
   
   // Tastenwidgets
   private final ArrayList<Combo> forwardList = new ArrayList<Combo>(MAX_KLINGELTASTEN);
   private final ArrayList<Text>  numberList = new ArrayList<Text>(MAX_KLINGELTASTEN * MAX_RUFNUMMERN_PRO_TASTE);
   private final ArrayList<Text>  pinList = new ArrayList<Text>(MAX_KLINGELTASTEN);
   
   // Darstellung Widgets
   private       Combo            kontaktCombo;
   private       Button           displColorRadioBut;
   private       Button           displColorPushBut;
   private       Button           displPictRadioBut;
   private       Button           displPictPushBut;
   
   private       Button           frameRadioButChange;
   private       Button           frameRadioButConst;
   private       Button           frameRadioButOff;
   private       Button           frameColorBut;
   private       Button           houseColorBut;
   private       Scale            waveSpeedScale;
   private       Scale            tftBrightScale;
   private       Scale            frameBrightScale;
   private       Label            frameColorLabel;
   private       Label            frameBrightLabel;
   private       Button           brightnessBut;

   // Klingeltasten Widgets   
   private final ArrayList<Button> colorRadioList = new ArrayList<Button>(MAX_KLINGELTASTEN);
   private final ArrayList<Button> colorPushList = new ArrayList<Button>(MAX_KLINGELTASTEN);
   private final ArrayList<Combo>  pictComboList = new ArrayList<Combo>(MAX_KLINGELTASTEN);
   private final Button []         pictRadioBut = new Button[MAX_KLINGELTASTEN];
   private final ArrayList<Button> soundCheckList = new ArrayList<Button>(MAX_KLINGELTASTEN);
   private final ArrayList<Text>   namesList = new ArrayList<Text>(MAX_KLINGELTASTEN);
   private final FontDialog []     fontDialog = new FontDialog[MAX_KLINGELTASTEN];
   
   private       Spinner           klingelAnzahlSpin;
   private       Label             beschrPosLabel;
   private       Label             namesLabel;
   private       Label             fontLabel;
   private       Label             backgrLabel;
   private       Label             soundLabel;
   private       Label             wholeLogoLabel; 
   private       Label             wholeSoundLabel;
   private       Button            wholeActiveCheckBut;
   private       Button            wholeOpenBut;
   private       Button            wholeSoundCheckBut;
   private       Button            wholeHearBut;
   private       Combo             posCombo;
   private       Combo             beschrPosCombo;
   private final Combo []          soundCombo = new Combo[MAX_KLINGELTASTEN];
   private       Combo             wholeSoundCombo;
   
   private       Button            codeKeyBut;
   private       Text              codeKeyPin;
      
   
   private final Runnable runnableAlways = new Runnable() {
      public void run () {
         canvas.repaint();
         display.timerExec(anim.drawInterval, this);
      }
   };

   // Bedient alle Klingeltasten, Darstellungen auf dem Display
   public void refreshTopLevelGUI(String parent, BufferedImage bufImg, BufferedImage bufImgStandby, KonfigurationsDaten lokalDat) {
      
      int anzahl, i, j, help, index;
      boolean flag;
      FontData []fds = new FontData[1];
      String fdArgExceptStr = null;
      boolean fdArgExceptFlag = false;
      
      // Stop both repaint timers before swapping the configuration: passing -1 to timerExec
      // cancels a pending run of that Runnable, so neither repaint loop draws from a half-replaced
      // configuration.
      display.timerExec(-1, runnableAlways);
      display.timerExec(-1, runnableOnce);
      
      try {
         // Wait one draw interval plus 10 ms so a repaint already started by the canceled timer
         // can finish before the shared objects below are replaced.
         Thread.sleep(anim.drawInterval + 10);
      } catch (InterruptedException e1) {}
      
      // All collaborators must get the same configuration object; the animation, transfer and GUI
      // extension each keep their own reference.
      konfDat = lokalDat;
      anim.setKonfDat(lokalDat);
      dataTrans.setKonfDat(lokalDat);
      guiExt.setKonfDat(lokalDat);
      
      // Betrieb Widgets
      talkDurationSpin.setSelection(konfDat.gespraechsdauer);
      // An activation duration of zero or less means unlimited; the spinner then keeps its
      // previous value but is disabled.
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
      
      index = 0;
      // Search for the configured locale ID in lcidTab; the combo entries are assumed to be in the
      // same order as this table.
      for (int lcid : KonfigurationsDaten.lcidTab) {
         if (lcid == konfDat.lcID) {
            break;
         }
         index++;
      }
      // Unknown locale ID: fall back to the first entry instead of selecting an index past the
      // end.
      if (index == KonfigurationsDaten.lcidTab.length) {
         index = 0;
      }
      languageCombo.select(index);
      
      typeSwitchCombo.select(konfDat.switchBoxTyp);
      // Only switch box types above 1 have PIN fields; for types 0 and 1 the fields are filled but
      // disabled.
      flag = konfDat.switchBoxTyp > 1;
      oldSwitchBoxField.setText(konfDat.oldSwitchBoxPIN);
      oldSwitchBoxField.setEnabled(flag);
      newSwitchBoxField.setText(konfDat.newSwitchBoxPIN);
      newSwitchBoxField.setEnabled(flag);
      
      typeIOCombo.select(konfDat.ioModulTyp);
      // Any I/O module type other than 0 enables the PIN fields.
      flag = konfDat.ioModulTyp > 0;
      oldIOBoxField.setText(konfDat.oldIOBoxPIN);
      oldIOBoxField.setEnabled(flag);
      newIOBoxField.setText(konfDat.newIOBoxPIN);
      newIOBoxField.setEnabled(flag);
      
      kontaktCombo.removeAll();
      // The contact list holds the switch box contacts first, then the I/O box contacts. The I/O
      // part always starts after the largest switch box block, taken from the last maxKontakte
      // entry, not after the contacts of the current type.
      for (i = 0; i < switchbox.maxKontakte[konfDat.switchBoxTyp]; i++) {
         kontaktCombo.add(konfDat.kontakt.getItem(i));
      }
      anzahl = switchbox.maxKontakte[switchbox.maxKontakte.length-1];
      for (i = 0; i < iobox.maxKontakte[konfDat.ioModulTyp]; i++) {
         kontaktCombo.add(konfDat.kontakt.getItem(anzahl + i));
      }
      indexKontakt = 0;
      kontaktCombo.select(indexKontakt);
      
      // Set while the widgets are filled, so listeners that check this flag do not write the
      // values back into the configuration.
      dontListen = true;
      for (i = 0; i < MAX_KLINGELTASTEN; i++) {
         // Set the maximum before the selection; otherwise the spinner clamps a participant number
         // above the old maximum.
         switchBoxSpin[i].setMaximum(switchbox.maxTeilnehmer[konfDat.switchBoxTyp]);
         switchBoxSpin[i].setSelection(konfDat.klingel[i].switchBoxTln);
         for (j = 0; j < MAX_RUFNUMMERN_PRO_TASTE; j++) {
            // Call numbers are stored flat, MAX_RUFNUMMERN_PRO_TASTE per button; for example,
            // button 2, number 1 is at index 2*2+1 = 5.
            numberList.get(i*MAX_RUFNUMMERN_PRO_TASTE + j).setText(konfDat.klingel[i].nummer[j]);
         }
         pinList.get(i).setText(konfDat.klingel[i].pin);
         
         forwardList.get(i).select(konfDat.klingel[i].weiter);
         
         flag = konfDat.klingel[i].farbenOderBilder;
         colorRadioList.get(i).setSelection(flag);
         pictRadioBut[i].setSelection(!flag);

         soundCheckList.get(i).setSelection(konfDat.klingel[i].klang);
         
         // Dispose the old SWT color before replacing it, since SWT colors hold native resources;
         // the same pattern is used for the fonts and the display, frame and house colors.
         bellColor[i].dispose();
         bellColor[i] = new Color(display, konfDat.klingel[i].hintergrundfarbe1);
         GC gcKlingel = new GC(klingelColorImage[i]);
         gcKlingel.setBackground(bellColor[i]);
         // The preview images are filled in a 40x10 area, the same size used for all color
         // buttons.
         gcKlingel.fillRectangle(0, 0, 40, 10);
         gcKlingel.dispose();
         colorPushList.get(i).setImage(klingelColorImage[i]);
         
         bellTextColor[i].dispose();
         bellTextColor[i] = new Color(display, konfDat.klingel[i].vordergrundfarbe1);
         
         // Nicht lesbare Schriftangabe: Standardschrift verwenden und Meldung merken
         try {
            // If the stored font text cannot be parsed, the standard font is used and its text is
            // written back to the configuration. Only the last error text is kept and shown once
            // after the loop.
            fds[0] = new FontData(konfDat.klingel[i].schrift);
         } catch (IllegalArgumentException iae) {
            fds[0] = standardFont[0];
            konfDat.klingel[i].schrift = fds[0].toString();
            fdArgExceptFlag = true;
            fdArgExceptStr = iae.toString();
         }
         bellFont[i].dispose();
         bellFont[i] = new Font(display, fds[0]);
         
         fontDialog[i].setFontList(fds);
         fontDialog[i].setRGB(bellTextColor[i].getRGB());
         
         pictComboList.get(i).select(konfDat.klingel[i].grafikIndex);
         soundCombo[i].select(konfDat.klingel[i].klangIndex);
         
         namesList.get(i).setText(konfDat.klingel[i].name);
         
         help = konfDat.klingel[i].tuerAuf.modus;
         guiExt.doorModeList.get(i).select(help);
         // Only door mode 2 enables the per-button door button.
         flag = help == 2;
         guiExt.doorButtonList.get(i).setEnabled(flag);
      }
      
      dontListen = false;
      // Runs after dontListen is cleared, so the contact evaluation is handled as a normal update.
      auswertungKontakte(indexKontakt, true);
      
      // Clamp the scale position to 1..MAX_GESCHW_STUFE, while the animation still gets the raw
      // ledSpeed.
      waveSpeedScale.setSelection(Math.min((Math.max(1, konfDat.ledSpeed)), MAX_GESCHW_STUFE));
      anim.calculateWaveSpeed(konfDat.ledSpeed);
      
      brightnessBut.setSelection(konfDat.lichtsensor);
      
      // Brightness is stored as a fraction and shown in percent, capped at 100; for example, 0.75
      // becomes 75.
      tftBrightScale.setSelection(Math.min((int) (konfDat.lcd.helligkeit*100), 100));
      displColorRadioBut.setSelection(konfDat.lcd.farbenOderBilder);
      displColorPushBut.setEnabled(konfDat.lcd.farbenOderBilder);
      displPictRadioBut.setSelection(!konfDat.lcd.farbenOderBilder);
      displPictPushBut.setEnabled(!konfDat.lcd.farbenOderBilder);
      
      displColor.dispose();
      displColor = new Color(display, konfDat.lcd.hintergrundfarbe1);
      anim.displColor = new java.awt.Color(displColor.getRed(), displColor.getGreen(), displColor.getBlue());
      GC gcDispl = new GC(displColorImage);
      gcDispl.setBackground(displColor);
      gcDispl.fillRectangle(0, 0, 40, 10);
      gcDispl.dispose();
      displColorPushBut.setImage(displColorImage);
      
      // The background graphic is loaded only when the logo button is off; with the logo active,
      // the logo replaces the button and background layout.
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
      // Keep the original brightness before HSB is reused; the KONSTANT case below sets the scale
      // from it.
      frameScaleSelConst = frameHSBref[2];      // Für Auswahl am Nachfolgencode vorbei retten
      // damit ist Ausgangshelligkeit auf 1.0 gestellt.
      RGB rgb = new RGB(frameHSBref[0], frameHSBref[1], 1.f);
      anim.frameColor = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
      frameBrightnessConst = frameHSBref[2];
      GC gcFrame = new GC(frameColorImage);
      // Nicht die veränderte Farbe nehmen, sondern die ursprüngliche
      gcFrame.setBackground(frameColor);
      gcFrame.fillRectangle(0, 0, 40, 10);
      gcFrame.dispose();
      frameColorBut.setImage(frameColorImage);
      
      // Initialisierungen
      frameRadioButChange.setSelection(false);
      frameRadioButConst.setSelection(false);
      frameRadioButOff.setSelection(false);
      frameColorLabel.setEnabled(false);
      frameColorBut.setEnabled(false);
      frameBrightLabel.setEnabled(false);
      frameBrightScale.setEnabled(false);
      
      // Clear all frame radios and controls first, then enable only those that fit the stored
      // mode. SWT does not clear radio buttons set by code.
      if (konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect. WECHSEL) {
         frameRadioButChange.setSelection(true);
         frameBrightLabel.setEnabled(true);
         frameBrightScale.setEnabled(true);
         frameBrightScale.setSelection(Math.min((int) (konfDat.rahmen.hellWechselnd*100), 100));
         
      } else if (konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect. KONSTANT) {
         frameRadioButConst.setSelection(true);
         frameColorLabel.setEnabled(true);
         frameColorBut.setEnabled(true);
         frameBrightLabel.setEnabled(true);
         frameBrightScale.setEnabled(true);
         frameBrightScale.setSelection(Math.min((int) (frameScaleSelConst*100), 100));
         
      } else {
         frameRadioButOff.setSelection(true);
      }

      houseColor.dispose();
      houseColor = new Color(display, konfDat.rahmen.hausFarbe);
      anim.houseColor = new java.awt.Color(houseColor.getRed(), houseColor.getGreen(), houseColor.getBlue());
      houseColorSelection = true;
      GC houseGC = new GC(houseColorImage);
      houseGC.setBackground(houseColor);
      houseGC.fillRectangle(0, 0, 40, 10);
      houseGC.dispose();
      houseColorBut.setImage(houseColorImage);

      anzahl = konfDat.tastenanzahl;
      tastenanzahlMerk = anzahl;
      klingelAnzahlSpin.setSelection(anzahl);
      
      posCombo.select(konfDat.getAlign(KonfigurationsDaten.EINZELTAST_SHIFT));
      beschrPosCombo.select(konfDat.getAlign(KonfigurationsDaten.BESCHRPOS_SHIFT));
      // With the logo button active, no single bell buttons are enabled; 0 is passed as the count.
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
      // The logo sound choice and the listen button need both an active logo and sound turned on.
      wholeSoundCombo.setEnabled(konfDat.logotaste.aktiv &&  konfDat.logotaste.klang);
      wholeHearBut.setEnabled(konfDat.logotaste.aktiv &&  konfDat.logotaste.klang);
      
      if (konfDat.logotaste.aktiv) {
         ReturnHelper retHelp = openGraphicHandler(parent, bufImg, false, logoGrafik, konfDat.logotaste.grafikName, 
               dataTrans.tempLogoArrayStream, anim.tftLogoImg);
         
         logoGrafik = retHelp.grafik;
         konfDat.logotaste.grafikName = retHelp.name;
         dataTrans.tempLogoArrayStream = retHelp.stream;
         anim.tftLogoImg = retHelp.tftImg;
      } else {
         // Drop the logo image so the animation does not keep drawing a stale logo.
         anim.tftLogoImg = null;     // Das in jedem Fall dann auch weg
      }
   
      codeKeyBut.setSelection(konfDat.codeschloss);
      codeKeyPin.setText(konfDat.codeschlossPin);
      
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
      // Clear a pending repaint request so the next cycle does not use one from the old
      // configuration.
      anim.lastRepReq = null;

      // Initialisierungen
      guiExt.operateNormalRadioBut.setSelection(false);
      guiExt.operateStandbyRadioBut.setSelection(false);
      guiExt.operateTimeRadioBut.setSelection(false);
      if (konfDat.betrieb.modus == KonfigurationsDaten.BetriebRadioSelect.NORMAL) {
         guiExt.operateNormalRadioBut.setSelection(true);
         guiExt.operateOpenBut.setEnabled(false);
         guiExt.operateShowBut.setEnabled(false);
         guiExt.operateShowBut.setText(guiExt.hideTxt);
         
      } else if (konfDat.betrieb.modus == KonfigurationsDaten.BetriebRadioSelect.STANDBY) {
         guiExt.operateStandbyRadioBut.setSelection(true);
         guiExt.operateOpenBut.setEnabled(true);
         // The show button is enabled only when a standby graphic name exists.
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


      // tastenanzahl must be at least 1 here, or indexing with anzahl-1 fails.
      anim.klingelHeight = anim.klingelHeightTable[anzahl-1];
      anim.imArrayFarben = new int[anzahl][anim.klingelWidth * anim.klingelHeight];
      // The color pixel buffers have a fixed size. The picture buffers are sized for each button
      // from the scaled bounds of the chosen graphic.
      anim.imArrayBilder = new int[anzahl][];
      int grIndex;
      // Scale index for 1, 2, 3, 4 buttons: 0, 0, 1, 2.
      int scaleIndex = anzahl > 2 ?  (anzahl - 2) : 0;
      Rectangle r;
      for (i = 0; i < anzahl; i++) {
         grIndex = konfDat.klingel[i].grafikIndex;
         // scaleIndex für 1 2 3 4 Tasten: 0 0 1 2
         r = anim.klGrafik.scaledBounds[grIndex][scaleIndex];
         // Falls null hier NullPointerException
         anim.imArrayBilder[i] = new int[r.width * r.height];
         klingeltastenRedraw(i);
      }
      // Repaint only after files loaded; a full background repaint comes first.
      if (anim.fileOpenOK) {
         anim.repBackgr = Animation.RepaintRequest.COMPLETE;
         // A changing frame, or a wave mode ordered at or before WECHSEL, needs the repeating
         // repaint timer. Otherwise a single repaint is enough.
         if ((konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect.WECHSEL)
             || konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL) <= 0){
            display.timerExec(anim.drawInterval, runnableAlways);
         } else {
            display.timerExec(anim.drawInterval, runnableOnce);
         }
      }
      
      if (fdArgExceptFlag) {
         boxNotification(fdArgExceptStr + Messages.getString("DlKonfTxt.190"), SWT.ICON_ERROR | SWT.OK);      // Schrift nicht anwendbar   
      }
   }

   public static void main(String[] args) {
      DoorlineKonfig konfig = new DoorlineKonfig();
      konfig.initWorkingVariables();
      konfig.createTopLevelGUI();
   }

}
