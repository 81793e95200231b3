/*
 * Checks SunCalculator against known civil twilight times at two distant places, and checks its
 * hour formatting on rounding edge cases. assertCivilTwilight builds the location and a noon date
 * in the place's own zone. It then compares both results to within 0.05 hours, three minutes.
 */
package com.taldevel.daynightlwp;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunCalculatorTest {

    private static void assertCivilTwilight(double latitude, double longitude, String zone, int year, int month,
            int day, double dawn, double dusk) {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone(zone));
        // Noon, so the date's day of year and zone offset are those of that calendar day in the
        // zone.
        date.set(year, month, day, 12, 0);
        SunCalculator calculator = new SunCalculator(location, zone);
        // the algorithm is good to a minute or two
        assertEquals(dawn, calculator.computeSunriseTime(96, date), 0.05);
        assertEquals(dusk, calculator.computeSunsetTime(96, date), 0.05);
    }

    /**
     * The second place's zone offset, +13, lies 24.45 hours from the solar time given by its
     * longitude (lngHour -11.45); only the final wrap to 0 to 24 brings the result back into the
     * day.
     */
    @Test
    public void civilTwilightFarSouthAndNearTheDateLine() {
        // Ushuaia at midsummer: 3:55 to 23:09
        assertCivilTwilight(-54.8019, -68.3030, "America/Argentina/Ushuaia", 2026, Calendar.DECEMBER, 21,
            3 + 55 / 60.0, 23 + 9 / 60.0);
        // Apia, Samoa, at UTC+13 east of the date line's longitude: 6:29 to 18:38
        assertCivilTwilight(-13.8333, -171.7667, "Pacific/Apia", 2026, Calendar.JULY, 15,
            6 + 29 / 60.0, 18 + 38 / 60.0);
    }

    @Test
    public void timesToHoursMinutesAndText() {
        assertEquals(7, SunCalculator.timeToHours(7.25));
        assertEquals(15, SunCalculator.timeToMinutes(7.25));
        assertEquals("7:15", SunCalculator.timeToString(7.25));
        // whole minutes from the dialog's bars, which are not exact in binary
        assertEquals("18:01", SunCalculator.timeToString(1081 / 60.0));
        assertEquals("0:07", SunCalculator.timeToString(7 / 60.0));
        // a time a fraction of a second before the hour is that hour
        assertEquals(8, SunCalculator.timeToHours(7.9999));
        assertEquals(0, SunCalculator.timeToMinutes(7.9999));
        // 1440 minutes gives 24:00, not 0:00; nothing wraps at midnight.
        assertEquals("24:00", SunCalculator.timeToString(1440 / 60.0));
    }
}
