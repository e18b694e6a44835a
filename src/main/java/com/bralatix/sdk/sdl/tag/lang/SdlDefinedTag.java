/*
 * Boolean tag that is true when the template attribute names a reference the scope's SdlFactory
 * considers defined relative to the compiled template given to the constructor.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;

public final class SdlDefinedTag extends BooleanTag {
	
	public static final String TAG_NAME = "sdl.defined";
	
	private final CompiledTemplate source;
	
	public SdlDefinedTag(CompiledTemplate source) {
		// Built on an empty configuration named sdl.defined rather than a supplied one.
		super(SimpleProperties.getEmptyConfiguration(TAG_NAME));
		this.source = source;
	}
	
	@Override
	public final boolean isTrue(Scope context) {
		String template = getAttributeValue("template", context);
		if (template != null) {
			SdlFactory sdl = context.getContext().getSdlFactory();
			return (sdl.isReferenceDefined(source, sdl.createReference(template)));
		}
		// Without a template attribute the result is false.
		return (false);
	}

}
