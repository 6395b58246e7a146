/*
 * Checks option parsing against a getopt-style spec in which a letter followed by ':' takes an
 * argument.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GetOptTest {

	@Test
	void parsesArgumentsFlagsAndStopsAtTheFirstOperand() {
		// -Eu groups flag E with u, -rpbr.dcm attaches r's argument, -s takes the next word -x as
		// its argument, and the operand rest ends parsing, so -o f is never reported.
		GetOpt g = new GetOpt(new String[] { "-H", "peer", "-Eu", "admin", "-rpbr.dcm", "-s", "-x", "rest", "-o", "f" },
				"s:o:H:u:i:m:C:t:r:E");
		assertEquals("H", g.getNextOption());
		assertEquals("peer", g.getArgument());
		assertEquals("E", g.getNextOption());
		assertNull(g.getArgument());
		assertEquals("u", g.getNextOption());
		assertEquals("admin", g.getArgument());
		assertEquals("r", g.getNextOption());
		assertEquals("pbr.dcm", g.getArgument());
		assertEquals("s", g.getNextOption());
		assertEquals("-x", g.getArgument());
		assertNull(g.getNextOption());
		assertEquals(0, g.getError());
	}

	@Test
	void unknownOptionAndMissingArgumentAreErrors() {
		// An unknown option yields '?' and parsing goes on; a missing argument yields '?' and then
		// null; either way getError stays nonzero.
		GetOpt unknown = new GetOpt(new String[] { "-q", "-s", "1" }, "s:");
		assertEquals("?", unknown.getNextOption());
		assertEquals("s", unknown.getNextOption());
		assertNotEquals(0, unknown.getError());

		GetOpt missing = new GetOpt(new String[] { "-s" }, "s:");
		assertEquals("?", missing.getNextOption());
		assertNull(missing.getNextOption());
		assertNotEquals(0, missing.getError());
	}
}
