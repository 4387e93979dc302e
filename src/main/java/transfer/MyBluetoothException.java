package transfer;

/**
 * Exception für {@link transfer.SerialPortProfileClient#establish()}, thrown bei
 * anderen als I/O-Fehlern
 */
class MyBluetoothException extends Exception {
	/** @serial */
	private static final long serialVersionUID = 1L;

	/** Default-Constructor ohne Fehlermeldung */
	MyBluetoothException()
		{ }

	/**
	 * Constructor mit Fehlermeldung
	 * @param s Fehlermeldung, nach {@link Exception#getMessage()} extrahierbar
	 */
	MyBluetoothException(String s) {
		// establish passes localized texts here for the caller to display.
		super(s);
	}

}
