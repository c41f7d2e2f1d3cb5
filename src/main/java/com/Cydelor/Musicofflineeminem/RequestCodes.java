package com.Cydelor.Musicofflineeminem;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct request codes, so that PendingIntents don't replace each other. */
final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
