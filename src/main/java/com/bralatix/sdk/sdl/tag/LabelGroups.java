/*
 * Loops over the label groups of the current project, falling back to the current journal
 * request's project, and evaluates the children once per group in a single shared child scope. The
 * static helpers store and read the current group under one scope variable, and LabelGroupTag
 * reuses the setter.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.tag.ProjectTag;

public class LabelGroups extends LoopTag
{
	public LabelGroups(Configuration config)
	{
		super(config);
	}

	public static final String VAR_CURRENT_LABEL_GROUP = "current.LabelGroup";

	public static final void setCurrentLabelGroup(Scope scope, LabelGroup labelGroup)
	{
		scope.setVariable(VAR_CURRENT_LABEL_GROUP, labelGroup);
		// The group name is also exposed as its own variable, so templates can read it directly.
		scope.setVariable("labelgroup.name", labelGroup.getName());
	}

	public static final LabelGroup getCurrentLabelGroup(Scope scope)
	{
		// The value stored under the key is cast, so anything other than a LabelGroup there throws
		// ClassCastException.
		return (LabelGroup) scope.getVariable(VAR_CURRENT_LABEL_GROUP);
	}
	
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		Project curproj = scope.getCurrentProject();
		if (curproj == null)
		{
			curproj = scope.getCurrentJournalRequest().getProject();
		}

		LabelGroup[] groups = curproj.getLabelGroups(scope.getContext()).toArray(new LabelGroup[0]);
		Scope s = scope.create(this);

		int max = getMaxAttribute(scope);

		int loopcounter = 0;
		// For example, with three groups and skip 1, i runs 1 then 2, and the second call passes
		// false for "another group follows". If skip is at or past the end, the && short-circuits
		// and shouldContinueLoop is never called.
		for (int i = getSkipAttribute(scope); i < groups.length &&
			shouldContinueLoop(loopcounter++, i + 1 < groups.length, s, max); i++)
		{
			setCurrentLabelGroup(s, groups[i]);
			evalChildren(s, out);
		}
		// loopcounter stays 0 when no iteration was attempted, which evalNones receives.
		evalNones(loopcounter, s, out);
	}
}
