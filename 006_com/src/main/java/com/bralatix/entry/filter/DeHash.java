/*
 * Escapes every '#' in an entry's title and content as the HTML entity "&num;" before the entry is
 * saved.
 */
package com.bralatix.entry.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

public class DeHash extends EntryFilter {
  
  /**
   * Replace # with &num;
   * 
   */
  @Override
  public void process(Context context, NewEntry newentry) {
    Debug.entryfilter.println("DeHash");
    
    // The regex "[#]" is a character class matching only a literal '#', so "a#b#" becomes
    // "a&num;b&num;".
    newentry.setTitle(newentry.getTitle().replaceAll("[#]", "&num;"));
    newentry.setContent(newentry.getContent().replaceAll("[#]", "&num;"));
  }

  @Override
  public boolean validateConfiguration(Configuration config, PrintWriter print) {
    // No configuration for this filter.
    return false;
  }
}
