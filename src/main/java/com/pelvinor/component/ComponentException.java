/*
 * Checked exception carrying only a message, thrown by ComponentController.setComponentState.
 */
package com.pelvinor.component;

@Deprecated
public class ComponentException extends Exception {

	public ComponentException(String detailMessage) {
		super(detailMessage);
	}

}
