package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.Setting;

/**
 * Get a setting an put it in scope. The key <code>current.Setting</code> is used for
 * this.
 * <p>
 *
 * The setting is located in a ContainerProcessor by its name.
 *
 * @see Setting
 */
public final class SettingTag
	extends AdminObjectTag<Setting>
{
	/**
	 * The scope variable that stores the current setting.
	 */
	public static final String VAR_SETTING = "current.Setting";

	/**
	 * Get the current setting from the current instance of scope
	 */
	public static final Setting getCurrentSetting( Scope scope )
	{
		return scope.getVariable( VAR_SETTING, Setting.class );
	}

	/**
	 * Set a setting into the current scope.
	 * This method is a "public void static" setter for
	 * <code>scope.setVariable( VAR_SETTING, setting )</code>.
	 * This method also sets the setting as the current admin object.
	 */
	public static final void setCurrentSetting( Scope scope, Setting setting )
	{
		// The setting is also stored as the current admin object, so generic admin tags see the
		// same setting.
		scope.setVariable( VAR_SETTING, setting );
		setCurrentAdminObject( scope, setting );
	}

	/**
	 * Construct a new <code>SettingTag</code> based on a Configuration script
	 */
	public SettingTag( Configuration config )
	{
		super( config );
	}

	/**
	 * The type of admin object handled by this tag.
	 */
	@Override
	protected final Class<Setting> getAdminObjectType()
	{
		return Setting.class;
	}

	/**
	 * Get a Setting from a ContainerProcessor
	 */
	@Override
	protected Setting getAdminObject( final Scope scope, final ContainerProcessor processor, final String name )
	{
		// The processor is assumed non-null; a null processor would throw here.
		return processor.getSetting( name );
	}

	/**
	 * Place the <code>Setting</code> into the current <code>Scope</code>
	 */
	@Override
	protected boolean modifyScope( final Scope scope, final ContainerProcessor processor, final Setting setting )
		throws AuthenticationException
	{
		// Scope setup is delegated to ContainerSettingsTag so that both tags populate the scope in
		// the same way.
		return ContainerSettingsTag.modifyScopeForSetting( scope, processor, setting );
	}
}
