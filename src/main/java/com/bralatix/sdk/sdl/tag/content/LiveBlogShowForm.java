package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import org.apache.commons.lang3.StringUtils;

/**
 * Returns true if the current user can author the {@link EntryClass}
 * given by the <em>type</em> argument ("status" if none is found) in the
 * projects of the current journal request.
 * 
 */

public final class LiveBlogShowForm extends BooleanTag {

	public LiveBlogShowForm(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// quick bailout for visitors
		User requestingUser = scope.getContext().getUser();
		// Visitors never see the form, so the later permission checks are skipped for them.
		if (requestingUser.isVisitor()) {
			return false;
		}

		EntryClass type = getEntryClass(scope);
		// This only happens when even the "status" fallback is not found.
		if (type == null) {
			logWarning(scope, new NullPointerException(), "No EntryClass specified for " + getName());
			return false;
		}

		CJournalRequest jrequest = scope.getCurrentJournalRequest();
		Context context = scope.getContext();

		// a named main entry whose label can't be used hides the form
		Entry mainEntry = context.getTractionView().getMainEntry();
		if (mainEntry != null && mainEntry.getLabelName() != null) {
			if (!mainEntry.getLabelName().canUse(context)) {
				return false;
			}
		}

		if (jrequest.hasTargetUser()) {
			// only if the target user is the requesting user
			if (requestingUser.equals(jrequest.getTargetUser())) {
				return type.canAuthor(scope.getContext(), null);
			} else {
				return false;
			}
		} else if (jrequest.includesAllProjects()) {
			// all hosted projects
			return context.getSecurityManager().checkAuthorQ(null) && type.canAuthor(context, null);
		} else {
			// specific set of hosted projects
			Project only = jrequest.getOnlyProject();
			if (only != null) {
				return context.getSecurityManager().checkAuthorQ(only) && type.canAuthor(context, only);
			} else {
				// One project that allows authoring is enough; an empty list gives false.
				for (Project project : jrequest.getProjects()) {
					if (context.getSecurityManager().checkAuthorQ(project) && type.canAuthor(context, project)) {
						return true;
					}
				}
				return false;
			}
		}
	}

	private final EntryClass getEntryClass(Scope scope) {
		String typeAttr = getAttributeValue("type", scope);
		if (StringUtils.isNotBlank(typeAttr)) {
			// Unknown type names fall back to "status" rather than failing.
			EntryClass fromType = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(typeAttr);
			if (fromType != null) {
				return fromType;
			}
		}

		// if we are unable to find the preferred type we use "status"
		return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("status");
	}
}
