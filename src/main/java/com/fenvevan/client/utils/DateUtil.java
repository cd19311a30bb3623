/*
 * Parses and renders date-time strings and defines millisecond durations. Two text forms recur:
 * the local "yyyy-MM-dd HH:mm:ss[.SSS]" form written by renderDateTime, and the UTC form with 'T'
 * and a trailing 'Z' from renderDateTimeUtc8601, which getElementFromHumanReadableDateTime reads
 * when gmtFormat is true. The ELEMENT constants choose which piece that method returns, and
 * parseDateTime turns either form into a Calendar by reading fixed character offsets.
 */
package com.fenvevan.client.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A utility class for Date and Time.
 */
public class DateUtil {

	/**
	 * Durations in milliseconds; a day is 86,400,000, within int range.
	 */
	public final static int ONE_MINUTE = 60 * 1000;

	public final static int ONE_HOUR = 60 * ONE_MINUTE;

	public final static int ONE_DAY = 24 * ONE_HOUR;

	/**
	 * Selectors for getElementFromHumanReadableDateTime; any other value makes it return an empty
	 * string.
	 */
	public final static int COMPLETE_DATE_ELEMENT = 0;

	public final static int COMPLETE_TIME_ELEMENT = 1;

	public final static int YEAR_ELEMENT = 2;

	public final static int MONTH_ELEMENT = 3;

	public final static int DAY_ELEMENT = 4;

	public final static int HOUR_ELEMENT = 5;

	public final static int MINUTE_ELEMENT = 6;

	public final static int SECOND_ELEMENT = 7;

	public final static int MILLISECOND_ELEMENT = 8;

	public static int getCalendarMonthFromHumanReadableDateTime(String timeString) {
		// Placeholder only: every parsed month either matches a case or sets -1.
		int calendarMonth = Calendar.APRIL;

		// Month digits may carry a leading zero, so "05" parses to 5 and maps to Calendar.MAY,
		// value 4, since Calendar months count from 0; non-numeric text throws
		// NumberFormatException.
		switch (Integer.parseInt(getElementFromHumanReadableDateTime(MONTH_ELEMENT, timeString))) {
		case 1:
			calendarMonth = Calendar.JANUARY;
			break;
		case 2:
			calendarMonth = Calendar.FEBRUARY;
			break;
		case 3:
			calendarMonth = Calendar.MARCH;
			break;
		case 4:
			calendarMonth = Calendar.APRIL;
			break;
		case 5:
			calendarMonth = Calendar.MAY;
			break;
		case 6:
			calendarMonth = Calendar.JUNE;
			break;
		case 7:
			calendarMonth = Calendar.JULY;
			break;
		case 8:
			calendarMonth = Calendar.AUGUST;
			break;
		case 9:
			calendarMonth = Calendar.SEPTEMBER;
			break;
		case 10:
			calendarMonth = Calendar.OCTOBER;
			break;
		case 11:
			calendarMonth = Calendar.NOVEMBER;
			break;
		case 12:
			calendarMonth = Calendar.DECEMBER;
			break;
		default:
			calendarMonth = -1;
			break;
		}

		return calendarMonth;
	}

	public final static String getDateFromHumanReadableDateTime(String timeString) {
		return getElementFromHumanReadableDateTime(COMPLETE_DATE_ELEMENT, timeString);
	}

	public final static String getDayFromISO8601Date(String ISO8601String) {
		// Takes the third '-'-separated field, so the string must be in year-month-day order.
		String[] splitStringHelperArray = StringUtil.split(ISO8601String, '-');
		return splitStringHelperArray[2];
	}

	public final static int getDayOfWeekFromISO8601DateTime(String ISO8601String) {
		Calendar calendar = parseDateTime(ISO8601String);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Returns the elapsed time in days between the two timestamps. The
	 * timestamps must be passed in in the correct order (i.e., start, end).
	 */
	public final static int getElapsedTimeInDays(long start, long end) {
		// Integer division truncates toward zero, so 36 hours count as 1 day and a reversed pair
		// gives a negative count.
		return (int) ((end - start) / ONE_DAY);
	}

	/**
	 * Returns the elapsed time in hours between the two timestamps. The
	 * timestamps must be passed in in the correct order (i.e., start, end).
	 */
	public final static int getElapsedTimeInHours(long start, long end) {
		return (int) ((end - start) / ONE_HOUR);
	}

	public final static String getElementFromHumanReadableDateTime(int elementToReturn, String timeString) {
		return getElementFromHumanReadableDateTime(elementToReturn, timeString, false);
	}

	public static final String getElementFromHumanReadableDateTime(int elementToReturn, String datetime,
			boolean gmtFormat) {
		String value = "";

		// The date and time halves are separated by a space in the local form and by 'T' in the
		// UTC form.
		char sep = gmtFormat ? 'T' : ' ';
		String dateTime[] = StringUtil.split(datetime, sep); // split into
																// date, time
		String date[] = StringUtil.split(dateTime[0], '-');
		// Both halves are split before the switch, so the time half is read whichever element is
		// requested.
		String time[] = StringUtil.split(dateTime[1], ':');

		switch (elementToReturn) {
		case COMPLETE_DATE_ELEMENT:
			value = dateTime[0];
			break;
		case COMPLETE_TIME_ELEMENT:
			value = dateTime[1];
			break;
		case YEAR_ELEMENT:
			value = date[0];
			break;
		case MONTH_ELEMENT:
			value = date[1];
			break;
		case DAY_ELEMENT:
			value = date[2];
			break;
		case HOUR_ELEMENT:
			value = time[0];
			break;
		case MINUTE_ELEMENT:
			value = time[1];
			break;
		case SECOND_ELEMENT:
			// Drops a fraction or, in UTC form, the trailing 'Z': "45.123" and "45Z" both give
			// "45".
			value = time[2].indexOf('.') != -1 ? StringUtil.split(time[2], '.')[0]
					: (gmtFormat ? StringUtil.split(time[2], 'Z')[0] : time[2]);
			break;
		case MILLISECOND_ELEMENT:
			// Returns the digits after the dot, minus any 'Z' in UTC form, or an empty string when
			// there is no fraction.
			value = time[2].indexOf('.') == -1 ? "" : (gmtFormat ? StringUtil
					.split(StringUtil.split(time[2], '.')[1], 'Z')[0] : StringUtil.split(time[2], '.')[1]);
		}
		return value;
	}

	public final static String getHourAndMinutesFromHumanReadableDateTime(String timeString) {
		StringBuffer temp = new StringBuffer();
		temp.append(getElementFromHumanReadableDateTime(HOUR_ELEMENT, timeString));
		temp.append(":");
		temp.append(getElementFromHumanReadableDateTime(MINUTE_ELEMENT, timeString));

		return temp.toString();
	}

	public final static String getHourAndMinutesFromHumanReadableDateTime(String timeString, boolean use12HourClock,
			boolean useUpperCasePeriodMarker) {
		String hour = "";
		String minutes = "";

		StringBuffer temp = new StringBuffer();

		if (!use12HourClock) {
			temp.append(getElementFromHumanReadableDateTime(HOUR_ELEMENT, timeString));
			temp.append(":");
			temp.append(getElementFromHumanReadableDateTime(MINUTE_ELEMENT, timeString));
		} else {
			hour = getElementFromHumanReadableDateTime(HOUR_ELEMENT, timeString);
			minutes = getElementFromHumanReadableDateTime(MINUTE_ELEMENT, timeString);

			// Strips one leading zero so "09" prints as "9".
			if (hour.startsWith("0")) {
				hour = hour.substring(1);
			}

			boolean am = false;

			if (Integer.parseInt(hour) < 12) {
				am = true;
			}

			// Hours 13 to 23 lose 12 and 12 stays with the PM marker, so 15:05 renders as "3:05
			// PM" or "3:05 pm".
			if (am == false) {
				if (Integer.parseInt(hour) > 12) {
					hour = String.valueOf(Integer.parseInt(hour) - 12);
				}
			}

			String d1Caps = " AM";
			String d2Caps = " PM";
			String d1Lower = " am";
			String d2Lower = " pm";

			temp.append(hour);
			temp.append(":");
			temp.append(minutes);
			temp.append(am == false ? (useUpperCasePeriodMarker ? d2Caps : d2Lower)
					: (useUpperCasePeriodMarker ? d1Caps : d1Lower));
		}

		return temp.toString();
	}

	public final static String getMonthFromISO8601Date(String ISO8601String) {
		String[] splitStringHelperArray = StringUtil.split(ISO8601String, '-');
		return splitStringHelperArray[1];
	}

	public final static String getTimeFromHumanReadableDateTime(String timeString) {
		return getElementFromHumanReadableDateTime(COMPLETE_TIME_ELEMENT, timeString);
	}

	/**
	 * Gets the real year, i.e. the 1900 compatible year
	 */
	public final static int getYear(Calendar cal) {
		int year = cal.get(Calendar.YEAR);
		// Two-digit years are widened: 20 to 99 get 1900 added and 0 to 19 get 2000, so 5 becomes
		// 2005 and 85 becomes 1985.
		if (year < 100) {
			year += (year >= 20) ? 1900 : 2000;
		}
		return year;
	}

	public final static String getYearFromISO8601Date(String ISO8601String) {
		String[] splitStringHelperArray = StringUtil.split(ISO8601String, '-');
		return splitStringHelperArray[0];
	}

	public final static boolean isLeapYear(int year) {
		// Gregorian rule: divisible by 400 is leap, otherwise divisible by 100 is not, otherwise
		// divisible by 4 is.
		if (year % 400 == 0) {
			return true;
		} else if (year % 100 == 0) {
			return false;
		} else if (year % 4 == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static final Calendar parseDateTime(String dateTime) {
		Calendar cal = Calendar.getInstance();
		try {
			// this works for "2000-01-00" as well as "2000-01-00T00:00:00.000Z

			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Starts from the epoch in UTC so any field not parsed below stays at zero.
			cal.setTime(new Date(0));
			// Fields sit at fixed offsets: year 0 to 3, month 5 to 6 (minus 1 for Calendar), day 8
			// to 9, then hour, minute and second at 11, 14 and 17 when the string is longer than a
			// bare date.
			cal.set(Calendar.YEAR, Integer.parseInt(dateTime.substring(0, 4)));
			cal.set(Calendar.MONTH, Integer.parseInt(dateTime.substring(5, 7)) - 1);
			cal.set(Calendar.DATE, Integer.parseInt(dateTime.substring(8, 10)));

			if (dateTime.length() > 11) {
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTime.substring(11, 13)));
				cal.set(Calendar.MINUTE, Integer.parseInt(dateTime.substring(14, 16)));
				cal.set(Calendar.SECOND, Integer.parseInt(dateTime.substring(17, 19)));
			}

			// handle milliseconds
			int z = dateTime.indexOf('.');
			// Reads the three digits after the first dot only when at least one character, such as
			// 'Z' or an offset, follows them.
			if (z >= 0 && z + 4 < dateTime.length()) {
				cal.set(Calendar.MILLISECOND, StringUtil.parseInt(dateTime.substring(z + 1, z + 4), 0));
			}

			// accept TZ with "+" sign (01:00:00. 000+02:00) but -00:00
			// (2000-01-00)
			if (dateTime.length() > 19) {
				// The search starts at offset 19, past the date's hyphens; '+' is tried before
				// '-', and a trailing 'Z' matches neither and leaves UTC.
				int tz = dateTime.indexOf('+', 19);
				if (tz == -1) {
					tz = dateTime.indexOf('-', 19);
				}
				if (tz != -1) {
					// The suffix is appended to "GMT", so "+02:00" becomes zone "GMT+02:00".
					cal.setTimeZone(TimeZone.getTimeZone("GMT" + dateTime.substring(tz)));
				}
			}
		} catch (Throwable t) {
			// a malformed date string is reported to the caller
			throw new IllegalArgumentException("Invalid date/time: " + dateTime);
		}

		return cal;
	}

	/* Parses a date + a time string and returns its value in milliseconds. */
	public static long parseDateTimeToMillis(String dateTime) {
		return parseDateTime(dateTime).getTime().getTime();
	}

	public final static String renderDateTime(long millis) {
		return renderDateTime8601(millis, false);
	}

	private final static String renderDateTime8601(long millis, boolean utc) {
		Calendar cal = Calendar.getInstance();
		// Uses the default time zone unless utc is set, so renderDateTime writes local time.
		cal.setTime(new Date(millis));
		if (utc) {
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		StringBuffer sb = new StringBuffer();

		// Add the date part
		sb.append(getYear(cal)).append('-')
				.append(StringUtil.pad(Integer.toString(cal.get(Calendar.MONTH) + 1), 2, '0')).append('-')
				.append(StringUtil.pad(Integer.toString(cal.get(Calendar.DATE)), 2, '0'));
		// Space or 'T' matches the separator getElementFromHumanReadableDateTime expects with
		// gmtFormat false or true.
		sb.append(utc ? 'T' : ' ');
		// Add the time part
		sb.append(StringUtil.pad(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)), 2, '0')).append(':')
				.append(StringUtil.pad(Integer.toString(cal.get(Calendar.MINUTE)), 2, '0')).append(':')
				.append(StringUtil.pad(Integer.toString(cal.get(Calendar.SECOND)), 2, '0'));

		// Milliseconds are written as three digits, e.g. 5 ms renders as ".005", and zero
		// milliseconds are omitted.
		if (cal.get(Calendar.MILLISECOND) > 0) {
			sb.append(".");
			sb.append(StringUtil.pad(Integer.toString(cal.get(Calendar.MILLISECOND)), 3, '0'));
		}
		if (utc) {
			sb.append('Z');
		}
		return sb.toString();
	}

	public final static String renderDateTimeUtc8601(long millis) {
		return renderDateTime8601(millis, true);
	}
}
