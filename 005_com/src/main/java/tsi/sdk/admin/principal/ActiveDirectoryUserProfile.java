/*
 * Builds and caches a user's profile, a fixed set of LDAP attributes read from the user's Active
 * Directory entry and stored as a DETAILS metadata collection in the principal metadata tracker.
 * Loading paths first read the stored collection through loadMetadataCollection, and
 * shouldLoadOrReload decides from its age and error marker whether to fetch the attributes again
 * through getDirectoryObject and createInstance. A failed fetch becomes a profile carrying the
 * error, built either alone or on top of the previously stored collection, and in the normal path
 * that error collection is persisted. Users of test directories bypass the tracker and keep
 * profiles in a thread-local cache keyed by getCacheKey.
 */
package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableMap;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.AbstractPrincipalMetadataCollectionBackedObject;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.PrincipalMetadataTracker;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.admin.DefaultPrincipalMetadataCollection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Wraps one DETAILS metadata collection; the optional IOException passed to the superclass records
 * why a directory fetch failed for error profiles.
 */
public final class ActiveDirectoryUserProfile extends AbstractPrincipalMetadataCollectionBackedObject
{
    /**
     * Key present only in collections built after a failed fetch; a successful fetch builds a new
     * collection from directory attributes alone, so the key disappears, and while present it sets
     * a 12-hour reload interval.
     */
    public static final String PROP_NAME_ERROR_MESSAGE = "errorMessage";

    /**
     * LDAP attribute names stored as collection keys; getUserProfileDetailsPropertyName translates
     * each to a profile property name.
     */
    public static final String ATTR_NAME_FIRST_NAME = "givenName";
    public static final String ATTR_NAME_LAST_NAME = "sn";
    public static final String ATTR_NAME_DISPLAY_NAME = "displayName";
    public static final String ATTR_NAME_DESCRIPTION = "description";
    public static final String ATTR_NAME_WEBSITE = "wWWHomePage";
    public static final String ATTR_NAME_PHONE = "telephoneNumber";
    public static final String ATTR_NAME_MOBILE = "mobile";
    public static final String ATTR_NAME_FAX = "facsimileTelephoneNumber";
    public static final String ATTR_NAME_STREET_ADDRESS = "streetAddress";
    public static final String ATTR_NAME_PO_BOX = "postOfficeBox";
    public static final String ATTR_NAME_CITY = "l";
    public static final String ATTR_NAME_STATE_OR_PROVINCE = "st";
    public static final String ATTR_NAME_POSTAL_CODE = "postalCode";
    public static final String ATTR_NAME_COUNTRY_OR_REGION = "c";
    public static final String ATTR_NAME_JOB_TITLE = "title";
    public static final String ATTR_NAME_DEPARTMENT = "department";
    public static final String ATTR_NAME_OFFICE = "physicalDeliveryOfficeName";
    public static final String ATTR_NAME_COMPANY = "company";

    /**
     * Position in this array picks the address line suffix in getUserProfileDetailsPropertyName,
     * so reordering it renames the translated properties.
     */
    private static final String[] ATTR_NAMES_STREET_ADDRESS = { ATTR_NAME_STREET_ADDRESS, ATTR_NAME_PO_BOX };
    /**
     * Exactly these attributes are requested from the directory in getDirectoryObject; a name
     * added here is stored but stays untranslated until the switch below also handles it.
     */
    private static final String[] ATTR_NAMES_PROFILE =
    {
        ATTR_NAME_FIRST_NAME,
        ATTR_NAME_LAST_NAME,
        ATTR_NAME_DISPLAY_NAME,
        ATTR_NAME_DESCRIPTION,
        ATTR_NAME_WEBSITE,
        ATTR_NAME_PHONE,
        ATTR_NAME_MOBILE,
        ATTR_NAME_FAX,
        ATTR_NAME_STREET_ADDRESS,
        ATTR_NAME_PO_BOX,
        ATTR_NAME_CITY,
        ATTR_NAME_STATE_OR_PROVINCE,
        ATTR_NAME_POSTAL_CODE,
        ATTR_NAME_COUNTRY_OR_REGION,
        ATTR_NAME_JOB_TITLE,
        ATTR_NAME_DEPARTMENT,
        ATTR_NAME_OFFICE,
        ATTR_NAME_COMPANY
    };

    /**
     * Never contacts the directory; when the stored or placeholder profile has no details, a
     * profile cached for the current request thread is preferred if one exists.
     */
    public static final ActiveDirectoryUserProfile getInstance(final ActiveDirectoryUser user)
    {
        final ActiveDirectoryUserProfile profile = getInstanceOrPlaceholder(user);
        if (profile.getAllDetails().isEmpty())
        {
            final ActiveDirectoryUserProfile requestProfile = getInstanceForRequest(user.getEncoding());
            return (requestProfile == null ? profile : requestProfile);
        }
        return profile;
    }

    /**
     * Uses the plain constructor as the creator, so the returned profile wraps the stored
     * collection or an empty placeholder.
     */
    public static final ActiveDirectoryUserProfile getInstanceOrPlaceholder(final ActiveDirectoryUser user)
    { return getInstanceOrPlaceholder(user, ActiveDirectoryUserProfile::new); }

    /**
     * A null freshness makes the normal path apply only the age and error rules of
     * profileDetailsMissingOrExpired.
     */
    public static final ActiveDirectoryUserProfile getOrLoadInstance(final ActiveDirectoryUser user)
    {
        Objects.requireNonNull(user, "ActiveDirectoryUser");
        if (user.getType().getUserDirectory().isForTesting()) { return getOrLoadInstanceForTesting(user); }
        return getOrLoadInstanceNormal(user, null);
    }

    public static final ActiveDirectoryUserProfile getInstanceForRequest(final ActiveDirectoryUser user)
    { return getInstanceForRequest(user.getEncoding()); }

    /**
     * Reads only the thread-local cache; getInstance treats a null result as no cached entry and
     * keeps its own profile.
     */
    public static final ActiveDirectoryUserProfile getInstanceForRequest(final String encoding)
    { return Principal_.getThreadLocalCachedValue(getCacheKey(encoding), ActiveDirectoryUserProfile.class); }

    /**
     * The collection is stamped with the current time, which later drives the expiry checks; with
     * saveInTracker false nothing is persisted.
     */
    public static final ActiveDirectoryUserProfile createInstance(final ActiveDirectoryUser user, final LdapAttributes userAttrs, final boolean saveInTracker)
    {
        final PrincipalMetadataCollection metadataCollection = createMetadataCollection(user, userAttrs, new Date());
        if (saveInTracker) { save(metadataCollection); }
        return new ActiveDirectoryUserProfile(metadataCollection);
    }

    /**
     * For example "postOfficeBox" is found at index 1 of ATTR_NAMES_STREET_ADDRESS and yields
     * "org_address1", while a blank name yields null before any lookup.
     */
    public static final String getUserProfileDetailsPropertyName(final String externalIdentityProfileDetailsPropertyName)
    {
        if (StringUtils.isBlank(externalIdentityProfileDetailsPropertyName)) { return null; }
        final int streetAddressIndex = ArrayUtils.indexOf(ATTR_NAMES_STREET_ADDRESS, externalIdentityProfileDetailsPropertyName);
        if (streetAddressIndex >= 0) { return "org_address" + streetAddressIndex; }
        // Only translate properties we have analogies for.
        switch (externalIdentityProfileDetailsPropertyName)
        {
            case ATTR_NAME_DISPLAY_NAME: return "longname";
            case ATTR_NAME_FIRST_NAME: return "firstname";
            case ATTR_NAME_LAST_NAME: return "lastname";
            case ATTR_NAME_DESCRIPTION: return "desc";
            case ATTR_NAME_WEBSITE: return "url";
            case ATTR_NAME_PHONE: return "phone";
            case ATTR_NAME_MOBILE: return "mobile";
            case ATTR_NAME_FAX: return "fax";
            case ATTR_NAME_JOB_TITLE: return "jobtitle";
            case ATTR_NAME_COMPANY : return "org_name";
            case ATTR_NAME_OFFICE: return "org_office";
            case ATTR_NAME_DEPARTMENT: return "org_department";
            case ATTR_NAME_CITY: return "org_city";
            case ATTR_NAME_STATE_OR_PROVINCE: return "org_state";
            case ATTR_NAME_COUNTRY_OR_REGION: return "org_country";
            case ATTR_NAME_POSTAL_CODE: return "org_postalcode";
            default: return null;
        }
    }

    /**
     * Test users never refresh, and forcing one is rejected. A forced refresh passes the current
     * time as the requested freshness, so only a stored collection updated within 2 seconds is
     * reused; otherwise it fetches, and the result goes through checkFailedToLoadX before true is
     * returned. A normal refresh returns true only when the age rules demanded a fetch and it
     * succeeded; fetch failures propagate as IOException and no error collection is saved.
     */
    public static final boolean refresh(final ActiveDirectoryUser user, final boolean forceRefresh) throws IOException
    {
        Objects.requireNonNull(user, "principal");
        if (user.getType().getUserDirectory().isForTesting())
        {
            if (forceRefresh) { throw new MessageException("Can't force refresh of profile for " + user.getDisplayName() + " since it is a test object."); }
            return false;
        }
        else if (forceRefresh)
        {
            final ActiveDirectoryUserProfile refreshedProfile = getOrLoadInstanceNormal(user, new Date());
            refreshedProfile.checkFailedToLoadX();
            return true;
        }
        else
        {
            final ActiveDirectoryUserProfile existingProfile = getNewOrRefreshedInstanceNormalOnly(user);
            return (existingProfile == null ? false : true);
        }
    }

    /**
     * Test directories always report that a load is needed, since their profiles live only in the
     * thread-local cache.
     */
    public static final boolean shouldLoadOrReload(final ActiveDirectoryType adType, final PrincipalMetadataCollection metadataCollection, final Date requestedFreshness)
    { return (adType.getUserDirectory().isForTesting() ? true : profileDetailsMissingOrExpired(metadataCollection, requestedFreshness)); }

    /**
     * Never contacts the directory. Test users get the thread-local entry or an empty placeholder;
     * other users get the stored collection, with a missing or unreadable one replaced by an empty
     * DETAILS collection, and freshness is not checked.
     */
    public static final ActiveDirectoryUserProfile getInstanceOrPlaceholder(final ActiveDirectoryUser user, final Function<PrincipalMetadataCollection, ActiveDirectoryUserProfile> additionalCreator)
    {
        if (user.getType().getUserDirectory().isForTesting())
        {
            final ActiveDirectoryUserProfile cachedInstance;
            return ((cachedInstance = Principal_.getThreadLocalCachedValue(getCacheKey(user.getEncoding()), ActiveDirectoryUserProfile.class)) == null
                ? additionalCreator.apply(DefaultPrincipalMetadataCollection.createEmptyInstance(user.getEncodingParts(), StandardPrincipalMetadataCollectionType.DETAILS))
                : cachedInstance);
        }
        try (final Resource loadingTimer = Meter.extIdentityGetDetails.getTimer().start())
        {
            final PrincipalEncodingParts encodingParts = user.getEncodingParts();
            final PrincipalMetadataCollection metadataCollection = loadMetadataCollection(encodingParts);
            return (metadataCollection == null
                ? additionalCreator.apply(DefaultPrincipalMetadataCollection.createEmptyInstance(encodingParts, StandardPrincipalMetadataCollectionType.DETAILS))
                : additionalCreator.apply(metadataCollection));
        }
    }

    /**
     * Null here is read by shouldLoadOrReload as missing details, so a tracker failure leads the
     * loading paths into a fresh directory fetch.
     */
    public static final PrincipalMetadataCollection loadMetadataCollection(final PrincipalEncodingParts encodingParts)
    {
        // If we experience some kind of IOException or other failure while trying to load, just treat the profile as not existing for now.
        try { return tracker().load(encodingParts, StandardPrincipalMetadataCollectionType.DETAILS); }
        catch (final IOException | RuntimeException anyE)
        {
            Debug.logError(anyE, "There was an unexpected failure attmepting to load the external principal profile details metadata for " + encodingParts.getEncoding() + ".");
            return null;
        }
    }

    /**
     * Wraps the IOException unchecked so the call fits a Supplier; getOrLoadInstanceForTesting
     * unwraps it again, and the profile is never saved.
     */
    private static final ActiveDirectoryUserProfile createInstanceForTesting(final ActiveDirectoryUser user)
    {
        try { return createInstanceFromDirectoryObject(user, false); }
        catch (final IOException e)
        {
            Debug.logError(e, "Failed to create an ActiveDirectoryUserProfile for " + user);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * With a requested freshness, a stored collection last updated 1500 ms away from it gives 1500
     * <= 2000, so no reload, while 2500 ms forces one; the absolute value accepts updates on
     * either side. Otherwise error collections expire after 43,200,000 ms (12 hours), and
     * collections that Principal_ reports as missing or expired details are reloaded after
     * 86,400,000 ms (24 hours); the error check comes first, so error collections always use the
     * shorter interval, and any other collection is never reloaded by age.
     */
    private static final boolean profileDetailsMissingOrExpired(final PrincipalMetadataCollection metadataCollection, final Date requestedFreshness)
    {
        if (metadataCollection == null) { return true; } // Nothing locally cached.
        if (requestedFreshness != null) { return Math.abs(requestedFreshness.getTime() - metadataCollection.getLastUpdated().getTime()) <= 2000l ? false : true; } // Fresh enough if last updated within 2 seconds of the requested freshness.
        if (metadataCollection.asGetProperty().hasProperty(PROP_NAME_ERROR_MESSAGE)) { return metadataCollection.isExpired(3600000l * 12l); } // Once per 12 hours.
        if (Principal_.profileDetailsMissingOrExpired(metadataCollection)) { return metadataCollection.isExpired(3600000l * 24l); } // Once per day.
        return false;
    }

    /**
     * The same key is used by getInstanceForRequest, the test branch of getInstanceOrPlaceholder
     * and getOrLoadInstanceForTesting, so all three see one cached entry per principal encoding.
     */
    private static final String getCacheKey(final String encoding) { return "_ActiveDirectoryUserProfile:" + encoding; }

    private static final PrincipalMetadataTracker tracker() { return Principal_.metadataTracker(); }

    /**
     * Failures are logged and swallowed, so callers still return the in-memory profile even when
     * it could not be persisted.
     */
    private static final void save(final PrincipalMetadataCollection metadataCollection)
    {
        try { tracker().save(metadataCollection); }
        catch (final IOException | RuntimeException anyE)
        {
            Debug.logError(anyE, "There was an unexpected failure attempting to persist the profile details for " + metadataCollection.getEncodingParts().getEncoding() + ".");
        }
    }

    /**
     * Records only the error message, so there are no attributes; a null exception message is
     * replaced by the exception's description.
     */
    private static final PrincipalMetadataCollection createErrorMetadataCollection(final ActiveDirectoryUser user, final Exception fatalError)
    { return DefaultPrincipalMetadataCollection.createInstance(user.getEncodingParts(), StandardPrincipalMetadataCollectionType.DETAILS, ImmutableMap.of(PROP_NAME_ERROR_MESSAGE, Objects.toString(fatalError.getMessage(), fatalError.toString())), new Date()); }

    /**
     * Adds the error entry to the previously stored collection through withUpdates, stamped with
     * the current time; a null exception message falls back to the exception's description.
     */
    private static final PrincipalMetadataCollection createCopyOfCollectionWithError(final PrincipalMetadataCollection metadataCollection, final IOException fatalError)
    { return metadataCollection.withUpdates(ImmutableMap.of(PROP_NAME_ERROR_MESSAGE, Objects.toString(fatalError.getMessage(), fatalError.toString())), new Date()); }

    /**
     * An IOException rethrown from the cache loader becomes an error profile that is not saved.
     */
    private static final ActiveDirectoryUserProfile getOrLoadInstanceForTesting(final ActiveDirectoryUser user)
    {
        try { return getOrLoadInstanceForTesting(user.getEncoding(), () -> createInstanceForTesting(user)); }
        catch (final IOException e) { return createErrorInstance(user, e, false); }
    }

    // Test directories keep the profile in a thread-local cache only; nothing is persisted.
    private static final ActiveDirectoryUserProfile getOrLoadInstanceForTesting(final String principalEncoding, final Supplier<ActiveDirectoryUserProfile> userProfileCreator) throws IOException
    {
        // Unwraps the UncheckedIOException raised by createInstanceForTesting so callers see the
        // original IOException.
        try { return Principal_.getOrLoadThreadLocalCachedValue(getCacheKey(principalEncoding), ActiveDirectoryUserProfile.class, userProfileCreator); }
        catch (final UncheckedIOException wrapper) { throw wrapper.getCause(); }
    }

    // We don't use threadlocals but instead check persisted to avoid duplicating load work in case this is getting called multiple times unexpectedly.
    private static final ActiveDirectoryUserProfile getOrLoadInstanceNormal(final ActiveDirectoryUser user,
        final Date requestedFreshness,
        final IOUtil.IOSupplier<ActiveDirectoryUserProfile> newInstanceSupplier,
        final Function<IOException, ActiveDirectoryUserProfile> errorOnlyInstanceSupplier,
        final BiFunction<PrincipalMetadataCollection, IOException, ActiveDirectoryUserProfile> errorAndCachedInstanceSupplier,
        final Function<PrincipalMetadataCollection, ActiveDirectoryUserProfile> cachedInstanceSupplier)
    {
        // The timer covers the whole sequence of reading the stored collection, deciding on a
        // reload and any directory fetch.
        try (final Resource loadingTimer = Meter.extIdentityGetOrRetrieveDetails.getTimer().start())
        {
            final PrincipalEncodingParts encodingParts = user.getEncodingParts();
            final PrincipalMetadataCollection metadataCollection = loadMetadataCollection(encodingParts);
            // A fresh enough stored collection is served as is without touching the directory.
            if (!shouldLoadOrReload(user.getType(), metadataCollection, requestedFreshness)) { return cachedInstanceSupplier.apply(metadataCollection); }
            // Runtime failures are wrapped into IOException so both failure kinds go through the
            // same error suppliers.
            try { return newInstanceSupplier.get(); }
            catch (final IOException fatalError) { return getErrorInstanceNormal(errorOnlyInstanceSupplier, errorAndCachedInstanceSupplier, metadataCollection, fatalError); }
            catch (final RuntimeException fatalError) { return getErrorInstanceNormal(errorOnlyInstanceSupplier, errorAndCachedInstanceSupplier, metadataCollection, new IOException(fatalError));  }
        }
    }

    /**
     * Without a stored collection the error profile holds only the error; otherwise the error is
     * layered over the stored data.
     */
    private static final ActiveDirectoryUserProfile getErrorInstanceNormal(
        final Function<IOException, ActiveDirectoryUserProfile> errorOnlyInstanceSupplier,
        final BiFunction<PrincipalMetadataCollection, IOException, ActiveDirectoryUserProfile> errorAndCachedInstanceSupplier,
        final PrincipalMetadataCollection metadataCollection,
        final IOException fatalError)
    {
        if (metadataCollection == null) { return errorOnlyInstanceSupplier.apply(fatalError); }
        return errorAndCachedInstanceSupplier.apply(metadataCollection, fatalError);
    }

    /**
     * Wires the normal behaviour: fetched profiles are saved, both error variants are saved, and
     * fresh stored collections are wrapped by the constructor.
     */
    private static final ActiveDirectoryUserProfile getOrLoadInstanceNormal(final ActiveDirectoryUser user, final Date requestedFreshness)
    { return getOrLoadInstanceNormal(user, requestedFreshness, () -> createInstanceFromDirectoryObject(user, true), error -> createErrorInstance(user, error, true), (cached, error) -> createErrorAndCachedInstance(user, cached, error), ActiveDirectoryUserProfile::new); }

    // We don't use threadlocals but instead check persisted to avoid duplicating load work in case this is getting called multiple times unexpectedly.
    private static final ActiveDirectoryUserProfile getNewOrRefreshedInstanceNormalOnly(final ActiveDirectoryUser user) throws IOException
    {
        // Returns null when the stored collection is still fresh; unlike getOrLoadInstanceNormal
        // it builds no error profile, so fetch failures reach the caller.
        final PrincipalEncodingParts encodingParts = user.getEncodingParts();
        final PrincipalMetadataCollection existingDetails = loadMetadataCollection(encodingParts);
        if (shouldLoadOrReload(user.getType(), existingDetails, null)) { return createInstanceFromDirectoryObject(user, true); } else { return null; }
    }

    /**
     * The error profile carries the exception, and its collection has only the error entry, so the
     * 12-hour rule governs the next retry once it is saved.
     */
    private static final ActiveDirectoryUserProfile createErrorInstance(final ActiveDirectoryUser user, final IOException fatalError, final boolean saveInTracker)
    {
        final PrincipalMetadataCollection metadataCollection = createErrorMetadataCollection(user, fatalError);
        final ActiveDirectoryUserProfile instance = new ActiveDirectoryUserProfile(metadataCollection, fatalError);
        if (saveInTracker) { save(metadataCollection); }
        return instance;
    }

    /**
     * Always saves, so the stored collection gains the error marker and a new timestamp while its
     * earlier entries remain available.
     */
    private static final ActiveDirectoryUserProfile createErrorAndCachedInstance(final ActiveDirectoryUser user, final PrincipalMetadataCollection existingMetadataCollection, final IOException fatalError)
    {
        final PrincipalMetadataCollection metadataCollection = createCopyOfCollectionWithError(existingMetadataCollection, fatalError);
        final ActiveDirectoryUserProfile instance = new ActiveDirectoryUserProfile(metadataCollection, fatalError);
        save(metadataCollection);
        return instance;
    }

    /**
     * A fetch that throws saves nothing; persisting happens only in createInstance after the
     * attributes arrive.
     */
    private static final ActiveDirectoryUserProfile createInstanceFromDirectoryObject(final ActiveDirectoryUser user, final boolean saveInTracker) throws IOException
    { return createInstance(user, getDirectoryObject(user), saveInTracker); }

    /**
     * Runtime failures from the directory call are rethrown as IOException naming the user; the
     * retrieval timer is closed before that wrapping happens.
     */
    private static final LdapAttributes getDirectoryObject(final ActiveDirectoryUser user) throws IOException
    {
        try
        {
            try (final Resource getDetailsTimer = user.startRetrievalTimer(Meter.extIdentityRetrieveDetails)) { return user.getLdapAttributes(ATTR_NAMES_PROFILE); }
        }
        catch (final RuntimeException fatalError) { throw new IOException("Failed to retrieve profile details for " + user, fatalError); }
    }

    /**
     * Every property returned by the directory is copied into an immutable map, which rejects null
     * keys or values by throwing.
     */
    private static final PrincipalMetadataCollection createMetadataCollection(final ActiveDirectoryUser user, final LdapAttributes userAttrs, final Date createDate)
    {
        Objects.requireNonNull(user, "principal");
        Objects.requireNonNull(userAttrs, "user LdapAttributes");
        return DefaultPrincipalMetadataCollection.createInstance(user.getEncodingParts(), StandardPrincipalMetadataCollectionType.DETAILS, ImmutableMap.copyOf(userAttrs.getAllProperties()), createDate);
    }

    /**
     * A profile built this way has no recorded load failure.
     */
    public ActiveDirectoryUserProfile(final PrincipalMetadataCollection metadataCollection) { this(metadataCollection, null); }

    public ActiveDirectoryUserProfile(final PrincipalMetadataCollection metadataCollection, final IOException fatalError) { super(metadataCollection, fatalError); }

    /**
     * Exposes the collection's properties, including the error entry on error profiles, which is
     * why getInstance sees those as non-empty.
     */
    public final GetProperty getAllDetails() { return metadataCollection.asGetProperty(); }
}
