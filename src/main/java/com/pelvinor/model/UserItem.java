/*
 * Holds one user entry: id, name, URL, a follow flag and an optional match code. Each constructor
 * fills a different subset, and fields left out keep Java defaults, so isFollow is false and
 * matchCode is null unless passed in or set.
 */
package com.pelvinor.model;

public class UserItem {
	private String userid;
	private String username;
	private String url;
	private boolean isFollow;
	private String matchCode;

	public UserItem() {

	}

	public UserItem(String userid, String username, String url, boolean follow) {
		this.userid = userid;
		this.username = username;
		this.url = url;
		this.isFollow = follow;
	}

	/**
	 * Leaves isFollow false and matchCode null.
	 */
	public UserItem(String userid, String username, String url) {
		this.userid = userid;
		this.username = username;
		this.url = url;
	}
	
	public UserItem(String userid, String username, String url, String code, boolean follow) {
		this.userid = userid;
		this.username = username;
		this.url = url;
		this.isFollow = follow;
		this.matchCode = code;
	}

	public String getUserid() {
		return userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFollow() {
		return isFollow;
	}

	public void setFollow(boolean isFollow) {
		this.isFollow = isFollow;
	}

	public String getMatchCode() {
		return matchCode;
	}
	
	public void setMatchCode(String code) {
		this.matchCode = code;
	}
	

}
