/*
 * Mirrors NewProfileService for asynchronous calls: each method takes the same arguments plus an
 * AsyncCallback that receives the String result.
 */
package tsi.sdk.gwt.newprofile.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>NewProfileService</code>.
 */
public interface NewProfileServiceAsync {
	void validateUsername(String username, AsyncCallback<String> callback);

	void validateEmail(String email, AsyncCallback<String> callback);

	void validateCaptcha(String captcha_id, String captcha_text,
			AsyncCallback<String> callback);
}
