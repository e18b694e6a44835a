/*
 * Provides the GWT action properties of the view action stored in the scope variable
 * current.ViewAction, or null when that variable is not set.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

public class GwtActionPropertyProvider implements ConfigProvider2 {

	@Override
	public GetProperty getConfig(Tag tag, Scope scope) {
		// Both lookups share one implementation; the GetProperty2 result is returned as a
		// GetProperty.
		return getConfig2(tag, scope);
	}

	@Override
	public GetProperty2 getConfig2(Tag tag, Scope scope) {
		ViewActionDisplayWrapper cur = (ViewActionDisplayWrapper) scope
				.getVariable("current.ViewAction");
		if (cur == null) {
			return null;
		}
		return cur.getGwtActionProperties();
	}
}
