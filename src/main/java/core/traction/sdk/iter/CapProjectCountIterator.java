/*
 * Caps a ProjectCountIterator at a maximum count through CapIterator. It keeps the wrapped
 * iterator's sort order and records the id of each returned project as the last result id.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

/**
 * Caps results of {@link ProjectCountIterator}.
 * 
 *
 */
public final class CapProjectCountIterator extends CapIterator<ProjectCountIterator,ProjectCount> implements ProjectCountIterator {

	private final ProjectActivity.SortOrder sortOrder;
	
	/**
	 * @param wrap Iterator to wrap in this one
	 * @param max max results to return
	 */
	public CapProjectCountIterator(ProjectCountIterator wrap, int max, CJournalRequest jreq) {
		super(wrap, max, jreq);
		// The sort order is read once, from the wrapped iterator, at construction. copy reads it
		// again from the wrapped copy.
		this.sortOrder = wrap.getSortOrder();
	}

	@Override
	public final ProjectActivity.SortOrder getSortOrder() {
		return sortOrder;
	}

	@Override
	public final ProjectCountIterator copy() {
		return new CapProjectCountIterator(wrap_.copy(),max_,jreq_); 
	}

	@Override
	protected final String getResultId(ProjectCount nextResult)
	{
		return String.valueOf(nextResult.getProject().getId());
	}
}
