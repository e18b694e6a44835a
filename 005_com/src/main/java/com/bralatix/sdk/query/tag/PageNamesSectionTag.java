/*
 * Runs the PageNames loop inside a section and takes each setting's default from the scope's
 * current section, while an explicit tag attribute still wins. Unlike the plain tag, it stores the
 * prepared journal request as the body's current request.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class PageNamesSectionTag extends PageNames {

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// Passing true makes the body's scope see the request with the sticky attributes already
		// applied, so nested tags query with the same projects, sort and range.
		eval(scope, out,
				applyStickyAttributesToJournalRequest(this, scope), true);
	}

	/*
	 * Section-specific overrides
	 */

	@Override
	protected String getType(Scope scope) {

		String typeFromSection;

		// The section type is mapped back to a PageNames type, so "orphanedpagenames" gives
		// "orphaned", which eval then turns into getOrphanedPageNames. A null or any other section
		// type gives "all".
		switch (scope.getCurrentSection().getType()) {
		case "assignedpagenames":
			typeFromSection = PageNames.TYPE_ASSIGNED;
			break;
		case "unassignedpagenames":
			typeFromSection = PageNames.TYPE_UNASSIGNED;
			break;
		case "orphanedpagenames":
			typeFromSection = PageNames.TYPE_ORPHANED;
			break;
		case null, default:
			typeFromSection = PageNames.TYPE_ALL;
		}

		return getAttributeValue(PageNames.ATTR_TYPE, scope, typeFromSection);
	}

	public int getMax(Scope scope) {
		int max = NativeTypeConversion.stringToInt(
				getAttributeValue("max", scope), scope.getCurrentSection()
						.getMax());
		// A value of -1, whether it comes from the attribute or from the section, means no limit.
		if (max == -1) {
			max = Integer.MAX_VALUE;
		}
		return max;
	}

	@Override
	public DateRange getFocusRange(Scope scope) {
		return scope.getCurrentSection().getFocusRange(
				scope.getContext().getTodaysDate());
	}

	@Override
	public String getProj(Scope scope) {
		return getAttributeValue("proj", scope,
				scope.getCurrentSection().getProj());
	}

	@Override
	public int getSort(Scope scope) {
		return NativeTypeConversion.string2int(
				getAttributeValue("sort", scope), scope.getCurrentSection()
						.getSort());
	}

	@Override
	public String getTitle(Scope scope) {
		return getAttributeValue("title", scope, scope.getCurrentSection()
				.getTitle());
	}
}
