/*
 * Migrates local attachment and entry share files into Slide as the traversal visits them. Each
 * visit looks up the entry's folder data, which is cached for the most recently visited entry.
 * When the traversal marks an item as first in its project or entry, the visit creates those
 * directories, then uploads the file under the owning user's identity and deletes the local file.
 * File manipulation and authentication failures are logged as fatal and rethrown unchecked. A
 * failed entry lookup is only logged, and the visit returns false.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.sdk.file.FileManipulationException;
import core.traction.util.task.RequestTaskService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import tsi.file.FileManager;
import tsi.file.fFileData;
import tsi.journal.TsiDbEntryInfo;
import tsi.sdk.Context_;
import tsi.sdk.UserContext_;
import tsi.util.MimeUtil;

/**
 * Visitor that copies each attachment and share file into Slide and then deletes the local copy.
 */
final class Migrator implements Visitor {
    
    /**
     * Passed as the flags of every TsiDbEntryInfo that getEntryInfo builds.
     */
    private static final int READ_FLAGS = 15;
    /**
     * Folder data for the entry visited most recently; it is replaced on each cache miss,
     * including by null when AttachmentFolderData.get returns null.
     */
    private AttachmentFolderData last;
    
    /**
     * A new TsiDbEntryInfo is built on every cache miss; EntryOutOfRangeException from it makes
     * the visit return false.
     */
    private static final TsiDbEntryInfo getEntryInfo(long fqid) throws EntryOutOfRangeException {
        return new TsiDbEntryInfo(fqid, READ_FLAGS);
    }
    
    public Migrator() {
        // no-op
    }
    
    /**
     * Returns null when the entry has no folder data; because a null is cached as last, the next
     * call always reloads instead of hitting the cache.
     */
    private final AttachmentFolderData getAttachmentFolderData(TractionId_ entryOrAttachId) throws EntryOutOfRangeException {
        // The last folder data is cached because the traversal visits an entry's items one after
        // another.
        if (last != null && last.sameEntry(entryOrAttachId)) {
            return last;
        }
        TsiDbEntryInfo entryInfo = getEntryInfo(entryOrAttachId.getFqid());
        last = AttachmentFolderData.get(entryInfo, entryOrAttachId);
        return last;
    }

    public boolean visitAttachment(TractionId_ attachId, boolean firstInProject, boolean firstInEntry) {
        try {
            // A true result means the attachment was found with a local file and was uploaded, or
            // was already present in Slide; false means it was skipped.
            boolean copied = copyAttachmentToSlide(attachId, firstInProject, firstInEntry);
            // The counter is incremented even when nothing was copied, so progress stays in step
            // with the counting pass.
            MigrateFilesToWebdav.incrementCompletedCounter();
            return copied;
        } catch (FileManipulationException | AuthenticationException e) {
            Debug.logFatal(e, "Webdav migration failed on attachment "+attachId );
            throw new MessageException(e.toString());
        } catch (EntryOutOfRangeException e) {
            // The counter is not incremented on this path, because the increment is skipped when
            // the lookup throws.
            Debug.logError(e, "Webdav migration failed on attachment "+attachId); 
        }
        return false;
    }

    /**
     * Creates the project and entry directories if the flags ask for them, then the entry's share
     * directory; nothing is counted for the share root.
     */
    @Override
    public boolean visitEntryShareRoot(TractionId_ entryId, boolean firstInProject, boolean firstInEntry, File file) {
        try {
            AttachmentFolderData data = getAttachmentFolderData(entryId);
            if (data == null) {
                return false;
            }
            // Parents are created before the share directory so that each mkdir runs with the
            // levels above it already requested.
            createParentDirectories(firstInProject, firstInEntry, data.getUserContext(), data.getUriProject(), data.getUriEntry());
            mkdir(data.getUriShare(), data.getUserContext());
            return true;
        } catch (FileManipulationException | AuthenticationException e) {
            Debug.logFatal(e,"Webdav migration failed on entry share folder for "+entryId );
            throw new MessageException(e.toString());
        } catch (EntryOutOfRangeException e) {
            Debug.logError(e, "Webdav migration failed to load attachment folder data for entry share root for "+entryId);
        }
        return false;
    }
    
	/**
	 * Copies one file from an entry's share tree, or creates the matching directory, keeping the
	 * relative path below "share/"; both cases return true.
	 */
	@Override
    public boolean visitEntryShareFile(TractionId_ entryId, boolean firstInDirectory, File file) {
	    try {
            AttachmentFolderData data = getAttachmentFolderData(entryId);
            if (data == null) {
                return false;
            }

            // Directories are created but not counted, matching the counting pass.
            if (file.isDirectory()) {
                // For example, a local directory ".../share/docs" with share URI "/db/p/e/share/"
                // becomes "/db/p/e/share/docs", and mkdir would also strip any trailing slash.
                String uri_dir = getNewUriForFile(data.getUriShare(), file);
        		mkdir(uri_dir, data.getUserContext());
            } else {
	            copyFile(data.getUriShare(), file, data.getUserContext());
	            MigrateFilesToWebdav.incrementCompletedCounter();
	            return true;
            }
            return true;
        } catch (FileManipulationException | AuthenticationException e) {
            Debug.logFatal(e, "Webdav migration failed on entry share file "+file );
            throw new MessageException(e.toString());
        } catch (EntryOutOfRangeException e) {
            Debug.logError(e, "Webdav migration failed to load attachment folder data for file entry share file "+file);
        }
        return false;
	}
	
	/**
	 * The target URI is the attachment's decoded direct URL, and its parent directory is created
	 * just before the upload.
	 */
	private final boolean copyAttachmentToSlide(TractionId_ attachId, boolean firstInProject, boolean firstInEntry) throws EntryOutOfRangeException, AuthenticationException, FileManipulationException {
        AttachmentFolderData data = getAttachmentFolderData(attachId);
        if (data == null) {
            return false;
        }
        fFileData filedata = FileManager.findAttachment(attachId);
        // A missing record or local file is skipped and returns false.
        if (filedata != null && filedata.getLocalFile().exists()) {
        	String uri_file = FormUtil.decodeURL(filedata.getDirectURL(null));
        	String uri_id = FileUtil.getParentUri(uri_file);

        	// The three printed URIs are the directory levels in the order they are created:
        	// project, entry, then the attachment's parent.
        	Debug.webdav.println("0=",data.getUriProject());
        	Debug.webdav.println("1=",data.getUriEntry());
        	Debug.webdav.println("2=",uri_id);
        	Debug.webdav.println("firstInProject=",firstInProject, " firstInEntry=",firstInEntry);
        	
        	createParentDirectories(firstInProject, firstInEntry, data.getUserContext(), data.getUriProject(), data.getUriEntry());
        	mkdir(uri_id, data.getUserContext());
            // The existence check and the upload run as the entry's user, so the new file is
            // created with that user's access.
            runAsUser(data.getUserContext(), "webdav-migration-put", ctx -> {
                SlideFileRef file = SlideFileRef.getInstance(ctx, uri_file);
                // An existing target is not overwritten, so rerunning after a partial migration does
                // not re-upload items; the local file is still deleted.
                if (!file.exists()) {
                    file.put(filedata);
                }
            });
            // Deletion is reached only if runAsUser returned normally, so a failed upload throws
            // before this point and the local file stays.
            File local = filedata.getLocalFile();
			// A failed delete is only logged, and the item still counts as migrated.
			if (!local.delete()) {
				Debug.err.println("delete failed: "+local.getPath());
			}
            return true;
        }
	    return false;
	}

    /**
     * Each directory is requested only for the first item of its project or entry, not for every
     * item.
     */
    private final void createParentDirectories(boolean firstInProject, boolean firstInEntry, UserContext_ context, String uri_project, String uri_entry) throws FileManipulationException, AuthenticationException {
    	if (firstInProject) {
    		mkdir(uri_project, context);
    	}
    	if (firstInEntry) {
    		mkdir(uri_entry, context);
    	}
    }
    
    /**
     * Every FileManipulationException is swallowed here, so callers only ever see authentication
     * errors from this method.
     */
    public static void mkdir(String uri, UserContext context) throws FileManipulationException, AuthenticationException {
    	try {
	        // For example "/db/p/" becomes "/db/p"; a URI without a trailing slash is used as is.
	        if (uri.endsWith("/")) {
	            // strip off trailing slash
	            uri = uri.substring(0,uri.length()-1);
	        }
	        Debug.webdav.println("mkdir: ",uri);
	        // The lambda may only capture effectively final locals, and uri is reassigned above,
	        // so a final copy is captured instead.
	        final String dirUri = uri;
	        runAsUser(context, "webdav-migration-mkdir", ctx -> {
	            SlideFileRef dir = SlideFileRef.getInstance(ctx, dirUri);
	            if (!dir.exists()) {
	                dir.mkdir();
	            }
	        });
    	} catch(FileManipulationException fe) {
    		/* ignore */
    	}
    }
    
    /**
     * Uploads one share file to its mapped URI unless a file already exists there, then deletes
     * the local file and only logs a failed delete.
     */
    private final void copyFile(String uri_share, File fileToCopy, UserContext asUser) throws AuthenticationException, FileManipulationException {
    	String uri_file = getNewUriForFile(uri_share, fileToCopy);

        FileInfo fileInfo = getFileInfoForLocalFile(fileToCopy);
        runAsUser(asUser, "webdav-migration-copy", ctx -> {
            SlideFileRef file = SlideFileRef.getInstance(ctx, uri_file);
            if (!file.exists()) {
                file.put(fileInfo);
            }
        });
        
        // A failed put throws out of runAsUser before this line, so the local file is kept
        // whenever the upload fails.
        if (!fileToCopy.delete()) {
			Debug.err.println("delete failed: "+fileToCopy.getPath());
		}
    }
    
    /**
     * uri_share must end with "/" because the relative path is appended to it with no separator.
     */
    private final String getNewUriForFile(String uri_share, File fileToCopy) {
    	String fileToCopyPath = FileUtil.platformIndependentPath(fileToCopy.getPath());
    	// The path after the first "share/" is appended, e.g. share URI "/db/p/e/share/" with
    	// ".../share/a/b.txt" gives "/db/p/e/share/a/b.txt".
    	String ret = uri_share + fileToCopyPath.substring(fileToCopyPath.indexOf("share/") + "share/".length());
    	return ret;
    }
    
    /**
     * Adapts a local file for upload, reading its stream, size, date and readability from the file
     * at the moment each method is called; the URL, description, file data and image are all null.
     */
    private final FileInfo getFileInfoForLocalFile(final File fileToCopy) {
    	return new FileInfo() {
			@Override
			public final InputStream getInputStream() throws IOException {	
				return FileUtil.getBufferedInputStream(fileToCopy);
			}
			public final File getLocalFile() {
				return fileToCopy;
			}
			@Override
			public final String getFilename() {
				return fileToCopy.getName();
			}
			@Override
			public final String getDescription() {
				return null;
			}
			@Override
			public final String getContentType() {
				// Unknown extensions fall back to application/octet-stream.
				return MimeUtil.getMimeType(fileToCopy.getName(), "application/octet-stream");
			}
			@Override
			public final long getByteSize() {
				return fileToCopy.length();
			}
			@Override
			public final String getDirectURL(TractionUrlGenerator urlgen) {
				return null;
			}
			@Override
			public final String getURL(TractionUrlGenerator urlgen) {
				// A local file being migrated has no URL, as for getDirectURL.
				return null;
			}
			@Override
			public final FileData getFileData() {
				return null;
			}
			@Override
			public final boolean isValid() {
				// Valid only while the local file can be read, so a file removed or locked before
				// the put reports invalid.
				return fileToCopy.canRead();
			}
			@Override
			public final String getFormattedSize() {
				// Formats the byte size that getByteSize reads from disk at call time.
				return AbstractFile.getFormattedSize(getByteSize());
			}
			@Override
			public final Date getLastModified() {
				return new Date(fileToCopy.lastModified());
			}
			@Override
			public final Icon getImage(Dimensions<Integer> dimensions) {
				// A migrated file has no image.
				return null;
			}
		};
    }

    /** WebDAV work done with a context of the acting user. */
    private interface SlideWork {
        void run(Context_ ctx) throws FileManipulationException, AuthenticationException;
    }

    /**
     * Runs the work in this thread in a request of the user's, so its WebDAV requests are made as
     * that user; a failure of the work is rethrown here.
     */
    private static void runAsUser(UserContext user, String taskId, SlideWork work) throws FileManipulationException, AuthenticationException {
        // A one-element array lets the anonymous task record a failure, since it can only capture
        // effectively final locals; a later failure overwrites an earlier one.
        final Exception[] failure = new Exception[1];
        RequestTaskService.runInCurrentThreadAsUser(new RequestTask() {
            @Override
            public final void execute(Context context) {
                try {
                    // The cast assumes the service passes a Context_ here; a ClassCastException
                    // would be caught below as a RuntimeException.
                    work.run((Context_) context);
                } catch (FileManipulationException | AuthenticationException | RuntimeException e) {
                    failure[0] = e;
                }
            }
            @Override
            public final void onError(Exception e) {
                // Records errors that the task service reports outside execute, so they surface to
                // the caller in the same way.
                failure[0] = e;
            }
            @Override
            public final String getId() {
                return taskId;
            }
        }, (User_) user.getUser());
        // The two checked exception types are rethrown as they are, so callers can tell file
        // errors from authentication errors.
        if (failure[0] instanceof FileManipulationException) {
            throw (FileManipulationException) failure[0];
        }
        if (failure[0] instanceof AuthenticationException) {
            throw (AuthenticationException) failure[0];
        }
        // Any other failure, including a RuntimeException from the work, is wrapped in an
        // unchecked TractionRuntimeException.
        if (failure[0] != null) {
            throw TractionRuntimeException.fromException(failure[0]);
        }
    }
}
