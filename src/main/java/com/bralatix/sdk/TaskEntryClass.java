/*
 * Task entry class that takes its default due date from the entry's owning milestone. Its assigned
 * users are the union of the inherited set and the users stored in the entry's "assigned"
 * property.
 */
package com.bralatix.sdk;

import com.google.common.collect.Sets;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;

import java.util.Set;

public class TaskEntryClass extends PMEntryClass {

	public TaskEntryClass(Configuration config) {
		super(config);
	}
	
	@Override
	protected final UTCDisplayDate getStandardDateDefault(Entry entry, DateType type) {
		
		if (Entry.STANDARD_DATE_DUE.equals(type)) {
			// The settings are changed on a copy of the default request, with search and filters
			// switched off for the milestone lookup.
			JournalRequest jreq = entry.getContext().getDefaultJournalRequest().copy();
			jreq.setSearchActive(false);
			jreq.setVolume('d');
			jreq.setFilters(JournalRequest.NO_FILTERS);
			Entry milestone = entry.getOwningMilestone(jreq);
			if (milestone == null) {
				return null;
			}
			return milestone.getStandardDate(type);
		} 
		return null;
	}

	@Override
	public Set<User> getUsersAssigned(Entry entry) {
		
		// Sets.union returns an unmodifiable view of both sets, counting shared users once.
		return Sets.union(
				super.getUsersAssigned(entry),
				EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, "assigned"));
	}
	
}
