/*
 * Extends the PM entry class so that goals report members and owners as the assigned users joined
 * with users whose ids are stored in entry properties. It also maps two index types to project
 * views.
 */
package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

public class GoalEntryClass extends PMEntryClass {

	@Override
	public Set<User> getUsersMembers(Entry entry) {
		// Sets.union gives a read-only view listing the assigned users first, then property users
		// not already among them. The property users are copied into an immutable set at call
		// time.
		return Sets.union(getUsersAssigned(entry), ImmutableSet.copyOf(entry.getContext()
			.getSdkFactory()
			.createUsersFromIds(entry.getProperties().getProperty("members"))));
	}

	@Override
	public Set<User> getUsersOwners(Entry entry) {
		return Sets.union(getUsersAssigned(entry), ImmutableSet.copyOf(entry.getContext()
			.getSdkFactory()
			.createUsersFromIds(entry.getProperties().getProperty("owners"))));
	}

	@Override
	public String getCustomViewType(String indexType) {

		final String retStr;
		switch (indexType) {
		case "milestone":
			retStr = "project/milestones";
			break;
		case "task":
			retStr = "project/tasks";
			break;
		// A null index type, and any other value such as event, falls back to the parent's
		// mapping.
		case null, default:
			retStr = super.getCustomViewType(indexType);
			break;
		}

		return retStr;
	}
}
