/*
 * Checks Helper's string encodings, HTML and URL escaping, and external commands.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HelperTest {

	@Test
	void rtyEncodingHoldsNoXAndDecodesBack() {
		// Besides X, the name holds quotes, an apostrophe and a non-ASCII letter, all of which
		// must survive the round trip.
		String name = "Xavier O'Brien \"ü\"";
		String enc = Helper.encodeByRty(name);
		assertFalse(enc.contains("X"), enc);
		assertEquals(name, Helper.decodeByRty(enc));
		// Malformed encoded input throws NumberFormatException rather than decoding.
		assertThrows(NumberFormatException.class, () -> Helper.decodeByRty("00g1"));
		assertThrows(NumberFormatException.class, () -> Helper.decodeByRty("004"));
	}

	@Test
	void encodedListsDecodeToMutableListsWithEmptyItems() {
		// An empty item and one holding a quote and a comma must survive the round trip, and the
		// encoded form holds no quote.
		String[] items = { "a_b", "", "x\"y,z" };
		String enc = Helper.encodeList(items);
		assertFalse(enc.contains("\""));
		List<String> back = Helper.decomposeEncodedList(enc);
		assertEquals(Arrays.asList(items), back);
		back.set(0, "changed");
		// No items decode to an empty list, and null decodes to null.
		assertEquals(0, Helper.decomposeEncodedList(Helper.encodeList(new String[0])).size());
		assertNull(Helper.decomposeEncodedList(null));
	}

	@Test
	void textRules() {
		assertEquals("&lt;a href=&quot;x&quot; title=&#39;t&#39;&gt;&amp;", Helper.htmlEncode("<a href=\"x\" title='t'>&"));
		String lock = "a b&c=d/ü";
		assertEquals(lock, Helper.URLDecode(Helper.URLEncode(lock)));
		assertEquals("[1, 2]", Helper.toString(new int[] { 1, 2 }));
		assertEquals("cases", Helper.convertPathForJavaTask("/opt/im/cases/"));
	}

	@Test
	void commandsGetTheEnvironmentGivenAndReportTheExitCode() throws Exception {
		// The given env sets HOME to /product, and the output keeps echo's trailing newline.
		assertEquals("/product\n", Helper.runCommand(new String[] { "/bin/sh", "-c", "echo $HOME" }, new String[] { "HOME=/product" }));
		assertEquals(3, Helper.runCommandEx(new String[] { "/bin/sh", "-c", "exit 3" }, null).getExitCode());
	}
}
