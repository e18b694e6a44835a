package com.bralatix.gwt.traction.client.util;

import com.google.gwt.dom.client.Document;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/**
 * Holds methods that deal with user agent and/or browser information.
 *
 *
 */
public final class UserAgent
{
  public static native String getProperty(String name, String defaultValue) /*-{
    return $wnd.ua_getProperty(name, defaultValue);
  }-*/;
  
  public static final boolean getPropertyBoolean(String name, boolean def)
  {
    // get String value, defaulting to an empty string to indicate true if,
    // the name was specified on the server.
    String value = getProperty(name, (def) ? "" : "f");

    // assume it's true unless its explictly set to false
    return !(value.equals("f") || value.equals("false")); 
  }

  public static final boolean supportsFileInput()
  {
    return getPropertyBoolean("supports_fileinput", true);
  }
  
  /**
   * True on an iPhone, iPad or iPod, including an iPad that reports itself as a Mac but has a
   * touch screen.
   */
  public static native boolean isIOS() /*-{
    var nav = $wnd.navigator;
    return /iPad|iPhone|iPod/.test(nav.userAgent) || (nav.platform === 'MacIntel' && nav.maxTouchPoints > 1);
  }-*/;

  public static final boolean hasStyleName(String styleName)
  {
    return ElementPanel.hasStyleName(Document.get().getDocumentElement(), styleName);    
  }
}
