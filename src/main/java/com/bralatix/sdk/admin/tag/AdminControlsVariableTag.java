/*
 * Loop over admin controls taken from a scope variable rather than from the processor. The
 * variable name is this tag's configuration name, and filtering, looping and scope setup come from
 * ContainerAdminControls.
 */
package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

public final class AdminControlsVariableTag extends ContainerAdminControls {

	public AdminControlsVariableTag(final Configuration config) {
		super(config);
	}

	/* 
	 * @see com.bralatix.sdk.admin.tag.ContainerAdminObjects#getAdminObjects(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor)
	 */
	@Override
	protected final Iterable<? extends AdminControl> getAdminObjects(final Scope scope, final ContainerProcessor processor) {
	    // The cast checks only that the value is an Iterable; element types are not checked, so a
	    // non-AdminControl element fails later where it is used.
	    final Object variableObject = scope.getVariable(this.getConfiguration().getName());
	    // TODO: Way to cast safely?
		return (Iterable<? extends AdminControl>)variableObject;
	}
	

}
