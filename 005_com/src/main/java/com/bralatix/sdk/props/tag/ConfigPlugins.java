/*
 * Loop tag over every registered plugin that by default exposes each one under the variable name
 * reserved for the current Plugin instance.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.Arrays;
import java.util.List;

public class ConfigPlugins extends SimpleAbstractForeach<Plugin> {

	@Override
	public final List<Plugin> getSource(final Scope s) {
		return Arrays.asList(Plugin.getPlugins());
	}

	@Override
	protected String getDefaultSetAttribute(final Scope s) {
		return VariableUtil.getVariableNameForCurrentTypeInstance(Plugin.class);
	}
}
