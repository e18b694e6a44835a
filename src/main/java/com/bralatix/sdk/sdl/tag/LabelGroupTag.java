/*
 * Evaluates its children once with the project label group whose name equals the "name" attribute.
 * The group is published in a child scope through LabelGroups.setCurrentLabelGroup. The project is
 * the current project or, when there is none, the current journal request's project.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.tag.ProjectTag;

public class LabelGroupTag extends Tag
{
	public LabelGroupTag(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_NAME = "name";

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		String name = getAttributeValue(ATTR_NAME, scope, null);
		if (name == null)
		{
			// A missing name attribute produces no output at all.
			return;
		}
		
		Project curProj = scope.getCurrentProject();
		if (curProj == null)
		{
			curProj = scope.getCurrentJournalRequest().getProject();
		}

		LabelGroup[] groups = curProj.getLabelGroups(scope.getContext()).toArray(new LabelGroup[0]);
		for (LabelGroup group : groups)
		{
			// Names are compared exactly and case-sensitively, and the break means only the first
			// matching group is evaluated.
			if (group.getName().equals(name))
			{
				Scope s = scope.create(this);
				LabelGroups.setCurrentLabelGroup(s, group);
				evalChildren(s, out);
				break;
			}
		}
	}
}
