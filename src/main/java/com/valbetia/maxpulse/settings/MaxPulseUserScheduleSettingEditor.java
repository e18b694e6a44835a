/*
 * Ties the inherited user schedule setting editor to the MAxPULSE alert by overriding
 * getEmailAlert; the container and setting pass straight to the superclass.
 */
package com.valbetia.maxpulse.settings;

import com.valbetia.maxpulse.MaxPulseUtil;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.settings.UserScheduleSettingEditor;

public final class MaxPulseUserScheduleSettingEditor extends UserScheduleSettingEditor {

    public MaxPulseUserScheduleSettingEditor(SettingContainer container, Setting setting) {
        super(container, setting);
    }
    @Override
    protected final EmailAlert getEmailAlert() {
        // Returns the single shared RECENT instance, because its equals matches by identity only.
        return MaxPulseUtil.RECENT;
    }
}
