/*
 * Treats a comment element as an expandable region whose state lives in CSS classes: cvol-e for
 * expanded, cvol-c for collapsed. setExpanded sets the pair on the comment element and on four
 * named children of its comment-inner child. isExpanded reads back only the outer element's
 * cvol-e, so outer and inner classes agree only when changes go through setExpanded. The events
 * dispatcher is static and shared.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;
import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class CommentRegion  extends Region {

	public static final RegionEventDispatcher<CommentRegion> events = new RegionEventDispatcher<CommentRegion>();
	
	public CommentRegion(RegionData data) {
		super(data);
	}
	
	@Override
	public RegionEventDispatcher<CommentRegion> getEvents() {
		return events;
	}
	
	@Override
	public final boolean isExpandable() {
		return true;
	}
	
	@Override
	public CommentRegion isCommentRegion() {
		return this;
	}

	@Override
	public boolean isExpanded() {
		return ElementPanel.hasStyleName(getElement(), "cvol-e");
	}
	
	@Override
	public void setExpanded(boolean expanded) {
		
		/*
		 * comment-ctrl
		 * comment-meta
		 * comment-content
		 * comment-collapsed
		 */
		
		toggleVolumeClass(getElement(), expanded);
		
		Element comment = getElement();
		Element commentInner = ElementPanel.findChildByClassName(comment, "comment-inner");
		
		toggleChildVolumeClass(commentInner, "comment-ctrl", expanded);
		toggleChildVolumeClass(commentInner, "comment-meta", expanded);
		toggleChildVolumeClass(commentInner, "comment-content", expanded);
		toggleChildVolumeClass(commentInner, "comment-collapsed", expanded);

	}
	
	private void toggleChildVolumeClass(Element parent, String childClassName, boolean expanded) {
		Element child = ElementPanel.findChildByClassName(parent, childClassName);
		toggleVolumeClass(child, expanded);
	}
	
	/**
	 * cvol-e gets the expanded flag and cvol-c its negation, so the two classes are always driven
	 * in opposite directions; expanded=true, for example, passes true for cvol-e and false for
	 * cvol-c.
	 */
	private void toggleVolumeClass(Element element, boolean expanded) {
		ElementPanel.toggleStyleName(element, "cvol-e", expanded);
		ElementPanel.toggleStyleName(element, "cvol-c", !expanded);
	}

}
