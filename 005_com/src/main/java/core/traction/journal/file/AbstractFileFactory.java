/*
 * Base for FileFactory implementations bound to one journal's JournalInfo. Its final entry points
 * normalise input before delegating: createNewTempFile validates the parameters' metadata and then
 * calls the abstract stream-based overload with the unpacked values. getExistingTempFile(String)
 * accepts only paths that the subclass's isTempFilePath recognises, builds metadata from that path
 * and passes it to the IFileData lookup.
 */
package core.traction.journal.file;

import com.bralatix.sdk.FileTooLargeMessageException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractFileFactory<J extends JournalInfo<J>> 
implements FileFactory {
	protected final J journalInfo;
	protected AbstractFileFactory(J ji) {
		this.journalInfo = ji;
	}
	@Override
	public final AbstractTempFile createNewTempFile (TempFileParameters params) throws IOException, FileTooLargeMessageException {
		// Validation runs on the result of FileData.createCopy rather than on the parameters'
		// metadata object itself.
		FileData metadata = FileData.createCopy(params.getMetadata());
		TempFileUtil.ensureValidFileDataForTempFile(metadata);

		return createNewTempFile (params.getContents(), metadata,
				params.enforceFileSizeLimit(),
				params.getOwner(), params.getRequestedTempFileNamePrefix(),  params.getRequestedTempFileNameExtension());
	}
	
	
	protected abstract AbstractTempFile createNewTempFile (InputStream is, FileData metadata, 
						boolean enforceFileSizeLimit, User_ owner, String prefix, String suffix) throws IOException, FileTooLargeMessageException;

	@Override
	public final AbstractTempFile getExistingTempFile (String path) {
		if (this.isTempFilePath(path)) {
			return getExistingTempFileForKnownTempFilePath (path);
		}
		
		// Paths rejected by isTempFilePath yield null rather than an exception.
		return null;
	}
	
	@Override
	public void cleanup (double journalLastRunWith) {}
	
	protected final AbstractTempFile getExistingTempFileForKnownTempFilePath (String s) {
		FileData metadata = new FileData();
		// The full path becomes the resource path and its last segment the file name, e.g.
		// /db/drafts/a.txt gives file name a.txt.
		metadata.setFileResourcePath(s);
		metadata.setFilename (JavaFileUtil.stripPath(s));
		TempFileUtil.ensureValidFileDataForTempFile(metadata);
		
		return this.getExistingTempFile(metadata);		
	}
}
