/*
 * Builds a box widget inside a RegionAwarePanel. In order, it adds an empty top block styled "t",
 * collapse and action links, a loader span, an H2 title panel, a content panel and an empty bottom
 * block styled "b". The collapse and action links start hidden, so they stay out of view until
 * made visible through their fields. Only collapse is wired, to the abstract collapseClick that
 * subclasses supply. The container comes from the field initializer, which runs before the
 * constructor body, so it already exists when children are added to it.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;

@SuppressWarnings({ "serial", "unused", "unchecked" })
public abstract class AbstractSideBox extends Composite {

	public RegionAwarePanel container = new RegionAwarePanel();
	
	public Anchor collapse;
	
	public Anchor action;
	
	public InlineHTML boxloader;
	
	public ElementPanel title;
	
	public ExtendedHTMLPanel content;
	
	public AbstractSideBox() {
    	    	
    	// body is reused: it first holds the top block, then is reassigned to a fresh panel for
    	// the bottom block, so the two blocks are separate widgets, each with one empty inner
    	// panel.
    	FlowPanel body = (FlowPanel) null;

    	// --- TOP
    	
    	body = new FlowPanel();
    	body.addStyleName("t");
    	body.add(new FlowPanel());
    	container.add(body);
    	
    	    	
    	container.add(collapse = new Anchor(
    			"<i></i><span>" + i18n.core.Collapse() + "</span>", true));
    	collapse.addStyleName("icon last toggle");
    	collapse.setVisible(false);
    	collapse.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event){ collapseClick(event); }});

    	container.add(action = new Anchor(
    			"<i></i><span>" + i18n.core.context_menu_action() + "</span>", true));
    	action.addStyleName("icon last action");
    	action.setVisible(false);
    	
    	// --- BOXLOADER
    	
    	container.add(boxloader = new InlineHTML(""));
    	boxloader.addStyleName("boxloader");
       
    	// --- HEADER
    	
    	container.add(title = new ElementPanel("H2"));
    	
    	// --- CONTENT
    	
    	container.add(content = new ExtendedHTMLPanel(""));
    
    	// --- BOTTOM
    	
    	body = new FlowPanel();
    	body.addStyleName("b");
    	body.add(new FlowPanel());
    	container.add(body);

		// --- FINISHING
	                              	
    	initWidget(container);
    	// As with other composites, the "box" style has to follow initWidget, since the element
    	// does not exist before it.
    	addStyleName("box");
	                              	
	}
	
    protected abstract void collapseClick(ClickEvent event);

}
