/*
 * Loads and holds the token-rendering configuration: named renderer sets, entry fields and their
 * aliases, ordered filter fields, filter groups, RS keyword mappings, enabled custom token
 * patterns and widget groups, all read from subdirectories of a configuration directory. init must
 * run before any lookup; it fills the shared maps and lists that the getters read. During loading
 * the thread's bootstrap configuration is swapped for one that reports this factory as the
 * EntryFieldFactory, then restored. Renderer sets are loaded first and afterwards populated from
 * their own directory lists with token renderers, decorators and field renderers, each backed by
 * shared default properties.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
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
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import tsi.util.ThreadLocalData_;

public final class TokenFactory extends AbstractConfiguredElementFactory
		implements EntryFieldFactory {
	/**
	 * Server property naming the custom tokens whose regex patterns are collected; its list order
	 * also decides the order of getTokenPatterns.
	 */
	private static final String SERVER_PROP_NAME_CUSTOM_HTML_TOKENS = "custom_html_tokens";
	
	/**
	 * Holder for a widget group's configuration, loaded from the widget group directory or built
	 * on demand by getWidgetGroupInfo.
	 */
	public static final class WidgetGroupInfo extends ConfiguredElement {
		@Override
		public final boolean validateConfiguration(
				final Configuration config, final PrintWriter errorStream) {
			return false;
		}
	}

	/**
	 * One regex of a token: the token name, the compiled pattern and its position in that token's
	 * getPatterns array.
	 */
	public static final class TokenPattern {
		public final String name;
		public final Pattern pattern;
		public final int index;

		/**
		 * Orders patterns by where their token name sits in names; names missing from the list map
		 * to names.size() and sort after every listed one. With names [b, a], b ranks 0, a ranks 1
		 * and c ranks 2. List.sort is stable, so patterns of the same token keep the order they
		 * were added in.
		 */
		public static final Comparator<TokenPattern> getSpecificOrderComparator(
				final List<String> names) {
			return Comparator.comparing(TokenPattern::getName,
					Comparator.comparingInt(indexOfValue(names)));
		}

		private static final ToIntFunction<String> indexOfValue(
				final List<String> names) {
			names.size();
			return name -> {
				int index = names.indexOf(name);
				if (index == -1) {
					return names.size();
				} else {
					return index;
				}
			};
		}

		public TokenPattern(final String name, final Pattern pattern, final int index) {
			this.name = name;
			this.pattern = pattern;
			this.index = index;
		}

		public final String getName() {
			return name;
		}
	}

	/**
	 * Default configurations for the three element kinds, shared by every renderer set while it is
	 * populated.
	 */
	private static final class DefaultTokenRendererSetProperties {
		private final Map<String, Configuration> tokenRendererProps;
		private final Map<String, Configuration> decoratorProps;
		private final Map<String, Configuration> entryFieldRendererProps;

		private DefaultTokenRendererSetProperties(
				final Map<String, Configuration> tokenRendererProps,
				final Map<String, Configuration> decoratorProps,
				final Map<String, Configuration> entryFieldRendererProps) {
			this.tokenRendererProps = tokenRendererProps;
			this.decoratorProps = decoratorProps;
			this.entryFieldRendererProps = entryFieldRendererProps;
		}
	}

	/**
	 * Collects the default configurations found in base/subdirectory/defaults into a new map
	 * filled by createConfigurationsForDefaults.
	 */
	private static final Map<String, Configuration> createTrsConfigurationsForDefaults(
			final String baseDirectoryPath, final String subdirectoryName) {
		final String defaultDirectoryPath = baseDirectoryPath + File.separator
				+ subdirectoryName + File.separator + "defaults";
		final Map<String, Configuration> results =
				new HashMap<>();
		AbstractConfiguredElementFactory.createConfigurationsForDefaults(
				defaultDirectoryPath, results);
		return results;
	}

	private static final String RENDERERS_DIRECTORY_NAME = "renderers";
	public static final String getRenderersDirectoryPath(
			final String configDir) {
		return EntryBlockFactory.getEntryBaseDirectoryPath(configDir) + File.separator
				+ RENDERERS_DIRECTORY_NAME;
	}

	private static final String FIELDS_DIRECTORY_NAME = "fields";
	private static final String FIELD_DEFINITIONS_DIRECTORY_NAME = "props";
	public static final String getFieldDefinitionsDirectoryPath(
			final String configDir) {
		return EntryBlockFactory.getEntryBaseDirectoryPath(configDir) + File.separator
				+ FIELDS_DIRECTORY_NAME + File.separator
				+ FIELD_DEFINITIONS_DIRECTORY_NAME;
	}
	
	private static final String FILTER_DIRECTORY_NAME = "filter";
	private static final String FILTER_GROUPS_DIRECTORY_NAME = "groups";
	public static final String getFilterGroupDefinitionsDirectoryPath(
			final String configDir) {
		return EntryBlockFactory.getEntryBaseDirectoryPath(configDir) + File.separator
				+ FILTER_DIRECTORY_NAME + File.separator
				+ FILTER_GROUPS_DIRECTORY_NAME;
	}
	
	private static final String WIDGET_GROUPS_DIRECTORY_NAME = "widgetgroups";
	public static final String getWidgetGroupDefinitionsDirectoryPath(
			final String configDir) {
		// Unlike the other paths, widget groups live under configDir/misc/widgetgroups rather than
		// under the entry base directory.
		return configDir + File.separator
				+ "misc" + File.separator
				+ WIDGET_GROUPS_DIRECTORY_NAME;
	}

	public static final String getHtmlTokenRenderersDirectoryPath(final String configDir) {
		return EntryBlockFactory.getEntryBaseDirectoryPath(configDir) + File.separator
				+ "tokens" + File.separator
				+ "html";
	}

	private static final DefaultTokenRendererSetProperties
	getDefaultTokenRendererSetProperties(final String configDir) {
		final String baseDirectoryPath = EntryBlockFactory.getEntryBaseDirectoryPath(configDir);
		// The renderers, decorators and fields defaults feed token renderers, entry decorators and
		// entry field renderers respectively.
		return new DefaultTokenRendererSetProperties(
				createTrsConfigurationsForDefaults(baseDirectoryPath,
						RENDERERS_DIRECTORY_NAME),
				createTrsConfigurationsForDefaults(baseDirectoryPath,
						"decorators"),
				createTrsConfigurationsForDefaults(baseDirectoryPath,
						FIELDS_DIRECTORY_NAME));
	}

	private static final Iterable<String> getTokenRendererDirectoryPaths(
			final TokenRendererSet rendererSet) {
		return getReversedPlatformSpecificPaths(
				rendererSet.getTokenRendererConfigurationDirectoryPaths());
	}

	private static final Iterable<String> getEntryDecoratorDirectoryPaths(
			final TokenRendererSet rendererSet) {
		return getReversedPlatformSpecificPaths(
				rendererSet.getEntryDecoratorConfigurationDirectoryPaths());
	}

	private static final Iterable<String> getEntryFieldRendererDirectoryPaths(
			final TokenRendererSet rendererSet) {
		return getReversedPlatformSpecificPaths(
				rendererSet.getEntryFieldRendererConfigurationDirectoryPaths());
	}
	
	private static final Iterable<String> getReversedPlatformSpecificPaths(
			final List<String> paths) {
		// Reverses the given list itself, not a copy, and then wraps it so each path is converted
		// to platform-specific form as it is iterated.
		Collections.reverse(paths);

		return CollectionsUtil.convertingIterable(
				paths, JavaFileUtil.PLATFORM_INDEPENDENT2SPECIFIC_PATH_PROVIDER);
	}

	private static boolean isEntryFieldFilter(final EntryField field) {
		// A field joins the filter list only when filter_selectable is set; an absent value means
		// false.
		return SimpleProperties.loadBoolean(field.getConfiguration(),
				"filter_selectable", false);
	}
	
	private static int getEntryFieldOrderIndex(final EntryField field) {
		// Fields without filter_order get Integer.MAX_VALUE and sort last in their group.
		return SimpleProperties.loadInt(field.getConfiguration(),
				"filter_order", Integer.MAX_VALUE);
	}

	private static String getEntryFieldFilterGroup(final EntryField field) {
		// Fields without filter_group fall into the Other group.
		return SimpleProperties.loadString(field.getConfiguration(),
				"filter_group", "Other");
	}
	
	/**
	 * Renderer sets keyed by their configured name; html and htmledit are looked up from here by
	 * name.
	 */
	public final Map<String, TokenRendererSet> renderers = new HashMap<>();
	/**
	 * Entry fields keyed by name and, after init_, also by each alias that no other key had
	 * already taken, so one field can sit under several keys.
	 */
	private final Map<String, EntryField> fields = new HashMap<>();
	
	/**
	 * Filter-selectable fields flattened in group order by initFilterEntryFields.
	 */
	private final List<EntryField> filterFields = new ArrayList<>();
	private final Map<String, Configuration> filterGroups = new HashMap<>();

	/**
	 * RS keywords mapped to their token names.
	 * 
	 * <p>Example: {@code rs_filename => Name}
	 * 
	 * <p>(This assumes that the <code>rskeywords</code> property in the 
	 * token's configuration file had the value <code>rs_filename</code>.)
	 */
	private final Map<String, String> rskeywords = new HashMap<>();

	/**
	 * Cached html set, also the fallback of getSet with a request; volatile so other threads see
	 * the value written by init.
	 */
	private volatile TokenRendererSet html;

	/**
	 * Patterns gathered across all renderer sets and directories, deduplicated by regex source and
	 * re-sorted after each directory.
	 */
	private final List<TokenPattern> tokenPatterns = new ArrayList<>();

	private final Map<String, WidgetGroupInfo> widgetGroups = new HashMap<>();

	/**
	 * Swaps in a bootstrap configuration whose getEntryFieldFactory returns this factory for the
	 * duration of init_, so code run during loading that reads the thread's bootstrap
	 * configuration sees this factory; the finally block restores the previous one even if loading
	 * throws.
	 */
	public final void init(final String configDir) {
		final BootstrapConfiguration_ current =
				BootstrapConfiguration_.getInternalInstance(); 
		ThreadLocalData_.setBootstrapConfiguration(
				getChainedBootstrapConfiguration(current));
		try {
			init_(configDir);
		} finally {
			ThreadLocalData_.setBootstrapConfiguration(current);
		}
	}
	
	private final void init_(final String configDir) {
		// set up the TokenRendererSets
		final String renderersDirectory = getRenderersDirectoryPath(
				configDir);
		// Renderer sets must be loaded before the population loop below, which walks this map.
		loader().createConfiguredElements(
				SimplestConfigurationSearchParameters
				.withDefaultOptions(renderersDirectory),
				NormalConfigurationCreator.withNoDefaults(),
				SimplestInstanceParameters.withDefaultOptions(
						TokenRendererSet.class, TokenRendererSet.class),
				renderers);

		// get all of the default token renderer set properties
		final DefaultTokenRendererSetProperties defaultProps =
				getDefaultTokenRendererSetProperties(configDir);

		// get the fields
		final String fieldDefsDirectory = getFieldDefinitionsDirectoryPath(
				configDir);
		loader().createConfiguredElements(
				SimplestConfigurationSearchParameters
				.withDefaultOptions(fieldDefsDirectory),
				NormalConfigurationCreator.withNoDefaults(),
				SimplestInstanceParameters.withDefaultOptions(
						EntryField.class, null),
				fields);

		// get the filter groups
		loader().createConfigurations(
				getFilterGroupDefinitionsDirectoryPath(configDir),
				filterGroups);

		// initialize the filter fields
		initFilterEntryFields();

		// register all of the aliases
		// note: this isn't a foolproof solution since it's possible
		// for two fields to have the same alias
		for (final EntryField field : new ArrayList<>(fields.values())) {
			for (final String alias : field.getAliases()) {
				// Existing keys win, so an alias never replaces a real field name; when two fields
				// share an alias, the one visited first in HashMap order keeps it.
				if (fields.containsKey(alias)) {
					continue;
				}
				fields.put(alias, field);
			}
		}

		// populate the different token renderer sets
		for (final Map.Entry<String, TokenRendererSet> entry :
			renderers.entrySet()) {
			populateTokenRendererSet(entry.getValue(), defaultProps);
		}
		
		// store the html token renderer set
		html = renderers.get("html");
		
		// populate the widget groups
		final String widgetGroupDefDirectory = getWidgetGroupDefinitionsDirectoryPath(
				configDir);
		loader().createConfiguredElements(
				SimplestConfigurationSearchParameters
				.withDefaultOptions(widgetGroupDefDirectory),
				NormalConfigurationCreator.withNoDefaults(),
				SimplestInstanceParameters.withDefaultOptions(
						WidgetGroupInfo.class, WidgetGroupInfo.class),
				widgetGroups);
	}
	
	private final BootstrapConfiguration_ getChainedBootstrapConfiguration(
			final BootstrapConfiguration_ current) {
		// Forwards to the current configuration except for getEntryFieldFactory, which answers
		// with this factory.
		return new StaticForwardingBootstrapConfiguration(current) {
			@Override
			public final EntryFieldFactory getEntryFieldFactory() {
				return TokenFactory.this;
			}
		};
	}
	
	public final TokenRendererSet getSet(final String rendererSetName) {
		// A null name returns null without consulting the map.
		if (rendererSetName == null) {
			return null;
		} else {
			return renderers.get(rendererSetName);
		}
	}

	public final TokenRendererSet getSet(
			final String rendererSetName, final JournalRequest_ jreq) {
		// Resolves the name through getSetName and falls back to the html set when no set has that
		// name, including a null resolved name.
		final TokenRendererSet ret = 
				renderers.get(getSetName(rendererSetName, jreq));
		if (ret == null) {
			return html;
		} else {
			return ret;
		}
	}

	public final TokenRendererSet getHtmlSet() {
		return html;
	}

	/**
	 * With a request, a null name becomes the request's requested-or-skin renderer and html
	 * becomes the skin renderer; any other name, or any name without a request, is returned as
	 * given. For example, asking for html with a request whose skin renderer is X yields X.
	 */
	public final String getSetName(
			final String requestedRenderer, final JournalRequest_ jreq) {
		if (jreq != null) {
			if (requestedRenderer == null) {
				return jreq.getRequestedOrSkinRenderer();
			} else {
				/*
				 * if the renderer is currently html, replace it with the
				 * skin-specific html renderer
				 */
				if (requestedRenderer.equals("html")) {
					return jreq.getSkinRenderer();
				}
			}
		}
		/* 
		 * if there wasn't a j-request, or the renderer didn't need to be
		 * replaced, just return the renderer specified by the client.
		 */
		return requestedRenderer;
	}
	
	private final void populateTokenRendererSet(
			final TokenRendererSet rendererSet,
			final DefaultTokenRendererSetProperties defaultProps) {
		// Each kind is loaded from every directory the set lists, walked in reverse of the set's
		// own order.
		for (final String dirPath : getTokenRendererDirectoryPaths(rendererSet)) {
			addTokenRenderers(dirPath, rendererSet, defaultProps.tokenRendererProps);
		}
		for (final String dirPath : getEntryDecoratorDirectoryPaths(rendererSet)) {
			addEntryDecorators(dirPath, rendererSet, defaultProps.decoratorProps);
		}
		for (final String dirPath : getEntryFieldRendererDirectoryPaths(rendererSet)) {
			addEntryFieldRenderers(dirPath, rendererSet,
					defaultProps.entryFieldRendererProps);
		}

		// let the set finish its setup now that it is fully populated
		rendererSet.complete();
	}
	
	private final void addTokenRenderers(
			final String dir, final TokenRendererSet set,
			final Map<String, Configuration> defaultProps) {
		final HashMap<String, TokenRenderer> tokens = new HashMap<>();
		// Token renderers use the alias-aware loader and search properties files in both home and
		// root scope, with SDLTokenRenderer as the implementation class and the renderers defaults
		// passed to the configuration creator.
		defaultLoaderWithAliasSupport()
				.createConfiguredElements(
						new SimplestConfigurationSearchParameters(new File(dir),
								ConfigurationFile.PROPERTIES,
								ConfigurationSearchScope.HOME_AND_ROOT),
						new NormalConfigurationCreator(defaultProps),
						SimplestInstanceParameters.withDefaultOptions(
								TokenRenderer.class, SDLTokenRenderer.class),
						tokens);

		final ArrayList<String> enabledTokensWithPatterns =
				new ArrayList<>();
		// The server's custom token list is reread from server properties for every directory, so
		// each set sees the current value.
		SimpleProperties.loadList(
				ServerAdmin.getServerDataInterpreter()
						.getPropertiesWithDefaults(),
				SERVER_PROP_NAME_CUSTOM_HTML_TOKENS, enabledTokensWithPatterns, 1);

		for (final Map.Entry<String, TokenRenderer> cur : tokens.entrySet()) {
			final String name = cur.getKey();
			final TokenRenderer token = cur.getValue();
			set.setRenderer(name, token);

			// store all of the RS keywords
			final ArrayList<String> keywords = new ArrayList<>();
			SimpleProperties.loadList(token.getConfiguration(),
					"rskeywords", keywords, 1);
			for (final String keyword : keywords) {
				// rskeywords is shared by all sets and directories, so a keyword listed by several
				// tokens maps to whichever was processed last.
				rskeywords.put(keyword, name);
			}
			
			// Only tokens named in the server property contribute patterns; i records each regex's
			// position in getPatterns.
			if (enabledTokensWithPatterns.contains(name)) {
				final Pattern[] regex = token.getPatterns();
				for (int i = 0; i < regex.length; i++) {
					addTokenPatternToList(name, regex[i], i, tokenPatterns);
				}
			}
		}

		// Sorting after each directory keeps the whole accumulated list ordered by the server
		// property's name order.
		tokenPatterns.sort(
				TokenPattern.getSpecificOrderComparator(
						enabledTokensWithPatterns));
	}
	
	private final void addEntryDecorators(
			final String dir, final TokenRendererSet set,
			final Map<String, Configuration> defaultProps) {
		final HashMap<String, EntryDecorator> decorators = new HashMap<>();
		// Decorators and, below, field renderers use the plain loader with default search options
		// and their own defaults, with SDLEntryDecorator and SDLEntryFieldRenderer as
		// implementation classes.
		loader()
				.createConfiguredElements(
						SimplestConfigurationSearchParameters.withDefaultOptions(dir),
						new NormalConfigurationCreator(defaultProps),
						SimplestInstanceParameters.withDefaultOptions(
								EntryDecorator.class, SDLEntryDecorator.class),
				decorators);

		set.addDecorators(decorators);
	}

	private final void addEntryFieldRenderers(
			final String dir,
			final TokenRendererSet set,
			final Map<String, Configuration> defaultProps) {
		final HashMap<String, EntryFieldRenderer> fieldRenderers =
				new HashMap<>();
		loader()
				.createConfiguredElements(
						SimplestConfigurationSearchParameters.withDefaultOptions(dir),
						new NormalConfigurationCreator(defaultProps),
						SimplestInstanceParameters.withDefaultOptions(
								EntryFieldRenderer.class, SDLEntryFieldRenderer.class),
				fieldRenderers);

		set.addFieldRenderers(fieldRenderers);
	}
	
	public final String getTokenFromKeyword(final String keyword) {
		return rskeywords.get(keyword);
	}
	
	public final TokenPattern[] getTokenPatterns() {
		// Returns a copy, so callers cannot change the stored order.
		return tokenPatterns.toArray(new TokenPattern[tokenPatterns.size()]);
	}

	private void addTokenPatternToList(final String name, final Pattern pattern, final int index,
			final List<TokenPattern> list) {
		// return early with no changes if the collection list already has the
		// pattern regardless of name/index
		for (final TokenPattern cur : list) {
			// Because the check compares regex source text, the first token to add a regex keeps
			// it and a later token with the same regex gets no entry.
			if (cur.pattern.pattern().equals(pattern.pattern())) {
				return;
			}
		}

		list.add(new TokenPattern(name, pattern, index));
	}

	private void initFilterEntryFields() {
		// Groups filter fields by filter_group, sorts each group by filter_order, orders the
		// groups by their first (lowest) member's order and flattens them. Example: group A with
		// orders 5 and 2 and group B with 3 become A [2, 5] and B [3]; A leads with 2, so the
		// result is 2, 5, 3. groupingBy never produces an empty group, so getFirst always finds an
		// element.
		final ArrayList<List<EntryField>> grouped = new ArrayList<>(
				fields.values().stream()
						.filter(TokenFactory::isEntryFieldFilter)
						.collect(Collectors.groupingBy(
								TokenFactory::getEntryFieldFilterGroup,
								Collectors.toList())).values());

		grouped.forEach(list -> list.sort(
				Comparator.comparingInt(
						TokenFactory::getEntryFieldOrderIndex)));
		grouped.sort(Comparator.comparingInt(
				a -> getEntryFieldOrderIndex(a.getFirst())));
		grouped.forEach(filterFields::addAll);
	}

	@Override
	public final EntryField getEntryField(final String fieldName) {
		return fields.get(fieldName);
	}
	
	@Override
	public final Collection<EntryField> getSelectableEntryFields() {
		// A LinkedHashSet drops the repeats that aliases add to fields.values().
		final Collection<EntryField> ret = new LinkedHashSet<>();
		
		for (final EntryField field : fields.values()) {
			if (field.isSelectable()) {
				ret.add(field);
			}
		}
		
		return ret;
	}
	
	@Override
	public final Collection<EntryField> getFilterEntryFields(
			final Context context) {
		// Keeps the precomputed filter order and drops fields the context does not allow.
		return filterFields.stream()
				.filter(e -> e.isFilterSearchSelectable(context))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	@Override
	public final Configuration getFilterGroup(final String name) {
		return filterGroups.get(name);
	}

	public final ConfiguredElement getWidgetGroupInfo(final String name) {
		// Unknown names get a new info object with an empty virtual configuration on each call; it
		// is not stored in widgetGroups.
		WidgetGroupInfo info = widgetGroups.get(name);
		if (info != null) {
			return info;
		} else {
			// add a dummy configuration
			final Configuration config =
					new VirtualConfiguration(name, "",
							Collections.emptyMap(), null);
			
			info = new WidgetGroupInfo();
			info.setConfiguration(config);
			return info;
		}
	}

	/**
	 * Determines if the user is allowed to use a certain token based on the
	 * permission configured for it in the html-edit renderer set.
	 * 
	 * If the required permission is ADMINISTER, the user must be able to
	 * administer the project; otherwise the user must have the required
	 * permission. If the token does not specify a required permission, or
	 * there is no html-edit renderer for it, return true.
	 * 
	 * @return true if it is okay to use such token
	 */
	public boolean isAllowedToUseToken(
			final JournalRequest_ jreq,
			final Project project,
			final RsResponseEntry responseEntry,
			final RsResponse response) {
		// Only response entries of type 19 or 32 are checked; any other type is allowed.
		switch (responseEntry.getType()) {
		case 19:
		case 32:
			final TokenRendererSet htmlEditSet = getSet("htmledit");

			if (htmlEditSet == null) {
				return true;
			}

			// get the token used in widget-edit mode
			final String tokenName = responseEntry.getValue();
			// The entry's value is the token name looked up in the htmledit set.
			final TokenRenderer widgetEdit = htmlEditSet.getRenderer(tokenName);

			if (widgetEdit == null) {
				return true;
			}

			// get token permission
			final Permission permission = SimpleProperties
					.loadPermission(widgetEdit.getConfiguration(), "permission", null);

			// token has no permission configured, therefore it is okay
			if (permission == null) {
				return true;
			}

			switch (permission) {
			// check if user can administer project
			case ADMINISTER:
				return jreq.ctx.getSecurityManager()
						.checkAdminQ(project);
			default:
				// pass the permission and check normally
				return jreq.ctx.getSecurityManager()
						.checkPermissionQ(project, permission);
			}

		default:
			return true;
		}
	}
}
