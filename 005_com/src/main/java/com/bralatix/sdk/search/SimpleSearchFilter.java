package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.StringUtil;

import core.traction.sdk.search.AbstractSearchFilterTerm;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * Basic implementation of an extended search filter stateless value.
 */
public final class SimpleSearchFilter extends AbstractSearchFilter {

    /**
     * A search filter term value provider that removes enclosing double quotes from a "value" like
     * "foo bar baz".
     */
    public static final BiFunction<String, String, String> QUOTE_REMOVING_SEARCH_TERM_VALUE_PROVIDER =
            (name, value) -> StringUtil.extractDoubleQuoted(value);

    /**
     * A filter term with a guaranteed non-<code>null</code> {@link #getFieldName() field name}.
     */
    private final class SimpleSearchFilterTermImpl extends AbstractSearchFilterTerm {

        /**
         * Creates an instance for the given term encoding.
         *
         * @param   term
         *          The encoded term.
         */
        public SimpleSearchFilterTermImpl(final String term) {
            // Each term value is run through the quote-removing provider, so a quoted value such
            // as "foo bar" reaches matching without its enclosing double quotes.
            super(term, QUOTE_REMOVING_SEARCH_TERM_VALUE_PROVIDER);
        }

        /**
         * Unconditionally returns the filter term's name, defaulting to "content".
         *
         * @return  The field name, possibly defaulted.
         */
        @Override
        public final String getFieldName() { return StringUtils.defaultIfBlank(getName(), "content"); }

        /**
         * {@inheritDoc}
         * <p>
         * This override returns the {@link EntryField#getDisplayName() display name} of the
         * {@link #getEntryField() entry field}, or the {@link #getFieldName() field name} if
         * there is no entry field.
         *
         * @return  The display name of the entry field, or the field name if no such field.
         */
        @Override
        public final String getFieldDisplayName() {
            // The entry field, when there is one, takes precedence over the defaulted field name,
            // so a blank term name still gets a display name.
            final EntryField field = getEntryField();
            return field != null
                    ? field.getDisplayName()
                    : getFieldName();
        }

        /**
         * {@inheritDoc}
         * <p>
         * This override yields the entry field search value's formatted representation for an
         * entry field term, otherwise delegates to super.
         */
        @Override
        public final String getFormattedValue(final Context context) {
            // The term is converted with the second argument true before the search value is read;
            // a null search value falls back to the inherited formatting.
            final EntryField.Value<?> value = toEntryFieldSearchFilterTerm(context, true)
                    .getSearchValue(context);
            return value == null
                    ? super.getFormattedValue(context)
                    : value.getDisplayValue(context, SimpleProperties.emptyGetProperty());
        }

        /**
         * Unconditionally returns the enclosing instance for which this implementation was
         * created.
         *
         * @return  A guaranteed non-<code>null</code> reference.
         */
        @Override
        protected final SearchFilter getFilter() { return SimpleSearchFilter.this; }
    }

    /**
     * Creates an instance for the given filter expression.
     *
     * @param   filter
     *          The filter expression.
     */
    public SimpleSearchFilter(final String filter) {
        // Parsing of the expression into terms and type is left to the superclass; this class only
        // wraps each encoded term on demand.
        super(filter);
    }

    /**
     * Returns true iff the given {@code other} value is the same as this instance.
     *
     * @param   other
     *          The other value to compare to, which may be <code>null</code>.
     *
     * @return  <code>true</code> iff the given {@code other} value is the same as this instance.
     */
    @Override
    public final boolean equals(final Object other) {

        // The instanceof check also makes a null argument unequal, since instanceof is false for
        // null.
        if (! (other instanceof SimpleSearchFilter)) {
            return false;
        }

        final SimpleSearchFilter otherFilter = (SimpleSearchFilter) other;
        // Terms are compared element by element and in order, so the same terms in a different
        // order make unequal filters.
        if (! Arrays.equals(terms, otherFilter.terms) || type != otherFilter.type) {
            return false;
        }
        return true;
    }

    /**
     * Computes and returns a hash code value for the object.
     *
     * @return  The computed hash code value.
     */
    @Override
    public final int hashCode() {
        // This mixes the same two values that equals compares, keeping equal filters on equal hash
        // codes.
        return Objects.hash(Arrays.hashCode(terms), type);
    }

    /**
     * Returns the filter terms contained by this filter in order.
     *
     * @return  A guaranteed non-<code>null</code> array.
     */
    @Override
    public final SearchFilterTerm[] getFilterTerms() {
        // A fresh array of new term wrappers is built on every call, so changes made to the
        // returned array never reach the filter.
        return Arrays.stream(terms)
                .map(term -> new SimpleSearchFilterTermImpl(term))
                .toArray(SearchFilterTerm[]::new);
    }
}
