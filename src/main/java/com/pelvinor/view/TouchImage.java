/*
 * Fits a bitmap inside the measured view, then lets the user drag it with one finger and
 * pinch-zoom it between minZoom and maxZoom, clamping translation against computed scroll limits.
 * onMeasure derives the fit scale, centering offsets and scroll limits from the bitmap size stored
 * by setImageBitmap, so a bitmap should be set before measuring. The touch listener hands every
 * event to the scale detector first, whose listener switches touchMode to 2 and updates
 * currentZoom and the limits; dragging runs only in mode 1. A release under 3 pixels from the
 * press is reported as a click.
 */
package com.pelvinor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.pelvinor.utility.Logger;

public class TouchImage extends ImageView {

	/**
	 * The one matrix applied to the view: onMeasure resets it, and the drag and scale handlers
	 * post translations and scales onto it.
	 */
	Matrix imageMatrix = new Matrix();

	// mode flag
	int touchMode = 0; // 0: no touch 1: slide 2:zooming mode

	// 记录起始和移动的点
	PointF lastPoint = new PointF();
	/**
	 * downPoint stays at the gesture's start for tap detection on release, while lastPoint
	 * advances with each move so drag deltas are incremental.
	 */
	PointF downPoint = new PointF();

	/*
	 * Size Constant图片最小最大放大倍数
	 */
	float minZoom = 1f;
	float maxZoom = 2f;
	/**
	 * Relative to the fitted size from onMeasure, so 1 means the fitted image, not the bitmap's
	 * pixel size.
	 */
	float currentZoom = 1f;

	// meature bitmap size
	float bitmapWidth;
	float bitmapHeight;

	// meature image size
	float viewWidth;
	float viewHeight;

	// ( actual moving distance )
	float maxScrollX;
	/**
	 * The drag clamps keep each translation between -maxScroll and 0 on its axis.
	 */
	float maxScrollY;

	// actual display size of the image
	float imageDisplayWidth;
	float imageDisplayHeight;

	// The offset distance between edge and image
	float offsetX;
	float offsetY;

	Context context;

	ScaleGestureDetector scaleDetector;
	
	/**
	 * Reused by every getValues call so touch events do not allocate a new array.
	 */
	float[] matrixValues;
	public TouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);
		this.context = context;
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// This translation is replaced when onMeasure calls setScale.
		imageMatrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(imageMatrix);
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(new OnTouchListener() {

			
			public boolean onTouch(View view, MotionEvent event) {

				// The scale detector sees each event first; once a pinch begins it sets touchMode
				// to 2, which stops the drag branch below.
				scaleDetector.onTouchEvent(event);
				// 取得当前的Matirx值
				imageMatrix.getValues(matrixValues);
				// x and y are the image's current translation, and the clamps below test x + delta
				// and y + delta against it.
				float x=matrixValues[Matrix.MTRANS_X];
				float y=matrixValues[Matrix.MTRANS_Y];
				Logger.logWarn("TouchImage","x="+x+" ,y="+y);
				PointF curr = new PointF(event.getX(), event.getY());

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Logger.logWarn("TouchImage","ACTION_DOWN");
					lastPoint.set(event.getX(), event.getY());
					downPoint.set(lastPoint);
					touchMode = 1;
					break;

				case MotionEvent.ACTION_MOVE:

					if (touchMode == 1) // DRAG
					{
						Logger.logWarn("TouchImage","ACTION_MOVE, DRAG");
						float deltaX = curr.x - lastPoint.x;
						float deltaY = curr.y - lastPoint.y;
						// The zoomed size picks which axis may move: narrower than the view locks
						// horizontal motion, shorter locks vertical, otherwise both axes are
						// clamped.
						float scaleWidth = Math.round(imageDisplayWidth * currentZoom);
						float scaleHeight = Math.round(imageDisplayHeight * currentZoom);

						if (scaleWidth < viewWidth) {
							Logger.logWarn("TouchImage","ACTION_MOVE, scaleWidth < width");
							deltaX = 0;
							if (y + deltaY > 0)
							{
								// Example: y = -10 and deltaY = 25 would give 15, above 0, so
								// deltaY becomes 10 and the image stops at 0.
								deltaY = -y;
							}
							else if (y + deltaY < -maxScrollY)
							{
								// Example: maxScrollY = 100, y = -90, deltaY = -20 gives -110, so
								// deltaY becomes -10 and the image stops at -100.
								deltaY = -(maxScrollY + y);
							}
							if(deltaX >0)
							{
								Logger.logWarn("TouchImage","previous");
							}
							else if(deltaX <0)
							{
								Logger.logWarn("TouchImage","next");
							}
							Logger.logWarn("TouchImage","curr.x="+curr.x+",curr.y="+curr.y+",last.x="+lastPoint.x+",last.y"+lastPoint.y);
						} else if (scaleHeight < viewHeight) {
							Logger.logWarn("TouchImage","ACTION_MOVE, scaleHeight < height");
							deltaY = 0;
							if (x + deltaX > 0) {
								Logger.logWarn("TouchImage","previous");
								deltaX = -x;
							}
							else if (x + deltaX < -maxScrollX)
							{
								deltaX = -(maxScrollX + x);
								Logger.logWarn("TouchImage","next");
							}
						} else {
							Logger.logWarn("TouchImage","ACTION_MOVE, scaleHeight");
							if (x + deltaX > 0)
							{
								deltaX = -x;
							}
							else if (x + deltaX < -maxScrollX)
							{
								deltaX = -(maxScrollX + x);
							}
							if (y + deltaY > 0)
							{
								deltaY = -y;
							}
							else if (y + deltaY < -maxScrollY)
							{
								deltaY = -(maxScrollY + y);
							}
						}
						// 移动
						imageMatrix.postTranslate(deltaX, deltaY);
						// 记录最后一次的位置
						lastPoint.set(curr.x, curr.y);

					}
					break;

				case MotionEvent.ACTION_UP:
					Logger.logWarn("TouchImage","ACTION_UP");
					touchMode = 0;
					int xDiff = (int) Math.abs(curr.x - downPoint.x);
					int yDiff = (int) Math.abs(curr.y - downPoint.y);
					// Movement under 3 pixels on both axes counts as a tap and goes to
					// performClick, which reaches click listeners because the view is made
					// clickable.
					if (xDiff < 3 && yDiff < 3)
						TouchImage.this.performClick();
					break;

				case MotionEvent.ACTION_POINTER_UP:
					Logger.logWarn("TouchImage","ACTION_POINTER_UP");
					// Lifting one finger of a pinch ends dragging until the next ACTION_DOWN, so
					// the remaining finger does not jump the image.
					touchMode = 0;
					break;
				}

				setImageMatrix(imageMatrix);
				invalidate();
				return true;
			}

		});

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The stored size is what onMeasure divides by to find the fit scale.
		if(bm!=null){
			// Get the bitmap width and height
			bitmapWidth = bm.getWidth();
			bitmapHeight = bm.getHeight();
		}
	}

	public void setMaxZoom(float x) {
		maxZoom = x;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Logger.logWarn("listener", "ZOOM");
			touchMode = 2;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Each event's factor is held to [0.95, 1.05], so one event changes the zoom by at
			// most 5 percent.
			float mScaleFactor = (float) Math.min(
					Math.max(.95f, detector.getScaleFactor()), 1.05);
			float origScale = currentZoom;
			currentZoom *= mScaleFactor;
			if (currentZoom > maxZoom) {
				currentZoom = maxZoom;
				// Example: origScale 1.98, maxZoom 2 and a factor of 1.05 give 2.079, so
				// currentZoom becomes 2 and the factor becomes 2 / 1.98, about 1.0101, landing the
				// matrix exactly on the maximum.
				mScaleFactor = maxZoom / origScale;
			} else if (currentZoom < minZoom) {
				currentZoom = minZoom;
				mScaleFactor = minZoom / origScale;
			}

			// The overflow of the zoomed image past the view: with viewWidth 1000, offsetX 100 and
			// zoom 2, the 800-wide image becomes 1600, and 2000 - 1000 - 400 gives 600.
			maxScrollX = viewWidth * currentZoom - viewWidth - (offsetX * 2)
					* currentZoom;
			maxScrollY = viewHeight * currentZoom - viewHeight
					- (offsetY * 2) * currentZoom;
			Logger.logWarn("touch","saveScale="+currentZoom);
			// While either side of the zoomed image still fits the view, scaling pivots on the
			// view center; once both overflow, it pivots on the pinch focus.
			if (imageDisplayWidth * currentZoom <= viewWidth
					|| imageDisplayHeight * currentZoom <= viewHeight) {
				imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2,
						viewHeight / 2);
				// Only a shrinking step can pull an edge inward, so the translation is re-clamped
				// only then.
				if (mScaleFactor < 1) {
					imageMatrix.getValues(matrixValues);
					float x=matrixValues[Matrix.MTRANS_X];
					float y=matrixValues[Matrix.MTRANS_Y];
					if (mScaleFactor < 1) {
						// Only the axis that still overflows is clamped; the other stays where the
						// centered scale put it.
						if (Math.round(imageDisplayWidth * currentZoom) < viewWidth) {
							if (y < -maxScrollY)
								imageMatrix.postTranslate(0,
										-(y + maxScrollY));
							else if (y > 0)
								imageMatrix.postTranslate(0, -y);
						} else {
							if (x < -maxScrollX)
								imageMatrix.postTranslate(
										-(x + maxScrollX), 0);
							else if (x > 0)
								imageMatrix.postTranslate(-x, 0);
						}
					}
				}
			} else {
				imageMatrix.postScale(mScaleFactor, mScaleFactor,
						detector.getFocusX(), detector.getFocusY());
				imageMatrix.getValues(matrixValues);
				float x=matrixValues[Matrix.MTRANS_X];
				float y=matrixValues[Matrix.MTRANS_Y];

				if (mScaleFactor < 1) {
					if (x < -maxScrollX)
						imageMatrix.postTranslate(-(x + maxScrollX),0);
					else if (x > 0)
						imageMatrix.postTranslate(-x, 0);
					if (y < -maxScrollY)
						imageMatrix
								.postTranslate(0, -(y + maxScrollY));
					else if (y > 0)
						imageMatrix.postTranslate(0, -y);
				}
			}

			return true;

		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);


		// Sizes come straight from the measure specs rather than from the measured dimensions the
		// parent call settles on.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Scale the image to the best suitable size
		float scaleX, scaleY, scale;
		scaleX = viewWidth / bitmapWidth;
		scaleY = viewHeight / bitmapHeight;
		// The smaller ratio fits the whole bitmap. Example: view 1000x1600 and bitmap 500x500 give
		// scaleX 2 and scaleY 3.2, so scale 2 and a display size of 1000x1000.
		scale = Math.min(scaleX, scaleY);
		// After scale, actual display scale
		imageDisplayWidth = scale * bitmapWidth;
		imageDisplayHeight = scale * bitmapHeight;

		imageMatrix.setScale(scale, scale);
		setImageMatrix(imageMatrix);
		// Each measure pass rebuilds the matrix from scratch, so any zoom and pan are discarded
		// and zoom returns to 1.
		currentZoom = 1;

		// Get the distance between image and edge
		offsetY = (viewHeight - imageDisplayHeight);
		offsetX = (viewWidth - imageDisplayWidth);
		offsetY /= 2;
		// Half the leftover space centers the image; in the example above offsetX is 0 and offsetY
		// is (1600 - 1000) / 2 = 300.
		offsetX /= 2;
		imageMatrix.postTranslate(offsetX, offsetY);

		imageDisplayWidth = viewWidth - (offsetX * 2);
		imageDisplayHeight = viewHeight - (offsetY * 2);

		// actual moving distance
		maxScrollX = viewWidth * currentZoom - viewWidth - (offsetX * 2)
				* currentZoom;
		// Recomputed with currentZoom at 1, using the same formula that onScale applies after each
		// zoom change.
		maxScrollY = viewHeight * currentZoom - viewHeight - (offsetY * 2)
				* currentZoom;
		setImageMatrix(imageMatrix);
	} 


}
