/*
 * Starts hubs P and C as web servers and sends raw HTTP/1.0 requests from chosen local addresses.
 * Each test checks which hub answers a study page, which depends on the owner each hub finds in
 * its storestate.rec. own writes those records before the hubs start, http makes one exchange from
 * a given address, and atP sends as U with a user's identity headers. The tests cover GET and POST
 * forwarding, local answers, owners that fail, which callers may pass an identity, and the headers
 * an owner's answer keeps.
 */
package mellevex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Hub P (127.0.0.1) with its child C (127.0.0.2) and an absent child X; the test calls as P's
 * parent U, which has P's address. Study S1 is owned by C, S2 by P, S3 by X; for S4 each of P and C
 * names the other.
 */
class ProxyTest {

	@TempDir
	static Path tmp;
	static int portP;
	static int portC;
	static int portY;

	static void own(String hub, String study, String owner) throws Exception {
		// Each hub reads a study's owner from the StudyTop line of .info/storestate.rec in its own
		// data folder.
		Path info = Files.createDirectories(tmp.resolve(hub + "/data/" + study + "/.info"));
		Files.writeString(info.resolve("storestate.rec"), "StudyTop=" + owner + "\n");
	}

	@BeforeAll
	static void startHubs() throws Exception {
		portP = RMISubstituteTest.freePort();
		portC = RMISubstituteTest.freePort();
		portY = RMISubstituteTest.freePort();
		String tree = "U.url=http://127.0.0.1:" + RMISubstituteTest.freePort() + "\nP.url=http://127.0.0.1:" + portP
				+ "\nP.parent=U\nC.url=http://127.0.0.2:" + portC + "\nC.parent=P\nX.url=http://127.0.0.3:"
				+ RMISubstituteTest.freePort() + "\nX.parent=P\nY.url=http://127.0.0.4:" + portY + "\nY.parent=P\n";
		own("P", "S1", "C");
		own("C", "S1", "C");
		own("P", "S2", "P");
		own("P", "S3", "X");
		own("P", "S4", "C");
		own("C", "S4", "P");
		// Y is started only inside the test that needs it, as a plain HttpServer on 127.0.0.4.
		own("P", "S5", "Y");
		RMISubstituteTest.hubs.add(RMISubstituteTest.startHub(tmp.resolve("P"), "P", "127.0.0.1", portP, tree));
		RMISubstituteTest.hubs.add(RMISubstituteTest.startHub(tmp.resolve("C"), "C", "127.0.0.2", portC, tree));
	}

	@AfterAll
	static void stopHubs() {
		RMISubstituteTest.stopHubs();
	}

	/** An HTTP/1.0 exchange from the address given; the answer with its headers. */
	static String http(String from, String host, int port, String method, String path, String headers, String body) throws Exception {
		try (Socket socket = new Socket()) {
			// Binding to from with port 0 sets the source address the hub sees and lets the system
			// choose the port.
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress(host, port));
			// Content-Length counts chars, which matches the byte count only because every body
			// sent here is ASCII.
			socket.getOutputStream().write((method + " " + path + " HTTP/1.0\r\nHost: " + host + "\r\n" + headers
					+ "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			// Under HTTP/1.0 the server closes the connection after answering, which ends
			// readAllBytes; ISO-8859-1 turns each byte into one char, so bytes can be checked
			// unchanged.
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * IMRegID and IMRegRights carry the user's identity, and the sessionid cookie comes back in
	 * the page as the session.
	 */
	static final String USER = "IMRegID: alice\r\nIMRegRights: EOR\r\nCookie: JSESSIONID=j1; sessionid=sid9\r\n";

	static String atP(String method, String path, String headers, String body) throws Exception {
		return http("127.0.0.1", "127.0.0.1", portP, method, path, USER + headers, body);
	}

	@Test
	void aGetForAStudyOfTheChildIsAnsweredByTheChild() throws Exception {
		String answer = atP("GET", "/cases/study.jsp?cStudy=S1&x=1", "", "");
		assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
		// The page on C reports the study, the hub, the user and rights, the session, the x
		// parameter and the cookie names.
		assertTrue(answer.contains("Study S1 on C for alice [EOR]\nsession sid9; x 1; cookies sessionid"), answer);
		// the child writes bytes fc and c3 bc: they arrive unchanged
		answer = atP("GET", "/cases/study.jsp?cStudy=S1&x=M%C3%BCller%20M%C3%83%C2%BCller", "", "");
		assertTrue(answer.contains("x M\u00fcller M\u00c3\u00bcller;"), answer);
	}

	@Test
	void postFormsAndMultipartRequestsArePassedOn() throws Exception {
		assertTrue(atP("POST", "/cases/study.jsp", "Content-Type: application/x-www-form-urlencoded\r\n", "cStudy=S1&x=2")
				.contains("Study S1 on C for alice [EOR]\nsession sid9; x 2"));
		String multipart = "--b\r\nContent-Disposition: form-data; name=\"cStudy\"\r\n\r\nS1\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\n3\r\n--b--\r\n";
		String answer = atP("POST", "/cases/study.jsp", "Content-Type: multipart/form-data; boundary=b\r\n", multipart);
		assertTrue(answer.contains("Study S1 on C for alice [EOR]\nsession sid9; x 3"), answer);
	}

	@Test
	void aStudyOwnedHereIsAnsweredHere() throws Exception {
		assertTrue(atP("GET", "/cases/study.jsp?cStudy=S2", "", "").contains("Study S2 on P for alice [EOR]"));
	}

	@Test
	void anUnreachableOwnerAndARequestComingBackToItsOwnerFail() throws Exception {
		String unreachable = atP("GET", "/cases/study.jsp?cStudy=S3", "", "");
		// S3's owner X runs no server, so P marks the answer interrupted and ends it with FAILED.
		assertTrue(unreachable.contains("IM_INTERRUPTED: true") && unreachable.endsWith("FAILED"), unreachable);
		String loop = atP("GET", "/cases/study.jsp?cStudy=S4", "", "");
		// S4's two owners point at each other, and C logs the inconsistent ownership in
		// drwatson.txt.
		assertTrue(loop.contains("IM_INTERRUPTED: true") && loop.contains("FAILED"), loop);
		assertTrue(Files.readString(tmp.resolve("C/log/drwatson.txt")).contains("inconsistentOwnerS4: Inconsistent ownership"));
	}

	@Test
	void onlyAHubOfTheNetworkPassesAnIdentity() throws Exception {
		assertTrue(http("127.0.0.1", "127.0.0.2", portC, "GET", "/cases/study.jsp?cStudy=S1", USER, "").contains("for alice [EOR]"));
		assertTrue(http("127.0.0.9", "127.0.0.2", portC, "GET", "/cases/study.jsp?cStudy=S1", USER, "").contains("for null [null]"));
		// a user's own identity headers are not passed on by P either
		assertTrue(http("127.0.0.9", "127.0.0.1", portP, "GET", "/cases/study.jsp?cStudy=S1", USER, "").contains("Study S1 on C for null [null]"));
	}

	@Test
	void theOwnersRepeatedHeadersAndCharsetComeBack() throws Exception {
		HttpServer y = HttpServer.create(new InetSocketAddress("127.0.0.4", portY), 0);
		y.createContext("/", x -> {
			x.getResponseHeaders().add("Set-Cookie", "a=1");
			x.getResponseHeaders().add("Set-Cookie", "b=2");
			x.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			byte[] b = "M\u00fcller".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		y.start();
		try {
			String answer = atP("GET", "/cases/study.jsp?cStudy=S5", "", "");
			assertTrue(answer.contains("Set-cookie: a=1") && answer.contains("Set-cookie: b=2"), answer);
			assertTrue(answer.contains("charset=UTF-8") && answer.endsWith("M\u00c3\u00bcller"), answer);
		} finally {
			y.stop(0);
		}
	}
}
