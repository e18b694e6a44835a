/*
 * Represents one user account. Its identity is a fixed UniqueUserIdentifier, and most other
 * attributes are read through a UserDataInterpreter built from UserData that the engine's user
 * data service returns on every call. Equality, hashing and debug text depend only on the
 * identifier and the concrete class. Context-taking getters return null or an empty value when the
 * caller's security manager denies access, while the NoPermsCheck helpers skip that check.
 * Subclasses supply draft, profile-picture and password-field objects and can replace how security
 * managers are built.
 */
package core.traction.journal.atom;

import com.jaxo.traction.Mention;
import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.server.FormsServiceUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.UserSort;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.UserProfilePictureManager;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.journal.draft.PrivateDraftManager;
import core.traction.journal.record.PasswordField;
import core.traction.sdk.FollowRelationship_;
import core.traction.sdk.ProjectPermissions_;
import core.traction.sdk.ServerPermissions_;
import core.traction.sdk.util.PMUtil;
import core.traction.sdk.util.PasswordUtil;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.UserContext_;
import tsi.sdk.UserPreferences_;

public abstract class User_
implements User, CacheKey {
  /**
   * The only instance state. Name, numeric id, UUID and validity all come from it, and equals and
   * hashCode use it.
   */
  protected final UniqueUserIdentifier id;

  /**
   * Get the interpreter for the given user data.
   */
  public static final UserDataInterpreter getUserDataInterpreter(UserData userData) {
    return UserDataInterpreter.getInstance(userData);
  }

  
  /**
   * Keys in this user's settings store that canSeeProfileDetails reads when no stronger rule
   * grants access. The first applies when the viewer is a visitor, the second for any other
   * viewer.
   */
  public static final String PROP_NAME_VISITOR_SEE_PROFILE = "profile_visitor_see_profile";
  public static final String PROP_NAME_OTHERS_SEE_PROFILE = "profile_others_see_profile";

  protected User_(UniqueUserIdentifier id) {
    this.id = id;
  }
  
  @Override
  public final int hashCode() {
    // The class name is part of the hash to match equals, which requires the exact same class as
    // well as the same id.
    return Objects.hash(getClass().getName(), id);
  }
  
  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof User_)) {
      return false;
    }
    final User_ otherUser = (User_) other;
    // This uses an exact class comparison rather than instanceof. An instance of a different
    // subclass with the same id is therefore not equal, and equals stays symmetric between
    // subclasses.
    if (!getClass().equals(otherUser.getClass())) {
      return false;
    }
    if (!this.id.equals(otherUser.id)) {
      return false;
    }
    return true;
  }

  @Override
  public final String toString() {
    // Returns the login name, not the display name, so messages built by concatenation, such as
    // the one in createSecurityManager, show the login name.
    return getName();
  }
  
  @Override
  public final int compareTo(User other) {
    // Ordering delegates to the User interface's display-name comparator, so it follows display
    // names rather than ids.
    return User.DISPLAY_NAME_CASE_INSENSITIVE_ORDER.compare(this, other);
  }
  @Override
  public final String toDebugString() {
    return id.toString();
  }

  @Override
  public final int getId() {
    return id.getId();
  }

  @Override
  public final String getName() {
    return id.getName();
  }
  
  @Override
  public final UUID getUuid() {
    return id.getUuid();
  }

  @Override
  public final boolean isValid() {
    return id.isValid();
  }
  @Override
  public final boolean isActive() {
    return getUserDataInterpreter().isActive();
  }
  
  @Override
  public final String getDisplayName() {
    // A non-empty full name from preferences wins. For example, a null or "" full name falls back
    // to the login name.
    String fullname = getUserPreferences().getFullName();
    if (fullname != null && fullname.length() > 0) {
      return fullname;
    }
    return getName();
  }
  
  @Override
  public final UserPreferences getUserPreferences() {
    return UserPreferences_.forUserDataInterpreter(getUserDataInterpreter());
  }
  
  @Override
  public final Principal getPrincipal() {
    // Invalid users get null without consulting the permissions cache.
    return isValid() ? ServerAdmin.getJournalInfo().getPermissionsCache().getPrincipalFromUser(this) : null;
  }

  protected final boolean isBuiltInAccount() {
    // Each of these three checks looks only at the identifier, so no user data is loaded here.
    return isVisitor() || isOwner() || isSuper();
  }

  @Override
  public final boolean isNamedAccount() {
    return isValid() && !isBuiltInAccount();
  }

  /**
   * Does Traction manage the password / email?
   * This returns false if the password is managed externally.
   */
  @Override
  public final boolean isTractionManagedAccount() {
    // Order matters here. Invalid users give false first, and built-in accounts give true before
    // the externally-managed flag is consulted.
    if (!isValid()) {
      return false;
    }
    if (isBuiltInAccount()) {
      return true;
    }
    if (getUserDataInterpreter().isPasswordManagedExternally()) {
      return false;
    }
    return true;
  }
  @Override
  public final boolean isOwner() {
    // Owner and super are recognised by fixed numeric ids, while visitor is recognised by name.
    return id.getId() == -69;
  }
  @Override
  public final boolean isSuper() {
    return id.getId() == -126;
  }
  @Override
  public final boolean isVisitor() {
    // This is an exact, case-sensitive name comparison.
    if ("Visitor".equals(id.getName())) {
      return true;
    }
    return false;
  }
  
  @Override
  public final boolean isRequestingUser(Context context) {
    // Goes through equals, so the context user must have the same class and identifier.
    return equals(context.getUser());
  }
  
  @Override
  public final String getUrl(TractionUrlGenerator urlgen) {
    return urlgen.userDetails(this);
  }

  @Override
  public final String getPreferredEmail() {
    return getUserPreferences().getPreferredEmail();
  }
  @Override
  public final ProjectPermissions getPermissions(Project project, Context context) {
    // The cast requires the project to be a Project_, otherwise a ClassCastException is thrown.
    return new ProjectPermissions_((Project_) project, context.getSecurityManager(this));
  }

  /**
   * Get a TractionSecurityManager for this user's default UserContext.
   */
  public final TractionSecurityManager_ createSecurityManager() {
    return createSecurityManager(UserContext_.forUser(this));
  }
  public final TractionSecurityManager_ createSecurityManager(UserContext userContext) {
    // Guarantees a security manager is only built for a context belonging to this user. A mismatch
    // throws IllegalArgumentException naming both users.
    if (userContext.getUser().equals(this)) {
      return createSecurityManagerImpl(userContext);
    }
    throw new IllegalArgumentException("The User on the UserContext provided ("+userContext.getUser()+") does not match this User_ ("+this+").");
  }
  
  /**
   * Override point for subclasses; it is reached only after createSecurityManager's user check has
   * passed.
   */
  protected TractionSecurityManager_ createSecurityManagerImpl(UserContext forThisUser) {
    return new TractionSecurityManager_(forThisUser);
  }

  @Override
  public final ServerPermissions getServerPerms(Context context) {
    return new ServerPermissions_(context.getSecurityManager(this));
  }

  private final PropStore getPropStoreNoPermsCheck(Context context) {
    // Reads this user's settings store directly, with no permission check. canSeeProfileDetails
    // uses it to read the visibility flags.
    return context.getSdkFactory().createUserSettingsChange(context, this).getPropStore();
  }

  @Override
  public final GetProperty2 getProfile(Context context, String sources) {
    // isNamedAccount already implies isValid. Invalid and built-in accounts get an empty property
    // set.
    if (isValid() && isNamedAccount()) {
      HashMap<String, String> properties = new HashMap<>();
      properties.put("form", "profile");
      properties.put("userid", String.valueOf(getId()));
      if (sources != null) {
        properties.put("sources", sources);
      }
      try {
        // The request properties select the "profile" form for this user's numeric id, with
        // sources added only when non-null.
        FormData form = FormsServiceUtil.getFormData(context, properties, new HashMap<>(), new HashMap<>());
        if (form.error != null) {
          // A form-level error is stored in the values under "_error", so callers see it through
          // the returned store rather than as an exception. FormOperationException is rethrown
          // unchecked.
          form.values.put("_error", form.error);
        }
        return new MapPropertyStore("profile", form.values);
      } catch (FormOperationException e) {
        throw new TractionRuntimeException(e);
      }
    }
    else {
      return SimpleProperties.emptyGetProperty2();
    }
  }

  @Override
  public final Project getProfileProject(Context context) {
    Project project = getUserDataInterpreter().getProfileProject();
    if (project == null) {
      return null;
    }

    // The cast assumes the caller's context is the Context_ implementation.
    if (((Context_)context).security().checkAccessQ(project)) {
      return project;
    }
    else {
      return null; // don't reveal the profile project to users without access
    }
  }
  
  /**
   * Returns null if no liveblog project set or permission denied.
   */
  @Override
  public final Project getLiveblogProject(Context context) {
    return getPreferredProjectByIdFromSettings(context, "liveblog_projid");
  }
 
  /**
   * Returns null if no status project set or permission denied.
   */
  @Override
  public final Project getStatusProject(Context context) {
    return getPreferredProjectByIdFromSettings(context, "status_projid");
  }
  
  private final Project getPreferredProjectByIdFromSettings(Context context, String propName) {
    // A missing setting loads as -1 before the project lookup. Whatever is found is returned only
    // if checkAccessQ passes for the caller.
    Project proj = Engine.atoms.getProject(SimpleProperties.loadInt(getUserPreferences().getProperties(context), propName, -1));
    return (((Context_)context).security().checkAccessQ(proj)? proj: null);
  }
  
  @Override
  public final TractionId getProfileEntry(Context context) {
    TractionId_ id = getUserDataInterpreter().getProfileEntryId();
    if (id == null) {
      return null;
    }
    
    // Checks read access with the caller's own security manager, not one built for this user.
    if (context.getSecurityManager().checkReadQ(id)) {
      return id;
    }
    else {
      return null;
    }
  }

  @Override
  public final List<? extends Following> getFollowing(Context context, User.FollowRelationship.SortOrder sort) {
    // Callers without profile visibility get an empty list rather than an exception.
    if (!getUserPermissions(context).canSeeProfileDetails()) {
      return new ArrayList<Following>(0);
    }
    List<? extends Following> ret = getFollowingNoPermsCheck();
    // Sorting happens only after the permission check has passed.
    UserSort.sortFollowRelationships(ret, sort);
    return ret;
  }
  
  private final List<? extends Following> getFollowingNoPermsCheck() {
    return getUserDataInterpreter().getFollowing();
  }
  
  @Override
  public final List<? extends Follower> getFollowers(Context context, User.FollowRelationship.SortOrder sort) {
    if (!getUserPermissions(context).canSeeProfileDetails()) {
      return new ArrayList<Follower>(0);
    }
    List<? extends Follower> ret = getFollowersNoPermsCheck();
    UserSort.sortFollowRelationships(ret, sort);
    return ret;
  }

  public final List<? extends Follower> getFollowersNoPermsCheck() {
    List<FollowRelationship_> ret = new ArrayList<>();
    // Followers are not stored; they are derived by scanning every user's following list for this
    // user. The cost grows with the number of users times their list lengths. Each match becomes a
    // relationship keyed by the follower's id that keeps the original follow record id.
    for (User_ u: Engine.atoms.getUsers()) {
      FollowRelationship_ followRelationship = findInList(this, u.getUserDataInterpreter().getFollowing());
      if (followRelationship != null) {
        ret.add(new FollowRelationship_(u.getId(), followRelationship.followRecordFqid));
      }
    }
    return ret;
  }
  
  @Override
  public final boolean isFollowing(User user) {
    // Only this user's own following list is read, with no permission check.
    return findInList(user, getFollowingNoPermsCheck()) != null;
  }

  @Override
  public final boolean isFollower(User user) {
    // Asks whether this user appears in the other user's following list, so only that list is
    // read.
    return findInList(this, ((User_)user).getFollowingNoPermsCheck()) != null;
  }

  @Override
  public final String getHandle() {
    // The handle is "@" followed by the login name in the format Mention produces for text after
    // an @.
    return "@" + Mention.getAfterAtUserNameFormat(getName());
  }

  private final <T extends FollowRelationship> T findInList(User user, List<T> list) {
    // Linear scan that returns the first entry whose user equals the given one, or null when none
    // matches or the list is empty.
    for (T cur: list) {
      if (cur.getFollowingOrFollowerUser().equals(user)) {
        return cur;
      }
    }
    return null;
  }

  @Override
  public final UserPermissions getUserPermissions(final Context context) {
    return new UserPermissions() {
      @Override
      public final boolean canSeeProfileDetails() {
        // Checks run in this order: the viewer is this user, the viewer holds VISIBILITY
        // permission, the viewer can administer this user, and finally the per-user flag, which
        // defaults to false when unset.
        if (User_.this.equals(context.getUser())) {
          return true;
        }
        if (context.getSecurityManager().checkPermissionQ(Permission.VISIBILITY)) {
          return true;
        }
        if (canAdmin()) {
          return true;
        }
        return SimpleProperties.loadBoolean(getPropStoreNoPermsCheck(context), context.getUser().isVisitor() ? PROP_NAME_VISITOR_SEE_PROFILE : PROP_NAME_OTHERS_SEE_PROFILE, false);
      }
      @Override
      public final boolean canCreateOrEditProfile() {
        // An existing valid profile entry needs edit permission; otherwise authoring in the
        // profile project is needed. Both getters already return null when the caller lacks
        // access, which leads to false.
        TractionId existingProfileEntry = User_.this.getProfileEntry(context);
        if (existingProfileEntry != null && existingProfileEntry.isValid()) {
          return context.getSecurityManager().checkEditQ(existingProfileEntry);
        }
        Project profileProject = User_.this.getProfileProject(context);
        if (profileProject != null && profileProject.isValid()) {
          return context.getSecurityManager().checkAuthorQ(profileProject); 
        }
        return false;
      }
      @Override
      public final boolean canAdmin() {
        return context.getSecurityManager().checkUserAdminQ(User_.this);
      }
      @Override
      public boolean canManageWorklist() {
        // Users may always manage their own worklist; others must be worklist managers according
        // to PMUtil.
        if (User_.this.equals(context.getUser())) {
          return true;
        }
        return PMUtil.isWorklistManager(context.getUser());
      }
    };
  }

  @Override
  public final AuthenticationHistory getRecentAuthenticationHistory(Context context) throws AuthenticationException {
    // Invalid and built-in accounts are refused before any admin check.
    if (!isNamedAccount()) {
      throw SecurityExceptionUtil.accessDeniedException(context.getUser());
    }
    final boolean mustBeSelf = context.getUser().equals(this);
    // Callers other than this user go through checkServerAdminX before the history is read.
    if (!mustBeSelf) {
      context.getSecurityManager().checkServerAdminX();
    }
    return Engine.admin.getUserManager().getAuthenticationHistoryManager().getHistory(this);
  }

  @Override
  public final void checkAuthenticateX(TractionRequest req, Login<?> login, UserDirectoryComponent component) throws UserDirectoryException {
    // Invalid users are not checked here.
    if (!isValid()) {
      return;
    }
    // Always permit self-induced requests.
    if (req.isSelfInduced()) {
      return;
    }
    // Invalid users and self-induced requests have already returned. Here, enabled authentication
    // returns quietly, and disabled authentication is logged and throws with the
    // AuthenticationDisabled message.
    if (getUserDataInterpreter().isAuthenticationEnabled()) {
      return;
    }
    Debug.auth.println("authentication is disabled for ", this);
    throw new UserDirectoryException(login, component, SecurityViolationType.AuthenticationDisabled.getMessage());
  }


  public final UserDataInterpreter getUserDataInterpreter() {
    try {
      // An IOException becomes an unchecked TractionRuntimeException, so simple getters such as
      // isActive and getUserPreferences can throw it.
      return User_.getUserDataInterpreter(getUserData());
    }
    catch (IOException e) {
      throw new TractionRuntimeException(e);
    }
  }
  
  private final UserData getUserData() throws IOException {
    // Looked up by numeric id, fresh on each call through this class.
    return Engine.admin.getUserManager().getUserDataService().getUserData(id.getId());
  }
  
  /**
   * Test the provided password.
   * For invalid users and built-in accounts, any password is rejected.
   */
  public final boolean testPassword(String password) {
    if (!isValid()) {
      Debug.logWarning("Attempt to test password for invalid user "+this+".");
      return false;
    }
    else if (isBuiltInAccount()) {
      Debug.logWarning("Attempt to test password for built-in account "+getName()+".");
      return false;
    }
    else {
      return testPasswordNormal(password);
    }
  }

  private final boolean testPasswordNormal(String passwordToTest) {
    PasswordField pw = getPasswordField();
    // Compares against the stored hash and its version, so hashes from different password versions
    // can be tested. The field comes from the subclass.
    return PasswordUtil.testPassword(pw.hash, pw.version, passwordToTest);
  }

  /**
   * Get the name of the default user notification profile.
   */
  public final String getDefaultUserNotificationProfileName() {
    return getUserDataInterpreter().getDefaultNotificationProfileName();
  }
  
  /**
   * Subclasses provide these per-user managers and the stored password field that testPassword
   * relies on.
   */
  public abstract PrivateDraftManager getPrivateDraftManager();

  public abstract UserProfilePictureManager getProfilePictureManager();

  public abstract PasswordField getPasswordField();
  

  @Override
  public final List<String> getPasswordRuleDescriptions() {
    // Non-named accounts get null rather than an empty list. Named accounts get the server's
    // password rule descriptions for this user.
    return isNamedAccount() ? ServerAdmin.getServerDataInterpreter().getPasswordRules().getDescriptions(this) : null;
  }
}
