package mellevex.jsputil;

/** Copying user data between the hubs. */
public class CopyUserToolbox {

	/** Copies the file to the same place on the other hubs. */
	public static void proliferate(String path) {
		DotcomToolbox.proliferateFile(path);
	}
}
