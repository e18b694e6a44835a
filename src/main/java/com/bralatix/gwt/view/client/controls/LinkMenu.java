/*
 * A composite around a SimplePanel. setLink replaces the panel's content with one anchor of class
 * "button", made of an empty i element followed by the given inner HTML. The onclick attribute is
 * added only when onclick is non-null.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.SimplePanel;

public class LinkMenu
    extends Composite
{
    public LinkMenu()
    {
        SimplePanel container = new SimplePanel();
        initWidget(container);        
    }

    public void setLink(String onclick, String href, String innerHTML)
    {
        String link = "<a class=\"button\" href=\"" + href + "\"" +
            (onclick != null ? " onclick=\"" + onclick + "\"" : "") +
            "><i></i>" +
            innerHTML + "</a>";
        getElement().setInnerHTML(link);
    }
}
