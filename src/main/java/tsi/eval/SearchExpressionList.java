/*
 * Accumulates what a parse of a full text query expression finds, through add methods and public
 * flags that callers write as they walk the expression. Readers get immutable copies, so later
 * additions never show up in a list or set already handed out. Set-valued fields keep their first
 * insertion order and drop duplicates, while list-valued ones keep every addition in order. The
 * function types recorded by addFunction drive the hasAnyFunctions and hasOnlyFunctions checks.
 * requiresLiteral combines the literal flag with the journal's current full text index state.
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

/** Collect the results of parsing performed on a full text expression query.*/
public class SearchExpressionList {
  
  /**
   * A list, so repeated expressions are kept, and in the order they were added.
   */
  private final List<String> fulltextSuppliedExpressions = new ArrayList<String>();
  /**
   * LinkedHashSet drops a repeated label name but keeps first-insertion order, which the
   * ImmutableSet copy in getLabelNames preserves.
   */
  private final Set<LabelName_> labelNames = new LinkedHashSet<LabelName_>();
  private final List<String> labelNameStrings = new ArrayList<String>();
  private final List<String> labelNameTerms = new ArrayList<String>();
  private final Set<IndexEntryType> indexEntryTypes = new LinkedHashSet<IndexEntryType>();
  private final Set<User_> authors = new LinkedHashSet<User_>();
  
  /**
   * These flags are written directly by callers; toString reads every one of them, and
   * requiresLiteral also reads hasLiteral.
   */
  public boolean hasNot = false;
  public boolean hasAnd = false;
  public boolean hasOr = false;
  public boolean hasPhrase = false;
  public boolean hasLiteral = false;
  
  
  /**
   * When false, addTopicTerm discards its argument silently; addTopic and the other adders are not
   * affected.
   */
  private boolean enableAddTopicTerm = true; 
  
  public SearchExpressionList() {
    super();
  }
  
  private final Set<FunctionType> functionTypes = EnumSet.noneOf(FunctionType.class);
  
  public void addFunction(FunctionType newFunctionType) { functionTypes.add(newFunctionType); }
  
  /** Return true if the entry search has any expression of a type in the argument. */
  public boolean hasAnyFunctions(Set<FunctionType> otherFunctionTypes) { 
    // Example: recorded {PROJECT} and argument {PROJECT, X} share PROJECT, so the result is true;
    // if either set is empty the result is false.
    if (Collections.disjoint(functionTypes, otherFunctionTypes)) return false;
    return true;
  }
  
  /** For an entry eval, return true if each entry search expression is of a type in the argument. 
   * */
  public boolean hasOnlyFunctions(Set<FunctionType> otherFunctionTypes) {
    // With no recorded functions, containsAll of an empty set is true, so this returns true for
    // any argument, even an empty one.
    if (otherFunctionTypes.containsAll(functionTypes)) return true;
    return false;
  }
  
  public boolean hasFulltextExpressions() {
    return fulltextSuppliedExpressions.isEmpty() ? false : true;
  }
  
  /** Return the full text search terms supplied by the search engine user. */
  public List<String> getSuppliedFulltextExpressions() {
    // Guava's copyOf rejects null elements, so a null passed to addFulltextExpression makes this
    // call throw.
    return ImmutableList.copyOf(fulltextSuppliedExpressions);
  }
  
  /** Return the expanded terms of the return value of 
   * getSuppliedFulltextExpressions(). */
  public List<String> getExpandedFulltextExpressions() {
    // The expansion is recomputed from a fresh copy on every call; nothing is cached.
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
  
  public Set<? extends User_> getAuthors() {
    return ImmutableSet.copyOf(authors);
  }
  
  public Set<? extends LabelName_> getLabelNames() {
    return ImmutableSet.copyOf(labelNames);
  }
  
  public void setEnableAddTopicTerm(boolean enableAddTopicTerm) {
    this.enableAddTopicTerm = enableAddTopicTerm;
  }
  
  public void addTopicTerm(String topicTerm) {
    if(enableAddTopicTerm) {
      labelNameTerms.add(topicTerm);
    }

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
   * Only the supplied full text expressions and the five flags are printed; topics, label names,
   * authors, entry types and function types are left out.
   */
  @Override public String toString() {
    String ret = "";
    ret += "Search Expression List\n";
    ret += "words = ";
    if (!fulltextSuppliedExpressions.isEmpty()) {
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

  /** Return true if either hasLiteral is true or no full text index is available. */
  public boolean requiresLiteral() {
    // Index availability is queried on every call, so the result can change between calls even if
    // this object is unchanged.
    return (hasLiteral || !Engine.journal.isFulltextIndexAvailable()) ? true : false;
  }
}
