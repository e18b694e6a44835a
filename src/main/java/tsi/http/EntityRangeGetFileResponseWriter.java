package tsi.http;

import com.bralatix.sdk.TractionRuntimeException;

import java.io.IOException;

/**
 * For GET requests of a byte range: writes the bytes from startByte to endByte (both inclusive).
 */
public final class EntityRangeGetFileResponseWriter extends AbstractEntityRangeFileResponseWriter
{

    public EntityRangeGetFileResponseWriter(long startByte, long endByte)
    {
        super(startByte, endByte);
    }

    @Override
    protected final void writeEntityBody(TsiServletResponse res, Servable source) throws IOException, TractionRuntimeException
    {
        writeEntityBody(res, source, startByte, getContentLength());
    }

}
