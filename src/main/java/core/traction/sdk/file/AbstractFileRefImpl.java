package core.traction.sdk.file;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.lang.ref.Cleaner;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.Strings;

import tsi.file.AbstractFileRepository;
import tsi.sdk.Context_;

public abstract class AbstractFileRefImpl implements FileRefImpl
{
	protected final Context_ ctx;
	protected final String   uriSpec;
	
	private FilePermissions filePermissions;
	private final Cleaner.Cleanable cleaner;
	
	
	public AbstractFileRefImpl(Context_ ctx, String uriSpec)
	{
		this.ctx = ctx;
		this.uriSpec = uriSpec;
		
		this.cleaner = JavaUtil.startMeterAndRegisterEndCleanupAction(this, Meter.sdkObjectFileRef);
	}
	
	
	private static final class RecreateDirectoryStructureCallbackException extends RuntimeException
	{
		private static final long serialVersionUID = -362147748027987613L;

		private RecreateDirectoryStructureCallbackException(Throwable cause)
		{
			super(cause);
		}
		
		/**
		 * Rethrows the exception's cause as a FileManipulationException.
		 * 
		 * @throws FileManipulationException	the cause itself, or a new one carrying the cause's message
		 */
		public final void throwException() throws FileManipulationException
		{
			final Throwable cause = getCause();
			
			if (cause instanceof FileManipulationException)
				throw (FileManipulationException)cause;
			else
				throw new FileManipulationException(cause.getMessage());
		}
	}
	
	private static final Permission[] fileRefPermissions()
	{
		return new Permission[] {Permission.READ, Permission.AUTHOR, Permission.EDIT};
	}
	
	/**
	 * Checks whether the specified user has any permission to the FileRef at the specified URI.
	 * 
	 * @param ctx	the Context_ of the user
	 * @param uri	the FileRef URI
	 * @throws AuthenticationException	if the user does not have any permission
	 */
	public static final void hasAnyFileRefPermission(Context_ ctx, String uri) throws AuthenticationException
	{
		AuthenticationException failure = null;
		
		for (Permission perm : fileRefPermissions())
			try
			{
				ctx.getSecurityManager().checkFileX(uri, perm);
				return;
			}
			catch (AuthenticationException e)
			{
				if (failure == null)
					failure = e;
			}
		
		if (failure != null)
			throw failure;
	}
	
	/**
	 * Checks whether the specified user has any permission to the FileRef at the specified URI.
	 * 
	 * @param ctx					the Context_ of the user
	 * @param uri					the FileRef URI
	 * @param specialPermissions	the File's special permissions
	 * @throws AuthenticationException	if the user does not have any permission
	 */
	public static final void hasAnyFileRefPermission(Context_ ctx, String uri, Set<FilePermission> specialPermissions)
	throws AuthenticationException
	{
		if (!specialPermissions.isEmpty())
			return;
		
		hasAnyFileRefPermission(ctx, uri);
	}
	
	/**
	 * Helper for {@link #copyDirectoryStructure(File)}.
	 */
	private final class RecreateDirectoryStructureCallback implements Consumer<File>
	{
		private final String baseSourceUri, baseDestinationUri;
			
		private RecreateDirectoryStructureCallback(String baseSourceUri)
		{
			this.baseSourceUri = baseSourceUri;
			this.baseDestinationUri = Strings.CS.removeEnd(getUri(), "/") + '/';
		}
			
		/**
		 * @throws RecreateDirectoryStructureCallbackException	to indirectly pass up any checked exception
		 */
		public final void accept(File sourceFile)
		{
			try
			{
				if (sourceFile.isDirectory())
						createDirectory(sourceFile);
					else
						putFile(sourceFile);
			}
			catch (Exception e)
			{
				throw new RecreateDirectoryStructureCallbackException(e);
			}
		}
		
		private final void createDirectory(File sourceDirectory)
		throws AuthenticationException, FileException
		{
			try(final FileRef newDirectory = getDestination(sourceDirectory))
			{
				newDirectory.mkdir();
			}
		}
			
		private final void putFile(File sourceFile)
		throws AuthenticationException, FileException
		{
			try(final FileRef newFile = getDestination(sourceFile))
			{
				newFile.put(sourceFile);
			}
		}
				
		private final FileRef getDestination(File file)
		throws AuthenticationException 
		{
			// Strip the base source path from the beginning.
			String relativePath = Strings.CS.removeStart(file.getPath(), baseSourceUri);
			// Strip any leading slash.
			String newUri = this.baseDestinationUri + Strings.CS.removeStart(relativePath, "/");
			// Perform a FileRef create, using the new URI.
			return ctx.getJournal().getFileRef(newUri);
		}
	}
	
	
	private boolean closed = false;
	
	
	@Override
	public final Context_ getContext()
    { return ctx; }

	@Override
	public final String getUri()
    { return uriSpec; }
    
    @Override
	public final FilePermissions getFilePermissions()
    {
        if(filePermissions == null)
        	filePermissions = getInitFilePermissions();
        return filePermissions;
    }
    
    protected FilePermissions getInitFilePermissions()
    {
        try
        {
            return get().getPermissions();
        }
        catch (AuthenticationException e)
        {
            Debug.logInfo(Debug.file, e, "Not allowed to retrieve a File for FileRefImpl " + this.getUri());
        }
        catch (DocumentLoadFailedException | FileNotFoundException e)
        {
            Debug.logWarning(Debug.file, e, "Failed to retrieve a file for FileRefImpl " + this.getUri());
        }

        return FilePermission.forSet(EnumSet.noneOf(FilePermission.class));
    }

    protected final void expireFilePermissions()
    { filePermissions = null; }

	/**
	 * Gets the URI of the directory that contains the file.
	 * 
	 * @return	the URI of the containing directory, or null if the URI contains no slash
	 */
	public final String getParentUri()
	{
		String ret = uriSpec;
		if(ret.endsWith("/"))
			ret = ret.substring(0, ret.length() - 1);
		
		final int lastSlash = ret.lastIndexOf('/');
		if(lastSlash == -1)
			return null;
		
		// Keep the trailing slash.
		return ret.substring(0, lastSlash + 1);
	}

	/**
	 * Creates this FileRefImpl, as a directory, and all ancestors that do not exist.
	 * 
	 * @see java.io.File#mkdirs()
	 */
	@CanIgnoreReturnValue
	public final boolean mkdirs() throws FileManipulationException
	{
		checkClosedWriteX();
		return mkdirsImpl();
	}

	/**
	 * @see java.io.File#mkdirs()
	 */
	@CanIgnoreReturnValue
	protected boolean mkdirsImpl()
	throws FileManipulationException
	{
	    if(exists())
		    return false;
	    
	    try(FileRefImpl parentRef = getParentFileRefImpl())
	    {
	        parentRef.mkdirs();
	    }
	        
	    if(mkdir())
	    {
	        expireFilePermissions();
	        return true;
	    }
	    
	    return false;
	}

	public final FileRefImpl getParentFileRefImpl()
	{ return AbstractFileRepository.getFileRefImpl(getParentUri(), this.ctx, EnumSet.of(FilePermission.CREATE_DIRECTORY)); }
	
    /**
     * Recreates the provided {@code File}'s directory structure.
     * 
     * @param sourceDirectory	the base source directory from which to recreate the directory structure
     * @throws FileManipulationException	if there is a failure..
     */
	protected final void copyDirectoryStructure(File sourceDirectory) throws FileManipulationException
    {
        // Create the starting directory at the repository.
        this.mkdirs();
        
        try
        {
            // The callback cannot throw checked exceptions, so it wraps them for rethrowing here.
            FileUtil.safelyTraverseChildren(sourceDirectory, new RecreateDirectoryStructureCallback(sourceDirectory.getPath()));
        }
        catch (RecreateDirectoryStructureCallbackException e)
        {
            e.throwException();
        }
    }
	
	
	@Override
	public final void close()
	{
	    if (!closed)
	    {
	        closed = true;
	        cleaner.clean();
	        
	        closeImpl();
	    }
	}
	
	public final File get(CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException
    {
        checkClosedReadX();
        Objects.requireNonNull(jrequest);

        return getContext().getJournal().getFile(getUri(), jrequest);
    }


    protected abstract void closeImpl();
	
	
	protected final void checkClosedReadX()
    {
       if (closed)
           throw new IllegalStateException("Closed");
    }
    
    protected final void checkClosedWriteX() throws FileManipulationException
    {
       if (closed)
           throw new FileManipulationException("Closed");
    }
}
