/*
 * Task entry type for requests. Assigned users are the union of the users held in two user-valued
 * entry properties. Authoring is limited to the projects that RFCTrackerUtil.getRFCPostProjects
 * returns for the context.
 */
package com.valbetia.grsprfctracker;

import com.google.common.collect.Sets;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TaskEntryClass;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;

import java.util.Set;

/**
 * The RFC task entry class.
 *
 */
public final class RFCTaskEntryClass extends TaskEntryClass {

	public RFCTaskEntryClass(Configuration config) {
		super(config);
	}
	
	@Override
	public final Set<User> getUsersAssigned(Entry entry) {
		// Sets.union returns a view, so a user named in both properties appears only once.
		return Sets.union(
			EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, ENTRY_PROPERTY_NAME_RFC_GRSP_LEAD),
			EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, ENTRY_PROPERTY_NAME_RFC_TOPIC_LEAD));
	}
	
	@Override
    public final boolean canAuthor(Context context, Project project) {
		// With no project, authoring is allowed if at least one post project exists; with a
		// project, only when that project is among them.
		Set<Project> rfcPostProjects = RFCTrackerUtil.getRFCPostProjects(context);
		if (project == null) {
			if (rfcPostProjects.isEmpty()) {
				return false;
			}
		} else if (!rfcPostProjects.contains(project)) {
				return false;
		}
		return true;
    }
	
	public static final String ENTRY_PROPERTY_NAME_RFC_GRSP_LEAD = "rfc_grsp_lead";
	public static final String ENTRY_PROPERTY_NAME_RFC_TOPIC_LEAD = "rfc_topic_lead";

}
