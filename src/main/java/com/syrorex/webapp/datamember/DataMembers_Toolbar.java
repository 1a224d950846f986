package com.syrorex.webapp.datamember;

/**
 * One bottom toolbar button: its image and the link it loads.
 */
public class DataMembers_Toolbar {
	/**
	 * imgurl is null when the entry's image is JSON null. value is "" when the entry has no link.
	 */
	public String imgurl;
	public String value;
}
