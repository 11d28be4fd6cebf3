package com.pelvinor.component;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Implementations change a component's enabled state or list components. setComponentState reports
 * failure by throwing ComponentException, not by returning a status.
 */
public interface ComponentController {

	/**
	 * Change the enabled state of any component in the system
	 * to enabled:
	 * PackageManager.COMPONENT_ENABLED_STATE_DEFAULT or
	 * PackageManager.COMPONENT_ENABLED_STATE_ENABLED
	 * or
	 * disabled:
	 * PackageManager.COMPONENT_ENABLED_STATE_DISABLED
	 * @throws ComponentException
	 *
	 */
	public void setComponentState(Context context,ComponentName component, int enabledState) throws ComponentException;

	/**
	 * List all components in the system
	 *
	 */
	public List<String> listComponents();
	
}
