/*
 * Forwards Slide WebDAV events to the file notifier, once each event has completed, with the
 * request's Context and the full path of the affected resource. Every public handler picks a
 * notifier from the shared Notifier_ instance and then goes through after(). after() drops the
 * event during migration or before listeners have had their first init, builds the path and logs
 * any failure instead of rethrowing it. Moves made by a MoveMethod instead report a source, a
 * destination and a directory flag. The Context is read from the thread's current request, and is
 * created and stored there when absent.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.event.FileNotifier;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.event.InitListeners;
import core.traction.sdk.event.Notifier_;

import org.apache.slide.event.VetoException;
import org.apache.slide.webdav.event.WebdavAdapter;
import org.apache.slide.webdav.event.WebdavEvent;
import org.apache.slide.webdav.method.AbstractWebdavMethod;
import org.apache.slide.webdav.method.MoveMethod;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.sdk.ContextFactory;
import tsi.util.ThreadLocalData_;

/**
 * Version 2 of file notification via Slide event monitoring.
 */
public final class SlideEventMonitor2 extends WebdavAdapter {

	private static final Notifier_ getNotifier() {
		return Notifier_.getInstance();
	}

	/**
	 * Every handler sends its exceptions here, so no failure in notification ever propagates back
	 * into Slide's event processing.
	 */
	private static final void logUnexpectedError(Exception e, Object method, String eventType) {
		Debug.logError(e, "Unexpected error in SlideEventMonitor2 handling Slide event " + eventType + " (" + method
		        + " method)");
	}

	/**
	 * Checks whether the source file, or failing that the destination file, is
	 * a directory.
	 * 
	 * @param context
	 * @param sourceFilePath
	 * @param destinationFilePath
	 * @return true if the valid file found is a directory
	 */
	private static final boolean isDirectory(Context context, String sourceFilePath, String destinationFilePath) {
		// The source is checked first; the destination is consulted only when the source is not a
		// valid file. A lookup that throws, or two invalid paths, yields false.
		try {
			// Each lookup gets its own fresh clean journal request.
			File source = context.getJournal().getFile(sourceFilePath, context.createCleanJournalRequest());
			if (source.isValid()) {
				return source.isDirectory();
			}

			File destination = context.getJournal().getFile(destinationFilePath, context.createCleanJournalRequest());
			if (!destination.isValid()) {
				return false;
			}

			return destination.isDirectory();
		} catch (Exception e) {
			Debug.logWarning(Debug.webdav, e, "SlideEventMonitor2.isDirectory failed");
			return false;
		}
	}

	/*-------------------------------------------------------------------------
	 * Notification handlers
	 *-----------------------------------------------------------------------*/

	public final void afterCreateFile(WebdavEvent event) throws VetoException {
		after(event, getNotifier().createFile(), "afterCreateFile");
	}

	public final void afterCreateDirectory(WebdavEvent event) throws VetoException {
		after(event, getNotifier().createDirectory(), "afterCreateDirectory");
	}

	public final void afterModify(WebdavEvent event) throws VetoException {
		after(event, getNotifier().editFile(), "afterModify");
	}

	public final void afterDelete(WebdavEvent event) throws VetoException {
		after(event, getNotifier().deleteFile(), "afterDelete");
	}

	public final void afterMove(WebdavEvent event) throws VetoException {
		// Moves not coming from a MoveMethod are reported as edits.
		Object method = event.getSource();
		// Any other event source is reported as a plain edit of the request URI.
		if (method instanceof MoveMethod) {
			afterMove(event, (MoveMethod) method);
		} else {
			after(event, getNotifier().editFile(), "afterMove");
		}
	}

	/**
	 * Lock, unlock, checkout, uncheckout and version control all report the same fileStatusChange
	 * notifier.
	 */
	public void afterLock(WebdavEvent event) throws VetoException {
		after(event, getNotifier().fileStatusChange(), "afterLock");
	}

	public void afterUnlock(WebdavEvent event) throws VetoException {
		after(event, getNotifier().fileStatusChange(), "afterUnlock");
	}

	public void afterCheckout(WebdavEvent event) throws VetoException {
		after(event, getNotifier().fileStatusChange(), "afterCheckout");
	}

	public void afterUncheckout(WebdavEvent event) throws VetoException {
		after(event, getNotifier().fileStatusChange(), "afterUncheckout");
	}

	public void afterVersionControl(WebdavEvent event) throws VetoException {
		after(event, getNotifier().fileStatusChange(), "afterVersionControl");
	}

	/*-------------------------------------------------------------------------
	 * Machinery
	 *-----------------------------------------------------------------------*/

	/**
	 * Notifies a move with its source and destination paths.
	 */
	private final void afterMove(WebdavEvent event, MoveMethod method) {
		if (notReady()) {
			return;
		}

		try {
			Context context = getContext();

			// Both paths are prefixed with the Slide context path, so a context path "/db" and a
			// source URI "/share/a.txt" give "/db/share/a.txt".
			String sourcePath = method.getSlideContextPath() + method.getSourceUri();
			String destinationPath = method.getSlideContextPath() + method.getDestinationUri();

			// Resolved after the move, so the directory test falls back to the destination when
			// the source no longer exists.
			getNotifier().moveFile().notify(context, sourcePath, destinationPath,
			        isDirectory(context, sourcePath, destinationPath));
		} catch (Exception e) {
			logUnexpectedError(e, method, "afterMove");
		}
	}

	private final void after(WebdavEvent event, FileNotifier notifier, String slideEventName) {
		if (notReady()) {
			return;
		}

		Object method = event.getSource();

		try {
			// A source that is not an AbstractWebdavMethod fails this cast, and the resulting
			// ClassCastException is only logged.
			after_(notifier, (AbstractWebdavMethod) method);
		} catch (Exception e) {
			logUnexpectedError(e, method, slideEventName);
		}
	}

	private final void after_(FileNotifier notifier, AbstractWebdavMethod method) throws AuthException {
		// The notified path is the context path joined to the request URI, which has the same
		// shape as the move paths.
		notifier.notify(getContext(), method.getSlideContextPath() + method.getRequestUri());
	}

	private final Context getContext() throws AuthException {
		// Requires a request bound to the current thread; without one, req is null and the access
		// below throws.
		TsiServletRequest req = ThreadLocalData_.getRequest();
		if (req.ctx != null) {
			return req.ctx;
		} else {
			Debug.logInfo(Debug.webdav, "SlideEventMonitor2 had to create a Context for this request.");
			// Storing the new Context on the request lets later events in the same request reuse
			// it instead of creating another.
			req.ctx = ContextFactory.createWithNoRedirect(req, req.getResponse());
			return req.ctx;
		}
	}

	/**
	 * Returns true if the system is not ready to respond to external events.
	 */
	private final boolean notReady() {
		// Migration is checked before init, so events are ignored throughout a migration even
		// after listeners are initialised.
		if (MigrateFilesToWebdav.inMigration()) {
			return true;
		}

		// Events are ignored until the listeners have had their first init.
		if (InitListeners.didFirstInit()) {
			return false;
		}

		return true;
	}
}
