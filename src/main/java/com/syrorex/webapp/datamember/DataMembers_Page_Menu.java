/*
 * Plain record of public fields describing one posted item, with no methods.
 */
package com.syrorex.webapp.datamember;

public class DataMembers_Page_Menu {
	public String messageId;
	public String posturl;
	public String imgurl;
	public String postdescription;
	public String postTitle;
	public String date;
	public String receiveId;
	public Long readDatetime;
}
