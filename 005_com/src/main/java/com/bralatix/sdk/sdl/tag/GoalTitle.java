/*
 * Prints the current entry's title. When the request is scoped to a single project other than the
 * entry's, the title is preceded by that entry's project name and a separator.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class GoalTitle extends Tag {
	public GoalTitle(Configuration config) {
		super(config);
	}


	@Override
	public void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		final Entry entry = scope.getCurrentEntry();
		if (entry != null) {
			final Project entryProject = entry.getTractionId().getProject();
			final Project scopeProject = scope.getCurrentJournalRequest()
					.getOnlyProject();
			// If the request has no single project, no prefix is printed. The separator defaults
			// to " > ", giving output such as "Sales > Q3 plan".
			if (scopeProject != null && !scopeProject.equals(entryProject)) {
				out.print(entryProject.getDisplayName());

				final String separator = getAttributeValue("separator", scope,
						" > ");
				if (separator != null) {
					out.print(separator);
				}
			}
			out.print(entry.getTitle());
		}
	}
}
