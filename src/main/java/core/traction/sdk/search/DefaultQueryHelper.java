/*
 * Builds the project-id ("goal") search filters and breaks a parsed search expression into an AND
 * of OR groups. getConjunctionOfDisjunctionPermutations compiles the query into an evaluator
 * function tree and walks it with a ConjunctionOfDisjunctionParser. The parser keeps a small state
 * machine (top level, inside a top-level AND, or inside an OR) and turns each OR group and each
 * lone term into one list of strings. An AND nested in an OR, or a node type other than AND, OR,
 * CONTAINS or LABEL, makes the parse throw, and the method then logs and returns an empty list.
 * The goal filters are all literal encodings on the "projectid" field.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.LiteralExtSearchFilterTerm;
import com.bralatix.sdk.search.QueryHelper;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SimpleSearchFilter;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import tsi.eval.AND;
import tsi.eval.ContentMatchingFunction;
import tsi.eval.EntryEvalFunction;
import tsi.eval.Evaluator;
import tsi.eval.LabelMatchingFunction;
import tsi.eval.OR;
import tsi.sdk.SearchExpression_;

public class DefaultQueryHelper implements QueryHelper {
	/**
	 * Filter encoding that excludes entries having any goal.
	 */
	public static final String DEFAULT_FILTER_ENCODING_NO_GOAL_ONLY_TERM;
	static {
		// The leading "-" negates a match of projectid against any range value, so the term
		// selects entries that have no project id.
		DEFAULT_FILTER_ENCODING_NO_GOAL_ONLY_TERM = "-" + SearchFilter.createLiteralEncoding("projectid",
				SearchFilter.getRangeValueAny());
	}
	public static final LiteralExtSearchFilterTerm DEFAULT_FILTER_NO_GOAL_ONLY_TERM = LiteralExtSearchFilterTerm
			.createComplexInstanceForSingleField(DEFAULT_FILTER_ENCODING_NO_GOAL_ONLY_TERM, "projectid",
					() -> i18n.core("None"));

	/**
	 * The format keeps one %s for a goal encoding; e.g. with encoding G it becomes "+((<no-goal
	 * term> AND *:*) (G))", a required group holding either the no-goal clause or G.
	 */
	public static final String DEFAULT_FILTER_ENCODING_FORMAT_SPECIFIC_OR_NO_GOAL = ("+(%s)")
			.formatted("(" + DEFAULT_FILTER_ENCODING_NO_GOAL_ONLY_TERM + " AND *:*) (%s)");

	protected static final class ConjunctionOfDisjunctionParser {
		private enum State {
			/**
			 * Before a top-level AND or a term.
			 */
			START,
			/**
			 * Within a top-level AND but outside of any top-level OR.
			 */
			AND,
			/**
			 * Within a top-level OR.
			 */
			AND_OR,
		}

		/**
		 * Each inner list is one OR group, and the outer list is implicitly ANDed.
		 */
		private final List<ArrayList<String>> andedOrTerms;
		/**
		 * Non-null only while an OR group or a lone term is being collected; addTerm writes into
		 * it.
		 */
		private ArrayList<String> currentOr;
		private State state;

		public ConjunctionOfDisjunctionParser() {
			this.andedOrTerms = new ArrayList<>();
			this.currentOr = null;
			this.state = State.START;
		}

		/**
		 * CONTAINS nodes contribute their original text and LABEL nodes their category; any other
		 * node type throws IllegalArgumentException.
		 */
		public final void parse(EntryEvalFunction f) {
			switch (f.getType()) {
			case AND:
				onAnd((AND) f);
				break;

			case OR:
				onOr((OR) f);
				break;

			case CONTAINS:
				onTerm(((ContentMatchingFunction) f).getOriginal());
				break;

			case LABEL:
				onTerm(((LabelMatchingFunction) f).getCategory());
				break;

			default:
				throw new IllegalArgumentException();
			}
		}

		/**
		 * @return The OR-groups as a list of strings with disjunction implied.
		 */
		public final List<? extends List<String>> getConjunctionOfDisjunctionPermutations() {
			// Returns the parser's own list, not a copy.
			return this.andedOrTerms;
		}

		private final void onAnd(AND and) {
			switch (this.state) {
			case START:
				// Entering the top-level AND switches to AND so nested ANDs simply recurse and
				// flatten into the same outer list; START is restored afterwards.
				this.state = State.AND;

				parse(and.getLhs());
				parse(and.getRhs());

				this.state = State.START;
				break;

			case AND:
				parse(and.getLhs());
				parse(and.getRhs());
				break;

			case AND_OR:
				// An AND inside an OR inside an AND cannot be expressed as a single OR group, so
				// it is rejected.
				throw new IllegalArgumentException("AND in OR in AND");

			default:
				break;
			}
		}

		/**
		 * Only the outermost OR opens a group, and nested ORs in the AND_OR case add to that same
		 * group, so "(a OR b) OR c" yields one group [a, b, c]; the prior state is restored when
		 * it closes.
		 */
		private final void onOr(OR or) {
			switch (this.state) {
			case START: {
				this.state = State.AND_OR;

				// this group spans the OR
				this.currentOr = new ArrayList<>();

				parse(or.getLhs());
				parse(or.getRhs());

				// add it to the AND
				this.andedOrTerms.add(this.currentOr);

				this.currentOr = null;

				this.state = State.START;
				break;
			}

			case AND: {
				this.state = State.AND_OR;

				// this group spans the OR
				this.currentOr = new ArrayList<>();

				parse(or.getLhs());
				parse(or.getRhs());

				// add it to the AND
				this.andedOrTerms.add(this.currentOr);

				this.currentOr = null;

				this.state = State.AND;
				break;
			}

			case AND_OR:
				parse(or.getLhs());
				parse(or.getRhs());
				break;

			default:
				break;
			}
		}

		/**
		 * A term outside any OR becomes its own one-element group; e.g. "a AND (b OR c)" produces
		 * [[a], [b, c]].
		 */
		private final void onTerm(String term) {
			switch (this.state) {
			case START:
			case AND: {
				// this is a lone term, so outside of any OR

				// make a throwaway group, but it's outside the OR
				this.currentOr = new ArrayList<>();
				addTerm(term);

				this.andedOrTerms.add(this.currentOr);
				this.currentOr = null;
				break;
			}

			case AND_OR:
				addTerm(term);
				break;

			default:
				break;
			}
		}

		private final void addTerm(String term) {
			this.currentOr.add(term);
		}
	}

	@Override
	public final List<? extends List<String>> getConjunctionOfDisjunctionPermutations(Context context, String query) {
		Objects.requireNonNull(query, "query");

		try {
			SearchExpression expr = context.getSdkFactory().createInfixExpression(query,
					2, context.getProjects().getAccess());
			// The cast to the implementation class is needed to reach the evaluator and its
			// function tree.
			Evaluator eval = ((SearchExpression_) expr).evaluator();

			ConjunctionOfDisjunctionParser parser = new ConjunctionOfDisjunctionParser();
			parser.parse(eval.getFunctionTree());

			return parser.getConjunctionOfDisjunctionPermutations();
		} catch (Exception e) {
			Debug.logWarning(Debug.extsearch, e,
					"Can't find a conjunction of disjunctions in the expression '" + query + "'");

			return Collections.emptyList();
		}
	}

	@Override
	public SearchFilter getFilterNoGoal() {
		return DEFAULT_FILTER_NO_GOAL_ONLY_TERM.getFilter();
	}

	@Override
	public SearchFilter getFilterSpecificGoal(TractionId goalId) {
		// The filter matches only the given goal's project id.
		return new SimpleSearchFilter(getFilterSpecificGoalEncoding(goalId));
	}

	@Override
	public SearchFilter getFilterSpecificGoalOrNoGoal(TractionId goalId) {
		// Combines the no-goal clause with the specific goal's encoding; the display label reads
		// "None or <goal>" built from localized words.
		return LiteralExtSearchFilterTerm
				.createComplexInstanceForSingleField(
						DEFAULT_FILTER_ENCODING_FORMAT_SPECIFIC_OR_NO_GOAL
								.formatted(getFilterSpecificGoalEncoding(goalId)),
						"projectid", () -> i18n.core("None") + " " + i18n.core("or") + " " + goalId)
				.getFilter();
	}

	protected String getFilterSpecificGoalEncoding(TractionId goalId) {
		// The goal's fqid is converted to a string and used as the literal projectid value.
		return SearchFilter.createLiteralEncoding("projectid", NativeTypeConversion.longToString(goalId.getFqid()));
	}
}
