/*
 * Renders a label-usage portlet as a list with one row per label that the portlet reports. init
 * stores the portlet, URL generator and current project, and printPortlet reads them. For each
 * label it picks one of four modernPortlets row writers, depending on whether the label has an
 * icon and whether its entry count is positive.
 */
package com.bralatix.template.modern.portlet;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.sdk.view.portlet.LabelUsagePortlet;
import com.bralatix.sdk.view.portlet.Portlet;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.bralatix.sdk.view.portlet.PortletPrinter;
import com.bralatix.template.modern.portlet.html.modernPortlets;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * @deprecated
 */
@Deprecated
public class ModernLabelUsage extends PortletPrinter
{
	modernPortlets mp = new modernPortlets();
	LabelUsagePortlet lup;
	Context context;
	ViewGenUtil util;
	TractionUrlGenerator urlgen;
	Project curproj;

	@Override
	public void init(Portlet portlet, PortletContext pcontext, PrintWriter out)
	{
		super.init(portlet, pcontext, out);

		lup = (LabelUsagePortlet) portlet;
		context = pcontext.getContext();
		util = context.getViewGenUtil();
		urlgen = context.getUrl().getUrlGenerator();
		// The current project comes from the portlet context's journal request, so the short names
		// below are relative to the page's project.
		curproj = pcontext.getJournalRequest().getProject();

	}

	@Override
	public void printPortlet(String rendersize) throws IOException
	{

		// An empty iterator produces no output at all, not even the begin and end wrapper.
		LabelUsageIterator iter = lup.getLabelUsage();
		if (iter.hasNext())
		{
			mp.writeBeginLabelUsage(out);

			while (iter.hasNext())
			{
				LabelUsage cur = iter.next();
				LabelName curlabel = cur.getLabelName();
				// The icon is looked up against the context's default journal request, not the
				// portlet's own request.
				Icon curicon = curlabel.getIcon(context.getDefaultJournalRequest());
				// The four cases are icon with a count, icon with zero, no icon with a count and
				// no icon with zero; the zero writers take no count argument, so 0 is never shown.
				if (curicon != null)
				{
					// we have an icon to print

					if (cur.getEntryCount() > 0)
					{

						// Icon width and height are passed as values already formatted for HTML,
						// alongside the label link and the count as text.
						mp.writeNormalLabelUsageRowWithIcon(
							out, 
							urlgen.label(curlabel), 
							// NOTE: _not_ long name, which includes proj name if not current
							curlabel.getShortName(curproj), 
							curicon.getImageURL(urlgen), 
							curicon.getWidthHTML(),
							curicon.getHeightHTML(),
							String.valueOf(cur.getEntryCount())
						);

					}
					else
					{
						mp.writeZeroLabelUsageRowWithIcon(
							out, 
							urlgen.label(curlabel), 
							curlabel.getShortName(curproj), 
							curicon.getImageURL(urlgen), 
							curicon.getWidthHTML(),
							curicon.getHeightHTML()
						);
					}

				}
				else
				{
					// no icon, normal drill

					if (cur.getEntryCount() > 0)
					{
						mp.writeNormalLabelUsageRow(
							out, 
							urlgen.label(curlabel), 
							// NOTE: _not_ long name, which includes proj name if not current
							curlabel.getShortName(curproj), 
							String.valueOf(cur.getEntryCount())
						);
					}
					else
					{
						mp.writeZeroLabelUsageRow(
							out, 
							urlgen.label(curlabel), 
							curlabel.getShortName(curproj)
						);
					}
				}
			}
			mp.writeEndLabelUsage(out);
		}

	}


}
