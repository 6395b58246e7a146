/*
 * Acts as hub P inside the test process, starts hubs C and X as separate web servers, and calls
 * RmiTarget methods on them through RMISubstitute.invokeThere. The tests check results, errors,
 * the calling user and refusals. freePort, configure and startHub also serve the other hub tests,
 * which add their processes to the shared hubs list, so stopHubs ends them all. The last test
 * checks IMRemoteHttpCommand against a local HttpServer.
 */
package mellevex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.http.rmi.RMIException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * This test is hub P at 127.0.0.1; hub C (its child, 127.0.0.2) and hub X (C's child, 127.0.0.3)
 * are web servers started as bin/webserver starts them, each with its own IM_VAR.
 */
public class RMISubstituteTest {

	@TempDir
	static Path var;
	/**
	 * Shared by every hub test: each adds the processes it starts, and stopHubs destroys every one
	 * of them.
	 */
	static List<Process> hubs = new ArrayList<Process>();

	public static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes before returning, so a hub
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void configure(String conf, String self, String tree) throws Exception {
		new File(conf).mkdirs();
		// self.rec names the hub itself, and dotcom.rec holds the tree of hub urls and parents.
		Files.writeString(Path.of(conf, "self.rec"), "DeviceID=" + self + "\n");
		Files.writeString(Path.of(conf, "dotcom.rec"), tree);
	}

	/** Starts the web server of hub id with its own IM_VAR hubVar. */
	public static Process startHub(Path hubVar, String id, String address, int port, String tree) throws Exception {
		configure(hubVar + "/conf", id, tree);
		// The shell reads etc/imenv.sh, then exec replaces it with the JVM, so the hub runs with
		// that environment plus the three variables set below; all output goes to out.txt in
		// hubVar.
		ProcessBuilder pb = new ProcessBuilder("bash", "-c",
				". etc/imenv.sh && exec java -cp target/classes:target/test-classes:target/lib/* mellevex.http.WebServer")
				.redirectErrorStream(true).redirectOutput(hubVar.resolve("out.txt").toFile());
		pb.environment().put("IM_VAR", hubVar.toString());
		pb.environment().put("WEB_ADDRESS", address);
		pb.environment().put("WEB_PORT", "" + port);
		Process hub = pb.start();
		// A hub counts as started once its port accepts a connection; this polls every 100 ms for
		// at most 300 rounds, which is 30 seconds.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket(address, port)) {
				return hub;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("Hub " + id + " did not start");
	}

	@BeforeAll
	static void startHubs() throws Exception {
		int portC = freePort();
		int portX = freePort();
		// Nothing listens on P's port here, and X sits below C rather than below P.
		String tree = "P.url=http://127.0.0.1:" + freePort() + "\nC.url=http://127.0.0.2:" + portC
				+ "\nC.parent=P\nX.url=http://127.0.0.3:" + portX + "\nX.parent=C\n";
		configure(IMEnvBase.getEnv("CONF"), "P", tree);
		hubs.add(startHub(var.resolve("C"), "C", "127.0.0.2", portC, tree));
		hubs.add(startHub(var.resolve("X"), "X", "127.0.0.3", portX, tree));
		// Creates a session for alice in this process; whoAmI on C reports alice as the caller.
		new IMSession("alice");
	}

	@AfterAll
	static void stopHubs() {
		hubs.forEach(Process::destroy);
	}

	@Test
	void aCallRunsOnTheChildAsTheCallingUser() throws Exception {
		assertEquals("hello from C as alice", RMISubstitute.invokeThere(null, "C", RmiTarget.class, "whoAmI", new Object[] { "hello" }));
	}

	@Test
	void anExceptionThereComesBackAsRMIException() {
		RMIException e = assertThrows(RMIException.class,
				() -> RMISubstitute.invokeThere(null, "C", RmiTarget.class, "fail", new Object[] { "no such study" }));
		assertTrue(e.getMessage().contains("no such study"), e.getMessage());
	}

	@Test
	void aPrimitiveParameterTakesItsWrapper() throws Exception {
		// The Integer 2 is matched to the int parameter of repeat.
		assertEquals("abab", RMISubstitute.invokeThere(null, "C", RmiTarget.class, "repeat", new Object[] { "ab", 2 }));
	}

	@Test
	void onlyAMethodTakingAnRMIContextFirstCanBeCalled() {
		// String.valueOf has no RMIContext as its first parameter, so it cannot be called this
		// way.
		assertThrows(RMIException.class, () -> RMISubstitute.invokeThere(null, "C", String.class, "valueOf", new Object[0]));
	}

	@Test
	void anExecutableFailingThereComesBackAsRMIException() {
		RMIException e = assertThrows(RMIException.class, () -> RMISubstitute.invokeThere(null, "C", new RmiTarget.Failing()));
		assertTrue(e.getMessage().contains("no such session"), e.getMessage());
	}

	@Test
	void aCallBackToADeviceOfTheChainIsACircle() {
		// C runs callOn, which calls back to P, the hub the call came from.
		RMIException e = assertThrows(RMIException.class,
				() -> RMISubstitute.invokeThere(null, "C", RmiTarget.class, "callOn", new Object[] { "P" }));
		assertTrue(e.getMessage().contains("Circle detected"), e.getMessage());
	}

	@Test
	void aCallerThatIsNeitherParentNorChildIsRefused() {
		// X is C's child, not P's, so X refuses a call from P.
		IMException e = assertThrows(IMException.class,
				() -> RMISubstitute.invokeThere(null, "X", RmiTarget.class, "whoAmI", new Object[] { "hello" }));
		assertTrue(e.getMessage().contains("refused to execute commands"), e.getMessage());
	}

	@Test
	void remoteCommandsGetPagesWithHeadersAndMarkTimeouts() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", x -> {
			x.getResponseHeaders().add("Answer", "42");
			x.sendResponseHeaders(200, 5);
			try (OutputStream out = x.getResponseBody()) {
				out.write("hello".getBytes());
			}
		});
		server.createContext("/slow", x -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			Properties headers = new Properties();
			// call returns the body and fills the Properties with the response headers plus
			// HTTP_RESPONSE_CODE.
			assertEquals("hello", new IMRemoteHttpCommand("http", "127.0.0.1", port, "/page").call((String) null, null, headers));
			assertEquals("42", headers.getProperty("Answer"));
			assertEquals("200", headers.getProperty("HTTP_RESPONSE_CODE"));

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			IMRemoteHttpCommand page = new IMRemoteHttpCommand("http", "127.0.0.1", port, "/page");
			// getToStream writes the body to the stream and returns true.
			assertTrue(page.getToStream(body, "a=b", null, new Properties()));
			assertEquals("hello", body.toString());
			// the same command again
			assertEquals("hello", page.call((String) null, null, new Properties()));

			IMRemoteHttpCommand slow = new IMRemoteHttpCommand("http", "127.0.0.1", port, "/slow");
			// The 300 ms timeout runs out before the 2000 ms sleep of /slow ends, so call returns
			// null and sets IM_INTERRUPTED.
			slow.setTimeout(300);
			Properties slowHeaders = new Properties();
			assertNull(slow.call((String) null, null, slowHeaders));
			assertEquals("true", slowHeaders.getProperty("IM_INTERRUPTED"));
		} finally {
			server.stop(0);
		}
	}
}
