package com.pelvinor.model;

/**
 * One address-book contact matched against the server. The member fields (user id, user name and
 * avatar url) come from UserItem. status "0" means the contact is not a member and can be invited.
 */
public class ContactsItem extends UserItem {
	private int id;
	private String name;
	private String mobile1 = "";
	private String mobile2 = "";
	private String email1 = "";
	private String email2 = "";
	private String status;

	public ContactsItem(String name, String status) {
		this.name = name;
		this.status = status;
	}

	/**
	 * The argument order follows the columns of the contacts cache table.
	 */
	public ContactsItem(int id, String name, String mobile1, String mobile2, String email1,
			String email2, String userId, String username, String profileImgURL, String status) {
		super(userId, username, profileImgURL);
		this.id = id;
		this.name = name;
		this.mobile1 = mobile1;
		this.mobile2 = mobile2;
		this.email1 = email1;
		this.email2 = email2;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public String getMobile1() {
		return mobile1;
	}

	public void setMobile1(String mobile1) {
		this.mobile1 = mobile1;
	}

	public String getMobile2() {
		return mobile2;
	}

	public void setMobile2(String mobile2) {
		this.mobile2 = mobile2;
	}

	public String getEmail1() {
		return email1;
	}

	public void setEmail1(String email1) {
		this.email1 = email1;
	}

	public String getEmail2() {
		return email2;
	}

	public void setEmail2(String email2) {
		this.email2 = email2;
	}

	public String getStatus() {
		return status;
	}

}
