/*
 * Provides comparators and in-place sort helpers for users and follow relationships. sort and
 * sortFollowRelationships map a sort-order enum to a comparator through the overloaded private
 * getSorter. A null order, or NONE for relationships, returns before any sorting, as does a user
 * order that getSorter does not map. Relationship comparators take the other user through REL2USER
 * and reuse the shared display-name, name and id orders, wrapped in nullsFirst so null entries
 * sort ahead.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.HasNumericId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.tractionsoftware.commons.util.ComparatorsUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public final class UserSort {

    private UserSort() // not instantiable
    {
    }

    /**
     * Compare full names case-insensitively.
     * 
     */
    public static final Comparator<User> FULL_NAME_CASE_INSENSITIVE_ALPHABETICAL_ORDER = ComparatorsUtil
    		.createCompositeCaseInsensitiveStringComparator(Collections.singletonList((Function<User, String>) User::getFullName));

    public static final Comparator<User> preferredEmailAddressNameAlphabeticalOrder(Context c) {
    	// The lambda captures the context, so the preferred email is looked up for both users on
    	// every comparison during a sort.
    	return ComparatorsUtil.createCompositeCaseInsensitiveStringComparator(Collections.singletonList((Function<User, String>) u -> u.getPreferredEmail(c)));
    }

		public static final Comparator<User.FollowRelationship> FOLLOW_START_DATE_CHRONOLOGICAL_ORDER = Comparator
    		.nullsFirst(Comparator.comparing(User.FollowRelationship::getFollowStartDate, Comparator.naturalOrder()));
	
	/**
	 * Extracts the user on the other side of a relationship, and serves as the key for the
	 * display-name, name and id orders below.
	 */
	private static final Function<User.FollowRelationship, User> REL2USER = User.FollowRelationship::getFollowingOrFollowerUser;

	public static final Comparator<User.FollowRelationship> FOLLOW_USER_DISPLAY_NAME_ALPHABETICAL_ORDER = Comparator.nullsFirst(Comparator
    		.comparing(REL2USER, HasBasicProperties.DISPLAY_NAME_CASE_INSENSITIVE_ORDER));
	
	public static final Comparator<User.FollowRelationship> FOLLOW_USER_NAME_ALPHABETICAL_ORDER = Comparator.nullsFirst(Comparator.comparing(
			REL2USER, HasBasicProperties.NAME_CASE_INSENSITIVE_ORDER));
	
	public static final Comparator<User.FollowRelationship> FOLLOW_USER_ID_ORDER = Comparator
    		.nullsFirst(Comparator.comparing(REL2USER, HasNumericId.NUMERIC_ID_ORDER));
	
	public static final Comparator<User> serverSetupPermissionOrder(Context c) {
		// Booleans order false before true, so non-admins come before server admins, with null
		// users ahead of both. Permissions are fetched from the server on every comparison.
		return Comparator.nullsFirst(Comparator.comparing(u -> 
				c.getServer().getPermissions(c, u).isServerAdmin(), 
				Comparator.naturalOrder()));
    	
    }
	
	/**
	 * Sorting happens in place on the caller's list, so that list has to be modifiable.
	 * Collections.sort is stable, so users that compare equal keep their relative order.
	 */
	public static final void sort(List<? extends User> users, UserSet.SortOrder sort) {
		if (sort == null) {
			return;
		}
		Comparator<? super User> sorter = getSorter(sort);
		// getSorter returns null for constants it does not handle, and in that case the list is
		// left untouched.
		if(sorter != null) {
			Collections.sort(users, sorter);
		}
	}

	private static final Comparator<? super User> getSorter(UserSet.SortOrder sort) {
		Comparator<? super User> sorter = null;
		switch (sort) {
		case DISPLAY_NAME_ALPHABETICAL_ASCENDING:
			sorter = HasBasicProperties.DISPLAY_NAME_CASE_INSENSITIVE_ORDER;
			break;
		case DISPLAY_NAME_ALPHABETICAL_DESCENDING:
			// reversed() flips the whole order, so names "A", "b", "C" sort as "C", "b", "A".
			sorter = HasBasicProperties.DISPLAY_NAME_CASE_INSENSITIVE_ORDER.reversed();
			break;
		case NAME_ALPHABETICAL_ASCENDING:
			sorter = HasBasicProperties.NAME_CASE_INSENSITIVE_ORDER;
			break;
		case NAME_ALPHABETICAL_DESCENDING:
			sorter = HasBasicProperties.NAME_CASE_INSENSITIVE_ORDER.reversed();
			break;
		case USER_ID_ASCENDING:
			sorter = HasNumericId.NUMERIC_ID_ORDER;
			break;
		case USER_ID_DESCENDING:
			sorter = HasNumericId.NUMERIC_ID_ORDER.reversed();
			break;
		default:
			break;
		}
		return sorter;
	}
	
	public static final void sortFollowRelationships(List<? extends User.FollowRelationship> list, User.FollowRelationship.SortOrder sort) {
		// NONE returns early, before getSorter is consulted.
		if(sort == null || sort == User.FollowRelationship.SortOrder.NONE) {
			return;
		}
		Collections.sort(list, getSorter(sort));
	}
	
	private static final Comparator<User.FollowRelationship> getSorter(User.FollowRelationship.SortOrder sort) {
		Comparator<User.FollowRelationship> sorter = null;
		switch(sort) {
		case START_DATE_ASCENDING_CHRONOLOGICAL:
			sorter = FOLLOW_START_DATE_CHRONOLOGICAL_ORDER;
			break;
		case START_DATE_DESCENDING_CHRONOLOGICAL:
			// Reversing a nullsFirst comparator also moves null relationships to the end of the
			// list.
			sorter = FOLLOW_START_DATE_CHRONOLOGICAL_ORDER.reversed();
			break;
		case USER_DISPLAY_NAME_ALPHABETICAL_ASCENDING:
			sorter = FOLLOW_USER_DISPLAY_NAME_ALPHABETICAL_ORDER;
			break;
		case USER_DISPLAY_NAME_ALPHABETICAL_DESCENDING:
			sorter = FOLLOW_USER_DISPLAY_NAME_ALPHABETICAL_ORDER.reversed();
			break;
		case USER_NAME_ALPHABETICAL_ASCENDING:
			sorter = FOLLOW_USER_NAME_ALPHABETICAL_ORDER;
			break;
		case USER_NAME_ALPHABETICAL_DESCENDING:
			sorter = FOLLOW_USER_NAME_ALPHABETICAL_ORDER.reversed();
			break;
		case USER_ID_ASCENDING:
			sorter = FOLLOW_USER_ID_ORDER;
			break;
		case USER_ID_DESCENDING:
			sorter = FOLLOW_USER_ID_ORDER.reversed();
			break;
		default:
			break;
		
		}
		return sorter;
	}
	
	

}
