package com.bralatix.sdk.view.portlet;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Logic for formatting a portlet into a specific rendering.<p>
 *
 * SUBCLASSES MUST IMPLEMENT printPortlet(String rendersize).<p>
 *
 * Printers are NOT thread-safe, so they can use instance variables.  
 */
@Deprecated
public abstract class PortletPrinter
{
    /**
     * The portlet that is being printed (for getTitle, etc.)
     */
    public Portlet portlet;

    /**
     * The context that hosts this portlet (for getContext, etc.)
     */
    public PortletContext pcontext;

    /**
     * The out where the content of this Portlet will be printed. Is guaranteed
     * to be there by the time print* methods are called, so you can pull
     * it into your own instance variables.
     */
    public PrintWriter out;

    /**
     * Initialize this printer. Call this method immediately after a
     * successful printer factory creation to initialize frequently used
     * values.
     */
    public void init(Portlet portlet,
                     PortletContext pcontext,
                     PrintWriter out) {
        // Subclasses that override init() should call this first so printPortlet() can rely on
        // portlet, pcontext and out.
        this.portlet = portlet;
        this.pcontext = pcontext;
        this.out = out;
    }

    /**
     * The primary method of this class. Print the portlet to the
     * PrintWriter in this portlet.
     *
     * @param rendersize one of the possible constants like
     * Portlet.SIZE_LARGE, etc. indicating what size we are rendering
     */

    public abstract void printPortlet(String rendersize)
        throws IOException;
}
