/*
 * Template tag whose user set for an entry is the next-action assignees that
 * QMUtil.getNextActionAssignees returns.
 */
package com.bralatix.qm.sdl.tag;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.EntryUserSetTag;

public final class NextActionAssigneesTag extends EntryUserSetTag {

  public NextActionAssigneesTag(Configuration config) {
    super(config);
  }

  @Override
  protected final UserSet getUsersForEntry(Scope scope, Entry e) {
    return QMUtil.getNextActionAssignees(e);
  }

}
