package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This is used to determine if the documents should use the ProteusUI
 * widget, instead of the normal drag-and-drop uploading.
 * 
 */
public final class ProteusUseNewDocumentsUI
    extends BooleanScopeTag
{
    public ProteusUseNewDocumentsUI(Configuration config)
    {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        Context context = scope.getContext();
        
        // An "old" URL parameter forces the old UI
        if (SimpleProperties.loadBoolean(context.getUrl(), "old", false))
        {
            // The "old" URL parameter takes precedence over user agent support.
            return false;
        }
        // Otherwise only user agents that support it get the new UI
        if (SimpleProperties.loadBoolean(context.getUserAgent(), "supports_proteus_new_documents_ui", false))
        {
            // Without an explicit flag on the user agent the old UI is used.
            return true;
        }
        return false;
    }
}
