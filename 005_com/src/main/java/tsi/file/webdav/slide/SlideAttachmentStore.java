/*
 * Stores entry attachments on a WebDAV server and keeps a local metadata record for each one.
 * Saving derives the attachment directory and path through FileManager, uploads the content of
 * non-reference files into nested WebDAV collections, and then writes the file data record
 * locally. Lookups wrap the attachment info in SlideAttachment objects. A local file under the
 * attachment directory is resolved through its decoded direct URL as a SlideClientFile.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.Servlet;

import tsi.file.FileManager;
import tsi.file.fAttachmentStore;
import tsi.file.fFileData;

public class SlideAttachmentStore extends fAttachmentStore {

    @Override
    public Class<? extends Servlet> getServlet() {
    	return SlideServlet.class;
    }
    
    @Override
    public boolean isWebDAV() {
    	return true;
    }
    
	@Override
	public FileInfo getFileInfo(FileData filedata, UserContext context) {
		fFileData fd = new fFileData(filedata);
		String filepath = fd.getLocalPath(false);
		// Only files whose local path lies under the attachment directory are opened through
		// WebDAV. Any other file is returned as its own fFileData wrapper.
		if ( filepath.startsWith( FileManager.getAttachmentDir() ) ) {
			String url = FormUtil.decodeURL( fd.getDirectURL(null) );
			return new SlideClientFile(url, context);
		}
		return fd;
	}
	

	@Override
	public FileInfo getFileInfo(TractionId id, UserContext context) {
		return new SlideAttachment( getAttachmentInfo( id, context ), context );
	}
	
	
	 
	@Override
	protected Attachment createAttachment(AttachmentInfo attachment, UserContext context) {
		return new SlideAttachment(attachment, context);
	}
	 
	 
	@Override
	protected void saveAttachment(Project_ project, int entry, FileData cur,
			UserContext context) {
		// The directory name is computed once and passed to both the upload and the metadata
		// writer, so both use the same project and entry location.
		String dirname = FileManager.getAttachmentDirName(project, entry); 
		String path = getAttachmentPath(dirname, cur);
		
		// Referenced files have no content of their own to upload, so only the metadata is written
		// for them. A failed upload is logged and thrown, so no metadata is saved for it.
		if (!cur.isref) {
			try {
				saveAttachment(project, entry, cur, context, path);
			} catch (AuthenticationException | FileException e) {
				Debug.logWarning(Debug.webdav, e, "Failed to save the attachment " + cur + " at " + path);
				throw new IllegalStateException("Failed to save the attachment " + cur + " at " + path, e);
			}
		}
		saveAttachmentMetaData(dirname, path, cur);
	}

 
	/**
	 * file the specified attachment in this attachment store
	 * @param project
	 * @param entry
	 * @param cur
	 * @param context
	 * @param path
	 * @throws FileException 
	 * @throws AuthenticationException 
	 */
	protected final void saveAttachment( Project_ project, int entry, FileData cur, UserContext context, String path)
	 throws AuthenticationException, FileException {
		
		String subpath, filepath;
		FileInfo fd = Engine.files.getFileInfo( cur );
		// The subpath goes through the overridable getSubPath hook, so a subclass can move where
		// the WebDAV files land without changing the local path.
		subpath = getSubPath(path, cur);
		filepath = subpath + fd.getFilename();
		String attachURL = "/db/attachments/"+ FileUtil.path2url(subpath);
		String fileURL = "/db/attachments/"+ FileUtil.path2url(filepath);
		
		Debug.webdav.println("Saving attachment ",cur.getFilename()," to ", fileURL);
		
		// Each parent step climbs one level: the attachment collection, then the entry, then the
		// project.
		String entryURL = FileUtil.getParentUri( attachURL);
		String projectURL = FileUtil.getParentUri( entryURL);
		
		// make sure all the directories exist
		SlideFileRef.getInstance( projectURL, context).mkdir();
		SlideFileRef.getInstance( entryURL, context).mkdir();
		SlideFileRef.getInstance( attachURL, context).mkdir();
		
		// and put file to DAV location
		SlideFileRef file = SlideFileRef.getInstance(fileURL, context);
		// The content is stored before any property is set, because the property patch needs the
		// resource to exist.
		file.put(fd);
		 
		// set the description
		try {
			// A failed description patch is only logged. The content is already stored, so the
			// save still counts as done.
			file.proppatch("description", fd.getDescription());
		} catch (Exception e) {
			Debug.logWarning(Debug.webdav, e, "Proppatch for description failed after attachment was stored at " + file.getUri());
		}
		
		
		// auto version control the file
		if (project.getProjectDataInterpreter().getAutoVersionControlAttachments())
			file.versionControl();
	}

	protected void saveAttachmentMetaData(String dirname, String path, FileData cur ) {
		PrintWriter pw = null;
		Writer		fw = null;
		FileOutputStream fileOut = null;
		try {
			
			fFileData fd = new fFileData(cur);
			
			String subpath, filepath;
			
			subpath = FileManager.stripCurDbAttachmentsPath(path);
			filepath = subpath + fd.getFilename();
			// Reference files keep their names unchanged. Uploaded files get a local name relative
			// to the attachments root, and their file name is stripped of any directories.
			if (!cur.isref) {
				fd.localfname = FileUtil.platformIndependentPath(filepath);
				fd.fname = FileUtil.stripPath(fd.fname);
			}
	      
			File destdir = new File(path);
			// The mkdirs result is ignored. A missing directory shows up as the IOException from
			// opening the stream.
			destdir.mkdirs();
			// The metadata file is named from the directory name and the file's number.
			fileOut = new FileOutputStream( FileManager.getFileDataPath( dirname, fd.getNumber() ) );
			fw = new OutputStreamWriter( fileOut, Encoding.getInternalEncoding() );
			pw = new PrintWriter(fw);
			fd.writeDataToFile( pw );
	        pw.flush();
	        fw.flush();
	        fw.close();
	        
		} catch (IOException | SecurityException e) {
			Debug.logError(e,"Could not save file meta data for attachment:");
			// The checked error is rethrown as an unchecked one, so the caller's save fails
			// instead of going on silently.
			throw new IllegalStateException("Could not save file meta data for attachment " + cur, e);
		}finally {
			// Flushing and closing again here also releases the streams when an exception stopped
			// the normal path before close.
			FileUtil.flush(pw);
			FileUtil.flush(fw);
			FileUtil.close(pw);
			FileUtil.close(fw);
			FileUtil.close(fileOut);
		}
	}
	 
	protected String getAttachmentPath(String dirname, FileData cur ) {
		return FileManager.getAttachmentPath(dirname, cur.getNumber());
	}


	/**
	 * The default ignores cur and returns the path relative to the current database attachments
	 * directory.
	 */
	protected String getSubPath(String path, FileData cur) {
		return FileManager.stripCurDbAttachmentsPath(path);
	}
}
