package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;

/**
 * Common functionality for all conditional tags.
 * 
 * For full branch logic with children tags evaluated separately, use
 * {@link #evalTrueChildren(Scope, PrintWriter)} and
 * {@link #evalFalseChildren(Scope, PrintWriter)}.
 */
@Beta
public abstract class ConditionalTag extends Tag {
	
    @Beta
	public static final class SeparatedChildren {
		/**
		 * Splits the children of the given tag; a null tag throws NullPointerException.
		 */
		public static final SeparatedChildren createInstance(final Tag tag) {
			return createInstance(Objects.requireNonNull(tag, "Tag").getChildren());
		}
		
		/**
		 * Children before the first Else are true children; all children after it, including any
		 * later Else tags, are false children. The first Else itself belongs to neither list.
		 * Example: [x, Else, y, Else, z] gives true [x] and false [y, Else, z].
		 */
		public static final SeparatedChildren createInstance(final List<Template> children) {
			Objects.requireNonNull(children, "children");
			final ImmutableList.Builder<Template> trueChildren = ImmutableList.builder();
            final ImmutableList.Builder<Template> falseChildren = ImmutableList.builder();
	        Else elseTag = null;
	        
			for (Template child : children) {
				if (elseTag != null) {
					falseChildren.add(child);
				} else if (child instanceof Else) {
					elseTag = (Else) child;
				} else {
					trueChildren.add(child);
				}
			}
			
			return new SeparatedChildren(trueChildren.build(), elseTag, falseChildren.build());
		}
		
		private final ImmutableList<Template> trueChildren;
		private final Else elseTag;
		private final ImmutableList<Template> falseChildren;
		
		private SeparatedChildren(
		        final ImmutableList<Template> trueChildren,
		        final Else elseTag,
		        final ImmutableList<Template> falseChildren) {
            this.trueChildren = trueChildren;
            this.elseTag = elseTag;
            this.falseChildren = falseChildren;
        }
		
		/**
		 * True only when both branches are empty, even if an Else tag is present.
		 */
		public final boolean isEmpty() {
			if (trueChildren.isEmpty() && falseChildren.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
		
		public final Else getElseTag() {
			return elseTag;
		}
		
		public final ImmutableList<Template> getTrueChildren() {
            return trueChildren;
        }
		
		public final ImmutableList<Template> getFalseChildren() {
            return falseChildren;
        }
	}
	
	private volatile SeparatedChildren separated;
	
	/**
	 * Lazy, unsynchronized cache; a race only rebuilds an equal split from the same children.
	 */
	protected final SeparatedChildren getSeparatedChildren() {
		if (separated == null) {
			separated = SeparatedChildren.createInstance(this);
		}
		return separated;
	}
	
	/**
	 * Must run after every change to the children so the cached split is rebuilt from the new
	 * list.
	 */
	protected final void expireSeparatedChildren() {
	    if (separated != null) {
	        separated = null;
	    }
	}
	
	@Override
	public void addChild(Template child) {
	    super.addChild(child);
	    expireSeparatedChildren();
	}
	
	@Override
	public void setChildren(List<Template> newChildren) {
	    super.setChildren(newChildren);
	    expireSeparatedChildren();
	}
	
	/**
	 * Initializes the tag from the given configuration.
	 * 
	 * @param config
	 *            Configuration data used to initialize the tag.
	 */
	public ConditionalTag( final Configuration config ) {
		super( config );
	}
	
	/**
	 * Returns a child scope only when the subclass asks for lexical scoping; otherwise it returns
	 * the caller's scope unchanged.
	 */
	protected final Scope getScopeForEvaluation(final Scope scope) {
	    if (requiresNewScopeForEvaluation()) {
	        return scope.create(this);
	    } else {
	        return scope;
	    }
	}
	
	/**
	 * Whether {@link #eval(Scope, PrintWriter)} should create a new lexical scope
	 * for evaluation.
	 * 
	 * @return <code>true</code> to evaluate in a new child scope.
	 */
	protected boolean requiresNewScopeForEvaluation() {
	    return false;
	}
	
	/**
     * Evaluates the <i>True</i> children of this condition.
     *
     * @param scope
     *            The current scope.
     * @param out
     *            Output stream. Children will output here.
     * @see #evalTemplatesAsChildren(Scope, PrintWriter, List)
     */
    public void evalTrueChildren(final Scope scope, final PrintWriter out) throws IOException {
        evalTemplatesAsChildren(scope, out, getSeparatedChildren().getTrueChildren());
    }
    
    /**
     * Evaluates the <i>False</i> children of this condition. If this tag is not
     * composed of true and false children, the calling method should use
     * {@link #evalChildren(Scope, PrintWriter)}.
     *
     * @param scope
     *            The current scope.
     * @param out
     *            Output stream. Children will output here.
     * @see #evalTemplatesAsChildren(Scope, PrintWriter, List)
     */
    public void evalFalseChildren(final Scope scope, final PrintWriter out) throws IOException {
        evalTemplatesAsChildren(scope, out, getSeparatedChildren().getFalseChildren());
    }
}
