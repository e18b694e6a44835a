/*
 * Converts typed values to strings through NativeTypeConversion and funnels every write into
 * putProperty, the one method an implementation provides.
 */
package com.bralatix.gwt.traction.client.props;

public interface PutProperty
{
  
  public void putProperty(String name, String value);

  public default void putBooleanProperty(String name, boolean value)
  {
    putProperty(name, NativeTypeConversion.boolean2string(value));
  }

  public default void putIntProperty(String name, int value)
  {
    putProperty(name, NativeTypeConversion.int2string(value));
  }

  public default void putLongProperty(String name, long value)
  {
    putProperty(name, NativeTypeConversion.long2string(value));
  }

  public default void putDoubleProperty(String name, double value)
  {
    putProperty(name, NativeTypeConversion.double2string(value));
  }
  
  public default void putObjectPropertyAsString(String name, Object value)
  {
    // A null object and removeProperty both pass null to putProperty, so the implementation's
    // handling of null defines removal.
    putProperty(name, (value == null) ? null : value.toString());
  }

  public default void removeProperty(String name)
  {
    putProperty(name, null);
  }
  
}
