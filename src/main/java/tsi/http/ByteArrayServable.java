/*
 * Serves a byte array held in memory. The size is the array length, and every stream is a new
 * reader over that same array. Timestamp, name and cacheability are fixed at construction.
 */
package tsi.http;

import com.bralatix.sdk.util.Timer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayServable extends AbstractServable
{

    /**
     * The reference is stored as given, so later changes to the array change both the served
     * content and getByteSize.
     */
    protected final byte[] bytes;
    protected final long lastModified;
    protected final String fileName;

    private final boolean clientCacheable;

    public ByteArrayServable(byte[] bytes, long lastModified, String fileName, boolean clientCacheable)
    {
        // Without a timer argument, the no-op timer is used.
        this(bytes,lastModified,fileName,clientCacheable,Timer.NO_OP);
    }

    public ByteArrayServable(byte[] bytes, long lastModified, String fileName, boolean clientCacheable, Timer timer)
    {
        super(timer);
        this.bytes = bytes;
        this.lastModified = lastModified;
        this.fileName = fileName;
        this.clientCacheable = clientCacheable;
    }

    @Override
    public final long getByteSize()
    {
        return bytes.length;
    }

    @Override
    public final long getLastModified()
    {
        return lastModified;
    }

    @Override
    public final boolean isCacheableByClient()
    {
        return clientCacheable;
    }

    @Override
    protected final String getFileName()
    {
        return fileName;
    }

    /**
     * Identity is the file name plus "[in-memory]", and equals does not compare bytes: two
     * instances with the same name, length, timestamp and cacheability are equal even if their
     * contents differ.
     */
    @Override
    protected final Object getIdentity()
    {
        //TODO Figure out a better identifier for an in-memory ByteArrayServable
        return fileName+"[in-memory]";
    }

    @Override
    protected final InputStream createInputStream()
    {
        // Each call starts a fresh stream at offset zero.
        return new ByteArrayInputStream(bytes);
    }

}
