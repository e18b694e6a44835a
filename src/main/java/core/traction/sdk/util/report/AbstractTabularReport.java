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
import java.util.stream.Collectors;

/**
 * Base for tabular reports whose columns come from an enum; each row computes its cell values
 * lazily and caches them.
 */
public abstract class AbstractTabularReport<T, C extends Enum<C> & TabularReportColumnType, R extends TabularReportRow<T>>
        implements TabularReport<T, C, R> {
    /**
     * Context.
     */
    protected final Context context;

    /**
     * Format, that is this may be {@link StandardTabularReportFormat#HTML html} or
     * {@link StandardTabularReportFormat#CSV comma separated values}.
     */
    protected final StandardTabularReportFormat format;

    /**
     * Iteration order of columns and backing used for access.
     */
    protected final Set<C> columns;

    /**
     * Row iterator over an underlying object iterator; it numbers rows from 1 in the order they
     * are handed out.
     */
    abstract class AbstractTabularReportRowIterator<I extends TractionIterator<T>> implements TractionIterator<R> {
        /**
         * We defer or cache interpreting the given object into the row properties.
         */
        protected abstract class CachingRowData {
            /**
             * Values are computed on first request for a column and then reused, so each cell is
             * loaded at most once per row.
             */
            private final T object;
            private final Class<C> columnType;
            private final EnumMap<C, String> values;

            /**
             * Return the localized placeholder for a missing value.
             *
             * @return the value for the null object
             */
            protected static final String valueNone() {
                return '(' + i18n.core("None") + ')';
            }

            /**
             * Return localized boolean rendering
             *
             * @param value The value to render
             * @return localized boolean render
             */
            protected static final String yesNo(boolean value) {
                return i18n.core(value ? "yes" : "no");
            }
            
            /**
             * Return localized boolean rendering
             *
             * @param active The value to render
             * @return localized boolean render
             */
            protected static final String status(boolean active) {
                return i18n.core(active ? "Active" : "Inactive");
            }
            
            /**
             * Return localized boolean rendering
             *
             * @param enabled The value to render
             * @return localized boolean render
             */
            protected static final String enabled(boolean enabled) {
                return i18n.core(enabled ? "Enabled" : "Disabled");
            }

            /**
             * Return safe text html value to render.
             *
             * @param linkOpenTag the opening anchor tag
             * @param linkText the text to escape and wrap in the link
             * @return link
             */
            protected static final String link(String linkOpenTag, String linkText) {
                return linkOpenTag + HtmlUtil.getLiteralText(linkText) + "</a>";
            }

            protected CachingRowData(T object, Class<C> columnType) {
                this.object = object;
                this.columnType = columnType;
                this.values = new EnumMap<>(columnType);
            }

            public final T object() {
                return object;
            }

            public final String get(String name) {
                if (name == null) {
                    return null;
                } else {
                    // Unknown column names and null names both give null instead of an exception.
                    C column = ObjectsUtil.enumFromString(columnType, name, null);
                    return column == null ? null : get(column);
                }
            }

            public final String get(C column) {
                // computeIfAbsent does not store a null result, so a column whose loadValue
                // returns null is loaded again on every call.
                return values.computeIfAbsent(column, c -> loadValue(c));
            }

            /**
             * This is the implementation of an iterator column elementary value specific to the object.
             *
             * @param col column type
             * @return row property value or null
             */
            protected abstract String loadValue(C col);

            protected final StandardTabularReportFormat format() {
                return format;
            }

            protected final Context context() {
                return context;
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
                return data.get(name);
            }

            @Override
            // By convention, return in the order defined by the property list
            public final Set<String> getPropertyNames() {
                // Built on each call so callers get a fresh, mutable set in the report's column
                // order.
                return columns.stream().map(C::getName).collect(Collectors.toCollection(LinkedHashSet::new));
            }

            @Override
            public final int getSequenceNumber() {
                return sequence;
            }

            @Override
            public T getResult() {
                return data.object();
            }
        }

        /**
         * Increments on each next(); reset() rewinds it, so numbering starts again at 1 after a
         * reset.
         */
        private int nextSequenceNumber = 1;

        protected final I objects;

        protected AbstractTabularReportRowIterator(I objects) {
            this.objects = objects;
        }

        @Override
        public final void remove() {
            objects.remove();
        }

        @Override
        public final boolean hasNext() {
            return objects.hasNext();
        }

        @Override
        public final R next() {
            // Post-increment: the first row gets sequence number 1 and the second gets 2.
            return createNext(nextSequenceNumber++, objects.next());
        }

        @Override
        public final void reset() {
            objects.reset();
            nextSequenceNumber = 1;
        }

        @Override
        public final int size() {
            return objects.size();
        }

        @Override
        public final boolean isEmpty() {
            return objects.isEmpty();
        }

        protected abstract R createNext(int sequenceNumber, T object);
    }

    protected AbstractTabularReport(Context context, StandardTabularReportFormat format, Set<C> columns) {
        this.context = context;
        this.format = format;
        // Immutable copy keeps the caller's iteration order and shields the report from later
        // changes to the passed set.
        this.columns = ImmutableSet.copyOf(columns);
    }

    @Override
    public final SequencedSet<C> getColumns() {
        // Returns a copy so callers cannot alter the report's columns.
        return new LinkedHashSet<>(columns);
    }

    @Override
    public final String getFormat() {
        return format.name();
    }
}
