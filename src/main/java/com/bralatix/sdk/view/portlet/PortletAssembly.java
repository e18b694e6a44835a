package com.bralatix.sdk.view.portlet;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.NotQuiteImplementedException;

/**
 * A PortletAssembly is a generated instance of a portlet. It contains
 * the formatted HTML output of that portlet, along with the actual
 * Portlet object that did the formatting, the Configuration that was
 * passed to it, and the PortletPrinter used to print it.<p>
 *
 * The actual HTML output is a java.lang.Object, so you'll have to cast
 * it to do anything meaningful with it.<p>
 *
 */

@Deprecated
public class PortletAssembly
{
    /**
     * All fields are set once in the constructor and never changed.
     */
    private Portlet portlet;
    private PortletPrinter printer;
    private Object html;
    private Configuration config;

    public PortletAssembly(Portlet portlet,
                           PortletPrinter printer,
                           Object html,
                           Configuration config)
    {
        this.portlet = portlet;
        this.printer = printer;
        this.html = html;
        this.config = config;
    }

    /**
     * Return a reference to the actual portlet assembled by this object.
     */
    public final Portlet getPortlet()
    {
        return this.portlet;
    }

    /**
     * Return a reference to the actual portlet printer used to print this
     * portlet.
     */
    public final PortletPrinter getPortletPrinter()
    {
        return this.printer;
    }

    /**
     * Return the actual generated HTML. Not implemented yet; always
     * throws NotQuiteImplementedException.
     */
    public final Object getHtml()
    {
        // The html value passed to the constructor is kept but never returned.
        throw new NotQuiteImplementedException();
    }

    /**
     * Return a reference to the Portlet configuration used to set up this
     * portlet. May return null (or a default configuration).
     */
    public final Configuration getConfiguration()
    {
        // Returns exactly what the constructor received, which may be null.
        return config;
    }
}
