/*
 * Highlights comment regions on focus and blur, re-renders one comment in place, and switches the
 * comment volume. updateComment requests a "commentupdate_" view and writes its output into the
 * element whose id is the encoded, lowercased comment id followed by "c". Deferred children are
 * rendered first through their registered renderers. setCommentVolume swaps classes on the page
 * and stores the choice in a cookie keyed by the volume index. Constructing the manager registers
 * it for comment focus and blur.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.bralatix.gwt.regions.client.CommentRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.event.BlurRegionEvent;
import com.bralatix.gwt.regions.client.event.BlurRegionHandler;
import com.bralatix.gwt.regions.client.event.FocusRegionEvent;
import com.bralatix.gwt.regions.client.event.FocusRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.ViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class CommentManager implements BlurRegionHandler<CommentRegion>, FocusRegionHandler<CommentRegion> {
	
	public static final void updateComment(String commentIdSpec) {
		
		final ViewState updateCommentState = ViewEngine.state.copy();
		updateCommentState.setType("commentupdate_");
		updateCommentState.setParameter("commentId", commentIdSpec);
		
		// Container id example: an encoded id "AB12" becomes "ab12c".
		ViewEngine.get(updateCommentState, getCommentUpdateCallback(ViewState.encode(commentIdSpec).toLowerCase() + "c"));
	}
	
	private static final ViewCallback getCommentUpdateCallback(final String encodedCommentId) {
		return new GetCallback() {
			
			@Override
			public final void render(ViewRequest request, ViewData result) {
				final Element commentContainer = DOM.getElementById(encodedCommentId);
				
				// Nothing to update if the comment is not on the page.
				if (commentContainer == null)
					return;

				// Render the deferreds of the result and, if present, of its HTML
				// child, whose output then replaces the comment's content.
				renderDeferreds(request, result);
				// When an HTML child exists, its output replaces the wrapper's output, and its own
				// deferreds are rendered too.
				final ViewData html = result.getChildByName("HTML");
				if (html != null) {
					result = html;
					renderDeferreds(request, result);
				}
				
				commentContainer.setInnerHTML(result.getOutput());
			}

			private void renderDeferreds(ViewRequest request, ViewData view) {
				for (ViewData deferred : view.getChildrenByName("Deferred")) {
					// Each deferred's name must have a renderer registered in ViewEngine.views.
					final ViewRenderer<?> renderer = ViewEngine.views.get(deferred.getName());
					renderer.render(request, deferred, null);
				}
			}
		};
	}
	
	public CommentManager() {
		Global.events.addHandler(CommentRegion.events.FOCUS, this);
		Global.events.addHandler(CommentRegion.events.BLUR, this);
	}
	
	@Override
	public void onFocus(FocusRegionEvent<CommentRegion> event) {
		
		// Highlight the focused comment and clear the highlight from the current
		// regions that follow it.
		ElementPanel.toggleStyleName(event.getRegion().getElement(), "hover", true);
		event.stopPropagation();
		// found turns true when the loop reaches the focused region; only the regions after it
		// lose "hover", and the regions before it keep their state.
		boolean found = false;
		for (Region r : event.getRegionManager().getCurrentRegions()) {
			if (r == event.getRegion())
				found = true;
			else if (found)
				ElementPanel.toggleStyleName(r.getElement(), "hover", false);
		}
	}
	
	@Override
	public void onBlur(BlurRegionEvent<CommentRegion> event) {
		ElementPanel.toggleStyleName(event.getRegion().getElement(), "hover", false);
	}
	
	public void setCommentVolume(char cvol) {
		
		final String remove1, remove2, add;
		
		// Each letter adds its own class and removes the other two. Any other character falls
		// through to the 'e' case: for example 'x' yields cvol-e, while the cookie still stores
		// "x".
		switch (cvol) {
		case 'c':
			remove1 = "cvol-h";
			remove2 = "cvol-e";
			add = "cvol-c";
			break;
		case 'h':
			remove1 = "cvol-c";
			remove2 = "cvol-e";
			add = "cvol-h";
			break;
		default:
		case 'e':
			remove1 = "cvol-c";
			remove2 = "cvol-h";
			add = "cvol-e";
			break;
		}

		// Selects the elements carrying either old class, removes both classes and adds the new
		// one. Elements that carry only the new class are not selected.
		GQuery.$("." + remove1).add("." + remove2).removeClass(remove1, remove2).addClass(add);

		setCommentVolumeCookie(String.valueOf(cvol), ViewEngine.getVolumeIndex());
	}

	/**
	 * Writes a cookie named "commentvolume_" followed by the index through the jQuery cookie
	 * plugin, with expires set to 1000.
	 */
	private native void setCommentVolumeCookie(String volume, int volumeIndex) /*-{
		$.cookie("commentvolume_" + volumeIndex, volume, { expires: 1000 });
	}-*/;
}
