/*
 * Collects what a parsed query contains: fulltext expressions, topics and topic terms, label
 * names, entry types, authors and function types. Callers set the operator and phrase/literal
 * flags directly through public fields. Each getter returns an immutable copy, so later adds do
 * not change a list or set already handed out. requiresLiteral combines the literal flag with
 * whether the journal's fulltext index is available.
 */
package tsi.eval;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SearchExpressionList {
	private final List<String> fulltextSuppliedExpressions = new ArrayList<String>();

	/**
	 * Sets keep insertion order and drop duplicates, while the string lists below keep duplicates.
	 */
	private final Set<LabelName_> labelNames = new LinkedHashSet<LabelName_>();
	private final List<String> labelNameStrings = new ArrayList<String>();
	private final List<String> labelNameTerms = new ArrayList<String>();

	private final Set<IndexEntryType> indexEntryTypes = new LinkedHashSet<IndexEntryType>();
	private final Set<User_> authors = new LinkedHashSet<User_>();
	public boolean hasNot = false;
	public boolean hasAnd = false;
	public boolean hasOr = false;
	public boolean hasPhrase = false;
	public boolean hasLiteral = false;
	/**
	 * When this is false, addTopicTerm drops its terms silently, but addTopic still records
	 * topics.
	 */
	private boolean enableAddTopicTerm = true;
	
	private Set<FunctionType> functionTypes = EnumSet.noneOf(FunctionType.class);

	public void addFunction(FunctionType newFunctionType) {
		functionTypes.add(newFunctionType);
	}

	/**
	 * Returns true if at least one function type is in both sets, and false when either set is
	 * empty.
	 */
	public boolean hasAnyFunctions(Set<FunctionType> otherFunctionTypes) {
		if (Collections.disjoint(functionTypes, otherFunctionTypes))
			return false;
		return true;
	}

	/**
	 * Returns true when every recorded type is in the given set, so a list with no functions
	 * returns true for any argument.
	 */
	public boolean hasOnlyFunctions(Set<FunctionType> otherFunctionTypes) {
		if (otherFunctionTypes.containsAll(functionTypes))
			return true;
		return false;
	}

	public boolean hasFulltextExpressions() {
		if (fulltextSuppliedExpressions.isEmpty())
			return false;
		return true;
	}

	public List<String> getSuppliedFulltextExpressions() {
		return ImmutableList.copyOf(fulltextSuppliedExpressions);
	}

	/**
	 * The expansion runs on a fresh copy of the supplied expressions, so it cannot alter the
	 * stored list.
	 */
	public List<String> getExpandedFulltextExpressions() {
		return NativeFulltextSearchUtil.getExpandedTerms(getSuppliedFulltextExpressions());
	}

	public List<String> getTopics() {
		return ImmutableList.copyOf(labelNameStrings);
	}

	public List<String> getTopicTerms() {
		return ImmutableList.copyOf(labelNameTerms);
	}

	public Set<IndexEntryType> getIndexEntryTypes() {
		return ImmutableSet.copyOf(indexEntryTypes);
	}

	public Set<User_> getAuthors() {
		return ImmutableSet.copyOf(authors);
	}

	public Set<LabelName_> getLabelNames() {
		return ImmutableSet.copyOf(labelNames);
	}
	
	public void setEnableAddTopicTerm(boolean enableAddTopicTerm) {
		this.enableAddTopicTerm  = enableAddTopicTerm;
	}

	public void addTopicTerm(String topicTerm) {
		if (enableAddTopicTerm)
			labelNameTerms.add(topicTerm);
	}

	public void addTopic(String topic) {
		labelNameStrings.add(topic);
	}

	public void addLabelName(LabelName_ labelName) {
		labelNames.add(labelName);
	}

	public void addFulltextExpression(String fulltextExpression) {
		fulltextSuppliedExpressions.add(fulltextExpression);
	}

	public void addIndexEntryTypes(Set<? extends IndexEntryType> newIndexEntryTypes) {
		indexEntryTypes.addAll(newIndexEntryTypes);
	}
	
	public void addAuthors(Set<? extends User_> newAuthors) {
		authors.addAll(newAuthors);
	}

	/**
	 * Only the words and the flags are listed; topics, labels, entry types, authors and functions
	 * are left out.
	 */
	@Override
	public String toString() {
		String ret = "";
		ret += "Search Expression List\n";
		ret += "words = ";

		if (fulltextSuppliedExpressions != null) {
			ret += fulltextSuppliedExpressions.toString();
		} else {
			ret += "[none]";
		}

		ret += "\nhasNot = " + hasNot;
		ret += "\nhasAnd = " + hasAnd;
		ret += "\nhasOr = " + hasOr;
		ret += "\nhasPhrase = " + hasPhrase;
		ret += "\nhasLiteral = " + hasLiteral;

		return ret;
	}

	/**
	 * A literal search is needed when the query has a literal or the journal reports no fulltext
	 * index, so the result can change as the index becomes available.
	 */
	public boolean requiresLiteral() {
		// a literal search is required if 1) the query contains at least one literal or 
		// 2) no fulltext index is available
		if (hasLiteral || !Engine.journal.isFulltextIndexAvailable()) 
			return true;
		return false;
	}
}
