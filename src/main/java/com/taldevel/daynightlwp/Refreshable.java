/*
 * Single callback that lets the alarm receiver and the settings activity ask the live wallpaper to
 * redraw.
 */
package com.taldevel.daynightlwp;

public interface Refreshable {
	void refresh();
}
