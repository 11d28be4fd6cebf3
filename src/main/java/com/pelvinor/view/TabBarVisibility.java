/*
 * Works on the tab widget of the running Main instance and does nothing if that instance or its
 * widget is null. Showing makes the bar and each tab visible and enabled before the slide-in
 * starts; hiding starts the slide-out and then sets the bar and each tab to GONE and disabled.
 */
package com.pelvinor.view;

import android.view.View;
import android.widget.TabWidget;

import com.pelvinor.main.Main;
import com.pelvinor.utility.UiHelper;

/**
 * Shows or hides the main tab bar with a slide animation.
 */
public class TabBarVisibility
{

	public static void setTabBarVisible(boolean set)
	{
		Main main = Main.getInstance();
		if (main != null)
		{
			TabWidget tc = main.getTabHost().getTabWidget();
			if (tc != null)
			{
				if (set)
				{
					tc.setVisibility(View.VISIBLE);;
					for(int i=0; i< tc.getChildCount(); i++)
					{
						tc.getChildAt(i).setEnabled(set);
						tc.getChildAt(i).setVisibility(View.VISIBLE);
					}
				}
				
				// Bottom animation
				tc.startAnimation((set == true) ? 
						UiHelper.slideInBottomAnim :
						UiHelper.slideOutBottomAnim );
				
				tc.setEnabled(set);
				if (!set)
				{
					tc.setVisibility(View.GONE);
					for(int i=0; i< tc.getChildCount(); i++)
					{
						tc.getChildAt(i).setEnabled(set);
						tc.getChildAt(i).setVisibility(View.GONE);
					}
				}

			}
		}
	}
}
