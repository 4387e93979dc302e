package core;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import core.Animation.RepaintRequest;
import core.KonfigurationsDaten.FrameRadioSelect;
import core.KonfigurationsDaten.WaveRadioSelect;
import transfer.DatenTransfer;

public class DoorlineKonfig {
    static final int GROUP_MARGIN_WIDTH = Integer.valueOf(5);
    static final int GROUP_MARGIN_HEIGHT = Integer.valueOf(5);
    static final int GROUP_SPACING = Integer.valueOf(8);
    public static final int PUSHBUT_WIDTH = Integer.valueOf(95);

    private static final int NAME_LENGTH = Integer.valueOf(25); 		// max. number of characters in the bell text
    public static final int MAX_KLINGELTASTEN = Integer.valueOf(4); 	// max. number of bell buttons
    private final Animation anim;
    private KonfigurationsDaten konfDat;
    private final DatenTransfer dataTrans;
    public final Display display;
    public final Shell topLevelShell;
    public FontData[] standardFont;

    public Color[] bellColor = new Color[MAX_KLINGELTASTEN]; 			// arrays for Label text and background colors and font
    public Color[] bellTextColor = new Color[MAX_KLINGELTASTEN];
    public Font[] bellFont = new Font[MAX_KLINGELTASTEN];
    private Image[] klingelColorImage = new Image[MAX_KLINGELTASTEN];

    private int tabSwitchChange; 					// change flags, one bit per tab
    private int tastenanzahlMerk; 					// saved number of bells while the logo button is active
    private boolean dontListen; 					// do not process listener because of explicit setting
    public File logoGrafik; 						// File object for selected logo graphics
    final Object imArrayLock = new Object();
    int tastenIndex; 								// index of bells
    public final String soundNotFound;

    final String[] tastenTxt = new String[Integer.valueOf(MAX_KLINGELTASTEN)];

    private final ArrayList<Button> colorRadioList = new ArrayList<>(MAX_KLINGELTASTEN);
    private final ArrayList<Button> colorPushList = new ArrayList<>(MAX_KLINGELTASTEN);
    private final ArrayList<Combo> pictComboList = new ArrayList<>(MAX_KLINGELTASTEN);
    private final Button[] pictRadioBut = new Button[MAX_KLINGELTASTEN];
    private final ArrayList<Button> soundCheckList = new ArrayList<>(MAX_KLINGELTASTEN);
    private final ArrayList<Button> hearPushList = new ArrayList<>(MAX_KLINGELTASTEN);
	private final ArrayList<Text> namesList = new ArrayList<>(MAX_KLINGELTASTEN);
    private final ArrayList<Button> fontPushList = new ArrayList<>(MAX_KLINGELTASTEN);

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

    private void createBellGUI(Composite comp) {
        int HEAD_SPACE = Integer.valueOf(10); 		// vertical space between header and label text
        int LINE_SPACE = Integer.valueOf(20);		// vertical space between lines
        int COLUMN_SPACE = Integer.valueOf(20); 	// horizontal space between columns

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

        FontData[] fds = new FontData[1]; 			// standard font for font dialog in every case
        FormLayout layout = new FormLayout();		// layout for tab page widgets
        layout.marginWidth = GROUP_MARGIN_WIDTH;
        layout.marginHeight = GROUP_MARGIN_HEIGHT;
        layout.spacing = GROUP_SPACING;

        comp.setLayout(layout);

        // Initialize standard font, Color of font for font dialog in every case from saved/default setting.
        // Standard font is the first font in list
        fds[0] = standardFont[0];
        // Every bell starts from the standard font. Each bell gets its own Font and FontDialog so
        // they can be changed and disposed independently.
        for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
            bellFont[i] = new Font(display, fds[0]);
            fontDialog[i] = new FontDialog(topLevelShell);
            fontDialog[i].setFontList(fds); // set font in the font dialog
            // bellTextColor entries must be set before this method runs, since getRGB is called on
            // each one.
            fontDialog[i].setRGB(bellTextColor[i].getRGB()); // initial color of font in the font dialog is the color set for text
        }

        // modify listener for the bell name texts
        Listener myTextListener = new Listener() {
            public void handleEvent(Event e) {
            	// dontListen suppresses this handler while texts are set from code, so
            	// programmatic setText does not overwrite konfDat names.
            	if (!dontListen) {
	                // widget that was typed in a name for a bell
	                Text text = (Text) e.widget;
	                // The widget's position in namesList is the bell index. The lists are filled
	                // in the same order for i = 0..MAX_KLINGELTASTEN-1, so the same index is valid
	                // in every list and array.
	                tastenIndex = namesList.indexOf(text); // the bell index for that widget
	                // in every case save the bell name
	                konfDat.klingel[tastenIndex].name = text.getText();
	                klingeltastenRedraw(tastenIndex);
	                // While the standby screen is shown, null is passed, so the standby screen is
	                // not replaced by the bell screen.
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
                    float dpi = display.getDPI().y;
                    // Font heights from FontData are in points at 72 DPI. The height is scaled to
                    // pixels for the screen, clamped, then scaled back to points. For example, at
                    // 96 DPI a 12-point font becomes 16 px. With klingelHeight 14 the limit is 12
                    // px, and setHeight gets (int)(12*72/96) = 9 points.
                    height = (int) (height*(dpi/72)); 		// height 72DPI --> calculate absolute pixels for the current dpi
                    // The font only shrinks when it would not fit into the bell height less 2
                    // pixels. A smaller font is kept as chosen.
                    if (height > anim.klingelHeight - 2) { 	// 2 pixels free for text
                        height = anim.klingelHeight - 2;
                        height = (int) (height*(72/dpi));
                        bellFontData.setHeight(height);
                    }
                    // insert font for bell with tastenIndex
                    bellFont[tastenIndex].dispose();
                    bellFont[tastenIndex] = new Font(display, bellFontData);

                    RGB rgb = fontDialog[tastenIndex].getRGB(); // read color for new font
                    if (rgb != null) {
                        // The old text Color is disposed for the same reason, and only when the
                        // dialog returned a color.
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
                // The color radio's selection is the mode. True means color mode, which enables
                // the color button, and false means graphic mode, which enables the picture combo.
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
                // scaledBounds has a column per bell count, but 1 and 2 bells share column 0. The
                // mapping is 1→0, 2→0, 3→1, 4→2.
                int scaleIndex = (konfDat.tastenanzahl > 2) ? konfDat.tastenanzahl - 2 : 0; // index into 2. dimension with this number of buttons
                // get scaled bound for addressing imArrayBilder
                Rectangle r = anim.klGrafik.scaledBounds[grIndex][scaleIndex];

                // lock while the bell image arrays are changed
                synchronized (imArrayLock) {
                    // first save the choosen graphic button, then resize imArrayBilder array accordingly
                    konfDat.klingel[index].grafikIndex = grIndex;
                    // The buffer must match the scaled graphic's pixel count exactly, width*height
                    // ints, for the newly chosen graphic.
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
                konfDat.klingel[index].klang = button.getSelection();
                soundCombo[index].setEnabled(konfDat.klingel[index].klang);
                hearPushList.get(index).setEnabled(konfDat.klingel[index].klang);
            }
        };

        // hear listener
        Listener myHearListener = new Listener() {
            public void handleEvent(Event e) {
                // stop the repaint timer while the sound is started
                if  ((konfDat.rahmen.frameSel == FrameRadioSelect.WECHSEL) ||
                    (konfDat.welle.waveSel.compareTo(WaveRadioSelect.KONSTANT) < 0))
                {
                	// timerExec with -1 cancels the pending repaint runnable, so the animated
                	// frame or wave does not repaint while the sound starts.
                	display.timerExec(-1, runnableAlways);
                }

                Button button = (Button) e.widget;
                int index;
                // Bell hear buttons play the sound chosen in that bell's combo. The logo hear
                // button shares this listener and uses the logo sound combo.
                if (button != wholeHearBut) {
                	index = hearPushList.indexOf(button);		// selected sound index
                	index = soundCombo[index].getSelectionIndex(); 	// selected sound file
                }
                else
                	index = wholeSoundCombo.getSelectionIndex(); 	// selected sound file

                // The sound index selects a file name from the list that also fills the combos. A
                // missing resource gives null and an error box.
                URL url = getClass().getResource("/Klang/" + anim.klGrafik.getSoundFiles()[index]);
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
                	// The timer is restarted only under the same condition under which it was
                	// stopped, so static displays never get a periodic repaint.
                	display.timerExec(1500, runnableAlways);
                }
            }
        };

        // life-combo listener for bell text alignment
        Listener myPosListener = new Listener() {
            public void handleEvent(Event e) {
            	konfDat.setAlign(posCombo.getSelectionIndex(), KonfigurationsDaten.EINZELTAST_SHIFT);
                repaintCondition(null);
            }
        };

        // life-combi listener for description text position
        Listener myBeschrListener = new Listener() {
            public void handleEvent(Event e) {
            	konfDat.setAlign(beschrPosCombo.getSelectionIndex(), KonfigurationsDaten.BESCHRPOS_SHIFT);
            	// A new description position changes every active bell's image, so all of them are
            	// redrawn.
            	for (int i = 0; i < konfDat.tastenanzahl; i++)
            		klingeltastenRedraw(i);
                repaintCondition(null);
            }
        };

        // life bell spin listener for number of bells
        // activate or deactivate number of buttons
        // set new size, graphics and fonts
        class MySpinListener implements Listener {
            public void handleEvent(Event e) {
                Spinner spin = (Spinner) e.widget;	// number of buttons
                int anzahl = spin.getSelection();

                // lock while the number of buttons and the bell image arrays are changed
                synchronized (imArrayLock) {
                    konfDat.tastenanzahl = anzahl;
                    // new height for the image for bell group panel (anim.klingelHeight)
                    anim.klingelHeight = anim.klingelHeightTable[anzahl - 1];
                    anim.imArrayFarben = new int[anzahl][anim.klingelWidth * anim.klingelHeight];
                    // Only the outer array is created here. Each row is sized below from its own
                    // graphic's scaled bounds.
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
                        anim.imArrayBilder[i] = new int[r.width*height];
                        // In color mode the font is fitted to the whole bell height, while in
                        // graphic mode it is fitted to the graphic's scaled height.
                        if (konfDat.klingel[i].farbenOderBilder) {
                            height = anim.klingelHeight;
                        }

                        // font size maybe changed because of new bell height, initialize font
                        FontData[] bellFontData = bellFont[i].getFontData();
                        int fontHeight = bellFontData[0].getHeight();
                        float dpi = display.getDPI().y;
                        fontHeight = (int) (fontHeight*(dpi/72)); 	// height 72DPI --> calculate absolute pixels for the current dpi
                        // This uses the same point→pixel→point clamp as the font dialog. It runs
                        // again because a larger bell count can make the bell lower than the
                        // current font.
                        if (fontHeight > (height - 2)) { 	// 2 pixels free for text
                            fontHeight = height - 2;
                            fontHeight = (int) (fontHeight*(72/dpi));
                            bellFontData[0].setHeight(fontHeight);
                            // change inital fonts
                            bellFont[i].dispose();
                            bellFont[i] = new Font(display, bellFontData[0]);
                            // The font dialog starts from the clamped font, so reopening it does
                            // not offer the old, too large size.
                            fontDialog[i].setFontList(bellFontData);
                        }
                        klingeltastenRedraw(i);
                    }
                }

                // enable the widgets for the number of bells
                widgetAktivierung(anzahl);
                // Bit 4 of tabSwitchChange marks a change on this tab. Other tabs use other bits.
                tabSwitchChange |= 4; 		// mark change
                repaintCondition(null);
            }
        }
        MySpinListener mySpinListener = new MySpinListener();

        // begin number of buttons
        namesLabel = new Label(comp, SWT.NONE);
        namesLabel.setText(namesTxt);
        Label klingelAnzahlLabel = new Label(comp, SWT.NONE);
        klingelAnzahlLabel.setText(tastAnzahlTxt);
        klingelAnzahlSpin = new Spinner(comp, SWT.BORDER);
        klingelAnzahlSpin.setMinimum(1);
        klingelAnzahlSpin.setMaximum(4);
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
        // Text alignment applies only when there is a single bell.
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
        // The width allows NAME_LENGTH average characters plus one third margin. For example, 25
        // characters at 7 px give 25*7*4/3 = 233 px.
        int width = NAME_LENGTH*fm.getAverageCharWidth()*4/3; // appropriate width
        gc.dispose();

        for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
            // text label with bell number
            tastenLabelBell[i] = new Label(comp, SWT.NONE);
            tastenLabelBell[i].setText(tastenTxt[i]);
            // text name editor
            Text text = new Text(comp, SWT.BORDER);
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
            colorRadioBut.setSelection(konfDat.klingel[i].farbenOderBilder);
            colorRadioBut.addListener(SWT.Selection, myRadioListener);

            Button colorPushBut = new Button(backgrComp[i], SWT.PUSH);
            colorPushList.add(colorPushBut);

            // Image for color button
            klingelColorImage[i] = new Image(display, 40, 10);
            // This is a 40x10 swatch filled with the bell color. It shows on the color button and
            // is passed to colorHandler to be repainted.
            gc = new GC(klingelColorImage[i]);
            gc.setBackground(bellColor[i]);
            gc.fillRectangle(0, 0, 40, 10);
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
            // The first row hangs below the column header labels. Each later row starts 20 px
            // below the previous row's color/picture composite, which is the tallest part of a
            // row.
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
        // posCombo is attached to namesList.get(0), so it can only be laid out after the row loop
        // has filled the list.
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

                // An active logo button forces one bell. The previous count is saved in
                // tastenanzahlMerk so unchecking can restore it.
                if (konfDat.logotaste.aktiv) {
                    tastenanzahlMerk = konfDat.tastenanzahl; 	// save actual number of bells
                    konfDat.tastenanzahl = 1; 					// set one bell
                    klingelAnzahlSpin.setSelection(1);
                    // 0 disables every bell row while the logo is active.
                    widgetAktivierung(0);
                    repaintCondition(RepaintRequest.TFT_LOGO);
                }
                else {
                    // This restores the count saved when the box was checked. It depends on
                    // checking always coming before unchecking.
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
            public void handleEvent(Event e) {
                // The handler may replace the logo file, name, stream and image. ReturnHelper
                // carries them out, and they are written back to their owners below.
                ReturnHelper retHelp = new ReturnHelper(logoGrafik, konfDat.logotaste.grafikName, dataTrans.tempLogoArrayStream,
                		anim.tftLogoImg);
                boolean repaint = openButtonHandler (retHelp);

                logoGrafik = retHelp.grafik;
                konfDat.logotaste.grafikName = retHelp.name;
                dataTrans.tempLogoArrayStream = retHelp.stream;
                anim.tftLogoImg = retHelp.tftImg;
                // The screen is redrawn only when the handler reports a change.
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
        // The logo group sits below the last row, which always exists because all rows are built.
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

    // repaints the canvas periodically
    private final Runnable runnableAlways = new Runnable() {
        public void run() {
            // This reschedules itself every drawInterval ms until timerExec(-1) cancels it.
            canvas.repaint();
            display.timerExec(anim.drawInterval, this);
        }
    };
}
