/*
 * Gson model for a server list: a protocol string plus named domains, each with a link and a
 * number. All fields carry @Expose, so they stay included when Gson is built to serialize only
 * exposed fields.
 */
package com.pelvinor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ServerList {
	
	@Expose
	@SerializedName("domain")
	public List<Domain> domain = new ArrayList<>();
	@Expose
	@SerializedName("protocol")
	public String protocol;
	
	public class Domain {
		@Expose
		@SerializedName("name")
		public String name;
		@Expose
		@SerializedName("link")
		public String link;
		@Expose
		@SerializedName("number")
		public String number;
	}

}
