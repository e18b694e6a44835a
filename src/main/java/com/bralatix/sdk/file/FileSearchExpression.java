/*
 * Builds boolean search expressions as a tree of terms: leaves wrap one SearchFilter, and AND, OR
 * and NOT nodes combine subtrees. Combining methods never change an existing expression's root;
 * they build a new parent node whose children are the existing roots, so subtrees are shared
 * between expressions rather than copied. The same tree serves three uses: it is evaluated against
 * a File through asPredicate, walked with a Visitor in pre-, in- or post-order, and printed as a
 * parenthesized string by getEncoding.
 */
package com.bralatix.sdk.file;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.File;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.util.QueryTreeVisitor;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * An immutable "expression," a composition of {@code SearchFilter}s and/or other
 * {@code FileSearchExpression}s for use with search clients.
 * <p>
 * This API is highly experimental and subject to change.
 */
@Beta
public final class FileSearchExpression
{

  /**
   * Returns a new {@code FileSearchExpression} that wraps the given
   * {@code filter}.
   */
  public static final FileSearchExpression createInstance(SearchFilter filter) {
    // A null filter fails here with a NullPointerException naming "filter", so every leaf built by
    // this factory holds a filter.
    Objects.requireNonNull(filter, "filter");
    return new FileSearchExpression(new SimpleSearchFilterTerm(filter));
  }
  
  /**
   * Returns a new {@code FileSearchExpression} that is the conjunction of all the
   * given expressions, or {@code null} if no expressions are given.  Expressions
   * will be joined in left-to-right order using
   * {@link FileSearchExpression#and(FileSearchExpression)}, and {@code null}
   * expressions are ignored.
   */
  public static final FileSearchExpression and(FileSearchExpression...searches) {
    // Folds left to right, so and(a, null, b, c) skips the null and builds ((a AND b) AND c). A
    // single non-null argument is returned as the same instance. An empty or all-null argument
    // list yields null, so callers must check the result. A null array throws NullPointerException
    // from the loop.
    FileSearchExpression result = null;
    for (FileSearchExpression search : searches) {
      if (search != null) {
        if (result == null) {
          result = search;
        } else {
          result = result.and(search);
        }
      }
    }
    return result;
  }
  
  /**
   * Returns a new {@code FileSearchExpression} that is the disjunction of all the
   * given expressions, or {@code null} if no expressions are given.  Expressions
   * will be joined in left-to-right order using
   * {@link FileSearchExpression#or(FileSearchExpression)}, and {@code null}
   * expressions are ignored.
   */
  public static final FileSearchExpression or(FileSearchExpression...searches) {
    // Same fold as the conjunction above but joined with OR, so or(a, b) encodes as (A OR B),
    // where A and B are the operands' own encodings.
    FileSearchExpression result = null;
    for (FileSearchExpression search : searches) {
      if (search != null) {
        if (result == null) {
          result = search;
        } else {
          result = result.or(search);
        }
      }
    }
    return result;
  }

  public static interface Visitor extends QueryTreeVisitor {
    /**
     * Called to visit a {@code SearchFilter} when it's encountered in the query,
     * on a pre-order, in-order, or post-order traversal.  This is called in
     * terms of the tree representation within this query's implementation.
     */
    public void onSearchFilter(SearchFilter filter);
  }

  /**
   * Each tree node is itself a Predicate over File, so testing the root evaluates the whole tree
   * recursively. The default combinators always allocate a new parent node; NotTerm overrides
   * negation.
   */
  private static abstract class Term implements Predicate<File> {

    public abstract void visitPreOrder(Visitor visitor);

    public abstract void visitInOrder(Visitor visitor);

    public abstract void visitPostOrder(Visitor visitor);

    public abstract void printInOrder(StringBuilder buff);

    public Term getConjunctionWith(Term otherTerm) {
      return new AndTerm(this, otherTerm);
    }

    public Term getDisjunctionWith(Term otherTerm) {
      return new OrTerm(this, otherTerm);
    }

    public Term getNegation() {
      return new NotTerm(this);
    }

  }

  private static abstract class BinaryOperatorTerm extends Term {

    final Term left;

    final Term right;

    protected BinaryOperatorTerm(Term left, Term right) {
      this.left = left;
      this.right = right;
    }

    /**
     * Placement of onOperator fixes the order: for x AND y, pre-order reports onAnd, x, y;
     * in-order reports x, onAnd, y; post-order reports x, y, onAnd.
     */
    @Override
    public final void visitPreOrder(Visitor visitor) {
      onOperator(visitor);
      left.visitPreOrder(visitor);
      right.visitPreOrder(visitor);
    }

    @Override
    public final void visitInOrder(Visitor visitor) {
      left.visitInOrder(visitor);
      onOperator(visitor);
      right.visitInOrder(visitor);
    }

    @Override
    public final void visitPostOrder(Visitor visitor) {
      left.visitPostOrder(visitor);
      right.visitPostOrder(visitor);
      onOperator(visitor);
    }

    protected abstract void onOperator(Visitor visitor);

    @Override
    public final void printInOrder(StringBuilder buff) {
      // Each binary node adds its own parentheses, so nesting is unambiguous: (x AND y) OR z
      // prints as ((x AND y) OR z).
      buff.append('(');
      left.printInOrder(buff);
      buff.append(' ');
      buff.append(toOperatorString());
      buff.append(' ');
      right.printInOrder(buff);
      buff.append(')');
    }

    protected abstract String toOperatorString();

  }

  private static final class AndTerm extends BinaryOperatorTerm {

    AndTerm(Term left, Term right) {
      super(left, right);
    }

    @Override
    protected final void onOperator(Visitor visitor) {
      // onAnd, onOr and onNot are callbacks the Visitor inherits from QueryTreeVisitor.
      visitor.onAnd();
    }

    @Override
    protected final String toOperatorString() {
      return "AND";
    }

    @Override
    public final boolean test(File file) {
      // Short-circuits: when the left side is false the right subtree is not tested, so its leaves
      // never create their filter processors.
      if (left.test(file) && right.test(file)) {
        return true;
      } else {
        return false;
      }
    }

  }

  private static final class OrTerm extends BinaryOperatorTerm {

    OrTerm(Term left, Term right) {
      super(left, right);
    }

    @Override
    protected final void onOperator(Visitor visitor) {
      visitor.onOr();
    }

    @Override
    protected final String toOperatorString() {
      return "OR";
    }

    @Override
    public final boolean test(File file) {
      // Short-circuits: when the left side is true the right subtree is not tested.
      if (left.test(file) || right.test(file)) {
        return true;
      } else {
        return false;
      }
    }

  }

  private static final class NotTerm extends Term {

    private final Term child;

    private NotTerm(Term child) {
      this.child = child;
    }

    @Override
    public final void visitPreOrder(Visitor visitor) {
      visitor.onNot();
      child.visitPreOrder(visitor);
    }

    @Override
    public final void visitInOrder(Visitor visitor) {
      // In-order visiting treats NOT as a prefix operator, so it reports onNot before the child,
      // just as pre-order does.
      visitor.onNot();
      child.visitInOrder(visitor);
    }

    @Override
    public final void visitPostOrder(Visitor visitor) {
      child.visitPostOrder(visitor);
      visitor.onNot();
    }

    @Override
    public final void printInOrder(StringBuilder buff) {
      // A negated binary node gets doubled parentheses, e.g. NOT ((x AND y)).
      buff.append("NOT (");
      child.printInOrder(buff);
      buff.append(')');
    }

    /**
     * Double negation collapses: negating NOT(t) returns t itself rather than building
     * NOT(NOT(t)), so negate().negate() yields an expression whose root is the original tree.
     */
    @Override
    public final Term getNegation() {
      return child;
    }

    @Override
    public final boolean test(File file) {
      if (!child.test(file)) {
        return true;
      } else {
        return false;
      }
    }

  }

  /**
   * Leaf holding one operand. A leaf has no children, so all three traversal orders reduce to the
   * single visitLeaf callback.
   */
  private static abstract class LeafTerm<T> extends Term {

    T termObj;

    LeafTerm(T termObj) {
      this.termObj = termObj;
    }

    @Override
    public final void visitPreOrder(Visitor visitor) {
      visitLeaf(visitor);
    }

    @Override
    public final void visitInOrder(Visitor visitor) {
      visitLeaf(visitor);
    }

    @Override
    public final void visitPostOrder(Visitor visitor) {
      visitLeaf(visitor);
    }

    @Override
    public void printInOrder(StringBuilder buff) {
      // StringBuilder.append(Object) uses the operand's toString, so the leaf's encoding depends
      // entirely on that method.
      buff.append(termObj);
    }

    protected abstract void visitLeaf(Visitor visitor);

  }

  private static final class SimpleSearchFilterTerm extends LeafTerm<SearchFilter> {

    /**
     * Created on the first test call and reused for every later test on this leaf.
     */
    private DefaultFileSearchFilterProcessor processor;

    private SimpleSearchFilterTerm(SearchFilter filter) {
      super(filter);
    }

    @Override
    protected final void visitLeaf(Visitor visitor) {
      visitor.onSearchFilter(termObj);
    }

    @Override
    public final boolean test(File file) {
      return filterProcessor().test(file);
    }

    private final DefaultFileSearchFilterProcessor filterProcessor() {
      if (processor == null) {
        // The anonymous subclass supplies the filter by reading termObj on each request, tying the
        // processor to this leaf.
        processor = new DefaultFileSearchFilterProcessor() {
          @Override
          protected final SearchFilter getSearchFilter() {
            return SimpleSearchFilterTerm.this.termObj;
          }
        };
      }
      return processor;
    }

  }

  private final Term root;

  private FileSearchExpression(Term root) {
    this.root = root;
  }

  @Override
  public final String toString() {
    return getEncoding();
  }

  /**
   * Returns the root node itself, not a copy. Testing a File walks the tree and evaluates leaves
   * through their filter processors.
   */
  public final Predicate<File> asPredicate() {
    return root;
  }

  /**
   * Returns an encoding of this expression.
   */
  public final String getEncoding() {
    final StringBuilder ret = new StringBuilder();
    root.printInOrder(ret);
    return ret.toString();
  }

  public final FileSearchExpression and(FileSearchExpression otherSearch) {
    Objects.requireNonNull(otherSearch, "other query");
    // The argument's root becomes the right child, so a.and(b) encodes as (A AND B). Both input
    // expressions are left unchanged and now share their trees with the result.
    final Term newTerm = root.getConjunctionWith(otherSearch.root);
    if (newTerm == this.root) {
      return this;
    } else {
      return new FileSearchExpression(newTerm);
    }
  }

  public final FileSearchExpression or(FileSearchExpression otherSearch) {
    Objects.requireNonNull(otherSearch, "other query");
    final Term newTerm = root.getDisjunctionWith(otherSearch.root);
    if (newTerm == root) {
      return this;
    } else {
      return new FileSearchExpression(newTerm);
    }
  }

  /**
   * Returns a logical negation of this expression.
   */
  public final FileSearchExpression negate() {
    // For an expression that is already a negation this unwraps to the inner tree instead of
    // adding another NOT node.
    final Term newTerm = root.getNegation();
    if (newTerm == root) {
      return this;
    } else {
      return new FileSearchExpression(newTerm);
    }
  }

  public final void visitPreOrder(Visitor visitor) {
    root.visitPreOrder(visitor);
  }

  public final void visitInOrder(Visitor visitor) {
    root.visitInOrder(visitor);
  }

  public final void visitPostOrder(Visitor visitor) {
    root.visitPostOrder(visitor);
  }

  public final FileSearchExpression andWithFilter(SearchFilter filter) {
    Objects.requireNonNull(filter, "SearchFilter");
    // Same result as and(createInstance(filter)): the filter becomes a new right-hand leaf under
    // an AND node.
    return new FileSearchExpression(root.getConjunctionWith(new SimpleSearchFilterTerm(filter)));
  }

  public final FileSearchExpression orWithFilter(SearchFilter filter) {
    Objects.requireNonNull(filter, "SearchFilter");
    return new FileSearchExpression(root.getDisjunctionWith(new SimpleSearchFilterTerm(filter)));
  }

}
