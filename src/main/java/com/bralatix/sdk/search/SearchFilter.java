package com.bralatix.sdk.search;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An object of this class represents a restriction of the domain of a search to some subcollection
 * of the available elements.
 */
@SDL(tag = "search.filter")
public interface SearchFilter {

    public static final String FILTER_DELIMITER = ":";
    public static final char FILTER_DELIMITER_CHAR = ':';
    public static final String FILTER_PREFIX_MATCH = "+";
    public static final char FILTER_PREFIX_MATCH_CHAR = '+';
    public static final String FILTER_PREFIX_NOT = "-";
    public static final char FILTER_PREFIX_NOT_CHAR = '-';
    public static final String FILTER_GROUP_OPEN = "(";
    public static final char FILTER_GROUP_OPEN_CHAR = '(';
    public static final String FILTER_GROUP_CLOSE = ")";
    public static final char FILTER_GROUP_CLOSE_CHAR = ')';
    public static final String FILTER_ELEMENT_SEPARATOR = " ";
    public static final char FILTER_ELEMENT_SEPARTOR_CHAR = ' ';
    public static final String FILTER_NUMERIC_VALUE_LIMIT = "*";
    public static final char FILTER_NUMERIC_VALUE_LIMIT_CHAR = '*';
    public static final String VALUE_RANGE_START = "[";
    public static final char VALUE_RANGE_START_CHAR = '[';
    public static final String VALUE_RANGE_END = "]";
    public static final char VALUE_RANGE_END_CHAR = ']';
    public static final String RANGE_DELIMITER = " TO ";
    public static final String FILTER_FORMAT_ANY = "+(%s)";
    public static final String RANGE_FORMAT = "[%s TO %s]";

    /**
     * This enumeration defines the conditions under which an object matches a {@link SearchFilter}.
     */
    public enum Type {

        /**
         * value is the string form produced by toString(). The boolean gives the match result for
         * fields the filter does not recognize: ANY does not match them, while ALL and NONE do.
         */
        ANY(0, false), // any condition from a list is satisfied

        ALL(1, true), // all conditions from a list are satisfied

        NONE(-1, true); // no conditions from a list are satisfied

        public final int value;

        private final boolean matchStatusForUnrecognizedFields;

        Type(int value, boolean matchStatusForUnrecognizedFields) {
            this.value = value;
            this.matchStatusForUnrecognizedFields = matchStatusForUnrecognizedFields;
        }

        public final String toString() {
            return String.valueOf(value);
        }

        public final boolean getMatchStatusForUnrecognizedFields() {
            return matchStatusForUnrecognizedFields;
        }
    }

    public static void addSearchFilters(String name, //
            final String value, final List<String> filters, //
            boolean isMultiple, Type type) {
        // A null type is treated as ANY.
        switch (ObjectUtils.getIfNull(type, Type.ANY)) {
            case ANY:
                addSearchFiltersAny(name, value, filters, isMultiple);
                break;
            case ALL:
                addSearchFiltersAll(name, value, filters, isMultiple);
                break;
            case NONE:
                addSearchFiltersNone(name, value, filters, isMultiple);
                break;
            default:
                // Do nothing.
        }
    }

    public static void addSearchFiltersAny(String name, //
            final String value, final List<String> filters, //
            boolean isMultiple) {
        // A blank value adds "name:" with nothing after it, a filter meant to match nothing,
        // rather than adding no filter. Adding no filter would match everything.
        if (StringUtils.isBlank(value)) {
            // Add a filter which should never have a result. This is probably
            // a programming error, since any member of the empty set will match.
            filters.add(createEncoding(name, ""));
            return;
        }
        filters.add(createAnyEncoding(name, getValueList(value, isMultiple)));
    }

    public static String createAnyEncoding(Map<String, Set<String>> name2value) {
        // TODO: Use fuzzy matching.
        ArrayList<String> any = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : name2value.entrySet()) {
            String name = e.getKey();
            for (String value : e.getValue()) {
                any.add(createEncoding(name, value));
            }
        }
        final String s;
        // No pairs gives null, and the caller must skip it. One pair is used bare. Two or more are
        // grouped as "+(a b)", so at least one must match.
        switch (any.size()) {
            case 0:
                s = null;
                break;
            case 1:
                s = any.getFirst();
                break;
            default:
                s = "+(%s)".formatted(StringUtil.join(any, FILTER_ELEMENT_SEPARTOR_CHAR));
        }
        return s;
    }

    public static String createAnyEncoding(String name, Iterable<String> values) {
        // TODO: Use fuzzy matching.
        ArrayList<String> any = new ArrayList<>();
        for (String value : values) {
            any.add(createEncoding(name, value));
        }
        final String s;
        // Unlike the map version, an empty value list produces the match-nothing "name:" filter
        // instead of null.
        switch (any.size()) {
            case 0:
                // Add a filter which should never have a result. This is probably
                // a programming error, since any member of the empty set will match.
                s = createEncoding(name, "");
                break;
            case 1:
                s = any.getFirst();
                break;
            default:
                s = "+(%s)".formatted(StringUtil.join(any, FILTER_ELEMENT_SEPARTOR_CHAR));
        }
        return s;
    }

    public static void addSearchFiltersAll(String name, //
            final String value, final List<String> filters, //
            boolean isMultiple) {
        if (StringUtils.isBlank(value)) {
            // Add a filter which should never have a result. This is probably
            // a programming error, since any member of the empty set will match.
            filters.add(createEncoding(name, ""));
            return;
        }
        final List<String> valueList = getValueList(value, isMultiple);
        // Each value becomes its own "+"-prefixed required clause, so all must match. A single
        // value is added without the prefix.
        switch (valueList.size()) {
            case 0:
                filters.add(createEncoding(name, ""));
                break;
            case 1:
                filters.add(createEncoding(name, valueList.getFirst()));
                break;
            default:
                for (String singleValue : valueList) {
                    filters.add(FILTER_PREFIX_MATCH + createEncoding(name, singleValue));
                }
        }
    }

    public static void addSearchFiltersNone(String name, //
            final String value, final List<String> filters, //
            boolean isMultiple) {
        // Each value becomes a "-"-prefixed excluded clause. A blank value with isMultiple false
        // still adds "-name:".
        for (String singleValue : getValueList(value, isMultiple)) {
            filters.add(FILTER_PREFIX_NOT + createEncoding(name, singleValue));
        }
    }

    public static String createEncoding(String name, Object value) {
        return createEncoding(name, Objects.toString(value, ""));
    }

    /**
     * Unlike createEncoding, this neither quotes nor escapes the value and always keeps the name
     * prefix, even for the content field.
     */
    public static String createLiteralEncoding(String name, String literalValue) {
        return name + FILTER_DELIMITER + literalValue;
    }

    public static String createEncoding(String name, String value) {
        StringBuilder filter = new StringBuilder();
        // The content field is searched without a field prefix, so the value goes in as a bare
        // term.
        if (!SearchConfig.INDEX_CONTENT.equals(name)) {
            filter.append(name);
            filter.append(FILTER_DELIMITER_CHAR);
        }
        filter.append(getEncodingValue(value));
        return filter.toString();
    }

    public static String createEncoding(String name, int value) {
        return createEncoding(name, NativeTypeConversion.intToString(value));
    }

    public static String createEncoding(String name, boolean value) {
        return createEncoding(name, NativeTypeConversion.booleanToString(value));
    }

    /**
     * This encodes "*N" for the field, for example "*5".
     */
    public static String createLessThanEncoding(String name, /* exclusive */ int value) {
        return createEncoding(name, FILTER_NUMERIC_VALUE_LIMIT + value);
    }

    /**
     * This encodes "N*" for the field, for example "5*".
     */
    public static String createGreaterThanEncoding(String name, /* exclusive */ int value) {
        return createEncoding(name, value + FILTER_NUMERIC_VALUE_LIMIT);
    }

    public static String getEncodingValue(String value) {
        // A value that is already quoted is assumed to be escaped. Other values that contain
        // whitespace are wrapped in double quotes with inner quotes escaped, so that "a b" stays
        // one term.
        if (StringUtil.isSingleOrDoubleQuoted(value)) {
            // Already quoted; pass it through unchanged.
            return value;
        } else if (StringUtils.containsWhitespace(value)) {
            return "\"" + StringEscapeUtil.escapeChars(value, '"')
                    + "\"";
        } else {
            return value;
        }
    }

    public static String getRangeValue(String low, String high) {
        return RANGE_FORMAT.formatted(low, high);
    }

    public static String getRangeValueAny() {
        return getRangeValue("*", "*");
    }

    /**
     * In multiple mode, the value is split on commas, spaces and semicolons, but not inside
     * quotes.
     */
    private static List<String> getValueList(String value, boolean isMultiple) {
        ArrayList<String> valueList = new ArrayList<>();
        if (isMultiple) {
            StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(value, valueList);
        } else {
            // Don't attempt to break up the value if the caller has
            // not enabled that feature.
            valueList.add(value);
        }
        return valueList;
    }

    /**
     * Returns the encoding for the underlying search engine that represents the desired filter for
     * the current configuration state.
     * 
     * @return The encoding for the filter.
     */
    String getEncoding();

    /**
     * Returns the type of this filter.
     * 
     * @return The filter type.
     */
    Type getType();

    /**
     * Returns a list of {@link SearchFilterTerm} objects indicating how the filter distinguishes
     * among the members of some set. Equivalently, they define the filter as the intersection or
     * union of some subsets.
     * 
     * @return The terms.
     */
    List<? extends SearchFilterTerm> getFilterTerms();

    /**
     * Returns true if and only if this filter has any terms, that is, its {@link #getFilterTerms()}
     * method returns a non-empty list.
     * 
     * @return The predicate result.
     */
    @SDL(ignore = true)
    boolean hasTerms();
}
