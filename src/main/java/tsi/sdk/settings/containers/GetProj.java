/*
 * Lets a server administrator choose projects and writes their names into a file in the getproj
 * configuration directory. The file is named by the "inputfile" URL parameter and holds one name
 * per line, in UTF-8.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class GetProj extends MapContainer
{
	/**
	 * This relative path is resolved into a real directory through the engine's mapped system
	 * files.
	 */
	private static final String GETPROJ_CONFIGURATION_DIRECTORY_PATH = "settings/getproj";

	public static File getGetProjConfigDirectory()
	{
		return Engine.config
				.getMappedSystemFile( GETPROJ_CONFIGURATION_DIRECTORY_PATH );
	}

	public GetProj( Context context, Configuration config )
	{
		super( context, config );
	}
	
	@Override
	public PropStore getPropertyStore( ) throws AuthenticationException
	{
		// The admin check runs before the store is returned, so users who are not admins cannot
		// load or edit this setting.
		context.getSecurityManager().checkServerAdminX();
		return super.getPropertyStore( );
	}

	@Override
	public void notifyApplyChanges( GetProperty result )
	{
		final List<String> projects = new ArrayList<String>( );
		SimpleProperties.loadList( result, "getprojlist", projects, 1 );
		String inputfile = context.getUrl( ).getParameter( "inputfile" );
		// Any directory part is stripped, so the output file is always created directly inside the
		// getproj directory.
		inputfile = JavaFileUtil.stripPath( inputfile );
		File getProjConfigDirectory = getGetProjConfigDirectory( );
		// Creates the directory if it is missing, before the file is opened for writing.
		getProjConfigDirectory.mkdirs( );
		File out = new File( getProjConfigDirectory, inputfile );
		
		try(final PrintWriter pw = JavaFileUtil.getBufferedUtf8PrintWriter( out );)
		{	
			// Each entry in "getprojlist" is a project id, and ids whose project is not valid are
			// skipped. The file therefore holds project names, not ids.
			for( String pid : projects )
			{
				final Project_ p = Engine.atoms.getProjectFromId( pid );
				if( p.isValid( ) )
				{
					pw.println( p.getName( ) );
				}
			}
			pw.flush( );
		}
		catch(final IOException e)
		{
			// A write failure is turned into a runtime exception, because notifyApplyChanges
			// cannot throw IOException.
			throw new TractionRuntimeException( 
				"There was a problem writing getproj configuration files.", e );
		}
	}	
}
