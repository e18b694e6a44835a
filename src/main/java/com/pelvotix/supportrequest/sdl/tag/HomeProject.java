/*
 * A project tag that resolves to the configured support request home project, or to null when the
 * stored id does not give a valid project.
 */
package com.pelvotix.supportrequest.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.pelvotix.supportrequest.SupportRequestUtil;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.ProjectTag;

public final class HomeProject extends ProjectTag {

	public HomeProject(Configuration config) { super(config); }

	@Override
	protected final Project getProject(Scope scope) {
		return SupportRequestUtil.getHomeProject(scope.getContext());
	}
}
