/*
 * Finds, filters and sorts templated configuration files such as generated stylesheets, loads the
 * template definitions they come from, and recompiles skin color stylesheets. A Request says where
 * to search, which extension to match and which types to build, and it also filters the results as
 * a predicate. getFiles loads elements through the loader, keeps those the request accepts, then
 * sorts them by priority. Templates are loaded from a template directory and are given their
 * template and generated-file paths before use. The first ensureCompiledResourceIsCurrent call
 * recompiles every automatically compiled skin once; after that, with debug.sdl on, each call
 * recompiles one resource if it is older than its SDL file.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.FileTemplateFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.MD5Util;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Stylesheet;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileTemplateFactory_ extends AbstractConfiguredElementFactory
{
	/**
	 * Describes one file search and filters the elements it finds through test.
	 * getSearchParameters uses the directory, extension and base scope, getInstanceParameters uses
	 * the super and default types, and getFiles checks shouldSort.
	 */
	public static interface Request<C> extends Predicate<C>
	{
		/**
		 * Return the directory path where the generated files should be
		 * written.
		 *
		 * @see #getTemplateDirectoryPath()
		 * @see FileTemplate_#getGeneratedFileDirectoryPath()
		 */
		public String getDirectoryPath();

		public String getExtension();

		public Class<C> getSuperType();

		public Class<? extends C> getDefaultType();

		public String getTemplateDirectoryPath();

		/**
		 * Used by getSearchParameters as the scope of the file search unless a request overrides
		 * it.
		 */
		public default ConfigurationSearchScope getBaseSearchScope()
		{
			return ConfigurationSearchScope.HOME_AND_ROOT;
		}

		/**
		 * When true, getFiles sorts with TEMPLATE_PRIORITY_COMPARATOR; returning false leaves the
		 * arbitrary order of the loader's HashMap values.
		 */
		public default boolean shouldSort()
		{
			return true;
		}

	}

	/**
	 * Default request: an element passes only if it is selectable, browsable, has an existing
	 * template when it names one, and passes the owner check. Subclasses change the outcome
	 * through the protected hooks below.
	 */
	public static class SimpleDefaultFilterRequest<C extends ConfiguredElement> implements Request<C>
	{
		private final String generatedFileDirectoryPath;
		private final String extension;
		private final String templateDirectoryPath;
		private final Class<C> superType;
		private final Class<? extends C> defaultType;

		public SimpleDefaultFilterRequest(String generatedFileDirectoryPath, String extension, String templateDirectoryPath, Class<C> superType, Class<? extends C> defaultType)
		{
			this.generatedFileDirectoryPath = generatedFileDirectoryPath;
			this.extension = extension;
			this.templateDirectoryPath = templateDirectoryPath;
			this.superType = superType;
			this.defaultType = defaultType;
		}

		@Override
		public final Class<C> getSuperType()
		{
			return superType;
		}

		@Override
		public final Class<? extends C> getDefaultType()
		{
			return defaultType;
		}

		/**
		 * The path where the generated files are written. This is also the
		 * directory searched for instance files.
		 */
		@Override
		public final String getDirectoryPath()
		{
			return generatedFileDirectoryPath;
		}

		@Override
		public final String getExtension()
		{
			return extension;
		}

		/**
		 * The path to the template files, not including the file type or file
		 * name. Falls back to {@link #getDirectoryPath()} when no template
		 * directory path was given.
		 *
		 * @see FileTemplate_#getGeneratedFileDirectoryPath()
		 */
		@Override
		public final String getTemplateDirectoryPath()
		{
			// Objects.toString returns the second argument when the first is null, so a null
			// template path with generated path "html/css" yields "html/css".
			return Objects.toString(templateDirectoryPath, generatedFileDirectoryPath);
		}

		@Override
		public final boolean test(C element)
		{
			// Each failed check returns false at once, so later checks, including the template
			// file lookup, run only for elements that passed the earlier ones.
			if (requireSelectable() && !element.isSelectable())
			{
				return false;
			}
			if (requireBrowsable() && !element.isBrowsable())
			{
				return false;
			}
			String templateName = element.getTemplateName();
			// Elements with no template name pass here unless a subclass makes requireTemplated
			// return true.
			if (requireTemplated() && templateName == null)
			{
				return false;
			}
			// A named template must resolve through getTemplateFile to an existing .template file,
			// or the element is rejected even when templates are not required.
			if (templateName != null)
			{
				if (!templateExists(getTemplateDirectoryPath(), templateName))
				{
					return false;
				}
			}
			User requiredOwner = getRequiredOwner();
			if (requiredOwner != null)
			{
				// A missing owner id loads as -1 and a missing shared flag as true, so elements
				// without these properties stay visible. Example: required owner id 7, element
				// owner 3 with shared false is rejected; owner 7 with shared false passes.
				int requiredOwnerId = requiredOwner.getId(), ownerId = SimpleProperties.loadInt(element.getConfiguration(), PROP_OWNER_ID, -1);
				boolean shared = SimpleProperties.loadBoolean(element.getConfiguration(), PROP_SHARED, true);
				if (ownerId != requiredOwnerId && !shared)
				{
					return false;
				}
			}
			// Hook for subclasses, reached only after every built-in check has passed.
			return otherTest(element);
		}

		protected boolean otherTest(C e)
		{
			return true;
		}

		protected boolean requireSelectable()
		{
			return true;
		}

		protected boolean requireBrowsable()
		{
			return true;
		}

		protected boolean requireTemplated()
		{
			return false;
		}

		protected User getRequiredOwner()
		{
			return null;
		}
	}

	/**
	 * Names one skin's color stylesheet template: the skin name, which is also the template name
	 * looked up, its template directory and its generated-file directory. All three must be
	 * non-null. Equality and hashing use all three, while toString omits the generated directory.
	 */
	private static final class StylesheetsTemplateInfo
	{
		private final String skinName;
		private final String templateDirectoryPath;
		private final String directoryPath;

		private StylesheetsTemplateInfo(final String skinName, final String templateDirectoryPath)
		{
			// Generated files go into the same directory as the templates.
			this(skinName, templateDirectoryPath, templateDirectoryPath);
		}

		private StylesheetsTemplateInfo(final String skinName, final String templateDirectoryPath, final String directoryPath)
		{
			this.skinName = Objects.requireNonNull(skinName, "Skin name");
			this.templateDirectoryPath = Objects.requireNonNull(templateDirectoryPath, "template directory path");
			this.directoryPath = Objects.requireNonNull(directoryPath, "generated file directory path");
		}

		@Override
		public final String toString()
		{
			return skinName + ":" + templateDirectoryPath;
		}

		@Override
		public final boolean equals(Object other)
		{
			if (other instanceof StylesheetsTemplateInfo)
			{
				final StylesheetsTemplateInfo otherInfo = (StylesheetsTemplateInfo)other;
				if (Objects.equals(skinName, otherInfo.skinName) && Objects.equals(templateDirectoryPath, otherInfo.templateDirectoryPath) && Objects.equals(directoryPath, otherInfo.directoryPath))
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public final int hashCode()
		{
			return Objects.hash(skinName, templateDirectoryPath, directoryPath);
		}

	}

	public static final String PROP_OWNER_ID = "ftf_ownerid";
	public static final String PROP_SHARED = "ftf_shared";

	public static final String getDefaultSkinColorStylesheetDirectoryPath(String skinName)
	{
		// With '/' as separator, skin "block" gives "html/css/block/colors".
		return "html" + File.separator + "css" + File.separator + skinName + File.separator + "colors";
	}

	public static final String getDefaultClassicSkinColorStylesheetDirectoryPath(String skinName)
	{
		// With '/' as separator, skin "ocean" gives
		// "plugins/com.bralatix.classic/html/css/ocean/colors".
		return "plugins" + File.separator + CLASSIC_PLUGIN_NAME + File.separator + getDefaultSkinColorStylesheetDirectoryPath(skinName);
	}

	private static final StylesheetsTemplateInfo getColorStylesheetsTemplateInfo(String skinName)
	{
		return new StylesheetsTemplateInfo(skinName, getDefaultSkinColorStylesheetDirectoryPath(skinName));
	}

	private static final StylesheetsTemplateInfo getClassicColorStylesheetsTemplateInfo(String skinName)
	{
		return new StylesheetsTemplateInfo(skinName, getDefaultClassicSkinColorStylesheetDirectoryPath(skinName));
	}

	/**
	 * @return the color stylesheet templates for block and proteus
	 */
	private static final List<StylesheetsTemplateInfo> getTemplatesBuiltIn()
	{
		return ImmutableList.of(getColorStylesheetsTemplateInfo("block"), getColorStylesheetsTemplateInfo("proteus"));
	}

	/**
	 * @return block,proteus,ocean,modern,mexico
	 */
	private static final List<StylesheetsTemplateInfo> getTemplatesBuiltInAndClassic()
	{
		return ImmutableList.of(getColorStylesheetsTemplateInfo("block"), getColorStylesheetsTemplateInfo("proteus"), getClassicColorStylesheetsTemplateInfo("ocean"), getClassicColorStylesheetsTemplateInfo("modern"), getClassicColorStylesheetsTemplateInfo("mexico"));
	}

	/**
	 * Orders editable elements first (priority 1), then plugin elements (2), then the rest (3),
	 * with ties broken by the elements' natural order. Because editability is checked first, an
	 * editable plugin element gets priority 1. Subtracting priorities in the range 1 to 3 cannot
	 * overflow.
	 */
	private static final Comparator<ConfiguredElement> TEMPLATE_PRIORITY_COMPARATOR = new Comparator<ConfiguredElement>()
	{
		@Override
		public final int compare(ConfiguredElement e1, ConfiguredElement e2)
		{
			int e1p = getPriority(e1), e2p = getPriority(e2);
			if (e1p == e2p)
			{
				return e1.compareTo(e2);
			}
			return e1p - e2p;
		}

		private final int getPriority(ConfiguredElement e)
		{
			if (e.isEditable())
			{
				return 1;
			}
			if (e.isFromPlugin())
			{
				return 2;
			}
			return 3;
		}
	};

	/**
	 * The classic skins are included only while the classic plugin is
	 * enabled.
	 */
	private static final Iterable<StylesheetsTemplateInfo> getAutomaticallyCompiledTemplates()
	{
		// The plugin state is checked on every call, so enabling or disabling the classic plugin
		// changes which skins are recompiled and matched.
		Plugin classic = Plugin.getInstance(CLASSIC_PLUGIN_NAME);
		if (classic != null && classic.isEnabled())
		{
			return FileTemplateFactory_.getTemplatesBuiltInAndClassic();
		}
		return FileTemplateFactory_.getTemplatesBuiltIn();
	}

	private static final String CLASSIC_PLUGIN_NAME = "com.bralatix.classic";

	/**
	 * Starts true; automaticallyRecompile sets it to false once, and after that
	 * ensureCompiledResourceIsCurrent takes the debug path.
	 */
	private final AtomicBoolean needsAutomaticRecompile = new AtomicBoolean(true);

	/**
	 * Maps File.getPath strings to digests. storeHash replaces any existing entry, and getHash
	 * reuses an entry without reading the file again.
	 */
	private final Map<String, String> path2hash = new ConcurrentHashMap<>();

	/**
	 * Gives the SDK getStylesheets: css files in the given directory, built as Stylesheet, with
	 * the template directory falling back to that same directory.
	 */
	private final FileTemplateFactory sdkFileTemplateFactory = new FileTemplateFactory()
	{
		@Override
		public final String toString()
		{
			return "SDK FileTemplateFactory";
		}

		@Override
		public final List<Stylesheet> getStylesheets(String directoryPath)
		{
			return FileTemplateFactory_.this.getFiles(new SimpleDefaultFilterRequest<Stylesheet>(directoryPath, "css", null, Stylesheet.class, Stylesheet.class));
		}
	};

	/**
	 * Returns the single adapter instance created with this factory.
	 */
	public final FileTemplateFactory getSdkFileTemplateFactory()
	{
		return sdkFileTemplateFactory;
	}

	/**
	 * Makes an effort to hash the listed file.
	 *
	 * @see MD5Util#digest(File)
	 * @param file A given file, as in an instance file.
	 *
	 * @return The hash of {@code file} or {@code null} if one could not be
	 * calculated.
	 */
	final String storeHash(File file)
	{
		// A null hash is not stored, so the next getHash call tries the digest again.
		String hash = MD5Util.digest(file).hashString();
		if (hash != null)
		{
			path2hash.put(file.getPath(), hash);
		}
		return hash;
	}

	/**
	 * Returns the cached hash of the given file, computing and storing it if
	 * needed.
	 *
	 * @param file The file to digest
	 * @return The hash of {@code file} or {@code null} if one could not be
	 * calculated.
	 */
	final String getHash(File file)
	{
		// The lookup and the store are separate steps, so two concurrent callers may both digest
		// the file, and the later put replaces the earlier value.
		String hash = path2hash.get(file.getPath());
		if (hash == null)
		{
			hash = storeHash(file);
		}
		return hash;
	}

	private final FileTemplate_ getTemplate(final String filePath)
	{
		if (filePath == null)
		{
			return null;
		}
		// The first skin whose template directory appears inside filePath wins, so built-in skins
		// are tried before classic ones. Example: a path containing "html/css/ocean/colors"
		// matches no built-in skin, but it matches the classic ocean entry when that plugin is
		// enabled.
		for (StylesheetsTemplateInfo templateInfo : getAutomaticallyCompiledTemplates())
		{
			if(filePath.contains(templateInfo.templateDirectoryPath))
			{
				// Loads the template named after the skin; this may still return null.
				return getTemplate(templateInfo.templateDirectoryPath, templateInfo.directoryPath, templateInfo.skinName);
			}
		}
		return null;
	}

	/**
	 * Performs the automatic recompile only once.
	 */
	private final synchronized void automaticallyRecompile(Context context)
	{
		// Only the caller that flips the flag does the work. Because the method is synchronized,
		// concurrent callers wait until it finishes and then return here.
		if (!needsAutomaticRecompile.compareAndSet(true, false))
		{
			return;
		}
		long start = System.currentTimeMillis();
		try
		{
			automaticallyRecompileImpl(context);
		}
		finally
		{
			// Runs in finally, so the elapsed time is logged even when recompiling throws.
			long end = System.currentTimeMillis();
			Debug.logInfo("Automatic recompilation of templated files completed in " + DurationFormats.getFormattedDuration(end - start));
		}
	}

	private final void automaticallyRecompileImpl(Context context)
	{
		for (StylesheetsTemplateInfo each : getAutomaticallyCompiledTemplates())
		{
			FileTemplate_ template = getTemplate(each.templateDirectoryPath, each.directoryPath, each.skinName);
			if (template == null)
			{
				// A missing template or an IOException on one skin is logged and skipped, so the
				// remaining skins are still recompiled.
				Debug.logWarning("No template found for " + each);
				continue;
			}
			try
			{
				template.recompile(context, this);
			}
			catch (IOException e)
			{
				Debug.logWarning(Debug.file, e, "Failed to recompile the templated file " + template + "; it may be out of date.");
			}
		}
	}

	/**
	 * <p>The first call performs the one-time automatic recompile.</p>
	 *
	 * <p>Afterwards, recompiles the given resource if it is out of date,
	 * when debug.sdl is enabled.</p>
	 */
	public final void ensureCompiledResourceIsCurrent(Context context, String resourceUrl)
	{
		// The first call does the full recompile and returns without the per-resource check; the
		// flag is read without locking, and automaticallyRecompile settles any race.
		if (needsAutomaticRecompile.get())
		{
			automaticallyRecompile(context);
			return;
		}
		if (Debug.sdl.enabled())
		{
			recompileResourceIfOutOfDate(context, resourceUrl);
		}
	}

	private final void recompileResourceIfOutOfDate(Context context, String resourceUrl)
	{
		// Returns quietly for URLs outside every known skin directory, including an empty URL,
		// before substring is reached.
		FileTemplate_ template = getTemplate(resourceUrl);
		if(template == null)
		{
			return;
		}
		// Drops the leading character of the URL and then strips the path and extension. Example:
		// "/html/css/block/colors/dark.css" becomes "html/css/block/colors/dark.css", then
		// "dark.css", then "dark".
		String resourceName = JavaFileUtil.stripExtension(JavaFileUtil.stripPath(JavaFileUtil.urlPathToFilePath(resourceUrl.substring(1))));
		File resourceFile = template.getElementFile(resourceName);
		if (resourceFile == null)
		{
			Debug.logWarning("Failed to find CSS file for " + resourceUrl);
			return;
		}
		// Locates the SDL source through the template's SDL class name; without it there is
		// nothing to compare against.
		File sdlFile = Engine.config.findFile(SdlFactory_.className2sdlfpath(template.getSdlTemplate()));
		if (sdlFile == null)
		{
			return;
		}
		// Recompiles only when the CSS is strictly older than the SDL file; equal timestamps count
		// as current.
		if (resourceFile.lastModified() < sdlFile.lastModified())
		{
			Debug.sdl.println("Recompiling out-of-date templated files for " + sdlFile);
			try
			{
				template.recompile(context, this, resourceFile);
			}
			catch (IOException e)
			{
				Debug.logError(e, "Failed to recompile this templated files for " + sdlFile);
			}
		}
	}

	/**
	 * Nothing to set up; the cached state is initialised in the field declarations.
	 */
	public final void init(String configdir)
	{
	}

	public final List<ConfiguredElement> getFiles(FileTemplate_ template)
	{
		// Searches the template's generated-file directory and uses it as the template directory
		// too, building elements with ConfigFile as the default class.
		return getFiles(template.getGeneratedFileDirectoryPath(), template.getExtension(), null, ConfiguredElement.class, ConfigFile.class);
	}

	public final <C extends ConfiguredElement> List<C> getFiles(String directoryPath, String extension, String templateDirectoryPath, Class<C> type, Class<? extends C> defaultType)
	{
		return getFiles(new SimpleDefaultFilterRequest<C>(directoryPath, extension, templateDirectoryPath, type, defaultType));
	}

	public final <C extends ConfiguredElement> List<C> getFiles(Request<C> request)
	{
		// Applies the request's own test as the stream filter, then sorts the collected list in
		// place when requested.
		List<C> ret = getUnfilteredFiles(request).filter(request).collect(Collectors.toList());
		if (request.shouldSort())
		{
			ret.sort(TEMPLATE_PRIORITY_COMPARATOR);
		}
		return ret;
	}

	private final <C extends ConfiguredElement> ConfigurationSearchParameters getSearchParameters(Request<C> request)
	{
		// Search location, extension and scope all come from the request.
		return new SimplestConfigurationSearchParameters(new File(request.getDirectoryPath()), new ConfigurationFile.Extension(request.getExtension()), request.getBaseSearchScope());
	}

	private final <C extends ConfiguredElement> InstanceParameters<C> getInstanceParameters(Request<C> request)
	{
		// The "class" property selects each element's class, constrained to the super type and
		// falling back to the default type.
		return SimplestInstanceParameters.createInstance(true, "class", request.getSuperType(), request.getDefaultType(), Debug.config);
	}

	private final <C extends ConfiguredElement> Stream<C> getUnfilteredFiles(Request<C> request)
	{
		// The loader fills this map; only its values are used, and their order is arbitrary until
		// getFiles sorts them.
		Map<String, C> map = new HashMap<>();
		loader().createConfiguredElements(getSearchParameters(request), NormalConfigurationCreator.withNoDefaults(), getInstanceParameters(request), map);
		return map.values().stream();
	}

	public final ConfiguredElement getFile(FileTemplate_ template, String name)
	{
		// Passes the template's extension with a leading dot added.
		return getFile(template.getGeneratedFileDirectoryPath(), name, "." + template.getExtension(), null);
	}

	public final ConfiguredElement getFile(String directoryPath, String name, String extension, String templateDirectoryPath)
	{
		return getFile(directoryPath, name, extension, templateDirectoryPath, ConfiguredElement.class, ConfigFile.class);
	}

	public final <C extends ConfiguredElement> C getFile(String directoryPath, String name, String extension, String templateDirectoryPath, Class<C> type, Class<? extends C> defaultType)
	{
		// Loads and filters the whole directory, then matches the name exactly. It returns null
		// when nothing matches and any one match when several do.
		return getFiles(directoryPath, extension, templateDirectoryPath, type, defaultType).stream().filter(element -> element.getName().equals(name)).findAny().orElse(null);
	}

	public final ConfiguredElement getFileByDisplayName(FileTemplate_ template, String displayName)
	{
		// Compares each element's display name with equals, so elements are expected to have a
		// non-null display name.
		return (ConfiguredElement) getFiles(template).stream().filter(element -> element.getDisplayName().equals(displayName)).findAny().orElse(null);
	}

	public final List<FileTemplate_> getTemplates(String templateAndGeneratedFileDirectoryPath)
	{
		return getTemplates(templateAndGeneratedFileDirectoryPath, templateAndGeneratedFileDirectoryPath);
	}

	public final List<FileTemplate_> getTemplates(String templateDirectoryPath, String templateAndGeneratedFileDirectoryPath)
	{
		// Every loaded template gets the same pair of paths before the list is returned.
		Map<String, FileTemplate_> name2template = loadTemplates(templateDirectoryPath);
		ArrayList<FileTemplate_> templates = new ArrayList<>(name2template.values());
		for (FileTemplate_ template : templates)
		{
			setTemplateSpecialFields(template, templateDirectoryPath, templateAndGeneratedFileDirectoryPath);
		}
		return templates;
	}

	private final Map<String, FileTemplate_> loadTemplates(String templateDirectoryPath)
	{
		Map<String, FileTemplate_> name2template = new LinkedHashMap<>();
		// Searches only the root scope for template files, after converting the path to platform
		// separators; the LinkedHashMap keeps the loader's order.
		loader().createConfiguredElements(new SimplestConfigurationSearchParameters(new File(JavaFileUtil.platformSpecificPath(templateDirectoryPath)), ConfigurationFile.TEMPLATE, ConfigurationSearchScope.ROOT_ONLY), NormalConfigurationCreator.withNoDefaults(), SimplestInstanceParameters.withDefaultOptions(FileTemplate_.class, FileTemplate_.class), name2template);
		return name2template;
	}

	public final FileTemplate_ getTemplate(String templateDirectoryPath, String generatedFileDirectoryPath, String name)
	{
		// Reloads every template in the directory on each call; nothing is cached between calls.
		FileTemplate_ template = (FileTemplate_) loadTemplates(templateDirectoryPath).get(name);
		if (template == null)
		{
			return null;
		}
		setTemplateSpecialFields(template, templateDirectoryPath, generatedFileDirectoryPath);
		return template;
	}

	private final void setTemplateSpecialFields(FileTemplate_ template, String templateDirectoryPath, String generatedFileDirectoryPath)
	{
		// Both paths must be set before the template is used to generate or look up files.
		template.setGeneratedFileDirectoryPath(generatedFileDirectoryPath);
		template.setTemplateDirectory(templateDirectoryPath);
	}

	private static final boolean templateExists(String directoryPath, String name)
	{
		if (getTemplateFile(directoryPath, name) == null)
		{
			return false;
		}
		return true;
	}

	private static final File getTemplateFile(String directoryPath, String name)
	{
		directoryPath = JavaFileUtil.removeTrailingSeparator(directoryPath);
		// Trailing separators are removed first, so "html/css/" with "dark" looks up "html/css" +
		// separator + "dark.template". A non-null result is still rejected if the file does not
		// exist on disk.
		final File file = Engine.config.findFile(directoryPath + File.separator + name + ".template");
		if (file == null)
		{
			return null;
		}
		if (file.exists())
		{
			return file;
		}
		return null;
	}

}
