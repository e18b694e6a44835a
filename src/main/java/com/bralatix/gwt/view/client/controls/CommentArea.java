/*
 * Requests a comment form view through ViewEngine for a target, either from the static entry point
 * or when the reply link or textarea is clicked or focused. The loaded flag limits each area to
 * one request until a matching CommentCloseEvent or a new target resets it. The default callback
 * hides the area after the form renders, and onCommentClose shows it again. The close handler is
 * registered at construction and removed by destroy.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.ViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.CommentCloseEvent;
import com.bralatix.gwt.view.client.event.CommentCloseHandler;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class CommentArea extends AbstractCommentArea implements ClickHandler, FocusHandler, CommentCloseHandler {
	
	protected class DefaultCommentFormViewCallback implements ViewCallback {

		@Override
		public boolean beforeRender(ViewRequest request, ViewData view) {
			return true;
		}

		@Override
		public void afterRender(ViewRequest request, ViewData view) {
			setVisible(false);
		}

		@Override
		public boolean onFailure(ViewRequest request, Throwable t) {
			return true;
		}
		
	}	
	
	/**
	 * Its callback is reused by the public entry point when targets match.
	 */
	public static CommentArea instance = null;
	
	public static final void requestAndInsertCommentForm(final String opttype, final String target, String extras) {
		
		ViewCallback callback;
		// Targets are compared case-insensitively; on a match the form hides this area after
		// rendering, otherwise the request goes out with a null callback.
		if (instance != null && target.equalsIgnoreCase(instance.target)) {
			callback = instance.getCommentFormViewCallback();
		} else {
			callback = null;
		}
		requestAndInsertCommentForm(opttype, target, extras, callback);
	}

	private static final void requestAndInsertCommentForm(final String opttype, final String target,
			String extras, ViewCallback callback) {
		
		// Type and parameters are set on a copy, not on ViewEngine.state itself.
		final ViewState state = ViewEngine.state.copy();
		state.setType("commentform_");
		state.setParameter("target", target);
		state.setParameter("opttype", opttype);
		
		if (extras != null && !extras.trim().isEmpty()) {
			// Extras are parsed as the parameters of a commentform_ history token.
			final ViewState fromExtras = ViewState.fromHistoryToken("/commentform_&" + extras);
			for (String extraParamName : fromExtras.getPropertyNames()) {
				// Extras never override type or any property already present, such as target and
				// opttype.
				if (!"type".equals(extraParamName) && !state.hasProperty(extraParamName))
					state.putProperty(extraParamName, fromExtras.getProperty(extraParamName));
			}
		}
		ViewEngine.get(state, callback);
	}
	
	private String target;
	private boolean loaded = false;
	
	/**
	 * Kept so destroy can unregister this area from the global bus.
	 */
	private final HandlerRegistration reg = Global.events.addHandler(CommentCloseEvent.getType(), this);

	public CommentArea() {
		reply.addClickHandler(this);
		textarea.addClickHandler(this);
		textarea.addFocusHandler(this);
	}

	public void setTarget(String target) {
		// A new target clears loaded, so the next click or focus requests the form for it.
		this.target = target;
		this.loaded = false;
	}

	@Override
	public void onClick(ClickEvent event) {
		getCommentForm();
	}

	@Override
	public void onFocus(FocusEvent event) {
		getCommentForm();
	}
	
	@Override
	public void onCommentClose(CommentCloseEvent event) {
		GWT.log("comment closed " + event.getCommentTarget() + " (this is " + this.target + ")", null);
		// Only closing an entry comment for this area's target re-enables loading and shows the area again.
		if (event.isEntryComment() && this.target != null && this.target.equalsIgnoreCase(event.getCommentTarget())) {
			this.loaded = false;
			this.setVisible(true);
		}
	}

	public void getCommentForm() {
		if (loaded) return;
		// Set before the request, so a click and a focus on the textarea yield one request; it
		// stays true even if the request fails.
		loaded = true;
		
		requestAndInsertCommentForm("entry", this.target, null, getCommentFormViewCallback());
	}
	
	public void destroy() {
		this.reg.removeHandler();
	}

	/**
	 * Subclasses can override this; both getCommentForm and the static entry point use it.
	 */
	protected ViewCallback getCommentFormViewCallback() {
		return new DefaultCommentFormViewCallback();
	}
	
}
