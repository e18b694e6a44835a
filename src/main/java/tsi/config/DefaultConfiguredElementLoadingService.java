package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This is a basic implementation of the {@link ConfiguredElementLoadingService}. It understands inheritance, aliasing, and
 * {@link InstanceParameters} and works with {@link LoadedProperties} to convert well-formed configuration definitions into
 * fully-functioning {@link ConfiguredElement} instances.
 * 
 */
public final class DefaultConfiguredElementLoadingService extends ConfiguredElementLoadingService {
	
	private final boolean supportsInheritance;
	private final boolean supportsAliasing;
	
	/**
	 * Passes this service's inheritance and aliasing flags to the file loader.
	 */
	private final ConfigurationSystem.Options configSystemOptions = new ConfigurationSystem.Options() {
		@Override
		public final boolean supportsInheritance() {
			return supportsInheritance;
		}
		@Override
		public final boolean supportsAliasing() {
			return supportsAliasing;
		}
	};
	
	/**
	 * Creates an instance that <em>may</em> support aliasing and/or inheritance.
	 * @param supportsInheritance if <code>true</code>, then inheritance will be supported.
	 * @param supportsAliasing if <code>true</code>, then any "aliases" to other configuration definitions will be stored for
	 *        later application to the results of those configuration definitions.
	 */
	public DefaultConfiguredElementLoadingService(final boolean supportsInheritance, final boolean supportsAliasing) {
		this.supportsInheritance = supportsInheritance;
		this.supportsAliasing = supportsAliasing;
	}
	
	@Override
	public final <C extends ConfiguredElement> void createConfiguredElements(
			final ConfigurationSearchParameters searchParams,
			final ConfigurationCreator configCreator,
			final InstanceParameters<C> instanceParams,
			final Map<String,? super C> results
		) {
		// Collects configurations by name and, separately, alias names keyed by the name they
		// point to.
		final Map<String,Configuration> name2config = new HashMap<String,Configuration>();
		final Map<String,List<String>> name2aliases = new HashMap<String,List<String>>();
		createConfigurations(searchParams, configCreator, name2config, name2aliases);
		//now build real objects for each one:
		for (Map.Entry<String,Configuration> entry : name2config.entrySet()) {
			final String configName = entry.getKey();
			final Configuration config = entry.getValue();
			C element = createConfiguredElement(config, instanceParams);
			// Removing the aliases here means whatever stays in name2aliases afterwards points at
			// a name with no loaded configuration.
			List<String> aliases = name2aliases.remove(configName);
			if (element == null) {
				// When the element fails to load its aliases are dropped and logged, so no alias
				// maps to a missing element.
				if (!CollectionsUtil.isNullOrEmpty(aliases)) {
					instanceParams.logError(
									new ConfigurationException(configName + " not loaded."),
									"Aliases for " + configName + " (" + StringUtil.join(aliases, ", ") + ") ignored"
								);
				}
			} else {
				results.put(configName, element);
				if (!CollectionsUtil.isNullOrEmpty(aliases)) {
					for (final String alias : aliases) {
						// Each alias maps to the same element instance as its target name; a later
						// put under an equal key replaces the earlier one.
						results.put(alias, element);
					}
				}
			}
		}
		//anything left in name2aliases is a problem:
		if (!name2aliases.isEmpty()) {
			for (Map.Entry<String,List<String>> e : name2aliases.entrySet()) {
				instanceParams.logError(
								new IllegalStateException(),
								"Aliases " + StringUtil.join(e.getValue(), ", ") + " were never applied because there was no configuration loaded called '" + e.getKey() + "' (which is not supposed to happen)."
							);
			}
		}
	}

	@Override
	public final <C extends ConfiguredElement> C createConfiguredElement(
								Configuration config,
								InstanceParameters<? extends C> instanceParams
							) {
		try {
			// A null from the loading service means no element; any runtime exception is logged
			// and also turns into null, so one bad definition does not stop the others loading.
			C element = ObjectLoadingService.getInstance().getValidatedInstance(config, instanceParams);
			if (element == null) {
				return null;
			}
			return applyConfiguration(config, element);
		} catch (final RuntimeException e) {
			instanceParams.logError(e, "An error was encountered while processing the configuration " + config + ".");
			return null;
		}
	}
	
	@Override
	public final <C> Class<? extends C> loadValidatedInstanceClass(
			final Configuration config, final InstanceParameters<C> instanceParams
		) {
		return ObjectLoadingService.getInstance().getValidatedClass(config, instanceParams);
	}
	
	@Override
	public final void createConfigurations(
			final ConfigurationSearchParameters searchParams,
			final ConfigurationCreator configCreator,
			final Map<String,? super Configuration> results,
			final Map<String,List<String>> name2aliases //aliases by the name they refer to, or <code>null</code> if aliases are not collected
		) {
		// The trailing separator is removed from the directory path before the files are loaded.
		final Map<String,LoadedProperties> props = Engine.config.loadFiles(
								JavaFileUtil.removeTrailingSeparator(searchParams.getDirectory().getPath()),
								searchParams.getExtension(),
								searchParams.getBaseScope(),
								configSystemOptions
							);
		for (Map.Entry<String,LoadedProperties> name2configProps : props.entrySet()) {
			final String configName = name2configProps.getKey();
			final LoadedProperties loaded = name2configProps.getValue();
			if (loaded.isAlias()) {
				// Aliases are kept only when a map is passed; with null they are skipped, and they
				// never appear in results.
				if (name2aliases != null) {
					// Several aliases may point at one target, so each target keeps a list, made
					// on first use.
					name2aliases.computeIfAbsent(loaded.getAliasFor(), k -> new ArrayList<>()).add(loaded.getName());
				} 
			} else {
				final Properties configProps = loaded.getProperties();
				//now perform custom configuration-specific object creation:
				results.put(configName, configCreator.createConfiguration(configName, configProps, null));
			}
		}
	}

}
