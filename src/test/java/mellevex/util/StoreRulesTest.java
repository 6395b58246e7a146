/*
 * Tests per-study store state, reference counting and obsolescence on study directories under
 * DATA_HOME. newStudy makes a fresh directory holding one file, CTo.1, that is not DICOM.
 * StoreState reads and changes a study's state, ReferenceCounter keeps named references to a study
 * or to one of its files, and ObsolescenceInfo decides whether a study or file is obsolete.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import org.junit.jupiter.api.Test;

class StoreRulesTest {

	static String newStudy() throws Exception {
		String uid = "1.2.826." + System.nanoTime();
		File dir = new File(IMEnvBase.getEnv("DATA_HOME"), uid);
		dir.mkdirs();
		// This non-DICOM content is what makes isDicomFileObsolete throw in the last test.
		Files.writeString(new File(dir, "CTo.1").toPath(), "not DICOM");
		return uid;
	}

	static Vector<String> args(String... a) {
		return new Vector<String>(java.util.List.of(a));
	}

	@Test
	void theStoreStateKeepsStagedAndForwardDevices() throws Exception {
		String study = newStudy();
		assertEquals(new File(IMEnvBase.getEnv("DATA_HOME"), study).getAbsolutePath(), RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
		StoreState state = new StoreState(study);
		state.load();
		assertNull(state.getDotcomDevices());
		state.setMode(1);
		state.modify(args("--setstaged", "hubB"));
		// hubB given again is not added twice; the staged list keeps first-seen order, hubB then
		// hubC.
		state.modify(args("--setstaged", "hubC", "--setstaged", "hubB"));
		state.modify(args("--fwddevice", "PACS1"));
		// Forward devices build up into one space-separated attribute, PACS1 PACS2.
		state.modify(args("--fwddevice", "PACS2"));

		// A second instance reads the state back, so the changes must have been stored, not only
		// kept in memory.
		StoreState again = new StoreState(study);
		again.load();
		assertArrayEquals(new String[] { "hubB", "hubC" }, again.getDotcomDevices());
		assertEquals("PACS1 PACS2", again.getAttribute("ForwardDevices"));
		// An unknown option and a study without a directory both throw IMException.
		assertThrows(IMException.class, () -> again.modify(args("--nosuchoption", "x")));
		assertThrows(IMException.class, () -> new StoreState("1.2.missing").load());
	}

	@Test
	void referencesNeedTheirStudyOrObjectAndAreDroppedOneByOne() throws Exception {
		String study = newStudy();
		assertTrue(ReferenceCounter.addReference("STUDYDB", study, "forward_1", 2));
		assertTrue(ReferenceCounter.addReference("OBJECTFILE", study + "/CTo.1", "forward_PACS"));
		// The same reference may be added twice; both calls succeed.
		assertTrue(ReferenceCounter.addReference("OBJECTFILE", study + "/CTo.1", "forward_PACS"));
		// Adding fails for a missing study or for a missing object file.
		assertFalse(ReferenceCounter.addReference("STUDYDB", "1.2.missing", "forward_1"));
		assertFalse(ReferenceCounter.addReference("OBJECTFILE", study + "/CTo.2", "forward_PACS"));
		assertTrue(ReferenceCounter.createReference("STUDYDIR", study, "child_hubB"));

		// After one removal the doubly added reference keeps one entry in the study's
		// .info/references.rec, so a second removal succeeds and a third fails.
		assertTrue(ReferenceCounter.removeReference("OBJECTFILE", study + "/CTo.1", "forward_PACS"));
		IMMultiValProperties refs = new IMMultiValProperties();
		refs.recRead(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/references.rec");
		assertArrayEquals(new String[] { "forward_PACS" }, refs.getPropertyArray("OBJECTFILE." + study + "/CTo.1"));
		assertTrue(ReferenceCounter.removeReference("OBJECTFILE", study + "/CTo.1", "forward_PACS"));
		assertFalse(ReferenceCounter.removeReference("OBJECTFILE", study + "/CTo.1", "forward_PACS"));
	}

	@Test
	void obsolescenceComesFromTheStoreStateAndAnUnparsableObjectThrows() throws Exception {
		String study = newStudy();
		assertFalse(ObsolescenceInfo.isStudyObsolete(study));
		// A study without a directory counts as obsolete, and a freshly made one does not.
		assertTrue(ObsolescenceInfo.isStudyObsolete("1.2.missing"));
		assertThrows(Exception.class, () -> ObsolescenceInfo.isDicomFileObsolete(study,
				RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/CTo.1"));
	}
}
