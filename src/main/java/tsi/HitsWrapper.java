package tsi;

import java.util.Hashtable;

/**
 * This is a container class wrapping a hit table keyed by fqid
 */
final class HitsWrapper
{
    /**
     * Keyed by fqid.
     */
    Hashtable<Long, Long> hits;
}
