/*
 * Routes each request to one of several sub login managers loaded from the directory's "hybrid"
 * configuration, and acts as that delegate. At construction the sub-managers are loaded,
 * HybridAuthenticator.addHybridMappings fills three exact-match tables keyed by servlet path,
 * user-agent name and skin, and the first sub-manager becomes the fallback. getDelegateForRequest
 * reuses a choice already stored on the request, or resolves one and stores it, so all calls
 * within one request see the same delegate. Signing out clears logins across all sub-managers,
 * redirects to the logout view and ends the view by throwing.
 */
package com.bralatix.admin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.RequestDependentForwardingLoginManager;
import com.bralatix.sdk.admin.RoundRobinLoginManager;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public final class HybridLoginManager extends RequestDependentForwardingLoginManager
{
  /**
   * Keys of the map handed to addHybridMappings; each one selects the lookup table that a
   * configured mapping is added to.
   */
  public static final String SKINS = "skins";
  public static final String USERAGENTS = "useragents";
  public static final String SERVLET_PATHS = "servlet_paths";

  /**
   * Request attribute used to store the sub-manager from a prior lookup. 
   */
  private final static String REQUEST_ATTRIBUTE_HYBRID_LOGIN_MANAGER_KEY = "hybrid_login_manager";

  private final SubManagers subLogins;

  private static final class SubManagers
  {
    private final ImmutableList<LoginManager> subLogins;
    private final LoginManager defaultSubLogin;
    private final ImmutableMap<String, LoginManager> skin2mgr, ua2mgr, sp2mgr;

    private SubManagers(List<LoginManager> subLogins, LoginManager defaultSubLogin,
        ImmutableMap<String, LoginManager> skin2mgr, ImmutableMap<String, LoginManager> ua2mgr, ImmutableMap<String, LoginManager> sp2mgr)
    {
      // ImmutableList.copyOf yields an unmodifiable list, so callers of getAll cannot change the
      // set of sub-managers.
      this.subLogins = ImmutableList.copyOf(subLogins);
      this.defaultSubLogin = defaultSubLogin;
      this.skin2mgr = skin2mgr;
      this.ua2mgr = ua2mgr;
      this.sp2mgr = sp2mgr;
    }

    public final List<LoginManager> getAll()
    {
      return subLogins;
    }

    /**
     * Tables are checked in a fixed precedence: servlet path, then user-agent name, then the skin
     * request value, then the default. A request whose servlet path and skin are both mapped goes
     * to the servlet-path manager, and a key must match exactly.
     */
    public final LoginManager findMatchingLoginManagerSubComponent(TractionRequest req)
    {
      final String servletPath = req.getServletPath();

      LoginManager sub = sp2mgr.get(servletPath);
      if (sub != null) {
        return sub;
      }
      
      // Keys on the parsed user agent's name, not the raw User-Agent header, so configured
      // user-agent keys must match that name.
      final String useragent = req.getUserAgent().getName();
      sub = ua2mgr.get(useragent);
      if (sub != null) {
        return sub;
      }
      
      final String skin = req.getRequestData().getValue("skin");
      sub = skin2mgr.get(skin);
      if (sub != null) {
        return sub;
      }

      return this.defaultSubLogin;
    }

  }

  /**
   * Sub-managers are loaded before the mappings because addHybridMappings assigns the loaded
   * instances to keys, filling the three builders in place.
   */
  private static final SubManagers createSubManagers(UserDirectory directory)
  {
    directory.getConfiguration();
    // The list must hold at least one entry: getFirst below throws NoSuchElementException on an
    // empty list, which fails construction.
    final List<LoginManager> subLogins = 
        UserDirectory.getUserDirectoryComponentFactory().<LoginManager>loadSubLoginManagers(
            directory, "hybrid");
    
    final ImmutableMap.Builder<String, LoginManager> skin2mgr = ImmutableMap.builder();
    final ImmutableMap.Builder<String, LoginManager> ua2mgr = ImmutableMap.builder();
    final ImmutableMap.Builder<String, LoginManager> sp2mgr = ImmutableMap.builder();

    HybridAuthenticator.addHybridMappings(
        directory, 
        subLogins,
        ImmutableMap.of(
            USERAGENTS, ua2mgr,
            SKINS, skin2mgr,
            SERVLET_PATHS, sp2mgr)); 
        
    // Default to the first entry in the table.
    final LoginManager defaultSubLogin = subLogins.getFirst(); 
    Debug.auth.println("HybridLoginManager for ", directory, " setting default to ", defaultSubLogin.getName());

    // ImmutableMap.Builder.build throws IllegalArgumentException if the same key was added twice,
    // so a duplicated skin, user agent or servlet path in the configuration fails construction.
    return new SubManagers(subLogins, defaultSubLogin, 
        skin2mgr.build(), ua2mgr.build(), sp2mgr.build());
  }

  //-----------------------------------------------------------

  // Initialize hybrid authenticator specified in properties
  public HybridLoginManager(UserDirectory directory, String name)  
  {
    super(directory, name);

    // Load the sub login managers and their mappings.
    this.subLogins = createSubManagers(directory);
  }

  //------------------------------------------------------------------------

  /** 
   * Without a login carrying a username, signs out instead of setting a login.
   */    
  @Override
  public void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration)
  throws UserDirectoryException, IOException
  {
    // removeLogin always ends by throwing ViewCompleteException, so this branch never returns
    // normally.
    if (login == null ||
        login.getUsername() == null) {
      removeLogin(req, res);      
    }
    else {
      super.setLogin(req, res, login, duration);
    }
  }

  /**
   * Every sub-manager goes to the inherited three-argument removeLogin, not only this request's
   * delegate; the throw after the redirect signals that the response is complete.
   */
  @Override
  public void removeLogin(TractionRequest req, TractionResponse res)
  throws UserDirectoryException, IOException, ViewCompleteException
  {
    // remove the login session if there is one
    removeLogin(req, res, getLoginManagers());

    // force redirect to main logout page 
    res.sendInternalRedirect(req.getUrlGenerator().view("logout"));
    throw new ViewCompleteException();
  }

  final Iterable<? extends LoginManager> getLoginManagers()
  {
    return this.subLogins.getAll();
  }

  // Answers whether there are any login manager with the specified class.
  public final <T extends LoginManager> boolean hasLoginManager(Class<T> loginManagerClass)
  {
    // Besides testing each sub-manager's own class, asks any RoundRobinLoginManager entry through
    // its own hasLoginManager, so a match it reports counts here too.
    for (final LoginManager subLogin : this.subLogins.getAll()) { 
      if (loginManagerClass.isAssignableFrom(subLogin.getClass())) {
        return true;
      }

      // check to see if we are a round robin login and additional check there as well.
      if (subLogin instanceof RoundRobinLoginManager &&
          ((RoundRobinLoginManager)subLogin).hasLoginManager(loginManagerClass)) {
        return true;
      }      
    }

    return false;
  }

  /** 
   * Always answer something which implements the Interface or null.
   */
  @SuppressWarnings("unchecked")
  public final <T extends LoginManager> T getLoginManager(Class<T> loginManagerClass,
      UserDirectory directory, GetProperty settings)
  {
    // Only direct sub-managers are tested. With several compatible entries, findAny does not
    // promise which one is returned; with none, the result is null.
    return (T) this.subLogins.getAll().stream()
        .map((LoginManager subLogin) -> 
            (LoginManager) ObjectsUtil.castIfAssignmentCompatible(subLogin, loginManagerClass))
        .filter(Objects::nonNull)
        .findAny()
        .orElse(null);
  }

  @Override
  public final LoginManager getDelegateForRequest(TractionRequest req)
  {
    // A delegate stored earlier in this request takes priority, so the routing decision is made at
    // most once per request.
    final LoginManager fromAttr = 
        req.getAttribute(REQUEST_ATTRIBUTE_HYBRID_LOGIN_MANAGER_KEY, LoginManager.class);
    return (fromAttr != null) ? fromAttr : getAndSetLoginManager(req);
  }

  // Answer the Sublogin that handles this request. 
  private final LoginManager getAndSetLoginManager(TractionRequest req)
  { 
    final LoginManager ret = subLogins.findMatchingLoginManagerSubComponent(req);
    // cache it for the duration of the request, so we keep seeing the same login manager.
    req.setAttribute(REQUEST_ATTRIBUTE_HYBRID_LOGIN_MANAGER_KEY, ret);
    return ret;
  }
 
}
