package com.valbetia.maxpulse.sdl.tag;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.sdk.settings.GroupSelect;

/**
 * MAxPULSE SDL tag telling whether to show the task summary.
 */
public final class MaxPulseEmailAlertShowTaskSummary extends BooleanTag {
    /**
     * Whether or not to show task summary in emails.
     *
     * @return - true if the user is a member of the task summary group, false otherwise
     */
    @Override
    public final boolean isTrue(Scope scope) {
        // False unless the user belongs to the group named by this journal setting.
        return GroupSelect.userIsMemberOfJournalSettingValueGroup(scope.getContext(), "maxpulse_task_summary_group");
    }
}
