/*
 * Value object that holds a label name with three counts: entries currently carrying the label,
 * entries it was added to, and entries it was removed from. The LabelActivity getters return these
 * as stored.
 */
package tsi.sdk;

import com.bralatix.sdk.LabelActivity;
import com.bralatix.sdk.LabelName;

import core.traction.journal.atom.LabelName_;

public class LabelActivity_ implements LabelActivity
	{
	private final LabelName_ labelName;
	private final int currentEntryCount;
	private final int addedToEntryCount;
	private final int removedFromEntryCount;

	public LabelActivity_( LabelName_ labelName, int currentEntryCount, int addedToEntryCount, int removedFromEntryCount )
		{
		// The counts are stored without checks, so negative or inconsistent values pass through
		// unchanged.
		this.labelName = labelName;
		this.currentEntryCount = currentEntryCount;
		this.addedToEntryCount = addedToEntryCount;
		this.removedFromEntryCount = removedFromEntryCount;
		}
	
	@Override
	public final LabelName getLabelName()
		{
		return this.labelName;
		}

    @Override
	public int getEntryCount()
		{
		return this.currentEntryCount;
		}

    @Override
	public int getAddedCount()
		{
		return this.addedToEntryCount;
		}

    @Override
	public int getRemovedCount()
		{
		return this.removedFromEntryCount;
		}

	}
