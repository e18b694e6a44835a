/*
 * Wraps a servlet request for the server. It cleans URI parts by turning angle brackets into
 * spaces and caches the results, picks a data parser from the method and content type, and
 * authenticates the user at most once per request. It also builds fully qualified URL bases and
 * writes one log line per request at a chosen detail level. init or initAndHandlePut must run
 * first: it creates the data parser, then onDataParserUpdated builds the form parser and takes the
 * auth provider, and later getters such as getUrlspec rely on both. Internal redirects and
 * recursive requests clear derived state so it is rebuilt, and logging is bracketed by
 * beginLoggingRequest and completeLoggingRequest.
 */
package tsi.http;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.CharBasedFilteringTextMapper;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TransientDataCache;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;

import core.traction.event.ServerMessageEvent;
import core.traction.event.UserActivityEvent;
import core.traction.journal.atom.User_;
import core.traction.sdk.ViewGenUtil_;
import core.traction.sdk.event.EventContext_;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.URIUtil;

import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.admin.security.RequestClientCert;
import tsi.admin.security.SecurityAdmin;
import tsi.admin.security.ServerPort;
import tsi.auth.AuthException;
import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.auth.PasswordChangeRequiredException;
import tsi.auth.pluggable.PluggableAuthCache;
import tsi.auth.pluggable.SecureAuthBypass;
import tsi.config.ConfigurationManager;
import tsi.config.SkinPreference;
import tsi.file.webdav.slide.ArchiveServlet;
import tsi.file.webdav.slide.SlideServlet;
import tsi.sdk.Context_;
import tsi.util.ThreadLocalData_;
import tsi.view.URLspec;

public abstract class TsiServletRequest extends TractionRequest {

    @Override
    public String toString() {
        // Built from the servlet path plus path info, so a GET whose servlet path is /db and path
        // info is /p/a prints the class name followed by "GET /db/p/a".
        return getClass().getName() + " "
            + getMethod() + " "
            + getEffectiveRequestedPath();
    }

    /**
     * Levels run from no logging to most detail, and writeLogInformation picks the shape of the
     * log line from the level.
     */
    public enum LogLevel {
        NONE,
        SENSITIVE, // just the fact you accessed it
        NORMAL,
        VERBOSE;

        /**
         * Codes 0 to 3 map to the constants in declaration order; any other code, such as -1 or 7,
         * returns dft, and setLogLevel ignores a null result so the current level is kept.
         */
        public static final LogLevel fromCode(final int code, final LogLevel dft) {
            return switch (code) {
                case 0 -> NONE;
                case 1 -> SENSITIVE;
                case 2 -> NORMAL;
                case 3 -> VERBOSE;
                default -> dft;
            };
        }
    }

    public static final String
        SECURE_PWD_KEY = "securepwd";

    public static final String
        PARAM_NAME_USER_PASSWORD_TOKEN = "TractionID";

    /**
     * Maps each character to exactly one character, so the length never changes: "a<b>c" becomes
     * "a b c".
     */
    private static final StringUtil.CharMapper
        TAG_DELIMTERS_WITH_SPACE
        = c -> switch (c) {
            case '>' -> ' ';
            case '<' -> ' ';
            default -> c;
        };

    /**
     * Blank input, including null and all-space strings, comes back unchanged, so null stays null
     * rather than becoming empty.
     */
    public static final String applyBasicCleaning(final String string)
    {
        if (StringUtils.isBlank(string)) {
            return string;
        }
        return CharBasedFilteringTextMapper.replace(string, TAG_DELIMTERS_WITH_SPACE);
    }

    /**
     * Only GET requests are rebuilt from servlet path, path info and a cleaned query string:
     * servlet path /view, path info /a<b and query x=1 give "/view/a b?x=1". A blank rebuilt path
     * returns null. A blank query, or any non-GET method, falls through to the cleaned request
     * URI, which has no query string.
     */
    public static final String getCleanFullRequestUri(
        final HttpServletRequest req)
    {
        if (StringUtils.equalsIgnoreCase("GET", req.getMethod()))
        {
            String cleanUrlPath
                = getCleanFullRequestPathForOtherRequest(req);

            if (StringUtils.isBlank(cleanUrlPath))
                return null;

            String cleanQueryString
                = DataParser.getCleanQueryString(req);

            // With a blank query the rebuilt path is discarded and the cleaned raw request URI is
            // returned instead.
            if (StringUtils.isNotBlank(cleanQueryString))
                return cleanUrlPath + "?" + cleanQueryString;
        }
        return applyBasicCleaning(req.getRequestURI());
    }

    /**
     * Servlet path and path info are joined before cleaning, so one mapper pass covers both parts.
     */
    private static final String getCleanFullRequestPathForOtherRequest(
        final HttpServletRequest req)
    {
        final String servletPath = req.getServletPath();
        final String pathInfo = req.getPathInfo();

        // With no path info only the servlet path is cleaned and returned.
        if (StringUtils.isBlank(pathInfo))
            return applyBasicCleaning(servletPath);

        return applyBasicCleaning(servletPath + pathInfo);
    }

    /**
     * Mode 1 uses the server setup base and mode 3 the loopback base. Mode 2 uses the setup base
     * when the server says so, otherwise the Host header, where trustHostPort decides whether the
     * port is kept. Any other mode, including 0, gives the empty string that getFqUrls treats as
     * relative URLs.
     */
    public static final String getFqBaseForMode(final int fqmode, final boolean trustHostPort)
    {
        return switch (fqmode) {
            case 1 -> ServerAdmin.getServerDataInterpreter().getBaseURLperServerSetup();

            case 2 -> ServerAdmin.getServerDataInterpreter().useSetupFqBaseForHostFqMode()
                ? ServerAdmin.getServerDataInterpreter().getBaseURLperServerSetup()
                : ServerAdmin.getServerDataInterpreter().getBaseURLperHostHeader(trustHostPort);

            case 3 -> ServerAdmin.getServerDataInterpreter().getBaseURLForLoopback();

            default -> ""; // relative paths
        };
    }

    /**
     * Holds two caches that are created only when written: the read methods getValue and
     * getValueSoft return null until a set or getOrSet call has built the matching cache.
     */
    private final class InternalRequestStateImpl implements InternalRequestState {

        @Override
        public final <T> T getValue(final String key, final Class<T> type) {
            if (mainCache == null) {
                return null;
            }
            return mainCache.get(key, type);
        }

        @Override
        public final <T> T getOrSetValue(final String key, final Class<T> type,
                final Supplier<? extends T> getValue)
        {
            // Unlike getValue, this forces the main cache to exist, then stores the supplier's
            // result under the key if no value is present.
            return mainCache().getOrCreateAndPut(key, type, getValue);
        }

        @Override
        public final void setValue(final String key, final Object value) {
            mainCache().put(key, value);
        }

        @Override
        public final void remove(final String key) {
            // Removing from a cache that was never created does nothing, which avoids building one
            // just to empty it.
            if (mainCache != null) {
                mainCache.remove(key);
            }
        }

        @Override
        public final <T> T getValueSoft(final String key, final Class<T> type) {
            if (softCache == null) {
                return null;
            }
            return softCache.get(key, type);
        }

        @Override
        public final <T> T getOrSetValueSoft(final String key, final Class<T> type,
            final Supplier<? extends T> getValue)
        {
            return softCache().getOrCreateAndPut(key, type, getValue);
        }

        @Override
        public final void setValueSoft(final String key, final Object value) {
            softCache().put(key, value);
        }

        @Override
        public void removeWeak(final String key) {
            // no weak entries are kept
        }


        /**
         * The main cache is bound when first created. If an event context is set then, the cache
         * wraps that context's state map so values are shared with it; an event context set
         * afterwards does not rebind an existing cache.
         */
        private final TransientDataCache mainCache() {
            if (mainCache == null) {
                if (eventContext == null) {
                    mainCache = TransientDataCache.createDefaultInstance();
                }
                else {
                    mainCache = TransientDataCache.createInstanceFromMap(eventContext.getState());
                }
            }
            return mainCache;
        }

        private final TransientDataCache softCache() {
            if (softCache == null) {
                // Built by the factory for soft references, kept apart from the main cache and
                // never backed by the event context state.
                softCache = TransientDataCache.createInstanceWithSoftReferences();
            }
            return softCache;
        }

        private TransientDataCache mainCache;
        private TransientDataCache softCache;
    }

    /**
     * Cleared by both onBeforeInternalRedirect and onRecursiveRequestComplete.
     * getCookiesAsGetProperty and supportsWebSockets read it directly, while the log-parameter
     * lookup checks it for null first.
     */
    public Context_ ctx = null;

    private final PluggableAuthCache pac = PluggableAuthCache.getInstance();

    public boolean wasSecureAuthBypass = false;
    private URLspec urlspec = null;
    /**
     * Kept as a char array so forgetSecurePassword can pass the same array to SecurityAdmin before
     * the reference is dropped.
     */
    private char[] securepwd = null;
    /**
     * Set before the lookup, so the certificate is searched for once per request even when the
     * result is null.
     */
    private boolean checkedForCert = false;
    private RequestClientCert cert = null;
    private DataParser dataParser = null;
    private AuthProvider authProvider = null;
    private User_ user = null;

    private FormParser formParser = null;
    /**
     * The empty string means relative URLs. setFqBase turns null into empty, so this field is
     * never null.
     */
    private String fqBase = "";
    /**
     * The last mode passed to setFqUrlMode, 0 by default; onDataParserUpdated blanks fqBase but
     * leaves this value.
     */
    private int fqMode = 0;
    private String urlTarget = null;
    private SkinPreference skin = null;
    private UserAgent userAgent = null;
    /**
     * Null means not yet worked out; fillInUserPasswordOverride fills it lazily for the WebDAV
     * servlets.
     */
    private String userpw = null;
    /**
     * Lazy caches of the cleaned URI parts; null means not computed yet. Internal redirects reset
     * them to null.
     */
    private String cleanRequestUri = null;
    private String cleanPathInfo = null;
    private String cleanPathTranslated = null;

    public TsiServletRequest() {
    }

    public void setUserPasswordOverride(final String userpw) {
        this.userpw = userpw;
    }

    public final PluggableAuthCache getPluggableAuthCache() {
        return pac;
    }

    /**
     * Fills the value in on demand, so a caller that never set an override can still get the token
     * for WebDAV servlets.
     */
    public String getUserPasswordOverride() {
        fillInUserPasswordOverride();
        return userpw;
    }

    /**
     * An explicit override is never replaced. For other servlets the field stays null, and so does
     * a missing token, so every call checks again.
     */
    private final void fillInUserPasswordOverride() {
        if (userpw != null) {
            return;
        }

        final Servlet servlet = getServlet();

        if (servlet instanceof SlideServlet
            || servlet instanceof ArchiveServlet)
        {
            //the user password field is only ever allowed
            //to contain this token for the WebDAV servlets
            userpw = getUserPasswordToken();
        }
    }

    /**
     * A token from SecureAuthBypass takes precedence; only when it is null is the request
     * parameter named by PARAM_NAME_USER_PASSWORD_TOKEN read.
     */
    protected String getUserPasswordToken() {
        final String bypassUsernamePasswordToken
            = SecureAuthBypass.getRequestedUserPasswordToken(this);
        if (bypassUsernamePasswordToken != null) {
            return bypassUsernamePasswordToken;
        }
        return getParameter(PARAM_NAME_USER_PASSWORD_TOKEN);
    }

    public abstract String getRequestID();

    /**
     * Clears parser, URL and cleaned-path state so it is rebuilt for the new target. The cached
     * user, auth provider, secure password, certificate and stored login exception are kept.
     * Resetting the flag lets getUser ask the provider again whenever no user is cached.
     */
    public void onBeforeInternalRedirect() {
        ctx = null;
        urlspec = null;
        dataParser = null;
        formParser = null;
        fqBase = "";
        fqMode = 0;
        urlTarget = null;
        skin = null;
        userAgent = null;
        cleanRequestUri = null;
        cleanPathInfo = null;
        cleanPathTranslated = null;
        //since we'll discard our user info,
        //next time (same request - may be invoked more than once)
        //we have to recalculate it...
        skipAuthentication(false);
    }

    /**
     * Clears less than onBeforeInternalRedirect: the fq base and mode, cleaned paths, user agent,
     * skin and authentication flag survive a recursive request.
     */
    public void onRecursiveRequestComplete() {
        ctx = null;
        urlspec = null;
        dataParser = null;
        formParser = null;
    }

    public abstract CServerPort getPort();

    /**
     * A null raw URI is returned without being cached, so a later call tries again once the
     * subclass can supply one.
     */
    @Override
    public final String getRequestURI() {
        if (cleanRequestUri == null) {
            final String uri = getRawRequestURI();
            if (uri == null) {
                return null;
            }
            cleanRequestUri = applyBasicCleaning(uri);
        }
        return cleanRequestUri;
    }

    /**
     * Returns null when scheme or server name is missing. The scheme, host and port come from
     * URIUtil, and the cleaned request URI is appended without a query string.
     */
    public final StringBuffer getRequestURL() {
        final String scheme = getScheme();
        if (scheme == null) {
            return null;
        }
        final String serverName = getServerName();
        if (serverName == null) {
            return null;
        }

        final StringBuffer url = new StringBuffer(128);
        URIUtil.appendSchemeHostPort(url, scheme, serverName, getServerPort());
        url.append(getRequestURI());

        return url;
    }

    @Override
    public final String getServletPath()
    {
        //XXX: the DB servlet is a hybrid: it does both the Webdav stuff and returning
        //a view list. When doing Webdav stuff, the servlet path is arguably "/db",
        //but when doing the traction-view stuff, the servlet path is "".
        //
        //It has yet to be determined (by testing) what Webdav applications
        //take away from the element called servletpath
        //
        //So for now, we'll make the SlideServlet return "/db" always,
        //even for non-webdav traction-views (the path information is still present anyway).

        if (SlideServlet.isWebdavServlet(getServlet())
            || StringUtils.startsWith(getRequestURI(), "/db/"))
        {
            // The check uses the cleaned URI and needs the trailing slash, so "/db/p/x" gives
            // "/db" but a bare "/db" falls back to the raw servlet path.
            return "/db";
        }
        return getRawServletPath();
    }

    /**
     * The context path is always empty, so request URIs are treated as rooted at the server root.
     */
    public final String getContextPath()
    {
        return "";
    }

    /**
     * Cleans the adjusted path info, not the raw one, so /db/ requests get the prefix-stripped
     * form; a null result is not cached.
     */
    @Override
    public final String getPathInfo() {
        if (cleanPathInfo == null) {
            String pathInfo = getAdjustedPathInfo();
            if (pathInfo == null) {
                return null;
            }
            cleanPathInfo = applyBasicCleaning(pathInfo);
        }
        return cleanPathInfo;
    }

    /**
     * Works on the raw, uncleaned request URI, which must not be null here because startsWith is
     * called on it directly. For a /db/ URI the raw servlet path and path info are joined and the
     * leading "/db" removed: servlet path /db with path info /p/a gives /p/a, and an empty servlet
     * path with path info /db/p gives /p.
     */
    private final String getAdjustedPathInfo()
    {
        String pathInfo = getRawPathInfo();
        String uri = getRawRequestURI();

        //XXX: so that DB traction-view requests work out the actual path information,
        //the DB servlet is a hybrid: it does both the Webdav stuff and returning
        //a view list. When regular traction-view requests are resolving the path information,
        //the servlet path is "".
        //
        //When it's rebuilding a Servlet path+pathinfo, it has to do something different
        //for the DB servlet: the expectation from legacy is "path info" == "request uri" minus "/db"

        if (uri.startsWith("/db/")) {
            String ret = getRawServletPath();
            if (pathInfo != null) {
                ret += pathInfo;
            }
            return StringUtils.removeStart(ret, "/db");
        }
        return pathInfo;
    }

    /**
     * Same lazy clean-and-cache pattern as getRequestURI; a null raw value is returned without
     * caching.
     */
    @Override
    public final String getPathTranslated() {
        if (cleanPathTranslated == null) {
            String pathTranslated = getRawPathTranslated();
            if (pathTranslated == null) {
                return null;
            }
            cleanPathTranslated = applyBasicCleaning(pathTranslated);
        }
        return cleanPathTranslated;
    }

    protected abstract String getRawRequestURI();

    protected abstract String getRawPathInfo();

    protected abstract String getRawPathTranslated();

    protected abstract String getRawServletPath();

    /**
     * The level comes straight from the port, and getBaseURLProtocol treats any value above 0 as
     * https.
     */
    @Override
    public int getProtocolSecurity() {
        return getPort().getSecure();
    }

    public abstract long getBytesRead();

    /**
     * The decision depends only on the port, not on which servlet handles the request.
     */
    @Override
    public boolean isInternalWebdavRequest()
    {
        if (ServerPort.isWebdavPort(getPort()))
            return true;

        return false;
    }

    public abstract TsiServletResponse getResponse();

    public abstract ServletConfig getServletConfig();

    public abstract Servlet getServlet();

    @Override
    public final Cookie getCookie(final String name)
    {
        final Cookie[] cookies = getCookies();
        return CookieUtil.findCookie(cookies, name);
    }

    /**
     * Looks up each name in COOKIE_NAMES and returns a cookie that exists with a non-blank value,
     * or null when none qualifies.
     */
    @Override
    public final Cookie getBrowserIdCookie()
    {
        return BrowserId.COOKIE_NAMES.stream()
            .map(this::getCookie)
            .filter(Objects::nonNull)
            .filter(c -> StringUtils.isNotBlank(c.getValue()))
            .findAny()
            .orElse(null);
    }

    @Override
    public final GetProperty getCookiesAsGetProperty() {
        return ctx.getCookieProperties().getProperties();
    }

    /**
     * The cookie value is null when the cookie is missing. A new CookiePrefs bound to the response
     * is built on every call; nothing is cached.
     */
    public final CookiePrefs getCookiePrefs() {
        final Cookie exist = getCookie("cp");
        final String value = (exist != null ? exist.getValue() : null);
        return new CookiePrefs(new ServerCookie(getResponse(), "cp", value));
    }

    public abstract void setParameter(String name, String value);

    public abstract void setRequestHeader(String name, String value);

    /**
     * Same as initAndHandlePut, except that a PUT request gets the generic parser instead of the
     * PUT parser.
     */
    public void init() {
        init(false);
    }

    public void initAndHandlePut() {
        init(true);
    }

    /**
     * The data parser must exist before onDataParserUpdated, which builds the form parser from it.
     */
    private void init(final boolean handlePutMethod) {
        initDataParser(handlePutMethod);
        Debug.http.println(
            "user-agent: ", dataParser.getHeaderValue("user-agent"));
        onDataParserUpdated();
    }

    /**
     * Runs whenever the data parser changes. It rebuilds the form parser, drops urlspec and
     * urlTarget so they follow the new parser, and blanks fqBase while leaving fqMode as it was.
     * The auth provider is taken only the first time and is kept afterwards.
     */
    public final void onDataParserUpdated() {
        formParser = ConfigurationManager.getFormFactory().getFormParser(
            dataParser);
        urlspec = null;
        urlTarget = null;

        fqBase = "";

        if (authProvider == null) {
            authProvider = AuthProviderSet.getCurrentProvider();
        }
    }

    /**
     * fqBase is saved and put back because onDataParserUpdated blanks it; a null parser is
     * rejected before any state changes.
     */
    public void modifyRequest(final DataParser useDataParser) {
        Objects.requireNonNull(useDataParser);
        dataParser = useDataParser;
        final String savedFqBase = fqBase;
        onDataParserUpdated();
        setFqBase(savedFqBase);
    }

    public abstract void modifyRequest(String uri);

    public abstract void modifyRequest(Map<String, String> parameters);

    public final FormParser getFormParser() {
        return formParser;
    }

    /**
     * Built from the current form and data parser and given the user if one is known;
     * handleSetUser pushes in a user that is authenticated later.
     */
    public final URLspec getUrlspec() {
        if (urlspec == null) {
            urlspec = new URLspec(formParser, dataParser);
            if (user != null) {
                urlspec.setUser(user);
            }
        }
        return urlspec;
    }

    @Override
    public final TractionUrlGenerator getUrlGenerator() {
        return getUrlspec().getUrlgen();
    }

    public SkinPreference getSkinPreference() {
        if (skin == null) {
            skin = SkinPreference.createInstance(this);
        }
        return skin;
    }

    @Override
    public UserAgent getUserAgent() {
        if (userAgent == null) {
            userAgent = ConfigurationManager.getUserAgentManager().getUserAgent(
                this);
        }
        return userAgent;
    }

    public DataParser getDataParser() {
        return dataParser;
    }

    @Override
    public final RequestData getRequestData() {
        return getDataParser();
    }

    /**
     * Marks a user as known without calling the provider. Unlike getUser it does not update
     * urlspec, link temp files or post an activity event.
     */
    public void setUser(final User_ user) {
        this.user = user;
        ThreadLocalData_.setUser(user);
    }

    public boolean isUserAvailable() {
        return user != null;
    }

    public User_ getUserAvailable() {
        return user;
    }

    /**
     * True once authentication has been tried, or when it is to be skipped; while true and no user
     * is cached, getUser never calls the provider.
     */
    private boolean setUserInfo = false;

    /**
     * Passing true makes getUser return null, or rethrow a stored login exception, without asking
     * the provider; passing false allows a new attempt.
     */
    public void skipAuthentication(final boolean skipLogin)
    {
        this.setUserInfo = skipLogin;
    }

    AuthException loginException = null;

    /**
     * Asks the provider only while no user is cached and the flag is false, then marks the attempt
     * and runs handleSetUser. If the attempt failed, later calls rethrow the same exception
     * instance. If it succeeded, they return the cached user.
     */
    public User_ getUser() throws AuthException {
        try {
            if (user == null) {
                if (setUserInfo) {//only attempt to login once
                    if (loginException != null) {
                        throw loginException;
                    }
                }
                else {
                    user = authProvider.getUser(this);
                    this.setUserInfo = true;
                    handleSetUser();
                }
            }

        }
        catch (final PasswordChangeRequiredException e) {
            // A required password change still counts as a login: the user is cached and handled,
            // and the exception is stored and thrown. Because user is now non-null, later calls
            // return the user without throwing again.
            this.user = e.getUser();
            this.setUserInfo = true;
            this.loginException = e;
            handleSetUser();

            throw e;
        }
        catch (final AuthException e) {
            // The failure is stored so later calls rethrow it without contacting the provider
            // again.
            this.setUserInfo = true;
            this.loginException = e;

            throw e;
        }
        return user;
    }

    /**
     * Publishes the user to thread-local data and to any existing urlspec, links the request's
     * temp files to the user, and posts an activity event only for named accounts.
     */
    private final void handleSetUser() {
        ThreadLocalData_.setUser(user);
        if (this.urlspec != null) {
            this.urlspec.setUser(this.user);
        }
        TempFileUtil.associateTempFilesWithUser(getFiles(), this.user);
        //handle user activity event
        if (this.user.isNamedAccount()) {
            ServerAdmin.events.post(new UserActivityEvent(this.user, new Date()));
        }
    }

    /**
     * Returns only what is already cached and never triggers authentication; the logging code uses
     * it.
     */
    public final User_ getCachedUser() {
        return user;
    }

    /**
     * Returns the Principal of the authenticated user for this request,
     * or null if there is none.
     */
    @Override
    public Principal getUserPrincipal() {
        // The guard stops getUser from re-entering this method on the same request. On an auth
        // failure the client is redirected and null is returned when no user was set; after a
        // password-change failure the user is set, so a principal is still returned.
        if (this.user == null && !inGetUserPrincipal) {
            inGetUserPrincipal = true;
            try {
                getUser();
            }
            catch (final AuthException ae) {
                //send the client on to authenticate
                try {
                    ae.sendRedirect(this, getResponse());
                }
                catch (final IOException e) {
                    // sendRedirect's IOException is wrapped because getUserPrincipal cannot throw
                    // checked exceptions.
                    throw new TractionRuntimeException(e);
                }
            }
            finally {
                inGetUserPrincipal = false;
            }
        }

        if (this.user == null) {
            return null;
        }

        return new JavaPrincipal(this.user);
    }
    private boolean inGetUserPrincipal = false;

    private ClientSettings clientSettings = null;

    /**
     * Built once with the first response passed in; responses passed on later calls are ignored.
     */
    public final ClientSettings getClientSettings(final TsiServletResponse res) {
        if (clientSettings == null) {
            clientSettings = new ClientSettings(this, res);
        }
        return clientSettings;
    }

    public AuthProvider getAuthProvider() {
        return authProvider;
    }

    /**
     * True exactly when the base is non-blank, so a mode from 1 to 3 whose server value is blank
     * still counts as relative.
     */
    public boolean getFqUrls() {
        return StringUtils.isNotBlank(this.fqBase);
    }

    public void setFqUrlMode(final int fqmode) {
        setFqUrlMode(fqmode, true);
    }

    /**
     * The mode is stored even when the resulting base is blank.
     */
    public void setFqUrlMode(final int fqmode, final boolean trustHostPort) {
        final String newFqBase = getFqBaseForMode(fqmode, trustHostPort);
        this.fqMode = fqmode;
        setFqBase(newFqBase);
    }

    public int getFqUrlMode() {
        return fqMode;
    }

    /**
     * Null becomes the empty string. An existing urlspec gets the base plus a fixed path suffix,
     * so an empty base yields that suffix alone as a rooted relative path.
     */
    private void setFqBase(final String fqbase) {
        if (fqbase == null) {
            this.fqBase = "";
        }
        else {
            this.fqBase = fqbase;
        }
        if (urlspec != null) {
            urlspec.setBase(this.fqBase + "/traction");
        }
    }

    /**
     * getUrlspec is called first so a urlspec exists, but it does not change fqBase.
     */
    public String getFqBase() {
        getUrlspec();
        return fqBase;
    }

    public void setUrlTarget(final String urltarget) {
        this.urlTarget = urltarget;
    }

    /**
     * As with getFqBase, getUrlspec only makes sure a urlspec exists; the returned target is not
     * changed.
     */
    public String getUrlTarget() {
        getUrlspec();
        return urlTarget;
    }

    /**
     * A missing port counts as level 0, which is the value getClientCert compares against.
     */
    public int getSecure() {
        final CServerPort p = getPort();
        if (p == null) {
            return 0;
        }

        return p.getSecure();
    }

    public char[] getSecurePassword() {
        return securepwd;
    }

    public void setSecurePassword(final char[] password) {
        securepwd = password;
    }

    /**
     * Passes the array to SecurityAdmin before dropping the reference, so the request keeps no
     * copy afterwards.
     */
    public void forgetSecurePassword() {
        SecurityAdmin.forgetPassword(securepwd);
        securepwd = null;
    }

    @Override
    public ClientCertificate getClientCertificate() {
        return getClientCert();
    }

    /**
     * The standard servlet attribute for client certificates is read only when the security level
     * is at least 3. A NoClassDefFoundError leaves cert null, and any result, null included, is
     * cached by checkedForCert.
     */
    public RequestClientCert getClientCert() {
        if (!checkedForCert) {
            checkedForCert = true;
            if (getSecure() >= 3) {

                try {
                    final X509Certificate[] certs = (X509Certificate[]) getAttribute(
                        "javax.servlet.request.X509Certificate");
                    cert = new RequestClientCert(certs);
                }
                catch (final NoClassDefFoundError d) {
                    //we're not running on SSL, so there can be no cert.
                    cert = null;
                }
            }
        }
        return cert;
    }

    private final DataParser createDataParser(final boolean handlePutMethod)
    {
        final String methodName = getMethod();
        final String contentType = getContentType();
        final String clientParam = getParameter("client");

        switch (getDataParserMode(handlePutMethod, methodName, contentType, clientParam))
        {
            case POST_MULTIPART_FORMDATA_NORMAL:
                return new FileUploadDataParser(this);

            case POST_MULTIPART_FORMDATA_DOT_NET:
                return new MultipartDataParser(this);

            case PUT:
                return new PutDataParser(this);

            case GENERIC:
                return new GenericDataParser(this);

            default:
                // All four modes are returned above; the default exists because a switch statement
                // over an enum is not checked for exhaustiveness.
                throw new MatchException(null, null);
        }
    }

    private enum DataParserMode {
        POST_MULTIPART_FORMDATA_NORMAL,
        POST_MULTIPART_FORMDATA_DOT_NET,
        PUT,
        GENERIC
    }

    /**
     * A multipart POST is checked first, so it wins even when handlePutMethod is true. The method
     * test ignores case, but the content-type test is a case-sensitive prefix match, so
     * "multipart/form-data; boundary=x" matches. PUT gets its own parser only when handlePutMethod
     * is true; everything else is generic.
     */
    private final DataParserMode getDataParserMode(final boolean handlePutMethod,
            final String methodName,
            final String contentType,
            final String clientParam)
    {
        if ("POST".equalsIgnoreCase(methodName)
            && StringUtils.startsWith(contentType, "multipart/form-data"))
        {
            // Exact, case-sensitive comparison of the client parameter, which selects the
            // multipart parser instead of the file-upload parser.
            if ("outlook".equals(clientParam)) {
                return DataParserMode.POST_MULTIPART_FORMDATA_DOT_NET;
            }
            return DataParserMode.POST_MULTIPART_FORMDATA_NORMAL;
        }

        if (handlePutMethod
            && "PUT".equalsIgnoreCase(methodName)
            ) {
            return DataParserMode.PUT;
        }

        return DataParserMode.GENERIC;
    }

    private void initDataParser(final boolean handlePutMethod)
    {
        dataParser = createDataParser(handlePutMethod);
    }

    public abstract void setDisableKeepalive(final boolean disable);

    /**
     * Elapsed milliseconds between the begin and complete logging calls.
     */
    long requestDuration = 0;
    private boolean timingEnabled = true;
    private LogLevel logLevel = LogLevel.NORMAL;
    private DebugWriter logWriter = null;
    /**
     * Both start out as the same Date, or both null when timing is off or the level is NONE.
     */
    private Date requestStartTime, requestEndTime;
    private String logInfo = "";

    public final boolean isTimingEnabled() {
        return this.timingEnabled;
    }

    public final void setTimingEnabled(final boolean timingEnabled) {
        this.timingEnabled = timingEnabled;
    }

    public void setLogLevel(final LogLevel logLevel) {
        if (logLevel != null) {
            this.logLevel = logLevel;
        }
    }

    public LogLevel getLogLevel() {
        return this.logLevel;
    }

    public void setLogWriter(final DebugWriter writer) {
        this.logWriter = writer;
    }

    public void appendLogInfo(final String info) {
        logInfo += info;
    }

    public void beginLoggingRequest() {
        this.requestStartTime = this.requestEndTime
            = isTimingEnabled() && logLevel != LogLevel.NONE
            ? new Date()
            : null;
    }

    /**
     * Skips NONE levels and disabled custom writers. Otherwise, with timing enabled, it subtracts
     * the start time set by beginLoggingRequest, so that call must have run while timing was on
     * and the level was not NONE.
     */
    public void completeLoggingRequest() {
        if (logLevel == LogLevel.NONE || hasDisabledCustomLogWriter()) {
            return;
        }

        if (isTimingEnabled()) {
            this.requestEndTime = new Date();
            this.requestDuration = this.requestEndTime.getTime()
                - this.requestStartTime.getTime();
        }

        writeLogInformation();
    }

    /**
     * An IllegalStateException while building the URI is logged and turned into a null result.
     */
    public final String getFullUri() {
        try {
            return getFullUri_();
        }
        catch (final IllegalStateException e) {
            Debug.logInfo(Debug.http, e, "No request URL/URI yet for this request?");
        }
        return null;
    }

    private final String getFullUri_() {
        final String cleanUri = getRequestURI();
        final String cleanQueryString = getFullUriQueryString();
        if (StringUtils.isBlank(cleanQueryString)) {
            return cleanUri;
        }
        return cleanUri + "?" + cleanQueryString;
    }

    private final String getFullUriQueryString() {
        if (shouldIncludeQueryStringInFullUri()) {
            return getFullUriQueryStringImpl();
        }
        return null;
    }

    /**
     * Before init there is no data parser, so the query string is parsed straight from this
     * request instead.
     */
    private final String getFullUriQueryStringImpl() {
        if (dataParser == null) {
            //the dataparser may not have been initialized for this request
            return DataParser.getCleanQueryString(this);
        }
        return dataParser.getCleanQueryString();
    }

    /**
     * Only GET requests and service-servlet requests include their query string in the full URI.
     */
    private final boolean shouldIncludeQueryStringInFullUri() {
        if ("GET".equalsIgnoreCase(getMethod())) {
            return true;
        }

        //traction service (GWT) requests
        if (this.getServlet() instanceof TractionServiceServlet) {
            return true;
        }
        return false;
    }

    private void writeLogInformation() {
        writeLogInformation(getLogPrintWriter());
    }

    /**
     * Only a custom writer can be disabled; when none is set, Debug.log is always used.
     */
    private final boolean hasDisabledCustomLogWriter() {
        if (logWriter != null && !logWriter.enabled()) {
            return true;
        }
        return false;
    }

    private final PrintWriter getLogPrintWriter() {
        if (logWriter == null) {
            return Debug.log;
        }
        return logWriter;
    }

    /**
     * SENSITIVE leaves out the URL and puts logInfo before the timing, while NORMAL and VERBOSE
     * put it after. Without IP logging the line begins with a space, for example " (null)
     * requested /view?page=2 on port 8080 in 15ms" when no user is cached. VERBOSE prints urlspec
     * as text.
     */
    private void writeLogInformation(final PrintWriter useLogWriter) {
        final User_ theUser = getCachedUser();

        final String userName = theUser != null ? theUser.getName() : null;
        final boolean logIPaddress = ServerAdmin.getServerDataInterpreter().getLogIPaddress();

        switch (logLevel) {
            case SENSITIVE:
                useLogWriter.println(
                    (logIPaddress ? getRemoteAddr() : "")
                    + " (" + userName + ") sensitive request"
                    + " on port " + getPort().getPort()
                    + logInfo
                    + (isTimingEnabled() ? " in " + requestDuration + "ms"
                    : ""));
                break;

            case NORMAL:
                useLogWriter.println(
                    (logIPaddress ? getRemoteAddr() : "")
                    + " (" + userName + ") requested "
                    + getLogUrl() + " on port " + getPort().getPort()
                    + (isTimingEnabled() ? " in " + requestDuration + "ms"
                    : "")
                    + logInfo);
                break;

            case VERBOSE:
                useLogWriter.println(
                    (logIPaddress ? getRemoteAddr() : "")
                    + " (" + userName + ") requested "
                    + urlspec
                    + " on port " + getPort().getPort()
                    + (isTimingEnabled() ? " in " + requestDuration + "ms"
                    : "")
                    + logInfo);
                break;

            default:
                break;// do nothing
        }

        // Reached for every level that gets this far, including levels with no line of their own.
        w3cLogger.print(this);
    }

    /**
     * Never returns null: a missing URI or an IllegalStateException both give the empty string.
     */
    private final String getLogUrl() {
        try {
            return StringUtils.defaultString(getLogUrlImpl());
        }
        catch (final IllegalStateException e) {
            Debug.logInfo(Debug.http, e, "No request URL/URI yet for this request?");
        }
        return "";
    }

    private final String getLogUrlImpl() {
        final String cleanUri = getRequestURI();
        final String cleanQueryString = getLogUrlQueryString();
        if (StringUtils.isBlank(cleanQueryString)) {
            return cleanUri;
        }
        return cleanUri + "?" + cleanQueryString;
    }

    /**
     * GET logs the whole cleaned query. Other methods log only parameters whose names are in the
     * chosen set, so a POST with page=2 and an unlisted field logs only page=2.
     */
    private final String getLogUrlQueryString() {
        if (isGet()) {
            return getFullUriQueryStringImpl();
        }

        final Set<String> logParameterNames = getLogNonGetParameterNames();

        if (dataParser == null) {
            //the dataparser may not have been initialized for this request
            return DataParser.getCleanQueryStringForSpecificParameters(
                this,
                logParameterNames);
        }
        return dataParser.getCleanQueryStringForSpecificParameters(logParameterNames);
    }

    /**
     * The LinkedHashSet keeps the standard names first and the view-configured names after them,
     * and collapses duplicates.
     */
    private final Set<String> getLogNonGetParameterNames() {
        final Set<String> paramNames = new LinkedHashSet<>();

        if (this.getServlet() instanceof TractionServiceServlet) {
            paramNames.addAll(STANDARD_NON_GET_LOG_PARAMETER_NAMES_GWT);
        }
        else {
            paramNames.addAll(STANDARD_NON_GET_LOG_PARAMETER_NAMES_NORMAL);
        }
        addLogNonGetParameterNamesFromViewConfig(paramNames);
        return paramNames;
    }

    /**
     * Adds names from the view's "log_post_parameters" setting; when no context or view assembly
     * is available, only the standard names are used.
     */
    private final void addLogNonGetParameterNamesFromViewConfig(final Set<String> paramNames)
    {
        if (ctx == null) {
            return;
        }
        final ViewAssembly assembly = ctx.getViewAssemblyIfAvailable();
        if (assembly == null) {
            return;
        }
        SimpleProperties.loadList(
            assembly.getConfiguration(),
            "log_post_parameters",
            paramNames,
            1);
    }

    @Override
    public TempFile getFile(final String name) {
        return dataParser.getFile(name);
    }

    /**
     * Returns an empty list before init so callers such as handleSetUser can iterate safely.
     */
    @Override
    public final List<? extends AbstractTempFile> getFiles() {
        if (dataParser == null) {
            return Collections.emptyList();
        }
        return dataParser.getFiles();
    }

    public String getBaseURLperHostHeader(final boolean trustHostPort)
    {
        String host = getForwardedHostOrHostHeader();
        if (host == null) {
            return null;
        }
        if (!trustHostPort)
        {
            final int colon = host.indexOf(':');

            if (colon >= 0) {
                host = host.substring(0, colon);
            }
        }
        return getBaseURLProtocol() + "://" + host;
    }

    /**
     * The port is added only when the header has no colon and either forcePort is true or the port
     * is not the default for its security level: header "h" on port 8080 gives "h:8080".
     */
    public String getHostHeaderAuthority(final boolean forcePort)
    {
        String host = getForwardedHostOrHostHeader();

        final int colon = host.indexOf(':');
        if (colon == -1)
        {
            final CServerPort port = getPort();
            if (forcePort || !port.isDefaultForSecurityLevel()) {
                host += ":" + port.getPort();
            }
        }

        return host;
    }

    private final String getBaseURLProtocol() {
        return getProtocolSecurity() > 0 ? "https" : "http";
    }

    private final String getForwardedHostOrHostHeader()
    {
        //preferring X-Forwarded-Host (if available)
        //because it may preserve the host+port of the request
        //from an edge server (e.g. load-balancer) to the server process
        //running on localhost.

        String host = getHeader("X-Forwarded-Host");
        // The Host header is read only when X-Forwarded-Host is missing entirely; an empty
        // forwarded value is kept.
        if (host == null) {
            host = getHeader("Host");
        }
        return host;
    }

    @Override
    public boolean isLocalRequest() {
        // Plain string equality of local and remote addresses, so two different spellings of the
        // same address do not match.
        return getLocalAddr().equals(getRemoteAddr());
    }

    private InternalRequestStateImpl internalState = null;
    private EventContext eventContext = null;
    private ViewGenUtil_ viewGenUtil = null;

    /**
     * Created once per request; the caches inside it are created only when first written.
     */
    public final InternalRequestState getInternalRequestState()
    {
        if (internalState == null) {
            internalState = new InternalRequestStateImpl();
        }
        return internalState;
    }

    /**
     * Affects the main internal-state cache only if set before that cache is first created.
     */
    public void setEventContext(final EventContext eventContext) {
        this.eventContext = eventContext;
    }

    @Override
    public final EventContext getEventContext() {
        return eventContext;
    }

    /**
     * A fake context is installed only when no real one has been set.
     */
    public final void fakeEventContext(final Context_ forContext) {
        if (eventContext == null) {
            eventContext = EventContext_.getFakeEventContext(forContext);
        }
    }

    private BrowserId browserId;
    /**
     * Created once, bound to the response available at first call.
     */
    public final BrowserId getBrowserId() {
        if (browserId == null) {
            browserId = BrowserId.createInstance(this, getResponse());
        }
        return browserId;
    }

    /**
     * Needs init to have run, since the data parser is handed to the check.
     */
    public final void checkBrowserIdX() {
        getBrowserId().checkX(getDataParser());
    }

    /**
     * Returns false for a missing or unparsable Referer. It first compares the referrer with the
     * request scheme plus the Host header, not the forwarded host, then with the server's setup
     * base URL. A parse failure on either base returns false, and a warning is logged when neither
     * matches.
     */
    @Override
    public final boolean checkReferrerBaseMatchesSchemeAndHostQ()
    {
        String referrerUrlSpec = getHeader("Referer");
        if (StringUtils.isBlank(referrerUrlSpec)) {
            return false;
        }

        URL referrerUrl;
        try {
            referrerUrl = URI.create(referrerUrlSpec).toURL();
        }
        catch (MalformedURLException | IllegalArgumentException e) {
            Debug.logWarning(Debug.http, e, "Failed to create a valid URL from the Referer for this request, " + referrerUrlSpec);
            return false;
        }

        String expectedRefererBaseUrlSpec = getScheme() + "://" + getHeader("Host") + "/";
        URL expectedRefererBaseUrl;
        try {
            expectedRefererBaseUrl = URI.create(expectedRefererBaseUrlSpec).toURL();
        }
        catch (MalformedURLException | IllegalArgumentException e) {
            Debug.logWarning(Debug.http, e, "Failed to create a valid URL from the scheme and host for this request, " + expectedRefererBaseUrlSpec);
            return false;
        }

        if (UrlUtil.haveSameRoots(referrerUrl, expectedRefererBaseUrl)) {
            return true;
        }

        String ssUrlSpec = ServerAdmin.getServerDataInterpreter().getBaseURLperServerSetup();
        URL ssUrl;
        try {
            ssUrl = URI.create(ssUrlSpec).toURL();
        }
        catch (MalformedURLException | IllegalArgumentException e) {
            Debug.logWarning(Debug.http, e, "Failed to create a valid URL from the published base URL for this server, " + ssUrlSpec);
            return false;
        }

        if (UrlUtil.haveSameRoots(referrerUrl, ssUrl)) {
            return true;
        }

        Debug.logWarning(Debug.http, "the base of the referring URL " + referrerUrl + " does not match the request scheme and host " + expectedRefererBaseUrlSpec);
        return false;
    }

    @Override
    public final ViewGenUtil getViewGenUtil()
    {
        if (viewGenUtil == null) {
            viewGenUtil = ViewGenUtil_.createInstance(this);
        }
        return viewGenUtil;
    }

    /**
     * Both the user agent and the server settings must support WebSockets; ctx must be set by
     * then.
     */
    @Override
    public final boolean supportsWebSockets()
    {
        return ctx.getUserAgent().supportsWebSockets()
            && ctx.getServer().getSettings().supportsWebSockets();
    }

    /**
     * Sends a logout event carrying the session id before the session is invalidated.
     */
    @Override
    protected final void onBeforeInvalidateSessionForLogout(final HttpSession session) {
        ServerMessageEvent.sendLogoutEvent(session.getId());
    }

    /**
     * Uses the adjusted, cleaned getters, so raw URI /db/p/a with raw servlet path /db and path
     * info /p/a gives "/db" plus "/p/a".
     */
    public final String getEffectiveRequestedPath()
    {
        final String path = getServletPath();
        final String pathinfo = getPathInfo();
        if (pathinfo == null) {
            return path;
        }
        return path + pathinfo;
    }

    /**
     * Non-GET parameter names that may appear in the log line for ordinary servlets; any other
     * parameter is left out of the logged query.
     */
    private static final Set<String>
        STANDARD_NON_GET_LOG_PARAMETER_NAMES_NORMAL
        = ImmutableSet.of(
            "form",
            "client",
            "theme",
            "lang",
            "style",
            "skin",
            "type",
            "handler",
            "page",
            "action",
            "fb_submit",
            "stickyparams",
            "origtype",
            "wassearch",
            "fromtype",
            "normalproj",
            "normalsdate",
            "normaledate",
            //scope restrictions
            "proj",
            "rec",
            "cat",
            "section",
            "name",
            "nameid",
            "path",
            //individual document names
            "url",
            "entryid",
            "curentry",
            "curitem",
            "collection",
            "cacheid",
            "avoidcache",
            "sort",
            "brief",
            "cvol",
            "max",
            "min",
            "sdate",
            "edate",
            "emptythreads",
            "new_drafts",
            "chunksize", "chunklastresultid", "numpages","chunkshowall",
            "af","tf","ts",
            "tm",
            "setting",
            "tab",
            "inv",
            //bookmarklet capture page
            "returnto",
            "searchengine",
            "engine",
            //advanced search persistence
            "id","docid",
            "proxyid",
            //advanced search options
            "adv",
            "searchtype",
            "statuses",
            "types",
            "daterange",
            "datetype",
            "ed",
            "ld",
            //AIS related options - helpful for finding anomalies
            "similarTo",
            "similarType",
            "templates",
            "facets",
            "showDuplicates",
            //debugging logging option...
            "extsearch-debug",
            "h_referer"
        );

    /**
     * The same kind of allow-list for service-servlet requests, used in place of the ordinary set
     * rather than added to it.
     */
    private static final Set<String>
        STANDARD_NON_GET_LOG_PARAMETER_NAMES_GWT
        = ImmutableSet.of(
            "rpcMethod",
            "skin",
            "type",
            "f",
            "fb_submit",
            "stickyparams",
            "proj",
            "rec",
            "cat",
            "section",
            "name",
            "nameid",
            "path",
            "collection",
            "sort",
            "brief",
            "cvol",
            "max",
            "min",
            "sdate",
            "edate",
            "emptythreads",
            "new_drafts",
            "chunksize", "chunklastresultid", "numpages","chunkshowall",
            "af","tf","ts",
            //date change triggers are not strictly needed, but recorded for informational purposes
            "tm",
            "engine",
            //advanced search persistence
            "id","docid",
            "proxyid",
            //advanced search options
            "adv",
            "searchtype",
            "statuses",
            "types",
            "daterange",
            "datetype",
            "ed",
            "ld",
            //AIS related options - helpful for finding anomalies
            "similarTo",
            "similarType",
            "templates",
            "facets",
            "showDuplicates",
            //debugging parameter...
            "extsearch-debug"
        );
}
