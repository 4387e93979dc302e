/*
 * Holds a complete device configuration as one serializable object graph: plain settings fields
 * plus nested parts for the LCD, LED wave, frame, contact table, logo key, operating mode and one
 * entry per bell key. The constructor builds every nested part with defaults taken from
 * DoorlineKonfig and the static PIN values. readObject fills in any part that a stream did not
 * carry, so code reading a loaded object finds these parts non-null. The nested data classes are
 * inner classes, so each instance needs an enclosing KonfigurationsDaten (Schaltphase needs a
 * TuerAufTaste) and is serialized with it. Every type compares and hashes field by field, and
 * clone gives a shallow copy.
 */
package core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

public final class KonfigurationsDaten implements Serializable, Cloneable {
	/**
	 * Kept fixed so streams written with this value stay readable; fields a stream lacks arrive as
	 * null or zero, and readObject repairs the object-typed ones.
	 */
	private static final long	serialVersionUID			= 3L;
	// Hier wird die Versionsnummer gespeichert
	private static final int	CONFIG_VERSION				= 15;

	/** Versionsnummer der Konfiguration */
	public final int					configVersion				= CONFIG_VERSION;

	/** Gesprächsdauer für das gesamte System */
	public int								gespraechsdauer				= 1;
	/** Aktuelle Spracheinstellung (Wert aus lcidTab[]) */
	public int								lcID						= lcidTab[0];

	/** Aktivierungsdauer */
	public int								aktivierungsdauer			= 30;

	/** Türöffnerzeit */
	public int								tueroeffnerzeit				= 3;

	/** Typ der SwitchBox */
	public int								switchBoxTyp				= 0;

	/** bisherige PIN der SwitchBox */
	public String							oldSwitchBoxPIN;

	/** neue PIN der SwitchBox */
	public String							newSwitchBoxPIN;

	/** Typ des IO-Moduls */
	public int								ioModulTyp					= 0;

	/** bisherige PIN des IO-Moduls */
	public String							oldIOBoxPIN;

	/** neue PIN des IO-Moduls */
	public String							newIOBoxPIN;

	/** Einstellungen für das LCD */
	public LcdConfigData					lcd;

	/** Einstellungen für die LED-Welle */
	public LedWelleConfigData		welle;

	/** Einstellungen für BackLight (Rahmen) */
	public LedRahmenConfigData	rahmen;

	/** Codeschloss aktiv */
	public boolean						codeschloss;

	/** PIN für das Codeschloss */
	public String							codeschlossPin;

	/** Geschwindigkeit der LED-Anzeige */
	public int								ledSpeed					= 3;

	/** Ob Lichtsensor angeschaltet (true) oder nicht */
	public boolean						lichtsensor					= true;

	/** Ruftonlänge */
	public int								rufdauer					= 30;

	/** Türöffnerfunktion aktiv */
	public boolean						tueroeffnerfunktion;

	/** Schaltkontakte */
	public Kontakte						kontakt;

	/** Anzahl der Tasten in der Klingeltastatur */
	public int								tastenanzahl				= 2;

	/** speichert die Ausrichtung der Buttons */
	public int								verticalAlign;

	/**
	 * Table of switch contacts in which funktion, taste and tuer hold one entry per index, eight
	 * each, and hell and phase are sized by items.length. The no-arg constructor is private, so
	 * tables come only from the outer constructor or the copy constructor.
	 */
	public final class Kontakte implements Serializable {
		private static final long	serialVersionUID	= 1L;

		public final int					SB_KONTAKT1				= 2;

		/**
		 * The texts are looked up from Messages each time an instance is built, so a table rebuilt
		 * by the copy constructor carries the texts current at that moment.
		 */
		private final String[]		items							= { Messages.getString("KfgDatTxt.2"), //$NON-NLS-1$
				Messages.getString("KfgDatTxt.3"), //$NON-NLS-1$
				Messages.getString("KfgDatTxt.4"), //$NON-NLS-1$
				Messages.getString("KfgDatTxt.5"), //$NON-NLS-1$
				Messages.getString("KfgDatTxt.6"), //$NON-NLS-1$
				Messages.getString("KfgDatTxt.7"), //$NON-NLS-1$
				Messages.getString("KfgDatTxt.8"), //$NON-NLS-1$
				Messages.getString("KfgDatTxt.9") };							//$NON-NLS-1$

		/**
		 * Holds the same texts as items, in a list so indexOf can use List.indexOf; the private
		 * constructor fills it once.
		 */
		private final ArrayList<String>	itemList					= new ArrayList<String>();

		/**
		 * Definiert die Funktion in Abhängigkeit von Kontakt x
		 */
		public int[]											funktion					= { DoorlineKonfig.SchaltKont.NACHWAHL,
				DoorlineKonfig.SchaltKont.KLINGEL, DoorlineKonfig.SchaltKont.KLINGEL, DoorlineKonfig.SchaltKont.KLINGEL,
				DoorlineKonfig.SchaltKont.KLINGEL, DoorlineKonfig.SchaltKont.KLINGEL, DoorlineKonfig.SchaltKont.BEWEGUNG,
				DoorlineKonfig.SchaltKont.NACHWAHL };

		/**
		 * One value per contact, aligned by index with funktion and tuer.
		 */
		public int[]											taste						= { 0, 15, 2, 4, 8, 1, 0, 0 };

		/** Türkontakt je Kontakt */
		public boolean[]									tuer							= { true, false, false, false, false, false,
				false, false };

		/** Helligkeitsabhängigkeit je Kontakt */
		public boolean										hell[];

		/** Schaltphasen je Kontakt */
		public TuerAufTaste.Schaltphase		phase[][];

		/**
		 * Fills itemList, then creates hell and phase; the copy constructor relies on both steps,
		 * which is why it starts with this().
		 */
		private Kontakte() {
			int i;
			for (i = 0; i < items.length; i++) {
				itemList.add(items[i]);
			}

			initNewFeatures();

		}

		/**
		 * Builds a fresh table and copies old's arrays into it. old's arrays must not be longer
		 * than the new ones (8 entries, 14 phases per row) or arraycopy throws
		 * IndexOutOfBoundsException, and old.hell and old.phase must be non-null. Phase rows are
		 * copied as references, so the new table shares its Schaltphase objects with old.
		 */
		public Kontakte(Kontakte old) {
			this();
			System.arraycopy(old.funktion, 0, funktion, 0, old.funktion.length);
			System.arraycopy(old.taste, 0, taste, 0, old.taste.length);
			System.arraycopy(old.tuer, 0, tuer, 0, old.tuer.length);
			System.arraycopy(old.hell, 0, hell, 0, old.hell.length);
			for (int j = 0; j < old.items.length; j++) {
				// The row count follows old.items, which has the same eight entries that size
				// phase; each row copies PHASEN references.
				System.arraycopy(old.phase[j], 0, phase[j], 0, PHASEN);
			}
		}

		/**
		 * Replaces hell and phase with new arrays sized by items.length, dropping any earlier
		 * contents. hell starts all false, and each phase slot gets its own Schaltphase at 0:00
		 * with both weekday values 0.
		 */
		public void initNewFeatures() {
			hell = new boolean[items.length];
			phase = new TuerAufTaste.Schaltphase[items.length][PHASEN];
			// Schaltphase is an inner class of TuerAufTaste, so this one instance is the enclosing
			// object for all 8 × 14 = 112 phases created below.
			TuerAufTaste tuerAuf = new TuerAufTaste();
			for (int i = 0; i < items.length; i++) {
				for (int j = 0; j < PHASEN; j++) {
					phase[i][j] = tuerAuf.new Schaltphase();
				}
			}
		}

		/** Gibt die position eines Strings in der Liste an */
		public int indexOf(String str) {
			// Compares with String.equals and returns -1 when str is not one of the texts.
			return (itemList.indexOf(str));
		}

		/** Gibt Elemnt in der Liste an der angegebenen Index Stelle an */
		public String getItem(int index) {
			// Reads items directly; an index outside 0..7 throws ArrayIndexOutOfBoundsException.
			return (items[index]);
		}

		/** Gibt den längsten Eintrag der Liste zurück */
		public String getWidestItem() {
			int i;
			int lenArray[] = new int[items.length];
			for (i = 0; i < items.length; i++) {
				lenArray[i] = items[i].length();
			}
			// Sorting the copied lengths puts the maximum last. Length here is the char count, not
			// a rendered width.
			Arrays.sort(lenArray);
			// Returns the first text that reaches the maximum, so ties go to the lower index.
			// Example: lengths 4, 9, 9 give a maximum of 9 and return the text at index 1.
			for (i = 0; i < items.length; i++) {
				if (items[i].length() >= lenArray[items.length - 1]) {
					break;
				}
			}
			return (items[i]);
		}

		/**
		 * Uses the same four arrays as equals, so equal tables hash alike; items, itemList and
		 * phase take part in neither method.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(funktion);
			result = prime * result + Arrays.hashCode(taste);
			result = prime * result + Arrays.hashCode(tuer);
			result = prime * result + Arrays.hashCode(hell);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof Kontakte)) return false;
			Kontakte other = (Kontakte) obj;
			if (!Arrays.equals(funktion, other.funktion)) return false;
			if (!Arrays.equals(taste, other.taste)) return false;
			if (!Arrays.equals(tuer, other.tuer)) return false;
			if (!Arrays.equals(hell, other.hell)) return false;
			return true;
		}
	}

	/**
	 * Klasse speichert die Zeit in Minuten und Stunden ab
	 */
	public final class Schaltzeit implements Serializable {
		private static final long	serialVersionUID	= 1L;
		public int								stunde;
		public int								minute;

		/**
		 * Stores hour and minute as given, with no range check.
		 */
		public Schaltzeit(int std, int min) {
			this.stunde = std;
			this.minute = min;

		}

		/**
		 * Leaves the time at 0:00. Betriebsart and Schaltphase can call it because private members
		 * are shared within the outer class.
		 */
		private Schaltzeit() {
		}

		/**
		 * Hours decide first and minutes only break ties. Example: 8:59 against 9:00 gives 8 - 9 =
		 * -1, and 9:05 against 9:20 gives 5 - 20 = -15. The sign, not the size, is the result to
		 * rely on.
		 */
		int compareTo(Schaltzeit other) {
			int result = stunde - other.stunde;
			if (result != 0) return result;
			result = minute - other.minute;
			return result;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + minute;
			result = prime * result + stunde;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof Schaltzeit)) return false;
			Schaltzeit other = (Schaltzeit) obj;
			if (minute != other.minute) return false;
			if (stunde != other.stunde) return false;
			return true;
		}

	}

	/** RadioSelect für die LED-Welle */
	public enum WaveRadioSelect {
		LAUFLICHT,
		WECHSEL,
		KONSTANT,
		AUS,
	}

	/** RadioSelect für die Betriebsart */
	public enum BetriebRadioSelect {
		NORMAL,
		STANDBY,
		ZEIT,
	}

	/** RadioSelect für Frameanzeige */
	public enum FrameRadioSelect {
		WECHSEL,
		KONSTANT,
		AUS,
	}

	/**
	 * interne Daten für LCD-Eigenschaften
	 */
	public final class LcdConfigData implements Serializable {
		private static final long	serialVersionUID	= 2L;

		/** Anzeige-Helligkeit LCD ( 0 - 1) */
		public float							helligkeit				= 0.8f;

		/** true: Farben false:Bilder */
		public boolean						farbenOderBilder	= true;

		/**
		 * um nur die Hintergundfarbe zu definieren
		 */
		public RGB								hintergrundfarbe1	= new RGB(25, 25, 25);

		/** Grafik-Name für Hintergrundbild */
		public String							grafikName;

		/**
		 * Booleans enter as 1231 or 1237, as Boolean.hashCode does. The float enters through
		 * floatToIntBits, matching equals, which compares the same bit patterns: NaN equals NaN,
		 * while 0.0f and -0.0f differ.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (farbenOderBilder ? 1231 : 1237);
			result = prime * result + ((grafikName == null) ? 0 : grafikName.hashCode());
			result = prime * result + Float.floatToIntBits(helligkeit);
			result = prime * result + ((hintergrundfarbe1 == null) ? 0 : hintergrundfarbe1.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof LcdConfigData)) return false;
			LcdConfigData other = (LcdConfigData) obj;
			if (farbenOderBilder != other.farbenOderBilder) return false;
			if (grafikName == null) {
				if (other.grafikName != null) return false;
			} else if (!grafikName.equals(other.grafikName)) return false;
			if (Float.floatToIntBits(helligkeit) != Float.floatToIntBits(other.helligkeit)) return false;
			if (hintergrundfarbe1 == null) {
				if (other.hintergrundfarbe1 != null) return false;
			} else if (!hintergrundfarbe1.equals(other.hintergrundfarbe1)) return false;
			return true;
		}

	}

	/**
	 * Einstellungen für die LED-Welle
	 */
	public final class LedWelleConfigData implements Serializable {
		private static final long	serialVersionUID	= 1L;

		/**
		 * Starts as AUS through the private constructor, so only the outer class creates
		 * instances.
		 */
		public WaveRadioSelect		waveSel;

		/** Farbe der LED-Welle */
		public RGB								farbe							= new RGB(0, 0, 255);

		/** Helligkeit der wechselnden Farben ( 0 - 1) */
		public float							hellWechselnd			= 0.5f;

		private LedWelleConfigData() {
			waveSel = WaveRadioSelect.AUS;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((farbe == null) ? 0 : farbe.hashCode());
			result = prime * result + Float.floatToIntBits(hellWechselnd);
			result = prime * result + ((waveSel == null) ? 0 : waveSel.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof LedWelleConfigData)) return false;
			LedWelleConfigData other = (LedWelleConfigData) obj;
			if (farbe == null) {
				if (other.farbe != null) return false;
			} else if (!farbe.equals(other.farbe)) return false;
			if (Float.floatToIntBits(hellWechselnd) != Float.floatToIntBits(other.hellWechselnd)) return false;
			if (waveSel != other.waveSel) return false;
			return true;
		}
	}

	/**
	 * Klasse enthält die Farben und die Helligkeit für den leuchtenden
	 * (Back)Rahmen
	 */
	public final class LedRahmenConfigData implements Serializable {
		private static final long	serialVersionUID	= 1L;

		public FrameRadioSelect		frameSel					= FrameRadioSelect.WECHSEL;

		/** Farbe des Rahmens */
		public RGB								farbe							= new RGB(255, 0, 0);

		public float							hellWechselnd			= 0.5f;

		/**
		 * Farbe für das Gehäuse
		 */
		public RGB								hausFarbe					= new RGB(255, 255, 255);

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((farbe == null) ? 0 : farbe.hashCode());
			result = prime * result + ((frameSel == null) ? 0 : frameSel.hashCode());
			result = prime * result + ((hausFarbe == null) ? 0 : hausFarbe.hashCode());
			result = prime * result + Float.floatToIntBits(hellWechselnd);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof LedRahmenConfigData)) return false;
			LedRahmenConfigData other = (LedRahmenConfigData) obj;
			if (farbe == null) {
				if (other.farbe != null) return false;
			} else if (!farbe.equals(other.farbe)) return false;
			if (hausFarbe == null) {
				if (other.hausFarbe != null) return false;
			} else if (!hausFarbe.equals(other.hausFarbe)) return false;
			if (Float.floatToIntBits(hellWechselnd) != Float.floatToIntBits(other.hellWechselnd)) return false;
			if (frameSel != other.frameSel) return false;
			return true;
		}
	}

	/**
	 * Klasse speichert die Einstellungen für einen LogoTasteneintrag
	 */
	public final class LogotasteConfigData implements Serializable {
		private static final long	serialVersionUID	= 1L;

		/** Speichert ob die Taste allgemein aktiv ist oder nicht */
		public boolean						aktiv;

		/** Name der Grafik */
		public String							grafikName;

		/** Klang aktiv */
		public boolean						klang;

		/** Index des Klangs */
		public int								klangIndex;

		/**
		 * All four fields take part. A new instance has aktiv and klang false, klangIndex 0 and
		 * grafikName null, which the null check covers.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (aktiv ? 1231 : 1237);
			result = prime * result + ((grafikName == null) ? 0 : grafikName.hashCode());
			result = prime * result + (klang ? 1231 : 1237);
			result = prime * result + klangIndex;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof LogotasteConfigData)) return false;
			LogotasteConfigData other = (LogotasteConfigData) obj;
			if (aktiv != other.aktiv) return false;
			if (grafikName == null) {
				if (other.grafikName != null) return false;
			} else if (!grafikName.equals(other.grafikName)) return false;
			if (klang != other.klang) return false;
			if (klangIndex != other.klangIndex) return false;
			return true;
		}

	}

	/**
	 * interne Daten für Betriebsart
	 */
	public final class Betriebsart implements Serializable {
		private static final long	serialVersionUID	= 1L;

		/** Name der Grafik */
		public String							grafikName;

		/**
		 * Starts as NORMAL; the three times below are set in the constructor.
		 */
		public BetriebRadioSelect	modus							= BetriebRadioSelect.NORMAL;

		/* aktive Zeiten */
		public Schaltzeit					inaktiv;
		public Schaltzeit					zugang;

		/* standby */
		public Schaltzeit					standby;

		/**
		 * Creates all three times at 0:00, so a fresh object holds no null times; grafikName stays
		 * null.
		 */
		public Betriebsart() {
			this.inaktiv = new Schaltzeit();
			this.zugang = new Schaltzeit();
			this.standby = new Schaltzeit();
		}

		/**
		 * Each time is hashed through Schaltzeit.hashCode, so two modes with the same hours and
		 * minutes hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((grafikName == null) ? 0 : grafikName.hashCode());
			result = prime * result + ((inaktiv == null) ? 0 : inaktiv.hashCode());
			result = prime * result + ((modus == null) ? 0 : modus.hashCode());
			result = prime * result + ((standby == null) ? 0 : standby.hashCode());
			result = prime * result + ((zugang == null) ? 0 : zugang.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof Betriebsart)) return false;
			Betriebsart other = (Betriebsart) obj;
			if (grafikName == null) {
				if (other.grafikName != null) return false;
			} else if (!grafikName.equals(other.grafikName)) return false;
			if (inaktiv == null) {
				if (other.inaktiv != null) return false;
			} else if (!inaktiv.equals(other.inaktiv)) return false;
			if (modus != other.modus) return false;
			if (standby == null) {
				if (other.standby != null) return false;
			} else if (!standby.equals(other.standby)) return false;
			if (zugang == null) {
				if (other.zugang != null) return false;
			} else if (!zugang.equals(other.zugang)) return false;
			return true;
		}

	}

	/**
	 * Klasse speichert die Einstellungen für einen Eintrag
	 * Türöffnertaste
	 */
	public class TuerAufTaste implements Serializable {
		/**
		 * Creating a Schaltphase needs an enclosing TuerAufTaste, as initNewFeatures shows. The
		 * private constructor sets both times to 0:00, and the two weekday ints start at 0.
		 */
		public class Schaltphase implements Serializable {
			private static final long	serialVersionUID	= 1L;

			private Schaltphase() {
				anfang = new Schaltzeit();
				ende = new Schaltzeit();
			}

			/** Anfangszeit der Phase */
			public Schaltzeit	anfang;

			/** Endzeit der Phase */
			public Schaltzeit	ende;
			public int				wochentageAnfang;
			public int				wochentageEnde;

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((anfang == null) ? 0 : anfang.hashCode());
				result = prime * result + ((ende == null) ? 0 : ende.hashCode());
				result = prime * result + wochentageAnfang;
				result = prime * result + wochentageEnde;
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj) return true;
				if (!(obj instanceof Schaltphase)) return false;
				Schaltphase other = (Schaltphase) obj;
				if (anfang == null) {
					if (other.anfang != null) return false;
				} else if (!anfang.equals(other.anfang)) return false;
				if (ende == null) {
					if (other.ende != null) return false;
				} else if (!ende.equals(other.ende)) return false;
				if (wochentageAnfang != other.wochentageAnfang) return false;
				if (wochentageEnde != other.wochentageEnde) return false;
				return true;
			}

		}

		private static final long	serialVersionUID	= 1L;

		/** Aus, Normal oder Zeitgesteuert */
		public int								modus;

		/** aus */
		static final int					AUS								= 0;

		/** zeitgesteuert */
		static final int					ZEITGESTEUERT			= 2;

		/** Schaltphasen, in denen die Taste aktiv ist */
		public Schaltphase[]			phase;

		/**
		 * Builds PHASEN (14) separate phases, so every entry of phase is non-null after
		 * construction.
		 */
		public TuerAufTaste() {
			phase = new Schaltphase[PHASEN];

			for (int i = 0; i < PHASEN; i++) {
				phase[i] = new Schaltphase();
			}
		}

		/**
		 * Arrays.hashCode and Arrays.equals use Schaltphase's own methods for each element, so two
		 * keys match only when modus and all 14 phases match in order.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + modus;
			result = prime * result + Arrays.hashCode(phase);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof TuerAufTaste)) return false;
			TuerAufTaste other = (TuerAufTaste) obj;
			if (modus != other.modus) return false;
			if (!Arrays.equals(phase, other.phase)) return false;
			return true;
		}

	}

	/** Anzahl der Schaltphasen */
	public static final int		PHASEN	= 14;

	/**
	 * Klasse speichert die Einstellungen für einen Eintrag in der Klingeltastatur
	 */
	public final class KlingeltasteConfigData implements Serializable {
		private static final long	serialVersionUID	= 1L;

		/**
		 * Speichert ob der Bilderhintergrund verwendet wird oder nur die Hintergrund/Vordergrundfarbe
		 * benutzt wird: true=Farben && false=Bilder
		 */
		public boolean						farbenOderBilder	= true;

		/**
		 * um die Parameter der Hintergrundfarbe zu definieren
		 */
		public RGB								hintergrundfarbe1;

		/**
		 * KlangIndex um einen int zu speichern
		 */
		public int								klangIndex;

		/** Index der Grafik */
		public int								grafikIndex;

		/** Name der Taste */
		public String							name							= "";														//$NON-NLS-1$

		/** Rufnummern der Taste */
		public String[]						nummer						= new String[DoorlineKonfig.MAX_RUFNUMMERN_PRO_TASTE];

		/** Teilnehmernummer der SwitchBox */
		public int								switchBoxTln			= 1;

		/** Weiterleitung */
		public int								weiter						= DoorlineKonfig.Weiterleitung.AUS;

		/** Einstellungen der Türöffnertaste */
		public TuerAufTaste				tuerAuf;

		/** PIN der Taste */
		public String							pin;

		/**
		 * fds needs at least one entry; only the first is kept, as its string form, which hashCode
		 * and equals turn back into FontData. Each nummer slot gets a placeholder so the array
		 * holds no null. new String(feld) copies the chars, so the caller can pass the same array
		 * for every key.
		 */
		private KlingeltasteConfigData(FontData[] fds, char feld[]) {
			hintergrundfarbe1 = new RGB(255, 255, 255);
			schrift = fds[0].toString();

			for (int i = 0; i < DoorlineKonfig.MAX_RUFNUMMERN_PRO_TASTE; ++i) {
				nummer[i] = ""; //$NON-NLS-1$
			}

			pin = new String(feld);
			// Each key owns its own TuerAufTaste with 14 phases.
			tuerAuf = new TuerAufTaste();
		}

		/** Schrift der Beschriftung */
		public String						schrift;

		/** Klang aktiv */
		public boolean					klang;

		/** Vordergrundfarbe */
		public RGB							vordergrundfarbe1	= new RGB(0, 0, 0);

		/**
		 * Mirrors equals field by field. schrift is parsed into FontData, so two strings that give
		 * equal FontData objects also hash alike. The null branch multiplies by prime, which is
		 * the same as adding 0.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (farbenOderBilder ? 1231 : 1237);
			result = prime * result + grafikIndex;
			result = prime * result + ((hintergrundfarbe1 == null) ? 0 : hintergrundfarbe1.hashCode());
			result = prime * result + (klang ? 1231 : 1237);
			result = prime * result + klangIndex;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + Arrays.hashCode(nummer);
			result = prime * result + (pin == null ? 0 : pin.hashCode());
			if (schrift == null) {
				result *= prime;
			} else {
				result = prime * result + new FontData(schrift).hashCode();
			}
			result = prime * result + switchBoxTln;
			result = prime * result + ((vordergrundfarbe1 == null) ? 0 : vordergrundfarbe1.hashCode());
			result = prime * result + weiter;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof KlingeltasteConfigData)) return false;
			KlingeltasteConfigData other = (KlingeltasteConfigData) obj;
			if (farbenOderBilder != other.farbenOderBilder) return false;
			if (grafikIndex != other.grafikIndex) return false;
			if (hintergrundfarbe1 == null) {
				if (other.hintergrundfarbe1 != null) return false;
			} else if (!hintergrundfarbe1.equals(other.hintergrundfarbe1)) return false;
			if (klang != other.klang) return false;
			if (klangIndex != other.klangIndex) return false;
			if (name == null) {
				if (other.name != null) return false;
			} else if (!name.equals(other.name)) return false;
			if (!Arrays.equals(nummer, other.nummer)) return false;
			if (pin == null ? other.pin != null : !pin.equals(other.pin)) return false;
			// Compares parsed FontData rather than the raw text. When only the other side is null,
			// ofd is null and fd.equals(null) yields false.
			if (schrift == null) {
				if (other.schrift != null) return false;
			} else {
				FontData fd = new FontData(schrift);
				FontData ofd = other.schrift != null ? new FontData(other.schrift) : null;
				if (!fd.equals(ofd)) return false;
			}
			if (switchBoxTln != other.switchBoxTln) return false;
			if (vordergrundfarbe1 == null) {
				if (other.vordergrundfarbe1 != null) return false;
			} else if (!vordergrundfarbe1.equals(other.vordergrundfarbe1)) return false;
			if (weiter != other.weiter) return false;
			return true;
		}
	}

	/** Konstante zur Verankerung der Button in X- und Y-Richtung */
	static final int														OBEN									= 0;

	static final int														MITTE									= 1;

	static final int														UNTEN									= 2;

	/**
	 * EINZELTAST_SHIFT and BESCHRPOS_SHIFT are bit offsets into verticalAlign, each starting a
	 * two-bit field (bits 0-1 and bits 2-3) read by getAlign and written by setAlign.
	 */
	static final byte														EINZELTAST_SHIFT			= 0;

	/**
	 * The constructor stores ZENTRIERT at BESCHRPOS_SHIFT, as it stores OBEN at EINZELTAST_SHIFT.
	 */
	static final int														ZENTRIERT							= 0;

	static final int														LINKS									= 1;

	static final int														RECHTS								= 2;

	static final byte														BESCHRPOS_SHIFT				= 2;

	/** Gesamtzahl der Klingeltasten */
	public KlingeltasteConfigData[]							klingel								= new KlingeltasteConfigData[DoorlineKonfig.MAX_KLINGELTASTEN];

	/**
	 * Recreated by readObject when the stream carries none.
	 */
	public LogotasteConfigData									logotaste;

	/**
	 * Liste enthält locale Eigenschaften
	 * verfügbar ist bisher:
	 * Deutsch		= 1031 (default)
	 * Englisch		= 1033
	 */
	public static final int											lcidTab[]							= { 1031, 1033 };

	/** Standard-PIN aus Nullen */
	public static final String									alzPIN;

	/**
	 * Start value for the four switch-box and IO-box PIN fields, also used by readObject when
	 * those fields arrive null.
	 */
	public static final String									sbPinInit							= "";																//$NON-NLS-1$

	public Betriebsart													betrieb;

	static {
		// Runs once at class initialization, before any constructor uses alzPIN for codeschlossPin
		// and every key's pin. The PIN gets PIN_LIMIT_MIN '0' characters; a limit of 4, for
		// instance, yields four zeros.
		char feld[] = new char[DoorlineKonfig.PIN_LIMIT_MIN];
		Arrays.fill(feld, '0');
		alzPIN = new String(feld);
	}

	/**
	 * konfig must be non-null and its standardFont non-empty. The nested parts are created here
	 * because each needs this object as its enclosing instance.
	 */
	public KonfigurationsDaten(DoorlineKonfig konfig) {
		welle = new LedWelleConfigData();
		rahmen = new LedRahmenConfigData();
		lcd = new LcdConfigData();

		kontakt = new Kontakte();
		logotaste = new LogotasteConfigData();
		betrieb = new Betriebsart();

		// setAlign clears each two-bit field before writing, so these calls put OBEN into bits 0-1
		// and ZENTRIERT into bits 2-3.
		setAlign(OBEN, EINZELTAST_SHIFT);
		setAlign(ZENTRIERT, BESCHRPOS_SHIFT);

		oldSwitchBoxPIN = sbPinInit;
		newSwitchBoxPIN = sbPinInit;
		oldIOBoxPIN = sbPinInit;
		newIOBoxPIN = sbPinInit;

		codeschlossPin = alzPIN;

		// One char array serves all keys; each key copies it into its own pin String, so the keys
		// do not share state through it.
		char feld[] = alzPIN.toCharArray();
		// Fills every MAX_KLINGELTASTEN slot, so klingel has no null entry; readObject relies on
		// this when it reads klingel[0].
		for (int i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++) {
			klingel[i] = new KlingeltasteConfigData(konfig.standardFont, feld);
		}
	}

	/**
	 * defaultReadObject runs first so all stored fields are in place; the checks that follow then
	 * replace what is missing. Assumes kontakt and klingel[0] were stored non-null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (logotaste == null) {
			logotaste = new LogotasteConfigData();
		}
		// Must come before the copy at the end of this method, which reads kontakt.hell and
		// kontakt.phase.
		if (kontakt.hell == null || kontakt.phase == null) {
			kontakt.initNewFeatures();
		}

		if (betrieb == null) {
			betrieb = new Betriebsart();
		}

		// Only the first key is tested. When it has no TuerAufTaste, every key gets a fresh one.
		if (klingel[0].tuerAuf == null) {
			for (int i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++) {
				klingel[i].tuerAuf = new TuerAufTaste();
			}
		}
		// The new PIN is reset together with the old one, so the pair starts from the same value.
		if (oldSwitchBoxPIN == null) {
			oldSwitchBoxPIN = sbPinInit;
			newSwitchBoxPIN = sbPinInit;
		}
		if (oldIOBoxPIN == null) {
			oldIOBoxPIN = sbPinInit;
			newIOBoxPIN = sbPinInit;
			// The copy constructor keeps the stored funktion, taste, tuer and hell values and the
			// phase references. It recreates items and itemList from Messages.
			kontakt = new Kontakte(kontakt);
		}
	}

	/** Setzt die Ausrichtung der Buttons an den Grenzen */
	void setAlign(int value, byte shift) {
		// value must be 0..3. The mask ~(3 << shift) clears only two bits, so a larger value would
		// set bits in the neighbouring field. Example: from 0, setAlign(UNTEN, EINZELTAST_SHIFT)
		// gives 2, then setAlign(RECHTS, BESCHRPOS_SHIFT) gives 2 | (2 << 2) = 10.
		verticalAlign &= ~(3 << shift);
		verticalAlign |= value << shift;
	}

	/** Gets the component alignment. */
	int getAlign(byte shift) {
		// Reverses setAlign. With verticalAlign 10, getAlign(BESCHRPOS_SHIFT) is (10 >> 2) & 3 = 2
		// and getAlign(EINZELTAST_SHIFT) is 10 & 3 = 2.
		return (verticalAlign >> shift) & 3;
	}

	/**
	 * Covers the same fields as equals, and configVersion is in neither. Arrays.hashCode(klingel)
	 * combines each key's own hashCode, and each null part adds 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + aktivierungsdauer;
		result = prime * result + (codeschloss ? 1231 : 1237);
		result = prime * result + ((codeschlossPin == null) ? 0 : codeschlossPin.hashCode());
		result = prime * result + ((oldSwitchBoxPIN == null) ? 0 : oldSwitchBoxPIN.hashCode());
		result = prime * result + ((newSwitchBoxPIN == null) ? 0 : newSwitchBoxPIN.hashCode());
		result = prime * result + gespraechsdauer;
		result = prime * result + ioModulTyp;
		result = prime * result + ((oldIOBoxPIN == null) ? 0 : oldIOBoxPIN.hashCode());
		result = prime * result + ((newIOBoxPIN == null) ? 0 : newIOBoxPIN.hashCode());
		result = prime * result + Arrays.hashCode(klingel);
		result = prime * result + ((kontakt == null) ? 0 : kontakt.hashCode());
		result = prime * result + lcID;
		result = prime * result + ((lcd == null) ? 0 : lcd.hashCode());
		result = prime * result + ledSpeed;
		result = prime * result + (lichtsensor ? 1231 : 1237);
		result = prime * result + ((rahmen == null) ? 0 : rahmen.hashCode());
		result = prime * result + rufdauer;
		result = prime * result + switchBoxTyp;
		result = prime * result + tastenanzahl;
		result = prime * result + (tueroeffnerfunktion ? 1231 : 1237);
		result = prime * result + tueroeffnerzeit;
		result = prime * result + verticalAlign;
		result = prime * result + ((welle == null) ? 0 : welle.hashCode());
		result = prime * result + ((logotaste == null) ? 0 : logotaste.hashCode());
		result = prime * result + ((betrieb == null) ? 0 : betrieb.hashCode());
		return result;
	}

	/**
	 * Compares field by field, delegating to each nested equals. A field added here must also be
	 * added to hashCode so that equal objects keep equal hashes.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof KonfigurationsDaten)) return false;
		KonfigurationsDaten other = (KonfigurationsDaten) obj;
		if (aktivierungsdauer != other.aktivierungsdauer) return false;
		if (codeschloss != other.codeschloss) return false;
		if (codeschlossPin == null) {
			if (other.codeschlossPin != null) return false;
		} else if (!codeschlossPin.equals(other.codeschlossPin)) return false;
		if (oldSwitchBoxPIN == null) {
			if (other.oldSwitchBoxPIN != null) return false;
		} else if (!oldSwitchBoxPIN.equals(other.oldSwitchBoxPIN)) return false;
		if (newSwitchBoxPIN == null) {
			if (other.newSwitchBoxPIN != null) return false;
		} else if (!newSwitchBoxPIN.equals(other.newSwitchBoxPIN)) return false;
		if (oldIOBoxPIN == null) {
			if (other.oldIOBoxPIN != null) return false;
		} else if (!oldIOBoxPIN.equals(other.oldIOBoxPIN)) return false;
		if (newIOBoxPIN == null) {
			if (other.newIOBoxPIN != null) return false;
		} else if (!newIOBoxPIN.equals(other.newIOBoxPIN)) return false;
		if (gespraechsdauer != other.gespraechsdauer) return false;
		if (ioModulTyp != other.ioModulTyp) return false;
		// Arrays.equals needs the same length and each pair of keys equal under
		// KlingeltasteConfigData.equals.
		if (!Arrays.equals(klingel, other.klingel)) return false;
		if (lcID != other.lcID) return false;

		if (kontakt == null) {
			if (other.kontakt != null) return false;
		} else if (!kontakt.equals(other.kontakt)) return false;

		if (lcd == null) {
			if (other.lcd != null) return false;
		} else if (!lcd.equals(other.lcd)) return false;

		if (ledSpeed != other.ledSpeed) return false;
		if (lichtsensor != other.lichtsensor) return false;

		if (rahmen == null) {
			if (other.rahmen != null) return false;
		} else if (!rahmen.equals(other.rahmen)) return false;

		if (rufdauer != other.rufdauer) return false;
		if (switchBoxTyp != other.switchBoxTyp) return false;
		if (tastenanzahl != other.tastenanzahl) return false;
		if (tueroeffnerfunktion != other.tueroeffnerfunktion) return false;
		if (tueroeffnerzeit != other.tueroeffnerzeit) return false;
		if (verticalAlign != other.verticalAlign) return false;

		if (welle == null) {
			if (other.welle != null) return false;
		} else if (!welle.equals(other.welle)) return false;

		if (logotaste == null) {
			if (other.logotaste != null) return false;
		} else if (!logotaste.equals(other.logotaste)) return false;

		if (betrieb == null) {
			if (other.betrieb != null) return false;
		} else if (!betrieb.equals(other.betrieb)) return false;

		return true;
	}

	@Override
	public KonfigurationsDaten clone() {
		KonfigurationsDaten konfDat = null;
		// Object.clone copies field values only, so the copy shares klingel, kontakt, lcd and
		// every other nested object with this one, and a change made through either is seen by
		// both. Since the class implements Cloneable, CloneNotSupportedException does not occur
		// and konfDat is non-null.
		try {
			konfDat = (KonfigurationsDaten) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return konfDat;
	}
}
