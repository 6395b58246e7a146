package mellevex.dcprocessing;

import java.io.File;
import java.util.ArrayList;

/**
 * The rows of one streamed table: the study's object files in order, the file id being the index in
 * the study. A row of the previous table for the same file is taken over as it is (open file, offset,
 * done), so a new table goes on where the previous one was and sends no file twice; such rows are
 * marked copied until the previous table has been cleaned up. Done rows are skipped.
 */
class ImgStreamTable {

	long tableId;
	long creationTime;
	private ArrayList<ImgStreamTableRow> m_rows = new ArrayList<ImgStreamTableRow>();
	private int m_current = 0;

	ImgStreamTable(ImageStreamer streamer, String tableId, ImgStreamTable previous, StudyStreamTable study) {
		this.tableId = Long.parseLong(tableId);
		for (int i = 0; i < study.files.length; i++) {
			ImgStreamTableRow row = (previous == null) ? null : previous.row(study.files[i]);
			if (row == null)
				row = new ImgStreamTableRow(i, study.files[i]);
			else
				row.copied = true;
			m_rows.add(row);
		}
		skipDone();
	}

	private ImgStreamTableRow row(File file) {
		for (ImgStreamTableRow row : m_rows) {
			if (row.file.equals(file))
				return row;
		}
		return null;
	}

	private void skipDone() {
		while (isValid() && m_rows.get(m_current).isDone())
			m_current++;
	}

	ImgStreamTableRow currentRow() {
		return m_rows.get(m_current);
	}

	boolean isValid() {
		return m_current < m_rows.size();
	}

	boolean discardCurrentRow() {
		m_rows.remove(m_current).close();
		skipDone();
		return isValid();
	}

	boolean nextValidRow() {
		skipDone();
		return isValid();
	}

	/** Closes the files of the rows the next table has not taken over. */
	void cleanUp() {
		for (ImgStreamTableRow row : m_rows) {
			if (!row.copied)
				row.close();
		}
	}

	void clearCopiedFlag() {
		for (ImgStreamTableRow row : m_rows)
			row.copied = false;
	}
}
