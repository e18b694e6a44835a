/*
 * Models one journal user keyed by a UniqueUserIdentifier and answers questions about its
 * identity, profile, follow relationships, permissions and authentication. Id, name, UUID and
 * validity come straight from the identifier. Most other data comes from a UserDataInterpreter
 * built over UserData, which is requested from the engine's user data service on every call.
 * Permission questions go through the inner UserPermissionsImpl. getPermissionsImpl creates it
 * with a security manager for the requesting user, and it compares that user with the enclosing
 * target user. Subclasses supply the password field used by testPassword and the profile picture
 * manager.
 */
package core.traction.journal.atom;

import com.jaxo.traction.Mention;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.UserProfile;
import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.util.UserSort;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.atom.data.SimpleUserDataQuery;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.journal.record.PasswordField;
import core.traction.sdk.FollowRelationship_;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;
import core.traction.sdk.UserProfile_;
import core.traction.sdk.util.PasswordUtil;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.UserPreferences_;
import tsi.sdk.admin.principal.DuplicatePrincipalMappingException;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionUser;

/**
 * Equality and hashing both depend on the concrete class as well as the identifier, so two
 * subclasses that share an identifier are treated as different keys.
 */
public abstract class User_ implements User, CacheKey
{

    /**
     * Boolean property in the target user's properties that decides whether non-visitor users who
     * are neither self nor admin may see profile details.
     */
    public static final String PROP_NAME_OTHERS_SEE_PROFILE = "profile_others_see_profile";

    /**
     * Counterpart of the property above, read instead when the requesting user is the visitor.
     */
    public static final String PROP_NAME_VISITOR_SEE_PROFILE = "profile_visitor_see_profile";

    /**
     * Passes a null user to the interpreter; the instance getUserDataInterpreter also goes through
     * this overload, so within this class the interpreter is always built without a User_.
     */
    public static final UserDataInterpreter getUserDataInterpreter(UserData userData)
    {
        return getUserDataInterpreter(userData, null);
    }

    private static final UserDataInterpreter getUserDataInterpreter(UserData userData, User_ user)
    {
        return UserDataInterpreter.getInstance(userData, user);
    }

    /**
     * Final identifier that supplies id, name, UUID and validity and defines equals and hashCode.
     */
    final protected UniqueUserIdentifier id;

    protected User_(UniqueUserIdentifier id)
    {
        this.id = id;
    }

    @Override
    public final int hashCode()
    {
        // The class name is part of the hash to stay consistent with equals, which requires
        // exactly the same class.
        return Objects.hash(getClass().getName(), id);
    }

    /**
     * Two User_ instances are equal if and only if they are of the same class
     * and have the same UniqueUserIdentifier.
     */
    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof User_)
        {
            User_ otherUser = (User_) other;
            if (getClass().equals(otherUser.getClass()) && id.equals(otherUser.id))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @return The user name as returned by {@link #getName()}.
     */
    @Override
    public final String toString()
    {
        return getName();
    }

    /**
     * Compares using the default ordering (DISPLAY_NAME_CASE_INSENSITIVE_ORDER).
     */
    @Override
    public final int compareTo(User other)
    {
        return DISPLAY_NAME_CASE_INSENSITIVE_ORDER.compare(this, other);
    }

    /**
     * @return Returns {@link UniqueUserIdentifier#toString()}.
     */
    @Override
    public final String toDebugString()
    {
        return id.toString();
    }


    @Override
    public final int getId()
    {
        return id.getId();
    }

    @Override
    public final String getName()
    {
        return id.getName();
    }

    @Override
    public final UUID getUuid()
    {
        return id.getUuid();
    }

    @Override
    public final boolean isValid()
    {
        return id.isValid();
    }

    @Override
    public final boolean isActive()
    {
        // Loads user data on each call, so an IOException surfaces here as
        // TractionRuntimeException.
        return getUserDataInterpreter().isActive();
    }

    @Override
    public final String getDisplayName()
    {
        // A blank full name (null, empty or only whitespace) falls back to the login name, so a
        // user whose long name is "  " displays as their name.
        String fullname = getFullName();
        if (StringUtils.isNotBlank(fullname))
        {
            return fullname;
        }
        return getName();
    }

    @Override
    public final Principal getPrincipal(Context context)
    {
        // The principal is resolved without any context and then hidden by returning null when it
        // is not visible to the given context.
        Principal principal = getPrincipalImpl();
        if (principal.isVisible(context))
        {
            return principal;
        }
        return null;
    }

    public final Principal getPrincipalImpl()
    {
        // Invalid users get the placeholder without consulting the permissions cache, and a
        // duplicate mapping becomes an invalid duplicate principal instead of an exception.
        if (isValid())
        {
            try
            {
                return ServerAdmin.getJournalInfo().getPermissionsCache().getPrincipalFromUser(this);
            }
            catch (DuplicatePrincipalMappingException e)
            {
                return Principal_.createInvalidDuplicate(e);
            }
        }
        return TractionUser.INVALID_PLACEHOLDER;
    }

    @Override
    public final String getFullName()
    {
        return getUserDataInterpreter().getLongname();
    }

    @Override
    public final String getPreferredEmail(Context context)
    {
        // Email lookups read per-context user preferences; getUserPreferences casts to Context_,
        // so another Context implementation fails with ClassCastException.
        return getUserPreferences(context).getPreferredEmail();
    }

    @Override
    public final List<String> getEmailAddresses(Context context)
    {
        return getUserPreferences(context).getEmailAddresses();
    }

    @Override
    public final boolean hasEmailAddress(Context context, String emailAddress)
    {
        return getUserPreferences(context).hasEmailAddress(emailAddress);
    }

    @Override
    public final String getDescription()
    {
        return getUserDataInterpreter().getDescription();
    }

    @Override
    public final boolean isNamedAccount()
    {
        // Both named and built-in checks return false for an invalid user, so they are not simple
        // opposites.
        return checkValidAndBuiltIn(false);
    }

    @Override
    public final boolean isBuiltInAccount()
    {
        return checkValidAndBuiltIn(true);
    }

    @Override
    public final boolean isVisitor()
    {
        // The visitor is recognised only by an exact, case-sensitive name match.
        if ("Visitor".equals(id.getName()))
        {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isOwner()
    {
        // Owner and super are recognised by comparing the numeric id with fixed values; together
        // with the visitor they make up the built-in set in checkValidAndBuiltIn.
        return id.getId() == -69;
    }

    @Override
    public final boolean isSuper()
    {
        return id.getId() == -126;
    }

    @Override
    public final boolean isTractionManagedAccount()
    {
        // Built-in accounts return true before the external check runs, because isExternalAccount
        // assumes a non-built-in user; any other valid user is managed unless its principal is
        // external.
        if (!isValid())
        {
            return false;
        }
        if (isBuiltInAccount())
        {
            return true;
        }
        if (isExternalAccount())
        {
            return false;
        }
        return true;
    }

    // Assumes not BuiltInAccount
    public final boolean isExternalAccount()
    {
        Principal p = getPrincipalImpl();
        if ((p != null) && p.isExternal())
        {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isRequestingUser(Context context)
    {
        // Uses equals, so the context user must be the same class with the same identifier.
        return equals(context.getUser());
    }

    @Override
    public final UserPreferences getUserPreferences(Context context)
    {
        return UserPreferences_.forUser((Context_) context, this);
    }

    @Override
    public final String getUrl(TractionUrlGenerator urlgen)
    {
        return urlgen.userDetails(this);
    }

    @Override
    public final String getPermalink(TractionUrlGenerator urlgen)
    {
        return urlgen.userPermalink(this);
    }

    public final TractionSecurityManager_ createSecurityManager()
    {
        return createSecurityManager(OtherUserContext.forUser(this));
    }

    public final TractionSecurityManager_ createSecurityManager(UserContext userContext)
    {
        // Ensures the security manager is always created for this user; a mismatch throws
        // IllegalArgumentException naming both users.
        if (userContext.getUser().equals(this))
        {
            return createSecurityManagerImpl(userContext);
        }
        else
        {
            throw new IllegalArgumentException(
                "UserContext user " + userContext.getUser() + " does not match this user " + this + ".");
        }
    }

    /**
     * Override hook for subclasses, reached only after the user match check.
     */
    protected TractionSecurityManager_ createSecurityManagerImpl(UserContext forThisUser)
    {
        return new TractionSecurityManager_(forThisUser);
    }

    @Override
    public final UserProfile getProfile(Context context)
    {
        return UserProfile_.createInstance(context, this);
    }

    @Override
    public final boolean hasProfileEntry()
    {
        // Tests existence of the stored entry without any permission check; the local id shadows
        // the identifier field.
        TractionId_ id = getUserDataInterpreter().getProfileEntryId();
        if (id == null)
        {
            return false;
        }
        return Engine.meta.entryExists(id.getFqid());
    }

    @Override
    public final TractionId getProfileEntryId(Context context)
    {
        TractionId_ id = getUserDataInterpreter().getProfileEntryId();
        if (id == null)
        {
            return null;
        }

        // Unlike hasProfileEntry, the id is returned only when the context's security manager
        // allows reading it, otherwise null.
        if (context.getSecurityManager().checkReadInModeQ(id))
        {
            return id;
        }
        return null;
    }

    @Override
    public final Project getProfileProject(Context context)
    {
        Project project = getUserDataInterpreter().getProfileProject();
        if (project == null)
        {
            return null;
        }

        // The profile project is hidden (null) unless the context's security grants access to it.
        if (((Context_) context).security().checkAccessQ(project))
        {
            return project;
        }

        return null;
    }

    @Override
    @Deprecated
    public final Project getLiveblogProject(Context context)
    {
        return getPreferredProjectByIdFromSettings(context, "liveblog_projid");
    }

    @Override
    public final Project getStatusProject(Context context)
    {
        return getPreferredProjectByIdFromSettings(context, "status_projid");
    }

    private final Project getPreferredProjectByIdFromSettings(Context context, String propName)
    {
        // Reads an integer project id from the user's preference properties, defaulting to -1 when
        // the property is absent, looks up that project and returns it only if the context has
        // access.
        Project proj = Engine.atoms
                .getProject(SimpleProperties.loadInt(getUserPreferences(context).getProperties(), propName, -1));

        if (((Context_) context).security().checkAccessQ(proj))
        {
            return proj;
        }
        else
        {
            return null;
        }
    }

    @Override
    public final UserPermissions getPermissions(Context context)
    {
        return getPermissions(context, context.getUser());
    }

    @Override
    public final UserPermissions getPermissions(Context context, User user)
    {
        // Both arguments are cast, so a Context that is not a Context_ or a User that is not a
        // User_ fails with ClassCastException.
        return getPermissionsImpl((Context_) context, (User_) user);
    }


    @Override
    public final List<? extends Following> getFollowing(Context context, User.FollowRelationship.SortOrder sort)
    {
        // Viewers without profile-detail permission get an empty mutable list, not null; otherwise
        // the interpreter's list is sorted with UserSort and returned.
        if (!getPermissions(context).canSeeProfileDetails())
        {
            return new ArrayList<>(0);
        }

        List<? extends Following> ret = getFollowingNoPermsCheck();
        UserSort.sortFollowRelationships(ret, sort);
        return ret;
    }

    private final List<? extends Following> getFollowingNoPermsCheck()
    {
        return getUserDataInterpreter().getFollowing();
    }

    @Override
    public final List<? extends Follower> getFollowers(Context context, User.FollowRelationship.SortOrder sort)
    {
        if (!getPermissions(context).canSeeProfileDetails())
        {
            return new ArrayList<>(0);
        }

        List<? extends Follower> ret = getFollowersNoPermsCheck();
        UserSort.sortFollowRelationships(ret, sort);
        return ret;
    }

    /**
     * There is no stored follower list, so every user's following list is scanned for this user,
     * loading each user's data once. If users A and B follow this user, the result holds two
     * entries carrying A's and B's ids and their follow record fqids.
     */
    public final List<? extends Follower> getFollowersNoPermsCheck()
    {
        List<FollowRelationship_> ret = new ArrayList<>();
        for (User_ u : Engine.atoms.getUsers())
        {
            FollowRelationship_ followRelationship = findInList(this, u.getUserDataInterpreter().getFollowing());
            if (followRelationship != null)
            {
                ret.add(new FollowRelationship_(u.getId(), followRelationship.followRecordFqid));
            }
        }
        return ret;
    }

    @Override
    public final boolean isFollowing(User user)
    {
        // Looks for the given user in this user's own following list, without a permission check.
        return findInList(user, getFollowingNoPermsCheck()) != null;
    }

    @Override
    public final boolean isFollower(User user)
    {
        // Asks whether this user appears in the given user's following list, so only that list is
        // read.
        return findInList(this, ((User_) user).getFollowingNoPermsCheck()) != null;
    }

    @Override
    public final String getHandle()
    {
        // The handle is "@" followed by the login name in Mention's after-at format.
        return "@" + Mention.getAfterAtUserNameFormat(getName());
    }

    /**
     * Linear scan that returns the first relationship whose other user equals the given user, or
     * null when none matches or the list is empty.
     */
    private final <T extends FollowRelationship> T findInList(User user, List<T> list)
    {
        for (T cur : list)
        {
            if (cur.getFollowingOrFollowerUser().equals(user))
            {
                return cur;
            }
        }

        return null;
    }

    /**
     * Inner class whose target user is always the enclosing User_ and whose requesting user is the
     * security manager's user; each answer combines those two.
     */
    public final class UserPermissionsImpl implements UserPermissions
    {

        private final TractionSecurityManager_ security;

        private UserPermissionsImpl(TractionSecurityManager_ security)
        {
            this.security = security;
        }

        @Override
        public final String toString()
        {
            return "UserPermissions for " + getRequestingUser() + " on " + getTargetUser();
        }

        /**
         * Equality and hashing use only the target and requesting users, so two instances built
         * with different security manager objects for the same pair are equal.
         */
        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof UserPermissionsImpl)
            {
                UserPermissionsImpl otherPerms = (UserPermissionsImpl) other;
                if (Objects.equals(getTargetUser(), otherPerms.getTargetUser())
                    && Objects.equals(getRequestingUser(), otherPerms.getRequestingUser()))
                {
                    return true;
                }
                return false;
            }
            else
            {
                return false;
            }
        }

        public final User getTargetUser()
        {
            return getTargetUserImpl();
        }

        public final User getRequestingUser()
        {
            return security.getUser();
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(getTargetUser(), getRequestingUser());
        }

        @Override
        public final boolean canAdmin()
        {
            return security.checkUserAdminQ(getTargetUser());
        }

        @Override
        public final boolean canSeeProfileDetails()
        {
            // Checks run in order: self always sees; a requester not limited as a visitor sees if
            // they have address-book access or admin rights on the target; anyone else depends on
            // the target's property. A visitor under the server's visitor limit therefore skips
            // the address-book and admin checks and is decided by the visitor property.
            if (isSelf())
            {
                return true;
            }
            if (hasFullAccessToNamedUserAccountInformation())
            {
                // the user can see details on everybody if they have access to the address book
                if (security.checkAccessAddressBookQ())
                {
                    return true;
                }
                if (canAdmin())
                {
                    return true;
                }
            }
            return canSeeProfileDetailsWithoutVisibility();
        }

        @Override
        public final boolean canCreateOrEditProfile()
        {
            // After eligibility, an existing profile entry id leads to a read-and-edit check, and
            // no id leads to a creation check against the profile project.
            if (!isEligibleToCreateOrEditProfileEntry())
            {
                return false;
            }
            return eligibleUserCanCreateOrEditProfile(getTargetUserDataInterpreter().getProfileEntryId());
        }

        @Override
        public final boolean canManageWorklist()
        {
            // Delegates to the security manager with the enclosing user as target.
            return security.checkManageWorklistQ(getTargetUser());
        }

        public final boolean canManageSubscriptions()
        {
            // built in users and the visitor can't have subscriptions
            if (getTargetUser().isBuiltInAccount())
            {
                return false;
            }
            if (getRequestingUser().isVisitor())
            {
                return false;
            }

            // the user can always administer their own subscriptions
            if (isSelf())
            {
                return true;
            }

            // users who can administer the target user can administer their subscriptions
            return canAdmin();
        }

        public final boolean canChangePassword()
        {
            return security.checkChangePasswordQ(getTargetUser());
        }

        public final boolean canCreateProfileEntry(Project project)
        {
            if (!isEligibleToCreateOrEditProfileEntry())
            {
                return false;
            }
            if (getTargetUserImpl().hasProfileEntry())
            {
                return false;
            }
            if (eligibleUserCanCreateProfileEntry(project))
            {
                return true;
            }
            return false;
        }

        public final boolean isEligibleToCreateOrEditProfileEntry()
        {
            // BuiltIn users can't have profile entries
            if (getTargetUser().isBuiltInAccount())
            {
                return false;
            }
            // And the visitor can't have a profile entry either
            if (getRequestingUser().isVisitor())
            {
                return false;
            }
            // Only the target user or someone who can administer them can create/edit the profile
            if (isSelf() || canAdmin())
            {
                return true;
            }
            return false;
        }

        /**
         * When the chosen property is absent from the properties with defaults, the answer is
         * false.
         */
        private final boolean canSeeProfileDetailsWithoutVisibility()
        {
            // Except for self and admin, you need to decide based on settings - whether certain users can see the
            // details of this user For this purpose, the visitor is a separate class of user and can be excluded using
            // a different Admin setting.
            return SimpleProperties.loadBoolean(getTargetUserDataInterpreter().getPropertiesWithDefaults(),
                getSeeProfileDetailsWithoutVisibilityPropertyName(), false);
        }

        private final String getSeeProfileDetailsWithoutVisibilityPropertyName()
        {
            if (getRequestingUser().isVisitor())
            {
                return PROP_NAME_VISITOR_SEE_PROFILE;
            }
            return PROP_NAME_OTHERS_SEE_PROFILE;
        }

        /**
         * Limits apply only when both the requester is the visitor and the server setting to limit
         * visitor access to user information is on.
         */
        private final boolean hasFullAccessToNamedUserAccountInformation()
        {
            // Only the visitor can be limited in the details that they can see for a named user account
            if (getRequestingUser().isVisitor()
                && ServerAdmin.getServerSettings().getLimitVisitorAccessToInformationUsers())
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        /**
         * A null id routes to the creation check with a null project, which requires author rights
         * on the profile project.
         */
        private final boolean eligibleUserCanCreateOrEditProfile(TractionId existingProfileEntry)
        {
            // without an existing profile entry, check whether one can be created
            if (existingProfileEntry == null)
            {
                return eligibleUserCanCreateProfileEntry(null);
            }
            else
            {
                return eligibleUserCanSeeAndEditExistingProfileEntry(existingProfileEntry);
            }
        }

        private final UserDataInterpreter getTargetUserDataInterpreter()
        {
            return getTargetUserImpl().getUserDataInterpreter();
        }

        private final User_ getTargetUserImpl()
        {
            // The enclosing user instance is the target for every check in this class.
            return User_.this;
        }

        private final boolean isSelf()
        {
            if (getTargetUser().equals(getRequestingUser()))
            {
                return true;
            }
            return false;
        }

        private final boolean eligibleUserCanCreateProfileEntry(Project project)
        {
            // Example: if the target's profile project is P, passing P returns true and any other
            // project returns false. Passing null instead requires P to exist and the requester to
            // be an author in it.
            Project profileProject = getTargetUserDataInterpreter().getProfileProject();
            if (project != null)
            {
                return project.equals(profileProject);
            }
            else
            {
                if (profileProject == null)
                {
                    return false;
                }
                if (security.checkAuthorQ(profileProject))
                {
                    return true;
                }
                return false;
            }
        }

        private final boolean eligibleUserCanSeeAndEditExistingProfileEntry(TractionId existingProfileEntry)
        {
            // Both read-in-mode and edit rights on the entry are required.
            if (security.checkReadInModeQ(existingProfileEntry) && security.checkEditQ(existingProfileEntry))
            {
                return true;
            }
            return false;
        }

    }

    public final UserDataInterpreter getUserDataInterpreter()
    {
        // IOException from loading user data is wrapped in the unchecked TractionRuntimeException,
        // which is how isActive, getFullName and the other interpreter-based getters can throw.
        try
        {
            return getUserDataInterpreter(getUserData());
        }
        catch (IOException e)
        {
            throw new TractionRuntimeException(e);
        }
    }

    public final UserPermissionsImpl getPermissionsImpl(Context_ ctx)
    {
        // The requesting user defaults to the context's own user; a null context throws
        // NullPointerException with the message "Context".
        Objects.requireNonNull(ctx, "Context");
        return getPermissionsImpl(ctx, ctx.user());
    }

    public final UserPermissionsImpl getPermissionsImpl(Context_ ctx, User_ user)
    {
        Objects.requireNonNull(ctx, "Context");
        Objects.requireNonNull(user, "user");
        // Each call builds a new permissions object over a security manager obtained from the
        // context for the requesting user.
        return new UserPermissionsImpl(ctx.security(user));
    }

    public final boolean testPassword(String password)
    {
        // Invalid and built-in users are refused with a logged warning and false, without reading
        // any password field; others are checked by PasswordUtil against the stored hash and its
        // version.
        if (!isValid())
        {
            Debug.logWarning("Attempt to test password for invalid user " + this + ".");
            return false;
        }
        if (isBuiltInAccount())
        {
            Debug.logWarning("Attempt to test password for built-in account " + getName() + ".");
            return false;
        }
        return testPasswordNormal(password);
    }

    public final String getDefaultUserNotificationProfileName()
    {
        return getUserDataInterpreter().getDefaultNotificationProfileName();
    }

    public abstract EntityProfilePictureManager<? extends User_> getProfilePictureManager();

    public abstract PasswordField getPasswordField();


    /**
     * Invalid users give false whatever the flag is. For a valid visitor, matchBuiltIn true
     * returns true (built-in) and false returns false (not named); for an ordinary valid user, the
     * results are reversed.
     */
    protected final boolean checkValidAndBuiltIn(boolean matchBuiltIn)
    {
        if (!isValid())
        {
            return false;
        }
        if (isVisitor() || isOwner() || isSuper())
        {
            // BuiltIn
            return matchBuiltIn;
        }
        else
        {
            // Not BuiltIn
            return !matchBuiltIn;
        }
    }

    public final UserData getUserData() throws IOException
    {
        // Loaded by numeric id through the user manager's data service; the IOException is left
        // for callers to handle.
        return Engine.admin.getUserManager().getUserDataService().getUserData(id.getId());
    }

    private final boolean testPasswordNormal(String passwordToTest)
    {
        PasswordField pw = getPasswordField();
        return PasswordUtil.testPassword(pw.hash, pw.version, passwordToTest);
    }

    public final boolean shouldSendServerDigest()
    {
        UserDataInterpreter userData = getUserDataInterpreter();
        // A digest goes out only to active users who have server digests on and a non-blank
        // preferred email.
        if (userData.isActive() && userData.getServerDigestsOn()
            && StringUtils.isNotBlank(userData.getPreferredEmail()))
        {
            return true;
        }
        return false;
    }

    @Override
    public final boolean matches(UserQuery query)
    {
        // Invalid users never match and a null query matches any valid user. Otherwise the
        // stored-data query is tested first and the optional custom filter second; a load failure
        // is logged and counts as no match.
        if (!isValid())
        {
            return false;
        }

        if (query == null)
        {
            return true;
        }
        try
        {
            if (!getUserData().matchesQuery(SimpleUserDataQuery.createDefaultInstance(query)))
            {
                return false;
            }
            Predicate<? super User> customFilter = query.getCustomFilter();
            if (customFilter == null || customFilter.test(this))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (IOException e)
        {
            Debug.logError(e, "Failed to load UserData for " + this + " to test " + query);
            return false;
        }
    }


    public final String getPrincipalEncoding()
    {
        try
        {
            // Read from the stored user data; IOException is converted through
            // TractionRuntimeException.fromException.
            return getUserData().getPrincipalEncoding();
        }
        catch (IOException e)
        {
            throw TractionRuntimeException.fromException(e);
        }
    }

    @Override
    public final AuthenticationHistory getRecentAuthenticationHistory(Context context)
        throws AuthenticationException
    {
        // Invalid and built-in accounts always get an access-denied exception for the requesting
        // user; users may read their own history without admin rights.
        if (!isNamedAccount())
        {
            throw SecurityExceptionUtil.accessDeniedException(context.getUser());
        }
        if (!context.getUser().equals(this))
        {
            // another user's history requires server admin rights
            context.getSecurityManager().checkServerAdminX();
        }
        return Engine.admin.getUserManager().getAuthenticationHistoryManager().getHistory(this);
    }

    @Override
    public final void checkAuthenticationEnabledX(TractionRequest req, Login<?> login,
        UserDirectoryComponent component) throws UserDirectoryException
    {
        // Returning normally allows authentication, and throwing UserDirectoryException refuses
        // it. Invalid users and self-induced requests pass without any checks.
        if (!isValid())
        {
            return;
        }
        // Self-induced requests are not checked.
        if (req.isSelfInduced())
        {
            return;
        }
        UserDataInterpreter userData = getUserDataInterpreter();
        if (!userData.isAuthenticationEnabled())
        {
            Debug.auth.println("Interactive authentication has been disabled for the account ", this);
            throw new UserDirectoryException(login, component, SecurityViolationType.AuthenticationDisabled.getMessage());
        }
        if (isExternalAccount())
        {

            // The login manager is taken from the component's user directory for this request.
            LoginManager loginManager = component.getUserDirectory().getLoginManager(req);
            if (!loginManager.allowsJournalAuthenticationForExternallyManagedAccounts())
            {
                // external managed accounts cannot authenticate directly against the Journal unless the LoginManager allows it
                Debug.auth.println(
                    "Interactive authentication is unavailable for the externally managed account ", this,
                    " with LoginManager " + loginManager);
                throw new UserDirectoryException(login, component,
                    SecurityViolationType.AuthenticationDisabled.getMessage());
            }
        }
    }

}
