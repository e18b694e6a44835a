package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * This boolean tag validates if the plugin exists. When the plugin exists it
 * will set the current plugin object to the retrieved plugin.
 *
 */
public class ConfigPlugin extends BooleanScopeTag {

	public static final String ATTR_NAME = "name";

	public boolean isTrue(final Scope s) {
		Plugin p = null;
		final String name = getAttributeValue(ATTR_NAME, s, null);
		if (name != null) {
			// Both a missing name and an unknown plugin make the tag false without changing the
			// current plugin.
			p = Plugin.getInstance(name);
		}
		if (p != null) {
			s.setCurrent(Plugin.class, p);
		}
		return p != null;
	}

}
