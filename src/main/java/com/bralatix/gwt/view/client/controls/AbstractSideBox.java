/*
 * Builds a generic side box. A header holds a corner div, an H2 title, and hidden action and
 * collapse anchors. Below it come an inline loader, an ExtendedHTMLPanel body and a bottom div
 * with its own corner div. Everything sits in the region-aware container, which becomes the widget
 * and gets the "box" style. Only collapse forwards clicks, to collapseClick; action gets no
 * handler here.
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

abstract public class AbstractSideBox extends Composite {
	
	/**
	 * Created at declaration, so it exists before the constructor body adds the header, loader,
	 * content and bottom to it.
	 */
	public RegionAwarePanel container = new RegionAwarePanel();  // the container is always region-aware
	public ElementPanel title;
	public InlineHTML boxloader;
	public ExtendedHTMLPanel content;  // wrapper
	public Anchor action;
	public Anchor collapse;
	
	abstract protected void collapseClick(ClickEvent event);
	
	public AbstractSideBox() {
		// header
		final FlowPanel header = new FlowPanel();  // div
		header.addStyleName("box-header");
			// "t" and "b" only wrap empty corner divs; they carry no content.
			final FlowPanel t = new FlowPanel();
			t.addStyleName("t");
				final FlowPanel title_corner = new FlowPanel();
			t.add(title_corner);
		header.add(t);
			title = new ElementPanel("H2");
		header.add(title);
			action = new Anchor("<i></i><span>" + i18n.core.context_menu_action() + "</span>", true);
			action.addStyleName("icon last action");
			// Both header anchors start hidden; subclasses decide when to show them.
			action.setVisible(false);
		header.add(action);
			collapse = new Anchor("<i></i><span>" + i18n.core.Collapse() + "</span>", true);
			collapse.addStyleName("icon last toggle");
			collapse.setVisible(false);
			collapse.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					collapseClick(event);
				}
			});
		header.add(collapse);
		container.add(header);
		
		// loading
		boxloader = new InlineHTML("");
		boxloader.addStyleName("boxloader");
		container.add(boxloader);
		
		// the actual content of the list is added to the single content
		content = new ExtendedHTMLPanel("");
		// Box content goes inside this one panel, so replacing it leaves the header, loader and
		// bottom intact.
		container.add(content);
		
		// bottom
		final FlowPanel b = new FlowPanel();
		b.addStyleName("b");
			final FlowPanel b_corner = new FlowPanel();
		b.add(b_corner);
		container.add(b);
		
		// done configuring the whole thing, add the "aware" container to the dom
		initWidget(container);
		addStyleName("box");
	}
	
}
