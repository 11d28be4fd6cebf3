/*
 * Keeps the rotate animation turning by starting it again from its end callback while looping is
 * true; clearing looping lets the current pass finish and stop, and the callback then sets the
 * flag back to true for the next start.
 */
package com.pelvinor.view;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvinor.R;

public class LoopingRotation
{
	public boolean looping = true;
	public Animation rotateAnimation;
	
	public LoopingRotation(Context context)
	{
		rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
		// With no repeats every pass ends, so onAnimationEnd runs after each turn and decides
		// whether to restart.
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setAnimationListener(animationListener);
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() 
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (looping == true )
			{
				rotateAnimation.reset();
				rotateAnimation.start();
			} else {
				looping = true;
			}
		}
	};

}
