/*
 * Builds, once at construction, the registry of token renderer sets, entry fields, filter groups
 * and widget groups by loading configuration directories under the config root. The constructor
 * runs initImpl inside a chained bootstrap configuration whose entry field factory is this
 * instance. Loading runs in this order: renderer sets, then fields and filter groups, then alias
 * keys for fields. Each renderer set is then filled with token renderers, decorators and field
 * renderers from its own directories, layered over shared defaults, before complete() is called.
 * Filling the token renderers also builds the keyword map and the ordered pattern list that later
 * lookups read.
 */
package tsi.config;

import com.google.common.collect.Lists;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryDecorator;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.token.SDLEntryDecorator;
import com.bralatix.sdk.token.SDLEntryFieldRenderer;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import tsi.admin.ServerAdmin;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.sdk.JournalRequest_;
import tsi.sdk.token.MediaForHtml;

public final class TokenFactory extends AbstractConfiguredElementFactory implements EntryFieldFactory
{
	/**
	 * Server property naming the tokens whose regex patterns go into tokenPatterns; the order of
	 * names in this list also decides the order of those patterns.
	 */
	private static final String SERVER_PROP_NAME_CUSTOM_HTML_TOKENS = "custom_html_tokens";
	private static final String RENDERERS_DIRECTORY_NAME = "renderers";
	private static final String FIELDS_DIRECTORY_NAME = "fields";
	private static final String FIELD_DEFINITIONS_DIRECTORY_NAME = "props";
	private static final String FILTER_DIRECTORY_NAME = "filter";
	private static final String FILTER_GROUPS_DIRECTORY_NAME = "groups";
	private static final String WIDGET_GROUPS_DIRECTORY_NAME = "widgetgroups";

	public static final TokenFactory createInstance(String configDirectoryPath)
	{
		return new TokenFactory(configDirectoryPath);
	}

	public static final String getRenderersDirectoryPath(String configDir)
	{
		// The same renderers subdirectory name is reused for the "defaults" folder that
		// createTrsConfigurationsForDefaults reads.
		return EntryBlockFactory.getEntryBaseDirectoryPath(configDir) 
				+ File.separator + RENDERERS_DIRECTORY_NAME;
	}

	public static final String getFieldDefinitionsDirectoryPath(String configDir)
	{
		return EntryBlockFactory.getEntryBaseDirectoryPath(configDir) + File.separator
				+ FIELDS_DIRECTORY_NAME
				+ File.separator + FIELD_DEFINITIONS_DIRECTORY_NAME;
	}
	
	public static final String getFilterGroupDefinitionsDirectoryPath(String configDir) {
		return EntryBlockFactory.getEntryBaseDirectoryPath(configDir) + File.separator
				+ FILTER_DIRECTORY_NAME + File.separator
				+ FILTER_GROUPS_DIRECTORY_NAME;
	}
	
	public static final String getWidgetGroupDefinitionsDirectoryPath(
			String configDir)
	{
		// Unlike the other paths, widget groups resolve directly under configDir/misc rather than
		// under the entry base directory.
		return configDir + File.separator
				+ "misc" + File.separator + WIDGET_GROUPS_DIRECTORY_NAME;
	}

	public static final String getHtmlTokenRenderersDirectoryPath(String configDir)
	{
		return EntryBlockFactory.getEntryBaseDirectoryPath(configDir) 
				+ File.separator + "tokens"
				+ File.separator + "html";
	}

	//8///////////////////////////////////////////////////////////////////////////////////
	// internal data structures
	//8///////////////////////////////////////////////////////////////////////////////////
	private static final class DefaultTokenRendererSetProperties
	{
		/**
		 * Each map holds default configurations keyed by name, shared as the fallback for one
		 * renderer kind across every renderer set.
		 */
		private final Map<String, Configuration> tokenRendererProps;
		private final Map<String, Configuration> decoratorProps;
		private final Map<String, Configuration> entryFieldRendererProps;

		private DefaultTokenRendererSetProperties(
				Map<String, Configuration> tokenRendererProps, 
				Map<String, Configuration> decoratorProps, 
				Map<String, Configuration> entryFieldRendererProps)
		{
			this.tokenRendererProps = tokenRendererProps;
			this.decoratorProps = decoratorProps;
			this.entryFieldRendererProps = entryFieldRendererProps;
		}
	}
	
	public static final class WidgetGroupInfo extends ConfiguredElement
	{
		public WidgetGroupInfo(Configuration config)
		{
			super(config);
		}
	}
	
	/**
	 * One regex of a token renderer listed in custom_html_tokens, tagged with the renderer's name
	 * and its position in that renderer's pattern array.
	 */
	public static final class TokenPattern
	{
		public static final Comparator<TokenPattern> getSpecificOrderComparator(final List<String> names)
		{
			// Orders patterns by the position of their name in names, and unlisted names sort
			// after every listed one. For example, with names [b, a], b gets 0, a gets 1 and c
			// gets 2. List.sort is stable, so patterns with equal keys keep their insertion order.
			return Comparator.comparing(TokenPattern::getName, Comparator.comparingInt(indexOfValue(names)));
		}
		
		private static final ToIntFunction<String> indexOfValue(final List<String> names)
		{
			// Fixed at the list size when the comparator is built, one past the last real index,
			// so that missing names sort last.
			final int defaultValue = names.size();
			return name -> {
				final int index = names.indexOf(name);
				if(index == -1)
					return defaultValue;
				return index;
			};
		}
		
		public final String name;
		public final Pattern pattern;
		/**
		 * Position of this pattern in the array returned by the renderer's getPatterns().
		 */
		public final int index;

		public TokenPattern( String name , Pattern pattern , int index )
		{
			this.name    = name;
			this.pattern = pattern;
			this.index   = index;
		}

		public final String getName() { return name; }
	}

	private static final Map<String, Configuration> createTrsConfigurationsForDefaults(
			String baseDirectoryPath, String subdirectoryName)
	{
		// For example, with subdirectory "decorators" this reads <entry base>/decorators/defaults.
		String defaultDirectoryPath = baseDirectoryPath + File.separator 
				+ subdirectoryName + File.separator + "defaults";
		Map<String, Configuration> results = new HashMap<>();
		createConfigurationsForDefaults(
				initLoader(), 
				defaultDirectoryPath, 
				results);
		return results;
	}

	private static final DefaultTokenRendererSetProperties
			getDefaultTokenRendererSetProperties(
					String configDir)
	{
		String baseDirectoryPath = 
				EntryBlockFactory.getEntryBaseDirectoryPath(configDir);
		return new DefaultTokenRendererSetProperties(
				createTrsConfigurationsForDefaults(
						baseDirectoryPath, 
						RENDERERS_DIRECTORY_NAME),
				createTrsConfigurationsForDefaults(
						baseDirectoryPath, 
						"decorators"),
				createTrsConfigurationsForDefaults(
						baseDirectoryPath, 
						FIELDS_DIRECTORY_NAME));
	}

	private static final Iterable<String> getTokenRendererDirectoryPaths(TokenRendererSet rendererSet)
	{
		return getReversedPlatformSpecificPaths(
				rendererSet.getTokenRendererConfigurationDirectoryPaths());
	}

	private static final Iterable<String> getEntryDecoratorDirectoryPaths(TokenRendererSet rendererSet)
	{
		return getReversedPlatformSpecificPaths(
				rendererSet.getEntryDecoratorConfigurationDirectoryPaths());
	}

	private static final Iterable<String> getEntryFieldRendererDirectoryPaths(TokenRendererSet rendererSet)
	{
		return getReversedPlatformSpecificPaths(
				rendererSet.getEntryFieldRendererConfigurationDirectoryPaths());
	}

	private static final Iterable<String> getReversedPlatformSpecificPaths(List<String> paths)
	{
		// The Iterable rebuilds its stream on each iteration. It walks the configured paths
		// last-to-first, converting each one to a platform-specific path, so the first listed
		// directory is loaded last.
		return () -> Lists.reverse(paths)
					.stream()
					.map(JavaFileUtil.PLATFORM_INDEPENDENT2SPECIFIC_PATH_PROVIDER)
					.iterator();
	}

	///////

	private static boolean isEntryFieldFilter( EntryField f )
	{
		// Only fields whose configuration sets filter_selectable to true become filter fields; the
		// flag defaults to false.
		return SimpleProperties.loadBoolean( f.getConfiguration() , "filter_selectable" , false );
	}

	private static int getEntryFieldOrderIndex( EntryField f )
	{
		// A field without filter_order gets Integer.MAX_VALUE, so it sorts after every field that
		// sets one.
		return SimpleProperties.loadInt( f.getConfiguration() , "filter_order" , Integer.MAX_VALUE );
	}

	private static String getEntryFieldFilterGroup( EntryField f )
	{
		// Filter fields without a filter_group fall into the "Other" group.
		return SimpleProperties.loadString( f.getConfiguration() , "filter_group" , "Other" );
	}

	//8/////////////////////////////////////////////////////////////////////////////////
	// Constructor and initialization
	//8/////////////////////////////////////////////////////////////////////////////////
	public final Map< String , TokenRendererSet > renderers     = new HashMap<>();

	/**
	 * Keyed by field name. After initImpl it also holds each alias that did not already name a
	 * field, pointing at the same EntryField object.
	 */
	private final Map< String , EntryField > fields = new HashMap<>();

	/**
	 * Filter-selectable fields, flattened group by group in sorted order by initFilterEntryFields.
	 */
	private final List<EntryField> filterFields = new ArrayList<>();
	
	private final Map< String , Configuration > filterGroups = new HashMap<>();

	/**
	 * Maps each rskeywords entry to its token renderer's name; a keyword seen again later
	 * overwrites the earlier mapping.
	 */
	private final Map< String , String        > rskeywords  = new HashMap<>();

	/**
	 * The renderer set named "html", or null if none was loaded; getSet falls back to it.
	 */
	private volatile TokenRendererSet html;

	/**
	 * Accumulates across all renderer sets and directories, deduplicated by regex source text and
	 * re-sorted after each directory is added.
	 */
	private final List < TokenPattern > tokenPatterns = new ArrayList < TokenPattern > (); 
	
	private final Map<String, WidgetGroupInfo> widgetGroups = new HashMap<>();

	private TokenFactory(
			String configDirectoryPath)
	{
		super(configDirectoryPath);
		// The chained configuration is held by the resource only while initImpl runs and is closed
		// afterwards.
		try(Resource resource = BootstrapConfiguration_.chain(
				this::getChainedBootstrapConfiguration))
		{
			initImpl();
		}
	}

	private final void initImpl() 
	{		
		// construct renderers, decorators, and entry field renderers from files
		String renderersDirectory = getRenderersDirectoryPath(configDirectoryPath);
		initLoader().createConfiguredObjects(
				SimplestConfigurationSearchParameters.withDefaultOptions(renderersDirectory), 
				NormalConfigurationCreator.withNoDefaults(), 
				DefaultConfiguredElementCreator.createInstance(TokenRendererSet.class, TokenRendererSet.class), 
				renderers);
		// Defaults are read once here and passed to every renderer set populated below.
		DefaultTokenRendererSetProperties defaultProps = 
				getDefaultTokenRendererSetProperties(configDirectoryPath);
		String fieldDefsDirectory = getFieldDefinitionsDirectoryPath(configDirectoryPath);
		initLoader().createConfiguredObjects(
				SimplestConfigurationSearchParameters.withDefaultOptions(fieldDefsDirectory), 
				NormalConfigurationCreator.withNoDefaults(), 
				DefaultConfiguredElementCreator.createInstance(EntryField.class, null), 
				fields);

		//Load filter groups
		initLoader().createConfigurations( getFilterGroupDefinitionsDirectoryPath( configDirectoryPath ) , filterGroups );
		// Must run before the alias loop, because aliases add the same EntryField under more keys
		// and would otherwise repeat it in filterFields.
		initFilterEntryFields();
		
		// Iterates over a copy because the loop adds keys to fields. An alias never replaces an
		// existing key, so when two fields share an alias, whichever is visited first keeps it.
		for( EntryField f : new ArrayList < EntryField > ( fields.values() ) )
			for( String a : f.getAliases() )
			{
				if( fields.containsKey( a ) ) continue;
				fields.put( a , f );
			}
		
		for(Map.Entry<String, TokenRendererSet> entry : renderers.entrySet()) 
		{
			populateTokenRendererSet(entry.getValue(), defaultProps);
		}		
		// Read after population, so html refers to a set that has already been completed.
		html = renderers.get( "html" );
		
		String widgetGroupDefDirectory = getWidgetGroupDefinitionsDirectoryPath(
				configDirectoryPath);
		initLoader().createConfiguredObjects(
				SimplestConfigurationSearchParameters.withDefaultOptions(
						widgetGroupDefDirectory),
				NormalConfigurationCreator.withNoDefaults(), 
				DefaultConfiguredElementCreator.createInstance(
						WidgetGroupInfo.class, WidgetGroupInfo.class), 
				widgetGroups);
	}

	/**
	 * Wraps the current bootstrap configuration, forwarding everything except the entry field
	 * factory.
	 */
	private final BootstrapConfiguration_ getChainedBootstrapConfiguration(
			BootstrapConfiguration_ current)
	{
		// the TokenFactory itself is the EntryFieldFactory
		return new StaticForwardingBootstrapConfiguration(current)
		{
			@Override
			public final EntryFieldFactory getEntryFieldFactory()
			{
				return TokenFactory.this;
			}
		};
	}
	
	public final TokenRendererSet getSet( String rendererSetName )
	{ 
		// A null name returns null directly; HashMap would otherwise look up a null key.
		if( rendererSetName == null) return null;

		return this.renderers.get( rendererSetName );
	}

	public final TokenRendererSet getSet( String rendererSetName , JournalRequest_ jreq )
	{
		// An unknown or null resolved name falls back to the html set, which may itself be null.
		final TokenRendererSet ret = renderers.get( getSetName( rendererSetName , jreq ) );
		if( ret==null ) return html;
		return ret;
	}

	public final TokenRendererSet getHtmlSet()
	{
		return html;
	}

	/**
	 * With a request present, a null name becomes the requested-or-skin renderer and "html"
	 * becomes the skin renderer, while other names pass through unchanged. Without a request, the
	 * name is returned as given.
	 */
	public final String getSetName( String requestedRenderer , JournalRequest_ jreq )
	{
		// handle requested renderer logic
		if( jreq!=null )
		{
			if( requestedRenderer==null ) return jreq.getRequestedOrSkinRenderer();
			if( requestedRenderer.equals("html") ) return jreq.getSkinRenderer();
		}
		// return the requested one.
		return requestedRenderer;
	}

	private final void populateTokenRendererSet( 
			TokenRendererSet rendererSet, 
			DefaultTokenRendererSetProperties defaultProps )
	{
		// All three kinds are loaded from each set's own directory lists before complete()
		// finalizes the set.
		for (String dirPath : getTokenRendererDirectoryPaths(rendererSet)) 
		{
			addTokenRenderers(dirPath, rendererSet, defaultProps.tokenRendererProps);
		}
		for (String dirPath : getEntryDecoratorDirectoryPaths(rendererSet)) 
		{
			addEntryDecorators(dirPath, rendererSet, defaultProps.decoratorProps);
		}
		for (String dirPath : getEntryFieldRendererDirectoryPaths(rendererSet)) 
		{
			addEntryFieldRenderers(dirPath, rendererSet, defaultProps.entryFieldRendererProps);
		}
		rendererSet.complete();
	}

	private final void addTokenRenderers(
			String dir , 
			TokenRendererSet set , 
			Map<String, Configuration> defaultProps)
	{
		HashMap<String, TokenRenderer> tokens = new HashMap<>();
		// Uses the alias-aware loader, searches both home and root locations, and falls back to
		// defaultProps. SDLTokenRenderer is the default class.
		initLoaderWithAliasSupport().createConfiguredObjects(
				new SimplestConfigurationSearchParameters(
						new File(dir), 
						ConfigurationFile.PROPERTIES, 
						ConfigurationSearchScope.HOME_AND_ROOT), 
				new NormalConfigurationCreator(defaultProps), 
				DefaultConfiguredElementCreator.createInstance(
						TokenRenderer.class, SDLTokenRenderer.class), 
				tokens);

		ArrayList<String> enabledTokensWithPatterns = new ArrayList<>();
		// Re-read on every call, so each directory sorts against the same current server list.
		SimpleProperties.loadList(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), 
				SERVER_PROP_NAME_CUSTOM_HTML_TOKENS, enabledTokensWithPatterns, 1);
		for (Map.Entry<String, TokenRenderer> cur : tokens.entrySet()) 
		{
			String name = cur.getKey();
			TokenRenderer token = cur.getValue();
			set.setRenderer(name, token);

			ArrayList<String> keywords = new ArrayList<>();
			SimpleProperties.loadList(token.getConfiguration(), "rskeywords", keywords, 1);
			for (String keyword : keywords) 
			{
				rskeywords.put(keyword, name);
			}
			// Only tokens named in custom_html_tokens contribute patterns, and every pattern of
			// such a token is offered to the list.
			if (enabledTokensWithPatterns.contains(name)) 
			{
				Pattern[] regex = token.getPatterns();
				for (int i = 0; i < regex.length; i++) 
				{
					addTokenPatternToList(name, regex[i], i, tokenPatterns);
				}
			}
		}
		// Because the sort is stable, patterns with the same name keep their array order, and
		// patterns not in the list keep their relative order at the end.
		tokenPatterns.sort(TokenPattern.getSpecificOrderComparator(enabledTokensWithPatterns));
	}

	private final void addEntryDecorators(
			String dir, 
			TokenRendererSet set, 
			Map<String, Configuration> defaultProps)
	{
		HashMap<String, EntryDecorator> decorators = new HashMap<>();
		initLoader().createConfiguredObjects(
				SimplestConfigurationSearchParameters.withDefaultOptions(dir),
				new NormalConfigurationCreator(defaultProps),
				DefaultConfiguredElementCreator.createInstance(
						EntryDecorator.class, 
						SDLEntryDecorator.class),
				decorators);
		set.addDecorators(decorators);
	}

	private final void addEntryFieldRenderers( 
			String dir , 
			TokenRendererSet set , 
			Map<String, Configuration> defaultProps)
	{
		HashMap<String, EntryFieldRenderer> fieldRenderers = new HashMap<>();
		initLoader().createConfiguredObjects(
				SimplestConfigurationSearchParameters.withDefaultOptions(dir),
				new NormalConfigurationCreator(defaultProps),
				DefaultConfiguredElementCreator.createInstance(
						EntryFieldRenderer.class, 
						SDLEntryFieldRenderer.class),
				fieldRenderers);
		set.addFieldRenderers(fieldRenderers);
	}

	public final String getTokenFromKeyword( String keyword )
	{
		return rskeywords.get( keyword );
	}

	public final TokenPattern[] getTokenPatterns()
	{
		return this.tokenPatterns.toArray( new TokenPattern[this.tokenPatterns.size()] );
	}

	/**
	 * Duplicates are detected by regex source text, not by name, so the first token to add a given
	 * pattern keeps it.
	 */
	private void addTokenPatternToList( final String name , final Pattern pattern , final int index , final List < TokenPattern > list )
	{
		for (TokenPattern cur : list) {
			if (cur.pattern.pattern().equals(pattern.pattern())) {
				return;
			}
		}

		list.add(new TokenPattern(name, pattern, index));
	}

	private void initFilterEntryFields()
	{
		// groupingBy never creates an empty list, so every group has at least one field.
		List< List< EntryField > > grouped = new ArrayList<>( 
				fields.values().stream()
				.filter( TokenFactory::isEntryFieldFilter )
				.collect( Collectors.groupingBy( TokenFactory::getEntryFieldFilterGroup , Collectors.toList() ) )
				.values() );
		grouped.forEach( l -> l.sort( Comparator.comparingInt( TokenFactory::getEntryFieldOrderIndex ) ) );
		// After the per-group sort, each group is keyed by its smallest filter_order. For example,
		// a group with orders [5, 2] sorts to [2, 5] and is keyed 2, while a group where no field
		// sets filter_order is keyed MAX_VALUE and comes last.
		grouped.sort( Comparator.comparingInt( a -> getEntryFieldOrderIndex( a.getFirst() ) ) );
		grouped.forEach( filterFields::addAll );
	}

	@Override
	public final EntryField getEntryField(String fieldName) 
	{
		return fields.get(fieldName);
	}

	@Override
	public final Collection<EntryField> getSelectableEntryFields() 
	{
		// Values include alias entries, so the LinkedHashSet drops repeats such as a field
		// reachable under both its name and its aliases.
		return fields.values().stream()
				.filter(ConfiguredElement::isSelectable)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public final Collection<EntryField> getFilterEntryFields( final Context context )
	{
		// Keeps the group order of filterFields while dropping fields not selectable in this
		// context.
		return filterFields.stream()
				.filter( e -> e.isFilterSearchSelectable( context ) )
				.collect( Collectors.toCollection( LinkedHashSet::new ) );
	}
	
	@Override
	public final Configuration getFilterGroup( final String name )
	{
		return filterGroups.get( name );
	}
	
	public final ConfiguredElement getWidgetGroupInfo( final String name )
	{
		// Unknown names get a new WidgetGroupInfo with an empty configuration named after the
		// request; it is not stored in widgetGroups.
		WidgetGroupInfo info = widgetGroups.get( name );
		if( info!=null ) return info;
		info = new WidgetGroupInfo( SimpleProperties.getEmptyConfiguration( name ) );
		return info;
	}
	
	/**
	 * Only entry types 19 and 32 are checked, against the htmledit set's renderer for the entry
	 * value. A missing set, renderer or permission allows use. ADMINISTER goes through checkAdminQ
	 * and any other permission goes through checkPermissionQ. All other types are allowed.
	 */
	public boolean isAllowedToUseToken(JournalRequest_ jreq, Project project, RsResponseEntry responseEntry, RsResponse response) {
		switch (responseEntry.getType()) {
		case 19 :
		case 32 :
			TokenRendererSet htmlEditSet = getSet("htmledit");
			if (htmlEditSet == null) {
				return true;
			}
			String tokenName = responseEntry.getValue();
			TokenRenderer widgetEdit = htmlEditSet.getRenderer(tokenName);
			if (widgetEdit == null) {
				return true;
			}
			Permission permission = SimpleProperties.loadPermission(widgetEdit.getConfiguration(), "permission", null);
			if (permission == null) {
				return true;
			}
			boolean checkAdminQ;
			switch (permission) {
			case ADMINISTER:
				checkAdminQ = jreq.ctx.getSecurityManager().checkAdminQ(project);
				break;
			default:
				checkAdminQ = jreq.ctx.getSecurityManager().checkPermissionQ(project, permission);
				break;
			}
			return checkAdminQ;
		}
		return true;
	}

	public boolean useMediaTokenRenderer(String tokenName)
	{
		// Resolves the html set through the null-request path. A missing renderer fails
		// instanceof, so the result is false.
		if (this.getSet("html", null).getRenderer(tokenName) instanceof MediaForHtml)
		{
			return true;
		}
		return false;
	}
}
