package tsi.sdk.form;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.http.TractionRequest;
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

public class LoginFormParser extends com.bralatix.sdk.form.LoginFormParser
{
	public static final String STICKY_PARAMS = "login_goto";

	public static final void applyRequestedLocaleUpdate(Context_ ctx)
	{
		final CTractionUrl url = ctx.getUrl();

		final String requestedLocaleName = url.getParameter("login_locale");
		if (StringUtils.isBlank(requestedLocaleName))
			return;

		// Null out 'default' from the url so the server default locale is used.
		//
		final String useLocaleName =
			requestedLocaleName.equals("default") ? null : requestedLocaleName;

		final TractionLocale effectiveRequestedLocale =
			ConfigurationManager.getI18nFactory().getLocale(requestedLocaleName, false);

		// An unknown locale is logged and the update is abandoned. "default" has no locale of its
		// own; it clears the cookie locale below.
		if (effectiveRequestedLocale == null && useLocaleName != null)
		{
			Debug.logWarning("Failed to apply requested locale update for locale '"
					+ requestedLocaleName + "': no such locale is available on this server.");
			return;
		}

		// Update the cookie properties with the requested locale.

		try
		{
			// The locale is stored in cookie properties so it outlasts the current request.
			PropStore store = ctx.getCookieProperties().getPropStore(ctx.getUserContext());
			SimpleProperties.saveString(store, "locale", useLocaleName);
			int result = store.commitChanges(ctx.sdkFactory().createAdminRecord());
			// A commit result of 1 counts as failure. The catch below only logs it, and the locale
			// is not applied to this request.
			if (result == 1)
				throw new SettingsChangeException("Commit error.");

			// Immediately apply the new locale for the current request.

			ThreadLocalData.setLocale(effectiveRequestedLocale);
		}
		catch (Exception e)
		{
			Debug.logWarning(Debug.formparser, e, "Failed to set cookie for requested locale update");
		}
	}

	@Override
	public String getRedirectURL()
	{
		Context_ ctx = (Context_) getContext();

		ctx.req.setLogWriter(Debug.auth);
		ctx.req.setLogLevel(TsiServletRequest.LogLevel.SENSITIVE);

		FormattedMessage error = null;
		final String loginLocale = SimpleProperties.loadString(ctx.req.getDataParser(), "login_locale", "");
		// A form that carries login_locale is a language switch, not a login attempt. It skips
		// authentication and redisplays the auth page, keeping that parameter.
		if (StringUtils.isBlank(loginLocale))
		{
			error = doLogin(ctx.req, ctx.res);
			if (error == null)
				return getRedirectUrlForSuccessfulLogin(ctx);
		}

		final TractionUrl url = ctx.getUrl().copy();

		url.setHandler("auth");
		if (error != null)
			setErrorMessage(url, error);

		url.keepParameter("login_locale");

		// Carry the stickyparams parameter over into the redirect url.
		url.setParameter("stickyparams", url.getParameter("stickyparams"));
		Debug.auth.println("redirecting to: ", url);
		return url.toString();
	}

	public final static String getRedirectUrlForSuccessfulLogin(Context ctx)
	{
		final User user = ThreadLocalData_.getUser();
		// Missing, invalid and built-in accounts never go through the forced history review.
		if (user == null || !user.isValid() || user.isBuiltInAccount())
			return getDefaultUrlForSuccessfulLogin(ctx);

		if (shouldForceReviewAuthenticationHistory())
		{
			// Build a URL that sends us to the login history page before
			// continuing on to the intended destination.
			final TractionUrl url = ctx.getUrl().copy();

			// Verify that the original requested return-to url is a valid URL.
			// Remove it if not.
			final String originalURL = url.getParameter(LoginFormParser.STICKY_PARAMS);
			// An invalid return-to url is dropped before it is made sticky, so the history page
			// never forwards to it.
			if (!ctx.getViewGenUtil().isValidReturnToUrl(originalURL))
				url.removeParameter(LoginFormParser.STICKY_PARAMS);

			// Keep the return-to url on the login history page url.
			//
			url.stickParameter(LoginFormParser.STICKY_PARAMS);

			url.setType("loginhistory");
			SimpleProperties.saveBoolean(url, "forLogin", true);

			// The login history page is opened for the user who just logged in.
			url.setRec(String.valueOf(user.getId()));

			// Login-only parameters are cleared so the history page does not show a stale error or
			// repeat a locale switch.
			url.removeParameter("login_error");
			url.removeParameter("login_locale");
			return url.toString();
		}
		else
		{
			return getDefaultUrlForSuccessfulLogin(ctx);
		}
	}

	public final static String getDefaultUrlForSuccessfulLogin(Context ctx)
	{
		// Get the redirect hint from the current url.
		//
		final String redirectCandidate =
			SimpleProperties.loadString(ctx.getUrl(), LoginFormParser.STICKY_PARAMS);

		// Any return-to url that fails validation, including an absent one, falls back to the site
		// root "/".
		final String url =
			ctx.getViewGenUtil().isValidReturnToUrl(redirectCandidate) ?
				redirectCandidate : "/";
		return url;
	}

	/**
	 * Returns null if the login was successful.
	 */
	public FormattedMessage doLogin(TsiServletRequest req, TsiServletResponse res)
	{
		return login(req, res);
	}

	public static FormattedMessage login(TsiServletRequest req, TsiServletResponse res)
	{
		final GetProperty get = req.getDataParser();

		// Skip the login when the login_exec flag is explicitly false (it defaults to true).
		final boolean doit = SimpleProperties.loadBoolean(get, "login_exec", true);
		// Returning null here reads as a successful login to callers such as getRedirectURL.
		if (!doit)
			return null;

		return login_(req, res);
	}

	private final static FormattedMessage login_(TsiServletRequest req, TsiServletResponse res)
	{
		final GetProperty get = req.getDataParser();
		req.checkBrowserIdX();
		// A missing username falls back to "Visitor" and a missing password to the empty string.
		final String userName = SimpleProperties.loadString(get, "login_username", "Visitor");
		final String pw = SimpleProperties.loadString(get, "login_password", "");
		final AuthProvider auth = req.getAuthProvider();

		try
		{
			auth.loginUser(req, res, userName, pw, getDuration(get));
			return null;
		}
		catch (LoginException e)
		{
			// Login failures become the returned error message, while other auth problems redirect
			// or throw.
			Debug.auth.println(e);
			return e.getOriginalMessage();
		}
		catch (AuthException e)
		{
			try
			{
				// The auth provider asked for a redirect. Once it is sent, ViewCompleteException
				// ends rendering so nothing more is written to the response.
				e.sendRedirect(req, res);
				throw new ViewCompleteException();
			}
			catch (IOException io)
			{
				throw new TractionRuntimeException(io);
			}
		}
		catch (IOException e)
		{
			throw new TractionRuntimeException(e);
		}
	}

	/**
	 * Get duration for remember-me cookies.
	 *
	 * Whether the user may choose the duration and the IP based setting on login
	 * is taken from the server settings; otherwise the server defaults are used.
	 */
	public final static int getDuration(GetProperty get)
	{
		final ServerDataInterpreter dataInterpreter = ServerAdmin.getServerDataInterpreter();

		// The login form's login_duration is read only when the server lets users choose it at
		// login. A missing value counts as 0.
		final long durationCandidate =
			dataInterpreter.getRememberMeCookieOnLogin() ?
				SimpleProperties.loadInt(get, "login_duration", 0) :
				dataInterpreter.getRememberMeCookieDuration();

		final boolean ipBased_candidate =
			dataInterpreter.getIpBasedCookieOnLogin() ?
				SimpleProperties.loadBoolean(get, "login_ipbased", false) :
				dataInterpreter.getIpBasedCookieDefault();

		// IP based cookies are signalled by special negative duration values.
		final long duration;
		// A non-IP-based cookie keeps the candidate duration unchanged, including 0.
		if (!ipBased_candidate)
		{
			duration = durationCandidate;
		}
		else
		{
			// IP-based cookies use negative sentinel durations: a zero duration becomes -100 and
			// any other duration, such as 30, becomes -2. The chosen length is not kept in that
			// case.
			if (durationCandidate == 0)
				duration = -100L;
			else
				duration = -2L;
		}

		// The long is narrowed to int here, so callers only ever see an int duration.
		return (int)duration;
	}

	/**
	 * Settings are server-wide.  This permission is not set per-site.
	 */
	public static final boolean shouldForceReviewAuthenticationHistory()
	{
		// This is read from the server-wide properties, with defaults applied.
		return SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
				"require_review_authentication_history");
	}

	public final static boolean isLoginOrLogoutUrl(GetProperty url)
	{
		if (url == null)
			return false;

		if ("auth".equals(url.getProperty("handler")))
			return true;

		switch (SimpleProperties.loadString(url, "type"))
		{
		case "login":
		case "logout":
		case "firstlogin":
			return true;

		// Matching null here keeps the switch from throwing when the url has no type.
		case null, default:
			return false;
		}
	}

	public LoginFormParser(Configuration config, TractionRequest req)
	{
		super(config, req);
	}
}
