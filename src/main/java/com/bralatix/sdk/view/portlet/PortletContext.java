package com.bralatix.sdk.view.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;

/**
 * The current rendering context within which a portlet is
 * rendered. The PortletContext is provided to a Portlet when it is
 * initialized and contains information about the journal that the
 * portlet will render. It also provides a handle into the assembly
 * that is using the portlet.<p>
 *
 */

@Deprecated
public interface PortletContext
{
    /**
     * Return the chain of context info for this portlet.
     */
    Context getContext();
    
    /**
     * Return a handle back into the assembly that is using this portlet
     * to generate content. May be null if the assembler doesn't want to
     * expose the portlet context this way.
     */
    PortletAssembly getPortletAssembly();

    /**
     * Return the journal request that can be used to show entries by this
     * displayer. <p>
     *
     * Note: the returned JournalRequest may be shared with other users;
     * if you intend to modify it, .copy() it first and modify the copy.
     */
    CJournalRequest getJournalRequest();
}
