package com.bralatix.sdk.sdl.tag;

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

import org.apache.commons.lang3.StringUtils;

/**
 * Basic handling for looping over the keys of a map
 *
 * You must implement two methods:
 *  {@code getMapSource()}
 *  {@code getMap()} 
 * 
 * You may optionally override:
 *  {@code getIterator()}
 *  {@code getComparator()}
 */
@Beta
public abstract class AbstractForeachKey<M> extends AbstractForeach<AbstractForeachKey<M>.MapWrapper, String> {
	
	/**
	 * The name of the comparison field that will be used 
	 * 
	 * Either "key" or "value" (defaults to "value")
	 */
	public static final String ATTR_SORT_BY = "sortby"; 

	/**
	 * The type of sorting used 
	 * 
	 * Either "alpha" or "numeric" (defaults to "numeric")
	 */
	public static final String ATTR_SORT_TYPE = "type"; 

	/**
	 * Sort order
	 * 
	 * Either "ascending" or "descending" (defaults to "descending")
	 */
	public static final String ATTR_SORT_ORDER = "order";

	/**
	 * Sort by map key
	 */
	public static final String ATTR_SORT_BY_KEY = "key";

	/**
	 * Sort by map value
	 */
	public static final String ATTR_SORT_BY_VALUE = "value";

	public static final String ATTR_SORT_TYPE_ALPHA = "alpha";

	public static final String ATTR_SORT_TYPE_NUMERIC = "numeric";

	public static final String ATTR_SORT_ORDER_ASCENDING = "ascending"; // a,b,c, or 1,2,3, etc.
	
	public static final String ATTR_SORT_ORDER_DESCENDING = "descending"; // c,b,a or 3,2,1, etc.

	/**
	 * The name of the variable the map is stored in before looping
	 */
	public static final String ATTR_SET_MAP = "setmap"; 
	
	/**
	 * Orders map keys by the key itself or by the value it maps to, as alpha (case-insensitive) or
	 * numeric, optionally reversed. Descending just negates the ascending result.
	 */
	private static class ForeachKeyComparator implements Comparator<String> {

		private final Map<String, Object> m = new HashMap<>();
		private final boolean compareKey;
		private final boolean numeric;
		private final boolean descending;

		private ForeachKeyComparator(Map<?, ?> m, boolean compareKey, boolean numeric, boolean descending) {
			m.forEach((k, v) -> this.m.putIfAbsent(ObjectsUtil.safeToString(k), v));
			this.compareKey = compareKey;
			this.numeric = numeric;
			this.descending = descending;
		}

		private final int compareStrings(String s1, String s2) {
			return StringUtils.compareIgnoreCase(s1, s2);
		}
		
		private final int compareNumbers(String s1, String s2) {
			// Text that doesn't parse as a number counts as 0.0, so non-numeric keys or values
			// sort together with real zeros instead of failing.
			return Double.compare(NativeTypeConversion.string2double(s1, 0.0), NativeTypeConversion.string2double(s2, 0.0));
		}
		
		@Override
		public final int compare(String s1, String s2) {
			
			// When sorting by value, each key is swapped for its value's string form. A missing
			// key or null value becomes null before the comparison runs.
			if (!compareKey) {
				
				// call toString() because the values
				// are not necessarily strings
				s1 = Objects.toString(m.get(s1), null);
				s2 = Objects.toString(m.get(s2), null);
				
			}
			
			int ret;
			if (numeric) {
				ret = compareNumbers(s1, s2);
				
			} else {
				ret = compareStrings(s1, s2);
				
			}
			
			if (descending) {
				// Negating is safe because both comparisons used here return small signed values,
				// never Integer.MIN_VALUE.
				ret *= -1;
			}
			
			return ret;
		}
	}

	/**
	 * Holds the map and its sort settings so that every call to iterator() builds a fresh sorted
	 * pass over the current keys.
	 */
	public final class MapWrapper implements Iterable<String> {
		
		private final M mapSource;
		private final Map<?,?> map;

		private final String sortBy;
		private final String sortType;
		private final String sortOrder;

		public MapWrapper(M mapSource, Map<?, ?> map, 
							String sortBy, String sortType, String sortOrder) {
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

	@Override
	protected final MapWrapper getSource(Scope scope) {
		M mapSource = getMapSource(scope);
		
		// A null source or a null map yields a null source, which is passed back to
		// AbstractForeach unwrapped.
		if (mapSource == null) {
			return null;
		}
		
		Map<?,?> map = getMap(scope, mapSource);

		if (map  == null) {
			return null;
		}
		
		return new MapWrapper(mapSource, map, 
									getSortBy(scope),
									getSortType(scope),
									getSortOrder(scope));
	}
	
	@Override
	protected void onBeforeLoop(Scope scope, ForeachData<MapWrapper, String> data) {
		
		MapWrapper wrapper = data.getSource();

		String mapVariableName = getMapVariableName(scope, wrapper);
		
		// The map is published to the scope before looping under "map" unless setmap names another
		// variable. A null name skips this step.
		if (mapVariableName != null) {
			scope.setVariable(mapVariableName, wrapper.getMap());
		}
	}

	/**
	 * Returns the "map" that was passed, or the "map" 
	 * corresponding to the list of keys
	 * 
	 * Some examples:
	 * 
	 * { name=SDK, size=1000, json=}
	 * { SDK={ {1=SDK, 2=Programming}}}
	 */
	protected abstract M getMapSource(Scope scope);
	
	/**
	 * Returns the actual Map instance the keys will be 
	 * fetched via {@code map.keySet()}
	 */
	protected abstract Map<?, ?> getMap(Scope scope, M map);

	/**
	 * Simple iterates using the current comparator
	 */
	protected Iterator<String> getIterator(
	        Object mapSource,
	        Map<?, ?> map,
	        String sortBy,
	        String sortType,
	        String sortOrder) {
	    // Keys are turned into strings first, so keys from any type sort as text or parsed
	    // numbers. Two keys with the same string form both appear.
	    return map.keySet().stream()
	            .map(ObjectsUtil::safeToString)
                .sorted(getComparator(map, sortBy, sortType, sortOrder))
                .iterator();
	}
	
	/**
	 * By default we're sorting by value
	 */
	protected String getSortBy(Scope scope) {
		return getAttributeValue(ATTR_SORT_BY, scope, ATTR_SORT_BY_VALUE);
	}

	/**
	 * By default the sort type is numeric
	 */
	protected String getSortType(Scope scope) {
		return getAttributeValue(ATTR_SORT_TYPE, scope, ATTR_SORT_TYPE_NUMERIC);
	}

	/**
	 * By default the sort order is descending
	 */
	protected String getSortOrder(Scope scope) {
		return getAttributeValue(ATTR_SORT_ORDER, scope, ATTR_SORT_ORDER_DESCENDING);
	}
	
	protected Comparator<String> getComparator(final Map<?,?> m, String sortBy, String sortType, String sortOrder) {

		// These are prefix matches, so "keys" counts as key and "desc" does not count as
		// descending. Anything unrecognised falls back to value, alpha or ascending, and not to
		// the documented defaults.
		boolean compareKey = StringUtils.startsWith(sortBy, ATTR_SORT_BY_KEY);
		boolean numeric = StringUtils.startsWith(sortType, ATTR_SORT_TYPE_NUMERIC);
		boolean descending = StringUtils.startsWith(sortOrder, ATTR_SORT_ORDER_DESCENDING);
		return new ForeachKeyComparator(m, compareKey, numeric, descending);
		
	}
	
	protected String getMapVariableName(Scope scope, MapWrapper wrapper) {
		return getAttributeValue(ATTR_SET_MAP, scope, "map");
	}
}
