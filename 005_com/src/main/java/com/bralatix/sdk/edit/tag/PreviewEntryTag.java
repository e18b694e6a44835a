/*
 * Builds a preview of an item that a subclass chooses, in three stages: setup, then loading the
 * private JournalRequestTag's resource, then getPreview, whose entry becomes the scope's current
 * entry. The inner tag receives the same configuration, filename, line number and attributes as
 * this tag, so template attributes reach it too. Failures in the first two stages report SETUP and
 * failures in getPreview report OPEN. On success the returned Result owns the journal request
 * resource.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.query.tag.JournalRequestTag;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.ResourceUtil;

import java.io.IOException;

/**
 * Displays a preview of the draft set up by the subclass.
 * 
 * Subclasses handle which draft to preview.
 */
public abstract class PreviewEntryTag<D> extends ConditionalWithResourcesTag
{
    /**
     * This tag is kept in step through the overrides below, and its loaded resource stays open
     * until the returned Result is closed.
     */
    private final JournalRequestTag journalRequestTag = new JournalRequestTag();

    @Override
    public void setConfiguration(Configuration configuration)
    {
        super.setConfiguration(configuration);
        journalRequestTag.setConfiguration(configuration);
    }

    @Override
    public void setFilename(String filename)
    {
        super.setFilename(filename);
        journalRequestTag.setFilename(filename);
    }

    @Override
    public void setLineNumber(int lineNumber)
    {
        super.setLineNumber(lineNumber);
        journalRequestTag.setLineNumber(lineNumber);
    }

    @Override
    public void addAttribute(Attribute attribute)
    {
        super.addAttribute(attribute);
        journalRequestTag.addAttribute(attribute);
    }

    @Override
    public final Resource.LoadAttemptResult tryToLoadResource(Scope scope)
    {
        D data = null;
        Resource.LoadAttemptResult jreqResult = null;
        try
        {
            // setup runs before the journal request loads, so a setup failure never leaves a
            // resource open.
            data = setup(scope);
            jreqResult = journalRequestTag.tryToLoadResource(scope);
            // A failed load carries no resource to close, so it becomes an unchecked
            // ConfigurationException and lands in the SETUP catches below.
            if (!jreqResult.wasSuccessful())
                throw new ConfigurationException("Failed to set up and modify the journal request for this preview.");
        }
        catch (AuthenticationException | IOException e)
        {
            return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP, new MessageException(e));
        }
        catch (TractionRuntimeException e)
        {
            return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP, e);
        }
        catch (RuntimeException e)
        {
            return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP,
                    TractionRuntimeException.fromException(e));
        }

        // From here the journal request resource is open, so each failure path closes it before
        // returning an OPEN failure.
        Entry preview = null;
        try
        {
            preview = getPreview(scope, data);
        }
        catch (AuthenticationException | IOException e)
        {
            jreqResult.getResource().close();
            return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN, new MessageException(e));
        }
        catch (TractionRuntimeException e)
        {
            jreqResult.getResource().close();
            return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN, e);
        }
        catch (RuntimeException e)
        {
            jreqResult.getResource().close();
            return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN,
                    TractionRuntimeException.fromException(e));
        }
        scope.setCurrentEntry(preview);
        // The Result takes ownership of the journal request resource, and the caller releases it
        // by closing the Result.
        return ResourceUtil.createSuccessfulResult(new Result(jreqResult));
    }

    /**
     * The value returned here is passed unchanged to getPreview as its item.
     */
    protected abstract D setup(Scope scope) throws IOException, AuthenticationException;

    protected abstract Entry getPreview(Scope scope, D item) throws IOException, AuthenticationException;

    // Private

    private static final class Result implements Resource
    {
        private final LoadAttemptResult wrappedResult;
        /**
         * isOpen reports this flag and not the wrapped resource's own state.
         */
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
            // The flag makes close idempotent, so the wrapped resource is closed at most once
            // however many times close is called.
            if (!closed)
            {
                closed = true;
                if (wrappedResult.wasSuccessful())
                    wrappedResult.getResource().close();
            }
        }
    }
}
