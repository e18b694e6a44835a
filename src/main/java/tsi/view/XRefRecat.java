package tsi.view;

import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import tsi.AbstractGrammar;
import tsi.atom.TsiDbLabelName;
import tsi.entry;
import tsi.sdk.JournalRequest_;
import tsi.tsiDb;

/**
 * This entire note has been recategorized (either added or removed from a
 * category)
 */
public class XRefRecat extends XRef {
	/**
	 * @return the g
	 */
	public AbstractGrammar<?> g() {
		return g;
	}

	// We don't actually go to a grammars object until a second recat is added,
	// just in case this causes performance problems.
	private final AbstractGrammar<?> g;
	/**
	 * Null until a second recat with a different label is added. While null, the single grammar g
	 * stands for the whole set.
	 */
	private Vector<AbstractGrammar<?>> grammars = null;

	@Override
	public void initDate() {
		long fqid = g.getSourceFqid();
		dt = tsiDb.Meta.getEntryDate(entry.projid(fqid), entry.recid(fqid));
	}

	/**
	 * While only one recat is held, this returns a fresh one-element vector, so adding to it does
	 * not change this object. Once grammars exists, the live vector is returned.
	 */
	public Vector<AbstractGrammar<?>> getGrammars() {
		Vector<AbstractGrammar<?>> ret = grammars;
		if (ret == null) {
			ret = new Vector<>();
			ret.add(g);
		}
		return ret;
	}

	@Override
	public String toString() {
		return "Recat: " + super.toString();
	}

	public XRefRecat(final AbstractGrammar<?> g, final long center,
			final entry centerMsg) {
		super(centerMsg);
		// A verb of -1 marks a recat. collapseRecats in XRefVector looks for it when merging, so
		// it must stay -1.
		verb = -1;

		if (center == g.getSourceFqid()) {
			this.showid = g.getDOFqid();
			this.showitem = g.getDOItemId();
			this.objid = g.getSourceFqid();
			this.objitem = g.getSourceItemId();
			this.type = 2;
	
		} else if (center == g.getDOFqid()) {
			// With no source (-1), the DO stays the shown side even when the DO is the center.
			if (g.getSourceFqid() == -1) { // no source
				this.showid = g.getDOFqid();
				this.showitem = g.getDOItemId();
				this.objid = g.getSourceFqid();
				this.objitem = g.getSourceItemId();
			} else {
				this.showid = g.getSourceFqid();
				this.showitem = g.getSourceItemId();
				this.objid = g.getDOFqid();
				this.objitem = g.getDOItemId();
			}
			this.type = 3;
		} else {
			this.showid = g.getDOFqid();
			this.type = 2;
		}
		// there's no originating "end" item for a recat
		// not sure what happens if a source or DO items mention this item

		this.g = g;

		// Must run after g is assigned, because initDate reads g's source fqid.
		initDate();
	}

	public void addRecat(final AbstractGrammar<?> g) {
		if (grammars == null) {
			grammars = new Vector<>();
			grammars.addElement(this.g);
		}

		boolean notThere = true;
		int i = -1;
		// indexOf uses equals, so a grammar that is equal but has a different misc (label) is
		// still added. Only an equal grammar with the same misc counts as a duplicate.
		while ((i = grammars.indexOf(g, i + 1)) != -1) {
			if (g.getMisc() == grammars.elementAt(i).getMisc()) {
				notThere = false;
				break;
			}
		}
		if (notThere) {
			grammars.addElement(g);
		}
	}

	@Override
	public boolean isVisibleToUser(JournalRequest_ jreq, short curProjId,
			boolean canReadCurProj) {
		Debug.xref.println("RecatRec.isVisibleToUser(", jreq.ctx.user(),
				"): ", this);
		boolean ret = false;
		// rip out the ones that are not visible
		if (grammars != null) {
			// Grammars that can't be seen are removed from the list. The loop stops at the first
			// visible one, so later entries stay unchecked until loadDescription filters them
			// again.
			int sz = grammars.size();
			for (int i = 0; i < sz; i++) {
				final AbstractGrammar<?> g = grammars.elementAt(i);
				if (canSeeGrammar(g, jreq)) {
					ret = true;
					break;
				} else {
					// After removing, size and index are stepped back so the element that moved
					// into slot i is not skipped.
					grammars.removeElementAt(i);
					sz--;
					i--;
				}
			}
		} else {
			ret = canSeeGrammar(this.g, jreq);
		}
		return ret;
	}

	// convenience function so we can tell more easily if one grammar is
	// admissible to the current jreq + security
	private final boolean canSeeGrammar(final AbstractGrammar<?> g,
			final JournalRequest_ jreq) {
		return jreq.ctx.security().checkSeeLabelQ(
				atoms().getLabelName(g.getMisc()));
	}

	@Override
	protected final Description loadDescription(
			final JournalRequest_ jreq, final TextFormat format) {
		String name;
		if (grammars == null) {
			name = getRecatDesc(g, jreq);

			// Formatting applies only to the single-recat path. The joined list below stays raw,
			// and an unseen label gives an empty string.
			name = format.getFormattedOutput(StringUtils.defaultString(name));
		} else {
			boolean first = true;
			final StringBuilder name_ = new StringBuilder();
			for (final AbstractGrammar<?> g : grammars) {
				final String curcat = getRecatDesc(g, jreq);
				if (curcat == null) {
					continue;
				}
				if (!first) {
					name_.append(", ");
				}
				first = false;
				name_.append(curcat);
			}
			name = name_.toString();
		}

		return new Description(name);
	}

	private String getRecatDesc(final AbstractGrammar<?> g,
			final JournalRequest_ jreq) {
		final TsiDbLabelName ln = atoms().getLabelName(g.getMisc());
		if (jreq.ctx.security().checkSeeLabelQ(ln)) {
			final String prefix = g.getVerb() == 1 ? "+" : "-";
			final String cat = ln.getDisplayName(jreq);
			return prefix + cat;
		} else {
			return null;
		}
	}

	@Override
	public int compareTo(final XRef xo) {
		if (dt.after(xo.dt)) {
			return 1;
		}
		if (dt.before(xo.dt)) {
			return -1;
		}
		// Ties on date never return 0: an equal verb gives 1. This ordering is used as-is by the
		// sorted vector.
		if (verb >= xo.verb) {
			return 1;
		}
		return -1;
	}
}
