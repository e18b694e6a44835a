/*
 * Conditional tag that loads one AdminControl by its name attribute through the processor's
 * getControl. ContainerAdminControls.modifyScopeForAdminControl then decides whether the control
 * is shown and publishes it in the scope. Loading, error reporting and veto handling come from
 * AdminObjectTag.
 */
package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

public class AdminControlTag extends AdminObjectTag<AdminControl> {
	
	public final static String VAR_ADMIN_CONTROL = "current.AdminControl";

  public static final AdminControl getCurrentAdminControl(final Scope scope) {
    return scope.getVariable(VAR_ADMIN_CONTROL, AdminControl.class);
  }

  /**
   * Sets both the control-specific variable and the generic current.AdminObject, so readers of
   * either variable see the same control.
   */
  public static final void setCurrentAdminControl(final Scope scope, final AdminControl control) {
    scope.setVariable(VAR_ADMIN_CONTROL, control);
    AdminObjectTag.setCurrentAdminObject(scope, control);
  }

  public AdminControlTag(final Configuration config) {
    super(config);
  }

	/* 
	 * @see com.bralatix.sdk.admin.tag.AdminObjectTag#getAdminObject(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, java.lang.String)
	 */
	@Override
	protected AdminControl getAdminObject(final Scope scope, final ContainerProcessor processor, final String name) {
		// A null result makes AdminObjectTag report an unrecognized name instead of evaluating the
		// body.
		return processor.getControl(name);
	}

	/* 
	 * @see com.bralatix.sdk.admin.tag.AdminObjectTag#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, com.bralatix.sdk.settings.AdminObject)
	 */
	@Override
	protected boolean modifyScope(final Scope scope, final ContainerProcessor processor, final AdminControl setting) throws AuthenticationException {
		// False when the control's own modifyScope rejects it; the control is stored as current
		// only when it returns true.
		return ContainerAdminControls.modifyScopeForAdminControl(scope, processor, setting);
	}

	@Override
	protected final Class<AdminControl> getAdminObjectType() {
		return AdminControl.class;
	}
  
}
