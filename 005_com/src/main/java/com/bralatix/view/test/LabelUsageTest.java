/*
 * For each label group of the request's project, prints the group name, then one "label : entry
 * count" line per usage record from journal.getLabelUsage, then a blank line. A project with no
 * label groups prints only the heading.
 */
package com.bralatix.view.test;

import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.LabelUsageIterator;

import java.io.IOException;

class LabelUsageTest extends Test
{
	public LabelUsageTest()
	{
	}

	public void run() throws IOException
	{
		/*
		 * Just print everything ...
		 */
		Project prj = jreq.getProject();
		out.println("TESTING WITH GROUPS");
		LabelGroup[] lgrp = prj.getLabelGroups(context);
		int sz = lgrp.length;
		for (int i=0; i < sz; i++)
		{
			out.println("Label Group: " + lgrp[i].getName());
			printIterator(journal.getLabelUsage(lgrp[i],jreq,1));
			out.println("");
		}
	}

	private void printIterator(LabelUsageIterator lui) throws IOException
	{
		while(lui.hasNext())
		{
			LabelUsage lu = lui.nextLabelUsage();

			out.println(	lu.getLabelName().getName() + " : "
						+	lu.getEntryCount() + "");
		}
	}
}
