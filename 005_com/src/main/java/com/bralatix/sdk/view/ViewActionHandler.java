package com.bralatix.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;

import java.io.IOException;

/**
 * Handler for a view action.
 */
public abstract class ViewActionHandler {
	
	/**
	 * execute always throws a ConfigurationException. Building its message uses action, so init
	 * must have been called first.
	 */
	public static final class UnsupportedViewActionHandler extends ViewActionHandler {

		@Override
		public final void execute() {
			throw new ConfigurationException(action.getDisplayName() + " cannot be executed like this.");
		}
	}
	
	public ViewAction action = null;

	public Context context = null;

	/**
	 * This must be called before execute or any target helper, because they all dereference
	 * context.
	 */
	public void init(ViewAction action, Context context) {
		this.action = action;
		this.context = context;
	}

	/**
	 * Perform the action and all appropriate side-effects.
	 */
	public abstract void execute() throws IOException;

	/**
	 * Perform the action only if there are no side-effects involved.
	 * The default implementation throws an UnsupportedOperationException.
	 */
	public boolean executeOnly() throws IOException, UnsupportedOperationException {
		// Callers should check supportsExecuteOnly first. A subclass that overrides one of the two
		// methods should override the other as well.
		throw new UnsupportedOperationException("This action does not support the executeOnly method.");
	}

	/**
	 * Does this support executeOnly? The default is false.
	 */
	public boolean supportsExecuteOnly() {
		return false;
	}

	/**
	 * Get the target identifier.
	 */
	public final TractionId getTargetId() {
		return context.getUrl().getTargetId();
	}

	/**
	 * Get the target entry.
	 */
	public final Entry getTargetEntry(boolean exact) throws AuthenticationException, DocumentLoadFailedException, MessageException {
		if (exact) {
			return getExactTargetEntry();
		} else {
			return getTargetEntry();
		}
	}

	/**
	 * Get the target entry.
	 */
	public final Entry getTargetEntry() throws AuthenticationException, DocumentLoadFailedException, MessageException {
		// A missing target id becomes a MessageException before any journal lookup is made.
		final TractionId id = context.getUrl().getTargetId();
		if (id == null) {
			throw new MessageException("No target has been specified.");
		}
		// The lookup uses a new clean journal request.
		return context.getJournal().getEntry(id, context.createCleanJournalRequest()); 
	}

	/**
	 * Get the exact target entry.
	 */
	public final Entry getExactTargetEntry() throws AuthenticationException, DocumentLoadFailedException, MessageException {
		final TractionId id = context.getUrl().getTargetId();
		if (id == null) {
			throw new MessageException("No target has been specified.");
		}
		return context.getJournal().getExactEntry(id, context.createCleanJournalRequest());
	}

	/**
	 * Does this require the current project?
	 * This default implementation returns true.
	 */
	public boolean requiresCurrentProject() {
		return true;
	}

	/**
	 * Convenience method to create a forward URL.
	 * This copies the current URL, keeping only
	 * the following parameters: entryid, curentry, and curitem.
	 * @param type the view-action type for the new URL.
	 */
	public TractionUrl forwardActionToTractionView(String type) {
		final CTractionUrl url = context.getUrl();
		final TractionUrl add = url.copy();
		add.setType(type);
		add.keepParameter("entryid");
		add.keepParameter("curentry");
		add.keepParameter("curitem");
		return add;
	}

	/**
	 * The 7.1 name of {@link #forwardActionToTractionView(String)}.
	 */
	public TractionUrl getForwardActionToViewUrl(String type) {
		return forwardActionToTractionView(type);
	}
}
