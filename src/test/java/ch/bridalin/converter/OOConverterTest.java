package ch.bridalin.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.bridalin.converter.exceptions.OOConverterShallNotBeUsedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests {@link OOConverter} against the real office application, which the converter
 * starts from the installation named by the system property <code>office.path</code>.
 * The working directory (the project's root) has no <code>apps</code> folder, so the default
 * path never finds an installation there.
 */
public class OOConverterTest {

	private static final String OfficePath = System.getProperty("office.path", "/usr/lib/libreoffice");

	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	private File Text;
	private File Html;

	/**
	 * Writes the office files that the tests convert.
	 */
	@Before
	public void writeSources() throws IOException {
		Text = Folder.newFile("letter.txt");
		Files.writeString(Text.toPath(), "Dear reader,\nthis is a letter.\n");
		Html = Folder.newFile("page.html");
		Files.writeString(Html.toPath(), "<html><body><h1>Title</h1><p>Text</p></body></html>");
	}


	/**
	 * Ends every office process that a test started and resets the converter's settings, so the
	 * next test starts from the defaults and finds nothing listening.
	 */
	@After
	public void disconnect() throws InterruptedException {
		OOConverter.disconnect();
		assertTrue("No office process may be left", officeEnded());
	}


	/**
	 * The command converts with the office application under apps/openoffice4 of its working
	 * directory, and ends by itself, also when the conversion fails; other argument counts print the usage.
	 */
	@Test
	public void mainConvertsAndEnds() throws Exception {
		File work = Folder.newFolder("work");
		new File(work, "apps").mkdir();
		Files.createSymbolicLink(Paths.get(work.getPath(), "apps", "openoffice4"), Paths.get(OfficePath));

		assertEquals(0, runMain(work, Text.getPath(), "out/letter.pdf"));
		assertPdf(new File(work, "out/letter.pdf"));
		assertTrue(runMain(work, "missing.txt", "missing.pdf") != 0);
		assertFalse(new File(work, "missing.pdf").exists());

		String usage = captureErr(() -> OOConverter.main(Text.getPath(), "a.pdf", "b.pdf"));
		assertTrue(usage, usage.contains("Usage:"));
		assertFalse(new File("a.pdf").exists());
	}


	/**
	 * Conversion on demand creates the destination's folder, replaces an existing PDF, accepts
	 * a bare file name and rejects a missing source.
	 */
	@Test
	public void convert2PDFCreatesFolderAndReplaces() throws Exception {
		OOConverter.initialize(OfficePath);
		File nested = new File(Folder.getRoot(), "a/b/letter.pdf");
		OOConverter.convert2PDF(Text.getPath(), nested.getPath());
		assertPdf(nested);

		File old = Folder.newFile("old.pdf");
		Files.writeString(old.toPath(), "stale");
		OOConverter.convert2PDF(Html.getPath(), old.getPath());
		assertPdf(old);

		File bare = new File("bare-name-test.pdf");
		try {
			OOConverter.convert2PDF(Text.getPath(), bare.getName());
			assertPdf(bare);
		} finally {
			bare.delete();
		}

		try {
			OOConverter.convert2PDF(new File(Folder.getRoot(), "missing.txt").getPath(), nested.getPath());
			fail("A missing source must not be converted");
		} catch (FileNotFoundException x) {
		}
	}


	/**
	 * The converter starts the office application listening on the given host and port, and
	 * connects to it there.
	 */
	@Test
	public void initializeStartsOnHostAndPort() throws Exception {
		// Not localhost's own address, so the connection must follow the given host.
		OOConverter.initialize(OfficePath, "127.0.0.2", 8101);
		File pdf = new File(Folder.getRoot(), "letter.pdf");
		OOConverter.convert2PDF(Text.getPath(), pdf.getPath());
		assertPdf(pdf);
	}


	/**
	 * An instance already listening on the port is used, and nothing is started, even
	 * though the working directory has no installation.
	 */
	@Test
	public void mainReusesListeningInstance() throws Exception {
		Process office = new ProcessBuilder(OfficePath + "/program/soffice", "-headless", "-nofirststartwizard", "-accept=socket,host=localhost,port=8100;urp;StarOffice.Service").start();
		try {
			waitForPort(8100);
			File pdf = new File(Folder.getRoot(), "letter.pdf");
			OOConverter.main(Text.getPath(), pdf.getPath());
			assertPdf(pdf);
			assertFalse(OOConverter.shallNotBeUsed());
		} finally {
			office.destroy();
		}
	}


	/**
	 * A wrong explicit path prints the {@link FileNotFoundException}, so the conversion fails.
	 */
	@Test
	public void initializeWithWrongPathLeavesNoConverter() throws Exception {
		File wrong = Folder.newFolder("no-office");
		String printed = captureErr(() -> OOConverter.initialize(wrong.getPath()));
		assertTrue(printed, printed.contains("FileNotFoundException"));
		assertFalse(OOConverter.shallNotBeUsed());
		try {
			OOConverter.convert2PDF(Text.getPath(), new File(Folder.getRoot(), "letter.pdf").getPath());
			fail("There is no converter to convert with");
		} catch (NullPointerException x) {
		}
	}


	/**
	 * A background start returns at once, a conversion meanwhile waits for it, and
	 * disconnecting ends the one office process that was started and resets the settings.
	 */
	@Test
	public void initializeDontWaitThenDisconnect() throws Exception {
		OOConverter.setNumberOfInitializationRetries(30);
		long start = System.currentTimeMillis();
		OOConverter.initializeDontWait(OfficePath, null, null);
		assertTrue(System.currentTimeMillis() - start < 1000);
		File pdf = new File(Folder.getRoot(), "letter.pdf");
		OOConverter.convert2PDF(Text.getPath(), pdf.getPath());
		assertPdf(pdf);

		OOConverter.disconnect();
		assertEquals("apps/openoffice4", OOConverter.getConverterPath());
		assertEquals(Integer.valueOf(20), OOConverter.getNumberOfInitializationRetries());
		assertTrue("No office process may be left", officeEnded());

		// A new start after disconnecting.
		OOConverter.initialize(OfficePath);
		OOConverter.convert2PDF(Html.getPath(), pdf.getPath());
		assertPdf(pdf);
	}


	/**
	 * Without an installation in the default folder, conversion is switched off until disconnect.
	 */
	@Test
	public void noDefaultInstallationSwitchesConversionOff() throws Exception {
		assertFalse(OOConverter.isInstalledLocallyForLinux());
		try {
			OOConverter.convert2PDF(Text.getPath(), new File(Folder.getRoot(), "letter.pdf").getPath());
			fail("Conversion must be switched off");
		} catch (OOConverterShallNotBeUsedException x) {
		}
		assertTrue(OOConverter.shallNotBeUsed());
		OOConverter.disconnect();
		assertFalse(OOConverter.shallNotBeUsed());
	}


	/**
	 * An own formats file decides what can be converted; a missing one falls back to the built-in formats.
	 */
	@Test
	public void formatsFileIsReadAtConnection() throws Exception {
		File pdf = new File(Folder.getRoot(), "page.pdf");
		// The test file only knows plain text.
		OOConverter.setJODDocumentsFormatFile("src/test/resources/document-formats.xml");
		OOConverter.initialize(OfficePath);
		OOConverter.convert2PDF(Text.getPath(), pdf.getPath());
		assertPdf(pdf);
		try {
			OOConverter.convert2PDF(Html.getPath(), pdf.getPath());
			fail("HTML is not in the formats file");
		} catch (IllegalArgumentException x) {
		}
		OOConverter.disconnect();

		OOConverter.setJODDocumentsFormatFile(new File(Folder.getRoot(), "missing.xml").getPath());
		OOConverter.initialize(OfficePath);
		OOConverter.convert2PDF(Html.getPath(), pdf.getPath());
		assertPdf(pdf);
	}


	/**
	 * Only positive retry counts are taken.
	 */
	@Test
	public void retriesIgnoreNullZeroAndNegative() {
		OOConverter.setNumberOfInitializationRetries(7);
		OOConverter.setNumberOfInitializationRetries(null);
		OOConverter.setNumberOfInitializationRetries(0);
		OOConverter.setNumberOfInitializationRetries(-3);
		assertEquals(Integer.valueOf(7), OOConverter.getNumberOfInitializationRetries());
	}


	/**
	 * The installation queries answer from the default folders and the current path.
	 */
	@Test
	public void installationQueries() throws Exception {
		assertEquals("apps/openoffice4", OOConverter.getConverterPath());
		assertEquals("", OOConverter.getRemotePathForLinux());

		File other = Folder.newFolder("other-office");
		captureErr(() -> OOConverter.initialize(other.getPath()));
		assertEquals(other.getCanonicalPath(), OOConverter.getConverterPath());
		assertEquals(other.getCanonicalPath(), OOConverter.getRemotePathForLinux());
		assertEquals("", OOConverter.getRemotePathForWindows());
	}


	/**
	 * A piece of code that may throw, for {@link #captureErr(Action)}.
	 */
	private interface Action {
		/**
		 * Runs the code.
		 */
		void run() throws Exception;
	}


	/**
	 * Runs an action and returns what it printed to standard error.
	 */
	private static String captureErr(final Action action) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return printed.toString();
	}


	/**
	 * Runs the converter's main in its own JVM, as a user does, and returns its exit code; it must end by itself.
	 * Its output goes to a file, so a command that hangs holds no pipe of the test run open.
	 */
	private static int runMain(final File folder, final String source, final String destination) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), OOConverter.class.getName(), source, destination).directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "main.log")).start();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		if (!ended) {
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroyForcibly();
		}
		assertTrue("The command must end by itself", ended);
		return process.exitValue();
	}


	/**
	 * Waits until something listens on the port of this machine.
	 */
	private static void waitForPort(final int port) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException x) {
				Thread.sleep(500);
			}
		}
		fail("Nothing listens on port " + port);
	}


	/**
	 * Waits up to ten seconds for every office process on this machine to end.
	 *
	 * @return Flag to indicate that none is left
	 */
	private static boolean officeEnded() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			if (ProcessHandle.allProcesses().noneMatch(p -> p.info().command().orElse("").endsWith("soffice.bin"))) {
				return true;
			}
			Thread.sleep(500);
		}
		return false;
	}


	/**
	 * Checks that a file was written as a PDF.
	 */
	private static void assertPdf(final File file) throws IOException {
		assertTrue(file + " is missing", file.isFile());
		String start = new String(Files.readAllBytes(file.toPath()), 0, 5, "ISO-8859-1");
		assertEquals("%PDF-", start);
	}
}
