/*
 * Reports progress of an index rebuild as an ordered list of phases, each with completed and total
 * unit counts, and renders it as text. Subclasses supply the phases; toString joins one line per
 * phase with newlines and toHtmlString with br tags. SimplePhase keeps counters that one thread
 * can update while another formats them.
 */
package core.traction.journal.admin;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public abstract class RebuildIndicesProgress {

	/**
	 * A phase of the rebuild-indices operation, described by a name, a number of completed units, a total number of units, and
	 * the named units. Provides several methods for formatting the progress for display.
	 */
	public static abstract class Phase {

		public abstract String getName();

		public abstract String getUnits();

		public abstract long getTotal();

		public abstract long getCompleted();

		public final String formattedPct() {
			long total = getTotal();
			// A total of zero or less means there is no estimate yet, and also keeps the division
			// below from dividing by zero.
			if (total <= 0) {
				return "?";
			}
			long completed = getCompleted();
			// Example: 3 of 8 completed gives 0.375, shown as 37.5%; the pattern keeps at most two
			// decimals.
			double pct = ((double) completed / total);
			final NumberFormat pctFormat = new DecimalFormat("#.##%");
			return pctFormat.format(pct);
		}

		/**
		 * Example: phase Scan with 3 of 8 files, as number 1 of 2, renders as Scan (1/2): 37.5% (3
		 * files / 8 files).
		 */
		public final String toString(int phaseNumber, int phasesTotal) {
			StringBuilder ret = new StringBuilder();
			ret.append(getName());
			ret.append(" (");
			ret.append(phaseNumber);
			ret.append("/");
			ret.append(phasesTotal);
			ret.append("): ");
			long total = getTotal();
			if (total <= 0) {
				ret.append(" (no information yet)");
			} else {
				ret.append(formattedPct());
				ret.append(" (");
				ret.append(getCompleted());
				ret.append(" ");
				ret.append(getUnits());
				ret.append(" / ");
				ret.append(total);
				ret.append(" ");
				ret.append(getUnits());
				ret.append(")");
			}
			return ret.toString();
		}

	}

	public static final class SimplePhase extends Phase {

		public final String name;
		public final String units;
		/**
		 * Volatile makes each write visible to threads that read the counts for display.
		 */
		public volatile long completed;
		public volatile long total;

		public SimplePhase(String name, String units, long total) {
			this.name = name;
			this.units = units;
			this.total = total;
		}

		@Override
		public final String getName() {
			return name;
		}

		@Override
		public final String getUnits() {
			return units;
		}

		@Override
		public final long getTotal() {
			return total;
		}

		@Override
		public final long getCompleted() {
			return completed;
		}

		public final void setCompleted(long completed) {
			this.completed = completed;
		}

		public final void incrementCompleted(long value) {
			completed += value;
		}

		public final void updateTotal(long total) {
			this.total = total;
		}
	}

	public abstract List<Phase> getPhases();

	@Override
	public final String toString() {
		return toString("\n");
	}

	public final String toHtmlString() {
		return toString("<br>");
	}

	public final String toString(String separator) {
		StringBuilder ret = new StringBuilder();
		List<Phase> phases = getPhases();
		final int sz = phases.size();
		for (int i = 0; i < sz; ++i) {
			// The separator goes before every line but the first, since the builder is empty only
			// then.
			if (ret.length() > 0) {
				ret.append(separator);
			}
			ret.append(phases.get(i).toString(i + 1, sz));
		}
		return ret.toString();
	}
}
