package mellevex.dotcom;

/** What removing a study does to its copies on the other hubs: set them obsolete, or delete them. */
public enum MultihubDeleteMode {
	OBSOLETE, NUKE
}
