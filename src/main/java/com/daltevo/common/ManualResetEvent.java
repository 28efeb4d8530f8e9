package com.daltevo.common;

/**
 * An event that, once set, stays signalled and releases every waiter.
 */
public class ManualResetEvent {
	private boolean signalled;

	public ManualResetEvent(boolean initiallySignalled) {
		signalled = initiallySignalled;
	}

	public synchronized void set() {
		signalled = true;
		notifyAll();
	}

	/**
	 * Waits until the event is set or ms milliseconds pass; returns whether it is set.
	 */
	public synchronized boolean waitOne(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		long left = ms;
		while (!signalled && left > 0) {
			wait(left);
			left = end - System.currentTimeMillis();
		}
		return signalled;
	}
}
