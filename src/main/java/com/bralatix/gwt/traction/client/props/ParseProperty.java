/*
 * Static helpers that read typed values from any GetProperty through NativeTypeConversion, falling
 * back to a supplied default when the property is null or unparseable. Other helpers adapt between
 * GetProperty and HashMap. getNamespace builds a view that prefixes lookups with namespace and
 * separator and strips that prefix from listed names.
 */
package com.bralatix.gwt.traction.client.props;

import java.util.ArrayList;
import java.util.HashMap;

public final class ParseProperty
{
  /**
   * Lists no names and returns null for every name, so every typed getter yields its default.
   */
  public static final GetProperty EMPTY_GET_PROPERTY = new GetProperty()
  {
    public final String[] getPropertyNames()
    {
      return new String[0];
    }

    public final String getProperty(String name)
    {
      return null;
    }
  };

  public static final String asString(GetProperty get, String name, String def)
  {
    return NativeTypeConversion.string2string(get.getProperty(name), def);
  }

  public static final int asInteger(GetProperty get, String name, int def)
  {
    return NativeTypeConversion.string2int(get.getProperty(name), def);
  }

  public static final long asLong(GetProperty get, String name, long def)
  {
    return NativeTypeConversion.string2long(get.getProperty(name), def);
  }

  public static final double asDouble(GetProperty get, String name, double def)
  {
    return NativeTypeConversion.string2double(get.getProperty(name), def);
  }

  public static final boolean asBoolean(GetProperty get, String name, boolean def)
  {
    // Any non-null value other than "f" or "false" reads as true, so "no" or "" gives true.
    return NativeTypeConversion.string2boolean(get.getProperty(name), def);
  }

  /**
   * Separates an unset property, which returns null, from an empty one, which yields an empty
   * list.
   */
  public static final ArrayList<String> asListOrNull(GetProperty get, String name)
  {
    if (get.getProperty(name) == null) { return null; }
    return asList(get, name);
  }

  public static final ArrayList<String> asList(GetProperty get, String name)
  {
    ArrayList<String> list = new ArrayList<String>();
    asList(get, name, list);
    return list;
  }

  /**
   * Returns whether the property was set; items are appended, so existing list entries are kept.
   */
  public static final boolean asList(GetProperty get, String name, ArrayList<String> list)
  {
    return NativeTypeConversion.string2list(asString(get, name, null), list);
  }

  /**
   * Entries already in map with the same names are overwritten.
   */
  public static final void allProperties(GetProperty get, HashMap<String, String> map)
  {
    String[] names = get.getPropertyNames();
    for (String name: names)
    {
      map.put(name, get.getProperty(name));
    }
  }

  /**
   * The returned view reads the given map on each call, so later changes to map are visible; a
   * null map gives EMPTY_GET_PROPERTY.
   */
  public static final GetProperty asGetProperty(final HashMap<String, String> map)
  {
    if (map == null) { return EMPTY_GET_PROPERTY; }
    return new GetProperty()
    {
      public final String getProperty(String name)
      {
        return map.get(name);
      }

      public final String[] getPropertyNames()
      {
        // Name order follows the map's key iteration order.
        ArrayList<String> keys = new ArrayList<String>(map.keySet());
        String[] ret = new String[keys.size()];
        for (int i=0; i<ret.length; i++)
        {
          ret[i] = keys.get(i);
        }
        return ret;
      }
    };
  }

  public static final HashMap<String, String> asMap(GetProperty get)
  {
    HashMap<String, String> map = new HashMap<String, String>();
    allProperties(get, map);
    return map;
  }

  /**
   * Returns a GetProperty instance for hosting property values with the provided
   * namespace. Property name namespacing is performed by prefacing the namespace
   * text and "_" to the beginning of the name. For example, if the namespace is
   * "foo" and the property name is "gravy", then the actual property name is
   * "foo_gravy".
   *
   * @return Returns EMPTY_GET_PROPERTY if no property has the namespace, otherwise
   *         returns GetProperty instance that performs the namespacing on get,
   *         and returns all property names, stripped of namespace.
   */
  public static final GetProperty getNamespace(GetProperty get, String namespace)
  {
    return getNamespace(get, namespace, "_");
  }

  /**
   * Names are collected once here, so getPropertyNames will not list properties added later, while
   * getProperty reads through to get. Example with "foo" and "_": "foo_gravy" lists as "gravy",
   * and a bare "foo" is not listed.
   */
  public static final GetProperty getNamespace(final GetProperty get, final String namespace, String sep)
  {
    final ArrayList<String> names = new ArrayList<String>();
    final String nsPrefix = namespace + sep;
    for (String name: get.getPropertyNames())
    {
      if (name != null && name.startsWith(nsPrefix))
      {
        names.add(name.substring(nsPrefix.length()));
      }
    }

    if (names.isEmpty()) { return EMPTY_GET_PROPERTY; }
    return new GetProperty()
    {
      public final String getProperty(String name)
      {
        // A null name looks up the prefix alone, such as "foo_".
        if (name == null) { name = ""; }
        return get.getProperty(nsPrefix + name);
      }

      public final String[] getPropertyNames()
      {
        return names.toArray(new String[names.size()]);
      }

    };
  }

}
