package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

/**
 * Handles rendering an &lt;img&gt; tag for the Icon of the active {@link ViewActionDisplayWrapper}.  
 */
public class HTMLActionIconImage extends HTMLImage {
    public HTMLActionIconImage(Configuration config) {
        super(config);
    }


    /*
     * Utility method to get an unwrapped reference to the current ViewAction's Icon.
     */
    protected Icon getActionIcon(Scope s) {
        // The view-action tags store the wrapper as the current ViewActionDisplayWrapper.
        ViewActionDisplayWrapper va = s.getCurrent(ViewActionDisplayWrapper.class);
        if (va == null) return null;

        return va.getIcon();
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.HTMLImage#getURL(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getURL(Scope s) {
        // A null URL makes the inherited eval render no img tag at all.
        Icon ai = getActionIcon(s);
        if (ai == null) return null;

        return ai.getImageURL(s.getContext().getUrl().getUrlGenerator());
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.HTMLImage#getWidth(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected int getWidth(Scope s) {
        // -1 is the HTMLImage convention for "no width", so the width attribute is left out of the
        // tag.
        Icon ai = getActionIcon(s);
        if (ai == null) return -1;

        return ai.getWidth();
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.HTMLImage#getHeight(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected int getHeight(Scope s) {
        // -1 omits the height attribute, matching the width case.
        Icon ai = getActionIcon(s);
        if (ai == null) return -1;

        return ai.getHeight();
    }
}
