package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/** Named locks shared by the threads of this program. */
public class LockMgr {

	private final Set<String> m_held = new HashSet<String>();

	/** Waits until the lock of the key is free, then takes it. */
	public synchronized void lock(String key) {
		while (m_held.contains(key)) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		m_held.add(key);
	}

	public synchronized void release(String key) {
		m_held.remove(key);
		notifyAll();
	}
}
