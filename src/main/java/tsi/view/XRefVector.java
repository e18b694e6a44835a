package tsi.view;

import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;

import tsi.AbstractGrammar;
import tsi.entry;
import tsi.util.TsiSortedVector;

public class XRefVector extends TsiSortedVector<XRef> {
	// we keep a list of all grammars that correspond to anything in the
	// xrefs list
	// this wastes a little memory in the event of any dups but at least it
	// lets us detect "poison pill" cases...
	private final List<AbstractGrammar<?>> list = new ArrayList<AbstractGrammar<?>>();
	private final entry centerMsg;


	public XRefVector(int capacity, entry centerMsg) {
		super(false, capacity);
		this.centerMsg = centerMsg;
	}

	// see if we ALREADY put in a particular grammar in this set
	// you wouldn't expect this to be a problem but...
	public boolean sawIdentical(final AbstractGrammar<?> g) {
		for (AbstractGrammar<?> cur : list) {
			if (cur.isIdentical(g)) {
				return true;
			}
		}
		return false;
	}

	public void insert(AbstractGrammar<?> g, long center, long update_head) {
		if (this.sawIdentical(g)) {
			Debug.xref.println("skipping identical grammar we already saw: ", g);
			return;
		}

		list.add(g);

		Debug.xref.println("inserting dirO=", g.getDOFqid(), ".0", g.getDOItemId(),
				" sub=", g.getSourceFqid(), ".0", g.getSourceItemId(), " ", g.getVerb());

		final int oldsize = size();

		// recats are represented only by their XRefRecat
		boolean isRecat = false;

		switch (g.getVerb()) {
		case 1:
		case 4:
			insert(new XRefRecat(g, center, centerMsg));
			isRecat = true;
			break;

		case 14:
		case 16:
		case 17:
		case 18:

			// The high 16 bits of misc pick the toggle kind, and bit 0 is on/off. For example,
			// misc 0x10001 is publish on. Other kinds add no toggle row.
			switch ((g.getMisc() >> 16)) {
			case 3:
				this.insert(new XRefHide(g, center, update_head, centerMsg,
						(g.getMisc() & 1) != 0));
				break;

			case 1:
				this.insert(new XRefPublish(g, center, update_head, centerMsg,
						(g.getMisc() & 1) != 0));
				break;

			case 2:
				this.insert(new XRefLock(g, center, update_head, centerMsg,
						(g.getMisc() & 1) != 0));
				break;
			}
		}
		if (!isRecat) {
			final XRefGrammar xg = new XRefGrammar(g, center, update_head, centerMsg);
			// The grammar row is added only when isMine reports true.
			if (xg.isMine()) {
				insert(xg);
			}
		}
		if (oldsize == size()) {
			Debug.xref.println("(skipped)");
		}
	}

	@Override
	public void removeElementAt(int i) {
		super.removeElementAt(i);
	}

	public boolean hasCrossReferences(boolean includeCenter) {
		// With the center included, its own row doesn't count as a reference.
		return includeCenter ? (this.size() > 1) : (this.size() > 0);
	}

	public void collapseRecats() {

		if (this.size() == 0) {
			return;
		}
		XRef prev = this.elementAt(0);
		final int isz = this.size();
		for (int i = 1; i < this.size(); i++) {
			final XRef cur = this.elementAt(i);
			// Recats merge only when they are next to each other, share a date and share a DO. The
			// cast is valid because only XRefRecat sets verb -1.
			if (cur.verb() == prev.verb() && prev.verb() == -1
					&& cur.dt.equals(prev.dt)) {
				final XRefRecat pr = (XRefRecat) prev;
				final XRefRecat cr = (XRefRecat) cur;
				if (pr.g().getDOFqid() == cr.g().getDOFqid()) {
					pr.addRecat(cr.g());
					this.removeElementAt(i);
					i--;
				} else {
					prev = cur;
				}
			} else {
				prev = cur;
			}
		}

		Debug.xref.println("Reduced size from ", isz, " to ", this.size());
	}

	/**
	 * @return the centerMsg
	 */
	public final entry getCenterMsg() {
		return this.centerMsg;
	}
}
