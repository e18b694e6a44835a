/*
 * Points the inherited schedule manager view at the MAxPULSE alert; the view assembly passes
 * unchanged to the superclass.
 */
package com.valbetia.maxpulse.view;

import com.valbetia.maxpulse.MaxPulseUtil;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.view.ScheduleManager;

/**
 * Schedule manager for the MAxPULSE alert.
 */
public final class MaxPulseScheduleManager extends ScheduleManager {

    public MaxPulseScheduleManager(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    protected final EmailAlert getEmailAlert() {
        // This override is final, unlike the one in MaxPulseEnqueueDefaults, so subclasses cannot
        // switch alerts.
        return MaxPulseUtil.RECENT;
    }
}
