package com.bralatix.sdk.search;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>A query that returns objects of particular types associated with a set of basic properties.</p>
 * 
 * <p>This interface is intended to simplify explicit implementations of queries against basic
 * property sets stored in an external database. It incorporates reasonable defaults so clients
 * only require the data directly supplied by the clients.</p>
 * 
 * <p>In particular, to derive an implementation from this class implementors should define the
 * following constants/methods, as follows:</p>
 * <dl>
 *   <dt>{@code M}</dt>
 *   <dd>An enumeration to select the text-valued properties to use for matching text</dd>
 *   <dt>{@link #getText()}</dt>
 *   <dd>return field supplied to query</dd>
 *   <dt>{@link #getAltText()}</dt>
 *   <dd>return field supplied to query</dd>
 *   <dt>{@link #getMatchFields()}</dt>
 *   <dd>may return {@link Sets#immutableEnumSet()} of values from {@code M}</dd>
 *   <dt>{@link #getStatusFilter()}</dt>
 *   <dd>return field supplied to query</dd> 
 *   <dt>{@link #getCustomFilter()}</dt>
 *   <dd>return field supplied to query</dd> 
 *   <dt>{@link #canAdministerOnly()}</dt>
 *   <dd>may return {@code false}</dd>
 * </dl>
 * 
 * <p>Clients of queries create by a subclass of this class only need to call {@code getText},
 * {@code getAltText}, {@code getMatchFields}, {@code getStatusFilter}, {@code getCustomFilter},
 * {@code canAdministerOnly} to get those values set on the query.</p>
 * 
 * <p>The {@link ForwardingHasBasicPropertiesQuery} class defines a subclass useful for
 * instrumenting the values returned as a query is performed.</p>
 * 
 * @param <T> The object type returned as results.
 * @param <M> Enumeration of names for the properties of the type to use for matching text.
 */
public interface HasBasicPropertiesQuery<T extends HasBasicProperties, M> extends SimpleSearchQuery {
	/**
	 * Text counts as present when either the main or alternate text is non-blank, that is, not
	 * only whitespace.
	 */
	@Override
	public default boolean hasText() {
		if ((StringUtils.isBlank(getText())) && (StringUtils.isBlank(getAltText()))) {
			return false;
		}
		return true;
	}
	
	@Override
	public default boolean hasRealText() {
		String text = getText();
		if (StringUtils.isNotEmpty(text)) {
			if (text.codePoints().anyMatch(REAL_QUERY_CODEPOINT_FILTER)) {
				return true;
			}
		}
		
		// See if the code points of the alternate text match and find a real one that matches.
		text = getAltText();
		if (StringUtils.isNotEmpty(text)) {
			if (text.codePoints().anyMatch(REAL_QUERY_CODEPOINT_FILTER)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public default boolean hasSubstantialText() {
		String text = getText();
		if (StringUtils.isNotEmpty(text)) {
			// The stream is lazy, so at most two accepted code points are pulled instead of
			// scanning the whole text.
			final PrimitiveIterator.OfInt codePoints = text.codePoints().filter(REAL_QUERY_CODEPOINT_FILTER).iterator();
			// See if the code points of the text match and find two real ones that matches.
			if (codePoints.hasNext()) {
				codePoints.next();
				if (codePoints.hasNext()) return true;
			}
		}
		
		// See if the code points of the alternate text match and find two real ones that matches.
		text = getAltText();
		if (StringUtils.isNotEmpty(text)) {
			final PrimitiveIterator.OfInt codePoints = text.codePoints().filter(REAL_QUERY_CODEPOINT_FILTER).iterator();
			// See if the code points of the text match and find two real ones that matches.
			if (codePoints.hasNext()) {
				codePoints.next();
				if (codePoints.hasNext()) return true;
			}
		}
		
		return false;
	}
	
	/**
	 * <p>Report the status to filter objects for each query execution.</p>
	 * 
	 * @return The status filter to apply to objects generated.
	 * 
	 */
	public ActiveStatusFilter getStatusFilter();
	
	/**
	 * <p>Does the query only include items that are modifiable from the current context?</p>
	 * 
	 * @return <code>true</code> restricts query response to administrable items.
	 */
	public boolean canAdministerOnly();
	
	/**
	 * <p>Report the custom predicate to filter objects for each query execution.</p>
	 * 
	 * <p>The custom predicate should not duplicate either {@link #getMatchFields()}
	 * or {@link #getStatusFilter()}.</p>
	 * 
	 * @return A predicate for use when filtering the objects try to create for the query.
	 */
	public Predicate<? super T> getCustomFilter();
	
	/**
	 * <p>Return the set of match fields for use in restricting the text match to
	 * a particular set of fields and to reduce calculating excess derived fields.</p>
	 * 
	 * @return an enumeration of type {@code M} identifying fields to test this against
	 * @see #getText()
	 */
	public Set<M> getMatchFields();
	
	/**
	 * <p>Return the text used to create a custom filter for text-valued properties.  The
	 * indicated text is checked against {@link #getMatchFields()} in a manner indicated
	 * by {@link #getMatchType()}.</p>
	 * 
	 * @return Text used to external database as a filter.
	 * @see #getMatchFields()
	 */
	public String getAltText();
}
