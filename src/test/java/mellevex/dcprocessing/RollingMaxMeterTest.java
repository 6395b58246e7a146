/*
 * Checks that a meter with a five-second window reports the largest value added inside that window
 * and ignores older ones.
 */
package mellevex.dcprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RollingMaxMeterTest {

	@Test
	void onlyTheValuesOfTheLastFiveSecondsCount() {
		RollingMaxMeter meter = new RollingMaxMeter(null, 5000000000L, 10);
		assertEquals(0f, meter.getMax());
		long now = System.nanoTime();
		meter.addVal(now - 6000000000L, 9f);
		meter.addVal(now - 5000000000L, 8f); // the slot that now takes over
		meter.addVal(now, 3f);
		// 9 and 8 lie outside the window, so the maximum is 3.
		assertEquals(3f, meter.getMax());
		meter.addVal(now - 4000000000L, 5f);
		meter.addVal(now, 1f);
		assertEquals(5f, meter.getMax());
	}
}
