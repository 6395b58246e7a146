package mellevex.dcprocessing;

import mellevex.util.Helper;

import java.util.HashMap;

/**
 * Keeps one streamer per id. Stream connectors attach by the same id.
 */
public class ImageStreamerManager {

	HashMap<String, ImageStreamer> controlStreams = new HashMap<String, ImageStreamer>();

	/**
	 * Create a new streaming server
	 * @return an instance of ImageStreamer once added to the manager
	 */
	public ImageStreamer newStreamer( ImageStreamConnector controlConn, String id ) {
		ImageStreamer streamer = new ImageStreamer( controlConn, id );
		ImageStreamer prev = null;
		// this synchronized block should *NOT* contain any exits
		synchronized( this ) {
			// A new streamer under an existing id replaces the old one. The old one is stopped
			// after the lock is released.
			prev = controlStreams.remove( id ); // id remains the same just
			controlStreams.put( id, streamer );  // replace streamer object
		} // synchronized
		if ( prev != null ) prev.setDone();  // stop streaming old
		Helper.INFOLOG("ImageStreamerManager created streamer with id: "+id);
		return streamer;
	} // end newStreamer

	/**
	 * Adds a new connector to the streaming server
	 * @return an instance of the streaming server
	 */
	public ImageStreamer attachToStreamer( ImageStreamConnector streamConn, String id ) {
		ImageStreamer streamer = null;
		// this synchronized block should *NOT* contain any exits
		synchronized( this ) {
			streamer = controlStreams.get( id ) ;
		} // synchronized
		if ( streamer == null ) return null;  // does not exist
		if ( 0 == id.compareTo( streamer.id() ) ) {
			streamer.addConnector( streamConn );
			return streamer;
		} // matching client and server ids
		return null;
	} // end attachToStreamer

	/**
	 * Discards a streaming server, if it is still the one of the id
	 */
	public void discardStreamer( String id, ImageStreamer created ) {
		ImageStreamer streamer = null;
		// this synchronized block should *NOT* contain any exits
		synchronized( this ) {
			if ( controlStreams.remove( id, created ) ) streamer = created;
		} // synchronized
		if ( streamer != null ) {
			// This only sets done. The thread stops at its next loop check, after its current
			// chunk and sleep.
			streamer.setDone();  // just signal to stop
			Helper.INFOLOG("ImageStreamerManager discarded streamer with id: "+id);
		}
	} // end discardStreamer

}
