/*
 * Shows the usage of labels in a configured label group, using the context's journal request as
 * given. init reads the title, subtitle, group and inactive flag. getLabelUsageIterator queries
 * lazily and caches the result in usage_, so the check in shouldDisplay and the next getLabelUsage
 * share one query. getLabelUsage then clears the cache so that a later call queries again.
 */
package com.bralatix.portlet;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.config.ConfigStore;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.view.portlet.LabelUsagePortlet;
import com.bralatix.sdk.view.portlet.PortletContext;

import java.io.IOException;
import java.util.Set;

/**
 * Display the usage of the labels in a label group.
 */
@Deprecated
public class StandardLabelUsagePortlet extends LabelUsagePortlet {
	public static final String KEY_LABEL_GROUP = "labelgroup";
	public static final String KEY_SHOW_INACTIVE = "showinactive";

	public String title_;
	public String subtitle_;
	public CJournalRequest jreq_;
	public LabelGroup group_;
	public boolean showInactive_;
	public LabelUsageIterator usage_ = null;
	
    @Override
	public void init(PortletContext pcontext,
			ConfigStore properties,
			String rendersize)
	{
		super.init(pcontext,
				properties,
				rendersize);

		title_ = properties.getString("title");
		subtitle_ = properties.getString("subtitle");
		group_ = properties.getLabelGroup(KEY_LABEL_GROUP);
		showInactive_ = properties.getBoolean(KEY_SHOW_INACTIVE);

		// The request is taken from the portlet context as is, with no copy, entry format or
		// result limits applied.
		jreq_ = pcontext.getJournalRequest();

		// Defaults are made after group_ is read, because createDefaultTitle builds on the group's
		// name.
		if (title_ == null) {
			title_ = createDefaultTitle();
		}
		if (subtitle_ == null) {
			subtitle_ = createDefaultSubTitle();
		}
	}
    
    @Override
	public CJournalRequest getJournalRequest()
	{
		return jreq_;
	}

    @Override
	public boolean shouldDisplay()
	{
		return getLabelUsageIterator().hasNext();
	}
	
	private final LabelUsageIterator getLabelUsageIterator()
	{
		if (usage_ == null) {
			usage_ = pcontext.getContext().getJournal().getLabelUsage(group_, jreq_, getLabelUsageOptions());
		}
        return usage_;
	}
	
	private final Set<UsageQueryOption> getLabelUsageOptions()
	{
		// Inactive labels are requested only when the showinactive flag is set; otherwise the
		// option set is empty.
		if (showInactive_) {
			return ImmutableSet.of(UsageQueryOption.INCLUDE_INACTIVE_LABELS);
		} else{
			return ImmutableSet.of();
		}
	}
	@Override
	public LabelUsageIterator getLabelUsage()
	{
	    LabelUsageIterator ret = getLabelUsageIterator();
		
		// force getting the usage fresh the next time we're called
		usage_ = null;
		
		return ret;
	}
	
	@Override
	public String getTitle()
	{
		return title_;
	}

	@Override
	public String getTitleLink()
	{
		return null;
	}

	@Override
	public String getSubTitle()
	{
		return subtitle_;
	}

	@Override
	public String getSubTitleLink()
	{
		return null;
	}

    public String createDefaultTitle()
    {
        // Pluralises by appending "s", so a group named Tag gives the title "Tags".
        return group_.getName()+ "s";
    }

    public String createDefaultSubTitle()
    {
        return null;
    }

	@Override
	public void generate()
	throws IOException
	{
		pcontext.getPortletAssembly().getPortletPrinter().printPortlet(rendersize);
	}
}
