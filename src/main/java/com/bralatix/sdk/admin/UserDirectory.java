package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.UserDirectoryComponentFactory;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.OperationDurationChecker;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * A user directory: where the server's principals (users and groups) come from, how users log in and
 * what they may do. It holds the principal types it knows (through a {@link PrincipalType.Registry})
 * and its components (permissions manager, authenticator, login manager, principal mapper), and reads
 * its options from its configuration.
 */
public abstract class UserDirectory extends ConfiguredElement {

  /**
   * What a directory instance is made for.
   */
  public static enum Mode {
    /** The directory the server runs with. */
    USE,
    /** Only to look at its configuration (e.g. on the setup pages); it has no components. */
    INSPECT,
    /** To test a configuration before it is put into use. */
    TEST
  }

  /**
   * @return The factory that loads the components of user directories.
   */
  public static final UserDirectoryComponentFactory getUserDirectoryComponentFactory() {
    return ServerConfiguration.getInstance().getUserDirectoryComponentFactory();
  }

  private final PrincipalType.Registry typeRegistry;
  private final Mode mode;
  private final ConcurrentMap<Class<?>, Object> components = new ConcurrentHashMap<>();
  private volatile PrincipalCacheFiller principalCacheFiller;
  private volatile OperationDurationChecker extAuthenticationDurationChecker;
  private volatile OperationDurationChecker extIdentityQueryDurationChecker;
  private volatile OperationDurationChecker extGroupMembersDurationChecker;

  protected UserDirectory(Configuration config, PrincipalType.Registry typeRegistry, Mode mode) {
    super(config);
    this.mode = Objects.requireNonNull(mode, "mode");
    this.typeRegistry = Objects.requireNonNull(typeRegistry, "typeRegistry");
    // The registry may load types at once, which asks this directory for its mode and configuration.
    typeRegistry.connectTo(this);
  }

  // ---- mode ----

  public final Mode getMode() {
    return mode;
  }

  public final boolean isForUse() {
    return mode == Mode.USE;
  }

  public final boolean isForTesting() {
    return mode == Mode.TEST;
  }

  /**
   * @return Whether this directory can be tested before it is put into use.
   */
  public abstract boolean supportsTesting();

  // ---- components ----

  public abstract PermissionsManager getPermissionsManager();

  public abstract Authenticator getAuthenticator();

  public abstract LoginManager getLoginManager();

  public abstract PrincipalMapper getPrincipalMapper();

  /**
   * @return The login manager that handles the request; by default that of {@link #getLoginManager()}.
   */
  public LoginManager getLoginManager(TractionRequest req) {
    return getLoginManager();
  }

  /**
   * Returns the component of the given class that belongs to this directory, creating it on first use.
   */
  public final <C> C getOrCreateComponent(Class<C> type, Function<? super UserDirectory, ? extends C> creator) {
    return type.cast(components.computeIfAbsent(type, t -> creator.apply(this)));
  }

  /**
   * @return The filler that loads this directory's principals into the principal cache.
   */
  public PrincipalCacheFiller getPrincipalCacheFiller() {
    PrincipalCacheFiller ret = principalCacheFiller;
    if (ret == null) {
      ret = principalCacheFiller = new DefaultPrincipalCacheFiller();
    }
    return ret;
  }

  /**
   * Preloads (init) or refreshes (update) the principals of the ACL entries and, where asked, of all users.
   */
  private static final class DefaultPrincipalCacheFiller extends AbstractSimplePrincipalCacheFiller {

    @Override
    public final void init(Parameters params) throws InterruptedException {
      processAclEntryPrincipals(params, true);
    }

    @Override
    public final void update(Parameters params) throws InterruptedException {
      processAclEntryPrincipals(params, false);
    }
  }

  // ---- principal types ----

  /**
   * @return The principal type of the given name if it is loaded already, else null.
   */
  public final PrincipalType getPrincipalType(String name) {
    return typeRegistry.getNoLoad(name);
  }

  /**
   * @return The principal type of the given name if it is loaded already and of the given class, else null.
   */
  public final <T extends PrincipalType> T getPrincipalType(String name, Class<T> type) {
    final PrincipalType ret = getPrincipalType(name);
    return type.isInstance(ret) ? type.cast(ret) : null;
  }

  /**
   * @return The principal type of the given name, loaded if need be, or null if it cannot be loaded.
   */
  public final PrincipalType getOrLoadPrincipalType(String name) {
    return typeRegistry.getOrLoad(name);
  }

  /**
   * @return The principal type of the given name and class, loaded if need be, or null.
   */
  public final <T extends PrincipalType> T getOrLoadPrincipalType(String name, Class<T> type) {
    final PrincipalType ret = getOrLoadPrincipalType(name);
    return type.isInstance(ret) ? type.cast(ret) : null;
  }

  /**
   * @return The principal type of the given name and class, loaded if need be.
   * @throws ConfigurationException If there is no such type.
   */
  public final <T extends PrincipalType> T getOrLoadRequiredPrincipalType(String name, Class<T> type) {
    final T ret = getOrLoadPrincipalType(name, type);
    if (ret == null) {
      throw new ConfigurationException("The user directory " + getName() + " has no principal type named \""
          + name + "\" of type " + type.getName() + ".");
    }
    return ret;
  }

  /**
   * @return The principal types known to this directory.
   */
  public final Set<PrincipalType> getPrincipalTypes() {
    return typeRegistry.getKnownTypes();
  }

  /**
   * @return The type of the server's own ("traction") principals.
   */
  public final PrincipalType getTractionPrincipalType() {
    return getOrLoadPrincipalType(PrincipalType.TRACTION_TYPE_NAME);
  }

  // ---- principals ----

  /**
   * @return The principal that the encoding stands for.
   */
  public Principal createPrincipal(String encoding) {
    return getPrincipalMapper().fromEncoding(encoding);
  }

  /**
   * Looks up principals in the named types (all known types if none are named, or if "all" is, as the
   * principal lookup of the GWT client names them; "external" names the known external types, as the unified
   * search source of the directory's users, ExternalPrincipalsSearchSource, names them).
   *
   * @return The principals found, by type; types that found none are left out.
   */
  public Map<PrincipalType, Set<Principal>> lookup(Context context, Project project, Set<String> typeNames,
      PrincipalType.LookupType lookupType, Set<String> searches, LookupOptions options) {
    final Map<PrincipalType, Set<Principal>> ret = new LinkedHashMap<>();
    for (PrincipalType type : getLookupTypes(typeNames)) {
      final Set<Principal> found = type.lookup(context, project, lookupType, searches, options);
      if (found != null && !found.isEmpty()) {
        ret.put(type, found);
      }
    }
    return ret;
  }

  private final Set<PrincipalType> getLookupTypes(Set<String> typeNames) {
    if (typeNames == null || typeNames.isEmpty() || typeNames.contains("all")) {
      return getPrincipalTypes();
    }
    final Set<PrincipalType> ret = new LinkedHashSet<>();
    for (String name : typeNames) {
      if ("external".equals(name)) {
        getPrincipalTypes().stream().filter(PrincipalType::isExternal).forEach(ret::add);
        continue;
      }
      final PrincipalType type = getOrLoadPrincipalType(name);
      if (type != null) {
        ret.add(type);
      }
    }
    return ret;
  }

  /**
   * Looks for the one principal that a principal of another directory (or a lost one) should become:
   * the searches are tried in turn, and the first that finds exactly one other principal gives the match.
   */
  public PrincipalType.UniquePrincipalLookupResult getSuggestedPrincipalForMigration(Context context,
      Principal principal, Set<String> searches) {
    String first = null;
    for (String search : searches) {
      if (first == null) {
        first = search;
      }
      final Set<Principal> found = new LinkedHashSet<>();
      for (Set<Principal> principals : lookup(context, null, null, PrincipalType.LookupType.USER_PRINCIPAL_MIGRATION,
          Set.of(search), LookupOptions.getDefaultInstance(context)).values()) {
        found.addAll(principals);
      }
      found.remove(principal);
      if (found.size() == 1) {
        return PrincipalType.UniquePrincipalLookupResult.createInstanceForMatch(search, found.iterator().next());
      }
    }
    return PrincipalType.UniquePrincipalLookupResult.createInstanceForNoMatch(first == null ? "" : first);
  }

  /**
   * @return The completions of the email address (or name) from all principal types, at most
   *         {@code maxResults}.
   */
  public Set<EmailCompletion> completeEmailAddresses(Context context, String search, int maxResults,
      boolean includeInactive) {
    final Set<EmailCompletion> ret = new LinkedHashSet<>();
    for (PrincipalType type : getPrincipalTypes()) {
      final Set<EmailCompletion> found = type.completeEmailAddresses(context, search, maxResults, includeInactive);
      if (found != null) {
        for (EmailCompletion completion : found) {
          if (ret.size() >= maxResults) {
            return ret;
          }
          ret.add(completion);
        }
      }
    }
    return ret;
  }

  /**
   * @return The users whose email address this is, by the principals of all types that have it.
   */
  public Set<User> findUsersByEmailAddress(Context context, String emailAddress) {
    final Set<User> ret = new LinkedHashSet<>();
    for (PrincipalType type : getPrincipalTypes()) {
      final Principal principal = type.findByEmailAddress(context, emailAddress);
      final User user = principal == null ? null : principal.getTractionUser();
      if (user != null && user.isValid()) {
        ret.add(user);
      }
    }
    return ret;
  }

  /**
   * @return The one user whose email address this is, or null if there is none or more than one.
   */
  public User findUniqueUserByEmailAddress(Context context, String emailAddress) {
    final Set<User> users = findUsersByEmailAddress(context, emailAddress);
    return users.size() == 1 ? users.iterator().next() : null;
  }

  /**
   * @return The first principal of an external type (such as LDAP) with this email address, or null.
   */
  public Principal findExternalPrincipalByEmailAddress(String emailAddress) {
    for (PrincipalType type : getPrincipalTypes()) {
      if (type.isExternal()) {
        final Principal principal = type.findByEmailAddress(emailAddress);
        if (principal != null) {
          return principal;
        }
      }
    }
    return null;
  }

  // ---- options ----

  /** @return Whether users may log in with their email address instead of their user name. */
  public boolean allowLoginByEmailAddress() {
    return getConfiguration().getBooleanProperty("allow_login_by_email_address", false);
  }

  /** @return Whether user profile pictures are taken from the external directory. */
  public boolean useExternalUserProfilePictures() {
    return getConfiguration().getBooleanProperty("use_external_user_profile_pictures", false);
  }

  public GetProperty getConfigurationProperties() {
    return getConfiguration();
  }

  public boolean getSupportsPasswordRecovery() {
    return getPrincipalType(PrincipalType.TRACTION_TYPE_NAME) != null;
  }

  public boolean getSupportsSignIn(TractionRequest req) {
    return getLoginManager(req).getSupportsManualSignInAndOut();
  }

  public boolean getSupportsSignOut(TractionRequest req) {
    return getLoginManager(req).getSupportsManualSignInAndOut();
  }

  public boolean getRequiresKeepAlive(TractionRequest req) {
    return getLoginManager(req).requiresKeepAlive();
  }

  /** @return Whether a visitor is logged in as the visitor user without being asked. */
  public boolean getForceVisitorLogin() {
    return getConfiguration().getBooleanProperty("force_visitor_login", false);
  }

  /** @return Whether mail from an unknown address is taken as mail from the visitor. */
  public boolean getUnknownEmailIsVisitor() {
    return getConfiguration().getBooleanProperty("unknown_email_is_visitor", false);
  }

  /** @return Whether a login needs an existing account (none is made on first login). */
  public boolean getRequireExistingAccount() {
    return getConfiguration().getBooleanProperty("require_existing_account", false);
  }

  /** @return Whether each connection logs in on its own. */
  public boolean getLoginPerConnection() {
    return getConfiguration().getBooleanProperty("login_per_connection", false);
  }

  public boolean getDisableWebDAV() {
    return getConfiguration().getBooleanProperty("disable_webdav", false);
  }

  public boolean getDisableCreateUser() {
    return getConfiguration().getBooleanProperty("disable_create_user", false);
  }

  public boolean getDisableCreateUserDuringJournalSetup() {
    return getConfiguration().getBooleanProperty("disable_create_user_during_journal_setup", getDisableCreateUser());
  }

  /**
   * @return The message shown where a password is managed outside the server, or null.
   */
  public String getExternallyManagedPasswordMessage() {
    return getConfiguration().getProperty("externally_managed_password_message");
  }

  public final OperationDurationChecker getExtAuthenticationDurationChecker() {
    OperationDurationChecker ret = extAuthenticationDurationChecker;
    if (ret == null) {
      ret = extAuthenticationDurationChecker = OperationDurationChecker.getInstance(
          getConfiguration().getNamespace("ext_authentication_duration_slow"));
    }
    return ret;
  }

  public final OperationDurationChecker getExtIdentityQueryDurationChecker() {
    OperationDurationChecker ret = extIdentityQueryDurationChecker;
    if (ret == null) {
      ret = extIdentityQueryDurationChecker = OperationDurationChecker.getInstance(
          getConfiguration().getNamespace("ext_identity_query_duration_slow"));
    }
    return ret;
  }

  public final OperationDurationChecker getExtGroupMembersDurationChecker() {
    OperationDurationChecker ret = extGroupMembersDurationChecker;
    if (ret == null) {
      ret = extGroupMembersDurationChecker = OperationDurationChecker.getInstance(
          getConfiguration().getNamespace("ext_group_members_duration_slow"));
    }
    return ret;
  }
}
