/*
 * Runs the wallpaper service in Robolectric with real native drawing through WallpaperHost, and
 * checks which period picture it draws, where, and when its next alarm falls. Each test sets the
 * local clock with setLocalTime, and optionally a network location or stored preferences, then
 * attaches an engine and reads back its frame. colour gives the expected pixel of a bundled
 * picture, and at with assertAlarmAt checks the expected next wakeup. Changes arrive as they would
 * from the system: broadcasts, preference commits, location updates or the alarm's own intent.
 * Each is followed by idle, so the engine's posted work runs before the asserts.
 */
package com.taldevel.daynightlwp;

import static com.taldevel.daynightlwp.WallpaperHost.HEIGHT;
import static com.taldevel.daynightlwp.WallpaperHost.idle;
import static com.taldevel.daynightlwp.WallpaperHost.setLocalTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics and both shadows apply to every test, since each one attaches an engine that
 * draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WallpaperHost.DesiredSize.class, WallpaperHost.ReadableSurface.class})
public class DayNightServiceTest {
    // Kept for restoreTimeZone, since setLocalTime replaces the default zone.
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    // Mode 0 is private; this is the same file the settings screen writes.
    private final SharedPreferences prefs = app.getSharedPreferences("DayNightPrefs", 0);
    private final ShadowLocationManager locations =
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    private int colour(int picture) {
        // The top-left pixel of a bundled period picture, the value that frame pixels are compared
        // with.
        return BitmapFactory.decodeResource(app.getResources(), picture).getPixel(0, 0);
    }

    /** The local time of a moment today, or days later, as the engine's alarm has it. */
    private static long at(double hours, int days) {
        // Uses the default zone, which setLocalTime has set, with the given number of days added,
        // so a night's next change can fall on the next day.
        Calendar moment = Calendar.getInstance();
        moment.add(Calendar.DAY_OF_YEAR, days);
        // Split with SunCalculator's own rounding, so 18.5 becomes 18:30 and a computed dawn
        // rounds to its nearest minute.
        moment.set(Calendar.HOUR_OF_DAY, SunCalculator.timeToHours(hours));
        moment.set(Calendar.MINUTE, SunCalculator.timeToMinutes(hours));
        // Two seconds past the minute; the milliseconds stay as they are now, within the one
        // second margin of assertAlarmAt.
        moment.set(Calendar.SECOND, 2);
        return moment.getTimeInMillis();
    }

    private void assertAlarmAt(long time) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The next alarm must be a wall-clock wakeup within a second of the expected time.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(time, alarm.getTriggerAtMs(), 1000);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void drawsThePictureOfTheCurrentPeriodAtTheDesiredSize() throws Exception {
        // Noon falls in the default day period, 9:15 to 16:00.
        setLocalTime(12);

        Bitmap frame = new WallpaperHost(false).frame();
        // The frame is also saved as a PNG under target for viewing.
        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(colour(R.drawable.day), frame.getPixel(100, 0));
        assertEquals(colour(R.drawable.day), frame.getPixel(100, HEIGHT - 1));
        // The 200 high picture fills rows 0 to 199 of the 470 high screen; row 200 has nothing
        // drawn, a pixel of 0.
        assertEquals(0, frame.getPixel(100, HEIGHT));
    }

    @Test
    public void periodsFollowTheSunTimesAtTheNetworkLocation() throws Exception {
        setLocalTime(12);
        // on the equator civil dawn is near 5:40 solar time: put it near 10:40 here
        double offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        // A longitude whose solar time runs 5 hours behind the zone's clock, wrapped into -180 to
        // 180. An offset of 0 gives -75; an offset of +13 gives 120, then 120 + 540 = 660, 660 mod
        // 360 = 300, and 300 - 180 = 120.
        Location place = location(0, (15 * (offset - 5) + 540) % 360 - 180);
        locations.simulateLocation(place);

        Bitmap frame = new WallpaperHost(false).frame();

        double dawn = new SunCalculator(place, TimeZone.getDefault().getID())
            .computeSunriseTime(96, Calendar.getInstance());
        assertEquals(colour(R.drawable.dawn), frame.getPixel(100, 0));
        // Noon falls after civil dawn near 10:40, so the dawn picture shows, and the next change
        // is day, 2.5 hours after dawn.
        assertAlarmAt(at(dawn + 2.5, 0));
    }

    @Test
    public void periodsFollowTheManualTimesWithAutoTimesOff() throws Exception {
        locations.simulateLocation(location(0, 0));
        // With auto times off the location is not used. Sunrise at 10:00 and sunset at 20:00 put
        // 9:45 in dawn, with the next change at 12:00.
        prefs.edit().putBoolean(DayNightPreferenceActivity.KEY_AUTO_TIMES, false)
            .putInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNRISE, 600)
            .putInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNSET, 1200).commit();
        setLocalTime(9.75);

        Bitmap frame = new WallpaperHost(false).frame();

        assertEquals(colour(R.drawable.dawn), frame.getPixel(100, 0));
        assertAlarmAt(at(12, 0));
    }

    @Test
    public void theAlarmAtTheNextPeriodRedrawsThroughTheReceiver() throws Exception {
        setLocalTime(12);
        WallpaperHost host = new WallpaperHost(false);
        // a preview opened and closed leaves the running wallpaper's alarm in force
        new WallpaperHost(true).detach();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertAlarmAt(at(16, 0));
        // The alarm's pending intent carries the refresh action that the receiver handles.
        assertEquals("com.taldevel.daynightlwp.REFRESH_WALLPAPER",
            shadowOf(alarm.operation).getSavedIntent().getAction());

        setLocalTime(16.1);
        // The pending intent is sent directly at 16:06, as the alarm would send it.
        alarm.operation.send();
        idle();

        assertEquals(colour(R.drawable.dusk), host.frame().getPixel(100, 0));
        // Dusk now shows, and the next alarm is night at 18:30.
        assertAlarmAt(at(18.5, 0));
    }

    @Test
    public void eachPeriodOfTheDayAndItsNextChange() throws Exception {
        WallpaperHost host = new WallpaperHost(false);
        // the manual defaults: dawn 6:45, day 9:15, dusk 16:00, night 18:30
        double[][] periods = {
            {5, R.drawable.night, 6.75, 0}, {7, R.drawable.dawn, 9.25, 0}, {12, R.drawable.day, 16, 0},
            {17, R.drawable.dusk, 18.5, 0}, {20, R.drawable.night, 6.75, 1}};
        // Each row holds the local hour, the expected picture, the hour of the next change and the
        // days ahead; at 20:00 the next change is dawn at 6:45 the following day.
        for (double[] period : periods) {
            setLocalTime(period[0]);
            // A time change broadcast makes the engine recompute its period and alarm from the new
            // clock.
            host.service.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            idle();
            assertEquals(colour((int) period[1]), host.frame().getPixel(100, 0));
            assertAlarmAt(at(period[2], (int) period[3]));
        }
    }

    @Test
    public void settingsAndTimeZoneChangesRefreshTheRunningWallpaper() throws Exception {
        setLocalTime(12);
        WallpaperHost host = new WallpaperHost(false);

        // night now starts at 12:10, dusk at 9:40
        prefs.edit().putInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNSET, 700).commit();
        // The commit alone reaches the running engine once the looper runs, with no broadcast.
        idle();
        assertEquals(colour(R.drawable.dusk), host.frame().getPixel(100, 0));

        setLocalTime(13);
        // A zone change broadcast also makes it redraw: 13:00 is past the new night start of
        // 12:10.
        host.service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertEquals(colour(R.drawable.night), host.frame().getPixel(100, 0));
    }

    @Test
    public void aNewLocationGivesNewTimesAndTheProviderSwitchesAutoTimes() throws Exception {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WallpaperHost host = new WallpaperHost(false);
        WallpaperHost preview = new WallpaperHost(true);
        Location place = location(-54.8, -68.3);

        locations.simulateLocation(place);
        idle();
        double dawn = new SunCalculator(place, TimeZone.getDefault().getID())
            .computeSunriseTime(96, Calendar.getInstance());
        // The engine's dawn is the calculator's civil dawn (zenith 96) for that place, to within
        // rounding.
        assertEquals(dawn, (double) ReflectionHelpers.getField(host.engine(), "dawnHours"), 1e-9);

        // Turning the provider off makes the engine store auto times as off.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        assertFalse(prefs.getBoolean(DayNightPreferenceActivity.KEY_AUTO_TIMES, true));

        // the running engine stopped listening with auto times off; the preview's engine still listens
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        idle();
        assertTrue(prefs.getBoolean(DayNightPreferenceActivity.KEY_AUTO_TIMES, false));
    }

    @Test
    public void customPicturesComeFromTheFilesFolderOnceSet() throws Exception {
        setLocalTime(12);
        WallpaperHost host = new WallpaperHost(false);
        for (String period : new String[] {"dawn", "day", "dusk", "night"}) {
            // Starting an engine leaves an empty file for each period in the files directory.
            File file = new File(app.getFilesDir(), period + ".jpg");
            assertTrue(file.exists());
            assertEquals(0, file.length());
        }
        WallpaperHost.writeJpeg(new FileOutputStream(new File(app.getFilesDir(), "day.jpg")), Color.GREEN);

        // With custom wallpapers on and day marked set, the committed change alone makes the
        // engine draw day.jpg at noon.
        prefs.edit().putBoolean(DayNightPreferenceActivity.KEY_CUSTOM_WALLPAPER, true).putBoolean("daySet", true).commit();
        idle();

        int pixel = host.frame().getPixel(100, 0);
        assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16 && Color.blue(pixel) < 16);
    }

    @Test
    public void offsetsAndSurfaceChangesMoveThePictureAndAPreviewStartsCentred() throws Exception {
        setLocalTime(12);
        int day = colour(R.drawable.day);
        WallpaperHost host = new WallpaperHost(false);
        // Row 449 lies below the 200 high picture at first.
        assertEquals(0, host.frame().getPixel(100, 449));

        // A y pixel offset of 250 moves the picture down to rows 250 to 449.
        host.engine().onOffsetsChanged(0.5f, 0.5f, 0, 0, -160, 250);
        Bitmap frame = host.frame();
        assertEquals(day, frame.getPixel(100, 449));
        assertEquals(0, frame.getPixel(100, 450));

        // A surface change to the same size keeps that offset.
        host.engine().onSurfaceChanged(host.engine().getSurfaceHolder(), PixelFormat.RGBA_8888, 320, 470);
        assertEquals(day, host.frame().getPixel(100, 449));

        // the preview is 470 high: the 200 high picture is drawn from 135 to 335
        frame = new WallpaperHost(true).frame();
        assertEquals(day, frame.getPixel(100, 334));
        assertEquals(0, frame.getPixel(100, 335));
    }
}
