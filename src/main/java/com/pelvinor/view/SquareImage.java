/*
 * An ImageView that measures itself square, passing the width spec as both dimensions, or, when
 * shortEdge is set, whichever spec has the smaller size.
 */
package com.pelvinor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImage extends ImageView {

	/**
	 * False by default, so the width sets the side until setShortEdge(true).
	 */
	private boolean shortEdge =false;
	
	public SquareImage(Context context) {
		super(context);
	}

	public SquareImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(shortEdge){
			// This compares only the sizes of the MeasureSpec values, not the mode bits.
			if(MeasureSpec.getSize(heightMeasureSpec) < MeasureSpec.getSize(widthMeasureSpec)){
				super.onMeasure(heightMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}else{
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
	   	
	}
	
	/**
	 * Takes effect on the next measure pass.
	 */
	public void setShortEdge(boolean shortEdge){
		this.shortEdge = shortEdge;
	}
	

}
