/*
 * Carries one media item's four text fields, set one by one; getThumb and getUrl return null until
 * their setters have run.
 */
package com.torderio.android.core.entity;

/**
 * A photo of the user on the server (/user/photos): its id, type, thumbnail URL and full URL.
 */
public class Media {

	private String id;
	private String type;
	private String thumb;
	private String url;

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
