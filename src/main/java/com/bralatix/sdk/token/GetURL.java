package com.bralatix.sdk.token;

/**
 * A token providing access to a URL.
 */
public interface GetURL extends Token {
	/**
	 * Returns the URL to be linked to, if available.
	 * 
	 * @return the url to be linked to, or null
	 */
	public String getURL();
}
