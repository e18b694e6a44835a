/*
 * Defines an abstract connector whose subclasses build a Context from an options map and a
 * version.
 */
package com.bralatix.sdk.xmlrpc;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;

import java.util.Map;

public abstract class XmlRpcConnector {
  /**
   * The map's key type is String or a supertype, so implementations may put String keys into it.
   */
  public abstract Context createContext(Map<? super String, Object> options,
                                        String version)
  throws AuthenticationException;
}
