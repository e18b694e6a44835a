package com.bralatix.sdk.edit;

import com.bralatix.sdk.TractionId;

/**
 * <p>
 * An abstract representation of a <i>mail reply</i>.
 * 
 */

public interface MailReply extends NewMailEntry {
    
    /**
     * Returns a list of possible reply targets for this NewMailEntry.
     * @return TractionId[] - array of targets that this reply could be attached to
     */

    public TractionId[] getTargets();

}
