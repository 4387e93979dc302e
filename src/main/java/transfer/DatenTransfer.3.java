package transfer;

import core.Animation;
import core.DoorlineKonfig;
import core.KonfigurationsDaten;
import core.Messages;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DatenTransfer
{
	public static final int PIN_LIMIT_MAX = 12;
	private final Animation anim;
	private KonfigurationsDaten konfDat;
	private final HashMap<Character, Byte> dtmfMap = new HashMap<>(20);
	private Shell progressShell;
	private Label progressLabel, detailLabel;
	public ByteArrayOutputStream tempLogoArrayStream;
	private DataOutputStream dos;

	private final TastenDaten [] receivedButtons = new TastenDaten [DoorlineKonfig.MAX_KLINGELTASTEN];
	private final String [] soundsToSend = new String [DoorlineKonfig.MAX_KLINGELTASTEN];
	private final Rectangle [] tastenKoordDL = new Rectangle [DoorlineKonfig.MAX_KLINGELTASTEN];
	private boolean [] equalsResult;

	public class UploadSending implements Runnable
	{
		/* DL (DoorLine) Konfiguration sichern u. uebertragen */
		private final TastenDaten [] buttonsToSend = new TastenDaten [DoorlineKonfig.MAX_KLINGELTASTEN];
		private BufferedImage tempImgToSend;
		private boolean fwUpdate;
		private int [] originalImageArray;
		private Point originalPref = new Point(0, 0);
		private RGB originalBackgr = new RGB(0, 0, 0);
		private int originalIndex;
		private Runnable holdProgress = new Runnable()
		{
			@Override
			public void run()
			{
				progressLabel.setText(Messages.getString("DatTransTxt.39"));
				detailLabel.setText(Messages.getString("DatTransTxt.40"));
				progressShell.setActive();
				progressShell.layout();
				progressShell.pack();
			}
		};

		public UploadSending(final boolean fwUpdate)
		{
			this.fwUpdate = fwUpdate;
		}

		// convert a RGB colour into RGB565 ready for TFT use
		private int rgb2pixel565(final RGB rgb)
		{
			// Keeps the top 5 bits of red, the top 6 of green and the top 5 of blue. For example,
			// RGB(255,128,0) becomes 0xF800 | 0x0400 | 0 = 0xFC00.
			return ((rgb.red & 0xf8) << 8) | ((rgb.green & 0xfc) << 3) | (rgb.blue >> 3);
		} /* rgb2pixel565 */

		private void writePhasen(final DataOutputStream dos, final KonfigurationsDaten.TuerAufTaste.Schaltphase [] phase) throws IOException
		{
			// Each phase is written as six bytes (weekday start, weekday end, start hour and
			// minute, end hour and minute), so the block length is fixed at PHASEN * 6.
			for (int j = 0; j < KonfigurationsDaten.PHASEN; j++)
			{
				dos.writeByte(phase[j].wochentageAnfang);
				dos.writeByte(phase[j].wochentageEnde);
				dos.writeByte(phase[j].anfang.stunde);
				dos.writeByte(phase[j].anfang.minute);
				dos.writeByte(phase[j].ende.stunde);
				dos.writeByte(phase[j].ende.minute);
			}
		} /* writePhasen */

		private void writePIN(final DataOutputStream dos, final String pin) throws IOException
		{
			// Unused trailing slots stay 0 here, whereas the per-button PIN below pads with 0x0f.
			// A PIN longer than PIN_LIMIT_MAX overflows this buffer, and a character missing from
			// dtmfMap makes the lookup null and fails on unboxing.
			byte [] buf = new byte [PIN_LIMIT_MAX]; // PIN-Ziffern (HEX)
			char [] ca = pin.toCharArray();
			for (int j = 0; j < ca.length; j++)
			{
				buf[j] = dtmfMap.get(ca[j]).byteValue();
			}
			// The length byte goes first, followed by the full fixed-size buffer, so every PIN
			// field takes exactly 1 + PIN_LIMIT_MAX bytes.
			dos.writeByte(ca.length);
			dos.write(buf, 0, buf.length);
		} /* writePIN */

		/**
		 * Builds the configuration block in a fixed field order. The receiving side reads the
		 * fields by position, so fields must never be reordered or inserted.
		 */
		private byte [] prepareKonfDatForUpload() throws IOException
		{
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
					DataOutputStream dos = new DataOutputStream(baos);)
			{
				dos.writeInt(konfDat.lcID);
				dos.writeInt(konfDat.gespraechsdauer);
				// The durations are stored in seconds and sent in milliseconds. For example, 5
				// becomes 5000.
				dos.writeInt(konfDat.aktivierungsdauer * 1000);
				dos.writeInt(konfDat.tueroeffnerzeit * 1000);
				dos.writeInt(konfDat.switchBoxTyp);
				writePIN(dos, konfDat.oldSwitchBoxPIN);
				writePIN(dos, konfDat.newSwitchBoxPIN);
				dos.writeInt(konfDat.ioModulTyp);
				writePIN(dos, konfDat.oldIOBoxPIN);
				writePIN(dos, konfDat.newIOBoxPIN);
				dos.writeByte((int) (konfDat.lcd.helligkeit * 100f));
				// An active logo button forces fob to true, so the background image name is
				// suppressed.
				boolean fob = konfDat.logotaste.aktiv ? true : konfDat.lcd.farbenOderBilder;
				dos.writeBoolean(!fob);
				dos.writeShort(rgb2pixel565(konfDat.lcd.hintergrundfarbe1));
				if (!fob && konfDat.lcd.grafikName != null)
				{
					dos.writeBytes(konfDat.lcd.grafikName);
				}
				// Terminates the string. The zero byte is written even when no name is sent, so an
				// empty string results.
				dos.writeByte(0);

				dos.writeByte(konfDat.welle.waveSel.ordinal());
				// Scales 0..255 to 0..100 using integer division, which truncates. For example,
				// 200 becomes 78. The frame colour below rounds instead, so 200 becomes 78.9 +
				// 0.5, which gives 78, while 255 gives 100 in both cases.
				dos.writeByte((konfDat.welle.farbe.blue * 100 / 255));
				dos.writeByte((konfDat.welle.farbe.red * 100 / 255));
				dos.writeByte((konfDat.welle.farbe.green * 100 / 255));
				dos.writeByte((int) (konfDat.welle.hellWechselnd * 100f));

				// The frame selection is sent offset by one, so ordinal 0 arrives as 1.
				dos.writeByte(konfDat.rahmen.frameSel.ordinal() + 1);

				// RGB factors in range 0=lowest to 100=highest
				float farbe = (float) konfDat.rahmen.farbe.blue * 100.0F / 255F;
				dos.writeByte((int) (farbe + 0.5F));
				farbe = konfDat.rahmen.farbe.red * 100f / 255f;
				dos.writeByte((int) (farbe + 0.5F));
				farbe = konfDat.rahmen.farbe.green * 100f / 255f;
				dos.writeByte((int) (farbe + 0.5F));
				dos.writeByte((int) (konfDat.rahmen.hellWechselnd * 100f));
				dos.writeByte(konfDat.rahmen.hausFarbe.red);
				dos.writeByte(konfDat.rahmen.hausFarbe.green);
				dos.writeByte(konfDat.rahmen.hausFarbe.blue);
				dos.writeBoolean(konfDat.codeschloss);
				writePIN(dos, konfDat.codeschlossPin);
				dos.writeByte(konfDat.ledSpeed);
				dos.writeBoolean(konfDat.lichtsensor);
				dos.writeByte(konfDat.rufdauer);
				dos.writeByte(konfDat.tueroeffnerfunktion ? 1 : 10);

				for (int i = 0; i < konfDat.kontakt.funktion.length; i++)
				{
					int funktionDL;
					if (konfDat.kontakt.funktion[i] == DoorlineKonfig.SchaltKont.KLINGEL)
						funktionDL = DoorlineKonfig.SchaltKont.KLINGEL | konfDat.kontakt.taste[i];
					else if (konfDat.kontakt.funktion[i] == DoorlineKonfig.SchaltKont.NACHWAHL)
						funktionDL = konfDat.kontakt.tuer[i] ? DoorlineKonfig.SchaltKont.NACHWAHL | 0b00000001 : DoorlineKonfig.SchaltKont.NACHWAHL;
					else if (konfDat.kontakt.funktion[i] == DoorlineKonfig.SchaltKont.BEWEGUNG)
						funktionDL = konfDat.kontakt.hell[i] ? DoorlineKonfig.SchaltKont.BEWEGUNG | 0b00000001 : DoorlineKonfig.SchaltKont.BEWEGUNG;
					else
						funktionDL = DoorlineKonfig.SchaltKont.ZEIT;

					dos.writeByte(funktionDL);
					writePhasen(dos, konfDat.kontakt.phase[i]);
				}

				dos.writeByte(konfDat.tastenanzahl);
				dos.writeByte(konfDat.verticalAlign);
				dos.writeByte(konfDat.betrieb.modus.ordinal()); // Radio-Betrieb
																// / Informations-Terminal
																// aktiv ?
				if (konfDat.betrieb.modus != KonfigurationsDaten.BetriebRadioSelect.NORMAL && konfDat.betrieb.grafikName != null)
				{
					dos.writeBytes(konfDat.betrieb.grafikName);
				}
				dos.writeByte(0);
				// Ruhefunktion Informations-Terminal
				dos.writeByte(konfDat.betrieb.inaktiv.stunde);
				dos.writeByte(konfDat.betrieb.inaktiv.minute);
				dos.writeByte(konfDat.betrieb.zugang.stunde);
				dos.writeByte(konfDat.betrieb.zugang.minute);
				dos.writeByte(konfDat.betrieb.standby.stunde);
				dos.writeByte(konfDat.betrieb.standby.minute);
				// Fills in all MAX_KLINGELTASTEN slots. Slots beyond tastenanzahl get an empty
				// graphic and a zero rectangle, so the output length does not depend on how many
				// buttons are in use.
				String [] klingelGrafik = new String [DoorlineKonfig.MAX_KLINGELTASTEN];
				boolean dlBenDefTaste = true;
				for (int i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++)
				{
					final String grafik;
					if (i < konfDat.tastenanzahl)
					{
						// nicht verwendete Grafiken leer lassen
						if (konfDat.logotaste.aktiv || !konfDat.klingel[i].farbenOderBilder)
						{
							if (konfDat.logotaste.aktiv)
							{
								grafik = konfDat.logotaste.grafikName;
							} else
								grafik = anim.klGrafik.getFiles()[konfDat.klingel[i].grafikIndex];
						} else
							grafik = "";
					} else
						grafik = "";
					klingelGrafik[i] = grafik;
					if (i < konfDat.tastenanzahl)
					{
						Point abmessung = new Point(tastenKoordDL[i].width, tastenKoordDL[i].height);

						buttonsToSend[i] = new TastenDaten(true, abmessung, konfDat.klingel[i], grafik, konfDat);
					} else
					// nicht verwendete Tasten ohne Groesse und Position
					{
						tastenKoordDL[i] = new Rectangle(0, 0, 0, 0);
					}
				}

				if (!konfDat.logotaste.aktiv)
				{
					// When the received data has no buttons, or has user-defined buttons, each
					// button is compared individually. Otherwise a match only counts if every
					// active button matches, and in that case dlBenDefTaste is sent as false.
					if (receivedButtons[0] == null || receivedButtons[0].dlBenDefTaste)
					{
						for (int i = 0; i < konfDat.tastenanzahl; i++)
						{
							// buttonsToSend was filled for indices below tastenanzahl only, so
							// this comparison must stay within that bound.
							if (buttonsToSend[i].equals(receivedButtons[i])) // Tasten-Daten einzeln abgleichen
							{
								equalsResult[i] = true;
							}
						}
					} else
					{
						// nur wenn alle Tasten gleich sind
						int i;
						for (i = 0; i < konfDat.tastenanzahl; i++)
						{
							if (!buttonsToSend[i].equals(receivedButtons[i]))
								break;
						}
						if (i == konfDat.tastenanzahl)
						{
							Arrays.fill(equalsResult, true);
							dlBenDefTaste = false;
						}
					}
				} else
				{
					if (tempLogoArrayStream != null)
					{
						equalsResult[0] = true;
					}
				}
				for (int i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++)
				{
					dos.writeShort(tastenKoordDL[i].x);
					dos.writeShort(tastenKoordDL[i].y);
					dos.writeShort(tastenKoordDL[i].width);
					dos.writeShort(tastenKoordDL[i].height);
					boolean aktiv = i < konfDat.tastenanzahl;
					dos.writeBoolean(aktiv);
					dos.writeBoolean(dlBenDefTaste);
					// The logo button settings replace the sound setting of slot 0 only.
					final boolean klang = (i == 0 && konfDat.logotaste.aktiv) ? konfDat.logotaste.klang : konfDat.klingel[i].klang;
					dos.writeBoolean(klang);
					dos.writeShort(rgb2pixel565(konfDat.klingel[i].hintergrundfarbe1));
					dos.writeShort(rgb2pixel565(konfDat.klingel[i].vordergrundfarbe1));
					dos.writeBytes(konfDat.klingel[i].schrift);
					dos.writeByte(0);
					dos.writeBytes(klingelGrafik[i]);
					dos.writeByte(0);
					String wavFile = "";
					if (klang == true)
					{
						final int klangIndex = (i == 0 && konfDat.logotaste.aktiv) ? konfDat.logotaste.klangIndex : konfDat.klingel[i].klangIndex;
						// Sound file names are upper-cased with a fixed German locale, so the
						// result does not depend on the default locale.
						wavFile = anim.klGrafik.getSoundFiles()[klangIndex].toUpperCase(Locale.GERMAN);
						dos.writeBytes(wavFile);
					}
					dos.writeByte(0);
					dos.writeBytes(konfDat.klingel[i].name);
					dos.writeByte(0);
					soundsToSend[i] = wavFile;
					byte [] buf = null;
					for (int j = 0; j < DoorlineKonfig.MAX_RUFNUMMERN_PRO_TASTE; j++)
					{
						// leeres Array initialisieren
						buf = new byte [DoorlineKonfig.MAX_RUFNUMMER_LAENGE + 1];
						Arrays.fill(buf, (byte) 0x0f);
						char [] ca = konfDat.klingel[i].nummer[j].toCharArray();
						for (int k = 0; k < ca.length; k++)
						{
							buf[k] = dtmfMap.get(ca[k]).byteValue();
						}
						dos.write(buf, 0, buf.length);
					}
					// The subscriber number is sent zero-based.
					dos.writeByte(konfDat.klingel[i].switchBoxTln - 1);
					buf = new byte [PIN_LIMIT_MAX]; // PIN-Ziffern (HEX)
					Arrays.fill(buf, (byte) 0x0f);
					char [] ca = konfDat.klingel[i].pin.toCharArray();
					for (int j = 0; j < ca.length; j++)
					{
						buf[j] = dtmfMap.get(ca[j]).byteValue();
					}
					dos.writeByte(ca.length);
					dos.write(buf, 0, buf.length);
					dos.writeByte(konfDat.klingel[i].weiter);
					dos.writeByte(konfDat.klingel[i].tuerAuf.modus);
					writePhasen(dos, konfDat.klingel[i].tuerAuf.phase);
				}
				return baos.toByteArray();
			}
		}

	}

}
