/*
 * Servlet for external identity service token handling that passes its HTTP service and user
 * directory lookups to its base class. It resolves no target for any request and does nothing when
 * asked to handle one.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.http.TractionHttpService;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.ServletException;

/**
 * Token handler servlet for external identity services. It currently
 * resolves no target and handles no requests.
 */
public final class ExternalIdentityServiceTokenHandlerServlet
        extends AbstractExternalIdentityServiceHelperServlet<TargetIdentityServiceTokenHandler> {
    
    /** Constructor. */
    public ExternalIdentityServiceTokenHandlerServlet(TractionHttpService httpService, Supplier<? extends UserDirectory> currentUserDirectory, Function<String, ? extends UserDirectory> testingUserDirectories) {
        // The current directory supplier and the name-keyed testing directory lookup are passed on
        // unchanged, and this class keeps no state of its own.
        super(httpService, currentUserDirectory, testingUserDirectories);
    }

    @Override
    protected final TargetIdentityServiceTokenHandler getTarget(TractionRequest request) {
        // Returns null for every request, whatever its path or parameters.
        return null;
    }

    /**
     * The body is empty, so a call leaves the response untouched and throws nothing.
     */
    @Override
    protected final void doSupportedRequest(TractionRequest request, TractionResponse response, TargetIdentityServiceTokenHandler target) throws ServletException, IOException {
    }
    
}
