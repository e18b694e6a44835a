/*
 * Renders its children once for each project of the current journal request, with each project set
 * in a child scope and the count passed on to the none handling.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.tag.ProjectTag;

public class JournalRequestProjects extends LoopTag {
	public JournalRequestProjects(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		int loopcounter = 0;

		Scope s = scope.create(this);

		Project[] projects = scope.getCurrentJournalRequest().getProjects().toArray(new Project[0]);

		int max = getMaxAttribute(scope);
		// Starts at the skip index. The second argument tells shouldContinueLoop whether another
		// project follows: with 3 projects and i=2 it is false.
		for(int i = getSkipAttribute(scope); 
				i < projects.length && shouldContinueLoop(loopcounter++, 
						i+1 < projects.length, 
						s, 
						max); i++) {	
			s.setCurrentProject(projects[i]);

			evalChildren(s, out);
		}

		evalNones(loopcounter, s, out);
	}
}
