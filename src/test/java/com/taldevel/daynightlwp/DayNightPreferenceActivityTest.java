/*
 * Drives the settings screen through Robolectric and checks what it shows, starts and stores. Each
 * test calls start, which builds and resumes a fresh activity and runs the main looper. It then
 * works the screen through click, item, drag and openTimeDialog, which idle the looper so that
 * clicks, dialogs and started intents take effect before the asserts. Stored values are read back
 * from the DayNightPrefs preferences. A test that attaches a wallpaper host moves the default time
 * zone, and restoreTimeZone puts it back after every test.
 */
package com.taldevel.daynightlwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DayNightPreferenceActivityTest {
    /**
     * The default zone at construction, captured before any test moves it with setLocalTime.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private DayNightPreferenceActivity activity;
    private SharedPreferences prefs;

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    private void start() {
        activity = Robolectric.buildActivity(DayNightPreferenceActivity.class).setup().get();
        // The same preferences file the wallpaper service reads, so values committed here also
        // reach a running wallpaper.
        prefs = activity.getSharedPreferences("DayNightPrefs", Context.MODE_PRIVATE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(Preference preference) {
        // Idling afterwards runs what the click posts, such as a dialog being shown or an activity
        // being started.
        preference.performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preference of the given position on the screen, categories counted. */
    private Preference item(int position) {
        // Categories count as rows, so item(2) is the dawn image, after the wallpaper category and
        // the custom wallpapers checkbox.
        return (Preference) activity.getListView().getAdapter().getItem(position);
    }

    /** Moves a bar as the user's finger does. */
    private static void drag(SeekBar bar, int progress) {
        // Calls setProgressInternal with fromUser true and no animation, so the dialog's listener
        // sees a user's change; setProgress, used below to place bars at their starting values,
        // reports fromUser false.
        ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, progress),
            ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
    }

    private AlertDialog openTimeDialog() {
        click(activity.findPreference("settings_time_picker"));
        // The dialog the click just showed, which is the latest one Robolectric has recorded.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithAllPreferences() {
        start();
        // Titles in screen order, three category headers among them, thirteen rows in all.
        int[] titles = {R.string.settings_category_wallpaper, R.string.settings_use_custom_wallpapers,
            R.string.settings_dawn_image, R.string.settings_day_image, R.string.settings_dusk_image,
            R.string.settings_night_image, R.string.settings_category_times, R.string.settings_use_auto_times,
            R.string.settings_set_custom_time, R.string.settings_category_about, R.string.settings_view_in_market,
            R.string.settings_contact_developer, R.string.settings_donate};
        ListAdapter adapter = activity.getListView().getAdapter();
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), item(i).getTitle());
        }
        // With no stored value, the custom wallpaper box starts unchecked.
        assertFalse(((CheckBoxPreference) activity.findPreference(DayNightPreferenceActivity.KEY_CUSTOM_WALLPAPER)).isChecked());
    }

    @Test
    public void autoTimesFollowTheNetworkLocation() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);
        // With the network provider on, auto times default to checked, and the manual time item
        // stays disabled until auto times are turned off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();
        CheckBoxPreference autoTimes = (CheckBoxPreference) activity.findPreference(DayNightPreferenceActivity.KEY_AUTO_TIMES);
        assertTrue(autoTimes.isChecked());
        assertFalse(activity.findPreference("settings_time_picker").isEnabled());
        click(autoTimes);
        assertTrue(activity.findPreference("settings_time_picker").isEnabled());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Clearing the stored choice makes the next start derive the default again, this time from
        // a disabled provider.
        prefs.edit().clear().commit();
        start();
        autoTimes = (CheckBoxPreference) activity.findPreference(DayNightPreferenceActivity.KEY_AUTO_TIMES);
        assertFalse(autoTimes.isChecked());
        // With no provider, auto times cannot be switched on and the summary says so, while manual
        // times are open.
        assertFalse(autoTimes.isEnabled());
        assertEquals(activity.getString(R.string.settings_use_auto_times_description_disabled), autoTimes.getSummary());
        assertTrue(activity.findPreference("settings_time_picker").isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {WallpaperHost.DesiredSize.class, WallpaperHost.ReadableSurface.class})
    public void anImageItemPicksAndCropsThePeriodsPicture() throws Exception {
        // Local 7:00 falls in the default dawn period, 6:45 to 9:15, so the running wallpaper
        // shows the dawn picture that this item sets.
        WallpaperHost.setLocalTime(7);
        WallpaperHost wallpaper = new WallpaperHost(false);
        start();
        // Committed straight to the preferences rather than by clicking the checkbox.
        prefs.edit().putBoolean(DayNightPreferenceActivity.KEY_CUSTOM_WALLPAPER, true).commit();

        click(item(2));

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals("true", pick.intent.getStringExtra("crop"));
        for (String extra : new String[] {"aspectX", "outputX"}) {
            // Crop aspect and output size both match the launcher's desired size, 640 by 200,
            // which the DesiredSize shadow reports.
            assertEquals(WallpaperHost.WIDTH, pick.intent.getIntExtra(extra, 0));
        }
        for (String extra : new String[] {"aspectY", "outputY"}) {
            assertEquals(WallpaperHost.HEIGHT, pick.intent.getIntExtra(extra, 0));
        }
        // the crop app, another app, is let write the output in the files folder
        Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri also goes into the clip data, since grant flags cover clip data uris as
        // well as the data uri.
        assertEquals(output, pick.intent.getClipData().getItemAt(0).getUri());
        assertTrue((pick.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        assertEquals("JPEG", pick.intent.getStringExtra("outputFormat"));

        // A cancelled crop marks nothing as set.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("dawnSet", false));
        // Written through the content resolver, which reaches ImageFileProvider.openFile just as
        // the crop app's write would; only after this does an OK result mark dawn as set.
        WallpaperHost.writeJpeg(activity.getContentResolver().openOutputStream(output), Color.RED);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("dawnSet", false));

        // a new picture for a period already set: the running wallpaper shows it
        WallpaperHost.writeJpeg(activity.getContentResolver().openOutputStream(output), Color.GREEN);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
        int pixel = wallpaper.frame().getPixel(100, 0);
        // JPEG compression shifts colours a little, so green is checked within a margin rather
        // than exactly.
        assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16 && Color.blue(pixel) < 16);
    }

    @Test
    public void theTimeDialogShowsAndStoresTheTimes() {
        start();
        AlertDialog dialog = openTimeDialog();
        SeekBar sunrise = dialog.findViewById(R.id.dialog_sunrise_bar);
        SeekBar sunset = dialog.findViewById(R.id.dialog_sunset_bar);
        TextView sunriseText = dialog.findViewById(R.id.dialog_sunrise_text);
        TextView sunsetText = dialog.findViewById(R.id.dialog_sunset_text);
        // The bars default to 435 minutes for sunrise and 1080 for sunset.
        assertEquals("7:15", sunriseText.getText().toString());
        assertEquals("18:00", sunsetText.getText().toString());

        drag(sunrise, 1070);
        // Sunrise at 1070 minutes, 17:50, would leave sunset only 10 minutes later, so sunset is
        // pushed to 1130, an hour after.
        assertEquals(1130, sunset.getProgress());
        assertEquals("17:50", sunriseText.getText().toString());
        assertEquals("18:50", sunsetText.getText().toString());
        // Only the positive button stores the bars' minutes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1070, prefs.getInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNRISE, 0));
        assertEquals(1130, prefs.getInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNSET, 0));

        dialog = openTimeDialog();
        sunrise = dialog.findViewById(R.id.dialog_sunrise_bar);
        drag(sunrise, 100);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After Cancel the dragged bar reads the stored 1070 again, and nothing new is stored.
        assertEquals(1070, sunrise.getProgress());
        assertEquals(1070, prefs.getInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNRISE, 0));
    }

    @Test
    public void theTimeDialogKeepsTheTimesAnHourApartAcrossMidnight() {
        start();
        AlertDialog dialog = openTimeDialog();
        SeekBar sunrise = dialog.findViewById(R.id.dialog_sunrise_bar);
        SeekBar sunset = dialog.findViewById(R.id.dialog_sunset_bar);
        // {sunrise before, sunset before, bar moved (0 sunrise, 1 sunset), to, sunrise after, sunset after}
        int[][] cases = {
            {435, 1430, 0, 30, 30, 1410}, {435, 1440, 0, 1400, 1380, 1440}, {435, 500, 0, 480, 480, 540},
            {10, 1080, 1, 1410, 30, 1410}, {0, 1080, 1, 30, 0, 60}, {500, 1080, 1, 520, 460, 520},
            {435, 1080, 0, 100, 100, 1080}};
        for (int[] c : cases) {
            sunrise.setProgress(c[0]);
            sunset.setProgress(c[1]);
            drag(c[2] == 0 ? sunrise : sunset, c[3]);
            // The sunset cases mirror these: sunset dragged to 1410 pushes sunrise from 10 on to
            // 30; dragged to 30 with sunrise at 0, it stops at 60; dragged to 520, it pulls
            // sunrise back to 460.
            assertEquals(c[4], sunrise.getProgress());
            assertEquals(c[5], sunset.getProgress());
        }
    }

    @Test
    public void theAboutItemsStartTheirIntents() {
        start();
        // Each about item starts one activity, and getNextStartedActivity takes them in order.
        click(activity.findPreference("settings_view_in_market"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.taldevel.daynightlwp"), market.getData());

        click(activity.findPreference("settings_contact_developer"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("author@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(activity.findPreference("settings_donate"));
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        // Only the scheme of the donation page is checked.
        assertEquals("https", donate.getData().getScheme());
    }
}
