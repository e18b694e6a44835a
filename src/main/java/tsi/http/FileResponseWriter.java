package tsi.http;

import com.bralatix.sdk.PreConditionFailedMessageException;
import com.bralatix.sdk.TractionRuntimeException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the response for a {@link Servable}.
 */
public interface FileResponseWriter
{
    /**
     * A file response writer which produces a 304 response.
     */
    public static final FileResponseWriter NOT_MODIFIED_RESPONSE_WRITER = new AbstractFileResponseWriter()
    {
        @Override
        protected final void setEntityHeaders(TsiServletResponse res, Servable source)
        {
            // A 304 repeats the Vary and Last-Modified headers so caches can keep matching the
            // entry they already hold.
            res.setHeader("Vary", "Accept-Encoding, User-Agent");
            res.setDateHeader("Last-Modified", source.getLastModified());
        };

        @Override
        protected final int getStatusCode()
        {
            return HttpServletResponse.SC_NOT_MODIFIED;
        }

        @Override
        protected void writeEntityBody(TsiServletResponse res, Servable source)
        {
            // no body for 'not-modified' response
        }
    };

    /**
     * Produces no output itself; the exception it throws carries the 412 outcome to the caller.
     */
    public static final FileResponseWriter PRECONDITION_FAILED_RESPONSE_WRITER = new FileResponseWriter()
    {
        @Override
        public final void write(TsiServletResponse res, Servable source) throws PreConditionFailedMessageException
        {
            throw new PreConditionFailedMessageException("The resource has been modified.");
        }
    };

    /**
     * For HEAD requests: the same headers as a full GET, but no body.
     */
    public static final FileResponseWriter FULL_ENTITY_HEAD_FILE_RESPONSE_WRITER = new AbstractFullEntityFileResponseWriter()
    {
        @Override
        protected final void writeEntityBody(TsiServletResponse res, Servable source)
        {
            // no body
        }
    };

    public static final FileResponseWriter FULL_ENTITY_GET_FILE_RESPONSE_WRITER = new AbstractFullEntityFileResponseWriter()
    {
        @Override
        protected final void writeEntityBody(TsiServletResponse res, Servable source) throws IOException, TractionRuntimeException
        {
            writeFullEntityBody(res, source);
        }
    };

    /**
     * Writes the response for the file to be handled.
     *
     * @param res the response to write the file's info to
     * @param source the file to send to the client
     * @throws IOException if writing the response fails
     * @throws TractionRuntimeException if writing the response fails
     */
    public void write(TsiServletResponse res, Servable source) throws IOException, TractionRuntimeException;
}
