/*
 * Runs the merger end to end. Each test starts with an empty temporary CONF directory, runs the
 * merger in its own JVM with CONF pointing there, then reads the wkhtmltopdf.cfg it wrote. merge()
 * fails the test on a nonzero exit and returns everything the process printed, so tests can look
 * for its messages. result() returns the single line of options that was produced.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the merger as its bin/ script does: a separate java process with its own CONF. */
class GwpConfigMergerTest {

	@TempDir
	Path conf;

	private String merge() throws Exception {
		// The classpath is relative, so the test must run from the project root after
		// target/classes and target/lib are built; stderr is merged into stdout so one stream
		// holds every message.
		ProcessBuilder pb = new ProcessBuilder("java", "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
				"cases.GwpConfigMerger").redirectErrorStream(true);
		pb.environment().put("CONF", conf.toString());
		Process p = pb.start();
		// The output is read to its end before waitFor, so the child cannot block on a full pipe;
		// the same text is the failure message for a nonzero exit.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	private String result() throws Exception {
		return Files.readString(conf.resolve("wkhtmltopdf.cfg"));
	}

	@Test
	void withoutGnomeWebPrintConfigTheDefaultIsLetter() throws Exception {
		assertTrue(merge().contains("does not exist"));
		assertEquals(" -s Letter", result());
	}

	@Test
	void mergesPaperMarginsOrientationAndHeadersOnceOnly() throws Exception {
		Files.writeString(conf.resolve("gnomeWebPrint.cfg"), "# print settings\n"
				+ "paperType=A4\nmarginLeft=10mm\nmarginTop=\nlandscapeOrientation=true\n"
				+ "headerStrLeft=Page &P of &PT\nfooterStrRight=&D &U \"&T\"\n");
		merge();
		String line = result();
		assertTrue(line.contains(" -s A4"), line);
		assertTrue(line.contains(" -L 10mm"), line);
		// marginTop is given empty, so no -T option may appear.
		assertTrue(!line.contains(" -T "), line);
		assertTrue(line.contains(" -O Landscape"), line);
		assertTrue(line.contains(" --header-left \"Page [page] of [page] of [topage]\""), line);
		assertTrue(line.contains(" --footer-right \"[date] [time] [webpage] \"[title]\"\""), line);

		// The second run has different settings but must leave the first result untouched: the
		// merge happens once only.
		Files.writeString(conf.resolve("gnomeWebPrint.cfg"), "paperType=Letter\n");
		assertTrue(merge().contains("already exists"));
		assertEquals(line, result());
	}
}
