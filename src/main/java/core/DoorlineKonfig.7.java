package core;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;

import core.KonfigurationsDaten.FrameRadioSelect;
import core.KonfigurationsDaten.WaveRadioSelect;
import transfer.DatenTransfer;

/**
 * display windows for design and configuration
 *
 */
public class DoorlineKonfig {

  static final int TAB_MARGIN_WIDTH = Integer.valueOf(10);
  static final int TAB_MARGIN_HEIGHT = Integer.valueOf(10);
  static final int TAB_HOR_SPACING = Integer.valueOf(20);
  static final int TAB_VERT_SPACING = Integer.valueOf(15);
  static final int GROUP_MARGIN_WIDTH = Integer.valueOf(5);
  static final int GROUP_MARGIN_HEIGHT = Integer.valueOf(5);
  static final int GROUP_SPACING = Integer.valueOf(8);
  public static final int PUSHBUT_WIDTH = Integer.valueOf(95);
  static final int MAX_GESCHW_STUFE = Integer.valueOf(12);
  
  private final Animation anim;
  private KonfigurationsDaten konfDat;
  private final DatenTransfer dataTrans;
  public final Display display;
  public Color displColor, frameColor, houseColor;
  private Image displColorImage, frameColorImage, houseColorImage;
  private float[] frameHSBref;
  private float frameScaleSelConst;
  public File hintergrundGrafik;
  boolean houseColorSelection;
  
  /**
   * Mutable holder so openButtonHandler can hand back a new file, name, stream and image in one
   * call.
   */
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

  // GUI elements
  private Button displColorRadioBut;
  private Button displColorPushBut;
  private Button displPictRadioBut;
  private Button displPictPushBut;
  private Button frameRadioButChange, frameRadioButConst, frameRadioButOff;
  private Button frameColorBut, houseColorBut;
  private Scale waveSpeedScale, tftBrightScale, frameBrightScale;
  private Label frameColorLabel, frameBrightLabel;
  private Button brightnessBut;

  /**
   * Builds the appearance tab with three groups: frame lighting, wave speed and display. It reads
   * the initial state from konfDat and wires listeners that write changes back to konfDat and
   * anim. The color fields and display must already be set, because the color swatches are painted
   * here.
   */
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
    Point p1 = houseLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    // dummy 'Label' als Platzhalter
    Label blindFrameLabel1 = new Label(frameLightningGrp, SWT.NONE);
    gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    blindFrameLabel1.setLayoutData(gridData);
    // 'Button' für Farbe 'Türgewand'
    houseColorBut = new Button(frameLightningGrp, SWT.PUSH);
    // 40x10 color swatch shown on the button. The GC is disposed right after painting.
    houseColorImage = new Image(display, 40, 10);
    GC gc = new GC(houseColorImage);
    gc.setBackground(houseColor);
    gc.fillRectangle(0, 0, 40, 10);
    gc.dispose();
    houseColorBut.setImage(houseColorImage);
    gridData = new GridData();
    gridData.horizontalAlignment = SWT.TRAIL;
    houseColorBut.setLayoutData(gridData);
    // 'Radiobutton' Farbe wechselnd
    frameRadioButChange = new Button(frameLightningGrp, SWT.RADIO);
    frameRadioButChange.setText(waveRadioTxt[1]);
    // Exactly one of the three frame radios starts selected, matching frameSel.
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
    frameColorImage = new Image(display, 40, 10);
    gc = new GC(frameColorImage);
    gc.setBackground(frameColor);
    gc.fillRectangle(0, 0, 40, 10);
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
    // Radio rows get the height of the color push button, so a row without a button is as tall as
    // the row that has one.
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
    // Width of the widest of the three first-column texts (house color label, "constant" radio,
    // brightness label). The display brightness label below gets this width so its scale lines up
    // with the frame brightness scale.
    final int pMax = Math.max(Math.max(p1.x, p2.x), p3.x);
    // 'scale' Helligkeit frame lightning
    frameBrightScale = new Scale(frameLightningGrp, SWT.HORIZONTAL);
    frameBrightScale.setMaximum(100);
    frameBrightScale.setMinimum(BRIGHT_MIN);
    frameBrightScale.setPageIncrement(BRIGHT_PAGE_INC);
    frameBrightScale.setIncrement(BRIGHT_INC);
    if (konfDat.rahmen.frameSel == FrameRadioSelect.WECHSEL) 
      frameBrightScale.setSelection(Math.min((int) (konfDat.rahmen.hellWechselnd * 100), 100));
    else if (konfDat.rahmen.frameSel == FrameRadioSelect.KONSTANT) 
      frameBrightScale.setSelection(Math.min((int) (frameScaleSelConst * 100), 100));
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
        // Scale positions 0..100 map to a brightness fraction, e.g. position 37 gives 0.37.
        hell = frameBrightScale.getSelection() / 100F;
        // The scale is shared by both modes: in changing mode it stores the changing brightness,
        // otherwise the constant-mode value.
        if (konfDat.rahmen.frameSel == FrameRadioSelect.WECHSEL) konfDat.rahmen.hellWechselnd = hell;
        else {
          frameScaleSelConst = hell;
          // In constant mode the brightness recolors the frame, starting from the base HSB stored
          // in frameHSBref. The swatch and handler are then updated from the new color's HSB.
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
        // SWT also sends Selection to the radio being deselected, so only the newly selected state
        // is acted on.
        if (frameRadioButChange.getSelection()) {
          frameBrightLabel.setEnabled(true);
          frameBrightScale.setEnabled(true);
          frameBrightScale.setSelection(Math.min((int) (konfDat.rahmen.hellWechselnd * 100), 100));
          konfDat.rahmen.frameSel = FrameRadioSelect.WECHSEL;
          anim.repBackgr = Animation.RepaintRequest.COMPLETE;
          // Starts the self-rescheduling repaint loop, because changing colors need continuous
          // redrawing.
          display.timerExec(anim.drawInterval, runnableAlways);
        }
      }
    });

    // frame Handler (frame lightning mode = konstant)
    frameRadioButConst.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Boolean b = frameRadioButConst.getSelection();
        if (b) {
          frameBrightLabel.setEnabled(true);
          frameBrightScale.setEnabled(true);
          frameBrightScale.setSelection(Math.min((int) (frameScaleSelConst * 100), 100));
          konfDat.rahmen.frameSel = FrameRadioSelect.KONSTANT;
          anim.repBackgr = Animation.RepaintRequest.COMPLETE;
          houseColorSelection = true;
          // Wave selections ordered after WECHSEL need no animation. The repeating repaint is
          // cancelled (a negative delay cancels a pending timerExec) and replaced by one single
          // repaint.
          if (konfDat.welle.waveSel.compareTo(WaveRadioSelect.WECHSEL) > 0) {
            display.timerExec(-1, runnableAlways);
            display.timerExec(anim.drawInterval, runnableOnce);
          }
        }
        // Runs on deselection too, so the frame color choice is only enabled while the constant
        // radio is selected.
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
          // Same as constant mode: if the wave does not animate either, the loop is stopped and
          // the frame is repainted once.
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
        Color color = colorHandler(e, frameColor, frameColorImage);
        // This compares object identity, so only a Color object other than the current one counts
        // as a new choice.
        if (color != frameColor) {
          frameColor = color;
          frameHSBref = frameColor.getRGB().getHSB(); // HSB of base colour
          // ignore old brightness setting of frame lightning
          frameScaleSelConst = frameHSBref[2];
          frameBrightScale.setSelection(Math.min((int) (frameScaleSelConst * 100), 100));
          frameColorHandler(frameHSBref);
        }
      }
    });
    
    // house colour Handler
    houseColorBut.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        houseColor = colorHandler(e, houseColor, houseColorImage);
        RGB rgb = houseColor.getRGB();
        // The animation draws with AWT, so the SWT color is copied into a java.awt.Color.
        anim.houseColor = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
        anim.repBackgr = Animation.RepaintRequest.COMPLETE;
        houseColorSelection = true;
        // A single repaint is needed only when neither the frame nor the wave is animating.
        // Otherwise the running loop redraws anyway.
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
    // The stored speed is clamped into the scale range 1..MAX_GESCHW_STUFE, e.g. 0 becomes 1 and
    // 20 becomes 12.
    waveSpeedScale.setSelection(Math.min(Math.max(1, konfDat.ledSpeed), MAX_GESCHW_STUFE));
    FormData fData = new FormData();
    // Attachments are percentages of the group width, so the scale spans 10 % to 90 %.
    fData.left = new FormAttachment(10);
    fData.right = new FormAttachment(90);
    waveSpeedScale.setLayoutData(fData);
    waveSpeedScale.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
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
    // farbenOderBilder true means a background color, false means a picture. The two radios and
    // the two push buttons are always set as opposites.
    displColorRadioBut.setSelection(konfDat.lcd.farbenOderBilder);
    gridData = new GridData();
    gridData.horizontalSpan = LIGHTNING_GRID_COLOUMS - 1;
    gridData.grabExcessHorizontalSpace = true;
    displColorRadioBut.setLayoutData(gridData);
    // push button colour background tft
    displColorPushBut = new Button(displayGrp, SWT.PUSH);
    displColorImage = new Image(display, 40, 10);
    gc = new GC(displColorImage);
    gc.setBackground(displColor);
    gc.fillRectangle(0, 0, 40, 10);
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
    tftBrightScale.setMaximum(100);
    // Minimum 10 keeps the display brightness at 0.10 or more when set through the scale.
    tftBrightScale.setMinimum(10);
    tftBrightScale.setPageIncrement(BRIGHT_PAGE_INC);
    tftBrightScale.setIncrement(BRIGHT_INC);
    tftBrightScale.setSelection(Math.min((int) (konfDat.lcd.helligkeit * 100), 100));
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
        // While logotaste is active, no repaint is requested for a background change.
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
        // Bundles the four values the open handler may replace. They are written back to their
        // owners afterwards.
        ReturnHelper retHelp = new ReturnHelper(hintergrundGrafik, konfDat.lcd.grafikName, 
                                                dataTrans.tempImgArrayStream, anim.tftBackgrImg);
        boolean repaint = openButtonHandler(retHelp);
        hintergrundGrafik = retHelp.grafik;
        konfDat.lcd.grafikName = retHelp.name;
        dataTrans.tempImgArrayStream = retHelp.stream;
        anim.tftBackgrImg = retHelp.tftImg;
        
        // Repaints only if the handler reports a change and logotaste is not active.
        if (repaint && !konfDat.logotaste.aktiv) repaintCondition(null);
      }
    });
  } // createAppearanceGUI()

  /**
   * Repaints and then schedules itself again after drawInterval. It runs until a timerExec with -1
   * cancels it.
   */
  private final Runnable runnableAlways = new Runnable() {
    @Override
    public void run() {
      canvas.repaint();
      display.timerExec(anim.drawInterval, this);
    }
  };

  /**
   * Repaints exactly once, used when nothing is animating.
   */
  private final Runnable runnableOnce = new Runnable() {
    @Override
    public void run() {
      canvas.repaint();
    }
  };
} // class DoorlineKonfig
