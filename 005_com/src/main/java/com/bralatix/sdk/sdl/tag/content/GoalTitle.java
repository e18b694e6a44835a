package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints out the title of the current entry prefaced by the name of the project
 * it is from if that project is not the current project.
 */
public class GoalTitle extends Tag {
  
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    Entry entry = scope.getCurrentEntry();
    // With no current entry, nothing is printed.
    if (entry == null) {
      logMissingObjectWarning(scope, Entry.class);
      return;
    }
    
    Project entryProject = entry.getTractionId().getProject();
    Project scopeProject = scope.getCurrentJournalRequest().getOnlyProject();
    // The project prefix is printed only when the request is limited to a single project and the
    // entry belongs to a different one; with no single project, only the title is printed.
    if (scopeProject != null && !scopeProject.equals(entryProject)) {
      out.print(entryProject.getDisplayName());
      
      String separator = getAttributeValue("separator", scope, " > ");
      // An explicit separator= replaces the default " > ".
      if (separator != null) {
        out.print(separator);
      }
    }
    out.print(entry.getTitle());
  }
}
