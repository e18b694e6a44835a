/*
 * Base class for unified search sources over a single kind of object, called "atom" here. It turns
 * query properties into search settings such as the match type, the active-status filter,
 * admin-only, match fields and the required Permission. It builds results through subclass hooks.
 * Synthetic results and results from a find both go the same way: the subclass picks a requested
 * Location, getAllowedLocation narrows it for the context and atom, and createNormalResult builds
 * the result with the ScoredHit.
 */
package core.traction.sdk.search.unified;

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

  protected static enum Location { SETUP, NORMAL };

  /**
   * Adapts any HasBasicProperties to a SimpleNamedObject, so its name and display name always come
   * from the wrapped object.
   */
  protected static final class WrappedHasBasicProperties<T extends HasBasicProperties> extends AbstractUnifiedSearchResult.SimpleNamedObject<T> {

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

  /**
   * Rejects a null query or atom with a NullPointerException naming the argument before the
   * overridable createSyntheticResultImpl runs.
   */
  @Override
  public UnifiedSearchResult<A> createSyntheticResult(UnifiedSearchQuery query, A object) {
    Objects.requireNonNull(query, "UnifiedSearchQuery");
    Objects.requireNonNull(object, "atom object");
    return createSyntheticResultImpl(query, object);
  }

  /**
   * A missing or unrecognised "matchtype" property falls back to CONTAINS_IN_ORDER.
   */
  protected TextSearchMatchType getMatchType(GetProperty queryProps) {
    return ObjectsUtil.enumFromString(TextSearchMatchType.class, SimpleProperties.loadString(queryProps, "matchtype", null), TextSearchMatchType.CONTAINS_IN_ORDER);
  }

  protected boolean skipSorting(GetProperty queryProps) {
    return SimpleProperties.loadBoolean(queryProps, "skipSorting", false);
  }

  /**
   * The "include" shortcut wins over "activeStatusFilter", and it is matched case-insensitively.
   * For example include="Admin" or "active" gives ACTIVE, while "all", "any", "either" or
   * "inactive" give EITHER. Any other include value, or none, reads "activeStatusFilter", which
   * defaults to ACTIVE when absent or unparseable.
   */
  protected  ActiveStatusFilter getActiveStatusFilter(GetProperty queryProps) {
    final ActiveStatusFilter filter;
    switch (SimpleProperties.loadString(queryProps, PROP_NAME_INCLUDE, "").toLowerCase()) {
      case "active": // fall through...
      case "admin": filter = ActiveStatusFilter.ACTIVE; break;
      case "either": // fall through...
      case "any": // fall through...
      case "all": // fall through...
      case "inactive": filter = ActiveStatusFilter.EITHER; break;
      default: filter = ObjectsUtil.enumFromString(ActiveStatusFilter.class, SimpleProperties.loadString(queryProps, PROP_NAME_ACTIVE_STATUS_FILTER), ActiveStatusFilter.ACTIVE);
    }
    return filter;
  }

  /**
   * include="admin" (any case) forces admin-only even if "adminOnlyFilter" is false. Otherwise
   * that boolean decides, and it defaults to false.
   */
  protected boolean getCanAdministerOnly(GetProperty queryProps) {
    if ("admin".equalsIgnoreCase(SimpleProperties.loadString(queryProps, PROP_NAME_INCLUDE, ""))) {
      return true;
    }
    return SimpleProperties.loadBoolean(queryProps, PROP_NAME_ADMIN_ONLY_FILTER, false);
  }

  /**
   * Parses the "fields" list into enum constants, silently dropping names that don't parse; the
   * HashSet collapses duplicates. If nothing valid remains, for example fields="" or
   * fields="bogus", the caller's defaultValues set itself is returned rather than an EnumSet.
   */
  protected <E extends Enum<E>> Set<E> getMatchFields(Class<E> type, GetProperty queryProps, Set<E> defaultValues) {
    Set<String> fieldNames = new HashSet<>();
    final String fieldNamesStr = SimpleProperties.loadString(queryProps, "fields", "");
    NativeTypeConversion.stringToList(fieldNamesStr, fieldNames);

    EnumSet<E> ret = EnumSet.noneOf(type);
    for (String fieldName : fieldNames) {
      E field = ObjectsUtil.enumFromString(type, fieldName, null);
      if (field != null) {
        ret.add(field);
      }
    }

    if (ret.isEmpty()) {
      return defaultValues;
    }

    return ret;
  }

  /**
   * A zero score means the atom doesn't match the query, so null is returned and no result is
   * built.
   */
  protected UnifiedSearchResult<A> createSyntheticResultImpl(UnifiedSearchQuery query, A atom) {
    final ScoredHit scoredHit = createScoredHitForSyntheticMatch(query, atom);
    if (scoredHit.getScore() == 0) {
      return null;
    }
    return createNormalResult(atom, getAllowedLocation(query.getContext(), atom, getRequestedLocationForSyntheticResult(query)), scoredHit);
  }

  protected Permission getPermission(UnifiedSearchFindContext<A> findContext) {
    return getPermission(findContext.getSourceQueryProperties());
  }

  /**
   * "permission_char" is tried first, and only its first character counts, so a value like "RW" is
   * looked up as 'R'. If it is blank or unknown, "permission_name" is tried. If neither resolves,
   * the result is Permission.ACCESS.
   */
  protected Permission getPermission(GetProperty sourceQueryProps) {
    final String permChar = SimpleProperties.loadString(sourceQueryProps, QUERY_PROP_NAME_PERMISSION_CHAR);
    if (StringUtils.isNotBlank(permChar)) {
      final Permission perm = Permission.getPermission(permChar.charAt(0));
      if (perm != null) {
        return perm;
      }
    }

    final String permName = SimpleProperties.loadString(sourceQueryProps, QUERY_PROP_NAME_PERMISSION_NAME, "");
    if (StringUtils.isNotBlank(permName)) {
      final Permission perm = Permission.getPermission(permName);
      if (perm != null) {
        return perm;
      }
    }

    return Permission.ACCESS;
  }

  /**
   * Subclass hooks. Scoring and the requested Location come from these, and getAllowedLocation may
   * override the requested Location for a given context and atom.
   */
  protected abstract ScoredHit createScoredHitForSyntheticMatch(UnifiedSearchQuery query, A atom);
  protected abstract Location getRequestedLocation(UnifiedSearchFindContext<A> findContext);
  protected abstract Location getRequestedLocationForSyntheticResult(UnifiedSearchQuery query);
  protected abstract Location getAllowedLocation(Context context, A atom, Location location);
  protected abstract UnifiedSearchResult<A> createNormalResult(A atom, Location location, ScoredHit hit);

  @Override
  protected final UnifiedSearchResult<? extends A> createResult(UnifiedSearchFindContext<A> findContext, A atom, ScoredHit hit) {
    return createNormalResult(atom, getLocation(findContext, atom), hit);
  }

  /**
   * The requested Location is fetched through the find context's "requestedLocation" attribute,
   * with getRequestedLocation supplied as the loader. Only the allowed-location check runs per
   * atom.
   */
  private final Location getLocation(UnifiedSearchFindContext<A> findContext, A atom) {
    return getAllowedLocation(findContext.getQuery().getContext(), atom, findContext.getOrLoadAttribute("requestedLocation", Location.class, () -> getRequestedLocation(findContext)));
  }

}
