package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * true if the volume of the current journal request equals the first character of the
 * {@code match} property; the default is "y" if unspecified.
 */
public class VolumeMatch extends BooleanTag {

    public static final String PROP_MATCH = "match";
    
    protected volatile char match;

    public VolumeMatch(final Configuration configuration) {
        super(configuration);
        // Only the first character of the trimmed value is used, so "yes" matches 'y'; a missing
        // or blank value defaults to 'y'.
        final String matchStr = SimpleProperties.loadTrimmedOrNull(getConfiguration(), PROP_MATCH);
        if (matchStr == null) {
            match = 'y';
        } else {
            match = matchStr.charAt(0);
        }
    }

    /**
     * does the current volume match
     */
    @Override
    public boolean isTrue(final Scope scope) {
        return (match == scope.getCurrentJournalRequest().getVolume());
    }
}
