/*
 * Renders its child content once per element of a list, binding the current element and a running
 * index into a child scope. eval gets its elements from getIterator, which either reuses a list
 * built once per tag instance, when every list, sort, separator and separatorPattern attribute is
 * fixed text, or builds a new iterator on each call. That iterator comes from the list attributes
 * or, when there are none, from the scope variable named by listvariable. Iterators, collections,
 * strings, arrays and map key sets are accepted, optionally sorted. Subclasses can hook in through
 * modifyScope, shouldSort and the sort methods.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Foreach extends LoopTag
{
	public Foreach(Configuration config)
	{
		super(config);
	}

    public static final String ATTR_LIST = "list";
    public static final String ATTR_LISTVAR = "listvariable";
    public static final String ATTR_LISTVAR_INDEX = "listvariableindex";
    public static final String ATTR_SET = "set";
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_SORT = "sort";
    public static final String ATTR_LISTELEMENTSEPARATOR="separator";
    public static final String ATTR_SEPARATOR_PATTERN = "separatorPattern";
    public static final String ATTR_INITIAL_INDEX = "initialindex";
    public static final String ATTR_LIST_ESCAPED = "escaped";
    
    public static final String DEFAULT_LIST_ELEMENT_SEPARATOR = ",";
    
    public void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
	// Counts every element fetched, including one rejected by shouldContinueLoop, and is handed to
	// evalNones so that an empty or missing list still reaches it with zero.
	int loopcounter = 0;
        final Scope s = scope.create(this);
        final Iterator<?> iter = getIterator(s);
        if (iter != null)
        {
            // Variable names are resolved against the outer scope, while the values are stored in
            // the child scope s.
            final String set = getSetAttribute(scope);
            final String indexname = getIndexAttribute(scope);
            
            applySkipAttribute(scope, iter);
            final int max = getMaxAttribute(scope);
            // A missing or non-numeric initialindex falls back to 0; with initialindex="1" the
            // index variable holds "1", "2", "3" on successive passes.
            int index =
        	NativeTypeConversion.stringToInt(
        		getAttributeValue(ATTR_INITIAL_INDEX, scope, "0"), 0);
            while (iter.hasNext())
            {
                final Object cur = iter.next();
                // The post-increment passes the count before this element, so the first element is
                // checked with 0. On false the element has already been consumed and is not
                // rendered.
                if (shouldContinueLoop(loopcounter++, iter, s, max))
                {
                    s.setVariable(set, cur);
                    s.setVariable(indexname, String.valueOf(index));
                    // Runs after both variables are bound, so an override of modifyScope sees the
                    // current element and index.
                    modifyScope(s, cur, index);
                    evalChildren(s, out);
                    ++index;
                }
                else
                {
                    break;
                }
            }
        }
        evalNones(loopcounter, s, out);
    }
    
    public String getIndexAttribute(final Scope scope)
    {
        return getAttributeValue(ATTR_INDEX, scope, "foreach.index");
    }

    public String getSetAttribute(final Scope scope)
    {
        // The fallback comes from the configuration property "set", or "foreach.current" when that
        // property is absent.
        return getAttributeValue(ATTR_SET, scope,
                getDefaultSetAttribute(scope));
    }
    
    public String getDefaultSetAttribute(final Scope scope)
    {
	return SimpleProperties.loadString(getConfiguration(), ATTR_SET,
		    "foreach.current");
    }

    public String getListVariableAttribute(final Scope scope)
    {
        return getAttributeValue(ATTR_LISTVAR, scope,
                getDefaultListVariableAttribute(scope));
    }

    public String getDefaultListVariableAttribute(final Scope scope)
    {
	// There is no built-in default, so the variable name is null when neither the attribute nor
	// the property is given.
	return
	    SimpleProperties.loadString(getConfiguration(), ATTR_LISTVAR, null);
    }
    
    public Object getList(final Scope scope)
    {
        final String listvarname = getListVariableAttribute(scope);
        Object value = scope.getVariable(listvarname);
        // Each listvariableindex attribute is applied in order to the result of the previous one,
        // so several of them drill down step by step into the variable's value.
        Attribute[] indices = getAttributesByName(ATTR_LISTVAR_INDEX).toArray(new Attribute[0]);
        if (indices != null)
        {
            for (Attribute index : indices)
            {
        	value = VariableLocalGet.applyIndex(value, scope, index);
            }
        }
        
        return value;
    }

    @Deprecated
    public static final Iterator<?> getIteratorForObject(Object obj,
	    boolean sort, final Foreach tag)
    {
	// Keeps the older behaviour: no escaping and the comma separator.
	return getIteratorForObject(obj, sort, tag, false,
		DEFAULT_LIST_ELEMENT_SEPARATOR);
    }
    
    protected final static Iterator<?> getIteratorForObject(Object obj,
	    boolean sort, final Foreach tag, final boolean escaped,
	    final String separator)
    {
        // A null return makes eval skip the loop and go straight to evalNones.
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof Iterator)
        {
            // The sort flag has no effect on iterators.
            return (Iterator) obj;
        }
        else if (obj instanceof AbstractCollection)
        {
            AbstractCollection collection = (AbstractCollection) obj;
            if (sort)
            {
                try
                {
                    // Elements that are not mutually comparable throw ClassCastException, and the
                    // unsorted collection is used instead.
                    collection = tag.sortCollection(collection);
                }
                catch (ClassCastException ignore)
                {
                }
            }
            return collection.iterator();
        }
        else if (obj instanceof String)
        {
            List<String> list = new ArrayList<String>();
            NativeTypeConversion.string2list((String) obj, list, escaped,
        	    separator);
            if (sort)
            {
                list = tag.sortStrings(list);
            }
            return list.iterator();
        }
        else if (obj instanceof Object[])
        {
            // Arrays.asList is backed by the array, so sorting this list also reorders the
            // caller's array.
            List list = Arrays.asList((Object[]) obj);
            if (sort)
            {
                try
                {
                    list = tag.sortArrayAsList(list);
                }
                catch (ClassCastException ignore)
                {
                }
            }
            return list.iterator();
        }
        else if (obj instanceof Map)
        {
            // Only the keys are iterated, and sort has no effect on maps.
            return ((Map) obj).keySet().iterator();
        }
        return null;
    }
    
    /**
     * Volatile so that the unsynchronized read in getIterator sees a finished cache. cachedList is
     * assigned before the status becomes 1, so a reader that sees 1 also sees the list.
     */
    private volatile int listCacheStatus = -1; // -1: unchecked, 0: not cached, 1: cached
    private List<?> cachedList = null;
    
    public Iterator<?> getIterator(final Scope scope)
    {
	// This check has no lock; tryToCacheListFromFixedListAttributes checks again under
	// synchronization, so the list is built once.
	if ( this.listCacheStatus == -1 )
	{
	    tryToCacheListFromFixedListAttributes(scope);
	}
	if ( this.listCacheStatus == 0 )
	{
	    return getDynamicIterator(scope);
	}
	else
	{
	    // The list is shared by all evaluations of this tag, and each call gets a fresh iterator
	    // over it.
	    return cachedList.iterator();
	}
    }
    
    protected boolean shouldSort(final Scope scope)
    {
	return NativeTypeConversion.string2boolean(
		getAttributeValue(ATTR_SORT, scope), false);
    }
    
    private Iterator getDynamicIterator(final Scope scope)
    {
	// Any list attribute takes priority over listvariable.
	Attribute[] listAttributes = getAttributesByName(ATTR_LIST).toArray(new Attribute[0]);
        if (listAttributes == null || listAttributes.length == 0)
        {
            Object obj = getList(scope);
            boolean sort = shouldSort(scope);
            return getIteratorForObject(obj, sort, this, isEscaped(scope),
        	    getSeparator(scope));
        }
        else
        {
            return getListFromAttributes(scope, listAttributes).iterator();
        }
    }

    private final synchronized void
    tryToCacheListFromFixedListAttributes(final Scope scope)
    {
	// A concurrent caller may already have decided while this thread waited for the lock.
	if ( this.listCacheStatus != -1 )
	{
	    return;
	}

	Attribute[] listAttributes = getAttributesByName(ATTR_LIST).toArray(new Attribute[0]);
	if (listAttributes == null || listAttributes.length == 0)
        {
	    // there were no supplied list attributes
            this.listCacheStatus = 0;
            return;
        }

        // If any of these four attributes is not fixed text, its value can change with the scope,
        // so caching is disabled and the list is rebuilt on every evaluation.
        for (String name : new String[] {ATTR_LIST, ATTR_SORT, ATTR_LISTELEMENTSEPARATOR, ATTR_SEPARATOR_PATTERN})
        {
            for (Attribute a : getAttributesByName(name))
            {
                if (!a.isFixedText())
                {
                    this.listCacheStatus = 0;
                    return;
                }
            }
        }

        // they are all fixed text, so the computation would always be
        // the same
        cachedList = getListFromAttributes(scope, listAttributes);
        this.listCacheStatus = 1;
    }

    private final List<String> getListFromAttributes(final Scope scope,
	    final Attribute[] listAttributes)
    {
	List<String> list = new ArrayList<String>();
	// Splitting by separatorPattern is tried first. Separator splitting is used when no pattern is
	// given or the pattern fails to compile.
	if (!addStringsFromAttributesSplitByPattern(listAttributes, scope, list))
	{
	    addStringsFromAttributesSplitBySeparator(listAttributes, scope,
		    list);
	}
	// This reads sort directly rather than through shouldSort, so overriding shouldSort does not
	// affect lists built from list attributes.
	if (NativeTypeConversion.string2boolean(
		getAttributeValue(ATTR_SORT, scope), false))
	{
	    list = sortStrings(list);
	}
	return list;
    }

    private final void
    addStringsFromAttributesSplitBySeparator(final Attribute[] listAttributes,
	    final Scope scope, final List<String> list)
    {
	String separator = getAttributeValue(ATTR_LISTELEMENTSEPARATOR,
		scope, DEFAULT_LIST_ELEMENT_SEPARATOR);
	// Values from all list attributes are appended to one list in attribute order, always
	// unescaped.
	for (Attribute a : listAttributes)
	{
	    NativeTypeConversion.string2list(a.eval(scope), list, false,
		    separator);
	}
    }

    /**
     * Used only for lists taken from a variable; list attributes read the separator themselves.
     */
    protected String getSeparator(final Scope scope)
    {
	return getAttributeValue(ATTR_LISTELEMENTSEPARATOR, scope,
		DEFAULT_LIST_ELEMENT_SEPARATOR);
    }

    protected boolean isEscaped(final Scope scope)
    {
	return NativeTypeConversion.stringToBoolean(
		getAttributeValue(ATTR_LIST_ESCAPED, scope, null), false);
    }

    private final boolean
    addStringsFromAttributesSplitByPattern(final Attribute[] listAttributes,
	    final Scope scope, final List<String> list)
    {
	// the first attribute value that is defined is the one that is used
	String separatorPattern = getAttributeValue(ATTR_SEPARATOR_PATTERN, scope, null);
	// if none is defined, then use default separator string processing
	if (separatorPattern == null)
	{
	    return false;
	}
	// otherwise compile and use the pattern
	try {
	    // Compilation happens before any attribute is split, so a syntax error leaves the list
	    // empty for the separator fallback.
	    Pattern pattern = Pattern.compile(separatorPattern);
	    for (Attribute a : listAttributes)
	    {
		NativeTypeConversion.string2list(a.eval(scope), list, pattern);
	    }
	    return true;
	}
	catch (PatternSyntaxException pse)
	{
	    pse.printStackTrace(Debug.sdl);
	    // return that string splitting was attempted, but unsuccessful
	    return false;
	}
    }

    /**
     * Does nothing here; it runs on each rendered pass between binding the variables and
     * evaluating the children.
     */
    protected void modifyScope(final Scope scope, final Object cur,
            final int index)
    {
    }
    
    protected AbstractCollection sortCollection(final AbstractCollection collection)
    {
        // Sorts a copy in natural order, leaving the caller's collection unchanged.
        ArrayList list = new ArrayList(collection);
        Collections.sort(list);
        return list;
    }

    protected List sortArrayAsList(final List anArrayAsList)
    {
	// sorts the list in place
	Collections.sort(anArrayAsList);
	// return it anyway, since it has been sorted in place.
	return anArrayAsList;
    }

    protected List<String> sortStrings(final List<String> l)
    {
	// Sorts case-insensitively and mutates the list it is given.
	Collections.sort(l, String.CASE_INSENSITIVE_ORDER);
	return l;
    }
}
