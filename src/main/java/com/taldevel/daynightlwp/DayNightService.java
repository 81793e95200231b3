/*
 * Live wallpaper that shows one of four images, dawn, day, dusk or night, chosen by comparing the
 * clock with period times. Those times come either from the device's network location or from
 * stored manual sunrise and sunset minutes. Each engine computes the times in updateLocation,
 * picks and crops the image in loadBitmap, draws it in drawFrame and sets a wake alarm for the
 * next boundary. The alarm reaches RefreshBroadcastReceiver, which calls refresh on the engine
 * stored in the static refresher. Preference changes, time broadcasts and location provider
 * changes all lead back into this same recompute-and-redraw path.
 */
package com.taldevel.daynightlwp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.text.format.Time;
import android.view.SurfaceHolder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class DayNightService extends WallpaperService {
	
	/**
	 * Desired wallpaper size from WallpaperManager; every engine's onCreate writes it and the
	 * settings activity reads it to size the crop.
	 */
	static int wallpaperWidth, wallpaperHeight;
	/**
	 * The last non-preview engine whose surface was created. It stays null until then and is never
	 * cleared here.
	 */
	static Refreshable refresher;
	/**
	 * Only preview engines set and use these, for centring.
	 */
	static int screenWidth, screenHeight;

	@Override
	public Engine onCreateEngine() {
		return new DayNightEngine(this);
	}
	
	
	class DayNightEngine extends Engine
	implements Refreshable, SharedPreferences.OnSharedPreferenceChangeListener {

		private static final boolean DEBUG = false;
		/**
		 * Location request thresholds in meters and milliseconds: updates come at most hourly and
		 * only after a move of 150 km.
		 */
		private static final int LOCATION_UPDATE_MIN_DISTANCE = 150000;
		private static final int LOCATION_UPDATE_MIN_TIME = 3600000;
		
		private Context mContext;
		private LocationManager mLocationManager;
		private LocationUpdater mLocationUpdater;
		private AlarmManager mAlarmManager;
		private TimezoneTracker mTimezoneTracker;
		private SharedPreferences mPrefs;
		private PendingIntent mPendingRefreshIntent;
		private Intent mRefreshIntent;
		
		private Bitmap mCurrentBitmap;
	    
		/**
		 * Fractional hours of the local day at which each period starts. dawnTomorrow is the next
		 * day's dawn, used once night has begun.
		 */
		private double dawnHours, dawnTomorrow, dayHours, duskHours, nightHours;
		
		// the position where the wallpaper begins to draw
		private int xOffset, yOffset, lastYPixels;
	
		DayNightEngine(Context context) {
			super();
			mContext = context;
	
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			mTimezoneTracker = new TimezoneTracker();
			
			mPrefs = getSharedPreferences("DayNightPrefs", MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
	
			mRefreshIntent = new Intent()
		    	.setComponent(new ComponentName(mContext, RefreshBroadcastReceiver.class))
		    	.setAction("com.taldevel.daynightlwp.REFRESH_WALLPAPER");
			
			
			// update, not cancel: another engine's alarm may already hold this intent
			mPendingRefreshIntent = PendingIntent.getBroadcast(mContext, 0, mRefreshIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	
			// Runs for every engine, but writes nothing unless the files directory is empty.
			initializeFiles();
		}
	
	
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			// get the size of the wallpaper as set by the launcher
			WallpaperManager wm = WallpaperManager.getInstance(mContext);
			wallpaperWidth = wm.getDesiredMinimumWidth();
			wallpaperHeight = wm.getDesiredMinimumHeight();
			
			// the screen size is the preview size when in preview mode
			if (isPreview()) {
				screenWidth = getDesiredMinimumWidth();
				screenHeight = getDesiredMinimumHeight();
			}
			
			// determine whether we should use automatic location
			setIsTracking(mPrefs.getBoolean(DayNightPreferenceActivity.KEY_AUTO_TIMES, true));
			
			updateLocation();	
			// updateLocation must run first, because loadBitmap compares the clock with the period
			// times it sets.
			double nextMoment = loadBitmap();
	
			// A preview never schedules the shared alarm.
			if (!isPreview()) setNextAlarm(nextMoment);	
		}
	
		@Override
		public void onSurfaceCreated (SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
	
			drawFrame();
	
			// used by image select to update the wallpaper
			if (!isPreview()) {
				// Set after the first draw; a later non-preview engine replaces an earlier one.
				DayNightService.refresher = this;
			}
		}
	
	
	    /**
	     * Fires for any key written to the shared file, including the KEY_AUTO_TIMES writes made
	     * by this engine's own LocationUpdater. It re-applies tracking before redrawing.
	     */
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	    	// refresh onscreen wallpaper - only if we are currently displayed
	        if (!isPreview()) {
	            setIsTracking(mPrefs.getBoolean(DayNightPreferenceActivity.KEY_AUTO_TIMES, true));
	            refresh();
	        }
	    }
	
	    /**
	     * Runs the full cycle of times, image and next alarm, then draws. The alarm receiver, the
	     * settings activity and the time broadcasts all call it.
	     */
	    public void refresh() {
	        updateLocation();
	        double nextMoment = loadBitmap();
	        setNextAlarm(nextMoment);
	        drawFrame();
	    }


		/**
		 * Once the night time has passed, loadBitmap returned dawnTomorrow, so the alarm date
		 * moves to the next day to match.
		 */
		private void setNextAlarm(double nextMoment) {
	        // cancel wake alarms for the refresh intent
			mAlarmManager.cancel(mPendingRefreshIntent);
	        // Recreating with FLAG_CANCEL_CURRENT invalidates any earlier PendingIntent for the
	        // same intent, so only one refresh alarm stays pending.
	        mPendingRefreshIntent = PendingIntent.getBroadcast(mContext, 0, mRefreshIntent,
	        	PendingIntent.FLAG_CANCEL_CURRENT);

	
	        // convert the local moment to an absolute time for the alarm
	        long time = timeToUTC(nextMoment, hasMomentPassed(nightHours));
	        
	        // set a wake alarm to update the wallpaper at the next moment
	        mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, mPendingRefreshIntent);
		}
	
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        mPrefs.unregisterOnSharedPreferenceChangeListener(this);

	        if (mLocationUpdater != null) {
	            mLocationManager.removeUpdates(mLocationUpdater);
	        }

	        mContext.unregisterReceiver(mTimezoneTracker);

	        // a preview sets no alarm: leave the running wallpaper's one
	        if (!isPreview()) mAlarmManager.cancel(mPendingRefreshIntent);
	    }

	    @Override
	    public void onVisibilityChanged(boolean visible) {

	        // Only previews recentre when they become visible; the live wallpaper keeps the
	        // offsets from onOffsetsChanged. For example, a 960-wide wallpaper on a 480-wide
	        // screen gives xOffset -240.
	        if (visible && isPreview()) {
	        	
	            // Wallpapers start centered
	            xOffset = (int) ((wallpaperWidth - screenWidth) * -0.5);
	            yOffset = (int) ((wallpaperHeight - screenHeight) * -0.5);
	
	            updateLocation();
	            loadBitmap();
	            drawFrame();
	        }
	    }

	    /**
	     * Checks the periods from latest to earliest, so the first boundary that has passed wins;
	     * before today's dawn it shows night and waits for dawnHours. With the default manual
	     * times (dawn 6.75, day 9.25, dusk 16.0, night 18.5) at 17:00, night has not passed but
	     * dusk has, which gives the dusk image and next moment 18.5.
	     */
	    private double loadBitmap() {
	        double nextMoment;

            // check what moment period we are in
            if (hasMomentPassed(nightHours)) {
                setCurrentBitmap("night");
                
                // set when the next update is
                nextMoment = dawnTomorrow;
            }
            else if (hasMomentPassed(duskHours)) {
                setCurrentBitmap("dusk");
                nextMoment = nightHours;
            }
            else if (hasMomentPassed(dayHours)) {
                setCurrentBitmap("day");
                nextMoment = duskHours;
            }
            else if (hasMomentPassed(dawnHours)) {
                setCurrentBitmap("dawn");
                nextMoment = dayHours;
            }
            else {
                setCurrentBitmap("night");
                nextMoment = dawnHours;
            }

	        return nextMoment;
	    }


		/**
		 * Builds today's date at the hour and minute SunCalculator derives from time, with seconds
		 * at zero, and reports whether now is strictly later. The comparison is always against
		 * today, never another day.
		 */
		private boolean hasMomentPassed(double time) {
	        Calendar now = Calendar.getInstance();

	        Calendar moment = Calendar.getInstance();
	        moment.set(Calendar.HOUR_OF_DAY, SunCalculator.timeToHours(time));
	        moment.set(Calendar.MINUTE, SunCalculator.timeToMinutes(time));
	        moment.set(Calendar.SECOND, 0);

	        return now.after(moment);
	    }
	
	
	    /**
	     * Returns epoch milliseconds for the target: the current time plus the gap between the
	     * target calendar and a fresh now. With nextDay the target is the same hour and minute one
	     * day later.
	     */
	    private long timeToUTC(double time, boolean nextDay) {
	        Calendar moment = Calendar.getInstance();
	        if (nextDay) moment.add(Calendar.DAY_OF_YEAR, 1);
	        moment.set(Calendar.HOUR_OF_DAY, SunCalculator.timeToHours(time));
	        moment.set(Calendar.MINUTE, SunCalculator.timeToMinutes(time));
	        moment.set(Calendar.SECOND, 2);	// delay a bit so we're sure to get a new time
	
	        return System.currentTimeMillis()
	            + (moment.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
	    }


	    /**
	     * Uses the custom image only when both the slot's Set flag and the custom-wallpaper switch
	     * are on. The custom file is drawn as decoded, while the bundled drawable, looked up by
	     * the same id, is centre-cropped to the wallpaper's aspect ratio.
	     */
	    private void setCurrentBitmap(String id) {

	        // if user wants custom wallpapers and has defined a wallpaper
	        // pick it if it has been set
	        if (mPrefs.getBoolean(id + "Set", false)
	        && mPrefs.getBoolean(DayNightPreferenceActivity.KEY_CUSTOM_WALLPAPER, false)) {
	            mCurrentBitmap = BitmapFactory.decodeFile(getFilesDir() + "/" + id + DayNightPreferenceActivity.FILE_EXT);
	        }
	        else {
	            // pick default wallpapers
	            Resources res = getResources();
	            int resID = res.getIdentifier(
	            	"com.taldevel.daynightlwp:drawable/" + id, null, null);

	            // trim the bitmap to the size of the crop preference
	            mCurrentBitmap = getMaximumCrop(BitmapFactory.decodeResource(res, resID),
	                wallpaperWidth, wallpaperHeight);
	        }
	    }


	    /**
	     * Gets a bitmap to show in the wallpaper
	     * @param source The source file for the bitmap
	     * @param width The width to crop to
	     * @param height The height to crop to
	     * @return The bitmap of the correct size to use
	     */
	    private Bitmap getMaximumCrop(Bitmap source, int width, int height) {
	        Bitmap cropped;
	
	        // Keeps the largest centred region with the target aspect ratio. Example: a 1000x500
	        // source for a 480x800 target gives 2.0 > 0.6, so destW = 500*480/800 = 300 and x =
	        // 350, leaving a 300x500 slice.
	        if (source.getWidth() * 1.0 / source.getHeight() > width * 1.0 / height) {
	            int destW = source.getHeight() * width / height;
	            int x = (int) (0.5 * (source.getWidth() - destW));
	
	            cropped = Bitmap.createBitmap(source, x, 0, destW, source.getHeight());
	        }
	        else {
	            // Here the source is relatively taller, so the full width is kept and the top and
	            // bottom are trimmed equally.
	            int destH = source.getWidth() * height / width;
	            int y = (int) (0.5 * (source.getHeight() - destH));
	
	            cropped = Bitmap.createBitmap(source, 0, y, source.getWidth(), destH);
	        }
	
	        return cropped;
	    }



	
	    @Override
	    public void onOffsetsChanged(float xOffset, float yOffset,
	    float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
	        if (!isPreview()) {
	            // Remembered so onSurfaceChanged can replay the last offsets.
	            lastYPixels = yPixelOffset;
	            this.xOffset = xPixelOffset;
	            this.yOffset = yPixelOffset;

	            if (mCurrentBitmap != null) drawFrame();
	        }
	    }
	    
	    @Override
	    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    	// Replays the stored offsets so that a rotated surface redraws at the last scroll
	    	// position.
	    	super.onSurfaceChanged(holder, format, width, height);
	    	// we need to make this call to make sure that the wallpaper is drawn
	    	// in the correct area when the screen is rotated
	    	onOffsetsChanged(0, 0, 0, 0, this.xOffset, lastYPixels);
	    }

	    /**
	     * Updates the sunrise/sunset times. Doesn't call loadBitmap()
	     */
	    private void updateLocation() {
	        // A null last-known location falls through to the manual times.
	        updateLocation(mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
	    }

	    private void updateLocation(Location location) {
	        // Automatic times need both a location and the auto-times preference; otherwise the
	        // stored manual values are used.
	        if (location != null && mPrefs.getBoolean(DayNightPreferenceActivity.KEY_AUTO_TIMES, true)) {
	            String timeZone = Time.getCurrentTimezone();

	            SunCalculator calculator = new SunCalculator(location, timeZone);
	            Calendar date = Calendar.getInstance();
	            dawnHours = calculator.computeSunriseTime(96.0, date);
	            nightHours = calculator.computeSunsetTime(96.0, date);

	            // Day begins 2.5 hours after the computed dawn, and dusk begins 2.5 hours before
	            // the computed night.
	            dayHours = dawnHours + 2.5;
	            duskHours = nightHours - 2.5;

	            // Recomputes sunrise for the next day of the year so that night ends at tomorrow's
	            // dawn.
	            date.roll(Calendar.DAY_OF_YEAR, true);
	            dawnTomorrow = calculator.computeSunriseTime(96.0, date);
	        }
	        else {
	            // Manual minutes become hours, with dawn moved half an hour earlier and night half
	            // an hour later. The defaults give 435/60 - 0.5 = 6.75 and 1080/60 + 0.5 = 18.5,
	            // so day starts at 9.25 and dusk at 16.0.
	            dawnHours = mPrefs.getInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNRISE,
	                DayNightPreferenceActivity.DEFAULT_SUNRISE_MINUTES) / 60.0 - 0.5;
	            nightHours = mPrefs.getInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNSET,
	                DayNightPreferenceActivity.DEFAULT_SUNSET_MINUTES) / 60.0 + 0.5;

	            dayHours = dawnHours + 2.5;
	            duskHours = nightHours - 2.5;

	            // no need to calculate for tomorrow since the sun will rise
	            // at the same time every day
	            dawnTomorrow = dawnHours;
	        }
	    }


	    private void initializeFiles() {

	        // initialize the list of files if it doesn't exist
	        if (fileList().length < 1) {
	            try {
	                FileOutputStream fos = openFileOutput("dawn" + DayNightPreferenceActivity.FILE_EXT, MODE_PRIVATE);
	                fos.close();

	                fos = openFileOutput("day" + DayNightPreferenceActivity.FILE_EXT, MODE_PRIVATE);
	                fos.close();

	                fos = openFileOutput("dusk" + DayNightPreferenceActivity.FILE_EXT, MODE_PRIVATE);
	                fos.close();

	                fos = openFileOutput("night" + DayNightPreferenceActivity.FILE_EXT, MODE_PRIVATE);
	                fos.close();
	            }
	            catch (FileNotFoundException e) {
	            }
	            catch (IOException e) {
	            }
	        }
	    }


	    /**
	    * @param useAutoTimes Whether we should automatically track time/location
	    *   changes, or just manually refresh each time a change is made to the prefs
	    */
	    private void setIsTracking (boolean useAutoTimes) {
	        // drop the filters of the last call before registering new ones
	        try {
	            // Unregistering a receiver that is not registered throws IllegalArgumentException;
	            // on the first call this is expected and ignored.
	            mContext.unregisterReceiver(mTimezoneTracker);
	        }
	        catch (IllegalArgumentException e) {
	        }

	        // Auto mode follows date, time and timezone changes and, when the network provider is
	        // enabled, starts at most one location listener.
	        if (useAutoTimes) {
	            IntentFilter filter = new IntentFilter();
	            filter.addAction(Intent.ACTION_DATE_CHANGED);
	            filter.addAction(Intent.ACTION_TIME_CHANGED);
	            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    
	            mContext.registerReceiver(mTimezoneTracker, filter);
    
	            if (mLocationUpdater == null) {
	                // only update for network providers - means we don't have to have GPS on
	                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	                    mLocationUpdater = new LocationUpdater();
	                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
	                        LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationUpdater);
	                }
	            }
	        }
	        else {
	            // stop listening - we don't need to know from now on
	            if (mLocationUpdater != null) {
	                // Manual mode drops the listener so that later location fixes no longer change
	                // the times.
	                mLocationManager.removeUpdates(mLocationUpdater);
	                mLocationUpdater = null;
	            }
    
	            // only listen if the time manually changes
	            IntentFilter filter = new IntentFilter();
	            // Only a manual clock change matters here, since the manual times do not depend on
	            // date or zone.
	            filter.addAction(Intent.ACTION_TIME_CHANGED);
    
	            mContext.registerReceiver(mTimezoneTracker, filter);
	        }
	    }

	    /**
	     * Stretches the current bitmap into a wallpaper-sized rectangle placed at the current
	     * offsets. A null canvas or bitmap draws nothing, and a locked canvas is always posted.
	     */
	    void drawFrame() {
	        final SurfaceHolder holder = getSurfaceHolder();
	        Canvas c = null;
	        try {
	            c = holder.lockCanvas();
	            if (c != null) {
	                if (mCurrentBitmap != null) c.drawBitmap(mCurrentBitmap, null,
	                    new Rect(xOffset, yOffset,
	                    xOffset + wallpaperWidth, yOffset + wallpaperHeight), null);
	            }
	        } finally {
	            if (c != null) holder.unlockCanvasAndPost(c);
	        }
	    }
	    
	    private class TimezoneTracker extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            updateLocation();
	            refresh();
	        }
	    }

	    private class LocationUpdater implements LocationListener {

	        /**
	         * Only recomputes the times; the image, alarm and drawing wait for the next refresh.
	         */
	        public void onLocationChanged(Location location) {
	            updateLocation(location);
	        }

	        public void onStatusChanged(String provider, int status, Bundle extras) {}

	        public void onProviderEnabled(String provider) {
	            // turn it on
	            SharedPreferences.Editor editor = mPrefs.edit();
	            editor.putBoolean(DayNightPreferenceActivity.KEY_AUTO_TIMES, true);
	            editor.commit();

	            // getLastKnownLocation may return null, in which case the manual times apply.
	            onLocationChanged(mLocationManager.getLastKnownLocation(provider));
	            loadBitmap();
	            drawFrame();	            
	        }

	        public void onProviderDisabled(String provider) {
	            // turn it off since automatically detecting it won't work
	            SharedPreferences.Editor editor = mPrefs.edit();
	            editor.putBoolean(DayNightPreferenceActivity.KEY_AUTO_TIMES, false);
	            editor.commit();

	            // A null location forces the manual times.
	            onLocationChanged((Location) null);
	            loadBitmap();
	            drawFrame();
	        }
	    }
	}
}
