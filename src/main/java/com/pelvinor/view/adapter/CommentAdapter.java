/*
 * Binds each comment row to its avatar, user name, text and date, reusing a recycled row view when
 * the list supplies one. The date passes through formatDate, which turns a "yyyy-MM-dd" string
 * into "today", "yesterday" or a month-and-day label, and adds the year when it is not the current
 * year. The locale code is read once in the constructor, so every row built by this adapter uses
 * the same label style.
 */
package com.pelvinor.view.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.base.Application;
import com.pelvinor.model.CommentItem;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.RoundedAvatar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CommentAdapter extends ArrayAdapter<CommentItem> {
	
	/**
	 * Same list that was handed to the ArrayAdapter superclass, so getView reads the entries the
	 * adapter is counting.
	 */
	private ArrayList<CommentItem> comments;
	/**
	 * Read once at construction; a locale change after that is not seen until a new adapter is
	 * built.
	 */
	private String locale = "";
	
	public CommentAdapter(Activity activity, int resource,
			ArrayList<CommentItem> objects) {
		super(activity, resource, objects);
		this.comments = objects;
		
		locale = UiHelper.getLocaleCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every lookup below is null-checked, so the layout may leave out any of the four
			// views.
			view = inflater.inflate(R.layout.listitem_comment, null);
		}
		
		CommentItem current = comments.get(position);
		
		if (current != null) {
			
			RoundedAvatar avatar = (RoundedAvatar) view.findViewById(R.id.image_cmtitem);
			if (avatar != null) {
				UiHelper.loadImage(true, current.getUrl(), avatar, current.getId());
			}
			
			TextView userName = (TextView) view.findViewById(R.id.name_cmtitem);
			
			if (userName != null) {
				userName.setText(current.getUsername());
			}
			
			TextView comment = (TextView) view.findViewById(R.id.comment_cmtitem);
			if (comment != null) {
				comment.setText(current.getComment());
			}
			
			TextView date = (TextView) view.findViewById(R.id.date_cmtitem);
			if (date != null) {
				date.setText(formatDate(current.getDate()));
			}
		}
		
		return view;
	}
	
	@SuppressLint("SimpleDateFormat")
	private String formatDate(String date) {
		// Both reference points keep the current time of day, while the parsed date sits at
		// midnight. At 10:00 on day D, a comment dated D is not before D-1 10:00 and becomes
		// "today". One dated D-1 (midnight) is before D-1 10:00 but not before D-2 10:00 and
		// becomes "yesterday". D-2 falls through to the formatted branch.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		
		Calendar theDayBeforeYesterday = Calendar.getInstance();
		theDayBeforeYesterday.add(Calendar.DATE, -2);
		
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		
		try {
			// DateFormat.parse reads from the start of the string and ignores any trailing text
			// after the date.
			Date theDate = formatter.parse(date);
			
			Calendar theCal = Calendar.getInstance();
			theCal.setTime(theDate);
			
			if (!theCal.before(yesterday)) {
				date = Application.getInstance().getResources().getString(R.string.today);
			} else if (!theCal.before(theDayBeforeYesterday)) {
				date = Application.getInstance().getResources().getString(R.string.yesterday);
			} else {
				String currentYear = new SimpleDateFormat("yyyy").format(yesterday.getTime());
				String theYear = new SimpleDateFormat("yyyy").format(theCal.getTime());
				
				if (theYear.equals(currentYear)) {
					if (locale.equals("zh_TW") || locale.equals("zh_CN")) {
						date = new SimpleDateFormat("MM月dd日").format(theCal.getTime());
					} else {
						date = new SimpleDateFormat("MMM dd").format(theCal.getTime());
					}
				} else if(locale.equals("zh_TW") || locale.equals("zh_CN")){
					date = new SimpleDateFormat("yyyy年MM月dd日").format(theCal.getTime());
				} else {
					date = new SimpleDateFormat("MMM dd, yyyy").format(theCal.getTime());
				}
			}
		} catch (ParseException e) {}
		
		return date;
	}
}
