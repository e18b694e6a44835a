package tsi.sdk;

import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import core.traction.journal.atom.TractionId_;

/**
 * Given a set of references FOR a single entry that are intended to
 * represent reclassifications, we'll skip through them.  The center
 * FQID identifies that entry so it can be left out of multi-entry URLs.
 *
 */
public class ReclassificationIterator_ implements ReclassificationIterator {

	private final JournalRequest_ jreq_;
	private final ReferenceIterator refs_;
	private final long centerfqid_;

	public ReclassificationIterator_(long centerfqid,
			ReferenceIterator refs, JournalRequest_ jreq) {
		centerfqid_ = centerfqid;
		refs_ = refs;
		jreq_ = jreq;
	}

	@Override
	public final Reclassification nextReclassification() {
		// A new wrapper is made on each call; nothing is cached between calls.
		return new Reclassification_(refs_.nextReference(), jreq_);
	}

	@Override
	public final boolean hasNext() {
		return refs_.hasNext();
	}

	@Override
	public final Reference nextReference() {
		return nextReclassification();
	}

	@Override
	public final void reset() {
		refs_.reset();
	}

	@Override
	public final Reclassification next() {
		return nextReclassification();
	}

	@Override
	public final int size() {
		return refs_.size();
	}

	@Override
	public final void remove() {
		refs_.remove();
	}

	@Override
	public final ReclassificationIterator copy() {
		return new ReclassificationIterator_(centerfqid_, refs_.copy(), jreq_);
	}

	@Override
	public final ReferenceType getMainType() {
		return refs_.getMainType();
	}

	@Override
	public String getUrl(TractionUrlGenerator urlgen, TractionId leadEntry) {
		// the lead entry, if known, comes first
		String rs = "";
		if (leadEntry != null) {
		  // The lead entry is added even if it is the center entry, which the loop below would
		  // otherwise leave out.
		  rs = leadEntry.getName();
		}
		
		// append every referenced entry except the center entry itself
		String center = null;
		reset();
		while (this.hasNext()) {
			TractionId_ next = (TractionId_) nextReference().getTractionId();
			// Each reference's id is assumed to be a TractionId_; the center entry is left out by
			// comparing fqids.
			if (next.fqid() != centerfqid_) {
				rs += " " + next.getName();
			} else {
				center = next.getName();
			}
		}
		reset();
		// an entry reclassified by itself alone (its own labels) links to itself
		if (rs.isBlank() && center != null) {
			rs = center;
		}
		
		// encode it as a rapid selector
		return urlgen.rapidSelector(rs);
	}
}
