package tsi.sdk.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.SdlUtil;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import tsi.config.ConfigurationUtils;
import tsi.config.PluginConfig;
import tsi.sdk.sdl.compile.Tokenizer;

/**
 * An SDL source backed by a file.
 */
public final class SdlFileSource implements SdlSource {
	
	/**
	 * Describes where SDL files are searched for.
	 */
	public enum SourceSearchScope {
		/*
		 * Search for an SDL file in the rootdir of this server (not src.)
		 */
		SERVER_ROOT,

		/*
		 * Search for an SDL file in the src directory.
		 */
		SRC,

		/*
		 * Search for an SDL file in the extensions directory.
		 */
		EXTENSIONS,
		/*
		 * Search for an sdl file inside enabled plugins.
		 */
		PLUGINS,

		/**
		 * looks for sdl inside the test directory.
		 */
		TEST
	}

	//
	// Static...
	//

	// source search scopes.
	private static volatile ImmutableSet<SourceSearchScope> SOURCE_SEARCH_SCOPES = getDefaultSdlSearchScopes();

	/**
	 * Creates a new SDLFileSource instance for the given configuration parameters.
	 * 
	 * @param plugin       the plugin this source is part of
	 * @param sdlFile      the SDL file
	 * @param templateSpec template specification
	 */
	public static final SdlFileSource createInstance(Plugin plugin, File sdlFile, String templateSpec) {
		Objects.requireNonNull(sdlFile, "SDL file");
		Objects.requireNonNull(templateSpec, "template spec");

		return new SdlFileSource(plugin, sdlFile, templateSpec);
	}

	/**
	 * Adds a search scope if it is not already present.
	 * 
	 * @param scope
	 */
	public static void addSdlSourceSearchScope(SourceSearchScope scope) {
		// Reads the volatile field once so the contains check and the copy work on the same
		// snapshot. Two concurrent callers can still each copy the old set, and the later write
		// wins.
		Set<SourceSearchScope> current = SOURCE_SEARCH_SCOPES;
		if (!current.contains(scope)) {
			ImmutableSet.Builder<SourceSearchScope> builder = ImmutableSet.builder();
			builder.addAll(current);
			builder.add(scope);
			SOURCE_SEARCH_SCOPES = builder.build();
		}
	}

	/**
	 * Sets the SDL search scopes. See SourceSearchScope for details.
	 * 
	 * @see SourceSearchScope
	 * 
	 * @param scopes the scopes to search for SDL sources
	 */
	public static final void setSourceSearchScopes(Set<SourceSearchScope> scopes) {
		// A null or empty set falls back to the defaults, so the search set is never left empty.
		if (CollectionsUtil.isNullOrEmpty(scopes)) {
			scopes = getDefaultSdlSearchScopes();
		}

		// The set is copied, so later changes to the caller's set do not change the search.
		SOURCE_SEARCH_SCOPES = ImmutableSet.copyOf(scopes);
	}

	/**
	 * Returns any SDL files that match this specification in this server.
	 * 
	 * @param templateSpec the template specification, such as
	 *                     /scope/object/theaction
	 * 
	 * @return the sdl files. never null, but could be empty.
	 */
	public static final List<SdlFileSource> findSourceFiles(String templateSpec) {
		// The timer is a Resource, and closing it in try-with-resources stops it even when the
		// search throws.
		try (Resource r = Meter.sdlFindSourceFiles.getTimer().start()) {
			return findSdlSourcesImpl(templateSpec);
		}
	}

	/**
	 * Returns the default source file location for the given template spec
	 * 
	 * @param templateSpec the template specification, such as
	 *                     /scope/object/theaction
	 * 
	 * @return the sdl file source
	 */
	public static final SdlFileSource getDefaultFileSource(String templateSpec) {
		// Always points into the source directory with no plugin, whether or not the file exists
		// there.
		return createInstance(null, new File(Engine.env.getSourceDirectory(), SdlUtil.templateSpecToFilePath(templateSpec)), templateSpec);
	}

	/*
	 * Find any sdl files for the given template specification.
	 */
	private static final List<SdlFileSource> findSdlSourcesImpl(String templateSpec) {
		String relativeSdlFilePath = SdlUtil.templateSpecToFilePath(templateSpec);

		List<SdlFileSource> sources = new ArrayList<SdlFileSource>();

		// check in all active plugin directories.
		if (SOURCE_SEARCH_SCOPES.contains(SourceSearchScope.PLUGINS)) {
			// Walks the plugin configs in reverse order. A plugin file is added before the src,
			// server root, extensions and test files, so it comes first in the result.
			for (PluginConfig plugin : ConfigurationUtils.getPluginConfigs().reversed()) {
				if (plugin.isEnabled()) {
					File pluginSdlFile = new File(plugin.getRoot(), relativeSdlFilePath);
					// Only files that already exist are added. The result is empty when no scope
					// has the file.
					if (pluginSdlFile.exists()) {
						sources.add(createInstance(plugin.getPlugin(), pluginSdlFile, templateSpec));
					}
				}
			}
		}

		// check the src directory.
		if (SOURCE_SEARCH_SCOPES.contains(SourceSearchScope.SRC)) {
			File srcSdlFile = new File(Engine.env.getSourceDirectory(), relativeSdlFilePath);
			if (srcSdlFile.exists()) {
				sources.add(createInstance(null, srcSdlFile, templateSpec));
			}
		}

		if (SOURCE_SEARCH_SCOPES.contains(SourceSearchScope.SERVER_ROOT)) {
			File serverRootSdlFile = new File(Engine.env.getServerRoot(), relativeSdlFilePath);
			if (serverRootSdlFile.exists()) {
				sources.add(createInstance(null, serverRootSdlFile, templateSpec));
			}
		}

		if (SOURCE_SEARCH_SCOPES.contains(SourceSearchScope.EXTENSIONS)) {
			File extSdlFile = new File(Engine.env.getExtensionsDirectory(), relativeSdlFilePath);
			if (extSdlFile.exists()) {
				sources.add(createInstance(null, extSdlFile, templateSpec));
			}
		}

		// this sdl source is for testing only.
		if (SOURCE_SEARCH_SCOPES.contains(SourceSearchScope.TEST)) {
			File testDirectory = Engine.env.getTestDirectory();
			// The test directory may be absent, so it is checked before building the path.
			if (testDirectory.exists()) {
				File testSdlFile = new File(testDirectory, relativeSdlFilePath);
				if (testSdlFile.exists()) {
					sources.add(createInstance(null, testSdlFile, templateSpec));
				}
			}
		}

		return sources;
	}

	/**
	 * TEST is left out of the defaults, so test SDL is only found after addSdlSourceSearchScope or
	 * setSourceSearchScopes adds it.
	 */
	private static final ImmutableSet<SourceSearchScope> getDefaultSdlSearchScopes() {
		// runtime.
		return ImmutableSet.of(SourceSearchScope.SERVER_ROOT, SourceSearchScope.SRC, SourceSearchScope.PLUGINS, SourceSearchScope.EXTENSIONS);
	}

	// plugin, can be null.
	private final Plugin plugin;

	// source file.
	private final File sdlFile;

	// template specification.
	private final String templateSpec;

	/*
	 * Creates a new SdlFile instance from the given configuration parameters.
	 */
	private SdlFileSource(Plugin plugin, File sdlFile, String templateSpec) {
		this.plugin = plugin;
		this.sdlFile = sdlFile;
		this.templateSpec = templateSpec;
	}

	// -- SdlSource methods ---

	@Override
	public final String toString() {
		return sdlFile.toString();
	}

	@Override
	public final boolean equals(Object other) {
		// Equality and hashCode use only the file. Two sources for the same file are equal even if
		// their plugin or template spec differ.
		if (other instanceof SdlFileSource) {
			SdlFileSource otherSource = (SdlFileSource) other;
			if (this.sdlFile.equals(otherSource.sdlFile)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(sdlFile);
	}

	@Override
	public final Plugin getContainingPlugin() {
		return plugin;
	}

	@Override
	public final String getTemplateSpecification() {
		return templateSpec;
	}

	@Override
	public final boolean exists() {
		return sdlFile.exists();
	}

	@Override
	public final Date lastModified() {
		return new Date(lastModifiedImpl());
	}

	@Override
	public final boolean isModifiedSince(Date since) {
		// Unlike the interface default, this does not check exists(). A missing file reports 0, so
		// it is never newer than a date after the epoch. A null since throws.
		if (sdlFile.lastModified() > since.getTime()) {
			return true;
		}
		return false;
	}

	@Override
	public final Reader getContents() throws IOException {
		// return a reader, decoding as utf-8.
		return Files.newBufferedReader(sdlFile.toPath(), StandardCharsets.UTF_8);
	}

	@Override
	public final String getContentsAsString() throws IOException {
		// return a string decoding as utf-8.
		return Files.readString(sdlFile.toPath(), StandardCharsets.UTF_8);
	}

	@Override
	public final Tokenizer.SourceLocator getLocator() {
		return new Tokenizer.SourceFileLocator(sdlFile.getPath());
	}

	@Override
	public final Tag wrapForPlugin(Tag tag) {
		// Same rules as the SdlSource default: null stays null, and a tag is wrapped only when
		// there is a plugin.
		if (tag == null) {
			return null;
		}
		if (plugin == null) {
			return tag;
		}
		return PluginScopeTag.createWrapper(plugin, tag);

	}

	// -- SdlFileSource methods ---

	public final File getFile() {
		return sdlFile;
	}

	// ---------------------------- private methods --------------------------------

	private final long lastModifiedImpl() {
		// Timed like the search, with the timer stopped when the try block closes.
		try (Resource r = Meter.sdlCheckTemplateFileDate.getTimer().start()) {
			return sdlFile.lastModified();
		}
	}

}
