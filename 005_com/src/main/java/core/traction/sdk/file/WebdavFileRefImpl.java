/*
 * Extends the file-reference backend with WebDAV locking, check-in and check-out, property and
 * description updates, version control and search, each reporting failure with
 * FileManipulationException.
 */
package core.traction.sdk.file;

public interface WebdavFileRefImpl extends FileRefImpl {
	void lock(int timeoutSeconds)
		throws FileManipulationException;
	
	void unlock(boolean steal)
		throws FileManipulationException;
	
	default void stealLock(int timeoutSeconds)
		throws FileManipulationException
	{
		// If the forced unlock throws, no new lock is attempted.
		unlock(true);
		lock(timeoutSeconds);
	}
	
	default void checkin()
		throws FileManipulationException
	{
		// The no-argument form checks in with a null comment.
		checkin(null);
	}
	
	void checkin(String checkinComment)
		throws FileManipulationException;
	
	void checkout()
		throws FileManipulationException;
	
	void uncheckout()
		throws FileManipulationException;
	
	void proppatch(String name, String value)
		throws FileManipulationException;
	
	void updateDescription(String description)
		throws FileManipulationException;

	void versionControl()
		throws FileManipulationException;
	
	void search(String xml)
		throws FileManipulationException;
}
