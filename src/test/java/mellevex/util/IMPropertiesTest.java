/*
 * Checks reading and writing .rec property files, where a key may repeat to hold several values.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IMPropertiesTest {

	@TempDir
	Path dir;

	@Test
	void readsCommentsEmptyAndMultiValuesLiterally() throws Exception {
		Path rec = dir.resolve("list.rec");
		// Comment and blank lines are skipped, and the url value is kept as written, with its '=',
		// '&' and trailing space.
		Files.writeString(rec, "# a comment\n\ncCompoundLists=a\nempty=\nurl=http://h/x?a=b&c= d \ncCompoundLists=b\n");
		IMMultiValProperties p = new IMMultiValProperties();
		p.recRead(rec.toString());
		// Repeated keys collect their values in file order, and getProperty joins them with a
		// newline.
		assertEquals("a\nb", p.getProperty("cCompoundLists"));
		assertArrayEquals(new String[] { "a", "b" }, p.getPropertyArray("cCompoundLists"));
		assertEquals("", p.getProperty("empty"));
		assertEquals("http://h/x?a=b&c= d ", p.getProperty("url"));
		assertNull(p.getPropertyArray("missing"));
	}

	@Test
	void writesSortedAndReadsBackTheSame() throws Exception {
		IMMultiValProperties p = new IMMultiValProperties();
		p.setProperty("z", "");
		p.setPropertyArray("cCompoundLists", new String[] { "x.rec", "y.rec" });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.recSave(out);
		// recSave writes keys in sorted order with one line per value, and keeps the empty value.
		assertEquals("cCompoundLists=x.rec\ncCompoundLists=y.rec\nz=\n", out.toString());

		String file = dir.resolve("w.rec").toString();
		p.recWrite(file);
		IMProperties back = new IMProperties();
		back.recRead(file);
		assertEquals(p, back);
	}

	@Test
	void missingFileLeavesTheObjectAsItIs() {
		IMProperties p = new IMProperties();
		p.setProperty("k", "v");
		// A missing file throws nothing and leaves the entry set before it.
		p.recRead(dir.resolve("none.cfg").toString());
		assertEquals(1, p.size());
		assertEquals("v", p.getProperty("k"));
	}
}
