package core;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.util.ArrayList;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class DoorlineKonfig {

    public static class SchaltKont {
        private static final int  RADIO_NACHWAHL  = 0;
        private static final int  RADIO_BEWEGUNG  = 1;
        private static final int  RADIO_KLINGEL   = 2;
        private static final int  RADIO_ZEIT      = 3;
        private static final String texte[] = new String [4];
        public static final int   KLINGEL  = Integer.valueOf(0);
        public static final int  BEWEGUNG  = Integer.valueOf(16);
        public static final int  NACHWAHL  = Integer.valueOf(32);
        public static final int      ZEIT  = Integer.valueOf(48);

        private static final int table[] = {NACHWAHL,BEWEGUNG,KLINGEL,ZEIT};
    }

    public static final int MAX_KLINGELTASTEN        = 4;
    public static final int MAX_RUFNUMMERN_PRO_TASTE = 2;

    private final GUIExtension guiExt;
    private final Animation anim;
    private KonfigurationsDaten konfDat;

    public final Display display;
    public final Shell topLevelShell;

    public Color[] bellColor     = new Color[MAX_KLINGELTASTEN];
    public Color[] bellTextColor = new Color[MAX_KLINGELTASTEN];
    public Font[] bellFont       = new Font[MAX_KLINGELTASTEN];

    private int indexKontakt;
    private final boolean win8;
    private final SwitchBox switchbox;

    private final Label[] tastenLabelGeneral = new Label[MAX_KLINGELTASTEN];
    private final Spinner[] switchBoxSpin = new Spinner[MAX_KLINGELTASTEN];

    private final Label[] tastenLabelCalling = new Label[MAX_KLINGELTASTEN];
    private final ArrayList<Combo>forwardList = new ArrayList<Combo>(MAX_KLINGELTASTEN);
    private final ArrayList<Text> numberList = new ArrayList<Text>(MAX_KLINGELTASTEN * MAX_RUFNUMMERN_PRO_TASTE);
    private final ArrayList<Text>pinList = new ArrayList<Text>(MAX_KLINGELTASTEN);

    private final Button[] schaltRadioBut      = new Button[SchaltKont.texte.length];   /* Klingel-Kontakt-Funktion Radiobuttons NACHWAHL,BEWEGUNG,KLINGEL oder ZEIT */
    private final ArrayList<Button> schaltTastList = new ArrayList<Button>(MAX_KLINGELTASTEN);  /* Setup of interior bell                                                 */
    private       Button             schaltTuerCheckBut, schaltHellCheckBut;
    private       Button             schaltTimeButton;

    private final ArrayList<Button> colorRadioList = new ArrayList<Button>(MAX_KLINGELTASTEN);
    private final ArrayList<Button> colorPushList  = new ArrayList<Button>(MAX_KLINGELTASTEN);
    private final ArrayList<Combo>pictComboList   = new ArrayList<Combo>(MAX_KLINGELTASTEN);
    private final Button[] pictRadioBut         = new Button[MAX_KLINGELTASTEN];
    private final ArrayList<Button> soundCheckList = new ArrayList<Button>(MAX_KLINGELTASTEN);
    private final ArrayList<Button> hearPushList   = new ArrayList<Button>(MAX_KLINGELTASTEN);
    private final ArrayList<Text>namesList       = new ArrayList<Text>(MAX_KLINGELTASTEN);
    private final ArrayList<Button> fontPushList   = new ArrayList<Button>(MAX_KLINGELTASTEN);
    private final Label tastenLabelBell[] = new Label[MAX_KLINGELTASTEN];
    private Label posLabel;
    private Combo posCombo;
    private final Combo soundCombo[] = new Combo[MAX_KLINGELTASTEN];

    /**
     * Renders the name of bell button index as it will appear on the display and returns its
     * pixels row by row, size.x per row. The size is written to pref. In colour mode the
     * background colour is written to backgr. Pixels that differ from the background get the alpha
     * bits of anim.rgbMaskFarben[3] ORed in; background pixels are left as drawn.
     */
    public int[] klingeltastenRedrawOriginal(int index, int anz, float factX, float factY, Point pref, RGB backgr ) {
        final int INDENT = 2;
        Image subImg      = null;
        RGB  rgb          = null;
        int  subArray[]   = null;
        String name       = konfDat.klingel[index].name;
        Shell testShell   = new Shell(display,SWT.BORDER);
        StyledText st     = new StyledText(testShell,SWT.READ_ONLY);
        st.setLocation(0,0);
        st.setForeground(bellTextColor[index]);
        FontData[] fds    = bellFont[index].getFontData();
        int fontHeight    = fds[0].getHeight();
        String s          = fds[0].toString();
        FontData dlfd     = new FontData(s);
        // The stored font height is scaled by factY so the text matches the scaled display. For
        // example, a height of 10 with factY 1.5 becomes 15.
        fontHeight        = (int) (fontHeight*factY);
        dlfd.setHeight(fontHeight);
        Font font         = new Font(display,(dlfd));
        st.setFont(font);
        st.setText(name);
        Point size        = st.computeSize(SWT.DEFAULT,SWT.DEFAULT,false);
        // This throw-away image and GC exist only to read the metrics of the scaled font; both are
        // disposed straight away.
        Image testImage   = new Image(display,size.x,size.y);
        GC testGC         = new GC(testImage);
        testGC.setFont(font);
        FontMetrics fm    = testGC.getFontMetrics();
        int tail          = fm.getAverageCharWidth();
        testGC.dispose();
        testImage.dispose();
        // Extra width on the right keeps overhanging glyphs from being clipped. With an average
        // char width of 8, italic gives max(12,6)+2 = 14 and upright gives max(5,2)+2 = 7.
        if ( dlfd.getStyle() == SWT.ITALIC ) tail = Math.max(12,(tail * 3)/4) + 2;
        else                                 tail = Math.max(5,tail/4) + 2;
        size.x += tail;
        st.setIndent(INDENT);
        st.setSize(size);
        if ( !konfDat.klingel[index].farbenOderBilder ) {
            int grIndex,scaleIndex;
            grIndex    = konfDat.klingel[index].grafikIndex;
            // The graphics table has scaled variants starting at two buttons. One or two buttons
            // use variant 0, and four buttons use variant 2.
            scaleIndex = (anz > 2)? anz - 2 : 0;
            Rectangle r = anim.klGrafik.scaledBounds[grIndex][scaleIndex];
            int width  = (int)( (float)r.width * anim.scaleFactorX);
            int height = (int)( (float)r.height * anim.scaleFactorY);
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
                // With one or two buttons the button area keeps its full 114 pixels, or 0 if this
                // graphic has no button.
                knopfbereich  = (anim.klGrafik.getKnopf()[grIndex])? 114 : 0;
                quetschFaktor = 1.0f;
            }
            else {
                if ( !anim.klGrafik.getKnopf()[grIndex] ) {
                    knopfbereich = 0;
                    quetschFaktor  = 1;
                }
                else {
                    // With more buttons each bell is shorter, so the button area and the left
                    // margin shrink by the height ratio. A ratio of 0.5 gives a button area of 57
                    // pixels.
                    quetschFaktor  = (float)anim.klingelHeightTable[anz-1] / (float)anim.klingelHeightTable[0];
                    knopfbereich  = (int) (114.0f * quetschFaktor);
                }
            }
            int align = konfDat.getAlign(KonfigurationsDaten.BESCHRPOS_SHIFT);
            final int x,y;
            // Centred text is placed in the free width right of the button area. With width 400,
            // button area 114 and text width 100, x = 114 + 93 = 207.
            if ( align == KonfigurationsDaten.ZENTRIERT )    x = knopfbereich + (width - knopfbereich - size.x) / 2; else
            if ( align == KonfigurationsDaten.LINKS     )  x = knopfbereich + (int)(anim.klGrafik.RAND_DL_LINKS[grIndex] * quetschFaktor);
            else                                           x = width - anim.klGrafik.RAND_DL_RECHTS[grIndex] - size.x;
            // The text is always centred vertically.
            y = (height - size.y) / 2;

            Image image = new Image(display,imData);
            subImg = new Image(display,size.x,size.y);
            GC gc = new GC(image);
            // Copies the part of the scaled bell graphic that lies under the text. It becomes the
            // StyledText background, and its pixels serve later as the reference for what counts
            // as background.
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
            rgb = bellColor[index].getRGB();
            st.setBackground(bellColor[index]);
        }
        Image         image = new Image(display,size.x,size.y);
        GC            gcStyled = new GC(st);
        // The shell must be shown so the StyledText paints before its area is copied.
        testShell.pack();
        // On win8 the shell is placed at the main window and stacked below it, so it is hidden
        // while it paints. Elsewhere it goes to the screen origin.
        if ( win8 ) {
            testShell.setLocation(topLevelShell.getLocation());
            testShell.moveBelow(topLevelShell);
        }
        else testShell.setLocation(0,0);
        testShell.setVisible(true);
        // The caret is hidden so it does not end up in the captured pixels.
        st.getCaret().setVisible(false);
        gcStyled.copyArea(image,0,0);
        gcStyled.dispose();
        testShell.dispose();
        // Pixels are read one row at a time into a flat array. Row zl starts at zl*size.x.
        ImageData imData = image.getImageData();
        int[] imageArray = new int[size.x * size.y];
        for ( int zl=0; zl < size.y; zl++ ) {
            imData.getPixels(0,zl,size.x,imageArray,zl*size.x);
        }
        if ( konfDat.klingel[index].farbenOderBilder ) {
            PaletteData palette = new PaletteData(anim.rgbMaskFarben[0],anim.rgbMaskFarben[1],anim.rgbMaskFarben[2]);
            // In colour mode any pixel equal to the plain background colour counts as background.
            // Anti-aliased text pixels differ from it and get the alpha bits.
            int transpPixel = palette.getPixel(rgb);
            for (int j=0; j < imageArray.length; j++) {           // Adjust transparent-pixels of anti-aliased text
                if ( imageArray[j] != transpPixel)  imageArray[j] |= anim.rgbMaskFarben[3];
            }
            backgr.red   = rgb.red;
            backgr.green = rgb.green;
            backgr.blue  = rgb.blue;
        }
        else {
            for (int j=0; j < imageArray.length; j++) {           // Adjust transparent-pixels of anti-aliased text
                // In picture mode each pixel is compared with the graphic pixel at the same
                // position, since the background is not one colour.
                if ( imageArray[j] != subArray[j]) imageArray[j] |= anim.rgbMaskFarben[3];
            }
            subImg.dispose();
        }
        image.dispose();
        font.dispose();
        pref.x   = size.x;
        pref.y   = size.y;
        return imageArray;
    }

    private void schaltRadioBeschriftung(int index) {
        // Builds the label of the NACHWAHL radio button. When the contact is not a door contact,
        // the character after '#' becomes the 1-based contact number, for example '3' for index 2.
        StringBuilder sbuf = new StringBuilder(SchaltKont.texte[SchaltKont.RADIO_NACHWAHL]);
        if ( !konfDat.kontakt.tuer[index] ) {
            int charPos = SchaltKont.texte[SchaltKont.RADIO_NACHWAHL].indexOf('#') + 1;
            sbuf.setCharAt(charPos, (char) ('1'+index) );
        }
        this.schaltRadioBut[SchaltKont.RADIO_NACHWAHL].setText(sbuf.toString());
    }

    // Complex procedures to judge the dependencies of User input for radio/check-buttons.
    private void auswertungKontakte(int index, boolean komplett) {
        int wert;
        schaltRadioBeschriftung(index);

        if ( konfDat.switchBoxTyp == 1 && index == 2 ) {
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
            // Contact 2 of switch box type 1 is always forced to the bell function, whatever was
            // stored.
            konfDat.kontakt.funktion[index] = SchaltKont.KLINGEL;
            // taste is a bit mask with bit j for bell button j. The loop shifts it right once per
            // button.
            wert = konfDat.kontakt.taste[index];
            for ( int j=0; j < MAX_KLINGELTASTEN; wert >>=1,j++ ) {
                boolean sel = ( (wert & 1) != 0 );
                if ( j < konfDat.tastenanzahl ) {
                    // A button can be tied to this contact only while its spinner stands at
                    // maxTeilnehmer[1]. Otherwise its bit is cleared in the stored mask, not just
                    // in the view.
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
                    // Buttons beyond tastenanzahl are shown with their stored bit but cannot be
                    // changed.
                    schaltTastList.get(j).setEnabled(false);
                    schaltTastList.get(j).setSelection( sel );
                }
            }

        }
        else {
            // With komplett false, only the label is refreshed and the button states are left as
            // they are.
            if ( komplett ) {
                schaltRadioBut[SchaltKont.RADIO_NACHWAHL].setEnabled(true);
                schaltRadioBut[SchaltKont.RADIO_BEWEGUNG].setEnabled(true);
                schaltRadioBut[SchaltKont.RADIO_ZEIT].setEnabled(true);
                wert = konfDat.kontakt.funktion[index];
                // SchaltKont.table maps each radio index to its function code, so the radio whose
                // code equals the stored function is the one selected.
                for (int i=0; i < SchaltKont.table.length; i++ ) {
                    boolean sel = ( wert == SchaltKont.table[i] );
                    schaltRadioBut[i].setSelection(sel);
                 }
                // Each function enables only the option that belongs to it: door check for
                // NACHWAHL, light check for BEWEGUNG, bell buttons for KLINGEL, and the time
                // button for ZEIT.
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
                        boolean sel = (j < konfDat.tastenanzahl) ? true : false;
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
                for ( int j=0; j < MAX_KLINGELTASTEN; wert >>=1,j++) {
                    boolean sel = ( (wert & 1) != 0 );
                    schaltTastList.get(j).setSelection( sel );
                }
            }
        }
    }

    // If none of the bell-buttons can be assigned to contact 2 of switch box type 1, we issue a dialog.
    private void infoDialogSBKontakt1() {

        String message1 = Messages.getString("DlKonfTxt.74"); //$NON-NLS-1$
        String message2 = Messages.getString("DlKonfTxt.75"); //$NON-NLS-1$

        if ( ( konfDat.switchBoxTyp == 1 ) && ( indexKontakt == 2 ) ) {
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
        // The position setting applies only when exactly one bell button is active.
        boolean b = (anzahl == 1);

        posLabel.setEnabled(b);
        posCombo.setEnabled(b);

        for (int i=0; i < MAX_KLINGELTASTEN; i++) {
            // Bell display settings follow the active count. The colour button and picture combo
            // are exclusive, chosen by farbenOderBilder, and the sound controls depend on klang.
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

            // With zero active buttons, the general, calling and door settings of the first button
            // stay enabled.
            b = ((anzahl == 0) && (i == 0)) ? true : b;

            tastenLabelGeneral[i].setEnabled(b);
            switchBoxSpin[i].setEnabled(b);

            tastenLabelCalling[i].setEnabled(b);
            for (int j=0; j < MAX_RUFNUMMERN_PRO_TASTE; j++) {
                // numberList holds MAX_RUFNUMMERN_PRO_TASTE numbers per button, so number j of
                // button i is at i*2+j.
                numberList.get(i*MAX_RUFNUMMERN_PRO_TASTE + j).setEnabled(b);
            }
            pinList.get(i).setEnabled(b);
            forwardList.get(i).setEnabled(b);

            guiExt.tastenLabelTuerAuf[i].setEnabled(b);
            guiExt.doorModeList.get(i).setEnabled(b);
            // The door button is enabled only in door-open mode 2.
            boolean b2 = b && (konfDat.klingel[i].tuerAuf.modus == 2);
            guiExt.doorButtonList.get(i).setEnabled(b2);
        }
    }

    /**
     * Rejects any edit of a spinner that would leave a value outside its minimum and maximum or
     * that is not a number. Deletions carry empty text and always pass.
     */
    private Listener mySpinVerifier = new Listener() {
        @Override
        public void handleEvent(Event e) {
            Spinner spin = (Spinner) e.widget;

            String string = spin.getText();
            if (e.text.length() > 0) {
                int value = 0;
                try {
                    // A plain insertion is checked as the current text followed by the inserted
                    // text. A replacement is checked on the inserted text alone.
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

    /**
     * Only digits are allowed in text fields using this verifier. '*' and '#' are accepted too,
     * but only in the phone number fields of numberList.
     */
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

    /**
     * Returns the pixel width of one digit in the composite's font, as a unit for sizing fields.
     */
    private int getCharExtent(Composite comp) {
        GC gc = new GC (comp);
        final String DIM_STRING = "9"; //$NON-NLS-1$
        int width = gc.stringExtent(DIM_STRING).x;
        gc.dispose ();
        return width;
    }

}
