package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Uses an SDL template to perform file saves. The supplied values are set as
 * SDL variables and the template is evaluated into the output file. The values
 * are also stored in the "template_data" variable and the whole store in the
 * "rawvalues" variable, so the generated file can later be recompiled from the
 * template.
 */
public class FileTemplate_
	extends ConfiguredElement
{

	/** file_extension property. */
	public static final String PROP_FILE_EXTENSION = "file_extension";

	/** sdl property. */
	public static final String PROP_SDL = "sdl";

	/** settings property. */
	public static final String PROP_SETTINGS = "settings";

	/** controls property. */
	public static final String PROP_CONTROLS = "controls";

	/** collections property. */
	public static final String PROP_COLLECTIONS = "collections";
	
	/**
	 * Internal property name used to store the encoding technique that was
	 * used with this template.
	 */
	public static final String __ENCODING_TECHNIQUE = "__et";
	
	/**
	 * Compile the pattern that matches generated file names and captures
	 * their numeric part.
	 * @param name Typically the page name; any name matches when null.
	 * @param extension The file extension, without the period.
	 * @return The compiled pattern.
	 */
	public static final Pattern getGeneratedElementFileNamePattern(
		String name,
		String extension )
	{
		// The extension cannot be null.
		Objects.requireNonNull( extension );

		// The name is inserted as a regex, not quoted, so metacharacters in it act as pattern
		// syntax; a null name matches any non-empty prefix. For name "mexico" and extension "css",
		// "mexico154.css" captures 154.
		return Pattern.compile(
			ObjectUtils.defaultIfNull( name, ".+?" ) + "(\\d+)\\."
				+ extension );
	}

	/**
	 * Matches the file names of the pattern above.
	 */
	public static final Predicate<String> getGeneratedElementFileNameMatcher(
		String name,
		String extension )
	{
		return getGeneratedElementFileNamePattern( name, extension ).asMatchPredicate();
	}

	/**
	 * Builds [dir]/[name]NNN.[extension] with NNN one above the highest number found in the mapped
	 * directory and in the same relative directory under every plugin root, so a new file never
	 * reuses a number already taken anywhere.
	 */
	private static final String next_filepath(
		String directoryPath,
		String name,
		String extension )
	{
		// Minimum number of digits.
		final int DIGITS = 3;

		Pattern fileNamePattern = getGeneratedElementFileNamePattern(
			name,
			extension );

		// The placeholder file name only serves to resolve the mapped directory through its
		// parent; the file itself need not exist.
		File dir = Engine.config
			.getMappedSystemFile(
				directoryPath + File.separator + name + "999." + extension )
			.getParentFile();

		// Max name, new name.
		int maxNNN = max_NNN( 0, dir, fileNamePattern );
		// Plugin roots are scanned after the mapped directory so the running maximum covers both.
		List<File> pluginRoots = ConfigurationUtils.getPluginRoots();

		for( File pluginRoot : pluginRoots )
		{
			maxNNN = max_NNN(
				maxNNN,
				new File( pluginRoot, directoryPath ),
				fileNamePattern );
		}

		String newNNN;

		/*
		 * Take the max and create the next index, zero padded so the minimum
		 * entry is '001'.
		 */
		{
			// Padding only reaches three digits; 1000 and above are used unpadded, so "mexico1000"
			// follows "mexico999". With no matching files the result is "001".
			newNNN = String.valueOf( maxNNN + 1 );

			while( newNNN.length() < DIGITS )
			{
				newNNN = "0" + newNNN;
			}
		}

		return dir.getPath() + File.separator + name + newNNN + "."
			+ extension;
	}

	/**
	 * Provide the maximum number NNN of the xxxNNN entries in the specified
	 * directory that match the pattern, or maxNNN if none is larger.
	 */
	private static final int max_NNN(
		int maxNNN,
		File dir,
		Pattern p )
	{
		// If the directory exists.
		String[] list = dir.list();

		// A missing or unreadable directory gives a null list and leaves the incoming maximum
		// unchanged.
		if( list != null )
		{
			for( int i = 0; i < list.length; i++ )
			{
				Matcher m = p.matcher( list[i] );

				if( m.matches() )
				{
					String curNNN = m.group( 1 );
					// A digit run too large for an int converts to 0 and so never raises the
					// maximum.
					int valNNN = NativeTypeConversion.string2int( curNNN, 0 );

					if( maxNNN < valNNN )
					{
						maxNNN = valNNN;
					}
				}
			}
		}

		return maxNNN;
	}

	/**
	 * Unit test.
	 */
	public static final void main(
		String[] args )
	{
		PluginFactory_.createInstance( "config" );

		// With a relative directory, the resolved directory comes from the engine mapping, not
		// from this literal path.
		System.out.println(
			next_filepath(
				"plugins/com.bralatix.classic/html/css/mexico/colors",
				"mexico",
				"css" ) );
	}

	/** Configured directory name: where the generated files go. */
	protected volatile String directory;

	/** The directory of the template's own configuration, when it differs from {@link #directory}. */
	private volatile String templateDirectory;

	/**
	 * Creates a template with no directory.
	 */
	public FileTemplate_( Configuration config )
	{
		super( config );
		directory = null;
	}

	public String getGeneratedFileDirectoryPath()
	{
		return directory;
	}

	public void setGeneratedFileDirectoryPath(
		String generatedFileDirectoryPath )
	{
		this.directory = generatedFileDirectoryPath;
	}

	public void setTemplateDirectory(
		String templateDirectory )
	{
		this.templateDirectory = templateDirectory;
	}

	/**
	 * The mapped file of the named generated element.
	 */
	public File getElementFile(
		String name )
	{
		return new File( getPathToFile( name ) );
	}

	/**
	 * See {@link #getNextOutputPath(String)}.
	 */
	public String getNextGeneratedFilePath(
		String inDirectory )
	{
		return getNextOutputPath( inDirectory );
	}

	public String getNextGeneratedFilePath()
	{
		return getNextOutputPath();
	}

	public File getNextGeneratedFile()
	{
		return new File( getNextOutputPath() );
	}

	/**
	 * Returns {@link #directory}.
	 */
	public String getDirectory()
	{
		return directory;
	}

	/**
	 * Sets the value for {@link #directory}.
	 */
	public void setDirectory(
		String directory )
	{
		this.directory = directory;
	}

	/**
	 * Returns the extension for file(s) generated by this type of save. Use the
	 * simple name (no leading '.').
	 */
	public String getExtension()
	{
		return SimpleProperties.loadString(
			getConfiguration(),
			PROP_FILE_EXTENSION,
			"properties" );
	}

	/**
	 * Returns the sdl property from the configuration.
	 */
	public String getSdlTemplate()
	{
		return SimpleProperties.loadString(
			getConfiguration(),
			PROP_SDL,
			null );
	}

	/**
	 * Returns the settings property from the configuration.
	 */

	public String getSettings()
	{
		return SimpleProperties.loadString(
			getConfiguration(),
			PROP_SETTINGS,
			null );
	}

	/**
	 * Returns the controls property from the configuration.
	 */

	public String getControls()
	{
		return SimpleProperties.loadString(
			getConfiguration(),
			PROP_CONTROLS,
			null );
	}

	/**
	 * Returns the collections property from the configuration.
	 */

	public String getCollections()
	{
		return SimpleProperties.loadString(
			getConfiguration(),
			PROP_COLLECTIONS,
			null );
	}

	/**
	 * Return the path to the template configuration.
	 */
	@Override
	public String getPath()
	{
		// A null directory appears as the text "null" in the returned path.
		return ( templateDirectory != null ? templateDirectory : directory ) + File.separator + getName() + ".template";
	}

	/**
	 * Return the mapped path to the named file with this template's extension.
	 */
	public String getPathToFile(
		String name )
	{
		return Engine.config
			.getMappedSystemFile(
				directory + File.separator + name + "." + getExtension() )
			.getPath();
	}

	/**
	 * A template has no setting values of its own.
	 */
	@Override
	public Map<String, String> getSettingValues()
	{
		return null;
	}

	/**
	 * Return the next unique path like [name]NNN.[extension]. For example,
	 * given mexico154.css, mexico155.css will be returned. The initial name is
	 * defined by the file_name= property if it exists, otherwise this
	 * element's name is used.
	 */

	public String getNextOutputPath(
		String inDirectory )
	{
		// The base name is the file_name property when set, otherwise this element's name.
		return next_filepath(
			inDirectory,
			SimpleProperties.loadString(
				getConfiguration(),
				"file_name",
				getName() ),
			getExtension() );
	}

	/**
	 * Return the next unique path like [name]NNN.[extension] in the configured
	 * directory. See {@link #getNextOutputPath(String)}.
	 */
	public String getNextOutputPath()
	{
		return getNextOutputPath( directory );
	}


	/**
	 * @return a FileTemplateFactory_.Request for the files of our configured
	 *         directory and extension that neither sorts nor requires the
	 *         files to be selectable or browsable.
	 */
	private final FileTemplateFactory_.Request<ConfiguredElement> getRecompileRequest()
	{
		// Sorting and the selectable and browsable filters are turned off so every file of this
		// directory and extension is considered for recompiling.
		return new FileTemplateFactory_.SimpleDefaultFilterRequest<ConfiguredElement>( getDirectory(),
			getExtension(), null, ConfiguredElement.class, ConfigFile.class )
		{
			@Override
			public final boolean shouldSort()
			{
				return false;
			}

			@Override
			public final boolean requireSelectable()
			{
				return false;
			}

			@Override
			public final boolean requireBrowsable()
			{
				return false;
			}
		};
	}

	/**
	 * Request all files of this type (i.e., the same directory and file
	 * extension), recompile those made from this template and update their
	 * hashes.
	 */
	public void recompile(
		Context context,
		FileTemplateFactory_ factory )
		throws IOException
	{
		// Each file is rebuilt before its hash is stored, so the stored hash reflects the
		// regenerated content; files from other templates are skipped inside the inner recompile
		// but still get their hash stored.
		for( ConfiguredElement each : factory.getFiles( getRecompileRequest() ) )
		{
			recompile( context, each );
			factory.storeHash( new File( each.getPath() ) );
		}
	}

	/**
	 * Recompile the specified file and update its hash.
	 *
	 * @throws IOException
	 *             if the file cannot be recompiled.
	 */
	public void recompile(
		Context context,
		FileTemplateFactory_ factory,
		File file )
		throws IOException
	{
		String name = file.getName();
		// One extra character accounts for the period before the extension. A name no longer than
		// that is passed on whole.
		int extlen = getExtension().length() + 1;

		if( name.length() > extlen )
		{
			name = name.substring( 0, name.length() - extlen );
		}

		ConfiguredElement compiled = factory.getFile(
			getDirectory(),
			name,
			"." + getExtension(),
			null );

		// A file the factory cannot resolve is silently skipped and no hash is stored.
		if( compiled != null )
		{
			recompile( context, compiled );
			factory.storeHash( new File( compiled.getPath() ) );
		}
	}

	/**
	 * Internal routine to check that the specified element was made from this
	 * template (i.e., its template name is equal to this template's name) and
	 * rebuild it from its stored values.
	 */
	private void recompile(
		Context context,
		ConfiguredElement element )
		throws IOException
	{
		// This is the name of the configuration, NOT the "name" of the file
		// which is used to dynamically build the full file name.
		String template = element.getTemplateName();

		/*
		 * Only save if the template name corresponds to this object.
		 */
		if( getName().equals( template ) )
		{
			/*
			 * The stored values are substituted into the SDL of the template.
			 */
			Map<String, String> values = element.getSettingValues();
			PropStore2 valuestore = new MapPropertyStore( "recompile", values );

			// The element is overwritten in place at its own path, from the values saved in it,
			// using the whole value store.
			save( context, new File( element.getPath() ), valuestore );
		}
	}

	/**
	 * Save the specified data using the template. The specified properties are
	 * used as SDL variables to build the resulting file, which allows the
	 * template to be recompiled later.
	 */
	public void save(
		Context context,
		File outputFile,
		GetProperty values )
		throws IOException
	{
		save( context, outputFile, values, false );
	}

	/**
	 * See {@link #save(Context,File,GetProperty)}. When useLocalStore is set,
	 * only the local store of the values is saved.
	 */
	public void save(
		Context context,
		File outputFile,
		GetProperty values,
		boolean useLocalStore )
		throws IOException
	{
		SdlEvaluator eval = getSaveEvaluator( context );

		// The finally block closes whatever writer was opened and removes a written file left unmoved, when the
		// template evaluation throws (the file saved to is then unchanged); out stays null if opening fails.
		Writer out = null;
		File written = null;

		try
		{
			// A generated file's folder in the home (a mapped path, e.g. html/css/proteus/colors) may not exist yet.
			outputFile.getParentFile().mkdirs();
			// Written beside the file and moved over it when whole, so that a request reading it meanwhile (the first
			// page after a start recompiles the colour sheets) gets the old file or the new one, never an empty one.
			written = File.createTempFile( outputFile.getName(), ".tmp", outputFile.getParentFile() );
			out = FileUtil.getBufferedUtf8Writer( written );
			save( eval, out, values, useLocalStore );
			out.close();
			Files.move( written.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
		}
		finally
		{
			FileUtil.close( out );
			if( written != null )
				written.delete();
		}
	}

	/**
	 * Writes the output of the template for the specified data to the given writer.
	 */
	public void save(
		Context context,
		PrintWriter out,
		GetProperty values )
		throws IOException
	{
		save( getSaveEvaluator( context ), out, values, false );
	}

	private SdlEvaluator getSaveEvaluator(
		Context context )
		throws IOException
	{
		String templateSpec = getSdlTemplate();

		// Both failures are reported as FileNotFoundException, so callers see a missing template
		// spec and an invalid SDL template alike.
		if( templateSpec == null )
		{
			throw new FileNotFoundException(
				"No template file specification for " + getPath() + "." );
		}

		SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(
			context,
			templateSpec );

		if( !eval.isValid() )
		{
			throw new FileNotFoundException( "Error in evaluating "
				+ getPath() + ". Could not find an SDL template matching "
				+ templateSpec );
		}
		return eval;
	}

	private final void save(
		SdlEvaluator eval,
		Writer out,
		GetProperty values,
		boolean useLocalStore )
		throws IOException
	{
		PrintWriter pw = new PrintWriter( out );

		// Set these values into the evaluator scope so that can be used as SDL
		// variables within the template. The names aren't touched. The values
		// are properties-encoded when the encoding technique is "properties",
		// except for the keys listed in encoding_exceptions.
		Scope scope = eval.getScope();

		HashSet<String> encoding_exceptions = new HashSet<String>();
		SimpleProperties.loadList(
			getConfiguration(),
			"encoding_exceptions",
			encoding_exceptions,
			1 );

		String encoding_technique = SimpleProperties.loadString(
			getConfiguration(),
			"encoding_technique",
			null );
		// Any value other than exactly "properties", including a missing one, stores values
		// unencoded.
		boolean usePropertiesEncoding = "properties".equals( encoding_technique );

		GetProperty saveValues = values;

		if( useLocalStore && values instanceof PropStore )
		{
			/*
			 * Get the local store items only; fall back to the whole store if
			 * that fails.
			 */
			try
			{
				// If the cast or the lookup fails, saveValues still holds the whole store, so the
				// save goes on with all values.
				saveValues = ((PropStore)values).getLocalStore();
			}
			catch( Exception e )
			{
				Debug.logWarning(
					Debug.file,
					e,
					"Unexpected problem attempting to retrieve a local store"
						+ " as a GetProperty2 (using whole store instead)" );
			}
		}

		HashMap<String, String> data = new HashMap<String, String>();

		Set<String> keys = saveValues.getPropertyNames();

		for( String key : keys )
		{
			String val = saveValues.getProperty( key );

			// Null values are left out of both the template data and the SDL scope.
			if( val != null )
			{
				String dataval;
				String scopeval;
				if( usePropertiesEncoding )
				{
					// With properties encoding, template_data always holds the encoded value; only
					// the SDL variable of a key listed in encoding_exceptions gets the raw value.
					dataval = FileUtil.encodeForPropertiesFile( val, false );
					if( encoding_exceptions.contains( key ) )
					{
						scopeval = val;
					}
					else
					{
						scopeval = dataval;
					}
				}
				else
				{
					dataval = scopeval = val;
				}

				data.put( key, dataval );
				scope.setVariable( key, scopeval );
			}
		}

		// Recorded after the loop so these entries override any same-named supplied values; the
		// technique may be null.
		data.put( __ENCODING_TECHNIQUE, encoding_technique );
		data.put( "__template", getName() );

		// Runs after the technique and template name are added, so those two entries must not be
		// among the removed metadata for recompiling to find them.
		SpecialConfigurationProperty.removeNormalMetaDataProperties( data );

		SimpleProperties.saveMap( scope, "template_data", data );
		// rawvalues is the whole original store even when only the local store was saved.
		scope.setVariable( "rawvalues", values );

		// The template can only use the variables set above, so these must all be in the scope
		// before evaluation.
		eval.eval( pw );
		pw.flush();
		pw.close();
	}

	/**
	 * The template settings recorded in a file generated from a template: the "template_data" map,
	 * written into the file's header as a "# {{name=value,...}}" comment line (see
	 * DbListMigration.writeBasicData), or in a style sheet a "/* {{name=value,...}} *&#47;" one. Values
	 * saved properties-encoded (__et=properties) are decoded. Null when there is no such file or line.
	 */
	public static final Map<String, String> getTemplateSettings(
		String path )
	{
		if( path == null || !new File( path ).isFile() )
		{
			return null;
		}
		try
		{
			for( String line : Files.readAllLines( Paths.get( path ), StandardCharsets.UTF_8 ) )
			{
				int start = line.indexOf( "{{" );
				int end = line.lastIndexOf( "}}" );
				if( !( line.startsWith( "#" ) || line.startsWith( "/*" ) ) || start < 0 || end < start )
				{
					continue;
				}
				Map<String, String> settings = new HashMap<String, String>();
				NativeTypeConversion.string2map( line.substring( start + 2, end ), settings );
				if( "properties".equals( settings.get( __ENCODING_TECHNIQUE ) ) )
				{
					for( Map.Entry<String, String> each : settings.entrySet() )
					{
						Properties decoded = new Properties();
						decoded.load( new StringReader( "v=" + each.getValue() ) );
						each.setValue( decoded.getProperty( "v" ) );
					}
				}
				return settings;
			}
		}
		catch( IOException e )
		{
			Debug.logWarning( Debug.file, e, "Could not read the template settings of " + path );
		}
		return null;
	}

	/**
	 * Not implemented.
	 */
	@Override
	public boolean validateConfiguration(
		Configuration config,
		PrintWriter errorStream )
	{
		// Always reports no validation error.
		return false;
	}
}
