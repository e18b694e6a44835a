/*
 * Loops over the server's project templates in their natural sort order, honouring the skip and
 * max attributes. Each template is published as current.ProjectTemplate in a child scope so nested
 * tags can read it.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

public class ProjectTemplatesTag extends LoopTag {
	public ProjectTemplatesTag(Configuration config) {
		super(config);
	}

	/**
	 * Set current ProjectTemplate, for tags nested by this one
	 */
	public static final String VAR_CURRENT_PROJECT_TEMPLATE = "current.ProjectTemplate";
  /*
    * @see LoopTag#eval(Scope, PrintWriter)
    */
	public void eval( Scope scope, PrintWriter out ) throws IOException {
		int loopcounter = 0;

		Scope s = scope.create(this);

		ProjectTemplate[] projectTemplates = getProjectTemplates(scope);
		Arrays.sort(projectTemplates);

		int max = this.getMaxAttribute(scope);
		// Starts at the skip index: with skip 2 over 5 templates the loop visits indexes 2 to 4,
		// and hasNext turns false on index 4, so shouldContinueLoop sees the last item.
		for (int i = this.getSkipAttribute(scope); i < projectTemplates.length;
        i++)	{
      ProjectTemplate cur = projectTemplates[i];

			boolean hasNext = (i+1) < projectTemplates.length;
			if (!shouldContinueLoop(loopcounter++, hasNext, s, max)) {
				break;
			}
			s.setVariable(VAR_CURRENT_PROJECT_TEMPLATE, cur);
			evalChildren(s, out);
		}

		evalNones(loopcounter, s, out);
	}

	public ProjectTemplate[] getProjectTemplates(Scope scope) {
		return scope.getContext().getServer().getProjectTemplates();
	}

}
