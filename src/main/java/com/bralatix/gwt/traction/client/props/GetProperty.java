package com.bralatix.gwt.traction.client.props;

import java.util.Date;
import java.util.LinkedHashSet;

public interface GetProperty
{
  /**
   * Returns the name of the property otherwise null
   */
  public default String getName()
  {
    return null;
  }

  public String[] getPropertyNames();

  /**
   * Returns value for propertyName.
   * 
   * @return Returns null if property is not set
   */
  public String getProperty(String name);

  /**
   * Returns TRUE if property is set
   */
  public default boolean hasProperty(String name)
  {
    if (getProperty(name) == null)
    {
      return false;
    }
    return true;
  }
  
  /* Start Convenience Functions */

  public default String getProperty(String name, String def)
  {
    return NativeTypeConversion.string2string(getProperty(name), def);
  }

  public default int getPropertyInt(String name, int def)
  {
    return NativeTypeConversion.string2int(getProperty(name), def);
  }

  public default long getPropertyLong(String name, long def)
  {
    return NativeTypeConversion.string2long(getProperty(name), def);
  }

  /**
   * Long.MIN_VALUE marks an absent or unparsable value, so a stored value equal to it also returns
   * null.
   */
  public default Date getPropertyDate(String name)
  {
    long raw = getPropertyLong(name, Long.MIN_VALUE);
    if (raw == Long.MIN_VALUE)
    {
      return null;
    }
    return new Date(raw);
  }

  public default boolean getPropertyBoolean(String name, boolean def)
  {
    return NativeTypeConversion.string2boolean(getProperty(name), def);
  }

  public default Date getPropertyDate(String name, Date def)
  {
    return NativeTypeConversion.string2date(getProperty(name), def);
  }

  /**
   * Returns GetProperty instance that forces the provided name to namespace
   * properties. Property names 'foo' would be namespaced as 'namespace_foo'.
   * 
   * @return Returns this instance if namespace is null or empty string
   */
  public default GetProperty getNamespace(final String namespace)
  {
    // Names are joined as namespace + "_" + name; a null or empty name reads the property named
    // just namespace.
    if ((namespace == null) || namespace.isEmpty()) { return this; }
    return new GetProperty()
    {
      @Override
      public final String[] getPropertyNames()
      {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        // Skips the namespace and the "_" separator: "foo_bar" under namespace "foo" yields "bar".
        int clipLen = namespace.length() + 1;
        for (String wrappedName : GetProperty.this.getPropertyNames())
        {
          if (wrappedName.startsWith(namespace + "_"))
          {
            names.add(wrappedName.substring(clipLen));
          }
        }
        return names.toArray(new String[names.size()]);
      }

      @Override
      public final String getProperty(String name)
      {
       return GetProperty.this.getProperty(getUsePropertyName(name));
      }
      
      private final String getUsePropertyName(String name)
      {
        if ((name == null) || name.isEmpty()) { return namespace; }
        return namespace + "_" + name;
      }
    };
  }
  /* End Convenience Functions */

}
