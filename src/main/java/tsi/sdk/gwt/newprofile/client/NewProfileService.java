/*
 * GWT RPC interface whose three methods each take user input and return a String; validateEmail
 * may also throw GwtTractionException.
 */
package tsi.sdk.gwt.newprofile.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.traction.client.GwtTractionException;

/**
 * The client side stub for the RPC service.
 */
public interface NewProfileService extends RemoteService {
	String validateUsername(String username);

	String validateEmail(String email) throws GwtTractionException;

	String validateCaptcha(String captcha_id, String captcha_text);
}
