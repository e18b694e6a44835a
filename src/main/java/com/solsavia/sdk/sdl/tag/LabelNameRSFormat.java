/*
 * Prints the scope's current.LabelName in rapid selector form. When the journal request has
 * exactly one project, the form is scoped to that project; otherwise the unscoped form is used. A
 * value that is not a LabelName prints nothing.
 */
package com.solsavia.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class LabelNameRSFormat extends Tag {

  public LabelNameRSFormat(Configuration config) {
    super(config);
  }

  public void eval(Scope scope, PrintWriter out) throws IOException {
    try {
      LabelName ln = (LabelName)scope.getVariable("current.LabelName");

      Project[] jreqProjs = scope.getCurrentJournalRequest().getProjects().toArray(new Project[0]);

      if(jreqProjs.length == 1)
        out.print(ln.getRapidSelectorFormat(jreqProjs[0]));

      else
        out.print(ln.getRapidSelectorFormat());

    } catch (ClassCastException cce) {
      // current.LabelName is not a LabelName. Noop:
    }
  }

}
