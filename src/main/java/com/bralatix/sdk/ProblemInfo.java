package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Scope;

/**
 * Information about a problem that occurred while handling a request.
 */
@Beta
public interface ProblemInfo {
    /**
     * Levels are listed from least to most severe, so code that compares ordinals depends on this
     * order.
     */
    public enum Level {
        IGNORE,
        REQUEST_READ_FAILURE,
        RESPONSE_WRITE_FAILURE,
        MESSAGE,
        ISSUE
    }

    Level getLevel();

    void log();

    /**
     * Retrieve the HTTP status code to be used for the error page of the request.
     */
    int getHttpResponseStatusCodeForErrorPage();

    /**
     * @return whether an error response should be generated for the request.
     */
    boolean shouldGenerateErrorResponse();

    Throwable getCause();

    Throwable getRootCause();

    String getErrorMessage();

    String getStackTrace();

    String getViewOrHandlerSpecification();

    String getRequestDataSerialization();

    /**
     * Prepares the given scope for rendering the server message page.
     */
    void modifyScopeForServerMessagePage(Scope activeScope, int viewStateFlags, int currentNavigationId);

    /**
     * Called when reporting the problem has itself failed.
     *
     * @param cause
     *                  the throwable that made the report fail
     */
    void onUnexpectedErrorReportFailure(Throwable cause);
}
