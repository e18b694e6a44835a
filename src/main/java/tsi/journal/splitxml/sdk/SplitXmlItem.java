/*
 * Presents one item to the SDK by handing its entry data, item data, label flags and item number
 * to AbstractItem. Every other method here returns a fixed null, false or zero without reading
 * that state, so callers get the same answers for any item.
 */
package tsi.journal.splitxml.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.Heading;

import core.traction.sdk.AbstractItem;
import core.traction.sdk.EntryItemData;
import core.traction.sdk.LabelData;

import tsi.journal.splitxml.data.SplitXmlItemData;

/**
 * SDK view of one item within a SplitXmlEntry, backed by SplitXmlItemData.
 */
public final class SplitXmlItem
	extends AbstractItem<SplitXmlItemData>
{
	/**
	 * The label data flags and item number are stored by AbstractItem, unchanged.
	 */
	protected SplitXmlItem( EntryItemData<SplitXmlItemData> eid_, SplitXmlItemData itd_, int itemLabelDataFlags_, int itemNumber_ )
	{
		super( eid_, itd_, itemLabelDataFlags_, itemNumber_ );
	}

	public String getContent()
	{
		return null;
	}

	public boolean isSearchHit()
	{
		return false;
	}

	public boolean hasReferences()
	{
		return false;
	}

	public ItemReferenceSet getReferences()
	{
		return null;
	}

	public EntryIterator getComments()
	{
		return null;
	}

	/**
	 * The request argument is not read, so the result matches the no-argument form.
	 */
	public EntryIterator getComments( CJournalRequest jreq_ )
	{
		return null;
	}

	public boolean hasComments()
	{
		return false;
	}

	public int getCommentCount()
	{
		// Zero agrees with hasComments reporting false.
		return 0;
	}

	protected LabelData getInitLabelData()
	{
		return null;
	}

	public Heading getHeading( int min, int max )
	{
		// min and max are not read, so any range gives null.
		return null;
	}

	public boolean isSynthetic()
	{
		return false;
	}

	public long getApproximateRenderingByteSize()
	{
		return 0;
	}
	
}
