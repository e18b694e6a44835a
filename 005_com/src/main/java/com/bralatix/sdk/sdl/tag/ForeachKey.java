package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ForeachKey extends Foreach
{
	public ForeachKey(Configuration config)
	{
		super(config);
	}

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
     * Final, so subclasses choose the source object by overriding getVariable instead.
     */
    @Override
    public final Object getList(final Scope scope)
    {
	return getListOrKeySet(scope, getVariable(scope));
    }
    
    // override this to provide a different object
    protected Object getVariable(final Scope scope)
    {
	return super.getList(scope);
    }

    private final Object getListOrKeySet(final Scope scope, final Object o)
    {
	Map<String, String> m = getMapFromObject(scope, o);
	if ( m == null )
	{
	    Debug.sdltag.println("Warning: this ForeachKey tag instance (",
		    getClass().getName(), ") could not turn the list object ",
		    o, " into a String-to-String Map.");
	    // Something that cannot be turned into a map is returned unchanged and then iterated by
	    // the normal Foreach rules.
	    return o;
	}
	// else
	boolean compareKey =
	    getAttributeValue(ATTR_SORT_BY, scope, ATTR_SORT_BY_VALUE).
	    startsWith(ATTR_SORT_BY_KEY);
	boolean numeric =
	    getAttributeValue(ATTR_SORT_TYPE, scope, ATTR_SORT_TYPE_NUMERIC).
	    startsWith(ATTR_SORT_TYPE_NUMERIC);
	boolean descending =
	    getAttributeValue(ATTR_SORT_ORDER, scope,
		    ATTR_SORT_ORDER_DESCENDING).
	    startsWith(ATTR_SORT_ORDER_DESCENDING);
	// A copy of the keys is sorted, so the map itself is never reordered.
	ArrayList <String> mapKeys = new ArrayList<String>(m.keySet());
	Collections.sort(mapKeys, new ForeachKeyComparator(m, compareKey,
		numeric, descending)); // generates only one object in any call.
	return mapKeys;
    }
    
    private class ForeachKeyComparator implements Comparator<String>
    {
	private final Map <String, String> m;
	private final boolean compareKey;
	private final boolean numeric;
	private final boolean descending;
	
	private ForeachKeyComparator(final Map<String, String> m,
		final boolean compareKey, final boolean numeric,
		final boolean descending)
	{
	    this.m = m;
	    this.compareKey = compareKey;
	    this.numeric = numeric;
	    this.descending = descending;
	}
	
	private final int compareStrings(final String s1, final String s2)
	{
	    return StringUtils.compareIgnoreCase(s1, s2);
	}
	
	private final int compareNumbers(final String s1, final String s2)
	{
	    // Values that cannot be parsed compare as 0.0, so they sort together with real zeros.
	    return
		Double.compare(NativeTypeConversion.string2double(s1, 0.0d),
			       NativeTypeConversion.string2double(s2, 0.0d));
	}
	
	public final int compare(String s1, String s2)
	{
	    int ret;
	    if ( !compareKey )
	    {
		// When sorting by value, a null value can reach the string comparator, which orders
		// null before any other value.
		s1 = m.get(s1);
		s2 = m.get(s2);
	    }
	    if ( !numeric )
	    {
		ret = compareStrings(s1, s2);
	    }
	    else
	    {
		ret = compareNumbers(s1, s2);
	    }
	    if ( descending )
	    {
		// Negating reverses the order; Double.compare and the case-insensitive comparator return
		// small values, so negation cannot overflow.
		ret = ret * -1;
	    }
	    return ret;
	}
    }
    
    private final Map<String, String>
    getMapFromObject(final Scope scope, final Object o)
    {
	if ( o instanceof Map )
	{
	    return handleMap(scope, (Map) o);
	    // forEach depends on returning what it was passed.
	}
	else if ( o instanceof GetProperty2)
	{   
	    return handleGetProperty2(scope, (GetProperty2) o);
	    // sets a special key-value pair map variable so that the properties
	    // can be used inside loop 
	}
	else if ( o instanceof Object[] )
	{
	    return handleArray(scope, (Object[]) o);
	    // loads the values up into a map keyed by their array index.
	    // this handler adds a key-value pair variable to the scope
	}
	else if ( o instanceof String)
	{
	    return handleSerializedMap(scope, (String) o);
	    // this method extends the usage of ForeachKey.
	    // when a string map is fed in, the extended usage processes
	    // the map and sorts the key list. Where the order of the keys
	    // is needed, we can keep the list order and ask the map later.
	}
	else
	{
	    return handleOtherObject(scope, o);
	}
    }
    
    protected Map<String, String> handleMap(final Scope scope, final Map map)
    {
	return map;
    }
    
    protected Map<String, String> handleGetProperty2(final Scope scope,
	    final GetProperty2 props)
    {
	String[] keys = props.getPropertyNames();
	Map <String, String> m = new HashMap<String, String>(keys.length);
	for (String key : keys)
	{
	    // The map is filled from the property names at this moment; later changes to the
	    // properties are not reflected.
	    m.put(key, props.getProperty(key));
	}
	scope.setVariable(getMapVariableName(scope), m);
	return m;
    }

    protected Map<String, String> handleArray(final Scope scope, final Object[] o)
    {
	int len = o.length;
	Map <String, String> m = new HashMap<String, String>(len);
	for (int i=0; i<len; i++)
	{
	    // Keys are the decimal array indices, so a numeric key sort gives array order: "2" before
	    // "10".
	    m.put(String.valueOf(i), o[i] == null ? null : String.valueOf(o[i]));
	}
	scope.setVariable(getMapVariableName(scope), m);
	return m;
    }
    
    protected Map<String, String>
    handleSerializedMap(final Scope scope, final String s)
    {
	Map <String, String> m = new HashMap<String, String>();
	// A string that does not parse as a map gives null, and the raw string is then iterated as a
	// list.
	if ( NativeTypeConversion.string2map(s, m) )
	{
	    scope.setVariable(getMapVariableName(scope), m);
	    return m;
	}
	else
	{
	    return null;
	}
    }
    
    protected Map<String, String> handleOtherObject(final Scope scope, final Object o)
    {
	return null;
	// getListOrKeySet() logs a warning and returns the list object
	//   to be iterated as is, if a null is returned from getMapFromObject().
    }

    
    protected String getMapVariableName(final Scope scope)
    {
	return getAttributeValue(ATTR_SET_MAP, scope, "map");
    }
    
    @Override
    protected boolean shouldSort(final Scope scope)
    {
	// Foreach's sort is turned off because the key list is already ordered by the comparator.
	return false;
    }
}
