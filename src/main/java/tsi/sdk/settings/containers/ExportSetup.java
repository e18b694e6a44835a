/*
 * Runs exports from a file-template settings screen. Construction requires the export permission;
 * without it, a login prompt is sent and the view ends. The default file name comes from the first
 * listed URL parameter that is present. A preview or download action builds an Exporter by
 * reflection from the template configuration, puts it in the context's shared data while it runs,
 * and then ends the view. Other actions fall back to normal template saving, and temporary files
 * are deleted in every case.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import tsi.config.AbstractConfiguredElementFactory;
import tsi.config.FileTemplate_;
import tsi.config.ObjectCreator;
import tsi.config.ObjectLoadingUtil;

public class ExportSetup extends FileTemplateEdit
{
	public static final String EXPORT_JAVA_PROPERTY = "exporter"; 
                                                            
	public static final String ACTION_EXPORT_PREVIEW = "exportpreview";
	public static final String ACTION_EXPORT_DOWNLOAD = "exportdownload";

	/**
	 * These are checked in this order, and the first one found in the URL gives the default file
	 * name.
	 */
	public static final List< String > FILENAME_URL_PARAMETER_NAMES = 
			ImmutableList.of(
					"exportfilename",
					"title",
					"collection" );
	
	/**
	 * Builds an Exporter whose class is loaded from the "exporter" configuration property. That
	 * class needs a constructor taking (Context, Configuration, GetProperty).
	 */
	public static final class ExporterCreator implements ObjectCreator<Exporter>
	{
		private final Context context;
		private final GetProperty values; 
		private ExporterCreator( Context context, GetProperty values )
		{
			this.context = context;
			this.values = values;
		}
		
		@Override
		public final Class<Exporter> getType()
		{
			return Exporter.class;
		}

		@Override
		public final Exporter create( Configuration config )
		throws
			InstantiationException,
			InvocationTargetException,
			IllegalAccessException
		{
			// Every exporter made by this creator receives the context and values captured when
			// the creator was built.
			return getConstructor( config )
				.newInstance( context, config, values );
		}

		@Override
		public final PrintWriter getLog()
		{
			return Debug.export;
		}
		
		private final Constructor<? extends Exporter> getConstructor(
				final Configuration config )
		{
			return ObjectLoadingUtil.getConstructor( config, 
					ObjectLoadingUtil.loadClass( config, Exporter.class, null, 
							EXPORT_JAVA_PROPERTY ),
					new Class[]{ Context.class, Configuration.class, GetProperty.class } );
		}
	}

	public static final Exporter getExporter( final Context context, 
		final FileTemplate_ template, final GetProperty settings )
	{
		try
		{
			return AbstractConfiguredElementFactory.initLoader( ).createConfiguredObject(
					template.getConfiguration( ), 
					new ExporterCreator(context, settings) );
		}
		catch( ConfigurationException e )
		{
			// A ConfigurationException is passed on unchanged. Any other runtime failure is
			// wrapped in a ConfigurationException below.
			throw e;
		}
		catch ( RuntimeException e )
		{
			throw new ConfigurationException(e);
		}
	}

	public static final String 
	getDefaultExportOutputTemplatesDirectoryPath( String configDir )
	{
		return configDir + File.separator 
				+ "export" + File.separator 
				+ "plugins";
	}

	public static final String SHARED_DATA_KEY_EXPORTER = 
			"__current_Exporter";
	
	/**
	 * Returns null for a null context. Otherwise it returns the exporter stored under
	 * SHARED_DATA_KEY_EXPORTER, which is set only while an export is running in
	 * notifyApplyChangesImpl.
	 */
	public static final Exporter getCurrentExporter( final Context context )
	{
		if( context == null )
		{
			return null;
		}
		return context.getSharedData( )
				.get( SHARED_DATA_KEY_EXPORTER, Exporter.class );
	}
	
	public ExportSetup(Context context, Configuration config)
	{
		super(context, config);
		try
		{
			context.getSecurityManager().checkPermissionX(Permission.EXPORT);
		}
		catch (AuthenticationException e)
		{
			TractionSecurityException.sendLoginPrompt(e, context);
			// Ends view processing once the login prompt has been sent, so the export screen is
			// not rendered.
			throw new ViewCompleteException();
		}
	}
	
	/** 
	 * Sets the "filename" variable for the Scope to provide properties with
	 * the default name of an exported file.
	 */
	@Override
	public void modifyScope(final Scope scope)
	{
		super.modifyScope(scope);
		
		String title = null;
		Iterator<String> i = FILENAME_URL_PARAMETER_NAMES.iterator();
		// The loop stops at the first parameter found. For example, if both "title" and
		// "collection" are present, "title" is used.
		while( title == null && i.hasNext() )
		{
			title = SimpleProperties.loadString(scope.getContext().getUrl(), i.next(), null);
		}
		
		if (title == null)
		{
			title = i18n.core("exportsetup_no_collection_default_filename");
		}
		
		scope.setVariable("filename", title);
	}

	@Override
	public void notifyApplyChanges( final GetProperty values )
	{
		try
		{
			final boolean result = notifyApplyChangesImpl(values);
			if (!result)
			{
				super.notifyApplyChanges(values);
			}
		}
		finally
		{
			// This is in a finally block, so temporary files are deleted even when the export ends
			// the view by throwing ViewCompleteException.
			FileUtil.deleteTemporaryFiles( context );
		}
	}
	
	/**	@return Whether normal saving should be skipped. */
	private final boolean notifyApplyChangesImpl(
		final GetProperty values )
	{
		// Without a template there is nothing to export, so normal saving is skipped as well.
		if( template == null )
		{
			return true;
		}
		
		int exportActionCode = getExportActionCode(requestedAction);
		if( exportActionCode == 0 )
		{
			// A non-export action (code 0) returns false, so the parent class saves the template
			// normally.
			return false;
		}
		Exporter exporter = getExporter( context, template, values );
		
		try
		{
			context.getSharedData().put( SHARED_DATA_KEY_EXPORTER, exporter );
			if( exportActionCode == 1 )
			{
				exporter.exportForView( );
			}
			else
			{
				exporter.exportForDownload( );
			}
			// Thrown after a successful export to stop further view processing. The finally block
			// below still removes the shared exporter.
			throw new ViewCompleteException();
		}
		catch( IOException e )
		{
			throw new TractionRuntimeException( e );
		}
		finally
		{
			context.getSharedData( ).remove( SHARED_DATA_KEY_EXPORTER, Exporter.class );
		}
	} 
	
	
	/**
	 * Returns 1 for preview, 2 for download, and 0 for any other action, including null.
	 */
	private final int getExportActionCode(String action)
	{
		if (ACTION_EXPORT_PREVIEW.equals(action))
		{
			return 1;
		}
		else if (ACTION_EXPORT_DOWNLOAD.equals(action))
		{
			return 2;
		}
		else
		{
			return 0;
		}
	}
}
