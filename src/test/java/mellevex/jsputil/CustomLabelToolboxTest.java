/*
 * Tests the static helpers of CustomLabelToolbox that check column labels and write the error page
 * of the label editor. validateLabel returns a message text or null, while removeInvalidChars
 * strips the same characters. The second test writes one error of each kind between header and
 * footer and compares the whole output.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.jasper.runtime.BodyContentImpl;
import org.junit.jupiter.api.Test;

class CustomLabelToolboxTest {

	@Test
	void labelsAreCheckedAndCleaned() {
		// Blank and null labels share the empty-label message, so whitespace alone counts as
		// empty.
		assertEquals("The label must not be empty.", CustomLabelToolbox.validateLabel(" "));
		assertEquals("The label must not be empty.", CustomLabelToolbox.validateLabel(null));
		for (String bad : new String[] { "a/b", "a\\b", "'a'" }) {
			assertEquals("The label must not contain these characters: \" ' < > \\ /", CustomLabelToolbox.validateLabel(bad));
		}
		// Spaces, digits and parentheses pass, and the result null means valid.
		assertNull(CustomLabelToolbox.validateLabel("Patient name (2)"));
		// Each of < > ' " / and \ is removed and the letters stay in order; null input gives null
		// back.
		assertEquals("abcd", CustomLabelToolbox.removeInvalidChars("a<b>'c\"/\\d"));
		assertNull(CustomLabelToolbox.removeInvalidChars(null));
	}

	@Test
	void theErrorPageIsWrittenWithTheNewCalculatedFieldWhenSavingOne() throws Exception {
		BodyContentImpl out = new BodyContentImpl(null);
		CustomLabelToolbox.writeErrorHeader(out, "save");
		CustomLabelToolbox.writeLabelError(out, "save", "C1", "empty");
		CustomLabelToolbox.writeExpressionError(out, "insert", "C2", "a+", "syntax");
		// A footer for saveNewCalc carries the new column, label and expression back to
		// labels.jsp, with the expression URL-encoded so "a + b" becomes a+%2B+b; a footer for
		// plain save links back with the table only.
		CustomLabelToolbox.writeErrorFooter(out, "study", "saveNewCalc", "C2", "Sum", "a + b");
		CustomLabelToolbox.writeErrorFooter(out, "study", "save", "C1", "x", "y");
		// The writer ends each line with the system line separator, so the expected text is joined
		// with it and ends in an empty element for the last separator.
		String nl = System.lineSeparator();
		assertEquals(String.join(nl, "<center> <b>Error!</b><br><br>", "Column: C1<br>", "Problem: <b>empty</b><br>",
				"The label is reverted to its previous value.<br><br>", "Column: C2<br>", "Expression: a+<br>", "Problem: <b>syntax</b><br>",
				"Please insert a valid expression.<br><br>", "&nbsp;&nbsp;<a href=\"labels.jsp?cTable=study",
				"&op=NewCalcField&colid=C2&exp=a+%2B+b&label=Sum", "\">", "<input type=\"button\" class=\"button\" value=\"Back\">",
				"</a></form></center>", "&nbsp;&nbsp;<a href=\"labels.jsp?cTable=study", "\">",
				"<input type=\"button\" class=\"button\" value=\"Back\">", "</a></form></center>", ""), out.getString());
	}
}
