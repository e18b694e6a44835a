/*
 * Declares the settings that stick to a journal request (renderer, volume, focus range, project,
 * search text, entry format, sort and entry-type filters) plus the search modifications applied on
 * top of them. A SearchModification pairs a SearchModificationType, which decides whether the
 * parsed expression replaces the request's search or is ANDed or ORed into it, with a
 * SearchExpressionTextFormat, which decides whether the text is parsed as infix or prefix. Both
 * are chosen from one property or attribute name such as "conjunctionFind". The factories return
 * null for unknown names or blank text, and apply parses the text against the request before
 * merging it in.
 */
package com.bralatix.sdk.query;

import com.google.common.annotations.Beta;
import com.google.common.base.Suppliers;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.EntryFormat;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

@Beta
public interface StickyJournalRequestModifications {
    public final class SearchModification implements Consumer<JournalRequest> {

        private final SearchModificationType type;
        private final SearchExpressionTextFormat fmt;
        private final Supplier<String> searchExpressionText;

        /**
         * Both name lookups must succeed before the attribute is evaluated in the scope, and a
         * blank evaluated value also yields null rather than a modification.
         */
        public static final SearchModification createInstanceForAttribute(Attribute attr, Scope scope) {
            Objects.requireNonNull(attr, "Attribute");
            Objects.requireNonNull(scope, "Scope");
            // Type and format recognise the same six names, so for example "disjunctionFind" gives
            // ADD_DISJUNCTION_OR_SET together with PREFIX.
            SearchModificationType type = SearchModificationType.fromAttributeName(attr);
            if (type == null) {
                return null;
            }
            SearchExpressionTextFormat fmt = SearchExpressionTextFormat.fromAttributeName(attr);
            if (fmt == null) {
                return null;
            }
            String attrValue = attr.eval(scope);
            if (StringUtils.isBlank(attrValue)) {
                return null;
            }
            return createInstance(type, fmt, attrValue);
        }

        public static final SearchModification createInstanceForProperty(Map.Entry<String, String> mapEntry) {
            // The entry's key is used as the property name and its value as the search text.
            return createInstanceForProperty(mapEntry.getKey(), mapEntry.getValue());
        }

        public static final SearchModification createInstanceForProperty(String propName, String propValue) {
            // A null value yields null here, before it is wrapped in a fixed supplier.
            if (propValue == null) {
                return null;
            }
            return createInstanceForProperty(propName, Suppliers.ofInstance(propValue));
        }

        public static final SearchModification createInstanceForProperty(String propName, Supplier<String> propValueSupplier) {
            // The supplier is read once here to reject blank text and kept for apply, which reads
            // it again, so the text parsed later can differ from the text checked now.
            if (StringUtils.isBlank(propValueSupplier.get())) {
                // The supplier could be dynamic
                return null;
            }
            SearchModificationType type = SearchModificationType.fromPropertyName(propName);
            if (type == null) {
                return null;
            }
            SearchExpressionTextFormat fmt = SearchExpressionTextFormat.fromPropertyName(propName);
            if (fmt == null) {
                return null;
            }
            return new SearchModification(type, fmt, propValueSupplier);
        }

        /**
         * Unlike the other factories, this one does no null or blank check on its arguments.
         */
        public static final SearchModification createInstance(SearchModificationType type, SearchExpressionTextFormat fmt, String searchExpressionText) {
            return new SearchModification(type, fmt, Suppliers.ofInstance(searchExpressionText));
        }

        private SearchModification(SearchModificationType type, SearchExpressionTextFormat fmt, Supplier<String> searchExpressionText) {
            this.type = type;
            this.fmt = fmt;
            this.searchExpressionText = searchExpressionText;
        }

        /**
         * If the format's parser yields null, the request is left untouched and false is returned;
         * otherwise the expression is merged by the type and true is returned.
         */
        public final boolean apply(JournalRequest jreq) {
            SearchExpression search = fmt.apply(jreq, searchExpressionText.get());
            if (search == null) {
                return false;
            }
            type.accept(jreq, search);
            return true;
        }

        @Override
        public final void accept(JournalRequest jreq) {
            // The boolean from apply is discarded so a SearchModification can be passed wherever a
            // Consumer<JournalRequest> is expected.
            apply(jreq);
        }

        /**
         * @return the type
         */
        public final SearchModificationType getType() {
            return type;
        }

    }

    /**
     * Define the different ways in which a search expression can be applied to a JournalRequest
     *
     */
    enum SearchModificationType implements BiConsumer<JournalRequest, SearchExpression> {

        /**
         * Each constant binds a method reference on the request it is given, so accept(jreq,
         * search) ends up calling, for example, jreq.setSearch(search).
         */
        SET(jreq -> jreq::setSearch),
        ADD_CONJUNCTION_OR_SET(jreq -> jreq::addConjunctionOrSetSearch),
        ADD_DISJUNCTION_OR_SET(jreq -> jreq::addDisjunctionOrSetSearch);

        private final Function<JournalRequest, Consumer<SearchExpression>> applySearch;

        public static final SearchModificationType fromAttributeName(Attribute attr) {
            return fromPropertyName(attr.getName());
        }

        public static final SearchModificationType fromPropertyName(String name) {
            // The case null branch makes a null name return null instead of throwing; a "Search"
            // name and its "Find" counterpart give the same type and differ only in format.
            return switch (name) {
                case "search", "find" -> SET;
                case "conjunctionSearch", "conjunctionFind" -> ADD_CONJUNCTION_OR_SET;
                case "disjunctionSearch", "disjunctionFind" -> ADD_DISJUNCTION_OR_SET;
                case null, default -> null;
            };
        }

        SearchModificationType(Function<JournalRequest, Consumer<SearchExpression>> applySearch) {
            this.applySearch = applySearch;
        }

        @Override
        public final void accept(JournalRequest jreq, SearchExpression search) {
            applySearch.apply(jreq).accept(search);
        }
    };

    /**
     * Define different ways a search expression may be expressed textually and create the corresponding parsed objects
     *
     */
    enum SearchExpressionTextFormat implements BiFunction<CJournalRequest, String, SearchExpression> {

        INFIX(SearchExpressionBuilder::createSearchExpressionSafe),
        PREFIX(SearchExpressionBuilder::createSearchExpressionFromPrefixSafe);

        private final BiFunction<CJournalRequest,String,SearchExpression> searchExpressionCreator;

        public static final SearchExpressionTextFormat fromAttributeName(Attribute attr) {
            return fromPropertyName(attr.getName());
        }

        public static final SearchExpressionTextFormat fromPropertyName(String name) {
            // Names ending in "Search" are parsed as infix text and names ending in "Find" as
            // prefix text.
            return switch (name) {
                case "conjunctionSearch", "disjunctionSearch", "search" -> INFIX;
                case "conjunctionFind", "disjunctionFind", "find" -> PREFIX;
                case null, default -> null;
            };
        }

        SearchExpressionTextFormat(BiFunction<CJournalRequest,String,SearchExpression> searchExpressionCreator) {
            this.searchExpressionCreator = searchExpressionCreator;
        }

        @Override
        public final SearchExpression apply(CJournalRequest jrequest, String text) {
            return searchExpressionCreator.apply(jrequest, text);
        }
    }

    JournalRequest.FilterProvider getFilterProvider();

    String getRequestType();

    String getRenderer();

    String getVolume();

    String getCommentVolume();

    String getFocusRangeStartDate();

    String getFocusRangeEndDate();

    String getFocusRangeSlice();

    Date getCurrentFocusRangeFocusDate();

    default DateRange getFocusRange() {
        // With this default an implementation supplies no range, whatever its start, end and slice
        // getters return.
        return null;
    }

    String getProj();

    String getFind();

    String getSearch();

    Class<? extends EntryFormat> getDefaultEntryFormat();

    Class<? extends EntryFormat> getEntryFormat();

    int getSort();

    Comparator<? super Entry> getCustomSortComparator();

    String getExcludeEntryTypes();

    String getIncludeEntryTypes();

    boolean skipComments();

    Iterable<SearchModification> getStandardSearchModifications();

    Iterable<SearchModification> getCustomSearchModifications();

    int getSuggestedMaxCandidateResults();

}
