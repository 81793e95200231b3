/*
 * Preference that, when clicked, asks the hosting DayNightPreferenceActivity to pick and crop an
 * image into a file named by a string resource. The constructor turns the fileName XML attribute
 * into that resource's id, or 0 when no such string exists. onClick passes the id on only when it
 * is non-zero, and the host context must be that activity for the cast to succeed.
 */
package com.taldevel.daynightlwp;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

public class ImageSelectPreference extends Preference {

    private int mFileInt;
    
    public ImageSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get the file for the preference
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ImageSelectPreference);
		mFileInt = context.getResources().getIdentifier(
			"com.taldevel.daynightlwp:string/" + attributes.getString(R.styleable.ImageSelectPreference_fileName),
			null, null);
		attributes.recycle();
    }

    @Override
    protected void onClick() {
        super.onClick();
        if (mFileInt != 0) {
           ((DayNightPreferenceActivity) getContext()).onImageSelectPreferenceClick(mFileInt);
        }
    }
}
