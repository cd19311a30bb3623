/*
 * Checks that UTC date text round-trips, the birthdate bound for a minimum age, and weak-reference
 * cleanup over registered lists.
 */
package com.fenvevan.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.Vector;

import org.junit.Test;

/**
 * Dates and validation helpers of the client library.
 */
public class DatesValidationTest {

	@Test
	public void utcTimeKeepsItsMilliseconds() {
		// The last three digits, 005, are the milliseconds, so the text must end in .005Z and
		// parse back to exactly t.
		long t = 1700000000005L;
		String text = DateUtil.renderDateTimeUtc8601(t);
		assertTrue(text, text.endsWith(".005Z"));
		assertEquals(t, DateUtil.parseDateTimeToMillis(text));
	}

	@Test
	public void youngestInvalidBirthdateIsTwoDaysBeforeTheMinimumAge() {
		long youngest = Validate.getMaxInvalidBirthdate(0).getTimeInMillis();
		long padding = System.currentTimeMillis() - youngest;
		// Two days is 2 * 24 * 60 * 60 * 1000 = 172800000 ms, and this must hold even with a
		// minimum age of zero.
		assertTrue("padding " + padding, padding >= 2 * 24 * 60 * 60 * 1000L);
	}

	@Test
	public void cleanupReachesTheFirstRegisteredList() {
		Vector<WeakReference<Object>> list = new Vector<WeakReference<Object>>();
		WeakReference<Object> gone = new WeakReference<Object>(new Object());
		gone.clear();
		list.add(gone);
		WeakReferenceManager.registerListenerList(list);
		try {
			WeakReferenceManager.cleanupWeakReferences();
			assertTrue(list.isEmpty());
		} finally {
			WeakReferenceManager.unregisterListenerList(list);
		}
	}
}
