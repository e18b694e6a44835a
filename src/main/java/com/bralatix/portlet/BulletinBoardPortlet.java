package com.bralatix.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.config.ConfigStore;
import com.bralatix.sdk.form.StandardDateRange;

/**
 * A portlet to display all bulletins in a project.
 */
@Deprecated
public class BulletinBoardPortlet extends LabelNamePortlet {
	
	@Override
	public JournalRequest modify_journal_request(ConfigStore properties, CJournalRequest jreq)
	{
		JournalRequest ret = super.modify_journal_request(properties, jreq);
		
		// use a 15 day range around the current focus date
		ret.setFocusRange(new StandardDateRange(ret.getFocusRange().getFocusDate(), 15));
		return ret;
	}

	/**
	 * If the number of entries is 0, then don't
	 * display anything at all.
	 */
	@Override
	public boolean shouldDisplay()
	{
		// A configured maximum of 0 hides the portlet entirely, even when entries exist.
		return maxentries_ != 0;
	}

	@Override
	public String getTitleLink()
	{
		return null;
	}
	
	@Override
	public String createDefaultTitle()
	{
		return "Bulletin Board";
	}

	/**
	 * This fixed value of 20 replaces any configured maximum, though shouldDisplay still reads
	 * maxentries_.
	 */
	@Override
	public int getMaxEntries()
	{
		return 20;
	}
}
