/*
 * Animates a view's width and height linearly between two sizes over a default of 500 ms,
 * rewriting its layout params on each frame.
 */
package com.pelvinor.utility;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation
{
    private View view;
    private float toHeight;
    private float fromHeight;
    private float toWidth;
    private float fromWidth;

    public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight)
    {
        this.toHeight = toHeight;
        this.toWidth = toWidth;
        this.fromHeight = fromHeight;
        this.fromWidth = fromWidth;
        view = v;
        setDuration(500);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {

        // Linear interpolation: going from 100 to 300, an interpolatedTime of 0.5 gives 200. The
        // int cast below truncates fractions.
        float height =
                (toHeight - fromHeight) * interpolatedTime + fromHeight;
        float width =
                (toWidth - fromWidth) * interpolatedTime + fromWidth;
        // Edits the view's existing LayoutParams in place, so the view must already have params;
        // requestLayout makes the new size take effect.
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.height = (int) height;
        p.width = (int) width;
        view.requestLayout();
    }
}
