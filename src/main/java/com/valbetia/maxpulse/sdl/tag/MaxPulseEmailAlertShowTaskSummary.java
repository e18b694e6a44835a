/*
 * A boolean tag whose truth value comes from a group-membership check on the current scope's
 * context.
 */
package com.valbetia.maxpulse.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.sdk.settings.GroupSelect;

/**
 * Used to prevent the task summaries from rendering for certain users.
 */

public final class MaxPulseEmailAlertShowTaskSummary extends BooleanTag {

  public MaxPulseEmailAlertShowTaskSummary(Configuration config) { super(config); }

  @Override
  public final boolean isTrue(Scope scope) {
    // The result depends only on the scope's context and this fixed setting key; nothing is
    // cached, so each call runs the check again.
    return GroupSelect.userIsMemberOfJournalSettingValueGroup(scope.getContext(),
        "maxpulse_task_summary_group");
  }
}
