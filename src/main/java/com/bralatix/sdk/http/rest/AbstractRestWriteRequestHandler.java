package com.bralatix.sdk.http.rest;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.http.MethodNotImplementedException;
import com.bralatix.sdk.http.RequestHandler;

import java.io.IOException;

/**
 * Abstract base class for {@link RequestHandler}s whose methods default
 * to throwing an {@link MethodNotImplementedException} but which may be
 * overridden selectively, retaining support of the parent
 * {@link ConfiguredElement} class.
 */
@Beta
public abstract class AbstractRestWriteRequestHandler
    extends ConfiguredElement
    implements RequestHandler
{
    /**
     * Construct an instance from required configuration resources.
     * 
     * @param config
     *     shared configuration
     */
    public AbstractRestWriteRequestHandler(Configuration config)
    {
        super(config);
    }

    /**
     * Every HTTP method defaults to throwing MethodNotImplementedException, so a subclass
     * overrides only the verbs it handles. Verbs it leaves alone still fail explicitly rather than
     * doing nothing.
     */
    @Override
    public void head(Context context)
        throws
            TractionException,
            IOException
    {
        // Without an override, HEAD is rejected outright.
        throw new MethodNotImplementedException();
    }

    @Override
    public void get(Context context)
        throws
            TractionException,
            IOException
    {
        throw new MethodNotImplementedException();
    }

    @Override
    public void post(Context context)
        throws
            TractionException,
            IOException
    {
        throw new MethodNotImplementedException();
    }

    @Override
    public void put(Context context)
        throws
            TractionException,
            IOException
    {
        throw new MethodNotImplementedException();
    }

    @Override
    public void delete(Context context)
        throws
            TractionException,
            IOException
    {
        throw new MethodNotImplementedException();
    }
}
