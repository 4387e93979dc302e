package core;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Klasse zur Verwaltung der Graphiken und Klänge für Klingeltasten.
 */
public class KlingelGrafiken {
	/** Randdurchmesser bei Graphiken ohne Knopf */
	private final int RAND_DL_OHNE = 28;
	/** linker Randdurchmesser bei Graphiken mit Knopf */
	private final int RAND_DL_MIT_LINKS = 12;
	final int KNOPF_MAX_DL = 114;
	final int knopfMax;
	/** Randdurchmesser der Klingeltasten in Pixeln; die Elemente entsprechen denjenigen von
	 * {@link #getItems()} */
	final int[] RAND_DL_LINKS  = {RAND_DL_OHNE, RAND_DL_OHNE, RAND_DL_MIT_LINKS, RAND_DL_MIT_LINKS, RAND_DL_MIT_LINKS,
	                              RAND_DL_MIT_LINKS, RAND_DL_MIT_LINKS, RAND_DL_MIT_LINKS},
			RAND_DL_RECHTS = {RAND_DL_OHNE, RAND_DL_OHNE, 30, 30, 30, 30, 30, 30};
	/** Randdurchmesser der Klingeltasten in Nutzereinheiten; berechnet aus #RAND_DL_LINKS bzw.
	 * #RAND_DL_RECHTS und dem Skalierungsfaktor */
	final int[] randLinks = new int[RAND_DL_LINKS.length], randRechts = new int[RAND_DL_RECHTS.length];
	private final String[] items = {Messages.getString("KlGrTxt.0"), Messages.getString("KlGrTxt.1"),
		Messages.getString("KlGrTxt.2"), Messages.getString("KlGrTxt.3"), Messages.getString("KlGrTxt.4"),
		Messages.getString("KlGrTxt.5"), Messages.getString("KlGrTxt.6"), Messages.getString("KlGrTxt.7")};
	/**
	 * Same length and order as items, knopf and the RAND_DL arrays; index i in each describes the
	 * same graphic.
	 */
	private final String[] files = {"erhoehterRandBraun.png", "schaltflaecheGrau.png", "knopfBlau-V1.png",
		"knopfAudacityGelb.png",
		"knopfEckigGrau.png", "knopfDunkelblau.png", "edelstahlEckig.png", "edelstahlRund.png"};
	/**
	 * Marks which graphics show a button; true entries use the narrower left border
	 * RAND_DL_MIT_LINKS.
	 */
	private final boolean[] knopf = new boolean[]{false, false, true, true, true, true, true, true};
	/** Graphiken für die Anzeige der Klingeltaste; 1. Indizierung gemäß #files, 2. gemäß
	 * der Klingeltaste */
	final BufferedImage[][] images;
	/** Bildschirmobjekte zur Darstellung der Klingelknöpfe; indiziert analog #images */
	final Rectangle[][] scaledBounds;

	/**
	 * Parallel to soundFiles; index i names the file at index i.
	 */
	private final String[] soundItems = {Messages.getString("KlGrTxt.8")};
	private final String[] soundFiles = {"GONG0001.wav"};

	KlingelGrafiken(float faktor) {
		images = new BufferedImage[files.length][DoorlineKonfig.MAX_KLINGELTASTEN - 1];
		scaledBounds = new Rectangle[files.length][DoorlineKonfig.MAX_KLINGELTASTEN - 1];
		// Rounded to the nearest integer. For example, faktor 4 gives 114/4 + 0.5 = 29.0, so
		// knopfMax is 29.
		knopfMax = (int)(KNOPF_MAX_DL/faktor + 0.5f);
		for(int i = 0; i < RAND_DL_LINKS.length; i++) {
			// RAND_DL_RECHTS is indexed by RAND_DL_LINKS.length, so it must be at least as long.
			// With faktor 2, 12, 28 and 30 become 6, 14 and 15.
			randLinks[i] = (int)(RAND_DL_LINKS[i]/faktor + 0.5f);
			randRechts[i] = (int)(RAND_DL_RECHTS[i]/faktor + 0.5f);
		}
	}

	/**
	 * The getters return the internal arrays themselves, so writes by callers change this object.
	 */
	String[] getItems() { return items; }
	public String[] getFiles() { return files; }
	boolean[] getKnopf() { return knopf; }
	String[] getSoundItems() { return soundItems; }
	public String[] getSoundFiles() { return soundFiles; }
}
