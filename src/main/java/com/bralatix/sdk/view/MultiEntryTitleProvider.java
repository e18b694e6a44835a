/*
 * Builds a page title from the view's "viewname" property followed by the names of the entries in
 * the request URL. It also lets a "locatortext" view property replace the section title. setTitle
 * runs once in the constructor after the superclass is built, so the title is fixed at
 * construction. getSectionTitle reads the property again on every call.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.TractionId;

import java.util.Iterator;
import java.util.SequencedSet;

public class MultiEntryTitleProvider extends StandardTitles {
  
  public static final int MAX_ENTRY_IDS = 3;
  public static final String SEPARATOR = ", ";
  public static final String ELLIPSES = "...";
  
  // If this property is found in the view, this take precedence over the standard title
  public static final String LOCATOR_TEXT_PROPERTY_NAME = "locatortext";
  
  public MultiEntryTitleProvider(ViewAssembly vassembly) {
    super(vassembly);
    setTitle();
  }

  @Override
  public String getSectionTitle() {
    String locatortext = context.getViewAssembly().getConfiguration().getProperty(LOCATOR_TEXT_PROPERTY_NAME);
    return (locatortext != null) ? locatortext : super.getSectionTitle();
  }
  
  private void setTitle() {
    SequencedSet<? extends TractionId> entries = context.getUrl().getEntries();
    StringBuilder titlebuffer = new StringBuilder();
    
    // Always prepend the view name, if there is one
    String viewname = viewConfig().getProperty("viewname");
    if (viewname != null) {
      titlebuffer.append(viewname);
    }
    
    // Append some limited set of entry ID names
    if (!entries.isEmpty()) {
      if (!titlebuffer.isEmpty()) {
        titlebuffer.append(SEPARATOR);
      }
      int count = 0;
      boolean maxed = false;
      Iterator<? extends TractionId> iter = entries.iterator();
      // At most MAX_ENTRY_IDS names are taken, and a separator follows every name that has a
      // successor, so with viewname Tasks and entries A, B, C, D the title is "Tasks, A, B, C,
      // ...".
      for (; iter.hasNext() && count < MAX_ENTRY_IDS; count++) {
        TractionId id = iter.next();
        titlebuffer.append(id.getName());
        if (iter.hasNext()) {
          titlebuffer.append(SEPARATOR);
        }
      }
      if (iter.hasNext() && !(titlebuffer.isEmpty())) {
        titlebuffer.append(ELLIPSES);
      }
    }
    
    // With no view name and no entries, htmltitle_ keeps whatever value the superclass gave it.
    if (!titlebuffer.isEmpty()) {
      htmltitle_ = titlebuffer.toString();
    }
  }
}
