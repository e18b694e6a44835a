/*
 * Gives the inherited enqueue-defaults view the MAxPULSE recent-entries alert by returning
 * MaxPulseUtil.RECENT from getEmailAlert.
 */
package com.valbetia.maxpulse.view;

import com.valbetia.maxpulse.MaxPulseUtil;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.view.EnqueueDefaults;

/**
 * Enqueue defaults for the MAxPULSE alert.
 */
public final class MaxPulseEnqueueDefaults extends EnqueueDefaults {

    public MaxPulseEnqueueDefaults(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    protected EmailAlert getEmailAlert() {
        // Must stay the shared RECENT instance, since that alert compares equal only to itself.
        return MaxPulseUtil.RECENT;
    }
}
