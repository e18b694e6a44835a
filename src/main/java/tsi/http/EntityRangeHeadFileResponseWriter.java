package tsi.http;

/**
 * For HEAD requests of a byte range: the same headers as the ranged GET, but no body.
 */
public final class EntityRangeHeadFileResponseWriter extends AbstractEntityRangeFileResponseWriter
{

    public EntityRangeHeadFileResponseWriter(long startByte, long endByte)
    {
        super(startByte, endByte);
    }

    @Override
    protected final void writeEntityBody(TsiServletResponse res, Servable source)
    {
        // no body
    }

}
