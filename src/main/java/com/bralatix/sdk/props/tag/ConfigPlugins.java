package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

/**
 * This class extends {@code SimpleAbstractForeach} providing the ability to get the plugins that are registered
 * and loop through them
 *
 */
public class ConfigPlugins extends SimpleAbstractForeach<Plugin> {

	public ConfigPlugins(Configuration config) {
		super(config);
	}

	@Override
	public final List<Plugin> getSource(Scope scope) {
		return ServerConfiguration.getInstance().getPluginFactory().getPlugins();
	}

	//Default is the variable name for the current Plugin
	@Override
	protected String getDefaultSetAttribute(Scope scope) {
		return VariableUtil.getVariableNameForCurrentTypeInstance(Plugin.class);
	}
}
