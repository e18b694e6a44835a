package com.bralatix.sdk;

import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.UserQuery;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>A system account.</p>
 *
 */
@SDL(tag = "user")
public interface User extends Comparable<User>, HasBasicProperties, HasNumericId {

    /**
     * One side of a follow link: when it started and the user on the other side.
     */
    public interface FollowRelationship {
        public Date getFollowStartDate();

        public User getFollowingOrFollowerUser();

        /**
         * Sort orders for follow lists. Each one is matched by its enum name or its mnemonic,
         * which is the form used in requests.
         */
        public enum SortOrder {
            NONE                                     ("none"                    ),
            START_DATE_ASCENDING_CHRONOLOGICAL       ("followstart_chron_asc"   ),
            START_DATE_DESCENDING_CHRONOLOGICAL      ("followstart_chron_desc"  ),

            USER_DISPLAY_NAME_ALPHABETICAL_ASCENDING ("displayname_alpha_asc"   ),
            USER_DISPLAY_NAME_ALPHABETICAL_DESCENDING("displayname_alpha_desc"  ),
            USER_NAME_ALPHABETICAL_ASCENDING         ("name_alpha_asc"          ),
            USER_NAME_ALPHABETICAL_DESCENDING        ("name_alpha_desc"         ),
            USER_ID_ASCENDING                        ("id_asc"                  ),
            USER_ID_DESCENDING                       ("id_desc"                 );

            public final String mnemonic;

            private SortOrder(String mnemonic) {
                this.mnemonic = mnemonic;
            }

            /**
             * Matching ignores case and accepts either the mnemonic or the constant name. For
             * example, "id_asc" and "USER_ID_ASCENDING" both give USER_ID_ASCENDING. Unknown input
             * and null return def, because equalsIgnoreCase(null) is false.
             */
            public static SortOrder getByNameOrMnemonic(String nameOrMnemonic, SortOrder def) {
                for (SortOrder o: values()) {
                    if (o.mnemonic.equalsIgnoreCase(nameOrMnemonic) || o.name().equalsIgnoreCase(nameOrMnemonic)) {
                        return o;
                    }
                }
                return def;
            }

            public static SortOrder getByNameOrMnemonic(String nameOrMnemonic) {
                // Falls back to NONE when the text matches no order.
                return getByNameOrMnemonic(nameOrMnemonic, NONE);
            }
        }
    }

    /**
     * A follow link seen from the followed user's side, exposing the follower.
     */
    public interface Follower extends FollowRelationship {
        public User getFollowerUser();
    }

    /**
     * A follow link seen from the follower's side, exposing the user doing the following.
     */
    public interface Following extends FollowRelationship {
        /**
         * @return The user that is doing the following.
         */
        public User getFollowingUser();
    }

    /**
     * If <code>user</code> is the built-in Anonymous account, Anonymous,
     * or Owner, returns <code>null</code>.
     * 
     * @param user
     *            a user object, or <code>null</code>
     * @return <code>null</code> if the user is invalid or a built-in account. Otherwise,
     *         <code>user</code>.
     */    
    public static User invalidOrBuiltInToNull(User user) {       
        // Null input gives null.
        if (user == null) 
            return null;        
        // Only valid named accounts pass through. An invalid account, and every account that is
        // not a named account, built-in or otherwise, becomes null.
        if (user.isValid() && user.isNamedAccount()) 
            return user;            
        else
            return null;        
    }
    
    /**
     * All user will have uuid's.
     * @return a unique key for this account.
     */
    @Override
    @SDL(ignore = true)  
    public abstract UUID getUuid();

    /**
     * @return The database id of this user.
     */
    @Override
    @SDL(excludePaths = "principal.user")
    public abstract int getId();
    
    /**
     * @return The name of this user. A unique key based on the
     * configured user directory service. This value is used in
     * user URLs.
     */
    @Override
    @SDL(excludePaths = "principal.user")
    public abstract String getName();

    /**
     * @return The display name of this user. This value
     * should not be used when disambiguation is required.
     * A non-empty string is guaranteed.
     */
    @Override
    public abstract String getDisplayName();

    /**
     * @return handle
     */
    @SDL(excludePaths = "principal.user") 
    public abstract String getHandle();
    
    /**
     * @return <tt>true</tt> if we believe the user's account is in good
     *         standing.
     */    
    @Override
    @SDL(excludePaths = "principal.user")
    public abstract boolean isValid();

    /**
     * @return <tt>true</tt> if the user is still in the user directory, enabled,
     *         and not pending deletion.
     */    
    @Override
    @SDL(excludePaths = "principal.user")
    public abstract boolean isActive();

    @Override
    @SDL(ignore = true)
    public default String getTypeName() {
        // A fixed, non-localized type name that code can compare against.
        return "User";
    }

    @Override
    @SDL(ignore = true)
    public default String getTypeDisplayName() {
        // The localized form of the type name, for display only.
        return i18n.core("User");
    }

    /**
     * @param context the request that is loading the principal
     * @return The principal of this user.
     */
    @SDL(includePaths = "user")
    public abstract Principal getPrincipal(Context context);

    /**
     * @param context the request that is loading the address
     * @return The preferred e-mail address of this user.
     */
    @SDL(excludePaths = "principal.user")
    public abstract String getPreferredEmail(Context context);

    /**
     * @param context the request that is loading the addresses
     * @return The e-mail addresses of this user.
     */
    @SDL(ignore = true)
    public abstract List<String> getEmailAddresses(Context context);

    /**
     * @param context the request that is loading the addresses
     * @param emailAddress the address to look for, compared ignoring case
     * @return <tt>true</tt> if the address is one of this user's e-mail
     *         addresses; <tt>false</tt> for a blank address.
     */
    @SDL(ignore = true)
    public default boolean hasEmailAddress(Context context, String emailAddress) {
        // Blank input returns false without loading the user's addresses.
        if (StringUtils.isBlank(emailAddress))
            return false;
        return getEmailAddresses(context).stream()
                .anyMatch(address -> address.equalsIgnoreCase(emailAddress));
    }

    @SDL(excludePaths = "principal.user")
    public abstract String getFullName();

    @SDL(excludePaths = "principal.user")
    public abstract String getDescription();

    /**
     * Reserving the name "User" for the user noun. This concept needs
     * to be be expanded to handle {@link SuperUser}s and the specialized cases
     * of the built-in user accounts. All account types can be assumed to be
     * users.
     *
     * @return <tt>true</tt> if this is a named account.
     */    
    @SDL(excludePaths = "principal.user")
    public abstract boolean isNamedAccount();

    /**
     * @return <tt>true</tt> if this is either the owner, anonymous flyweight, or
     *         visitor. This isn't just the negation of {@link #isNamedAccount},
     *         because the <tt>System</tt> account is also non-named, but not
     *         a built-in account.
     */    
    @SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
    public abstract boolean isBuiltInAccount();

    /**
     * @return <tt>true</tt> if this is a visitor account.
     */    
    @SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
    public abstract boolean isVisitor();

    /**
     * @return <tt>true</tt> if the account is a workspace owner account.
     */
    @SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
    public abstract boolean isOwner();
    
    /**
     * @return <tt>true</tt> if the account is a Traction account that has
     *         super user status.
     */
    // NOTE: how is this useful in contrast to isValid?
    @SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
    public abstract boolean isSuper();

    /**
     * @return true if the user is a Traction-managed account, which
     *         is either a workspace Owner or SuperUser.
     */    
    @SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
    public abstract boolean isTractionManagedAccount();

    /**
     * @return true if the user associated with this request is this
     *         user. Mostly intended for client applications to
     *         convenience, although not particularly secure for
     *         anything else.
     */    
    @SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
    public abstract boolean isRequestingUser(Context context);

    /**
     * @return a preferences object populated with this user's client
     *         preferences. Each of this user's client
     *         preferences could be different from the current user's
     *         client preferences; however, a calling client should
     *         ensure that this operation is authorized.
     */
    @SDL(tag = "preferences",
        includePaths = "user,journalrequest.user,journalrequest.targetuser")
    public abstract UserPreferences getUserPreferences(Context context);

    /**
     *
     * @param journalRequest the request that is loading this user
     * @return a permissions calculator for the <em>currently logged-in</em>
     * (entailing OAuth credentials, account key, and act-as authentication)
     * user with respect to this user. A user always has access to their own
     * system preferences
     */    
    @SDL(ignore = true)
    public abstract UserPermissions getPermissions(Context journalRequest);

    /**
     * Generate permissions for this user with respect to some target user.
     *
     * @param journalRequest the request that is loading this user
     * @param targetUser the target user for requested access
     * @return permissions that this user would have with respect to <code>targetUser</code>
     */    
    @SDL(ignore = true)
    public abstract UserPermissions getPermissions(Context journalRequest, User targetUser);

    /**
     * @param urlGenerator the author URL context that controls how the user URL is generated
     * @return The local URL for this user. The URL returned will vary
     * based on the author URL context.
     */
    @SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser,"
                         + "attachment.lastmodifiedby,file.lastmodifiedby,"
                         + "attachment.owner,file.owner,"
                         + "reference.author,pagenameoperation.author")
    public abstract String getUrl(TractionUrlGenerator urlGenerator);

    /**
     * A link that does not change, compared with getUrl, whose result varies with the URL context.
     */
    @SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
    public abstract String getPermalink(TractionUrlGenerator urlGenerator);  
    
    /**
     * @return The id collections for this user. For built-in user
     *         accounts, the built-in collections are returned. For
     *         logged in users with current project membership, those
     *         collections are returned. These may then be used to
     *         render URLs to items in those collections.
     */
    @SDL(tag = "collections", 
            includePaths = "journalrequest.user,journalrequest.targetuser", 
            recurse = false, 
            includeSelectTag = false)
    public abstract IdCollectionSet getIdCollections(Context journalRequest);
    
    /**
     * @param journalRequest the context for the current user, <br/>
     *        and the intended application of the user profile. <br/>
     *        TODO: The agnostic application, aka <tt>JournalRequest#FOR_INTERNAL</tt>
     *              yields an edit-safe instance. <br/>
     *              TODO: To optimize object construction, we should cache these
     *                    instances as transient iVars, as they are edit-safe during
     *                    the scope of a journal request. (Which is why this API does
     *                    not return a safe instance.) 
     * @return a specific user profile context, refreshed from the journal.
     */
    @SDL(tag = "profile", 
           includePaths = "user|,journalrequest.user|,journalrequest.targetuser|")    
    public abstract UserProfile getProfile(Context journalRequest);
    
    /**
     * @param context the request that is fetching the profile entry ID 
     * @return The id of the profile entry for this user.
     */
    @SDL(ignore = true)
    public abstract TractionId getProfileEntryId(Context context);
    
    /**
     * @param journalRequest the request that is loading the entry
     * @return The profile entry for this user.
     */
    @SDL(includePaths = "user|,journalrequest.user|,journalrequest.targetuser|")   
    public default Entry getProfileEntry(CJournalRequest journalRequest)
            throws AuthenticationException, JournalException {
        // The journal is reached through the request's context. The entry load is then given the
        // full request, so its permission rules apply.
        Context context = journalRequest.getContext();
        return context.getJournal().getEntry(
                getProfileEntryId(context), // entryid
                journalRequest);
    }
    
    /**
     * @return <tt>true</tt> if a user has a profile entry.
     */
    @SDL(tag = "hasprofileentry",
            includePaths = "user|,journalrequest.user|,journalrequest.targetuser|")
    public abstract boolean hasProfileEntry();

    /**
     * @param context the request that is loading this project
     * @return The personal project of this user.
     */
    @SDL(recurse = false, includePaths = "user|")
    public abstract Project getProfileProject(Context context);

    /** 
     * @deprecated Liveblog is no longer used.
     */
    @SDL(ignore = true)
    @Deprecated
    public Project getLiveblogProject(Context context);

    /**
     * @param context the request that is loading this project
     * @return the status streams of this user.
     */
    @SDL(recurse = false, includePaths = "user|")
    public abstract Project getStatusProject(Context context);
    
    /**
     * @param journalRequest the request is accessing the follows
     * @param sortOrder the sort order
     * @return Followings for this user; always a freshly loaded, sorted list.
     */
    @SDL(ignore = true)
    public abstract List<? extends Following> getFollowing(Context journalRequest, FollowRelationship.SortOrder sortOrder);

    /**
     * @param journalRequest the request is accessing the follows
     * @param sortOrder the sort order.
     * @return Followers for this user; always a freshly loaded, sorted list.
     */
    @SDL(ignore = true)
    public abstract List<? extends Follower> getFollowers(Context journalRequest, FollowRelationship.SortOrder sortOrder);

    /**
     * @param other
     *            another user
     * @return <code>true</code> if this user is following <code>other</code>.
     */
    @SDL(ignore = true)
    public abstract boolean isFollowing(User other);
    
    /**
     * @param other
     *            another user
     * @return <code>true</code> if this user is a follower of the user
     *         <code>other</code>.
     */
    @SDL(ignore = true)
    public abstract boolean isFollower(User other);

    /**
     * @param journalRequest the context in which this request is being made
     * @return The most recent authentication history that can be associated
     * with this User. And can be constructed on the spot decoupling the transience
     * of last auth from idCollection cache. Note: if there have been no authentications for this user and the caller
     * of this method is a super user, the SuperUser authentication history will be returned. If it is not a SuperUser calling the method then
     * result will be an empty AuthenticationHistory.
     */
    @SDL(ignore = true)
    public abstract AuthenticationHistory getRecentAuthenticationHistory(Context journalRequest) throws AuthenticationException;

    /**
     * Validate that a user can perform a particular request. <br/>
     *
     * @param journalRequest a single-use request -- will be incorrect at a later time
     * @param loginData representation of a login data -- TODO: this is a botched API.
     * @param userDirectoryComponent - TODO: drop this API. The user directory component
     * is dispatched to via the request and the user's label. If auth must be checked
     * during the SSO portion of login, then we need to generalize the User model to
     * takes an ordered list of user directory components and have the login process
     * try each component in order (without the "first wins" hell)
     */
	@SDL(ignore = true)
    public abstract void checkAuthenticationEnabledX(com.bralatix.sdk.http.TractionRequest journalRequest,
            Login<?> loginData, UserDirectoryComponent userDirectoryComponent)
            throws UserDirectoryException;

    /**
     * This operation assumes that any security and consistency checks that are
     * required between the given user and the request context have been
     * addressed by the caller.
     *
     * @param journalRequest the request on which to base the lookup.
     * @return the entry ids of the worklist along with entry metadata.
     */
    @SDL(ignore = true)
    public default EntrySet getWorklist(CJournalRequest journalRequest) {
        // Checked first, so a null request fails with a message naming CJournalRequest instead of
        // failing deeper in the call chain.
        Objects.requireNonNull(journalRequest, "CJournalRequest");
        // The journal does the work for this user. The caller is responsible for any security
        // checks between this user and the request.
        return journalRequest.getContext().getJournal().getWorklist(journalRequest, this);
    }
    
    /**
     * @param query query requirements
     * @return <tt>true</tt> if this user matches the conditions in the query.
     *         For example, the User may need to have a name that matches a given
     *         string.
     */
    @SDL(ignore = true)
    public abstract boolean matches(UserQuery query);
    
    
    /**
     * @param journalRequest the request that is testing for membership
     * @param project the project that is being tested for membership
     * @return <tt>true</tt> <i>for any user</i> if the user is a member of
     *         a specific project.
     */
    @SDL(tag = "isprojectmember", includePaths = "user|")
    default public boolean isProjectMember(Context journalRequest, Project project) {
        // Checks the cheap flags and the project's validity first. Invalid users, invalid or null
        // projects, and accounts that are not named all return false without loading the member
        // list.
        if (isValid() && 
          !HasBasicProperties.isInvalidOrNull(project) &&
        	isNamedAccount()) {
                
                // Membership is decided by contains, so it depends on how User implements equals.
                return project.getMembers(journalRequest).contains(this);
            } else {
                return false;
            }
    }
    
}
