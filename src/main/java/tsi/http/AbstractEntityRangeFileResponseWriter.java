package tsi.http;

import javax.servlet.http.HttpServletResponse;

/**
 * Serves one inclusive byte range with status 206.
 */
public abstract class AbstractEntityRangeFileResponseWriter extends AbstractEntityFileResponseWriter
{

    protected final long startByte;
    protected final long endByte;

    protected AbstractEntityRangeFileResponseWriter(long startByte, long endByte)
    {
        this.startByte = startByte;
        this.endByte = endByte;
    }

    @Override
    protected final int getStatusCode()
    {
        return HttpServletResponse.SC_PARTIAL_CONTENT;
    }

    @Override
    protected final void setOtherEntityHeaders(TsiServletResponse res, Servable source)
    {
        res.setContentLengthLong(getContentLength());

        // Both bounds are inclusive and the total is the full source size, e.g. bytes 0-99/1000 for the
        // first 100 bytes.
        res.setHeader("Content-Range","bytes "+startByte+"-"+endByte+"/"+source.getByteSize());
    }

    /**
     * Both ends of the range are inclusive.
     */
    protected final long getContentLength()
    {
        // Inclusive bounds add one: 0 to 99 gives 100.
        return endByte - startByte + 1;
    }

}
