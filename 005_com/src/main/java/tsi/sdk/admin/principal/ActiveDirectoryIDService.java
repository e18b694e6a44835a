/*
 * Resolves ActiveDirectoryID objects from a GUID, an LDAP name or a set of LDAP attributes, and
 * keeps each one in a shared cache under both a GUID key and an LDAP-name key. Each public lookup
 * first checks whether the type's user directory is for testing. If it is, the ID is built
 * directly and completed, with no cache. Otherwise the lookup is timed by a meter, the object is
 * fetched or created under one key, and mergeAndSave registers it under the other key, merging
 * into any object already cached there. On a cache miss the cache calls the CreateInstance held by
 * the key, which is one of the nested creators. getUpdatedID refreshes an existing ID from
 * persisted principal metadata or from the directory, and falls back to expired persisted data
 * when the directory call throws.
 */
package tsi.sdk.admin.principal;

import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapQueryOption;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.CacheableProfile;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.admin.DefaultPrincipalMetadataCollection;

import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import tsi.cache.ActiveDirectoryGUIDDNKey;
import tsi.cache.ActiveDirectoryGUIDEncodingKey;
import tsi.cache.CacheManager;
import tsi.cache.CacheableClass;
import tsi.cache.CacheableClasses;
import tsi.cache.CreateInstance;

/**
 * This is a service for locating and setting up <code>ActiveDirectoryID</code> objects that represent Active Directory
 * or virtual objects.
 */
public final class ActiveDirectoryIDService
{

    /**
     * Group name shared by both meters, so they are registered and reported together.
     */
    private static final String GROUP_NAME_ADID_LOAD = "adidLoad";

    /**
     * Times only the non-testing GUID path, in getOrLoadIDForGUID; the testing path and the
     * attribute-based lookup are not measured by this meter.
     */
    public static final Meter meterGetOrLoadByGUID =
        new Meter( GROUP_NAME_ADID_LOAD, "getOrLoadByGuid", "Get or load an ActiveDirectoryID by GUID" );

    /**
     * Times only the non-testing LDAP-name path, in getOrLoadIDForLdapName; getIDForLdapAttributes
     * is not metered at all.
     */
    public static final Meter meterGetOrLoadByLdapName =
        new Meter( GROUP_NAME_ADID_LOAD, "getOrLoadByLdapName", "Get or load an ActiveDirectoryID by LDAP name (usually same as DN)" );

    /**
     * JMX provider that publishes the two static meters; the meters still count without it, but
     * they are not visible through JMX until registerJmxBeans runs.
     */
    public static final class MBeans extends JmxBeanProvider
    {

        @Override
        public void registerJmxBeans( JmxRegistry registry )
        {
            meterGetOrLoadByGUID.add( registry );
            meterGetOrLoadByLdapName.add( registry );
        }
    }

    /**
     * Base for the cache creators. The cache calls createInstance with only a key and a profile,
     * so the directory type needed by the factory methods has to be captured here when the creator
     * is built.
     */
    private static abstract class CreateActiveDirectoryGUID
        implements CreateInstance
    {
        protected final ActiveDirectoryType adType;

        public CreateActiveDirectoryGUID( ActiveDirectoryType adType )
        {
            this.adType = adType;
        }
    }

    /**
     * Creator used with LDAP-name keys: on a miss it queries the directory for the DN's attributes
     * through createIDForLdapName.
     */
    private static final class CreateFromLdapName
        extends CreateActiveDirectoryGUID
    {
        public CreateFromLdapName( ActiveDirectoryType adType )
        {
            super( adType );

        }

        @Override
        public final CacheableObject createInstance( CacheKey key,
                                                     CacheableProfile prof )
        {
            // The cast holds because this creator is only handed to
            // ActiveDirectoryGUIDDNKey.fromLdapName; a key of any other class would throw
            // ClassCastException here.
            return createIDForLdapName( adType,
                                        ( (ActiveDirectoryGUIDDNKey) key ).getLdapName() );
        }
    }

    /**
     * Creator used with GUID encoding keys; on a miss it builds the ID from the GUID string alone,
     * without an LDAP query.
     */
    private static final class CreateFromGUID
        extends CreateActiveDirectoryGUID
    {
        public CreateFromGUID( ActiveDirectoryType adType )
        {
            super( adType );

        }

        @Override
        public final CacheableObject createInstance( CacheKey key,
                                                     CacheableProfile prof )
        {
            // The cast holds because this creator is only passed to
            // ActiveDirectoryGUIDEncodingKey.fromGUID.
            return createIDForGUID( adType,
                                    ( (ActiveDirectoryGUIDEncodingKey) key ).getEncoding() );
        }
    }

    /**
     * Creator for callers that already hold the LDAP attributes, so a cache miss can build the ID
     * without querying the directory again.
     */
    private static final class CreateFromLdapAttributes
        extends CreateActiveDirectoryGUID
    {
        private final LdapAttributes attrs;

        public CreateFromLdapAttributes( ActiveDirectoryType adType,
                                         LdapAttributes attrs )
        {
            super( adType );
            this.attrs = attrs;
        }

        @Override

        public CacheableObject createInstance( CacheKey key,
                                               CacheableProfile prof )
        {
            // Both the key and the profile are ignored; the result depends only on the attributes
            // captured at construction.
            return createIDForLdapAttributes( adType,
                                              attrs );
        }

    }

    /**
     * Private constructor that should never be called.
     */
    private ActiveDirectoryIDService()
    {
    }

    /**
     *
     * @param adType
     *            The type of the ActiveDirectoryID to create
     * @param ldapName
     *            The LDAP name (DN) from which to create the ActiveDirectoryID if necessary
     * @param data
     *            the {@code PrincipalMetadataCollection} containing encoded ADID information
     * @return the {@code ActiveDirectoryID} from the data for that object if it succeeds, or null if the encoded data
     *         is invalid
     */
    public static final ActiveDirectoryID getIDFromData( ActiveDirectoryType adType,
                                                         String ldapName,
                                                         PrincipalMetadataCollection data )
    {

        // A null collection is logged with a fresh NullPointerException for its stack trace, and
        // null is returned instead of throwing, matching the documented "invalid data" result.
        if( data == null )
        {
            Debug.logError( new NullPointerException(),
                            "Can't create ActiveDirectoryID -- no PrincipalMetadataCollection" );
            return null;
        }
        else if( adType instanceof VirtualDirectoryType )
        {
            // Virtual directory types decode into VirtualDirectoryName; every other type decodes
            // into ActiveDirectoryGUID from the same inputs.
            return VirtualDirectoryName.load( adType,
                                              ldapName,
                                              data );
        }
        else
        {
            return ActiveDirectoryGUID.load( adType,
                                             ldapName,
                                             data );
        }
    }

    /**
     *
     * @param adType
     *            The type of the ActiveDirectoryID to find/create/load
     * @param guid
     *            The GUID of the ActiveDirectoryID to find/create/load
     * @return The ActiveDirectoryID
     */
    public static final ActiveDirectoryID getIDForGUID( ActiveDirectoryType adType,
                                                        String guid,
                                                        boolean forceReload )
    {
        // Testing directories skip the cache, the meter and the second-key registration; each call
        // builds a new instance.
        if( adType.getUserDirectory()
                  .isForTesting() )
        {
            return createIDForGUIDForTesting( adType,
                                              guid );
        }
        else
        {
            return getOrLoadIDForGUID( adType,
                                       guid,
                                       forceReload );
        }

    }

    private static final ActiveDirectoryID createIDForGUIDForTesting( ActiveDirectoryType adType,
                                                                      String guid )
    {

        // The instance is completed here because nothing else will complete it, unlike cached
        // objects.
        return getCompletedInstance( createIDForGUID( adType,
                                                      guid ) );
    }

    private static final ActiveDirectoryID getOrLoadIDForGUID( ActiveDirectoryType adType,
                                                               String guid,
                                                               boolean forceReload )
    {
        // Try-with-resources stops the timer even when the lookup throws, so failed lookups are
        // timed as well.
        try( Resource runningTimer = meterGetOrLoadByGUID.getTimer()
                                                         .start() )
        {
            return getOrLoadIDForGUIDImpl( adType,
                                           guid,
                                           forceReload );
        }
    }

    private static final ActiveDirectoryID getOrLoadIDForGUIDImpl( ActiveDirectoryType adType,
                                                                   String guid,
                                                                   boolean forceReload )
    {
        // The creator travels inside the key, so a miss in CacheManager.getOrLoad can build the ID
        // from this GUID.
        final CreateInstance creator = new CreateFromGUID( adType );
        // All three cached lookups use the same class id, so GUID keys and LDAP-name keys address
        // the same cache and can share one object.
        final CacheableClass cls = CacheableClasses.getClass( 4 );
        final ActiveDirectoryGUIDEncodingKey guidKey = ActiveDirectoryGUIDEncodingKey.fromGUID( guid,
                                                                                                creator );
        // A null key means the GUID could not be encoded. A null GUID is logged as a
        // NullPointerException, and any other value as an IllegalArgumentException carrying the
        // GUID. Then null is returned.
        if( guidKey == null )
        {
            Debug.logError( guid == null ? new NullPointerException() : new IllegalArgumentException( guid ),
                            "Can't create ActiveDirectoryID -- missing or invalid GUID" );
            return null;
        }
        // With forceReload the GUID entry is evicted first, so the creator runs again.
        ActiveDirectoryID ret = getOrLoad( cls,
                                           guidKey,
                                           forceReload );
        // A DN key can only be built once the loaded ID knows its LDAP name. ret may then be
        // replaced by an object already cached under that DN, if it accepted the merge.
        if( ret.getLdapName() != null )
        {

            final ActiveDirectoryGUIDDNKey ldapNameKey = ActiveDirectoryGUIDDNKey.fromADID( ret );
            ret = mergeAndSave( cls,
                                ret,
                                guidKey,
                                ldapNameKey,
                                forceReload );
        }
        return ret;
    }

    /**
     *
     * @param adType
     *            The type of the ActiveDirectoryID to find/create/load
     * @param ldapName
     *            The LDAP name (DN) of the ActiveDirectoryID to find/create/load
     * @return The ActiveDirectoryID
     */
    public static final ActiveDirectoryID getIDForLdapName( ActiveDirectoryType adType,
                                                            String ldapName,
                                                            boolean forceReload )
    {

        // Same split as getIDForGUID: testing directories bypass caching and metering.
        if( adType.getUserDirectory()
                  .isForTesting() )
        {
            return createIDForLdapNameForTesting( adType,
                                                  ldapName );
        }
        else
        {
            return getOrLoadIDForLdapName( adType,
                                           ldapName,
                                           forceReload );
        }

    }

    private static final ActiveDirectoryID createIDForLdapNameForTesting( ActiveDirectoryType adType,
                                                                          String ldapName )
    {

        // Even in testing this performs a real LDAP attribute query through createIDForLdapName.
        return getCompletedInstance( createIDForLdapName( adType,
                                                          ldapName ) );
    }

    private static final ActiveDirectoryID getOrLoadIDForLdapName( ActiveDirectoryType adType,
                                                                   String ldapName,
                                                                   boolean forceReload )
    {

        // The timer is closed on every exit path, including exceptions from the LDAP query done by
        // the creator.
        try( Resource runningTimer = meterGetOrLoadByLdapName.getTimer()
                                                             .start() )
        {
            return getOrLoadIDForLdapNameImpl( adType,
                                               ldapName,
                                               forceReload );
        }
    }

    private static final ActiveDirectoryID getOrLoadIDForLdapNameImpl( ActiveDirectoryType adType,
                                                                       String ldapName,
                                                                       boolean forceReload )
    {
        // The creator is bound into the DN key, so a miss triggers an LDAP query for this name.
        final CreateInstance creator = new CreateFromLdapName( adType );
        final CacheableClass cls = CacheableClasses.getClass( 4 );
        final ActiveDirectoryGUIDDNKey ldapNameKey = ActiveDirectoryGUIDDNKey.fromLdapName( ldapName,
                                                                                            creator );
        // Null and invalid names are both logged and yield null rather than an exception.
        if( ldapNameKey == null )
        {
            Debug.logError( ldapName == null ? new NullPointerException() : new IllegalArgumentException( ldapName ),
                            "Can't create ActiveDirectoryID -- missing or invalid LDAP name" );
            return null;
        }
        ActiveDirectoryID ret = getOrLoad( cls,
                                           ldapNameKey,
                                           forceReload );
        // Mirror of the GUID path: only an ID with a known GUID can be indexed under a GUID key
        // and merged with an existing GUID entry.
        if( ret.getId() != null )
        {

            final ActiveDirectoryGUIDEncodingKey idKey = ActiveDirectoryGUIDEncodingKey.fromADID( ret );
            ret = mergeAndSave( cls,
                                ret,
                                ldapNameKey,
                                idKey,
                                forceReload );
        }
        return ret;
    }

    /**
     * @param adType
     *            The type of the ActiveDirectoryID to find/create/load
     * @param attrs
     *            the LDAP attributes from which to create the ID
     * @return The ActiveDirectoryID
     */
    public static final ActiveDirectoryID getIDForLdapAttributes( ActiveDirectoryType adType,
                                                                  LdapAttributes attrs,
                                                                  boolean forceReload )
    {

        // Testing directories build directly from the supplied attributes without touching the
        // cache.
        if( adType.getUserDirectory()
                  .isForTesting() )
        {
            return createIDForLdapAttributesForTesting( adType,
                                                        attrs );
        }
        else
        {
            return getOrLoadIDForLdapAttributes( adType,
                                                 attrs,
                                                 forceReload );
        }
    }

    private static final ActiveDirectoryID createIDForLdapAttributesForTesting( ActiveDirectoryType adType,
                                                                                LdapAttributes attrs )
    {
        return getCompletedInstance( createIDForLdapAttributes( adType,
                                                                attrs ) );
    }

    /**
     * Completes an ID built outside the cache; a null input is logged and returned as null.
     */
    private static final ActiveDirectoryID getCompletedInstance( ActiveDirectoryID id )
    {
        if( id == null )
        {
            Debug.logError( new NullPointerException(),
                            "Can't complete null ActiveDirectoryID instance" );
            return null;
        }
        id.ensureCompleteData();
        return id;
    }

    private static final ActiveDirectoryID getOrLoadIDForLdapAttributes( ActiveDirectoryType adType,
                                                                         LdapAttributes attrs,
                                                                         boolean forceReload )
    {

        // The creator captures attrs, so a miss builds the ID from them without a directory query.
        final CreateInstance creator = new CreateFromLdapAttributes( adType,
                                                                     attrs );
        final CacheableClass cls = CacheableClasses.getClass( 4 );
        // The attributes' own DN is the cache key; on a hit, the cached object is used and attrs
        // only matter at the final setLdapAttributesIfUnset step.
        final String ldapName = attrs.getLdapName();
        final ActiveDirectoryGUIDDNKey ldapNameKey = ActiveDirectoryGUIDDNKey.fromLdapName( ldapName,
                                                                                            creator );
        if( ldapNameKey == null )
        {
            Debug.logError( Debug.extidentity,
                            ldapName == null ? new NullPointerException() : new IllegalArgumentException( ldapName ),
                            "Can't create ActiveDirectoryID -- LdapAttributes has a missing or invalid LDAP name" );
            return null;
        }
        ActiveDirectoryID ret = getOrLoad( cls,
                                           ldapNameKey,
                                           forceReload );
        // Unlike the other two lookups, this path always builds a GUID key from the result and
        // merges under it.
        final ActiveDirectoryGUIDEncodingKey guidKey = ActiveDirectoryGUIDEncodingKey.fromADID( ret );
        ret = mergeAndSave( cls,
                            ret,
                            ldapNameKey,
                            guidKey,
                            forceReload );
        // Called on whichever object the merge returned. This may be a cached instance that was
        // created earlier by a GUID or DN lookup, not one built from these attrs.
        ret.setLdapAttributesIfUnset( attrs );
        return ret;
    }

    /**
     * Returns an ID that satisfies the requested freshness. The setter receives the new ID
     * whenever one is returned; it is not called when currentId is already fresh enough, or when
     * the directory call throws.
     */
    public static final ActiveDirectoryID getUpdatedID( ActiveDirectoryID currentId,
                                                        Date requestedFreshness,
                                                        Consumer<ActiveDirectoryID> setter )
    {
        Objects.requireNonNull( currentId,
                                "current ActiveDirectoryID" );
        final ActiveDirectoryType adType = currentId.getType();
        final boolean forTesting = adType.getUserDirectory()
                                         .isForTesting();
        // Outside testing, a null freshness falls back to the current request's freshness; testing
        // directories leave it null for needsRefresh to judge.
        if( requestedFreshness == null && !forTesting )
        {
            requestedFreshness = Principal_.getCurrentRequestedFreshness();
        }
        // The current ID's own last-refresh time is checked first, so a fresh ID costs no metadata
        // load and no directory call.
        if( !Principal_.needsRefresh( currentId.getCurrentLdapData()
                                               .getLastRefreshed(),
                                      requestedFreshness ) )
        {
            return currentId;
        }
        // Holds persisted data that is too old to use directly, kept as a fallback in case the
        // directory call fails.
        PrincipalMetadataCollection expired = null;
        if( !forTesting )
        {
            // Persisted LDAP_ID metadata is looked up by directory type name and ID, before any
            // directory call is made.
            final PrincipalMetadataCollection data = Principal_.loadPrincipalData( adType.getName(),
                                                                                   currentId.getId(),
                                                                                   StandardPrincipalMetadataCollectionType.LDAP_ID );
            if( data != null )
            {
                // Stale persisted data is set aside. Fresh data is decoded and returned without
                // contacting the directory.
                if( Principal_.needsRefresh( data.getLastUpdated(),
                                             requestedFreshness ) )
                {
                    expired = data;
                }
                else
                {
                    final ActiveDirectoryID loadedFromTracker = ActiveDirectoryIDService.getIDFromData( adType,
                                                                                                        currentId.getCurrentLdapName(),
                                                                                                        data );
                    if( loadedFromTracker != null )
                    {
                        setter.accept( loadedFromTracker );
                        return loadedFromTracker;
                    }
                    // Decoding failed, so the code falls through to a directory refresh instead of
                    // returning null.
                    Debug.logWarning( "Failed to create a MetadataObject from " + data );
                }
            }
        }
        ActiveDirectoryID updatedFromAD;
        try
        {
            // Only RuntimeException is caught below; checked exceptions cannot come from this
            // call.
            updatedFromAD = currentId.getUpdated( requestedFreshness );
        }
        catch( RuntimeException e )
        {
            // if it's an IO exception or something, revert to expired data.
            if( expired != null )
            {
                // Expired data is returned only if it decodes; otherwise the original exception is
                // rethrown unchanged.
                final ActiveDirectoryID loadedFromExpired = ActiveDirectoryIDService.getIDFromData( adType,
                                                                                                    currentId.getCurrentLdapName(),
                                                                                                    expired );
                if( loadedFromExpired != null )
                {
                    Debug.logError( e,
                                    "Failed to retrieve updated persisted ActiveDirectoryID data; using expired local data." );
                    setter.accept( loadedFromExpired );
                    return loadedFromExpired;
                }
                Debug.logWarning( "Failed to create a MetadataObject from " + expired );
            }
            throw e;
        }
        // A null result from getUpdated is reported as a NullPointerException rather than being
        // cached or passed to the setter.
        Objects.requireNonNull( updatedFromAD,
                                "new ActiveDirectoryID loaded from the identity service" );

        if( !forTesting )
        {
            // LinkedHashMap keeps the order in which save writes its properties.
            final Map<String, String> props = new LinkedHashMap<>();
            // Data is persisted only when save returns true. The stored collection is stamped with
            // the ID's last-refresh time, and later calls compare that time against the requested
            // freshness.
            if( updatedFromAD.save( SimpleProperties.asGetPutProperty( props ) ) )
            {
                Principal_.savePrincipalData( DefaultPrincipalMetadataCollection.createInstance( updatedFromAD.getTractionPrincipalEncodingParts(),
                                                                                                 StandardPrincipalMetadataCollectionType.LDAP_ID,
                                                                                                 props,
                                                                                                 updatedFromAD.getLastRefreshed() ) );
            }
        }
        // The setter sees the directory result in both testing and non-testing modes.
        setter.accept( updatedFromAD );
        return updatedFromAD;
    }

    private static final ActiveDirectoryID createIDForGUID( ActiveDirectoryType type,
                                                            String guid )
    {
        // Pure factory call on the type; no LDAP query happens on this path.
        return type.createADIDForID( guid );
    }

    /**
     * Single point of object creation
     *
     * @param ldapName
     *            The LDAP name (DN) of the ActiveDirectoryID to find/create/load
     * @return The ActiveDirectoryID
     */
    private static final ActiveDirectoryID createIDForLdapName( ActiveDirectoryType adType,
                                                                String ldapName )
    {
        // The attribute query is made with FAIL_SILENTLY. A null result is turned into an invalid
        // VirtualDirectoryName for the DN, so the cache still receives an object for the key
        // instead of an exception.
        LdapAttributes attrs = adType.getLdapConnector()
                                     .getAttributesOf( ldapName,
                                                       adType.getLdapConfig()
                                                             .getActiveDirectoryAttributes(),
                                                       EnumSet.of( LdapQueryOption.FAIL_SILENTLY ) );
        if( attrs == null )
        {
            return VirtualDirectoryName.createInvalidInstance( adType,
                                                               ldapName );
        }
        else
        {
            return createIDForLdapAttributes( adType,
                                              attrs );
        }
    }

    /**
     * Single factory entry for attribute-based creation, shared by the creator, the testing path
     * and createIDForLdapName.
     */
    private static final ActiveDirectoryID createIDForLdapAttributes( ActiveDirectoryType adType,
                                                                      LdapAttributes attrs )
    {
        return adType.createADIDForAttributes( attrs );
    }

    /**
     * Registers id under destKey, or folds it into an object already cached there. With
     * forceReload, destKey is evicted, so id is always stored under it. Example: a GUID lookup
     * yields A while the DN key already holds B. If B.merge(A) is true, B is also stored under the
     * GUID key and returned. If it is false, A is returned, and the two keys keep pointing at
     * different objects.
     */
    private static final ActiveDirectoryID mergeAndSave( final CacheableClass cls,
                                                         ActiveDirectoryID id,
                                                         final CacheKey sourceKey,
                                                         final CacheKey destKey,
                                                         final boolean forceReload )
    {
        ActiveDirectoryID dest;
        if( forceReload )
        {
            CacheManager.remove( cls,
                                 destKey );
            dest = null;
        }
        else
        {
            dest = getNoLoad( cls,
                              destKey );
        }
        if( dest != null )
        {
            // When dest is the same object as id nothing is merged or saved, because both keys
            // already share one instance.
            if( ( dest != id ) && dest.merge( id ) )
            {
                // The surviving object replaces the one under sourceKey, so both keys resolve to
                // dest from now on.
                putAndSave( cls,
                                   sourceKey,
                                   dest );
                id = dest;
            }
        }
        else
        {
            // No object was cached under destKey, so the object from the source lookup is stored
            // there as well.
            putAndSave( cls,
                               destKey,
                               id );
        }
        return id;
    }

    private static final ActiveDirectoryID getOrLoad( final CacheableClass cls,
                                                      final CacheKey key,
                                                      final boolean forceReload )
    {
        // Eviction before getOrLoad forces the key's creator to run again instead of returning the
        // cached object.
        if( forceReload )
        {
            CacheManager.remove( cls,
                                 key );
        }
        // The cast assumes every object in this cache class is an ActiveDirectoryID, which the
        // creators above guarantee for entries created on a miss.
        ActiveDirectoryID obtained = (ActiveDirectoryID) CacheManager.getOrLoad( cls,
                                                                                 key );
        return obtained;
    }

    private static final ActiveDirectoryID getNoLoad( final CacheableClass cls,
                                                      final CacheKey key )
    {
        // Looks up without invoking any creator; mergeAndSave treats a null result as an empty
        // slot.
        ActiveDirectoryID obtained = (ActiveDirectoryID) CacheManager.getNoLoad( cls,
                                                                                 key );
        return obtained;
    }

    private static final void putAndSave( final CacheableClass cls,
                                          final CacheKey key,
                                          final ActiveDirectoryID guid )
    {
        // The parameter named guid is the ID object being stored under key; the null and -1
        // arguments are passed through to CacheManager as given.
        CacheManager.putAndSave( guid,
                                 null,
                                 cls,
                                 key,
                                 -1 );
    }
}
