/*
 * Adds sorted label activity to the label usage portlet. The activity comes from the group and
 * request set by the parent's init and is sorted by four codes read from the configuration.
 */
package com.bralatix.portlet;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.config.ConfigStore;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.query.tag.LabelActivityTag;
import com.bralatix.sdk.view.portlet.PortletContext;

/**
 * Display label activity.
 */
@Deprecated
public class LabelActivityPortlet extends StandardLabelUsagePortlet {
	public static final String KEY_SORT_1 = "sort1";
	public static final String KEY_SORT_2 = "sort2";
	public static final String KEY_SORT_3 = "sort3";
	public static final String KEY_SORT_4 = "sort4";

	private int sort1_ = 0;
	private int sort2_ = 0;
	private int sort3_ = 0;
	private int sort4_ = 0;

	@Override
	public void init(PortletContext pcontext,
			ConfigStore properties,
			String rendersize)
	{
		super.init(pcontext,
				properties,
				rendersize);
	
		// Read after super.init so the inherited group and request are already in place; the
		// codes' meaning is left to LabelActivityTag.
		sort1_ = properties.getInt(KEY_SORT_1);
		sort2_ = properties.getInt(KEY_SORT_2);
		sort3_ = properties.getInt(KEY_SORT_3);
		sort4_ = properties.getInt(KEY_SORT_4);
	}
	
	/**
	 * Return the list of label activity.
	 */
	public LabelActivityIterator getLabelActivity()
	{
		// No usage query options are passed, unlike the parent's usage query.
		LabelActivityIterator ret = pcontext.getContext().getJournal().getLabelActivity(group_, jreq_, ImmutableSet.of());
		// The four sort codes pass unchanged, in order, to the library's sorting helper.
		ret = LabelActivityTag.getSortedLabelActivity(ret, sort1_, sort2_, sort3_, sort4_);
		return ret;
	}
}
