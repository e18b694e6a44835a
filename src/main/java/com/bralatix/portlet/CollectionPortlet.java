/*
 * Lists the entries of a configured id collection, formatted so only title and lead items are
 * shown. init reads the collection, title, subtitle and image alignment from the configuration,
 * then builds the journal request that every entry fetch uses. grabFirstEntry lets a caller take
 * the first entry separately; after that, grabbedFirst_ makes each newly fetched iterator skip
 * that entry. shouldDisplay fetches entries once and caches whether any exist.
 */
package com.bralatix.portlet;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ConfigStore;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.portlet.EntryListPortlet;
import com.bralatix.sdk.view.portlet.PortletContext;

import java.io.IOException;
import java.util.Set;

/**
 * A portlet for collections.
 */
@Deprecated
public class CollectionPortlet extends EntryListPortlet {
	public static final String KEY_IMAGE_ALIGN = "imagealign";
	public static final String KEY_COLLECTION = "collection";

	/**
	 * Gives the SHOW option only to an entry's title or lead item; every other item gets an empty
	 * option set.
	 */
	private static final class CollectionEntryFormat extends EntryFormat {

        @Override
        public Set<? extends Item.DisplayOption> getItemDisplayOptions(
                CJournalRequest jrequest, Item item)
        {
            Set<? extends Item.DisplayOption> ret = ImmutableSet.of();
            if (item.isTitle() || item.isLead()) {
                ret = ImmutableSet.of(Item.StandardDisplayOption.SHOW);
            }
            return ret;
        }
	}
	
	/**
	 * Ids to fetch; init sets an empty set when no collection is configured, so this is not null
	 * once init has run.
	 */
	public Set<? extends TractionId> ids_ = null;

	public boolean imageAlign_ = false;
	
	public String title_;
	public String subtitle_;
	public JournalRequest jreq_;
	
	public boolean grabbedFirst_ = false;

	@Override
	public void init(PortletContext pcontext,
			ConfigStore properties,
			String rendersize)
	{
		super.init(pcontext,
				properties,
				rendersize);

		CIdCollection c = (CIdCollection)properties.getObject(KEY_COLLECTION);
		if (c != null) {
			ids_ = c.getTractionIds();
		} else {
			ids_ = ImmutableSet.of();
		}

		title_ = properties.getString("title");
		subtitle_ = properties.getString("subtitle");
		// With no configured value, alignment is on only when rendersize is "large", so "medium"
		// gives false.
		imageAlign_ = properties.getBoolean(KEY_IMAGE_ALIGN, "large".equals(rendersize));

		// Must come after imageAlign_ is set, because modify_journal_request reads it to decide
		// whether to clear the image alignment.
		jreq_ = modify_journal_request(properties, pcontext.getContext().getDefaultJournalRequest());
		
		// if no title was configured, fall back to the collection's own title
		if (c != null) {
			if (title_ == null) {
				title_ = c.getTitle();
			}
    	}
	}
	
	/**
	 * Should the portlet display
	 */
	private int should_display_ = 0;
	@Override
	public boolean shouldDisplay()
	{
		// Tri-state cache: 0 means not yet checked, 1 means entries exist and -1 means none, so
		// the query runs only on the first call.
		if (should_display_ == 0) {
			boolean found = false;
			EntryIterator iter = getEntries();
			if (iter.hasNext()) {
				found = true;
			}
			should_display_ = found ? 1 : -1;
		}
		return should_display_ > 0;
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
		return get_entry_iterator();
	}

	protected EntryIterator get_entry_iterator() {
	    EntryIterator ret = pcontext.getContext().getJournal().getEntries(this.ids_, jreq_);
		// Once grabFirstEntry has taken an entry, each new iterator drops its first entry so that
		// entry is not listed twice.
		if (grabbedFirst_) {
			if (ret.hasNext()) {
				ret.next();
			}
		}
		return ret;
	}
	
	public JournalRequest modify_journal_request(ConfigStore properties, CJournalRequest jreq)
	{
		JournalRequest ret = jreq.copy();
		if (!imageAlign_) {
			ret.setImageAlign(null);
		}
		ret.setEntryFormat(new CollectionEntryFormat());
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
		return pcontext.getContext().getUrl().getUrlGenerator().multipleEntries(ids_);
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
}
