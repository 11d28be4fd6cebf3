/*
 * Supplies the rows of a crop-application chooser, showing each option's icon and title in the
 * crop_selector layout. Recycled row views are reused, and the inflater is created once in the
 * constructor from the given context.
 */
package com.pelvinor.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.model.CropOption;

import java.util.ArrayList;

public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	private ArrayList<CropOption> options;
	private LayoutInflater inflater;

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		super(context, R.layout.crop_selector, options);
		this.options = options;
		// Created once so getView does not look up the inflater service on every row.
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Only a new row is inflated; a recycled one is simply rebound to the option at this
		// position.
		if (view == null) {
			view = inflater.inflate(R.layout.crop_selector, null);
		}
		CropOption option = options.get(position);

		if (option != null) {
			((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(option.icon);
			((TextView) view.findViewById(R.id.tv_name)).setText(option.title);
		} else {
			return null;
		}
		return view;
	}
}
