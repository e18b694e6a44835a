/*
 * Gives AbstractSectionsTag the newspage sections from the current project's settings, resolved
 * for the scope's context. The whole call chain runs inside the error-handling helper, which
 * receives null as its default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

public final class Project_Settings_NewspageSections extends AbstractSectionsTag {
	public Project_Settings_NewspageSections(Configuration config) {
		super(config);
	}

	@Override
	protected SectionList getSections(Scope scope) {
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentProject().getSettings().getNewspageSections(scope.getContext()), null);
	}
}
