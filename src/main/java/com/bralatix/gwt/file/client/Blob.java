/*
 * An overlay on a browser Blob that reads its type and size and slices it through the native
 * method.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.core.client.JavaScriptObject;

public class Blob extends JavaScriptObject {
  protected Blob() {
  }

  public final native String getType() /*-{
    return this.type;
  }-*/;

  public final native int getSize() /*-{
    return this.size;
  }-*/;

  public final native Blob slice(int start, int length)/*-{
    return this.slice(start, length);
  }-*/;
}
