package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.props.GetProperty;

/**
 * CSS Selector class. A Selector is exactly what it says: it's used as part of a rule to select the elements for which to apply the properties.
 */
 class CSSSelector implements GetProperty {
    
     private static final String TAG = "tag";
     private static final String CLASS = "class";
     private static final String ID = "id";
    
    protected String tag;
    protected String className;
    protected String id;
    
    /**
     * Names of the properties provided by a selector.
     */
    public static final String[] SELECTOR_PROPERTIES = {TAG, CLASS, ID};
    
    /**
     * Any of the three parts may be null; getProperty then returns null for it.
     */
    public CSSSelector(final String tag, final String className, final String id)
    {    
        this.tag = tag;
        this.className = className;
        this.id = id;
    }
    
    @Override
    public String getProperty(final String name)
    {
        // Returns null for any name other than tag, class or id.
        String ret = null;
        
        if (TAG.equals(name))
        {
            ret = tag;
        }
        else if (CLASS.equals(name))
        {
            ret = className;
        }
        else if (ID.equals(name))
        {
            ret = id;
        }
        return ret;
    }
    
    @Override
    public java.util.Set<String> getPropertyNames() {
        return new java.util.LinkedHashSet<>(java.util.Arrays.asList(SELECTOR_PROPERTIES));
    }
    
}
