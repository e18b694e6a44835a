/*
 * A boolean tag that is true only for a user outside the super user group whose current journal
 * request's only project has support requests enabled.
 */
package com.pelvotix.supportrequest.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.pelvotix.supportrequest.SupportRequestUtil;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.sdk.settings.GroupSelect;

public final class ShowSupportRequestAsFirstAddMenuOption extends BooleanTag {

	public ShowSupportRequestAsFirstAddMenuOption(Configuration config) { super(config); }

	@Override
	public final boolean isTrue(Scope scope) {
		// This is the same journal setting that SupportRequestUtil.isSuperUser checks, so super
		// users always get false.
		if (GroupSelect
				.userIsMemberOfJournalSettingValueGroup(scope.getContext(),
						"pelvotix_supportrequest_superuser_group")) {
			return false;
		}

		Project proj = scope.getCurrentJournalRequest().getOnlyProject();

		// A null only-project gives false.
		if (proj == null)
			return false;

		if (!SupportRequestUtil.isSupportRequestProject(scope.getContext(), proj))
			return false;

		return true;
	}
}
