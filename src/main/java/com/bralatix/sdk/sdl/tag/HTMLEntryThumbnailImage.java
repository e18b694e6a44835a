/*
 * Supplies the thumbnail of the scope's current entry as the icon that the inherited HTMLIconImage
 * getParameters turns into image parameters.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;

@Beta
public class HTMLEntryThumbnailImage extends HTMLIconImage {
    public HTMLEntryThumbnailImage(Configuration config) {
        super(config);
    }


    @Override
    protected Icon getIcon(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        // With no current entry, a warning is logged and the null result makes getParameters
        // return null as well.
        if (null == entry) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        
        return entry.getThumbnail();
    }

}
