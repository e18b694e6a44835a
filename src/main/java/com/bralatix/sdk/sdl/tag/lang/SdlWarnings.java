package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * This tag iterates over warning messages from SDL evaluation
 * </p>
 * 
 * <p>
 * Attributes:
 * <ul>
 * <li>none</li>
 * </ul>
 * </p>
 * 
 * <p>
 * Body: code to execute for each warning message.
 * </p>
 * 
 * 
 * <p>
 * The following variables are extracted for each warning message:
 * <ul>
 * <li><em>current:</em> the current SDLException object; use scope variables to get its description</li>
 * </ul>
 * </p>
 * 
 */
public final class SdlWarnings extends SimpleIteratorLoopTag<SDLException> {

	public SdlWarnings(Configuration config) {
		super(config);
	}

	/**
	 * Warnings come from the template that is being evaluated now; with none, the loop runs zero
	 * times.
	 */
	protected final Iterable<? extends SDLException> getValues(Scope scope, Scope localScope) {

		CompiledTemplate template = scope.getGlobalVariable("current.CompiledTemplate",
				CompiledTemplate.class);
		if (template == null) {
			logMissingObjectWarning(scope, CompiledTemplate.class);
			return ImmutableList.<SDLException>of();
		}
		return template.getWarnings();
	}

	@Override
	protected final void modifyScope(Scope scope, Iterable<? extends SDLException> values, SDLException current,
			int loopCounter) {

		// Makes each warning the "current" value, so SdlWarningTag inside the loop body finds it.
		scope.setCurrent(SDLException.class, current);
	}
}
