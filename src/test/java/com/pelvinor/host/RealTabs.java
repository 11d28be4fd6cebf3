package com.pelvinor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric stands its own TabHost in for a TabActivity's and cannot start embedded activities;
 * Android uses the TabHost in the layout and starts each tab's activity inside it, with the
 * TabActivity as its parent, pausing the tab that is left and resuming the one shown (and the shown
 * one with the TabActivity). These shadows give the tests Android's behaviour.
 */
public class RealTabs {
	@Implements(TabActivity.class)
	public static class ShadowLayoutTabActivity extends ShadowActivityGroup {
		@RealObject TabActivity realActivity;

		@Implementation
		protected TabHost getTabHost() {
			return (TabHost) realActivity.findViewById(android.R.id.tabhost);
		}
	}

	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class ShadowEmbeddedActivities {
		@RealObject LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		private String current;
		private boolean currentResumed;

		/** As Android's single-activity mode: the tab being left is paused, the one shown is resumed. */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			if (current != null && !current.equals(id)) {
				dispatchPause(false);
			}
			ActivityController<? extends Activity> controller = started.get(id);
			if (controller == null) {
				controller = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				shadowOf(controller.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
				controller.create().start().postCreate(null);
				started.put(id, controller);
			}
			current = id;
			dispatchResume();
			return controller.get().getWindow();
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null && !currentResumed) {
				started.get(current).resume();
				currentResumed = true;
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null && currentResumed) {
				started.get(current).pause();
				currentResumed = false;
			}
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : started.get(current).get();
		}
	}
}
