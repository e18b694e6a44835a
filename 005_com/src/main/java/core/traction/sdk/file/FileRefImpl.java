/*
 * Contract for the backend behind a file reference: it reports context, URI, permissions and
 * existence, and performs directory creation, put, delete, rename and move. Those operations
 * report failure with FileManipulationException and make no permission checks of their own.
 * FileRefImplWrapper checks permissions before it calls them and closes the implementation through
 * a cleaner.
 */
package core.traction.sdk.file;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileRef;

import java.io.Closeable;

import tsi.sdk.Context_;

public interface FileRefImpl extends Closeable {
	public Context_ getContext();
	
	public String getUri();
	
	public FilePermissions getFilePermissions();
	
	public boolean exists();
	
	boolean mkdir() throws FileManipulationException;
	
	boolean mkdirs() throws FileManipulationException;
	
	void put(FileInfo fileInfo) throws FileManipulationException;
	
	public default File get() {
		// The no-argument form loads the file with a fresh clean journal request from the context.
		return get(getContext().createCleanJournalRequest());
	}
	
	public File get(CJournalRequest jrequest);
	
	void delete() throws FileManipulationException;
	
	FileRef rename(String toName) throws FileManipulationException;
	
	/**
	 * The source is another implementation, not a public FileRef.
	 */
	void moveFrom(FileRefImpl sourceFile)
		throws FileManipulationException;
	
	/**
	 * Releases any resources held by this implementation; unlike
	 * {@link Closeable#close()}, throws no checked exception.
	 */
	@Override
	public void close();
	
	public FileRefImpl getParentFileRefImpl();
}
