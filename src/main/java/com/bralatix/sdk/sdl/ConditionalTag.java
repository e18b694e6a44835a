package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.sdl.tag.lang.Else;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

@Beta
public abstract class ConditionalTag extends Tag {
	protected ConditionalTag(Configuration config) {
		super(config);
	}

	
	@Beta
	public static final class SeparatedChildren {
		
		public static final SeparatedChildren createInstance(Tag tag) {
			Objects.requireNonNull(tag, "Tag");
			return createInstance(tag.getChildren().toArray(new Template[0]));
		}
		
		public static final SeparatedChildren createInstance(Template[] children) {
			Objects.requireNonNull(children, "children");
			// Children before the first Else are true children. Everything after it is a false
			// child, including any further Else tags. The Else itself is dropped.
			ImmutableList.Builder<Template> trueChildren = ImmutableList.builder(), falseChildren = ImmutableList.builder();
			boolean foundElse = false;
			for (Template child : children) {
				if (foundElse)
					falseChildren.add(child);
				else {
					if (child instanceof Else)
						foundElse = true;
					else
						trueChildren.add(child);
				}
			}
			return new SeparatedChildren(trueChildren.build(), falseChildren.build());
		}
		
		private final ImmutableList<Template> trueChildren, falseChildren;
		
		private SeparatedChildren(ImmutableList<Template> trueChildren, ImmutableList<Template> falseChildren) {
			this.trueChildren = trueChildren;
			this.falseChildren = falseChildren;
		}
		
		public final boolean isEmpty() {
			if (trueChildren.isEmpty() && falseChildren.isEmpty())
				return true;
			else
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
	 * This is volatile so that a reset done by expireSeparatedChildren is seen by other threads.
	 * Concurrent first use may compute it twice, which gives the same result.
	 */
	private volatile SeparatedChildren separated;
	
	/** The true-children and false-children, computed lazily on first use and cached until the children change. */
	protected final SeparatedChildren getSeparatedChildren() {
		if (separated == null)
			separated = SeparatedChildren.createInstance(this);
		return separated;
	}
	
	/** To be called by subclasses when the original children list is modified. Does not proactively re-compute the separated children - only on-demand. */
	protected final void expireSeparatedChildren() {
		if (separated != null)
			separated = null;
	}
	
	/**
	 * Any change to the children must clear the cache, or the true and false lists would be stale.
	 */
	@Override
	public void addChild(Template newChild) {
		super.addChild(newChild);
		expireSeparatedChildren();
	}
	
	@Override
	public void setChildren(java.util.List<Template> newChildren) {
		super.setChildren(newChildren);
		expireSeparatedChildren();
	}
	
	/** @return The current scope if the tag doesn't declare a new scope. Otherwise, a new scope is created using the tag itself. */
	protected final Scope getScopeForEvaluation(Scope scope) {
		if (requiresNewScopeForEvaluation())
			return scope.create(this);
		return scope;
	}
	
	/** If this is true, {@link #getScopeForEvaluation(Scope)} creates a new scope for this tag. */
	protected boolean requiresNewScopeForEvaluation() {
		return false;
	}
	
	public void evalTrueChildren(Scope scope, PrintWriter out) throws IOException {
		evalTemplatesAsChildren(scope, out, getSeparatedChildren().getTrueChildren());
	}
	
	public void evalFalseChildren(Scope scope, PrintWriter out) throws IOException {
		evalTemplatesAsChildren(scope, out, getSeparatedChildren().getFalseChildren());
	}
	
}
