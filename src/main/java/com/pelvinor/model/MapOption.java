/*
 * Groups a title, an int icon and a checked flag with a support-library Fragment and an Intent,
 * all as public mutable fields with no methods.
 */
package com.pelvinor.model;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class MapOption {
	public CharSequence title;
	public int icon;
	public boolean checked;
	public Fragment fragment;
	public Intent appIntent;
}
