/*
 * Builds the fixed skeleton of the main page column: an outer panel holding a yui-b wrapper with
 * the main area, followed by a footer. Inside main the order is billboard, heading, then a body
 * holding content, bodyfooter and an empty nested panel with class b. The public fields let
 * callers fill these regions later.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.regions.client.RegionAwarePanel;

public class BodyColumn extends Composite {
	
	public FlowPanel footer;
	public BodyContent content;
	public FlowPanel bodyfooter;
	public RegionAwarePanel body;
	public RegionAwarePanel heading;
	public HTML billboard;
	
	public BodyColumn() {
		FlowPanel page = new FlowPanel();
		
		FlowPanel wrapper = new FlowPanel();
		DOM.setElementProperty(wrapper.getElement(), "col", "bd-col-left");
		wrapper.addStyleName("yui-b");
		
		FlowPanel main = new FlowPanel();
		main.getElement().setId("main");
		
		// This ensures that the billboard shows up before the heading
		billboard = new HTML("");
		billboard.getElement().setId("billboard");
		main.add(billboard);
		
		heading = new RegionAwarePanel();
		heading.getElement().setId("bd-hd");
		main.add(heading);
		
		body = new RegionAwarePanel();
		body.getElement().setId("body");
		
		content = new BodyContent();
		content.addStyleName("content");
		body.add(content);
		
		bodyfooter = new FlowPanel();
		body.add(bodyfooter);
		
		// Holds no content, only an inner empty panel under class b, placed after bodyfooter
		// inside body.
		FlowPanel b = new FlowPanel();
		b.addStyleName("b");
		FlowPanel hbp = new FlowPanel();
		b.add(hbp);
		body.add(b);
		
		main.add(body);
		
		wrapper.add(main);
		page.add(wrapper);
		
		footer = new FlowPanel();
		footer.getElement().setId("main-ft");
		page.add(footer);
		
		initWidget(page);
		
		// The Composite's element is page only once initWidget has run, so the yui-main id has to
		// be set after that call.
		getElement().setId("yui-main");
	}

}
