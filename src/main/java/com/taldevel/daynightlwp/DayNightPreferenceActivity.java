/*
 * Settings screen that shares the engine's preference file, so each committed change reaches the
 * engine's change listener. onCreate ties the automatic-times checkbox to whether network location
 * is available. Image preferences call onImageSelectPreferenceClick to launch a gallery
 * pick-and-crop that writes into the app's files directory. onActivityResult then either asks the
 * running engine, reached through DayNightService.refresher, to redraw, or records that the slot
 * now holds a custom image. The about entries open external pages or an email draft from
 * onPreferenceTreeClick.
 */
package com.taldevel.daynightlwp;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class DayNightPreferenceActivity extends PreferenceActivity {

    static final String TAG = "ZarihEmamHossainSettingsActivity";
    static final String FILE_EXT = ".jpg";
    public static final String KEY_CUSTOM_WALLPAPER = "settings_custom_wallpaper";
    public static final String KEY_AUTO_TIMES = "settings_auto_times";
    public static final String KEY_CUSTOM_SUNRISE = "customSunrise";
    public static final String KEY_CUSTOM_SUNSET = "customSunset";
    /**
     * Minutes since midnight. The engine divides them by 60, so 435 is 7.25 hours and 1080 is 18.0
     * hours before its half-hour shifts.
     */
    public static final int DEFAULT_SUNRISE_MINUTES = 435;
    public static final int DEFAULT_SUNSET_MINUTES = 1080;

    private Preference mViewInMarket;
    private Preference mContactDeveloper;
    private Preference mDonate;

    public static final String PREFS_NAME = "ZarihEmamHossainPrefs";

	public static final String DEV_EMAIL_DEST = "support@app.example";
	public static final String DEV_EMAIL_SUBJECT = "Zarih Emam Hossain";
	public static final String MARKET_URL = "market://app-site.example";
	public static final String PAYPAL_URL = "https://www.app-site.example";

    private SharedPreferences prefs;
    /**
     * Kept for the activity's whole life; onActivityResult commits through it.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // use the same prefs as the engine
        getPreferenceManager().setSharedPreferencesName("DayNightPrefs");
        prefs = getPreferenceManager().getSharedPreferences();
        editor = prefs.edit();

        addPreferencesFromResource(R.xml.preferences);

        // check if network location is enabled
        boolean locationEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Without network location the automatic option cannot work, so it is forced off and
        // locked, and the manual time picker stays usable.
        if (!locationEnabled) {
            CheckBoxPreference autoTimes = (CheckBoxPreference) findPreference(KEY_AUTO_TIMES);
            autoTimes.setChecked(false);
            autoTimes.setEnabled(false);

            findPreference("settings_time_picker").setEnabled(true);

            autoTimes.setSummary(R.string.settings_use_auto_times_description_disabled);
        } else {
            // enable/disable time picker depending on auto times
            findPreference("settings_time_picker")
                .setDependency(KEY_AUTO_TIMES);
        }

        // "About" category
        mViewInMarket = findPreference("settings_view_in_market");
        mContactDeveloper = findPreference("settings_contact_developer");
        mDonate = findPreference("settings_donate");
    }

    /**
     * filenameInt is a string resource id whose text names the output file. It is also the request
     * code, so onActivityResult can rebuild the same "Set" key from it.
     */
    void onImageSelectPreferenceClick(int filenameInt) {
        // load the gallery/crop activity
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        photoPickerIntent.setType("image/*");

        // The aspect and output sizes come from static fields that only an engine's onCreate
        // fills; until some engine has run they are zero.
        photoPickerIntent.putExtra("crop", "true")
             .putExtra("aspectX", DayNightService.wallpaperWidth)
             .putExtra("aspectY", DayNightService.wallpaperHeight)
             .putExtra("outputX", DayNightService.wallpaperWidth)
             .putExtra("outputY", DayNightService.wallpaperHeight)
             .putExtra("scale", true);

        // get a file in the app's files directory for the output
        String filename = getString(filenameInt);
        Uri path = getTempUri(filename);

        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);
        // the crop app may write only there, through ImageFileProvider
        photoPickerIntent.setClipData(ClipData.newRawUri(null, path));
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        photoPickerIntent.putExtra("outputFormat",
            Bitmap.CompressFormat.JPEG.toString());

        // the string resource id doubles as the request code
        startActivityForResult(photoPickerIntent, filenameInt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick changes nothing.
        if (resultCode == RESULT_OK) {

        	// if the wallpaper is already set, update the live wallpaper
            if (prefs.getBoolean(getString(requestCode) + "Set", false)
                    && DayNightService.refresher != null) {
                DayNightService.refresher.refresh();
            } else {

                // mark the custom image as set
                editor.putBoolean(getString(requestCode) + "Set", true);
                editor.commit();
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mViewInMarket) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.taldevel.daynightlwp")));
        }
        else if (preference == mContactDeveloper) {
            startActivity(new Intent()
                    .setAction(android.content.Intent.ACTION_SEND)
                    .setType("plain/text")
                    .putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "author@mail.example" })
                    .putExtra(android.content.Intent.EXTRA_SUBJECT, "DayNight wallpaper feedback"));
        }
        else if (preference == mDonate) {
        	startActivity(new Intent(Intent.ACTION_VIEW,
        	        Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=author%40mail%2eexample&lc=US&item_name=App%20Author&item_number=DayNight%20live%20wallpaper&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHosted")));
        }
        // Every click is reported as consumed, whether it was handled here or not.
        return true;
    }


    private Uri getTempUri(String filename) {
        return Uri.withAppendedPath(ImageFileProvider.CONTENT_URI, getTempFile(filename).getName());
    }

    /**
     * Creates an empty file named after the string's text plus .jpg if it is missing, so the URI
     * given to the cropper names an existing file. A failed creation is ignored and the File is
     * returned anyway.
     */
    private File getTempFile(String filename) {
        File f = new File(getFilesDir(), filename + FILE_EXT);

        // ensure the file exists
        try {
            f.createNewFile();
        } catch (IOException e) {
            // ignored
        }
        return f;
    }

}
