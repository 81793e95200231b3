/*
 * Computes the local clock time at which the sun reaches a given zenith on a given day, for one
 * location and time zone. Sunrise and sunset both go through computeTime. It places the sun at a
 * guessed hour of that day, derives the hour angle at which it crosses the zenith, and converts
 * the result through UT into the zone's local hours, wrapped to 0 to 24. The static helpers round
 * such hours once to the nearest minute, then split them into hours, minutes and H:MM text.
 */
package com.taldevel.daynightlwp;

import android.location.Location;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset times by the standard algorithm (Almanac for Computers, 1990).
 * Times are hours of local time: 7.25 is 7:15.
 */
public class SunCalculator {

	private Location mLocation;
	private TimeZone mTimeZone;

	public SunCalculator(Location location, String timeZone) {
		mLocation = location;
		mTimeZone = TimeZone.getTimeZone(timeZone);
	}

	/**
	 * @param zenith The sun's zenith: 90.833 official, 96 civil, 102 nautical, 108 astronomical
	 * @param date The day to compute for
	 * @return The local time the sun rises to that zenith, NaN where it doesn't that day
	 */
	public double computeSunriseTime(double zenith, Calendar date) {
		return computeTime(zenith, date, true);
	}

	/**
	 * @return The local time the sun sets to that zenith
	 */
	public double computeSunsetTime(double zenith, Calendar date) {
		return computeTime(zenith, date, false);
	}

	private double computeTime(double zenith, Calendar date, boolean rising) {
		double lngHour = mLocation.getLongitude() / 15;
		// Day of year plus a first guess of the hour (6 for rising, 18 for setting), shifted by
		// longitude: at longitude -75, lngHour is -5 and a sunrise guess adds 11/24 of a day.
		double t = date.get(Calendar.DAY_OF_YEAR) + ((rising ? 6 : 18) - lngHour) / 24;

		// the sun's mean anomaly and true longitude
		double m = 0.9856 * t - 3.289;
		double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);

		// the sun's right ascension, in the same quadrant as l, in hours
		double ra = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
		// atan only returns -90 to 90, so ra is moved into l's quadrant. For l 100, atan gives
		// -79.1, normalized to 280.9, and 280.9 + 90 - 270 is 100.9 degrees, or 6.73 hours.
		ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;

		// the sun's declination and local hour angle
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (cos(zenith) - sinDec * sin(mLocation.getLatitude()))
			/ (cosDec * cos(mLocation.getLatitude()));
		// When cosH is above 1 or below -1 the sun never reaches the zenith that day; acos then
		// gives NaN, which passes through every later step into the result.
		double h = Math.toDegrees(Math.acos(cosH));
		// Rising takes the hour angle before solar noon.
		if (rising) h = 360 - h;

		double ut = h / 15 + ra - 0.06571 * t - 6.622 - lngHour;
		// The zone's offset at the date's own instant, daylight saving included, in hours.
		double offset = mTimeZone.getOffset(date.getTimeInMillis()) / 3600000.0;
		return normalize(ut + offset, 24);
	}

	private static double normalize(double value, double range) {
		// Java's % keeps the sign of the value, so the range is added before a second %: -30 in
		// 360 gives -30, then 330.
		return ((value % range) + range) % range;
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	private static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	public static int timeToHours(double time) {
		// Rounds to whole minutes before splitting, so 7.9999 becomes 480 minutes: hour 8 and
		// minute 0, never 7:60.
		return (int) Math.round(time * 60) / 60;
	}

	public static int timeToMinutes(double time) {
		return (int) Math.round(time * 60) % 60;
	}

	/**
	 * @return The time as H:MM, 7.25 gives 7:15
	 */
	public static String timeToString(double time) {
		int minutes = timeToMinutes(time);
		return timeToHours(time) + (minutes < 10 ? ":0" : ":") + minutes;
	}
}
