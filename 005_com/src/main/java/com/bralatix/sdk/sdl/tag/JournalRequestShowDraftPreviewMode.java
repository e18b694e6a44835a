/*
 * Decides whether draft preview mode applies to the current journal request. The condition is true
 * as soon as one of the request's projects has draft publishing enabled and the current user may
 * see drafts in that project. Otherwise it is false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class JournalRequestShowDraftPreviewMode extends BooleanTag {	
	public JournalRequestShowDraftPreviewMode(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope) {
		CJournalRequest jreq = scope.getCurrentJournalRequest();
		TractionSecurityManager security = scope.getContext().getSecurityManager();
		
		for (Project project : jreq.getProjects()) {
			if (project.isDraftPublishEnabled()) {
				if (security.checkPermissionQ(project, Permission.READ_DRAFTS)) {
					return true;
				}
				
				// Without the draft-read right, a user still qualifies by holding read-own
				// together with at least one of the author, comment or author-email permissions.
				if (security.checkPermissionQ(project, Permission.READ_OWN)
						&& security.checkAnyPermissionQ(project, new Permission[] {
							Permission.AUTHOR, Permission.COMMENT, Permission.AUTHOR_EMAIL
						})) {
					return true;
				}
			}
		}
		
		return false;
	}
}
