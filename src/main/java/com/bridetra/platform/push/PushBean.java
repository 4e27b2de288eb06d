/*
 * Holds one pushed message's fields, filled through setters. DkNotificationHelper.show reads title
 * and content for the text and url for the tap target. When url is empty, it reads pkgName for the
 * app to launch.
 */
package com.bridetra.platform.push;

/**
 * A pushed message: what the notification shows and what a tap opens.
 */
public class PushBean {
	private String content;
	private String iconurl;
	private String id;
	private String pkgName;
	private String title;
	private String url;
	private String type;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIconurl() {
		return iconurl;
	}

	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setType(String type) {
		this.type = type;
	}
}
