/*
 * Shows a cancellable, title-less dialog whose single icon spins once shown. The constructor
 * builds the layout and records the new dialog in the static current slot. show starts an endless
 * rotation, a back press reaches onCancel, which stops the animation and dismisses, and dismiss
 * empties the slot only if this dialog still holds it.
 */
package com.pelvinor.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvinor.R;

/**
 * Dialog showing one spinning icon. The static current holds the most recently constructed
 * instance until it is dismissed.
 */
public class LoadingDialog extends Dialog implements DialogInterface.OnCancelListener {

	// 当前显示的dialog
	private static LoadingDialog current = null;

	/**
	 * Returns the last constructed dialog that has not yet been dismissed, or null; a dialog that
	 * was constructed but never shown is still returned.
	 */
	public static LoadingDialog getCurrent() {
		return current;
	}

	/**
	 * Created in the constructor and shared by show, which animates it, and onCancel, which stops
	 * the animation.
	 */
	private ImageView spinner;

	public LoadingDialog(Context context, int iconFile) {
		super(context, R.style.custom_loading_dialog);

		// The window attributes are read, changed and written back, so only the gravity changes
		// and the rest set by the style stays.
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.gravity = Gravity.CENTER_HORIZONTAL;
		getWindow().setAttributes(wl);

		// 去除title bar
		setTitle(null);
		// 支持back键返回
		setCancelable(true);
		// The dialog is its own cancel listener, so a cancellable back press lands in onCancel
		// below.
		setOnCancelListener(this);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		spinner = new ImageView(context);
		spinner.setImageResource(iconFile);
		ll.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		addContentView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		
		// Set on construction and cleared when this dialog is dismissed.
		current = this;
	}

	/**
	 * 显示dialog
	 */
	@Override
    public void show() {
		try{
			super.show();
	        // A pivot of 0.5 relative to itself on both axes turns the icon about its own center
	        // instead of its top-left corner.
	        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        LinearInterpolator lin = new LinearInterpolator();
	        rotateAnimation.setInterpolator(lin);
	        // 无限循环
	        rotateAnimation.setRepeatCount(-1);
	        // 每3秒转一圈
	        rotateAnimation.setDuration(3000);
	        spinner.setAnimation(rotateAnimation);
	        spinner.startAnimation(rotateAnimation);
		}catch (Exception e) {
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
        // 取消动画
    	spinner.clearAnimation();
		// Here dialog is this instance, so the overridden dismiss below runs and also releases
		// current.
		dialog.dismiss();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The identity check keeps a newer dialog registered: if A is built, then B, dismissing A
		// leaves current pointing at B.
		if (current == this) {
			current = null;
		}
	}
}
