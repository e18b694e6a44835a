package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.view.ProfilePicture;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a generalization of a "User" record managed by an {@link UserDirectory}
 *
 */
@SDL(tag = "principal")
public interface Principal extends Comparable<Principal>, CacheableObject {
	/**
	 * encodingPart must be unique among all types, since principal encodings are built from it.
	 */
	interface ObjectType {
		// This is used for encoding any ObjectType. It *must* be unique.
		String getEncodingPart();

		// Some object types are expected to be invalid
		boolean isValid();

		// Description/name of the type
		String getDisplayName();
	}

	enum StandardObjectType implements ObjectType {
		USER("u"), GROUP("g"), ROLE("r");

		private final String encodingPart;

		StandardObjectType(String encodingPart) {
			this.encodingPart = encodingPart;
		}

		@Override
		public final String getEncodingPart() {
			return encodingPart;
		}

		@Override
		public final boolean isValid() { return true; }

		@Override
		public final String getDisplayName() {
			return name().toLowerCase();
		}
	}

	@VisibleForTesting
	final class InvalidObjectType implements ObjectType {
		private final String encodingPart;

		private InvalidObjectType(String encodingPart) {
			this.encodingPart = encodingPart;
		}

		@Override
		public final String getEncodingPart() {
			return encodingPart;
		}

		@Override
		public final boolean isValid() { return false; }

		@Override
		public final String getDisplayName() {
			return encodingPart;
		}
	}

	/**
	 * Surrounding whitespace is trimmed and case is ignored; null gives an empty name. Any other
	 * text gives an invalid type that keeps the text, so it is never null.
	 */
	static ObjectType getObjectType(String objectTypeName) {
		objectTypeName = StringUtils.trimToEmpty(objectTypeName);

		final ObjectType type;

		switch(objectTypeName) {
		case "u", "U" -> type = StandardObjectType.USER;
		case "g", "G" -> type = StandardObjectType.GROUP;
		case "r", "R" -> type = StandardObjectType.ROLE;
		default -> type = new InvalidObjectType(objectTypeName);
		}

		return type;
	}

	/**
	 * Semantics are user group specific; for some directories may be a nop.
	 */
	@SDL(includePaths={"principal"})
	boolean isValid();

	@SDL(includePaths={"principal"})
	boolean isGroup();

	/**
	 * Anything that is not a group counts as a user.
	 */
	@SDL(ignore=true)
	default boolean isUser() {
		if(isGroup()) {
			return false;
		}

		return true;
	}

	@SDL(ignore=true)
	default boolean contains(Principal other) {
		// A fresh visited set lets the recursive check stop on cyclic group membership.
		return contains(other, new HashSet<>());
	}

	@SDL(ignore=true)
	boolean contains(Principal other, Set<Object> visited);

	/**
	 * Used by {@link #NAME_ASCENDING_ORDER_COMPARATOR}, and by other client code.
	 *
	 * <p>Generally, this will be the unique-in-the-directory identifier. If instances of this interface
	 * are considered equivalent if <tt>principal1.getName().equals(principal2.getName())</tt>, it's
	 * {@link #getEncoding() getEncoding()}, {@link #getId() getId()} etc must similarly satisfy an
	 * injection.</p>
	 */
	@SDL(includePaths = { "principal" })
	String getName();

	/**
	 * A name that is unique and useful within this instance; defaults to {@link #getName()}.
	 */
	@SDL(includePaths = { "principal" })
	default String getLocalName() {
		return getName();
	}

	@SDL(includePaths = { "principal" })
	String getId();

	/**
	 * @return the object type of this principal.
	 */
	@SDL(ignore=true)
	ObjectType getObjectType();

	@SDL(includePaths = { "principal" })
	@SuppressWarnings("hiding")
	String getEncoding();

	@SDL(ignore=true)
	PrincipalEncodingParts getEncodingParts();

	@SDL(includePaths = { "principal" })
	PrincipalType getType();

	@SDL(includePaths = { "principal" })
	String getDisplayName();

	/**
	 * Returns a {@link String} array of basic information: encoding, display name, group flag
	 * (<tt>"t"</tt>/<tt>"f"</tt>), id, account name and primary email address.
	 *
	 * @param context
	 * 	the user viewing.
	 */
	@SDL(ignore=true)
	default String[] toArray(Context context) {
		return new String[] {
			this.getEncoding(),
			this.getDisplayName(),
			this.isGroup() ? "t" : "f",
			this.getId(),
			this.getAccountName(),
			this.getPrimaryEmailAddress(context)
		};
	}

	/**
	 * Adds the immediate members of the group to the provided <tt>members</tt> collection. If the receiving
	 * <tt>Principal</tt>'s <tt>isGroup()</tt> returns <tt>false</tt>, the operation is a no-op (consequently
	 * the methods <tt>getMembers...</tt> and <tt>getMemberOf...</tt> can safely be called by any caller without
	 * being first aware of whether it points to a group or not.)
	 *
	 * If the <tt>members</tt> collection contains <tt>null</tt> elements prior to invocation, they are
	 * undefined but will never change explicitly as result of the calling the method.
	 *
	 * @param members
	 * 	receives the members of this group
	 */
	@SDL(ignore=true)
	void getMembers(Context context, Collection<? super Principal> members);

	/**
	 * Returns a self-cached count of immediate members belonging to this group. For an individual user
	 * is equivalent to returning <tt>0</tt>.
	 *
	 * The semantic of the returned value is <i>approximate</i>. It should <i>not</i> be presumed to
	 * reflect the current value.
	 */
	@SDL(ignore=true)
	@Beta
	int getApproximateMemberCount(Context context);

	@SDL(ignore=true)
	void getMemberOf(Context context, Collection<? super Principal> groups);

	/**
	 * Informs the <tt>details</tt> map of any dynamic (directory scoped) information about the <tt>Principal</tt>
	 * that it may wish to convey in an invitee view.
	 */
	@SDL(ignore=true)
	void getDetails(Context context, Map<String, String> details);

	/**
	 * Informs the <tt>userProperties</tt> of any dynamic (directory scoped) information about the <tt>Principal</tt> that it may wish to put
	 * into the user properties, if the user is autocreated.
	 *
	 * This method may be called multiple times on the <tt>Principal</tt>; implementers should be aware of this and cache data, as
	 * appropriate.  Implementers should avoid replacing data in user properties.
	 */
	@SDL(ignore=true)
	void addUserProfileDetails(Context context, GetPutProperty userProperties);

	@SDL(tag = "user", includePaths = { "principal" }, excludePaths = { "user.principal" })
	User getTractionUser();

	/**
	 * True exactly when getTractionUser() returns non-null, so that call is made each time.
	 */
	@SDL(tag = "hasuser", includePaths = { "principal" })
	default boolean hasTractionUser() {
		if(getTractionUser() == null) {
			return false;
		}

		return true;
	}

	@SDL(includePaths = { "principal" })
	String getAccountName();

	@SDL(includePaths = { "principal" })
	String getDefaultAccountName();

	@SDL(includePaths = { "principal" })
	String getFullName();

	/**
	 * Returns "" when there are no addresses or the set is null. getEmailAddresses is called a
	 * second time for the result, so the two calls may see different data.
	 */
	@SDL(includePaths = {"principal" })
	default String getPrimaryEmailAddress(Context context) {
		final Set<String> emailAddresses = getEmailAddresses(context);

		if(emailAddresses == null) {
			return "";
		}

		return Iterables.getFirst(getEmailAddresses(context), "");
	}

	@SDL(ignore = true)
	default Set<String> getEmailAddresses(Context context) {
		return ImmutableSet.of();
	}

	/**
	 * Implementers may wish to define the logical visibility of a given user or group for their users.  This capability
	 * is used in returned lists of users and groups, and is not used for validating arguments to methods on this interface.
	 */
	@SDL(ignore=true)
	boolean isVisible(Context context);

	@SDL(ignore=true)
	boolean isVisibleMemberOf(Principal other, Context context);

	@SDL(ignore=true)
	boolean isVisibleMembers(Context context);

	@SDL(ignore = true)
	@Override
	default long bytesize() {
		return -1L;
	}

	@SDL(ignore=true)
	void preload(PrincipalCacheFiller.Tracker tracker);

	@SDL(ignore=true)
	void refresh(PrincipalCacheFiller.Tracker tracker);

	/**
	 * Epoch time; stands for a principal that has never been refreshed.
	 */
	static final Date NEVER_REFRESHED = new Date(0);

	@SDL(includePaths={"principal"})
	Date getLastRefreshed();

	/**
	 * Throws an exception if the user is invalid or the <tt>user</tt> is not allowed to own the <tt>Principal</tt>.
	 */
	@SDL(ignore=true)
	void checkValidForUserX(User userX) throws IllegalPrincipalUserMappingException;

	/**
	 * Provides the containing project for the user for validation during login. Null
	 * is acceptable, if the user directory does not provide project awareness.
	 */
	@SDL(includePaths={"principal"})
	default Project getContainingProject() {
		return null;
	}

	/**
	 * Groups cannot check credentials; every non-group can unless an implementation overrides
	 * this.
	 */
	@SDL(tag = "cancheckusersuppliedcredentials", includePaths = { "principal" })
	default boolean canCheckUserSuppliedCredentials() {
		if(isGroup()) {
			return false;
		}

		return true;
	}

	@SDL(ignore = true)
	ProfilePicture getProfilePicture(Context context, ProfilePicture.DisplayType displayType) throws AuthenticationException, IOException;

	@SDL(ignore = true)
	Set<String> getMigrationSearches(Context context);

	@SDL(ignore = true)
	default boolean isExternal() {
		return getType().isExternal();
	}

	@SDL(ignore = true)
	default boolean isNative() {
		return getType().isNative();
	}

	/**
	 * Sorts by getName() ignoring case; a null name throws a NullPointerException.
	 */
	static Comparator<Principal> NAME_ASCENDING_ORDER_COMPARATOR =
		(Comparator<Principal>) Comparator.comparing(Principal::getName, String.CASE_INSENSITIVE_ORDER);
}
