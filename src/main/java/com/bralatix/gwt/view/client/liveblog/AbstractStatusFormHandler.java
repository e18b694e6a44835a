/*
 * Implements the status form controller's callbacks for live blog posting: each action builds a
 * NewEntry from the form through the post parameters, fires the matching event hook, then calls
 * the edit service with the caller's callback. Errors, confirmations and view update requests are
 * only forwarded to the event object.
 */
package com.bralatix.gwt.view.client.liveblog;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.view.client.controls.StatusFormController;
import com.bralatix.gwt.view.client.controls.StatusFormView;
import com.bralatix.gwt.view.client.rpc.EditServiceAsync;
import com.bralatix.gwt.view.client.rpc.NewEntry;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

public abstract class AbstractStatusFormHandler <T extends StatusFormView> implements StatusFormController.Handler <T> {

	protected final static EditServiceAsync editService() {
		return ViewServiceFactory.getEditService();
	}

	protected final LiveBlogView view;
	protected final NewLiveBlogPostParameters params;
	protected final LiveBlogFormHandlerEvents events;

	/**
	 * Protected Constructor.
	 *
	 * Stores the view, the post parameters and the event callbacks shared by all handlers.
	 *
	 * @param view
	 * @param params
	 * @param events
	 */
	protected AbstractStatusFormHandler(LiveBlogView view, NewLiveBlogPostParameters params, LiveBlogFormHandlerEvents events) {
		this.view = view;
		this.params = params;
		this.events = events;
	}

	/**
	 * Submit the form as a new entry to the server.
	 */
	@Override
	public void submitClick(StatusFormController <T> controller, ClickEvent event, AsyncCallback <ViewData> callback) {
		// The entry is built before the "before" event fires, so if createNewEntry throws, no
		// event is fired and no request is sent.
		final NewEntry newEntry = params.createNewEntry(controller);
		events.onBeforeSubmit();
		// The second argument is null; the entry is sent with the live blog view's current state
		// and skin name, and the result goes to the caller's callback.
		editService().addEntry(newEntry, null, view.viewState(), view.skinName(), callback);
	}

	@Override
	public void updateView(StatusFormController<T> controller, ViewData viewData) {
		events.onUpdateViewRequested();
	}


	@Override
	public void reportError(String error) {
		events.onSubmitError(error);
	}

	@Override
	public void reportConfirmation(String html) {
		events.onSubmitSuccess(html);
	}

	/**
	 * Cancel the draft.
	 */
	@Override
	public void cancelClick(StatusFormController <T> controller, ClickEvent event, AsyncCallback <ViewData> callback) {
		final NewEntry ne = params.createNewEntry(controller);
		events.onBeforeCancel();
		editService().cancelDraft(ne, callback);
	}

	/**
	 * Save a draft.
	 */
	@Override
	public void saveDraftClick(StatusFormController <T> controller, ClickEvent event, AsyncCallback <PersonalDraft> callback) {

		final NewEntry ne = params.createNewEntry(controller);
		// Only saved drafts go through fixContentForRichText; submit and cancel send the entry as
		// built.
		ne.fixContentForRichText();

		events.onBeforeSaveDraft();
		editService().saveDraft(ne, false, callback);
	}


	@Override
	public void openDraftInExpandedForm(StatusFormController<T> controller) {
		// Builds the entry only to open it in the expanded form, with no event hook or service
		// call.
		final NewEntry ne = params.createNewEntry(controller);
		ne.openDraftInExpandedForm();
	}

}
