/*
 * Runs the version program with standard output redirected into a buffer, restoring the real
 * stream afterwards, then compares what was printed.
 */
package ch.bridalin.converter.admin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Tests the version program.
 */
public class VersionTest {

	/**
	 * The program prints the version number alone.
	 */
	@Test
	public void mainPrintsNumber() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// The finally block restores standard output even if main throws, so later tests print
		// normally.
		try {
			Version.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// trim drops surrounding whitespace such as a trailing line break.
		assertEquals("1.4.0", printed.toString().trim());
	}
}
