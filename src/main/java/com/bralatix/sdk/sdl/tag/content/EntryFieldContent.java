package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDL tag that renders the display value of the specified EntryField for the Scope's 
 * current Entry.  If no 'name' attribute is specified, EntryFieldRenderer and EntryField
 * are searched for in the Scope in that order.  Therefore, omitting the 'name' attribute
 * makes this tag more portable (e.g. when applying the same formatting for all EntryFields),
 * but specifying it may be a performance enhancement to prevent the tag from looking up 
 * the EntryField.  If no name attribute is specified and neither an EntryFieldRenderer
 * nor an EntryField are in scope, a warning is logged and nothing is printed.
 * All other attributes are set as variables in the Scope used for rendering.
 */
public final class EntryFieldContent extends Tag {

	
	/**
	 * Copies its variables into the scope before rendering, so the field's template can read the
	 * tag's other attributes.
	 */
	private static abstract class RenderingStrategy {
		
		private final Map<String,String> variables;
		RenderingStrategy(Map<String,String> variables) {
			this.variables = variables;
		}
		public final void render(Scope scope, PrintWriter at, Entry entry) throws IOException {
			
			// The variables are set in the child scope created by eval, so they do not leak into
			// the caller's scope.
			for (Map.Entry<String,String> variable : this.variables.entrySet()) {
				scope.setVariable(variable.getKey(), variable.getValue());
			}
			
			renderImpl(scope,at,entry);
		}
		abstract void renderImpl(Scope scope, PrintWriter at, Entry entry) throws IOException;
	}
	
	private static final class FieldNameRenderingStrategy extends RenderingStrategy {
		
		private final String fieldName;
		private FieldNameRenderingStrategy(Map<String, String> variables,String fieldName) {
			super(variables);
			this.fieldName = fieldName;
		}
		final void renderImpl(Scope scope, PrintWriter at, Entry entry) throws IOException {
			entry.renderField(this.fieldName,at);
		}
	}
	
	private static final class EntryFieldRendererRenderingStrategy extends RenderingStrategy {
		
		private final EntryFieldRenderer renderer;
		private EntryFieldRendererRenderingStrategy(Map<String, String> variables,EntryFieldRenderer renderer) {
			super(variables);
			this.renderer = renderer;
		}
		final void renderImpl(Scope scope, PrintWriter at, Entry entry) throws IOException {
			entry.renderField(this.renderer,at);
		}
	}
	
	public EntryFieldContent(Configuration config) {super(config);}
	@Override
	public final void eval(Scope scope, PrintWriter at) throws IOException {
		
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			this.logMissingObjectWarning(scope, Entry.class);
			return;
		}
		
		RenderingStrategy strategy = getRenderingStrategy(scope);
		if (strategy == null) {
			this.logMissingObjectWarning(scope, 
					new MissingObjectException("No EntryFieldName could be identified (no EntryFieldRenderer in scope, no name attribute was specified, and not EntryField was in scope)."));
			return;
		}
		
		// Rendering runs in a child scope, and try-with-resources restores the previous current
		// scope even when rendering throws.
		Scope s = scope.create(this);
		try (Resource scopeChange = changeCurrentScope(s)) {
			strategy.render(s, at, entry);
		}
	}
	
	/**
	 * Precedence: the name attribute first, then the EntryFieldRenderer in scope, then the
	 * EntryField in scope. Null when none applies.
	 */
	private final RenderingStrategy getRenderingStrategy(Scope scope) {
		
		String fieldName = null;
		Map<String,String> variables = new LinkedHashMap<>();
		
		for (Attribute attribute : getAttributes()) {
			String name = attribute.getName();
			String value = attribute.eval(scope);
			// Only the first "name" attribute sets the field; any later "name" becomes a plain
			// variable.
			if (fieldName == null && "name".equals(name)) {
				fieldName = value;
			} else {
				variables.put(name,value);
			}
		}
		
		if (fieldName != null) return new FieldNameRenderingStrategy(variables,fieldName);
		
		EntryFieldRenderer renderer = scope.getCurrent(EntryFieldRenderer.class);
		if (renderer != null) return new EntryFieldRendererRenderingStrategy(variables,renderer);
		
		EntryField field = scope.getCurrent(EntryField.class);
		if (field != null) return new FieldNameRenderingStrategy(variables,field.getName());
		
		return null;
	}
}
