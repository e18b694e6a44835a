package com.bralatix.sdk.search;

import com.google.common.collect.Sets;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class used to implement custom {@link SearchFilter}-based filtering in {@link PushingIndexBuilder} instances.
 *
 * <p>Implementations of {@link PushingIndexBuilder} should use the concrete implementation of the {@code SearchFilterProcessor} for the
 * {@link SearchFilter} in which the caller is interested to test each candidate {@link Proxy} (or any other custom object) in {@link #test(Object)}.
 * The {@code #test(Object)} implementation will call {@link #getSearchFilter()} to obtain the caller's {@link SearchFilter} and then iterate through
 * the {@link SearchFilterTerm}s within, calling {@link #matches(SearchFilterTerm, Object)} to test each one against the candidate value. The
 * implementation of {@code #matches} uses {@link #getValue(String, Object)} to extract the value associated with the property of the candidate value
 * identified by the given {@link SearchFilterTerm#getName() name} from the term. In other words, the implementation of {@code #getValue} is used to
 * convert the given term name into an underlying property value of the given candidate value. Given this property value, {@code #matches} then uses
 * logic specific to the underlying type of the property value (e.g. {@link #matchesInt(SearchFilterTerm, int)},
 * {@link #matchesUser(SearchFilterTerm, User)}, etc.) to test the current {@link SearchFilterTerm} against the underlying property value.
 */
public abstract class SearchFilterProcessor<T>
        implements Predicate<T>
{
    /**
     * Constant predicate that should be returned from {@link #createTestFromBlobSafe(String, boolean)} when a call to {@link #createTestFromBlob(String, boolean)}
     * fails.
     */
    private static final Predicate<String> ALWAYS_TRUE = s -> true;

    /**
     * Safely transforms a {@code blob} pattern into a predicate that tests values for matches against the blob pattern.
     *
     * <p>Values that do not match the blob pattern do not pass the test.
     *
     * <p>The blob pattern uses wildcard characters {@literal *} and {@literal ?}.
     *
     * <p>If the wildcard pattern is invalid and cannot be transformed into the predicate, a constant predicate that simply accepts all values is returned.
     *
     * @param blob The {@code blob} pattern to match
     *
     * @param caseSensitive {@code true} for a case-sensitive match; {@code false} for a case-insensitive match
     *
     * @return The predicate; never null.
     *
     * @see #createTestFromBlob(String, boolean)
     */
    public static final Predicate<String> createTestFromBlobSafe(final String blob, final boolean caseSensitive)
    {
        // Any RuntimeException from pattern building, such as from a null blob, is turned into a
        // warning, and the filter then matches every value instead of failing the search.
        try{
            return createTestFromBlob(blob, caseSensitive);
        }
        catch(RuntimeException e){
            Debug.logWarning(Debug.file, e, "Failed to convert blob file name spec '" + blob + " to a regular expression Pattern");
            return ALWAYS_TRUE;
        }
    }

    /**
     * Transforms a {@code blob} pattern into a predicate that tests values for matches against the blob pattern.
     *
     * <p>Values that do not match the blob pattern do not pass the test.
     *
     * <p>The blob pattern uses wildcard characters {@literal *} and {@literal ?}.
     *
     * @param blob The {@code blob} pattern to match
     *
     * @param caseSensitive {@code true} for a case-sensitive match; {@code false} for a case-insensitive match
     *
     * @return The predicate; never null.
     *
     * @throws RuntimeException
     *             if the {@code blob} pattern is invalid.
     *
     * @see #createTestFromBlobSafe(String, boolean)
     */
    public static final Predicate<String> createTestFromBlob(final String blob, final boolean caseSensitive)
    {
        // A lone "*" skips regex compilation; only that exact string takes this path, while "**"
        // still compiles to a pattern.
        if(blob.equals("*")){
            return ALWAYS_TRUE;
        }
        else{
            final Pattern pattern = createPatternFromBlob(blob, caseSensitive);
            // matches() needs the whole value to fit the pattern, so "*.txt" accepts "a.txt" but
            // not "a.txt.bak".
            return s -> pattern.matcher(s).matches();
        }
    }

    /**
     * Generates a regular expression pattern from a {@code blob} pattern.
     * 
     * <p>The blob pattern uses wildcard characters {@literal *} and {@literal ?}.
     *
     * @param blob The {@code blob} pattern from which the regular expression should be generated.
     * @param caseSensitive {@code true} for a case-sensitive match; {@code false} for a case-insensitive match
     *
     * @return The compiled regular expression pattern.
     * @throws RuntimeException
     *             if the {@code blob} pattern is invalid.
     * @see #createTestFromBlob(String, boolean)
     * @see #createTestFromBlobSafe(String, boolean)
     */
    public static final Pattern createPatternFromBlob(final String blob, final boolean caseSensitive)
    {
        // Every character other than '*' and '?' is quoted, so characters such as '.', '(' or '+'
        // match literally.
        StringBuilder regex = new StringBuilder();
        for (char c : blob.toCharArray()) {
            if (c == '*') regex.append(".*"); // Translate '*' to REGEX equivalent
            else if (c == '?') regex.append(".{1}"); // Translate '?' to REGEX equivalent
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        String useBlobPattern = regex.toString();

        if(caseSensitive){
            return Pattern.compile(useBlobPattern);
        }
        else{
            return Pattern.compile(useBlobPattern, Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * Caches a mapping of search pattern strings to predicates that can be used to test costly blob patterns against a series of file names.
     */
    private final ConcurrentMap<String, Predicate<String>> blob2matcher = new ConcurrentHashMap<String, Predicate<String>>();

    /**
     * Tests the given candidate value against the underlying {@link SearchFilter} as expected by callers of this class and any of its
     * subclasses.
     *
     * <p>The test is performed by iterating through the {@link SearchFilterTerm}s within the {@link SearchFilter} and for each filter term, calling
     * {@link #matches(SearchFilterTerm, Object)}.
     *
     * @param candidate
     *            The configured {@link Proxy} value against which the
     *            configured filter is to be tested.
     *
     * @return {@code true} if the given value matches the internally configured filter; otherwise {@code false} if the given value does not match
     *         the internally configured filter.
     */
    @Override
    public final boolean test(T candidate)
    {
        // The result depends on both the join type and the order of terms, because evaluation
        // stops at the first term that settles the outcome.
        final SearchFilter filter = this.getSearchFilter();
        final SearchFilter.Type filterType = filter.getType();
        for(SearchFilterTerm term : filter.getFilterTerms()){
            switch(filterType){
            case ALL:
                // ALL fails as soon as one term fails. Later terms are never evaluated, so
                // getValue() is not called for them.
                if( !this.matches(term, candidate))
                    return false;
                break;
            case ANY:
                if(this.matches(term, candidate))
                    return true;
                break;
            case NONE:
                // NONE fails as soon as one term matches.
                if(this.matches(term, candidate))
                    return false;
                break;
            default:
                // Ignored
                break;
            }
        }
        // Reached only if no term settled the result. With no terms, ALL and NONE accept the
        // candidate and ANY rejects it.
        switch(filterType){
        case ALL:
        case NONE:
            return true;
        case ANY:
            return false;
        default:
            return true;
        }
    }

    /**
     * Returns the {@link SearchFilter} that is being used by this processor to test candidate values.
     * 
     * @return The {@link SearchFilter} that is being used by this processor to test candidate values.
     */
    protected abstract SearchFilter getSearchFilter();

    /**
     * Determines whether the actual value of the given {@link SearchFilterTerm#getName() filter term attribute} for the given {@code candidate} actually
     * matches with the {@link SearchFilterTerm#getSearchValue() search value} in the {@link SearchFilterTerm}.
     *
     * <p>This method uses the {@link #getValue(String, Object)} implementation to fetch the property value of the configured {@code candidate}'s property
     * identified by the given filter term's name. The actual value type of the retrieved value is then used to determine which of the {@code #matchesXXXXX}
     * methods is called to perform the actual test.
     *
     * @param term
     *            The filter term to test against the given {@code candidate}.
     *
     * @param candidate
     *            The configured {@link Proxy} value against which the
     *            given filter {@link SearchFilterTerm term} is to be tested.
     *
     * @return {@code true} if the filter value matches the actual value of the given term's name from the given {@code candidate}; otherwise
     *         {@code false} if the filter value does not match the actual value of the given term's name from the given {@code candidate}.
     */
    protected boolean matches(SearchFilterTerm term, T candidate)
    {
        Object value;
        try{
            // Any exception from getValue() makes this term not match rather than aborting the
            // filter. Under NONE that counts in the candidate's favour.
            value = this.getValue(term.getName(), candidate);
        }
        catch(RuntimeException e){
            Debug.logError(e, "Failed to get value for " + term.getName() + " for " + candidate);
            return false;
        }
        catch(Exception e){
            Debug.logWarning(Debug.file, e, "Failed to get value for " + term.getName() + " for " + candidate);
            return false;
        }
        // The order matters: null is checked first, and the specific types come before
        // matchesOther(), which only sees values none of these branches took.
        if(value == null)
            return this.matchesNull(term);
        else if(value instanceof String)
            return this.matchesString(term, (String)value);
        else if(value instanceof Boolean)
            return this.matchesBoolean(term, (Boolean)value);
        else if(value instanceof Integer)
            return this.matchesInt(term, (Integer)value);
        else if(value instanceof Long)
            return this.matchesLong(term, (Long)value);
        else if(value instanceof Float)
            return this.matchesDouble(term, (Float)value);
        else if(value instanceof Double)
            return this.matchesDouble(term, (Double)value);
        else if(value instanceof User)
            return this.matchesUser(term, (User)value);
        else if(value instanceof Project)
            return this.matchesProject(term, (Project)value);
        else if(value instanceof TractionId)
            return this.matchesTractionId(term, (TractionId)value);
        else
            return this.matchesOther(term, value);
    }

    /**
     * A hook that allows subclasses to extract a value associated with the property of the given {@code candidate} identified by the given {@code name}.
     *
     * @param name
     *            The name of the property of the given {@code candidate} whose
     *            value is needed.
     *
     * @param candidate
     *            The underlying {@link Proxy} or related object (or some other
     *            custom object in the case of extensions or subclasses of
     *            this class) from which the properly value is to be retrieved.
     *
     * @return The value of the property of the given {@code candidate} that is identified by the given {@code name}.
     */
    protected abstract Object getValue(String name, T candidate)
            throws Exception;

    /**
     * Determines whether a null actual value matches the configured search value from the given {@code term}.
     *
     * @param term
     *            The search term holding the configured search value that is to
     *            be used to test against the actual value.
     * @return {@code true} if a null actual value matches the configured filter value; otherwise {@code false} if a null filter value does not match.
     */
    protected boolean matchesNull(SearchFilterTerm term)
    {
        // A missing value matches only an empty or whitespace-only search value.
        if(StringUtils.isBlank(term.getSearchValue()))
            return true;
        else
            return false;
    }

    /**
     * Determines whether the given actual value matches the configured search value from the given {@code term}.
     *
     * @param term
     *            The search term holding the configured search value that is to be used to test against the actual value.
     * @param value
     *            The actual value.
     * @return {@code true} if the actual value matches the configured filter value; otherwise {@code false} if the actual value does not match.
     */
    protected boolean matchesString(SearchFilterTerm term, String value)
    {
        // This term name alone gets wildcard blob matching; all other string terms use the term's
        // suggested match type, case-insensitively.
        if("filename_blob".equals(term.getName())){
            return this.matchesBlobPattern(term, value);
        }
        else{
            final TextSearchMatchType matchType = term.getSuggestedTextSearchMatchType();
            return matchType.matches(value, term.getSearchValue(), false);
        }
    }

    /**
     * Determines whether the given {@code fileName} matches the {@link SearchFilterTerm#getSearchValue() search text} configured in the given {@code term}.
     *
     * <p>The test is performed using the blob file name matching rules of Traction whereby wildcard characters {@literal *} and {@literal ?} can be
     * embedded in the value in order to match one or more arbitrary characters and exactly one character respectively.
     *
     * @param term
     *            The filter to be used to check whether the given {@code fileName} matches.
     * @param fileName
     *            The file name to be tested.
     * @return {@code true} if the given {@code fileName} matches the search text configured in {@code term}.
     *
     * @see #createTestFromBlob(String, boolean)
     */
    protected final boolean matchesBlobPattern(SearchFilterTerm term, String fileName)
    {
        // createTestFromBlob() is relatively expensive so the resulting tester is lazily created and cached within the blob2matcher map
        return this.blob2matcher.computeIfAbsent(term.getSearchValue(), this::createTestFromBlob).test(fileName);
    }

    /**
     * Determines whether the given actual value matches the configured search value from the given {@code term}.
     *
     * @param term
     *            The search term holding the configured search value that is to be used to test against the actual value.
     * @param value
     *            The actual value.
     * @return {@code true} if the actual value matches the configured filter value; otherwise {@code false} if the actual value does not match.
     */
    protected boolean matchesBoolean(SearchFilterTerm term, boolean value)
    {
        // An unparseable search value becomes false, so it matches actual false values.
        final boolean searchValue = NativeTypeConversion.stringToBoolean(term.getSearchValue(), false);
        if(searchValue == value){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Determines whether the given actual value matches the configured search value from the given {@code term}.
     *
     * @param term
     *            The search term holding the configured search value that is to be used to test against the actual value.
     * @param value
     *            The actual value.
     * @return {@code true} if the actual value matches the configured filter value; otherwise {@code false} if the actual value does not match.
     */
    protected boolean matchesInt(SearchFilterTerm term, int value)
    {
        // MIN_VALUE marks an unparseable search value, so such a term never matches; a literal
        // search for Integer.MIN_VALUE cannot match either.
        final int searchValue = NativeTypeConversion.stringToInt(term.getSearchValue(), Integer.MIN_VALUE);
        if(searchValue == Integer.MIN_VALUE){
            return false;
        }
        else if("status".equals(term.getName())){
            // Status terms are compared as sets of status bits, not as numbers.
            return this.matchesStatusMask(term.getSuggestedTextSearchMatchType(), searchValue, value);
        }
        else{
            switch(term.getSuggestedTextSearchMatchType()){
            case EXACT:
                return searchValue == value;
            case PREFIX:
                // For numbers, PREFIX means "less than" and SUFFIX means "greater than". For
                // example, search 10 with PREFIX accepts 9 but not 10.
                return value < searchValue;
            case SUFFIX:
                return value > searchValue;
            default:
                return searchValue == value;
            }
        }
    }

    /**
     * Determines whether the given actual value matches the configured search value from the given {@code term}.
     *
     * @param term
     *            The search term holding the configured search value that is to be used to test against the actual value.
     * @param value
     *            The actual value.
     * @return {@code true} if the actual value matches the configured filter value; otherwise {@code false} if the actual value does not match.
     */
    protected boolean matchesLong(SearchFilterTerm term, long value)
    {
        // Long.MIN_VALUE plays the same role as MIN_VALUE does in matchesInt(), marking an
        // unparseable search value.
        final long searchValue = NativeTypeConversion.stringToLong(term.getSearchValue(), Long.MIN_VALUE);
        if(searchValue == Long.MIN_VALUE){
            return false;
        }
        switch(term.getSuggestedTextSearchMatchType()){
        case EXACT:
            return searchValue == value;
        case PREFIX:
            return value < searchValue;
        case SUFFIX:
            return value > searchValue;
        default:
            return searchValue == value;
        }
    }

    /**
     * Determines whether the given actual value matches the configured search value from the given {@code term}.
     *
     * @param term
     *            The search term holding the configured search value that is to be used to test against the actual value.
     * @param value
     *            The actual value.
     * @return {@code true} if the actual value matches the configured filter value; otherwise {@code false} if the actual value does not match.
     */
    protected boolean matchesDouble(SearchFilterTerm term, double value)
    {
        // NaN marks an unparseable search value. Float values reach here widened to double, so an
        // exact compare with a decimal such as 0.1 may fail.
        final double searchValue = NativeTypeConversion.stringToDouble(term.getSearchValue(), Double.NaN);
        if(Double.isNaN(searchValue)){
            return false;
        }
        switch(term.getSuggestedTextSearchMatchType()){
        case EXACT:
            return searchValue == value;
        case PREFIX:
            return value < searchValue;
        case SUFFIX:
            return value > searchValue;
        default:
            return searchValue == value;
        }
    }

    /**
     * Determines whether the given actual value matches the configured search value from the given {@code term}.
     *
     * @param term
     *            The search term holding the configured search value that is to be used to test against the actual value.
     * @param user
     *            The actual value.
     * @return {@code true} if the actual value matches the configured filter value; otherwise {@code false} if the actual value does not match.
     */
    protected boolean matchesUser(SearchFilterTerm term, final User user)
    {
        // Test the name first
        if(this.matchesString(term, user.getName()))
            return true;
        else if(this.matchesInt(term, user.getId()))
            return true;
        else
            return false;
    }

    /**
     * Determines whether the given actual value matches the configured search value from the given {@code term}.
     *
     * @param term
     *            The search term holding the configured search value that is to be used to test against the actual value.
     * @param project
     *            The actual value.
     * @return {@code true} if the actual value matches the configured filter value; otherwise {@code false} if the actual value does not match.
     */
    protected boolean matchesProject(SearchFilterTerm term, final Project project)
    {
        // Test the name first
        if(this.matchesString(term, project.getName()))
            return true;
        else if(this.matchesInt(term, project.getId()))
            return true;
        else
            return false;
    }

    /**
     * Determines whether the given actual value matches the configured search value from the given {@code term}.
     *
     * @param term
     *            The search term holding the configured search value that is to be used to test against the actual value.
     * @param id
     *            The actual value.
     * @return {@code true} if the actual value matches the configured filter value; otherwise {@code false} if the actual value does not match.
     */
    protected boolean matchesTractionId(SearchFilterTerm term, final TractionId id)
    {
        // Test the name first
        if(this.matchesString(term, id.getName()))
            return true;
        else if(this.matchesLong(term, id.getFqid()))
            return true;
        else
            return false;
    }

    /**
     * Determines whether the given actual value matches the configured search value from the given {@code term} for any actual value that doesn't have a
     * type-specific matching method.
     *
     * <p>The actual value is converted to a string and {@link #matchesString(SearchFilterTerm, String)} is used to perform the matching test.
     *
     * @param term
     *            The search term holding the configured search value that is to
     *            be used to test against the actual value.
     * @param value
     *            The actual value; never null.
     * @return {@code true} if the actual value matches the configured filter value; otherwise {@code false} if the actual value does not match.
     */
    protected boolean matchesOther(SearchFilterTerm term, Object value)
    {
        // Any object that is not one of the types handled above, such as an enum or a collection,
        // is matched by its toString() text.
        return this.matchesString(term, value.toString());
    }

    /**
     * Tests the actual status value <code>statusMask</code> against the value specified in <code>searchStatusMask</code> according to <code>matchType</code>.
     *
     * @param matchType
     *            The type of match
     * @param searchStatusMask
     *            The user-configured status value.
     * @param statusMask
     *            The actual status value of the TC entry in question.
     * @return {@code true} if the actual <code>statusMask</code> matches the value specified in <code>searchStatusMask</code> according to
     *            <code>matchType</code>; otherwise {@code false} if it does not.
     */
    protected boolean matchesStatusMask(TextSearchMatchType matchType, int searchStatusMask, int statusMask)
    {
        // EXACT requires every searched status to be present in the actual mask, so extra actual
        // statuses are allowed. Every other match type accepts any overlap.
        final Set<Status> searchStatuses = Status.statusMaskToStatuses(searchStatusMask);
        final Set<Status> statuses = Status.statusMaskToStatuses(statusMask);
        switch(matchType){
        case EXACT:
            return statuses.containsAll(searchStatuses);
        default:
            // With a search mask of no statuses, the intersection is empty and this branch never
            // matches, while EXACT always matches.
            return !Sets.intersection(statuses, searchStatuses).isEmpty();
        }
    }

    /**
     * Creates a predicate that can be used to test strings against the given wildcard {@code blob} pattern.
     *
     * <p>The default implementation delegates to {@link #createTestFromBlobSafe(String, boolean)} with a case-insensitive comparison.
     *
     * @param blob
     *            The {@code blob} pattern to match
     * @return The predicate; never null.
     * @see #createTestFromBlob(String, boolean)
     * @see #createTestFromBlobSafe(String, boolean)
     */
    protected Predicate<String> createTestFromBlob(final String blob)
    {
        // The processor-level default is case-insensitive, and it ignores the term's own
        // isCaseSensitive().
        return createTestFromBlobSafe(blob, false);
    }
}
