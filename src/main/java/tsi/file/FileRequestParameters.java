package tsi.file;

import com.bralatix.sdk.UserAgent;

import core.traction.journal.atom.User_;

import tsi.auth.AuthException;

public interface FileRequestParameters {
	
	public String getMethod();
	
	/**
	 * Note that this requested path is <b>not the full request path</b>; see {@link #getFullRequestUrl()}.
	 * 
	 * <p>This request path usually includes a leading slash.
	 */
	public String getRequestedPath();

	/**
	 * May throw when the user cannot be authenticated.
	 */
	public User_ getUser() throws AuthException;
	
	public UserAgent getUserAgent();

	public String getFullRequestUrl();
}
