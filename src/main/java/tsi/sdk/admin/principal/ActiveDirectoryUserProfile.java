/*
 * Keeps a directory user's profile details as a metadata collection and decides when stored
 * details can be reused and when the directory must be read again. Principals whose user directory
 * is for use go through the persistent tracker. Their stored details are loaded and judged by
 * shouldLoadOrReload, re-read from LDAP attributes when missing or stale, and saved back. A failed
 * read becomes a profile tagged with an errorMessage property. Other principals, the test objects,
 * never touch the tracker and are kept in the request-level cache under a key built from their
 * encoding. getInstance and getInstanceOrPlaceholder only read, while getOrLoadInstance and
 * refresh may contact the directory.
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

import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class ActiveDirectoryUserProfile
  extends AbstractPrincipalMetadataCollectionBackedObject
{
  /**
   * Stored details that have this property count as a failed load, which gives them the shorter
   * retry interval in profileDetailsMissingOrExpired. Both error builders write the exception
   * message under this name.
   */
  public static final String PROP_NAME_ERROR_MESSAGE = "errorMessage";

  /**
   * These ATTR_NAME_ constants are the LDAP attribute names requested from the directory and
   * translated to profile property names by getUserProfileDetailsPropertyName.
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

  private static final String[] ATTR_NAMES_STREET_ADDRESS = new String[]
  {
    ATTR_NAME_STREET_ADDRESS,
    ATTR_NAME_PO_BOX
  };

  /**
   * The full attribute list passed to getLdapAttributes on every directory read. An attribute left
   * out here is never fetched, even if it has a property-name mapping.
   */
  private static final String[] ATTR_NAMES_PROFILE = new String[]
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
   * Never contacts the directory. A for-use principal gets its tracker details or an empty
   * placeholder, and a test principal gets its cached profile or an empty placeholder.
   */
  public static final ActiveDirectoryUserProfile getInstance(final ActiveDirectoryUser principal)
  {
    ActiveDirectoryUserProfile instance = getInstanceOrPlaceholder(principal);

    // An empty stored profile falls back to one cached for the current request under the same
    // encoding, if any.
    if (instance.getAllDetails().isEmpty())
    {
      // For test principals this repeats the lookup getInstanceOrPlaceholder already made on the
      // same key, so it can only change the result for for-use principals.
      final ActiveDirectoryUserProfile requestLevelInstance = getInstanceForRequest(principal.getEncoding());
      if (requestLevelInstance != null)
      {
        instance = requestLevelInstance;
      }
    }

    return instance;
  }

  public static final ActiveDirectoryUserProfile getInstanceOrPlaceholder(final ActiveDirectoryUser principal)
  {
    // The plain constructor is the factory here, so the result never carries a fatal error.
    return getInstanceOrPlaceholder(principal, ActiveDirectoryUserProfile::new);
  }

  public static final ActiveDirectoryUserProfile getOrLoadInstance(final ActiveDirectoryUser principal)
  {
    Objects.requireNonNull(principal, "ActiveDirectoryUser");

    // For-use principals go through the tracker with no requested freshness, so normal expiry
    // rules apply. Other principals load once under their cache key, and a failure becomes an
    // error profile that is not saved.
    if (principal.getType().getUserDirectory().isForUse())
    {
      return getOrLoadInstanceNormal(principal, null);
    }

    return getOrLoadInstanceForTesting(principal);
  }

  public static final ActiveDirectoryUserProfile getInstanceForRequest(final ActiveDirectoryUser principal)
  {
    // Only reads the cache and never loads. getInstance treats a null result as nothing cached for
    // this principal.
    return Principal_.getThreadLocalCachedValue(getCacheKey(principal.getEncoding()),
      ActiveDirectoryUserProfile.class);
  }

  public static final ActiveDirectoryUserProfile getInstanceForRequest(final String principalEncoding)
  {
    return Principal_.getThreadLocalCachedValue(getCacheKey(principalEncoding), ActiveDirectoryUserProfile.class);
  }

  /**
   * The details are stamped with the current time, which later freshness checks compare against.
   * Passing false for saveInTracker keeps the profile out of the tracker, as the test path does.
   */
  public static final ActiveDirectoryUserProfile createInstance(final ActiveDirectoryUser principal,
    final LdapAttributes userAttrs, final boolean saveInTracker)
  {
    final PrincipalMetadataCollection details = createMetadataCollection(principal, userAttrs, new Date());

    if (saveInTracker)
    {
      save(details);
    }

    return new ActiveDirectoryUserProfile(details);
  }

  public static final String getUserProfileDetailsPropertyName(final String adPropertyName)
  {
    // Blank names and unknown attributes both yield null, which the caller must treat as "not a
    // profile property".
    if (StringUtils.isBlank(adPropertyName))
    {
      return null;
    }

    // Street address and PO box map by their position in ATTR_NAMES_STREET_ADDRESS: streetAddress
    // gives "org_address0", postOfficeBox gives "org_address1". Reordering that array changes the
    // stored names.
    final int addrIndex = ArrayUtils.indexOf(ATTR_NAMES_STREET_ADDRESS, adPropertyName);

    if (addrIndex >= 0)
    {
      return "org_address" + addrIndex;
    }

    // Every attribute in ATTR_NAMES_PROFILE has a name here. For example, "l" gives "org_city" and
    // "sn" gives "lastname".
    switch (adPropertyName)
    {
      case ATTR_NAME_COMPANY:
        return "org_name";
      case ATTR_NAME_COUNTRY_OR_REGION:
        return "org_country";
      case ATTR_NAME_CITY:
        return "org_city";
      case ATTR_NAME_DEPARTMENT:
        return "org_department";
      case ATTR_NAME_DESCRIPTION:
        return "desc";
      case ATTR_NAME_DISPLAY_NAME:
        return "longname";
      case ATTR_NAME_FAX:
        return "fax";
      case ATTR_NAME_FIRST_NAME:
        return "firstname";
      case ATTR_NAME_LAST_NAME:
        return "lastname";
      case ATTR_NAME_MOBILE:
        return "mobile";
      case ATTR_NAME_OFFICE:
        return "org_office";
      case ATTR_NAME_PHONE:
        return "phone";
      case ATTR_NAME_POSTAL_CODE:
        return "org_postalcode";
      case ATTR_NAME_STATE_OR_PROVINCE:
        return "org_state";
      case ATTR_NAME_JOB_TITLE:
        return "jobtitle";
      case ATTR_NAME_WEBSITE:
        return "url";
      default:
        return null;
    }
  }

  /**
   * Without forcing, a test principal returns false. A forced refresh returns true even when
   * stored details were fresh enough to keep without contacting the directory.
   */
  public static final boolean refresh(final ActiveDirectoryUser principal, final boolean forceRefresh)
    throws IOException
  {
    Objects.requireNonNull(principal, "principal");

    if (!principal.getType().getUserDirectory().isForUse())
    {
      if (forceRefresh)
      {
        // Test objects cannot be forced to refresh because they have no stored profile to replace.
        throw new MessageException(
          "Can't force refresh of profile for " + principal.getDisplayName() + " since it is a test object.");
      }

      return false;
    }

    // A forced refresh passes the current time as requested freshness, so only details stored
    // within the last 2 seconds are kept; a load error is then thrown rather than returned.
    if (forceRefresh)
    {
      final ActiveDirectoryUserProfile result = getOrLoadInstanceNormal(principal, new Date());

      // By this point an error profile has already been saved through createErrorInstance or
      // createErrorAndCachedInstance, so a thrown failure still leaves the error recorded.
      result.checkFailedToLoadX();

      return true;
    }

    // Without forcing, a reload happens only when stored details are missing or expired; the
    // result is true only if a new profile was fetched.
    final ActiveDirectoryUserProfile newOrRefreshed = getNewOrRefreshedInstanceNormalOnly(principal);

    // A directory failure in the call above escapes as an IOException and nothing is saved, unlike
    // the forced path, which stores an error profile.
    if (newOrRefreshed == null)
    {
      return false;
    }

    return true;
  }

  /**
   * A null requestedFreshness selects the normal expiry rules, while a non-null value selects the
   * 2-second match against the stored timestamp.
   */
  public static final boolean shouldLoadOrReload(final ActiveDirectoryType type,
    final PrincipalMetadataCollection profileDetails,
    final Date requestedFreshness)
  {
    if (type.getUserDirectory().isForUse())
    {
      return profileDetailsMissingOrExpired(profileDetails, requestedFreshness);
    }

    // Principals whose directory is not for use always reload, so test objects never rely on
    // stored details.
    return true;
  }

  /**
   * Lets the caller choose how a profile wraps the collection. Neither branch ever reads the
   * directory.
   */
  public static final ActiveDirectoryUserProfile getInstanceOrPlaceholder(final ActiveDirectoryUser principal,
    final Function<PrincipalMetadataCollection, ActiveDirectoryUserProfile> createInstance)
  {
    // Test principals never touch the tracker; they use only the request-level cache and otherwise
    // get an empty placeholder.
    if (!principal.getType().getUserDirectory().isForUse())
    {
      ActiveDirectoryUserProfile cached = Principal_.getThreadLocalCachedValue(getCacheKey(principal.getEncoding()),
        ActiveDirectoryUserProfile.class);

      if (cached == null)
      {
        return createInstance.apply(DefaultPrincipalMetadataCollection
          .createEmptyInstance(principal.getEncodingParts(), StandardPrincipalMetadataCollectionType.DETAILS));
      }

      return cached;
    }

    // The timer closes when this block exits, so each return path is measured.
    try (Resource runningTimer = Meter.extIdentityGetDetails.getTimer().start())
    {
      final PrincipalEncodingParts encodingParts = principal.getEncodingParts();
      // A tracker failure also comes back as null here, so this method returns an empty
      // placeholder rather than throwing.
      final PrincipalMetadataCollection cached = loadMetadataCollection(encodingParts);

      if (cached == null)
      {
        return createInstance.apply(DefaultPrincipalMetadataCollection.createEmptyInstance(encodingParts,
          StandardPrincipalMetadataCollectionType.DETAILS));
      }

      return createInstance.apply(cached);
    }
  }

  /**
   * Load failures are logged and reported as null, so callers handle them exactly like a profile
   * that was never stored.
   */
  public static final PrincipalMetadataCollection loadMetadataCollection(final PrincipalEncodingParts encodingParts)
  {
    try
    {
      return tracker().load(encodingParts, StandardPrincipalMetadataCollectionType.DETAILS);
    }
    catch (IOException | RuntimeException e)
    {
      Debug.logError(e, "There was an unexpected failure attmepting to load the external principal profile details "
        + "metadata for " + encodingParts.getEncoding() + ".");
      return null;
    }
  }

  /**
   * Wrapping the IOException lets it pass through the Supplier, and getOrLoadInstanceForTesting
   * unwraps it again.
   */
  private static final ActiveDirectoryUserProfile createInstanceForTesting(final ActiveDirectoryUser principal)
  {
    try
    {
      return createInstanceFromDirectoryObject(principal, false);
    }
    catch (IOException e)
    {
      Debug.logError(e, "Failed to create an ActiveDirectoryUserProfile for " + principal);
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The checks run in a fixed order: absent details, then requested freshness, then the stored
   * error tag, then the shared expiry check. A requested freshness therefore overrides the error
   * retry interval.
   */
  private static final boolean profileDetailsMissingOrExpired(final PrincipalMetadataCollection profileDetails,
    final Date requestedFreshness)
  {
    if (profileDetails == null)
    {
      return true;
    }
    else if (requestedFreshness != null)
    {
      // A requested freshness means the caller just wrote the profile at that time, so a stored
      // copy within 2000 ms of it either way counts as the one asked for; anything further off is
      // reloaded.
      final long difference = Math.abs(requestedFreshness.getTime() - profileDetails.getLastUpdated().getTime());
      // Example: if the stored lastUpdated is 1500 ms after the requested time, the difference is
      // 1500 and the details are kept. At 3000 ms before it, they are reloaded.
      if (difference <= 2000)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    else if (profileDetails.asGetProperty().hasProperty(PROP_NAME_ERROR_MESSAGE))
    {
      // A stored load failure is retried after 12 hours (43200000 ms) rather than waiting the
      // normal lifetime.
      return profileDetails.isExpired(43200000L);
    }
    else if (Principal_.profileDetailsMissingOrExpired(profileDetails))
    {
      // Normal profile details live for 24 hours (86400000 ms) once the shared check reports them
      // as missing or expired.
      return profileDetails.isExpired(86400000L);
    }

    // This is reached when the shared check reports the details as neither missing nor expired.
    return false;
  }

  private static final String getCacheKey(final String principalEncoding)
  {
    // Used for both reading and loading the request-level cache. For example, the encoding "abc"
    // gives the key "_ActiveDirectoryUserProfile:abc".
    return "_ActiveDirectoryUserProfile:" + principalEncoding;
  }

  private static final PrincipalMetadataTracker tracker()
  {
    return Principal_.metadataTracker();
  }

  /**
   * Failures are only logged, so the caller still returns its profile even though it was not
   * persisted. A later lookup then finds the older details or none.
   */
  private static final void save(final PrincipalMetadataCollection details)
  {
    try
    {
      tracker().save(details);
    }
    catch (IOException | RuntimeException e)
    {
      Debug.logError(e, "There was an unexpected failure attempting to persist the profile details for "
        + details.getEncodingParts().getEncoding() + ".");
    }
  }

  /**
   * When getMessage is null, Objects.toString falls back to the exception's toString, so the
   * stored message is never null. Timing the collection now starts the retry interval at the
   * failure.
   */
  private static final PrincipalMetadataCollection createErrorMetadataCollection(final ActiveDirectoryUser principal,
    final Exception fatalError)
  {
    return DefaultPrincipalMetadataCollection.createInstance(principal.getEncodingParts(),
      StandardPrincipalMetadataCollectionType.DETAILS,
      ImmutableMap.of(PROP_NAME_ERROR_MESSAGE, Objects.toString(fatalError.getMessage(), fatalError.toString())), new Date());
  }

  private static final PrincipalMetadataCollection createCopyOfCollectionWithError(
    final PrincipalMetadataCollection cachedDetails, final IOException fatalError)
  {
    return cachedDetails.withUpdates(ImmutableMap.of(PROP_NAME_ERROR_MESSAGE, Objects.toString(fatalError.getMessage(), fatalError.toString())), new Date());
  }

  /**
   * Here a failure becomes an error profile with saving off, matching the rule that test
   * principals never touch the tracker.
   */
  private static final ActiveDirectoryUserProfile getOrLoadInstanceForTesting(final ActiveDirectoryUser principal)
  {
    try
    {
      return getOrLoadInstanceForTesting(principal.getEncoding(), () -> createInstanceForTesting(principal));
    }
    catch (IOException e)
    {
      return createErrorInstance(principal, e, false);
    }
  }

  private static final ActiveDirectoryUserProfile getOrLoadInstanceForTesting(final String principalEncoding,
    final Supplier<ActiveDirectoryUserProfile> creator)
    throws IOException
  {
    try
    {
      return Principal_.getOrLoadThreadLocalCachedValue(getCacheKey(principalEncoding),
        ActiveDirectoryUserProfile.class, creator);
    }
    catch (UncheckedIOException e)
    {
      // The thread-local loader carries checked failures as UncheckedIOException; unwrapping here
      // gives callers the original IOException.
      throw e.getCause();
    }
  }

  /**
   * The steps run in a fixed order: load stored details, test their freshness, read the directory,
   * and on failure pick an error builder according to whether stored details existed. The
   * directory read is timed inside this timer.
   */
  private static final ActiveDirectoryUserProfile getOrLoadInstanceNormal(final ActiveDirectoryUser principal,
    final Date requestedFreshness, final IOSupplier<ActiveDirectoryUserProfile> retriever,
    final Function<IOException, ActiveDirectoryUserProfile> errorCreator,
    final BiFunction<PrincipalMetadataCollection, IOException, ActiveDirectoryUserProfile> errorCachedCreator,
    final Function<PrincipalMetadataCollection, ActiveDirectoryUserProfile> cachedCreator)
  {
    try (Resource runningTimer = Meter.extIdentityGetOrRetrieveDetails.getTimer().start())
    {
      final PrincipalEncodingParts encodingParts = principal.getEncodingParts();
      final PrincipalMetadataCollection cached = loadMetadataCollection(encodingParts);

      // Stored details still fresh enough are used as they are, without contacting the directory.
      if (!shouldLoadOrReload(principal.getActiveDirectoryType(), cached, requestedFreshness))
      {
        return cachedCreator.apply(cached);
      }

      try
      {
        return retriever.get();
      }
      catch (IOException e)
      {
        // On failure a previously stored profile is kept and only tagged with the error message,
        // so its details survive; with nothing stored, an error-only profile is made.
        return getErrorInstanceNormal(errorCreator, errorCachedCreator, cached, e);
      }
      catch (RuntimeException e)
      {
        // Runtime failures are wrapped so both kinds of failure take the same error path.
        return getErrorInstanceNormal(errorCreator, errorCachedCreator, cached, new IOException(e));
      }
    }
  }

  /**
   * Any stored details, even expired ones, select errorCachedCreator, so a failed reload keeps the
   * old values.
   */
  private static final ActiveDirectoryUserProfile getErrorInstanceNormal(
    final Function<IOException, ActiveDirectoryUserProfile> errorCreator,
    final BiFunction<PrincipalMetadataCollection, IOException, ActiveDirectoryUserProfile> errorCachedCreator,
    final PrincipalMetadataCollection cached, IOException e)
  {
    if (cached == null)
    {
      return errorCreator.apply(e);
    }
    else
    {
      return errorCachedCreator.apply(cached, e);
    }
  }

  private static final ActiveDirectoryUserProfile getOrLoadInstanceNormal(final ActiveDirectoryUser principal,
    final Date requestedFreshness)
  {
    // Wires the normal path: the directory read saves its result, both error builders save their
    // profiles, and fresh stored details are wrapped as they are.
    return getOrLoadInstanceNormal(principal, requestedFreshness,
      () -> createInstanceFromDirectoryObject(principal, true),
      (error) -> createErrorInstance(principal, error, true),
      (cached, error) -> createErrorAndCachedInstance(principal, cached, error),
      ActiveDirectoryUserProfile::new);
  }

  /**
   * Returns null when stored details are still valid, so null means nothing was fetched, not a
   * failure. A fetched profile is saved to the tracker.
   */
  private static final ActiveDirectoryUserProfile getNewOrRefreshedInstanceNormalOnly(
    final ActiveDirectoryUser principal)
    throws IOException
  {
    final PrincipalEncodingParts encodingParts = principal.getEncodingParts();
    final PrincipalMetadataCollection details = loadMetadataCollection(encodingParts);

    if (shouldLoadOrReload(principal.getActiveDirectoryType(), details, null))
    {
      return createInstanceFromDirectoryObject(principal, true);
    }

    return null;
  }

  /**
   * The profile carries the exception as its fatal error. Saving it is what makes later lookups
   * wait the 12-hour retry interval instead of reading the directory again.
   */
  private static final ActiveDirectoryUserProfile createErrorInstance(final ActiveDirectoryUser principal,
    final IOException fatalError, final boolean saveInTracker)
  {
    final PrincipalMetadataCollection details = createErrorMetadataCollection(principal, fatalError);
    final ActiveDirectoryUserProfile instance = new ActiveDirectoryUserProfile(details, fatalError);

    if (saveInTracker)
    {
      save(details);
    }

    return instance;
  }

  private static final ActiveDirectoryUserProfile createErrorAndCachedInstance(final ActiveDirectoryUser principal,
    final PrincipalMetadataCollection cachedDetails, final IOException fatalError)
  {
    final PrincipalMetadataCollection details = createCopyOfCollectionWithError(cachedDetails, fatalError);
    // Keeps the fatal error on the instance, so callers such as refresh can detect the failure
    // even though the old details are still present.
    final ActiveDirectoryUserProfile instance = new ActiveDirectoryUserProfile(details, fatalError);

    // Always saved so the error timestamp starts the shorter retry interval for this principal.
    save(details);

    return instance;
  }

  private static final ActiveDirectoryUserProfile createInstanceFromDirectoryObject(final ActiveDirectoryUser principal,
    final boolean saveInTracker)
    throws IOException
  {
    // A failure in the directory read propagates before anything is saved.
    return createInstance(principal, getDirectoryObject(principal), saveInTracker);
  }

  /**
   * The timer is started by the principal and closed before any exception is rethrown.
   * IOExceptions from getLdapAttributes pass through unchanged.
   */
  private static final LdapAttributes getDirectoryObject(final ActiveDirectoryUser principal)
    throws IOException
  {
    try (final Resource runningTimer = principal.startRetrievalTimer(Meter.extIdentityRetrieveDetails))
    {
      return principal.getLdapAttributes(ATTR_NAMES_PROFILE);
    }
    catch (RuntimeException e)
    {
      // Runtime failures from the directory read become IOException so callers deal with one
      // failure type.
      throw new IOException("Failed to retrieve profile details for " + principal, e);
    }
  }

  private static final PrincipalMetadataCollection createMetadataCollection(final ActiveDirectoryUser principal,
    final LdapAttributes userAttrs, final Date now)
  {
    // A null principal or attribute set throws NullPointerException before any collection exists,
    // so nothing is saved.
    Objects.requireNonNull(principal, "principal");
    Objects.requireNonNull(userAttrs, "user LdapAttributes");

    // The attributes are copied at creation; later changes to userAttrs do not reach the profile.
    return DefaultPrincipalMetadataCollection.createInstance(principal.getEncodingParts(),
      StandardPrincipalMetadataCollectionType.DETAILS,
      ImmutableMap.copyOf(userAttrs.getAllProperties()), now);
  }

  public ActiveDirectoryUserProfile(final PrincipalMetadataCollection metadataCollection)
  {
    // A profile built this way carries no fatal error.
    this(metadataCollection, null);
  }

  public ActiveDirectoryUserProfile(final PrincipalMetadataCollection metadataCollection, final IOException fatalError)
  {
    super(metadataCollection, fatalError);
  }

  /**
   * Returns a view of the backing collection. It is empty for placeholders, and getInstance relies
   * on that emptiness to try the request cache.
   */
  public final GetProperty getAllDetails()
  {
    return this.metadataCollection.asGetProperty();
  }

}
