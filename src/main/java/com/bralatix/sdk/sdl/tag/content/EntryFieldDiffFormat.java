/*
 * Dynamically includes the diff-format SDL template named by the EntryField that is current in the
 * scope. The constructor passes 'entry-field-diff-format#[field-name]' to DynamicIncludeTag, and
 * the provider below supplies the actual target on each evaluation.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DynamicIncludeTag;
import com.bralatix.sdk.token.EntryField;

/**
 * Includes the diff format SDL template associated with the current
 * EntryField in scope.
 */
public final class EntryFieldDiffFormat extends DynamicIncludeTag {
	
	private final IncludeTargetProvider includeTargetProvider = new IncludeTargetProvider() {

		@Override
		public final boolean isStatic() {
			// The target is reported as not static, because it depends on which EntryField is
			// current in the scope at evaluation time.
			return false;
		}
		@Override
		public final String getTargetTemplateSpecification(Scope scope) {
			return getTargetSpecificationFromCurrentEntryField(scope);
		}
	};
	
	public EntryFieldDiffFormat(Configuration config) {
		super(config,"entry-field-diff-format#[field-name]");
	}

	@Override
	protected final IncludeTargetProvider getIncludeTargetProvider() {return this.includeTargetProvider;}

	private final String getTargetSpecificationFromCurrentEntryField(Scope scope) {
		EntryField field = scope.getCurrent(EntryField.class);
		// Without an EntryField in scope, a warning is logged and null is returned as the target
		// specification.
		if (field == null) {
			logMissingObjectWarning(scope, EntryField.class);
			return null;
		}
		return field.getDiffFormatSdlTemplateSpecification();
	}
}
