package mellevex.dcprocessing;

import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One file of a table, read in chunks from its start; the file is opened at the first chunk and closed
 * once read. getChunk returns the bytes read (0 when none were left), -10 while the file is not there
 * (not available yet), or -1 when it cannot be read.
 */
class ImgStreamTableRow {

	long id;
	long flength = 0;
	long from = 0;
	boolean firstchunk = false;
	String fileName;
	boolean copied = false;
	final File file;
	private RandomAccessFile m_in = null;
	private boolean m_done = false;

	ImgStreamTableRow(long id, File file) {
		this.id = id;
		this.file = file;
		fileName = file.getName();
	}

	int getChunk(int B, byte[] buf) {
		try {
			if (m_in == null) {
				if (!file.exists())
					return -10;
				m_in = new RandomAccessFile(file, "r");
				flength = m_in.length();
			}
			firstchunk = (from == 0);
			int n = Math.max(0, m_in.read(buf, 0, B));
			from += n;
			if (from >= flength) {
				m_done = true;
				close();
			}
			return n;
		} catch (IOException e) {
			Helper.ERRORLOG("IMGSTREAM cannot read " + file + ": " + e);
			return -1;
		}
	}

	boolean isDone() {
		return m_done;
	}

	void close() {
		try {
			if (m_in != null)
				m_in.close();
		} catch (IOException e) {
		}
		m_in = null;
	}
}
