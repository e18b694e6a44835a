/*
 * Describes the supported database connection kinds, each pairing a JDBC URL template, a regex
 * that parses URLs of that shape back into parts, and a JDBC driver class name. getJdbcUrl reads
 * settings (address, port, SID, paths or a full URL) from a property source, checks them with the
 * require helpers, can copy them to a property sink, and formats the URL. storePropertiesFromUrl
 * goes the other way, splitting an existing URL into those settings, and migrateFromUrlAndDriver
 * pairs it with driver2type to turn a driver class name plus URL into stored settings. The
 * remaining methods give per-type SQL names for the table catalog and numeric column types.
 */
package com.bralatix.sdk.db;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For each constant, the URL template and pattern list the same parts in the same order, because
 * getJdbcUrl fills template positions with the same values that storePropertiesFromUrl reads from
 * the pattern groups.
 */
public enum DatabaseConnectionType
	{
	DerbyNetwork
		(
			"derby_net",
			"jdbc:derby://{0}:{1}/{2};create=true",
			"jdbc:derby://(.+):([0-9]+)/(.+);create=true",
			"org.apache.derby.jdbc.ClientDriver"
		),
	DerbyLocal
		(
			"derby_local",
			"jdbc:derby:{0};create=true",
			"jdbc:derby:(.+);create=true",
			"org.apache.derby.jdbc.EmbeddedDriver"
		),
	Oracle
		(
			"oracle",
			"jdbc:oracle:thin:@{0}:{1}:{2}",
			"jdbc:oracle:thin:@(.+):([0-9]+):(.+)",
			"oracle.jdbc.OracleDriver"
		),
	/**
	 * Custom has an empty template, pattern and driver spec; its branches use the url property
	 * whole instead of formatting or matching.
	 */
	Custom
		(
			"custom",
			"",
			"",
			""
		);
	
	/**
	 * Property keys shared by getJdbcUrl (reads and writes) and storePropertiesFromUrl (writes),
	 * so settings stored by either can be read back by getJdbcUrl.
	 */
	public static final String PROP_NAME_TYPE = "type";
	public static final String PROP_NAME_URL = "url";
	public static final String PROP_NAME_DRIVER = "driver";
	
	public static final String PROP_NAME_REMOTE_PATH = "remotepath";
	public static final String PROP_NAME_LOCAL_PATH = "localpath";
	/**
	 * When true, DerbyLocal ignores localpath and puts a literal "{0}" into the URL where the path
	 * would go.
	 */
	public static final String PROP_NAME_LOCAL_PATH_USE_DEFAULT = "localpath_use_default";
	
	public static final String PROP_NAME_ADDRESS = "address";
	public static final String PROP_NAME_PORT = "port";
	public static final String PROP_NAME_SID = "sid";

	private final String name;
	/**
	 * urlFormat builds URLs in getJdbcUrl and storePropertiesFromUrl, while urlPattern only parses
	 * them in storePropertiesFromUrl.
	 */
	private final MessageFormat urlFormat;
	private final Pattern urlPattern;
	private final String driverClassSpec;
	
	public final String getName() { return name; }
	/**
	 * Class.forName loads and initializes the class; any failure is traced to Debug.log and
	 * rethrown unchecked with the cause's message.
	 */
	public final Class<?> getDriverClass()
		{
			try { return Class.forName( driverClassSpec ); }
			catch (Exception e)
				{
					e.printStackTrace( Debug.log );
					
					throw new TractionRuntimeException( "Unable to load the database driver class "+driverClassSpec+" due to: "+e.getMessage(), 0 );
				}
		}
	
	private DatabaseConnectionType(String name, String urlFormatSpec, final String urlPatternSpec, String driverClassSpec)
		{
			this.name=name;
			this.urlFormat = new MessageFormat( urlFormatSpec );
			this.urlPattern = Pattern.compile( urlPatternSpec );
			this.driverClassSpec = driverClassSpec;
		}
	
	/**
	 * Matches the short name given to the constructor (such as "oracle" or "derby_net"), not the
	 * constant name; a null or unknown name yields null.
	 */
	public static final DatabaseConnectionType name2type( String typeName )
		{
			for( DatabaseConnectionType type : values() )
				{
					if( type.name.equals( typeName ) ) { return type; }
				}
			
			return null;
		}
	
	/**
	 * Oracle lists tables in user_tables and Derby in sys.systables; Custom reads an override
	 * through getCustomConfigurationProperties, passing the Derby value as the default.
	 */
	public final String getTablesListTableName()
		{
			switch( this )
				{
					case Oracle:
						return "user_tables";
					
					case Custom:
						return SimpleProperties.loadString( getCustomConfigurationProperties(), "tables_list_table_name", "sys.systables" );
					
					default:
						return "sys.systables";
				}
		}
	
	public final String getTablesListTableColumnName()
		{
			switch( this )
				{
					case Oracle:
						return "table_name";
					
					case Custom:
						return SimpleProperties.loadString( getCustomConfigurationProperties(), "tables_list_table_column_name", "tablename" );
					
					default:
						return "tablename";
				}
		}
	
	public final String getLongColumnTypeName()
		{
			switch( this )
				{
					case Oracle: return "number";
					case Custom: return SimpleProperties.loadString( getCustomConfigurationProperties(), "long_column_type_name", "bigint" );
					default: return "bigint";
				}
		}
	
	public final String getDecimalColumnTypeName()
		{
			switch( this )
				{
					case Oracle: return "number";
					case Custom: return SimpleProperties.loadString( getCustomConfigurationProperties(), "decimal_column_type_name", "decimal" );
					default: return "decimal";
				}
		}
	
	/**
	 * Only Oracle asks for credentials; both Derby kinds and Custom do not.
	 */
	public boolean requiresCredentials()
		{
			return this == Oracle;
		}
	
	/**
	 * The type comes from the type property, or defaultType when it is absent; an unknown type
	 * gives an empty string instead of an exception, and a known one is checked strictly with
	 * nothing stored.
	 */
	public static final String getJdbcUrl( final GetProperty properties, final String defaultType )
		{
			final DatabaseConnectionType type = name2type( SimpleProperties.loadString( properties, PROP_NAME_TYPE, defaultType ) );
			
			if( type==null ) return "";
			
			return type.getJdbcUrl(properties, null, true);
		}
	
	public final String getJdbcUrl( final GetProperty properties )
		{
			return getJdbcUrl(properties, null, true);
		}
	
	
	public final String getJdbcUrl( final GetProperty properties, final PutProperty store, final boolean throwException )
		{
			final String address = SimpleProperties.loadString( properties, PROP_NAME_ADDRESS, null );
			final int portNumber = SimpleProperties.loadInt( properties, PROP_NAME_PORT, -1 );
			final String sid = SimpleProperties.loadString( properties, PROP_NAME_SID, null );
			
			final String remotePath = SimpleProperties.loadString( properties, PROP_NAME_REMOTE_PATH, null );
			final String localPath = SimpleProperties.loadString( properties, PROP_NAME_LOCAL_PATH, "" );
			final boolean localPathUseDef = SimpleProperties.loadBoolean( properties, PROP_NAME_LOCAL_PATH_USE_DEFAULT, false );
			
			switch(this)
				{
					case Oracle:
						{
							if( throwException )
								{
									requireAddress( address, true );
									requirePort( portNumber, true );
									requireSid( sid, true );
								}
							
							if( store!=null )
								{
									SimpleProperties.saveString( store, PROP_NAME_ADDRESS, address );
									// The port is stored only when it was set, so a missing port
									// is never written as -1.
									if( portNumber >= 0 ) { SimpleProperties.saveInt( store, PROP_NAME_PORT, portNumber ); }
									SimpleProperties.saveString( store, PROP_NAME_SID, sid );
								SimpleProperties.saveString( store, PROP_NAME_TYPE, name );
								}
							
							// The port goes in as a string because MessageFormat would group an
							// Integer, turning 1521 into "1,521". For address db1, port 1521 and
							// sid ORCL this gives "jdbc:oracle:thin:@db1:1521:ORCL".
							return urlFormat.format( new Object[]{ address, String.valueOf(portNumber), sid } );
						}
					
					case Custom:
						{
							final String url = SimpleProperties.loadString( properties, PROP_NAME_URL, "" );
							
							if( throwException )
								{
									// Only non-blankness is checked; the URL's shape is not.
									requireFullUrl( url, true );
								}
							
							if( store!=null )
								{
									SimpleProperties.saveString( store, PROP_NAME_URL, url );
								SimpleProperties.saveString( store, PROP_NAME_TYPE, name );
								}
							
							return url;
						}
					
					case DerbyNetwork:
						{
							if( throwException )
								{
									requireAddress( address, true );
									requirePort( portNumber, true );
									requirePath( remotePath, true );
								}
							
							if( store!=null )
								{
									SimpleProperties.saveString( store, PROP_NAME_ADDRESS, address );
									if( portNumber >= 0 ) { SimpleProperties.saveInt( store, PROP_NAME_PORT, portNumber ); }
									SimpleProperties.saveString( store, PROP_NAME_REMOTE_PATH, remotePath );
									SimpleProperties.saveString( store, PROP_NAME_TYPE, name );
								}
							
							return urlFormat.format( new Object[]{ address, String.valueOf(portNumber), remotePath } );
						}
					
					case DerbyLocal:
						{
							// The path is required only when the default path was not chosen.
							if( throwException && !localPathUseDef )
								{
									requirePath( localPath, true );
								}
							
							if( store!=null )
								{
									if( localPathUseDef )
										{
											SimpleProperties.saveBoolean( store, PROP_NAME_LOCAL_PATH_USE_DEFAULT, true );
											// Choosing the default clears the stored path, so the
											// flag and an explicit path are not saved together.
											SimpleProperties.saveString( store, PROP_NAME_LOCAL_PATH, null );
										}
									else
										{
											SimpleProperties.saveBoolean( store, PROP_NAME_LOCAL_PATH_USE_DEFAULT, false );
											SimpleProperties.saveString( store, PROP_NAME_LOCAL_PATH, localPath );
										}
									
									SimpleProperties.saveString( store, PROP_NAME_TYPE, name );
								}

							// The argument "{0}" is inserted as plain text, giving
							// "jdbc:derby:{0};create=true" with the placeholder left in; otherwise
							// path data/db gives "jdbc:derby:data/db;create=true".
							return urlFormat.format( new Object[]{ localPathUseDef ? "{0}" : localPath } );
						}
					
					// Every constant has its own case, so this runs only for a constant added
					// without one.
					default:
						throw new TractionRuntimeException( "Unable to create the URL for the database connection.", 0 );
				}
		}
	
	/**
	 * Shared rule for the require helpers: a present value returns true; null, empty or
	 * whitespace-only either throws or returns false, as the flag says. getJdbcUrl passes true,
	 * while storePropertiesFromUrl passes its own flag.
	 */
	private static final boolean requireAddress( final String address, final boolean throwException )
		{
			if( address==null || address.trim().equals("") )
				{
					if( throwException )
						{
							throw new TractionRuntimeException( "Please provide the host name or IP address of the database server.", 0 );
						}
					else
						{
							return false;
						}
				}
			else
				{
					return true;
				}
		}
	
	/**
	 * Only negative numbers are rejected, so port 0 passes.
	 */
	private static final boolean requirePort( final int portNumber, final boolean throwException )
		{
			if( portNumber < 0 )
				{
					if( throwException )
						{
							throw new TractionRuntimeException( "Please provide the port number of database server.", 0 );
						}
					else
						{
							return false;
						}
				}
			else
				{
					return true;
				}
		}
	
	private static final boolean requireSid( final String sid, final boolean throwException )
		{
			if( sid==null || sid.trim().equals("") )
				{
					if( throwException )
						{
							throw new TractionRuntimeException( "Please provide the SID for the database connection.", 0 );
						}
					else
						{
							return false;
						}
				}
			else
				{
					return true;
				}
		}

	
	private static final boolean requirePath( final String path, final boolean throwException )
		{
			if( path==null || path.trim().equals("") )
				{
					if( throwException )
						{
							throw new TractionRuntimeException( "Please provide the path of the database on the database server.", 0 );
						}
					else
						{
							return false;
						}
				}
			else
				{
					return true;
				}
		}
	
	/**
	 * Public form of the same blank check, used for Custom URLs.
	 */
	public static final boolean requireFullUrl( final String fullUrl, final boolean throwException )
		{
			if( fullUrl==null || fullUrl.trim().equals("") )
				{
					if( throwException )
						{
							throw new TractionRuntimeException( "Please provide the full URL for the database connection.", 0 );
						}
					else
						{
							return false;
						}
				}
			else
				{
					return true;
				}
		}
	
	/**
	 * Same blank check, applied to a driver class name.
	 */
	public static final boolean requireDriver( final String driverClassSpec, final boolean throwException )
		{
			if( driverClassSpec==null || driverClassSpec.trim().equals("") )
				{
					if( throwException )
						{
							throw new TractionRuntimeException( "Please provide the Java class specification for the database driver (e.g., org.example.jdbc.MyDriver).", 0 );
						}
					else
						{
							return false;
						}
				}
			else
				{
					return true;
				}
		}
	
	/**
	 * Exact, case-sensitive comparison with the three fixed driver names; any other value, null
	 * included, yields Custom, so the result is never null.
	 */
	public static final DatabaseConnectionType driver2type( final String driverClassSpec )
		{
			if( DerbyLocal.driverClassSpec.equals( driverClassSpec ) )
				{
					return DerbyLocal;
				}
			else if( DerbyNetwork.driverClassSpec.equals( driverClassSpec ) )
				{
					return DerbyNetwork;
				}
			else if( Oracle.driverClassSpec.equals( driverClassSpec ) )
				{
					return Oracle;
				}
			else
				{
					return Custom;
				}
		}
	
	public static final DatabaseConnectionType migrateFromUrlAndDriver( final String driverClassSpec, final String url, final PutProperty store )
		{
			if( driverClassSpec == null || url == null ) return null;
			
			final DatabaseConnectionType candidate = driver2type( driverClassSpec );
			
			if( candidate == null ) return null;
			
			final boolean succeeded = candidate.storePropertiesFromUrl( url, store, false );
			return succeeded ? candidate : null;
		}
	
	/**
	 * Reverses getJdbcUrl by splitting a URL into settings, then storing them with a rebuilt URL,
	 * the driver and the type. Every false return comes before the first save, so a failed parse
	 * leaves the store untouched. url must not be null, since matcher and trim dereference it.
	 */
	public final boolean storePropertiesFromUrl( String url, PutProperty store, boolean throwException )
		{
			String address = null;
			int portNumber = -1;
			String sid = null;
			
			String remotePath = null;
			String localPath = "";
			boolean localPathUseDef = false;
			
			String curDriver;
			
			switch( this )
				{
					case Oracle:
						{
							final Matcher oracleUrlParts  = urlPattern.matcher(url);
							
							// matches() needs the whole string to fit;
							// "jdbc:oracle:thin:@db1:1521:ORCL" gives groups db1, 1521 and ORCL.
							if( !oracleUrlParts.matches() ) return false;
							
							address = oracleUrlParts.group(1);
							portNumber = NativeTypeConversion.stringToInt( oracleUrlParts.group(2), -1 );
							sid = oracleUrlParts.group(3);
							
							if( !requireAddress( address, throwException ) ) return false;
							if( !requirePort( portNumber, throwException ) ) return false;
							if( !requireSid( sid, throwException ) ) return false;
							
							SimpleProperties.saveString( store, PROP_NAME_ADDRESS, address );
							SimpleProperties.saveInt( store, PROP_NAME_PORT, portNumber );
							SimpleProperties.saveString( store, PROP_NAME_SID, sid );
							
							// The stored URL is rebuilt from the parsed parts, with the port again
							// formatted as a string, instead of being copied from the input.
							SimpleProperties.saveString( store, PROP_NAME_URL, urlFormat.format( new Object[]{ address, String.valueOf(portNumber), sid } ) );
							
							curDriver = driverClassSpec;
							
							break;
						}
					
					case Custom:
						{
							if( !requireFullUrl( url, throwException ) ) return false;
							
							SimpleProperties.saveString( store, PROP_NAME_URL, url );
							
							// Custom has no driver class of its own, so the driver key in the
							// store is left as it was.
							curDriver = null;
							
							break;
						}
					
					case DerbyNetwork:
						{
							final Matcher derbyNetworkUrlParts = urlPattern.matcher(url);
							
							if( !derbyNetworkUrlParts.matches() ) return false;

							address = derbyNetworkUrlParts.group(1);
							portNumber = NativeTypeConversion.stringToInt( derbyNetworkUrlParts.group(2), portNumber );
							remotePath = derbyNetworkUrlParts.group(3);
							
							if( !requireAddress( address, throwException ) ) return false;
							if( !requirePort( portNumber, throwException ) ) return false;
							if( !requirePath( remotePath, throwException ) ) return false;
							
							SimpleProperties.saveString( store, PROP_NAME_ADDRESS, address );
							SimpleProperties.saveInt( store, PROP_NAME_PORT, portNumber );
							SimpleProperties.saveString( store, PROP_NAME_REMOTE_PATH, remotePath );
							
							SimpleProperties.saveString( store, PROP_NAME_URL, urlFormat.format( new Object[]{ address, String.valueOf(portNumber), remotePath } ) );
							
							curDriver = driverClassSpec;
							
							break;
						}
					
					case DerbyLocal:
						{
							// A blank URL means the default local path rather than a failure.
							if( url.trim().equals("") )
								{
									localPathUseDef = true;
								}
							else
								{
									final Matcher derbyLocalUrlParts = urlPattern.matcher(url);

									if( !derbyLocalUrlParts.matches() ) return false;
						
									// "jdbc:derby:data/db;create=true" gives data/db; a URL
									// without ";create=true" does not match and returns false.
									localPath = derbyLocalUrlParts.group(1);
									localPathUseDef = false;
									
									if( !requirePath( localPath, throwException ) ) return false;
								}
							
							if( localPathUseDef )
								{
									SimpleProperties.saveBoolean( store, PROP_NAME_LOCAL_PATH_USE_DEFAULT, true );
									SimpleProperties.saveString( store, PROP_NAME_LOCAL_PATH, null );
								}
							else
								{
									SimpleProperties.saveBoolean( store, PROP_NAME_LOCAL_PATH_USE_DEFAULT, false );
									SimpleProperties.saveString( store, PROP_NAME_LOCAL_PATH, localPath );
								}
							
							// Same literal "{0}" placeholder as in getJdbcUrl when the default
							// path is used.
							SimpleProperties.saveString( store, PROP_NAME_URL, urlFormat.format( new Object[]{ localPathUseDef ? "{0}" : localPath } ) );
							
							
							curDriver = driverClassSpec;
							
							break;
						}
						
					default:
						curDriver=null;
						break;
				}
			
			if( curDriver != null )
				{
					SimpleProperties.saveString( store, PROP_NAME_DRIVER, curDriver );
				}
			
			// The type is written last, after every setting for the branch.
			SimpleProperties.saveString( store, PROP_NAME_TYPE, name );
			
			return true;
		}

	
	/**
	 * Returns a new GetProperty that answers null for any name; the Custom cases of the catalog
	 * and column-type methods read their overrides through it.
	 */
	private final GetProperty getCustomConfigurationProperties()
		{
			return
				new GetProperty()
					{
						@Override
						public final String getProperty( final String name )
							{
								return null;
							}
					};
		}


	}
