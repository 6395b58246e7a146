package mellevex.dotcom.multihub;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Compares a study across the devices that hold it. Locking it writes .info/lock.rec in the study
 * directory of each device: LockID (the session) and Mode.
 */
public class StudyComparator {
	private final String m_study;
	private final String[] m_devices;

	public StudyComparator(String study, String[] devices) {
		m_study = study;
		m_devices = devices;
	}

	/**
	 * Locks the study on every device for the session; with force a lock of another session is
	 * taken over. Each device that refuses is added to info with key DEVICE.
	 */
	public boolean lock(String mode, String sid, boolean force, IMSession imsession, Vector<Properties> info) {
		boolean locked = true;
		for (String device : m_devices) {
			Boolean done = false;
			try {
				done = rmiLock(null, device, m_study, mode, sid, force);
			} catch (Exception e) {
				Helper.ERRORLOG("StudyComparator.lock", device + ": " + Helper.throwable2String(e));
			}
			if (!done) {
				Properties p = new Properties();
				p.setProperty("DEVICE", device);
				info.add(p);
				locked = false;
			}
		}
		return locked;
	}

	/** Locks the study on the device, passing the call on towards it; false when it has no such study or it is locked. */
	public static Boolean rmiLock(RMISubstitute.RMIContext rc, String device, String study, String mode, String sid, Boolean force)
		throws IMException, ClassNotFoundException, SQLException, IOException
	{
		if (!device.equals(DotcomConfig.selfId())) {
			String server = DotcomConfig.getConfig().getServerNameTowards(device);
			return (Boolean) RMISubstitute.invokeThere(rc, server, StudyComparator.class, "rmiLock", new Object[] { device, study, mode, sid, force });
		}
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		if (dir == null) {
			return false;
		}
		String file = dir + "/.info/lock.rec";
		IMProperties lock = new IMProperties();
		lock.recRead(file);
		String holder = lock.getProperty("LockID");
		if (holder != null && !holder.equals(String.valueOf(sid)) && !force) {
			return false;
		}
		lock.setProperty("LockID", String.valueOf(sid));
		lock.setProperty("Mode", mode);
		new File(dir, ".info").mkdirs();
		lock.recWrite(file);
		return true;
	}
}
