package mellevex.dotcom.multihub;

/** How far putting objects to a hub has got (CorrectionTool.rmiCheckPutStatus). */
public enum Status {
	IN_PROGRESS, COMPLETED, ERROR
}
