/*
 * Holds a snapshot of principal metadata in final fields: its encoding parts, collection type, raw
 * property map and the time it was last refreshed. The factories build it from explicit values or
 * from a stored record. When no data is present, they substitute an empty map dated
 * Principal.NEVER_REFRESHED. Expiry is judged by comparing that date with a caller-supplied
 * maximum age. The with-methods return new instances instead of changing this one, so an
 * instance's fields never change after construction.
 */
package core.traction.sdk.admin;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * A stored map of principal metadata properties.
 */
@Beta
public final class DefaultPrincipalMetadataCollection
implements PrincipalMetadataCollection
{

    public static final DefaultPrincipalMetadataCollection createEmptyInstance(
            PrincipalEncodingParts encodingParts, PrincipalMetadataCollectionType type)
    {
        // Null properties and a null date take the empty branch of the factory below, giving an
        // empty map dated NEVER_REFRESHED.
        return createInstance(encodingParts, type, null, null);
    }

    public static final DefaultPrincipalMetadataCollection createInstance(PrincipalMetadataCollectionRecord record)
    {
        // Delegates to the Data overload, so a record that carries no data yields an empty,
        // never-refreshed collection.
        return createInstance(record.getEncodingParts(), record.getDataType(), record.getData());
    }

    /**
     * @param rawProperties May be null
     * @param date May be null
     */
    public static final DefaultPrincipalMetadataCollection createInstance(
            PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type,
            Map<? super String, ?> rawProperties,
            Date date)
    {
        // Both are checked up front because toString and asGetProperty dereference them later
        // without further checks.
        Objects.requireNonNull(encodingParts, "PrincipalEncodingParts");
        Objects.requireNonNull(type, "PrincipalMetadataCollectionType");

        // Non-null but non-meaningful date for "expired" instance.
        if (rawProperties == null)
        {
            // No properties means nothing was fetched, so a missing date falls back to
            // NEVER_REFRESHED rather than to the current time.
            return new DefaultPrincipalMetadataCollection(encodingParts, type, ImmutableMap.of(), date == null ? Principal.NEVER_REFRESHED : date);
        }

        // Properties supplied with no date are treated as just fetched and stamped with the
        // current time; the map is stored as passed in.
        return new DefaultPrincipalMetadataCollection(encodingParts, type, rawProperties, date == null ? new Date() : date);
    }

    public static final DefaultPrincipalMetadataCollection createInstance(
            PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type,
            PrincipalMetadataCollectionRecord.Data data)
    {
        Objects.requireNonNull(encodingParts, "PrincipalEncodingParts");
        Objects.requireNonNull(type, "PrincipalMetadataCollectionType");

        if (data == null)
        {
            // Gives the same empty, never-refreshed result that the map factory produces for null
            // properties.
            return new DefaultPrincipalMetadataCollection(encodingParts, type, ImmutableMap.of(), Principal.NEVER_REFRESHED);
        }

        return new DefaultPrincipalMetadataCollection(encodingParts, type, data.getProperties(), data.getLastUpdate());
    }

    private final PrincipalMetadataCollectionType type;
    private final PrincipalEncodingParts encodingParts;
    private final Map<? super String, ?> rawProperties;
    private final Date date;

    private DefaultPrincipalMetadataCollection(PrincipalEncodingParts encodingParts, PrincipalMetadataCollectionType type, Map<? super String, ?> rawProperties, Date date)
    {
        this.type = type;
        this.encodingParts = encodingParts;
        this.rawProperties = rawProperties;
        this.date = date;
    }

    @Override
    public final String toString()
    {
        return "{DefaultPrincipalMetadataCollection" + encodingParts.getEncoding() + ": " + type + "}";
    }

    @Override
    public final PrincipalEncodingParts getEncodingParts()
    {
        return encodingParts;
    }

    @Override
    public final PrincipalMetadataCollectionType getType()
    {
        return type;
    }

    @Override
    public final Date getLastUpdated()
    {
        return date;
    }

    /**
     * @see com.bralatix.sdk.admin.PrincipalMetadataCollection#asMap()
     */
    @Override
    public final Map<? super String, ?> asMap()
    {
        return rawProperties;
    }

    /**
     * @see com.bralatix.sdk.admin.PrincipalMetadataCollection#asGetProperty()
     */
    @Override
    public final GetProperty asGetProperty()
    {
        return SimpleProperties.asGetProperty(rawProperties, type.getName());
    }

    /**
     * Uses the max age in milliseconds as a simple check.
     */
    @Override
    public final boolean isExpired(long maxAgeMs)
    {
        // Example: with a max age of 60000 and the clock at 1000000, the threshold is 940000. A
        // last update at 939999 is expired; one at exactly 940000 is not, because the test is
        // strictly less-than.
        final long lastUpdateRaw = getLastUpdated().getTime();
        final long threshold = System.currentTimeMillis() - maxAgeMs;

        if (lastUpdateRaw < threshold)
        {
            return true;
        }

        return false;
    }

    @Override
    public final boolean isEmpty()
    {
        return rawProperties.isEmpty();
    }

    /**
     * @see com.bralatix.sdk.admin.PrincipalMetadataCollection#withUpdatedDate(java.util.Date)
     */
    @Override
    public final PrincipalMetadataCollection withUpdatedDate(Date newDate)
    {
        // The same property map is shared with the new instance; only the date differs.
        return new DefaultPrincipalMetadataCollection(encodingParts, type, rawProperties, newDate);
    }

    /**
     * @see com.bralatix.sdk.admin.PrincipalMetadataCollection#withUpdates(java.util.Map, java.util.Date)
     */
    @Override
    public final PrincipalMetadataCollection withUpdates(Map<? super String, ?> updates, Date newDate)
    {
        // An ImmutableMap builder throws on null keys or values, so a null entry in either the
        // existing map or the updates fails here.
        ImmutableMap.Builder<Object, Object> newRawProperties = ImmutableMap.builder();

        // Add the existing items first:
        newRawProperties.putAll(rawProperties);
        // Then add the new items, replacing any existing ones by the same name:
        newRawProperties.putAll(updates);

        // Example: existing {a=1, b=2} with updates {b=3} gives {a=1, b=3}. buildKeepingLast keeps
        // the later b, whereas plain build would reject the duplicate key.
        return new DefaultPrincipalMetadataCollection(encodingParts, type, newRawProperties.buildKeepingLast(), newDate);
    }

}
