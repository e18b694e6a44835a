package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.token.EntryField;

/**
 * A {@code SearchFilterTerm} is a single search filter term entry that is part of a larger {@link SearchFilter}. A {@code SearchFilterTerm} is an object of a
 * {@link SearchFilter} embodying a filter in the form {@code <name><matchtype><value>}. For example, {@code createdby.name=jdoe} would
 * have a name of {@code createdby.name}, a match type of {@code "="} and a value of {@code "jdoe"}. {@code SearchFilterTerm} objects are meant
 * to be immutable.
 */
@SDL(tag = "search.filter.term")
public interface SearchFilterTerm
{

    /**
     * Returns the name of the filter term. For example, {@code "createdby.name"}, {@code status}, etc.
     * 
     * @return The name of this search filter term.
     */
    public String getName();

    /**
     * Returns the {@link TractionProperty#getDbFieldName() Solr field name} of the {@link TractionProperty} that is represented by this search filter term.
     * 
     * @return The field name of this search filter term.
     */
    public String getFieldName();

    /**
     * Returns the localized display name of the field name of this search filter term.
     * 
     * @return The display name of this search filter term.
     */
    public String getFieldDisplayName();

    /**
     * Returns the value to be searched for.
     *
     * <p>Note that this value is provided exactly as the caller provides it. It is NOT necessarily the value that is actually used for searching; for
     * example, in the case of a filename search filter term, the value returned here is simply the given filename String, not the converted regular
     * expression that should be used to actually test the filename String. Use {@link #getSearchValue()} to get the actual value that should be used to
     * perform the search.
     *
     * @return The entered value to be searched for.
     *
     * @see #getSearchValue()
     */
    public String getValue();

    /**
     * Get a user-suitable string representation of the value of this filter term.
     * 
     * @param context
     *            A Context in which to perform any necessary "lookups" (i.e. queries to select the specified user, etc.) or other related tasks necessary to
     *            generate the formatted string representation.
     * @return The user-suitable string representation of the value of this filter term.
     */
    public String getFormattedValue(Context context);

    /**
     * Get the encoding of this filter term, using native conventions.
     * 
     * @return The encoding of this filter term using native conventions.
     * @see #getSearchValue()
     */
    public String getEncoding();

    /**
     * Returns the text to be searched for.
     *
     * <p>The returned value may differ from the value returned by {@link #getValue() getValue()}, for example by having leading or trailing white space
     * removed or escaped character sequences unescaped.
     *
     * @return The actual text that should be searched for.
     *
     * @see #getValue()
     */
    @SDL(ignore = true)
    public String getSearchValue();

    /**
     * Returns the wildcard mode that is to be applied to the {@link #getSearchValue() search value} of this term.
     *
     * @return The wildcard mode that is to be applied for the value.
     */
    @SDL(ignore = true)
    public SearchQuery.WildcardMode getWildcardMode();

    /**
     * Returns the type of matching that should be performed on {@link String search values}.
     *
     * @return The type of {@link String} matching that should be performed.
     */
    @SDL(ignore = true)
    public TextSearchMatchType getSuggestedTextSearchMatchType();

    /**
     * Returns whether text-based {@link #getSuggestedTextSearchMatchType() matching tests} against the associated search value is case sensitive.
     *
     * @return {@code true} if the search is to be case-sensitive; otherwise {@code false}. A case insensitive comparison is the default.
     */
    @SDL(ignore = true)
    public default boolean isCaseSensitive()
    {
        // The default case-insensitive answer is what SearchFilterProcessor's blob matching
        // assumes, since it never consults this method.
        return false;
    }

    /**
     * Returns the {@link EntryField} that is associated with this {@code SearchFilterTerm}'s {@link #getName() name}.
     *
     * @return The {@link EntryField}, or null if the name does not apply to an {@code EntryField}.
     *
     * @see #toEntryFieldSearchFilterTerm(boolean)
     */
    @SDL(ignore = true)
    public EntryField getEntryField();

    /**
     * Returns an equivalent {@code EntryFieldSearchFilterTerm} based on this {@code SearchFilterTerm}, using default values for any {@code EntryField}
     * properties that must be specified that are not available in the {@code SearchFilterTerm} itself.
     *
     * @param context
     *            The context in which the operation is being performed.
     *
     * @param defaultSubproject
     *            The default subproject to use; this is used when the {@link #getValue()} does not specify an explicit subproject
     *
     * @return The equivalent instance; null is returned if {@link #getName()} does not correspond to a known {@code EntryField}.
     *
     * @see #getEntryField()
     */
    @SDL(ignore = true)
    public EntryFieldSearchFilterTerm toEntryFieldSearchFilterTerm(Context context, boolean defaultSubproject);

    /**
     * Returns an equivalent {@code EntryFieldSearchFilterTerm} based on this {@code SearchFilterTerm}, using the current process's {@link Context} as the
     * default, using default values for any {@code EntryField} properties that must be specified that are not available in the {@code SearchFilterTerm} itself.
     *
     * @param defaultSubproject
     *            The default subproject to use; this is used when the {@link #getValue()} does not specify an explicit subproject
     *
     * @return The equivalent instance; null is returned if {@link #getName()} does not correspond to a known {@code EntryField}.
     *
     * @see #getEntryField()
     */
    @SDL(ignore = true)
    public EntryFieldSearchFilterTerm toEntryFieldSearchFilterTerm(boolean defaultSubproject);
}
