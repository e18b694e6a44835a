/*
 * Offers the label-name admin control only to a user who can both see labels and administer. The
 * container check tests these rights against the container's project, while the context check
 * passes a null project.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;

/**
 * Rules for editing the label names
 */
public final class LabelNameManagementControl extends AdminControl {
  public LabelNameManagementControl(final Configuration config) {
    super(config);
  }
  
  @Override
  public final boolean hasRequiredPermission(final SettingContainer container) {
    final Project p = container.getProject();
    // Without a project the container check fails before any security call is made.
    if (p == null) {
      return false;
    }
    
    final TractionSecurityManager security = container.getContext().getSecurityManager();
    return security.checkSeeLabelsQ(p) && security.checkAdminQ(p);
  }
  
  @Override
  public final boolean hasRequiredPermission(final Context context) {
    final TractionSecurityManager security = context.getSecurityManager();
    return security.checkSeeLabelsQ(null) && security.checkAdminQ(null);
  }
  
}
