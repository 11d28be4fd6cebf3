/*
 * A Gallery whose selected child, when it is a ZoomingImage, can be pinch-zoomed, zoomed by double
 * tap and panned, with scrolls passed to the gallery only when the image already shows an edge.
 * The touch listener tracks the two-finger distance for pinching and returns false so the gallery
 * still handles the event. onScroll chooses between panning the image and scrolling the gallery,
 * onFling turns any fling into a one-item step, and onTouchEvent feeds the double-tap detector and
 * re-fits the image on release. Screen sizes start from UiHelper and can be overridden.
 */
package com.pelvinor.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.pelvinor.R;
import com.pelvinor.utility.UiHelper;

public class ZoomingGallery extends Gallery {

	private ZoomingImage currentImage;
	private boolean touching;
	/**
	 * The usable height leaves out the drag bar and status bar, so fit tests compare against the
	 * visible area.
	 */
	private int screenHeight = UiHelper.screenHeight
			- UiHelper.getDimenPx(R.dimen.drag_bar) - UiHelper.getStatusBarHeight();
	private int screenWidth = UiHelper.screenWidth;
	private GestureDetector gestureDetector;

	public ZoomingGallery(Context context) {
		super(context);
		init();
	}

	public ZoomingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ZoomingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		gestureDetector=new GestureDetector(new GestureListener());
		this.setOnTouchListener(new OnTouchListener() {
			float distance;
			float scale;

			public boolean onTouch(View v, MotionEvent event) {
				// The selection can change between gestures, so the current image is looked up on
				// every event.
				View view = ZoomingGallery.this.getSelectedView();
				if (view instanceof ZoomingImage) {
					currentImage = (ZoomingImage) view;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						distance = 0;
						// The scale at press time is the base the pinch ratio multiplies; distance
						// 0 means the first two-finger move has not been seen yet.
						scale = currentImage.getScale();
					}

					if (event.getAction() == MotionEvent.ACTION_MOVE
							&& event.getPointerCount() == 2) {
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						// Distance between the two pointers.
						float value = (float) Math.sqrt(x * x + y * y);// pythagoras theorem

						if (distance == 0)
							distance = value;
						else {
							// New scale = start scale times current distance over first distance.
							// Example: start 1.0, first distance 200, now 300 gives 1.5. The pivot
							// is getX(1) + (getX(0) - getX(1)), which is pointer 0's position.
							currentImage.zoomToPoint(
									scale * (value / distance),
									event.getX(1) + x, event.getY(1) + y);
						}
					}
				}
				// Returning false lets the same event reach the gallery's own onTouchEvent.
				return false;
			}
		});
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		View view = ZoomingGallery.this.getSelectedView();

		if (view instanceof ZoomingImage) {
			currentImage = (ZoomingImage) view;

			// Index 2 is Matrix.MTRANS_X, the image's left edge on screen.
			int num=2;
			float[] f=new float[9] ;
			currentImage.getImageMatrix().getValues(f);
			float x=f[num];
			float finalWidth=currentImage.getScale()*currentImage.getImageWidth();
			float finalHeight=currentImage.getScale()*currentImage.getImageHeight();
			// When the zoomed image fits both dimensions, the whole scroll goes to the gallery,
			// which moves between items.
			if ((int) finalWidth <= screenWidth
					&& (int) finalHeight <= screenHeight) {
				super.onScroll(e1, e2, distanceX, distanceY);
			} else {
				float rstart=x;
				float rend=x+finalWidth;
				Rect mScrollRect = new Rect();
				currentImage.getGlobalVisibleRect(mScrollRect);
				// If the height fits, vertical distance is dropped; otherwise the image pans on
				// both axes.
				if ((int) finalHeight <= screenHeight) {
					// A positive distanceX means the finger moved left. The gallery scrolls if
					// this view is already shifted right of the screen's left edge or the image's
					// right edge is inside the screen; otherwise the image pans.
					if (distanceX > 0) {
						if (mScrollRect.left > 0) {
							super.onScroll(e1, e2, distanceX, 0);
						}else if (rend<screenWidth) {
							super.onScroll(e1, e2, distanceX, 0);
						}else{
							currentImage.translateBy(-distanceX, 0);
						}
					} else if (distanceX < 0) {
						// Mirror of the case above: the gallery takes over when the view's right
						// edge is left of the screen's edge or the image's left edge has come into
						// view.
						if (mScrollRect.right < screenWidth) {
							super.onScroll(e1, e2, distanceX, 0);
						}else if (rstart>0) {
							super.onScroll(e1, e2, distanceX, 0);
						}else{
							currentImage.translateBy(-distanceX, 0);
						}
					}
				} else {
					if (distanceX > 0) {
						if (mScrollRect.left > 0) {
							super.onScroll(e1, e2, distanceX, distanceY);
						}else if (rend<screenWidth) {
							super.onScroll(e1, e2, distanceX, distanceY);
						}else{
							currentImage.translateBy(-distanceX, -distanceY);
						}
					} else if (distanceX < 0) {
						if (mScrollRect.right < screenWidth) {
							super.onScroll(e1, e2, distanceX, distanceY);
						}else if (rstart>0) {
							super.onScroll(e1, e2, distanceX, distanceY);
						}else{
							currentImage.translateBy(-distanceX, -distanceY);
						}
					}
				}
			}

		} else {
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keyCode;
		// A finger ending right of where it started maps to DPAD_LEFT, the previous item; any
		// fling, however slow, moves exactly one item.
		if (isFlingRight(e1, e2))
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		else
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);

		View view = ZoomingGallery.this.getSelectedView();
		if (view instanceof ZoomingImage) {
			currentImage = (ZoomingImage) view;
		}
		// Returning true reports the fling as handled.
		return true;
	}
	
	private boolean isFlingRight(MotionEvent e1,MotionEvent e2){
		return e2.getX()>e1.getX();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to the detector so double taps are recognized.
		gestureDetector.onTouchEvent(event);
		touching = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			touching = false;
			View v = this.getSelectedView();
			if (v instanceof ZoomingImage) {
				currentImage = (ZoomingImage) v;
				float finalWidth=currentImage.getScale()*currentImage.getImageWidth();
				float finalHeight=currentImage.getScale()*currentImage.getImageHeight();
				// On release the image is re-centered or snapped to the view's edges.
				currentImage.fitInBounds(true, true);
				if ((int) finalWidth <= screenWidth
						&& (int) finalHeight <= screenHeight) {
				}
			}
		break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * True from any event until the next ACTION_UP.
	 */
	public boolean isTouching() {
		return touching;
	}

	public void setScreenWidth(int width) {
		this.screenWidth = width;
	}

	public void setScreenHeight(int height) {
		this.screenHeight = height;
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View v = ZoomingGallery.this.getSelectedView();
			if (v instanceof ZoomingImage){
				currentImage = (ZoomingImage) v;
				// Exact equality with the fit scale means the image is unzoomed, so a double tap
				// zooms toward 4 around the screen center over 200 ms. Otherwise it animates back
				// to fit. zoomToPoint clamps the target to the image's maxZoom.
				if (currentImage.getScale() == currentImage.getScaleRate()){
					currentImage.animateZoom(4f, screenWidth/2, screenHeight/2, 200);
				}
				else{
					// reset
					currentImage.animateZoom(currentImage.getScaleRate(), screenWidth/2, screenHeight/2, 200);
				}
			}
			return true;
		}
	}
}
