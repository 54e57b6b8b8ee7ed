package ch.bridalin.tools.os;

/**
 * Tells which operating system this program runs on.
 */
public abstract class OperatingSystem {

	// Lower case, so the checks below don't depend on the vendor's spelling.
	private static final String Name = System.getProperty("os.name", "").toLowerCase();

	/**
	 * Tells whether this is Windows.
	 *
	 * @return Flag to indicate Windows
	 */
	public static boolean isWindows() {
		return Name.startsWith("windows");
	}


	/**
	 * Tells whether this is Mac OS X.
	 *
	 * @return Flag to indicate Mac OS X
	 */
	public static boolean isMacOSX() {
		return Name.startsWith("mac os x");
	}


	/**
	 * Tells whether this is Linux.
	 *
	 * @return Flag to indicate Linux
	 */
	public static boolean isLinux() {
		return Name.startsWith("linux");
	}
}
