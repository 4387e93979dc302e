package core;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Klasse, die aus dem Bundle {@value #BUNDLE_NAME} String-Konstanten liest.
 */
public class Messages {
   private static final String BUNDLE_NAME = "core.resources.messages"; //$NON-NLS-1$
   private static final String[] languageCodes = {"", "de", "en"};
   private static ResourceBundle RESOURCE_BUNDLE;

   private Messages() {
   }

	/**
	 * Erzeuge das Resources-Bundle {@value #BUNDLE_NAME}
	 * @param index Index der Sprachauswahl; 0 wählt die Standard-Locale
	 */
	static void createBundle(byte index) {
		final Locale locale;
		// Index 1 selects "de" and index 2 selects "en". Higher or negative indices throw
		// ArrayIndexOutOfBoundsException.
		if(index == 0) locale = Locale.getDefault(); else locale = new Locale(languageCodes[index]);
		RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}

	/**
	 * Liefere die String-Konstante zum angegebenen Schlüssel
	 * @param key der Schlüssel
	 * @return die Konstante, falls vorhanden, andernfalls der String "!" + <var>key</var> + "!"
	 */
	public static String getString(String key) {
		try {
			// createBundle must run first, otherwise RESOURCE_BUNDLE is null and this throws
			// NullPointerException. Constructing KlingelGrafiken calls getString too.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// For example, missing key "KlGrTxt.9" yields "!KlGrTxt.9!".
			return '!' + key + '!';
		}
	}
}
