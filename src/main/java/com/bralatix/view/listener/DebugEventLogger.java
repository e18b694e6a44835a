/*
 * Answers a listener request by writing a one-line plain-text description of the triggering event,
 * both to the response and to the event debug log. generate reads the source type from the
 * request's event context and dispatches to one receive method, which builds the text and hands it
 * to printMessage. Entry, file, user and project messages take their target from the URL or the
 * default journal request, and throw IllegalArgumentException before anything is written when that
 * target is absent or invalid. System and unmatched source types are never rejected.
 */
package com.bralatix.view.listener;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This view tests the traction event notification system.
 * 
 * @see TractionView
 */
public class DebugEventLogger extends TractionView {
	/**
	 * Constructor for DebugEventLogger.
	 * 
	 * @param assembly
	 */
	public DebugEventLogger(ViewAssembly assembly) {
		super(assembly);
	}

	/**
	 * this is the important generate method.
	 * 
	 * @throws IOException
	 *             if there is a problem generating default output
	 */
	@Override
	public void generate() throws IOException {
		final EventContext eventContext = context.getRequest()
				.getEventContext();
		// The source type alone selects the message builder; the event name itself is read later
		// from the event= URL parameter.
		switch (eventContext.getSourceType()) {
		case ENTRY:
			receiveEntryEvent();
			break;
		case FILE:
			receiveFileEvent();
			break;
		case USER:
			receiveUserEvent();
			break;
		case PROJECT:
			receiveProjectEvent();
			break;
		case SYSTEM:
			receiveSystemEvent();
			break;
		// Any source type not matched above, including one added later, ends up as an
		// unknown-event message.
		default:
			receiveUnknownEvent();
			break;
		}
	}

	/**
	 * The content type is set before the writer is fetched, the same text goes to the client and
	 * to the debug log, and flush sends the response text at once.
	 */
	private final void printMessage(final String msg) {
		context.getResponse().setContentType("text/plain");

		final PrintWriter writer = context.getWriter();
		writer.print(msg);

		Debug.event.println("[DebugEventLogger] " + msg);

		writer.flush();
	}

	private void receiveEntryEvent() throws IOException {
		printMessage(getEntryMessage(context));
	}

	private String getEntryMessage(final Context context) {
		final CTractionUrl url = context.getUrl();
		final String event = url.getParameter("event");
		final TractionId id = url.getEntry();

		// A null id and an id that reports itself invalid are both rejected, so printMessage only
		// runs for a usable entry.
		if ((id == null) || (!id.isValid())) {
			throw new IllegalArgumentException("Event " + event
					+ " requires a valid entry from the URL (proj= and/or rec=).");
		}

		return "Received entry event " + event + ": id=" + id;
	}

	private void receiveFileEvent() throws IOException {
		printMessage(getFileMessage(context));
	}

	private String getFileMessage(final Context context) {
		final CTractionUrl url = context.getUrl();
		final String event = url.getParameter("event");
		final String path = url.getParameter("path");

		// Only a missing path is rejected; any non-null value passes unchecked.
		if (path == null) {
			throw new IllegalArgumentException("Event " + event
					+ " requires a valid path from the URL (path=).");
		}

		return "Received file event " + event + ": path=" + path;
	}

	private void receiveUserEvent() throws IOException {
		printMessage(getUserMessage(context));
	}

	private String getUserMessage(final Context context) {
		final String event = context.getUrl().getParameter("event");
		// The user is resolved through the default journal request rather than read directly from
		// the URL.
		final User user = context.getDefaultJournalRequest().getTargetUser();

		if ((user == null) || (!user.isValid())) {
			throw new IllegalArgumentException("Event " + event
					+ " requires a valid user from the URL (rec=).");
		}

		return "Received user event " + event + ": user=" + user.getId() + "/"
				+ user.getName() + "/" + user.getDisplayName();
	}

	private void receiveProjectEvent() throws IOException {
		printMessage(getProjectMessage(context));
	}

	private String getProjectMessage(final Context context) {
		final String event = context.getUrl().getParameter("event");
		final Project project = context.getDefaultJournalRequest()
				.getOnlyProject();

		if ((project == null) || (!project.isValid())) {
			throw new IllegalArgumentException("Event " + event
					+ " requires a valid project from the URL (proj=).");
		}

		return "Received project event " + event + ": project="
				+ project.getId() + "/" + project.getName() + "/"
				+ project.getDisplayName();
	}

	private void receiveSystemEvent() throws IOException {
		printMessage(getSystemMessage(context));
	}

	private String getSystemMessage(final Context context) {
		final String event = context.getUrl().getParameter("event");
		// The event is not checked, so a missing parameter produces "Received system null event."
		return "Received system " + event + " event.";
	}

	private void receiveUnknownEvent() throws IOException {
		printMessage(getUnknownMessage(context));
	}

	private String getUnknownMessage(final Context context) {
		final String event = context.getUrl().getParameter("event");
		return "Received UNKOWN event " + event + ".";
	}

	@Override
	public int getVolumeIndex() {
		// The volume index is fixed at 0.
		return 0;
	}
}
