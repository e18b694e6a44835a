/*
 * Prints the fully qualified shared-files URL when the user holds SHARE_READ on at least one
 * active project of the journal, and prints nothing otherwise.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the URL for the shared files directory if the user can read the share of any active project.
 * <pre>
 * &lt;projectShareRootURL/&gt;
 * </pre>
 */
public class ProjectShareRootURL extends Tag {
    public ProjectShareRootURL(Configuration config) {
        super(config);
    }


  public static final String VAR_CACHED_ROOT_URL = "_cachedProjectShareRootURL";

  protected static final String CACHED_ROOT_URL_DENIED = "____denied";

  public void eval( Scope scope, PrintWriter out ) throws IOException {
    Context context = scope.getContext();
    ProjectIterator accessProjs = context.getJournal().getProjects(context).getActive();
    // Stops at the first project that grants the permission, so the URL is written at most once
    // however many projects qualify.
    while ( accessProjs.hasNext() ) {
      if ( context.getSecurityManager().checkPermissionQ( accessProjs.nextProject(), Permission.SHARE_READ ) ) {
        out.print( scope.getCurrentUrlGenerator().fullyQualify( "/db/share/" ) );
        break;
      }
    }
  }

}
