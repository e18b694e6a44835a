/*
 * For each label group of the request's project, prints the group name, then one line per label
 * activity record in the form "label : added : removed : entries", then a blank line. A project
 * with no label groups prints only the heading.
 */
package com.bralatix.view.test;

import com.bralatix.sdk.LabelActivity;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.LabelActivityIterator;

import java.io.IOException;

class LabelActivityTest extends Test
{
	public LabelActivityTest()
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
			printIterator(journal.getLabelActivity(lgrp[i],jreq,1,0,0,0,0));
			out.println("");
		}
	}

	private void printIterator(LabelActivityIterator lai) throws IOException
	{
		while(lai.hasNext())
		{
			LabelActivity la = lai.nextLabelActivity();

			out.println(	la.getLabelName().getName() + " : "
						+	la.getAddedCount() + " : "
						+	la.getRemovedCount() + " : "
						+	la.getEntryCount() + "");
		}
	}
}
