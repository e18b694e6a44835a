package com.bralatix.sdk.event;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple {@link TractionView} that listens to journal events and dispatches
 * each one to the matching callback method.
 */
public class SimpleEventListener extends TractionView {

	/**
	 * Processes an event posted to this view.
	 */
	@Override
    public void generate() throws IOException {
		// The returned URL is discarded, so this call only matters for whatever side effect getUrl
		// has on the context; keep it before the event context is read unless that is known to be
		// unneeded.
		context.getUrl();
		// The event context is read once here and passed down, so every handler below sees the
		// same instance for this request.
		EventContext eventContext = context.getRequest().getEventContext();

		String event = eventContext.getEvent();
		// Null, empty and whitespace-only event names all stop here, before any dispatch, so
		// generateImpl never switches on a null string.
		if (StringUtils.isBlank(event)) {
			// MessageException is not in this method's throws clause, so it escapes as an
			// unchecked exception rather than an IOException.
			throw new MessageException("No event was sent to " + this + ".");
		}

		// Only AuthenticationException is translated; any other exception from a handler
		// propagates unchanged to the caller.
		try {
			generateImpl(eventContext, event);
		} catch (AuthenticationException e) {
			// The original AuthenticationException is kept as the cause so the permission failure
			// stays traceable.
			throw new MessageException("The user running " + this + " does not have sufficient permissions.", e);
		}
	}

	/**
	 * Internal implementation of {@link #generate()}.
	 */
	private final void generateImpl(EventContext eventContext, String event) throws AuthenticationException {
		// Matching is exact and case-sensitive; a name with different case or surrounding spaces
		// falls through to the default branch.
		switch (event) {
		case "init":
			init(new InitEvent(context, eventContext));
			break;
		case "post":
			// Entry events take the entry id from getSource, while file events below use
			// getFileSource, user events getUserSource and project events getProjectSource; a new
			// case must pick the source that matches its event class.
			entryPosted(new PostEvent(context, eventContext, eventContext.getSource()));
			break;
		case "edit":
			entryEdited(new EditEvent(context, eventContext, eventContext.getSource()));
			break;
		case "erase":
			entriesErased(new EraseEvent(context, eventContext, eventContext.getSource()));
			break;
		case "before_erase":
			entryAboutToBeErased(new BeforeEraseEvent(context, eventContext, eventContext.getSource()));
			break;
		case "email":
			entriesEmailed(new EmailEvent(context, eventContext, eventContext.getSource()));
			break;
		case "reclassify":
			entriesReclassified(new ReclassifyEvent(context, eventContext, eventContext.getSource()));
			break;
		case "publish":
			entriesPublished(new PublishEvent(context, eventContext, eventContext.getSource()));
			break;
		case "unpublish":
			entriesUnpublished(new UnpublishEvent(context, eventContext, eventContext.getSource()));
			break;
		case "lock":
			entriesLocked(new LockEvent(context, eventContext, eventContext.getSource()));
			break;
		case "unlock":
			entriesUnlocked(new UnlockEvent(context, eventContext, eventContext.getSource()));
			break;
		case "hide":
			entriesHidden(new HideEvent(context, eventContext, eventContext.getSource()));
			break;
		case "show":
			entriesShown(new ShowEvent(context, eventContext, eventContext.getSource()));
			break;
		case "file_create":
			fileCreated(new FileCreateEvent(context, eventContext, eventContext.getFileSource()));
			break;
		case "file_edit":
			fileEdited(new FileEditEvent(context, eventContext, eventContext.getFileSource()));
			break;
		case "file_delete":
			fileDeleted(new FileDeleteEvent(context, eventContext, eventContext.getFileSource()));
			break;
		case "file_status_change":
			fileStatusChanged(new FileStatusChangeEvent(context, eventContext, eventContext.getFileSource()));
			break;
		case "file_move":
			// Moves are the only case needing extra arguments: the destination and whether the
			// moved item is a directory both come from the event context.
			fileMove(new FileMoveEvent(context, eventContext, eventContext.getFileSource(), eventContext.getFileMoveDestination(), eventContext.isFileDirectory()));
			break;
		case "directory_create":
			directoryCreated(new DirectoryCreateEvent(context, eventContext, eventContext.getFileSource()));
			break;
		case "user_create":
			userCreated(new UserCreateEvent(context, eventContext, eventContext.getUserSource()));
			break;
		case "user_edit_settings":
			userSettingsChanged(new UserSettingsEditEvent(context, eventContext, eventContext.getUserSource()));
			break;
		case "user_edit_name":
			userNameChanged(new UserNameEditEvent(context, eventContext, eventContext.getUserSource()));
			break;
		case "user_toggle_active":
			userActiveStatusToggled(new UserActiveToggleEvent(context, eventContext, eventContext.getUserSource()));
			break;
		case "project_create":
			projectCreated(new ProjectCreateEvent(context, eventContext, eventContext.getProjectSource()));
			break;
		case "project_edit_settings":
			projectSettingsChanged(new ProjectSettingsEditEvent(context, eventContext, eventContext.getProjectSource()));
			break;
		case "project_edit_name":
			projectNameChanged(new ProjectNameEditEvent(context, eventContext, eventContext.getProjectSource()));
			break;
		case "project_toggle_active":
			projectActiveStatusToggled(new ProjectActiveToggleEvent(context, eventContext, eventContext.getProjectSource()));
			break;
		case "project_delete":
			projectDeleted(new ProjectDeleteEvent(context, eventContext, eventContext.getProjectSource()));
			break;
		// Unknown event names are not an error; they are only logged to the debug event channel
		// and the request completes normally.
		default:
			Debug.event.println("SimpleEventListener (" + viewConfiguration().getName() + ") does not handle events of type " + event + ".");
		}
	}

	/**
	 * Gets the volume index to use when running this view.
	 *
	 * @return the volume index to create in the {@link Context}; by default,
	 *         this is zero (the base index)
	 */
	@Override
    public int getVolumeIndex() {
		// Subclasses override this to run against a different volume; zero keeps the base index.
		return 0;
	}

	/**
	 * Called when a {@link Journal} has been initialized.
	 *
	 * @param event
	 *            {@link InitEvent} representing that the journal has been
	 *            created
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void init(InitEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been posted.
	 *
	 * @param event
	 *            {@link PostEvent} representing that an entry had been posted
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entryPosted(PostEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been edited.
	 *
	 * @param event
	 *            {@link EditEvent} representing that an entry had been edited
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entryEdited(EditEvent event) throws AuthenticationException {

	}

	/**
	 * Called when one or more {@link Entry}s have been erased.
	 *
	 * @param event
	 *            {@link EraseEvent} representing that one or more entries had
	 *            been erased
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entriesErased(EraseEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a singular {@link Entry} is about to be erased.
	 *
	 * @param event
	 *            {@link BeforeEraseEvent} representing that a single entry is
	 *            about to be erased
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entryAboutToBeErased(BeforeEraseEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been sent as an email.
	 *
	 * @param event
	 *            {@link EmailEvent} representing that an entry had been sent in
	 *            an email
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entriesEmailed(EmailEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been reclassified.
	 *
	 * @param event
	 *            {@link ReclassifyEvent} representing that one or more entries
	 *            had been reclassified
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entriesReclassified(ReclassifyEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been published.
	 *
	 * @param event
	 *            {@link PublishEvent} representing that one or more entries had
	 *            been published
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entriesPublished(PublishEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been unpublished.
	 *
	 * @param event
	 *            {@link UnpublishEvent} representing that one or more entries
	 *            had been unpublished
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entriesUnpublished(UnpublishEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been locked.
	 *
	 * @param event
	 *            {@link LockEvent} representing that one or more entries had
	 *            been locked
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entriesLocked(LockEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been unlocked.
	 *
	 * @param event
	 *            {@link UnlockEvent} representing that one or more entries had
	 *            been unlocked
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entriesUnlocked(UnlockEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been hidden.
	 *
	 * @param event
	 *            {@link HideEvent} representing that one or more entries had
	 *            been hidden
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entriesHidden(HideEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a {@link Entry} has been shown.
	 *
	 * @param event
	 *            {@link ShowEvent} representing that one or more entries had
	 *            been shown
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void entriesShown(ShowEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a file has been created.
	 *
	 * @param event
	 *            {@link FileCreateEvent} representing that a file had been
	 *            created
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void fileCreated(FileCreateEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a file has been edited.
	 *
	 * @param event
	 *            {@link FileEditEvent} representing that a file had been edited
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void fileEdited(FileEditEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a file has been deleted.
	 *
	 * @param event
	 *            {@link FileDeleteEvent} representing that a file had been
	 *            deleted
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void fileDeleted(FileDeleteEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a file has had its status changed.
	 *
	 * @param event
	 *            {@link FileStatusChangeEvent} representing that a file had
	 *            undergone a status change event
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void fileStatusChanged(FileStatusChangeEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a file or folder has been moved.
	 *
	 * @param event
	 *            {@link FileMoveEvent} representing that a file or folder had been
	 *            moved
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void fileMove(FileMoveEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a directory has been created.
	 *
	 * @param event
	 *            {@link DirectoryCreateEvent} representing that a directory had
	 *            been created
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void directoryCreated(DirectoryCreateEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a user has been created.
	 *
	 * @param event
	 *            {@link UserCreateEvent} representing that a user had been
	 *            created
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void userCreated(UserCreateEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a user's settings had been changed.
	 *
	 * @param event
	 *            {@link UserSettingsEditEvent} representing that a user had
	 *            their settings changed
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void userSettingsChanged(UserSettingsEditEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a user's name had been changed.
	 *
	 * @param event
	 *            {@link UserNameEditEvent} representing that a user had their
	 *            name changed
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void userNameChanged(UserNameEditEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a user's active status had been toggled.
	 *
	 * @param event
	 *            {@link UserActiveToggleEvent} representing that a user had
	 *            their active status toggled
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void userActiveStatusToggled(UserActiveToggleEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a project had been created.
	 *
	 * @param event
	 *            {@link ProjectCreateEvent} representing that a project had
	 *            been created
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void projectCreated(ProjectCreateEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a project's settings had been changed.
	 *
	 * @param event
	 *            {@link ProjectSettingsEditEvent} representing that a project
	 *            had their settings changed
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void projectSettingsChanged(ProjectSettingsEditEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a project's name had been changed.
	 *
	 * @param event
	 *            {@link ProjectNameEditEvent} representing that a project had
	 *            their name changed
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void projectNameChanged(ProjectNameEditEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a project's active status had been toggled.
	 *
	 * @param event
	 *            {@link ProjectActiveToggleEvent} representing that a project
	 *            had their active status toggled
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void projectActiveStatusToggled(ProjectActiveToggleEvent event) throws AuthenticationException {

	}

	/**
	 * Called when a project had been deleted.
	 *
	 * @param event
	 *            {@link ProjectDeleteEvent} representing that a project had
	 *            been deleted
	 * @throws AuthenticationException
	 *             if there was an encountered issue with verifying a user's
	 *             authentication parameters
	 */
	public void projectDeleted(ProjectDeleteEvent event) throws AuthenticationException {

	}

	/**
	 * Gets the {@link EventContext} from the request that was used to call
	 * this {@link TractionView}.
	 *
	 * @return the <b>EventContext</b> of the current request
	 */
	public EventContext getEventContext() {
		// This reads the request each time rather than caching, so it reflects whatever request
		// the context currently holds.
		return context.getRequest().getEventContext();
	}

	/**
	 * Gets the {@link User} whose session initiated an event.
	 *
	 * @return the {@link User} that initiated the event, or null if there is
	 *         no event context
	 */
	public User getAuthorUser() {
		// The null check lets the author and date accessors return null instead of throwing when
		// the request carries no event context.
		EventContext eventContext = getEventContext();
		return eventContext != null ? eventContext.getAuthorUser() : null;
	}

	/**
	 * Gets the {@link Date} an event was fired.
	 *
	 * @return the {@link Date}, or null if there is no event context
	 */
	public Date getEventDate() {
		EventContext eventContext = getEventContext();
		return eventContext != null ? eventContext.getDate() : null;
	}
}
