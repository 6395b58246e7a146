package mellevex.dcprocessing;

/**
 * The maximum of the values of a rolling time window, kept in slots of 1/resolution s: each slot holds
 * the maximum of its values, and a slot older than the window no longer counts. Without values it is 0.
 */
class RollingMaxMeter {

	private final long m_slotNs;
	private final long[] m_slot;
	private final float[] m_max;

	RollingMaxMeter(Object owner, long windowNs, int resolutionPerSecond) {
		m_slotNs = 1000000000L / resolutionPerSecond;
		m_slot = new long[(int) (windowNs / m_slotNs)];
		m_max = new float[m_slot.length];
	}

	synchronized void addVal(long timeNs, float value) {
		long slot = Math.floorDiv(timeNs, m_slotNs);
		int i = (int) Math.floorMod(slot, (long) m_slot.length);
		if (m_slot[i] != slot) {
			m_slot[i] = slot;
			m_max[i] = value;
		} else if (value > m_max[i]) {
			m_max[i] = value;
		}
	}

	synchronized float getMax() {
		long now = Math.floorDiv(System.nanoTime(), m_slotNs);
		float max = 0;
		for (int i = 0; i < m_slot.length; i++) {
			if (now - m_slot[i] < m_slot.length && m_max[i] > max)
				max = m_max[i];
		}
		return max;
	}
}
