/*
 * Builds a Section through the SDK factory, using the tag's attributes as its property store and
 * taking the project, user and entry from the surrounding scope. Each input comes from its own
 * protected method, so a subclass can replace one source without touching getSection.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

/**
 * Generates a {@link Section} from the tag's attributes.
 *
 */
public class SectionTag extends AbstractSectionTag {

	private static final String ATTR_TYPE = "type";
	public static final String VAR_ERROR_MESSAGE = "section.errormessage";

	@Override
	protected final Section getSection(Scope scope) {
		Context context = scope.getContext();
		return context.getSdkFactory().createSection(context, getSectionStore(scope),
				getSectionPropertyType(scope), getSectionProject(scope),
				getSectionUser(scope), getSectionEntryId(scope));
	}

	protected GetProperty getSectionStore(Scope scope) {
		return getAttributesAsGetProperty(scope);
	}

	protected Section.PropertyType getSectionPropertyType(Scope scope) {
		// OTHER is the fallback handed to fromString when the type attribute is absent.
		return Section.PropertyType.fromString(getAttributeValue(ATTR_TYPE, scope, null),
				Section.PropertyType.OTHER);
	}

	protected Project getSectionProject(Scope scope) {
		// A project set on the scope wins. Otherwise the current journal request's single project
		// is used.
		Project fromScope = scope.getCurrentProject();
		if (fromScope != null) {
			return fromScope;
		}

		return scope.getCurrentJournalRequest().getOnlyProject();
	}

	protected User getSectionUser(Scope scope) {
		User fromScope = scope.getCurrentUser();
		if (fromScope != null) {
			return fromScope;
		}

		// The request's target user is used only when the request reports having one. With no user
		// in scope and no target user, the section gets a null user.
		if (scope.getCurrentJournalRequest().hasTargetUser()) {
			return scope.getCurrentJournalRequest().getTargetUser();
		}

		return null;
	}

	protected TractionId getSectionEntryId(Scope scope) {
		Entry fromScope = scope.getCurrentEntry();
		// With no entry in scope, the section gets a null entry id.
		if (fromScope != null) {
			return fromScope.getOriginalId();
		}
		return null;
	}

}
