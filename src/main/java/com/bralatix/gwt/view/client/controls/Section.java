/*
 * Fills a titled section from ViewData: title, tip, entry HTML, link URL, the "more" links and an
 * optional CSS class. render hides the edit, add and add-form controls, which subclasses may show
 * again. The "showtitle" property, true by default, controls whether the title, the controls and
 * the tip container are visible.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.view.client.rpc.ViewData;

public class Section extends AbstractSection
{   
    public final void setUrl(String url)
    {
        // The title and the "more" link point to the same URL.
        this.title.setHref(url);
        this.more.setHref(url);
    }
    
    @Override
    public final void setTitle(String title)
    {
        this.title.setHTML(title);
    }
    
    public final void setTip(String tipHtml)
    {
        // A blank tip hides the tip's parent container, and a later non-blank tip does not show it
        // again here; render sets that container's visibility itself at the end.
        if (tipHtml == null || tipHtml.trim().isEmpty())
            tip.getParent().setVisible(false);
        else
            this.tip.setHTML(tipHtml);
    }

    /*
     * Fill in the HTML to occupy the "entries" span.
     */
    public final void setEntries(String entries)
    {
        // The string is set as inner HTML, so any tags in it become elements.
        this.entries.getElement().setInnerHTML(entries);
    }
    
    public final void setMore(boolean more)
    {
        this.morelinks.setVisible(more);
    }
    
    //==========================================================================
    //
    // runtime:
    //
    //==========================================================================
    
    @Override
    public void addformClick(final ClickEvent event)
    {
    }
    
    @Override
    public void editClick(final ClickEvent event)
    {
        // Shows a plain browser alert with the text "edit".
        Window.alert("edit");
    }
    
    public void render(ViewData view)
    {
        setTitle(view.getProperty("title"));
        setTip(view.getProperty("tip"));
        setEntries(view.getOutput());
        setUrl(view.getProperty("url"));
        // With no "more" property the links stay hidden.
        setMore(view.getPropertyBoolean("more", false));
        
        String styleName = view.getProperty("class");
        // The class is added only when it holds a non-blank value.
        if (styleName != null && styleName.trim().length() > 0) addStyleName(styleName);
        
        edit.setVisible(false);
        add.setVisible(false);
        addform.setVisible(false);
        
        boolean showtitle = view.getPropertyBoolean("showtitle", true);
        controls.setVisible(showtitle);
        titlediv.setVisible(showtitle);
        // The tip container shows only with the title and a non-blank tip.
        String tipHtml = view.getProperty("tip");
        tip.getParent().setVisible(showtitle && tipHtml != null && !tipHtml.trim().isEmpty());
    }
}
