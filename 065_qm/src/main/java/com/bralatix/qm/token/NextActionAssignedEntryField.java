/*
 * User role entry field bound to QMUtil's next action assignee role. When that role cannot be
 * found, it writes a message to the configuration error stream.
 */
package com.bralatix.qm.token;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.UserRoleEntryField;

import java.io.PrintWriter;

public final class NextActionAssignedEntryField extends UserRoleEntryField {

  @Override
  protected Entry.UserRole getUserRole(Configuration config) {
    return QMUtil.FOLLOW_UP_ENTRY_USER_ROLE_NEXT_ACTION_ASSIGNEE;
  }

  @Override
  protected void onNoUserRole(Configuration config, PrintWriter errorStream) {
    errorStream.println("The QM next action assignee user role could not be found.");
  }

}
