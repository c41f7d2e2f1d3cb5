/*
 * Null matches only null; otherwise the first value's equals decides.
 */
package com.Cydelor.Musicofflineeminem;

/** Null-safe equality. */
final class Equality {

	private Equality() {
	}

	static boolean equal(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
