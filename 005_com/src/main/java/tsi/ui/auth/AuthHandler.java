/*
 * Serves the login and logout pages of the auth handler. handle builds a one-off instance for the
 * request, runs it through the base Handler's exec and closes it afterwards; createFirstPage,
 * createPage and createAction supply the page and action objects that the base class drives. The
 * login page rewrites a copy of the current URL so that the return destination and any chosen
 * locale carry through the login form, then renders the login view assembly through the skin. The
 * logout page only asks the user directory's login manager to drop the login.
 */
package tsi.ui.auth;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.sdk.view.NoMatchingHandlerPageException;

import java.io.IOException;

import tsi.admin.CookieProperties;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.config.SkinFactory;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.ui.Handler;
import tsi.ui.HandlerAction;
import tsi.ui.Page;

@Deprecated
public final class AuthHandler extends Handler {
    
    
    
    public static final String LOGIN_PAGE               = "login";
    public static final String LOGOUT_PAGE              = "logout";
    public static final String PREV_PAGE                = "returnto";
    
    public static final String ERROR                    = "error";
    public static final String VISITOR                  = "Visitor"; //$NON-NLS-1$
    public static final String USERNAME                 = "username"; //$NON-NLS-1$
    public static final String SKIP_COOKIE_TEST         = "skip_cookie_test";
    
    /**
     * Action code returned by createAction for the "logout" trigger.
     */
    static final int LOGOUT_METHOD                      = 1002;
    public static final int COOKIE_EXPIRATION           = 157680000;
    
    /**
     * Returns true for every request, asking the base handler for no-cache behaviour on this
     * handler's responses.
     */
    @Override
    public final boolean setCacheControlNoCache() {
        return true;
    }
    
    /**
     * Runs initHandler right after the base constructor, so each instance is initialised before
     * handle calls exec.
     */
    private AuthHandler(final TsiServletRequest req, final TsiServletResponse res, 
                        final int userid, final String user, final boolean skipLog) {
        super(req, res, userid, user, skipLog);
        initHandler();
    }
    
    /**
     * Always returns true. Exceptions from construction or exec propagate after the finally block
     * closes the handler, which is still null when getInstance itself failed.
     */
    public static final boolean handle(final TsiServletRequest req, final TsiServletResponse res) 
                                    throws IOException {
        AuthHandler a = null;
        try {
            a = getInstance(req, res);
            a.exec(null);
        } finally {
            FileUtil.close(a);
        }
        return true;
    }
    
    private static final AuthHandler getInstance(final TsiServletRequest req, final TsiServletResponse res) {
        // No user is attached: id 0 and a null name are passed, and logging is skipped only for
        // login-page requests.
        return new AuthHandler(req, res, 0, null, skipLog(req));
    }
    
    private static final boolean skipLog(final TsiServletRequest req) {
        // True when the "page" parameter equals "login" in any case, e.g. page=LOGIN.
        return LOGIN_PAGE.equalsIgnoreCase(req.getDataParser().getValue("page"));
    }
    
    @Override
    protected final Page createPage(String name) {
        // Page names match without regard to case; any other name throws
        // NoMatchingHandlerPageException tagged "auth".
        if (name.equalsIgnoreCase(LOGIN_PAGE)) {
            return new LoginPage();
        } else if (name.equalsIgnoreCase(LOGOUT_PAGE)) {
            return new LogoutPage();
        } else {
            throw new NoMatchingHandlerPageException("auth", name);
        }
    }
    
    @Override
    protected final HandlerAction createAction(String trigger) {
        if (trigger == null) {
            return new HandlerAction();
        }
        // Unlike page names, the trigger must be exactly "logout". "Logout" or a null trigger
        // yields the default action.
        if(trigger.equals("logout")) {
            return new HandlerAction(LOGOUT_METHOD);
        }
        return new HandlerAction();
    }
    
    @Override
    protected final Page createFirstPage() {
        return new LoginPage();
    }
    
    private final class LoginPage extends Page {
        
        private String dest;
        
        @Override
        public final boolean process(HandlerAction action) {
            return true;
        }
        
        @Override
        public final void display() throws IOException
        {
            // The returnto value becomes the login_goto target below, unless the URL already
            // carries one.
            dest = SimpleProperties.loadString(dataparser, PREV_PAGE);
            String view = LOGIN_PAGE; 
            Context_ ctx = ContextFactory.createForLogin(req, res);

            TractionUrl url = ctx.getUrl().copy();
            
            // The login form and its sticky parameters are built from this copy, stripped of its
            // handler; the context URL stays untouched until setUrl.
            url.removeHandler();

            if(url.getParameter("login_goto") == null) {
                url.setParameter("login_goto", dest);
            }
            
            // See if the url contains the locale parameter and load on demand:
            String locale = url.getParameter("login_locale");
            
            if(locale != null) {
                String newlocale;
                // The literal "default" is mapped to a null locale name, which is passed to the
                // factory and also saved as the cookie's locale value.
                if(locale.equals("default")) {
                    newlocale = null; // use request default
                } else {
                    newlocale = locale;
                }
                
                TractionLocale lc = ConfigurationManager.getI18nFactory().getLocale(newlocale, false);
                
                // Only a locale that the factory resolves is persisted. It is saved in the cookie
                // props and committed under an admin record, set for the current thread so this
                // render uses it, and a Welcome message is stored under the URL's login_error
                // subspace.
                if(lc != null) {
                    // Store the locale to the cookie props
                    CookieProperties cp = ctx.getCookieProperties();
                    PropStore s = cp.getPropStore(ctx);
                    SimpleProperties.saveString(s, "locale", newlocale);
                    
                    s.commitChanges(ServerConfiguration.getInstance().getSdkFactory().createAdminRecord());  
                    
                    ThreadLocalData.setLocale(lc);
                    
                    SecurityViolationType.Welcome.getMessage().saveInstance(
                        new ReadWritePropStore(url.asPropStore().getSubSpace("login_error")));
                }
            }
            
            
            // login_goto is added to the comma list only when that substring is absent; e.g. "a,b"
            // becomes "a,b,login_goto", and no value becomes "login_goto".
            String sticky = url.getParameter("stickyparams");
            if(sticky != null) {
                if(sticky.indexOf("login_goto") == -1) {
                    sticky += "," + "login_goto";
                }
            } else {
                sticky = "login_goto";
            }
            
            url.setParameter("stickyparams", sticky);
            
            // Set before the skin and view assembly lookup so the rendered view sees the rewritten
            // URL.
            ctx.setUrl(url);
            
            Skin skin = SkinFactory.getSkin(view, ctx);
        
            ViewAssembly loginAssembly = ConfigurationManager.getViewFactory().
                    getViewAssembly(view, skin, ctx);

            // With no assembly for the login view, nothing is written to the response.
            if (loginAssembly != null) {

                ctx.initWithViewAssembly(loginAssembly);

                TractionView tractionView = ctx.getTractionView();
                tractionView.generate();
            }
        }
    }
    
    private final class LogoutPage extends Page {
        
        @Override
        public final boolean process(HandlerAction action) throws IOException {
            return true;
        }
        
        @Override
        public final void display() throws IOException {
            // A UserDirectoryException is logged as a warning and not rethrown, so the logout
            // display completes either way.
            try {
                AuthProvider.getUserDirectory().getLoginManager().removeLogin(req, res);
            } catch (UserDirectoryException e) {
                Debug.logWarning(Debug.auth, e, "Unexpected issue removing the login for this request");
            }
        }
    }
    
    
    
}
