package com.bralatix.sdk.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.EnumSet;

/**
 * Determines whether the server should be in page preview mode,
 * in which it shows all drafts that the logged in user can see for every page.
 */
public class JournalRequestShowDraftPreviewMode extends BooleanTag {

  public JournalRequestShowDraftPreviewMode(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    CJournalRequest jreq = scope.getCurrentJournalRequest();
    TractionSecurityManager security = scope.getContext().getSecurityManager();
    
    // Journals with draft publishing disabled aren't in preview mode
    for (Project project : jreq.getProjects()) {
      if (project.isDraftPublishEnabled()) {
        if (security.checkPermissionQ(project, Permission.READ_DRAFTS)) return true;
        if (security.checkPermissionQ(project, Permission.READ_OWN) &&
            security.checkAnyPermissionQ(project, EnumSet.of(Permission.AUTHOR, Permission.COMMENT, Permission.AUTHOR_EMAIL)) ) 
          return true;
      }
    }
    return false;
  }

}
