/*
 * Builds tabular reports that turn an iterator of source objects into numbered rows whose cell
 * text is computed per column on demand. The report holds the context, the output format and a
 * fixed copy of the chosen columns. The inner row iterator wraps a TractionIterator of objects and
 * passes hasNext, size, isEmpty, remove and reset straight to it. For each object it hands a
 * running sequence number to the subclass's createNext. Rows built on CachingRowData compute each
 * column's text through the subclass's loadValue and keep it, and SimpleCachingTabularReportRow
 * serves those values by column name.
 */
package core.traction.sdk.util.report;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularReport;
import com.bralatix.sdk.util.report.TabularReportColumnType;
import com.bralatix.sdk.util.report.TabularReportRow;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.Set;

public abstract class AbstractTabularReport<T, C extends Enum<C> & TabularReportColumnType, R extends TabularReportRow<T>>
		implements TabularReport<T, C, R> {

	protected final Context context;
	protected final StandardTabularReportFormat format;

	protected final Set<C> columns;

	protected AbstractTabularReport(final Context context, final StandardTabularReportFormat format,
			final Set<C> columns) {
		this.context = context;
		this.format = format;
		// The copy keeps the caller's iteration order, which getColumns and getPropertyNames
		// repeat, and later edits to the caller's set do not reach the report.
		this.columns = ImmutableSet.copyOf(columns);
	}

	@Override
	public final SequencedSet<C> getColumns() {
		// Each call returns a new mutable set in report column order, so a caller may change it
		// without affecting this report.
		return new LinkedHashSet<>(this.columns);
	}

	@Override
	public final String getFormat() {
		return this.format.name();
	}

	abstract class AbstractTabularReportRowIterator<I extends TractionIterator<T>> implements TractionIterator<R> {

		protected abstract class CachingRowData {

			private final T object;
			private final Class<C> columnType;
			/**
			 * Per-row cache of computed cell text, filled lazily by get(C).
			 */
			private final EnumMap<C, String> values;

			protected static final String valueNone() {
				return "(" + i18n.core("None") + ")";
			}

			protected static final String yesNo(boolean value) {
				return i18n.core(value ? "yes" : "no");
			}

			protected static final String status(boolean active) {
				return i18n.core(active ? "Active" : "Inactive");
			}

			protected static final String enabled(boolean enabled) {
				return i18n.core(enabled ? "Enabled" : "Disabled");
			}

			protected static final String link(String linkOpenTag, String linkText) {
				return linkOpenTag + HtmlUtil.getLiteralText(linkText) + "</a>";
			}

			protected CachingRowData(T object, Class<C> columnType) {
				this.object = object;
				this.columnType = columnType;
				this.values = new EnumMap<>(columnType);
			}

			public final T object() {
				return this.object;
			}

			/**
			 * Resolves the name through the enum lookup with null as fallback, so a null or
			 * unmatched name gives null instead of an exception.
			 */
			public final String get(String name) {
				if (name == null) {
					return null;
				}

				C column = ObjectsUtil.enumFromString(this.columnType, name, null);

				if (column == null) {
					return null;
				} else {
					return this.get(column);
				}
			}

			public final String get(C column) {
				// loadValue runs on the first request for a column and later calls reuse the
				// stored text; a null result is not stored, so loadValue is called again on the
				// next request.
				return this.values.computeIfAbsent(column, (C key) -> {
					return this.loadValue(key);
				});
			}

			protected abstract String loadValue(C name);

			protected final StandardTabularReportFormat format() {
				return AbstractTabularReport.this.format;
			}

			protected final Context context() {
				return AbstractTabularReport.this.context;
			}

			protected final Scope scope() {
				return context().getCurrentScope();
			}

			protected final TractionUrlGenerator urlgen() {
				return scope().getCurrentUrlGenerator();
			}
		}

		final class SimpleCachingTabularReportRow implements TabularReportRow<T> {

			private final int sequence;
			private final CachingRowData data;

			SimpleCachingTabularReportRow(int sequence, CachingRowData data) {
				this.sequence = sequence;
				this.data = data;
			}

			@Override
			public final String getProperty(String name) {
				return this.data.get(name);
			}

			@Override
			public final String[] getPropertyNames() {
				// Names come from every report column in report order, whether or not this row has
				// loaded their values.
				return AbstractTabularReport.this.columns.stream().map((C column) -> {
					return column.getName();
				}).toArray((int size) -> {
					return new String[size];
				});
			}

			@Override
			public final int getSequenceNumber() {
				return this.sequence;
			}

			@Override
			public T getResult() {
				return this.data.object();
			}
		}

		/**
		 * First row gets 1, the next 2, and so on; reset sets it back to 1.
		 */
		private int nextSequenceNumber = 1;
		protected final I objects;

		protected AbstractTabularReportRowIterator(I objects) {
			this.objects = objects;
		}

		@Override
		public final void remove() {
			this.objects.remove();
		}

		@Override
		public final boolean hasNext() {
			return this.objects.hasNext();
		}

		/**
		 * Post-increment means the first call passes 1 and leaves the counter at 2.
		 */
		@Override
		public final R next() {
			// Sequence numbers start again at 1 after reset, which restores the counter.
			return this.createNext(this.nextSequenceNumber++, this.objects.next());
		}

		protected abstract R createNext(int sequence, T next);

		@Override
		public final void reset() {
			// The source is rewound together with the counter, so numbering again matches position
			// in the source.
			this.objects.reset();
			this.nextSequenceNumber = 1;
		}

		@Override
		public final int size() {
			return this.objects.size();
		}

		@Override
		public final boolean isEmpty() {
			return this.objects.isEmpty();
		}
	}
}
