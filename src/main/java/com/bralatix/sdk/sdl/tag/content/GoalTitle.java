/*
 * Prints the current entry's title, prefixed with its project's display name and a separator when
 * the journal request is limited to a different single project.
 */
package com.bralatix.sdk.sdl.tag.content;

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
	public void eval(Scope scope, PrintWriter out) throws IOException {
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			this.logMissingObjectWarning(scope, Entry.class);
			return;
		}

		Project entryProject = entry.getTractionId().getProject();
		Project scopeProject = scope.getCurrentJournalRequest().getOnlyProject();

		// With no only-project, just the title is printed; an entry of project Alpha seen under
		// Beta prints "Alpha > " before the title when the default separator is used.
		if (scopeProject != null && !scopeProject.equals(entryProject)) {
			out.print(entryProject.getDisplayName());

			String separator = this.getAttributeValue("separator", scope, " > ");
			if (separator != null) {
				out.print(separator);
			}
		}

		out.print(entry.getTitle());
	}

}
