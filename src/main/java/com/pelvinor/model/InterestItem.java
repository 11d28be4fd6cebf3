package com.pelvinor.model;

/**
 * One selectable interest tag: its localized name, its icon url and whether it is picked.
 */
public class InterestItem {
	private String name;
	private String url;
	private boolean checked;

	public InterestItem(String name, String url, boolean checked) {
		this.name = name;
		this.url = url;
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
