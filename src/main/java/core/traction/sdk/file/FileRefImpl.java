package core.traction.sdk.file;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileRef;

import java.io.Closeable;

import tsi.sdk.Context_;

public interface FileRefImpl extends Closeable
{
	/**
	 * Gets the Context_ for this file's owner.
	 */
	public Context_ getContext();
	
	/**
	 * Gets the uri of this file.
	 */
	public String getUri();
	
	/**
	 * Gets this file's FilePermissions, which cannot be null because it will be empty, in the
	 * case of an exception or otherwise.
	 *
	 * @return		this file's permissions
	 */
	public FilePermissions getFilePermissions();
	
	/**
	 * Check whether there is any physical file (or directory) defined.
	 *
	 * @return If there is a file defined for this file.
	 */
	public boolean exists();

	/**
	 * Creates this FileRef, as a directory.
	 *
	 * @return	true if the directory has successfully been created, false otherwise
	 * @throws FileManipulationException
	 *
	 * @see java.io.File#mkdir()
	 */
	public boolean mkdir() throws FileManipulationException;
	
	/**
	 * Creates this FileRef, as a directory, and all ancestors that do not exist.
	 * 
	 * @return	true if the directory has successfully been created, false otherwise
	 * @throws FileManipulationException
	 * 
	 * @see java.io.File#mkdirs()
	 */
	@CanIgnoreReturnValue
	public boolean mkdirs() throws FileManipulationException;
	
	/**
	 * Imports a file into the repository. Any associated metadata is also imported if there is any.
	 * This method makes a copy of the file; it does not delete it locally.
	 *
	 * @param sourceFile
	 * @throws FileManipulationException
	 */
	public void put(FileInfo sourceFile) throws FileManipulationException;
	
	/**
	 * Retrieves the file with the maximum access to the data. It has the physical file that should
	 * be read from or written to if so permitted.
	 * 
	 * @return the corresponding File for this FileRefImpl, or null if it does not exist
	 *
	 * @throws DocumentLoadFailedException	if this file doesn't exist, has been deleted, or is otherwise not found
	 * @throws AuthenticationException if not allowed to read from this file's attributes or data
	 * 
	 * @see #get(CJournalRequest) for retrieving the file at a different revision of the journal
	 */
	public default File get() throws DocumentLoadFailedException, AuthenticationException
	{ return get(getContext().createCleanJournalRequest()); }
	
	/**
	 * Retrieves the file with the maximum access to the data. It has the physical file that should
	 * be read from or written to if so permitted.
	 * 
	 * @param jrequest	the journal context from which to read the file object
	 * @return			the corresponding File, or null if it does not exist
	 * 
	 * @throws DocumentLoadFailedException	if this file doesn't exist, has been deleted, or is otherwise not found
	 * @throws AuthenticationException		if not allowed to read from this file's attributes or data
	 */
	public File get(CJournalRequest jrequest) throws DocumentLoadFailedException, AuthenticationException;
	
	/**
	 * Deletes any file whose URI corresponds to this object. If this is a directory the directory
	 * and all of its contents will be deleted.
	 *
	 * @throws FileManipulationException
	 */
	public void delete() throws FileManipulationException;

	/**
	 * Renames this FileRef to a new name.
	 *
	 * @param newName					the new name for the file
	 * @return 							a FileRef corresponding to the new file
	 * @throws FileManipulationException
	 */
	public FileRef rename(String newName) throws FileManipulationException;

	/**
	 * Moves the given FileRef to this FileRef
	 *
	 * @param sourceFile
	 * @throws FileManipulationException
	 */
	public void moveFrom(FileRefImpl sourceFile) throws FileManipulationException;

	/**
	 * Close this FileRef and prevent any future use.
	 */
	public void close();
	
	/**
	 * Gets a FileRefImpl for the directory that contains the file.
	 * 
	 * @return	the FileRefImpl of the containing directory
	 */
	public FileRefImpl getParentFileRefImpl();
}
