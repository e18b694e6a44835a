package tsi.http;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tsi.admin.ServerAdmin;

public abstract class AbstractEntityFileResponseWriter extends AbstractFileResponseWriter
{

    /**
     * Opens an InputStream for source, skips skipBytes bytes, then writes exactly bytesToWrite bytes from the current location
     * in the stream to the response entity body.
     */
    public static final void writeEntityBody(TsiServletResponse res, Servable source, long skipBytes, long bytesToWrite) throws IOException, TractionRuntimeException
    {
        final OutputStream out = res.getOutputStream();

        // The stream is closed by try-with-resources; the output stream is left open for the
        // caller to flush and close.
        try (final InputStream in = getInputStream(source, skipBytes))
        {
            final byte[] buf = new byte[10240];

            final long bytesToGo = bytesToWrite;
            long remain = bytesToGo;
            // The loop stops at end of stream even if bytes remain, so a short source yields a
            // shorter body than the declared length; the debug line reports the actual count.
            for (int len; remain > 0 && (len = read(in, buf)) != -1;)
            {
                // The last buffer may hold more than is still wanted; e.g. remain 100 with a
                // 10240-byte read writes only 100 bytes.
                if (len > remain)
                {
                    len = (int) remain;
                }
                remain -= len;
                out.write(buf, 0, len);
            }

            Debug.fileservlet.println("Wrote ",(bytesToGo - remain)," from ",source,
                                      " out of a requested ",source.getByteSize()," as the response entity body.");
        }
    }

    /**
     * Just sends and closes the response output stream.
     */
    public static final void sendNoEntityBody(TsiServletResponse res, Servable source) throws IOException
    {
        // Nothing is written, so the response ends with headers only.
        final OutputStream out = res.getOutputStream();
        out.flush();
        out.close();
    }

    /**
     * Wraps any failure opening the stream in a TractionRuntimeException so callers see one
     * exception type.
     */
    @VisibleForTesting
    protected static final InputStream getInputStream(Servable source, long skipBytes) throws TractionRuntimeException
    {
        final InputStream in;
        try
        {
            in = source.getInputStream();
        }
        catch (Exception e)
        {
            throw new TractionRuntimeException("Failed to retrieve an InputStream for the requested resource.",e);
        }

        //NB: Do not leak InputStreams beyond this point.
        try
        {
            if (skipBytes > 0)
            {
                // Skip is repeated until the full amount is skipped; only end of stream leaves it
                // short, which is logged.
                long actuallySkippedBytes = 0;
                while (actuallySkippedBytes < skipBytes)
                {
                    final long skipped = in.skip(skipBytes - actuallySkippedBytes);
                    if (skipped > 0)
                    {
                        actuallySkippedBytes += skipped;
                    }
                    else if (in.read() == -1)
                    {
                        break;
                    }
                    else
                    {
                        actuallySkippedBytes++;
                    }
                }
                if (actuallySkippedBytes != skipBytes)
                {
                    Debug.logWarning(Debug.fileservlet, new TractionRuntimeException("Could not skip "+skipBytes+"b from "+source), "Only skipped "+actuallySkippedBytes+" != "+skipBytes);
                }
            }

            return in;
        }
        catch (Exception e)
        {
            // Once the stream is open, every failure path must close it before rethrowing, because
            // the caller never receives it.
            IOUtil.close(in);
            throw new TractionRuntimeException("Failed to scan to the correct location in the InputStream for the requested resource range.",e);
        }
    }

    @VisibleForTesting
    protected static final int read(InputStream in, byte[] buf) throws TractionRuntimeException
    {
        try
        {
            // Returns -1 at end of stream, which ends the copy loop in writeEntityBody.
            return in.read(buf);
        }
        catch (Exception e)
        {
            throw new TractionRuntimeException("Failed to read from the InputStream for the requested resource.",e);
        }
    }

    /**
     * Basic headers always come first, then the subclass's; all must be set before the output
     * stream is opened.
     */
    @Override
    protected final void setEntityHeaders(TsiServletResponse res, Servable source)
    {
        setBasicEntityHeaders(res, source);
        setOtherEntityHeaders(res, source);
    }

    private final void setBasicEntityHeaders(TsiServletResponse res, Servable source)
    {
        if (source.isCacheableByClient())
        {
            // Used only for client-cacheable sources; the property file_cache_control overrides
            // the default max-age.
            final String cacheControl = SimpleProperties.loadString(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                                                                    "file_cache_control",
                                                                    "max-age=157680000");
            res.setHeader("Cache-Control",cacheControl);
        }

        //TODO check to see that the browser doesn't chop off milliseconds in the comparison.
        final long lastMod = source.getLastModified();
        // Sent for every source, cacheable or not.
        res.setDateHeader("Last-Modified",lastMod);

        res.setContentType(source.getContentType(),/*shouldAutocharset=*/true);
    }

    /**
     * This is where child classes should fill in any details required.
     * 
     * Watch out for any {@link IllegalStateException}s related to writing the HTTP headers 
     * once the response output stream has been opened.  See {@link javax.servlet.http.HttpServletResponse#isCommitted()}
     * and others.
     */
    protected abstract void setOtherEntityHeaders(TsiServletResponse res, Servable source);

}
