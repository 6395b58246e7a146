package mellevex.jsputil;

import mellevex.dicom.DicomMediaSession;
import mellevex.util.FilterNames;

/** Accepts the media-session directories: names starting with DicomMediaSession.MEDIA_SESSION_PREFIX. */
public class FilterCdImageNames extends FilterNames {

	public FilterCdImageNames() {
		super(DicomMediaSession.MEDIA_SESSION_PREFIX, 1);
	}
}
