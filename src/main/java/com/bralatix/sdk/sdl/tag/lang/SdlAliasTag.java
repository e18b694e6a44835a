package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;

/**
 * Includes a fixed template under the name this tag was configured with.
 * <p>
 * Whether the include is static is read from the <code>static</code>
 * configuration property, which defaults to <code>true</code>.
 * </p>
 */
public final class SdlAliasTag extends DynamicIncludeTag {
	
	private final String sdltemplate;
	private final boolean isStatic;
	
	private final DynamicIncludeTag.IncludeTargetProvider includeTargetProvider = new DynamicIncludeTag.IncludeTargetProvider() {
		@Override
		public final String getTargetTemplateSpecification(Scope context) { return (sdltemplate); }
		@Override
		public final boolean isStatic() { return (isStatic); }
	};
	
	public SdlAliasTag(Configuration configuration, CompiledTemplate sdl, String sdltemplate) {
		// The base class receives a null provider; this class supplies includeTargetProvider
		// instead.
		super(configuration, sdl, (String) null);
		this.sdltemplate = sdltemplate;
		isStatic = SimpleProperties.loadBoolean(getConfiguration(), "static", true);
	}

	@Override
	protected final DynamicIncludeTag.IncludeTargetProvider getIncludeTargetProvider() {
		return includeTargetProvider;
	}

	@Override
	protected final String getTagNameForStack(Scope context) {
		// Uses the configured alias name on the include stack.
		return getConfiguration().getName();
	}
	
}
