/*
 * Boolean tag that is true when a project of the current journal request has draft publishing
 * enabled and the user may read drafts in it. It returns at the first project that qualifies, and
 * returns false when none does, including when the request has no projects.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.EnumSet;

public class JournalRequestShowDraftPreviewMode
    extends
    BooleanTag {

  @Override
  public boolean isTrue(final Scope scope) {
    final CJournalRequest jreq = scope.getCurrentJournalRequest();
    final TractionSecurityManager security = scope.getContext()
        .getSecurityManager();
    final Project[] projects = jreq.getProjects();
    for (final Project project : projects) {
      if (project.isDraftPublishEnabled()) {
        if (security.checkPermissionQ(project,
            Permission.READ_DRAFTS)) {
          return true;
        }
        // Without READ_DRAFTS, READ_OWN still qualifies if it is paired with any of AUTHOR,
        // COMMENT or AUTHOR_EMAIL.
        if (security.checkPermissionQ(project,
            Permission.READ_OWN)
            && security.checkAnyPermissionQ(project,
                EnumSet.of(Permission.AUTHOR, Permission.COMMENT,
                    Permission.AUTHOR_EMAIL))) {
          return true;
        }
      }
    }
    return false;
  }
}
