/*
 * Admin control whose modifyScope writes its name, label, description and tip into a scope under
 * the admin.control.* variables. It also sets the disabled flag to false with a null reason.
 * Finally it nulls the error and confirmation variables that AbstractSettingEditor uses, so values
 * left in the same scope by an earlier editor are cleared before this control renders.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.sdl.Scope;

public class AdminControl extends AdminObject
{
	public AdminControl()
	{
		super();
	}

	
	public static final String VAR_ADMIN_CONTROL_NAME = "admin.control.name";
	public static final String VAR_ADMIN_CONTROL_LABEL = "admin.control.label";
	public static final String VAR_ADMIN_CONTROL_DESCRIPTION = "admin.control.description";
	public static final String VAR_ADMIN_CONTROL_TIP = "admin.control.tip";
	public static final String VAR_ADMIN_CONTROL_DISABLED = "admin.control.disabled";
	public static final String VAR_ADMIN_CONTROL_DISABLED_REASON = "admin.control.disabled.reason";

	/**
	 * Reads properties fresh on each call through BasicProperties.fromObject, and always returns
	 * true.
	 */
	public boolean modifyScope(Scope scope)
	{
		AdminObject.BasicProperties props = AdminObject.BasicProperties.fromObject(this);
		scope.setVariable(VAR_ADMIN_CONTROL_NAME, props.getName());
		scope.setVariable(VAR_ADMIN_CONTROL_LABEL, props.getLabel());
		scope.setVariable(VAR_ADMIN_CONTROL_DESCRIPTION, props.getDescription());
		scope.setVariable(VAR_ADMIN_CONTROL_TIP, props.getTip());
		scope.putBooleanProperty(VAR_ADMIN_CONTROL_DISABLED, false);
		scope.setVariable(VAR_ADMIN_CONTROL_DISABLED_REASON, null);
		scope.setVariable(AbstractSettingEditor.VAR_ERROR, null);
		scope.setVariable(AbstractSettingEditor.VAR_ERROR_HTML, null);
		scope.setVariable(AbstractSettingEditor.VAR_CONFIRMATION, null);
		scope.setVariable(AbstractSettingEditor.VAR_CONFIRMATION_HTML, null);
		return true;
	}

}
