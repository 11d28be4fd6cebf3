package com.pelvinor.model;

/**
 * One row of the friend list. status is "0" when a request was sent, "1" for a friend and "2"
 * when a request was received (msg then holds its message). A userid of "401" marks an expired
 * session.
 */
public class FriendListItem {
	private String userid;
	private String username;
	private String url;
	private String msg;
	private String status;

	public FriendListItem(String userid, String username, String url, String msg, String status) {
		this.userid = userid;
		this.username = username;
		this.url = url;
		this.msg = msg;
		this.status = status;
	}

	public String getUserid() {
		return userid;
	}

	public String getUsername() {
		return username;
	}

	public String getUrl() {
		return url;
	}

	public String getMsg() {
		return msg;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
