/*
 * Builds the email that carries a one-time login link. createInstance addresses an SMTP help
 * message to the given address, or to the user's preferred email when that is null, and passes it
 * to the parent class. The overrides supply the subject, the body and a log line once the message
 * is sent. The body renders an SDL template with the login URL, and the URL holds the key as its
 * "lk" parameter.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;
import core.traction.sdk.mail.MailMessage;

import tsi.sdk.Context_;
import tsi.sdk.TractionUrl_;
import tsi.sdk.form.LoginFormParser;
import tsi.view.URLspec;

public final class OneTimeLoginMessage extends AbstractSpecialLoginMessage {

    public static final OneTimeLoginMessage createInstance(Context_ ctx, User_ user, String sendToAddress) throws AddressException {
        SmtpMessage msg = ctx.sdkFactory().createSmtpMessage(MailMessage.Type.HELP);
        if (sendToAddress == null) {
            sendToAddress = user.getUserDataInterpreter().getPreferredEmail();
        }
        msg.addRecipient(sendToAddress,
                Message.SupportedRecipientType.TO);

        return new OneTimeLoginMessage(ctx, user, sendToAddress, msg);
    }

    private static final String getEmailMessageBody(Context context, String url, String fmt) {
        SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, getTemplateSpec(fmt));
        // If the template for this format cannot be used, the mail body is just the bare URL, so
        // the link still reaches the user.
        if (!sdl.isValid()) {
            // fallback
            return url;
        }
        Scope scope = sdl.getScope();
        scope.setVariable("url", url);
        return sdl.eval();
    }
    private static final String EMAIL_MESSAGE_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.misc.otpmail";

    /**
     * For example, format "text" gives "com.bralatix.sdl.misc.otpmail#text", which selects a named
     * part of one template.
     */
    private static final String getTemplateSpec(String format) {
        return EMAIL_MESSAGE_SDL_TEMPLATE_SPEC + "#" + format;
    }

    private OneTimeLoginMessage(Context_ ctx, User_ user, String sendToAddress,
            SmtpMessage msg) {
        super(ctx, user, sendToAddress, msg);
    }

    @Override
    protected final String getSubject() {
        return (i18n.core("Traction_Login_Assistance", "Traction Login Assistance"));
    }

    @Override
    protected final String getEmailMessageBody(String format, String keyUrlParameter) {
        return getEmailMessageBody(ctx, getLoginUrl(keyUrlParameter), format);
    }

    @Override
    protected final void onSent() {
        Debug.log.println("Password change key for " + user.getName() + " emailed to " + sendToAddress);
    }

    /**
     * Gets the URL used when logging in
     *
     * @return the URL on server to redirect to
     */
    private final String getLoginUrl(String key) {
        String loginUrlSpec = LoginFormParser.getRedirectUrlForSuccessfulLogin(ctx);
        TractionUrl loginUrl;
        // If the post-login redirect is the root "/", the link is built fresh and sent to the
        // user's own start page. Any other spec is parsed and used as given.
        if ("/".equals(loginUrlSpec)) {
            loginUrl = new TractionUrl_(ctx, new URLspec());
            loginUrl.setRs(user.getUserDataInterpreter().getStartPage());
        } else {
            loginUrl = ctx.getSdkFactory().parseUrl(loginUrlSpec);
        }
        loginUrl.setFullyQualifyMode(1);
        // OTPUtil.verifyOTP reads the key from "lk", so both names must stay the same.
        loginUrl.setParameter("lk", key);
        return loginUrl.toString();
    }

}
