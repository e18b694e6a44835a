/*
 * Runs three console checks of ScheduleUtil.getScheduledSdate, which takes the previous end date
 * and the new end date and yields a start date. Each case parses the fixture strings with the
 * shared URL date format, formats the result with that same format, and compares the strings,
 * printing OK or FAILED per numbered case.
 */
package com.bralatix.emailalert.test;

import com.bralatix.emailalert.schedule.ScheduleUtil;
import com.bralatix.sdk.util.DateFormats;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import test.TractionTestCase;

public class TestScheduleUtil_getScheduledSdate {
	private int    testNum = 1;

	public final static void main(String[] args) {
		TractionTestCase.initAll();
		TestScheduleUtil_getScheduledSdate t = new TestScheduleUtil_getScheduledSdate();
		t.test1();
		t.test2();
		t.test3();
	}
	private final void assertEquals(String expect, String actual) {
		assertEquals_(expect, actual);
		++testNum;
	}
	private final void assertEquals_(String expect, String actual) {
		if (equalsOrBothNull(expect, actual)) {
			System.out.println("Test " + testNum + ": OK");
			System.out.flush();
		} else {
			System.err.println("Test " + testNum + ": FAILED!");
			System.err.println("Expect: " + expect);
			System.err.println("Actual: " + actual);
			System.err.flush();
		}
	}
	private final boolean equalsOrBothNull(String expect, String actual) {
		if (expect == null) {
			if (actual == null) { return true; }
			else { return false; }
		}
		return expect.equals(actual);
	}
	public void test1() {
		// Expected results: with no previous end, the start is one day before edate; a previous
		// end two weeks back gives a start one week before edate; a previous end within that week
		// is returned unchanged.
		test(null, "20131122005000-0800", "20131121005000-0800");
	}
	public void test2() {
		test("20131108073000-0800", "20131122005000-0800", "20131115005000-0800");
	}
	public void test3() {
		test("20131120073000-0800", "20131122005000-0800", "20131120073000-0800");
	}
	private final void test(String lastEdateStr, String edateStr, String expectedSdateStr) {
		Date edate;
		Date lastEdate;
		DateFormat format = DateFormats.getUrlDateTimeFormat();
		try {
			edate = format.parse(edateStr);
			if (lastEdateStr == null) { lastEdate = null; }
			else { lastEdate = format.parse(lastEdateStr); }
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		// The zone passed here is the JVM default, so it depends on the machine running the test,
		// while the fixture strings carry a fixed offset.
		String actual = format.format(ScheduleUtil.getScheduledSdate(lastEdate, edate, TimeZone.getDefault()));
		assertEquals(expectedSdateStr, actual);
	}
}
