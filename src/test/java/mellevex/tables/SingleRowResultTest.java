/*
 * Tests SingleRowResult, which wraps one row as properties together with the result it came from,
 * and its static sort over several keys. Rows are built either over a result with no rows or over
 * a WorklistResult read from Dcstudy. The sort keys are a_ or d_ plus a field, for ascending or
 * descending, and later keys break ties of earlier ones.
 */
package mellevex.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import mellevex.imsession.IMEnv;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.util.IMMultiValProperties;

import org.junit.jupiter.api.Test;

class SingleRowResultTest {

	/**
	 * A SingleRowResult needs a parent result, so an empty one is made first over Rows; the row
	 * itself gets number 1 and PNAME as its key field.
	 */
	static SingleRowResult row(String name, String date) {
		IMMultiValProperties props = new IMMultiValProperties();
		props.setProperty("PNAME", name);
		props.setProperty("THEDATE", date);
		// Rows is an inner class, so it needs a test instance to be created from this static
		// method.
		SingleRowResult none = new SingleRowResult(new SingleRowResultTest().new Rows(), new IMMultiValProperties(), 0, null, true);
		return new SingleRowResult(none, props, 1, new String[] { "PNAME" }, true);
	}

	/** The result a page's table would hand over. */
	class Rows extends Result {
		Rows() {
			super(null, null, null);
		}

		public int countAll() {
			return 0;
		}

		public boolean generateResult() {
			return true;
		}

		protected String getFieldValue(String name, String dflt) {
			return dflt;
		}

		protected String[] getFieldValues(String name) {
			return null;
		}

		protected boolean nextRow() {
			return false;
		}
	}

	/**
	 * Joins each row's name and date, for example "A2", with spaces between rows.
	 */
	static String order(SingleRowResult[] rows) {
		return Arrays.stream(rows).map(r -> r.getValue("PNAME") + r.getValue("THEDATE")).collect(Collectors.joining(" "));
	}

	@Test
	void oneRowFromItsPropertiesSortedByOneOrSeveralKeys() {
		SingleRowResult[] rows = { row("B", "1"), row("A", "2"), row("A", "1"), row("C", "2") };
		// Descending by date, rows of equal date keep their input order: A2 before C2, and B1
		// before A1.
		SingleRowResult.sort(rows, "d_THEDATE");
		assertEquals("A2 C2 B1 A1", order(rows));
		// Names ascending first, and for the two A rows the newer date first, giving A2 A1 B1 C2.
		SingleRowResult.sort(rows, new String[] { "a_PNAME", "d_THEDATE" });
		assertEquals("A2 A1 B1 C2", order(rows));
		SingleRowResult.sort(rows, new String[] { "d_THEDATE", "a_PNAME" });
		assertEquals("A2 C2 A1 B1", order(rows));
	}

	@Test
	void rowsOfTheWorklistsResult() throws Exception {
		// A fresh folder name filters the worklist down to exactly the three studies inserted
		// here.
		String folder = "R" + System.nanoTime();
		for (String nameDate : new String[] { "B1", "A2", "A1" }) {
			try (PreparedStatement insert = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, PNAME, FOLDER, THEDATE) values (?, ?, ?, ?)")) {
				insert.setString(1, folder + nameDate);
				insert.setString(2, nameDate.substring(0, 1));
				insert.setString(3, folder);
				insert.setString(4, nameDate.substring(1));
				insert.executeUpdate();
			}
		}
		Properties filter = new Properties();
		filter.setProperty("FOLD", folder);
		// The filter is set directly on the parameters instead of being read from a list file.
		WorklistTableParams params = new WorklistTableParams("doctor", null, false);
		params.setFiltersDirectly(filter);
		WorklistResult result = new WorklistResult(null, params);
		assertEquals(3, result.countAll());
		List<SingleRowResult> rows = new ArrayList<SingleRowResult>();
		while (result.next()) {
			IMMultiValProperties props = new IMMultiValProperties();
			props.setProperty("PNAME", result.getValue("PNAME"));
			// The worklist gives the date under DATE, stored here as THEDATE so the same sort keys
			// apply.
			props.setProperty("THEDATE", result.getValue("DATE"));
			rows.add(new SingleRowResult(result, props, rows.size() + 1, new String[] { "SYUI" }, true));
		}
		SingleRowResult[] sorted = rows.toArray(new SingleRowResult[0]);
		SingleRowResult.sort(sorted, new String[] { "a_PNAME", "d_THEDATE" });
		assertEquals("A2 A1 B1", order(sorted));
		// Each row keeps its worklist as parent, and rows read from the local database report
		// LOCAL as their record source.
		assertEquals("LOCAL", sorted[0].getRecordSource());
	}
}
