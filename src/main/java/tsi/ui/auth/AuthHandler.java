/*
 * Runs the login and logout pages of the auth handler. `handle` builds a handler whose logging is
 * marked sensitive when the request's "page" parameter is "login", then runs `exec(null)` and
 * closes the handler. `createPage` and `createFirstPage` choose between `LoginPage`, which renders
 * the login view with a rewritten URL that carries the requested destination, and `LogoutPage`,
 * which removes the request's login. `createContextNormal` falls back to a login context when the
 * request lacks an authenticated user or project, so the login view can still render.
 */
package tsi.ui.auth;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import core.traction.sdk.view.NoMatchingHandlerPageException;

import java.io.IOException;
import java.util.Set;

import tsi.auth.AuthException;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.form.LoginFormParser;
import tsi.sdk.view.AbstractViewAssembly;
import tsi.ui.Handler;
import tsi.ui.HandlerAction;
import tsi.ui.Page;
import tsi.view.URLgen;

@Deprecated
public final class AuthHandler extends Handler
{
	public static final String LOGIN_PAGE = "login";
	public static final String LOGOUT_PAGE = "logout";
	public static final String PREV_PAGE = "returnto"; // previous page
	public static final String VISITOR = "Visitor";
	public static final String USERNAME = "username";
	public static final String SKIP_COOKIE_TEST =  "skip_cookie_test";

	private static final int LOGOUT_METHOD = 1002;
	/**
	 * Five 365-day years written as seconds (5 × 365 × 24 × 60 × 60 = 157,680,000).
	 */
	public static final int COOKIE_EXPIRATION = 5 * 365 * 24 * 60 * 60;

	public final static boolean handle(TsiServletRequest req, TsiServletResponse res) throws IOException
	{
		// The try-with-resources closes the handler after `exec` returns or throws.
		try (final AuthHandler handler = getInstance(req, res))
		{
			handler.exec(null);
		}

		return true;
	}

	private static final AuthHandler getInstance(TsiServletRequest req, TsiServletResponse res)
	{
		return new AuthHandler(req, res, 0, null, skipLog(req));
	}

	private static final boolean skipLog(TsiServletRequest req)
	{
		// Case-insensitive, so "LOGIN" or "Login" also makes the handler log at SENSITIVE level
		// under the auth debug category; any other value, or none, passes null for both.
		return LOGIN_PAGE.equalsIgnoreCase(req.getDataParser().getValue("page"));
	}

	private final class LoginPage extends Page
	{
		@Override
		public final boolean process(HandlerAction action)
		{
			return true; // continue, stay on page
		}

		@Override
		public final void display() throws IOException
		{
			final Context_ ctx = AuthHandler.this.contextForLogin();
			LoginFormParser.applyRequestedLocaleUpdate(ctx);
			ctx.setUrl(this.getUpdatedUrl(ctx));
			this.getLoginView().generate();
		}

		private final CTractionUrl getUpdatedUrl(Context_ ctx)
		{
			// Works on a copy, so the context's URL changes only when `display` passes the result
			// to `setUrl`.
			final TractionUrl url = ctx.getUrl().copy();

			url.removeHandler();

			// preserve the requested destination
			if(!url.hasProperty("login_goto"))
			{
				// The "returnto" parameter becomes `login_goto` only when `URLgen` accepts it for
				// this user context; a login_goto already on the URL is kept as is.
				String dest = SimpleProperties.loadString(dataparser, PREV_PAGE);

				if(URLgen.isValidReturnToUrl(dest, ctx.getUserContext()))
					url.setParameter("login_goto", dest);
			}

			Set<String> sticky = SimpleProperties.loadSet(url, "stickyparams");
			// `Set.add` returns false when login_goto is already listed, so the stickyparams list
			// is rewritten only when it grows.
			if(sticky.add("login_goto"))
				SimpleProperties.saveList(url, "stickyparams", sticky, 1);

			return url;
		}

		private final TractionView getLoginView()
		{
			final Context_ ctx = context();
			final Skin skin = ctx.getSkinChooser().getSkin(ctx, LOGIN_PAGE);
			// The skin and the view assembly are both looked up under the "login" page name, and
			// the context is initialised with that assembly before its view is fetched.
			final AbstractViewAssembly<?> loginView = ConfigurationManager.getViewFactory().getViewAssembly(ctx, skin, LOGIN_PAGE);

			ctx.initWithViewAssembly(loginView);
			return ctx.getTractionView();
		}
	}

	private final class LogoutPage extends Page
	{
		@Override
		public final boolean process(HandlerAction action) throws IOException
		{
			return true; // continue, stay on page
		}

		@Override
		public final void display() throws IOException
		{
			try
			{
				// The logout happens while displaying, since `process` only returns true; a
				// directory failure is logged as a warning and not rethrown.
				AuthProvider.getCurrentUserDirectory().getLoginManager().removeLogin(req, res);
			}
			catch (UserDirectoryException e)
			{
				Debug.logWarning(Debug.auth, e, "Unexpected issue removing the login for this request");
			}
		}
	}

	private AuthHandler(TsiServletRequest req, TsiServletResponse res, int userId, String user, boolean skipLog)
	{
		super(req, res,
				userId, user,
				skipLog ? TsiServletRequest.LogLevel.SENSITIVE : null,
				skipLog ? Debug.auth : null);

		initHandler();
	}

	@Override
	public final boolean setCacheControlNoCache()
	{
		return true;
	}

	@Override
	protected final Page createPage(String name)
	{
		if (name.equalsIgnoreCase(LOGIN_PAGE))
			return new LoginPage();

		if (name.equalsIgnoreCase(LOGOUT_PAGE))
			return new LogoutPage();

		// Page names are matched case-insensitively; any other name throws rather than falling
		// back to the login page.
		throw new NoMatchingHandlerPageException("auth", name);
	}

	@Override
	protected final HandlerAction createAction(String trigger)
	{
		if (trigger == null)
		{
			return new HandlerAction();
		}
		else if(trigger.equals(LOGOUT_PAGE))
		{
			return new HandlerAction(LOGOUT_METHOD);
		}
		else
		{
			return new HandlerAction();
		}
	}

	@Override
	protected final Page createFirstPage()
	{
		return new LoginPage();
	}

	/**
	 *	An effectively private method (underlying Handler marks it protected).
	 */
	@Override
	protected final Context_ createContextNormal()
	{
		try
		{
			return ContextFactory.create(req, res, ContextFactory.REQ_USER_REQ_PROJECT);
		}
		catch (AuthException e)
		{
			// An `AuthException` from the context that requires a user and a project is answered
			// with a login context instead.
			return createContextForLogin();
		}
	}

}
