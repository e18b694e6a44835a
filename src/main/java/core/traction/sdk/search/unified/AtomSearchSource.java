/*
 * Serves as the base for search sources over a generic atom type: it reads per-query settings from
 * properties and builds results placed at a Location. Found results go through createResult, which
 * gets the requested location via the find context's "requestedLocation" attribute, lets the
 * subclass reduce it to an allowed location for each atom, and then calls createNormalResult.
 * Synthetic results follow the same path, but the subclass scores the atom first, and a zero score
 * yields null instead of a result. Subclasses supply the scoring, the requested and allowed
 * locations, and the result construction.
 */
package core.traction.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AtomSearchSource<A> extends UnifiedSearchSource<A> {

  private static final String QUERY_PROP_NAME_PERMISSION_CHAR = "permission_char";
  private static final String QUERY_PROP_NAME_PERMISSION_NAME = "permission_name";

  protected static final String PROP_NAME_INCLUDE = "include";
  protected static final String PROP_NAME_ACTIVE_STATUS_FILTER = "activeStatusFilter";
  protected static final String PROP_NAME_ADMIN_ONLY_FILTER = "adminOnlyFilter";
  protected static final String PROP_NAME_LOCATION = "location";

  /**
   * Where a result is placed; subclasses report a requested Location and then narrow it per atom
   * through getAllowedLocation.
   */
  protected static enum Location {
    /**
     * Setup area
     */
    SETUP,
    /**
     * Normal (non-setup) area
     */
    NORMAL;
  }

  /**
   * Lets any HasBasicProperties serve as a result's named object, taking its name and display name
   * straight from the wrapped object.
   */
  protected static final class WrappedHasBasicProperties<T extends HasBasicProperties>
      extends AbstractUnifiedSearchResult.SimpleNamedObject<T> {

    WrappedHasBasicProperties(T object) {
      super(object);
    }

    @Override
    public final String getName() {
      return getObject().getName();
    }

    @Override
    public final String getDisplayName() {
      return getObject().getDisplayName();
    }

  }

  public AtomSearchSource(Configuration config) {
    super(config);
  }

  @Override
  public UnifiedSearchResult<A> createSyntheticResult(UnifiedSearchQuery query, A object) {
    // Both arguments are checked before any subclass code runs, so createSyntheticResultImpl and
    // the scoring hook never see null.
    Objects.requireNonNull(query, "UnifiedSearchQuery");
    Objects.requireNonNull(object, "atom object");
    return createSyntheticResultImpl(query, object);
  }

  protected TextSearchMatchType getMatchType(GetProperty queryProps) {
    // When "matchtype" is absent or names no TextSearchMatchType constant, the CONTAINS_IN_ORDER
    // default passed here is used.
    return ObjectsUtil.enumFromString(TextSearchMatchType.class, SimpleProperties.loadString(queryProps, "matchtype", null),
        TextSearchMatchType.CONTAINS_IN_ORDER);
  }

  protected boolean skipSorting(GetProperty queryProps) {
    return SimpleProperties.loadBoolean(queryProps, "skipSorting", false);
  }

  protected ActiveStatusFilter getActiveStatusFilter(GetProperty queryProps) {
    ActiveStatusFilter filter;
    // recognized "include" values take precedence over the activeStatusFilter property
    switch (SimpleProperties.loadString(queryProps, PROP_NAME_INCLUDE, "").toLowerCase()) {
      case "active":
      case "admin":
        filter = ActiveStatusFilter.ACTIVE;
        break;
      case "inactive":
      case "all":
      case "any":
      case "either":
        filter = ActiveStatusFilter.EITHER;
        break;
      // Reached for an empty or unrecognized include value; activeStatusFilter is then parsed,
      // with ACTIVE as the fallback.
      default:
        // use the new-style filter name
        filter = ObjectsUtil.enumFromString(
            ActiveStatusFilter.class,
            SimpleProperties.loadString(queryProps, PROP_NAME_ACTIVE_STATUS_FILTER),
            ActiveStatusFilter.ACTIVE);
    }
    return filter;
  }

  protected boolean getCanAdministerOnly(GetProperty queryProps) {
    // include=admin forces admin-only filtering whatever adminOnlyFilter says, and
    // getActiveStatusFilter maps the same value to ACTIVE.
    if ("admin".equalsIgnoreCase(SimpleProperties.loadString(queryProps, PROP_NAME_INCLUDE, ""))) {
      return true;
    }
    return SimpleProperties.loadBoolean(queryProps, PROP_NAME_ADMIN_ONLY_FILTER, false);
  }

  /**
   * The "fields" string is split into names and duplicates collapse in the HashSet. Names that are
   * not constants of type are dropped, so "name,bogus" yields only the matching constant if one
   * exists.
   */
  protected <E extends Enum<E>> Set<E> getMatchFields(Class<E> type, GetProperty queryProps, Set<E> defaultValues) {
    Set<String> fieldNames = new HashSet<>();
    String fieldNamesStr = SimpleProperties.loadString(queryProps, "fields", "");
    NativeTypeConversion.stringToList(fieldNamesStr, fieldNames);

    EnumSet<E> ret = EnumSet.noneOf(type);
    for (String fieldName : fieldNames) {
      E field = ObjectsUtil.enumFromString(type, fieldName, null);
      if (field != null) {
        ret.add(field);
      }
    }
    // The caller's defaultValues set itself is returned, not a copy, when no listed name is
    // recognized.
    if (ret.isEmpty()) {
      // nothing specified
      return defaultValues;
    }
    return ret;
  }

  protected UnifiedSearchResult<A> createSyntheticResultImpl(UnifiedSearchQuery query, A atom) {
    ScoredHit scoredHit = createScoredHitForSyntheticMatch(query, atom);
    // Follows the contract of createScoredHitForSyntheticMatch, where zero means the atom did not
    // match the query text.
    if (scoredHit.getScore() == 0) {
      // no synthetic score available
      return null;
    }

    // With no find context here, the requested location comes from the query and is not stored as
    // an attribute.
    return createNormalResult(atom,
        getAllowedLocation(query.getContext(), atom, getRequestedLocationForSyntheticResult(query)), scoredHit);
  }

  protected Permission getPermission(UnifiedSearchFindContext<A> findContext) {
    return getPermission(findContext.getSourceQueryProperties());
  }

  /**
   * Lookup order: first character of permission_char, then permission_name, then ACCESS. For
   * example, permission_char "xyz" looks up only 'x', and falls through to the name when 'x' maps
   * to no Permission.
   */
  protected Permission getPermission(GetProperty sourceQueryProps) {
    String permChar = SimpleProperties.loadString(sourceQueryProps, QUERY_PROP_NAME_PERMISSION_CHAR);
    if (StringUtils.isNotBlank(permChar)) {
      // a permission requested by the query takes precedence over the default
      Permission perm = Permission.getPermission(permChar.charAt(0));
      if (perm != null) {
        return perm;
      }
    }
    String permName = SimpleProperties.loadString(sourceQueryProps, QUERY_PROP_NAME_PERMISSION_NAME, "");
    if (StringUtils.isNotBlank(permName)) {
      Permission perm = Permission.getPermission(permName);
      if (perm != null) {
        return perm;
      }
    }
    return Permission.ACCESS;
  }

  /**
   * Called to create a synthetic match for an atom if it matches the search text. The match
   * criteria and scoring should be specific to the atom type.
   *
   * @param query the current search context with query text specified
   * @param atom the atom to score a hit for
   * @return a ScoredHit instance with a non-zero score if the atom matches against the query text.
   *         If the atom does not match, a ScoredHit instance with a zero score
   */
  protected abstract ScoredHit createScoredHitForSyntheticMatch(UnifiedSearchQuery query, A atom);

  protected abstract Location getRequestedLocation(UnifiedSearchFindContext<A> findContext);

  protected abstract Location getRequestedLocationForSyntheticResult(UnifiedSearchQuery query);

  protected abstract Location getAllowedLocation(Context context, A atom, Location requestedLocation);

  protected abstract UnifiedSearchResult<A> createNormalResult(A atom, Location location, ScoredHit hit);

  /**
   * Creates the result at the location allowed for the atom.
   */
  @Override
  protected final UnifiedSearchResult<? extends A> createResult(UnifiedSearchFindContext<A> findContext, A atom,
      ScoredHit hit) {
    // Being final, this fixes the location logic, so subclasses shape found results only through
    // createNormalResult.
    return createNormalResult(atom, getLocation(findContext, atom), hit);
  }

  private final Location getLocation(UnifiedSearchFindContext<A> findContext, A atom) {
    // The requested location comes from the find context's "requestedLocation" attribute, with
    // getRequestedLocation as its loader, while the allowed location is worked out again for each
    // atom.
    return getAllowedLocation(findContext.getQuery().getContext(), atom,
        findContext.getOrLoadAttribute("requestedLocation", Location.class, () -> getRequestedLocation(findContext)));
  }

}
