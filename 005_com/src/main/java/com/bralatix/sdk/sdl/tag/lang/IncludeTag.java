package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.Text;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * The include sdl tag.  Includes the given template into the 
 * current scope with all specified attributes.
 * 
 */
public abstract class IncludeTag extends Tag {
	/** The template attribute. */
	public static final String ATTR_TEMPLATE = "template";

	/** The variable attribute, used lookup the template name in a variable. */
	public static final String ATTR_VARIABLE = "variable";
	
	/**
	 * Attribute that allows the function mapping to be disabled.
	 */
	public static final String ATTR_REMAP = "remap";


	/**
	 * Volatile so a replaced container is seen by concurrent evaluations; it may be null, in which
	 * case the scope's factory is used.
	 */
	protected volatile CompiledTemplate container;

	/**
	 * Wrapper for moving attributes from the include tag onto the included scope.
	 */
	public static final class IncludeAttributesTag extends LoopAlways
	{
		private final Attribute[] attrs;
		
		public IncludeAttributesTag(Attribute[] attrs) {
			this.attrs = attrs;
		}
		
		@Override
		public final void eval(Scope scope, PrintWriter out) throws IOException {
			for (Attribute attr : this.attrs) {
				VariableUtil.setAttributeAsVariable(scope, scope, attr);
			}
		}
		
	}
	
	protected static final class DefaultAutoAttributeVariableSetterRules implements Predicate<Attribute> {
		private final String attrNameToSkip;
		/**
		 * Stateful: only the first attribute with the skipped name is excluded, so one instance
		 * must serve only a single pass over the attributes.
		 */
		private boolean needToSkipFirstNamedAttribute = true;
		
		public DefaultAutoAttributeVariableSetterRules(String attrNameToSkip) {
			this.attrNameToSkip = attrNameToSkip;
		}
		
		@Override
		public final boolean test(Attribute attr) {
			String name = attr.getName();
			
			if (this.attrNameToSkip.equals(name) && this.needToSkipFirstNamedAttribute) {
				this.needToSkipFirstNamedAttribute = false;
				return false;
			}
			
			return true;
		}
		
	}
	
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		Template include = this.getInclude(scope);
		
		if (include == null) {
			return;
		}

		// The included template sees this tag's attributes as variables in a new scope, except the
		// first template attribute.
		Scope s = this.createScopeWithAttributesAsVariables(scope, this.getAutoAttributeVariableSetterRules(scope));
		
		try (
			Resource scopeChange = this.changeCurrentScope(s)
		) {
			if (this.hasChildren()) {
				// The tag body is exposed to the included template as "*yield", which is set only
				// when there are children.
				PassThroughTag yield = new PassThroughTag();
				
				yield.setChildren(this.getChildren());
				
				s.setVariable("*yield", yield);
			}
			
			include.eval(s, out);
		}
	}
	
	@Override
	public abstract String getTagNameForStack(Scope scope);
	
	public abstract Template getInclude(Scope scope);

	public Template getRemappedInclude(Scope scope, String target, boolean isFullyQualified) {
		Map<String, String> mapping = scope.getFunctionMapping();
		if (!mapping.isEmpty()) {
			SdlFactory sdl = this.sdlFactory(scope);
			if (!isFullyQualified) {
				// convert the target to a fully qualified template name
				target = sdl.fullyQualifyInclude(this.container, target);
			}
			String override = mapping.get(target);
			if (StringUtils.isNotEmpty(override)) {
				// Remapping is on by default; the remap attribute set to false turns it off and
				// leads to a null return.
				if (NativeTypeConversion.string2boolean(this.getAttributeValue(ATTR_REMAP, scope), true)) {
					return this.getDynamicInclude(sdl, scope, override);
				}
			}
		}
		return null;
	}
	
	/**
	 * Creates the include for the given target, or a placeholder text if the template is not found.
	 * @param sdl - the factory used to create the include
	 * @param scope - the scope
	 * @param target - the resource to be included
	 * @return
	 */
	public Template getDynamicInclude(SdlFactory sdl, Scope scope, String target) {
		HashSet<CompiledTemplate> dependencies = new HashSet<CompiledTemplate>();
		Template include = sdl.createInclude(this.container, 1, target, dependencies);
		// Dependencies found while creating the include are registered with the container, which
		// is skipped when the container is null.
		if (this.container != null) {
			this.container.registerDependencies(dependencies);
		}
		
		if (include == null) {
			this.reportIncludeError(scope, "Include failed. Template not found: '" + target + "'");
			// report when an include fails, returning a text message into the generated code stream
			include = new Text("<!--XXX include failed. template not found: '" + target + "' XXX-->");
		}
		return include;
	}
	
	/**
	 * Create a new include tag.
	 */
	protected IncludeTag(CompiledTemplate container) {
		this.container = container;
	}
	
	/**
	 * Return the SdlFactory associated with this object
	 * 
	 * @return SdlFactory
	 */
	protected final SdlFactory sdlFactory(Scope scope) {
		if (this.container != null) {
			return this.container.getSdlFactory();
		} else {
			return scope.getContext().getSdlFactory();
		}
	}

	/**
	 * Possibly returns a LoopAlways which contains the static attributes
	 * of this tag for eager evaluation.  This is only returned if isStaticInclude returns
	 * true and the include has been determined already.
	 * 
	 * @param scope the scope
	 * @return non-null
	 */
	@Override
	public List<LoopNone> getVirtualLoopNoneChildren(Scope scope, boolean[] canCacheResult) {
		// Results are marked as not cacheable before delegating; the included tag may set the flag
		// again.
		canCacheResult[0] = false;
		if (this.isStaticInclude()) {
			Template include = this.getInclude(scope);
			
			if (include instanceof Tag) {
				Tag tag = (Tag)include;
				
				List<LoopNone> virtual = tag.getVirtualLoopNoneChildren(scope, canCacheResult);
				
				if (!virtual.isEmpty()) {
					List<LoopNone> ret = new ArrayList<LoopNone>(virtual.size() + 1);
					
					// The attribute setter goes first so the included children see this tag's
					// attributes as variables.
					ret.add(new IncludeAttributesTag(this.getAttributes()));
					ret.addAll(virtual);
					
					return ret;
				}
			}
		}
		
		return Collections.emptyList();
	}

	/**
	 * Return true if this is a static typed include.
	 * 
	 * @return
	 */
	abstract protected boolean isStaticInclude();
	
	protected void reportIncludeError(Scope scope, String message) {
		if (Debug.sdl.enabled()) {
			StringBuilder stackbuffer = new StringBuilder();
			stackbuffer.append(message).append(" at");
			this.addToStack(scope, stackbuffer);
			scope.buildStackTrace(stackbuffer);
			Debug.sdl.println(stackbuffer);
		}
	}
	
	/**
	 * Returns a {@link Predicate} which determines which attributes
	 * will be automatically turned into variables.
	 * 
	 * @param scope
	 * @return
	 */
	protected Predicate<Attribute> getAutoAttributeVariableSetterRules(Scope scope) {
		return new DefaultAutoAttributeVariableSetterRules(IncludeTag.ATTR_TEMPLATE);
	}


}
