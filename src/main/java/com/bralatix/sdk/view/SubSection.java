/*
 * Read-only contract for a subsection, annotated with the SDL tag "subsection", exposing title and
 * search strings.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.sdl.SDL;

@SDL(tag="subsection")
public interface SubSection {
  public String getTitle();
  public String getSearch(); 
}
