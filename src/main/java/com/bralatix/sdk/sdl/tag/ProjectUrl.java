package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.tag.ProjectTag;

/**
 * Generates a project newspage url from the project set in scope, or else the project of the current journal request.
 */

public class ProjectUrl extends Tag {
    public ProjectUrl(Configuration config) {
        super(config);
    }

  /** selects which kind of newspage url is generated. */
  public static final String ATTR_TYPE = "type";

  /** interpret this to mean the newspage for the project, with sort order from the current Slice. */
  public static final String TYPE_NEWSPAGE_WITH_SLICE = "newspage_with_slice";

  /**
   * interpret this to mean the newspage for the project, with the sort order
   * applied that is selected when in a project view.
   */
  public static final String TYPE_NEWSPAGE = "newspage";


  public void eval(Scope scope, PrintWriter out) throws IOException {
    // A null project from the journal request is passed to the URL generator as is.
    Project cur = scope.getCurrentProject();
    if (cur == null) {
      cur = scope.getCurrentJournalRequest().getProject();
    }
    String type = getAttributeValue(ATTR_TYPE, scope, null);
    // Only the exact value newspage_with_slice adds the slice argument. Any other value, or none,
    // including "newspage", produces the plain newspage URL.
    if (TYPE_NEWSPAGE_WITH_SLICE.equals(type)) {
      out.print(scope.getCurrentUrlGenerator().view("np", cur, null));
    } else {
      out.print(scope.getCurrentUrlGenerator().view("np", cur));
    }
  }

}
