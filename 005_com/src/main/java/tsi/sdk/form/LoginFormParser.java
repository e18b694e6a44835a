/*
 * Handles a submitted login form by either applying a requested locale change or authenticating
 * the user, then builds the URL to redirect to. getRedirectURL drives the flow: with no
 * login_locale parameter it calls doLogin, which goes through login to login_, and the auth
 * provider there yields an error message on failure or null on success. A success is sent to
 * getRedirectUrlForSuccessfulLogin, which may route the user through a login-history review before
 * the return-to URL. A failure or a locale-only request redirects back to the auth handler,
 * keeping login_locale and any error. getDuration packs the cookie lifetime and the IP-binding
 * choice into the single int that loginUser receives.
 */
package tsi.sdk.form;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.data.ServerDataInterpreter;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.auth.AuthProvider;
import tsi.auth.LoginException;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;
import tsi.util.ThreadLocalData_;

/**
 * This may be used in lieu of the version provided by product
 * such that site developers may override capabilities herein.
 */
public class LoginFormParser extends com.bralatix.sdk.form.LoginFormParser {

	public static final String STICKY_PARAMS = "login_goto";

	/**
	 * A blank login_locale leaves everything unchanged. "default" stores a null locale in the
	 * cookie properties, which clears the cookie locale, while the thread locale is still set to
	 * whatever the lookup of the name "default" returned.
	 */
	public static final void applyRequestedLocaleUpdate(Context_ ctx) {
		CTractionUrl url = ctx.getUrl();
		String requestedLocaleName = url.getParameter("login_locale");
		if (StringUtils.isBlank(requestedLocaleName)) {
			return;
		}
		String useLocaleName;
		if ( requestedLocaleName.equals("default") ) {
			useLocaleName = null;
		} else {
			useLocaleName = requestedLocaleName;
		}

		TractionLocale effectiveRequestedLocale = ConfigurationManager.getI18nFactory().getLocale(requestedLocaleName, false);

		// An unknown locale is logged and the update is abandoned. "default" has no locale of its
		// own; it clears the cookie locale below.
		if (effectiveRequestedLocale == null && useLocaleName != null) {
			Debug.logWarning("Failed to apply requested locale update for locale '" + requestedLocaleName + "': no such locale is available on this server.");
			return;
		}

		try {
			PropStore store = ctx.getCookieProperties().getPropStore(ctx.getUserContext());
			SimpleProperties.saveString(store, "locale", useLocaleName);
			// A commit result of 1 is turned into an exception so the catch below logs it and the
			// thread locale is left as it was.
			int result = store.commitChanges(ServerConfiguration.getInstance().getSdkFactory().createAdminRecord());
			if (result == 1) {
				throw new SettingsChangeException("Commit error.");
			}
			ThreadLocalData.setLocale(effectiveRequestedLocale);
		} catch (Exception e) {
			Debug.logWarning(Debug.formparser, e, "Failed to set cookie for requested locale update");
		}
	}

	@Override
	public String getRedirectURL(Context context) {
		Context_ ctx = (Context_)context;

		// Sends this request's logging to the auth debug channel at the sensitive level for the
		// rest of the login handling.
		ctx.req.setLogWriter(Debug.auth);
		ctx.req.setLogLevel(TsiServletRequest.LogLevel.SENSITIVE);
		FormattedMessage error = null;
		// If the user would like to merely change the locale only, don't attempt a login.
		String loginLocale = SimpleProperties.loadString(ctx.req.getDataParser(), "login_locale", "");
		if (StringUtils.isBlank(loginLocale)) {
			error = doLogin(ctx.req, ctx.res);
			// A null message from doLogin means the login succeeded.
			if (error == null) {
				return getRedirectUrlForSuccessfulLogin(ctx);
			}
		}

		// Works on a copy so the context's own URL is not changed; the auth handler shows the
		// login form again.
		TractionUrl url = context.getUrl().copy();
		url.setHandler("auth");

		if (error != null) {
			setErrorMessage(url, error);
		}
		url.keepParameter("login_locale");
		url.setParameter("stickyparams", url.getParameter("stickyparams"));
		Debug.auth.println("redirecting to: ", url);
		return url.toString();
	}

	/**
	 * A missing, invalid or built-in user skips the history review and goes to the default
	 * destination. Otherwise, when the server requires a review, the URL becomes a loginhistory
	 * view of the user's record with forLogin=true, and login_goto is carried along only if it is
	 * a valid return-to URL.
	 */
	public static final String getRedirectUrlForSuccessfulLogin(Context context) {
		User user = ThreadLocalData_.getUser();
		if (user == null || !user.isValid() || user.isBuiltInAccount()) {
			return getDefaultUrlForSuccessfulLogin(context);
		}
		if (shouldForceReviewAuthenticationHistory()) {
			TractionUrl url = context.getUrl().copy();
			// if the return-to URL is invalid, remove it
			if (!context.getViewGenUtil().isValidReturnToUrl(url.getParameter("login_goto"))) {
				url.removeParameter("login_goto");
			}
			// keep the return-to URL for after the history review
			url.stickParameter("login_goto");
			url.setType("loginhistory");
			SimpleProperties.saveBoolean(url, "forLogin", true);
			url.setRec(String.valueOf(user.getId()));
			// remove login-related parameters
			url.removeParameter("login_error");
			url.removeParameter("login_locale");
			return url.toString();
		}
		return getDefaultUrlForSuccessfulLogin(context);
	}

	/**
	 * For example, a valid login_goto of "/x" returns "/x", while a missing or invalid one returns
	 * "/".
	 */
	public static final String getDefaultUrlForSuccessfulLogin(Context context) {
		String gotoUrl = SimpleProperties.loadString(context.getUrl(), "login_goto");
		if (context.getViewGenUtil().isValidReturnToUrl(gotoUrl)) return gotoUrl;
		return "/";
	}

	/**
	 * An instance hook so that subclasses can replace the login step used by getRedirectURL.
	 */
	public FormattedMessage doLogin(TsiServletRequest req, TsiServletResponse res) {
		return LoginFormParser.login(req, res);
	}

	/**
	 * login_exec defaults to true; when it is false the login is skipped and null is returned,
	 * which getRedirectURL treats as a success.
	 */
	public static FormattedMessage login(TsiServletRequest req, TsiServletResponse res) {
		GetProperty get = req.getDataParser();
		if (SimpleProperties.loadBoolean(get, "login_exec", true/*default*/))
			return login_(req, res);
		return null;
	}

	/**
	 * A missing username defaults to "Visitor" and a missing password to "". A LoginException's
	 * message is returned for display. An AuthException means the provider wants a redirect, which
	 * is sent before ViewCompleteException ends the view. I/O errors are rethrown unchecked.
	 */
	private static final FormattedMessage login_(TsiServletRequest req, TsiServletResponse res) {
		GetProperty get = req.getDataParser();
		req.checkBrowserIdX();
		final String userName = SimpleProperties.loadString(get, "login_username", "Visitor");
		final String pw       = SimpleProperties.loadString(get, "login_password", "");
		AuthProvider auth = req.getAuthProvider();
		try {
			auth.loginUser(req, res, userName, pw, getDuration(get));
		} catch (LoginException badLogin) {
			Debug.auth.println(badLogin);
			return badLogin.getOriginalMessage();
		} catch (AuthException intercept) {
			try {
				intercept.sendRedirect(req, res);
			} catch (IOException io) {
				throw new TractionRuntimeException(io);
			}
			// the redirect has been sent, so end the view here
			throw new ViewCompleteException();
		} catch (IOException e) {
			throw new TractionRuntimeException(e);
		}
		return null;
	}

	/**
	 * The form's values are used only where the server lets the user choose; otherwise the server
	 * defaults apply. An IP-based session replaces the duration with a negative flag: 0 becomes
	 * -100 and any other value becomes -2, so a form duration of 30 with login_ipbased=true yields
	 * -2.
	 */
	public static final int getDuration(GetProperty get) {
		ServerDataInterpreter interpreter = ServerAdmin.getServerDataInterpreter();

		long duration;
		if (interpreter.getRememberMeCookieOnLogin()) {
			duration = SimpleProperties.loadInt(get, "login_duration", 0);
		} else {
			duration = interpreter.getRememberMeCookieDuration();
		}

		boolean ipbased;
		if (interpreter.getIpBasedCookieOnLogin()) {
			ipbased = SimpleProperties.loadBoolean(get, "login_ipbased", false);
		} else {
			ipbased = interpreter.getIpBasedCookieDefault();
		}
		// IP-based sessions are flagged by negative durations
		if (ipbased) {
			if (duration == 0) duration = -100L;
			else               duration = -2L;
		}
		return (int) duration;
	}

	/**
	 * Reads the server-wide require_review_authentication_history setting from the properties with
	 * defaults.
	 */
	public static final boolean shouldForceReviewAuthenticationHistory() {
		return SimpleProperties.loadBoolean(
			ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
			"require_review_authentication_history"
		);
	}

	/**
	 * A null URL, a missing type or any other type gives false; the case null label keeps the
	 * switch from throwing on a missing type.
	 */
	public static final boolean isLoginOrLogoutUrl(GetProperty url) {
		if (url == null) return false;
		if ("auth".equals(url.getProperty("handler"))) {
			return true;
		}
		switch (SimpleProperties.loadString(url, "type")) {
			case "login": case "logout": case "firstlogin":
				return true;
			case null, default:
				return false;
		}
	}
}
