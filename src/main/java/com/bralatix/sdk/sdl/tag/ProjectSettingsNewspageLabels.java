package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.admin.NewspageInfo;
import com.bralatix.sdk.tag.LabelNameTag;

/**
 * Loops over the newspage labels defined for the given scope's current
 * project. If the scope has no current project, the current journal
 * request's project is used instead.
 */
@Deprecated
public class ProjectSettingsNewspageLabels extends LoopTag {
    public ProjectSettingsNewspageLabels(Configuration config) {
        super(config);
    }


     @Override
     @SuppressWarnings("deprecation")
     public void eval(final Scope scope, final PrintWriter out) throws IOException {
          Project project = scope.getCurrentProject();
          if (project == null) {
               // If there is no project, fall back to the journal request's project
               project = scope.getCurrentJournalRequest().getProject();
          }
          // Project may still be null if the journal request has none, in which case this lookup
          // gets null.
          final LabelName[] labels = NewspageInfo.getInstance(project).getNewspageLabels().toArray(new LabelName[0]);
          int loopcounter = 0;
          final Scope s = scope.create(this);
          final int max = getMaxAttribute(scope);

          // Starts after the skipped labels; a skip at or beyond the length runs no iterations.
          for (int i = getSkipAttribute(scope); i < labels.length; ++i) {
               final LabelName cur = labels[i];
               // Checked before evaluating the body, with a flag for whether another label
               // follows; the counter counts every attempted label, including the one that stops
               // the loop.
               if (!shouldContinueLoop(loopcounter++, (i + 1) < labels.length, s, max)) {
                    break;
               }
               LabelNameTag.setCurrentLabelName(s, cur);
               evalChildren(s, out);
          }
          // Receives the final counter so the "none" branch can tell whether anything ran.
          evalNones(loopcounter, s, out);
     }
}
