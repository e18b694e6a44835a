/*
 * Attachment store backed by FileManager records. It looks up file data by TractionId and builds
 * fAttachment objects after a read-permission check. Because requiresWrappedAttachment returns
 * true, those objects are wrapped in JournalOrFileDataAttachment. Saving attachments and
 * attachment links is delegated to FileManager. A static helper maps a requested attachment URI to
 * a real filesystem path, trying the safe path forms when the file is not found.
 */
package tsi.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.file.SimpleAttachmentInfo;
import core.traction.server.WebServer;

import java.io.File;

import tsi.sdk.CheckDraft;
import tsi.sdk.TractionSecurityManager_;

public class fAttachmentStore extends AbstractAttachmentStore
{
	/**
	 * A null filePath gives null, and any URI outside /db/attachments/ returns filePath unchanged.
	 * requestUri must not be null, since startsWith is called on it.
	 */
	public static final String getRequestedAttachmentFilePath(String requestUri, String filePath)
	 {
        if (filePath == null) {
        	return null;
        }

    	if (!requestUri.startsWith("/db/attachments/"))
    		return filePath;
               	
    	Debug.file.println("warped(0) ", requestUri, " -> ", filePath);
    	
    	String newpath = filePath;
    	// The leading slash is dropped from the URI before FileManager maps it to an attachment
    	// path.
    	newpath = FileManager.getAttachmentPathFromURL(requestUri.substring(1), newpath);
    	filePath = WebServer.getRealPath(newpath);
    	Debug.file.println("warped(1) ", requestUri, " -> ", filePath);
    	
    	// fall back to the safe path forms if the file is not found
    	File test = new File(filePath);
    	// Each safe path form is tried only if the previous real path does not exist. The last
    	// path tried is returned even when that file is missing too.
    	if (!test.exists()) {
    		newpath = FileManager.getSafeAttachmentPath(newpath);
    		filePath = WebServer.getRealPath(newpath);
        	Debug.file.println("warped(2) ", requestUri, " -> ", filePath);
    	}
    	
    	test = new File(filePath);
    	if (!test.exists()) {
    		newpath = FileManager.getSafeAttachmentPath(newpath, true);
    		filePath = WebServer.getRealPath(newpath);
        	Debug.file.println("warped(3) ", requestUri, " -> ", filePath);
    	}
    	
    	return filePath;
    }
    
    public AttachmentInfo getAttachmentInfo(TractionId id, UserContext context)
    {
    	// Returns null when no stored data exists; otherwise the info pairs the id with the stored
    	// filename.
    	fFileData fd = FileManager.findAttachment((TractionId_) id);
    	if (fd == null) {
    		return null;
    	}
    	return new SimpleAttachmentInfo(id, fd.getFilename());
    }
    
    public final Attachment getAttachment(
    	AttachmentInfo attachment,
    	UserContext context)
    	throws AuthenticationException
    {
    	if (attachment == null) {
    		return null;
    	}
    	// The read check runs inside getUnwrappedAttachment, before any wrapping happens.
    	Attachment unwrapped =
    		getUnwrappedAttachment(attachment, context);
    	if (unwrapped == null) {
    		return null;
    	}
    	if (requiresWrappedAttachment()) {
    		return wrapAttachment(unwrapped, context);
    	}
    	return unwrapped;
    }
    
    protected void saveAttachment(Project_ project, int entry, FileData cur, UserContext context)
    {
        // The incoming FileData is converted into an fFileData through its copy constructor before
        // FileManager stores it.
        FileManager.saveAttachment(project, entry, new fFileData(cur));
    }
    
    protected void saveAttachmentLink(TractionId_ entryId, TractionId_ originalId, FileData file)
    {
        // The same file number from the given FileData is used for both the linking entry and the
        // original entry.
        FileManager.saveAttachmentLink(entryId.project(), entryId.getEntry(), file.getNumber(), originalId.project(), originalId.getEntry(), file.getNumber(), file.fname);
    }
    
    public FileInfo getFileInfo(FileData filedata, UserContext context)
    {
    	return new fFileData(filedata);
    }
    
    public FileInfo getFileInfo(TractionId id, UserContext context)
    {
    	return FileManager.findAttachment((TractionId_) id);
    }
    
    public final Attachment getUnwrappedAttachment(
    	AttachmentInfo attachment,
    	UserContext context)
    	throws AuthenticationException
    {
	    if (attachment == null) {
	    	return null;
	    }
	
	    (
	        (TractionSecurityManager_) context.getSecurityManager()).checkReadX(attachment.getTractionId(),
	            CheckDraft.PERMISSION);
	
	    return createAttachment(attachment, context);
    }

    protected Attachment wrapAttachment(Attachment ret, UserContext context)
    {
        return new JournalOrFileDataAttachment(ret, context);
    }
    
    protected boolean requiresWrappedAttachment()
    {
		return true;
	}
    
	/**
	 * Factory used by getUnwrappedAttachment; subclasses can override it to return another
	 * Attachment type.
	 */
	protected Attachment createAttachment(
        AttachmentInfo attachment,
        UserContext context)
    {
        return new fAttachment(attachment, context);
    }
}
