/*
 * Shows a dialog with two seek bars for a custom sunrise and sunset time in minutes, and saves
 * them to the "DayNightPrefs" shared preferences. Opening the dialog finds the bars, attaches one
 * shared listener, then loads the saved values (or defaults). The listener updates both time
 * labels and, on user drags, moves the other bar to keep the two times at least MIN_DIFFERENCE
 * minutes apart. Closing with the positive button saves both values; otherwise the bars are reset
 * to the saved ones.
 */
package com.taldevel.daynightlwp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

public class TimeDialogPreference extends DialogPreference {
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	private Activity mContext;

	private SeekBar mSunriseBar;
	private TextView mSunriseText;
	private SeekBar mSunsetBar;
	private TextView mSunsetText;
	
	private SeekBar.OnSeekBarChangeListener listener;
	
	private int maxValue;
	
	/**
	 * Smallest gap kept between sunrise and sunset, in bar progress units.
	 */
	private final static int MIN_DIFFERENCE = 60;//minutes

	public TimeDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity, or this cast throws ClassCastException.
		mContext = (Activity) context;
		prefs = mContext.getSharedPreferences("DayNightPrefs", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	@Override
	protected void onClick() {
		showDialog(null);
	}

	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		// The dialog and its views exist only after super.showDialog, so they are looked up here
		// on each opening.
		this.mSunriseBar = getDialog().findViewById(R.id.dialog_sunrise_bar);
		this.mSunriseText = getDialog().findViewById(R.id.dialog_sunrise_text);
		this.mSunsetBar = getDialog().findViewById(R.id.dialog_sunset_bar);
		this.mSunsetText = getDialog().findViewById(R.id.dialog_sunset_text);
		
		// The sunset bar is taken to share this maximum; wrap-around sums below use it as the
		// modulus.
		maxValue = mSunriseBar.getMax();
		
		this.listener = new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is minutes, so dividing by 60 gives hours for timeToString.
				mSunriseText.setText(SunCalculator.timeToString(1.0 * mSunriseBar.getProgress() / 60.0));
				mSunsetText.setText(SunCalculator.timeToString(1.0 * mSunsetBar.getProgress() / 60.0));
				
				// Corrections made below call setProgress, which re-enters this listener with
				// fromUser false, so labels refresh without further corrections.
				if (fromUser) {
					// Dragging sunrise to 30 when sunset is above max-30 wraps sunset to max-30,
					// keeping 60 minutes between them across the wrap.
					if (seekBar == mSunriseBar) {
						// sunrise
						if (progress < MIN_DIFFERENCE && mSunsetBar.getProgress() > ((progress - MIN_DIFFERENCE + maxValue)%maxValue)) {
							// decrease sunset
							mSunsetBar.setProgress((progress - MIN_DIFFERENCE + maxValue) % maxValue);
						} else if (progress > (maxValue - MIN_DIFFERENCE)) {
							// decrease sunrise, with sunset at the maximum
							mSunsetBar.setProgress(maxValue);
							// Sunrise may go no later than max-60, so that sunset at max stays 60
							// minutes after it.
							mSunriseBar.setProgress(maxValue-MIN_DIFFERENCE);
						} else if (mSunsetBar.getProgress() < progress + MIN_DIFFERENCE) {
							// Otherwise sunset is pushed to at least 60 minutes after sunrise.
							mSunsetBar.setProgress(progress + MIN_DIFFERENCE);
						}
					} else if (seekBar == mSunsetBar) {
						// sunset
						if (progress > (maxValue-MIN_DIFFERENCE) && mSunriseBar.getProgress() < ((progress+MIN_DIFFERENCE)%maxValue)) {
							// increase sunrise
							mSunriseBar.setProgress((progress + MIN_DIFFERENCE) % maxValue);
						} else if (progress < MIN_DIFFERENCE) {
							// increase sunset, with sunrise at zero
							mSunriseBar.setProgress(0);
							// Mirrors the sunrise case: sunset may go no earlier than 60, with
							// sunrise at 0.
							mSunsetBar.setProgress(MIN_DIFFERENCE);
						} else if (mSunriseBar.getProgress() > progress -MIN_DIFFERENCE) {
							// decrease sunrise
							mSunriseBar.setProgress(progress - MIN_DIFFERENCE);
						}
					}
				}
			}
		};
		
		mSunriseBar.setOnSeekBarChangeListener(listener);
		mSunsetBar.setOnSeekBarChangeListener(listener);
		
		// Set after the listener is attached, so this call also fills in the labels.
		mSunriseBar.setProgress(prefs.getInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNRISE, DayNightPreferenceActivity.DEFAULT_SUNRISE_MINUTES));
		mSunsetBar.setProgress(prefs.getInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNSET, DayNightPreferenceActivity.DEFAULT_SUNSET_MINUTES));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			editor.putInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNRISE, mSunriseBar.getProgress());
			editor.putInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNSET, mSunsetBar.getProgress());
			// commit writes synchronously before returning.
			editor.commit();
		} else {
			// On cancel the bars go back to the saved values, dropping the user's edits.
			mSunriseBar.setProgress(prefs.getInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNRISE, DayNightPreferenceActivity.DEFAULT_SUNRISE_MINUTES));
			mSunsetBar.setProgress(prefs.getInt(DayNightPreferenceActivity.KEY_CUSTOM_SUNSET, DayNightPreferenceActivity.DEFAULT_SUNSET_MINUTES));
		}
	}
}
