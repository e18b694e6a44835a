/*
 * Wraps one plugin's configuration together with its root directory and zip file, and answers
 * questions about enablement, licensing, localized names, classpath and settings by reading
 * properties from that configuration. Enablement, checked state and the disabled reason come from
 * a PluginFactory, and licensing comes from the server's license rules. The root directory and zip
 * file can be replaced after construction and are volatile, so other threads see the new values.
 * The unique id is fixed at construction.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.admin.LicenseRules;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.ContentSecurityPolicy;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import tsi.config.BootstrapConfiguration_;

@SDL(tag="plugin")
public final class Plugin extends ConfiguredElement {

	private static final String PROP_NAMESPACE_LOCALIZED = "localized";

    /**
     * Shared by all Plugin instances, so each construction takes the next number and two plugins
     * with the same configuration name still get different ids.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

	/**
	 * Uses the bootstrap configuration's factory when getInstanceIfReady returns one, and
	 * otherwise the factory from ServerConfiguration.getInstance().
	 */
	private final static PluginFactory pluginFactory() {

		/**
		 * We may not always have a BootstrapConfiguration.
		 *
		 * If we are a Plugin while we are bootstrapping, we will have a
		 * BootstrapConfiguration to use.
		 *
		 * If we are instantiated after bootstrapping, we should look to our
		 * current ServerConfiguration for the PluginFactory to use.
		 */
		BootstrapConfiguration bootstrapConfiguration = BootstrapConfiguration_.getInstanceIfReady();

		if (bootstrapConfiguration != null) {
			return bootstrapConfiguration.getPluginFactory();
		}

		return ServerConfiguration.getInstance().getPluginFactory();
	}

    private final String uniqueId;

    private volatile File rootDirectory;

	private volatile File zipFile;


    public Plugin(Configuration config, File rootDirectory, File zipFile) {
        super(config);

        this.rootDirectory = rootDirectory;
        this.zipFile = zipFile;

        // Example: a configuration named reports built when the counter holds 3 gets the id
        // reports-3 and leaves the counter at 4.
        uniqueId = this.getConfiguration().getName() + "-" + counter.getAndIncrement();
    }

    @Override
    public String getDisplayName() {
      final String fromConfig = this.getDisplayNameFromConfiguration();
      // A configured value starting with the I18N ERROR prefix marks a failed localized lookup, so
      // the value is read from the raw localized properties instead, with the plugin name as the
      // last fallback.
      if (fromConfig != null && fromConfig.startsWith("I18N ERROR: ")) {
        return getPropertyForI18nFailure("display_name", this::getName);
      }
      return super.getDisplayName();

    }
    @Override
    public String getShortDisplayName() {
        final String fromConfig = this.getShortDisplayNameFromConfiguration();
        if (fromConfig != null && fromConfig.startsWith("I18N ERROR: ")) {
            // Unlike the display name, no default supplier is passed here, so a short name with no
            // localized value becomes an empty string.
            return getPropertyForI18nFailure("display_name_short", null);
            }
        return super.getShortDisplayName();
    }

    @Override
    public String getDescription() {
      final String fromConfig = this.getDescriptionFromConfiguration();
      if (fromConfig != null && fromConfig.startsWith("I18N ERROR: ")) {
        return getPropertyForI18nFailure("description", null);
      }
      return super.getDescription();
    }
    /**
     * Looks up localized.<language>.<propName>, then localized.en.<propName> when the current
     * language is not en, then the supplier, then an empty string; for a French locale with no
     * display_name, the English value is used if present.
     */
    private final String getPropertyForI18nFailure(String propName, Supplier<String> defaultValue) {
      final Configuration localized = this.getConfiguration().getNamespace(PROP_NAMESPACE_LOCALIZED);
      final String langName = i18n.getLocale().getLocale().getLanguage();
      String propValue = localized.getNamespace(langName).getProperty(propName);
      if (propValue == null && !"en".equals(langName)) {
        propValue = localized.getNamespace("en").getProperty(propName);
      }
      if (propValue == null) {
        if (defaultValue == null) {
          return "";
        } else {
          return defaultValue.get();
        }
      } else {
        return propValue;
      }
    }
	@SDL(ignore=true)
	public final File getRootDirectory() {
		return this.rootDirectory;
	}

	@SDL(ignore=true)
	public final File getZipFile() {
		return this.zipFile;
	}

	public final String getZipPath() {
		// Returns null when no zip file is set, rather than dereferencing the null field.
		if (this.zipFile == null) {
			return null;
		}

		return this.zipFile.getPath();
	}

	@SDL(ignore=true)
	public final void setRootDirectory(File rootDirectory) {
		this.rootDirectory = rootDirectory;
	}

	@SDL(ignore=true)
	public final void setZipFile(File zipfile) {
		this.zipFile = zipfile;
	}

    public final String getUniqueId() {
        return uniqueId;
    }

    public boolean isEnabled() {

		// Goes through pluginFactory(), so the bootstrap factory is used when it is ready; the
		// next two queries always use the server configuration's factory.
		return Plugin.pluginFactory().isEnabled(this);
    }

    public boolean isChecked() {
        return ServerConfiguration.getInstance().getPluginFactory().isChecked(this);
    }

    public String getDisabledReason() {
        return ServerConfiguration.getInstance().getPluginFactory().getDisabledReason(this);
    }

    public String getVersion() {
        return SimpleProperties.loadString(this.getConfiguration(), "version", "n/a");
    }

    public boolean allowEnable() {
        // Enabling is allowed exactly when the factory reports no disabled reason.
        return getDisabledReason() == null;
    }

    public List<String> getClasspathElements() {
        ArrayList<String> components = new ArrayList<String>();

        String classpath = this.getConfiguration().getProperty("classpath");
        // With an explicit classpath property, each listed part is resolved against the root
        // directory and kept only if it is that directory or lies under it.
        if (classpath != null) {
            ArrayList<String> parts = new ArrayList<String>();
            NativeTypeConversion.string2list(classpath, parts, true);

            for (String part : parts) {
                File path = new File(this.rootDirectory, part);
                if (JavaFileUtil.isOrIsDescendant(this.rootDirectory, path)) {
                    components.add(path.getPath());
                }
            }
        }
        else {
            // Without that property, the classpath is inferred from the layout: the root itself if
            // class files are found, root/config when config/i18n/resources exists, and each jar
            // file found.
            File[] classes = JavaFileUtil.findFilesByExtension(this.getRootDirectory(), "class", true);
            if (classes.length > 0) {
                components.add(this.getRootDirectory().getPath());
            }
            File f = new File(this.getRootDirectory(), "config" + File.separator + "i18n" + File.separator + "resources");
            if (f.exists()) {
                components.add(this.getRootDirectory().getPath() + File.separator + "config");
            }

            File[] jars = JavaFileUtil.findFilesByExtension(this.getRootDirectory(), "jar", true);
            for (File jar : jars) {
                components.add(jar.getPath());
            }
        }

        return components;
    }


	@SDL(ignore=true)
    public boolean hasUserConfiguration() {
        return SimpleProperties.loadBoolean(this.getConfiguration(), "user_config");
    }

    public boolean hasUserConfiguration(Context context) {
        // Checks the configuration flag first, so the settings container is created only when the
        // plugin declares user settings.
        if (!this.hasUserConfiguration()) {
            return false;
        }

        return context.getSdkFactory().createUserSettingsContainer(this.getConfiguration(), "user").hasSettings();
    }

	@SDL(ignore=true)
    public boolean hasProjectConfiguration() {
        return SimpleProperties.loadBoolean(this.getConfiguration(), "project_config");
    }

    public boolean hasProjectConfiguration(Context context) {
        // Follows the same order as the user variant, using a project settings container named
        // project.
        if (!this.hasProjectConfiguration()) {
            return false;
        }

        return context.getSdkFactory().createProjectSettingsContainer(this.getConfiguration(), "project").hasSettings();
    }
    public boolean hasServerConfiguration() {
        return SimpleProperties.loadBoolean(this.getConfiguration(), "server_config", false);
    }

    public boolean isLicensed() {
        LicenseRules rules = ServerConfiguration.getInstance().getServer().getLicenseRules();

        // The all-components list takes precedence: when it is non-empty the any-components list
        // is never read, and when both are empty the plugin counts as licensed.
        Set<String> requireAll = SimpleProperties.loadSet(this.getConfiguration(), "require_licensed_components_all");
        if (!requireAll.isEmpty()) {
            return rules.componentsLicensedAll(requireAll);
        }

        Set<String> requireAny = SimpleProperties.loadSet(this.getConfiguration(), "require_licensed_components_any");
        if (!requireAny.isEmpty()) {
            return rules.componentsLicensedAny(requireAny);
        }

        return true;
    }

    public final Set<String> getExternalResourceSources(ContentSecurityPolicy.SourceType type) {
        Configuration sources = this.getConfiguration().getNamespace("external_sources");
        // The property key is the source type's constant name in lower case, read as a set from
        // the external_sources namespace; a constant FOO_BAR would read the key foo_bar.
        return SimpleProperties.loadSet(sources, type.name().toLowerCase());
    }
}
