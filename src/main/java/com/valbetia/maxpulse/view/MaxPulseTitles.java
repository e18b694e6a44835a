/*
 * Gives the inherited email alert titles view the MAxPULSE alert, MaxPulseUtil.RECENT, whose name
 * is "maxpulse".
 */
package com.valbetia.maxpulse.view;

import com.valbetia.maxpulse.MaxPulseUtil;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.view.EmailAlertTitles;

public final class MaxPulseTitles extends EmailAlertTitles {

    public MaxPulseTitles(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    protected final EmailAlert getEmailAlert() {
        // This is the same shared instance the other MAxPULSE views return.
        return MaxPulseUtil.RECENT;
    }
}
