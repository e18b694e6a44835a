/*
 * Puts a permission gate in front of a FileRefImpl and exposes it as a FileRef. Each operation
 * first checks the impl's FilePermissions for the right capability and reports a denial through
 * FilePermissionStatus for the context's user. It then delegates to impl and turns any
 * FileManipulationException into a FileException. Closing runs a cleanup action registered in the
 * constructor for this wrapper and impl.
 */
package core.traction.sdk.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.util.JavaUtil;

import core.traction.sdk.security.FilePermissionStatus;

import java.lang.ref.Cleaner;
import java.util.Objects;

import tsi.sdk.Context_;

public class FileRefImplWrapper<F extends FileRefImpl> implements FileRef
{
    /**
     * Every call and every permission check goes to this delegate, and moveFrom reads it from
     * another wrapper of the same class.
     */
    protected final F impl;
    private final Cleaner.Cleanable cleaner;
    
    
    public FileRefImplWrapper(F impl)
    {
        this.impl = impl;
        // The constructor registers the cleanup action, and close() runs it through this handle.
        this.cleaner = JavaUtil.registerCloseCleanerAction(this, impl);
    }
    
    
    @Override
    public final String getUri()
    { return impl.getUri(); }
    
	@Override
	public final boolean exists() throws AuthenticationException
	{
	    // The permission check runs before any delegation, so a denied caller never reaches impl.
	    checkCheckExistenceX();
		return impl.exists();
	}
	
	@Override
	public final File get() throws AuthenticationException, DocumentLoadFailedException
	{
	    checkGetX();
	    return impl.get();
	}
	
	@Override
	public final File get(CJournalRequest jrequest)
	throws AuthenticationException, DocumentLoadFailedException
	{
	    checkGetX();
	    return impl.get(jrequest);
	}

	@Override
	public final boolean mkdir() throws FileException, AuthenticationException
	{
	    checkMkdirX();
		
		// Only FileManipulationException is converted here, and AuthenticationException from the
		// check passes through unchanged.
		try
		{ return impl.mkdir(); }
		catch (FileManipulationException e)
		{ throw getFileException(e); }
	}
	
	@Override
	public final boolean mkdirs() throws FileException, AuthenticationException
	{
	    checkMkdirsX();
        
        try
        { return impl.mkdirs(); }
        catch (FileManipulationException e)
        { throw getFileException(e); }
    }
	
	@Override
	public final void put(FileInfo sourceFile) throws FileException, AuthenticationException
	{
	    // The null check comes before the permission check, so a null argument fails with
	    // NullPointerException even when put would be denied.
	    Objects.requireNonNull(sourceFile, "source file");
	    
	    checkPutX();
	    
	    try
	    { impl.put(sourceFile); }
	    catch (FileManipulationException e)
	    { throw getFileException(e); }
	}

	@Override
	public final FileRef rename(String newName) throws FileException, AuthenticationException
	{
	    Objects.requireNonNull(newName, "new name");
	    
	    checkRenameX();
		
		try
		{ return impl.rename(newName); }
		catch (FileManipulationException e)
		{ throw getFileException(e); }
	}

	@Override
	public final void moveFrom(FileRef sourceFile) throws FileException, AuthenticationException
	{
	    Objects.requireNonNull(sourceFile, "source file");
	    
	    // checkMoveX checks both the source's move right and this target's right to overwrite or
	    // create before anything is moved.
	    checkMoveX(sourceFile);
	    
	    // The cast assumes sourceFile is a FileRefImplWrapper, and checkMoveX has already made the
	    // same cast.
	    try
	    { impl.moveFrom(((FileRefImplWrapper<?>)sourceFile).impl); }
	    catch (FileManipulationException e)
	    { throw getFileException(e); }
	}

	@Override
	public final void delete() throws FileException, AuthenticationException
	{
	    checkDeleteX();
	    
	    try
	    { impl.delete(); }
	    catch (FileManipulationException e)
	    { throw getFileException(e); }
	}

	/**
	 * Cleaner.Cleanable.clean runs its action at most once, so calling close again does nothing
	 * more.
	 */
	@Override
	public final void close()
	{ cleaner.clean(); }
	
	
	protected final void checkCheckExistenceX() throws AuthenticationException
    {
        if (!filePermissions().canCheckExistence())
            readDenied();
    }

    protected final void checkGetX() throws AuthenticationException
    {
        if (!filePermissions().canRead())
            readDenied();
    }

    protected final void checkMkdirX() throws AuthenticationException
    {
        if (!filePermissions().canCreateDirectory())
            writeDenied();
    }
    
    protected final void checkMkdirsX() throws AuthenticationException
    {
        if (!filePermissions().canCreateDirectory())
            writeDenied();
    }
    
    protected final void checkPutX() throws AuthenticationException
    {
        if (!filePermissions().canPut())
            writeDenied();
    }

    protected final void checkRenameX() throws AuthenticationException
    {
        if (!filePermissions().canRename())
            writeDenied();
    }
    
    protected final void checkMoveX(FileRef sourceFile) throws AuthenticationException
    {
        // The move right is read from the source wrapper's permissions, not from this target's.
        if (!((FileRefImplWrapper<?>)sourceFile).filePermissions().canMove())
            writeDenied();
        
        // If the target already exists, the move overwrites it, so edit permission on the target
        // is required.
        if(impl.exists())  // overwrite -- this is THE FileRef
        {
            if (!filePermissions().canEdit())
                writeDenied();
        }
        else
        {
            // A new target is allowed if either right is present. With put but no create-directory
            // the check passes, and with neither it is denied.
            if (!filePermissions().canCreateDirectory() && !filePermissions().canPut())
                writeDenied();
        }
    }
    
    protected final void checkDeleteX() throws AuthenticationException
    {
        if (!filePermissions().canDelete())
            eraseDenied();
    }
	
	/**
	 * Each check asks impl again, so a check sees the permissions impl holds at that moment rather
	 * than a copy kept by the wrapper.
	 */
	protected final FilePermissions filePermissions()
	{ return impl.getFilePermissions(); }
	
    protected final Context_ ctx()
    { return impl.getContext(); }
    
	protected final void readDenied() throws AuthenticationException
	{ FilePermissionStatus.READ_DENIED.throwException(ctx().getUser()); }
	
	protected final void writeDenied() throws AuthenticationException
	{ FilePermissionStatus.WRITE_DENIED.throwException(ctx().getUser()); }
	
	protected final void eraseDenied() throws AuthenticationException
	{ FilePermissionStatus.ERASE_DENIED.throwException(ctx().getUser()); }
	
	
	/**
	 * The FileException keeps the response code of the caught exception and names this wrapper as
	 * the file involved.
	 */
	protected final FileException getFileException(FileManipulationException e)
    { return FileException.createInstanceWithSameResponseCode(e, this); }
}
