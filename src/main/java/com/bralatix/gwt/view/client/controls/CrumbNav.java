/*
 * Shows a breadcrumb trail as a list of LI items, each holding one hyperlink, kept in step with
 * the links list. The nested Renderer takes view data whose content items each carry text, link
 * and title properties, and it updates the list in place. Existing links are rewritten and shown
 * again, missing ones are appended, and surplus ones are hidden rather than removed, so the list
 * only grows. The last crumb's LI gets the "current" style, and its index is kept in current
 * between renders.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

public class CrumbNav extends Composite
{
    public Renderer renderer = new Renderer();
    public UnorderedList list = new UnorderedList();
    
    /**
     * Index i here matches the i-th LI in list; every hyperlink's parent is its LI, which is where
     * the visibility and style changes are applied.
     */
    public ArrayList<InlineHyperlink> links = new ArrayList<InlineHyperlink>();
    
    public CrumbNav()
    {
        initWidget(list);
        DOM.setElementProperty(getElement(), "id", "crumb-nav");
    }
    
    /**
     * Index of the crumb whose LI has the "current" style, or -1 before any render or after an
     * empty trail.
     */
    private int current = -1;
    public class Renderer extends ViewRenderer
    {
        @Override
        public Widget render(ViewRequest request, ViewData view, Panel container)
        {            
            ArrayList<ViewContent> contents = view.getContent();
            int newsize = contents.size();
            int size = links.size();
            
            // The old mark is removed only if that crumb will not be last again; with current 2, a
            // new trail of 3 keeps it and a trail of 5 removes it.
            if (current != -1 && current != newsize - 1) {
            	links.get(current).getParent().removeStyleName("current");
            }
            
            for (int i=0; i< newsize; i++)
            {
                ViewData linkdata = (ViewData)contents.get(i);
                
                String text = linkdata.getProperty("text");
                String link = linkdata.getProperty("link");
                String title = linkdata.getProperty("title");
                                
                // InlineHyperlink takes a history token, so "#home" becomes "home".
                if (link.startsWith("#"))
                {
                    link = link.substring(1, link.length());
                }
                
                // Positions already built are reused, and made visible again because an earlier,
                // shorter trail may have hidden them.
                if (i < size)
                {
                    InlineHyperlink hyper = links.get(i);
                    hyper.setText(text);
                    hyper.setTargetHistoryToken(link);
                    hyper.getParent().setVisible(true);
                    if (title != null)
                    	hyper.getElement().setTitle(title);
                    else
                    	hyper.getElement().removeAttribute("title");
                }
                else
                {
                    ElementPanel li = new ElementPanel("LI");
                    InlineHyperlink hyper = new InlineHyperlink(text, false, link);
                    if (title != null)
                    	hyper.getElement().setTitle(title);
                    li.add(hyper);
                    list.add(li);
                    links.add(hyper);
                }
            }
            
            // A trail of 4 crumbs moves current to 3; if the last index is unchanged, the style is
            // already in place.
            if (current != newsize - 1) {
            	current = newsize - 1;
            	// An empty trail has no current crumb to mark
            	if (current >= 0) {
            		links.get(current).getParent().addStyleName("current");
            	}
            }

            // With 5 links built and a new trail of 3, indexes 3 and 4 are hidden.
            for (int i = newsize; i < size; i++)
            {
                links.get(i).getParent().setVisible(false);
            }
            
            // The crumbs live in this Composite's own list, so nothing is added to container.
            return null;
        }
    }
}
