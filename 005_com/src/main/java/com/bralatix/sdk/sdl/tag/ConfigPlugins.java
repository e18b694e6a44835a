/*
 * Foreach tag that loops over the array returned by Plugin.getPlugins, exposing each plugin under
 * current.Plugin unless a set attribute is given.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;
import java.util.Iterator;

public class ConfigPlugins extends Foreach {
	public ConfigPlugins(Configuration config) {
		super(config);
	}


	@Override
	public Iterator<Plugin> getIterator(Scope scope) {
		Plugin[] plugins = Plugin.getPlugins();
		return Arrays.asList(plugins).iterator();
	}

	@Override
	public String getDefaultSetAttribute(Scope scope) {
		return "current.Plugin";
	}

}
