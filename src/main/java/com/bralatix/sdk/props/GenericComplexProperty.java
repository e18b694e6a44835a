/*
 * Holds a flat map of string properties that can be copied in from one store, written out to
 * another, and also read directly. loadInstance adds to the existing entries rather than replacing
 * them, and saveInstance writes each entry back.
 */
package com.bralatix.sdk.props;

import java.util.HashMap;
import java.util.Set;

public class GenericComplexProperty implements ComplexProperty, GetProperty2
{

    protected HashMap<String,String> data = new HashMap<String,String>();
    /**
     * When false, entries whose value is null are skipped on save. The no-argument constructor
     * sets it to true.
     */
    protected boolean writeNull;

    public GenericComplexProperty()
    {
        this(true);
    }

    public GenericComplexProperty(boolean writeNull)
    {
        this.writeNull = writeNull;
    }

    @Override
    public boolean loadInstance(GetProperty namespace)
    {
        Set<String> keys = namespace.getPropertyNames();
        // An empty or null set of names reports false and leaves the data untouched.
        if(keys!=null && !keys.isEmpty())
        {
            for(String key:keys)
            {
                data.put(key, namespace.getProperty(key));
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void saveInstance(GetPutProperty namespace)
    {
        for(String key:data.keySet())
        {
            String val = data.get(key);
            if(val!=null || writeNull)
            {
                namespace.putProperty(key, val);
            }
        }
    }

    @Override
    public String toString() { return String.valueOf(data); }

    @Override
    public String getProperty(String name)
    {
        return this.data.get(name);
    }

    @Override
    public Set<String> getPropertyNames()
    {
        return this.data.keySet();
    }
}
