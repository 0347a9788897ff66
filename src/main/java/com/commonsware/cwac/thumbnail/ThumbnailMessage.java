package com.commonsware.cwac.thumbnail;

import android.util.Log;
import android.widget.ImageView;

/**
 * Simple container for thumbnail messages.
 * 
 */
public class ThumbnailMessage {
	/**
	 * Holds the cache key, target view and source URL for one thumbnail. Only the key is set at
	 * construction; the others start null.
	 */
	private String key = null;
	private ImageView image = null;
	private String url = null; 
	/**
	 * The key is used to associate this message with a cache
	 * record.
	 * @param key
	 */
	public ThumbnailMessage(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public ImageView getImageView() {
		return image;
	}

	/**
	 * The ImageView to bind the bitmap to.
	 * @param image
	 */
	public void setImageView(ImageView image) {
		this.image = image;
	}

	public String getUrl() {
		// Logs on every read. String.valueOf prints "null" rather than throwing when no URL has
		// been set.
		Log.d("commonsware.thumbnailMessage", String.valueOf(url));
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
