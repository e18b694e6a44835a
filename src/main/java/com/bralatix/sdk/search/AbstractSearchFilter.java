package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract implementation of {@link SearchFilter}.
 *
 * This implementation understands the encoded types
 * used by various implementations.
 *
 */
public abstract class AbstractSearchFilter implements SearchFilter {

    //
    // INSTANCE DATA
    //

    /** the encoding originally used to create the filter (not guaranteed equivalent after construction) */
    protected final String encoding;

    /** the terms used for the filter (in order) */
    protected final List<String> terms;

    /** the calculated type for the particular filter */
    protected final Type type;

    //
    // CTORS
    //

    /**
     * Constructs the filter using the encoding as described by the various implementations.
     * This class understands the following formats:
     *
     * <pre>
     * first
     * +first
     * -first
     * (a b c)
     * +(a b c)
     * -(a b c)
     * </pre>
     *
     * @param encoding the encoding (it does not have to be valid
     * for actual searching)
     */
    public AbstractSearchFilter(String encoding) {
        this.encoding = encoding;

        if (StringUtils.isNotBlank(encoding)) {
            // A leading "-" means NONE, "+" means ALL and is dropped, and any other first
            // character is kept as part of the term with type ALL.
            char first = encoding.charAt(0);

            encoding = encoding.substring(1);

            Type useType;
            switch (first) {
            case '-':
                useType = Type.NONE;
                break;
            default:
                useType = Type.ALL;
                switch (first) {
                case '+':
                    break;
                default:
                    encoding = first + encoding;
                    break;
                }
                break;
            }

            if (encoding.startsWith("(")) {
                // Everything between "(" and the last ")" is the group; without a ")" only the
                // "(" is removed.
                int close = encoding.lastIndexOf(')');
                encoding = (close != -1) ? encoding.substring(1, close) : encoding.substring(1);
                List<String> terms = new ArrayList<>();
                StringSplitUtil.parseQuotedGroupedList(encoding, terms, " ");

                this.terms = ImmutableList.copyOf(terms);
                // An ALL group with more than one term becomes ANY, e.g. "(a b)" is ANY while
                // "(a)" stays ALL; "-(a b)" stays NONE.
                if (useType != Type.NONE && terms.size() > 1) {
                    useType = Type.ANY;
                }
            } else {
                // A bare encoding is a single term, including any spaces it holds.
                this.terms = ImmutableList.of(encoding);
            }
            this.type = useType;
        } else {
            // empty encoding is treated as implying "all"
            this.type = Type.ALL;
            this.terms = ImmutableList.of();
        }
    }

    //
    // SearchFilter Override(s)
    //

    /**
     * The equality of a filter is only defined by the values that constitute for
     * determining the value of the filter: the type and perhaps the terms.
     *
     * @param obj any object
     * @return <code>true</code> if and only if <code>obj</code> is
     * a {@link SearchFilter} with the same type and terms as this.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * Ensures that independently constructed filters
     * have the same hash value if what constitutes their
     * equalities are the same.
     *
     * @return a value for this object
     */
    @Override
    public abstract int hashCode();

    /**
     * Returns the encoded string form of the filter.
     *
     * @return the string representation of a value (see description in {@link SearchFilter}).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // ALL and ANY both print as "+", so the form printed here need not match the encoding
        // passed in.
        switch (type) {
        case NONE:
            sb.append('-');
            break;
        default:
            sb.append('+');
            break;
        }

        if (terms.size() > 1) {
            sb.append('(');
        }

        StringUtil.getNullSkippingJoiner(' ').appendTo(sb, terms);

        if (terms.size() > 1) {
            sb.append(')');
        }

        return sb.toString();
    }

    //
    // ACCESSORS
    //

    @Override
    public final String getEncoding() {
        return encoding;
    }

    @Override
    public final Type getType() {
        return type;
    }

    @Override
    public final boolean hasTerms() {
        return terms.isEmpty() ? false : true;
    }
}
