/*
 * Supplies full-width ZoomingImage pages to a Gallery, one per entry in an image path array set
 * with setImageUrls. That array must be set before the gallery asks for a count or a view. Each
 * page is the screen height minus the status bar and drag bar; for example, 1920 - 60 - 100 = 1760
 * pixels. The zoom flag picks how images load: with zoom on, a bitmap is decoded from the drag
 * image directory and the image is told its area; with zoom off, UiHelper.loadImage fills it.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.ZoomingImage;

public class ZoomingGalleryAdapter extends BaseAdapter{
	private Context context;
	private String[] imageUrls;
	private ZoomingGalleryViewHolder holder;
	private int screenHeight;
	private int screenWidth;
	private int statusBarHeight;
	private int dragBarHeight;
	private boolean zoomEnabled;
	private Bitmap bitmap;

	public ZoomingGalleryAdapter(Activity _activity) {
		context = _activity;

		zoomEnabled = false;

		// Screen size and bar heights are read once here, so later changes are not seen by this
		// adapter.
		screenHeight = UiHelper.screenHeight;
		screenWidth = UiHelper.screenWidth;
		statusBarHeight = UiHelper.getStatusBarHeight();
		dragBarHeight = UiHelper.getDimenPx(R.dimen.drag_bar);
	}

	public View getView(int position, View view, ViewGroup parent) {
		holder = null;
		if (view == null) {
			Logger.logWarn("ZoomingGalleryAdapter", "v=null");
			holder = new ZoomingGalleryViewHolder();
		    holder.image = new ZoomingImage(context);
			Gallery.LayoutParams params;
			// The layout size is the same in both branches; zoom only adds telling the image its
			// area, and that is done only when a page is first created, so recycled pages keep
			// whatever they were given then.
			if (zoomEnabled) {
				holder.image.setScreenHeight(screenHeight - dragBarHeight - statusBarHeight);
				holder.image.setScreenWidth(screenWidth);
				params = new Gallery.LayoutParams(screenWidth, screenHeight - dragBarHeight - statusBarHeight);
			} else {
				params = new Gallery.LayoutParams(screenWidth, screenHeight - dragBarHeight - statusBarHeight);
			}
			holder.image.setLayoutParams(params);
			view = holder.image;
			view.setTag(holder);
		} else {
			holder = (ZoomingGalleryViewHolder) view.getTag();
		}
		Logger.logWarn("ZoomingGalleryAdapter", "position=" + position);
		// The zoom flag is checked again on every bind, so a recycled page switches loading path
		// if setZoomEnabled changed since it was created.
		if (zoomEnabled) {
			// The decoded bitmap is decoded here with 500 passed to decodeSampledBitmap; the field
			// keeps only the latest one.
			bitmap = AppFileUtil.decodeSampledBitmap(imageUrls[position], StoragePaths.dragImgDir, 500);
			holder.image.setImageBitmap(bitmap);
		} else {
			UiHelper.loadImage(false, imageUrls[position], holder.image, "drag");
		}
		return view;
	}

	public void setImageUrls(String[] _imageUrls) {
		this.imageUrls = _imageUrls;
	}

	public int getCount() {
		return imageUrls.length;
	}

	public Object getItem(int position) {
		// Items are identified by position alone; the path itself is not returned.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public void setZoomEnabled(boolean enabled) {
		this.zoomEnabled = enabled;
	}

	/**
	 * ViewHolder class, which hold all element inside View
	 */
	static class ZoomingGalleryViewHolder {
		protected ZoomingImage image;
	}
}
