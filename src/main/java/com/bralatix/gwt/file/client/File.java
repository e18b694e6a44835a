/*
 * An overlay on a browser File that adds its name to Blob's accessors.
 */
package com.bralatix.gwt.file.client;

public class File extends Blob {
  protected File() {
  }

  public final native String getName() /*-{
    return this.name;
  }-*/;
}
