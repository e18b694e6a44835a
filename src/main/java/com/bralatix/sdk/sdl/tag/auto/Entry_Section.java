/*
 * Implements AbstractSectionTag's getSection by looking up, on the current entry, the section
 * whose id comes from this tag's "id" attribute, wrapped in getObjectWithDefaultErrorHandling with
 * null last.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

public final class Entry_Section
	extends AbstractSectionTag {

	public Entry_Section(Configuration configuration) {
        super(configuration);
    }
	
	protected final Section getSection(Scope scope) {
		return getObjectWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry().getSection(
              getAttributeValue("id", scope, null)
            );
        }, null);
	}
}
