/*
 * Hand-off buffer of packets between the threads that offer them and the logging thread that takes
 * and writes them.
 */
package com.taobao.hotcode.jdi.util.log.jdwp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HotCodeJdwpLogQueue {
	private static final int MAX_WAIT = 50; // millis
	private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();

	public void offer(Packet packet) {
		try {
			if (queue != null) {
				// The backing queue has no capacity bound, so this returns at once; the 50 ms wait
				// would apply only to a full queue.
				queue.offer(packet, MAX_WAIT, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}

	public Packet take() throws InterruptedException {
		return queue.take();
	}

	public void clear() {
		queue.clear();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}
}
