/*
 * Plain holder of a display title, an icon Drawable and an Intent, with public fields and no
 * behavior.
 */
package com.pelvinor.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
