/*
 * Forwards login handling to one of several configured `LoginManager`s, chosen per request by
 * servlet path, then user agent, then skin, with the first configured manager as fallback. `init`
 * builds a `SubManagers` snapshot from `hybrid_login_managers` and stores it in one field; every
 * other method reads that field, so `init` must come first. Each class name gets one sub-component
 * even when several manager names use it. `getDelegateForRequest` caches the chosen manager in a
 * request attribute, so later calls for the same request reuse it. Removing a login clears it from
 * every manager and then ends the request on the logout view.
 */
package com.bralatix.admin;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.RequestDependentForwardingLoginManager;
import com.bralatix.sdk.admin.RoundRobinLoginManager;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This can choose which LoginManager to use based on different parameters
 * such as skin, servlet paths, or user agent.
 *
 */
public final class HybridLoginManager
    extends RequestDependentForwardingLoginManager
{
    /**
     * Property name parts joined by `ns`; for example, `ns("m", "skins")` gives `hybrid_m_skins`.
     */
    public static final String HYBRID_ = "hybrid_";
    public static final String LOGIN_MANAGERS = "login_managers";
    public static final String SINGLETON = "singleton";
    public static final String SKINS = "skins";
    public static final String USERAGENTS = "useragents";
    public static final String SERVLET_PATHS = "servlet_paths";

    /*
     * The LoginManager chosen for a request is kept as a request
     * attribute so that it is determined only once per request.
     */
    private static final String REQUEST_ATTRIBUTE_HYBRID_LOGIN_MANAGER_KEY =
        "hybrid_login_manager";

    /**
     * The settings from `init`, used by `sub2lm`, `hasLoginManager` and `getAndSetLoginManager`
     * when they get instances.
     */
    private volatile GetProperty _settings;
    /**
     * All sub-managers and lookup maps sit behind this one volatile reference, so a reader sees
     * either no set or a complete set.
     */
    private volatile SubManagers subMgrs;

    private static final class SubManagers {

        private final List<UserDirectorySubComponent<LoginManager>> submanagers;
        private final UserDirectorySubComponent<LoginManager> defaultManager;
        private final Map<String, UserDirectorySubComponent<LoginManager>> skin2mgr;
        private final Map<String, UserDirectorySubComponent<LoginManager>> ua2mgr;
        private final Map<String, UserDirectorySubComponent<LoginManager>> sp2mgr;

        private SubManagers(List<UserDirectorySubComponent<LoginManager>> submanagers,
                            UserDirectorySubComponent<LoginManager> defaultManager,
                            Map<String, UserDirectorySubComponent<LoginManager>> skin2mgr,
                            Map<String, UserDirectorySubComponent<LoginManager>> ua2mgr,
                            Map<String, UserDirectorySubComponent<LoginManager>> sp2mgr)
        {
            this.submanagers = submanagers;
            this.defaultManager = defaultManager;
            this.skin2mgr = skin2mgr;
            this.ua2mgr = ua2mgr;
            this.sp2mgr = sp2mgr;
        }

        public final Iterable<UserDirectorySubComponent<LoginManager>> getAll() {
            return submanagers;
        }

        /**
         * Servlet path is checked before user agent, and user agent before skin. For example, a
         * request whose path maps to A and whose skin maps to B gets A.
         */
        public final UserDirectorySubComponent<LoginManager> findMatchingLoginManagerSubComponent(TractionRequest req)
        {
            UserDirectorySubComponent<LoginManager> ret = null;

            final String servletPath = req.getServletPath();
            ret = sp2mgr.get(servletPath);
            if (ret != null) {
                return ret;
            }

            // The key is the user agent's name, matching the names listed under
            // `hybrid_<name>_useragents`.
            final String useragent = req.getUserAgent().getName();
            ret = ua2mgr.get(useragent);
            if (ret != null) {
                return ret;
            }

            // The skin comes from the request data value `skin`.
            final String skin = req.getRequestData().getValue("skin");
            ret = skin2mgr.get(skin);
            if (ret != null) {
                return ret;
            }

            // Never null once built, because `createSubManagers` throws when no default was found.
            return defaultManager;
        }
    }

    public static final String ns(String part) {
        return ns(part, null);
    }
    public static final String ns(String part, String subpart) {
        if (subpart != null) {
            return HYBRID_ + part + "_" + subpart;
        }
        else {
            return HYBRID_ + part;
        }
    }

    /**
     * Maps each name in the list property to `sub`. A name listed for two subs ends up with the
     * later one, because `put` replaces. `HybridAuthenticator` also uses this for principal types.
     */
    protected static final <T> void addToMap(Configuration config, T sub, String propName, Map<String, T> map) {
        final List<String> names = SimpleProperties.loadList(config, propName);
        for (String name : names) {
            map.put(name, sub);
        }
    }

    private static final SubManagers createSubManagers(UserDirectory ud, GetProperty settings) {

        final Configuration config = ud.getConfiguration();

        UserDirectorySubComponent<LoginManager> defaultManager = null;
        Map<String, UserDirectorySubComponent<LoginManager>> skin2mgr = new HashMap<>();
        Map<String, UserDirectorySubComponent<LoginManager>> ua2mgr = new HashMap<>();
        Map<String, UserDirectorySubComponent<LoginManager>> sp2mgr = new HashMap<>();
        List<UserDirectorySubComponent<LoginManager>> submanagers = new ArrayList<>();

        /*
         * One sub-component is created per LoginManager class name,
         * even if it is mapped to more than one skin/servlet_path/user_agent.
         */
        Map<String, UserDirectorySubComponent<LoginManager>> alreadyLoaded = new HashMap<>();

        final List<String> managerNames = SimpleProperties.loadList(config, ns(LOGIN_MANAGERS));
        for (String managerName : managerNames) {

            String userDirectoryConfigNamespace = ns(managerName);
            Configuration subManagerConfig = config.getNamespace(userDirectoryConfigNamespace);
            // The class name is read from the manager's own namespace, `hybrid_<name>`.
            String className = SimpleProperties.loadString(subManagerConfig, null);
            if (className == null) {
                // Unlike `HybridAuthenticator`, configuration errors here throw and abort `init`.
                throw new ConfigurationException(subManagerConfig.fullyQualify(null) + " property is missing.");
            }

            try {
                UserDirectorySubComponent<LoginManager> sub = alreadyLoaded.get(className);
                if (sub == null) {

                    final Class<? extends LoginManager> cls = Class.forName(className)
                                                                   .asSubclass(LoginManager.class);
                    // Defaults to false here, whereas sub-authenticators default to true. It is
                    // read only for the first manager name that uses a given class; later names
                    // that reuse the class have their setting ignored.
                    boolean singleton = SimpleProperties.loadBoolean(config,
                                                                     ns(managerName, SINGLETON),
                                                                     false);

                    sub = new UserDirectorySubComponent<>(cls,
                                                          singleton,
                                                          userDirectoryConfigNamespace,
                                                          "HybridLoginManager");

                    // try to create the LoginManager instance.
                    sub.getInstance(ud, settings.withDefaults(subManagerConfig));

                    // Only newly created subs are added, so `getAll` yields each class once, in
                    // the order first seen.
                    submanagers.add(sub);

                    if (defaultManager == null) {
                        defaultManager = sub;
                    }

                    alreadyLoaded.put(className, sub);
                }

                // Mappings are added for every manager name, including names that reuse an
                // existing class, so both names route to the shared sub.
                addToMap(config, sub, ns(managerName, USERAGENTS), ua2mgr);
                addToMap(config, sub, ns(managerName, SKINS),      skin2mgr);
                addToMap(config, sub, ns(managerName, SERVLET_PATHS), sp2mgr);
            }
            catch (ClassCastException e) {
                throw new ConfigurationException(subManagerConfig.fullyQualify(null) + " - " + className + " is not a LoginManager.", e);
            }
            catch (ClassNotFoundException e) {
                throw new ConfigurationException(subManagerConfig.fullyQualify(null) + " - " + className + " could not be loaded.", e);
            }
        }

        // An empty `hybrid_login_managers` list leaves no default, and
        // `findMatchingLoginManagerSubComponent` relies on having one.
        if (defaultManager == null) {
            throw new ConfigurationException("No sub-managers were specified for this HybridLoginManager.");
        }

        return new SubManagers(submanagers, defaultManager, skin2mgr, ua2mgr, sp2mgr);
    }

    @Override
    public final void init(UserDirectory ud, GetProperty settings)
    {
        super.init(ud, settings);
        _settings = settings;
        // The snapshot is built in full before it is assigned, so a failing parse leaves `subMgrs`
        // unset.
        subMgrs = createSubManagers(ud, settings);
    }

    /**
     * Without a login or username, the login is removed from all LoginManagers.
     */
    @Override
    public void setLogin(TractionRequest req,
                         TractionResponse res,
                         Login<?> login,
                         long inactivityPeriodSeconds)
        throws UserDirectoryException, IOException
    {
        // A null login, or one without a username, is treated as a logout, which clears every
        // manager rather than only the delegate.
        if (login == null || login.getUsername() == null) {
            removeLogin(req, res);
        }
        else {
            super.setLogin(req, res, login, inactivityPeriodSeconds);
        }
    }

    @Override
    public void removeLogin(TractionRequest req,
                            TractionResponse res)
        throws UserDirectoryException, IOException, ViewCompleteException
    {
        // Every sub-manager is cleared, not only the one chosen for this request, since the user
        // may be logged in through any of them.
        removeLogin(req, res, getLoginManagers());

        /*
         * Send the user on to the logout view.
         */
        res.sendInternalRedirect(req.getUrlGenerator().view("logout"));
        // Thrown after the internal redirect to end processing, so `removeLogin`, and `setLogin`
        // on its logout path, never return normally.
        throw new ViewCompleteException();
    }

    final Iterable<? extends LoginManager> getLoginManagers() {
        // Guava's `transform` is a lazy view, so `sub2lm` runs, and `getInstance` is called, each
        // time the result is iterated.
        return Iterables.transform(subMgrs.getAll(), this::sub2lm);
    }

    final LoginManager sub2lm(UserDirectorySubComponent<LoginManager> sub) {
        return sub.getInstance(getUserDirectory(), _settings);
    }

    /**
     * Asks whether a sub-manager either is a LoginManager of the given
     * class or is a RoundRobinLoginManager that has one.  We go only
     * one level deep on that latter test.
     */
    public final <T extends LoginManager> boolean hasLoginManager(Class<T> loginManagerClass)
    {
        // Matches on the declared component class without creating an instance; only a
        // `RoundRobinLoginManager` sub is instantiated, so its members can be asked in turn.
        for (UserDirectorySubComponent<LoginManager> sub : subMgrs.getAll()) {
            Class<? extends LoginManager> compClass = sub.getComponentClass();
            if (loginManagerClass.isAssignableFrom(compClass)) {
                return true;
            }
            if (RoundRobinLoginManager.class.isAssignableFrom(compClass)) {
                RoundRobinLoginManager rloginMgr = (RoundRobinLoginManager)sub.getInstance(getUserDirectory(), _settings);
                if (rloginMgr.hasLoginManager(loginManagerClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Even though this is a HybridLoginManager, we allow the caller
     * to ask for one of the LoginManagers it manages.  If two of
     * them match the requested class, we will return the first one.
     * If none match, this returns null.
     */
    public final <T extends LoginManager> T getLoginManager(Class<T> loginManagerClass,
                                                            UserDirectory directory,
                                                            GetProperty settings)
    {
        // Uses the caller's directory and settings, not the stored ones; the first sub whose class
        // matches, in configured order, is returned.
        for (UserDirectorySubComponent<LoginManager> manager : subMgrs.getAll()) {
            if (loginManagerClass.isAssignableFrom(manager.getComponentClass())) {
                try {
                    // If the cast still fails, the exception is swallowed and the search goes on
                    // with the next sub.
                    return loginManagerClass.cast(manager.getInstance(directory, settings));
                }
                catch (ClassCastException e) {
                }
            }
        }

        return null;
    }

    /**
     * Called to get the current LoginManager for this request.
     */
    @Override
    public final LoginManager getDelegateForRequest(TractionRequest req)
    {
        /*
         * If there already is a LoginManager for this request,
         * then re-use that.
         */
        LoginManager fromAttr =
            (LoginManager)req.getAttribute(REQUEST_ATTRIBUTE_HYBRID_LOGIN_MANAGER_KEY, LoginManager.class);
        // A manager cached earlier on this request is reused, so all calls for one request see the
        // same delegate.
        if (fromAttr != null) {
            return fromAttr;
        }
        else {
            // lookup the proper manager for this request and save it
            // as a request attribute for re-use.
            return getAndSetLoginManager(req);
        }
    }

    /**
     * Choose the proper LoginManager for this request based on
     * skin, user agent, or servlet path.
     *
     * This will save that LoginManager as a request attribute
     * so that further calls here for the same request will retain
     * the same LoginManager.
     */
    private final LoginManager getAndSetLoginManager(TractionRequest req)
    {
        // Never null, because the lookup falls back to the default sub.
        UserDirectorySubComponent<LoginManager> sub = subMgrs.findMatchingLoginManagerSubComponent(req);

        LoginManager ret = sub.getInstance(getUserDirectory(), _settings);
        // A null instance is not cached, so the next call for this request repeats the lookup.
        if (ret == null) {
            return null;
        }

        req.setAttribute(REQUEST_ATTRIBUTE_HYBRID_LOGIN_MANAGER_KEY, ret);
        return ret;
    }
}
