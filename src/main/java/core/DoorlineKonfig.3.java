package core;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.util.ArrayList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

import transfer.DatenTransfer;

public class DoorlineKonfig
{
	static final int PIN_LIMIT_MIN = 4;
	public static final int TAB_CALL_INDEX = 1;
	public static final int TAB_BELL_INDEX = 4;
	public static final int TAB_CODE_INDEX = 5;

	private final GUIExtension guiExt;
	private final Animation anim;

	private KonfigurationsDaten konfDat;
	private final DatenTransfer dataTrans;

	public final Display display;
	public final Shell topLevelShell;

	public Color[] bellColor = new Color [MAX_KLINGELTASTEN];
	public Color[] bellTextColor = new Color [MAX_KLINGELTASTEN];
	public Color displColor;
	public Color frameColor;
	public Color houseColor;

	public Font[] bellFont = new Font [MAX_KLINGELTASTEN];
	private Text oldSwitchBoxField;
	private Text newSwitchBoxField;
	private Text oldIOBoxField;
	private Text newIOBoxField;

	private final Spinner[] switchBoxSpin = new Spinner [MAX_KLINGELTASTEN];
	private Spinner talkDurationSpin;
	private Spinner activeDurationSpin;
	private Spinner doorOpenSpin;
	private Spinner doorCallSpin;
	private Button activeUnlimitedBut;
	private Button transmitDateBut;

	private Combo languageCombo;
	private final ArrayList<Text> numberList = new ArrayList<>(
		MAX_KLINGELTASTEN * MAX_RUFNUMMERN_PRO_TASTE);
	private final ArrayList<Text> pinList = new ArrayList<>(MAX_KLINGELTASTEN);
	private Combo kontaktCombo;
	private Button brightnessBut;
	private final Combo[] soundCombo = new Combo [MAX_KLINGELTASTEN];
	private Combo wholeSoundCombo;
	private Button codeKeyBut;
	private Text codeKeyPin;

	/**
	 * Returns true only when every check passes; on the first failing group it shows an error box,
	 * selects the matching tab and returns false.
	 */
	public boolean checkFromWidgets(TabFolder folder)
	{
		String pin;
		StringBuilder result = new StringBuilder(256);

		// Only the first tastenanzahl bells are checked, and at most one too-short message is
		// added however many PINs fail.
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
		// Every pair of bells is compared once; PINs equal to alzPIN are allowed to repeat. The
		// labelled break stops after the first duplicate, so only one message is added.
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
			if (konfDat.klingel[i].weiter != Weiterleitung.AUS)
			{
				// Index i * MAX_RUFNUMMERN_PRO_TASTE + 1 is the second number of bell i, e.g. bell
				// 2 uses list entry 5; forwarding needs that number to be filled in.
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
			if (konfDat.klingel[i].tuerAuf.modus != 0)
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
		// Checks run in groups; each group that fails switches the folder to its own tab, shows
		// all collected messages together and returns, so later groups are not checked.
		if (result.length() > 0)
		{
			folder.setSelection(TAB_CALL_INDEX);
			boxNotification(result.toString(), SWT.ICON_ERROR | SWT.OK);
			return false;
		}

		// code lock
		if (codeKeyPin.getText().length() < PIN_LIMIT_MIN)
		{
			String message = Messages.getString("DlKonfTxt.58") + PIN_LIMIT_MIN //$NON-NLS-1$
				+ Messages.getString("DlKonfTxt.59"); //$NON-NLS-1$
			result.append(message);
		}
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
		String newPIN = newSwitchBoxField.getText();
		int lenNew = newPIN.length();
		// An empty field is accepted for the old and the new PIN; only a length from 1 to
		// PIN_LIMIT_MIN - 1 is refused.
		if ((lenOld > 0 && lenOld < PIN_LIMIT_MIN)
			|| (lenNew > 0 && lenNew < PIN_LIMIT_MIN))
		{
			String message = Messages.getString("DlKonfTxt.61") + PIN_LIMIT_MIN //$NON-NLS-1$
				+ Messages.getString("DlKonfTxt.62"); //$NON-NLS-1$
			result.append(message);
		}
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
			folder.setSelection(0);
			boxNotification(result.toString(), SWT.ICON_ERROR | SWT.OK);
			return false;
		}

		// operate
		if (guiExt.operateNormalRadioBut.getSelection() == false
			&& konfDat.betrieb.grafikName == null)
		{
			String message = Messages.getString("DlKonfTxt.69"); //$NON-NLS-1$
			result.append(message);
		}
		if (guiExt.operateTimeRadioBut.getSelection() == true)
		{
			int std1 = guiExt.inaktivTime.getHours();
			int min1 = guiExt.inaktivTime.getMinutes();
			int std2 = guiExt.zugangTime.getHours();
			int min2 = guiExt.zugangTime.getMinutes();
			int std3 = guiExt.standbyTime.getHours();
			int min3 = guiExt.standbyTime.getMinutes();
			KonfigurationsDaten.Schaltzeit sz1 = konfDat.new Schaltzeit(std1, min1);
			KonfigurationsDaten.Schaltzeit sz2 = konfDat.new Schaltzeit(std2, min2);
			KonfigurationsDaten.Schaltzeit sz3 = konfDat.new Schaltzeit(std3, min3);

			// In time mode the three switch times must all be different; equals compares hour and
			// minute.
			if (sz1.equals(sz2) || sz1.equals(sz3) || sz2.equals(sz3))
			{
				String message = Messages.getString("DlKonfTxt.70"); //$NON-NLS-1$
				result.append(message);
			}
		}
		if (result.length() > 0)
		{
			folder.setSelection(6);
			boxNotification(result.toString(), SWT.ICON_ERROR | SWT.OK);
			return false;
		}

		// bell
		if (konfDat.logotaste.aktiv == true
			&& konfDat.logotaste.grafikName == null)
		{
			String message = Messages.getString("DlKonfTxt.71"); //$NON-NLS-1$
			folder.setSelection(TAB_BELL_INDEX);
			boxNotification(message, SWT.ICON_ERROR | SWT.OK);
			return false;
		}

		// door opener
		for (int i = 0; i < konfDat.tastenanzahl; i++)
		{
			if (konfDat.klingel[i].tuerAuf.modus != 2)
				continue;
			KonfigurationsDaten.TuerAufTaste.Schaltphase phase;
			for (int j = 0; j < KonfigurationsDaten.PHASEN; j++)
			{
				phase = konfDat.klingel[i].tuerAuf.phase[j];
				// A phase counts only when a start weekday is set; such a phase must have
				// different start and end times.
				if (phase.wochentageAnfang != 0
					&& phase.anfang.equals(phase.ende) == true)
				{
					String message = Messages.getString("DlKonfTxt.72"); //$NON-NLS-1$
					folder.setSelection(7);
					boxNotification(message, SWT.ICON_ERROR | SWT.OK);
					return false;
				}
			}
		}

		// door opener only with a NACHWAHL door contact
		int anzahlKontakte = kontaktCombo.getItemCount();
		// Each combo entry is mapped to its position in konfDat.kontakt, so the check below looks
		// only at contacts offered in the combo.
		int[] kontaktIndizes = new int[anzahlKontakte];
		String str;
		for (int j = 0; j < anzahlKontakte; j++)
		{
			str = kontaktCombo.getItem(j);
			kontaktIndizes[j] = konfDat.kontakt.indexOf(str);
		}
		for (int i = 0; i < konfDat.tastenanzahl; i++)
		{
			if (konfDat.klingel[i].tuerAuf.modus == 0)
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
			// j reaches anzahlKontakte only if no offered contact is a NACHWAHL door contact,
			// which every bell with a door opener mode needs.
			if (j == anzahlKontakte)
			{
				String message = Messages.getString("DlKonfTxt.73"); //$NON-NLS-1$
				folder.setSelection(2);
				boxNotification(message, SWT.ICON_ERROR | SWT.OK);
				return false;
			}
		}

		return true;
	}

	/**
	 * Uebergibt die Konfigurationsparameter aus den Komfortelementen in die
	 * Konfigurationsdaten.
	 */
	public void collectFromWidgetsAndObjects()
	{
		for (int i = 0; i < MAX_KLINGELTASTEN; i++)
		{
			konfDat.klingel[i].hintergrundfarbe1 = bellColor[i].getRGB();
			konfDat.klingel[i].vordergrundfarbe1 = bellTextColor[i].getRGB();

			FontData[] fds = bellFont[i].getFontData();
			// Only the first FontData entry of the font is stored, as a string.
			konfDat.klingel[i].schrift = fds[0].toString();

			konfDat.klingel[i].klangIndex = soundCombo[i].getSelectionIndex();

			for (int j = 0; j < MAX_RUFNUMMERN_PRO_TASTE; j++)
			{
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
		// Unlimited activation is stored as a duration of 0.
		konfDat.aktivierungsdauer = activeUnlimitedBut.getSelection() == false ?
			activeDurationSpin.getSelection() : 0;
		konfDat.tueroeffnerzeit = doorOpenSpin.getSelection();
		konfDat.rufdauer = doorCallSpin.getSelection();

		// The language combo index is used straight as an index into lcidTab, so the combo order
		// must match that table.
		konfDat.lcID = KonfigurationsDaten.lcidTab[languageCombo
			.getSelectionIndex()];

		konfDat.lichtsensor = brightnessBut.getSelection();

		konfDat.codeschloss = codeKeyBut.getSelection();
		konfDat.codeschlossPin = codeKeyPin.getText();

		konfDat.oldSwitchBoxPIN = oldSwitchBoxField.getText();
		konfDat.newSwitchBoxPIN = newSwitchBoxField.getText();
		konfDat.oldIOBoxPIN = oldIOBoxField.getText();
		konfDat.newIOBoxPIN = newIOBoxField.getText();

		dataTrans.transmitDate = transmitDateBut.getSelection();
	}

	/**
	 * The colour passed in is disposed only when a new RGB is picked; callers must store the
	 * returned colour in place of the old one. The 40x10 swatch on the button image is refreshed
	 * whenever the dialog is confirmed.
	 */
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
			GC gc = new GC(image);
			gc.setBackground(color);
			gc.fillRectangle(0, 0, 40, 10);
			gc.dispose();
			Button but = (Button)e.widget;
			but.setImage(image);
		}

		return color;
	}

	/**
	 * Disposes the old colour and returns a new one built from hue and saturation in ref plus the
	 * given brightness; the caller has to keep the returned colour.
	 */
	private Color moveThroughColorTriangle(
		float brightness, float[] ref, Button but, Color color, Image image)
	{
		color.dispose();
		RGB rgb = new RGB(ref[0], ref[1], brightness);
		color = new Color(display, rgb);
		GC gc = new GC(image);
		gc.setBackground(color);
		gc.fillRectangle(0, 0, 40, 10);
		gc.dispose();
		but.setImage(image);
		return color;
	}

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
		// The white rounded rectangle is read back through its red channel only; after the shift
		// the low byte of each pixel is 255 inside the shape and falls toward 0 at the antialiased
		// edge, giving an alpha mask.
		int redShift = Math.abs(imData.palette.redShift);
		// One alpha byte per pixel in row order, so the array length is width * height and lines
		// up with the pixel order used by getPixels in klingeltastenRedraw.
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

	/**
	 * Renders the label of bell index into anim.imArrayBilder when a graphic is used, or into
	 * anim.imArrayFarben for a solid colour, keeping the alpha of the button shape.
	 */
	private void klingeltastenRedraw(int index)
	{
		String name = konfDat.klingel[index].name;
		int align = konfDat.getAlign(KonfigurationsDaten.BESCHRPOS_SHIFT);
		Font font = bellFont[index];

		Image image;
		GC gc;
		int x, y;

		if (konfDat.klingel[index].farbenOderBilder == false)
		{
			int grIndex = konfDat.klingel[index].grafikIndex;
			// Scale variant 0 serves one or two bell buttons; each further button moves one step
			// along, e.g. four buttons select index 2.
			int scaleIndex = konfDat.tastenanzahl > 2
				? konfDat.tastenanzahl - 2 : 0;
			Rectangle r = anim.klGrafik.scaledBounds[grIndex][scaleIndex];
			float quetschFaktor;
			int knopfbereich;
			if (anim.klGrafik.getKnopf()[grIndex] == true)
			{
				// The button area is shrunk by the same ratio as the scaled graphic height
				// relative to the unscaled variant 0.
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
			// imData.data holds 4 bytes per pixel, so j steps by 4 and reads the first byte of
			// each pixel; with the ARGB default masks and 32-bit depth this byte is taken as the
			// alpha before the label is drawn.
			for (int i = 0, j = 0; i < pixels.length; i++, j += 4)
				alphas[i] = imData.data[j];
			image = new Image(display, imData);
			gc = new GC(image);
			gc.setTextAntialias(SWT.ON);

			gc.setForeground(bellTextColor[index]);
			gc.setFont(font);
			Point p = gc.stringExtent(name);
			if (align == KonfigurationsDaten.ZENTRIERT)
				x = knopfbereich + (r.width - knopfbereich - p.x) / 2;
			else if (align == KonfigurationsDaten.LINKS)
				x = knopfbereich + (int)
					(anim.klGrafik.randLinks[grIndex] * quetschFaktor);
			else
				x = r.width - anim.klGrafik.randRechts[grIndex] - p.x;
			y = (r.height - p.y) / 2;
			gc.drawString(name, x, y, true);

			// Hintergrundgrafik mit Beschriftung holen und Alphakanal setzen
			imData = image.getImageData();
			// The start byte inside each 4-byte pixel is derived from the alpha mask:
			// numberOfLeadingZeros / 8 gives the byte offset, e.g. a mask of 0xFF000000 gives 0,
			// and 0x000000FF gives 3.
			for (int i = 0, j = Integer.numberOfLeadingZeros(anim.rgbMaskFarben[3]) / 8;
				i < pixels.length; i++, j += 4)
				imData.data[j] = alphas[i];
			imData.getPixels(0, 0, r.width * r.height,
				anim.imArrayBilder[index], 0);
		}
		else
		{
			// Built before the drawing below, since klingeltastenInit uses and releases its own
			// image and GC.
			byte[] alphas = klingeltastenInit();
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
			// The alpha bytes are masked with 0xff so a negative byte cannot sign-extend into the
			// colour bits; shift is the bit position of the alpha mask, e.g. 24 for 0xFF000000.
			for (int i = 0; i < alphas.length; i++)
				anim.imArrayFarben[index][i] |= ((int)alphas[i] & 0xff) << shift;
		}

		gc.dispose();
		image.dispose();
	}

	static class Weiterleitung
	{
		static final int AUS = 0;
		static final int SOFORT = 1;
		static final int ZEIT = 2;

		private static final String[] text = new String[3];
	};

	public static class SchaltKont
	{
		private static final int RADIO_NACHWAHL = 0;
		private static final int RADIO_BEWEGUNG = 1;
		private static final int RADIO_KLINGEL = 2;
		private static final int RADIO_ZEIT = 3;
		private static final String[] texte = new String[4];

		/**
		 * Contact function codes sit in the high nibble; table gives the code for each radio
		 * position, e.g. RADIO_NACHWAHL 0 maps to 0x20.
		 */
		public static final int KLINGEL = 0x00;
		public static final int BEWEGUNG = 0x10;
		public static final int NACHWAHL = 0x20;
		public static final int ZEIT = 0x30;
		private static final int[] table = {NACHWAHL, BEWEGUNG, KLINGEL, ZEIT};
	}

	public static final int MAX_KLINGELTASTEN = 4;
	public static final int MAX_RUFNUMMERN_PRO_TASTE = 2;
}
