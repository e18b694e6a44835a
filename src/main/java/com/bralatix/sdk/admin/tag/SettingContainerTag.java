package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.SettingManager;

/**
 * Get a ContainerProcessor and put it in scope. The key
 * <code>current.ContainerProcessor</code> is used for this.
 * <p>
 * 
 * The processor is located in the SettingManager using the following attribute:
 * <ul>
 * <li>name - the name of the processor</li>
 * </ul>
 */
public class SettingContainerTag
	extends BooleanScopeTag
{
	/**
	 * The name attribute (the name of a ContainerProcessor)
	 */
	public static final String ATTR_NAME = "name";

	/**
	 * The scope variable that stores the current ContainerProcessor.
	 */
	public static final String VAR_CONTAINER_PROCESSOR = "current.ContainerProcessor";

	/**
	 * Get the current ContainerProcessor from the current instance of scope
	 */
	public static final ContainerProcessor getCurrentContainerProcessor( Scope scope )
	{
		return scope.getVariable( VAR_CONTAINER_PROCESSOR, ContainerProcessor.class );
	}

	/**
	 * Set a ContainerProcessor into the current scope. This method is a "public void
	 * static" setter for scope.setVariable( VAR_CONTAINER_PROCESSOR, processor ).
	 */
	public static final void setCurrentContainerProcessor( Scope scope, ContainerProcessor processor )
	{
		scope.setVariable( VAR_CONTAINER_PROCESSOR, processor );
	}

	/**
	 * Construct a new <code>SettingContainerTag</code> based on a Configuration script
	 */
	public SettingContainerTag( Configuration config )
	{
		super( config );
	}

	/**
	 * Put the requested ContainerProcessor into scope and let its container modify the
	 * scope. Returns false if no processor was found.
	 */
	@Override
	public final boolean isTrue( Scope scope )
	{
		ContainerProcessor processor = getProcessor( scope );
		// The processor is stored even when it is null, which clears any processor left from an
		// outer tag.
		setCurrentContainerProcessor( scope, processor );
		if ( processor == null )
			return false;
		// The container may add its own variables to the scope; this happens only after the
		// processor itself is in scope.
		processor.getContainer().modifyScope( scope );
		return true;
	}

	/**
	 * Get the ContainerProcessor named by the <code>name</code> attribute of this tag.
	 */
	protected ContainerProcessor getProcessor( Scope scope )
	{
		// A missing name or SettingManager logs a warning and yields null; an unknown name yields
		// whatever getProcessor returns, without a warning.
		String name = getAttributeValue( ATTR_NAME, scope );
		if ( name == null )
			logMissingObjectWarning( scope, new MissingObjectException( "No name= attribute" ) );
		else
		{
			SettingManager manager = scope.getContext().getSettingManager();
			if ( manager == null )
				logMissingObjectWarning( scope, SettingManager.class );
			else
				return manager.getProcessor( name );
		}
		return null;
	}
}
