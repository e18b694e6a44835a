/*
 * Builds a page section as a fixed tree of GWT panels: a control bar with edit and add anchors, an
 * H2 heading holding a title anchor, a tip line, an entries panel and a view-all link. Each part
 * is kept in a public field, so other code can fill the title, tip and entries and show or hide
 * pieces after construction. Clicks on edit and addform are forwarded to the abstract editClick
 * and addformClick, which each subclass supplies.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;

@SuppressWarnings({ "serial", "unused", "unchecked" })
public abstract class AbstractSection extends Composite {

	public Anchor edit;
	
	public FlowPanel controls;
	public FlowPanel titlediv;
	public FlowPanel morelinks;
	
	public Anchor title;
	
	public ExtendedHTMLPanel entries;
	
	public Anchor add;
	public Anchor addform;
	
	public InlineHTML tip;
	
	public Anchor more;
	
	public AbstractSection() {
	    FlowPanel main = (FlowPanel) null;
	    
	    // --- MAIN
	    main = new FlowPanel();
	    
	    // --- CONTROLS
	    main.add(controls = new FlowPanel());
	    controls.addStyleName("sctrl");
	    
	    // EDIT CONTROL
	    FlowPanel editPanel = new FlowPanel();
	    editPanel.addStyleName("sngl");
	    
	    edit = new Anchor(""+ i18n.core.gwtctrl_section_edit_link_text(),true);
	    edit.addStyleName("edit");
	    edit.getElement().setAttribute("title",""+ i18n.core.gwtctrl_section_edit_link_title());
	    // The anonymous handler calls editClick only when a click arrives, so the subclass
	    // override runs after the subclass constructor has finished, not during this one.
	    edit.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event){ editClick(event); }});
	    
	    editPanel.add(edit);
	    controls.add(editPanel);

	    // ADD CONTROL ANCHOR
	    FlowPanel addPanel = new FlowPanel();
	    addPanel.addStyleName("sngl");

	    // add and addform share the same label, style class and title, but only addform is wired
	    // to a hook in this class; add has no click handler attached here.
	    add = new Anchor(""+ i18n.core.Add(),true);
	    add.addStyleName("add");
	    add.getElement().setAttribute("title",""+ i18n.core.action_NewSectionArticle_tip());
	    
	    addPanel.add(add);

	    // ADD CONTROL FORM
	    addform = new Anchor(""+ i18n.core.Add(),true);
	    addform.addStyleName("add");
	    addform.getElement().setAttribute("title",""+ i18n.core.action_NewSectionArticle_tip());
	    addform.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event){ addformClick(event); }});
	    
	    addPanel.add(addform);
	    controls.add(addPanel);
	    
	    // ---- SECTION TITLE

	    main.add(titlediv = new FlowPanel());
	    titlediv.addStyleName("sect-hd");
	    
	    ElementPanel heading = new ElementPanel("H2");
	    // The title anchor starts empty; its heading text is whatever is later set through the
	    // public title field.
	    heading.add(title = new Anchor("",true));
	    titlediv.add(heading);

	    // --- SECTION TIP

	    FlowPanel tipPanel = new FlowPanel();
	    tipPanel.addStyleName("sect-tip");
	    tip = new InlineHTML("");
	    tipPanel.add(tip);
	    main.add(tipPanel);
	     
	    // --- ENTRIES
	    
	    main.add(entries = new ExtendedHTMLPanel(""));
	    entries.addStyleName("entries");

	    // ---- MORE
	    
	    morelinks = new FlowPanel();
	    morelinks.addStyleName("morelinks");
	    
	    main.add(morelinks);
	    
	    // Passing asHTML true makes the trailing i tag a real element instead of literal text
	    // after the View All label.
	    morelinks.add(more = new Anchor(i18n.core.View_All()+"<i></i>",true));
	    
	    // --- FINISH
	    
	    initWidget(main);
	    // Runs after initWidget because a Composite has no element of its own to style until its
	    // widget is set.
	    addStyleName("sect");
	    
	}
	
	protected abstract void editClick(ClickEvent event);

	protected abstract void addformClick(ClickEvent event);
	
}
