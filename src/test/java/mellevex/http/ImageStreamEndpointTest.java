/*
 * Starts one web server hub whose data folder holds study 1.2.9 with three files of random bytes,
 * then drives its image streamer over two WebSocket connections per viewer id. The controller
 * connection sends commands and the stream connection receives what the streamer sends. Viewer
 * queues each complete message and echoes ping headers, and open makes sure each connection has
 * been answered before the next one is made. Each test then checks the text and binary messages
 * that come back. All tests share the one hub, which stopServer stops together with every other
 * hub.
 */
package mellevex.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A viewer's connections to the image streamer of a web server started as bin/webserver starts it. Study
 * 1.2.9 holds img1 (1.2 MB), img2, img3 and a hidden .info folder.
 */
class ImageStreamEndpointTest {

	@TempDir
	static Path tmp;
	static int port;
	static Path study;
	static final String[] FILES = { "img1", "img2", "img3" };

	@BeforeAll
	static void startServer() throws Exception {
		// createDirectories makes W/data/1.2.9/.info, and getParent gives back the study folder,
		// so the hidden folder exists beside the streamed files.
		study = Files.createDirectories(tmp.resolve("W/data/1.2.9/.info")).getParent();
		for (int i = 0; i < FILES.length; i++) {
			// Sizes are 1200000, 5000 and 1 bytes, so the first file needs two 1 MiB chunks and
			// the last is a single byte.
			byte[] data = new byte[new int[] { 1200000, 5000, 1 }[i]];
			new Random().nextBytes(data);
			Files.write(study.resolve(FILES[i]), data);
		}
		port = RMISubstituteTest.freePort();
		// The hub's IM_VAR is tmp/W, so its data folder is the one filled above; the empty tree
		// gives it no other hubs.
		RMISubstituteTest.hubs.add(RMISubstituteTest.startHub(tmp.resolve("W"), "W", "127.0.0.1", port, ""));
	}

	@AfterAll
	static void stopServer() {
		RMISubstituteTest.stopHubs();
	}

	/** One connection: it queues what it gets (String or byte[]) and sends every ping header back. */
	static class Viewer implements WebSocket.Listener {
		final BlockingQueue<Object> in = new LinkedBlockingQueue<Object>();
		/**
		 * One thread does every send and joins it before taking the next, so no two sends on this
		 * WebSocket are ever outstanding at once.
		 */
		final ExecutorService out = Executors.newSingleThreadExecutor();
		final StringBuilder text = new StringBuilder();
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final WebSocket ws;

		Viewer(String role, String id) {
			ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/imagestream/" + role + "/" + id), this).join();
		}

		public CompletionStage<?> onText(WebSocket w, CharSequence part, boolean last) {
			text.append(part);
			if (last) {
				String msg = text.toString();
				text.setLength(0);
				// Ping headers start with "A" and go back unchanged; the echo runs on the executor
				// so the listener thread never waits on a send.
				if (msg.startsWith("A"))
					out.submit(() -> w.sendText(msg, true).join());
				in.add(msg);
			}
			// The client delivers one more message only after it is requested; without this the
			// connection would stop after the first message.
			w.request(1);
			return null;
		}

		public CompletionStage<?> onBinary(WebSocket w, ByteBuffer part, boolean last) {
			// The bytes are copied out because returning null lets the client reuse the buffer as
			// soon as this method returns.
			byte[] b = new byte[part.remaining()];
			part.get(b);
			data.writeBytes(b);
			if (last) {
				in.add(data.toByteArray());
				data.reset();
			}
			w.request(1);
			return null;
		}

		void say(String msg) throws Exception {
			out.submit(() -> ws.sendText(msg, true).join()).get();
		}

		Object next() throws Exception {
			Object msg = in.poll(10, TimeUnit.SECONDS);
			assertNotNull(msg, "nothing came");
			return msg;
		}

		/** The next text message starting with prefix. */
		String next(String prefix) throws Exception {
			Object msg;
			while (!((msg = next()) instanceof String && ((String) msg).startsWith(prefix)))
				;
			return (String) msg;
		}
	}

	/** The controller and stream connections of id, each opened once the one before has answered. */
	static Viewer[] open(String id) throws Exception {
		Viewer[] viewer = { new Viewer("controller", id), null };
		// The STATISTICS reply shows the server has taken the controller before the stream
		// connection for the same id is opened.
		viewer[0].say("STATISTICS");
		viewer[0].next("STATISTICS");
		viewer[1] = new Viewer("stream", id);
		viewer[1].say("STATISTICS");
		viewer[1].next("STATISTICS");
		return viewer;
	}

	@Test
	void aTableSendsEveryFileInOrderedChunksThenD() throws Exception {
		Viewer[] viewer = open("v1");
		Viewer control = viewer[0], stream = viewer[1];
		control.say("STUDY ..");
		assertEquals("STUDY false", control.next());
		control.say("STUDY ../conf");
		assertEquals("STUDY false", control.next());
		control.say("STUDY 1.2.9");
		assertEquals("STUDY true", control.next());
		control.say("METRIC 100"); // 80 KB/ms in 20 ms: chunks of 1 MiB
		control.say("TABLE 7");
		assertEquals("TABLE true", control.next());
		ByteArrayOutputStream[] got = { new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream() };
		int chunks = 0;
		String msg;
		// Each "R" header is followed by its binary chunk. The fields after "R" are table, file
		// index, file size, offset in the file and chunk length, and the first text that does not
		// start with "R" ends the loop.
		while ((msg = (String) stream.next()).startsWith("R")) {
			String[] f = msg.substring(1).split(";");
			byte[] chunk = (byte[]) stream.next();
			int file = Integer.parseInt(f[1]);
			assertEquals("7", f[0]);
			assertEquals(Files.size(study.resolve(FILES[file])), Long.parseLong(f[2]));
			// The offset must equal the bytes of that file received so far, so each file's chunks
			// arrive in order and without gaps.
			assertEquals(got[file].size(), Long.parseLong(f[3]));
			assertEquals(Integer.parseInt(f[4]), chunk.length);
			got[file].writeBytes(chunk);
			chunks++;
		}
		assertEquals("D7", msg);
		// 1200000 bytes in 1 MiB chunks make 2 chunks, and the 5000-byte and 1-byte files make one
		// each: 4 in all.
		assertEquals(4, chunks);
		for (int i = 0; i < FILES.length; i++)
			assertArrayEquals(Files.readAllBytes(study.resolve(FILES[i])), got[i].toByteArray());
	}

	@Test
	void theMetricPings1KThen64KAndSetsDAndB() throws Exception {
		Viewer[] viewer = open("v2");
		Viewer control = viewer[0], stream = viewer[1];
		control.say("STUDY 1.2.9");
		control.next("STUDY");
		control.say("METRIC");
		List<Integer> sizes = new ArrayList<Integer>();
		Object msg;
		// Each binary ping is followed by a text header starting with "A" whose second field is
		// the ping's size; the first text that is not such a header ends the loop.
		while ((msg = control.next()) instanceof byte[]) {
			assertEquals(((byte[]) msg).length, Integer.parseInt(control.next("A").split(";")[1]));
			sizes.add(((byte[]) msg).length);
		}
		List<Integer> expected = new ArrayList<Integer>(Collections.nCopies(9, 1024));
		expected.addAll(Collections.nCopies(8, 65536));
		assertEquals(expected, sizes);
		assertTrue(((String) msg).startsWith("M"));
		String[] m = ((String) msg).substring(1).split(";");
		int d = Integer.parseInt(m[3]);
		// The expected chunk size is field 3 times field 4 of the "M" reply times 1000, held
		// between 128 and 1048576.
		double bytes = Math.min(Math.max(d * Float.parseFloat(m[4]) * 1000.0, 128), 1048576);
		assertTrue(d >= 5);
		control.say("TABLE 1");
		// The first chunk is that size rounded up to a multiple of 128: for 1000 bytes,
		// floor(999/128) = 7 and 7*128 + 128 = 1024, while 1024 itself stays 1024.
		assertEquals((int) Math.floor((bytes - 1) / 128) * 128 + 128, Integer.parseInt(stream.next("R").split(";")[4]));
	}

	@Test
	void benchmarkPingsAtTheCurrentSizeUntilStopped() throws Exception {
		Viewer[] viewer = open("v3");
		Viewer control = viewer[0], stream = viewer[1];
		control.say("STUDY BENCHMARK");
		assertEquals("START BENCHMARK", stream.next());
		for (int i = 0; i < 5; i++) {
			byte[] payload = (byte[]) stream.next();
			assertEquals(payload.length, Integer.parseInt(((String) stream.next()).split(";")[1]));
			if (i == 0)
				assertEquals(4096, payload.length);
		}
		control.say("STOP");
		assertEquals("END BENCHMARK", stream.next("END"));
	}

	@Test
	void parametersAndStatisticsAreAnswered() throws Exception {
		Viewer control = new Viewer("controller", "v4");
		// Only bwIncrement changes: the invalid value leaves bwAvgWeight at 0.98, and the unknown
		// key is not echoed.
		control.say("PARAMS bwIncrement=1.5;bwAvgWeight=bad;other=1");
		assertEquals("PARAMS bwIncrement=1.5;bwAgIncrement=0.01;bwThresholdIncrement=0.9;bwThresholdDecrement=0.8;bwAvgWeight=0.98",
				control.next());
		control.say("STATISTICS");
		assertEquals("STATISTICS bwAcc=0.0;bwMax=0.0", control.next());
	}

	@Test
	void aMissingFileGivesEIAndASecondControllerStopsTheFirstStreamer() throws Exception {
		Path other = Files.createDirectories(tmp.resolve("W/data/1.2.10"));
		for (String name : new String[] { "a", "b", "c" })
			Files.writeString(other.resolve(name), name);
		Viewer[] viewer = open("v5");
		Viewer control = viewer[0], stream = viewer[1];
		control.say("STUDY 1.2.10");
		control.next("STUDY");
		Files.delete(other.resolve("b"));
		control.say("TABLE 3");
		// Files a, b and c hold one byte each, so file 0 comes as one chunk of length 1 at offset
		// 0.
		assertTrue(stream.next("R").startsWith("R3;0;1;0;1;"));
		assertEquals("W3;1;1", stream.next("W"));
		assertEquals("EI3;1;-10;b", stream.next());
		assertTrue(stream.next("R").startsWith("R3;2;1;0;1;"));
		assertArrayEquals("c".getBytes(), (byte[]) stream.next());
		assertEquals("D3", stream.next());

		control.say("STUDY BENCHMARK");
		stream.next("START BENCHMARK");
		// A second controller for the same id ends the benchmark that the first controller
		// started.
		new Viewer("controller", "v5");
		stream.next("END BENCHMARK");
		control.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		Thread.sleep(1000); // the first controller is closed: the second's streamer stays
		Viewer attached = new Viewer("stream", "v5");
		attached.say("STATISTICS");
		assertEquals("STATISTICS bwAcc=0.0;bwMax=0.0", attached.next());
	}
}
