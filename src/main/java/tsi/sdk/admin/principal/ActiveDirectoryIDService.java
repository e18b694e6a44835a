/*
 * Resolves Active Directory identifiers by GUID, by LDAP name, or from LDAP attributes already
 * fetched. For directories in use, lookups go through one cache class keyed by GUID or by LDAP
 * name. When the loaded ID also carries the other key, it is filed under that key too, merging
 * into any entry already there. For directories not in use, IDs are built directly and completed.
 * getUpdatedID refreshes a stale ID from fresh persisted metadata, then from the directory, and
 * falls back to expired persisted data if the directory call throws.
 */
package tsi.sdk.admin.principal;

import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapQueryOption;
import com.bralatix.sdk.Configuration;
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

public final class ActiveDirectoryIDService
{
	private static final String GROUP_NAME_ADID_LOAD = "adidLoad";

	/**
	 * Times the whole GUID lookup, including creation on a cache miss and the cross-key merge.
	 */
	public static final Meter meterGetOrLoadByGUID = new Meter(GROUP_NAME_ADID_LOAD, "getOrLoadByGuid", "Get or load an ActiveDirectoryID by GUID");
	public static final Meter meterGetOrLoadByLdapName = new Meter(GROUP_NAME_ADID_LOAD, "getOrLoadByLdapName", "Get or load an ActiveDirectoryID by LDAP name (usually same as DN)");

	/**
	 * Exposes both lookup meters through the JMX registry.
	 */
	public static final class MBeans extends JmxBeanProvider
	{
		public MBeans(final Configuration config)
		{
			super(config);
		}

		@Override
		public void registerJmxBeans(final JmxRegistry registry)
		{
			meterGetOrLoadByGUID.add(registry);
			meterGetOrLoadByLdapName.add(registry);
		}
	}

	/**
	 * Creators handed to the cache keys; each builds an ID for its directory type from the key's
	 * content or from data captured at construction.
	 */
	private abstract static class CreateActiveDirectoryGUID implements CreateInstance
	{
		protected final ActiveDirectoryType adType;
	
		public CreateActiveDirectoryGUID(final ActiveDirectoryType adType)
		{
			this.adType = adType;
		}
	}

	private static final class CreateFromLdapName extends CreateActiveDirectoryGUID
	{
		public CreateFromLdapName(final ActiveDirectoryType adType)
		{
			super(adType);
		}
		
		@Override
		public final CacheableObject createInstance(CacheKey key, CacheableProfile prof)
		{
			return createIDForLdapName(adType, ((ActiveDirectoryGUIDDNKey)key).getLdapName());
		}
	}

	private static final class CreateFromGUID extends CreateActiveDirectoryGUID
	{
		public CreateFromGUID(final ActiveDirectoryType adType)
		{
			super(adType);
		}
		
		@Override
		public final CacheableObject createInstance(CacheKey key, CacheableProfile prof)
		{
			return createIDForGUID(adType, ((ActiveDirectoryGUIDEncodingKey)key).getEncoding());
		}
	}

	/**
	 * Ignores the key and builds from the attributes captured when the lookup started.
	 */
	private static final class CreateFromLdapAttributes extends CreateActiveDirectoryGUID
	{
		private final LdapAttributes attrs;

		public CreateFromLdapAttributes(final ActiveDirectoryType adType, final LdapAttributes attrs)
		{
			super(adType);
			this.attrs = attrs;
		}
		
		@Override
		public CacheableObject createInstance(final CacheKey key, final CacheableProfile prof)
		{
			return createIDForLdapAttributes(adType, attrs);
		}
	}

	private ActiveDirectoryIDService() { }

	/**
	 * Rebuilds an ID from persisted metadata, using the virtual-directory form for
	 * VirtualDirectoryType and the GUID form otherwise; null data is logged and yields null.
	 */
	public static final ActiveDirectoryID getIDFromData(final ActiveDirectoryType adType, final String ldapName, final PrincipalMetadataCollection data)
	{
		if(data == null)
		{
			Debug.logError(new NullPointerException(), "Can't create ActiveDirectoryID -- no PrincipalMetadataCollection");
			return null;
		}

		if(adType instanceof VirtualDirectoryType)
		{
			return VirtualDirectoryName.load(adType, ldapName, data);
		}
		return ActiveDirectoryGUID.load(adType, ldapName, data);
	}

	/**
	 * Directories in use go through the cache; others get a new, completed instance on every call,
	 * and nothing is cached.
	 */
	public static final ActiveDirectoryID getIDForGUID(final ActiveDirectoryType adType, final String guid, final boolean forceReload)
	{
		if(adType.getUserDirectory().isForUse())
		{
			return getOrLoadIDForGUID(adType, guid, forceReload);
		}
		return createIDForGUIDForTesting(adType, guid);
	}

	// Used on forUse=false user directories.
	private static final ActiveDirectoryID createIDForGUIDForTesting(final ActiveDirectoryType adType, final String guid)
	{
		return getCompletedInstance(createIDForGUID(adType, guid));
	}

	private static final ActiveDirectoryID getOrLoadIDForGUID(final ActiveDirectoryType adType, final String guid, final boolean forceReload)
	{
		// The timer is closed by try-with-resources whether the lookup returns or throws.
		try(final Resource runningTimer = meterGetOrLoadByGUID.getTimer().start())
		{
			return getOrLoadIDForGUIDImpl(adType, guid, forceReload);
		}
	}

	/**
	 * A null key means the GUID was missing or not accepted by fromGUID; that is logged and null
	 * returned. When the loaded ID knows its LDAP name, it is also filed under that name. If a
	 * different ID already cached there absorbs this one, the GUID key is repointed to it and that
	 * ID is returned.
	 */
	private static final ActiveDirectoryID getOrLoadIDForGUIDImpl(final ActiveDirectoryType adType, final String guid, final boolean forceReload)
	{
		final CreateInstance creator = new CreateFromGUID(adType);

		final CacheableClass cls = CacheableClasses.getClass(4);
		final ActiveDirectoryGUIDEncodingKey guidKey = ActiveDirectoryGUIDEncodingKey.fromGUID(guid, creator);
		if(guidKey == null)
		{
			Debug.logError(guid == null ? new NullPointerException() : new IllegalArgumentException(guid),
					"Can't create ActiveDirectoryID -- missing or invalid GUID");
			return null;
		}

		ActiveDirectoryID ret = getOrLoad(cls, guidKey, forceReload);
		if(ret.getLdapName() != null)
		{
			final ActiveDirectoryGUIDDNKey ldapNameKey = ActiveDirectoryGUIDDNKey.fromADID(ret);
			ret = mergeAndSave(cls, ret, guidKey, ldapNameKey, forceReload);
		}

		return ret;
	}

	public static final ActiveDirectoryID getIDForLdapName(final ActiveDirectoryType adType, final String ldapName, final boolean forceReload)
	{
		if(adType.getUserDirectory().isForUse())
		{
			return getOrLoadIDForLdapName(adType, ldapName, forceReload);
		}
		return createIDForLdapNameForTesting(adType, ldapName);
	}

	// Used on forUse=false user directories.
	private static final ActiveDirectoryID createIDForLdapNameForTesting(final ActiveDirectoryType adType, final String ldapName)
	{
		return getCompletedInstance(createIDForLdapName(adType, ldapName));
	}

	private static final ActiveDirectoryID getOrLoadIDForLdapName(final ActiveDirectoryType adType, final String guid, final boolean forceReload)
	{
		try(final Resource runningTimer = meterGetOrLoadByLdapName.getTimer().start())
		{
			return getOrLoadIDForLdapNameImpl(adType, guid, forceReload);
		}
	}

	/**
	 * Mirrors the GUID path: once the loaded ID has a GUID, it is filed under the GUID key as
	 * well, or merged into an ID already cached there.
	 */
	private static final ActiveDirectoryID getOrLoadIDForLdapNameImpl(final ActiveDirectoryType adType, final String ldapName, final boolean forceReload)
	{
		final CreateInstance creator = new CreateFromLdapName(adType);

		final CacheableClass cls = CacheableClasses.getClass(4);
		final ActiveDirectoryGUIDDNKey ldapNameKey = ActiveDirectoryGUIDDNKey.fromLdapName(ldapName, creator);
		if(ldapNameKey == null)
		{
			Debug.logError(ldapName == null ? new NullPointerException() : new IllegalArgumentException(ldapName),
					"Can't create ActiveDirectoryID -- missing or invalid LDAP name");
			return null;
		}

		ActiveDirectoryID ret = getOrLoad(cls, ldapNameKey, forceReload);
		if(ret.getId() != null)
		{
			final ActiveDirectoryGUIDEncodingKey idKey = ActiveDirectoryGUIDEncodingKey.fromADID(ret);
			ret = mergeAndSave(cls, ret, ldapNameKey, idKey, forceReload);
		}

		return ret;
	}

	public static final ActiveDirectoryID getIDForLdapAttributes(final ActiveDirectoryType adType, final LdapAttributes attrs, final boolean forceReload)
	{
		if(adType.getUserDirectory().isForUse())
		{
			return getOrLoadIDForLdapAttributes(adType, attrs, forceReload);
		}
		return createIDForLdapAttributesForTesting(adType, attrs);
	}

	// Used on forUse=false user directories.
	private static final ActiveDirectoryID createIDForLdapAttributesForTesting(final ActiveDirectoryType adType, final LdapAttributes attrs)
	{
		return getCompletedInstance(createIDForLdapAttributes(adType, attrs));
	}

	/**
	 * Calls ensureCompleteData so IDs built outside the cache are handed out complete; a null ID
	 * is logged and passed on as null.
	 */
	private static final ActiveDirectoryID getCompletedInstance(final ActiveDirectoryID id)
	{
		if(id == null)
		{
			Debug.logError(new NullPointerException(), "Can't complete null ActiveDirectoryID instance");
			return null;
		}

		id.ensureCompleteData();
		return id;
	}

	/**
	 * Keyed by the attributes' LDAP name. Unlike the other two paths, the ID is filed under its
	 * GUID key with no prior check. The captured attributes are then attached if the ID has none
	 * set yet.
	 */
	private static final ActiveDirectoryID getOrLoadIDForLdapAttributes(final ActiveDirectoryType adType, final LdapAttributes attrs, final boolean forceReload)
	{
		final CreateInstance creator = new CreateFromLdapAttributes(adType, attrs);

		final CacheableClass cls = CacheableClasses.getClass(4);
		final String ldapName = attrs.getLdapName();
		final ActiveDirectoryGUIDDNKey ldapNameKey = ActiveDirectoryGUIDDNKey.fromLdapName(ldapName, creator);
		if(ldapNameKey == null)
		{
			Debug.logError(Debug.extidentity, 
					ldapName == null ? new NullPointerException() : new IllegalArgumentException(ldapName),
							"Can't create ActiveDirectoryID -- LdapAttributes has a missing or invalid LDAP name");
			return null;
		}

		ActiveDirectoryID ret = getOrLoad(cls, ldapNameKey, forceReload);
		final ActiveDirectoryGUIDEncodingKey guidKey = ActiveDirectoryGUIDEncodingKey.fromADID(ret);
		ret = mergeAndSave(cls, ret, ldapNameKey, guidKey, forceReload);

		ret.setLdapAttributesIfUnset(attrs);

		return ret;
	}

	/**
	 * Returns currentId untouched, without calling the setter, while its LDAP data is fresh
	 * enough. Otherwise sources are tried in order: fresh persisted LDAP_ID metadata, then the
	 * directory via getUpdated. Data newly fetched for a directory in use is persisted. Every
	 * refreshed ID is handed to the setter before being returned.
	 */
	public static final ActiveDirectoryID getUpdatedID(final ActiveDirectoryID currentId, final Date requestedFreshness, final Consumer<ActiveDirectoryID> setter)
	{
		Objects.requireNonNull(currentId, "current ActiveDirectoryID");

		final ActiveDirectoryType adType = currentId.getType();

		final boolean forUse = adType.getUserDirectory().isForUse();
		final Date effectiveRequestedFreshness;
		// An explicit date is used as is, and null stays null on a directory not in use; null on a
		// directory in use becomes the current request-wide freshness.
		if(requestedFreshness != null || !forUse)
		{
			effectiveRequestedFreshness = requestedFreshness;
		}
		else
		{
			effectiveRequestedFreshness = Principal_.getCurrentRequestedFreshness();
		}

		if(!Principal_.needsRefresh(currentId.getCurrentLdapData().getLastRefreshed(), effectiveRequestedFreshness))
		{
			return currentId;
		}

		// Expired persisted data is kept as a fallback in case the update fails.
		PrincipalMetadataCollection expired = null;

		if(forUse)
		{
			final PrincipalMetadataCollection data = Principal_.loadPrincipalData(adType.getName(), currentId.getId(), StandardPrincipalMetadataCollectionType.LDAP_ID);
			if(data != null)
			{
				// Stale persisted data is not used yet but kept for the failure path below.
				if(Principal_.needsRefresh(data.getLastUpdated(), effectiveRequestedFreshness))
				{
					expired = data;
				}
				else
				{
					final ActiveDirectoryID loadedFromTracker = getIDFromData(adType, currentId.getCurrentLdapName(), data);
					if(loadedFromTracker != null)
					{
						setter.accept(loadedFromTracker);
						return loadedFromTracker;
					}

					// Persisted data that cannot be turned into an ID falls through to the
					// directory query.
					Debug.logWarning("Failed to create a MetadataObject from " + data);
				}
			}
		}

		final ActiveDirectoryID updatedFromAD;
		try
		{
			updatedFromAD = currentId.getUpdated(effectiveRequestedFreshness);
		}
		catch(final RuntimeException e)
		{
			// Recovery happens only when expired data is on hand and parses; otherwise the
			// original exception is rethrown.
			if(expired != null)
			{
				final ActiveDirectoryID loadedFromExpired = getIDFromData(adType, currentId.getCurrentLdapName(), expired);
				if(loadedFromExpired != null)
				{
					Debug.logError(e, "Failed to retrieve updated persisted ActiveDirectoryID data; using expired local data.");
					setter.accept(loadedFromExpired);
					return loadedFromExpired;
				}

				Debug.logWarning("Failed to create a MetadataObject from " + expired);
			}

			throw e;
		}

		Objects.requireNonNull(updatedFromAD, "new ActiveDirectoryID loaded from the identity service");

		if(forUse)
		{
			final Map<String, String> props = new LinkedHashMap<>();
			// Persists only when save reports success, stamped with the ID's own refresh time so
			// later needsRefresh checks compare against it.
			if(updatedFromAD.save(SimpleProperties.asGetPutProperty(props)))
			{
				Principal_.savePrincipalData(DefaultPrincipalMetadataCollection.createInstance(
						updatedFromAD.getTractionPrincipalEncodingParts(),
						StandardPrincipalMetadataCollectionType.LDAP_ID,
						props,
						updatedFromAD.getLastRefreshed()));
			}
		}

		setter.accept(updatedFromAD);
		return updatedFromAD;
	}

	private static final ActiveDirectoryID createIDForGUID(final ActiveDirectoryType type, final String guid)
	{
		return type.createADIDForID(guid);
	}

	/**
	 * Looks the name up with failures suppressed; a null result gives an invalid virtual-directory
	 * instance rather than null.
	 */
	private static final ActiveDirectoryID createIDForLdapName(final ActiveDirectoryType adType, final String ldapName)
	{
		final LdapAttributes attrs = adType.getLdapConnector().getAttributesOf(
				ldapName,
				adType.getLdapConfig().getActiveDirectoryAttributes(),
				EnumSet.of(LdapQueryOption.FAIL_SILENTLY));
		if(attrs == null)
		{
			return VirtualDirectoryName.createInvalidInstance(adType, ldapName);
		} 
		return createIDForLdapAttributes(adType, attrs);
	}

	private static final ActiveDirectoryID createIDForLdapAttributes(final ActiveDirectoryType adType, final LdapAttributes attrs)
	{
		return adType.createADIDForAttributes(attrs);
	}

	/**
	 * Files id under destKey, after discarding any entry there when forceReload is set. If a
	 * different ID is already cached at destKey and merge reports a change, that ID absorbs id, is
	 * saved under sourceKey and returned. If merge reports no change, id is returned and neither
	 * key is rewritten.
	 */
	private static final ActiveDirectoryID mergeAndSave(
			final CacheableClass cls,
			ActiveDirectoryID id,
			final CacheKey sourceKey,
			final CacheKey destKey,
			final boolean forceReload)
	{
		final ActiveDirectoryID dest;
		if(forceReload)
		{
			CacheManager.remove(cls, destKey);
			dest = null;
		}
		else
		{
			dest = getNoLoad(cls, destKey);
		}

		if(dest != null)
		{
			if(dest != id && dest.merge(id))
			{
				putAndSave(cls, sourceKey, dest);
				id = dest;
			}
		}
		else
		{
			putAndSave(cls, destKey, id);
		}
		return id;
	}

	/**
	 * With forceReload the key is evicted first, so the cache has to create the ID again.
	 */
	private static final ActiveDirectoryID getOrLoad(final CacheableClass cls, final CacheKey key, final boolean forceReload)
	{
		if(forceReload)
		{
			CacheManager.remove(cls, key);
		}

		return (ActiveDirectoryID) CacheManager.getOrLoad(cls, key);
	}

	private static final ActiveDirectoryID getNoLoad(final CacheableClass cls, final CacheKey key)
	{
		return (ActiveDirectoryID) CacheManager.getNoLoad(cls, key);
	}

	private static final void putAndSave(final CacheableClass cls, final CacheKey key, final ActiveDirectoryID guid)
	{
		CacheManager.putAndSave(guid, null, cls, key, -1);
	}
}
