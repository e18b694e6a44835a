package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

import javax.mail.Header;

/**
 * Abstract base class for tags which iterates over Email Headers
 * @param <V>
 */
public abstract class EmailHeadersTag<V extends Iterable<? extends Header>> extends IteratorLoopTag<Header,V>
  {
  /**
   * Header names and values are exposed unchanged; both variables are overwritten on each
   * iteration.
   */
  protected void modifyScope(Scope scope, V values, Header header, int loopCounter)
    {
    scope.setVariable("emailheader.name", header.getName());
    scope.setVariable("emailheader.value", header.getValue());    
    }
  }
