package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Determines whether the new documents UI should be used. This is true when the user agent
 * supports the new Proteus documents UI, unless the {@code old} URL attribute requests the old
 * handling unconditionally.
 */
public final class ProteusUseNewDocumentsUI extends BooleanScopeTag {
    public ProteusUseNewDocumentsUI(Configuration config) {
        super(config);
    }



    @Override
    public final boolean isTrue(Scope scope) {
        Context context = scope.getContext();
        // The URL's old flag overrides user-agent support.
        if (SimpleProperties.loadBoolean(context.getUrl(), "old", false)) {
            return false;
        }
        else if (SimpleProperties.loadBoolean(context.getUserAgent(),
                        "supports_proteus_new_documents_ui", false)) {
            return true;
        }
        else {
            return false;
        }
    }

}
