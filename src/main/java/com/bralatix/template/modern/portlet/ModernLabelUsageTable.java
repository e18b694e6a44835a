/*
 * Renders label activity as a table with one row per label. Each row holds the label's short name,
 * the added and removed counts each linked to its own label view, and the total entry count linked
 * to the label. init stores the portlet, URL generator and current project. printPortlet writes
 * the table only when there is at least one label.
 */
package com.bralatix.template.modern.portlet;

import com.bralatix.portlet.LabelActivityPortlet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelActivity;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.template.modern.portlet.html.modernLabelUsageTable;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * @deprecated
 */
@Deprecated
public class ModernLabelUsageTable extends PortletPrinter
{
	modernLabelUsageTable mlut = new modernLabelUsageTable();
	LabelActivityPortlet lup;
	Context context;
	ViewGenUtil util;
	TractionUrlGenerator urlgen;
	Project curproj;
	Journal jrn;

	@Override
	public void init(Portlet portlet, PortletContext pcontext, PrintWriter out)
	{
		super.init(portlet, pcontext, out);

		lup = (LabelActivityPortlet ) portlet;
		context = pcontext.getContext();
		util = context.getViewGenUtil();
		urlgen = context.getUrl().getUrlGenerator();
		curproj = pcontext.getJournalRequest().getProject();

	}

	@Override
	public void printPortlet(String rendersize) throws IOException
	{

		LabelActivityIterator iter = lup.getLabelActivity();
		if (iter.hasNext())
		{
			mlut.writeBeginTable(out);

			while (iter.hasNext())
			{
				LabelActivity cur = iter.next();
				LabelName curlabel = cur.getLabelName();

				int num = cur.getEntryCount();
				String nums = String.valueOf(num);
				int added = cur.getAddedCount();
				String adds;
				// Zero added or removed counts become empty strings so those cells stay blank,
				// while the total is always printed, even as 0; for example, added 3, removed 0
				// and total 5 give "3", "" and "5".
				if (added == 0)
				{
					adds = "";
				}
				else
				{
					adds = String.valueOf(added);
				}
				int removed = cur.getRemovedCount();
				String rms;
				if (removed == 0)
				{
					rms = "";
				}
				else
				{
					rms = String.valueOf(removed);
				}

				
				// The argument order is name, added link, added count, removed link, removed
				// count, label link, total count.
				mlut.writeTableEntry(out, 
					curlabel.getShortName(curproj),
					urlgen.labelAdded(curlabel),
					adds,
					urlgen.labelRemoved(curlabel),
					rms,
					urlgen.label(curlabel),
					nums
				);
			}

			mlut.writeEndTable(out);
		}

	}

}
