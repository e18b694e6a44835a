/*
 * Presents one result row as a Map from column name to value, forwarding every map operation to
 * the map it was created with. That map is held as given, so later changes to it show through.
 * asGetProperty exposes the same map through the GetProperty interface.
 */
package com.bralatix.sdk.db;

import com.google.common.collect.ForwardingMap;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Map;
import java.util.Objects;

public final class QueryResultColumnValues
  extends ForwardingMap<String, String>
  implements Map<String, String>
{

  /**
   * A null map is rejected here, so delegate() never returns null.
   */
  public static final QueryResultColumnValues
    createInstance(Map<String, String> name2value)
  {
    Objects.requireNonNull(name2value, "row name to value map");
    return new QueryResultColumnValues(name2value);
  }

  private final Map<String, String> name2value;

  private QueryResultColumnValues(Map<String, String> name2value) {
    this.name2value = name2value;
  }

  public final GetProperty asGetProperty() {
    return SimpleProperties.asGetProperty(name2value);
  }

  @Override
  protected final Map<String, String> delegate() {
    return name2value;
  }

}
