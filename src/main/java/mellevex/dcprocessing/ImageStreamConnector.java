package mellevex.dcprocessing;

/**
 * One client connection of an ImageStreamer: its controller connection or a stream connection. The
 * sends are thread-safe, keep text messages and binary data apart and in order, and never throw.
 */
public abstract class ImageStreamConnector {

	public abstract void send(String message);

	public abstract void send(byte[] buf, int off, int len);

	/** The client's IP address, for the log. */
	public abstract String getIP();
}
