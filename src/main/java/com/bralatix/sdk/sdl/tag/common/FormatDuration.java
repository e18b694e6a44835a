/*
 * Prints a duration formatted by DurationFormats. Both the duration values and the formatting
 * options are read from this tag's attributes through two protected hooks, so a subclass can
 * supply either one from another source.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DurationFormats;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Formats durations as strings
 */
public class FormatDuration extends Tag {
  
  public FormatDuration(Configuration c) {
    super(c);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    out.print(DurationFormats.getFormattedDuration(getDurationValues(scope), getDurationOptions(scope)));
  }

  /* ********************************************************** */
  
  protected DurationFormats.Values getDurationValues(Scope scope) {
    return new DurationFormats.GetPropertyValues(getAttributesAsGetProperty(scope));
  }
  
  /* ********************************************************** */
  
  protected DurationFormats.Options getDurationOptions(Scope scope) {
    // The options also receive the scope's context, alongside the same attribute view that
    // supplies the values.
    return new DurationFormats.GetPropertyOptions(scope.getContext(), getAttributesAsGetProperty(scope));
  }
  
}
