/*
 * Fits a bitmap to the screen area and supports zoom and pan through two matrices: baseMatrix,
 * which no code here changes, and suppMatrix, which receives every zoom and translation; their
 * product is applied as the image matrix. setImageBitmap records the bitmap size, computes the fit
 * scale, centers and zooms to fit, then sets the zoom ceiling to twice the fit scale. getScale
 * reads suppMatrix's x scale and also sets the zoom floor to the fit scale, and zoomToPoint clamps
 * between floor and ceiling. fitInBounds centers the image or snaps it to the edges, and
 * animateZoom steps zoomToPoint on the handler.
 */
package com.pelvinor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.pelvinor.R;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.UiHelper;

public class ZoomingImage extends ImageView {
	/**
	 * Assigned only in getMatrixValue, where it becomes the fit scale each time a matrix value is
	 * read.
	 */
	float minZoom;
	private float scaleRate;

	/**
	 * getImageViewMatrix applies baseMatrix first and then suppMatrix.
	 */
	protected Matrix baseMatrix = new Matrix();
	protected Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();

	/**
	 * Shared scratch array that each getMatrixValue call overwrites.
	 */
	private final float[] matrixValues = new float[9];

	protected Bitmap bitmap = null;

	private int screenHeight;
	private int screenWidth;

	private int imageHeight;
	private int imageWidth;

	int anchorX = -1;
	int anchorY = -1;
	float maxZoom = 4f;

	/**
	 * Bound to the thread that constructs the view; animateZoom posts its frames here.
	 */
	protected Handler handler = new Handler();

	float zoomOffset = 0;

	public ZoomingImage(final Context context) {
		super(context);
		screenHeight = UiHelper.screenHeight
				- UiHelper.getDimenPx(R.dimen.drag_bar) - UiHelper.getStatusBarHeight();
		screenWidth = UiHelper.screenWidth;
		// Without given dimensions the image size defaults to the screen area, so the fit scale is
		// 1 until a bitmap is set.
		imageHeight = screenHeight;
		imageWidth = screenWidth;
		initScaleType();
	}

	public ZoomingImage(final Context context, int width, int height) {
		super(context);
		screenHeight = UiHelper.screenHeight
				- UiHelper.getDimenPx(R.dimen.drag_bar) - UiHelper.getStatusBarHeight();
		screenWidth = UiHelper.screenWidth;
		imageHeight = height;
		imageWidth = width;
		initScaleType();
	}

	public ZoomingImage(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		screenHeight = UiHelper.screenHeight
				- UiHelper.getDimenPx(R.dimen.drag_bar) - UiHelper.getStatusBarHeight();
		screenWidth = UiHelper.screenWidth;

		imageHeight = screenHeight;
		imageWidth = screenWidth;
		initScaleType();
	}

	public ZoomingImage(final Context context, final AttributeSet attrs,
			int width, int height) {
		super(context, attrs);
		screenWidth = UiHelper.screenWidth;
		screenHeight = UiHelper.screenHeight
				- UiHelper.getDimenPx(R.dimen.drag_bar) - UiHelper.getStatusBarHeight();
		imageHeight = height;
		imageWidth = width;

		initScaleType();
	}

	// Scale at which the whole image fits the screen
	private void updateScaleRate() {
		// Example: screen 1080x1600 and image 2160x1600 give min(0.5, 1.0) = 0.5, fitting the
		// width.
		scaleRate = Math.min(screenWidth / (float) imageWidth, screenHeight
				/ (float) imageHeight);
	}

	// Scale at which the whole image fits the screen
	public float getScaleRate() {
		return scaleRate;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int width) {
		imageWidth = width;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int height) {
		imageHeight = height;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		// The first back press is only tracked, so onKeyUp can decide whether back is used to zoom
		// out.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
				&& !event.isCanceled() && getScale() > 1f) {
			zoomToCenter(1f);
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	/**
	 * Sets the image, then centers it and scales it to fit the screen.
	 */
	@Override
	public void setImageBitmap(final Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		Logger.logWarn("ImageViewTouchBase", "setImageBitmap");
		if (bitmap != null) {
			this.bitmap = bitmap;
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			// The fit scale has to be updated before zoomToFit reads it and before the ceiling is
			// derived from it.
			updateScaleRate();
			layoutToCenter();
			Logger.logWarn("ImageViewTouchBase", "getScaleRate()="
					+ getScaleRate() + ",mMaxZoom=" + maxZoom);
			zoomToFit();
			Logger.logWarn("ImageViewTouchBase", "getWidth=" + imageWidth
					+ ",getHeight=" + imageHeight);
			// Replaces the initial ceiling of 4, so double-tap targets above twice the fit scale
			// are clamped.
			maxZoom = getScaleRate() * 2;
		}
	}

	public void fitInBounds(boolean consX, boolean consY) {
		float deltaX = 0;
		float deltaY = 0;
		if (bitmap != null) {
			Matrix m = getImageViewMatrix();
			// Mapping the bitmap bounds through the combined matrix gives the image's on-screen
			// rectangle.
			RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			m.mapRect(rect);
			float height = rect.height();
			float width = rect.width();
			if (consY) {
				int viewHeight = getHeight();
				if (height < viewHeight) {
					// Smaller than the view: center it. Example: view height 1000, image height
					// 600 with top 100 gives 400 / 2 - 100 = 100, moving the top to 200.
					deltaY = (viewHeight - height) / 2 - rect.top;
				} else if (rect.top > 0) {
					// Larger than the view: close a gap at the top, or else at the bottom.
					deltaY = -rect.top;
				} else if (rect.bottom < viewHeight) {
					deltaY = getHeight() - rect.bottom;
				}
			}
			if (consX) {
				int viewWidth = getWidth();
				if (width < viewWidth) {
					// Same rules horizontally: center when narrower, otherwise close a gap at the
					// left, or else at the right.
					deltaX = (viewWidth - width) / 2 - rect.left;
				} else if (rect.left > 0) {
					deltaX = -rect.left;
				} else if (rect.right < viewWidth) {
					deltaX = viewWidth - rect.right;
				}
			}
			translateBy(deltaX, deltaY);
			setImageMatrix(getImageViewMatrix());
		}
	}

	private void initScaleType() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void layoutToCenter() {
		// Current scaled image size
		float width = imageWidth * getScale();
		float height = imageHeight * getScale();

		float fill_width = (float) screenWidth - width;
		float fill_height = (float) screenHeight - height;
		float tran_width = fill_width / 2;
		float tran_height = fill_height / 2;
		Logger.logWarn("ImageViewTouchBase", "layoutToCenter height=" + height
				+ ",width=" + width + ",fill_width=" + fill_width
				+ ",fill_height=" + fill_height + ",tran_width=" + tran_width
				+ ",tran_height=" + tran_height);
		translateBy(tran_width, tran_height);
		setImageMatrix(getImageViewMatrix());
	}

	protected float getMatrixValue(Matrix matrix, int whichValue) {
		matrix.getValues(matrixValues);
		// Reading any value also refreshes the zoom floor.
		minZoom = getScaleRate();
		return matrixValues[whichValue];
	}

	protected float getMatrixScaleX(Matrix matrix) {
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}

	protected float getScale() {
		return getMatrixScaleX(suppMatrix);
	}

	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	protected void zoomToPoint(float scale, float x, float y) {
		if (scale > maxZoom) {
			scale = maxZoom;
		} else if (scale < minZoom) {
			scale = minZoom;
		}
		float oldScale = getScale();
		// postScale multiplies the current scale, so the ratio is used. Example: current 0.5 and
		// target 1.0 give 2.
		float deltaScale = scale / oldScale;
		suppMatrix.postScale(deltaScale, deltaScale, x, y);
		setImageMatrix(getImageViewMatrix());
	}

	protected void zoomToFit() {
		float fit_scale = getScaleRate();
		float oldScale = getScale();
		float deltaScale = fit_scale / oldScale;
		Logger.logWarn("ImageViewTouchBase", "zoomTo scale=" + fit_scale
				+ ",oldScale=" + oldScale + ",deltaScale=" + deltaScale);
		// Fitting pivots on the center of the screen area.
		suppMatrix.postScale(deltaScale, deltaScale, screenWidth / 2,
				screenHeight / 2);
		setImageMatrix(getImageViewMatrix());
	}

	protected void animateZoom(final float scale, final float x, final float y,
			final float durationms) {
		// Linear rate. Example: from 0.5 to 2 over 200 ms is 0.0075 per ms.
		final float incrementPerMs = (scale - getScale()) / durationms;
		final float oldScale = getScale();
		final long startTime = System.currentTimeMillis();

		handler.post(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				// Elapsed time is capped at the duration, so the last frame lands exactly on the
				// target scale.
				float currentMs = Math.min(durationms, now - startTime);
				float target = oldScale + (incrementPerMs * currentMs);
				zoomToPoint(target, x, y);
				// Each frame is re-fitted so edges stay snapped while zooming.
				fitInBounds(true, true);
				if (currentMs < durationms) {
					// The runnable reposts itself until the duration has passed.
					handler.post(this);
				}
			}
		});
	}

	protected void zoomToCenter(float scale) {
		zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void translateBy(float x, float y) {
		// Post-translation shifts in screen pixels after the existing scale.
		suppMatrix.postTranslate(x, y);
		setImageMatrix(getImageViewMatrix());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
}
