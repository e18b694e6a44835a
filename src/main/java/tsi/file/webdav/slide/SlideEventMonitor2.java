/*
 * Listens to Slide WebDAV method events and turns them into platform file events, but only after
 * the request's transaction commits. Each method handler queues a deferred action on a per-thread
 * list; begin and rollback discard that list, and commited runs it. A deferred action resolves the
 * request's Slide path, gets or creates the request's Context, and dispatches a create, edit,
 * delete, status-change or move event. All dispatch is skipped during file migration or before the
 * first initialisation, and errors are logged rather than thrown.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.event.FileEventDispatcher;
import core.traction.sdk.event.FileMoveEventDispatcher;
import core.traction.sdk.event.InitListeners;
import core.traction.sdk.event.SdkEventManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.slide.event.TransactionEvent;
import org.apache.slide.event.TransactionListener;
import org.apache.slide.webdav.event.WebdavAdapter;
import org.apache.slide.webdav.event.WebdavEvent;
import org.apache.slide.webdav.method.AbstractWebdavMethod;
import org.apache.slide.webdav.method.MoveMethod;
import org.apache.slide.webdav.util.WebdavUtils;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.sdk.ContextFactory;
import tsi.util.ThreadLocalData_;

public final class SlideEventMonitor2 extends WebdavAdapter implements TransactionListener {
    /**
     * Slide (named in config/webdav/Domain.xml) fires a method's event before the method works: the
     * handlers below run once the request's transaction has committed, and not at all on a rollback.
     */
    private static final ThreadLocal<List<Runnable>> committing = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Deferred actions are kept per thread, so concurrent requests never run each other's actions.
     */
    private static final void onCommit(Runnable handler) {
        committing.get().add(handler);
    }

    @Override
    public final void begin(TransactionEvent event) {
        // Clears actions left over from an earlier transaction on this pooled thread.
        committing.remove();
    }

    @Override
    public final void commit(TransactionEvent event) {
    }

    @Override
    public final void commited(TransactionEvent event) {
        // The list is detached before the actions run, so an action that queues another starts a
        // new list instead of changing the one being iterated.
        final List<Runnable> handlers = committing.get();
        committing.remove();
        handlers.forEach(Runnable::run);
    }

    @Override
    public final void rollback(TransactionEvent event) {
        // A rolled-back request dispatches nothing.
        committing.remove();
    }

    @Override
    public final void put(WebdavEvent event) {
        onCommit(() -> {
            // PUT answers 201 Created for a new file.
            if (ThreadLocalData_.getRequest().getResponse().getStatus() == HttpServletResponse.SC_CREATED)
                afterCreateFile(event);
            else
                afterModify(event);
        });
    }

    @Override
    public final void mkcol(WebdavEvent event) {
        onCommit(() -> afterCreateDirectory(event));
    }

    @Override
    public final void delete(WebdavEvent event) {
        onCommit(() -> afterDelete(event));
    }

    @Override
    public final void move(WebdavEvent event) {
        onCommit(() -> afterMove(event));
    }

    @Override
    public final void lock(WebdavEvent event) {
        onCommit(() -> afterLock(event));
    }

    @Override
    public final void unlock(WebdavEvent event) {
        onCommit(() -> afterUnlock(event));
    }

    @Override
    public final void checkout(WebdavEvent event) {
        onCommit(() -> afterCheckout(event));
    }

    @Override
    public final void uncheckout(WebdavEvent event) {
        onCommit(() -> afterUncheckout(event));
    }

    @Override
    public final void versionControl(WebdavEvent event) {
        onCommit(() -> afterVersionControl(event));
    }

    /** The request's path in Slide (the method's request URI). */
    private static final String getRequestUri(AbstractWebdavMethod method) {
        return WebdavUtils.getRelativePath(ThreadLocalData_.getRequest(), method.getConfig());
    }

    private static final SdkEventManager getNotifier() {
        return SdkEventManager.getInstance();
    }
    
    /**
     * Only logs the failure, so a failed dispatch never breaks the WebDAV request that triggered
     * it.
     */
    private static final void logUnexpectedError(Exception e, Object method, String eventType) {
        Debug.logError(e, "Unexpected error in SlideEventMonitor2 handling Slide event " + eventType + " ("
                + method + " method)");
    }
    
    /**
     * Looks the move up in the journal, trying the source path first and then the destination. If
     * neither is valid, or the lookup throws, the move is reported as a file.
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

    public final void afterCreateFile(WebdavEvent event) {
        after(event, FileEventDispatcher.FILE_CREATE, "afterCreateFile");
    }

    public final void afterCreateDirectory(WebdavEvent event) {
        after(event, FileEventDispatcher.DIRECTORY_CREATE, "afterCreateDirectory");
    }

    public final void afterModify(WebdavEvent event) {
        after(event, FileEventDispatcher.EDIT, "afterModify");
    }

    public final void afterDelete(WebdavEvent event) {
        after(event, FileEventDispatcher.DELETE, "afterDelete");
    }

    /**
     * A move event whose source is not a MoveMethod is reported as an edit of the request path.
     */
    public final void afterMove(WebdavEvent event) {
        final Object method = event.getSource();
        if (method instanceof MoveMethod) {
            afterMove(event, (MoveMethod) method);
        } else {
            after(event, FileEventDispatcher.EDIT, "afterMove");
        }
    }

    public final void afterLock(WebdavEvent event) {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterLock");
    }

    public final void afterUnlock(WebdavEvent event) {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterUnlock");
    }

    public final void afterCheckout(WebdavEvent event) {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterCheckout");
    }

    public final void afterUncheckout(WebdavEvent event) {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterUncheckout");
    }

    public final void afterVersionControl(WebdavEvent event) {
        after(event, FileEventDispatcher.STATUS_CHANGE, "afterVersionControl");
    }

    private final void afterMove(WebdavEvent event, MoveMethod method) {
        if (notReady())
            return;
        try {
            final Context context = getContext();
            // Both paths are prefixed with the Slide context path. The destination comes from the
            // Destination header, whose URI path is decoded and mapped to a Slide path.
            String sourcePath = method.getSlideContextPath() + getRequestUri(method);
            String destinationPath = method.getSlideContextPath() + method.getSlidePath(
                    new URI(ThreadLocalData_.getRequest().getHeader("Destination")).getPath());
            FileMoveEventDispatcher.MOVE.dispatch(context, sourcePath, destinationPath,
                    isDirectory(context, sourcePath, destinationPath));

        } catch (Exception e) {
            logUnexpectedError(e, method, "afterMove");
        }
    }

    private final void after(WebdavEvent event, FileEventDispatcher dispatcher, String slideEventName) {
        if (notReady())
            return;
        final Object method = event.getSource();
        try {
            // The cast is inside the try, so a source that is not an AbstractWebdavMethod is
            // logged instead of thrown.
            dispatchAfter(dispatcher, (AbstractWebdavMethod) method);
        } catch (Exception e) {
            logUnexpectedError(e, method, slideEventName);
        }
    }

    private final void dispatchAfter(FileEventDispatcher dispatcher, AbstractWebdavMethod method)
            throws AuthException {
        dispatcher.dispatch(getContext(), method.getSlideContextPath() + getRequestUri(method));
    }

    private final Context getContext()
            throws AuthException {
        final TsiServletRequest req = ThreadLocalData_.getRequest();
        // Reuses the Context already on the request. A new one is stored on the request, so later
        // actions in the same request share it.
        if (req.ctx != null)
            return req.ctx;
        Debug.logInfo(Debug.webdav, "SlideEventMonitor2 had to create a Context for this request.");
        req.ctx = ContextFactory.createWithNoRedirect(req, req.getResponse());
        return req.ctx;
    }

    /**
     * Events are dropped while files migrate to WebDAV and until the first initialisation has
     * finished.
     */
    private final boolean notReady() {
        if (MigrateFilesToWebdav.inMigration())
            return true;
        if (InitListeners.didFirstInit())
            return false;
        return true;
    }
}
