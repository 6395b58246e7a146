package mellevex.http;

import mellevex.dcprocessing.ImageStreamConnector;
import mellevex.dcprocessing.ImageStreamer;
import mellevex.dcprocessing.ImageStreamerManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.HandshakeResponse;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

/**
 * A viewer's WebSocket connection to the image streamer of an id: ws://host:port/imagestream/controller/ID
 * creates the streamer (replacing the one of the same id), ws://host:port/imagestream/stream/ID attaches to
 * it and gets the data; closing the controller connection discards its streamer. Each connection is the
 * streamer's connector for it. Either connection takes these text messages:
 * "STUDY study" (initStudyTable, also BENCHMARK and BENCHMARK2; answers "STUDY true|false"),
 * "TABLE tableId" (newTable; answers "TABLE true|false"), "METRIC" (startMetric), "METRIC KB/ms"
 * (initMetric), "A..." (a ping's header sent back: its text after the A goes to PingReturned),
 * "PARAMS name=value;..." (answers "PARAMS " and SetParameters), "STATISTICS" (answers "STATISTICS " and
 * GetStatistics) and "STOP" (setDone). The connection is ready once it has answered one of them: the viewer
 * opens the stream connection when the controller connection is ready, and starts streaming when the
 * stream connection is ready.
 */
@ServerEndpoint(value = "/imagestream/{role}/{id}", configurator = ImageStreamEndpoint.Handshake.class)
public class ImageStreamEndpoint extends ImageStreamConnector {

	static final ImageStreamerManager MANAGER = new ImageStreamerManager();
	private static final ThreadLocal<String> s_clientIP = new ThreadLocal<String>();

	private Session m_session;
	private String m_ip;
	private String m_id;
	private boolean m_controller;
	private ImageStreamer m_streamer;

	@OnOpen
	public void open(Session session, @PathParam("role") String role, @PathParam("id") String id) throws IOException {
		m_session = session;
		m_ip = (String) session.getUserProperties().get("ip");
		m_id = id;
		m_controller = "controller".equals(role);
		m_streamer = m_controller ? MANAGER.newStreamer(this, id) : MANAGER.attachToStreamer(this, id);
		if (m_streamer == null)
			session.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, "No streamer " + id));
	}

	@OnMessage
	public void message(String msg) {
		String arg = msg.substring(msg.indexOf(' ') + 1);
		if (msg.startsWith("A"))
			m_streamer.PingReturned(msg.substring(1));
		else if (msg.startsWith("STUDY "))
			send("STUDY " + m_streamer.initStudyTable(arg));
		else if (msg.startsWith("TABLE "))
			send("TABLE " + m_streamer.newTable(arg));
		else if (msg.equals("METRIC"))
			m_streamer.startMetric();
		else if (msg.startsWith("METRIC "))
			m_streamer.initMetric(Float.parseFloat(arg));
		else if (msg.startsWith("PARAMS "))
			send("PARAMS " + m_streamer.SetParameters(arg));
		else if (msg.equals("STATISTICS"))
			send("STATISTICS " + m_streamer.GetStatistics());
		else if (msg.equals("STOP"))
			m_streamer.setDone();
	}

	@OnClose
	public void close() {
		if (m_controller)
			MANAGER.discardStreamer(m_id, m_streamer);
	}

	public synchronized void send(String message) {
		try {
			m_session.getBasicRemote().sendText(message);
		} catch (Exception e) {
			Helper.ERRORLOG("IMAGESTREAM cannot send to " + m_ip + ": " + e);
		}
	}

	public synchronized void send(byte[] buf, int off, int len) {
		try {
			m_session.getBasicRemote().sendBinary(ByteBuffer.wrap(buf, off, len));
		} catch (Exception e) {
			Helper.ERRORLOG("IMAGESTREAM cannot send to " + m_ip + ": " + e);
		}
	}

	public String getIP() {
		return m_ip;
	}

	/**
	 * WebServer adds it to the web application: it deploys the endpoint and notes each request's client
	 * address for the handshake.
	 */
	public static class Deploy implements ServletContextListener, ServletRequestListener {

		public void contextInitialized(ServletContextEvent e) {
			try {
				((ServerContainer) e.getServletContext().getAttribute(ServerContainer.class.getName())).addEndpoint(ImageStreamEndpoint.class);
			} catch (DeploymentException x) {
				throw new IllegalStateException(x);
			}
		}

		public void requestInitialized(ServletRequestEvent e) {
			s_clientIP.set(e.getServletRequest().getRemoteAddr());
		}
	}

	/** Keeps the client address of the handshake request in the connection's user properties. */
	public static class Handshake extends ServerEndpointConfig.Configurator {

		public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
			config.getUserProperties().put("ip", s_clientIP.get());
		}
	}
}
