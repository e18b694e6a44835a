/*
 * Chooses which of an item's label iterators a labels tag walks, based on boolean tag attributes,
 * and whether on-this-page data comes with it. getBaseIterator takes the current item from the
 * scope and picks one of six item methods. These are the system-only labels, all labels, or the
 * regular labels with optional alphabetical and to-do-first ordering, each with a proxy variant
 * used when proxyMode holds.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.util.Map;

/**
 * Provides some ease-of-use methods for implementing The Almighty
 * Labels Tag that let you get the current list of labels to iterate with.
 */
public abstract class AbstractItemLabels extends LabelsTag
{
	protected AbstractItemLabels(Configuration config)
	{
		super(config);
	}

    /**
     * These are attribute names read through getAttributeValue, and each value is parsed as a
     * boolean.
     */
    public static final String ATTR_SORT = "alphabetical";
    public static final String ATTR_TODO_FIRST = "todofirst";
    public static final String ATTR_ON_THIS_PAGE = "onthispage";
    
    public static final String ATTR_SYSTEM = "system";
    public static final String ATTR_ALL = "all";
    public static final String ATTR_PROXY = "proxy";
    
	protected Item getItem(Scope scope)
    {
        return scope.getCurrentItem();
    }
    
    protected boolean systemOnly(Scope scope)
    {
        return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_SYSTEM, scope, null), false);
    }
    
    protected boolean systemAndNormal(Scope scope)
    {
        return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_ALL, scope, null), false);
    }
    
    /**
     * Proxy mode applies only to a title item whose entry is a proxy. For such an item the proxy
     * attribute defaults to true; for any other item the result is false whatever the attribute
     * says.
     */
    protected boolean proxyMode(Scope scope)
    {
        Item item = getItem(scope);
        if (item == null) return false;
        
        if (item.isTitle() && item.getEntry().isProxy())
        {
            return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_PROXY, scope, null), true);
        }
        return false;
    }
	
	/**
	 * The system attribute takes priority over all, and the sorting attributes affect only the
	 * final branch. Returns null when the scope has no current item.
	 */
	protected LabelIterator getBaseIterator(Scope scope)
	{
		Item item = getItem(scope);
		if (item == null) return null;
        
        boolean proxyMode = proxyMode(scope);
        
        if (systemOnly(scope))
        {
            if (proxyMode) {
                return item.getProxySystemLabels();
            } else {
                return item.getSystemLabels();
            }
        }
        else if (systemAndNormal(scope))
        {
            if (proxyMode) {
                return item.getProxyAllLabels();
            } else {
                return item.getAllLabels();
            }
        }
        
        if (proxyMode) {
            return item.getProxyLabels(doSort(scope), sortTodoFirst(scope));
        } else {
            return item.getLabels(doSort(scope), sortTodoFirst(scope));
        }
	}
    
    protected boolean doSort(Scope scope)
    {
        return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_SORT, scope, null), false);
    }
	
	protected boolean sortTodoFirst(Scope scope)
	{
		return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_TODO_FIRST, scope, null), false);
	}
    
    /**
     * Defaults to true, unlike the other flags.
     */
    protected boolean doOnThisPage(Scope scope)
    {
        return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_ON_THIS_PAGE, scope, null), true);
    }
    
    /**
     * Returns null when this is switched off or in system-only mode; the all mode still gets the
     * page data.
     */
    protected Map<String, OnThisPageEntry> getOnThisPageData(Scope scope)
    {
        if (!doOnThisPage(scope)) return null;
        
        if (systemOnly(scope)) return null;
        
        return scope.getCurrentOnThisPage();
    }
}
