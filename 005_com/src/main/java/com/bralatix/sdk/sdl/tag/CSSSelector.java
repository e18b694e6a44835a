/*
 * Wraps a selector's tag, class name and id so that they can be read through the GetProperty2
 * interface as the properties tag, class and id.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty2;

class CSSSelector implements GetProperty2
{
  private static final String TAG = "tag";
  private static final String CLASS = "class";
  private static final String ID = "id";
  
  protected String tag;
  protected String className;
  protected String id;
  
  public final static String[] SELECTOR_PROPERTIES = new String[] { TAG, CLASS, ID };

  public CSSSelector(String tag, String className, String id)
  {
    this.tag = tag;
    this.className = className;
    this.id = id;
  }

  /**
   * Any other name, including null, gives null.
   */
  public String getProperty(String name)
  {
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

  public String[] getPropertyNames()
  {
    return SELECTOR_PROPERTIES;
  }
}
