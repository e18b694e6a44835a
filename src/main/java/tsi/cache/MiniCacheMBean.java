package tsi.cache;

/**
 * JMX interface to {@link MiniCache}
 */
public interface MiniCacheMBean
{
    /**
     * The String getters return human-formatted sizes, and getByteSize returns the raw byte count.
     */
    String getSize();

    long getByteSize();

    String getCleanupExtra();

    String getCleanupThreshold();
}
