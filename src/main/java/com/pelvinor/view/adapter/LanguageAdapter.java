/*
 * Lists LanguageItem entries as rows showing the language name, with a check mark shown only for
 * checked items. Row views are reused through a holder kept in each view's tag.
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
import com.pelvinor.model.LanguageItem;

import java.util.ArrayList;

public class LanguageAdapter extends ArrayAdapter<LanguageItem> {
	private static class LanguageViewHolder {
		protected TextView name;
		protected ImageView checked;
	}

	private ArrayList<LanguageItem> items = null;
	private LayoutInflater inflater;

	public LanguageAdapter(Context context,
			ArrayList<LanguageItem> listLanguage) {
		super(context, R.layout.change_language_listitem, listLanguage);
		this.items = listLanguage;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LanguageViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.change_language_listitem, null);
			viewHolder = new LanguageViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.checked = (ImageView) convertView
					.findViewById(R.id.checked);
			convertView.setTag(viewHolder);

		} else {
			// A recycled row already carries its holder, so the view lookups are not repeated.
			viewHolder = (LanguageViewHolder) convertView.getTag();
		}
		viewHolder.name.setTag(Integer.valueOf(position));

		LanguageItem item = items.get(position);
		// A null entry skips binding, so the row keeps whatever it displayed before.
		if (item != null) {
			viewHolder.name.setText(item.getName());
			if (item.isChecked()) {
				// Visibility is set in both branches because a recycled row may still show the
				// mark from another language.
				viewHolder.checked.setVisibility(View.VISIBLE);
			} else
				viewHolder.checked.setVisibility(View.GONE);

		}

		return convertView;
	}
}
