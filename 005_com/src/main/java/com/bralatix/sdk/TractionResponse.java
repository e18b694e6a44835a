package com.bralatix.sdk;

import com.bralatix.sdk.props.PropStore;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * A specialized version of the HttpServletResponse which allows generic connectors to produce
 * content and allow users to augment or suppress messages generated in the various output
 * streams.
 *
 *
 *
 */
public interface TractionResponse extends HttpServletResponse {

    /**
     * Sends a redirect to the client.
     *
     * @param location
     * @param permanent true for a permanent redirect
     * @throws IOException
     */
    public void sendRedirect(String location, boolean permanent) throws IOException;

    /**
     * Send a redirect.
     *
     * @param _location a relative path from the server root.
     */
    public void sendInternalRedirect(String _location) throws IOException;

    /**
     * Used to tell the connector that output is to be generated using an OutputStream.
     *
     * @return a non-null TractionOutputStream
     * @see OutputStream
     */
    public TractionOutputStream getTractionOutputStream();

    /**
     * Return the headers as a PropStore.
     *
     * @return a (possibly non-populated) propstore
     */
    public PropStore getHeadersAsPropStore();

    /**
     * Used to tell the connector that output is to be generated using a usual PrintWriter or similar
     * character generator.
     *
     * @return a non-null TractionWriter
     * @see Writer
     */
    public TractionWriter getTractionWriter();

    /**
     * Return true if the response is currently writing, either using an OutputStream or a Writer.
     *
     * @return true if an output stream has been retrieved
     */
    public boolean isWriting();

    /**
     * Returns the text associated with an HTTP status code, i.e "OK"
     * @return the status code's reason as a string
     * @see javax.servlet.http.HttpServletResponse
     */
    public String getReason();

    /**
     * @param fileName
     * @param contentType
     */
    public void setDefaultDownloadHeaders(String fileName, String contentType);

    /**
     * Returns the type of fully qualified URL that this response produces for both
     * relative and absolute URLs.
     *
     * @see com.bralatix.sdk.TractionUrlGenerator#FQURL_PRODUCTION_CDD_IMPLIES_NATO
     * @see com.bralatix.sdk.TractionUrlGenerator#FQURL_PRODUCTION_CDD_IMPLIES_WORLD
     * @see com.bralatix.sdk.TractionUrlGenerator#FQURL_PRODUCTION_NATO_TO_WORLD
     * @return
     */
    public int getFqUrlMode();
}
