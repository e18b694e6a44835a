package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.Strings;

/**
 * Iterates over the keys of a Map.
 * 
 * @param <M> the map source
 */
@Beta
public abstract class AbstractForeachKey<M> 
    extends AbstractForeach<AbstractForeachKey<M>.MapWrapper, String> {

  public static final String ATTR_SORT_BY = "sortby";

  public static final String ATTR_SORT_TYPE = "type";

  public static final String ATTR_SORT_ORDER = "order";

  public static final String ATTR_SORT_BY_KEY = "key";

  public static final String ATTR_SORT_BY_VALUE = "value";

  public static final String ATTR_SORT_TYPE_ALPHA = "alpha";

  public static final String ATTR_SORT_TYPE_NUMERIC = "numeric";

  public static final String ATTR_SORT_ORDER_ASCENDING = "ascending";

  public static final String ATTR_SORT_ORDER_DESCENDING = "descending";

  public static final String ATTR_SET_MAP = "setmap";

  /**
   * Unparseable text, including a null value, sorts as 0. This means non-numeric keys tie with 0
   * under numeric sorting.
   */
  private static final Function<String, Double> TO_DOUBLE = s -> NativeTypeConversion.string2double(s, 0d);

  /**
   * Wraps the map
   */
  public final class MapWrapper implements Iterable<String> {

    private final M mapSource;
    private final Map<?, ?> map;
    private final String sortBy;
    private final String sortType;
    private final String sortOrder;

    /**
     * @param mapSource source of map
     * @param map the map
     * @param sortBy the sort by specifier
     * @param sortType the sort type, numeric or alpha
     * @param sortOrder the sort order, asc or desc
     */
    public MapWrapper(M mapSource, Map<?, ?> map, String sortBy, String sortType, String sortOrder) {
      this.mapSource = mapSource;
      this.map = map;
      this.sortBy = sortBy;
      this.sortType = sortType;
      this.sortOrder = sortOrder;
    }

    @Override
    public final Iterator<String> iterator() {
      return getIterator(mapSource, map, sortBy, sortType, sortOrder);
    }

    public final M getMapSource() {
      return mapSource;
    }

    public final Map<?, ?> getMap() {
      return map;
    }
  }

  public AbstractForeachKey(Configuration config) {
    super(config);
  }

  @Override
  public final MapWrapper getSource(Scope scope) {
    M mapSource = getMapSource(scope);
    if (mapSource == null) {
      return null;
    }
    // Both a null source and a null map skip the loop entirely.
    Map<?, ?> map = getMap(scope, mapSource);
    if (map == null) {
      return null;
    }
    return new MapWrapper(mapSource, map, getSortBy(scope), getSortType(scope), getSortOrder(scope));
  }

  /**
   * The map is published under its variable name once before iteration, so the body can look up
   * values by the current key.
   */
  @Override
  protected void onBeforeLoop(Scope scope, ForeachData<MapWrapper, String> data) {
    MapWrapper wrapper = data.getSource();
    String mapVariableName = getMapVariableName(scope, wrapper);
    if (mapVariableName != null) {
      scope.setVariable(mapVariableName, wrapper.getMap());
    }
  }

  protected abstract M 
      getMapSource(Scope scope);
  
  /**
   * Extract the map, or Map-like object from the source
   * 
   * @param scope current scope
   * @param source the map source
   * @return Map object
   */
  protected abstract Map<?, ?> getMap(Scope scope, M source);

  /**
   * Iterator over the keys
   * 
   * @param mapSource source of map
   * @param map the map to iterate
   * @param sortBy sorting type
   * @param sortType the sort type
   * @param sortOrder the sort order
   * @return the iterator for the map
   */
  protected Iterator<String> 
      getIterator(Object mapSource, Map<?, ?> map, String sortBy, String sortType, String sortOrder) {
    // Keys are converted to strings, so non-string keys are compared as text. A "none" order in
    // any letter case keeps the map's own iteration order.
    Stream<String> stream = map.keySet().stream().map(ObjectsUtil::safeToString);
    // only sort when needed
    if (!"none".equalsIgnoreCase(sortOrder)) {
      stream = stream.sorted(getComparator(map, sortBy, sortType, sortOrder));
    }

    return stream.iterator();
  }

  /**
   * Get the key sort specifier
   * 
   * @return key or value
   */
  protected String 
     getSortBy(Scope scope) {
    // The defaults are sort by value, numerically, in descending order. The result is largest
    // value first unless the attributes say otherwise.
    return getAttributeValue(ATTR_SORT_BY, scope, ATTR_SORT_BY_VALUE);
  }

  /**
   * Get the sort type
   * 
   * @return alpha or numeric
   */
  protected String 
     getSortType(Scope scope) {
    return getAttributeValue(ATTR_SORT_TYPE, scope, ATTR_SORT_TYPE_NUMERIC);
  }

  /**
   * Get the sort order
   * 
   * @return ascending, descending or none
   */
  protected String 
     getSortOrder(Scope scope) {
    return getAttributeValue(ATTR_SORT_ORDER, scope, ATTR_SORT_ORDER_DESCENDING);
  }

  
  /**
   * Get a comparator for each sort parameters
   * 
   * @param map the map being iterated
   * @param sortBy key or value
   * @param sortType alpha or numeric
   * @param sortOrder ascending or descending
   * @return a Comparator.
   */
  protected Comparator<String> 
      getComparator(Map<?, ?> map, String sortBy, String sortType, String sortOrder) {
    return getDefaultComparator(map, sortBy, sortType, sortOrder);
  }

  /**
   * The default comparator
   * 
   * @param map the map being iterated
   * @param sortBy specify sort by key or value
   * @param sortType specify if sort is numeric or alpha
   * @param sortOrder specify sort order
   * @return The Comparator <String>
   */
  @VisibleForTesting
  public static final Comparator<String> getDefaultComparator(Map<?, ?> map, String sortBy, String sortType, String sortOrder) {
    // These checks use case-sensitive prefix matches, so "numeric-x" counts as numeric, while
    // "Numeric" and null fall through to alphabetical sorting.
    boolean numeric = Strings.CS.startsWith(sortType, ATTR_SORT_TYPE_NUMERIC);
    Comparator<String> comp;
    // Anything that does not start with "key", including null, sorts by value.
    if (Strings.CS.startsWith(sortBy, ATTR_SORT_BY_KEY)) {
      if (numeric) {
        comp = Comparator.comparing(TO_DOUBLE);
      } else {
        comp = String.CASE_INSENSITIVE_ORDER;
      }
    } else {
      // A missing or null value maps to null. Alphabetical comparison orders such a value before
      // any other, while numeric comparison treats it as 0.
      Map<String, Object> byText = new HashMap<>();
      map.forEach((k, v) -> byText.putIfAbsent(ObjectsUtil.safeToString(k), v));
      Function<String, String> getValue = s -> Objects.toString(byText.get(s), null);
      if (numeric) {
        comp = Comparator.comparing(getValue.andThen(TO_DOUBLE));
      } else {
        comp = Comparator.comparing(getValue, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
      }
    }
    // reverse if descending
    return Strings.CS.startsWith(sortOrder, ATTR_SORT_ORDER_DESCENDING) ? comp.reversed() : comp;
  }

  /**
   * Return the variable name for the Map source that will be added to the scope.
   * 
   * @param scope the scope
   * @param source the map wrapper
   * @return the {@code setmap} attribute value, or {@code map} by default.
   */
  protected String getMapVariableName(Scope scope, MapWrapper source) {
    // Returning null here skips publishing the map.
    return getAttributeValue(ATTR_SET_MAP, scope, "map");
  }

}
