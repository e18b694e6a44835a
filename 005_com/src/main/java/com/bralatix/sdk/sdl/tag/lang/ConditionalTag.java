package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

/**
 * a base tag class used when a tag wants to implement conditional based
 * logic where a tag can have 0 or more children and those can be broken
 * into [true] children or [false] children based on if an {@code <else>}
 * tag is present.  
 * 
 *
 */
@Beta
public abstract class ConditionalTag extends Tag{
    
    /**
     * An immutable split of a tag's children around its first Else.
     */
    @Beta
    public static final class SeparatedChildren {

        private final ImmutableList<Template> trueChildren;
        private final ImmutableList<Template> falseChildren;

        public static final SeparatedChildren createInstance(Tag tag) {
            return createInstance(Objects.requireNonNull(tag, "Tag").getChildren());
        }

        public static final SeparatedChildren createInstance(Template[] children) {
            Objects.requireNonNull(children, "children");

            final ImmutableList.Builder<Template> trueChildren = ImmutableList.builder();
            final ImmutableList.Builder<Template> falseChildren = ImmutableList.builder();

            boolean foundElse = false;
            // Only the first Else splits the list. That Else is dropped, and any later Else goes
            // into the false list.
            for (final Template child : children) {
                if (foundElse) {
                    falseChildren.add(child);
                } else if (child instanceof Else) {
                    foundElse = true;
                } else {
                    trueChildren.add(child);
                }
            }
            return new SeparatedChildren(trueChildren.build(), falseChildren.build());
        }

        private SeparatedChildren(final ImmutableList<Template> trueChildren,
                                  final ImmutableList<Template> falseChildren) {

            this.trueChildren = trueChildren;
            this.falseChildren = falseChildren;
        }

        public final boolean isEmpty() {
            // True only when there are no children or only an Else.
            if (trueChildren.isEmpty() && falseChildren.isEmpty()) { return true; }
            return false;
        }

        public final ImmutableList<Template> getTrueChildren() {
            return trueChildren;
        }

        public final ImmutableList<Template> getFalseChildren() {
            return falseChildren;
        }
    }

    /**
     * A lazily initialized cache of the result of calling
     * {@link SeparatedChildren#createInstance(Template[])}. It is expired whenever
     * the children of this tag are changed.
     */
    private volatile SeparatedChildren separated;

    protected final SeparatedChildren getSeparatedChildren() {
        // Rebuilt lazily after expiry. Two threads may both rebuild, but each gets an equal
        // result.
        if (separated == null) {
            separated = SeparatedChildren.createInstance(this);
        }
        return separated;
    }
    
    protected final void expireSeparatedChildren() {
        if (separated != null) { separated = null; }
    }

    @Override
    public void addChild(Template newChild) {
        // The cache is expired after the parent's change, so a rebuild always sees the new
        // children.
        super.addChild(newChild);
        expireSeparatedChildren();
    }
    
    @Override
    public void setChildren(Template[] newChildren) {
        super.setChildren(newChildren);
        expireSeparatedChildren();
    }

    /**
     * To balance the interfaces of {@link #eval(Scope, java.io.PrintWriter)} and
     * {@link #evalTrueChildren(Scope, PrintWriter)} we provide this method as a
     * getter when building a scope to use in those methods.
     * 
     * @param scope the scope we were 'eval'd' with
     * 
     * @return either the same scope if {@link #requiresNewScopeForEvaluation} is
     *         {@code false}, or an {@link Scope#create(Template) inner scope}
     *         created from the parameter for this instance.
     */
    protected final Scope getScopeForEvaluation(Scope scope) {
        // A subclass that returns true here gets a fresh inner scope, so variables set by children
        // do not leak outward.
        if (requiresNewScopeForEvaluation()) { return scope.create(this); }
        return scope;
    }

    /**
     * an {@link #eval(Scope, PrintWriter) eval} that always uses a new
     * {@link Scope} with the source being this instance will cause the scope that
     * children {@link #evalTrueChildren(Scope, PrintWriter) true} or
     * {@link #evalFalseChildren(Scope, PrintWriter) false} children are
     * {@link Template#eval(Scope, PrintWriter) eval'd} with. <br>
     * 
     * @return if {@code true} the new instance created by
     *         {@link #getScopeForEvaluation} must be used when calling
     *         {@link #evalTrueChildren(Scope, PrintWriter)} or
     *         {@link #evalFalseChildren(Scope, PrintWriter)}.
     * 
     */
    protected boolean requiresNewScopeForEvaluation() {
        return false;
    }

    /**
     * Calls {@link #eval} on this tags children, in order, that appear before
     * an {@link Else tag}. Any children after an {@link Else tag} will be
     * ignored. <br>
     * 
     * @see #getSeparatedChildren
     * 
     * @param scope scope to evaluate
     * @param out   where to write output
     * 
     * @exception IOException can result from scope executions.
     */
    public void evalTrueChildren(Scope scope, PrintWriter out) throws IOException {
        evalTemplatesAsChildren(scope, out, getSeparatedChildren().getTrueChildren());
    }

    /**
     * Calls {@link #eval} on any children that appear _after_ an {@link Else tag}.
     * If there is no else tag in this instance's {@link #getChildren()}, then this
     * method does nothing. <br>
     * 
     * @see #getSeparatedChildren
     * 
     * @param scope scope to evaluate
     * @param out   where to write output.
     * 
     * @exception IOException can result from scope executions.
     */
    public void evalFalseChildren(Scope scope, PrintWriter out) throws IOException {
        evalTemplatesAsChildren(scope, out, getSeparatedChildren().getFalseChildren());
    }

} /* ConditionalTag */
