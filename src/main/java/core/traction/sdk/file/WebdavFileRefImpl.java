package core.traction.sdk.file;

import com.bralatix.sdk.file.FileInfo;

/**
 * Interface for the implementation side of the WebDAV file operations, which
 * is wrapped by {@link WebdavFileRefImplWrapper}.
 */
public interface WebdavFileRefImpl extends FileRefImpl {
	/**
	 * @see WebdavFileRef#lock(int)
	 * @param timeoutSeconds
	 * @throws FileManipulationException
	 */
	public void lock(int timeoutSeconds) throws FileManipulationException;
	
	/**
	 * @see WebdavFileRef#unlock(boolean)
	 * @param steal
	 * @throws FileManipulationException
	 */
	public void unlock(boolean steal) throws FileManipulationException;

	/**
	 * @see WebdavFileRef#stealLock(int)
	 * @param timeoutSeconds
	 */
	public default void stealLock(int timeoutSeconds) throws FileManipulationException {
		// The release uses steal mode, so a lock held by another owner is dropped first; if unlock
		// fails, no new lock is attempted, and if lock fails the file is left unlocked.
		unlock(true);
		lock(timeoutSeconds);
	}

	/**
	 * Shorthand for a check-in with no comment; implementations must accept a null comment.
	 */
	public default void checkin() throws FileManipulationException {
		checkin(null);
	}
	
	/**
	 * @see WebdavFileRef#checkin(String)
	 * @param checkinComment
	 * @throws FileManipulationException
	 */
	public void checkin(String checkinComment) throws FileManipulationException;
	
	/**
	 * @see WebdavFileRef#checkout()
	 * @throws FileManipulationException
	 */
	public void checkout() throws FileManipulationException;
	
	/**
	 * @see WebdavFileRef#uncheckout()
	 * @throws FileManipulationException
	 */
	public void uncheckout() throws FileManipulationException;
	
	/**
	 * @see WebdavFileRef#proppatch(String, String)
	 * @param name
	 * @param value
	 * @throws FileManipulationException
	 */
	public void proppatch(String name, String value) throws FileManipulationException;
	
	/**
	 * @see WebdavFileRef#updateDescription(String)
	 * @param caption
	 * @throws FileManipulationException
	 */
	public void updateDescription(String caption) throws FileManipulationException;
	
	/**
	 * @see WebdavFileRef#versionControl()
	 * @throws FileManipulationException
	 */
	public void versionControl() throws FileManipulationException;
	
	/**
	 * @see WebdavFileRef#search(String)
	 * @param body search body (arbitrary text in search syntax)
	 * @throws FileManipulationException
	 */
	public void search(String body) throws FileManipulationException;
	
	/**
     * @see WebdavFileRefImplWrapper#put(FileInfo, boolean, boolean, String)
	 * @param sourceFile File to use to set new binary of {@link FileRefImpl}
	 * @param versionControlRequested whether or not version control is requested
	 * @param checkIn whether or not to check in
	 * @param checkInComment the comment to save when checking in
	 * @throws FileManipulationException
	 */
	public boolean put(FileInfo sourceFile, boolean versionControlRequested, boolean checkIn, String checkInComment) throws FileManipulationException;
}
