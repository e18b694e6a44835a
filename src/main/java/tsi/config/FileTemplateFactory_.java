/*
 * Lists the configured files kept in a directory, filters them by selectability, browsability,
 * template existence and ownership, and orders them by priority. It also loads the `.template`
 * definitions those files derive from. It keeps a fixed set of skin color stylesheet templates
 * compiled: the first call to `ensureCompiledResourceIsCurrent` recompiles the whole set once, and
 * later calls recompile a single requested resource while live SDL editing is on. Shared state is
 * a one-shot recompile flag and a cache that maps file paths to MD5 hashes. Callers reach the file
 * listing through `getFiles`/`getFile` or through the SDK-facing `sdkFileTemplateFactory`.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.FileTemplateFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlUtil;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.MD5Util;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Stylesheet;

import core.traction.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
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

import tsi.admin.ServerAdmin;

public final class FileTemplateFactory_ extends AbstractConfiguredElementFactory {
	/**
	 * Configuration key for the owning user's id, read in `SimpleDefaultFilterRequest.test`; when
	 * the key is absent the id is taken as -1.
	 */
	public static final String PROP_OWNER_ID = "ftf_ownerid";
	/**
	 * Configuration key for the shared flag; when absent a file counts as shared, so any owner
	 * check passes.
	 */
	public static final String PROP_SHARED = "ftf_shared";

	/**
	 * A search plus a filter: the directory, extension, types and scope drive loading, and `test`
	 * then drops unwanted elements from what was loaded.
	 */
	public static interface
	Request<C> extends Predicate<C> {
		String getDirectoryPath();
		String getExtension();
		/**
		 * When true, `getFiles` sorts the filtered list with `TEMPLATE_PRIORITY_COMPARATOR`; when
		 * false the order is that of a `HashMap` and so unspecified.
		 */
		default boolean shouldSort() {
			return true;
		}

		Class<C> getSuperType();
		Class<? extends C> getDefaultType();
		String getTemplateDirectoryPath();
		default ConfigurationSearchScope
		getBaseSearchScope() {
			return ConfigurationSearchScope.HOME_AND_ROOT;
		}
		default ObjectCreator<C>
		getCreator() {
			// Builds elements as `getSuperType`, with `getDefaultType` as the fallback concrete
			// class.
			return DefaultConfiguredElementCreator.createInstance(getSuperType(), getDefaultType());
		}
	}
	/**
	 * Request whose filter can be tuned by overriding the protected `require*`, `getRequiredOwner`
	 * and `otherTest` hooks instead of `test`, which is final.
	 */
	public static class
	SimpleDefaultFilterRequest<C extends ConfiguredElement>
	implements Request<C> {
		private final String generatedFileDirectoryPath;
		private final String extension;
		private final String templateDirectoryPath;
		private final Class<C> superType;
		private final Class<? extends C> defaultType;
		public
		SimpleDefaultFilterRequest(
			String generatedFileDirectoryPath, String extension,
			String templateDirectoryPath,
			Class<C> superType, Class<? extends C> defaultType
		) {
			this.generatedFileDirectoryPath = generatedFileDirectoryPath;
			this.extension = extension;
			this.templateDirectoryPath = templateDirectoryPath;
			this.superType = superType;
			this.defaultType = defaultType;
		}
		@Override public final Class<C> getSuperType() { return superType; }
		@Override public final Class<? extends C> getDefaultType() { return defaultType; }
		@Override public final String getDirectoryPath() { return generatedFileDirectoryPath; }
		@Override public final String getExtension() { return extension; }
		/**
		 * A null template directory falls back to the generated file directory, so with (null,
		 * "html/css/block/colors") templates are looked up in "html/css/block/colors".
		 */
		@Override public final String getTemplateDirectoryPath() { return Objects.toString(templateDirectoryPath, generatedFileDirectoryPath); }
		/**
		 * Checks run in a fixed order and stop at the first failure, so the cheap flag checks come
		 * before the file lookup for the template and the configuration reads for ownership.
		 */
		@Override
		public final boolean test(C element) {
			if (requireSelectable()) {
				if (!element.isSelectable()) {
					return false;
				}
			}
			if (requireBrowsable()) {
				if (!element.isBrowsable()) {
					return false;
				}
			}

			String templateName = element.getTemplateName();
			if (requireTemplated()) {
				if (templateName == null) {
					return false;
				}
			}
			// Files derived from a template are only kept while that template still exists
			if (templateName != null) {
				// A file that names a template is dropped once
				// `<templateDir>/<templateName>.template` can no longer be found.
				if (!templateExists(getTemplateDirectoryPath(), templateName)) {
					return false;
				}
			}

			User requiredOwner = getRequiredOwner();
			// An owner check applies only when a subclass supplies an owner. For example, with
			// required owner 5, a file with ownerid 7 and shared false is rejected. A file with
			// ownerid 7 and shared true is kept, and so is one with no keys (-1, shared true).
			if (requiredOwner != null) {
				int requiredOwnerId = requiredOwner.getId();
				int ownerId = SimpleProperties.loadInt(element.getConfiguration(), PROP_OWNER_ID, -1);
				boolean shared = SimpleProperties.loadBoolean(element.getConfiguration(), PROP_SHARED, true);
				if (ownerId!=requiredOwnerId && !shared) {
					return false;
				}
			}

			return otherTest(element);
		}
		/**
		 * Final hook, run only after every built-in check has passed.
		 */
		protected boolean otherTest(C e) { return true; }

		protected boolean requireSelectable() { return true; }
		protected boolean requireBrowsable() { return true; }
		protected boolean requireTemplated() { return false; }
		/**
		 * Null turns the ownership check off.
		 */
		protected User getRequiredOwner() { return null; }
	}
	//////////////////////////////////////////////////////////////////////////////////////////
	// Large templates are sometimes automatically compiled.  This is used to get information about them.
	private static final class
	StylesheetsTemplateInfo {
		private final String skinName;
		private final String templateDirectoryPath;
		private final String directoryPath;
		private
		StylesheetsTemplateInfo(String skinName, String templateDirectoryPath) {
			// The generated files are written to the template directory itself.
			this(skinName, templateDirectoryPath, templateDirectoryPath);
		}
		private
		StylesheetsTemplateInfo(String skinName, String templateDirectoryPath, String directoryPath) {
			Objects.requireNonNull(skinName, "Skin name");
			Objects.requireNonNull(templateDirectoryPath, "template directory path");
			Objects.requireNonNull(directoryPath, "generated file directory path");
			this.skinName = skinName;
			this.templateDirectoryPath = templateDirectoryPath;
			this.directoryPath = directoryPath;
		}
		@Override
		public final
		String toString() {
			return this.skinName + ":" + this.templateDirectoryPath;
		}
		@Override
		public final
		boolean equals(Object o) {
			if (o instanceof StylesheetsTemplateInfo) {
				StylesheetsTemplateInfo that = (StylesheetsTemplateInfo) o;
				if (Objects.equals(this.skinName, that.skinName)) {
					if (Objects.equals(this.templateDirectoryPath, that.templateDirectoryPath)) {
						if (Objects.equals(this.directoryPath, that.directoryPath)) {
							return true;
						}
					}
				}
				return false;
			}
			return false;
		}
		@Override
		public final
		int hashCode() {
			return Objects.hash(this.skinName, this.templateDirectoryPath, this.directoryPath);
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////

	private static final String
	CLASSIC_PLUGIN_NAME = "com.bralatix.classic";

	//////////////////////////////////////////////////////////////////////////////////////////
	// Factory and static helpers
	public static final FileTemplateFactory_
	createInstance(String configDirectoryPath) {
		return new FileTemplateFactory_(configDirectoryPath);
	}
	/**
	 * Builds the path html/css/<skin>/colors.
	 */
	public static final
	String getDefaultSkinColorStylesheetDirectoryPath(String skinName) {
		return JavaFileUtil.getDescendantPathSpec("html", "css", skinName, "colors");
	}
	public static final
	String getDefaultClassicSkinColorStylesheetDirectoryPath(String skinName) {
		// Same skin color path, nested under plugins/com.bralatix.classic.
		return JavaFileUtil.getDescendantPathSpec("plugins", CLASSIC_PLUGIN_NAME, getDefaultSkinColorStylesheetDirectoryPath(skinName));
	}
	private static final StylesheetsTemplateInfo
	getColorStylesheetsTemplateInfo(String skinName) {
		return new StylesheetsTemplateInfo(skinName, getDefaultSkinColorStylesheetDirectoryPath(skinName));
	}
	private static final StylesheetsTemplateInfo
	getClassicColorStylesheetsTemplateInfo(String skinName) {
		return new StylesheetsTemplateInfo(skinName, getDefaultClassicSkinColorStylesheetDirectoryPath(skinName));
	}
	/**
	 * Only the two built-in skins; used when the classic plugin is missing or disabled.
	 */
	private static final List<StylesheetsTemplateInfo>
	getTemplatesBuiltIn() {
		return ImmutableList.of(
			getColorStylesheetsTemplateInfo("block"),
			getColorStylesheetsTemplateInfo("proteus")
		);
	}
	/**
	 * Built-in skins first, then the three classic skins. `getTemplate(String)` matches entries in
	 * this order.
	 */
	private static final List<StylesheetsTemplateInfo>
	getTemplatesBuiltInAndClassic() {
		return ImmutableList.of(
			getColorStylesheetsTemplateInfo("block"),
			getColorStylesheetsTemplateInfo("proteus"),
			getClassicColorStylesheetsTemplateInfo("ocean"),
			getClassicColorStylesheetsTemplateInfo("modern"),
			getClassicColorStylesheetsTemplateInfo("mexico")
		);
	}
	private static final
	boolean templateExists(String directoryPath, String name) {
		// True only when `getTemplateFile` finds a file that also exists on disk.
		if (getTemplateFile(directoryPath, name) == null) {
			return false;
		}
		return true;
	}
	private static final
	File getTemplateFile(String directoryPath, String name) {
		// The trailing separator is stripped so that appending one gives a single separator;
		// "a/b/" and "foo" both resolve to "a/b" + separator + "foo.template".
		directoryPath = JavaFileUtil.removeTrailingSeparator(directoryPath);
		File file = Engine.config.findFile(directoryPath + File.separator + name + ".template");
		if (file == null) {
			return null;
		}
		// `findFile` can return a `File` for a missing path, so a null result and a nonexistent
		// file are both reported as null.
		if (file.exists()) {
			return file;
		}
		return null;
	}
	// end
	//////////////////////////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	private FileTemplateFactory_(String configDirectoryPath) {
		super(configDirectoryPath);
	}
	// end
	//////////////////////////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////////////////////
	// Interface
	public final FileTemplateFactory getSdkFileTemplateFactory() {
		return this.sdkFileTemplateFactory;
	}
	// end
	//////////////////////////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////////////////////
	// Hash computation and caching
	final
	String storeHash(File file) {
		String hash;
		try (InputStream in = new FileInputStream(file)) {
			hash = MD5Util.digest(in).hashString();
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read " + file + " for its MD5 digest", e);
		}
		if (hash != null) {
			this.path2hash.put(file.getPath(), hash);
		}
		return hash;
	}
	final
	String getHash(File file) {
		// A cached hash is returned without checking whether the file has changed, so callers must
		// call `storeHash` again after rewriting a file. Two threads that miss together both
		// compute the hash, and the later `put` wins.
		String hash = this.path2hash.get(file.getPath());
		if (hash == null) {
			hash = storeHash(file);
		}
		return hash;
	}
	// end
	//////////////////////////////////////////////////////////////////////////////////////////

	private final FileTemplate_
	getTemplate(String filePath) {
		// Maps a requested path to an auto-compiled template by substring match. The first entry
		// whose template directory occurs in the path wins, and null means the path belongs to no
		// auto-compiled template.
		if (filePath == null) {
			return null;
		}
		for (StylesheetsTemplateInfo templateInfo : getAutomaticallyCompiledTemplates()) {
			if (filePath.contains(templateInfo.templateDirectoryPath)) {
				return getTemplate(templateInfo.templateDirectoryPath, templateInfo.directoryPath, templateInfo.skinName);
			}
		}
		return null;
	}

	/**
	 * `compareAndSet` lets only the first caller run the full recompile. The flag is cleared
	 * before the work starts, so a failed or partial run is never retried here. `synchronized`
	 * makes later callers wait for a run in progress to finish.
	 */
	private final
	synchronized
	void automaticallyRecompile(Context context) {
		if (!this.needsAutomaticRecompile.compareAndSet(true, false)) {
			return;
		}
		long start = System.currentTimeMillis();
		try {
			automaticallyRecompileImpl(context);
		} finally {
			// The duration is logged in `finally`, so it appears even when the recompile throws.
			long end = System.currentTimeMillis();
			Debug.logInfo("Automatic recompilation of templated files completed in " + DurationFormats.getFormattedDuration(end-start));
		}
	}
	private final
	void automaticallyRecompileImpl(Context context) {
		// Each template is handled on its own: a missing template or an `IOException` is logged,
		// and the loop goes on to the next one. Other exceptions escape and end the loop.
		for (StylesheetsTemplateInfo each : getAutomaticallyCompiledTemplates()) {
			FileTemplate_ template = getTemplate(each.templateDirectoryPath, each.directoryPath, each.skinName);
			if (template == null) {
				Debug.logWarning("No template found for " + each);
				continue;
			}
			try {
				template.recompile(context, this);
			} catch (IOException e) {
				Debug.logWarning(Debug.file, e, "Failed to recompile the templated file " + template + "; it may be out of date.");
			}
		}
	}
	public final
	void ensureCompiledResourceIsCurrent(Context context, String resourceUrl) {
		if (this.needsAutomaticRecompile.get()) {
			automaticallyRecompile(context);
		} else if (ServerAdmin.getServerDataInterpreter().liveSdlEditingActive()) {
			recompileResourceIfOutOfDate(context, resourceUrl);
		}
	}
	private final
	void recompileResourceIfOutOfDate(Context context, String resourceUrl) {
		FileTemplate_ template = getTemplate(resourceUrl);
		if (template == null) {
			return;
		}
		// Drops the first character of the URL (a leading slash) and reduces it to a bare name.
		// For example, "/html/css/block/colors/blue.css" becomes "blue". `resourceUrl` must not be
		// empty, or `substring(1)` throws.
		String resourceName = JavaFileUtil.stripExtension(JavaFileUtil.stripPath(JavaFileUtil.urlPathToFilePath(resourceUrl.substring(1))));
		File resourceFile = template.getElementFile(resourceName);
		if (resourceFile == null) {
			Debug.logWarning("Failed to find CSS file for " + resourceUrl);
			return;
		}
		// With no SDL source file found, there is nothing to compare against, so no recompile
		// happens.
		File sdlFile = Engine.config.findFile(SdlUtil.templateSpecToFilePath(template.getSdlTemplate()));
		if (sdlFile == null) {
			return;
		}
		// Recompiles only this one resource, and only when its file is older than the SDL file;
		// equal timestamps count as current.
		if (resourceFile.lastModified() < sdlFile.lastModified()) {
			Debug.sdl.println("Recompiling out-of-date templated files for " + sdlFile);
			try {
				template.recompile(context, this, resourceFile);
			} catch (IOException e) {
				Debug.logError(e, "Failed to recompile this templated files for " + sdlFile);
			}
		}
	}

	public final List<ConfiguredElement>
	getFiles(FileTemplate_ template) {
		// Passes a null template directory, so template checks use the generated file directory.
		return getFiles(template.getGeneratedFileDirectoryPath(), template.getExtension(), null, ConfiguredElement.class, ConfigFile.class);
	}
	public final <C extends ConfiguredElement> List<C>
	getFiles(String directoryPath, String extension, String templateDirectoryPath, Class<C> type, Class<? extends C> defaultType) {
		return getFiles(new SimpleDefaultFilterRequest<>(directoryPath, extension, templateDirectoryPath, type, defaultType));
	}
	public final <C extends ConfiguredElement> List<C>
	getFiles(Request<C> request) {
		// The filter runs after every matching file has been loaded. The collected list is sorted
		// in place before it is returned.
		List<C> ret = getUnfilteredFiles(request).filter(request).collect(Collectors.toList());
		if (request.shouldSort()) {
			ret.sort(TEMPLATE_PRIORITY_COMPARATOR);
		}
		return ret;
	}

	private final <C extends ConfiguredElement> ConfigurationSearchParameters
	getSearchParameters(Request<C> request) {
		return new SimplestConfigurationSearchParameters(
			new File(request.getDirectoryPath()),
			new ConfigurationFile.Extension(request.getExtension()),
			request.getBaseSearchScope()
		);
	}

	private final <C extends ConfiguredElement> Stream<C>
	getUnfilteredFiles(Request<C> request) {
		// `createConfiguredObjects` fills this map, so the values come back in no defined order
		// until `getFiles` sorts them.
		Map<String, C> map = new HashMap<>();
		initLoader().createConfiguredObjects(
			getSearchParameters(request),
			NormalConfigurationCreator.withNoDefaults(),
			request.getCreator(),
			map
		);
		return map.values().stream();
	}


	public final
	ConfiguredElement getFile(FileTemplate_ template, String name) {
		return getFile(template.getGeneratedFileDirectoryPath(), name, "."+template.getExtension(), null);
	}
	public final
	ConfiguredElement getFile(String directoryPath, String name, String extension, String templateDirectoryPath) {
		return getFile(directoryPath, name, extension, templateDirectoryPath, ConfiguredElement.class, ConfigFile.class);
	}
	public final <C extends ConfiguredElement> C
	getFile(String directoryPath, String name, String extension, String templateDirectoryPath, Class<C> type, Class<? extends C> defaultType) {
		// Loads, filters and sorts the whole directory, then keeps an element whose `getName`
		// equals `name`; returns null when none matches.
		return getFiles(directoryPath, extension, templateDirectoryPath, type, defaultType).stream().filter(
			element -> element.getName().equals(name)
		).findAny().orElse(null);
	}
	public final
	ConfiguredElement getFileByDisplayName(FileTemplate_ template, String displayName) {
		// Matches on display name instead of name, among files that passed the default filters.
		return getFiles(template).stream().filter(
			element -> element.getDisplayName().equals(displayName)
		).findAny().orElse(null);
	}

	public final List<FileTemplate_>
	getTemplates(String templateAndGeneratedFileDirectoryPath) {
		// Templates and their generated files share one directory.
		return getTemplates(templateAndGeneratedFileDirectoryPath, templateAndGeneratedFileDirectoryPath);
	}
	public final List<FileTemplate_>
	getTemplates(String templateDirectoryPath, String templateAndGeneratedFileDirectoryPath) {
		// Each call loads the templates from disk again; nothing is cached between calls.
		Map<String, FileTemplate_> name2template = loadTemplates(templateDirectoryPath);
		ArrayList<FileTemplate_> templates = new ArrayList<>(name2template.values());
		for (FileTemplate_ template : templates) {
			setTemplateSpecialFields(template, templateDirectoryPath, templateAndGeneratedFileDirectoryPath);
		}
		return templates;
	}
	private final Map<String, FileTemplate_>
	loadTemplates(String templateDirectoryPath) {
		// `LinkedHashMap` keeps the order in which the loader adds templates. Only the root scope
		// is searched, unlike the file requests, which default to home and root.
		Map<String, FileTemplate_> name2template = new LinkedHashMap<>();
		initLoader().createConfiguredObjects(
			new SimplestConfigurationSearchParameters(
				new File(JavaFileUtil.platformSpecificPath(templateDirectoryPath)),
				ConfigurationFile.TEMPLATE,
				ConfigurationSearchScope.ROOT_ONLY
			),
			NormalConfigurationCreator.withNoDefaults(),
			DefaultConfiguredElementCreator.createInstance(FileTemplate_.class, FileTemplate_.class),
			name2template
		);
		return name2template;
	}
	public final FileTemplate_
	getTemplate(String templateDirectoryPath, String generatedFileDirectoryPath, String name) {
		// Loads every template in the directory just to pick one by name. Null means no template
		// of that name exists.
		FileTemplate_ template = loadTemplates(templateDirectoryPath).get(name);
		if (template == null) {
			return null;
		}
		setTemplateSpecialFields(template, templateDirectoryPath, generatedFileDirectoryPath);
		return template;
	}
	/**
	 * The loader does not set these paths, so every template returned by `getTemplates` or
	 * `getTemplate` gets them here before it is used.
	 */
	private final void
	setTemplateSpecialFields(FileTemplate_ template, String templateDirectoryPath, String generatedFileDirectoryPath) {
		template.setGeneratedFileDirectoryPath(generatedFileDirectoryPath);
		template.setTemplateDirectory(templateDirectoryPath);
	}

	private static final Comparator<ConfiguredElement>
	TEMPLATE_PRIORITY_COMPARATOR = new Comparator<ConfiguredElement>() {
		@Override
		public final
		int compare(ConfiguredElement e1, ConfiguredElement e2) {
			int e1p = getPriority(e1);
			int e2p = getPriority(e2);
			if (e1p == e2p) {
				return e1.compareTo(e2);
			} else {
				// Lower value is higher priority
				return e1p - e2p;
			}
		}
		private final
		int getPriority(ConfiguredElement e) {
			// Editable wins even when the element also comes from a plugin.
			if (e.isEditable()) {
				return 1;
			} else if (e.isFromPlugin()) {
				return 2;
			} else {
				return 3;
			}
		}
	};
	private static final Iterable<StylesheetsTemplateInfo>
	getAutomaticallyCompiledTemplates() {
		// The classic skins are included only when the plugin is installed and enabled. The check
		// runs on every call, so enabling the plugin later changes the result.
		Plugin classic = ServerConfiguration.getInstance().getPluginFactory().getPlugin(CLASSIC_PLUGIN_NAME);
		if (classic == null || !classic.isEnabled()) {
			return getTemplatesBuiltIn();
		} else {
			return getTemplatesBuiltInAndClassic();
		}
	}

	private final AtomicBoolean
	needsAutomaticRecompile = new AtomicBoolean(true);

	/**
	 * Concurrent map, because `getHash` and `storeHash` are not synchronized.
	 */
	private final Map<String, String> path2hash = new ConcurrentHashMap<>();
	private final FileTemplateFactory
	sdkFileTemplateFactory = new FileTemplateFactory() {
		@Override public final String toString() { return "SDK FileTemplateFactory"; }
		@Override
		public final List<Stylesheet> getStylesheets(String directoryPath) {
			return getFiles(new SimpleDefaultFilterRequest<>(directoryPath, "css", null, Stylesheet.class, Stylesheet.class));
		}
	};

};
