package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.EnhancedCharSequence;

import org.apache.commons.lang3.Strings;

/**
 * see if the volume of the current journal request is one of the characters
 * given in the {@code chars} attribute.
 */
public class VolumeMatches extends BooleanTag {

    public static final String ATTR_CHARS = "chars";

    public VolumeMatches(final Configuration configuration) {
        super(configuration);
    }

    /**
     * are there any matches for the volume?
     */
    @Override
    public boolean isTrue(final Scope scope) {
        // Case-sensitive single-character search; a missing chars attribute gives an empty string,
        // which never matches.
        return Strings.CS.contains(getAttributeValueTrimmedOrEmpty(ATTR_CHARS, scope),
                EnhancedCharSequence.getSingletonSequence(scope.getCurrentJournalRequest().getVolume()));
    }

}
