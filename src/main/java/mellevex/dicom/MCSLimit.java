package mellevex.dicom;

/** The media-session limit that was hit: none, session count, running sessions, used space. */
public enum MCSLimit {
	NONE, COUNT, RUNNING, SPACE
}
