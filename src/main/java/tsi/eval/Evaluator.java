/*
 * Evaluator holds a root EntryEvalFunction tree, the URLspec it was built for and an empty-leaves
 * flag, and answers queries by delegating to that root with the default EntryEvalContext. Every
 * derived evaluator is made by copy(Modifications): the URL is copied first, the tree is copied
 * through a Modifications wrapper that reports the copied URL, and then at most one pending filter
 * update is read from the Modifications and ANDed onto the copied root. Modifications objects
 * carry three things to the tree copy: an optional per-node replacement, a stateful iterator of
 * filter encodings, and the URL to bind to. Conjunction and disjunction copy both trees without
 * modifications and join them with a combiner.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;

import core.traction.sdk.util.AbstractEntryPredicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.view.URLspec;

public final class Evaluator
{
    /**
     * Sends every Modifications call to delegate(), so a subclass overrides only the calls it
     * needs to change, as getModificationsWithUrl does for getUrl.
     */
    public static abstract class ForwardingModifications
        implements Modifications
    {
        protected abstract Modifications delegate();

        @Override
        public EntryEvalFunction getReplacement(EntryEvalFunction orig)
        {
            return delegate().getReplacement(orig);
        }

        @Override
        public boolean hasNextFilterUpdate()
        {
            return delegate().hasNextFilterUpdate();
        }

        @Override
        public String nextFilterUpdate() throws NoSuchElementException
        {
            return delegate().nextFilterUpdate();
        }

        @Override
        public URLspec getUrl()
        {
            return delegate().getUrl();
        }
    }

    public static final class SimpleModifications implements Modifications
    {
        /**
         * A null transformer means getReplacement answers null for every node.
         */
        private final Function<EntryEvalFunction, EntryEvalFunction> transformer;
        /**
         * Stateful and consumed by reading, so an update taken by one reader is gone for the next;
         * copy reads only what is still left after the tree copy.
         */
        private final Iterator<String> filterUpdates;
        private final URLspec url;

        private SimpleModifications(
            Function<EntryEvalFunction, EntryEvalFunction> transformer,
            Iterator<String> filterUpdates,
            URLspec url)
        {
            this.transformer = transformer;
            this.filterUpdates = filterUpdates;
            this.url = url;
        }

        @Override
        public final EntryEvalFunction getReplacement(EntryEvalFunction orig)
        {
            // The removal transformer also returns null for nodes it does not match, so null plays
            // the same part for both kinds of modifications.
            if (transformer == null)
                return null;
            else return transformer.apply(orig);
        }

        @Override
        public final boolean hasNextFilterUpdate()
        {
            return filterUpdates.hasNext();
        }

        @Override
        public final String nextFilterUpdate() throws NoSuchElementException
        {
            return filterUpdates.next();
        }

        @Override
        public final URLspec getUrl()
        {
            return url;
        }
    }

    /**
     * getReplacement returns a substitute for a node, or null as the Modifications made here do
     * for nodes they leave alone.
     */
    public static interface Modifications
    {
        public EntryEvalFunction getReplacement(EntryEvalFunction orig);
        public boolean hasNextFilterUpdate();
        public String nextFilterUpdate() throws NoSuchElementException;
        public URLspec getUrl();
    }

    public static final Evaluator createInstance(EntryEvalFunction root, URLspec url)
    {
        Objects.requireNonNull(root, "root function");
        Objects.requireNonNull(url, "URL spec");
        // The public entry point always starts with hasEmptyLeaves false; only code in this
        // package can set the flag through the overload below.
        return createInstance(root, url, false);
    }

    static final Evaluator createInstance(
        EntryEvalFunction root,
        URLspec url,
        boolean hasEmptyLeaves)
    {
        return new Evaluator(root, url, hasEmptyLeaves);
    }

    /**
     * copy uses this so the copied tree sees the freshly copied URL instead of the one mods was
     * created with, which for the Modifications made here is this.url.
     */
    private static final Modifications getModificationsWithUrl(Modifications mods, URLspec url)
    {
        return new ForwardingModifications()
        {
            @Override
            protected final Modifications delegate()
            {
                return mods;
            }

            @Override
            public final URLspec getUrl()
            {
                return url;
            }
        };
    }

    private final EntryEvalFunction root;
    private final URLspec url;
    private final boolean hasEmptyLeaves;

    private Evaluator(EntryEvalFunction root, URLspec url, boolean hasEmptyLeaves)
    {
        Objects.requireNonNull(root, "root Function");
        Objects.requireNonNull(url, "contextual URL");

        this.root = root;
        this.url = url;
        this.hasEmptyLeaves = hasEmptyLeaves;
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof Evaluator) {
            Evaluator otherEval = (Evaluator) other;
            // Only the root tree counts; url and hasEmptyLeaves are ignored, and hashCode matches
            // this, so two evaluators with equal trees but different URLs compare equal.
            return root.equals(otherEval.root);
        } else return false;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(root);
    }

    /**
     * Provides a debugging representation of this <code>Evaluator</code>.
     * @return The result of {@link #printInorder()}
     */
    @Override
    public final String toString()
    {
        return printInorder();
    }

    public final Evaluator createCopyWithUpdatedFilter(String updatedFilterEncoding)
    {
        return copy(createModificationsForUpdatedFilter(updatedFilterEncoding));
    }

    /**
     * Matching nodes are replaced by a known-value true function rather than deleted, so their
     * parent keeps the same number of children.
     */
    public final Evaluator createCopyWithNoContentMatchers()
    {
        return copy(
            createModificationsForRemovingFunctions(
                ImmutableSet.of(ContentMatchingFunction.class)));
    }

    public final Evaluator createCopyWithNoLabelMatchers()
    {
        return copy(
            createModificationsForRemovingFunctions(
                ImmutableSet.of(LabelMatchingFunction.class)));
    }

    public final Evaluator createCopyWithNoAuthorMatchers()
    {
        return copy(
            createModificationsForRemovingFunctions(
                ImmutableSet.of(AuthorMatchingFunction.class)));
    }

    public final Evaluator createCopyWithNoIndexTypeMatchers()
    {
        return copy(
            createModificationsForRemovingFunctions(
                ImmutableSet.of(IndexTypeMatchingFunction.class)));
    }

    public final Evaluator createCopyWithRemovedMatchers(
        Set<? extends Class<? extends EntryEvalFunction>> types)
    {
        Objects.requireNonNull(types, "types");
        return copy(createModificationsForRemovingFunctions(types));
    }

    public final Modifications createModificationsForRemovingFunctions(
        Set<? extends Class<? extends EntryEvalFunction>> typesToRemove)
    {
        return new SimpleModifications(
            function -> {
                // The first type that matches decides, though every match yields the same
                // replacement. With an empty set every node gets null. Example: for
                // {LabelMatchingFunction.class}, a LabelMatchingFunction node becomes a
                // known-value true function with its own evalContext, and any other node gets
                // null.
                for (Class<? extends EntryEvalFunction> typeToRemove : typesToRemove) {
                    if (typeToRemove.isInstance(function)) {
                        return DefaultFunctionFactory.createKnownValueFunction(
                            function.evalContext, true);
                    }
                }
                return null;
            },
            Collections.emptyIterator(),
            url);
    }

    public final Modifications createModificationsForUpdatedFilter(String updatedFilterEncoding)
    {
        return new SimpleModifications(
            null,
            Collections.singletonList(updatedFilterEncoding).iterator(),
            url);
    }

    public final Modifications noModifications()
    {
        return new SimpleModifications(
            null,
            Collections.emptyIterator(),
            url);
    }

    public final Evaluator copy()
    {
        return copy(null);
    }

    public final Evaluator copy(Modifications mods)
    {
        // A null argument behaves like an empty Modifications, so copy() and copy(null) are the
        // same.
        if (mods == null) mods = noModifications();

        // The URL is copied before the tree so the wrapped Modifications can hand the new URL to
        // every copied node.
        URLspec urlCopy = url.copy();
        EntryEvalFunction rootCopy = root.copy(getModificationsWithUrl(mods, urlCopy));

        // The filter is built with the copied root's evalContext and the copied URL, so it fits
        // the new tree rather than the original.
        EntryEvalFunction newFilterFunction =
            getRemainingFilterUpdate(mods, rootCopy.evalContext, urlCopy);

        if (newFilterFunction != null) {
            // The new filter is ANDed with the whole copied tree; the helper may simplify the pair
            // instead of nesting them, and "AND " is passed to it unchanged.
            rootCopy =
                AND.createCombinedOrSimplifiedFunction(
                    "AND ",
                    rootCopy,
                    newFilterFunction,
                    rootCopy.evalContext);
        }

        // hasEmptyLeaves is carried over unchanged, since neither removal nor an added filter
        // touches it.
        return new Evaluator(rootCopy, urlCopy, hasEmptyLeaves);
    }

    /**
     * Retrieves the search filter of this <code>Evaluator</code> (if its
     * function tree contains one).
     * 
     * @return The search filter that was specified for this
     *     <code>Evaluator</code>, or the empty string if this
     *     <code>Evaluator</code> does not have an associated search filter.
     */
    public final String getFilter()
    {
        // Only the first FILTER node, in the order findNodes reports them, is used. The cast
        // expects FILTER nodes to be SearchFilterSetMatchingFunction and throws ClassCastException
        // if one is not.
        List<EntryEvalFunction> filters = findNodes(EntryEvalFunction.NodeType.FILTER);
        if (!filters.isEmpty()) {
            SearchFilterSetMatchingFunction filter = (SearchFilterSetMatchingFunction) filters.getFirst();
            return filter.getFilter();
        }
        else return "";
    }

    public final EntryEvalFunction getFunctionTree()
    {
        return root;
    }

    public final boolean hasEmptyLeaves()
    {
        return hasEmptyLeaves;
    }

    public final NonLeafTokenSet getNonLeafTokens()
    {
        NonLeafTokenSet ret = new NonLeafTokenSet();
        // The tree is walked with the default context, not the root's own evalContext.
        root.getNonLeafTokens(ret, EntryEvalContext.getDefaultInstance());
        // The token still being built when the walk ends has not been stored yet, so it is
        // appended here before the checks below.
        ret.tokens.addElement(ret.curToken.toString());
        /*
            Exactly two empty tokens mean that no non-leaf tokens were
            found, so they are dropped.
        */
        if (ret.tokens.size() == 2
            && ((CharSequence) ret.tokens.get(0)).isEmpty()
            && ((CharSequence) ret.tokens.get(1)).isEmpty())
        {
            ret.tokens.clear();
        }
        // Example: a walk that leaves ["", ""] is cleared above and then becomes ["(", ")"], the
        // same result as a walk that leaves no tokens at all.
        if (ret.tokens.isEmpty()) {
            /*
                If there were no other conditions specified by the
                filter, then we'll consider the filter to represent
                an empty non-leaf token set simply because no non-leaf
                tokens are practically present in the filter.
             */
            ret.tokens.addElement("(");
            ret.tokens.addElement(")");
        }

        return ret;
    }

    public final SearchExpressionList getSearchExpressions()
    {
        SearchExpressionList ret = new SearchExpressionList();
        root.getSearchExpressions(ret, EntryEvalContext.getDefaultInstance());
        return ret;
    }

    public final boolean includesHiddenArticles()
    {
        return root.includesHiddenArticles();
    }

    public final Evaluator getConjunctionWith(Evaluator other)
    {
        // Returns this itself, not a copy, when other is null or has an equal tree, so callers may
        // get back the same instance.
        if (other == null || this.equals(other))
            return this;
        else return createCopyCombinedWith(other, AND::createANDWithDefaultContext);
    }

    public final Evaluator getDisjunctionWith(Evaluator other)
    {
        if (other == null || this.equals(other))
            return this;
        else return createCopyCombinedWith(other, OR::createORWithDefaultContext);
    }

    public final AbstractEntryPredicate asPredicate()
    {
        return root.asPredicate();
    }

    /**
     * Evaluation goes through evalAsRoot, and the factory decides the concrete Matches type
     * returned.
     */
    public final <M extends Matches<M>> M eval(Operand o, Matches.Factory<M> matchFactory)
    {
        return root.evalAsRoot(o, matchFactory);
    }

    public final boolean hasNodeType(EntryEvalFunction.NodeType type)
    {
        return root.hasNodeType(type);
    }

    public final List<EntryEvalFunction> findNodes(EntryEvalFunction.NodeType type)
    {
        ArrayList<EntryEvalFunction> ret = new ArrayList<>();
        root.findNodes(type, ret);
        return ret;
    }

    public final String printPreorder()
    {
        StringBuilder ret = new StringBuilder();
        root.printPreorder(ret, EntryEvalContext.getDefaultInstance());
        return ret.toString();
    }

    public final String printInorder()
    {
        StringBuilder ret = new StringBuilder();
        root.printInorder(ret, EntryEvalContext.getDefaultInstance());
        return ret.toString();
    }

    /**
     * Retrieves a human-readable text representation of this
     * <code>Evaluator</code>.
     *
     * @return A human-readable text representation
     */
    public final String printDisplayText()
    {
        StringBuilder ret = new StringBuilder();
        root.printDisplayText(ret, EntryEvalContext.getDefaultInstance());
        return ret.toString();
    }

    public final Boolean getKnownValue()
    {
        return root.getKnownValue();
    }

    private final Evaluator createCopyCombinedWith(
        Evaluator other,
        BinaryOperator<EntryEvalFunction> combiner)
    {
        // One Modifications instance is shared by both copies; it has no transformer and no filter
        // updates, so neither copy can use up anything the other needs.
        Modifications noMods = noModifications();
        EntryEvalFunction newRoot =
            combiner.apply(
                root.copy(noMods),
                other.root.copy(noMods));
        // The URL is copied from this evaluator, never from other, and the flag is true if either
        // side had empty leaves.
        return new Evaluator(newRoot, url.copy(), hasEmptyLeaves || other.hasEmptyLeaves);
    }

    private final EntryEvalFunction getRemainingFilterUpdate(
        Modifications mods,
        EntryEvalContext evalContext,
        URLspec urlCopy)
    {
        // Only one update is read; any later ones stay unread in the iterator.
        if (!mods.hasNextFilterUpdate()) {
            return null;
        }
        else {
            String updatedSearchFilterEncoding = mods.nextFilterUpdate();
            // isBlank is true for null, empty or whitespace-only text, and in all three cases no
            // filter node is created.
            if (StringUtils.isBlank(updatedSearchFilterEncoding)) {
                return null;
            }
            else {
                return SearchFilterSetMatchingFunction.createInstance(
                    evalContext,
                    urlCopy,
                    updatedSearchFilterEncoding);
            }
        }
    }
}
