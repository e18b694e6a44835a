/*
 * Passes Slide's WebDAV server events on to the application's file events: each after-event
 * handler maps a finished WebDAV method to a FileEventDispatcher constant and dispatches it with
 * the full path, made of the method's Slide context path plus its URI. Lock, unlock, checkout,
 * uncheckout and version control all count as status changes, and a move becomes a MOVE with both
 * paths when the event comes from a MoveMethod. Dispatch is skipped during file migration or
 * before first initialization, and exceptions are logged instead of thrown, so no handler vetoes
 * the WebDAV operation.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.event.FileEventDispatcher;
import core.traction.sdk.event.FileMoveEventDispatcher;
import core.traction.sdk.event.InitListeners;
import core.traction.sdk.event.SdkEventManager;

import org.apache.slide.event.VetoException;
import org.apache.slide.webdav.event.WebdavAdapter;
import org.apache.slide.webdav.event.WebdavEvent;
import org.apache.slide.webdav.method.AbstractWebdavMethod;
import org.apache.slide.webdav.method.MoveMethod;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.sdk.ContextFactory;
import tsi.util.ThreadLocalData_;

public final class SlideEventMonitor2 extends WebdavAdapter {
    private static final SdkEventManager getNotifier() {
        return SdkEventManager.getInstance();
    }
    
    private static final void logUnexpectedError(Exception e, Object method, String eventType) {
        Debug.logError(e, "Unexpected error in SlideEventMonitor2 handling Slide event " + eventType + " ("
                + method + " method)");
    }
    
    /**
     * The source is checked first, then the destination; the result is false when neither is valid
     * in the journal or a lookup throws.
     */
    private static final boolean isDirectory(Context context, String sourceFilePath, String destinationFilePath) {
        try {
            File source = context.getJournal()
                    .getFile(sourceFilePath, context.createCleanJournalRequest());
            if (source.isValid()) {
                return source.isDirectory();
            }
            File destination = context.getJournal()
                    .getFile(destinationFilePath, context.createCleanJournalRequest());
            if (destination.isValid()) {
                return destination.isDirectory();
            }
        } catch (Exception e) {
            // fall-through to default false and warn
            Debug.logWarning(Debug.webdav, e, "SlideEventMonitor2.isDirectory failed");
        }
        return false;
    }

    @Override
    public final void afterCreateFile(WebdavEvent event)
            throws VetoException {
        after(event, FileEventDispatcher.FILE_CREATE, "afterCreateFile");
    }

    @Override
    public final void afterCreateDirectory(WebdavEvent event)
            throws VetoException {
        after(event, FileEventDispatcher.DIRECTORY_CREATE, "afterCreateDirectory");
    }

    @Override
    public final void afterModify(WebdavEvent event)
            throws VetoException {
        after(event, FileEventDispatcher.EDIT, "afterModify");
    }

    @Override
    public final void afterDelete(WebdavEvent event)
            throws VetoException {
        after(event, FileEventDispatcher.DELETE, "afterDelete");
    }

    /**
     * A move whose source is not a MoveMethod is reported as an EDIT of the request URI.
     */
    @Override
    public final void afterMove(WebdavEvent event)
            throws VetoException {
        final Object method = event.getSource();
        if (method instanceof MoveMethod) {
            afterMove(event, (MoveMethod) method);
        } else {
            after(event, FileEventDispatcher.EDIT, "afterMove");
        }
    }

    @Override
    public final void afterLock(WebdavEvent event)
            throws VetoException {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterLock");
    }

    @Override
    public final void afterUnlock(WebdavEvent event)
            throws VetoException {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterUnlock");
    }

    @Override
    public final void afterCheckout(WebdavEvent event)
            throws VetoException {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterCheckout");
    }

    @Override
    public final void afterUncheckout(WebdavEvent event)
            throws VetoException {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterUncheckout");
    }

    @Override
    public final void afterVersionControl(WebdavEvent event)
            throws VetoException {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterVersionControl");
    }

    private final void afterMove(WebdavEvent event, MoveMethod method) {
        if (notReady())
            return;
        try {
            final Context context = getContext();
            String sourcePath = method.getSlideContextPath() + method.getSourceUri();
            String destinationPath = method.getSlideContextPath() + method.getDestinationUri();
            FileMoveEventDispatcher.MOVE.dispatch(context, sourcePath, destinationPath,
                    isDirectory(context, sourcePath, destinationPath));

        } catch (Exception e) {
            logUnexpectedError(e, method, "afterMove");
        }
    }

    /**
     * The cast happens inside the try, so an unexpected source type is logged instead of escaping
     * the handler.
     */
    private final void after(WebdavEvent event, FileEventDispatcher dispatcher, String slideEventName) {
        if (notReady())
            return;
        final Object method = event.getSource();
        try {
            dispatchAfter(dispatcher, (AbstractWebdavMethod) method);
        } catch (Exception e) {
            logUnexpectedError(e, method, slideEventName);
        }
    }

    private final void dispatchAfter(FileEventDispatcher dispatcher, AbstractWebdavMethod method)
            throws AuthException {
        dispatcher.dispatch(getContext(), method.getSlideContextPath() + method.getRequestUri());
    }

    /**
     * A Context created here is stored on the request, so later events in the same request reuse
     * it.
     */
    private final Context getContext()
            throws AuthException {
        final TsiServletRequest req = ThreadLocalData_.getRequest();
        if (req.ctx != null)
            return req.ctx;
        Debug.logInfo(Debug.webdav, "SlideEventMonitor2 had to create a Context for this request.");
        req.ctx = ContextFactory.createWithNoRedirect(req, req.getResponse());
        return req.ctx;
    }

    /**
     * Migration is checked first, so nothing is dispatched during migration even after first
     * initialization.
     */
    private final boolean notReady() {
        if (MigrateFilesToWebdav.inMigration())
            return true;
        if (InitListeners.didFirstInit())
            return false;
        return true;
    }
}
