package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Set;
import java.util.function.Predicate;

/**
 * A simple, stateless implementation of the context-sensitive {@link UserQuery} interface.
 */
public final class SimpleUserQuery
        extends SimpleAbstractHasBasicPropertiesQuery<User, UserQueryMatchField>
        implements UserQuery {

    /**
     * Creates and returns an instance with the given criteria.
     *
     * @param   context
     *          The context with respect to which the search is being executed.
     *
     * @param   text
     *          The text taken to identify the desired users.
     *
     * @param   matchType
     *          Determines how text matching is performed.
     *
     * @param   matchFields
     *          The fields to match {@code text} against.
     *
     * @param   maxResults
     *          The maximum number of results to return.
     *
     * @param   props
     *          Engine-specific values related to the query.
     *
     * @param   skipSorting
     *          If <code>true</code> the search engine is requested to not sort the response by
     *          any notion of relevance.
     *
     * @param   statusFilter
     *          Whether to only consider active or inactive users.
     *
     * @param   canAdministerOnly
     *          If <code>true</code> then consider only users on whom administrative action can
     *          be taken.
     *
     * @param   customFilter
     *          A custom additional candidate filtering predicate; may be <code>null</code>.
     *
     * @return  A reference to the instance.
     */
    public static final SimpleUserQuery createInstance(final Context context, final String text,
            final TextSearchMatchType matchType, final Set<UserQueryMatchField> matchFields,
            final int maxResults, final GetProperty props, final boolean skipSorting,
            final ActiveStatusFilter statusFilter, final boolean canAdministerOnly,
            final Predicate<? super User> customFilter) {

        // The alternative text is computed only when a user-name or display-name field is matched;
        // otherwise null is passed, which later matching skips.
        return new SimpleUserQuery(context, text,
                // The alternative query text is only needed when user or display names are
                // matched.
                !(matchFields.contains(UserQueryMatchField.USER_NAME)
                        || matchFields.contains(UserQueryMatchField.DISPLAY_NAME))
                ? null
                : UserQuery.getAltUserQueryText(text), matchType, matchFields, maxResults,
                props, skipSorting, statusFilter, canAdministerOnly, customFilter);
    }

    /**
     * Creates an instance with the given criteria.
     *
     * @param   context
     *          The context with respect to which the search is being executed.
     *
     * @param   text
     *          The text taken to identify the desired users.
     *
     * @param   altText
     *          The alternative form of the query text, or <code>null</code> if none applies.
     *
     * @param   matchType
     *          Determines how text matching is performed.
     *
     * @param   matchFields
     *          The fields to match {@code text} against.
     *
     * @param   maxResults
     *          The maximum number of results to return.
     *
     * @param   props
     *          Engine-specific values related to the query.
     *
     * @param   skipSorting
     *          If <code>true</code> the search engine is requested to not sort the response by
     *          any notion of relevance.
     *
     * @param   statusFilter
     *          Whether to only consider active or inactive users.
     *
     * @param   canAdministerOnly
     *          If <code>true</code> then consider only users on whom administrative action can
     *          be taken.
     *
     * @param   customFilter
     *          A custom additional candidate filtering predicate; may be <code>null</code>.
     */
    private SimpleUserQuery(final Context context, final String text, final String altText,
            final TextSearchMatchType matchType, final Set<UserQueryMatchField> matchFields,
            final int maxResults, final GetProperty props, final boolean skipSorting,
            final ActiveStatusFilter statusFilter, final boolean canAdministerOnly,
            final Predicate<? super User> customFilter) {

        super(context, text, altText, matchType, matchFields, maxResults, props, skipSorting,
                statusFilter, canAdministerOnly, customFilter);
    }
}
