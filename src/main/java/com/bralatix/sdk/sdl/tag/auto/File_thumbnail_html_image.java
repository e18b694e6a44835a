/*
 * Template tag for an HTML image of the current file's thumbnail: getIcon supplies the icon the
 * AbstractHTMLIconImage base class works with, fetched for the current journal request, with null
 * passed as the fallback.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

public final class File_thumbnail_html_image extends AbstractHTMLIconImage {

    public File_thumbnail_html_image(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final Icon getIcon(Scope scope) {
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentFile().getThumbnail(scope.getCurrentJournalRequest()),
                null);
    }
}
