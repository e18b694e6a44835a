/*
 * Serves the whole source with 200 OK, declaring Content-Length as the full byte size.
 */
package tsi.http;

import com.bralatix.sdk.TractionRuntimeException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public abstract class AbstractFullEntityFileResponseWriter extends AbstractEntityFileResponseWriter
{

    public static final void writeFullEntityBody(TsiServletResponse res, Servable source) throws IOException, TractionRuntimeException
    {
        // Skipping zero bytes and asking for getByteSize bytes makes, for example, a 1000-byte
        // source produce exactly the 1000 bytes declared in Content-Length.
        AbstractEntityFileResponseWriter.writeEntityBody(res, source, /*skipBytes=*/0, source.getByteSize());
    }

    @Override
    protected final int getStatusCode()
    {
        return HttpServletResponse.SC_OK;
    }

    @Override
    protected final void setOtherEntityHeaders(TsiServletResponse res, Servable source)
    {
        res.setContentLengthLong(source.getByteSize());
    }
}
