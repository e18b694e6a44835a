/*
 * Exposes the WebDAV operations of a WebdavFileRefImpl through the WebdavFileRef interface, adding
 * a permission check and exception translation around each call. Every operation except put
 * follows one pattern: ask filePermissions() for the matching right, call the denied handler if it
 * is missing, then delegate to impl. Failures from impl arrive as FileManipulationException. A
 * WebdavFileManipulationException is turned into a WebdavFileException by getWebdavFileException,
 * and any other one into a FileException by getFileException. put differs: it requires a non-null
 * source, runs checkPutX instead of a single permission flag, and uses only getFileException.
 */
package core.traction.sdk.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.WebdavFileException;
import com.bralatix.sdk.file.WebdavFileRef;

import java.util.Objects;

/**
 * Implementation of {@link WebdavFileRef} interface, which wraps an instance
 * of {@link WebdavFileRefImpl}.
 * 
 *
 */
public class WebdavFileRefImplWrapper extends FileRefImplWrapper<WebdavFileRefImpl> implements WebdavFileRef {

	public WebdavFileRefImplWrapper(WebdavFileRefImpl impl) {
		super(impl);
	}

	/**
	 * @throws WebdavFileException 
	 * @see WebdavFileRef#lock(int)
	 */
	@Override
	public final void lock(int timeoutSeconds) throws FileException, AuthenticationException {
		// Permission is checked before delegating. Note that lock, checkout and versionControl all
		// test the same canLock right.
		if(!filePermissions().canLock()) {
			writeDenied();
		}
		try{
			impl.lock(timeoutSeconds);
		} catch (WebdavFileManipulationException e) {
			// WebdavFileManipulationException is handled first and becomes a WebdavFileException
			// built by createInstanceWithSameResponseCode; any other FileManipulationException
			// falls to the next branch.
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}

	/**
	 * @throws WebdavFileException 
	 * @see WebdavFileRef#unlock(boolean)
	 */
	@Override
	public final void unlock(boolean steal) throws FileException, AuthenticationException  {
		if(!filePermissions().canUnlock()) {
			writeDenied();
		}
		try{
			impl.unlock(steal);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}

	/**
	 * @throws WebdavFileException 
	 * @see WebdavFileRef#stealLock(int)
	 */
	@Override
	public final void stealLock(int timeoutSeconds) throws FileException, AuthenticationException  {
		// The interface default of impl.stealLock is unlock(true) followed by
		// lock(timeoutSeconds), yet only canStealLock is checked here, not canUnlock or canLock.
		if(!filePermissions().canStealLock()) {
			writeDenied();
		}
		try{
			impl.stealLock(timeoutSeconds);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}

	/**
	 * @throws WebdavFileException 
	 * @see WebdavFileRef#checkin(String)
	 */
	@Override
	public final void checkin(String checkinComment) throws FileException, AuthenticationException {
		if(!filePermissions().canCheckIn()) {
			writeDenied();
		}
		try{
			impl.checkin(checkinComment);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}

	/**
	 * @throws WebdavFileException 
	 * @see WebdavFileRef#checkout()
	 */
	@Override
	public final void checkout() throws FileException, AuthenticationException  {
		// normally you can only check out Files that you can lock
		if(!filePermissions().canLock()) {
			writeDenied();
		}
		try{
			impl.checkout();
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}

	/**
	 * @throws WebdavFileException 
	 * @see WebdavFileRef#uncheckout()
	 */
	@Override
	public final void uncheckout() throws FileException, AuthenticationException  {
		if(!filePermissions().canCancelCheckout()) {
			writeDenied();
		}
		try{
			impl.uncheckout();
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}

	/**
	 * @throws WebdavFileException 
	 * @see WebdavFileRef#proppatch(String, String)
	 */
	@Override
	public void proppatch(String name, String value) throws FileException, AuthenticationException  {
		// Setting a property and updating the description are both gated by canEdit.
		if(!filePermissions().canEdit()) {
			writeDenied();
		}
		try{
			impl.proppatch(name, value);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}


	/**
	 * @see WebdavFileRef#updateDescription(String)
	 */
	@Override
	public final void updateDescription(String caption) throws FileException, AuthenticationException {
		if (!filePermissions().canEdit()) {
			writeDenied();
		}
		try {
			impl.updateDescription(caption);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}

	/**
	 * @throws WebdavFileException 
	 * @see WebdavFileRef#versionControl()
	 */
	@Override
	public void versionControl() throws FileException, AuthenticationException  {
		// Putting a file under version control needs the same canLock right as locking or checking
		// out.
		if(!filePermissions().canLock()) {
			writeDenied();
		}
		try{
			impl.versionControl();
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	/**
	 * @throws WebdavFileException 
	 * @see WebdavFileRef#search(String)
	 */
	@Override
	public final void search(String xml) throws FileException, AuthenticationException  {
		// Search is treated as a read, so a missing canSearchDirectory goes to readDenied rather
		// than writeDenied.
		if(!filePermissions().canSearchDirectory()) {
			readDenied();
		}
		try{
			impl.search(xml);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}

	@Override
	public final boolean put(FileInfo sourceFile, boolean versionControlRequested, boolean checkIn, String checkInComment) throws FileException, AuthenticationException {
		// A null sourceFile fails at once with a NullPointerException carrying the message "source
		// file", before checkPutX or any backend call.
		Objects.requireNonNull(sourceFile, "source file");
		
		checkPutX();
		
		try{
			// Returns impl's boolean result unchanged. Unlike the other methods, no separate
			// WebDAV branch exists here, so every FileManipulationException goes through
			// getFileException.
			return impl.put(sourceFile, versionControlRequested, checkIn, checkInComment);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}

	/**
	 * Passes this wrapper along with the caught exception, so the resulting WebdavFileException
	 * refers to this file reference.
	 */
	protected final WebdavFileException getWebdavFileException(WebdavFileManipulationException e) {
		return WebdavFileException.createInstanceWithSameResponseCode(e, this);
	}
}
