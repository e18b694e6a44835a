/*
 * Attachments view titles: the section title is a fixed label, and the HTML title is the request's
 * project scope followed by the localized attachments label.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.Iterator;

public class AttachmentsTitles extends TitleProvider
{

	public AttachmentsTitles(ViewAssembly assembly)
	{
		super(assembly);
	}

	@Override
	public String getSectionTitle()
	{   
		return i18n.core("Attachments");    
	}

	/**
	 * A soft limit: it is checked only after a name is appended, so the list can run past it.
	 */
	public static final int MAX_PAGE_TITLE = 20;

	@Override
	public String getHtmlTitle()                        
	{
		CJournalRequest jreq = getMainJournalRequest();
		StringBuilder ret = new StringBuilder(75);
		if (jreq.includesAllProjects())
		{
			ret.append(i18n.core("All_Projects"));
		}
		else if (jreq.isSingleProject())
		{
			ret.append(jreq.getOnlyProject().getDisplayName());
		}
		else
		{
			Iterator<? extends Project> projects = jreq.getProjects().iterator();
			if (projects.hasNext())
			{
				ret.append(projects.next().getDisplayName());
				while (projects.hasNext())
				{
					ret.append(", ").append(projects.next().getDisplayName());
					// For example, with "Marketing", "Engineering" and "Sales", the text reaches
					// 22 characters after the second name, so ", ..." is added and "Sales" is
					// dropped. The ellipsis is never added after the last project.
					if (ret.length() > MAX_PAGE_TITLE && projects.hasNext())
					{
						ret.append(", ...");
						break;
					}                       
				}
			}
		}             
		ret.append(" ").append(i18n.core("Attachments"));
		return ret.toString();       
	}
}
