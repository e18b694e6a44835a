package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>img --&gt; Icon</b> the icon image of this LabelName as an html img tag.
 *
 */
public final class LabelName_icon_html_image extends AbstractHTMLIconImage
{
    public LabelName_icon_html_image(final Configuration configuration)
    {
        super(configuration);
    }
    
    @Override
    protected final Icon getIcon(final Scope scope)
    {
        // Looks up the icon for the current journal request and hands it to the image base class;
        // null is the fallback the default error handling uses when the lookup fails.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(LabelName.class).getIcon(scope.getCurrentJournalRequest()), null);
    }
}
