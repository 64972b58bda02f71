/*
 * Public mutable holder that pairs a display title and icon with an Intent.
 */
package com.norletia.tnsgadai.others;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
