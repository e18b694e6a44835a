/*
 * Caps a ProjectCountIterator at max results, passes each element through the inherited next(),
 * and reports each result's project id as its result id.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

public final class CapProjectCountIterator extends CapIterator<ProjectCountIterator, ProjectCount> implements ProjectCountIterator {
	// instance data
	private final ProjectActivity.SortOrder sortOrder;

	// constructor(s)
	public CapProjectCountIterator(ProjectCountIterator wrap, int max, CJournalRequest jreq) {
		super(wrap, max, jreq);
		// Read once at construction; getSortOrder returns this stored value instead of asking the
		// wrapped iterator.
		this.sortOrder = wrap.getSortOrder();
	}

	@Override
	public final ProjectCount nextProjectCount() {
		return next();
	}

	@Override
	public final ProjectActivity.SortOrder getSortOrder() {
		return sortOrder;
	}

	@Override
	public final ProjectCountIterator copy() {
		// The copy reads its sort order again, this time from the copied wrapped iterator.
		return new CapProjectCountIterator(wrap_.copy(),max_,jreq_);
	}

	@Override
	protected final String getResultId(ProjectCount nextResult) {
		// the ID of the Project the given ProjectCount belongs to
		return String.valueOf(nextResult.getProject().getId());
	}

}
