/*
 * A TabHost that reports a tap on the tab already selected to an OnSameClickListener instead of
 * selecting it again; any other index switches tabs normally.
 */
package com.pelvinor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class ReclickableTabHost extends TabHost
{
     public interface OnSameClickListener
     {
          void onSameTabClick (int tabIndex);
     }

     public ReclickableTabHost (final Context context)
     {
          super(context);
     }

     public ReclickableTabHost (final Context context, final AttributeSet attrs)
     {
          super(context, attrs);
     }

     @Override
     public void setCurrentTab (final int index)
     {
          // On a repeat tap super is skipped, so no tab change occurs; with no listener set, the
          // call does nothing.
          if (index == getCurrentTab())
          {
            if (this.sameClickListener != null)
            {
              this.sameClickListener.onSameTabClick(index);
            }
          }
          else
          {
            super.setCurrentTab(index);
          }
     }

     public void setOnSameClickListener (final OnSameClickListener sameClickListener)
     {
          this.sameClickListener = sameClickListener;
     }

     /**
      * Package-private; null until setOnSameClickListener is called.
      */
     OnSameClickListener sameClickListener;
}
