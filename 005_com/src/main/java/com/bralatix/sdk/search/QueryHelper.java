package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines how query strings are built from supported query types, specific to a search engine.
 */
public abstract class QueryHelper {
    
    /**
     * Returns the encoded form of queryPart when it used as a single term
     * in a query. Already quoted text is returned unchanged, text for which
     * {@link #requiresQuotingIfUsedAsLiteralQueryTerm(String)} is true is
     * quoted, and otherwise colons are escaped.
     *
     * @param queryPart the query string
     * @return the encoded form of queryPart
     */
    public String getSafeLiteralQueryPart(final String queryPart) { 
        // Quoted text passes through untouched. Subclasses that require quoting get no escaping,
        // and otherwise only colons are escaped, so a term is not read as field:value.
        if (StringUtil.isSingleOrDoubleQuoted(queryPart)) {
            return queryPart;
            
        } else if (requiresQuotingIfUsedAsLiteralQueryTerm(queryPart)) {
            return "\"" + queryPart + "\"";
            
        } else {
            return StringUtils.replace(queryPart, ":", "\\:");
            
        }
    }
    
    public String getUseFieldName(String fieldName) {
        // This seems to cause problems, so convert
        if ("suggestion".equalsIgnoreCase(fieldName)) {
            fieldName = "title";
        }
        
        // A null result means the query applies to all fields, with no "field:" prefix added.
        if (StringUtils.isBlank(fieldName) ||
                StringUtils.equalsAnyIgnoreCase(fieldName, "content", "all", "any", "item", "items", "content", "snippet")) {
            // No extra field? Don't restrict
            return null;
        }
        
        return fieldName;
    }
    
    public String getDefaultQueryString(
            final String textQuery,
            final SearchQuery.WildcardMode requestedWildcardMode,
            final String fieldName,
            final boolean caseSensitive) {
        
        if (StringUtils.isBlank(textQuery)) {
            // Return blank query unchanged
            return textQuery;
        }

        final String useFieldName = getUseFieldName(fieldName);
        
        // Split into parts and make each part safe to use in the query
        final List<String> parts = SearchQuery.getSimpleQueryParts(textQuery);
        
        final Iterator<String> partsIter = parts.iterator();
        final List<String> safeParts = new ArrayList<>(parts.size());
        boolean isFirstPart = true;
        while (partsIter.hasNext()) {
            final String part = partsIter.next();
            // Whether a part is first or last is passed on so the wildcard mode can treat the
            // query's edges differently. A single part is both first and last.
            safeParts.add(getSafeQueryPart(useFieldName, part, requestedWildcardMode, isFirstPart, !partsIter.hasNext()));
            
            if (isFirstPart) {
                isFirstPart = false;
            }
        }
        
        // Now put it back together.
        final String queryString = StringUtil.join(safeParts, ' ');

        return queryString;
    }

    private String getSafeQueryPart(
            final String fieldName,
            String part,
            final SearchQuery.WildcardMode requestedWildcardMode,
            final boolean isFirstPart,
            final boolean isLastPart) {

        // Quoted phrases are never given wildcards. Wildcarding is applied before escaping, so any
        // characters the wildcard adds are then also subject to colon escaping.
        if (!StringUtil.isSingleOrDoubleQuoted(part)) {
            // Apply wildcard, if implemented and necessary
            part = requestedWildcardMode.apply(part, isFirstPart, isLastPart);
        }
        
        part = getSafeLiteralQueryPart(part);
        
        if (fieldName == null) {
            return part;
        } else {
            return fieldName + ":" + part;
        }
    }
    
    /**
     * Returns whether queryText requires quoting if it's used as a literal
     * query term, such as by including it in a conjunction or disjunction.
     *
     * @param queryText the query string
     * @return true if queryText needs quotes when used as a term in a query
     */
    public boolean requiresQuotingIfUsedAsLiteralQueryTerm(final String queryText) {
        // Default is false. Override as necessary.
        return false;
    }
    
    public abstract String getDisjunctionQuery(final List<String> terms);
    
    public abstract String getConjunctionQuery(final List<String> terms);
    
    public String createQueryString(final String textQuery, final SearchQuery.WildcardMode wildcardMode, final String fieldName, final boolean caseSensitive) {
        return getDefaultQueryString(textQuery, wildcardMode, fieldName, caseSensitive);
    }

    protected final String getJoinedWithOperator(final List<String> terms, final String operator) {
        final String result;
        
        // Each term is made safe before joining. With no terms, or null terms, the result is an
        // empty string, not an operator-only string.
        switch (CollectionsUtil.size(terms)) {
        case 0:
            result = "";
            break;
        case 1:
            result = getSafeLiteralQueryPart(terms.get(0));
            break;
        default:
            result = StringUtil.join(terms.stream().map(this::getSafeLiteralQueryPart).iterator(), " " + operator + " ");
            break;
        }

        return result;
    }
    
    /**
     * Returns a filter matching documents with no goal.
     *
     * @return a filter for no goal
     */
    public abstract SearchFilter getFilterNoGoal();
    
    public SearchFilter getFilterSpecificGoal(final TractionId goalId) {
        return new SimpleSearchFilter(getFilterSpecificGoalEncoding(goalId));
    }
    
    /**
     * Provides a filter matching documents with the given goal or with no goal.
     *
     * @param goalId goal id
     * @return filter for the given goalId or no goal
     */
    public abstract SearchFilter getFilterSpecificGoalOrNoGoal(final TractionId goalId);

    /**
     * Provides filters from the specification.
     *
     * @param filtersSpec filter specification
     * @return the list of filters, or null if none were specified
     */
    public List<SearchFilter> getSearchFilters(final Context context, final String filtersSpec) {
        // A blank spec returns null rather than an empty list, so callers must check for null.
        if (StringUtils.isBlank(filtersSpec)) {
            return null;
        }

        return Arrays.asList(context.getSdkFactory().createSearchFilterSet(filtersSpec).getFilters());
    }

    /**
     * Sub-classes might have to override this method if they use a different format for the goal ID.
     *
     * @param goalId the goal id to filter against.
     * @return the string that when put inline with a manually generated query will filter the result to that goal.
     */
    protected String getFilterSpecificGoalEncoding(final TractionId goalId) {
        // The default encoding filters on the "projectid" field using the goal's fqid as a string.
        return EntryField.createSearchFilter("projectid", NativeTypeConversion.longToString(goalId.getFqid()));
    }

    /**
     * Given the supplied <code>labelNames</code>, returns a SearchFilter that matches
     * on any of the label names.
     *
     * @param labelNames to match label names
     * @return SearchFilter that filters on the label names
     */
    public SearchFilter createAnyLabelNameFilter(final Collection<? extends LabelName> labelNames) {
        // The label ids are read lazily from the collection each time the supplier is iterated.
        return new SimpleSearchFilter(
                EntryField.createAnySearchFilter(
                        "label", () -> labelNames.stream()
                                .mapToLong(LabelName::getId)
                                .mapToObj(NativeTypeConversion::longToString)
                                .iterator()));
    }

    public abstract List<? extends List<String>> getConjunctionOfDisjunctionPermutations(Context context, String textQuery);

}
