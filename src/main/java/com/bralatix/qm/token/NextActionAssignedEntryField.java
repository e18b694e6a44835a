/*
 * User-role field bound to the fixed next-action assignee role of follow-up entries.
 */
package com.bralatix.qm.token;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.UserRoleEntryField;

public final class NextActionAssignedEntryField extends UserRoleEntryField {

  public NextActionAssignedEntryField(Configuration config) {
    // A static helper supplies the role because no instance method can run before super(...). The
    // configuration argument is not read.
    super(config, getUserRole(config));
  }

  private static Entry.UserRole getUserRole(Configuration config) {
    return QMUtil.FOLLOW_UP_ENTRY_USER_ROLE_NEXT_ACTION_ASSIGNEE;
  }

}
