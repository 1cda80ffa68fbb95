/*
 * Counts bytes and elapsed nanoseconds only while a cycle is open, and turns the totals into a
 * rate. Every method synchronizes on the meter, so one thread can count reads while another opens
 * and closes cycles.
 */
package com.ralrolor.transport;

/**
 * Measures the speed of reading. Only the bytes read between startMeasuringCycle and
 * stopMeasuringCycle count, so the time the client waits for the server to have something to
 * send does not lower the result.
 */
public class BaudrateMeter {

	private long bytes;
	private long nanos;
	/**
	 * -1 means no cycle is open, and then count and stopMeasuringCycle do nothing. A second
	 * startMeasuringCycle just restarts the open cycle's clock.
	 */
	private long cycleStart = -1;

	public synchronized void count(int length) {
		if (cycleStart != -1) {
			bytes += length;
		}
	}

	public synchronized void startMeasuringCycle() {
		cycleStart = System.nanoTime();
	}

	public synchronized void stopMeasuringCycle() {
		if (cycleStart != -1) {
			nanos += System.nanoTime() - cycleStart;
			cycleStart = -1;
		}
	}

	/**
	 * @return kilobytes (1000 bytes) per second over all measured cycles, or -1 before any time
	 *         was measured
	 */
	public synchronized int kBPS() {
		// Bytes per nanosecond times 10^9 is bytes per second, and dividing by 1000 gives kB. For
		// example, 500,000 bytes over 500,000,000 ns give 500,000 × 1,000,000 / 500,000,000 =
		// 1000.
		return nanos == 0 ? -1 : (int) (bytes * 1000000L / nanos);
	}
}
