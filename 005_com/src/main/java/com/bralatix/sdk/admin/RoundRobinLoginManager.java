package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.admin.UserDirectorySubComponent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A {@link LoginManager} that delegates to a list of sub-{@link LoginManager}s.
 * <p>
 * Parameters are read from the directory's configuration. The parameter
 * <code>roundrobin.login_managers</code> lists the names of the
 * sub-{@link LoginManager} configurations. Each <code>roundrobin.[name]</code>
 * property gives the class of a sub-{@link LoginManager}, and its namespace
 * provides that sub-{@link LoginManager}'s settings.
 */
public final class RoundRobinLoginManager extends AbstractLoginManager {
  
  /**
   * The namespace to use for round-robin <code>subproperties</code>.
   */
  private static final String ROUND_ROBIN_PROP_NAMESPACE = "roundrobin";

  private static final String PROP_NAME_LOGIN_MANAGERS = //
      "login_managers";

  /**
   * Kept so sub-managers can be resolved again later with the same settings that init received.
   */
  private volatile GetProperty settings;
  
  private volatile List<UserDirectorySubComponent<LoginManager>> subMgrs;
  
  public RoundRobinLoginManager() {
  }
  
  @Override
  public final void init(final UserDirectory directory, final GetProperty settings) {
    super.init(directory, settings);
    this.settings = settings;
    // Sub-managers are built and loaded eagerly here, so a bad configuration fails during init
    // rather than on the first request.
    this.subMgrs = createSubManagers(directory, settings);
  }

  private static final List<UserDirectorySubComponent<LoginManager>> //
  createSubManagers(final UserDirectory directory, final GetProperty settings) {
    
    final Configuration config = directory.getConfiguration();
    
    final ImmutableList.Builder<UserDirectorySubComponent<LoginManager>> builder = //
        ImmutableList.builder();
    
    // The manager names come from a set, so a name listed twice yields only one sub-manager.
    final Iterable<String> managerNames = SimpleProperties.loadSet(//
        config.getNamespace(ROUND_ROBIN_PROP_NAMESPACE),//
        PROP_NAME_LOGIN_MANAGERS);
    
    for (final String managerName : managerNames) {
    
      /**
       * The namespace for this individual LoginManager, to which property
       * lookups should fall back.
       */
      final Configuration ns = config.//
          getNamespace(ROUND_ROBIN_PROP_NAMESPACE).//
          getNamespace(managerName);
      
      /**
       * The fully-qualified class name for this LoginManager.
       */
      final String className = ns.getProperty(null);
      
      // Each listed name must have a class property in its own namespace. A missing one stops
      // setup with a ConfigurationException.
      if (className == null) {
        throw new ConfigurationException(ns.fullyQualify(null) + " property is missing.");
      }
      
      try {
        
        // asSubclass throws ClassCastException when the class is not a LoginManager. That case is
        // reported below as a configuration error.
        final Class<? extends LoginManager> cls = //
            Class.forName(className).asSubclass(LoginManager.class);
        
        final UserDirectorySubComponent<LoginManager> sub = //
        
            new UserDirectorySubComponent<LoginManager>(
                cls,
                ns.getBooleanProperty("singleton", false),
                ns.fullyQualify(null),
                "RoundRobinLoginManager"
            );

        // Forces an instance right away so load failures show up at init. The manager's namespace
        // serves as the default for settings it does not set itself.
        sub.getInstance(directory, settings.withDefaults(ns));
        
        builder.add(sub);
        
      }
      catch (final ClassCastException ex) {
        throw new ConfigurationException(ns.fullyQualify(null) + " - " + className + " is not a LoginManager.", ex);
      }
      catch (final ClassNotFoundException ex) {
        throw new ConfigurationException(ns.fullyQualify(null) + " - " + className + " could not be loaded.", ex);
      }
    
    }
    
    return builder.build();
    
  }

  @Override
  public final Login<?> createLogin(final TractionRequest req, final String user, final char[] password,
      final ClientCertificate certificate) {
    // This manager does not create, keep or read logins itself. Those calls always return null or
    // false.
    return null;
  }

  @Override
  public final boolean keepLogin(final TractionRequest req, final TractionResponse res, final User user) {
    return false;
  }

  @Override
  public final Login<?> getLogin(final TractionRequest req, final TractionResponse res)
      throws UserDirectoryException, ViewCompleteException, MessageException {
    return null;
  }

  @Override
  public final void promptLogin(final TractionRequest req, final TractionResponse res,
      final Login<?> loginAttemptResult, final FormattedMessage loginMessage,
      final String afterLoginURL) throws UserDirectoryException, IOException {
    
    // The first sub-manager that accepts the login handles the prompt. When none does,
    // UnsupportedOperationException is thrown.
    final Optional<LoginManager> manager = this.getHandlingLoginManager(req, loginAttemptResult);
    
    if (manager.isPresent()) {
      manager.get().promptLogin(req, res, loginAttemptResult, loginMessage, afterLoginURL);
    } else {
      throw new UnsupportedOperationException();
    }
    
  }

  @Override
  public final void setLogin(final TractionRequest req, final TractionResponse res, final Login<?> login,
      final long authenticationAge)
      throws UserDirectoryException, IOException, UnsupportedOperationException {
    
    final Optional<LoginManager> manager = this.getHandlingLoginManager(req, login);
    
    if (manager.isPresent()) {
      manager.get().setLogin(req, res, login, authenticationAge);
    } else {
      throw new UnsupportedOperationException();
    }
    
  }

  @Override
  public final void removeLogin(final TractionRequest req, final TractionResponse res)
      throws UserDirectoryException, IOException, ViewCompleteException {    
    // Removal is offered to every sub-manager, not only the one that handled the login.
    removeLogin(req, res, getLoginManagers()::iterator);
  }

  /**
   * Returns true when one of the sub-managers can handle the login.
   */
  @Override
  public final boolean canHandleLogin(final TractionRequest req, final Login<?> login) {
    // true when one of the sub-managers handles the login
    if (getHandlingLoginManager(req, login).isPresent()) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Checks whether one of the sub-login managers registered with this
   * {@link RoundRobinLoginManager} is of the given type.
   * 
   * @param loginManagerClass
   *          a {@link LoginManager} class or interface
   * @return <code>true</code> if at least one of the underlying login managers
   *         implements or extends <code>loginManagerClass</code>
   */
  public final <T extends LoginManager> boolean hasLoginManager(//
      final Class<T> loginManagerClass) {
    // Checks the configured classes, not live instances, so it answers even when an instance
    // failed to load.
    for (final UserDirectorySubComponent<LoginManager> manager : this.subMgrs) {
      if (loginManagerClass.isAssignableFrom(manager.getComponentClass())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * @param req
   *          the current {@link TractionRequest}
   * @param login
   *          the {@link Login} in question
   * @return the first {@link LoginManager} that can handle the given request
   *         and login, if any
   */
  private final Optional<LoginManager> //
  getHandlingLoginManager(final TractionRequest req, final Login<?> login) {
    // Managers are asked in configuration order, and the stream stops at the first match.
    return this.getLoginManagers()//
        .filter((final LoginManager mgr) -> {
          if (mgr.canHandleLogin(req, login)){
            return true;
          }else{
            return false;
          }
        })//
        .findFirst();
  }
  
  /**
   * @return a stream of all contained login managers
   */
  private final Stream<LoginManager> getLoginManagers() {
    // Sub-managers whose instance could not be obtained are skipped, after a warning is logged.
    return this.subMgrs.stream().map(this::toLoginManager).filter(Objects::nonNull);
  }
  
  private final LoginManager toLoginManager(UserDirectorySubComponent<LoginManager> sub){
    final LoginManager mgr = sub.getInstance(this.getUserDirectory(), this.settings);
    if(mgr==null){
      Debug.logWarning("RoundRobinLoginManager failed to load LoginManager from "+sub);
      return null;
    }
    return mgr;
  }
  
}
