/*
 * Wraps a source so that each value it finds passes through the transformer on every read. An
 * absent value or a missing source gives null without calling the transformer.
 */
package com.bralatix.sdk.props;

import com.bralatix.sdk.util.Transformer;

/**
 * Allow for transforming of the property when it is captured
 * 
 */
public class GetPropertyTransformed implements GetProperty {
  
  private final Transformer transformer;
  private final GetProperty get;

  public GetPropertyTransformed(GetProperty get, Transformer transformer) {
    this.transformer = transformer;
    this.get = get;
  }

  @Override
  public String getProperty(String name) {
    if (this.get!=null) {
      String val = this.get.getProperty(name);
      return (val!=null)?this.transformer.transform(val):null;
    }
    return null;
  }

}
