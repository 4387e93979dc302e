/*
 * Builds and paints a scaled preview of a door panel cover: its glowing frame, the cover image and
 * a TFT area showing stacked buttons. The constructor derives one scale from the monitor height
 * and applies it to all geometry. It also loads the button graphics and cover images from
 * classpath resources and precomputes the wave shapes and a rainbow color strip.
 * MyAWTCanvas.update reads repBackgr to choose between a full redraw and a partial redraw of the
 * TFT area, and most branches reset it to NOTHING afterwards. The TFT content is kept undimmed in
 * tftBrightImg, and dimming is applied to copies when painting. calculateWaveSpeed sets
 * gradientSteps and drawInterval, which control how fast update cycles through the color strip.
 */
package core;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

// Animations-Berechnungen
public class Animation {

	/**
	 * Classpath folders read with getResourceAsStream, one for the cover and background images and
	 * one for the button graphics named by klGrafik.getFiles().
	 */
	private static final String BILDER_DIR = "/Bilder/";
	private static final String KLINGEL_DIR = "/Klingeltasten/";

	/**
	 * Cover size and glow width in preview pixels, set by initDeckelKoord; RAHMENSCHIMMER is also
	 * the extra margin on every side of the full-redraw canvas image that rahmenBeleuchtung paints
	 * into.
	 */
	int DECKEL_WIDTH;
	int DECKEL_HEIGHT;
	int RAHMENSCHIMMER;
	
	/**
	 * Centres of the four rounded cover corners; rahmenBeleuchtung uses DECKEL_RADIUS_GROSS around
	 * the top-left and bottom-right centres and DECKEL_RADIUS_KLEIN around the other two.
	 */
	private float MP_LO_X;
	private float MP_LO_Y; // Mittelpunkt oben links als Bezugspunkt
	private float MP_RO_X; // rechts oben
	private float MP_RO_Y;
	private float MP_LU_X; // links unten
	private float MP_LU_Y;
	private float MP_RU_X; // rechts unten
	private float MP_RU_Y;
	private float DECKEL_RADIUS_GROSS;
	private float DECKEL_RADIUS_KLEIN;
	/**
	 * Position of the TFT area inside the cover image; TFTIMG_WIDTH and TFTIMG_HEIGHT also size
	 * tftBrightImg and every button layout value derived in the constructor.
	 */
	private int TFTIMG_X;
	private int TFTIMG_Y;
	int TFTIMG_WIDTH;
	int TFTIMG_HEIGHT; 

	final DeckelKoordPro deckelKoordPro;
	final DeckelKoordExklusiv deckelKoordExklusiv;

	/**
	 * Unscaled geometry of one cover variant; the private constructor leaves filling it to the
	 * nested subclasses, and initDeckelKoord copies it into the scaled fields.
	 */
	abstract class DeckelKoord {
		int deckelWidth;
		int deckelHeight;
		int rahmenschimmer;
		float mp_lo_x;
		float mp_lo_y;
		float mp_ro_x;
		float mp_ro_y;
		float mp_lu_x;
		float mp_lu_y;
		float mp_ru_x;
		float mp_ru_y;
		float deckelRadiusGross;
		float deckelRadiusKlein;
		int tftImgX;
		int tftImgY;
		int tftImgWidth; 
		int tftImgHeight; 

		private DeckelKoord() {}
	}
	
	/**
	 * Coordinates for the variant chosen when geraeteTyp is TYP_DL_PRO; the constructor scales the
	 * matching cover image to deckelWidth × deckelHeight times absoluteScale, so these points line
	 * up with that image.
	 */
	class DeckelKoordPro extends DeckelKoord {
		DeckelKoordPro() {
			deckelWidth = 516;
			deckelHeight = 940;
			rahmenschimmer = 40;
			mp_lo_x = 118;
			mp_lo_y = 118;
			mp_ro_x = 443;
			mp_ro_y = 73;
			mp_lu_x = 73;
			mp_lu_y = 869;
			mp_ru_x = 398;
			mp_ru_y = 824;
			deckelRadiusGross = 110;
			deckelRadiusKlein = 65;
			tftImgX = 48;
			tftImgY = 539;
			tftImgWidth = 421; 
			tftImgHeight = 243; 
		}
	}
	
	/**
	 * Corner centres are derived from the radii instead of being fixed: top-right x = 571 − 0 − 10
	 * = 561, y = 0 + 10 = 10, so each centre sits one radius in from both edges.
	 */
	class DeckelKoordExklusiv extends DeckelKoord {
		private final int rand = 0;
		DeckelKoordExklusiv() {
			deckelWidth = 571;
			deckelHeight = 1061;
			rahmenschimmer = 40;
			deckelRadiusGross = 10;
			deckelRadiusKlein = 10;
			mp_lo_x = rand + deckelRadiusGross;
			mp_lo_y = rand + deckelRadiusGross;
			mp_ro_x = deckelWidth - rand - deckelRadiusKlein;
			mp_ro_y = rand + deckelRadiusKlein;
			mp_lu_x = rand + deckelRadiusKlein;
			mp_lu_y = deckelHeight - rand - deckelRadiusKlein;
			mp_ru_x = deckelWidth - rand - deckelRadiusGross;
			mp_ru_y = deckelHeight - rand - deckelRadiusGross;
			tftImgX = 76;
			tftImgY = 600;
			tftImgWidth = 421; 
			tftImgHeight = 243; 
		}
	}
	
	/**
	 * Multiplies every value of koord by scale; int fields are truncated and float fields keep
	 * fractions, e.g. Pro width 516 × 0.75 = 387 and TFT width 421 × 0.75 = 315.75 → 315. It must
	 * run before anything reads TFTIMG_* or the corner fields.
	 */
	void initDeckelKoord(DeckelKoord koord, float scale) {
		DECKEL_WIDTH = (int) (koord.deckelWidth * scale);
		DECKEL_HEIGHT = (int) (koord.deckelHeight * scale);
		RAHMENSCHIMMER = (int) (koord.rahmenschimmer * scale);
		MP_LO_X = koord.mp_lo_x * scale;
		MP_LO_Y = koord.mp_lo_y * scale;
		MP_RO_X = koord.mp_ro_x * scale;
		MP_RO_Y = koord.mp_ro_y * scale;
		MP_LU_X = koord.mp_lu_x * scale;
		MP_LU_Y = koord.mp_lu_y * scale;
		MP_RU_X = koord.mp_ru_x * scale;
		MP_RU_Y = koord.mp_ru_y * scale;
		DECKEL_RADIUS_GROSS = koord.deckelRadiusGross * scale;
		DECKEL_RADIUS_KLEIN = koord.deckelRadiusKlein * scale;
		TFTIMG_X = (int) (koord.tftImgX * scale);
		TFTIMG_Y = (int) (koord.tftImgY * scale);
		TFTIMG_WIDTH = (int) (koord.tftImgWidth * scale);
		TFTIMG_HEIGHT = (int) (koord.tftImgHeight * scale);

		// Outer left and top edge of the cover, one large radius out from the top-left centre: for
		// Pro at scale 0.75 this is (118 − 110) × 0.75 = 6, and for the other variant it is 0.
		deckelRandLinks = MP_LO_X - DECKEL_RADIUS_GROSS;
		deckelRandOben = MP_LO_Y - DECKEL_RADIUS_GROSS;
	}
	
	/**
	 * Indices into konfig.fileMessages and the values stored in fileMessageIndex when loading a
	 * resource fails.
	 */
	public final int INVALID_FORMAT = 0;
	public final int NOT_FOUND = 1;
	public final int OPENING_ERROR = 2;

	private final DoorlineKonfig konfig;
	private KonfigurationsDaten konfDat;
	
	// Hintergrund Welle
	private final int HG_IMG_WIDTH;
	/**
	 * Scaled size of the background wave image and of the wave area inside it; HG_MARGIN_WIDTH is
	 * the strip left and right of that area used for the gradAreaLeft and gradAreaRight shapes.
	 */
	private final int HG_IMG_HEIGHT;
	private final int HG_WELLE_WIDTH;
	private final int HG_WELLE_HEIGHT;
	private final int HG_MARGIN_WIDTH;	// fuer Schimmer-Randbreite links/rechts
	
	/**
	 * Gradient period range for calculateWaveSpeed: speed step 1 maps to TMAX_WELLE and the
	 * highest step maps to TMIN_WELLE.
	 */
	private static final float TMIN_WELLE = 128f;	// Welle Zeitparameter
	private static final float TMAX_WELLE = 832f;
	
	/**
	 * Wave geometry in scaled pixels; PUNKT1 and PUNKT2 only define the line whose slope gives
	 * wellenWinkel and clipLength.
	 */
	private final float CTRL1X;
	private final float CTRL1Y;
	private final float CTRL2X;
	private final float CTRL2Y;
	private final float ENDPATH_Y;
	private final float MAIN_STRIPE;	// mittlere schwarze Welle
	private final float PUNKT1X;	// Gradientlinie links
	private final float PUNKT1Y;
	private final float PUNKT2X;	// Gradientlinie rechts
	private final float PUNKT2Y;

	/**
	 * LED_ANZAHL is both the number of wave paths built and the divisor that turns the gradient
	 * length into clipLength; GRAD_STEPS_MAX is the number of updates one color segment takes
	 * while the drawing interval stays at or above DRAW_INTERVAL_MIN.
	 */
	private static final float LED_ANZAHL = 5f;
	private static final float GRAD_STEPS_MAX = 14f;	// Regenbogenschritte bei Geschwindigkeitsstufe 1
	private static final int DRAW_INTERVAL_MIN = 20;	// min Zeitabstand fuer Zeichnen auf dem Canvas
	
	private static final float TEILWINKEL = 10f;

	/**
	 * WAVE_CNT is a static compile-time constant, so it is already 5 here even though it is
	 * declared below; the constructor loop runs up to LED_ANZAHL, which must not exceed WAVE_CNT.
	 */
	private final Path2D.Float[] wave = new Path2D.Float[WAVE_CNT];
	
	private final Area[] gradAreaLeft = new Area[WAVE_CNT];
	private final Area[] gradAreaRight = new Area[WAVE_CNT];
	/**
	 * Twelve hue stops painted into farbkreis; the last one blends back into colors[0], so the
	 * strip wraps without a seam.
	 */
	private final Color[] colors = new Color[12];
	private static final int WAVE_CNT = 5;
	private final Color tftDarkCol; 
	/**
	 * farbkreis is a one-pixel-high color strip; update reads a color from it at position
	 * wechselIndex.
	 */
	private final BufferedImage farbkreis;
	private final BufferedImage tftBrightImg;
	private final Graphics2D g2tftBright;
	private final double wellenWinkel;
	private final float gradHeight;
	/**
	 * clipLength is the width of one color segment in farbkreis, and clipLengthInt is its
	 * truncated value used for pixel positions.
	 */
	private final float clipLength;
	private float deckelRandLinks;
	private float deckelRandOben;
	private final int clipLengthInt;
	private final int tftMarginWidth;
	public final int tftMarginHeight;

	public final int tftSpacing;
	public final int klingelWidth;
	final int klingelBeschrRand;
	/**
	 * Entry k−1 holds the button height when k buttons are stacked; entry 0 copies entry 1.
	 */
	public final int klingelHeightTable[];
	/**
	 * Interprets the packed ints in imArrayFarben, imArrayBilder and imageArray using the
	 * OS-dependent masks in rgbMaskFarben.
	 */
	private final DirectColorModel modelFarben;
	private Color centerColor;
	Image deckelImg;
	Image deckelPro;
	Image deckelExklusiv;
	private Image hgWelleImg;	// Hintergrund-Welle

	// dynamisch berechnet
	int[][] imArrayFarben;	// Farben
	/**
	 * imArrayFarben holds one klingelWidth × klingelHeight pixel row per button, and imArrayBilder
	 * holds one row per button sized like the first button's graphic; klingeltastenLayout reads
	 * them while holding konfig.imArrayLock.
	 */
	int[][] imArrayBilder;	// Bilder
	private float stripe;
	/**
	 * gradientSteps is set only by calculateWaveSpeed; update advances wechselIndex by
	 * clipLengthInt / gradientSteps per call.
	 */
	private float gradientSteps;
	private float wechselIndex;
	int drawInterval;	

	// Zuschnitt des Bildschirms
	public final float scaleFactorX;
	/**
	 * Ratio of 480 and 272 to the scaled TFT size; the loaded button graphics are divided by these
	 * factors to fit the preview.
	 */
	public final float scaleFactorY;

	final int rgbMaskFarben[];
	/**
	 * Button bounds in tftBrightImg coordinates, refreshed by klingeltastenLayout on each layout
	 * pass.
	 */
	public final Rectangle[] tastenKoord = new Rectangle[DoorlineKonfig.MAX_KLINGELTASTEN];
	public BufferedImage tftBackgrImg;
	public BufferedImage tftLogoImg;
	public BufferedImage tftStandbyImg;
	final public KlingelGrafiken klGrafik;
	
	// enum fuer unterschiedliches Neuzeichnen des Hintergrundes
	enum RepaintRequest {
		/**
		 * update compares these constants by declaration order with compareTo, so TFT_DIM must
		 * stay before TFT_LOGO and TFT_STANDBY, and those two must stay last.
		 */
		NOTHING,
		COMPLETE,
		TFT_COLOR,
		TFT_IMAGE,
		TFT_KLINGEL,
		TFT_DIM,
		TFT_LOGO,
		TFT_STANDBY, 
	};
	public Color displColor;
	Color frameColor;
	Color houseColor;
	/**
	 * Corner arc size for rounded color buttons: 20 % of the two-button height, e.g. (int)(77 ×
	 * 0.2) = 15, multiplied by factX in klingeltastenLayoutOriginal.
	 */
	final int klingelRundung;	// Taste-Ecken-Rundungsparameter
	final float absoluteScale;
	boolean fileOpenOK;
	int fileMessageIndex;
	int klingelHeight;
	/**
	 * repBackgr selects what the next update redraws; it starts as COMPLETE and stays COMPLETE
	 * while the frame is in change mode, so each update then repaints everything. lastRepReq is
	 * read only in the full redraw, to show the standby image.
	 */
	RepaintRequest repBackgr;
	RepaintRequest lastRepReq;

	/**
	 * Derives every scaled size, then loads the button graphics and cover images, and reports load
	 * failures through fileOpenOK and fileMessageIndex instead of throwing. If any button graphic
	 * fails, loading stops and the cover images are not read.
	 */
	Animation(DoorlineKonfig _konfig, KonfigurationsDaten _konfDat,	Rectangle bounds) {
		konfig = _konfig;
		konfDat = _konfDat;
		final int MAX_HEIGHT = 900;
		final float STD_SCALE = 0.75f;	// Standardskalierung der Images
		// Anpassung an die Monitorhoehe, nie als Vergroesserung
		float monitorScale = Math.min(1.0f, bounds.height / (float) MAX_HEIGHT);
		// Never enlarges: a 720 px high monitor gives 720 / 900 = 0.8 and absoluteScale 0.6, while
		// 1200 px is capped at 1 and gives 0.75.
		absoluteScale = STD_SCALE * monitorScale;

		deckelKoordPro = new DeckelKoordPro();
		deckelKoordExklusiv = new DeckelKoordExklusiv();
		DeckelKoord koord = (konfig.einst.geraeteTyp == DoorlineKonfig.GeraeteTypen.TYP_DL_PRO) ? 
			deckelKoordPro : deckelKoordExklusiv;
		// The layout values below read TFTIMG_*, so this call must come first.
		initDeckelKoord(koord, absoluteScale);
		
		// Hintergrundwelle
		HG_IMG_WIDTH = (int) (500f * absoluteScale);
		HG_IMG_HEIGHT = (int) (284f * absoluteScale);
		HG_WELLE_WIDTH = (int) (484f * absoluteScale);
		HG_WELLE_HEIGHT = (int) (244f * absoluteScale);
		HG_MARGIN_WIDTH = (int) (8f * absoluteScale);
		
		CTRL1X = 99f * absoluteScale;
		CTRL1Y = 141f * absoluteScale;
		CTRL2X = 396f * absoluteScale;
		CTRL2Y = 37f * absoluteScale;
		ENDPATH_Y = 214f * absoluteScale;
		MAIN_STRIPE = 8f * absoluteScale;
		PUNKT1X = 50f * absoluteScale;
		PUNKT1Y = 50f * absoluteScale;
		PUNKT2X = 400f * absoluteScale;
		PUNKT2Y = 150f * absoluteScale;
		
		// At scale 0.75: TFT 315 × 182, margins (int)15.75 = 15 and (int)9.1 = 9, klingelWidth 315
		// − 30 = 285, klingelBeschrRand (int)(8.55 + 0.5) = 9.
		tftMarginWidth = (int) (TFTIMG_WIDTH * 0.05f);
		tftMarginHeight = (int) (TFTIMG_HEIGHT * 0.05f);
		tftSpacing = tftMarginHeight;	// gleich gross
		klingelWidth = TFTIMG_WIDTH - (2 * tftMarginWidth);
		klingelBeschrRand = (int) ((klingelWidth * 0.03f) + 0.5f);

		klingelHeightTable = new int[DoorlineKonfig.MAX_KLINGELTASTEN];
		for (int i = 2; i <= DoorlineKonfig.MAX_KLINGELTASTEN; i++) {
			// With 182 px height and 9 px margins and spacing, 2 buttons give (182 − 18 − 9) / 2 =
			// 77 and 3 give (182 − 18 − 18) / 3 = 48.
			klingelHeightTable[i - 1] = (TFTIMG_HEIGHT - 2 * tftMarginHeight - (i - 1) * tftSpacing) / i;
		}
		// A single button therefore gets the two-button height and is not stretched over the whole
		// display.
		klingelHeightTable[0] = klingelHeightTable[1]; // fuer Beschriftung, um erste Tastenform zu erhalten
		// tastenanzahl must lie between 1 and MAX_KLINGELTASTEN, or this index is out of range.
		klingelHeight = klingelHeightTable[konfDat.tastenanzahl - 1];

		klingelRundung = (int) (klingelHeightTable[1] * 0.2f);	// proportional

		// Sized from tastenanzahl at construction; setKonfDat does not resize it.
		imArrayFarben = new int[konfDat.tastenanzahl][klingelWidth * klingelHeight];

		// Windows und Mac vertauschen Farben!
		int[] rgbMaskFarbenWin = { 0x0000ff00, 0x00ff0000, 0xff000000, 0x000000ff };
		// The chosen order is used both for modelFarben and for every packed raster, so pixels are
		// read consistently on each OS.
		int[] rgbMaskFarbenMac = { 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000 };

		rgbMaskFarben = new int[4];
		if (konfig.osWindows)
			System.arraycopy(rgbMaskFarbenWin, 0, rgbMaskFarben, 0, rgbMaskFarben.length);
		else
			System.arraycopy(rgbMaskFarbenMac, 0, rgbMaskFarben, 0, rgbMaskFarben.length);
		
		modelFarben = new DirectColorModel(32, rgbMaskFarben[0], rgbMaskFarben[1], 
				rgbMaskFarben[2], rgbMaskFarben[3]);
		// At scale 0.75 this gives 480 / 315 ≈ 1.524 and 272 / 182 ≈ 1.495.
		scaleFactorX = 480f / TFTIMG_WIDTH;
		scaleFactorY = 272f / TFTIMG_HEIGHT;

		fileOpenOK = true;
		klGrafik = new KlingelGrafiken(scaleFactorX);

		// Loads each button graphic at preview size; the first missing, unreadable or failing
		// resource sets fileMessageIndex and ends the loop, so later entries in klGrafik.images
		// stay unset.
		for (int i = 0; i < klGrafik.getFiles().length; i++) {
			InputStream inStream1 = this.getClass().getResourceAsStream(KLINGEL_DIR + klGrafik.getFiles()[i]);
			if (inStream1 == null) {
				fileOpenOK = false;
				fileMessageIndex = NOT_FOUND;
				break;
			}

			// ImageIO.read leaves the stream open, so the try closes it.
			try (inStream1) {
				BufferedImage biOriginal = ImageIO.read(inStream1);
				if (biOriginal != null) {
					// A 457 px wide graphic becomes (int)(457 / 1.524) = 299 px.
					int biWidth = (int) (biOriginal.getWidth() / scaleFactorX);
					int biHeight = (int) (biOriginal.getHeight() / scaleFactorY);
					Image image = biOriginal.getScaledInstance(biWidth, biHeight,  Image.SCALE_SMOOTH);
					klGrafik.images[i][0] = new BufferedImage(biWidth, biHeight, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = klGrafik.images[i][0].createGraphics();
					g2.drawImage(image, 0, 0, null);
					klGrafik.scaledBounds[i][0] = new Rectangle(0, 0, biWidth, biHeight);
					// und noch die gequetschten Skalierungen fuer mehr Tasten
					for (int j = 1; j < DoorlineKonfig.MAX_KLINGELTASTEN - 1; j++) {
						// Anpassung der Hoehe durch Quetschfaktor
						final float quetschFaktor = (float) klingelHeightTable[j+1] / klingelHeightTable[0];
						// Entry j holds the graphic for j + 2 buttons, squeezed in height only:
						// for 3 buttons the factor is 48 / 77 ≈ 0.62, so a 100 px high graphic
						// becomes 62 px with its width unchanged.
						int height = (int) (klGrafik.scaledBounds[i][0].height * quetschFaktor + 0.5f);
						klGrafik.scaledBounds[i][j] = new Rectangle(0, 0, klGrafik.scaledBounds[i][0].width, height);
						Rectangle r = klGrafik.scaledBounds[i][j];
						BufferedImage biTaste = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
						Graphics2D bigTaste = biTaste.createGraphics();
						// Plain graphics are simply scaled; knob graphics keep their knob ends
						// undistorted through knopftastenQuetschung.
						if (! klGrafik.getKnopf()[i]) { 
							Image imageTaste = biOriginal.getScaledInstance(r.width, r.height, Image.SCALE_SMOOTH);
							bigTaste.drawImage(imageTaste, 0, 0, null);
						} else {
							// bei Knopftasten muss eine breitere Originalzeichnung geliefert werden!
							knopftastenQuetschung(biOriginal, bigTaste, r, klGrafik.knopfMax, quetschFaktor);
						}
						klGrafik.images[i][j] = biTaste;
					}
				} else {
					fileOpenOK = false;
					fileMessageIndex = INVALID_FORMAT;
					break;
				}
			} catch (IOException ex) {
				fileOpenOK = false;
				fileMessageIndex = OPENING_ERROR;
				break;
			}
		}

		// imArrayBilder takes the size of the first button's graphic at scale index 0 and stays
		// null when any graphic failed to load.
		int grIndex = konfDat.klingel[0].grafikIndex;
		if (fileOpenOK) {
			Rectangle r = klGrafik.scaledBounds[grIndex][0];
			imArrayBilder = new int[konfDat.tastenanzahl][r.width * r.height];
		}

		tftDarkCol = new Color(64, 64, 64);
		// Holds the TFT content at full brightness; dimming is only ever applied to copies, so
		// partial repaints can reuse this buffer.
		tftBrightImg = new BufferedImage(TFTIMG_WIDTH, TFTIMG_HEIGHT, BufferedImage.TYPE_INT_ARGB_PRE);
		g2tftBright = tftBrightImg.createGraphics();
		repBackgr = RepaintRequest.COMPLETE;
		
		colors[0] = Color.RED;
		colors[1] = new Color(255, 127, 0);
		colors[2] = Color.YELLOW;
		colors[3] = new Color(204, 255, 0);
		colors[4] = Color.GREEN;
		colors[5] = new Color(0, 255, 127);
		colors[6] = Color.CYAN;
		colors[7] = new Color(0, 184, 255);
		colors[8] = Color.BLUE;
		colors[9] = new Color(127, 0, 255);
		colors[10] = Color.MAGENTA;
		colors[11] = new Color(255, 0, 127);

		// Farbkreis-Bild
		float m = (PUNKT2Y - PUNKT1Y) / (PUNKT2X - PUNKT1X);
		// Both point differences are scaled by the same factor, so the slope is always 100 / 350 ≈
		// 0.286 whatever the scale.
		wellenWinkel = Math.atan(Math.abs(m));
		float y0 = PUNKT1Y - m * PUNKT1X;
		gradHeight = y0 * (float) Math.cos(wellenWinkel);
		y0 = m * HG_WELLE_WIDTH + y0;
		y0 = (HG_WELLE_HEIGHT - y0) * (float) Math.cos(wellenWinkel);
		// Horizontal width converted to length along the sloped line, plus the two end offsets,
		// divided into LED_ANZAHL equal segments.
		clipLength = (HG_WELLE_WIDTH / (float) Math.cos(wellenWinkel) + m * (gradHeight + y0)) / LED_ANZAHL;

		// Variablen der Welle, die WAVE_CNT x berechnet wird
		float x0;
		Point2D.Float ctrl1 = new Point2D.Float(CTRL1X, CTRL1Y);
		Point2D.Float ctrl2 = new Point2D.Float(CTRL2X, CTRL2Y);
		Point2D.Float endPath = new Point2D.Float(HG_WELLE_WIDTH, ENDPATH_Y);

		stripe = MAIN_STRIPE;

		// gradAreaLeft
		x0 = -HG_MARGIN_WIDTH;
		// Left end cap: a quadratic curve from (−margin, −8) to (0, stripe + 8), later clipped per
		// wave to a margin-wide, stripe-high rectangle.
		float endQuadY = stripe + 8f;
		float ctrlQuadY = endQuadY + CTRL1Y / CTRL1X * x0;
		Path2D.Float quadPathLeft = new Path2D.Float();
		quadPathLeft.moveTo(x0, -8f);
		quadPathLeft.quadTo(x0, ctrlQuadY, 0, endQuadY);
		quadPathLeft.lineTo(0, -8f);
		quadPathLeft.closePath();
		// gradAreaRight
		m = (ENDPATH_Y - CTRL2Y) / (HG_WELLE_WIDTH - CTRL2X); // Anstieg 2. Bezier-Kurvenpunkt zum Endpunkt
		// Right end cap, mirrored at the wave end point and using the slope from the second
		// control point to the end point.
		endQuadY = ENDPATH_Y - 8f;
		ctrlQuadY = endQuadY + m * HG_MARGIN_WIDTH;
		Path2D.Float quadPathRight = new Path2D.Float();
		quadPathRight.moveTo(HG_WELLE_WIDTH + HG_MARGIN_WIDTH, ENDPATH_Y + MAIN_STRIPE + 8f);
		quadPathRight.quadTo(HG_WELLE_WIDTH + HG_MARGIN_WIDTH, ctrlQuadY, HG_WELLE_WIDTH, endQuadY);
		quadPathRight.lineTo(HG_WELLE_WIDTH, ENDPATH_Y + MAIN_STRIPE + 8f);
		quadPathRight.closePath();

		for (int i = 0; i < LED_ANZAHL; i++) {
			// Successive paths start 0, −2, −4, −6, −8 px higher, while their control points rise
			// by 2 and their thickness grows by 4, giving staggered layers.
			int aufpunkt = -i * 2; // Abzug fuer Glanzeffekt-Abstandsverlauf

			wave[i] = new Path2D.Float();
			wave[i].moveTo(0, aufpunkt);
			wave[i].curveTo(ctrl1.x, ctrl1.y, ctrl2.x, ctrl2.y, endPath.x, endPath.y);
			wave[i].lineTo(endPath.x, endPath.y + stripe);
			wave[i].curveTo(ctrl2.x, ctrl2.y + stripe, ctrl1.x, ctrl1.y + stripe, 0, aufpunkt + stripe);
			wave[i].closePath();

			// #####  gradient Left
			Rectangle2D.Float rect = new Rectangle2D.Float(x0, aufpunkt, HG_MARGIN_WIDTH, stripe);
			Area rectArea = new Area(rect);
			gradAreaLeft[i] = new Area(quadPathLeft);
			gradAreaLeft[i].intersect(rectArea);

			// #####  gradient Right
			rect = new Rectangle2D.Float(HG_WELLE_WIDTH, ENDPATH_Y + aufpunkt, HG_MARGIN_WIDTH, stripe);
			rectArea = new Area(rect);
			gradAreaRight[i] = new Area(quadPathRight);
			gradAreaRight[i].intersect(rectArea);

			// Afterwards the stripe field is left at MAIN_STRIPE + 20, not MAIN_STRIPE.
			stripe += 4f; // Staffelung der unterliegenden Linien
			ctrl1.y -= 2;
			ctrl2.y -= 2;
			endPath.y -= 2;
		}

		// Farbkreis-Bild
		clipLengthInt = (int) clipLength;
		// Twelve segments plus one pixel, so the last segment's extra column still fits.
		farbkreis = new BufferedImage(colors.length * clipLengthInt + 1, 1, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D big = farbkreis.createGraphics();

		for (int i = 0; i < colors.length; i++) {
			GradientPaint gp = new GradientPaint(i * clipLengthInt, 0, colors[i], (i + 1) * clipLengthInt, 0,
					colors[(i + 1) % colors.length]);
			big.setPaint(gp);
			// Each fill is one pixel wider than its segment so that no gap appears at the
			// truncated segment borders.
			Rectangle2D.Float rect = new Rectangle2D.Float(i * clipLengthInt, 0, clipLengthInt + 1, 1);
			big.fill(rect);
		}
		// Sampled at 2.5 segments, between colors[2] and colors[3]; this is the color update uses
		// for the running-light wave combined with a changing frame.
		centerColor = new Color(farbkreis.getRGB((int) (clipLength * LED_ANZAHL / 2), 0));
		
		// The cover images are read only when every button graphic loaded.
		if (fileOpenOK) {
			InputStream inStream1 = this.getClass().getResourceAsStream(BILDER_DIR + "deckel-original.png");
			InputStream inStream2 = this.getClass().getResourceAsStream(BILDER_DIR + "hg-welle.png");
			InputStream inStream3 = this.getClass().getResourceAsStream(BILDER_DIR + "Glasblende-schwarz-schwarz.png");
			if ((inStream1 == null) || (inStream2 == null) || (inStream3 == null)) {
				fileOpenOK = false;
				fileMessageIndex = NOT_FOUND;
			} else try (inStream1; inStream2; inStream3) {
				deckelPro = ImageIO.read(inStream1);
				hgWelleImg = ImageIO.read(inStream2);
				deckelExklusiv = ImageIO.read(inStream3);

				if ((deckelPro == null) || (hgWelleImg == null) || (deckelExklusiv == null)) {
					fileOpenOK = false;
					fileMessageIndex = INVALID_FORMAT;
				} else {
					// Both covers are scaled to their own variant's size whatever the current
					// device type; deckelImg then points at the one matching geraeteTyp.
					deckelPro = deckelPro.getScaledInstance((int)(deckelKoordPro.deckelWidth * absoluteScale),
							(int)(deckelKoordPro.deckelHeight * absoluteScale), Image.SCALE_SMOOTH);						
					hgWelleImg = hgWelleImg.getScaledInstance(HG_IMG_WIDTH, HG_IMG_HEIGHT, Image.SCALE_SMOOTH);
					deckelExklusiv = deckelExklusiv.getScaledInstance((int)(deckelKoordExklusiv.deckelWidth * absoluteScale),
							(int)(deckelKoordExklusiv.deckelHeight * absoluteScale), Image.SCALE_SMOOTH);
					deckelImg = (konfig.einst.geraeteTyp == DoorlineKonfig.GeraeteTypen.TYP_DL_PRO) ? deckelPro : deckelExklusiv;
				}
			} catch (IOException ex) {
				fileOpenOK = false;
				fileMessageIndex = OPENING_ERROR;
			}
		}
	}
	
	/**
	 * Only swaps the reference; klingelHeight and the sizes of imArrayFarben and imArrayBilder
	 * keep the values derived from the previous data.
	 */
	void setKonfDat(KonfigurationsDaten konfDat) {
		this.konfDat = konfDat;
	}
	
	// Knopftaste quetschen: Knopfbereiche links/rechts bleiben proportional, die Mitte wird gestreckt
	private int knopftastenQuetschung(BufferedImage biOriginal, Graphics2D bigTaste, Rectangle r, int knopfMax,
			float quetschFaktor) {
		// Scales the original to propWidth × r.height so the knob ends keep their aspect, copies
		// both knopfbereich-wide ends as they are and stretches only the middle. Example: r.width
		// 300, factor 0.62, knopfMax 60 gives propWidth 186 and ends of 37 px, and the middle
		// grows from 112 to 226 px.
		int propWidth = (int) (r.width * quetschFaktor);
		int knopfbereich = (int) (knopfMax * quetschFaktor);
		Image imageTaste = biOriginal.getScaledInstance(propWidth, r.height, Image.SCALE_SMOOTH);
		BufferedImage bufTaste = new BufferedImage(propWidth, r.height, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g2Taste = bufTaste.createGraphics();
		g2Taste.drawImage(imageTaste, 0, 0, null);
		// propWidth must exceed 2 × knopfbereich, or getSubimage throws a RasterFormatException.
		BufferedImage subLeft = bufTaste.getSubimage(0, 0, knopfbereich, r.height); 
		BufferedImage subMiddle = bufTaste.getSubimage(knopfbereich, 0, propWidth-2*knopfbereich, r.height); 
		BufferedImage subRight = bufTaste.getSubimage(propWidth-knopfbereich, 0, knopfbereich, r.height); 
		Image scaledMiddle = subMiddle.getScaledInstance(r.width-2*knopfbereich, r.height, Image.SCALE_DEFAULT);
		bigTaste.drawImage(subLeft, 0, 0, null);
		bigTaste.drawImage(scaledMiddle, knopfbereich, 0, null);
		bigTaste.drawImage(subRight, r.width-knopfbereich, 0, null);
		// Returned as the text offset, so labels start after the left knob.
		return knopfbereich;
	}
	
	/**
	 * Returns a darkened copy and leaves img untouched, so the full-brightness buffer can be
	 * reused.
	 */
	private BufferedImage tftObscure(BufferedImage img) {
		final float MAX_OBSCURE = 0.5f;
		BufferedImage lokalImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g2 = lokalImg.createGraphics();
		g2.drawImage(img, 0, 0, null);
		g2.setColor(tftDarkCol);
		// Brightness 0.6 gives alpha 0.5 × 0.4 = 0.2; AlphaComposite rejects alpha outside 0..1,
		// so helligkeit must stay between −1 and 1.
		float alpha = MAX_OBSCURE * (1 - konfDat.lcd.helligkeit);
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		g2.setComposite(ac);
		g2.fillRect(0, 0, lokalImg.getWidth(), lokalImg.getHeight());
		return lokalImg;
	}

	/**
	 * Draws the button graphic for the current button count and lays the label pixels from
	 * imArrayBilder[tastIndex] over it, both at r's size.
	 */
	private BufferedImage schriftenUberlagerung(int tastIndex, int grIndex, Rectangle r, ImageObserver io) {
		// Skalierungsindex 0 fuer bis zu 2 Tasten
		int scaleIndex = (konfDat.tastenanzahl > 2) ? konfDat.tastenanzahl - 2 : 0;
		
		// Index 0 serves one or two buttons, and n buttons use index n − 2, matching the squeezed
		// copies built in the constructor.
		BufferedImage biTaste = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D bigTaste = biTaste.createGraphics();
		bigTaste.drawImage(klGrafik.images[grIndex][scaleIndex], 0, 0, io);
		
		// imArrayBilder[tastIndex] must hold at least r.width × r.height pixels for this raster.
		DataBufferInt dataBufInt = new DataBufferInt(imArrayBilder[tastIndex], imArrayBilder[tastIndex].length);
		WritableRaster raster = Raster.createPackedRaster(dataBufInt, r.width, r.height, r.width, rgbMaskFarben, null);
		BufferedImage biText = new BufferedImage(modelFarben, raster, false, null);
		bigTaste.drawImage(biText, 0, 0, io);
		return biTaste;
	}
	
	/**
	 * Draws all anz buttons onto g2 and records their bounds in tastenKoord. Color buttons come
	 * from imArrayFarben, and picture buttons are centred on their slot because a graphic may be
	 * larger than the slot.
	 */
	private void klingeltastenLayout(Graphics2D g2, int anz, ImageObserver io) {
		synchronized(konfig.imArrayLock) {
			int align = konfDat.getAlign(KonfigurationsDaten.EINZELTAST_SHIFT);
			for (int i = 0; i < anz; i++) {
				int klingelY;
				// A single button may be centred, e.g. (182 − 77) / 2 = 52, or placed in the
				// second slot, 9 + 77 + 9 = 95.
				if ((anz <= 1) && (align != KonfigurationsDaten.OBEN)) {
					if (align == KonfigurationsDaten.MITTE) {
						klingelY = (TFTIMG_HEIGHT - klingelHeight) / 2;
					} else {
						klingelY = tftMarginHeight + klingelHeight + tftSpacing;	// unten	
					}
				} else {
					// Buttons are stacked one height plus one spacing apart: with 3 buttons of 48
					// px, y = 9, 66, 123.
					klingelY = tftMarginHeight + i * (klingelHeight + tftSpacing);	
				}

				if (konfDat.klingel[i].farbenOderBilder) {		
					DataBufferInt dataBufInt = new DataBufferInt(imArrayFarben[i], imArrayFarben[i].length); 
					WritableRaster raster = Raster.createPackedRaster(dataBufInt, klingelWidth, klingelHeight, klingelWidth, rgbMaskFarben, null);
					BufferedImage bi = new BufferedImage(modelFarben, raster,  false, null);
					g2.drawImage(bi, tftMarginWidth, klingelY, io);
					tastenKoord[i] = new Rectangle(tftMarginWidth, klingelY, klingelWidth, klingelHeight);
				} else {	// Bildmodus
					int grIndex = konfDat.klingel[i].grafikIndex;

					int scaleIndex = (anz > 2) ? anz - 2 : 0;
					Rectangle r = klGrafik.scaledBounds[grIndex][scaleIndex];
					// A 300 px wide graphic in a 285 px slot starts at 15 − 7 = 8, overlapping the
					// margin symmetrically.
					int x = tftMarginWidth - (r.width - klingelWidth) / 2;
					int y = klingelY - (r.height - klingelHeight) / 2;
					BufferedImage bi = schriftenUberlagerung(i, grIndex, r, io);
					g2.drawImage(bi, x, y, io);
					tastenKoord[i] = new Rectangle(x, y, r.width, r.height);
				}
			}
		}
	}
	
	/**
	 * Renders one button at the scale factX/factY together with its label pixels (pref.x × pref.y
	 * in imageArray) onto g2, and returns its scaled bounds. Picture buttons are read from the
	 * original resource each call, and a missing or unreadable file raises an IOException carrying
	 * the matching konfig.fileMessages text.
	 */
	public Rectangle klingeltastenLayoutOriginal(Graphics2D g2, int index, int anz, 
			float factX, float factY, int[] imageArray, Point pref, RGB backgr) throws IOException {
		int klingelY;
		int klingelX;
		BufferedImage bi;
		Graphics2D bigTaste;
		int x;
		int y;
		int width;
		int height;
		int grIndex;

		int align = konfDat.getAlign(KonfigurationsDaten.EINZELTAST_SHIFT);	// einzelaktive Tastverschiebung
		// Same vertical slot rule as klingeltastenLayout, still in unscaled TFT coordinates; it is
		// scaled below.
		if ((anz <= 1) && (align != KonfigurationsDaten.OBEN)) {
			if (align == KonfigurationsDaten.MITTE) {
				klingelY = (TFTIMG_HEIGHT - klingelHeight) / 2;
			} else {
				klingelY = tftMarginHeight + klingelHeight + tftSpacing;	// unten	
			}
		} else {
			klingelY = tftMarginHeight + index * (klingelHeight + tftSpacing);	
		}

		// Vordergrund berechnen: imageArray -> biText
		DataBufferInt dataBufInt = new DataBufferInt(imageArray, imageArray.length); 
		// imageArray must hold at least pref.x × pref.y pixels.
		WritableRaster raster = Raster.createPackedRaster(dataBufInt, pref.x, pref.y, pref.x, rgbMaskFarben, null);
		BufferedImage biText = new BufferedImage(modelFarben, raster, false, null);
		
		align = konfDat.getAlign(KonfigurationsDaten.BESCHRPOS_SHIFT);	// Position Beschriftung
		if (konfDat.klingel[index].farbenOderBilder) {
			// A color button is a rounded rectangle in backgr color; the scaled slot position
			// replaces the slot position used by the preview.
			width = (int) (factX * klingelWidth);
			height = (int) (factY * klingelHeight);
			klingelX = (int) (factX * tftMarginWidth);
			klingelY = (int) (klingelY * factY);

			bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			bigTaste = bi.createGraphics();
			bigTaste.setColor(new Color(backgr.red, backgr.green, backgr.blue));

			// Grundform fuer Farb-Taste
			bigTaste.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int rundung = (int) (factX * klingelRundung);
			bigTaste.fillRoundRect(0, 0, width, height, rundung, rundung);	// Taste anstatt leeres Bild

			// Label placement per BESCHRPOS alignment: centred, indented by the scaled
			// klingelBeschrRand, or right-aligned with the same indent.
			if (align == KonfigurationsDaten.ZENTRIERT) {
				x = (width - pref.x) / 2;
			} else if (align == KonfigurationsDaten.LINKS) {
				x = (int) (factX * klingelBeschrRand);
			} else {
				x = width - (int) (factX * klingelBeschrRand) - pref.x;
			}
			y = (height - pref.y) / 2;
		} else {	// Bildmodus
			grIndex = konfDat.klingel[index].grafikIndex;
			InputStream inStream = this.getClass().getResourceAsStream(KLINGEL_DIR + klGrafik.getFiles()[grIndex]);
			if (inStream == null) {
				throw new IOException(konfig.fileMessages[NOT_FOUND]);
			}
			int k;
			float quetschFaktor;
			// Original-Layout bzw. 100% fuer 1 und 2 Tasten
			BufferedImage biOriginal = ImageIO.read(inStream);
			if (biOriginal == null)
				throw new IOException(konfig.fileMessages[INVALID_FORMAT]);
			// For one or two buttons the freshly read original is used at full size, and the label
			// is drawn straight onto it.
			if (anz <= 2) {
				bi = biOriginal;
				bigTaste = bi.createGraphics();
				width = bi.getWidth();
				height = bi.getHeight();
				k = klGrafik.getKnopf()[grIndex] ? klGrafik.knopfMax : 0;
				quetschFaktor = 1f;
			// Button Skalierung (mit quetschen!), falls nicht genug Platz
			} else {
				// Anpassung der Hoehe durch Quetschfaktor
				quetschFaktor = (float) klingelHeightTable[anz-1] / klingelHeightTable[0];
				// With more buttons only the height is squeezed, by the same ratio as in the
				// constructor, e.g. 48 / 77 for three.
				width = biOriginal.getWidth();
				height = (int) (biOriginal.getHeight() * quetschFaktor + 0.5f);
				bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				bigTaste = bi.createGraphics();
				if (! klGrafik.getKnopf()[grIndex]) { 
					Image imageTaste = biOriginal.getScaledInstance(width, height, Image.SCALE_SMOOTH);
					bigTaste.drawImage(imageTaste, 0, 0, null);
					// Without a knob there is no offset, and the left indent below stays unscaled.
					k = 0;
					quetschFaktor = 1f;
				} else {
					Rectangle r = new Rectangle(0, 0, width, height);
					k = knopftastenQuetschung(biOriginal, bigTaste, r, klGrafik.knopfMax, quetschFaktor);
				}
			}
			// The graphic is centred on the scaled slot, because its own size is not scaled by
			// factX/factY.
			klingelX = (int) ((factX * tftMarginWidth) - (width - factX * klingelWidth) / 2f);
			klingelY = (int) ((factY * klingelY) - (height - factY * klingelHeight) / 2f);
			if (align == KonfigurationsDaten.ZENTRIERT) {
				x = k + (width - k - pref.x) / 2;
			} else if (align == KonfigurationsDaten.LINKS) {
				// Left labels start after the knob plus the graphic's left border, scaled by the
				// squeeze factor for knob buttons; right labels use the unscaled right border.
				x = k + (int) (klGrafik.RAND_DL_LINKS[grIndex] * quetschFaktor);
			} else {
				x = width - klGrafik.RAND_DL_RECHTS[grIndex] - pref.x;
			}
			y = (height - pref.y) / 2;
		}
		
		bigTaste.drawImage(biText, x, y, null);
		g2.drawImage(bi, klingelX, klingelY, null);
		return new Rectangle(klingelX, klingelY, width, height);
	}
	
	// lightweight-Variante: nur die betroffene Taste samt Beschriftung neu zeichnen
	private Rectangle klingeltastenBeschriftung(Graphics2D g2, int index, ImageObserver io) {
		// Redraws only button index onto g2: it restores the background under the button's area,
		// draws the button and its label again, and returns that area so update can copy just this
		// region.
		int klingelY;
		BufferedImage bi = null;
		int x;
		int y;
		int width;
		int height;
		int grIndex = 0;
		Rectangle r = null;
	
		int align = konfDat.getAlign(KonfigurationsDaten.EINZELTAST_SHIFT);
		if ((konfDat.tastenanzahl <= 1) && (align != KonfigurationsDaten.OBEN)) {
			if (align == KonfigurationsDaten.MITTE) {
				klingelY = (TFTIMG_HEIGHT - klingelHeight) / 2;
			} else {
				klingelY = tftMarginHeight + klingelHeight + tftSpacing;	// unten	
			}
		} else {
			klingelY = tftMarginHeight + index * (klingelHeight + tftSpacing);	
		}
		
		// Hintergrund alt loeschen
		if (konfDat.klingel[index].farbenOderBilder) {
			width = klingelWidth;
			height = klingelHeight;
			x = tftMarginWidth;
			y = klingelY;
		} else {	// Bildmodus
			grIndex = konfDat.klingel[index].grafikIndex;
			int scaleIndex = (konfDat.tastenanzahl > 2) ? 
					konfDat.tastenanzahl - 2 : 0;
			r = klGrafik.scaledBounds[grIndex][scaleIndex];
			width = r.width;
			height = r.height;
			x = tftMarginWidth - (width - klingelWidth) / 2;
			y = klingelY - (height - klingelHeight) / 2;
		}
		// The background under the old button is restored first, from the plain display color or
		// from the matching part of tftBackgrImg.
		if (konfDat.lcd.farbenOderBilder || (tftBackgrImg == null)) {
			g2.setBackground(displColor);
			g2.clearRect(x, y, width, height);
		} else {
			// The rectangle must lie inside tftBackgrImg, or getSubimage throws a
			// RasterFormatException; picture buttons can extend past the slot.
			BufferedImage sub = tftBackgrImg.getSubimage(x, y, width, height);
			g2.drawImage(sub, x, y, io);
		}

		if (konfDat.klingel[index].farbenOderBilder) {
			DataBufferInt dataBufInt = new DataBufferInt(imArrayFarben[index], imArrayFarben[index].length); 
			WritableRaster raster = Raster.createPackedRaster(dataBufInt, klingelWidth, klingelHeight, klingelWidth, rgbMaskFarben, null);
			bi = new BufferedImage(modelFarben, raster,  false, null);
		} else {	// Bildmodus
			bi = schriftenUberlagerung(index, grIndex, r, io);
		}
		
		g2.drawImage(bi, x, y, io);
		
		return new Rectangle(x, y, width, height);
	}
	
	/**
	 * Canvas whose update override paints the whole preview without first clearing, which the full
	 * and partial branches below depend on.
	 */
	class MyAWTCanvas extends Canvas {
		
		private static final long serialVersionUID = 1L;

		/**
		 * Picks the animated frame color, then repaints everything or only the TFT region,
		 * depending on repBackgr.
		 */
		public void update(Graphics g) {
			Color colOpaque = Color.WHITE;	
			// The running-light wave with a changing frame uses the fixed centerColor; otherwise,
			// if either wave or frame is changing, the color advances through farbkreis.
			if ((konfDat.welle.waveSel == KonfigurationsDaten.WaveRadioSelect.LAUFLICHT) 
					&& (konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect.WECHSEL))
				colOpaque = centerColor;
			else if ((konfDat.welle.waveSel == KonfigurationsDaten.WaveRadioSelect.WECHSEL) ||
					(konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect.WECHSEL)) {
				int pixel = farbkreis.getRGB((int) wechselIndex, 0);
				// With gradientSteps 14 and a 60 px segment the index moves about 4.3 px per call,
				// so each segment takes 14 calls, and it wraps to 0 at the strip's end.
				wechselIndex += (clipLengthInt / gradientSteps);
				if (wechselIndex >= farbkreis.getWidth())
					wechselIndex = 0;
				colOpaque = new Color(pixel);
			}
			// The full redraw paints into an image RAHMENSCHIMMER larger on every side, so the
			// glow around the cover fits.
			if (repBackgr == RepaintRequest.COMPLETE) {
				BufferedImage biDeckel = new BufferedImage(DECKEL_WIDTH + 2 * RAHMENSCHIMMER,
					DECKEL_HEIGHT + 2 * RAHMENSCHIMMER, BufferedImage.TYPE_INT_ARGB_PRE);
				Graphics2D big = biDeckel.createGraphics();
				// houseColorSelection ggf. neu gesetzt
				if (konfig.houseColorSelection || (konfDat.rahmen.hellWechselnd != 1.0f)) {
					konfig.houseColorSelection = false;
					big.setColor(houseColor);
					big.fillRect(0, 0, biDeckel.getWidth(), biDeckel.getHeight());
				}
				// Shifts all further drawing so cover coordinates start inside the glow margin.
				big.translate(RAHMENSCHIMMER, RAHMENSCHIMMER);
				
				// Only the changing frame keeps repBackgr at COMPLETE, so the glow is redrawn on
				// every update.
				if (konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect.WECHSEL) {
					rahmenBeleuchtung(big, colOpaque, konfDat.rahmen.hellWechselnd);
				} else if (konfDat.rahmen.frameSel == KonfigurationsDaten.FrameRadioSelect.KONSTANT) {
					rahmenBeleuchtung(big, frameColor, konfig.frameBrightnessConst);
					repBackgr = RepaintRequest.NOTHING;	
				} else {
					repBackgr = RepaintRequest.NOTHING;	
				}
				// The Pro cover lies under the TFT image; for the other type the cover is drawn
				// last, over the TFT.
				if (konfig.einst.geraeteTyp == DoorlineKonfig.GeraeteTypen.TYP_DL_PRO)
					big.drawImage(deckelImg, 0, 0, this);
				// Erneuerungen jetzt auf tftBrightImg
				if (lastRepReq == RepaintRequest.TFT_STANDBY) {
					if (tftStandbyImg != null)
						g2tftBright.drawImage(tftStandbyImg, 0, 0, this);
				} else if (! konfDat.logotaste.aktiv) {
					if (konfDat.lcd.farbenOderBilder || (tftBackgrImg == null)) {
						g2tftBright.setBackground(displColor);
						g2tftBright.clearRect(0, 0, TFTIMG_WIDTH, TFTIMG_HEIGHT);
					} else {
						g2tftBright.drawImage(tftBackgrImg, 0, 0, this);
					}
					klingeltastenLayout(g2tftBright, konfDat.tastenanzahl, this);
				} else if (tftLogoImg == null) {
					g2tftBright.setBackground(displColor);
					g2tftBright.clearRect(0, 0, TFTIMG_WIDTH, TFTIMG_HEIGHT);
				} else
					g2tftBright.drawImage(tftLogoImg, 0, 0, this);
				
				// Display je nach Helligkeit abdunkeln
				BufferedImage biTFT;
				// Dimming is needed only below full brightness, and tftObscure then works on a
				// copy.
				if (konfDat.lcd.helligkeit < 1f) {
					biTFT = tftObscure(tftBrightImg);
				} else {
					biTFT = tftBrightImg;
				}
				big.drawImage(biTFT, TFTIMG_X, TFTIMG_Y, this);
				
				if (konfig.einst.geraeteTyp != DoorlineKonfig.GeraeteTypen.TYP_DL_PRO)
					big.drawImage(deckelImg, 0, 0, this);
				g.drawImage(biDeckel, 0, 0, this);
				
			} else {
				// Partial redraws use a cover-sized image shifted by the glow margin, so the glow
				// already on screen is left alone.
				g.translate(RAHMENSCHIMMER, RAHMENSCHIMMER);
				BufferedImage biDeckel = new BufferedImage(DECKEL_WIDTH, DECKEL_HEIGHT, BufferedImage.TYPE_INT_ARGB_PRE);
				Graphics2D big = biDeckel.createGraphics();
				// Erneuerungen jetzt auf tftBrightImg
				if (repBackgr == RepaintRequest.TFT_KLINGEL) {
					Rectangle rect = klingeltastenBeschriftung(g2tftBright, konfig.tastenIndex, this);
					final BufferedImage biTFT;
					BufferedImage bufBrightImg = tftBrightImg.getSubimage(rect.x, rect.y, rect.width, rect.height);
					if (konfDat.lcd.helligkeit < 1f) {
						biTFT = tftObscure(bufBrightImg);
					} else {
						biTFT = bufBrightImg;
					}
					big.drawImage(biTFT, TFTIMG_X + rect.x, TFTIMG_Y + rect.y, this);
					repBackgr = RepaintRequest.NOTHING;
				} else if (repBackgr == RepaintRequest.TFT_COLOR || (repBackgr == RepaintRequest.TFT_IMAGE) && (tftBackgrImg == null)) {
					g2tftBright.setBackground(displColor);
					g2tftBright.clearRect(0, 0, TFTIMG_WIDTH, TFTIMG_HEIGHT);
					klingeltastenLayout(g2tftBright, konfDat.tastenanzahl, this);
					BufferedImage biTFT;
					if (konfDat.lcd.helligkeit < 1f) {
						biTFT = tftObscure(tftBrightImg);
					} else {
						biTFT = tftBrightImg;
					}
					big.drawImage(biTFT, TFTIMG_X, TFTIMG_Y, this);
					repBackgr = RepaintRequest.NOTHING;
				} else if ((repBackgr == RepaintRequest.TFT_IMAGE)) {
					g2tftBright.drawImage(tftBackgrImg, 0, 0, this);
					klingeltastenLayout(g2tftBright, konfDat.tastenanzahl, this);
					BufferedImage biTFT;
					if (konfDat.lcd.helligkeit < 1f) {
						biTFT = tftObscure(tftBrightImg);
					} else {
						biTFT = tftBrightImg;
					}
					big.drawImage(biTFT, TFTIMG_X, TFTIMG_Y, this);
					repBackgr = RepaintRequest.NOTHING;
				// Logo- bzw. Standby-Bild
				} else if (repBackgr.compareTo(RepaintRequest.TFT_LOGO) >= 0) {
					BufferedImage tempImg = (repBackgr == RepaintRequest.TFT_LOGO) ? 
							tftLogoImg : tftStandbyImg;
					if (tempImg == null) {
						g2tftBright.setBackground(displColor);
						g2tftBright.clearRect(0, 0, TFTIMG_WIDTH, TFTIMG_HEIGHT);
					} else
						g2tftBright.drawImage(tempImg, 0, 0, this);
					BufferedImage biTFT;
					if (konfDat.lcd.helligkeit < 1f)
						biTFT = tftObscure(tftBrightImg);
					else
						biTFT = tftBrightImg;
					big.drawImage(biTFT, TFTIMG_X, TFTIMG_Y, this);
					repBackgr = RepaintRequest.NOTHING;
				// Regler der Helligkeit
				} else if (repBackgr.compareTo(RepaintRequest.TFT_DIM) >= 0) {
					BufferedImage biTFT;
					if (konfDat.lcd.helligkeit < 1f)
						biTFT = tftObscure(tftBrightImg);
					else
						biTFT = tftBrightImg;
					big.drawImage(biTFT, TFTIMG_X, TFTIMG_Y, this);
					repBackgr = RepaintRequest.NOTHING;
				}

				// The non-Pro cover has to be laid over the fresh TFT pixels again; with NOTHING
				// only this step and the copy run.
				if (konfig.einst.geraeteTyp != DoorlineKonfig.GeraeteTypen.TYP_DL_PRO)
					big.drawImage(deckelImg, 0, 0, this);

				g.drawImage(biDeckel, 0, 0, this);
			}
		}
	}
	
	/**
	 * Maps a speed step linearly to a period between 832 and 128, split into rainbow steps. Step
	 * 1: 832 / 14 = 59, so 14 steps at 59 ms. At the top step 128 / 14 = 9 falls below 20, so the
	 * interval stays at 20 and gradientSteps becomes 128 / 20 = 6.4.
	 */
	void calculateWaveSpeed(int step) {
		float help = (TMIN_WELLE - TMAX_WELLE) / (DoorlineKonfig.MAX_GESCHW_STUFE - 1);
		float gradientPeriod = TMAX_WELLE + help * (step - 1);
		int interval = (int) (gradientPeriod / GRAD_STEPS_MAX );	// fuer 14 Regenbogenschritte
		// Farbverlaeufe mit gradientSteps, bis Zeitabstand DRAW_INTERVAL_MIN unterschritten
		if (interval >= DRAW_INTERVAL_MIN) {
			gradientSteps = GRAD_STEPS_MAX;	// fuer 14 Regenbogenschritte							
			drawInterval = interval;			
		} else {
			gradientSteps = gradientPeriod / DRAW_INTERVAL_MIN;			
			drawInterval = DRAW_INTERVAL_MIN;			
		}
	}	
		
	/**
	 * Paints the glow with alpha brightness (which must lie within 0..1): four edge strips fading
	 * from col at the cover edge to houseColor over RAHMENSCHIMMER, then each corner as nine 10°
	 * pie slices with a gradient along the slice's centre radius.
	 */
	private void rahmenBeleuchtung(Graphics2D g2, Color col, float brightness) {
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, brightness);
		g2.setComposite(ac);

		// Each strip is one pixel longer than the distance between its corner centres, and the
		// corner slices fill the rest.
		Rectangle2D.Float rect = new Rectangle2D.Float(
				deckelRandLinks - RAHMENSCHIMMER, MP_LO_Y, RAHMENSCHIMMER, MP_LU_Y - MP_LO_Y + 1);
		GradientPaint gp = new GradientPaint(deckelRandLinks, MP_LO_Y, col,
				deckelRandLinks - RAHMENSCHIMMER, MP_LO_Y, houseColor);
		g2.setPaint(gp);
		g2.fill(rect);

		rect = new Rectangle2D.Float(MP_LO_X, deckelRandOben - RAHMENSCHIMMER, 
				MP_RO_X - MP_LO_X + 1, RAHMENSCHIMMER);
		gp = new GradientPaint(MP_LO_X, deckelRandOben, col, MP_LO_X, deckelRandOben - RAHMENSCHIMMER, houseColor);
		g2.setPaint(gp);
		g2.fill(rect);
		
		rect = new Rectangle2D.Float(MP_RO_X + DECKEL_RADIUS_KLEIN, MP_RO_Y, RAHMENSCHIMMER, MP_RU_Y - MP_RO_Y + 1);
		gp = new GradientPaint(MP_RO_X + DECKEL_RADIUS_KLEIN, MP_RO_Y, col,
				MP_RO_X + DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER, MP_RO_Y, houseColor);
		g2.setPaint(gp);
		g2.fill(rect);

		rect = new Rectangle2D.Float(MP_LU_X, MP_LU_Y + DECKEL_RADIUS_KLEIN, 
				MP_RU_X - MP_LU_X + 1, RAHMENSCHIMMER);
		gp = new GradientPaint(MP_LU_X, MP_LU_Y + DECKEL_RADIUS_KLEIN, col, 
				MP_LU_X, MP_LU_Y + DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER, houseColor);
		g2.setPaint(gp);
		g2.fill(rect);
		
		// links oben: 90..180 Grad
		float startWinkel = 90f;
		// Arc2D angles run counter-clockwise from the positive x axis while screen y points down,
		// hence the minus signs on y below.
		while (startWinkel < 180) {
			Arc2D.Float arc = new Arc2D.Float(deckelRandLinks - RAHMENSCHIMMER, deckelRandOben - RAHMENSCHIMMER, 
					2f * (DECKEL_RADIUS_GROSS + RAHMENSCHIMMER), 2f * (DECKEL_RADIUS_GROSS + RAHMENSCHIMMER),
					startWinkel, TEILWINKEL, Arc2D.PIE);
			startWinkel += TEILWINKEL;		
			// 0 Grad ist rechts, Java zaehlt gegen den Uhrzeigersinn; der Winkel der Segmentmitte
			// wird relativ zum Viertelkreis-Anfang berechnet
			float winkel = ((startWinkel - 90f - TEILWINKEL/2f) * (float) Math.PI / 180f);
			// The first top-left slice covers 90..100°, so winkel is 5° and the inner point lies
			// R·sin 5° left of and R·cos 5° above the centre, on the cover edge at 95°.
			float x1 = DECKEL_RADIUS_GROSS * (float) Math.sin(winkel);
			float y1 = DECKEL_RADIUS_GROSS * (float) Math.cos(winkel);
			float x2 = x1 * (DECKEL_RADIUS_GROSS + RAHMENSCHIMMER) / (DECKEL_RADIUS_GROSS);
			float y2 = y1 * (DECKEL_RADIUS_GROSS + RAHMENSCHIMMER) / (DECKEL_RADIUS_GROSS);
			gp = new GradientPaint(MP_LO_X - x1, MP_LO_Y - y1, col,
					MP_LO_X - x2, MP_LO_Y - y2, houseColor);
			g2.setPaint(gp);
			g2.fill(arc);
		}
		
		// oben rechts: 0..90 Grad
		startWinkel = 0f;
		while (startWinkel < 90) {
			Arc2D.Float arc = new Arc2D.Float(MP_RO_X - DECKEL_RADIUS_KLEIN - RAHMENSCHIMMER, 
					MP_RO_Y - DECKEL_RADIUS_KLEIN - RAHMENSCHIMMER,
					2f * (DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER), 2f * (DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER),
					(startWinkel), TEILWINKEL, Arc2D.PIE);
			startWinkel += TEILWINKEL;		
			// For the top-right corner the angle is measured from 0°, so cos gives x and sin gives
			// the upward offset.
			float winkel = ((startWinkel - TEILWINKEL/2f) * (float) Math.PI / 180f);
			float x1 = DECKEL_RADIUS_KLEIN * (float) Math.cos(winkel);
			float y1 = DECKEL_RADIUS_KLEIN * (float) Math.sin(winkel);
			float x2 = x1 * (DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER) / (DECKEL_RADIUS_KLEIN);
			float y2 = y1 * (DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER) / (DECKEL_RADIUS_KLEIN);
			gp = new GradientPaint(MP_RO_X + x1, MP_RO_Y - y1, col,
					MP_RO_X + x2, MP_RO_Y - y2, houseColor);
			g2.setPaint(gp);
			g2.fill(arc);
		}
		
		// rechts unten: 270..360 Grad
		startWinkel = 270;
		while (startWinkel < 360) {
			Arc2D.Float arc = new Arc2D.Float(MP_RU_X - DECKEL_RADIUS_GROSS - RAHMENSCHIMMER, 
					MP_RU_Y - DECKEL_RADIUS_GROSS - RAHMENSCHIMMER,
					2f * (DECKEL_RADIUS_GROSS + RAHMENSCHIMMER), 2f * (DECKEL_RADIUS_GROSS + RAHMENSCHIMMER),
					startWinkel, TEILWINKEL, Arc2D.PIE);
			startWinkel += TEILWINKEL;		
			// The bottom-right corner mirrors the top-left formula with both offsets added,
			// pointing right and down.
			float winkel = ((startWinkel - 270f - TEILWINKEL/2f) * (float) Math.PI / 180f);
			float x1 = DECKEL_RADIUS_GROSS * (float) Math.sin(winkel);
			float y1 = DECKEL_RADIUS_GROSS * (float) Math.cos(winkel);
			float x2 = x1 * (DECKEL_RADIUS_GROSS + RAHMENSCHIMMER) / (DECKEL_RADIUS_GROSS);
			float y2 = y1 * (DECKEL_RADIUS_GROSS + RAHMENSCHIMMER) / (DECKEL_RADIUS_GROSS);
			gp = new GradientPaint(MP_RU_X + x1, MP_RU_Y + y1, col,
					MP_RU_X + x2, MP_RU_Y + y2, houseColor);
			g2.setPaint(gp);
			g2.fill(arc);
		}
		// links unten: 180..270 Grad
		startWinkel = 180;
		while (startWinkel < 270) {
			Arc2D.Float arc = new Arc2D.Float(MP_LU_X - DECKEL_RADIUS_KLEIN - RAHMENSCHIMMER, 
					MP_LU_Y - DECKEL_RADIUS_KLEIN - RAHMENSCHIMMER,
					2f * (DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER), 
					2f * (DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER), 
					startWinkel, TEILWINKEL, Arc2D.PIE);
			startWinkel += TEILWINKEL;
			// The bottom-left corner mirrors the top-right formula, pointing left and down.
			float winkel = ((startWinkel - 180f - TEILWINKEL/2f) * (float) Math.PI / 180f);
			float x1 = DECKEL_RADIUS_KLEIN * (float) Math.cos(winkel);
			float y1 = DECKEL_RADIUS_KLEIN * (float) Math.sin(winkel);
			float x2 = x1 * (DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER) / (DECKEL_RADIUS_KLEIN);
			float y2 = y1 * (DECKEL_RADIUS_KLEIN + RAHMENSCHIMMER) / (DECKEL_RADIUS_KLEIN);
			gp = new GradientPaint(MP_LU_X - x1, MP_LU_Y + y1, col,
					MP_LU_X - x2, MP_LU_Y + y2, houseColor);
			g2.setPaint(gp);
			g2.fill(arc);
		}
		
		// am Ende Default wiederherstellen
		g2.setComposite(ac.derive(1.0f));
	}
	
}
