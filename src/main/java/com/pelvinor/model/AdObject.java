package com.pelvinor.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the cms ad.php reply, for example {"code":"0","show":"true","url":"..."}. An ad is
 * shown only for code "0" with show "true"; url is the ad image address. code and show default to
 * "" so a reply without them is simply not shown.
 */
public class AdObject {
	@SerializedName("code")
	private String code = "";
	@SerializedName("show")
	private String show = "";
	@SerializedName("url")
	private String url;

	public String getCode() {
		return code;
	}

	public String getShow() {
		return show;
	}

	public String getUrl() {
		return url;
	}

}
