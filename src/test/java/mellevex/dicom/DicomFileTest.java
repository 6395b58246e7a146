/*
 * Builds small DICOM files with an external dump converter and checks how DicomParser classifies
 * them and which column values they yield. It then checks that clearing the frame cache affects
 * only one object. dicom() puts the same two header elements before every dump and derives the
 * object UID from the name's hash, so each file gets its own UID.
 */
package mellevex.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import mellevex.imsession.IMEnvBase;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomFileTest {

	@TempDir
	Path dir;

	/** A DICOM file made by dcmtk's dump2dcm from the dump lines given. */
	static String dicom(Path dir, String name, String dump) throws Exception {
		Path text = dir.resolve(name + ".dump");
		Files.writeString(text, "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.2]\n(0008,0018) UI [1.2.3." + name.hashCode() + "]\n" + dump);
		String file = dir.resolve(name).toString();
		// A nonzero exit of the converter fails the test; the bare command name means it must be
		// on the PATH.
		assertEquals(0, new ProcessBuilder("dump2dcm", text.toString(), file).start().waitFor());
		return file;
	}

	@Test
	void imageValuesByColumnName() throws Exception {
		DicomFile frames = DicomParser.parse(dicom(dir, "frames", "(0008,0060) CS [MR]\n(0028,0008) IS [3]\n(7fe0,0010) OW 0000\\0000\n"));
		assertTrue(frames instanceof ImageDicomFile);
		assertEquals("3", frames.getValueForDbNameOnly("NOOFFRAMES"));
		assertEquals("MR", frames.getValueForDbName("MODALITY"));

		DicomFile single = DicomParser.parse(dicom(dir, "single", "(0008,0060) CS [CT]\n(7fe0,0010) OW 0000\\0000\n"));
		// Without a frame count element, an image with pixel data reports one frame.
		assertEquals("1", single.getValueForDbName("NOOFFRAMES"));

		// The SR dump without pixel data parses to a file that is not an ImageDicomFile.
		assertFalse(DicomParser.parse(dicom(dir, "report", "(0008,0060) CS [SR]\n")) instanceof ImageDicomFile);
		DicomFile noPixels = DicomParser.parse(dicom(dir, "nopixels", "(0008,0060) CS [MR]\n(0028,0008) IS [3]\n(0028,0010) US 4\n"));
		// Without pixel data the frame count reads 0 even though the dump says 3, while other
		// columns still read normally.
		assertEquals("0", noPixels.getValueForDbNameOnly("NOOFFRAMES"));
		assertEquals("MR", noPixels.getValueForDbName("MODALITY"));
	}

	@Test
	void clearingTheCacheRemovesProcessedFramesOfTheObjectOnly() throws Exception {
		File cache = new File(IMEnvBase.getEnv("CACHE_HOME"), "clear" + System.nanoTime());
		cache.mkdirs();
		// Names are object UID, underscore, frame number and extension; 1.3_1.jpg belongs to
		// another object and must survive.
		String[] names = { "1.2_1.raw", "1.2_1.jpg", "1.2_2.raw", "1.2_2.cw1", "1.3_1.jpg" };
		for (String name : names) {
			Files.writeString(new File(cache, name).toPath(), "x");
		}
		// Two of the five files go, 1.2_1.jpg among them, while raw frame 2 and the other object's
		// file stay.
		ImageDicomFile.clearCacheAndProcessedDirs(cache.getName(), "1.2");
		assertEquals(3, cache.list().length);
		assertFalse(new File(cache, "1.2_1.jpg").exists());
		assertTrue(new File(cache, "1.2_2.raw").exists() && new File(cache, "1.3_1.jpg").exists());

		// Object 1.3 is left with a raw frame 2 but no raw frame 1, which the assertion below
		// expects to stop any clearing.
		new File(cache, "1.3_1.raw").delete();
		Files.writeString(new File(cache, "1.3_2.raw").toPath(), "x");
		ImageDicomFile.clearCacheAndProcessedDirs(cache.getName(), "1.3");
		assertTrue(new File(cache, "1.3_1.jpg").exists(), "without the first raw frame nothing is cleared");
	}
}
