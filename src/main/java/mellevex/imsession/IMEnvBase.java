package mellevex.imsession;

/** The installation settings: every key is a process environment variable, set by etc/imenv.sh. */
public class IMEnvBase {

	/** Returns the setting named key, or null when it is unset. */
	public static String getEnv(String key) {
		return System.getenv(key);
	}
}
