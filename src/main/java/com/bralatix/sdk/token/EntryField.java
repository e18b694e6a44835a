package com.bralatix.sdk.token;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.tag.ConfiguredElementsTag;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.EntryCalendarDateRange;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.tag.LabelNameTag;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UTCDisplayDateFormats;
import com.bralatix.sdk.util.log.Debug;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * A set of data for an {@link Entry} that can be displayed, used for filter searches, compared between Entries and
 * exposed to SDL scopes.
 * <p>
 * Every EntryField produces a {@link ValueSet} for an Entry; an empty ValueSet is displayed with
 * {@link EntryField#defaultEmptyDisplayValue()}.
 * <p>
 * An EntryField also represents a configurable object (via {@link com.bralatix.sdk.ConfiguredElement}).
 */
public abstract class EntryField extends ConfiguredElement {
    private static final String PROP_NAME_DIFFS_LIST = "diffs_list";
    private static final String PROP_NAME_DIFF_VALUE_FORMAT_SDL = "diff_value_format_sdl";
    private static final String PROP_NAME_SUPPORTS_DIFFERENCE = "diff_supported";
    private static final String PROP_NAMESPACE_FILTER = "filter";
    private static final String PROP_NAME_FILTER_FIELD_DEFAULT_CONFIGURATION_PROPERTIES_FIELD_NAME = SimplePropertyNameMapper.ns(PROP_NAMESPACE_FILTER,
            "field_default_configuration_name");
    private static final String PROP_NAMESPACE_FILTER_SEARCH_FORM_FIELD_CONFIGURATION = SimplePropertyNameMapper.ns(PROP_NAMESPACE_FILTER,
            "field");
    private static final String PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE = "required_custom_entry_type";
    private static final String PROP_NAME_REQUIRED_ENTRY_CLASS = "required_entry_class";
    private static final String PROP_NAME_FILTER_GROUP = "filter_group";
    protected static final String PROP_NAME_COMPUTATION_COST = "computation_cost";
    protected static final String PROP_NAME_DISPLAY_NAME_SHORT = "display_name_short";
    public static final String FILTER_SEARCH_TERM_DISPLAY_VALUE_BLANK = "___";
    private static final String VAR_ENTRY_FIELD_NAME = "entry.field.name";
    private static final String VAR_ENTRY_FIELD_DESCRIPTION = "entry.field.description";
    private static final String VAR_ENTRY_FIELD_VALUE_DATE = "entry.field.value.date";
    private static final String VAR_ENTRY_FIELD_VALUE_STANDARD_DATE_NAME = "entry.field.standarddatename";

    /**
     * Representation of a single value for an EntryField in an Entry. Includes logic for determining URL-based actions on those
     * values, such as filtering a list of Entries based on the existing EntryField value.
     * <p>
     * Implementations should not display an empty/null value as blank, but instead use the EntryField
     * {@link EntryField#defaultEmptyDisplayValue() default}
     * indicator displayValue.
     */
    public interface Value<T> {
        T getValue();
        String getRawValue();
        String getDisplayValue(Context context, GetProperty props);

        /**
         * Retrieve the value to use in a filter for this value. The default implementation in {@link AbstractValue} simply
         * returns {@link #getRawValue()}.
         */
        String getFilterValue();

        /**
         * A filter string that completely reflects this value (encoded via
         * {@link SearchFilter#createEncoding(String, String)} or similar).
         */
        String getFilter();

        /**
         * Obtain a URL that performs no filter or action.
         */
        String getNormalUrl(TractionUrlGenerator urlgen);

        /**
         * Obtain a URL that represents a filter upon this EntryField value.
         */
        String getFilterUrl(TractionUrlGenerator urlgen);

        /**
         * Obtain a URL for this value, which may be normal (just loads the page represented by this object) or a filter on
         * this Value.
         */
        String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested);

        /**
         * Alters the scope with the current value to aid in further definition of this value in SDL.
         */
        void modifyScope(Scope scope);
    }

    /**
     * A Value that can act as a filter search term value for this EntryField.
     */
    public interface SearchValue<T> extends Value<T> {

        /**
         * Indicates whether this search term value is a match for the values of the specified entry, according to the match
         * type and case sensitivity.
         */
        boolean isFilterSearchTermMatch(Entry entry, TextSearchMatchType matchType, boolean matchCase);

        default int getWorstCaseTestCost() {
            return 1;
        }
    }

    /**
     * Representation of the set of values for an EntryField in an Entry. A display value for the set is available from
     * {@link #getFullDisplayValue(Context, GetProperty)}.
     */
    public interface ValueSet<T> {
        /**
         * Returns the Iterable collection of Values in this set.
         */
        Iterable<? extends Value<? extends T>> get();

        /**
         * Returns <tt>true</tt> iff
         * {@link #get() get()}
         * contains no Values.
         */
        boolean isEmpty();

        String getFullDisplayValue(Context context, GetProperty props);

        /**
         * Returns the raw values of all Values in this set as a single string.
         */
        String getFullRawValue();

        String getFilter();

        String getNormalUrl(TractionUrlGenerator urlgen);

        String getFilterUrl(TractionUrlGenerator urlgen);

        String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested);

        void modifyScope(Scope scope);
    }

    /**
     * The values added and removed between two ValueSets of the same EntryField.
     */
    @Beta
    public interface ValueDifferences<T> {
        ValueSet<? extends T> getA();

        ValueSet<? extends T> getB();

        public default boolean hasAdditions() {
            return !added().isEmpty();
        }

        ValueSet<? extends T> added();

        public default boolean hasRemovals() {
            return !removed().isEmpty();
        }

        ValueSet<? extends T> removed();

        /**
         * Return <code>true</code> if and only if this object represents no actual difference
         * (meaning both the added and the removed sets are empty).
         */
        public default boolean isEmpty() {
            return added().isEmpty() && removed().isEmpty();
        }
    }

    public static final class SimpleValueDifferences<T> implements ValueDifferences<T> {
        private final ValueSet<? extends T> current, previous;
        private final ValueSet<? extends T> added, removed;

        public SimpleValueDifferences(ValueSet<? extends T> current, ValueSet<? extends T> previous, ValueSet<? extends T> added, ValueSet<? extends T> removed) {
            this.current = current;
            this.previous = previous;
            this.added = added;
            this.removed = removed;
        }

        @Override
        public final ValueSet<? extends T> getA() {
            return current;
        }

        @Override
        public final ValueSet<? extends T> getB() {
            return previous;
        }

        @Override
        public ValueSet<? extends T> added() {
            return added;
        }

        @Override
        public ValueSet<? extends T> removed() {
            return removed;
        }
    }

    /**
     * Caches the ValueSets of a single Entry by EntryField name.
     */
    private static final class ValueSetCache implements Function<EntryField, ValueSet<?>> {
        private final Entry entry;
        private final Map<String, ValueSet<?>> values = new HashMap<>();

        private ValueSetCache(Entry entry) {
            super();
            this.entry = entry;
        }

        @Override
        public final String toString() {
            return "ValueSetCache for " + this.entry;
        }

        @Override
        public final ValueSet<?> apply(EntryField entryField) {
            // Keyed by field name, so two EntryField instances sharing a name share one cache
            // slot.
            final String name = entryField.getName();
            ValueSet<?> current = this.values.get(name);
            // A null result from getValues is not stored, so it is fetched again on every call;
            // non-null ValueSets are computed once per field name.
            if (current == null) {
                current = entryField.getValues(this.entry);
                this.values.put(name, current);
            }
            return current;
        }
    }

    /**
     * Each cache belongs to one Entry and uses an unsynchronized HashMap.
     */
    public static final Function<EntryField, ValueSet<?>> createValueSetCache(Entry entry) {
        Objects.requireNonNull(entry, "Entry");
        return new ValueSetCache(entry);
    }

    public static final String defaultEmptyDisplayValue() {
        return "(" + i18n.core("None") + ")";
    }

    /**
     * Base Value implementation. Its toString shows the display value, followed by the raw value in parens when the two
     * differ.
     */
    public abstract class AbstractValue<T> implements Value<T>, SearchValue<T> {
        /**
         * Returns the display value once if it equals the raw value, otherwise display + " (" + raw + ")".
         */
        @Override
        public String toString() {
            String displayValue = getToStringDisplayValue();
            String rawValue = getRawValue();
            // Objects.equals treats two nulls as equal, so a null display value with a null raw
            // value returns null rather than "null (null)".
            if (Objects.equals(displayValue, rawValue)) {
                return displayValue;
            }
            return displayValue + " (" + rawValue + ")";
        }

        protected String getToStringDisplayValue() {
            return getRawValue();
        }

        @Override
        public String getRawValue() {
            return getValue().toString();
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            // A blank toString shows the localized "(None)" marker rather than an empty string, as
            // the Value contract requires.
            return StringUtils.defaultIfBlank(getValue().toString(), defaultEmptyDisplayValue());
        }

        /**
         * Default value is simply {@link #getRawValue()}; override it where the raw value is not useful for filter searches.
         */
        @Override
        public String getFilterValue() {
            return getRawValue();
        }

        @Override
        public String getFilter() {
            return SearchFilter.createEncoding(getName(), getFilterValue());
        }

        @Override
        public String getNormalUrl(TractionUrlGenerator urlgen) {
            return null;
        }

        @Override
        public String getFilterUrl(TractionUrlGenerator urlgen) {
            return urlgen.addFilter(getFilter());
        }

        @Override
        public String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested) {
            // Falls back to the normal URL when no filter was requested or the filter URL comes
            // back blank.
            if (filterUrlRequested) {
                String filterUrl = getFilterUrl(urlgen);
                if (StringUtils.isNotBlank(filterUrl)) {
                    return filterUrl;
                }
            }
            return getNormalUrl(urlgen);
        }

        /**
         * Retrieves the supplied Entry's values for this EntryField and checks whether any of them
         * {@link #match(Value, TextSearchMatchType, boolean) matches} this value.
         */
        @Override
        public boolean isFilterSearchTermMatch(Entry entry, TextSearchMatchType matchType, boolean matchCase) {
            // Null or empty ValueSets never match a non-blank search term.
            final ValueSet<?> entryValues = entry.getValues(EntryField.this);
            if (entryValues == null || entryValues.isEmpty()) {
                return false;
            }
            for (Value<?> entryValue : entryValues.get()) {
                if (match(entryValue, matchType, matchCase)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void modifyScope(Scope scope) {

        }

        /**
         * Matches if the underlying objects are equal, or else if the filter values match according to the match type.
         */
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            /* First, the cheap check where equality of the raw objects suffices for matching. */
            final Object entryValueObj = entryValue.getValue();
            // getValue() is never null for SimpleStaticValue, whose constructor rejects null;
            // other AbstractValue subclasses must keep that rule or this throws.
            if (getValue().equals(entryValueObj)) {
                return true;
            }
            // The match type compares the entry value's filter value against this term's filter
            // value, in that argument order.
            return matchType.matches(entryValue.getFilterValue(), this.getFilterValue(), matchCase);
        }

        @Override
        public int getWorstCaseTestCost() {
            return 2;
        }
    }

    /**
     * The simplest possible Value, where a value of an arbitrary type is wrapped and typical handling is delegated to that value.
     * <p>
     * You are strongly advised to ensure that type <tt>T</tt> in this class has defined reasonable equals/hashCode methods.
     */
    public class SimpleStaticValue<T> extends AbstractValue<T> {
        protected final T value;

        public SimpleStaticValue(T value) {
            super();
            Objects.requireNonNull(value, "specified value");
            this.value = value;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Value<?> otherValue) {
                return Objects.equals(this.value, otherValue.getValue());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(value);
        }
    }

    /**
     * A static, immutable value whose underlying value is a String. A blank String searches for entries without a value.
     */
    public class SimpleStaticStringValue extends SimpleStaticValue<String> {
        private final boolean isEmpty;

        public SimpleStaticStringValue(String str) {
            super(str);
            this.isEmpty = StringUtils.isBlank(str);
        }

        /**
         * Uses {@link #isEmptyFilterSearchTermMatch(Entry) isEmptyFilterSearchTermMatch} if this String is blank, and the
         * default matching otherwise.
         */
        @Override
        public final boolean isFilterSearchTermMatch(Entry entry, TextSearchMatchType matchType, boolean matchCase) {
            // A blank term searches for entries lacking a value, so the usual text match is
            // bypassed entirely.
            if (this.isEmpty) {
                return isEmptyFilterSearchTermMatch(entry);
            } else {
                return super.isFilterSearchTermMatch(entry, matchType, matchCase);
            }
        }

        /**
         * Checks whether the supplied entry counts as having no value for this field: an empty ValueSet is decided by
         * {@link #emptyValuesIsFilterSearchTermMatch()}; otherwise, unless
         * {@link #nonEmptyValuesIsFilterSearchTermMismatch()} rejects it, any Value with a blank filter value matches.
         */
        protected final boolean isEmptyFilterSearchTermMatch(Entry entry) {
            final ValueSet<?> entryValues = entry.getValues(EntryField.this);
            // Unlike the base isFilterSearchTermMatch, there is no null check here; getValues is
            // expected to return an empty ValueSet rather than null.
            if (entryValues.isEmpty()) {
                return emptyValuesIsFilterSearchTermMatch();
            }
            // With the default of true, any Entry having at least one Value fails a blank search,
            // and the blank-filter-value loop below is reached only when a subclass returns false.
            if (nonEmptyValuesIsFilterSearchTermMismatch()) {
                return false;
            }
            for (Value<?> entryValue : entryValues.get()) {
                // A Value whose filter value is blank counts as having no value, so the Entry
                // matches.
                if (StringUtils.isBlank(entryValue.getFilterValue())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Indicates whether an Entry with no Values for this field matches a blank filter search term. Override to return
         * false if empty field matches are not supported.
         */
        protected boolean emptyValuesIsFilterSearchTermMatch() {
            return true;
        }

        /**
         * Indicates whether an Entry with a non-empty ValueSet is always a mismatch for a blank filter search term.
         */
        protected boolean nonEmptyValuesIsFilterSearchTermMismatch() {
            return true;
        }
    }

    public class UserValue extends SimpleStaticValue<User> {
        public UserValue(User user) {
            super(user);
        }

        @Override
        public String getRawValue() {
            return NativeTypeConversion.intToString(value.getId());
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            return value.getDisplayName();
        }

        @Override
        public String getNormalUrl(TractionUrlGenerator urlgen) {
            return value.getUrl(urlgen);
        }

        @Override
        public void modifyScope(Scope scope) {
            scope.setCurrentUser(value);
        }

        /**
         * Matches only User values, using equals.
         */
        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            if (entryValueObj instanceof User) {
                return value.equals(entryValueObj);
            }
            return false;
        }
    }

    /**
     * Implementation of an EntryField Value suitable for any {@link Project} instance.
     */
    public class ProjectValue extends SimpleStaticValue<Project> {
        public ProjectValue(Project project) {
            super(project);
        }

        @Override
        public String getRawValue() {
            return NativeTypeConversion.intToString(value.getId());
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            return value.getDisplayName();
        }

        @Override
        public String getNormalUrl(TractionUrlGenerator urlgen) {
            return value.getUrl(urlgen);
        }

        @Override
        public void modifyScope(Scope scope) {
            scope.setCurrentProject(value);
        }

        /**
         * Matches only Project values, using equals.
         */
        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            if (entryValueObj instanceof Project) {
                return value.equals(entryValueObj);
            }
            return false;
        }
    }

    /**
     * Implementation of an EntryField Value suitable for simple {@link TractionId} values, with or without
     * simple filter URL capabilities.
     */
    public class TractionIdValue extends SimpleStaticValue<TractionId> {
        private final boolean supportsFilter;

        public TractionIdValue(TractionId id, boolean filteringSupported) {
            super(id);
            supportsFilter = filteringSupported;
        }

        @Override
        public String getRawValue() {
            return NativeTypeConversion.longToString(value.getFqid());
        }

        @Override
        public final String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested) {
            // Unlike the base getUrl, a blank filter URL is returned as it stands; it does not
            // fall back to the normal URL.
            if (filterUrlRequested && supportsFilter) {
                return getFilterUrl(urlgen);
            }
            return getNormalUrl(urlgen);
        }

        @Override
        public String getNormalUrl(TractionUrlGenerator urlgen) {
            return urlgen.singleEntry(value);
        }

        @Override
        protected boolean match(Value<?> matcherValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object matcherValueObj = matcherValue.getValue();
            if (matcherValueObj instanceof TractionId) {
                return value.equals(matcherValueObj);
            } else if (matcherValueObj instanceof Reference) {
                // References and Entries match when they point to the same TractionId.
                return value.equals(((Reference) matcherValueObj).getTractionId());
            } else if (matcherValueObj instanceof Entry) {
                return value.equals(((Entry) matcherValueObj).getTractionId());
            } else {
                return false;
            }
        }

        @Override
        public int getWorstCaseTestCost() {
            return 3;
        }
    }

    public class LabelNameValue extends SimpleStaticValue<LabelName> {
        public LabelNameValue(LabelName ln) {
            super(ln);
        }

        @Override
        public String getRawValue() {
            return NativeTypeConversion.longToString(value.getId());
        }

        @Override
        public String getNormalUrl(TractionUrlGenerator urlgen) {
            return urlgen.label(value);
        }

        @Override
        public void modifyScope(Scope scope) {
            LabelNameTag.setCurrentLabelName(scope, value);
        }

        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            if (entryValueObj instanceof LabelName) {
                return value.equals(entryValueObj);
            } else if (entryValueObj instanceof Label) {
                // A Label matches when its LabelName equals this value.
                return value.equals(((Label) entryValueObj).getLabelName());
            } else {
                return false;
            }
        }
    }

    public class ReferenceValue extends SimpleStaticValue<Reference> {
        public ReferenceValue(Reference ref) {
            super(ref);
        }

        @Override
        public String getRawValue() {
            return NativeTypeConversion.longToString(value.getTractionId().getFqid());
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            // An unnamed TractionId shows the "(None)" marker.
            return StringUtils.defaultIfBlank(value.getTractionId().getName(), defaultEmptyDisplayValue());
        }

        @Override
        public String getNormalUrl(TractionUrlGenerator urlgen) {
            return urlgen.singleEntry(value.getTractionId());
        }

        @Override
        public void modifyScope(Scope scope) {
            scope.setCurrentReference(value);
        }

        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            if (entryValueObj instanceof Reference) {
                return value.getTractionId().equals(((Reference) entryValueObj).getTractionId());
            } else if (entryValueObj instanceof TractionId) {
                return value.getTractionId().equals(entryValueObj);
            } else if (entryValueObj instanceof Entry) {
                return value.getTractionId().equals(((Entry) entryValueObj).getTractionId());
            } else {
                return false;
            }
        }

        @Override
        public int getWorstCaseTestCost() {
            return 3;
        }
    }

    public class EntryValue extends SimpleStaticValue<Entry> {
        public EntryValue(Entry entry) {
            super(entry);
        }

        @Override
        public String getRawValue() {
            return NativeTypeConversion.longToString(value.getTractionId().getFqid());
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            // With the include_title property the display is "<id>: <title>"; otherwise it is only
            // the id's name.
            if (props.getBooleanProperty("include_title")) {
                return value.getTractionId() + ": " + value.getTitleText();
            }
            return value.getTractionId().getName();
        }

        @Override
        public String getNormalUrl(TractionUrlGenerator urlgen) {
            return urlgen.singleEntry(value.getTractionId());
        }

        @Override
        public void modifyScope(Scope scope) {
            scope.setCurrentEntry(value);
        }

        /**
         * Matches Entry values by equals, and TractionId or Reference values by this Entry's TractionId.
         */
        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            if (entryValueObj instanceof Entry) {
                return value.equals(entryValueObj);
            } else if (entryValueObj instanceof TractionId) {
                return value.getTractionId().equals(entryValueObj);
            } else if (entryValueObj instanceof Reference) {
                return value.getTractionId().equals(((Reference) entryValueObj).getTractionId());
            } else {
                return false;
            }
        }

        @Override
        public int getWorstCaseTestCost() {
            return 3;
        }
    }

    public class UTCDisplayDateValue extends SimpleStaticValue<UTCDisplayDate> {
        public UTCDisplayDateValue(UTCDisplayDate date) {
            super(date);
        }

        public UTCDisplayDateValue(Date date) {
            this(SimplestUTCDisplayDate.createDefaultInstance(date));
        }

        @Override
        public String getRawValue() {
            // The raw value is the adjusted date as epoch milliseconds, so it sorts and compares
            // numerically.
            return NativeTypeConversion.longToString(value.getAdjustedDate().getTime());
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            return UTCDisplayDateFormats.getFormattedDate(value, getDisplayValueOptions(context, props));
        }

        @Override
        public void modifyScope(Scope scope) {
            scope.setVariable(VAR_ENTRY_FIELD_VALUE_DATE, value);
            scope.setVariable(VAR_ENTRY_FIELD_VALUE_STANDARD_DATE_NAME, value.getType().getName());
        }

        /**
         * Matches Date values against the adjusted date, and UTCDisplayDate values by equals.
         */
        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            if (entryValueObj instanceof Date) {
                // A plain Date matches against the adjusted date, not the unadjusted one.
                return value.getAdjustedDate().equals(entryValueObj);
            } else if (entryValueObj instanceof UTCDisplayDate) {
                return value.equals(entryValueObj);
            } else {
                return false;
            }
        }

        /**
         * Obtain the display value options to use for a display date in this field. Override to change the defaults.
         */
        protected UTCDisplayDateFormats.Options getDisplayValueOptions(Context context, GetProperty props) {
            return new UTCDisplayDateFormats.GetPropertyOptions(context, props);
        }
    }

    public class UTCCalendarDateRangeValue extends SimpleStaticValue<UTCCalendarDateRange> {
        public UTCCalendarDateRangeValue(UTCCalendarDateRange val) {
            super(val);
        }

        /**
         * Joins the start and end dates with a "-".
         */
        @Override
        public String getRawValue() {
            // Example: a start date of A and an end date of B give the raw value "A-B".
            return this.value.getStart().getDate() + "-" + this.value.getEnd().getDate();
        }

        /**
         * <ul>
         * <li>A range covering a full single day shows only the start date
         * <li>A range within a single day shows the start date and time, and the end time only
         * <li>Any other range shows the start and end dates and times
         * </ul>
         * The two parts are combined with the <tt>rangeformat</tt> property (default "{0} - {1}").
         */
        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            final UTCDisplayDate start = this.value.getStart();
            // A full single day shows only its date, with no range format applied.
            if (this.value.isFullSingleDay()) {
                return UTCDisplayDateFormats.getFormattedDate(start, getDisplayValueOptionsDateOnly(context, props));
            }
            final MessageFormat format = getRangeDisplayFormat(context, props);
            final UTCDisplayDate end = this.value.getEnd();
            final String[] args = new String[2];
            // Within a single day, the end repeats only the time, as in "<date time> - <time>".
            if (this.value.isWithinSingleDay()) {
                args[0] = UTCDisplayDateFormats.getFormattedDate(start, getDisplayValueOptionsDateAndTime(context, props));
                args[1] = UTCDisplayDateFormats.getFormattedDate(end, getDisplayValueOptionsTimeOnly(context, props));
            } else {
                args[0] = UTCDisplayDateFormats.getFormattedDate(start, getDisplayValueOptionsDateAndTime(context, props));
                args[1] = UTCDisplayDateFormats.getFormattedDate(end, getDisplayValueOptionsDateAndTime(context, props));
            }
            // The rangeformat pattern takes {0} as the start and {1} as the end.
            return format.format(args);
        }

        protected MessageFormat getRangeDisplayFormat(Context context, GetProperty props) {
            // The pattern is parsed on each call, so a malformed rangeformat property throws here
            // when the value is displayed.
            return new MessageFormat(SimpleProperties.loadString(props, "rangeformat", "{0} - {1}"));
        }

        @Override
        public void modifyScope(Scope scope) {
            EntryCalendarDateRange.setCurrentUTCCalendarDateRange(scope, value);
        }

        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            if (entryValueObj instanceof UTCCalendarDateRange) {
                return value.equals(entryValueObj);
            } else {
                return false;
            }
        }

        protected UTCDisplayDateFormats.Options getDisplayValueOptionsDateOnly(Context context, GetProperty props) {
            return getDisplayValueProperties(context, props, true, false);
        }

        protected UTCDisplayDateFormats.Options getDisplayValueOptionsTimeOnly(Context context, GetProperty props) {
            return getDisplayValueProperties(context, props, false, true);
        }

        protected UTCDisplayDateFormats.Options getDisplayValueOptionsDateAndTime(Context context, GetProperty props) {
            return getDisplayValueProperties(context, props, true, true);
        }

        /**
         * Build options that format the date, the time, or both.
         */
        protected UTCDisplayDateFormats.Options getDisplayValueProperties(Context context, GetProperty props, final boolean date, final boolean time) {
            return new UTCDisplayDateFormats.GetPropertyOptions(context, props) {
                @Override
                public final String getDateFormatSpec() {
                    if (date) {
                        return super.getDateFormatSpec();
                    }
                    // A null spec suppresses the date part for time-only formatting.
                    return null;
                }

                @Override
                public final String getTimeFormatSpec() {
                    if (time) {
                        // A date format spec of "time_<spec>" supplies the time format spec
                        final String dateFormatSpec = super.getDateFormatSpec();
                        if (Strings.CS.startsWith(dateFormatSpec, "time_")) {
                            // Strips the five-character "time_" prefix, so a date format spec of
                            // "time_medium" yields the time spec "medium".
                            return dateFormatSpec.substring(5);
                        } else {
                            return super.getTimeFormatSpec();
                        }
                    }
                    // A null spec suppresses the time part for date-only formatting.
                    return null;
                }

                @Override
                protected String getDefaultDateFormatSpec() {
                    if (date) {
                        return "short";
                    }
                    return null;
                }

                @Override
                protected String getDefaultTimeFormatSpec() {
                    if (time) {
                        return "short";
                    }
                    return null;
                }
            };
        }
    }

    public class BooleanValue extends SimpleStaticValue<Boolean> {
        public BooleanValue(Boolean val) {
            super(val);
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            // Auto-unboxing; the constructor already rejected null.
            return value ? i18n.core("Yes") : i18n.core("No");
        }

        @Override
        public String getRawValue() {
            return NativeTypeConversion.booleanToString(value);
        }
    }

    public class IntegerValue extends SimpleStaticValue<Integer> {
        public IntegerValue(Integer val) {
            super(val);
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            return NumberFormats.getFormattedWholeNumber(value.longValue());
        }

        @Override
        public String getRawValue() {
            return NativeTypeConversion.intToString(value);
        }

        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            // Compares via intValue(), so a Long or Double entry value is truncated to int before
            // comparing; 3.9 matches an IntegerValue of 3.
            if (entryValueObj instanceof Number && value == ((Number) entryValueObj).intValue()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public class LongValue extends SimpleStaticValue<Long> {
        public LongValue(Long val) {
            super(val);
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            return NumberFormats.getFormattedWholeNumber(value.longValue());
        }

        @Override
        public String getRawValue() {
            return NativeTypeConversion.longToString(value);
        }

        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            // Compares via longValue(), so fractional numbers are truncated before comparing; 7.5
            // matches a LongValue of 7.
            if (entryValueObj instanceof Number && value == ((Number) entryValueObj).longValue()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public class ConfiguredElementValue<T extends ConfiguredElement> extends SimpleStaticValue<T> {
        public ConfiguredElementValue(T ce) {
            super(ce);
        }

        @Override
        public String getRawValue() {
            return value.getName();
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            return value.getDisplayName();
        }

        @Override
        public void modifyScope(Scope scope) {
            super.modifyScope(scope);
            ConfiguredElementsTag.setCurrentConfiguredElement(scope, value);
        }

        /**
         * A ConfiguredElement target matches only if it is of the same class and equal; a String target matches if it
         * equals this element's name.
         */
        @Override
        protected boolean match(Value<?> entryValue, TextSearchMatchType matchType, boolean matchCase) {
            final Object entryValueObj = entryValue.getValue();
            if (entryValueObj instanceof ConfiguredElement) {
                // Requiring the exact same runtime class keeps elements of different
                // ConfiguredElement subtypes from matching even when their equals would allow it.
                if (value.getClass().equals(entryValueObj.getClass())) {
                    return value.equals(entryValueObj);
                } else {
                    return false;
                }
            } else if (entryValueObj instanceof String) {
                return value.getName().equals(entryValueObj);
            } else {
                return false;
            }
        }
    }

    public class TaskCompletionStatusBooleanValue extends BooleanValue {
        public TaskCompletionStatusBooleanValue(Boolean val) {
            super(val);
        }

        @Override
        public String getDisplayValue(Context context, GetProperty props) {
            return value ? i18n.core("taskform_completion_status_label_option_text_done") : i18n.core("taskform_completion_status_label_option_text_todo");
        }
    }

    /**
     * Abstract, simple representation of a field value set, drawing upon a collection of Values. Display, raw and filter
     * values of the set are defined in terms of the values of that collection.
     */
    public abstract class AbstractValueSet<T> implements ValueSet<T> {
        @Override
        public String toString() {
            return "ValueSet for " + EntryField.this;
        }

        @Override
        public boolean isEmpty() {
            // Iterates get(), so for SimplestObjectValueSet this builds a transformed view each
            // time it is called.
            return Iterables.isEmpty(get());
        }

        @Override
        public String getFullDisplayValue(Context context, GetProperty props) {
            // Display values are joined with ", ", while getFullRawValue joins raw values with
            // ','.
            return StringUtil.join(Iterables.transform(get(), value -> value.getDisplayValue(context, props)), ", ");
        }

        @Override
        public String getFullRawValue() {
            return StringUtil.join(Iterables.transform(get(), Value::getRawValue), ',');
        }

        @Override
        public String getFilter() {
            // One filter that matches any of the set's filter values.
            return SearchFilter.createAnyEncoding(getName(), Iterables.transform(get(), Value::getFilterValue));
        }

        @Override
        public String getNormalUrl(TractionUrlGenerator urlgen) {
            return null;
        }

        @Override
        public String getFilterUrl(TractionUrlGenerator urlgen) {
            return urlgen.addFilter(getFilter());
        }

        @Override
        public String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested) {
            if (filterUrlRequested) {
                String filterUrl = getFilterUrl(urlgen);
                if (StringUtils.isNotBlank(filterUrl)) {
                    return filterUrl;
                }
            }
            return getNormalUrl(urlgen);
        }

        @Override
        public void modifyScope(Scope scope) {

        }
    }

    /**
     * A very simple ValueSet built on a collection of objects, converted to
     * {@link EntryField.Value EntryField.Value}
     * s by the supplied converter function on iteration.
     */
    public class SimplestObjectValueSet<T> extends AbstractValueSet<T> {
        private final Iterable<? extends T> valueObjects;
        private final Function<? super T, ? extends Value<? extends T>> valueCreator;

        public SimplestObjectValueSet(Iterable<? extends T> valueObjects, Function<? super T, ? extends Value<? extends T>> valueCreator) {
            super();
            Objects.requireNonNull(valueObjects, "value objects");
            Objects.requireNonNull(valueCreator, "Value creator");
            this.valueObjects = valueObjects;
            this.valueCreator = valueCreator;
        }

        @Override
        public Iterable<? extends Value<? extends T>> get() {
            // The transform is lazy, so valueCreator runs again on every iteration and Values are
            // never cached.
            return Iterables.transform(valueObjects, valueCreator::apply);
        }
    }

    /**
     * A very simple ValueSet built directly on a collection of EntryField Values.
     */
    public class SimplestValueSet<T> extends AbstractValueSet<T> {
        private final Iterable<? extends Value<? extends T>> values;

        public SimplestValueSet(Iterable<? extends Value<? extends T>> values) {
            super();
            Objects.requireNonNull(values, "values");
            this.values = values;
        }

        @Override
        public Iterable<? extends Value<? extends T>> get() {
            return values;
        }
    }

    /**
     * Simple implementation of an empty ValueSet for this EntryField.
     */
    public class EmptyValueSet<T> extends SimplestValueSet<T> {
        public EmptyValueSet() {
            // Shares the empty immutable list; isEmpty is overridden below, so no iteration is
            // needed.
            super(ImmutableList.of());
        }

        @Override
        public final String toString() {
            return "empty ValueSet for " + EntryField.this;
        }

        /**
         * Always returns <tt>true</tt> for an empty value set.
         */
        @Override
        public final boolean isEmpty() {
            return true;
        }
    }

    /**
     * Simple ValueSet representing a single Value object for its EntryField. All methods delegate to that single Value.
     */
    public abstract class AbstractSingletonValueSet<T> extends AbstractValueSet<T> {
        public AbstractSingletonValueSet() {
            super();
        }

        @Override
        public String toString() {
            return "SingletonValueSet for " + EntryField.this + " (" + getSingleValueObject() + ")";
        }

        @Override
        public final boolean isEmpty() {
            return false;
        }

        @Override
        public final Iterable<? extends Value<? extends T>> get() {
            // Builds a new one-element list per call; getSingleValueObject must not return null,
            // as ImmutableList rejects null.
            return ImmutableList.of(getSingleValueObject());
        }

        @Override
        public String getFullDisplayValue(Context context, GetProperty props) {
            return getSingleValueObject().getDisplayValue(context, props);
        }

        @Override
        public String getFullRawValue() {
            return getSingleValueObject().getRawValue();
        }

        @Override
        public String getFilter() {
            return getSingleValueObject().getFilter();
        }

        @Override
        public String getNormalUrl(TractionUrlGenerator urlgen) {
            return getSingleValueObject().getNormalUrl(urlgen);
        }

        @Override
        public String getFilterUrl(TractionUrlGenerator urlgen) {
            return getSingleValueObject().getFilterUrl(urlgen);
        }

        @Override
        public String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested) {
            return getSingleValueObject().getUrl(urlgen, filterUrlRequested);
        }

        @Override
        public void modifyScope(Scope scope) {
            getSingleValueObject().modifyScope(scope);
        }

        protected abstract Value<? extends T> getSingleValueObject();
    }

    /**
     * Singleton ValueSet based upon a single value object. The Value is created from that object with the supplied
     * valueCreator on first use and cached afterwards.
     */
    public class SingletonObjectValueSet<T> extends AbstractSingletonValueSet<T> {
        protected final T singleValue;
        private final Function<? super T, ? extends Value<? extends T>> valueCreator;
        private Value<? extends T> singleValueObj;

        public SingletonObjectValueSet(T singleValue, Function<? super T, ? extends Value<? extends T>> valueCreator) {
            super();
            Objects.requireNonNull(singleValue, "single value");
            Objects.requireNonNull(valueCreator, "Value creator");
            this.singleValue = singleValue;
            this.valueCreator = valueCreator;
        }

        @Override
        protected final Value<? extends T> getSingleValueObject() {
            // The Value is created lazily and then cached; the check and set are not synchronized.
            if (this.singleValueObj == null) {
                this.singleValueObj = this.valueCreator.apply(this.singleValue);
                // Rejects a creator that returns null, which would otherwise break get() and the
                // delegating methods.
                Objects.requireNonNull(this.singleValueObj, "created Value object");
            }
            return this.singleValueObj;
        }
    }

    /**
     * Singleton ValueSet based upon an already created Value object.
     */
    public class SingletonValueSet<T> extends AbstractSingletonValueSet<T> {
        private final Value<? extends T> valueObject;

        public SingletonValueSet(Value<? extends T> valueObject) {
            super();
            Objects.requireNonNull(valueObject, "value object");
            this.valueObject = valueObject;
        }

        @Override
        protected final Value<? extends T> getSingleValueObject() {
            return valueObject;
        }
    }

    /**
     * Singleton ValueSet for a single {@link Entry}, whose scope modification does nothing.
     */
    public class SingletonEntryValueSet extends SingletonObjectValueSet<Entry> {
        public SingletonEntryValueSet(Entry entry, Function<? super Entry, ? extends Value<? extends Entry>> valueCreator) {
            super(entry, valueCreator);
        }

        /**
         * Deliberately a no-op, so the Entry does not overwrite the scope's current entry.
         */
        @Override
        public void modifyScope(Scope scope) {

        }
    }

    /**
     * Create a new EntryField from its configuration.
     */
    public EntryField(Configuration config) {
        super(config);
    }

    /**
     * Returns whether this EntryField may hold more than one Value for an Entry. Read from the
     * <tt>supports_multiple_values</tt> property, true by default.
     * @see #isFilterSearchMultiple()
     * @see #isFilterSearchSelectable(Context)
     */
    public boolean supportsMultipleValues() {
        // This default also drives isFilterSearchMultiple and differenceAsList when those are not
        // configured.
        return SimpleProperties.loadBoolean(getConfiguration(), "supports_multiple_values", true);
    }

    /**
     * Retrieve the Values for this EntryField contained in the supplied entry. Implementations should return an empty
     * ValueSet rather than null when there is no data.
     */
    public abstract ValueSet<?> getValues(Entry entry);

    /**
     * Obtain a SearchValue for a (possibly blank) filter search term text. The base implementation returns
     * {@link #createSimpleStringSearchValue(String)}.
     */
    public SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
        return createSimpleStringSearchValue(filterSearchTermValueText);
    }

    /**
     * Translate the value chosen in the filter form field into the filter search term value. The base implementation
     * returns it unchanged.
     */
    public String getFilterSearchTermValueFromFormFieldValue(Context context, String filterSearchTermFormFieldValue) {
        return filterSearchTermFormFieldValue;
    }

    /**
     * Retrieve the form {@link Field} associated with this EntryField for the given entry class.
     */
    public final Field getFormField(Context context, EntryClass entryClass) throws ConfigurationException {
        return ServerConfiguration.getInstance().getDataFactory().getFieldForEntryField(context, entryClass, getName());
    }

    /**
     * Whether the filter search for this field offers selectable values; read from <tt>filter/selectable</tt>, false by
     * default.
     */
    public boolean isFilterSearchSelectable(Context context) {
        return SimpleProperties.loadBoolean(getConfiguration(), SimplePropertyNameMapper.ns(PROP_NAMESPACE_FILTER, "selectable"), false);
    }

    /**
     * Return true if the filter search allows multiple search items; read from <tt>filter/multiple</tt>, defaulting to
     * {@link #supportsMultipleValues()}.
     * @see #supportsMultipleValues()
     */
    public boolean isFilterSearchMultiple() {
        return SimpleProperties.loadBoolean(getConfiguration(), SimplePropertyNameMapper.ns(PROP_NAMESPACE_FILTER, "multiple"), supportsMultipleValues());
    }

    /**
     * Obtain the filter search form field configuration: the <tt>filter/field</tt> subspace of this EntryField's
     * configuration, with
     * {@link #getBaseConfigurationFromDefaultFormFieldProperties(Context) the default form field properties}
     * as defaults.
     */
    public Configuration getFilterSearchFormFieldConfiguration(Context context) {
        // The filter/field subspace takes precedence; the default form field properties fill only
        // keys it lacks.
        return getFilterSearchFormFieldConfigurationFromEntryFieldConfigurationSubSpace().withDefaults(getBaseConfigurationFromDefaultFormFieldProperties(context));
    }

    /**
     * Return the difference of this field between the two Entries, or null if differences are not supported.
     */
    public final Difference getDifference(Entry current, Entry previous, Function<UTCDisplayDate, String> dateFormatter, GetProperty props) {
        // Returns null when diff_supported is false, so callers must check for null.
        if (supportsDifference()) {
            return getSupportedDifference(current, previous, dateFormatter, props);
        }
        return null;
    }

    /**
     * Return the value differences between current and previous Entries, or null if differences are not supported.
     */
    public final ValueDifferences<?> getDifferences(Entry current, Entry previous) {
        if (supportsDifference()) {
            return getSupportedDifferences(current, previous);
        }
        return null;
    }

    /**
     * Access the SDL template specification used to format differences of this field, or null if none is configured.
     */
    public final String getDiffFormatSdlTemplateSpecification() {
        String templateSpec = SimpleProperties.loadString(getConfiguration(), PROP_NAME_DIFF_VALUE_FORMAT_SDL, getDefaultDiffFormatSdlTemplateSpecification());
        // A blank configured spec is logged and becomes null, not an empty string.
        if (StringUtils.isBlank(templateSpec)) {
            Debug.logWarning("No " + PROP_NAME_DIFF_VALUE_FORMAT_SDL + " property for " + this + ".");
            return null;
        }
        return templateSpec;
    }

    /**
     * Return the aliases for this EntryField, as configured.
     */
    public List<String> getAliases() {
        return getAliasesFromConfiguration();
    }

    /**
     * Obtains the filter group for this EntryField.
     */
    @Beta
    public Configuration getFilterGroup() {
        return ServerConfiguration.getInstance().getEntryFieldFactory().getFilterGroup(SimpleProperties.loadString(getConfiguration(), PROP_NAME_FILTER_GROUP));
    }

    /**
     * Return the worst-case cost of computing the value set for this field, clamped to the range 0 (cheapest) to 10
     * (most expensive). Override
     * {@link #getWorstCaseValueSetComputationCostImpl(Context)} to change it; by default it is the
     * <tt>computation_cost</tt> property, or 5.
     */
    public final int getWorstCaseValueSetComputationCost(Context context) {
        // Clamps whatever the overridable impl returns into 0..10, so callers can rely on the
        // range: a configured cost of 15 yields 10, and -3 yields 0.
        return Math.min(Math.max(getWorstCaseValueSetComputationCostImpl(context), 0), 10);
    }

    protected int getWorstCaseValueSetComputationCostImpl(Context context) {
        return SimpleProperties.loadInt(getConfiguration(), PROP_NAME_COMPUTATION_COST, 5);
    }

    /**
     * Retrieve a filter representation for a restricted filter search for only entries lacking in values for this field.
     */
    public final String getNoValueFilter() {
        // An empty filter value encodes "no value", the filter that SimpleStaticStringValue
        // handles as blank.
        return SearchFilter.createEncoding(getName(), "");
    }

    /**
     * Retrieve a filter URL for {@link #getNoValueFilter()}.
     */
    public final String getNoValueFilterUrl(TractionUrlGenerator urlgen) {
        return urlgen.addFilter(getNoValueFilter());
    }

    /**
     * @return The object type name for this entry field, or null by default.
     */
    public String getObjectTypeName() {
        return null;
    }

    /**
     * Sets this EntryField as current in the scope and adds the Scope variables
     * <ul>
     * <li>The {@value VAR_ENTRY_FIELD_NAME} variable
     * <li>The {@value VAR_ENTRY_FIELD_DESCRIPTION} variable
     * </ul>
     * and this EntryField's configuration as the current GetProperty.
     */
    public final void modifyScope(Scope scope) {
        scope.setCurrent(EntryField.class, this);
        scope.setVariable(VAR_ENTRY_FIELD_NAME, getName());
        scope.setVariable(VAR_ENTRY_FIELD_DESCRIPTION, getDescription());
        PropertyProvider.setCurrentGetProperty(scope, getConfiguration());
    }

    /**
     * Like {@link #modifyScope(Scope)}, but additionally sets the entry's ValueSet for this field as current, lets it
     * modify the scope, and modifies the scope from the associated form field.
     */
    public final void modifyScope(Scope scope, Entry entry) {
        modifyScope(scope);
        ValueSet<?> values = entry.getValues(this);
        // The ValueSet is set as current even when null, so a null ValueSet replaces any earlier
        // current set.
        scope.setCurrent(ValueSet.class, values);
        // Logs a null ValueSet rather than throwing, so scope setup goes on for the form field.
        if (values == null) {
            Debug.logError(new NullPointerException("ValueSet for " + entry + ":" + this), "Unexpectedly produced a null ValueSet for this Entry and EntryField combination");
        } else {
            values.modifyScope(scope);
        }
        // Runs last, so the form field can change variables set by this field and its values.
        modifyScopeForAssociatedFormField(scope, entry);
    }

    /////////////////////////////////////    CONFIGURATION PROPERTY HANDLERS    /////////////////////////////////////

    /**
     * Default form field properties for the filter search form field. The configuration name is taken from the
     * <tt>filter/field_default_configuration_name</tt> property; if that is blank and the filter search is selectable,
     * {@link #getDefaultFormFieldConfigurationName()} is used instead, and null is returned if that is blank too.
     */
    protected final Configuration getBaseConfigurationFromDefaultFormFieldProperties(Context context) {
        String defaultFormFieldConfigurationName = SimpleProperties.loadString(getConfiguration(), PROP_NAME_FILTER_FIELD_DEFAULT_CONFIGURATION_PROPERTIES_FIELD_NAME, null);
        // The fallback name is tried only when the filter is selectable; otherwise a blank name is
        // passed on as it is.
        if (StringUtils.isBlank(defaultFormFieldConfigurationName) && isFilterSearchSelectable(context)) {
            defaultFormFieldConfigurationName = getDefaultFormFieldConfigurationName();
            if (StringUtils.isBlank(defaultFormFieldConfigurationName)) {
                // Returns null, which leaves the filter field configuration with no defaults.
                return null;
            }
        }
        return ServerConfiguration.getInstance().getDataFactory().getDefaultFieldProperties(defaultFormFieldConfigurationName);
    }

    /**
     * Return the fallback default form field configuration name used in
     * {@link #getBaseConfigurationFromDefaultFormFieldProperties(Context)}; this EntryField's name by default.
     */
    protected String getDefaultFormFieldConfigurationName() {
        return getName();
    }

    /**
     * Obtain the <tt>filter/field</tt> subconfiguration of this EntryField's configuration.
     */
    protected final Configuration getFilterSearchFormFieldConfigurationFromEntryFieldConfigurationSubSpace() {
        return getConfiguration().getNamespace(PROP_NAMESPACE_FILTER_SEARCH_FORM_FIELD_CONFIGURATION);
    }

    /**
     * Renders the entry with the "text" token renderer for this field, or returns an empty string if there is none.
     */
    protected final String getTextRendering(Entry entry) {
        EntryFieldRenderer renderer = entry.getContext().getSdkFactory().getTokenRendererSet("text").getFieldRenderer(getName());
        // A field with no "text" renderer renders as an empty string rather than null.
        if (renderer == null) {
            return "";
        }
        return renderer.getRendering(entry);
    }

    protected boolean supportsDifference() {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_SUPPORTS_DIFFERENCE, true);
    }

    protected Difference getSupportedDifference(Entry current, Entry previous, Function<UTCDisplayDate, String> dateFormatter, GetProperty props) {
        // Argument order is previous then current, the reverse of this method's parameters;
        // swapping them inverts the reported diff.
        return Diff.computePropertyDiff(previous.getValues(this).getFullRawValue(), current.getValues(this).getFullRawValue(), differenceAsList());
    }

    protected abstract ValueDifferences<?> getSupportedDifferences(Entry current, Entry previous);

    /**
     * Computes the added and removed Values between two ValueSets by set difference.
     * @param current The current ValueSet
     * @param previous The previous ValueSet
     */
    protected final <T> ValueDifferences<T> getDefaultSupportedDifferences(ValueSet<? extends T> current, ValueSet<? extends T> previous) {
        Objects.requireNonNull(current, "current ValueSet");
        Objects.requireNonNull(previous, "previous ValueSet");
        // Copying into ImmutableSet collapses duplicate Values, so a value repeated in one set is
        // counted once.
        Set<Value<? extends T>> currentValues = ImmutableSet.copyOf(current.get());
        Set<Value<? extends T>> previousValues = ImmutableSet.copyOf(previous.get());
        // Set difference relies on Value equals/hashCode; for SimpleStaticValue that compares the
        // wrapped objects, so a value present in both sets counts as neither added nor removed.
        // Example: current {a,b}, previous {b,c} gives added {a}, removed {c}.
        Set<Value<? extends T>> addedValues = ImmutableSet.copyOf(Sets.difference(currentValues, previousValues));
        Set<Value<? extends T>> removedValues = ImmutableSet.copyOf(Sets.difference(previousValues, currentValues));
        ValueSet<? extends T> added = new SimplestValueSet<>(addedValues);
        ValueSet<? extends T> removed = new SimplestValueSet<>(removedValues);
        return new SimpleValueDifferences<>(current, previous, added, removed);
    }

    /**
     * Whether differences are computed as lists; read from the <tt>diffs_list</tt> property, defaulting to
     * {@link #supportsMultipleValues()}.
     * @see #getDiffFormatSdlTemplateSpecification()
     */
    protected boolean differenceAsList() {
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_DIFFS_LIST, supportsMultipleValues());
    }

    /**
     * The SDL template specification used for differences when none is configured.
     */
    protected String getDefaultDiffFormatSdlTemplateSpecification() {
        return "com.bralatix.sdl.token.feedsummary#format-generic";
    }

    protected final boolean matchesRequiredType(Entry entry) {
        EntryClass requiredEntryClass = getRequiredEntryClass();
        // A null required class accepts every entry class.
        if (requiredEntryClass != null && !requiredEntryClass.equals(entry.getEntryClass())) {
            return false;
        }
        String requiredCustomEntryType = getRequiredCustomEntryType();
        // A blank required custom type accepts every type; otherwise it must match exactly, and a
        // null entry type fails.
        if (StringUtils.isNotBlank(requiredCustomEntryType) && !Objects.equals(entry.getCustomEntryType(), requiredCustomEntryType)) {
            return false;
        }
        return true;
    }

    protected String getRequiredCustomEntryType() {
        return SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE);
    }

    protected EntryClass getRequiredEntryClass() {
        String entryClassName = SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_REQUIRED_ENTRY_CLASS);
        // A blank name means no class requirement.
        if (StringUtils.isBlank(entryClassName)) {
            return null;
        }
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClassName);
    }

    ////////////////////////////////////////////   Value Set Creators   /////////////////////////////////////////////////

    /**
     * Returns an empty ValueSet instance.
     */
    protected final <T> ValueSet<T> emptyValues() {
        return new EmptyValueSet<>();
    }

    /**
     * Creates a simple immutable singleton ValueSet for the specified value object, unless that object is null, in which case
     * the empty ValueSet is returned.
     */
    protected final <T> ValueSet<T> createSingletonValueSet(Value<T> valueObject) {
        if (valueObject == null) {
            return emptyValues();
        }
        return new SingletonValueSet<>(valueObject);
    }

    /**
     * Create a ValueSet for a raw value using the default Value type for its class; null gives the empty ValueSet and
     * unknown types are wrapped in a {@link SimpleStaticValue}.
     */
    protected final ValueSet<?> createDefaultValueSetForObject(Object rawValue) {
        // Case order matters: the String case must stay after ConfiguredElement, and unlisted
        // types such as Long fall through to a generic SimpleStaticValue.
        return switch (rawValue) {
            case null -> emptyValues();
            case User user -> createDefaultValueSetForUser(user);
            case Project project -> createDefaultValueSetForProject(project);
            case TractionId tractionId -> createDefaultValueSetForTractionId(tractionId, true);
            case Entry entry -> createDefaultValueSetForEntry(entry);
            case Reference reference -> createDefaultValueSetForReference(reference);
            case UTCDisplayDate utcDisplayDate -> createDefaultValueSetForUTCDisplayDate(utcDisplayDate);
            case UTCCalendarDateRange utcCalendarDateRange -> createDefaultValueSetForUTCCalendarDateRange(utcCalendarDateRange);
            case Boolean boolVal -> createDefaultValueSetForBoolean(boolVal);
            case Integer intVal -> createDefaultValueSetForInteger(intVal);
            case ConfiguredElement confEl -> createDefaultValueSetForConfiguredElement(confEl);
            case String strVal -> createDefaultValueSetForString(strVal);
            // The default wrapper relies on the object's own equals/hashCode for matching and
            // diffs.
            default -> new SingletonObjectValueSet<>(rawValue, (val) -> new SimpleStaticValue<>(val));
        };
    }

    protected final ValueSet<User> createDefaultValueSetForUser(User user) {
        if (user == null) {
            return emptyValues();
        }
        return new SingletonObjectValueSet<>(user, (val) -> new UserValue(val));
    }

    protected final ValueSet<Project> createDefaultValueSetForProject(Project project) {
        if (project == null) {
            return emptyValues();
        }
        return new SingletonObjectValueSet<>(project, (val) -> new ProjectValue(val));
    }

    protected final ValueSet<TractionId> createDefaultValueSetForTractionId(TractionId traId, boolean filterUrlSupported) {
        if (traId == null) {
            return emptyValues();
        }
        // The creator ignores its argument and captures traId; this is equivalent only because
        // SingletonObjectValueSet passes back the same object it was given.
        return new SingletonObjectValueSet<>(traId, (val) -> new TractionIdValue(traId, filterUrlSupported));
    }

    protected final ValueSet<Entry> createDefaultValueSetForEntry(Entry entry) {
        if (entry == null) {
            return emptyValues();
        }
        // Uses SingletonEntryValueSet, so an Entry-valued field does not change the scope's
        // current entry.
        return new SingletonEntryValueSet(entry, (val) -> new EntryValue(val));
    }

    protected final ValueSet<Reference> createDefaultValueSetForReference(Reference ref) {
        if (ref == null) {
            return emptyValues();
        }
        return new SingletonObjectValueSet<>(ref, (val) -> new ReferenceValue(val));
    }

    protected final ValueSet<UTCDisplayDate> createDefaultValueSetForUTCDisplayDate(UTCDisplayDate displayDate) {
        if (displayDate == null) {
            return emptyValues();
        }
        return new SingletonObjectValueSet<>(displayDate, (val) -> new UTCDisplayDateValue(val));
    }

    protected final ValueSet<UTCCalendarDateRange> createDefaultValueSetForUTCCalendarDateRange(UTCCalendarDateRange val) {
        if (val == null) {
            return emptyValues();
        }
        return new SingletonObjectValueSet<>(val, (x) -> new UTCCalendarDateRangeValue(x));
    }

    protected final ValueSet<Boolean> createDefaultValueSetForBoolean(Boolean booleanValue) {
        if (booleanValue == null) {
            return emptyValues();
        }
        return new SingletonObjectValueSet<>(booleanValue, (val) -> new BooleanValue(val));
    }

    protected final ValueSet<Integer> createDefaultValueSetForInteger(Integer val) {
        if (val == null) {
            return emptyValues();
        }
        return new SingletonObjectValueSet<>(val, (x) -> new IntegerValue(x));
    }

    protected final ValueSet<String> createDefaultValueSetForString(final String str) {
        if (str == null) {
            return emptyValues();
        }
        // A blank string still yields a non-empty set whose one Value is blank.
        return new SingletonObjectValueSet<>(str, this::createSimpleStringValue);
    }

    protected final ValueSet<ConfiguredElement> createDefaultValueSetForConfiguredElement(ConfiguredElement confEl) {
        if (confEl == null) {
            return emptyValues();
        }
        return new SingletonObjectValueSet<>(confEl, (x) -> new ConfiguredElementValue<>(x));
    }

    /**
     * Creates a simple String-valued Value.
     */
    protected final Value<String> createSimpleStringValue(String str) {
        return new SimpleStaticStringValue(str);
    }

    protected final SearchValue<String> createSimpleStringSearchValue(String filterSearchTermValue) {
        // A blank term yields a Value that looks for entries without a value for this field.
        return new SimpleStaticStringValue(filterSearchTermValue);
    }

    ///////////////////////////////////////  UTILITY METHODS  //////////////////////////////////////////////

    private final void modifyScopeForAssociatedFormField(Scope scope, Entry entry) {
        Field formField;
        try {
            formField = getFormField(scope.getContext(), entry.getEntryClass());
        } catch (ConfigurationException e) {
            // A missing form field configuration is logged and skipped, so scope setup does not
            // fail.
            Debug.logWarning(Debug.render, e, "Unable to retrieve the form Field for " + this);
            return;
        }
        if (formField != null) {
            formField.modifyScope(scope);
        }
    }

}
