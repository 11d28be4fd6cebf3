/*
 * A Gallery that turns each fling into one DPAD key press, so a swipe moves a single item instead
 * of scrolling with momentum. Touch events go to Gallery first, are then logged, and update a
 * touching flag; flinging is raised only around the synthetic key press.
 */
package com.pelvinor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.pelvinor.utility.Logger;

@Deprecated
public class GuideGallery extends Gallery {

    private OnItemChangeListener onItemChangeListener;

    /**
     * True from ACTION_DOWN or ACTION_MOVE until ACTION_UP; ACTION_CANCEL leaves it unchanged.
     */
    private boolean touching;

    private boolean flinging;

    public GuideGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GuideGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideGallery(Context context) {
        super(context);
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                           final float velocityX, final float velocityY) {
        boolean scroll_right = isScrollingRight(e1, e2);
        int key_code;
        // A rightward swipe sends DPAD_LEFT and a leftward one DPAD_RIGHT, so content follows the
        // finger.
        if (scroll_right)
            key_code = KeyEvent.KEYCODE_DPAD_LEFT;
        else
            key_code = KeyEvent.KEYCODE_DPAD_RIGHT;
        flinging = true;
        onKeyDown(key_code, null);
        flinging = false;
        // super.onFling is never called and true is returned, so Gallery's own momentum scroll
        // does not run.
        return true;
    }

    /*
     * 判断是否向右滚动
     */
    private boolean isScrollingRight(final MotionEvent e1, final MotionEvent e2) {
        float x2 = e2.getX();
        float x1 = e1.getX();
        // Equal x positions count as leftward, which sends DPAD_RIGHT.
        return x2 > x1;
    }

    public interface OnItemChangeListener {
    }

    public void setOnItemChangeListener(
            final OnItemChangeListener onItemChangeListener) {
        this.onItemChangeListener = onItemChangeListener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        super.onTouchEvent(e);
        Logger.logWarn("Guide", "e1x=" + e.getX() + ",e1y=" + e.getY() + ",e1.action="
                + e.getAction() + ",e1.t=" + e.getEventTime());
        if (e.getAction() == MotionEvent.ACTION_DOWN
                || e.getAction() == MotionEvent.ACTION_MOVE) {
            touching = true;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            touching = false;
        }

        // Always true, so this view keeps receiving the rest of each gesture.
        return true;
    }
}
