/*
 * Checks that DrWatson writes an alert to DRWATSON_ERROR_FILE only once per ID, and that
 * LocalizedMessage fills in its messages.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.Format;
import java.util.MissingResourceException;

import mellevex.imsession.IMEnvBase;

import org.junit.jupiter.api.Test;

class DrWatsonTest {

	@Test
	void anAlertIsWrittenOnceForEachId() {
		// A fresh ID per run keeps alerts from earlier runs in the shared file out of the count.
		String id = "fwd.peer." + System.nanoTime();
		new DrWatson(id + ".failed", 1, 0, "FAILED: Forwarding").CheckAndSend();
		new DrWatson(id + ".failed", 1, 0, "FAILED: Forwarding again").CheckAndSend();
		new DrWatson(id + ".10", 1, 0, "ERROR: Forwarding [Retry #10]").CheckAndSend();
		String sent = Helper.readTextFile(IMEnvBase.getEnv("DRWATSON_ERROR_FILE"));
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one is the number of
		// occurrences; the second .failed alert must not add one.
		assertEquals(1, sent.split(id + "\\.failed: ", -1).length - 1);
		assertEquals(1, sent.split(id + "\\.10: ", -1).length - 1);
	}

	@Test
	void messagesAreFilledInAndAMissingKeyThrows() {
		assertEquals("Only 3 users may use the plugin viewer.", LocalizedMessage.getCompoundMessage("EXCEPTION_LICENSE_LIMIT",
				new Format[] { null, null }, new Object[] { Long.valueOf(3), "viewer" }, true));
		assertThrows(MissingResourceException.class, () -> LocalizedMessage.getSimpleMessage("tabNoSuchTab"));
		assertEquals("_de_DE", LocalizedMessage.getLocalePostfix("viewer_de_DE"));
	}
}
