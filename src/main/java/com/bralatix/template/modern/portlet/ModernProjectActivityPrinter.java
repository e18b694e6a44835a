/*
 * Renders entry counts per project with the label-usage list layout from modernPortlets. The
 * portlet supplies three parallel arrays of counts, names and projects, all read at the same
 * index.
 */
package com.bralatix.template.modern.portlet;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.sdk.view.portlet.ProjectActivityPortlet;
import com.bralatix.template.modern.portlet.html.modernPortlets;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * @deprecated
 */
@Deprecated
public class ModernProjectActivityPrinter extends PortletPrinter
{
	modernPortlets mp_ = new modernPortlets();
	private ProjectActivityPortlet pap_;
	private Context context_;
	private TractionUrlGenerator urlgen_;

	@Override
	public void init(Portlet portlet, PortletContext pcontext, PrintWriter out)
	{
		super.init(portlet, pcontext, out);

		pap_ = (ProjectActivityPortlet)portlet;
		context_ = pcontext.getContext();
		urlgen_ = context_.getUrl().getUrlGenerator();
	}
	
	@Override
	public void printPortlet(String rendersize) throws IOException
	{
		// The wrapper is written even when there are no projects, unlike ModernLabelUsage, which
		// writes nothing for an empty list.
		mp_.writeBeginLabelUsage(out);
		int[] entries = pap_.getProjectEntries();
		String[] names = pap_.getProjectNames();
		Project[] proj = pap_.getProjects();
		int num = entries.length;
		// The loop is bounded by the counts array, so the names and projects arrays must be at
		// least as long; an index whose project is null is skipped entirely.
		for (int i = 0; i < num; i++)
		{
			if (proj[i] == null)
			{
				continue;
			}
			if (entries[i] > 0)
			{
				mp_.writeNormalLabelUsageRow(out, urlgen_.view("np",proj[i]), names[i], String.valueOf(entries[i]));
			}
			else
			{
				mp_.writeZeroLabelUsageRow(out, urlgen_.view("np",proj[i]), names[i]);
			}
		}
		mp_.writeEndLabelUsage(out);
	}
}
