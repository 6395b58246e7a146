package mellevex.jsputil;

import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Study helpers. Forwarding rules name what of a study goes to a device: "study" is the whole
 * study, "report" its report objects (SRt.* and PbD.* files).
 */
public class StudyToolbox {

	/** An order is a study-table row with a negative status: ordered, not acquired yet. */
	public static boolean isOrder(String studyUID) {
		try (PreparedStatement select = IMEnv.getDB().prepareStatement(
				"select MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
			select.setString(1, studyUID);
			ResultSet rs = select.executeQuery();
			return rs.next() && rs.getInt(1) < 0;
		} catch (Exception e) {
			Helper.ERRORLOG("StudyToolbox.isOrder", e.toString());
			return false;
		}
	}

	/** The value of the tag in the file, or null when the file lacks it or cannot be parsed. */
	public static Object getDICOMTag(String filePath, DicomTag tag) {
		try {
			return new DicomParser(filePath).getDataset().getElement(tag.getGroup(), tag.getElement());
		} catch (IOException e) {
			return null;
		}
	}

	/** The rules of a rules file, one a line. */
	public static Collection<String> readRulesFromFile(String path) throws IOException {
		List<String> rules = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(path).toPath())) {
			if (line.length() > 0 && !rules.contains(line)) {
				rules.add(line);
			}
		}
		return rules;
	}

	/** Appends the rules to the rules file, creating it; null rules mean the whole study. */
	public static void addRulesToFile(String path, Collection<String> rules) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(path, true)) {
			for (String rule : rules == null ? List.of("study") : rules) {
				out.write(rule + "\n");
			}
		}
	}

	/** Adds to out the object file names of the study that the rules select. */
	public static void collectObjectsByRules(String studyUID, Collection<String> rules, Collection<String> out, Object objectFilter) {
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID);
		String[] names = dir == null ? null : new File(dir).list();
		for (int i = 0; names != null && i < names.length; i++) {
			boolean report = names[i].startsWith("SRt.") || names[i].startsWith("PbD.");
			if (!names[i].startsWith(".") && (rules.contains("study") || (report && rules.contains("report")))) {
				out.add(names[i]);
			}
		}
	}

	/** The rules as operator-log text: "study" for the whole study. */
	public static String rules2log(Vector<String> rules) {
		return rules == null ? "study" : String.join(",", rules);
	}

	/**
	 * Writes the Study Open Information object of the study: a basic text SR naming the study and,
	 * when there is one, the PbR object of the study (pbrFile, in the study directory).
	 */
	public static void generateBlueLineSRs(String studyUID, Object session, File outFile, File pbrFile, Object jobContext) throws Exception {
		Properties study = getStudyDataForLogs(studyUID);
		String uid = "2.25." + new java.math.BigInteger(java.util.UUID.randomUUID().toString().replace("-", ""), 16);
		File dump = new File(outFile.getPath() + ".dump");
		Files.writeString(dump.toPath(), "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.88.11]\n(0008,0018) UI [" + uid + "]\n"
				+ "(0008,0060) CS [SR]\n(0010,0010) PN [" + study.getProperty("PNAME", "") + "]\n"
				+ "(0020,000d) UI [" + studyUID + "]\n(0020,000e) UI [" + uid + ".1]\n(0040,a040) CS [CONTAINER]\n"
				+ "(0040,a050) CS [SEPARATE]\n(0040,a160) UT [Study Open Information"
				+ (pbrFile == null ? "" : ", PbR " + pbrFile.getName()) + "]\n");
		Helper.CommandResult made = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dump2dcm",
				"-q", dump.getPath(), outFile.getPath() }, null);
		dump.delete();
		if (made.getExitCode() != 0) {
			throw new IOException("dump2dcm could not write " + outFile);
		}
	}

	/** PNAME and MODALITY of the study from the study table (null values when unknown). */
	public static Properties getStudyDataForLogs(String studyUID) {
		Properties data = new Properties();
		try (PreparedStatement select = IMEnv.getDB().prepareStatement(
				"select PNAME, MODALITY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
			select.setString(1, studyUID);
			ResultSet rs = select.executeQuery();
			if (rs.next()) {
				for (String column : new String[] { "PNAME", "MODALITY" }) {
					if (rs.getString(column) != null) {
						data.setProperty(column, rs.getString(column));
					}
				}
			}
		} catch (Exception e) {
			Helper.ERRORLOG("StudyToolbox.getStudyDataForLogs", e.toString());
		}
		return data;
	}
}
