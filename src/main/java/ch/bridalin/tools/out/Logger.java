package ch.bridalin.tools.out;

import java.util.logging.Level;

/**
 * The application's logger; it hands its messages on to java.util.logging, where debug messages
 * are hidden unless that level is switched on.
 */
public class Logger {

	private static final Logger Instance = new Logger();

	private final java.util.logging.Logger Delegate = java.util.logging.Logger.getLogger("ch.bridalin");

	/**
	 * Provides the shared logger.
	 *
	 * @return The logger
	 */
	public static Logger getLogger() {
		return Instance;
	}


	/**
	 * Logs a message that only helps tracing the program.
	 *
	 * @param message Message to log
	 */
	public void debug(final String message) {
		Delegate.log(Level.FINE, message);
	}


	/**
	 * Logs an informative message.
	 *
	 * @param message Message to log
	 */
	public void info(final String message) {
		Delegate.log(Level.INFO, message);
	}


	/**
	 * Logs an error.
	 *
	 * @param message Message to log
	 */
	public void error(final String message) {
		Delegate.log(Level.SEVERE, message);
	}
}
