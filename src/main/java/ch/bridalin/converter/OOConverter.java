package ch.bridalin.converter;

import ch.bridalin.converter.exceptions.OOConverterShallNotBeUsedException;
import ch.bridalin.tools.file.FileUtil;
import ch.bridalin.tools.file.exception.FileUtilExceptionListException;
import ch.bridalin.tools.os.OperatingSystem;
import ch.bridalin.tools.out.Logger;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.XmlDocumentFormatRegistry;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;

import javax.swing.SwingWorker;

/**
 * This class encapsulates the conversion of office files to PDF.
 * It uses the JOD library to convert office files to PDF (ie. a JOD-managed OO installation and basic knowledge about JOD's configuration file).
 *
 * The desired synchronous call is
 * {@link #convert2PDF(String, String)} which will
 * convert the given office file.
 *
 * However, it's <b>preferrable to initialize the {@link OOConverter} first</b>,
 * because this eliminates any delay caused by the time to start up the {@link OOConverter} application.
 *
 * To use {@link OOConverter} for the conversion to PDF, the following actions need to be taken:
 * 1. Provide a text file named <code>document-formats.xml</code> (or any other name for that matter), which holds all the file conversion configurations
 * 2. Start or otherwise initialize the {@link OOConverter}, ie. by using one of the overloaded initialize() methods
 *
 * Conversion calls will wait for the {@link OOConverter} to become available,
 * and if it's not running yet, then they will trigger the start of the OO application.
 */
public class OOConverter {
	// Default values for paths, hosts, and ports
	private static final String DefaultPathBase = "apps";
	/**
	 * These default folders are relative to the working directory and all begin with
	 * DefaultPathBase, which is how initialize() tells a missing default installation from an
	 * explicitly given path.
	 */
	private static final String DefaultPathMac = DefaultPathBase + "/OpenOffice.org.app";
	private static final String DefaultPathWindows = DefaultPathBase + "/OpenOffice.org 3";
	private static final String DefaultPathLinux = DefaultPathBase + "/openoffice4";

	// Relative paths where the executable can be found - depending on the operation system
	private static final String PathRelativeMac = "/Contents/MacOS/soffice.bin";
	/**
	 * These suffixes are appended to Path in initialize() to reach the executable for the current
	 * operating system.
	 */
	private static final String PathRelativeWindows = "/program/soffice.exe";
	private static final String PathRelativeLinux = "/program/soffice";

	// Default host to connect to
	private static final String DefaultHost = "localhost";
	// Default port to connect to
	private static final int DefaultPort = 8100;

	// Default name of the document format file - determines which document types can be converted to PDF.
	// Of course, the OO application must be configured to be able to deliver these file formats !!!
	private static final String DefaultJODDocumentFormatsFile = "config/document-formats.xml";

	// Default number of retries (with 1000 ms resting inbetween) to initialize the OO server
	private static final int DefaultNumberOfInitializationRetries = 20;


	// The following variables are used for storing the corresponding values that will be used for initialization
	private static String Path = OperatingSystem.isWindows() ? DefaultPathWindows : OperatingSystem.isMacOSX() ? DefaultPathMac : DefaultPathLinux;
	/**
	 * Host, Port and the formats file are only read when a connection is built, so changes take
	 * effect at the next initialization; disconnect() resets them to the defaults.
	 */
	private static String Host = DefaultHost;
	private static int Port = DefaultPort;
	private static String JODDocumentFormatsFile = DefaultJODDocumentFormatsFile;
	// If below flag is set to true, then conversion from Office to PDF shall be done not anymore
	private static boolean ShallNotBeUsed = false;
	// Flag to hold the information whether initialization is running and thus shall wait for it to be finished
	private static boolean IsInitializing = false;
	// Maximum number of retries for the initialization of the underlying conversion facility
	private static int NumberOfInitializationRetries = DefaultNumberOfInitializationRetries;


	// The following fields represent the actual running OO service and thus have to be cleaned up when we're done
	private static OpenOfficeConnection Connection;
	/**
	 * A non-null Converter marks the service as ready, so every initialize variant returns at once
	 * while it is set.
	 */
	private static DocumentConverter Converter;
	private static Process OOProcess;



	/**
	 * Demonstrates the PDF conversion.
	 *
	 * @param args List of exactly two file names, first is the file to convert, second is the resulting PDF
	 */
	public static void main(String... args) throws IOException, FileUtilExceptionListException, OOConverterShallNotBeUsedException {
		// Exactly two arguments are required; anything else prints usage and converts nothing.
		if (args.length != 2) {
			System.err.println("ERROR: Wrong number of arguments.");
			System.err.println("");
			System.err.println("Usage: FileConverter$OOConverter [path/to/]sourceFile [path/to/]destinationFile");
			return;
		}

		// The converter is initialized on demand by this call. The open connection keeps the JVM
		// alive, so it is closed again (and the started process ended) also when the conversion fails.
		try {
			convert2PDF(args[0], args[1]);
		} finally {
			disconnect();
		}
	}


	/**
	 * Sets the JOD document formats file.
	 *
	 * @param newJODDocumentFormatsFile New name of the document formats file
	 */
	public static void setJODDocumentsFormatFile(final String newJODDocumentFormatsFile) {
		// Only read in createConverter(), so a change after initialization has no effect until
		// disconnect() and a new initialization.
		JODDocumentFormatsFile = newJODDocumentFormatsFile;
	}


	/**
	 * Sets the maximum number of initialization retries for the underlying conversion facility.
	 *
	 * @param newNumberOfInitializationRetries New value for the maximum number of initialization retries
	 */
	public static void setNumberOfInitializationRetries(final Integer newNumberOfInitializationRetries) {
		if (newNumberOfInitializationRetries == null) {
			return;
		}

		// Zero or negative values are ignored and the previous value is kept, so at least one
		// connection attempt is always made.
		if (newNumberOfInitializationRetries <= 0) {
			return;
		}

		NumberOfInitializationRetries = newNumberOfInitializationRetries;
	}


	/**
	 * Retrieves the number of initialization retries for the underlying conversion facility
	 *
	 * @return number of retries
	 */
	public static Integer getNumberOfInitializationRetries() {
		return NumberOfInitializationRetries;
	}


	/**
	 * Provides the currently used path for the underlying conversion facility.
	 *
	 * @return A string of the path
	 */
	public static String getConverterPath() {
		return Path;
	}


	/**
	 * Informs whether using OO Converter is allowed.
	 *
	 * @return Flag to indicate whether using OO Converter is allowed
	 */
	public static boolean shallNotBeUsed() {
		return ShallNotBeUsed;
	}


	/**
	 * Initializes the underlying conversion facility with the given settings (if not already done so),
	 * but doesn't wait for its availability and thus doesn't block its caller.
	 *
	 * @param ooConverterPath Path to the underlying conversion facility - it won't be used if already initialized (pass <code>null</code> or an empty string to keep the current path)
	 * @param ooConverterHost Host where to find the underlying conversion facility (pass <code>null</code> or an empty string to keep the current host)
	 * @param ooConverterPort Port number where to connect to the underlying conversion facility (pass <code>null</code> to keep the current port)
	 */
	public static void initializeDontWait(final String ooConverterPath, final String ooConverterHost, final Integer ooConverterPort) {
		// A null or empty host and a null port keep the current values; the port is not range
		// checked.
		if ((ooConverterHost != null) && !ooConverterHost.isEmpty()) {
			Host = ooConverterHost;
		}

		if (ooConverterPort != null) {
			Port = ooConverterPort;
		}

		// Host and port are stored before the background start, so the worker thread uses them.
		initializeDontWait(ooConverterPath);
	}


	/**
	 * Initializes the underlying conversion facility with the given <code>ooConverterPath</code> (if not already done so),
	 * but doesn't wait for its availability and thus doesn't block its caller when {@link #initialize(String)} is called.
	 * It also won't wait for the initialization of the underlying conversion facility to finish - instead it will just return after
	 * it has started the initialization.
	 *
	 * @param ooConverterPath Path to the underlying conversion facility - it won't be used if already initialized (pass <code>null</code> or an empty string to keep the current path)
	 */
	public static void initializeDontWait(final String ooConverterPath) {
		if ((ooConverterPath != null) && !ooConverterPath.isEmpty()) {
			// The path is canonicalized here, so getConverterPath() returns the canonical form.
			Path = FileUtil.asCanonicalFileName(ooConverterPath);
		}

		initializeDontWait();
	}


	/**
	 * Initializes the underlying conversion facility with the current settings (if not already done so),
	 * but doesn't wait for it and thus doesn't block its caller when {@link #initialize()} is called.
	 * It also won't wait for the initialization of the underlying conversion facility to finish - instead it will just return after
	 * it has started the initialization.
	 */
	public static void initializeDontWait() {
		// This is the trick: the initialization will be in the doInBackground() method, which will be executed by a separate thread.
		new SwingWorker<Integer, Object>() {
			@Override
			public Integer doInBackground() {
				OOConverter.initialize();
				// The return value is not used.
				return 0;
			}
		}.execute();
	}


	/**
	 * Initializes the underlying conversion facility and connects the {@link OOConverter} to it if somehow possible.
	 * This method may wait and will block its caller while waiting for the connection to the underlying conversion facility.
	 * Typically, the method {@link #initialize(String, String, Integer)} is suited for direct usage.
	 *
	 * @param ooConverterPath Path to the underlying conversion facility - it won't be used if already initialized (pass <code>null</code> or an empty string to keep the current path)
	 * @param ooConverterHost Host where to find the underlying conversion facility (pass <code>null</code> or an empty string to keep the current host)
	 * @param ooConverterPort Port number where to connect to the underlying conversion facility (pass <code>null</code> to keep the current port)
	 */
	public static void initialize(final String ooConverterPath, final String ooConverterHost, final Integer ooConverterPort) {
		if ((ooConverterHost != null) && !ooConverterHost.isEmpty()) {
			Host = ooConverterHost;
		}

		if (ooConverterPort != null) {
			Port = ooConverterPort;
		}

		initialize(ooConverterPath);
	}


	/**
	 * Initializes the underlying conversion facility with the given <code>ooConverterPath</code>, if not already done so.
	 * This method may wait and will block its caller while waiting for the availability of the underlying conversion facility.
	 * Typically, the method {@link #initialize(String, String, Integer)} is suited for direct usage.
	 *
	 * @param ooConverterPath Path to the underlying conversion facility - it won't be used if already initialized (pass <code>null</code> or an empty string to keep the current path)
	 */
	public static void initialize(final String ooConverterPath) {
		if ((ooConverterPath != null) && !ooConverterPath.isEmpty()) {
			Path = FileUtil.asCanonicalFileName(ooConverterPath);
		}

		initialize();
	}


	/**
	 * Initializes the underlying conversion facility with the current settings, if not already done so.
	 * This method may wait and will block its caller while waiting for the availability of the underlying conversion facility.
	 * Moreover this method will wait for the initialization of the underlying conversion facility to finish before it returns.
	 * It is synchronized because a background start and a conversion may call it at the same time, and
	 * each would otherwise start its own office process before either sets the flag below.
	 */
	public static synchronized void initialize() {
		if (Converter != null) {
			return;
		}

		// Another thread is starting the service: poll every 500 ms and ignore interrupts until it
		// is done.
		while (IsInitializing) {
			Logger.getLogger().debug("Waiting for initialization to finish...");
			try {
				Thread.sleep(500);
			} catch (InterruptedException x) {
			}
		}
		// The other thread may have connected while this one waited, so check again before
		// starting a second process.
		if (Converter != null) {
			return;
		}

		// Try to connect first so that an instance already listening on Port is reused without
		// starting a new process.
		Converter = createConverter();
		if (Converter != null) {
			// Previous instance still running / available
			return;
		}

		// Retrieve final configuration to start the underlying conversion facility with
		String ooConverterCompletePath = Path;
		// On any other operating system no suffix is appended and Path itself is checked and
		// executed.
		if (OperatingSystem.isWindows()) {
			ooConverterCompletePath += PathRelativeWindows;
		} else if (OperatingSystem.isMacOSX()) {
			ooConverterCompletePath += PathRelativeMac;
		} else if (OperatingSystem.isLinux()) {
			ooConverterCompletePath += PathRelativeLinux;
		}
		Logger.getLogger().debug("Starting OO Service on host:'" + Host + "' port:'" + Port + "' path:'" + ooConverterCompletePath + "'");

		try {
			// Set inside the try so the finally block clears it on every exit, including the early
			// returns below; otherwise waiting callers would loop forever.
			IsInitializing = true;

			try {
				File ooExecutable = new File(ooConverterCompletePath);
				if (!ooExecutable.exists()) {
					// A missing executable under the default folder means no bundled installation:
					// conversion is switched off instead of failing.
					if (Path.startsWith(DefaultPathBase)) {
						Logger.getLogger().info("Could not find the default OO application for converting files in folder: " + Path);
						ShallNotBeUsed = true;
						return;
					}
					System.out.println("I was told that the OO application is right there.");
					System.out.println("Maybe this location is wrong or the OO application is not installed there?");
					// Caught just below: the stack trace is printed and initialize() returns with
					// Converter still null.
					throw new FileNotFoundException(ooConverterCompletePath);
				}
				// A process from an earlier start that never answered is ended first, as replacing the
				// field below would leave it running where disconnect() can't reach it.
				if (OOProcess != null) {
					OOProcess.destroy();
				}
				// Starts the office process headless, without the first-start wizard, listening
				// for UNO remote protocol connections on Host and Port.
				OOProcess = Runtime.getRuntime().exec(new String[] { ooConverterCompletePath, "-headless", "-nofirststartwizard", "-accept=socket,host=" + Host + ",port=" + Port + ";urp;StarOffice.Service" });
			} catch (IOException x) {
				x.printStackTrace();
				return;
			}

			// Check up to NumberOfInitializationRetries times
			// (because the start up of the underlying conversion facility can take some time)
			for (int i = NumberOfInitializationRetries; i > 0; i--) {
				Logger.getLogger().debug(i + ":");
				Converter = createConverter();
				if (Converter != null) {
					Logger.getLogger().debug("OOConverter established");
					return;
				}

				// Rest 1000ms before the next retry
				try {
					Thread.sleep(1000);
				} catch (InterruptedException x) {
				}
			}

		} finally {
			// Reset on every path so callers waiting in the loop above can continue.
			IsInitializing = false;
		}
	}


	/**
	 * Shuts down everything that was started by operating the underlying conversion facility and
	 * resets all internal variables so that another initialization can take place.
	 * Especially, it sets the OO folder as well as the host name and port number to their default values.
	 */
	public static void disconnect() {
		// Tidy up the previously existing state...
		if (Connection != null) {
			Logger.getLogger().debug("Disconnecting OOConverter...");
			try {
				// The field is cleared in finally even if disconnecting fails.
				Connection.disconnect();
			} catch (NullPointerException x) {
			} finally {
				Connection = null;
			}
		}

		if (OOProcess != null) {
			Logger.getLogger().debug("Destroying OOProcess...");
			// destroy() does not wait for the process to end; the pause gives it a second before
			// the state is reset.
			OOProcess.destroy();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException x) {
			}
		}

		// Re-init all init values to be able to build a new connection
		// (and not some "old" connection from previous usages)
		Path = OperatingSystem.isWindows() ? DefaultPathWindows : OperatingSystem.isMacOSX() ? DefaultPathMac : DefaultPathLinux;
		Host = DefaultHost;
		Port = DefaultPort;
		JODDocumentFormatsFile = DefaultJODDocumentFormatsFile;
		NumberOfInitializationRetries = DefaultNumberOfInitializationRetries;

		Converter = null;
		// Clearing this flag lets the next conversion try to initialize again.
		ShallNotBeUsed = false;
	}


	/**
	 * Converts an office file to a PDF file.
	 *
	 * @param sourceFileName Name of the source file in the office format
	 * @param destinationFileName Name of the destination file in the PDF format
	 * @throws IOException If accessing the file system or OpenOffice conversion throws an exception
	 * @throws FileUtilExceptionListException If file operations fail
	 * @throws OOConverterShallNotBeUsedException If {@link OOConverter} shall not be used
	 */
	public static void convert2PDF(final String sourceFileName, final String destinationFileName) throws IOException, FileUtilExceptionListException, OOConverterShallNotBeUsedException {
		// Must run before the flag check, because initialization is what sets ShallNotBeUsed.
		initializeIfNecessary();

		if (ShallNotBeUsed) {
			throw new OOConverterShallNotBeUsedException();
		}

		Logger.getLogger().info("Converting file: '" + sourceFileName + "' to PDF: '" + destinationFileName + "'");
		File docFile = new File(sourceFileName);
		File pdfFile = new File(destinationFileName);
		if (!docFile.exists()) {
			throw new FileNotFoundException(sourceFileName);
		}

		// The parent folder is created and any existing PDF is deleted first, so a stale output
		// file never remains in place of a failed conversion.
		FileUtil.createFolderMerging(pdfFile.getParentFile());
		FileUtil.delete(pdfFile);
		try {
			// Converter is null here when every connection attempt failed; the resulting
			// NullPointerException is logged and rethrown.
			Converter.convert(docFile, pdfFile); // This is like a .execute(), we're waiting for the conversion to finish...
		} catch (final NullPointerException x) {
			// If the file could not be converted
			Logger.getLogger().error("File conversion failed - maybe the OpenOffice service is not running?");
			throw x;
		}
	}


	/**
	 * Method to tell whether OO is installed locally.
	 *
	 * @return Flag to indicate whether the default folder for OO exists.
	 */
	public static boolean isInstalledLocallyForWindows() {
		// Checked relative to the working directory.
		return new File(DefaultPathWindows).exists();
	}


	/**
	 * Method to tell whether OO is installed locally.
	 *
	 * @return Flag to indicate whether the default folder for OO exists.
	 */
	public static boolean isInstalledLocallyForOSX() {
		return new File(DefaultPathMac).exists();
	}


	/**
	 * Method to tell whether OO is installed locally.
	 *
	 * @return Flag to indicate whether the default folder for OO exists.
	 */
	public static boolean isInstalledLocallyForLinux() {
		return new File(DefaultPathLinux).exists();
	}


	/**
	 * Method to retrieve the remote path for the OO installation.
	 *
	 * @return Path to a non-local installation of OO or an empty string if not known
	 */
	public static String getRemotePathForWindows() {
		// Returns Path only on the matching operating system and only when it differs from the
		// default folder; otherwise an empty string.
		return (OperatingSystem.isWindows() && !Path.equals(DefaultPathWindows)) ? Path : "";
	}


	/**
	 * Method to retrieve the remote path for the OO installation.
	 *
	 * @return Path to a non-local installation of OO or an empty string if not known
	 */
	public static String getRemotePathForOSX() {
		return (OperatingSystem.isMacOSX() && !Path.equals(DefaultPathMac)) ? Path : "";
	}


	/**
	 * Method to retrieve the remote path for the OO installation.
	 *
	 * @return Path to a non-local installation of OO or an empty string if not known
	 */
	public static String getRemotePathForLinux() {
		return (OperatingSystem.isLinux() && !Path.equals(DefaultPathLinux)) ? Path : "";
	}


	/**
	 * Initializes the {@link OOConverter} only if necessary.
	 */
	private static void initializeIfNecessary() {
		if (Converter == null) {
			initialize();
		}
	}


	/**
	 * Creates the office document converter.
	 *
	 * @return the initialized converter or null
	 */
	private static DocumentConverter createConverter() {
		OpenOfficeDocumentConverter converter = null;
		try {
			Logger.getLogger().debug("Connecting to OO Service...");
			// The shared Connection field is replaced on every attempt and connects to Host and
			// Port, the same address the started process listens on.
			Connection = new SocketOpenOfficeConnection(Host, Port);
			// Throws ConnectException while the office process is not yet listening; the retry
			// loop in initialize() relies on that.
			Connection.connect();
			FileInputStream formatRegistryInputFile = null;
			try {
				Logger.getLogger().debug("Trying to initialize OO Service with initialization file '" + JODDocumentFormatsFile + "'");
				formatRegistryInputFile = new FileInputStream(JODDocumentFormatsFile);
				converter = new OpenOfficeDocumentConverter(Connection, new XmlDocumentFormatRegistry(formatRegistryInputFile));
			} catch (FileNotFoundException x) {
				// A missing formats file falls back to the library's built-in format registry.
				Logger.getLogger().debug("Initialization file '" + JODDocumentFormatsFile + "' not found, using defaults");
				converter = new OpenOfficeDocumentConverter(Connection);
			}
			Logger.getLogger().debug("... OO Service connected");
		} catch (ConnectException x) {
			Logger.getLogger().debug(x.toString());
		}

		return converter;
	}
}
