package com.valbetia.maxpulse.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.valbetia.maxpulse.MaxPulseUtil;
import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.sdl.tag.EmailAlertTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * MAxPULSE SDL tag to output the contents of the MAxPULSE integration for inclusion in email.
 */
public final class MaxPulseEmailAlertTag extends EmailAlertTag {

    public MaxPulseEmailAlertTag(Configuration config) { super(config); }

    /**
     * Ties this SDL tag to the MAxPULSE alert so the email renders its sections.
     */
    @Override
    protected final EmailAlert getEmailAlert(Scope sc) {
        return MaxPulseUtil.RECENT;
    }
}
