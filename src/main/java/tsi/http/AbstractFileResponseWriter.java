/*
 * Writes a servable source as an HTTP response using a fixed sequence inside the source's timer.
 * The sequence is: Accept-Ranges header, status code, entity headers, entity body, then flush and
 * close of the output stream. Status and headers come before the body because writing the body can
 * commit the response. Subclasses supply the status, entity headers and body.
 */
package tsi.http;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractFileResponseWriter implements FileResponseWriter
{

    /**
     * Forces the {@link OutputStream} to flush and closes it.
     */
    public static final void flushAndClose(TsiServletResponse res) throws IOException
    {
        final OutputStream out = res.getOutputStream();
        out.flush();
        out.close();
    }

    @Override
    public final void write(TsiServletResponse res, Servable source) throws IOException, TractionRuntimeException
    {
        // try-with-resources stops the timer even when a header or body step throws.
        try (Resource runningTimer = source.startTimer())
        {
            setUniversalHeaders(res);
            res.setStatus(getStatusCode());
            setEntityHeaders(res, source);
            writeEntityBody(res, source);
            flushAndClose(res);
        }
    }

    private final void setUniversalHeaders(TsiServletResponse res)
    {
        // Range support is advertised on every response, including full 200 responses, so clients
        // learn they may request byte ranges.
        res.setHeader("Accept-Ranges", "bytes");
    }

    protected abstract int getStatusCode();

    protected abstract void writeEntityBody(TsiServletResponse res, Servable source) throws IOException, TractionRuntimeException;

    /**
     * This is where entity headers should be set.
     */
    protected abstract void setEntityHeaders(TsiServletResponse res, Servable source);

}
