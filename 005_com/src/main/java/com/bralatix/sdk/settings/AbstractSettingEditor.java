/*
 * Base for setting editors that take a setting's basic properties into fields and publish them as
 * variables in a template scope, along with the store and any error or confirmation messages. init
 * stores the setting and fills the fields from it. The helpers that reach the setting therefore
 * need init called first. Current and default values are read as strings from the store's locals
 * and defaults.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

public abstract class AbstractSettingEditor implements SettingEditor
{
	/**
	 * These are the scope variable names that modifyScope writes under. VAR_SETTING_VALUE is not
	 * written by this class's modifyScope.
	 */
	public static final String VAR_SETTING_NAME = "setting.name";
	public static final String VAR_SETTING_VALUE = "setting.value";

	public static final String VAR_SETTING_LABEL = "setting.label";
	public static final String VAR_SETTING_DESCRIPTION = "setting.description";
	public static final String VAR_SETTING_TIP = "setting.tip";

	public static final String VAR_SETTING_STORE = "setting.store";

	public static final String VAR_SETTING_READONLY = "setting.readonly";

	/**
	 * Each message has a plain and an HTML variant, and both are published side by side.
	 */
	public static final String VAR_ERROR = "error";
	public static final String VAR_ERROR_HTML = "errorHtml";

	public static final String VAR_CONFIRMATION = "confirmation";
	public static final String VAR_CONFIRMATION_HTML = "confirmationHtml";

	
	private Setting setting;
	protected String name = null;
	protected String label = null;
	protected String desc = null;
	protected String tip = null;
	/**
	 * Stays true until applyBasicProperties replaces it with the setting's own flag.
	 */
	protected boolean usedefault = true;
	protected String aboutLink = null;
	
	/**
	 * These stay null unless a subclass sets them, and modifyScope publishes them as they stand on
	 * every call.
	 */
	protected String mainErrorMessage = null;
	protected String mainErrorMessageHtml = null;
	protected String mainConfirmationMessage = null;
	protected String mainConfirmationMessageHtml = null;

	public AbstractSettingEditor()
	{
		super();
	}
	
	/**
	 * Keeps the setting for the final accessors, then overwrites the basic fields from the
	 * setting's basic properties.
	 */
	public void init(Setting setting)
	{
		this.setting = setting;
		applyBasicProperties(AdminObject.BasicProperties.fromObject(setting));
	}

	protected final Setting getSetting()
	{
		return this.setting;
	}

	protected final Configuration getSettingConfiguration()
	{
		return this.setting.getConfiguration();
	}
	
	public boolean getUseDefault()
	{
		return this.usedefault;
	}

	public String getCurrentValue(GetProperty store)
	{
		return getCurrentValue(store, null);
	}

	/**
	 * sub is handed to SimpleProperties.loadString as the key into the store's local values. The
	 * one-argument overload passes null.
	 */
	public String getCurrentValue(GetProperty store, String sub)
	{
		return SimpleProperties.loadString(store.getLocals(), sub);
	}

	public String getDefaultValue(GetProperty store)
	{
		return getDefaultValue(store, null);
	}
	
	public String getDefaultValue(GetProperty store, String sub)
	{
		return SimpleProperties.loadString(store.getDefaults(), sub);
	}
	
	/**
	 * A missing "editable" property counts as editable, because true is given as its default. The
	 * store argument is not consulted.
	 */
	public boolean isReadOnly(Scope scope, GetProperty store)
	{
		return ! SimpleProperties.loadBoolean(scope, "editable", true);
	}

	/**
	 * Always returns true. The read-only flag is computed last and saved as a boolean under
	 * setting.readonly. For example, desc "Port" with an about link becomes "Port " plus the
	 * localized link text.
	 */
	public boolean modifyScope(Scope scope, GetProperty store)
	{
		scope.setVariable(VAR_SETTING_NAME, name);
		scope.setVariable(VAR_SETTING_LABEL, label);
		if (aboutLink == null) 
		{
			scope.setVariable(VAR_SETTING_DESCRIPTION, desc);
		}
		else
		{
			// With an about link, the localized "more info" text is appended after a space; a null
			// desc gives the "more info" text alone.
			scope.setVariable(VAR_SETTING_DESCRIPTION, (desc == null ? "" : desc + " ") + i18n.core("more_info_link", new String[] {aboutLink}));
		}
		scope.setVariable(VAR_SETTING_TIP, tip);

		scope.setVariable(VAR_SETTING_STORE, store);

		scope.setVariable(VAR_ERROR, this.mainErrorMessage);
		scope.setVariable(VAR_ERROR_HTML, this.mainErrorMessageHtml);
		
		scope.setVariable(VAR_CONFIRMATION, this.mainConfirmationMessage);
		scope.setVariable(VAR_CONFIRMATION_HTML, this.mainConfirmationMessageHtml);
		
		SimpleProperties.saveBoolean(scope, VAR_SETTING_READONLY, isReadOnly(scope, store));
		return true;
	}

	/**
	 * Registers the action through the setting against the named container in the given context.
	 */
	protected final void addContainerProcessorApplyChangesAction(Context context, String containerName, Runnable action)
	{
		this.setting.addContainerProcessorApplyChangesAction(context, containerName, action);
	}

	/**
	 * Replaces all six basic fields from props. Because it is protected, a subclass can reapply
	 * other properties after init.
	 */
	protected final void applyBasicProperties(AdminObject.BasicProperties props)
	{
		this.name = props.getName();
		this.label = props.getLabel();
		this.desc = props.getDescription();
		this.tip = props.getTip();
		this.usedefault = props.getUseDefault();
		this.aboutLink = props.getAboutLink();
	}
}
