/*
 * Lists entries whose labels changed in the configured way, using a journal request built once in
 * init from the default request. get_entry_iterator caches one iterator in entries_;
 * subclass_get_entries hands out that cached iterator and clears the cache, so the next call
 * queries again. shouldDisplay only peeks with hasNext, so the iterator it caches can still be
 * handed out in full afterwards. Once grabFirstEntry has taken an entry, each newly fetched
 * iterator skips its first entry. Default title and subtitle are derived from the labels and
 * status when none is configured.
 */
package com.bralatix.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.config.ConfigStore;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.portlet.EntryListPortlet;
import com.bralatix.sdk.view.portlet.PortletContext;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.SequencedSet;

/**
 * A portlet for displaying entries tagged with specific labels.
 */
@Deprecated
public class LabelNamePortlet extends EntryListPortlet {
	public static final String KEY_LABELS = "labels";
	public static final String KEY_IMAGE_ALIGN = "imagealign";
	public static final String KEY_LABEL_CHANGED_MODE = "labelchangedmode";

	public SequencedSet<? extends LabelName> labels_;

	public EntryIterator entries_ = null;
	public String title_;
	public String subtitle_;
	public JournalRequest jreq_;
	public boolean imageAlign_ = false;
	public Label.Status status_ = Label.Status.CURRENT;
	
	public boolean grabbedFirst_ = false;

	@Override
	public void init(PortletContext pcontext,
			ConfigStore properties,
			String rendersize)
	{
		super.init(pcontext,
				properties,
				rendersize);

		labels_ = properties.getLabelNames(KEY_LABELS);
		title_ = properties.getString("title");
		subtitle_ = properties.getString("subtitle");
		imageAlign_ = properties.getBoolean(KEY_IMAGE_ALIGN, "large".equals(rendersize));
		// The mode code becomes a label status, on which the query, the default title and the
		// title link all depend.
		status_ = Label.Status.code2status(properties.getInt(KEY_LABEL_CHANGED_MODE));
		// Built after imageAlign_ is read, because modify_journal_request uses it; the default
		// title and subtitle come after it so createDefaultSubTitle can read jreq_'s project.
		jreq_ = modify_journal_request(properties, pcontext.getContext().getDefaultJournalRequest());
		if (title_ == null) {
			title_ = createDefaultTitle();
		}
		if (subtitle_ == null) {
			subtitle_ = createDefaultSubTitle();
		}
	}

	/**
	 * Should the portlet display?
	 */
	@Override
	public boolean shouldDisplay()
	{	
		return get_entry_iterator().hasNext();
	}
	
	/**
	 * Return the first entry, which is then skipped by later
	 * entry iterators.
	 */
	public Entry grabFirstEntry()
	{
		Entry ret = null;
		
		EntryIterator iter = getEntries();
		if (iter.hasNext()) {
			grabbedFirst_ = true;
			ret = iter.next();
		}
		return ret;
	}

	@Override
	public EntryIterator subclass_get_entries()
	{
		EntryIterator ret = get_entry_iterator();

		// force getting this fresh the second time if we're called again
		this.entries_ = null;

		return ret;
	}
	
	protected EntryIterator get_entry_iterator()
	{
		if (entries_ == null) {
			Debug.sdk.println("[LabelNamePortlet] get_entry_iterator calling getLabelChangedEntries()");
			entries_ = pcontext.getContext().getJournal().getLabelChangedEntries(labels_, status_, jreq_);
			if (grabbedFirst_) {
				// skip the first one, already grabbed
				if (entries_.hasNext()) {
					entries_.next();
				}
			}
		}
		return entries_;
	}

	public JournalRequest modify_journal_request(ConfigStore config, CJournalRequest jreq)
	{
		JournalRequest ret = jreq.copy();
		if (!imageAlign_) {
			ret.setImageAlign(null);
		}
		
		// Large portlets always show lead items; other sizes show the lead only when the entry's
		// title matches a label.
		if ("large".equals(rendersize)) {
			ret.setEntryFormat(new LargeEntryFormat());
		} else {
			ret.setEntryFormat(new MediumAndSmallEntryFormat());
		}
		
		// Result limits come from the inherited minimum and maximum entry counts.
		ret.setMinResults(minentries_);
		ret.setMaxResults(maxentries_);

		return ret;
	}
	
	@Override
	public CJournalRequest getJournalRequest()
	{
		return jreq_;
	}
	
	@Override
	public String getTitle()
	{
		return title_;
	}

	@Override
	public String getTitleLink()
	{
		// note: this is overridden in the action item portlet 
		return pcontext.getContext().getUrl().getUrlGenerator().labelsChanged(jreq_.getProject(), labels_, status_);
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

	@Override
	public void generate()
	throws IOException
	{
		pcontext.getPortletAssembly().getPortletPrinter().printPortlet(rendersize);
	}
	
	public String createDefaultTitle()
	{
		String ret = null;
		
		// With no labels configured, the generic title is used whatever the status.
		if (CollectionsUtil.isNullOrEmpty(labels_)) {
			ret = "Label Portlet";
		} else {
			String labels = StringUtil.join(labels_.stream().map(LabelName::getLocalName), ", ");
			// Local names are joined with ", ": labels a and b with status ADDED give "a, b
			// added", REMOVED_GONE gives "a, b removed" and CURRENT gives just "a, b".
			ret = switch (status_) {
				case ADDED, ADDED_PRESENT -> labels + " added";
				case REMOVED, REMOVED_GONE -> labels + " removed";
				case CURRENT -> labels;
			};
		}
		return ret;
	}
	
	public String createDefaultSubTitle()
	{
		String ret = null;
		
		// if a single label, then display the project it's from
		if (labels_ != null && labels_.size() == 1) {
			LabelName ln = labels_.getFirst();
			if (!jreq_.getProject().equals(ln.getProject())) {
				ret = "(from "+ln.getProject().getName()+")";
			}
		}
		return ret;
	}
}
