package ch.bridalin.tools.file.exception;

/**
 * Thrown by {@link ch.bridalin.tools.file.FileUtil} when a file operation fails.
 */
public class FileUtilExceptionListException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception for a failed file operation.
	 *
	 * @param message What failed, including the file concerned
	 */
	public FileUtilExceptionListException(final String message) {
		super(message);
	}
}
