/*
 * Loop tag over projects: getValues builds a provider that holds the outer scope and an optional
 * active-status filter read from the active attribute, the provider asks the subclass for a
 * project iterator and wraps it in that filter, and modifyScope makes each project current.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.util.ActiveStatusFilter;

public abstract class AbstractProjectsTag extends IteratorLoopTag<Project, AbstractProjectsTag.ProjectIteratorProvider> {

	public static final String ATTR_ACTIVE = "active";

	public final class ProjectIteratorProvider implements Iterable<Project> {

		private final Scope scope;
		private final ActiveStatusFilter statusFilter;

		private ProjectIteratorProvider(Scope scope, ActiveStatusFilter statusFilter) {
			this.scope = scope;
			this.statusFilter = statusFilter;
		}

		@Override
		public final ProjectIterator iterator() {
			// A new iterator is fetched on each iterator() call; with no active attribute the
			// filter is null and all projects pass through.
			ProjectIterator iter = getProjectIterator(scope);
			if (statusFilter != null) {
				return statusFilter.getFilteredIterator(iter);
			} else {
				return iter;
			}
		}

	}

	@Override
	protected final ProjectIteratorProvider getValues(Scope scope, Scope loopScope) {
		scope.getContext(); // result unused; only the call itself matters
		return new ProjectIteratorProvider(scope, getActiveStatusFilter(scope));
	}

	/**
	 * Subclasses must supply a list of projects to loop through.
	 */
	protected abstract ProjectIterator getProjectIterator(Scope scope);

	@Override
	protected void modifyScope(Scope scope, ProjectIteratorProvider saveValues, Project value, int loopIdx) {
		scope.setCurrentProject(value);
	}

	protected ActiveStatusFilter getActiveStatusFilter(Scope scope) {
		String activeAttrStr = getAttributeValue(ATTR_ACTIVE, scope);
		// A missing active attribute means no filtering at all, not a default filter.
		if (activeAttrStr == null) {
			return null;
		} else {
			// The attribute text is converted to an int code, which ActiveStatusFilter.fromCode
			// maps to a filter.
			return ActiveStatusFilter.fromCode(NativeTypeConversion.string2int(activeAttrStr, 0));
		}
	}

}
