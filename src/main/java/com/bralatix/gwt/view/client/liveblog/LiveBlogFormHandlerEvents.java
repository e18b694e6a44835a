package com.bralatix.gwt.view.client.liveblog;

/**
 * Callbacks through which a post form handler tells the live blog what happens to a post.
 */
public interface LiveBlogFormHandlerEvents {

	void onBeforeSubmit();

	void onSubmitSuccess(String html);

	void onSubmitError(String error);

	void onBeforeCancel();

	void onBeforeSaveDraft();

	void onUpdateViewRequested();
}
