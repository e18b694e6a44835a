package com.bralatix.sdk.config;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.http.RequestHandler;

/**
 * Provides access to {@link RequestHandler} instances which handle requests in the REST
 * API.
 */
@Beta
public interface RestFactory {

    /**
     * @return the handler for a portion of the API, or {@code null} if there is none
     */
    RequestHandler getHandler(Context context);

}
