package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base class for tags which operate on a set of Projects. <p/>
 * NOTE: Subclasses must define what projects are selected.
 * @see com.bralatix.sdk.ProjectSet
 * @see com.bralatix.sdk.iter.ProjectIterator
 */
public abstract class ProjectsTag extends LoopTag {
	protected ProjectsTag(Configuration config) {
		super(config);
	}

	

	public static final String ATTR_ACTIVE = "active";
	

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		Context context = scope.getContext();
		ProjectIterator iter = getProjectIterator(scope, context.getJournal().getProjects(context));
		// A null iterator ends the tag at once, so evalNones is not called either.
		if (iter == null) { return; }
		
		Scope s = scope.create(this);

		// active=1 keeps only active projects and -1 keeps only inactive ones. Any other value, or
		// a missing or unparsable one, keeps all projects.
		int active = NativeTypeConversion.string2int( 
								getAttributeValue( ATTR_ACTIVE, scope, null ), 0 );
		
		int loopcounter = 0;
		// Skip is applied to the raw iterator before the active filter, so skipped items count
		// whether they match or not.
		applySkipAttribute(scope, iter);
		int max = this.getMaxAttribute(scope);
		// The loop reads one project ahead so that shouldContinueLoop can be told whether another
		// matching project follows.
		Project cur = findNext(iter, active);
		Project next = findNext(iter, active);
		while (cur != null && shouldContinueLoop(loopcounter++, (next != null), s, max)) {
			// Each project is set only in the child scope, so the outer current project is left
			// unchanged.
			s.setCurrentProject(cur);
			evalChildren(s, out);
			cur = next;
			next = findNext(iter, active);
		}

		evalNones(loopcounter, s, out);
	}
	

	private Project findNext(ProjectIterator iter, int active) {
		Project next = null;
		while (iter.hasNext()) {
			Project cur = iter.nextProject();
			if (isMatch(cur, active)) {
				next = cur;
				break;
			} 
		}
		return next;
	}

	public static final boolean isMatch(Project cur, int active) {
		if (cur == null) { return false; }
	
		switch (active) {
			case -1:
				return !cur.isActive();
			case 1:
				return cur.isActive();
			default:
				return true;
		}
	}
	
	/**
	 * Get the projects with which to perform the loop.
	 * @param scope the current context
	 * @param set a set that can be used to locate the Projects
	 * @return an iterator over the desired projects, null to skip the loop entirely
	 */
	public abstract ProjectIterator getProjectIterator(Scope scope, ProjectSet set);

}
