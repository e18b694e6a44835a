/*
 * Drives a foreach tag over the keys of a map. Subclasses supply a source object and the map read
 * from it. getSource wraps both in a MapWrapper along with the sortby, type and order attribute
 * values, or returns null if either one is null. Iterating the wrapper calls getIterator, which
 * turns each key into a string and sorts the keys with a ForeachKeyComparator unless order is
 * "none". Before the loop runs, onBeforeLoop puts the map into a scope variable named by setmap.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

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
     * Orders key strings either by the key itself or by its value, alphabetically ignoring case or
     * numerically, and flips the sign for descending order.
     */
    private final static class ForeachKeyComparator implements Comparator<String> {
        private final Map<String, Object> m = new HashMap<>();
        private final boolean compareKey;
        private final boolean numeric;
        private final boolean descending;

        private ForeachKeyComparator(Map<?, ?> m, boolean compareKey,
                boolean numeric, boolean descending) {
            super();
            // Keys are stored by their string form so that compare can look up values from the
            // strings the iterator yields; if two keys print the same, putIfAbsent keeps whichever
            // one the source map visits first.
            m.forEach((k, v) -> this.m.putIfAbsent(ObjectsUtil.safeToString(k), v));
            this.compareKey = compareKey;
            this.numeric = numeric;
            this.descending = descending;
        }

        private final int compareStrings(String o1, String o2) {
            return StringUtils.compareIgnoreCase(o1, o2);
        }

        private final int compareNumbers(String o1, String o2) {
            // Numeric order puts "9" before "10", where alphabetic order puts "10" first; 0.0 is
            // passed as the default for text that does not convert.
            return Double.compare(NativeTypeConversion.string2double(o1, 0.0),
                    NativeTypeConversion.string2double(o2, 0.0));
        }

        @Override
        public final int compare(String o1, String o2) {
            if (!compareKey) {
                // A key with no value compares as null here; alphabetic order puts it before any other value.
                o1 = Objects.toString(m.get(o1), null);
                o2 = Objects.toString(m.get(o2), null);
            }
            int ret;
            if (numeric) {
                ret = compareNumbers(o1, o2);
            } else {
                ret = compareStrings(o1, o2);
            }
            if (descending) {
                ret *= -1;
            }
            return ret;
        }
    }

    public final class MapWrapper implements Iterable<String> {
        private final M mapSource;
        private final Map<?, ?> map;
        private final String sortBy;
        private final String sortType;
        private final String sortOrder;

        public MapWrapper(M mapSource, Map<?, ?> map, String sortBy, String sortType,
                String sortOrder) {
            super();
            this.mapSource = mapSource;
            this.map = map;
            this.sortBy = sortBy;
            this.sortType = sortType;
            this.sortOrder = sortOrder;
        }

        @Override
        public final Iterator<String> iterator() {
            // Each call builds a new stream from the map, so every iteration reflects the map's
            // current keys and sorts them again.
            return getIterator(mapSource, map, sortBy, sortType, sortOrder);
        }

        public final M getMapSource() {
            return mapSource;
        }

        public final Map<?, ?> getMap() {
            return map;
        }
    }

    protected abstract M getMapSource(Scope scope);

    protected abstract Map<?, ?> getMap(Scope scope, M mapSource);

    @Override
    public final MapWrapper getSource(Scope scope) {
        final M mapSource = getMapSource(scope);
        // Returning here means getMap and the sort attributes are never read.
        if (mapSource == null) {
            return null;
        }
        final Map<?, ?> map = getMap(scope, mapSource);
        if (map == null) {
            return null;
        }
        return new MapWrapper(mapSource, map, getSortBy(scope), getSortType(scope),
                getSortOrder(scope));
    }

    protected Iterator<String> getIterator(Object mapSource, Map<?, ?> map,
            String sortBy, String sortType, String sortOrder) {
        Stream<String> stream = map.keySet()
                .stream()
                .map(ObjectsUtil::safeToString);
        // The "none" check ignores case, and it leaves the keys in the map's own iteration order.
        if (!"none".equalsIgnoreCase(sortOrder)) {
            stream = stream.sorted(getComparator(map, sortBy, sortType, sortOrder));
        }
        return stream.iterator();
    }

    protected String getSortBy(Scope scope) {
        // With the three defaults, keys are ordered by value, numerically, largest first.
        return getAttributeValue(ATTR_SORT_BY, scope, ATTR_SORT_BY_VALUE);
    }

    protected String getSortType(Scope scope) {
        return getAttributeValue(ATTR_SORT_TYPE, scope, ATTR_SORT_TYPE_NUMERIC);
    }

    protected String getSortOrder(Scope scope) {
        return getAttributeValue(ATTR_SORT_ORDER, scope,
                ATTR_SORT_ORDER_DESCENDING);
    }

    protected Comparator<String> getComparator(Map<?, ?> map, String sortBy,
            String sortType, String sortOrder) {
        // Each flag is a prefix test, so "keys" selects key sorting and "desc" does not select
        // descending; a null argument tests false, which gives value, alphabetic and ascending
        // order.
        return new ForeachKeyComparator(map,
                StringUtils.startsWith(sortBy, ATTR_SORT_BY_KEY),
                StringUtils.startsWith(sortType, ATTR_SORT_TYPE_NUMERIC),
                StringUtils.startsWith(sortOrder, ATTR_SORT_ORDER_DESCENDING));
    }

    protected String getMapVariableName(Scope scope, MapWrapper mapWrapper) {
        return getAttributeValue(ATTR_SET_MAP, scope, "map");
    }

    @Override
    protected void onBeforeLoop(Scope scope, ForeachData<MapWrapper, String> data) {
        final MapWrapper mapWrapper = data.getSource();
        // set the map, if this loop has a variable for it
        final String mapName = getMapVariableName(scope, mapWrapper);
        if (mapName != null) {
            // The original map is stored, so its keys keep their own types rather than the strings
            // the loop iterates over.
            scope.setVariable(mapName, mapWrapper.getMap());
        }
    }

}
