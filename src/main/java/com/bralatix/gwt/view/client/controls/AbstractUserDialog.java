/*
 * Builds a user dialog: a close anchor, an empty body panel, a throbber, a list of view-profile,
 * edit-profile and follow buttons, and a hidden error area. The edit item and the error area start
 * hidden, and the follow anchor starts with no text, so subclasses reveal them and set labels
 * through the public fields. Clicks on close, view and follow go to the abstract closeClick,
 * viewClick and followClick; the edit anchor gets no handler here.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

@SuppressWarnings("unused")
public abstract class AbstractUserDialog extends Composite {
    
    public Anchor close;
    public FlowPanel body;
    public Anchor view;
    public ElementPanel editItem;
    public Anchor edit;
    public ElementPanel followItem;
    public Anchor follow;
    public HTML error;
    public Throbber throbber;

    public AbstractUserDialog() {
	
	FlowPanel main = (FlowPanel) null;
	
	// --- MAIN 
	
	main = new FlowPanel();	
	// --- CLOSE
	main.add(close = new Anchor("",true));
		close.addStyleName("x");
		close.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event){ closeClick(event); }});
	
	// ---BODY
	main.add(body = new FlowPanel());

		// ---THROBBER
	
	main.add(throbber = new Throbber());
	
	// --- BUTTONS
    
	    UnorderedList li = new UnorderedList();
	    
	    ElementPanel viewItem = new ElementPanel("LI");
	    viewItem.addStyleName("view");
	    
	    	// The span and i tags render as elements because asHTML is true.
	    	viewItem.add(view = new Anchor("<span><i></i>" + i18n.core.View_Profile() + "</span>",true));
	    	view.addStyleName("button");
	    	view.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event){ viewClick(event); }});
	    li.add(viewItem);
	    	
	    editItem = new ElementPanel("LI");
	    editItem.addStyleName("edit");
	    	// The whole list item is hidden, not just the anchor, so no empty LI shows until
	    	// setVisible(true) is called on editItem.
	    	editItem.setVisible(false);
	    	
	    	editItem.add(edit = new Anchor("<span><i></i>" + i18n.core.userprofile_edit_profile_link_text() + "</span>",true));
	    	edit.addStyleName("button");
	    li.add(editItem);
	    	
	    followItem = new ElementPanel("LI");
	    followItem.addStyleName("follow");
	    	
	    	// The label is empty here; its text is set later through the public follow field.
	    	followItem.add(follow = new Anchor("",true));
	    	follow.addStyleName("button");
	    	follow.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event){ followClick(event); }});
	    li.add(followItem);
	    	
	    main.add(li);
	    
	    // --- ERRORS
	    
	    main.add(error = new HTML(""));
	    	error.addStyleName("e");
	    	// The error area stays hidden until code using the public error field fills it and
	    	// makes it visible.
	    	error.setVisible(false);
	    
	    // --- FINISH
	    
	    initWidget(main);
	    // Added after initWidget because the composite has no element to style before its widget
	    // is set.
	    addStyleName("user-dialog");
	    
	}

	protected abstract void closeClick(ClickEvent event);

	protected abstract void viewClick(ClickEvent event);

	protected abstract void followClick(ClickEvent event);

}
