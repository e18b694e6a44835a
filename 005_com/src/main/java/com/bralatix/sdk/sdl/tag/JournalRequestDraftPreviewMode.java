/*
 * Asks the journal request whether draft preview mode is on for a project chosen by attributes.
 * current="true" uses the request's project. Otherwise the project is looked up by name and then
 * by id, and an invalid lookup becomes null. Any exception makes the result false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class JournalRequestDraftPreviewMode extends BooleanTag {
	public static final String ATTR_PROJ_NAME = "proj";
	public static final String ATTR_PROJ_ID = "id";
	public static final String ATTR_CURRENT = "current";
	
	public JournalRequestDraftPreviewMode(Configuration config) {
		super(config);
	}
	
	@Override
	public boolean isTrue(Scope scope) {
		try {
			Context context = scope.getContext();
			Project proj = null;
			
			String current = getAttributeValue(ATTR_CURRENT, scope, null);
			
			// Use the current project.
			if (current != null && NativeTypeConversion.string2boolean(current, false)) {
				proj = scope.getCurrentJournalRequest().getProject();
			}
			// Project lookup by name specified.
			else {
				String projectName = getAttributeValue(ATTR_PROJ_NAME, scope, null);
				// A name that is blank after trimming is treated as absent, so the id lookup runs
				// instead.
				if (projectName != null && projectName.trim().length() > 0) {
					proj = context.getSdkFactory().createProject(context, projectName);
					if (!proj.isValid()) {
						proj = null;
					}
				}
	
				// Project lookup by ID.
				if (proj == null) {
					// A missing or unparseable id becomes -1 and is still passed to createProject.
					// If that project is invalid, proj stays null and null goes to
					// isDraftPreviewMode.
					short projID = NativeTypeConversion.stringToShort(getAttributeValue(ATTR_PROJ_ID, scope, null), (short)-1);
					proj = context.getSdkFactory().createProject(context, projID);
					if (!proj.isValid()) {
						proj = null;
					}
				}
			}
			
			return scope.getCurrentJournalRequest().isDraftPreviewMode(proj, null);
		}
		catch (Exception e) {
			return false;
		}
	}
}
