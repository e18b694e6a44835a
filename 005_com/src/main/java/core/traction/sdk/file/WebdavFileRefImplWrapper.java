/*
 * Adds the WebDAV operations to FileRefImplWrapper. Each method checks one permission, delegates
 * to the implementation and converts its failures. WebdavFileManipulationException becomes a
 * WebdavFileException that keeps its status code, and any other FileManipulationException becomes
 * a plain FileException. lock, checkout and versionControl share canLock, proppatch and
 * updateDescription share canEdit, and search is the only read check.
 */
package core.traction.sdk.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.WebdavFileException;
import com.bralatix.sdk.file.WebdavFileRef;

public class WebdavFileRefImplWrapper
	extends FileRefImplWrapper<WebdavFileRefImpl>
	implements WebdavFileRef
{
	public WebdavFileRefImplWrapper(WebdavFileRefImpl impl) {
		super(impl);
	}
	
	@Override
	public final void lock(int timeoutSeconds)
		throws FileException, AuthenticationException
	{
		// The same canLock permission also guards checkout and versionControl.
		if (!filePermissions().canLock()) {
			writeDenied();
		}
		
		try {
			impl.lock(timeoutSeconds);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	@Override
	public final void unlock(boolean steal)
		throws FileException, AuthenticationException
	{
		if (!filePermissions().canUnlock()) {
			writeDenied();
		}
		
		try {
			impl.unlock(steal);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	@Override
	public final void stealLock(int timeoutSeconds)
		throws FileException, AuthenticationException
	{
		// Needs only canStealLock, even though the implementation's default unlocks and then locks
		// again.
		if (!filePermissions().canStealLock()) {
			writeDenied();
		}
		
		try {
			impl.stealLock(timeoutSeconds);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	@Override
	public final void checkin(String checkinComment)
		throws FileException, AuthenticationException
	{
		// A null comment is passed through unchanged.
		if (!filePermissions().canCheckIn()) {
			writeDenied();
		}
		
		try {
			impl.checkin(checkinComment);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	@Override
	public final void checkout()
		throws FileException, AuthenticationException
	{
		if (!filePermissions().canLock()) {
			writeDenied();
		}
		
		try {
			impl.checkout();
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	@Override
	public final void uncheckout()
		throws FileException, AuthenticationException
	{
		// Cancelling a checkout has its own permission, separate from canLock.
		if (!filePermissions().canCancelCheckout()) {
			writeDenied();
		}
		
		try {
			impl.uncheckout();
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	@Override
	public void proppatch(String name, String value)
		throws FileException, AuthenticationException
	{
		// Editing permission guards both property patches and description updates.
		if (!filePermissions().canEdit()) {
			writeDenied();
		}
		
		try {
			impl.proppatch(name, value);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	@Override
	public final void updateDescription(String description)
		throws FileException, AuthenticationException
	{
		if (!filePermissions().canEdit()) {
			writeDenied();
		}
		
		try {
			impl.updateDescription(description);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	@Override
	public void versionControl()
		throws FileException, AuthenticationException
	{
		if (!filePermissions().canLock()) {
			writeDenied();
		}
		
		try {
			impl.versionControl();
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	@Override
	public final void search(String xml)
		throws FileException, AuthenticationException
	{
		// A denial here is reported as a read denial, unlike every other operation in this class.
		if (!filePermissions().canSearchDirectory()) {
			readDenied();
		}
		
		try {
			impl.search(xml);
		} catch (WebdavFileManipulationException e) {
			throw getWebdavFileException(e);
		} catch (FileManipulationException e) {
			throw getFileException(e);
		}
	}
	
	protected final WebdavFileException getWebdavFileException(
		WebdavFileManipulationException e)
	{
		// Keeps the status code from the WebDAV failure and ties it to this reference.
		return WebdavFileException.createInstanceWithSameResponseCode(e, this);
	}
}
