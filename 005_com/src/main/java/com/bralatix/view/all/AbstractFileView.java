/*
 * Runs one or more file operations named by a request's "method" parameter and reports each
 * outcome as a result object that a subclass turns into a response. generate asks the subclass to
 * validate the request, then dispatches through doRequestedMethod, which maps the method to a
 * helper acting on a FileRef resolved from the journal, and deletes the request's temporary files
 * in a finally block. Exceptions thrown inside an operation are stored on the result rather than
 * propagated. Batch operations (multi, multi-path delete or move, and put) therefore keep going
 * and record one SingleResult per item inside a MultiResult. WebDAV-only operations require the
 * resolved reference to be a WebdavFileRef.
 */
package com.bralatix.view.all;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UploadsFailedException;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileOrDirectoryAlreadyExistsException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.file.WebdavFileException;
import com.bralatix.sdk.file.WebdavFileRef;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/** A base class to handle file operations. */
public abstract class AbstractFileView extends TractionView {

    /**
     * Values accepted for the "method" parameter; doRequestedMethod trims the value and then
     * switches on it, so matching is exact and case-sensitive.
     */
    public static final String METHOD_DELETE = "delete";
    public static final String METHOD_MKDIR = "mkdir";
    public static final String METHOD_MOVE = "move";
    public static final String METHOD_RENAME = "rename";

    public static final String METHOD_PUT = "put";

    /**
     * From lock through search, apart from replace and get, each of these is routed to
     * doWebdavMethod and fails unless the path resolves to a WebdavFileRef.
     */
    public static final String METHOD_LOCK = "lock";
    public static final String METHOD_UNLOCK = "unlock";
    public static final String METHOD_STEALLOCK = "steallock";
    public static final String METHOD_REPLACE = "replace";
    public static final String METHOD_VERSION_CONTROL = "versioncontrol";
    public static final String METHOD_CHECKIN = "checkin";
    public static final String METHOD_CHECKOUT = "checkout";
    public static final String METHOD_UNCHECKOUT = "uncheckout";
    public static final String METHOD_UPDATEDESC = "updatedesc";
    public static final String METHOD_GET = "get";
    public static final String METHOD_SEARCH = "search";
    public static final String METHOD_MULTI = "multi";
    public static final String METHOD_CLEARCACHES = "clearcaches";

    /**
     * Parameter names read from a method's parameter space or from the request URL; description
     * and checkincomment are read both ways, and put appends the upload index to description.
     */
    protected static final String PARAM_NAME_NAME = "name";
    protected static final String PARAM_NAME_REDIRECT = "redirect";
    protected static final String PARAM_NAME_PERROR = "perror";
    /**
     * vc and ci are booleans for replace, and both default to false when absent.
     */
    protected static final String PARAM_NAME_VERSION_CONTROL_ON_REPLACE = "vc";
    protected static final String PARAM_NAME_CHECKIN_ON_REPLACE = "ci";
    protected static final String PARAM_NAME_DESCRIPTION = "description";
    protected static final String PARAM_NAME_CHECKIN_COMMENT = "checkincomment";
    protected static final String PARAM_NAME_SEARCH_XML = "xml";

    /**
     * Default for getLockTimeoutSeconds when loading the webdav_lock_timeout setting; 86400
     * seconds is 24 hours.
     */
    public static final int DEFAULT_LOCK_TIMEOUT = 86400; // in seconds

    @Override
    public int getVolumeIndex() {
        return 0;
    }

    @Override
    public final void generate() throws IOException {
        try {
            generateImpl();
        }
        finally {
            FileUtil.deleteTemporaryFiles(context);
        }
    }

    private final void generateImpl() throws IOException {

        // A validation failure short-circuits the request: a SingleResult with empty method and
        // path carries the MessageException and is sent without running any operation.
        try {
            checkValidRequestX();
        }
        catch (MessageException e) {
            // special case: just generate a special error response.
            SingleResult errorResult = new SingleResult("", "");
            errorResult.error = e;
            sendResponse(errorResult);
            return;
        }

        // Exceptions thrown inside the operation switch are already recorded on the returned
        // result, so this path only sends it.
        final Result result = performRequestedOperations();

        Debug.view.println("File operations result: ", result);

        sendResponse(result);
    }

    /**
     * Subclass hook that runs before any operation; throwing MessageException turns the whole
     * request into a single error response.
     */
    protected abstract void checkValidRequestX() throws MessageException;

    /**
     * Subclass hook that writes the outcome; it receives a SingleResult or a MultiResult, and
     * after a validation error a SingleResult with empty method and path.
     */
    protected abstract void sendResponse(final Result result) throws IOException;

    /**
     * The top level uses a read-only view of the URL as its parameter space; doMulti later passes
     * numbered sub-namespaces to the same dispatcher.
     */
    private final Result performRequestedOperations() {

        sleepIfRequested();

        return doRequestedMethod(getMethod(), context.getUrl().toReadOnly());
    }

    /**
     * Development aid: the thread sleeps for 20,000 ms before any operation only when the server
     * runs in dev mode and the URL has sleep=true.
     */
    private final void sleepIfRequested() {
        if (context.getServer().runningInDevMode() && SimpleProperties.loadBoolean(context.getUrl(), "sleep", false)) {
            Debug.log.println("Debug: pausing this file operation request for 20s");
            ThreadsUtil.tryToSleep(20 * 1000L);
        }
    }

    /**
     * Read from the URL itself rather than from a namespace, so in a multi request only the
     * top-level method comes from here.
     */
    protected String getMethod() {
        return SimpleProperties.loadString(context.getUrl(), "method");
    }

    protected String getRedirectUrl() {
        return SimpleProperties.loadString(context.getUrl(), "redirect");
    }

    /**
     * Takes the parameter space as an argument so each multi sub-operation resolves its own path.
     */
    protected String getPath(final GetProperty methodParams) {
        return SimpleProperties.loadString(methodParams, "path");
    }

    /** Actually perform the operations requested by the client */
    protected final Result doRequestedMethod(String method, final GetProperty methodParams) {

        // Read before the method check, so even the no-method error result carries the requested
        // path.
        final String path = getPath(methodParams);

        // A blank or whitespace-only method becomes null and yields an error result without
        // touching any file; " lock " is trimmed to "lock" before matching.
        method = StringUtils.trimToNull(method);
        final SingleResult result = new SingleResult(method, path);

        if (method == null) {
            final MessageException e = new MessageException("No method.");
            Debug.logWarning(Debug.webdav, e, "No method was requested.");
            result.error = e;
            return result;
        }

        // Decides which object is returned and which one receives a caught exception; for
        // single-path operations it stays null, so their errors land on result.
        MultiResult multiResult = null; // set only by operations that produce several results

        try {

            switch (method) {

                // multi re-enters this method once per numbered sub-namespace; because
                // sub-operations record their own errors, the MultiResult error is set only when
                // the iteration itself throws.
                case METHOD_MULTI:
                    multiResult = new MultiResult(METHOD_MULTI, path);
                    doMulti(methodParams, multiResult);
                    break;

                case METHOD_CLEARCACHES:
                    doClearCaches(result);
                    break;

                // get touches no file; it only sets an empty confirmation, so the result reports
                // success for the requested path.
                case METHOD_GET:
                    doGet(path, result);
                    break;

                case METHOD_MKDIR: {
                    // try-with-resources closes the FileRef once the helper returns or throws;
                    // every case that resolves a reference follows this pattern.
                    try (final FileRef ref = getFileRef("path", path)) {
                        final String name = SimpleProperties.loadString(methodParams, PARAM_NAME_NAME);
                        doMakeDirectory(ref, path, name, result);
                    }
                    break;
                }

                case METHOD_DELETE: {

                    // A LinkedHashSet keeps the request order of the listed paths and drops
                    // duplicates, so a path listed twice is deleted once; if no listed paths are
                    // loaded, the single path value is used instead.
                    final Set<String> deleteThese = new LinkedHashSet<>();
                    SimpleProperties.loadList(methodParams, "path", deleteThese, 2);

                    if (deleteThese.isEmpty()) {
                        try (final FileRef ref = getFileRef("path", path)) {
                            doDelete(ref, path, result);
                        }
                    }
                    else {
                        multiResult = new MultiResult(METHOD_DELETE, path);
                        doDeleteMulti(deleteThese, multiResult);
                    }
                    break;
                }

                case METHOD_MOVE: {

                    final Set<String> moveThese = new LinkedHashSet<>();
                    SimpleProperties.loadList(methodParams, "path", moveThese, 2);

                    final String destFolder = getMoveDestination(methodParams);

                    // A missing or blank dest aborts before any path is resolved; the
                    // MessageException is caught below and stored on the single result.
                    if (StringUtils.isBlank(destFolder)) {
                        throw new MessageException("No destination specified.");
                    }

                    // Defaults to false, so an existing destination normally causes a conflict
                    // instead of being replaced.
                    final boolean overwrite = shouldOverwriteOnMove(methodParams);

                    if (moveThese.isEmpty()) {

                        try (final FileRef ref = getFileRef("path", path)) {
                            doMove(ref, path, destFolder, overwrite, result);
                        }
                    }
                    else {
                        multiResult = new MultiResult(METHOD_MOVE, path);
                        doMoveMulti(moveThese, destFolder, overwrite, multiResult);
                    }
                    break;
                }

                case METHOD_RENAME: {
                    try (final FileRef ref = getFileRef("path", path)) {
                        final String name = SimpleProperties.loadString(methodParams, PARAM_NAME_NAME);
                        doRename(ref, path, name, result);
                    }
                    break;
                }

                // The replacement content comes from the request's uploaded files, not from a
                // parameter.
                case METHOD_REPLACE: {

                    try (final FileRef ref = getFileRef("path", path)) {

                        final boolean versionControl = SimpleProperties.loadBoolean(methodParams, PARAM_NAME_VERSION_CONTROL_ON_REPLACE, false);
                        final boolean checkIn = SimpleProperties.loadBoolean(methodParams, PARAM_NAME_CHECKIN_ON_REPLACE, false);
                        final String checkInComment = SimpleProperties.loadString(methodParams, PARAM_NAME_CHECKIN_COMMENT, null);

                        doReplace(ref, path, versionControl, checkIn, checkInComment, result);
                    }
                    break;
                }

                case METHOD_PUT: {

                    try (final FileRef ref = getFileRef("path", path)) {
                        // The MultiResult is created only after the directory reference resolves,
                        // so a resolution failure leaves multiResult null and the error is stored
                        // on result.
                        multiResult = new MultiResult(METHOD_PUT, path);
                        doPut(ref, path, methodParams, multiResult);
                    }
                    break;
                }

                case METHOD_LOCK:
                case METHOD_UNLOCK:
                case METHOD_STEALLOCK:
                case METHOD_VERSION_CONTROL:
                case METHOD_CHECKIN:
                case METHOD_CHECKOUT:
                case METHOD_UNCHECKOUT:
                case METHOD_UPDATEDESC:
                case METHOD_SEARCH:
                    // webdavFileRef throws a MessageException for a non-WebDAV resource before any
                    // action runs.
                    try (final FileRef ref = getFileRef("path", path)) {
                        doWebdavMethod(method, webdavFileRef(ref, method), methodParams, result);
                    }
                    break;

                // An unknown method is caught below like any other failure and returned as an
                // error result.
                default:
                    throw new MessageException("Unrecognized method '" + method + "'");
            }
        }
        catch (Exception e) {
            // Every exception, runtime ones included, is recorded here instead of propagating; in
            // multi-path delete and move, per-item failures are already on their own
            // SingleResults.
            if (multiResult == null) {
                result.error = e;
            }
            else {
                multiResult.error = e;
            }
        }

        // For example, a delete with two listed paths returns a MultiResult with two entries,
        // while a delete with only the path parameter returns result.
        return (multiResult == null) ? result : multiResult;
    }

    /**
     * Reads sub-operations from namespaces "0", "1" and so on, and stops at the first namespace
     * whose method is blank; with namespaces 0, 1 and 3, only 0 and 1 run.
     */
    protected final void doMulti(final GetProperty methodParams, final MultiResult multiResult) {

        int i = 0;
        GetProperty methodSubSpace = methodParams.getNamespace(String.valueOf(i));

        String subMethod = SimpleProperties.loadString(methodSubSpace, "method");
        while (StringUtils.isNotBlank(subMethod)) {

            final SingleResult subResult = new SingleResult(subMethod, getPath(methodSubSpace));

            // this recurses back to perform each sub-method.
            final AbstractResult subOutcome = (AbstractResult) doRequestedMethod(subMethod, methodSubSpace);
            // The outcome fields are copied into a fresh SingleResult because the nested call may
            // return a MultiResult, such as a nested delete of several paths; only its top-level
            // fields are kept, not its per-item list.
            subResult.confirmationMessage = subOutcome.confirmationMessage;
            subResult.error = subOutcome.error;
            subResult.warning = subOutcome.warning;
            subResult.newPath = subOutcome.newPath;
            subResult.prompt = subOutcome.prompt;

            multiResult.results.add(subResult);

            // set up the iteration
            i++;
            methodSubSpace = methodParams.getNamespace(String.valueOf(i));
            subMethod = SimpleProperties.loadString(methodSubSpace, "method");
        }
    }

    /**
     * Each path is deleted on its own: a failure is caught and recorded for that item, and later
     * paths are still attempted. getFileRef receives the keys "path0", "path1" and so on, and uses
     * them in its error message.
     */
    protected final void doDeleteMulti(final Collection<String> deleteThese, final MultiResult multiResult) {

        int i = 0;
        for (final String path : deleteThese) {

            final SingleResult deleteResult = new SingleResult(METHOD_DELETE, path);

            try {
                try (final FileRef deleteRef = getFileRef("path" + i, path)) {
                    doDelete(deleteRef, path, deleteResult);
                }
            }
            catch (Exception e) {
                deleteResult.error = e;
            }
            multiResult.results.add(deleteResult);
            i++;
        }
    }

    protected final void doDelete(final FileRef ref, final String path, final SingleResult result)
            throws AuthenticationException, FileException {

        // The confirmation is set only if delete returns without throwing.
        ref.delete();

        result.confirmationMessage = i18n.core("cfi_filedetails_delete_confirmation_message", path);
    }

    /**
     * Sets an empty rather than null confirmation message.
     */
    protected final void doGet(final String path, final SingleResult result) {
        result.confirmationMessage = "";
    }

    protected final void doMakeDirectory(final FileRef ref, final String path, String newDirectoryName, final SingleResult result)
            throws AuthenticationException, FileException, FileOrDirectoryAlreadyExistsException {

        // The name must be non-null because trim is called on it directly, so surrounding spaces
        // are removed before validation.
        newDirectoryName = newDirectoryName.trim();
        // getFileRefInDirectory rejects names containing slashes and rejects "." and "..", so the
        // new directory is a direct child of ref.
        try (final FileRef dir = getFileRefInDirectory(ref, newDirectoryName)) {
            // A false return from mkdir is reported as the directory already existing.
            if (dir.mkdir()) {
                result.newPath = dir.getUri();
                result.confirmationMessage = i18n.core("cfi_directory_created_message", result.newPath);
            }
            else {
                throw new FileOrDirectoryAlreadyExistsException(i18n.core("cfi_directory_exists_message"));
            }
        }
    }

    protected final void doRename(final FileRef ref, final String path, final String newName, final SingleResult result)
            throws AuthenticationException, FileException {

        // rename returns a reference to the renamed resource, which is closed after its URI is
        // read; newPath makes getNewOrRequestedPath report the new location.
        try (final FileRef renamedRef = ref.rename(newName)) {
            result.newPath = renamedRef.getUri();
            result.confirmationMessage = i18n.core("cfi_file_rename_confirmation_message", path, newName);
        }
    }

    /**
     * Builds the destination by joining destFolder and the name that FileUtil.stripPath takes from
     * the source URI, using "/" as the separator, and resolves it through the journal.
     */
    private final FileRef getMoveDestinationRef(final FileRef sourceRef, final String destFolder)
            throws AuthenticationException, TractionRuntimeException {

        final String name = FileUtil.stripPath(sourceRef.getUri());
        final String newPath = FileUtil.joinPath(destFolder, name, "/"); // separator
        return context.getJournal().getFileRef(newPath, context);
    }

    protected final void doMove(final FileRef ref, final String path, final String destFolder, final boolean overwrite, final SingleResult result)
            throws AuthenticationException, FileException {

        try (final FileRef newRef = getMoveDestinationRef(ref, destFolder)) {

            // With overwrite set, an existing destination other than the source itself is deleted
            // before the move. If the move then fails, that deleted file is not restored.
            if (overwrite && !ref.getUri().equals(newRef.getUri()) && newRef.exists()) {
                newRef.delete();
            }

            try {
                // move is called on the destination reference with the source as its argument.
                newRef.move(ref);

                result.newPath = newRef.getUri();
                result.confirmationMessage = i18n.core("cfi_file_operation_confirmation_message");
            }
            catch (WebdavFileException e) {
                // 412 Precondition Failed
                if (e.getHttpResponseStatusCode() == 412 && newRef.exists()) {
                    // A 412 status with an existing destination is treated as a conflict. Moving a
                    // resource onto itself gets a plain error, while any other conflict sets
                    // prompt and throws FileOrDirectoryAlreadyExistsException.
                    if (ref.getUri().equals(newRef.getUri())) {
                        throw new MessageException("The source and destination cannot be the same.");
                    }
                    result.prompt = true; // ask the client to prompt
                    throw new FileOrDirectoryAlreadyExistsException("A file or directory already exists with the name \"" + newRef.getUri() + "\"");
                }
                else {
                    // re-throw, no special case
                    throw e;
                }
            }
        }
    }

    /**
     * Like doDeleteMulti, each path is moved on its own and failures are recorded per item; all
     * items share the same destFolder and overwrite flag.
     */
    protected final void doMoveMulti(final Collection<String> moveThese, final String destFolder, final boolean overwrite, final MultiResult multiResult) {

        int i = 0;
        for (final String path : moveThese) {

            final SingleResult moveResult = new SingleResult(METHOD_MOVE, path);

            try {
                try (final FileRef ref = getFileRef("path" + i, path)) {
                    doMove(ref, path, destFolder, overwrite, moveResult);
                    i++;
                }
            }
            catch (Exception e) {
                moveResult.error = e;
            }
            multiResult.results.add(moveResult);
        }
    }

    /** Replace an existing file, possibly checking it in. */
    protected final void doReplace(final FileRef ref, final String path,
            final boolean versionControl, final boolean checkIn, final String checkInComment,
            final SingleResult result)
            throws AuthenticationException, DocumentLoadFailedException, FileException, MessageException {

        // Only the first uploaded file is used; if there are no uploads, a MessageException naming
        // the path is thrown.
        final TempFile firstUpload = Iterables.getFirst(context.getRequest().getFiles(), null);

        if (firstUpload == null) {
            throw new MessageException(i18n.core("cfi_file_replacement_no_uploaded_file_message", path));
        }

        // Versioning applies only to WebDAV references; any other FileRef is simply overwritten
        // with put.
        if (ref instanceof WebdavFileRef) {
            // we have to lookup the file object to know if it's versioned
            final File wfile = context.getJournal().getFile(path, context.getDefaultJournalRequest());

            // A plain put is used only when the file is unversioned and vc is false; otherwise
            // doVersionedReplace runs, which also places an unversioned file under version
            // control.
            if (!wfile.isVersioned() && !versionControl) {
                // no special handling of checkin, etc. is necessary, just a normal replacement.
                ref.put(firstUpload);
            }
            else {
                doVersionedReplace(wfile, (WebdavFileRef) ref, firstUpload, checkIn, checkInComment, result);
            }
        }
        else { // fall back to normal replacement
            ref.put(firstUpload);
        }

        // Set after either branch, so every successful replace gets the same confirmation.
        result.confirmationMessage = i18n.core("cfi_file_replacement_confirmation_message", path);
    }

    /** Performs a versioned replacement */
    protected final void doVersionedReplace(final File wfile,
            final WebdavFileRef wref, final FileInfo replaceWith,
            final boolean checkIn, final String checkInComment, final SingleResult result)
            throws AuthenticationException, FileException, MessageException {

        // If the file is checked out by the current user, it is only put. If it is
        // version-controlled but not checked out, it is checked out and then put. If it is not
        // version-controlled, it goes through versionControl, checkout and put. Checkin follows
        // only when checkIn is true; otherwise the file stays checked out. If another user holds
        // the checkout, nothing is written.
        if (wfile.isVersionControlled()) {
            if (wfile.isCheckedOut()) {
                // only the user who has the file checked out may replace it
                if (context.getUser().equals(wfile.getCheckOutOwner())) {
                    wref.put(replaceWith); // checked out by same user, so we can just replace
                    if (checkIn) {
                        wref.checkin(checkInComment);
                    }
                }
                else { // checked out by a different user
                    throw new MessageException(i18n.core("cfi_file_versioned_replacement_checked_out_message", wfile.getFilename()));
                }
            }
            else { // not checked out
                wref.checkout();
                wref.put(replaceWith);
                if (checkIn) {
                    wref.checkin(checkInComment);
                }
            }
        }
        else { // not version-controlled
            wref.versionControl();
            wref.checkout();
            wref.put(replaceWith);
            if (checkIn) {
                wref.checkin(checkInComment);
            }
        }

        result.newPath = wref.getUri();
        i18n.core("cfi_file_versioned_replacement_confirmation_message", result.newPath);
    }

    /** Iterates over uploaded files and adds each one as a new file in the
     * current directory.
     */
    protected final void doPut(final FileRef ref, final String path, final GetProperty methodParams, final MultiResult multiResult) {

        // Uploads are indexed in request order, so description0 goes with the first upload and
        // description1 with the second; the index advances even for failed uploads, which keeps
        // this pairing.
        int fileIndex = 0;
        for (final TempFile cur : context.getRequest().getFiles()) {

            final SingleResult uploadResult = new SingleResult(METHOD_PUT, path);

            try {
                // A transfer failure fails only this item; the other uploads are still processed.
                if (cur.hadError()) {
                    // report the failed upload for this file
                    throw new UploadsFailedException(ImmutableList.of(cur));
                }

                // The uploaded filename must be a single name segment, otherwise this item fails
                // with a MessageException.
                try (final FileRef dest = getFileRefInDirectory(ref, cur.getFilename())) {

                    dest.put(cur);
                    // The temporary file is deleted right after a successful put; temp files of
                    // failed uploads remain until the cleanup in generate.
                    cur.delete();

                    uploadResult.newPath = dest.getUri();

                    uploadResult.confirmationMessage = i18n.core("cfi_file_put_replacment_confirmation_message", uploadResult.newPath);

                    // For WebdavFileRefs, update the description if a
                    // "description<index>" parameter was provided for this file.
                    if (dest instanceof WebdavFileRef) {
                        try {
                            // failures here are only reported as a warning
                            final String description = SimpleProperties.loadString(methodParams, PARAM_NAME_DESCRIPTION + fileIndex);
                            if (StringUtils.isNotBlank(description)) {
                                ((WebdavFileRef) dest).updateDescription(description);
                            }
                        }
                        catch (Exception e) {
                            // A failed description update is only a warning, so wasSuccessful
                            // still reports this upload as successful.
                            uploadResult.warning = e;
                        }
                    }
                }
            }
            catch (Exception e) {
                uploadResult.error = e;
            }
            multiResult.results.add(uploadResult);
            fileIndex++;
        }
    }

    /**
     * Never resolves a path, so it works without a path parameter.
     */
    protected final void doClearCaches(final SingleResult result)
            throws AuthenticationException {

        context.getServer().clearCaches(context);

        result.confirmationMessage = i18n.core("cfi_clear_caches_confirmation_message");
    }

    /**
     * Each case performs one action on ref. On success, newPath becomes the resource's URI and a
     * generic confirmation is set; if the action throws, both are left unset.
     */
    protected final void doWebdavMethod(final String method, final WebdavFileRef ref, final GetProperty methodParams, final SingleResult result)
            throws FileException, AuthenticationException, MessageException {

        switch (method) {
            case METHOD_LOCK:
                // lock and steallock both use the timeout in seconds from server settings.
                ref.lock(getLockTimeoutSeconds());
                break;

            case METHOD_UNLOCK:
                ref.unlock(false);
                break;

            case METHOD_STEALLOCK:
                ref.stealLock(getLockTimeoutSeconds());
                break;

            case METHOD_VERSION_CONTROL:
                ref.versionControl();
                break;

            case METHOD_CHECKIN:
                ref.checkin(getCheckinComment(methodParams));
                break;

            case METHOD_CHECKOUT:
                ref.checkout();
                break;

            case METHOD_UNCHECKOUT:
                ref.uncheckout();
                break;

            case METHOD_UPDATEDESC: {
                final String desc = SimpleProperties.loadString(methodParams, PARAM_NAME_DESCRIPTION);
                // Only a null description is rejected here; put, by contrast, skips blank
                // descriptions.
                if (desc == null) {
                    throw new MessageException(i18n.core("cfi_description_no_text_specified"));
                }
                ref.updateDescription(desc);
                break;
            }

            case METHOD_SEARCH: {
                final String xml = SimpleProperties.loadString(methodParams, PARAM_NAME_SEARCH_XML);
                if (xml == null) {
                    throw new MessageException("No XML search criteria (DASL) was specified.");
                }
                ref.search(xml);
                break;
            }

            default:
                throw new MessageException("Unrecognized method '" + method + "'");
        }

        result.newPath = ref.getUri();
        result.confirmationMessage = i18n.core("cfi_file_operation_confirmation_message");
    }

    /**
     * Narrows ref for WebDAV-only methods; the error names both the method and the URI.
     */
    protected final WebdavFileRef webdavFileRef(final FileRef ref, final String method) {
        if (ref instanceof WebdavFileRef) {
            return (WebdavFileRef) ref;
        }
        else {
            throw new MessageException("The '" + method + "' operation requires a WebDAV resource, but " + ref.getUri() + " is not.");
        }
    }

    /**
     * Read from server settings rather than from the request, with DEFAULT_LOCK_TIMEOUT as the
     * fallback.
     */
    protected int getLockTimeoutSeconds() {
        return SimpleProperties.loadInt(context.getServer().getSettings(), "webdav_lock_timeout", DEFAULT_LOCK_TIMEOUT);
    }

    protected String getRedirect() {
        return context.getUrl().getParameter(PARAM_NAME_REDIRECT);
    }

    protected String getDescription() {
        return context.getUrl().getParameter(PARAM_NAME_DESCRIPTION);
    }

    /**
     * Reads from the URL; doWebdavMethod uses the overload below, which reads the method's own
     * parameter space so each multi sub-operation can carry its own comment.
     */
    protected String getCheckinComment() {
        return context.getUrl().getParameter(PARAM_NAME_CHECKIN_COMMENT);
    }

    protected String getCheckinComment(final GetProperty methodParams) {
        return SimpleProperties.loadString(methodParams, PARAM_NAME_CHECKIN_COMMENT);
    }

    /**
     * Adds a trailing slash only when it is missing: dir /docs with name a.txt gives /docs/a.txt,
     * and dir /docs/ gives the same.
     */
    protected FileRef getFileRefInDirectory(FileRef dir, final String name)
            throws FileException, AuthenticationException {
        if (!isSingleNameSegment(name)) {
            throw new MessageException("Invalid file or directory name '" + name + "'");
        }
        String dirPath = dir.getUri();
        if (!dirPath.endsWith("/")) {
            dirPath = dirPath + "/";
        }
        return context.getJournal().getFileRef(dirPath + name, context);
    }

    /**
     * Accepts a name only if it is non-null, contains neither a forward slash nor a backslash, and
     * is neither "." nor "..".
     */
    private static boolean isSingleNameSegment(final String name) {
        return name != null
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && !".".equals(name)
                && !"..".equals(name);
    }

    /**
     * key is used only in the error message; a null from the journal becomes a runtime exception
     * whose message names that key, such as "path0" in a multi-path delete.
     */
    protected FileRef getFileRef(String key, final String path)
            throws FileException, AuthenticationException {

        FileRef ret = context.getJournal().getFileRef(path, context);

        if (ret == null) {
            throw new TractionRuntimeException(i18n.core("cfi_bad_key_parameter_messsage", key), 3);
        }

        return ret;
    }

    protected String getFileName() {
        return context.getUrl().getParameter(PARAM_NAME_NAME);
    }

    /**
     * dest is read from the method's parameter space, so in a multi request each sub-operation can
     * move to its own folder.
     */
    protected String getMoveDestination(final GetProperty methodParams) {
        return SimpleProperties.loadString(methodParams, "dest");
    }

    protected boolean shouldOverwriteOnMove(final GetProperty methodParams) {
        return SimpleProperties.loadBoolean(methodParams, "overwrite", false);
    }

    /** Most consumers of the results of these operations will just need to
     * check for error messages, but more sophisticated consumers could use
     * some or all the results for more sophisticated results.
     */
    protected interface Result {

        /**
         * sendResponse receives a Result; both implementations store their state in
         * AbstractResult.
         */
        String getMethodName();

        String getRequestedPath();

        String getNewOrRequestedPath();

        boolean wasSuccessful();

        String getConfirmationMessage();

        Exception getError();

        Exception getWarning();

        int getHttpResponseStatusCode();
    }

    protected static abstract class AbstractResult implements Result {

        /**
         * methodName and path are fixed at construction; the outcome fields below are public and
         * set directly by the operation helpers.
         */
        public final String methodName;

        public final String path;

        /** Confirmation message for the operation; may be null. */
        public String confirmationMessage;

        /** Will be set if an error occurred; will be null if no error */
        public Exception error;

        /** Set if a non-fatal problem occurred; null otherwise. There can only be one or no warning. */
        public Exception warning;

        /** Set when the operation produced a new location for the resource; null otherwise. */
        public String newPath;

        /** If true, the client should prompt about the conflicting destination. */
        public boolean prompt;

        public AbstractResult(String methodName, String path) {
            this.methodName = methodName;
            this.path = path;
            confirmationMessage = null;
            error = null;
            warning = null;
            newPath = null;
            prompt = false;
        }

        /** The method that was actually performed */
        @Override
        public final String getMethodName() {
            return methodName;
        }

        /** The path that was requested for the operation; may or may not be
         * the paths that were acted upon */
        @Override
        public final String getRequestedPath() {
            return path;
        }

        /** Returns the new path if one was assigned; otherwise returns the
         * requested path
         * @see #getRequestedPath() */
        @Override
        public final String getNewOrRequestedPath() {
            // For example, renaming /a.txt returns the URI of the renamed file, while a delete of
            // /a.txt returns /a.txt because newPath stays null.
            return StringUtils.defaultString(newPath, path);
        }

        /** Returns true if this operation did not have an error */
        @Override
        public final boolean wasSuccessful() {
            // Only error decides success; a warning, such as the one put records for a failed
            // description update, still counts as successful.
            return (error == null);
        }

        @Override
        public final String getConfirmationMessage() {
            return confirmationMessage;
        }

        @Override
        public final Exception getError() {
            return error;
        }

        @Override
        public final Exception getWarning() {
            return warning;
        }

        @Override
        public final int getHttpResponseStatusCode() {
            // Computed from error on every call rather than stored, so the status follows later
            // changes to error.
            return TractionException.getDefaultHttpResponseStatusCodeForError(error);
        }

    }

    /**
     * Outcome of one operation on one path; also used for each entry in a MultiResult.
     */
    protected final static class SingleResult extends AbstractResult {

        public SingleResult(String methodName, String path) {
            super(methodName, path);
        }

    }

    protected final static class MultiResult extends AbstractResult {

        /**
         * Per-item outcomes in processing order; the MultiResult's own error is set only for a
         * failure outside the items, so each entry also needs checking.
         */
        public final ArrayList<SingleResult> results = new ArrayList<>();

        public MultiResult(String methodName, String path) {
            super(methodName, path);
        }

    }
}
