package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNamesTag;

public final class LabelNameBucketLabelNames extends LabelNamesTag {

	private static final String ATTR_PROJ = "proj";
	
	
	public LabelNameBucketLabelNames() {
		super();
	}
	
	/**
	 * Returns the best "current" {@link Project} for use by this tag.
	 * 
	 * <p>This hierarchically attempts to find a suitable default project from:
	 * <ol>
	 *   <li>The current <code>project</code> object
	 *   <li>The current <code>entry</code> object.
	 *   <li>The only project permitted by the current <code>journalrequest</code> object.
	 * </ol>
	 * 
	 * @param scope  The current scope
	 * @return The best possible current project
	 */
	public static final Project getCurrentProject(Scope scope) {
		// Falls back in order: current project, the current entry's containing project, then the
		// journal request's single project.
		Project current = scope.getCurrentProject();
		if (current != null) return current;
		
		Entry entry = scope.getCurrentEntry();
		if (entry != null) return entry.getContainingProject();
		
		// Only reached when neither a project nor an entry is current; the result depends on the
		// request permitting exactly one project.
		return scope.getCurrentJournalRequest().getOnlyProject();
	}
	
	
	@Override
	public final LabelNameIterator getLabelNameIterator(Scope scope) {
		// With no current bucket the tag yields the empty iterator instead of failing.
		LabelNameBucket bucket = scope.getCurrent(LabelNameBucket.class);
		if (bucket == null) {
			logMissingObjectWarning(scope, LabelNameBucket.class);
			return com.bralatix.sdk.iter.LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
		}
		return bucket.getLabelNames(scope.getContext(), getProject(scope));
	}
	
	private final Project getProject(Scope scope) {
		// The proj attribute may be an id or a name; an invalid result falls through to the
		// current project.
		String projAttr = getAttributeValue(ATTR_PROJ, scope);
		if (projAttr != null) {
			Context context = scope.getContext();
			Project p = context.getSdkFactory().createProjectFromIdOrName(context, projAttr);
			if (p.isValid()) return p;
		}
		
		return getCurrentProject(scope);
	}

}
