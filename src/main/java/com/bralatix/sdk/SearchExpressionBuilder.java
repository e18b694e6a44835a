package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.base.Joiner;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

@Beta
/**
 * Provides a builder interface for search expressions.
 */
public final class SearchExpressionBuilder {

	/**
	 * Literal string for opener of search expression grouping
	 */
	public static final String GROUP_OPEN = "(";

	public static final char GROUP_OPEN_CHAR = '(';

	/**
	 * Literal string for closer of search expression grouping
	 */
	public static final String GROUP_CLOSE = ")";

	public static final char GROUP_CLOSE_CHAR = ')';

	/**
	 * Base class for search expression operators.
	 */
	public static interface Operator {

		/**
		 * Gets the primary keyword for this operator.
		 *
		 * @link #matchesAsKeywordOrSymbol
		 */
		public String getKeyword();

		/**
		 * Gets an optional short-cut symbol for the operator.
		 * <p>
		 * <em>Note that the presence and value of this symbol does <b>NOT</b> need to be relied on,
		 * as the search parser may not support symbols at all for this operator.</em>
		 *
		 * @link #matchesAsKeywordOrSymbol
		 */
		public char getSymbol();

		/**
		 * Determines if parsing of the operator keyword is case-sensitive.
		 *
		 * @return <code>true</code> if keyword matching is case-sensitive,
		 *         <code>false</code> if keyword matching ignores case
		 */
		public default boolean isKeywordCaseSensitive() {
			// Matching ignores case unless an implementation overrides this.
			return false;
		}

		/**
		 * Determines if the specified text matches this operator, either as a keyword (ignoring case) or symbol.
		 * <p>
		 * <em>Note that the presence and value of this symbol does <b>NOT</b> need to be relied on,
		 * as the search parser may not support symbols at all for this operator.</em>
		 *
		 * @param text the text to test
		 * @return <code>true</code> if the string appears to represent this operator,
		 *         <code>false</code> otherwise
		 */
		public default boolean matchesAsKeywordOrSymbol(String text) {
			// Null or empty text never names an operator, so an empty keyword can never be
			// matched.
			if (StringUtils.isEmpty(text)) {
				return false;
			}

			final String keyword = getKeyword();
			// An exact keyword match always counts. A case-insensitive match counts only when the
			// operator is not case-sensitive. Otherwise a one-character text can still match the
			// symbol, so for OPERATOR_NOT both "not" and "!" match.
			if (!text.equals(keyword) && (isKeywordCaseSensitive() || !text.equalsIgnoreCase(keyword))) {
				if (text.length() == 1) {
					final char symbol = getSymbol();
					// A blank-space symbol means "no symbol" here. BINARY_OPERATOR_IMPLIED uses '
					// ', so it can never match by symbol, and its empty keyword never matches
					// because empty text is rejected first.
					if (symbol != ' ' && text.charAt(0) == symbol) {
						return true;
					}
				}
				return false;
			}

			return true;
		}
	}

	/**
	 * Search operators that are placed before a single operand.
	 */
	public static interface UnaryOperator extends Operator {

		/**
		 * Gets the operator text placed before the operand: the keyword if no symbol is defined, otherwise the symbol
		 * followed by a space.
		 */
		public default String getOperatorText() {
			final char symbol = getSymbol();
			// A '\0' symbol means no symbol is defined, so the keyword is written instead.
			if (symbol == '\0') {
				return getKeyword();
			}

			// With a symbol, the symbol and a trailing space are written so the operand stays
			// separate. A symbol of '!' gives "! " and getInfix("x") gives "! x".
			return String.valueOf(new char[] { symbol, ' ' });
		}

		/**
		 * Gets the infix representation of this operator applied to the expression.
		 *
		 * @param expr the expression (must not be <code>null</code> and is trimmed)
		 * @return the resulting infix search expression
		 * @throws IllegalArgumentException if the expression is null, empty or effectively blank
		 */
		public default String getInfix(String expr) {
			// The operand is trimmed and must not be blank, so an empty operand raises an
			// exception instead of leaving an operator with nothing after it.
			expr = StringUtil.trimNotBlankX(expr, "expression");
			return getOperatorText() + expr;
		}

		/**
		 * Appends only the operator text to the specified builder.
		 *
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @return the buffer
		 */
		public default StringBuilder appendInfix(StringBuilder buff) {
			// Only the operator text is written. The caller must append the operand right after
			// it.
			return buff.append(getOperatorText());
		}

		/**
		 * Appends the infix representation of this operator applied to the expression to the specified builder.
		 *
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @param expr the expression (must not be <code>null</code> and is trimmed)
		 * @return the buffer
		 * @throws IllegalArgumentException if the expression is null, empty or effectively blank
		 */
		public default StringBuilder appendInfix(StringBuilder buff, String expr) {
			expr = StringUtil.trimNotBlankX(expr, "expression");
			return buff.append(getOperatorText()).append(expr);
		}
	}

	/**
	 * Search operators that are placed between operands.
	 */
	public static interface BinaryOperator extends Operator {

		/**
		 * Gets the standard operator text placed between operands of joined expressions.
		 * <p>
		 * e.g. <code>"&nbsp;OR&nbsp;"</code>
		 */
		public String getInfixOperandSeparator();

		/**
		 * Creates a configured joiner that can be used to add operands with the infix separator.
		 *
		 * @return the new joiner instance
		 */
		public default Joiner getInfixOperandJoiner() {
			// Each call builds a new joiner around the separator. Null operands are skipped rather
			// than written out, and no separator is left behind for them.
			return StringUtil.getNullSkippingJoiner(getInfixOperandSeparator());
		}

		/**
		 * Appends joined operands to the specified builder using this operator, skipping <code>null</code> values.
		 *
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @param operands the operands to be appended, separated by operator; null entries will be skipped
		 * @return the resulting buffer
		 * @throws NullPointerException if the buffer is <code>null</code> or operands is <code>null</code>
		 *
		 * @see #join(BinaryOperator, StringBuilder, Iterable)
		 */
		public default StringBuilder appendTo(StringBuilder buff, Collection<String> operands) {
			return join(this, buff, operands);
		}
	}

	/**
	 * Unary search operators that take a single argument between grouping parentheses.
	 * <p>
	 * <em>The infix representation is "<code>FUNC( expr )</code>"</em>
	 *
	 * @param <T> the type of value supported by the operator (used for parameterization of {@link #toValueString}
	 */
	public static interface FunctionOperator<T> extends Operator {

		/**
		 * Gets the optional short-cut symbol or keyword text placed before an opening parenthesis in an infix filter
		 * expression.
		 * <p>
		 * e.g. <code>"f"</code> or <code>"#"</code>
		 */
		public default String getOperatorText() {
			// Unlike the unary form, the function symbol has no trailing space because the opening
			// parenthesis follows it directly, as in "a(".
			final char symbol = getSymbol();
			if (symbol == '\0') {
				return getKeyword();
			}

			return String.valueOf(symbol);
		}

		/**
		 * Appends the infix function representation of the expression to the specified builder, using this operator's
		 * standard keyword or symbol.
		 * <p>
		 * <em>This method uses a generic interpretation of the expression and does not validate or include the text of the
		 * passed expression beyond the parenthesized infix expression.
		 * Use of this method or {@link #getInfix} should be avoided when a more rigorous level of validation or
		 * interpretation is needed.</em>
		 *
		 * @param expr the expression to be appended (must not be <code>null</code> and is trimmed)
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @return the resulting buffer, now with the complete infix representation appended
		 * @throws IllegalArgumentException if the expression is null, empty or effectively blank
		 * @throws NullPointerException if the buffer is <code>null</code>
		 *
		 * @see #getInfix(String)
		 */
		public default StringBuilder appendInfix(StringBuilder buff, String expr) {
			return appendInfix(buff, expr, false);
		}

		/**
		 * Appends the infix representation of the expression with optional negation to the specified builder, using this
		 * operator's standard symbol.
		 * <p>
		 * If negation is desired, this is accomplished by prefixing the expression with the standard negation operator
		 * before the keyword.
		 *
		 * @param expr the expression to be appended (must not be <code>null</code> and is trimmed)
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @param negated <code>true</code> to append as the negation of the expression,
		 *        <code>false</code> to append as-is
		 * @return the resulting buffer, now with the complete infix representation appended
		 * @throws IllegalArgumentException if the expression is null, empty or effectively blank
		 * @throws NullPointerException if the buffer is <code>null</code>
		 *
		 * @see OPERATOR_NOT
		 */
		public default StringBuilder appendInfix(StringBuilder buff, String expr, boolean negated) {
			// Trimming and validation happen before anything is appended. An invalid operand
			// throws and leaves the buffer unchanged.
			expr = StringUtil.trimNotBlankX(expr, "expression");

			// The negation goes before the function name, so a negated author match is written as
			// "NOT a(bob)".
			if (negated) {
				OPERATOR_NOT.appendInfix(buff);
			}

			// This path writes the keyword, not getOperatorText(), so the symbol is not used here.
			// With an empty keyword, as for FUNCTION_PROJECT and FUNCTION_LABELNAME, only the
			// parenthesized operand is written, for example "(x)".
			final String keyword = getKeyword();
			if (StringUtils.isNotEmpty(keyword)) {
				buff.append(keyword);
			}

			// The operand is wrapped in parentheses even if it already contains its own grouping.
			// FUNCTION_AUTHOR with "bob" gives "a(bob)".
			return buff //
					.append(GROUP_OPEN_CHAR) //
					.append(expr) //
					.append(GROUP_CLOSE_CHAR); //
		}

		/**
		 * Gets the expression infix representation, using this operator's standard symbol.
		 *
		 * @param expr the expression to be appended (must not be <code>null</code> and is trimmed)
		 * @return the resulting infix search expression
		 * @throws IllegalArgumentException if the expression is null, empty or effectively blank
		 *
		 * @see #appendInfix(StringBuilder, String)
		 */
		public default String getInfix(String expr) {
			// A new builder is used for each call, so repeated calls share no state.
			return appendInfix(new StringBuilder(), expr).toString();
		}

		/**
		 * Appends the infix function representation of the specified value to the specified builder, using this operator's
		 * standard symbol.
		 * <p>
		 * <em>See {@link #toValueString(Object)} for specfics on the value string creation.</em>
		 *
		 * @param value the value to be included (must not be <code>null</code>)
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @return the resulting buffer, now with the complete infix representation appended
		 * @throws IllegalArgumentException if the value cannot be represented to a non-blank string
		 * @throws NullPointerException if the buffer is <code>null</code>
		 *
		 * @see #appendInfix(StringBuilder, String, boolean)
		 */
		public default StringBuilder appendInfixForValue(StringBuilder buff, T value) {
			return appendInfixForValue(buff, value, false);
		}

		/**
		 * Appends the infix function representation of the specified value, with optional negation, to the specified
		 * builder, using this operator's standard symbol.
		 * <p>
		 * If negation is desired, this is accomplished by prefixing the expression with the standard negation operator
		 * before the keyword.
		 * <p>
		 * <em>See {@link #toValueString(Object)} for specfics on the value string creation.</em>
		 *
		 * @param value the value to be included (must not be <code>null</code>)
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @param negated <code>true</code> to append as the negation of the value,
		 *        <code>false</code> to append as-is
		 * @return the resulting buffer, now with the complete infix representation appended
		 * @throws IllegalArgumentException if the value cannot be represented to a non-blank string
		 * @throws NullPointerException if the buffer is <code>null</code>
		 *
		 * @see #appendInfix(StringBuilder, String, boolean)
		 * @see OPERATOR_NOT
		 */
		public StringBuilder appendInfixForValue(StringBuilder buff, T value, boolean negated);

		/**
		 * Appends values from the specified collection to a buffer, separated by the specified operator, skipping
		 * <code>null</code> entries.
		 *
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @param operands the operands to be appended, separated by operator; null entries will be skipped
		 * @param joiningOperator the operator to be used for joining values (and thus separating values within functions)
		 * @param negated <code>true</code> to append as the negation of the expression,
		 *        <code>false</code> to append as-is
		 * @return the buffer
		 * @throws NullPointerException if the buffer is <code>null</code> or operands is <code>null</code>
		 *
		 * @see #appendInfix(StringBuilder, Collection, BinaryOperator)
		 */
		public StringBuilder appendInfixForValues(StringBuilder buff,
		                                          Collection<? extends T> operands,
		                                          BinaryOperator joiningOperator,
		                                          boolean negated);

		/**
		 * Gets the expression infix representation of the specified value, using this operator's standard symbol.
		 *
		 * @param value the value to be included (must not be <code>null</code>)
		 * @return the resulting infix search expression
		 * @throws IllegalArgumentException if the value cannot be represented to a non-blank string
		 *
		 * @see #appendInfixForValue(StringBuilder, Object)
		 */
		public default String getInfixForValue(T value) {
			return getInfixForValue(value, false);
		}

		/**
		 * Gets the expression infix representation of the specified value, with optional negation, using this operator's
		 * standard symbol.
		 * <p>
		 * <em>See {@link #toValueString(Object)} for specfics on the value string creation.</em>
		 *
		 * @param value the value to be included (must not be <code>null</code>)
		 * @param negated <code>true</code> to return the negation of the value, <code>false</code> to return as-is
		 * @return the resulting infix search expression
		 * @throws IllegalArgumentException if the value cannot be represented to a non-blank string
		 *
		 * @see #appendInfixForValue(StringBuilder, Object, boolean)
		 */
		public default String getInfixForValue(T value, boolean negated) {
			// The result depends on the implementation's three-argument appendInfixForValue.
			return appendInfixForValue(new StringBuilder(), value, negated).toString();
		}

		/**
		 * Gets the expression infix representation of disjunction of possible values, using the preferred disjunction
		 * operator.
		 * <p>
		 * <em>It is assumed that the operands have been sorted correctly. This method performs no sorting on behalf of the
		 * callers.</em>
		 *
		 * @param values the values to be included (must not be <code>null</code>)
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is empty
		 * @throws NullPointerException if <code>values</code> is <code>null</code>
		 *
		 * @see #getPreferredDisjunctionOperator()
		 * @see #getInfix(Collection, BinaryOperator)
		 */
		public default String getInfixForAny(Collection<String> values) {
			// The join operator comes from getPreferredDisjunctionOperator(). Operators that
			// override it, such as FUNCTION_ENTRY_TYPE, produce comma lists instead of " OR "
			// lists.
			return getInfix(values, getPreferredDisjunctionOperator(), false);
		}

		/**
		 * Gets the expression infix representation of conjunction (all join) of all values, using the AND operator.
		 * <p>
		 * <em>It is assumed that the operands have been sorted correctly. This method performs no sorting on behalf of the
		 * callers.</em>
		 *
		 * @param values the values to be included (must not be <code>null</code>)
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is empty
		 * @throws NullPointerException if <code>values</code> is <code>null</code>
		 *
		 * @see StandardBinaryOperator#AND
		 * @see #getInfix(Collection, BinaryOperator)
		 */
		public default String getInfixForAll(Collection<String> values) {
			return getInfix(values, StandardBinaryOperator.AND, false);
		}

		/**
		 * Gets the expression infix representation of the negation of disjunction of possible values, using the preferred
		 * disjunction operator.
		 * <p>
		 * <em>It is assumed that the operands have been sorted correctly. This method performs no sorting on behalf of the
		 * callers.</em>
		 *
		 * @param values the values to be included (must not be <code>null</code>)
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is empty
		 * @throws NullPointerException if <code>values</code> is <code>null</code>
		 *
		 * @see #getPreferredDisjunctionOperator()
		 * @see #getInfix(Collection, BinaryOperator)
		 */
		public default String getInfixForNone(Collection<String> values) {
			// This is the disjunction form negated as a whole, so the result reads "none of these
			// values match".
			return getInfix(values, getPreferredDisjunctionOperator(), true);
		}

		/**
		 * Gets the expression infix representation of the specified operands, using the specified joining operator.
		 *
		 * @param values the operators to be included (must not be <code>null</code>)
		 * @param joiningOperator the operator to be used for joining operands (and thus separating values within
		 *        functions)
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is empty
		 * @throws NullPointerException if <code>values</code> is <code>null</code>
		 *
		 * @see #getInfix(Collection, BinaryOperator, boolean)
		 */
		public default String getInfix(Collection<String> values, BinaryOperator joiningOperator) {
			return getInfix(values, joiningOperator, false);
		}

		/**
		 * Gets the expression infix representation of the specified operands, with optional negation, using the specified
		 * joining operator.
		 * <p>
		 * If negation is desired, this is accomplished by prefixing the expression with the standard negation operator
		 * before the keyword.
		 * <p>
		 * <em>It is assumed that the operands have been sorted correctly. This method performs no sorting on behalf of the
		 * callers.</em>
		 *
		 * @param values the operators to be included (must not be <code>null</code>)
		 * @param joiningOperator the operator to be used for joining operands (and thus separating values within
		 *        functions)
		 * @param negated <code>true</code> to return the negation of the expressions,
		 *        <code>false</code> to return as-is
		 *
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is empty
		 * @throws NullPointerException if <code>values</code> is <code>null</code>
		 *
		 * @see #appendInfix(StringBuilder, Collection, BinaryOperator, boolean)
		 * @see OPERATOR_NOT
		 */
		public String getInfix(Collection<String> values, BinaryOperator joiningOperator, boolean negated);

		/**
		 * Gets the preferred operator to use for joining values to indicate logical disjunction (and thus separating
		 * values within functions).
		 * <p>
		 * Defaults to {@link StandardBinaryOperator#OR}.
		 * <p>
		 * <em><b>Note</b> that this operator does not need to be part of the Rapid Selector specification and alternative
		 * operators (e.g. comma-separated lists) are acceptable if interpreted correctly. If filter expressions are intended
		 * to be sent through directly to the Rapid Selector, the resultant expression should be examined or otherwise
		 * prepared for the recipient to avoid potential parsing difficulties from either the client or server.</em>
		 *
		 * @return the preferred operator to use for joining with {@link #appendInfixForValues}
		 *
		 * @see #appendInfixForValues(StringBuilder, Collection, BinaryOperator, boolean)
		 * @see StandardBinaryOperator#OR
		 * @see #BINARY_OPERATOR_MULTIPLE_VALUES
		 */
		public default BinaryOperator getPreferredDisjunctionOperator() {
			// OR is the default. Subclasses may switch to BINARY_OPERATOR_MULTIPLE_VALUES when the
			// function takes a comma list.
			return StandardBinaryOperator.OR;
		}

		/**
		 * Gets the preferred operator to use for joining values to indicate logical conjunction (e.g. and).
		 * <p>
		 * Defaults to {@link StandardBinaryOperator#AND}.
		 * <p>
		 * <em><b>Note</b> that this operator does not need to be part of the Rapid Selector specification and alternative
		 * operators (e.g. comma-separated lists) are acceptable if interpreted correctly. If filter expressions are intended
		 * to be sent through directly to the Rapid Selector, the resultant expression should be examined or otherwise
		 * prepared for the recipient to avoid potential parsing difficulties from either the client or server.</em>
		 *
		 * @return the preferred operator to use for joining with {@link #appendInfixForValues}
		 *
		 * @see #appendInfixForValues(StringBuilder, Collection, BinaryOperator, boolean)
		 * @see StandardBinaryOperator#AND
		 * @see #BINARY_OPERATOR_MULTIPLE_VALUES
		 */
		public default BinaryOperator getPreferredConjunctionOperator() {
			return StandardBinaryOperator.AND;
		}

		/**
		 * Gets the search infix for a disjunction match of possible values, using the preferred disjunction operator.
		 * <p>
		 * <em>It is assumed that the operands have been sorted correctly. This method performs no sorting on behalf of the
		 * callers.</em>
		 *
		 * @param values the values to be included
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is
		 *         <code>null</code> or empty
		 *
		 * @see #getPreferredDisjunctionOperator()
		 * @see #getInfix(Collection, BinaryOperator)
		 * @see #toValueString(Object)
		 */
		public default String getInfixForAnyValue(Collection<? extends T> values) {
			// Values are converted with toValueString() by the implementation of
			// appendInfixForValues.
			return getInfixForValues(values, getPreferredDisjunctionOperator(), false);
		}

		/**
		 * Gets the search infix for a conjunction match (e.g. all) of all values, using the preferred conjunction operator.
		 * <p>
		 * <em>It is assumed that the operands have been sorted correctly. This method performs no sorting on behalf of the
		 * callers.</em>
		 *
		 * @param values the values to be included
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is
		 *         <code>null</code> or empty
		 *
		 * @see #getPreferredConjunctionOperator()
		 * @see #getInfix(Collection, BinaryOperator)
		 * @see #toValueString(Object)
		 */
		public default String getInfixForAllValues(Collection<? extends T> values) {
			return getInfixForValues(values, getPreferredConjunctionOperator(), false);
		}

		/**
		 * Gets the search infix for a negated disjunction match of possible values (e.g. no match) of a preferred
		 * disjunction operator.
		 * <p>
		 * <em>It is assumed that the operands have been sorted correctly. This method performs no sorting on behalf of the
		 * callers.</em>
		 *
		 * @param values the values to be included
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is
		 *         <code>null</code> or empty
		 *
		 * @see #getPreferredDisjunctionOperator()
		 * @see #getInfix(Collection, BinaryOperator)
		 * @see #toValueString(Object)
		 */
		public default String getInfixForNoValue(Collection<? extends T> values) {
			return getInfixForValues(values, getPreferredDisjunctionOperator(), true);
		}

		/**
		 * Gets the search infix for the specified values, using the specified joining operator.
		 *
		 * @param values the operators to be included
		 * @param joiningOperator the operator to be used for joining operands (and thus separating values within
		 *        functions)
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is
		 *         <code>null</code> or empty
		 *
		 * @see #getInfixForValues(Collection, BinaryOperator, boolean)
		 * @see #toValueString(Object)
		 */
		public default String getInfixForValues(Collection<? extends T> values, BinaryOperator joiningOperator) {
			return getInfixForValues(values, joiningOperator, false);
		}

		/**
		 * Gets the search infix for the specified values with negation, using the specified joining operator.
		 * <p>
		 * If negation is desired, this is accomplished by prefixing the expression with the standard negation operator
		 * before the keyword.
		 *
		 * @param values the operators to be included
		 * @param joiningOperator the operator to be used for joining operands (and thus separating values within
		 *        functions)
		 * @param negated <code>true</code> to return the negation of the expressions,
		 *        <code>false</code> to return as-is
		 * @return the resulting infix search expression, or <code>null</code> if <code>values</code> is
		 *         <code>null</code> or empty
		 *
		 * @see #getInfixForValues(Collection, BinaryOperator)
		 * @see #appendInfixForValues(StringBuilder, Collection, BinaryOperator, boolean)
		 * @see #toValueString(Object)
		 */
		public default String getInfixForValues(Collection<? extends T> operands,
		                                        BinaryOperator joiningOperator,
		                                        boolean negated) {

			// Null or empty input returns null before a buffer is created, so callers can treat
			// null as "no restriction".
			if (CollectionsUtil.isNullOrEmpty(operands)) {
				return null;
			}

			// Operand order is kept as given. Nothing here sorts the operands or removes
			// duplicates.
			return appendInfixForValues(new StringBuilder(), operands, joiningOperator, negated).toString();
		}

		/**
		 * Appends the infix function, with the specified values, to the specified builder, using this operator's standard
		 * symbol and displaying the operands according to the specified joining operator.
		 * <p>
		 * <em>See {@link #toValueString(T)} for specfics on the value string creation.</em>
		 *
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @param operands the operands to be appended, separated by operator; null entries will be skipped
		 * @param joiningOperator the operator to be used for joining values (and thus separating values within functions)
		 * @return the resulting buffer, now with the complete infix representation appended
		 * @throws NullPointerException if the buffer is <code>null</code> or operands is <code>null</code>
		 *
		 * @see #appendInfix(StringBuilder, String, boolean)
		 */
		public default StringBuilder appendInfix(StringBuilder buff,
		                                         Collection<String> operands,
		                                         BinaryOperator joiningOperator) {
			return appendInfix(buff, operands, joiningOperator, false);
		}

		/**
		 * Appends the infix function, with the specified values with optional negation, to the specified builder, using this
		 * operator's standard symbol and displaying the operands according to the specified joining operator.
		 * <p>
		 * If negation is desired, this is accomplished by prefixing the expression with the standard negation operator
		 * before the keyword.
		 * <p>
		 * <em>See {@link #toValueString(T)} for specfics on the value string creation.</em>
		 *
		 * @param buff the buffer to append to (must not be <code>null</code>)
		 * @param operands the operands to be appended, separated by operator; null entries will be skipped
		 * @param joiningOperator the operator to be used for joining values (and thus separating values within functions)
		 * @param negated <code>true</code> to append as the negation of the expression,
		 *        <code>false</code> to append as-is
		 * @return the resulting buffer, now with the complete infix representation appended
		 * @throws NullPointerException if the buffer is <code>null</code> or operands is <code>null</code>
		 *
		 * @see #appendInfix(StringBuilder, String, boolean)
		 * @see OPERATOR_NOT
		 */
		public StringBuilder appendInfix(StringBuilder buff,
		                                 Collection<String> operands,
		                                 BinaryOperator joiningOperator,
		                                 boolean negated);

		/**
		 * Gets the string value to be used for the specified value in search expressions.
		 * <p>
		 * <em>Note that this method should never return <code>null</code>, and that converting values into strings should
		 * occur consistently with other where possible. Otherwise, the results of filter expressions may be changable from
		 * the specified values.</em>
		 * <p>
		 * For example, if such a method is used to generate search expressions for creating a shared filter, the filter set
		 * may have a result that differ from expected or desired results when a value can be represented by multiple
		 * strings or does not have strict representation. Two examples of cases that could have this issue:
		 * <ul>
		 * <li>Dates: On a certain day, there could be multiple date values with different times of day that all represent
		 * the same day for display.</li>
		 * <li>Symbols: Times the same symbol may be duplicated between two systems since they do not exchange the database
		 * keys.</li>
		 * </ul>
		 *
		 * @param value the value to be included (must not be <code>null</code>)
		 * @return the string value for the value
		 * @throws IllegalArgumentException if the value does not uses a non-blank representation
		 */
		public String toValueString(T value);

	}

	/**
	 * Skeletal implementation for a standard search expression function operator.
	 *
	 * @see FunctionOperator
	 */
	public static abstract class AbstractFunctionOperator<T> implements FunctionOperator<T> {

		/**
		 * The keyword, symbol and case flag are fixed at construction. The case flag is reported
		 * by isKeywordCaseSensitive, which matchesAsKeywordOrSymbol consults.
		 */
		protected final String keyword;
		protected final char symbol;
		protected final boolean caseSensitive;

		public AbstractFunctionOperator(String keyword) {
			// '\0' marks "no symbol", which makes getOperatorText() fall back to the keyword.
			this(keyword, '\0');
		}

		public AbstractFunctionOperator(String keyword, char symbol) {
			this(keyword, symbol, false);
		}

		public AbstractFunctionOperator(String keyword, char symbol, boolean caseSensitive) {
			this.keyword = keyword;
			this.symbol = symbol;
			this.caseSensitive = caseSensitive;
		}

		@Override
		public final String getKeyword() {
			return this.keyword;
		}

		@Override
		public final char getSymbol() {
			return this.symbol;
		}

		@Override
		public boolean isKeywordCaseSensitive() {
			return this.caseSensitive;
		}

		@Override
		public String getInfix(Collection<String> operands, BinaryOperator joiningOperator, boolean negated) {
			// Both arguments are checked up front, so a null reports which argument was missing
			// instead of failing deeper in the stream or joiner.
			Objects.requireNonNull(operands, "operands");
			Objects.requireNonNull(joiningOperator, "joining operator");

			// The operands are copied into a list before use, so the later emptiness check and
			// join both see the same snapshot.
			return getInfixImpl(operands.stream().toList(), joiningOperator, negated);
		}

		protected final boolean isEligible(T value) {
			// Null is never eligible, so isEligibleImpl implementations may dereference the value
			// without checking it.
			if (value == null) {
				return false;
			}

			return isEligibleImpl(value);
		}

		protected boolean isEligibleImpl(T value) {
			return true;
		}

		protected final String getInfixImpl(Collection<String> operands,
		                                    BinaryOperator joiningOperator,
		                                    boolean negated) {

			// No operands means no expression. Null is returned rather than an empty "()" group.
			if (operands.isEmpty()) {
				return null;
			}

			// The negation prefix is written into the buffer before the function text is appended.
			final StringBuilder buff = new StringBuilder(100);
			if (negated) {
				OPERATOR_NOT.appendInfix(buff);
			}

			return appendInfix(buff, operands, joiningOperator).toString();
		}

		protected final StringBuilder appendInfixImpl(StringBuilder buff,
		                                              Collection<String> operands,
		                                              BinaryOperator joiningOperator,
		                                              boolean negated) {

			// This path uses getOperatorText(), so the symbol is written when one is defined.
			// FUNCTION_ENTRY_TYPE with operands "a" and "b" joined by
			// BINARY_OPERATOR_MULTIPLE_VALUES gives "t(a,b)". With the OR operator it gives "t(a
			// OR b)".
			appendNegationForInfixExpression(buff, negated)
					.append(getOperatorText()) //
					.append(GROUP_OPEN_CHAR);
			
			// Null operands are skipped by the joiner. Every other operand is written as given,
			// including empty strings.
			join(joiningOperator, buff, operands);

			// The closing parenthesis is always appended, so the group stays balanced.
			buff.append(GROUP_CLOSE_CHAR);

			return buff;
		}
	}

	/**
	 * Skeletal implementation for a standard single-value search expression function operator.
	 *
	 * @see FunctionOperator
	 */
	public static abstract class AbstractSimpleFunctionOperator<T> extends AbstractFunctionOperator<T> {

		public AbstractSimpleFunctionOperator(String keyword) {
			super(keyword);
		}

		public AbstractSimpleFunctionOperator(String keyword, char symbol) {
			super(keyword, symbol);
		}

		public AbstractSimpleFunctionOperator(String keyword, char symbol, boolean caseSensitive) {
			super(keyword, symbol, caseSensitive);
		}

		@Override
		public final StringBuilder appendInfix(StringBuilder buff,
		                                       Collection<String> operands,
		                                       BinaryOperator joiningOperator,
		                                       boolean negated) {
			return appendInfixImpl(buff, operands, joiningOperator, negated);
		}

		@Override
		public final StringBuilder appendInfixForValue(StringBuilder buff, T value, boolean negated) {
			// The value is converted first and then goes through the trimming and blank check of
			// appendInfix. A value whose string form is blank raises IllegalArgumentException.
			return this.appendInfix(buff, toValueString(value), negated);
		}

		@Override
		public final StringBuilder appendInfixForValues(StringBuilder buff,
		                                                Collection<? extends T> operands,
		                                                BinaryOperator joiningOperator,
		                                                boolean negated) {
			// All three arguments are checked before any conversion, so a failure leaves the
			// buffer untouched.
			Objects.requireNonNull(buff, "buffer");
			Objects.requireNonNull(operands, "operands");
			Objects.requireNonNull(joiningOperator, "joining operator");

			// Each value is converted with toValueString() in iteration order. The resulting list
			// is then joined inside a single function group.
			return appendInfix(buff, operands.stream() //
					.map(this::toValueString) //
					.toList(),
					joiningOperator,
					negated);
		}
	}

	/**
	 * Skeletal implementation for a search expression function operator that validates inputs before creating search
	 * expression infix strings.
	 *
	 * @see FunctionOperator
	 */
	@SuppressWarnings("unused")
	public static abstract class AbstractValidatingFunctionOperator<T> extends AbstractFunctionOperator<T> {

		public AbstractValidatingFunctionOperator(String keyword) {
			super(keyword);
		}

		public AbstractValidatingFunctionOperator(String keyword, char symbol) {
			super(keyword, symbol);
		}

		public AbstractValidatingFunctionOperator(String keyword, char symbol, boolean caseSensitive) {
			super(keyword, symbol, caseSensitive);
		}

		@Override
		public String getInfix(Collection<String> operands, BinaryOperator joiningOperator, boolean negated) {
			Objects.requireNonNull(operands, "operands");
			Objects.requireNonNull(joiningOperator, "joining operator");

			// Operands are resolved first, so no resolvable values yields null instead of an empty group.
			return getInfixForValues(getValues(operands), joiningOperator, negated);
		}

		/**
		 * Not supported by implementations; always returns <code>null</code>.
		 */
		@Override
		public final StringBuilder appendInfixForValue(StringBuilder buff, T value, boolean negated) {
			return null;
		}

		@Override
		public final StringBuilder appendInfixForValues(StringBuilder buff,
		                                                Collection<? extends T> operands,
		                                                BinaryOperator joiningOperator,
		                                                boolean negated) {
			return appendInfixImpl(buff, operands.stream() //
					.map(this::toValueString) //
					.toList(),
					joiningOperator,
					negated);
		}

		@Override
		public final StringBuilder appendInfix(StringBuilder buff,
		                                       Collection<String> operands,
		                                       BinaryOperator joiningOperator,
		                                       boolean negated) {
			// The operand strings are first resolved into typed values by getValues(). The group
			// therefore contains only the values that the implementation could resolve.
			return appendInfixForValues(buff, getValues(operands), joiningOperator, negated);
		}

		/**
		 * Implementations decide which operand strings survive, in what order, and whether
		 * duplicates collapse.
		 */
		protected abstract Collection<T> getValues(Collection<String> operands);
	}

	/**
	 * Base implementation for standard single-value function operators.
	 *
	 * @see FunctionOperator
	 */
	public static class StringFunctionOperator extends AbstractSimpleFunctionOperator<String> {

		public StringFunctionOperator(String keyword) {
			super(keyword);
		}

		public StringFunctionOperator(String keyword, char symbol) {
			super(keyword, symbol);
		}

		public StringFunctionOperator(String keyword, char symbol, boolean caseSensitive) {
			super(keyword, symbol, caseSensitive);
		}

		/**
		 * Creates a string representation of the value for use in a search expression.
		 * <p>
		 * The specified value may be <code>null</code>, and this method should convert this to an empty string, NOT a null
		 * reference.
		 *
		 * @param value the value to be searched for
		 * @return the string value for the expression
		 *
		 * @see StringUtils#defaultString(String)
		 */
		@Override
		public final String toValueString(String value) {
			// Null becomes an empty string, so this conversion never returns null.
			return StringUtils.defaultString(value);
		}
	}

	/**
	 * Filter operator for integer-based values.
	 *
	 * @see FunctionOperator
	 */
	public static final class StandardIntegerFunctionOperator extends AbstractSimpleFunctionOperator<Integer> {

		public StandardIntegerFunctionOperator(String keyword) {
			super(keyword);
		}

		public StandardIntegerFunctionOperator(String keyword, char symbol) {
			super(keyword, symbol);
		}

		public StandardIntegerFunctionOperator(String keyword, char symbol, boolean caseSensitive) {
			super(keyword, symbol, caseSensitive);
		}

		/**
		 * Creates a string representation of the value for use in a search expression.
		 * <p>
		 * The specified value may be <code>null</code>, and this method should convert this to an empty string, NOT a null
		 * reference.
		 *
		 * @param value the value to be searched for
		 * @return the string value for the expression
		 *
		 * @see StringUtils#defaultString(String)
		 */
		@Override
		public final String toValueString(Integer value) {
			// Null becomes an empty string instead of the text "null".
			if (value == null) {
				return "";
			}

			return value.toString();
		}
	}

	/**
	 * Filter operator for {@link Project} values
	 *
	 * @see FunctionOperator
	 */
	public static final class StandardProjectFunctionOperator extends AbstractSimpleFunctionOperator<Project> {

		public StandardProjectFunctionOperator(String keyword) {
			super(keyword);
		}

		public StandardProjectFunctionOperator(String keyword, char symbol) {
			super(keyword, symbol);
		}

		public StandardProjectFunctionOperator(String keyword, char symbol, boolean caseSensitive) {
			super(keyword, symbol, caseSensitive);
		}

		/**
		 * Creates a string representation of the {@link Project} for use in a search expression.
		 *
		 * @param value the value to be searched for (must not be <code>null</code>)
		 * @return the string value for the expression
		 */
		@Override
		public final String toValueString(Project value) {
			// The value must not be null; the project is rendered in its Rapid Selector form.
			return value.getRapidSelectorFormat();
		}

		@Override
		protected final boolean isEligibleImpl(Project value) {
			// Only projects reporting themselves as valid are eligible. Null is excluded earlier
			// by isEligible.
			return value.isValid();
		}
	}

	/**
	 * Filter operator for {@link LabelName} values
	 *
	 * @see FunctionOperator
	 */
	public static final class StandardLabelNameFunctionOperator extends AbstractSimpleFunctionOperator<LabelName> {

		public StandardLabelNameFunctionOperator(String keyword) {
			super(keyword);
		}

		public StandardLabelNameFunctionOperator(String keyword, char symbol) {
			super(keyword, symbol);
		}

		public StandardLabelNameFunctionOperator(String keyword, char symbol, boolean caseSensitive) {
			super(keyword, symbol, caseSensitive);
		}

		/**
		 * Creates a string representation of the {@link LabelName} for use in a search expression.
		 *
		 * @param value the value to be searched for (must not be <code>null</code>)
		 * @return the string value for the expression
		 */
		@Override
		public final String toValueString(LabelName value) {
			return value.getRapidSelectorFormat();
		}

		@Override
		protected final boolean isEligibleImpl(LabelName value) {
			return value.isValid();
		}
	}

	/**
	 * Filter operator for {@link User} values
	 *
	 * @see FunctionOperator
	 */
	public static final class StandardUserFunctionOperator extends AbstractSimpleFunctionOperator<User> {

		public StandardUserFunctionOperator(String keyword) {
			super(keyword);
		}

		public StandardUserFunctionOperator(String keyword, char symbol) {
			super(keyword, symbol);
		}

		public StandardUserFunctionOperator(String keyword, char symbol, boolean caseSensitive) {
			super(keyword, symbol, caseSensitive);
		}

		/**
		 * Creates a string representation of the {@link User} for use in a search expression.
		 *
		 * @param value the value to be searched for (must not be <code>null</code>)
		 * @return the string value for the expression
		 */
		@Override
		public final String toValueString(User value) {
			// The user's name is used as the search value, so getAuthorExpression gives the form
			// "a(name)".
			return value.getName();
		}

		@Override
		protected final boolean isEligibleImpl(User value) {
			return value.isValid();
		}
	}

	/**
	 * The NOT logical operator.
	 */
	public static final UnaryOperator OPERATOR_NOT = new UnaryOperator() {

		@Override
		public final String getKeyword() {
			return "NOT";
		}

		@Override
		public final char getSymbol() {
			return '!';
		}

		@Override
		public final String getOperatorText() {
			// This override always writes the keyword and a space, so negations read "NOT x" and
			// never "! x". The '!' symbol only matters when matching input text.
			return getKeyword() + " ";
		}
	};

	/**
	 * Standard binary operators.
	 */
	public enum StandardBinaryOperator implements BinaryOperator {

		AND("AND", '&'),
		OR("OR", '|');

		private final String keyword;
		private final String operandSeparator;
		private final char shortKeyword;
		private final String shortOperandSeparator;

		StandardBinaryOperator(String keyword, char shortKeyword) {
			this.keyword = keyword;
			this.shortKeyword = shortKeyword;
			// The separators are built once here. AND gives " AND " and OR gives " OR ".
			this.operandSeparator = " " + keyword + " ";
			// The short separator is stored but not returned by getInfixOperandSeparator(), so
			// joined output always uses the keyword form.
			this.shortOperandSeparator = " " + shortKeyword + " ";
		}

		@Override
		public final String getKeyword() {
			return this.keyword;
		}

		@Override
		public final char getSymbol() {
			return this.shortKeyword;
		}

		@Override
		public final String getInfixOperandSeparator() {
			return this.operandSeparator;
		}
	}

	/**
	 * The operator for joining implied values.
	 * <p>
	 * Implied values represent an ordered collection where the order may have significance but the source does not
	 * define a logical joining operator. This operator is specified to represent that the display values should
	 * appear adjacent to each other, separated by a space.
	 */
	public static final BinaryOperator BINARY_OPERATOR_IMPLIED = new BinaryOperator() {

		@Override
		public final String getKeyword() {
			return "";
		}

		@Override
		public final char getSymbol() {
			return ' ';
		}

		@Override
		public final String getInfixOperandSeparator() {
			// A single space places operands next to each other with no logical keyword, so "a"
			// and "b" give "a b".
			return " ";
		}
	};

	/**
	 * The standard infix operator for joining multiple values.
	 * <p>
	 * Values are separated by a comma; the keyword is that of {@link StandardBinaryOperator#OR}.
	 */
	public static final BinaryOperator BINARY_OPERATOR_MULTIPLE_VALUES = new BinaryOperator() {

		@Override
		public final String getKeyword() {
			// It shares the OR keyword, so typed "OR" or "or" matches this operator too. Its own
			// symbol ',' also matches.
			return StandardBinaryOperator.OR.getKeyword();
		}

		@Override
		public final char getSymbol() {
			return ',';
		}

		@Override
		public final String getInfixOperandSeparator() {
			// No spaces around the comma, so "a" and "b" give "a,b".
			return ",";
		}
	};

	public static final FunctionOperator<String> FUNCTION_ENTRY = //
			new StringFunctionOperator("entry", 'e');

	public static final FunctionOperator<String> FUNCTION_ITEM = //
			new StringFunctionOperator("item", 'i');

	public static final FunctionOperator<String> FUNCTION_CONTENT = //
			new StringFunctionOperator("c", 'c', true);

	@SuppressWarnings("unused")
	public static final FunctionOperator<String> FUNCTION_CONTENT_CASE_SENSITIVE = //
			new StringFunctionOperator("c", 'c', true);

	public static final FunctionOperator<Integer> ITEM_NUMBER = //
			new StandardIntegerFunctionOperator("number", 'n');

	@SuppressWarnings("unused")
 	public static final FunctionOperator<Integer> ITEM_ID = //
			new StandardIntegerFunctionOperator("id");

	public static final FunctionOperator<Project> FUNCTION_PROJECT = //
			new StandardProjectFunctionOperator("");

	public static final FunctionOperator<User> FUNCTION_AUTHOR = //
			new StandardUserFunctionOperator("a", 'a');

	public static final FunctionOperator<User> FUNCTION_UPDATE_AUTHOR = //
			new StandardUserFunctionOperator("u", 'u');

	public static final FunctionOperator<LabelName> FUNCTION_LABELNAME = //
			new StandardLabelNameFunctionOperator("");

	public static final FunctionOperator<String> FUNCTION_ENTRY_TYPE = //
			new StringFunctionOperator("t", 't') {

				@Override
				public final BinaryOperator getPreferredDisjunctionOperator() {
					// Entry types are listed with commas, so getInfixForAnyValue of "a" and "b"
					// gives "t(a,b)".
					return BINARY_OPERATOR_MULTIPLE_VALUES;
				}
			};

	/**
	 * Filter function for index entry types, supporting {@link IndexEntryType} values.
	 * <p>
	 * <b>Note:</b> The implied join operator for this multi-value filter function is OR, but it uses the standard
	 * {@link #BINARY_OPERATOR_MULTIPLE_VALUES} operator instead the {@link StandardBinaryOperator#OR OR keyword}.
	 *
	 * @see StandardBinaryOperator#OR
	 */
	public static final FunctionOperator<IndexEntryType> FUNCTION_INDEX_ENTRY_TYPE = //
			new AbstractValidatingFunctionOperator<>("x", 'x') {

				@Override
				public final String toValueString(IndexEntryType value) {
					// Null maps to null, which the null-skipping joiner leaves out of multi-value
					// groups.
					if (value == null) {
						return null;
					}

					return value.getName();
				}

				@Override
				public final BinaryOperator getPreferredDisjunctionOperator() {
					return BINARY_OPERATOR_MULTIPLE_VALUES;
				}

				@Override
				protected final Collection<IndexEntryType> getValues(Collection<String> operands) {
					// Null names and names the factory cannot resolve are dropped. A LinkedHashSet
					// removes duplicate types and keeps the first-seen order. Names "a", "zz" and
					// "a", with "zz" unknown, leave one type.
					return operands.stream() //
							.filter(Objects::nonNull) //
							.map(ServerConfiguration.getInstance().getIndexEntryTypeFactory()::getIndexEntryType)
							.filter(Objects::nonNull) //
							.collect(Collectors.toCollection(LinkedHashSet::new));
				}
			};

	public static final FunctionOperator<SearchFilter> FUNCTION_FILTER = //
			new AbstractSimpleFunctionOperator<>("f", 'f') {

				@Override
				public final String toValueString(SearchFilter value) {
					// Null maps to null, which the null-skipping joiner leaves out of joined
					// groups.
					if (value == null) {
						return null;
					}

					return value.getEncoding();
				}
			};

	/**
	 * Appends joined operands to the specified builder using the specified operator, skipping <code>null</code>
	 * values.
	 * <p>
	 *
	 * @param operator the operator to be used for joining the operands
	 * @param buff the buffer to append to (must not be <code>null</code>)
	 * @param operands the stream to have its operands appended using the operator; null entries will be skipped
	 * @return the buffer
	 * @throws NullPointerException if the buffer is <code>null</code> or operands is <code>null</code>
	 */
	public static final StringBuilder join(BinaryOperator operator, StringBuilder buff, Stream<String> operands) {
		// The check names the missing argument. The stream's iterator can be consumed only once,
		// so the same stream cannot be joined twice.
		Objects.requireNonNull(operands, "operands");
		operator.getInfixOperandJoiner().appendTo(buff, operands.iterator());
		return buff;
	}

	/**
	 * Appends joined operands to the specified builder using the specified operator, skipping <code>null</code>
	 * values.
	 * <p>
	 *
	 * @param operator the operator to be used for joining the operands
	 * @param buff the buffer to append to (must not be <code>null</code>)
	 * @param operands the iterable with operands to be appended, joined by the operator; null entries will be skipped
	 * @return the buffer
	 * @throws NullPointerException if the buffer is <code>null</code> or operands is <code>null</code>
	 */
	public static final StringBuilder join(BinaryOperator operator, StringBuilder buff, Iterable<String> operands) {
		Objects.requireNonNull(operands, "operands");
		// Iteration order decides the output order. For a set without a defined order, the output
		// order is not fixed.
		operator.getInfixOperandJoiner().appendTo(buff, operands);
		return buff;
	}

	/**
	 * Appends joined operands to the specified builder using the specified operator, skipping <code>null</code>
	 * values.
	 * <p>
	 *
	 * @param operator the operator to be used for joining the operands
	 * @param buff the buffer to append to (must not be <code>null</code>)
	 * @param operands the iterator with operands to be appended, joined by the operator; null entries will be skipped
	 * @return the buffer
	 */
	public static final StringBuilder join(BinaryOperator operator, StringBuilder buff, Iterator<String> operands) {
		operator.getInfixOperandJoiner().appendTo(buff, operands);
		return buff;
	}

	/**
	 * Gets a string containing joined operands with use, using the specified operator, skipping <code>null</code>
	 * values.
	 * <p>
	 *
	 * @param operator the operator to be used for joining the operands (must not be <code>null</code>)
	 * @param operands the iterable with operands to be appended, joined by the operator; null entries will be skipped
	 * @return the joined string
	 * @throws NullPointerException if the operator is <code>null</code> or operands is <code>null</code>
	 */
	public static final String getJoined(BinaryOperator operator, Iterable<String> operands) {
		// Null operands are skipped. An empty iterable gives an empty string, not null.
		return operator.getInfixOperandJoiner().join(operands);
	}

	/**
	 * Gets a string containing joined operands with use, using the specified operator, skipping <code>null</code>
	 * values.
	 * <p>
	 *
	 * @param operator the operator to be used for joining the operands (must not be <code>null</code>)
	 * @param operands the iterator with operands to be appended, joined by the operator; null entries will be skipped
	 * @return the joined string
	 * @throws NullPointerException if the operator is <code>null</code> or operands is <code>null</code>
	 */
	public static final String getJoined(BinaryOperator operator, Iterator<String> operands) {
		return operator.getInfixOperandJoiner().join(operands);
	}

	/**
	 * Attempts to parse a prefix search expression from the specified text.
	 *
	 * @param jrequest the JournalRequest providing the context
	 * @param prefixSearchExpressionText the text to be parsed, maybe blank (<code>null</code>, empty or effectively
	 *        blank) for an empty or global search expression
	 * @return the search expression, <code>null</code> if blank or not valid
	 */
	public static final SearchExpression createSearchExpressionFromPrefixSafe(CJournalRequest jrequest,
	                                                                          String prefixSearchExpressionText) {
		try {
			// Both blank text and invalid text end as null here. Callers cannot tell an empty
			// search from a rejected one.
			return createSearchExpressionFromPrefix(jrequest, prefixSearchExpressionText);
		} catch (InvalidSearchException e) {
			// The failure is logged with the offending text and then swallowed.
			Debug.logWarning(Debug.sdk, e, "The prefix search expression " + prefixSearchExpressionText + " does not seem to be valid");
			return null;
		}
	}

	/**
	 * Attempts to parse a prefix search expression from the specified text.
	 *
	 * @param jrequest the JournalRequest providing the context
	 * @param prefixSearchExpressionText the text to be parsed, maybe blank (<code>null</code>, empty or effectively
	 *        blank) for an empty or global search expression
	 * @return the search expression <code>null</code> if blank
	 * @throws InvalidSearchException if the expression is not valid
	 */
	public static final SearchExpression createSearchExpressionFromPrefix(CJournalRequest jrequest,
	                                                                      String prefixSearchExpressionText) throws InvalidSearchException {
		// This checks the request before reading its context and projects.
		Objects.requireNonNull(jrequest, "journal request");

		return createSearchExpressionFromPrefix(jrequest.getContext(), jrequest.getProjects(), prefixSearchExpressionText);
	}

	/**
	 * Attempts to parse a prefix search expression from the specified text.
	 *
	 * @param context the context providing the SDK factory
	 * @param projects the projects for the search expression
	 * @param prefixSearchExpressionText the text to be parsed, maybe blank (<code>null</code>, empty or effectively
	 *        blank) for an empty or global search expression
	 * @return the search expression <code>null</code> if blank
	 * @throws InvalidSearchException if the expression is not valid
	 */
	public static final SearchExpression createSearchExpressionFromPrefix(Context context,
	                                                                      Set<? extends Project> projects,
	                                                                      String prefixSearchExpressionText) throws InvalidSearchException {
		Objects.requireNonNull(context, "Context");

		// Blank text means a global search, represented as null rather than an empty parsed
		// expression.
		if (StringUtils.isBlank(prefixSearchExpressionText)) {
			return null;
		}

		return context.getSdkFactory().createPrefixExpression(prefixSearchExpressionText, projects);
	}

	/**
	 * Attempts to parse an infix search expression from the specified text.
	 *
	 * @param jrequest the JournalRequest providing the context
	 * @param infixSearchExpressionText the text to be parsed, maybe blank (<code>null</code>, empty or effectively
	 *        blank) for an empty or global search expression
	 * @return the search expression, <code>null</code> if blank or not valid
	 */
	public static final SearchExpression createSearchExpressionFromInfixSafe(CJournalRequest jrequest,
	                                                                         String infixSearchExpressionText) {
		try {
			// Both blank text and invalid text end as null here. Callers cannot tell an empty
			// search from a rejected one.
			return createSearchExpressionFromInfix(jrequest, infixSearchExpressionText);
		} catch (InvalidSearchException e) {
			Debug.logWarning(Debug.sdk, e, "The infix search expression "
					+ infixSearchExpressionText
					+ " does not seem to be valid");
			return null;
		}
	}

	/**
	 * Attempts to parse an infix search expression from the specified text.
	 *
	 * @param jrequest the JournalRequest providing the context
	 * @param infixSearchExpressionText the text to be parsed, maybe blank (<code>null</code>, empty or effectively
	 *        blank) for an empty or global search expression
	 * @return the search expression, <code>null</code> if blank or not valid
	 */
	public static final SearchExpression createSearchExpressionSafe(CJournalRequest jrequest, String infixSearchExpressionText) {
		try {
			// This behaves the same as createSearchExpressionFromInfixSafe: invalid text is logged
			// and null returned.
			return createSearchExpressionFromInfix(jrequest, infixSearchExpressionText);
		} catch (InvalidSearchException e) {
			Debug.logWarning(Debug.sdk, e, "The infix search expression "
					+ infixSearchExpressionText
					+ " does not seem to be valid");
			return null;
		}
	}

	/**
	 * Attempts to parse an infix search expression from the specified text.
	 *
	 * @param jrequest the JournalRequest providing the context
	 * @param infixSearchExpressionText the text to be parsed, maybe blank (<code>null</code>, empty or effectively
	 *        blank) for an empty or global search expression
	 * @return the search expression <code>null</code> if blank
	 * @throws InvalidSearchException if the expression is not valid
	 */
	public static final SearchExpression createSearchExpressionFromInfix(CJournalRequest jrequest,
	                                                                     String infixSearchExpressionText) throws InvalidSearchException {
		Objects.requireNonNull(jrequest, "journal request");

		// Blank text returns null before the request's context or projects are read.
		if (StringUtils.isBlank(infixSearchExpressionText)) {
			return null;
		}

		return createSearchExpressionFromInfix(jrequest.getContext(), jrequest.getProjects(), infixSearchExpressionText);
	}

	/**
	 * Attempts to parse an infix search expression from the specified text.
	 *
	 * @param context the context providing the SDK factory
	 * @param projects the projects for the search expression
	 * @param infixSearchExpressionText the text to be parsed, maybe blank (<code>null</code>, empty or effectively
	 *        blank) for an empty or global search expression
	 * @return the search expression <code>null</code> if blank
	 * @throws InvalidSearchException if the expression is not valid
	 */
	public static final SearchExpression createSearchExpressionFromInfix(Context context,
	                                                                     Set<? extends Project> projects,
	                                                                     String infixSearchExpressionText) throws InvalidSearchException {
		Objects.requireNonNull(context, "Context");

		// Repeated here so that callers passing a context directly get the same blank-means-null
		// rule.
		if (StringUtils.isBlank(infixSearchExpressionText)) {
			return null;
		}

		// second-form (infix) syntax
		return context.getSdkFactory().createInfixExpression(infixSearchExpressionText, 2, projects);
	}

	/**
	 * Creates a search expression function expression for a user.
	 *
	 * @param author the author to match
	 * @return the infix search expression
	 * @throws IllegalArgumentException if user is not valid
	 *
	 * @see FUNCTION_AUTHOR
	 */
	public static final String getAuthorExpression(User author) {
		// A null author fails when its name is read; no expression is produced.
		return FUNCTION_AUTHOR.getInfixForValue(author);
	}

	/**
	 * Creates a search expression function expression for a user's name, allowing for unverified user name values.
	 *
	 * @param authorNameOrEmail the author value to match (must not be <code>null</code>, empty or effectively blank)
	 * @return the infix search expression
	 * @throws IllegalArgumentException if no value is specified
	 *
	 * @see #getAuthorExpressionByNameOrEmail(String)
	 * @see FUNCTION_AUTHOR
	 */
	public static final String getAuthorExpressionByNameOrEmail(String authorNameOrEmail) {
		// The raw text is used as is, trimmed and checked for blankness, and no lookup against
		// known users is made.
		return FUNCTION_AUTHOR.getInfix(authorNameOrEmail);
	}

	/**
	 * Creates an OR-grouped search expression function expression for multiple users.
	 *
	 * @param authors the authors to match
	 * @return the infix search expression, or <code>null</code> if no authors are provided
	 *
	 * @see FUNCTION_AUTHOR
	 */
	public static final String getAnyAuthorExpression(Set<? extends User> authors) {
		// Null or empty sets return null, meaning no author restriction.
		if (CollectionsUtil.isNullOrEmpty(authors)) {
			return null;
		}

		return FUNCTION_AUTHOR.getInfixForAnyValue(authors);
	}

	/**
	 * Creates an OR-grouped search expression function expression for multiple users by name or email. Supports
	 * users without a matching local account (by name only).
	 *
	 * @param authorNamesOrEmails the author values to match; <code>null</code> entries are skipped
	 * @return the infix search expression or <code>null</code> if no values are specified
	 * @throws NullPointerException if the set is <code>null</code>
	 *
	 * @see FUNCTION_AUTHOR
	 */
	public static final String getAnyAuthorExpressionByNameOrEmail(Set<String> authorNamesOrEmails) {
		// A null set throws NullPointerException, while an empty set returns null. Null names
		// inside the set are skipped by the joiner.
		return FUNCTION_AUTHOR.getInfixForAny(authorNamesOrEmails);
	}

	/**
	 * Creates a search expression function expression for a project to match only items of the project.
	 *
	 * @param project the project to match
	 * @return the infix search expression
	 * @throws IllegalArgumentException if project is not valid
	 *
	 * @see FUNCTION_PROJECT
	 */
	public static final String getProjectExpression(Project project) {
		return FUNCTION_PROJECT.getInfixForValue(project);
	}

	/**
	 * Get a multi-project search expression function expression for multiple projects to match only the specified
	 * projects.
	 *
	 * @param includesAllProjects <code>true</code> if search includes all projects available
	 * @param projects the projects to be included
	 * @return the infix search expression or <code>null</code> if search includes all projects or no projects are
	 *         specified
	 *
	 * @see FUNCTION_PROJECT
	 */
	public static final String getAnyProjectExpression(boolean includesAllProjects, Set<? extends Project> projects) {
		// When every project is included, no project clause is needed, so null is returned and the
		// set is ignored.
		if (includesAllProjects) {
			return null;
		}

		// An empty or null project set also yields null through getInfixForValues.
		return FUNCTION_PROJECT.getInfixForAnyValue(projects);
	}

	/**
	 * Wraps the expression in grouping parentheses.
	 *
	 * @param expr the expression to be grouped (must not be <code>null</code> and is trimmed)
	 * @return the grouped expression
	 * @throws IllegalArgumentException if the expression is null, empty or effectively blank
	 */
	public static final String getParenthesizedExpression(String expr) {
		expr = StringUtil.trimNotBlankX(expr, "expression");
		// The operand is trimmed and rejected if blank. "a OR b" becomes "(a OR b)".
		return GROUP_OPEN + expr + GROUP_CLOSE;
	}

	/**
	 * Gets an infix search expression for a negation of a second-form search expression (an infix search
	 * expression).
	 *
	 * @param expr the expression to be negated (must not be <code>null</code> and is trimmed)
	 * @param negated <code>true</code> to return the negation of the expression,
	 *        <code>false</code> to return as -is
	 * @return the resulting infix search expression
	 * @throws IllegalArgumentException if <code>expr</code> is null, empty or effectively blank
	 */
	public static final String applyNegationForInfixExpression(String expr, boolean negated) {
		expr = StringUtil.trimNotBlankX(expr, "expression");

		if (negated) {
			// "x" becomes "NOT x". The expression is not parenthesized, so a compound operand
			// needs grouping first to negate it as a whole.
			return OPERATOR_NOT.getInfix(expr);
		}

		return expr;
	}

	/**
	 * Appends the infix negation operator, with optional negation, to the specified builder.
	 *
	 * @param buff the buffer to append to
	 * @param negated <code>true</code> to append the negation operator,
	 *        <code>false</code> to leave the buffer as-is
	 * @return the buffer
	 *
	 * @see OPERATOR_NOT
	 */
	public static final StringBuilder appendNegationForInfixExpression(StringBuilder buff, boolean negated) {
		if (negated) {
			// Only the operator text is appended. The caller must follow it with the operand.
			return OPERATOR_NOT.appendInfix(buff);
		}
		return buff;
	}

	/**
	 * Gets an infix search expression for a grouping of the additional search expressions, joined and wrapped in
	 * parentheses. If an empty list is provided, <code>null</code> is returned.
	 * <p>
	 * <em>It is assumed that the operands have been sorted correctly. This method performs no sorting on behalf of
	 * the callers.</em>
	 *
	 * @param operands the operands to be joined and grouped in parentheses
	 * @param joiningOperator the operator to be used for joining the operands (must not be <code>null</code>)
	 * @return the grouped infix search expression or <code>null</code> if there are no operands
	 * @throws NullPointerException if {@link operands} is <code>null</code> or <code>joiningOperator</code> is
	 *         <code>null</code>
	 *
	 * @see #join(BinaryOperator, StringBuilder, Iterable)
	 */
	public static final String getParenthesizedExpression(Iterable<String> operands, BinaryOperator joiningOperator) {
		return getParenthesizedExpression(operands, joiningOperator, false);
	}

	/**
	 * Gets an infix search expression for a grouping of the additional search expressions, joined and wrapped in
	 * parentheses. If an empty list is provided, <code>null</code> is returned.
	 * <p>
	 * If negation is desired, this is accomplished by prefixing the expression with the standard negation operator
	 * before the keyword.
	 * <p>
	 * <em>It is assumed that the operands have been sorted correctly. This method performs no sorting on behalf of
	 * the callers.</em>
	 *
	 * @param operands the operands to be joined and grouped in parentheses
	 * @param joiningOperator the operator to be used for joining the operands (must not be <code>null</code>)
	 * @param negated <code>true</code> to return the negation of the expressions,
	 *        <code>false</code> to return as -is
	 * @return the grouped infix search expression or <code>null</code> if there are no operands
	 * @throws NullPointerException if {@link operands} is <code>null</code> or <code>joiningOperator</code> is
	 *         <code>null</code>
	 *
	 * @see #join(BinaryOperator, StringBuilder, Iterable)
	 */
	public static final String getParenthesizedExpression(Iterable<String> operands,
	                                                      BinaryOperator joiningOperator,
	                                                      boolean negated) {
		Objects.requireNonNull(operands, "operands");
		Objects.requireNonNull(joiningOperator, "joining operator");

		// The buffer is created first but only filled after the emptiness check.
		final StringBuilder buff = new StringBuilder(100);
		final Iterator<String> iter = operands.iterator();
		// The emptiness check comes before any text is written, so no operands returns null and
		// never "()" or a bare "NOT ". The same iterator is passed on, so the first element is not
		// lost.
		if (!iter.hasNext()) {
			return null;
		}

		// The negation goes outside the group, as in "NOT (a OR b)".
		if (negated) {
			OPERATOR_NOT.appendInfix(buff);
		}

		buff.append(GROUP_OPEN_CHAR);
		// Null operands are skipped. If every operand is null, the result is "()".
		join(joiningOperator, buff, iter);
		buff.append(GROUP_CLOSE_CHAR);

		return buff.toString();
	}

	/**
	 * Creates a search expression function expression for index entry type IDs to match only entries of those types.
	 *
	 * @param indexTypeNames the index entry type IDs to include
	 * @return the infix search expression or <code>null</code> if no types specified
	 */
	public static final String getIndexEntryTypesExpression(Collection<String> indexTypeNames) {
		return getIndexEntryTypesExpression(indexTypeNames, false);
	}

	/**
	 * Creates a search expression function expression for index entry type IDs to match or ignore those types.
	 *
	 * @param indexTypeNames the index entry type IDs
	 * @param negated <code>false</code> to include entries with the types, <code>true</code> to exclude entries with
	 *        the types
	 * @return the infix search expression or <code>null</code> if no types specified
	 */
	public static final String getIndexEntryTypesExpression(Collection<String> indexTypeNames, boolean negated) {
		// Null or empty input returns null before any type lookup.
		if (CollectionsUtil.isNullOrEmpty(indexTypeNames)) {
			return null;
		}

		// Names are resolved to known types. Unknown names and duplicates are dropped before the
		// comma-joined group is built.
		return FUNCTION_INDEX_ENTRY_TYPE.getInfix(indexTypeNames, BINARY_OPERATOR_MULTIPLE_VALUES, negated);
	}

	/**
	 * Creates a search expression function expression for index entry types to match only entries of those types.
	 *
	 * @param indexTypes the index entry types to include
	 * @return the infix search expression or <code>null</code> if no types specified
	 */
	public static final String getIndexEntryTypesExpression(Set<IndexEntryType> indexTypes) {
		return getIndexEntryTypesExpression(indexTypes, false);
	}

	/**
	 * Creates a search expression function expression for index entry types to match or ignore those types.
	 *
	 * @param indexTypes the index entry types
	 * @param negated <code>false</code> to include entries with the types, <code>true</code> to exclude entries with
	 *        the types
	 * @return the infix search expression or <code>null</code> if no types specified
	 */
	public static final String getIndexEntryTypesExpression(Set<IndexEntryType> indexTypes, boolean negated) {
		// A null or empty set returns null through getInfixForValues.
		return FUNCTION_INDEX_ENTRY_TYPE.getInfixForValues(indexTypes, BINARY_OPERATOR_MULTIPLE_VALUES, negated);
	}

	/**
	 * Creates a search expression for a SearchFilter set existence filter.
	 *
	 * @param searchFilterName the name of the filter
	 * @param searchFilterValue the filter value
	 * @return the infix search expression
	 * @throws IllegalArgumentException if name and value does not represent a valid existence filter
	 *
	 * @see SearchFilter#createExistenceFilter(String, String)
	 * @see SearchFilter#createEncoding(String, String)
	 */
	public static final String getFilterExpression(String searchFilterName, String searchFilterValue) {
		// The name and value are encoded first. The encoding is then trimmed, must not be blank,
		// and is wrapped as "f(...)".
		return FUNCTION_FILTER.getInfix(SearchFilter.createEncoding(searchFilterName, searchFilterValue));
	}

	/**
	 * Creates a search expression for a SearchFilter set existance filter.
	 *
	 * @param searchFilterName the name of the filter
	 * @param searchFilterValue the filter value
	 * @return the infix search expression
	 * @throws IllegalArgumentException if name and value does not represent a valid existence filter
	 *
	 * @see SearchFilter#createEncoding(String, int)
	 * @see SearchFilter#createExistenceFilter(String, int)
	 */
	@SuppressWarnings("unused")
	public static final String getFilterExpression(String searchFilterName, int searchFilterValue) {
		return FUNCTION_FILTER.getInfix(SearchFilter.createEncoding(searchFilterName, searchFilterValue));
	}

	/**
	 * Creates a search expression for a SearchFilter set existence filter.
	 *
	 * @param searchFilterName the name of the filter
	 * @param searchFilterValue the filter value
	 * @return the infix search expression
	 * @throws IllegalArgumentException if name is <code>null</code>, empty or effectively blank
	 *
	 * @see SearchFilter#createExistenceFilter(String, boolean)
	 * @see SearchFilter#createEncoding(String, boolean)
	 */
	@SuppressWarnings("unused")
	public static final String getFilterExpression(String searchFilterName, boolean searchFilterValue) {
		return FUNCTION_FILTER.getInfix(SearchFilter.createEncoding(searchFilterName, searchFilterValue));
	}

	/**
	 * Creates a search expression for a SearchFilter set existance filter.
	 *
	 * @param searchFilterName the name of the filter
	 * @param searchFilterValues the filter values (may be <code>null</code> or empty)
	 * @return the infix search expression
	 * @throws IllegalArgumentException if name and values does not represent a valid existence filter
	 *
	 * @see SearchFilter#createAnyEncoding(String, Collection)
	 */
	@SuppressWarnings("unused")
	public static final String getFilterAnyExpression(String searchFilterName, Collection<String> searchFilterValues) {
		return FUNCTION_FILTER.getInfix(SearchFilter.createAnyEncoding(searchFilterName, searchFilterValues));
	}

	/**
	 * Creates a search expression for a SearchFilter from the specified object.
	 *
	 * @param searchFilter the search filter object (not null, must be valid)
	 * @return the search expression for the filter
	 *
	 * @see #getFilterExpression(String)
	 */
	@SuppressWarnings("unused")
	public static final String getFilterExpression(SearchFilter searchFilter) {
		// The filter's own encoding becomes the operand. A null filter converts to null, which the
		// blank check then rejects with IllegalArgumentException.
		return FUNCTION_FILTER.getInfixForValue(searchFilter);
	}

	/**
	 * Creates a search expression for a SearchFilter from the specified encoding.
	 *
	 * @param searchFilterEncoding the encoded search filter (not null or empty)
	 * @return the search expression for the filter
	 *
	 * @see SearchFilter#createFilterSet(String)
	 */
	public static final String getFilterExpression(String searchFilterEncoding) {
		// The encoding is used as is, apart from trimming and the blank check.
		return FUNCTION_FILTER.getInfix(searchFilterEncoding);
	}

	/**
	 * Returns the search string representing incomplete status.
	 *
	 * @return the search expression
	 */
	public static final String getIncompleteStatusFilterSearchExpression() {
		// The filter value is the label text returned by i18n.core for this key, so the produced
		// expression carries whatever text that lookup gives.
		final String TODO = i18n.core("taskform_completion_status_label_option_text_todo");
		return getFilterExpression("tododone", TODO);
	}

	/**
	 * Returns the search string representing complete status.
	 *
	 * @return the search expression
	 */
	public static final String getCompleteStatusFilterSearchExpression() {
		final String DONE = i18n.core("taskform_completion_status_label_option_text_done");
		return getFilterExpression("tododone", DONE);
	}
}
