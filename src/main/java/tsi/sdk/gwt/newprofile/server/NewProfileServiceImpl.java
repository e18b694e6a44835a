/*
 * Checks new-profile form input on the server: each validator returns null when the input is
 * acceptable and a user-facing message otherwise. Usernames are checked against the user manager,
 * emails through UserLookup, and captchas through CaptchaServlet.
 */
package tsi.sdk.gwt.newprofile.server;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;

import core.traction.Engine;
import core.traction.sdk.util.UserLookup;

import tsi.CaptchaServlet;
import tsi.sdk.gwt.newprofile.client.NewProfileService;

public final class NewProfileServiceImpl extends TractionServiceServlet implements NewProfileService {

    private static final long serialVersionUID = -5439568425171971156L;

    public NewProfileServiceImpl(final Configuration config) {
        super(config);
    }

    /**
     * One failure message serves both a missing captcha argument and a captcha that does not
     * match.
     */
    public static final String CAPTCHA_ERROR() {
        return "Sorry, please try again.";
    }

    @Override
    public java.lang.String validateUsername(String username) {
        if (Engine.admin.getUserManager().userExists(username)) { return "That username is already in use."; }

        return null;
    }

    @Override
    public java.lang.String validateEmail(String email) throws GwtTractionException {
        if (UserLookup.emailAddressIsAvailable(email)) {
            return null;
        } else {
            return i18n.core("newprofile_error_message_emails_already_in_use");
        }
    }

    @Override
    public java.lang.String validateCaptcha(String captcha_id, String captcha_text) {
        // A null id or null text returns the error without calling CaptchaServlet.matches.
        if (captcha_id == null || captcha_text == null) { return CAPTCHA_ERROR(); }

        if (CaptchaServlet.matches(captcha_id, captcha_text)) {
            return null;
        } else {
            return CAPTCHA_ERROR();
        }
    }
}
