/*
 * Write-only property sink that runs each non-null value through the transformer, then passes it
 * under the same name to the wrapped sink.
 */
package com.bralatix.sdk.props;

import com.bralatix.sdk.util.Transformer;

public class PutPropertyTransformed implements PutProperty {
  private final Transformer transformer;
  private final PutProperty put;

  public PutPropertyTransformed(PutProperty put, Transformer transformer) {
    this.transformer = transformer;
    this.put = put;
  }

  @Override
  public void putProperty(String name, String val) {
    // With a null sink, writes are dropped; null values skip the transformer, so removals pass
    // through as null.
    if (put != null) {
      if (val != null) {
        val = transformer.transform(val);
      }

      put.putProperty(name, val);
    }
  }
}
