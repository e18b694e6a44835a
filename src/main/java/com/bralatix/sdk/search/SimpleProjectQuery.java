package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Set;
import java.util.function.Predicate;

/**
 * A simple immutable implementation of {@link ProjectQuery}. This implementation provides a static factory method {@link #createInstance(Context, String, TextSearchMatchType, Set, int, GetProperty, boolean, ActiveStatusFilter, boolean, Predicate)}.
 */
public class SimpleProjectQuery extends SimpleAbstractHasBasicPropertiesQuery<Project, ProjectQueryMatchField>
        implements ProjectQuery
{
    /**
     * Creates a new instance.
     *
     * <p>The alternate query text is only computed when {@code matchFields} contains {@link ProjectQueryMatchField#NAME} or
     * {@link ProjectQueryMatchField#DISPLAY_NAME}; otherwise it is null.
     * 
     * @param context
     *            The applicable context
     * @param text
     *            The primary free text
     * @param matchType
     *            The match type
     * @param matchFields
     *            The applicable match fields; must be non-null.
     * @param maxResults
     *            The maximum number of results
     * @param props
     *            The properties or null.
     * @param skipSorting
     *            Defers sorting
     * @param statusFilter
     *            The applicable active status filter
     * @param canAdministerOnly
     *            Restrict search results to project that {@link CurrentUserInfo} can administer.
     * @param customFilter
     *            An optional custom filter that allows the caller's code to take part in deciding the actual items that pass the query.
     * @return The new instance; never null.
     */
    public static final SimpleProjectQuery createInstance(Context context,
                                                          String text,
                                                          TextSearchMatchType matchType,
                                                          Set<ProjectQueryMatchField> matchFields,
                                                          int maxResults,
                                                          GetProperty props,
                                                          boolean skipSorting,
                                                          ActiveStatusFilter statusFilter,
                                                          boolean canAdministerOnly,
                                                          Predicate<? super Project> customFilter)
    {
        // matchFields must be non-null, because contains() is called on it here and the set is
        // copied again in the superclass. The alternate text is built only for name-based fields
        // and is null otherwise.
        return new SimpleProjectQuery(context,
                                      text,
                                      (matchFields.contains(ProjectQueryMatchField.NAME)
                                              || matchFields.contains(ProjectQueryMatchField.DISPLAY_NAME))
                                                      ? ProjectQuery.getAltProjectQueryText(text)
                                                      : null,
                                      matchType,
                                      matchFields,
                                      maxResults,
                                      props,
                                      skipSorting,
                                      statusFilter,
                                      canAdministerOnly,
                                      customFilter);
    }

    // See createInstance() for description of params
    private SimpleProjectQuery(Context context, String text, String altText, TextSearchMatchType matchType,
                               Set<ProjectQueryMatchField> matchFields, int maxResults, GetProperty props,
                               boolean skipSorting, ActiveStatusFilter statusFilter, boolean canAdministerOnly,
                               Predicate<? super Project> customFilter)
    {
        // The constructor is private, so instances are created only through createInstance(),
        // which derives the alternate text.
        super(context, text, altText, matchType, matchFields, maxResults, props, skipSorting, statusFilter,
              canAdministerOnly, customFilter);
    }
}
