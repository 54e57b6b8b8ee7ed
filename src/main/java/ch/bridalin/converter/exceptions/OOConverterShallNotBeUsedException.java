package ch.bridalin.converter.exceptions;

/**
 * Thrown by a conversion when the OO application must not be used, ie. when no bundled
 * installation was found in the default folder.
 */
public class OOConverterShallNotBeUsedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message that says why nothing was converted.
	 */
	public OOConverterShallNotBeUsedException() {
		super("The OO application shall not be used for converting files to PDF");
	}
}
