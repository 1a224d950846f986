/*
 * A plain holder for one app menu row's title, content, URL, value, image and view type. The
 * fields are public, and the accessors only get or set them.
 */
package com.syrorex.webapp.datamember;

/**
 * One app menu row; view type 0 is a title row, 1 a link row.
 */
public class MenuLinkData {
	public String postTitle;
	public String postContent;
	public String posturl;
	public String value;
	public String imgurl;
	/**
	 * viewType is 0 until it is set.
	 */
	public int viewType;

	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}

	public String getPostContent() {
		return postContent;
	}

	public void setPostContent(String postContent) {
		this.postContent = postContent;
	}

	public void setPosturl(String posturl) {
		this.posturl = posturl;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
