package tsi.file.webdav.slide;

import com.google.common.collect.Iterables;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.WebdavFileRef;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.file.AbstractWebdavFileRefImpl;
import core.traction.sdk.file.FileManipulationException;
import core.traction.sdk.file.FileRefImpl;
import core.traction.sdk.file.HasLocalFile;
import core.traction.sdk.file.WebdavFileManipulationException;
import core.traction.sdk.file.WebdavFileRefImplWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Strings;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.ProcessedXMLResponse;
import org.apache.webdav.lib.methods.WebdavRequestResult;
import org.apache.webdav.lib.methods.WebdavRequestServerException;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

public final class SlideFileRef extends AbstractWebdavFileRefImpl{

    //
    // Static factory methods
    //
    /**
     * Create and return a new Slide/Webdav file reference instance.
     *
     * @param ctx context, must not be null
     * @param uri URI, must not be null
     * @return {@link WebdavFileRef}
     * @throws AuthenticationException
     */
    public final static WebdavFileRef getWebdavFileRef(Context_ ctx, String uri) throws AuthenticationException, TractionRuntimeException {
        Objects.requireNonNull(ctx, "Context");
        Objects.requireNonNull(uri, "URI");
        // The permission check runs before any webdav resource is created.
        hasAnyFileRefPermission(ctx, uri);

        return new WebdavFileRefImplWrapper(getInstance(ctx, uri));
    }

    /**
     * Create and return a new Slide/Webdav file reference instance.
     *
     * @param ctx context, must not be null
     * @param uri URI, must not be null
     * @param specialPermissions, must not be null, but may be the empty
     * set
     *
     * @return {@link WebdavFileRef}
     * @throws AuthenticationException
     */
    public final static WebdavFileRef getWebdavFileRef(Context_ ctx, String uri, Set<FilePermission> specialPermissions) throws AuthenticationException, TractionRuntimeException {
        Objects.requireNonNull(ctx, "Context");
        Objects.requireNonNull(uri, "URI");
        hasAnyFileRefPermission(ctx, uri, specialPermissions);

        return new WebdavFileRefImplWrapper(getInstance(ctx, uri, specialPermissions));
    }

    public final static SlideFileRef getInstance(Context_ ctx, String uriSpec) throws TractionRuntimeException {
        Objects.requireNonNull(ctx, "Context");
        Objects.requireNonNull(uriSpec, "URI");

        // Without an explicit set, special permissions come from the URI path itself.
        return getInstance(ctx, uriSpec, getDefaultSpecialPermissions(uriSpec));

    }

    public final static boolean isValid(Context_ ctx, String url) {
        return DeferredWebdavResourceWrapper.createInstance(ctx, url).isValid();
    }

    /**
     * Determines whether the specified webdav resource is configured
     * to be reachable at the local loop-back address of this host.
     *
     * This returns true if the host of the resource's URI is:
     *
     * <ul>
     * <li> localhost
     * <li> 127.0.0.1
     * <li> ::1
     * </ul>
     * 
     * @return true if this known to be local to the this host, or false otherwise
     */
    public final static boolean isLocalServer(WebdavResource resource) {
        // The check compares exact, case-sensitive host strings, so other loop-back forms or
        // hostnames count as not local.
        if (Strings.CS.equalsAny(resource.getURI().getHost(), new CharSequence[]{"localhost", "127.0.0.1", "::1", "[::1]"})) {
            return true;
        }

        return false;
    }

    private final static Set<FilePermission> getDefaultSpecialPermissions(String uri) {

        // Directly inside "/db/share/" (for example "/db/share/team" or "/db/share/team/"), a path
        // gets CREATE_DIRECTORY by default. Deeper paths such as "/db/share/team/docs" fall
        // through. The 10 is the length of "/db/share/".
        if(uri.startsWith("/db/share/")) {
            String end = uri.substring(10);        
            int slash = end.indexOf('/');
            if(slash == -1 || slash == end.length() - 1) {
                return EnumSet.of(FilePermission.CREATE_DIRECTORY);
            }
        } 

        // The attachments root, with or without a trailing slash, also gets CREATE_DIRECTORY;
        // every other URI gets an empty set.
        if(uri.equals("/db/attachments") || uri.equals("/db/attachments/")) {
            return EnumSet.of(FilePermission.CREATE_DIRECTORY);
        }
        
        return EnumSet.noneOf(FilePermission.class);
    }

    public final static SlideFileRef getInstance(Context_ ctx, String uriSpec, Set<FilePermission> specialPermissions) throws TractionRuntimeException {
        Objects.requireNonNull(ctx, "Context");
        Objects.requireNonNull(uriSpec, "URI");
        Objects.requireNonNull(specialPermissions, "special permissions");

        // The stored URI is the webdav connection URI derived from uriSpec; uriSpec is kept as
        // given for the base class.
        URI uri = getHttpURI(uriSpec);
        return new SlideFileRef(ctx, uriSpec, uri, getWebdavResource(uri, uriSpec, 1), specialPermissions);
    }

    /**
     * Returns the URI used to connect to the webdav server for the
     * given URI string.
     * 
     * @param uriSpec, the URI string to convert (must not be null)
     * 
     * @return the connection URI
     * 
     * @throws TractionRuntimeException
     */
    private final static URI getHttpURI(String uriSpec) {
        try {
            return DeferredWebdavResourceWrapper.getWebdavConnectionURI(uriSpec);
        }
        catch (URISyntaxException e) {
            throw new TractionRuntimeException("Failed to create the HTTP URI for URI string " + uriSpec, e);
        }
    }

    /**
     * A runtime failure while creating the resource is logged and rethrown as
     * SlideResourceCreationException with the requested URI. The attempt number is not used in
     * this method.
     */
    private final static WebdavResource getWebdavResource(URI uri, String requestedUri, int attemptNumber) throws SlideResourceCreationException {

        try {
            return WebdavResource.createDefaultInstanceInitialized(uri);
        }
        catch (RuntimeException e) {
            Debug.logError(e, "An error was encountered while attempting to initialize a slide file reference for " + uri);

            throw SlideResourceCreationException.createInstanceForOtherError(e, requestedUri);
        }
    }

    private final URI uri;
    private final WebdavResource resource;
    private final Set<FilePermission> specialPermissions;
    

    private SlideFileRef(Context_ ctx, String uriSpec, URI uri, WebdavResource resource, Set<FilePermission> specialPermissions) {
        super(ctx, uriSpec);
        this.uri = uri;
        this.resource = resource;
        this.specialPermissions = specialPermissions;
    }

    @Override
    public final String toString() {
        return "[slide file reference " + uri + "] ";
    }

    @Override
    protected final void closeImpl() {
        // Nothing doing - this can be garbage collected.
    }

    //
    // FileRefImpl implementation
    //
    @Override
    public final boolean exists() {
        checkClosedReadX();

        // Use the static validity check rather than this instance's resource.
        return isValid(ctx, uriSpec);
    }

    @Override
    public final void put(FileInfo file) throws FileManipulationException {
        checkClosedWriteX();

        // The upload stream is closed by try-with-resources, which also releases any local-file
        // resource tied to it.
        try (InputStream input = startUpload(file)){
            if (!resource.putMethod(input, file.getByteSize(), file.getContentType())) {
                throw webdavError("Put failed");
            }
        }
        catch (IOException | WebdavException e) {
            throw webdavError("Put failed", e);
        }
        finally {
            // Permissions are expired even when the upload fails, since a partial write may still
            // have changed the resource.
            expireFilePermissions();
        }
    }

    @Override
    public final boolean mkdir() throws FileManipulationException {
        checkClosedWriteX();

        try {
            if (!resource.mkcolMethod()) {
                return false;
            }
            expireFilePermissions();
            return true;
        }
        catch (WebdavRequestServerException e) {
            int statusCode = e.getHttpResponseStatusCode();
            // 409 and 405 are reported as false rather than thrown, so callers can treat an
            // existing or unreachable collection as "not created". Every other server status
            // becomes a FileManipulationException.
            if (statusCode == 409     // Missing intermediate colls or already exists
                    || statusCode == 405) {  // Already exists
                return false;
            }
            throw webdavError("mkcol failed", e);
        }
        catch (WebdavException e) {
            throw webdavError("mkcol failed", e);
        }
    }

    @Override
    public final void delete() throws FileManipulationException {
        checkClosedWriteX();

        try {
            if (!resource.deleteMethod()) {
                throw webdavError("delete failed");
            }
            expireFilePermissions();
        } catch (WebdavException e) {
            throw webdavError("delete failed", e);
        }
    }

    @Override
    public final FileRef rename(String name) throws FileManipulationException {
        checkClosedWriteX();
        Objects.requireNonNull(name, "new name");

        String dest;
        try {

            String containingDirectoryUri = getParentUri();
            if(containingDirectoryUri == null) {
                throw new FileManipulationException("Cannot rename " + uriSpec + " to " + name);
            }

            // Renaming to the current name sends no MOVE and returns a wrapper around this same
            // instance.
            if(name.equals(JavaFileUtil.stripPath(uriSpec))) {
                Debug.logWarning("Ignoring no-op rename requested for " + uriSpec);
                
                // But return a new instance anyway
                return new WebdavFileRefImplWrapper(this);
            }
            
            // There's a little redundancy here, but this bit be safer in case
            // some transformation is done to the dest URI in the getInstance
            // method 
            dest = containingDirectoryUri + name;

            // The destination is URL-encoded, and false means an existing target is not
            // overwritten.
            if(!resource.moveMethod(UrlUtil.getUrlEncoding(dest), false)) {
                throw webdavError("rename failed");
            }

            expireFilePermissions();
        }
        catch (WebdavException e) {
            throw webdavError("rename (" + uriSpec + " to " + name + ") failed", e);
        }

        try {
            // A fresh reference is built for the new location, because this instance still points
            // at the old URI.
            return new WebdavFileRefImplWrapper(SlideFileRef.getInstance(ctx, dest));
        }
        catch (TractionRuntimeException e) {
            throw webdavError("The rename operation appeared to complete successfully, but there was an error attempting to retrieve a reference to the file at its new location, " + dest, e);
        }        
    }

    @Override
    public final void moveFrom(FileRefImpl sourceFile) throws FileManipulationException {
        checkClosedWriteX();
        // Moving between two Slide references uses a server-side MOVE. Any other source is copied
        // here and then deleted.
        if (sourceFile instanceof SlideFileRef) {
            moveOtherSlideFileFrom((SlideFileRef)sourceFile);
        }
        else {
            moveByCopyingAndDeleting(sourceFile);
        }
    }


    //
    // WebdavFileRefImpl implementation
    // 

    @Override
    public final void lock(int timeoutSeconds) throws FileManipulationException {
        checkClosedWriteX();

        try {
            // The lock owner sent to the server is the current user's numeric id, as text.
            if (!resource.lockMethod(String.valueOf(ctx.getUser().getId()), timeoutSeconds)) {
                throw webdavError("lock failed");
            }
            expireFilePermissions();
        } catch (WebdavException e) {
            throw webdavError("lock failed", e);
        }
    }

    /**
     * Unlocks the resource.  If the {@code steal} parameter is
     * {@code false}, the unlock is performed as the current user.  If
     * {@code steal} is {@code true}, this first attempts to determine
     * who the current lock owner of the file is, and uses that id as
     * the identity authorized to do this operation; if the owner
     * cannot be determined, the current user is used.
     * 
     * Regardless of the call parameters, the calling code should make
     * some effort to verify that it has a right to unlock the file
     * (be sure to take referencial integrity into consideration when
     * deciding this). 
     */

    @Override
    public final void unlock(boolean steal) throws FileManipulationException {
        checkClosedWriteX();

        try {
            // The unlock is sent to the webdav connection URI, so use a
            // separate resource if it differs from this one's URI
            URI actualURI = DeferredWebdavResourceWrapper.getWebdavConnectionURI(uriSpec);
            WebdavResource u = resource;
            // Only when the connection URI differs is a second resource built, and it shares the
            // existing client.
            if (!u.getURI().equals(actualURI)) {
                u = WebdavResource.createInstance(resource.getClient(), actualURI);
            }

            String unlockAsUser = String.valueOf(ctx.getUser().getId());

            if (steal) {
                // If we're stealing the lock, don't depend on being
                // able to do this. Try it, and if we can't just use
                // the current user...
                try {
                    // With zero locks, or with more than one lock (getOnlyElement throws then),
                    // the current user stays the unlock identity; any failure here is logged and
                    // does not stop the unlock.
                    Lock lock = Iterables.getOnlyElement(get().getLocks(), null);
                    if (lock != null) {
                        unlockAsUser = String.valueOf(lock.getOwner().getId());
                    }
                } catch (Exception e) {
                    Debug.logWarning(Debug.webdav, e, "Could not determine lock owner");
                }
            }

            if (!u.unlockMethod(unlockAsUser)) {
                throw webdavError("unlock failed");
            }

            expireFilePermissions();
        } catch (URISyntaxException | WebdavException e) {
            throw webdavError("unlock failed", e);
        }
    }

    @Override
    public final void checkin(String checkinComment) throws FileManipulationException {
        checkClosedWriteX();

        try {
            // A null comment skips the property update. A failed update is only logged, so the
            // checkin still goes ahead.
            if(checkinComment != null) {
                proppatch("comment", checkinComment);
            }
        }
        catch(FileManipulationException e) {
            Debug.logWarning(Debug.webdav, e, "pre-checkin proppatch failed");
        }

        try {
            resource.checkinMethod();
            expireFilePermissions();
        } catch (WebdavException e) {
            throw webdavError("checkin failed", e);
        }
    }

    @Override
    public final void checkout() throws FileManipulationException {
        checkClosedWriteX();
        
        try {
            resource.checkoutMethod();
            expireFilePermissions();
        } catch (WebdavException e) {
            throw webdavError("checkout failed", e);
        }
    }

    @Override
    public final void uncheckout() throws FileManipulationException {
        checkClosedWriteX();
        
        try {
            resource.uncheckoutMethod();
            expireFilePermissions();
        } catch (WebdavException e) {
            throw webdavError("uncheckout failed", e);
        }
    }

    @Override
    public final void proppatch(String name, String value) throws FileManipulationException {
        checkClosedWriteX();

        try {
            boolean action = true;

            // If the original intent was to remove the property, we want to
            // replace the value with an empty string, but change the action to
            // indicate remove
            if(value == null) {
                value = "";
                action = false;
            }
            // The property always lives in the "DAV:" namespace, and ampersands in the value are
            // escaped before sending.
            if (!resource.proppatchMethod(new PropertyName("DAV:", name), HtmlUtil.escapeAmps(value), action)) {
                throw webdavError("proppatch failed");
            }
            expireFilePermissions();
        } catch (WebdavException e) {
            throw webdavError("proppatch failed", e);
        }
    }

    @Override
    public final void updateDescription(String value) throws FileManipulationException {
        proppatch("description", value);
    }

    @Override
    public final void versionControl() throws FileManipulationException {
        checkClosedWriteX();

        try {
            resource.versionControlMethod(null);
            expireFilePermissions();
        } catch (WebdavException e) {
            throw webdavError("Version control failed", e);
        }
    }

    @Override
    public final void search(String xml) throws FileManipulationException {
        checkClosedReadX();

        try {
            WebdavRequestResult<ProcessedXMLResponse> result = resource.search(xml);
            Debug.webdav.println("----------------------------------------------------------------------");
            Debug.webdav.println("statusCode: ", result.getResponseStatusCode());
            ProcessedXMLResponse searchResults = result.get();
            for (String url : searchResults.getResponseUrls()) {
                Debug.webdav.println("url: ", url);
                for (Property p : searchResults.getResponsePropertiesForPath(url)) {
                    Debug.webdav.println(p.getName(), " = ", p.getPropertyAsString());
                }
            }
            Debug.webdav.println("----------------------------------------------------------------------");
        } catch (Exception e) {
            // Any failure, including one in the debug output, becomes a FileManipulationException
            // that carries only the message, without the cause.
            throw new FileManipulationException("Search failed: " + e.getMessage());
        }
    }

    /**
     * <p>Puts the content of a file into the WebdavResource that this
     * was initialized with.
     * <p>
     * <i><b>Implementation detail:</b> After first determining if the
     * WebdavResource represents a file that is currently versionControlled, and
     * then determining if it is checked out, and if so if the current user is
     * the owner of the checked out file:</i>
     * <p>
     * <dl><blockquote>
     * <li>(1) If it is under version control and checked out by the current
     * user, uploads the new content and checks it in if checkIn is true;
     * if it is checked out by another user, fails.</li>
     * <li>(2) If it is under version control and not checked out, checks it out
     * and uploads the file, then checks it in if checkIn is true.</li>
     * <li>(3) If it is not versioned controlled, but versionControlRequested is
     * true, puts the file under version control, checks it out, uploads the
     * file, and checks it in if checkIn is true.</li>
     * <li>(4) If it is not versioned controlled, and versionControlRequested is
     * false, uploads file.</li>
     * </blockquote></dl>
     *
     * @param sourceFile The file that contains the desired content to be put into
     * this WebdavResource.
     * @param versionControlRequested If the WebdavResource is not already under version control,
     * and versionControlRequested is true, then the underlying file will be put under version
     * control as part of this operation.
     * @param checkIn Controls if the underlying file should be checked in or not after
     * the file is uploaded.
     * @param checkInComment If the file is checked in, a version comment
     * will get set with this parameter.
     * @return boolean True if the file handled as a version controlled file, otherwise
     * false.
     * @throws FileManipulationException
     */
    @Override
    public final boolean put(FileInfo sourceFile, boolean versionControlRequested, boolean checkIn, String checkInComment) throws FileManipulationException {
        try {
            File file = get();

            // A resource already under version control returns true here, whatever
            // versionControlRequested says. Checkout by another user ends with a MessageException,
            // and nothing is uploaded.
            if (file.isVersionControlled()) {
                if (file.isCheckedOut()) {
                    // Only the checkout owner may upload without a fresh checkout.
                    if (ctx.getUser().equals(file.getCheckOutOwner())) {
                        // The current user is the checked out owner
                        put(sourceFile);

                        if (checkIn) {
                            checkin(checkInComment);
                        }
                    } else {
                        throw new MessageException(i18n.core("cfi_file_versioned_replacement_checked_out_message", new String[]{file.getFilename()}));
                    }
                } else {
                    // File not checked out
                    checkout();
                    put(sourceFile);

                    if (checkIn) {
                        checkin(checkInComment);
                    }
                }

                return true;
            }
        }
        catch(AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) {
            throw new TractionRuntimeException("There was an unexpected problem attempting to perform the operation.", e);
        }

        // Version control is a requested operation, so do it
        if (versionControlRequested) {
            versionControl();
            // Auto checkout
            checkout();
        }

        // Regular upload operation
        put(sourceFile);

        // If the user hints that s/he wants to check in the file
        if (versionControlRequested && checkIn) {
            checkin(checkInComment);
        }

        // The result is true only when version control was applied in this call.
        return versionControlRequested;
    }

    public final void moveByCopyingAndDeleting(FileRefImpl sourceFile) throws FileManipulationException {
        checkClosedWriteX();

        File sourceObj;
        try {
            sourceObj = sourceFile.get();
        }
        catch(AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) {
            throw new TractionRuntimeException("The source file could not be loaded.", e);

        }


        // A directory source has its structure copied; a file source is uploaded as content.
        if(sourceObj.isDirectory()) {
            // This operation handles creating the directory and then adding any
            // subfiles of the source file
            copyDirectoryStructure(sourceObj);
        }
        else {
            // Copy the file into the new reference
            try {
                put(sourceObj);           
            }
            catch(Exception e) {
                throw webdavError("move (" + sourceFile.getUri() + " to " + uriSpec + ") failed", e);
            }
        }

        // The source is deleted only after the copy succeeded. If the delete fails, the copy stays
        // in place, and a runtime exception reports the partial move.
        try {
            // Only delete the source file if we were able to gotten this far - otherwise, it's
            // a failed copy operation and the user should be able to try again.
            sourceFile.delete();
        }
        catch(Exception e) {
            Debug.logWarning(Debug.webdav, e, "The file " + sourceFile.getUri() + " should have been able to have been deleted after having been copied to the new location " + uriSpec + " for this move operation, but it failed unexpectedly");
            throw new TractionRuntimeException("The file was copied, but the original file could not be deleted.", e);
        }
    }

    public final void moveOtherSlideFileFrom(SlideFileRef sourceFile) throws FileManipulationException {

        checkClosedWriteX();
        String dest = getUri();
        
        try {
            // The MOVE is issued from the source's resource to this reference's URI, without
            // overwrite. Both sides' cached permissions are expired afterwards.
            if (!sourceFile.resource.moveMethod(UrlUtil.getUrlEncoding(dest), false)){
                // The error is built from the source resource that sent the MOVE.
                throw sourceFile.webdavErrorFromLastResponse("move failed");
            }
            expireFilePermissions();
            sourceFile.expireFilePermissions();
        } catch (WebdavException e) {
            throw webdavError("move (" + sourceFile.getUri() + " to " + uriSpec + ") failed", e);
        }
    }

    @Override
    protected final FilePermissions getInitFilePermissions() {
        // The special permissions from construction are combined with the inherited initial
        // permissions, and either set grants access.
        return FilePermission.either(FilePermission.forSet(specialPermissions),
                super.getInitFilePermissions());
    }

    @CanIgnoreReturnValue
    @Override
    protected final boolean mkdirsImpl() throws FileManipulationException {
        try {
            if (!resource.mkcolMethod(true, true)) {
                return false;
            }
            expireFilePermissions();
            return true;
        } catch (WebdavRequestServerException e) {
            int statusCode = e.getHttpResponseStatusCode();
            // Same status handling as mkdir: 409 and 405 mean false, and any other server status
            // is thrown.
            if (statusCode == 409 // Missing intermediate colls or already exists
                    ||
                    statusCode == 405) { // Already exists
                return false;
            }
            throw webdavError("mkcol failed", e);
        } catch (WebdavException e) {
            throw webdavError("mkcol failed", e);
        }
    }

    private final FileManipulationException webdavError(String msg, Exception e) {
        Debug.logWarning(Debug.webdav, e, msg);
        // The cause is logged here, and its text is folded into the message. The returned
        // exception carries the resource's last status code.
        return webdavError(msg + ": " + e);
    }

    private final FileManipulationException webdavError(String msg) {
        return webdavError(msg + " " + resource.getLastStatusMessage(), resource.getLastStatusCode());
    }

    private final FileManipulationException webdavError(String fullMessage, int statusCode) {
        return new WebdavFileManipulationException(fullMessage, statusCode);
    }
    
    private final FileManipulationException webdavErrorFromLastResponse(String fallback){
        // A 207 multi-status reply carries per-resource results, so the first entry's status is
        // more useful than the overall one. With an empty or null list, or any other status code,
        // this falls back to the last status message and code.
        if(resource.getLastStatusCode() == 207){
            List<? extends ResponseEntity> resps = resource.getAllResponses();
            if(!CollectionsUtil.isNullOrEmpty(resps)){
                ResponseEntity ent = resps.get(0);
                return new WebdavFileManipulationException(ent.getStatusMessage(), ent.getStatusCode());
            }
        }
        return webdavError(fallback);
    }

    private final InputStream startUpload(FileInfo file) throws IOException{
        if(file instanceof HasLocalFile) {
            HasLocalFile local = (HasLocalFile) file;
            // Local-file uploads need both the server setting and a loop-back host; if either is
            // missing, the file's own input stream is used.
            if(canUseLocalFileForUpload()) {
                // When uploads from local files are enabled and the server is on the loop-back
                // host, the local file is opened through TractionSecurity, and the request body
                // becomes an empty stream. The server never receives bytes in the body; the opened
                // resource is held only until the stream is closed, and then closed with it.
                Resource closeOnFinish = TractionSecurity.openFileUpload(ctx, local.getLocalFile());
                return IOUtil.getCloseNotifyingInputStream(InputStream.nullInputStream(),  null, closeOnFinish::close, "Local File " + local);
            }
        }

        return file.getInputStream();
    }

    private final boolean canUseLocalFileForUpload() {
        return ServerAdmin.getServerDataInterpreter().localFileUploadsEnabled() && isLocalServer(resource);
    }
}
