package tsi.sdk.gwt.newprofile.server;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;

import core.traction.Engine;
import core.traction.sdk.util.UserLookup;

import tsi.CaptchaServlet;
import tsi.sdk.gwt.newprofile.client.NewProfileService;

/**
 * The server side implementation of the RPC service.
 */
public class NewProfileServiceImpl extends TractionServiceServlet implements NewProfileService {

  // just a convenience constant for comparing against
  public static final String CAPTCHA_ERROR() { return "Sorry, please try again."; }

  /**
   * Returns null if the username is good, otherwise an error message
   */
  public String validateUsername(String username) {
    // A null result means the username is acceptable; any non-null string is the message shown to
    // the user.
    if (Engine.admin.getUserManager().userExists(username)) {
      return "That username is already in use.";
    }
    return null;
  }

  /**
   * Returns null if the email is good, otherwise an error message
   */
  public String validateEmail(String email) throws GwtTractionException {
      if (UserLookup.emailAddressIsAvailable(email)) {
          return null;
      } else {
          return i18n.core("newprofile_error_message_emails_already_in_use");
      }
  }

  // validates the captcha
  public String validateCaptcha(String captcha_id, String captcha_text) {
    // A missing id or text is answered with the same message as a wrong answer, so the two cases
    // look alike to the caller.
    if (captcha_id == null || captcha_text == null) {
      return CAPTCHA_ERROR();
    } else {
      if (CaptchaServlet.matches(captcha_id, captcha_text)) {
        return null;
      } else {
        return CAPTCHA_ERROR();
      }
    }
  }
}
