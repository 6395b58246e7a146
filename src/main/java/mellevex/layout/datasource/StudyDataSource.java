package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;

/** The data of a study page: the study is the session variable "study" (its cGr number, the STYIUID). */
public class StudyDataSource extends LayoutDataSource {

	public StudyDataSource(IMSession session) {
		super(session);
	}

	/** The user's worklist (no filter of its own), to ask about the study with the given number. */
	public static WorklistResult staticGetWLR(IMSession s, String studyNumber) {
		return new WorklistResult(s, new WorklistTableParams(s.regID, null, false));
	}
}
