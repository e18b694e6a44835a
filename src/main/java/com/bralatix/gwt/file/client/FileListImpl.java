/*
 * An overlay on a browser FileList; the native item(index) and length supply the items and the
 * count.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.core.client.JavaScriptObject;

public class FileListImpl extends JavaScriptObject {
  protected FileListImpl() {
  }

  public final native File getItem(int index) /*-{
    return this.item(index);
  }-*/;

  public final native int getLength() /*-{
    return this.length;
  }-*/;
}
