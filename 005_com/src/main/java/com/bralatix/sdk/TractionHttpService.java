package com.bralatix.sdk;

import com.google.common.annotations.Beta;

import java.io.IOException;

/**
 * Helper services for handling an HTTP request from SDK-based code.
 * <p>
 * This interface has no dependencies on any servlet APIs.
 */
@Beta
public interface TractionHttpService
{
    /**
     * Initializes the request.
     * <p>
     * @param req the request to initialize
     */
    void initializeRequest(TractionRequest req);
    
    /**
     * Creates the {@link Context} to use for a request.
     * @return the context to use for this request
     */
    Context createContext(TractionRequest req, TractionResponse resp) throws IOException;
}
