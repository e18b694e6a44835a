package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag returns true or false indicating whether we should show the moderation status header based on the current
 * entry and supporting conditions.
 * 
 * <pre>
 * &lt;forte:entryShowModerationHeader [force="true|false"]>...&lt;/forte:entryShowModerationHeader>
 * </pre>
 * 
 */

public class EntryShowModerationHeader extends BooleanTag
{
    public EntryShowModerationHeader(Configuration config)
    {
        super(config);
    }

    /**
     * Forces the header for entries that are not drafts, hidden or exact.
     */
    public static final String ATTR_FORCE = "force";
    public static final String VIEW_PROP_NAME_SKIP_MODERATION_HEADER = "entry_moderation_header_skip";
    
    @Override
    public boolean isTrue(Scope scope)
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            return false;
        }
        else if (entry.wasErased())
        {
            return false;
        }
        // the view configuration can turn the header off entirely
        else if (SimpleProperties.loadBoolean(scope.getContext().getViewAssembly().getConfiguration(), VIEW_PROP_NAME_SKIP_MODERATION_HEADER, false))
        {
            return false;
        }
        else
        {
            // A draft, hidden or exact entry shows the header. Otherwise only force="true" does,
            // and an absent or unparseable value counts as false.
            return (entry.isCurrentDraft() || entry.isHidden() || entry.isExact() ||
                    NativeTypeConversion
                        .stringToBoolean(getAttributeValue(ATTR_FORCE, scope, null), false));
        }
    }
}
