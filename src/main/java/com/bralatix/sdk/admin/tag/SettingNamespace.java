package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Print a name-spaced String using the current Scope's setting store. The key
 * <code>setting.store</code> is used for this.
 * <p>
 *
 * The output of this tag is the container name, followed by the separator, followed by
 * the name fully qualified by the setting store.
 * <p>
 *
 * The attributes accepted by this tag are: <ul> <li>name - the name to namespace</li>
 * <li>separator - the string to use between container name and name (default _)</li> </ul>
 * <p>
 *
 * The container is taken from the key <code>current.ContainerProcessor</code>, or from
 * the default processor of the SettingManager if that key is not set.
 */
public final class SettingNamespace
	extends Tag
{
	/**
	 * The name attribute
	 */
	public static final String ATTR_NAME = "name";

	/**
	 * Construct a new <code>SettingNamespace</code> based on a Configuration script
	 */
	public SettingNamespace( Configuration config )
	{
		super( config );
	}

	/**
	 * Print a name-spaced String using the current Scope's setting store
	 */
	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		// This is the same key as SettingContainerTag.VAR_CONTAINER_PROCESSOR, so it picks up a
		// processor set by an enclosing setting container.
		ContainerProcessor processor = scope.getVariable( "current.ContainerProcessor", ContainerProcessor.class );
		if ( processor == null && scope.getContext().getSettingManager() != null )
			processor = scope.getContext().getSettingManager().getProcessor( null );

		if ( processor == null )
			logMissingObjectWarning( scope, ContainerProcessor.class );
		else
		{
			GetProperty store = scope.getVariable( "setting.store", GetProperty.class );
			// Without a setting store nothing is printed and no warning is logged.
			if ( store != null )
			{
				out.print( processor.getContainer().getName() );
				// The separator defaults to "_", giving for example "mail_smtp.host".
				out.print( getAttributeValue( "separator", scope, String.valueOf( '_' ) ) );
				out.print( store.fullyQualify( getAttributeValue( ATTR_NAME, scope ) ) );
			}
		}
	}
}
