/*
 * TextView subclass with no behavior of its own: each of its three constructors passes its
 * arguments to the matching TextView constructor, so it can be built in code or inflated from
 * layout XML.
 */
package com.pelvinor.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
