package com.syrorex.webapp.datamember;

/**
 * One bookmark row: its title, link and the link's host.
 */
public class DataList_Bookmarks {
	public String Bookmark_title;
	public String Bookmark_link;
	/**
	 * This holds a host name only, not a full link.
	 */
	public String Host_url;
}
