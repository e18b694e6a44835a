package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Like <volumeMatch> but checks to see if the current view's volume matches
 * any of the characters in the sequence chars attribute
 */
public class VolumeMatches extends BooleanTag {
    public VolumeMatches(Configuration config) {
        super(config);
    }



    /**
     * chars specifying the volume characters that match
     */
    public static final String ATTR_CHARS = "chars";


    public boolean isTrue(Scope scope) {
        // The chars attribute is required, because a missing one makes indexOf fail on null.
        String match = getAttributeValue(ATTR_CHARS, scope, null);
        // Matches if the volume character appears anywhere in chars. For example, "yn" accepts
        // both 'y' and 'n'.
        return match.indexOf(scope.getCurrentJournalRequest().getVolume()) != -1;
    }

}
