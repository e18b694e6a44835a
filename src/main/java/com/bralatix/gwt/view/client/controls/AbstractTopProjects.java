/*
 * Builds a top-projects panel by adding five parts to one FlowPanel in order: a directory link, a
 * tab list, a content panel, a more link and a project search box. The tabs and panels start empty
 * and are public, so other code fills them. Only the more link reports clicks, through the
 * abstract moreClick.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

@SuppressWarnings("unused")
public abstract class AbstractTopProjects extends Composite {

    public FlowPanel search;
    public ProjectSearchBox searchbox;
    public UnorderedList tabs;
    public FlowPanel panels;

    public FlowPanel morediv;
    public Anchor more;

    public AbstractTopProjects() {
	FlowPanel main = null;

	// --- MAIN
	
	main = new FlowPanel();
	
	    // --- DIV.INDEX
	    
	    FlowPanel index = new FlowPanel();
	    index.addStyleName("index");
	    // InlineHyperlink takes its third argument as a history token, so clicking it changes GWT
	    // history to /spaces/index instead of loading a new page.
	    index.add(new InlineHyperlink(
		    ""+ i18n.core.gwtctrl_top_projects_directory_link(),
		    true,
		    "/spaces/index"));
	    main.add(index);
	   
	    // -- TABS
	    
	    main.add(tabs = new UnorderedList());
	    	tabs.addStyleName("tabs");
	    
	    // --- DIV.CONTENT
	
	    main.add(panels = new FlowPanel());
	    	panels.addStyleName("content clear");
	    
	    // ---DIV.CONTENT.MORELINKS
	    
	    main.add(morediv = new FlowPanel());
		    morediv.addStyleName("content morelinks");
		    	// asHTML true renders the trailing i tag as an element after the translated More
		    	// label.
		    	morediv.add(more = new Anchor("" + i18n.core.More() + "<i></i>",true));
		    	more.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event){ moreClick(event); }});
	    	
	    // --- DIV.SEARCH
	    
	    main.add(search = new FlowPanel());
		search.addStyleName("search");
		search.add(searchbox = new ProjectSearchBox());
	    
	    // --- FINISH
	    
	    initWidget(main);
	    
	}

	protected abstract void moreClick(ClickEvent event);
	
}
