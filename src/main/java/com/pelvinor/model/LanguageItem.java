package com.pelvinor.model;

/**
 * One entry of the language list: the locale code, its display name and whether it is the
 * current choice.
 */
public class LanguageItem {
	private String code;
	private String name;
	private boolean checked = false;

	public LanguageItem() {

	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
