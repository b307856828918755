/*
 * Starts from the clock's low 20 bits, at most 1048575, and counts up atomically, so concurrent
 * callers get distinct values.
 */
package com.Selsalio.lagubersinarmahesalenar;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so that PendingIntents built from like intents stay distinct. */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

	public static int next() {
		return lastId.incrementAndGet();
	}
}
