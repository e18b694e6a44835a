/*
 * Handles every click inside a panel according to the rg attribute of the clicked element or its
 * ancestors. A value starting with "x#" toggles the enclosing "c#" comment, "new" is passed to the
 * handler and "reply" opens a comment form. These checks run in that order, so the first match
 * wins. Expanded state lives in the cvol-e and cvol-c classes on the comment and on named children
 * of its comment-inner element. Every click on an element ends with a call to the page's
 * resize_widget.
 */
package com.bralatix.gwt.discussion.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class DiscussionRegionController implements ClickHandler
{
	public static interface Handler
	{
		void onNewCommentClick(Element region, ClickEvent event);
	}
	
	private final Handler handler;
	private final DiscussionController controller;
	
	public DiscussionRegionController(Panel panel, DiscussionRegionController.Handler handler)
	{
		panel.addDomHandler(this, ClickEvent.getType());
		this.handler = handler;
		// Building this controller also registers it with InlineComment; a null skin name goes
		// along with its posts.
		this.controller = new DiscussionController(null);
	}
	

	@Override
	public void onClick(ClickEvent event)
	{
		NativeEvent ne = event.getNativeEvent();
		EventTarget target = ne.getEventTarget();
		if(Element.is(target))
		{
			// On element in tracked region
			Element elm = Element.as(target);
			Element parent=findParentElementWithAttribute(elm, "rg", "x#");
			if(parent!=null)
			{
				String rg=parent.getAttribute("rg");
				if(rg!=null && rg.startsWith("x#"))
				{
					// Climbs from above the toggle to the nearest comment region, then flips its
					// current state.
					parent=findParentElementWithAttribute(parent.getParentElement(),"rg","c#");
					setExpanded(parent,!isExpanded(parent));
				}
			}
			else
			{
				parent=findParentElementWithAttribute(elm,"rg","new");
				if(parent!=null)
					// Create new comment
					handler.onNewCommentClick(parent, event);
				else
				{
					parent=findParentElementWithAttribute(elm,"rg","reply");
					if(parent!=null)
						// Begin reply
						controller.openCommentForm(parent);
				}
			}
			
			// Runs after every element click, even when no region matched.
			resize_widget();
		}
	}

	/**
	 * Checks elm itself first, then each ancestor up to the root, and returns null if none
	 * matches. Missing or empty values never match, a null prefix matches any non-empty value, and
	 * a match only needs to start with the prefix. For example, rg "new" on elm returns elm for
	 * prefix "new". elm must not be null, because it is read before the loop test.
	 */
	protected static final Element findParentElementWithAttribute(final Element elm,final String attr, String prefix)
	{
		Element parent=elm;
		do
		{
			String attrValue=parent.getAttribute(attr);
			if(attrValue!=null && 
			   !attrValue.equals("") &&
			   (prefix==null || attrValue.startsWith(prefix)))
				return parent;
		}
		while((parent=parent.getParentElement())!=null);
		return null;
	}

	public boolean isExpanded(Element elm)
	{
		// A comment counts as expanded exactly when it carries cvol-e.
		return ElementPanel.hasStyleName(elm,"cvol-e");
	}
	
	public void setExpanded(Element elm,boolean expanded)
	{
		// The comment and each named child under comment-inner get the same state; children that
		// are not found are skipped by toggleVolumeClass.
		toggleVolumeClass(elm,expanded);
		Element commentInner=ElementPanel.findChildByClassName(elm,"comment-inner");
		toggleChildVolumeClass(commentInner,"comment-ctrl",expanded);
		toggleChildVolumeClass(commentInner,"comment-meta",expanded);
		toggleChildVolumeClass(commentInner,"comment-content",expanded);
		toggleChildVolumeClass(commentInner,"comment-collapsed",expanded);
	}
	
	private void toggleChildVolumeClass(Element parent,String childClassName, boolean expanded)
	{
		final Element child=ElementPanel.findChildByClassName(parent,childClassName);
		toggleVolumeClass(child,expanded);
	}
	
	private void toggleVolumeClass(Element element,boolean expanded)
	{
		if(element!=null)
		{
			// The two classes are set opposite, so a non-null element ends with exactly one of
			// them.
			ElementPanel.toggleStyleName(element,"cvol-e",expanded);
			ElementPanel.toggleStyleName(element,"cvol-c",!expanded);
		}
	}
	
	/**
	 * Resize the resizable widget to a snug fit around its contents.
	 */
    public static final native void resize_widget()
    /*-{
         $wnd.resize_widget();
    }-*/;    
}
