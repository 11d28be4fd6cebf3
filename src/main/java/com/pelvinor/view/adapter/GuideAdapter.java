/*
 * Supplies the pages of a guide from parallel arrays of resource ids, one entry per position,
 * which callers must set before the list asks for views. getView inflates or reuses a guide_item
 * view. It shows an animated background at position 1 and a still image elsewhere, sizes the image
 * to itemWidth while keeping the bitmap's aspect ratio, and fills in a title and a body text.
 */
package com.pelvinor.view.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinor.R;

public class GuideAdapter extends BaseAdapter {

	private Context context;
	private Integer[] textIds;
	private Integer[] titleIds;
	private Integer[] imageIds;
	private Integer[] backgroundIds;
	private AnimationDrawable animation;
	private Integer spacing;
	private Integer itemWidth;
	private View.OnClickListener clickListener;

	public GuideAdapter(Context c) {
		context = c;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = null;
		if (convertView == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.guide_item, null);
		}

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.image_guide);
		// the second page shows an animation instead of a still image
		if (position == 1) {
			animation = null;
			imageView.setImageDrawable(null);
			// backgroundIds[1] must name an animation-list drawable, or the cast to
			// AnimationDrawable fails. The image is cleared first so it does not cover the
			// animated background.
			imageView.setBackgroundResource(backgroundIds[position]);
			animation = (AnimationDrawable) imageView.getBackground();
			animation.start();
		} else {
			// Clearing the background matters for a recycled view that last showed the animation
			// at position 1.
			imageView.setBackgroundResource(0);
			imageView.setImageResource(imageIds[position]);
		}

		// The size always comes from imageIds, even at position 1, so that entry must be a bitmap.
		// Example: with itemWidth 600 and a bitmap 400 wide and 300 high, ratio is 0.75 and the
		// image becomes 600 by 450.
		BitmapDrawable drawable = (BitmapDrawable) context.getResources()
				.getDrawable(imageIds[position]);
		double ratio = (double) drawable.getBitmap().getHeight()
				/ (double) drawable.getBitmap().getWidth();
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
				itemWidth, (int) (itemWidth * ratio));
		imageParams.gravity = Gravity.CENTER;

		imageView.setLayoutParams(imageParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		TextView Item_guide = (TextView) convertView
				.findViewById(R.id.item_guide);
		Item_guide.setText(titleIds[position]);
		TextView Text_guide = (TextView) convertView
				.findViewById(R.id.text_guide);
		Text_guide.setText(textIds[position]);
		// Only position 3 is clickable; other positions set null so a recycled view does not keep
		// the listener.
		if (clickListener != null && position == 3)
			imageView.setOnClickListener(clickListener);
		else
			imageView.setOnClickListener(null);

		return convertView;
	}

	public void setSpacing(Integer sp) {
		spacing = sp;
	}

	public void setImageIds(Integer[] ids) {
		imageIds = ids;
	}

	public void setBackgroundIds(Integer[] ids) {
		backgroundIds = ids;
	}

	public void setTitleIds(Integer[] ids) {
		titleIds = ids;
	}

	public void setTextIds(Integer[] ids) {
		textIds = ids;
	}

	public void setItemWidth(Integer width) {
		itemWidth = width;
	}

	/**
	 * setImageIds must be called before the adapter is attached, since the count reads that
	 * array's length.
	 */
	public int getCount() {
		return imageIds.length;
	}

	public Object getItem(int arg0) {
		return arg0;
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public void setClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}
}
