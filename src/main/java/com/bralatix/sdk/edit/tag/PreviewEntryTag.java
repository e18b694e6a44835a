package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.PersonalDraftLoadFailedException;
import com.bralatix.sdk.query.tag.JournalRequestTag;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.ResourceUtil;

import java.io.IOException;

/**
 * The simple preview operation: once the draft data has been set up,
 * build a preview of the entry and set it on the scope.
 * <p>
 * The work is spread across two methods for subclasses to override:
 * {@link #setup(Scope)} and {@link #getPreview(Scope, Object)}.
 */
public abstract class PreviewEntryTag<D> extends ConditionalWithResourcesTag
{

	/*--------------------------------------------------------- Constructor */

    private final JournalRequestTag journalRequestTag;

    /**
     * Wraps the journal request's resource so that repeated close calls reach the SDK at most
     * once.
     */
    private static final class Result implements Resource
    {
        private final LoadAttemptResult wrappedResult;

        // if we have already attempted to close this resource, don't bother hitting the SDK again.
        private boolean closed = false;

        private Result(LoadAttemptResult wrappedResult)
        {
            this.wrappedResult = wrappedResult;
        }

        @Override
        public final boolean isOpen()
        {
            return !closed;
        }

        @Override
        public final void close()
        {
            if (!closed) {
                // this is why we can't just use the wrapped result, and call close()
                // every time the caller wants to close this Resource: we don't want to
                // hit the SDK on close again
                closed = true;
                // A failed load has no resource to close, so only successful results are closed.
                if (wrappedResult.wasSuccessful()) {
                    wrappedResult.getResource().close();
                }
            }
        }
    }

	/**
	 * @param config configuration data for the tag.
	 */
	public PreviewEntryTag(Configuration config)
	{
		super(config);
		// The inner journal request tag is fed the same filename, line number and attributes as
		// this tag, so its errors and settings match.
		this.journalRequestTag = new JournalRequestTag(config);
	}

    /**
     * Propagates the call to the internal JournalRequestTag.
     *
     * @see com.bralatix.sdk.InternallyVisible#setFilename(java.lang.String)
     */
    @Override
    public void setFilename(String filename)
    {
        super.setFilename(filename);
        journalRequestTag.setFilename(filename);

    }

    /**
     * Propagates the call to the internal JournalRequestTag.
     *
     * @see com.bralatix.sdk.InternallyVisible#setLineNumber(int)
     */
    @Override
    public void setLineNumber(int n)
    {
        super.setLineNumber(n);
        journalRequestTag.setLineNumber(n);
    }

    /**
     * Propagates to the internal <code>JournalRequestTag</code>.
     *
     * @see com.bralatix.sdk.sdl.Tag#addAttribute(com.bralatix.sdk.sdl.Attribute)
     */
    @Override
    public void addAttribute(Attribute attr)
    {
        super.addAttribute(attr);
        journalRequestTag.addAttribute(attr);
    }

	/*------------------------------------------------------------- Methods */

	/**
	 * This implementation returns the results of the encapsulated 
	 * {@link JournalRequestTag}s tryToLoadResource(). 
	 *  
	 * @see com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag#tryToLoadResource(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public final Resource.LoadAttemptResult tryToLoadResource(Scope scope)
	{
	    D data;
	    Resource.LoadAttemptResult jreqResult;
	    try {
	        // Setup must run before the journal request is loaded; any failure here returns before
	        // a resource exists, so nothing needs closing.
	        data = setup(scope);

	        jreqResult = journalRequestTag.tryToLoadResource(scope);
	        if (!jreqResult.wasSuccessful()) {
	            // Thrown inside the try so it is caught below as a TractionRuntimeException and
	            // reported as a SETUP failure.
	            throw new ConfigurationException("Failed to set up and modify the journal request for this preview.");
	        }
	    } catch (AuthenticationException | IOException exc) {
	        return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP, new MessageException(exc));
	    } catch (TractionRuntimeException exc) {
	        return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP, exc);
	    } catch (RuntimeException exc) {
	        // Wrap unexpected run time exceptions in a TractionRuntimeException
	        return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP, TractionRuntimeException.fromException(exc));
	    }
	    
	    Entry preview;
	    // From here on the journal request resource is open, so every failure path closes it
	    // before returning.
	    try {
	        preview = getPreview(scope, data);
	    } catch (AuthenticationException | PersonalDraftLoadFailedException exc) {
	        jreqResult.getResource().close();
	        return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN, new MessageException(exc));
	    } catch (TractionRuntimeException exc) {
	        jreqResult.getResource().close();
	        return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN, exc);
	    } catch (RuntimeException exc) {
	        // Wrap unexpected run time exceptions in a TractionRuntimeException
	        jreqResult.getResource().close();
	        return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN, TractionRuntimeException.fromException(exc));
	    }
        // Only reached on success; the returned resource owns the journal request and closes it
        // once.
        scope.setCurrentEntry(preview);

	    return ResourceUtil.createSuccessfulResult(new Result(jreqResult));        	
	}

    /**
     * This is the first of two calls that the implementation of this method will
     * make to the SDK.
     * <p>
     * Here, you will set any data on the Scope that you wish to be available to the
     * xsl that will eventually format the preview content.
     * <p>
     * It is expected that after this call returns successfully that the data returned
     * by this call will subsequently appear on the scope in order show that the data
     * has been successfully loaded.
     * 
     * @param scope The scope in which the variables will eventually appear.
     * @return an instance of whatever processed data will be necessary in subsequent calls
     * to this method. The data returned from here will be supplied to you in {@link #getPreview(Scope, Object)}.
     * @throws IOException if there is an underlying reason;
     * @throws AuthenticationException if the authenticated user is lacking the rights to perform this operation.
     * May be thrown directly or wrapped in one of the TractionRuntimeException subclasses.
     */
    protected abstract D setup(Scope scope)
        throws IOException, AuthenticationException;

    /**
     * This is the second of the two calls to the SDK that this tag implementation
     * makes.
     * <p>
     * This call allows the implementation to get the actual preview entry.
     * 
     * @param scope the Scope in which the preview will be used, upon which the implementation
     * may wish to set additional data, known only once the preview has been built.
     * @param data data necessary to perform a successful preview of the entry in question,
     * as returned by a previous call to {@link #setup(Scope)}.
     * @return the preview, which is set as the current entry on the scope.
     * 
     * @throws PersonalDraftLoadFailedException if the draft could not be loaded (and therefore cannot be previewed)
     * @throws AuthenticationException if the authenticated user is lacking the rights to perform this operation.
     * May be thrown directly or wrapped in one of the TractionRuntimeException subclasses.
     */
    protected abstract Entry getPreview(Scope scope, D data)
        throws PersonalDraftLoadFailedException, AuthenticationException;

}
