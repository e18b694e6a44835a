/*
 * Read and write access to named request values, plus cookie, header, parameter-name and path
 * lookups. It also serves as a GetProperty source.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Iterator;
import java.util.List;

public interface RequestData extends GetProperty {

  public String getValue(String name);
  
  /**
   * Returns null, not an empty list, when the value is missing. Otherwise
   * SimpleProperties.loadList builds the list by reading the same name back through this object.
   */
  public default List<String> getValues(String name) {
    final String value = getValue(name);
    if (value == null) {
      return null;
    } else {
      return SimpleProperties.loadList(this, name);
    }
  }
  
  public void setValue(String name, String value);
  
  public String getCookieValue(String name);
  
  public String getHeaderValue(String name);

  public String findTrigger();

  public Iterator<String> getParameterNames();

  public String getServletPath();
  
  public String getPathInfo();
  
}
