package com.bralatix.sdk;

import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.UserQuery;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A user account in Traction. User accounts represent end users, and provide access to all preferences and profile information. User
 * accounts are associated with {@link Principal} accounts.
 * <p>
 * A User object is assigned a numeric Id, a number that identifies it within a single Traction instance.
 * <p>
 * User objects are also assigned a {@link UUID}.
 * <p>
 * User objects also have a "valid" state.
 */
@SDL(tag = "user")
public interface User extends Comparable<User>, HasBasicProperties, HasNumericId
{
	/*********
		COMMON CONSTANTS
	 *********/
	public static final String HANDLE_PREFIX = "@";
	/**
	 * Same symbol as HANDLE_PREFIX, as a char, for char-based checks; change both together.
	 */
	public static final char HANDLE_PREFIX_CHAR = '@';
	
	/*********
		INTERROGATION
	 *********/
	/**
	 * Returns true if the user has a name defined for it, which is how Traction differentiates "named" users from "built-in" users.
	 * 
	 * @return boolean
	 */
	@SDL(excludePaths = "principal.user")
	boolean isNamedAccount();

	@SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
	boolean isBuiltInAccount();

	/**
	 * Returns true if this account is a visitor account.
	 * 
	 * @return boolean
	 * 
	 * @see #getPermissions(Context)
	 */
	@SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
	boolean isVisitor();

	@SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
	boolean isOwner();

	@SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
	boolean isSuper();

	@SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
	boolean isTractionManagedAccount();

	/**
	 * 
	 * Determines if the specified context is the authenticated user with this users unique id
	 * 
	 * @param context
	 * @return
	 */
	@SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
	boolean isRequestingUser(Context context);

	@Override
	@SDL(excludePaths = "principal.user")
	int getId();

	@Override
	@SDL(excludePaths = "principal.user")
	String getName();

	@Override
	String getDisplayName();

	@Override
	@SDL(excludePaths = "principal.user")
	boolean isValid();

	@Override
	@SDL(excludePaths = "principal.user")
	boolean isActive();

	@Override
	@SDL(ignore = true)
	default String getTypeName()
	{
		return "User";
	}

	@Override
	@SDL(ignore = true)
	default String getTypeDisplayName()
	{
		// Unlike getTypeName, this text is localized, so it must not be used as a stable key.
		return i18n.core("User");
	}

	/**
	 * @return Page "handle" (webservices name)
	 */
	@SDL(excludePaths = "principal.user")
	String getHandle();

	/*********
		PERSONAL INFORMATION
	 *********/
	/**
	 * Returns the full name of this user.
	 * 
	 * @return String
	 * 
	 * @see #getName()
	 */
	@SDL(excludePaths = "principal.user")
	String getFullName();

	/**
	 * Returns the biography, a user-composed description of themselves.
	 * 
	 * @return String
	 */
	@SDL(excludePaths = "principal.user")
	String getDescription();

	@SDL(tag = "preferences", includePaths = "user,journalrequest.user,journalrequest.targetuser")
	UserPreferences getUserPreferences(Context context);

	/*********
		ENTRIES AND ENTRY SECTIONS
	 *********/
	/**
	 * Returns this user's Liveblog project.
	 * 
	 * @param context
	 * @return Project
	 * @deprecated Liveblogs are not productized
	 */
	@Deprecated
	@SDL(ignore = true)
	Project getLiveblogProject(Context context);

	/**
	 * Returns this user's Status project. Status is a short-message feature within Traction.
	 * 
	 * @param context
	 * @return Project
	 */
	@SDL(recurse = false, includePaths = "user|")
	Project getStatusProject(Context context);

	/*****
		PROFILE INFORMATION
	 *****/
	/**
	 * Returns a "profile" object for this user, suitable for web serving and/or display.
	 * 
	 * @param context
	 * @return the profile object
	 */
	@SDL(tag = "profile", includePaths = "user|,journalrequest.user|,journalrequest.targetuser|")
	UserProfile getProfile(Context context);

	@SDL(ignore = true)
	TractionId getProfileEntryId(Context context);

	@SDL(includePaths = "user|,journalrequest.user|,journalrequest.targetuser|")
	default Entry getProfileEntry(CJournalRequest jrequest) throws AuthenticationException, JournalException
	{
		Context context = jrequest.getContext();

		Journal journal = context.getJournal();
		TractionId id = getProfileEntryId(context);
		// The profile entry is loaded through the journal with the request's own context, so the
		// lookup depends on the request it is given.
		return journal.getEntry(id, jrequest);
	}

	@SDL(tag = "hasprofileentry", includePaths = "user|,journalrequest.user|,journalrequest.targetuser|")
	boolean hasProfileEntry();

	/**
	 * Returns this user's profile project.
	 */
	@SDL(recurse = false, includePaths = "user|")
	Project getProfileProject(Context context);

	/*****
		SOCIAL DATA
	 *****/
	@SDL(ignore = true)
	List<? extends Following> getFollowing(Context context, FollowRelationship.SortOrder sortOrder);

	@SDL(ignore = true)
	List<? extends Follower> getFollowers(Context context, FollowRelationship.SortOrder sortOrder);

	@SDL(ignore = true)
	boolean isFollowing(User otherUser);

	@SDL(ignore = true)
	boolean isFollower(User otherUser);

	/*********
		DISCOVERY
	 *********/
	/**
	 * Returns true if this user object matches the query given in the first parameter. Note: this takes a {@link UserQuery} object, not
	 * an actual search query.
	 * 
	 * @param query
	 * @return boolean
	 */
	@SDL(ignore = true)
	boolean matches(UserQuery query);

	/**
	 * Determines if this user is a member of the specified project.
	 * 
	 * @param context
	 * @param project
	 * @return
	 */
	@SDL(tag = "isprojectmember", includePaths = "user|")
	default boolean isProjectMember(Context context, Project project)
	{
		// Invalid users and invalid or null projects are never members.
		if (isValid() && !HasBasicProperties.isInvalidOrNull(project)) {
			// Built-in accounts are never reported as members, even when the project's member list
			// contains them.
			if (isNamedAccount()) {
				return project.getMembers(context).contains(this);
			}
		}

		return false;
	}

	/**
	 * Return the JournalRequest's list of work.
	 * 
	 * @param jrequest
	 * @return EntrySet
	 */
	@SDL(ignore = true)
	default EntrySet getWorklist(CJournalRequest jrequest)
	{
		// Fails at once with a NullPointerException naming "CJournalRequest", before the context
		// is read.
		Objects.requireNonNull(jrequest, "CJournalRequest");

		Context context = jrequest.getContext();
		Journal journal = context.getJournal();
		EntrySet tasks = journal.getWorklist(jrequest, this);
		return tasks;
	}

	/*********
		EMAIL
	 *********/
	@SDL(ignore = true)
	List<String> getEmailAddresses(Context context);

	/**
	 * Return true if this user has the specified email address, ignoring case sensitivity.
	 * 
	 * @param context
	 * @param emailAddress
	 * @return
	 */
	@SDL(ignore = true)
	default boolean hasEmailAddress(Context context, String emailAddress)
	{
		// A null, empty or whitespace-only address is never matched and skips loading the address
		// list.
		if (StringUtils.isBlank(emailAddress)) {
			return false;
		}
		else {
			List<String> emailAddresses = getEmailAddresses(context);
			// Matches only whole addresses, ignoring case; any substring or domain-only comparison
			// would need different code.
			return emailAddresses.stream().anyMatch(e -> e.equalsIgnoreCase(emailAddress));
		}
	}

	/**
	 * @param context
	 * @return the preferred email address
	 */
	@SDL(excludePaths = "principal.user")
	String getPreferredEmail(Context context);

	@SDL(includePaths = "user")
	Principal getPrincipal(Context context);

	@Override
	@SDL(ignore = true)
	UUID getUuid();

	/**
	 * Return a FQID URL to the page or picture for this user.
	 * 
	 * @param urlGenerator
	 * @return
	 */
	@SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser,attachment.lastmodifiedby,file.lastmodifiedby,attachment.owner,file.owner,reference.author,pagenameoperation.author")
	String getUrl(TractionUrlGenerator urlGenerator);

	@SDL(includePaths = "user,journalrequest.user,journalrequest.targetuser")
	String getPermalink(TractionUrlGenerator urlGenerator);

	/**
	 * Returns permissions for this user (as evaluated within the given context).
	 * 
	 * @param context
	 * @return UserPermissions
	 * 
	 * @see UserPermissions
	 */
	@SDL(ignore = true)
	UserPermissions getPermissions(Context context);

	/**
	 * Convenience version that also takes an owner user.
	 * 
	 * @param context
	 * @param ownerUser
	 * @return
	 */
	@SDL(ignore = true)
	UserPermissions getPermissions(Context context, User ownerUser);

	@SDL(tag = "collections", includePaths = "journalrequest.user,journalrequest.targetuser", recurse = false, includeSelectTag = false)
	IdCollectionSet getIdCollections(Context context);

	/**
	 * Retrieve a list of recent authentication attempts for this user.
	 * 
	 * @param context
	 * @return
	 * @throws AuthenticationException
	 */
	@SDL(ignore = true)
	AuthenticationHistory getRecentAuthenticationHistory(Context context) throws AuthenticationException;

	@SDL(ignore = true)
	void checkAuthenticationEnabledX(TractionRequest tractionRequest, Login<?> usernameWithoutDomain, UserDirectoryComponent userDirectory) throws UserDirectoryException;

	/******
	 * SOCIAL STRUCTS
	 ******/
	public static interface FollowRelationship
	{
		public Date getFollowStartDate();

		public User getFollowingOrFollowerUser();

		public static enum SortOrder
		{
			NONE("none"),
			START_DATE_ASCENDING_CHRONOLOGICAL("followstart_chron_asc"),
			START_DATE_DESCENDING_CHRONOLOGICAL("followstart_chron_desc"),
			USER_DISPLAY_NAME_ALPHABETICAL_ASCENDING("displayname_alpha_asc"),
			USER_DISPLAY_NAME_ALPHABETICAL_DESCENDING("displayname_alpha_desc"),
			USER_NAME_ALPHABETICAL_ASCENDING("name_alpha_asc"),
			USER_NAME_ALPHABETICAL_DESCENDING("name_alpha_desc"),
			USER_ID_ASCENDING("id_asc"),
			USER_ID_DESCENDING("id_desc");

			public final String mnemonic;

			private SortOrder(String mnemonic)
			{
				this.mnemonic = mnemonic;
			}

			public static SortOrder getByNameOrMnemonic(String nameOrMnemonic, SortOrder def)
			{
				for (SortOrder o : values()) {
					// Matches either the mnemonic or the enum constant name, ignoring case. For
					// example, "id_asc" and "USER_ID_ASCENDING" both give USER_ID_ASCENDING.
					boolean matched = o.mnemonic.equalsIgnoreCase(nameOrMnemonic) || o.name().equalsIgnoreCase(nameOrMnemonic);
					if (matched) {
						return o;
					}
				}

				// Null or unknown input returns the caller's default, which can itself be null.
				return def;
			}

			public static SortOrder getByNameOrMnemonic(String nameOrMnemonic)
			{
				// Unknown or null input gives NONE here.
				return getByNameOrMnemonic(nameOrMnemonic, NONE);
			}
		}
	}

	/**
	 * A "Follow" event, where the user at some point began following the target user represented by {@link #getFollowingUser()}.
	 */
	public static interface Following extends FollowRelationship
	{
		/**
		 * Return the user being followed.
		 * 
		 * @return
		 */
		public User getFollowingUser();
	}

	/**
	 * Returns the given user if it is a valid named account, otherwise null.
	 * 
	 * @param user
	 * @return the original user if valid and named, null if invalid/built-in/null
	 */
	public static User invalidOrBuiltInToNull(User user)
	{
		// Null passes straight through as null; any non-named account, built-in or not, also gives
		// null.
		if (user == null) {
			return null;
		}

		if (user.isValid() && user.isNamedAccount()) {
			return user;
		}
		else {
			return null;
		}
	}

	/**
	 * A "Follow" event, where the target user represented by the {@link #getFollowerUser} at some point began following this user.
	 */
	public static interface Follower extends FollowRelationship
	{
		/**
		 * Return the user that was (or is) following you.
		 * 
		 * @return
		 */
		public User getFollowerUser();
	}
}
