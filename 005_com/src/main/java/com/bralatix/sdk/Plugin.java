/*
 * Configuration-backed view of a loaded plugin. It provides display texts that fall back to raw
 * localized properties, its file root and zip, a unique id, enablement and licensing checks,
 * classpath discovery and settings detection. Lookup by name, enablement, checked state and
 * disable reasons are all delegated to the server's plugin factory. setConfiguration and
 * updateConfiguration each assign a fresh unique id from a shared counter, so the id changes
 * whenever the configuration is set or reapplied. Classpath paths are resolved against root.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.admin.LicenseRules;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.JavaFileUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

@SDL(tag = "plugin")
public class Plugin extends ConfiguredElement {

    /***
     * Namespace for localized elements. Sublevel keys are language codes and their associated configurations contain key-value
     * pairs.
     */
    private static final String PROP_NAMESPACE_LOCALIZED = "localized";

    /**
     * Shared by all Plugin instances; getAndIncrement gives each setUniqueId call a distinct
     * suffix, even when calls run concurrently.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Both lookups go through the plugin factory of the server configuration singleton; this class
     * keeps no registry of its own.
     */
    public static final Plugin getInstance(String name) {
        return ServerConfiguration.getInstance().getPluginFactory().getPlugin(name);
    }

    public static final Plugin[] getPlugins() {
        return ServerConfiguration.getInstance().getPluginFactory().getPlugins();
    }

    /**
     * Returns false for any configuration and writes nothing to errorStream.
     */
    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
        return false;
    }

    /**
     * Directory holding the plugin's files; classpath entries and the config directory are
     * resolved against it.
     */
    protected java.io.File root;
    /**
     * Archive the plugin came from; when it is unset, getZippath returns null.
     */
    protected java.io.File zipfile;
    /**
     * Configuration name plus a counter value, set only by setUniqueId; for example, name search
     * with counter 7 gives search-7.
     */
    protected String uniqueId;

    /**
     * Reapplies the configuration without going through setConfiguration, then assigns a new
     * unique id, so the id after an update differs from the one before.
     */
    @SDL(ignore = true)
    public void updateConfiguration(Configuration config) {
        // apply the configuration so we have up-to-date data
        applyConfiguration(config);
        setUniqueId();
    }

    @Override
    public void setConfiguration(Configuration config) {
        // This must run before setUniqueId, because the id is built from
        // getConfiguration().getName().
        super.setConfiguration(config);
        // when we set our configuration assign a unique id
        setUniqueId();
    }

    @Override
    public String getDisplayName() {
        // A configured value starting with the I18N ERROR: marker means the localized lookup
        // failed. In that case the raw text is read from the localized namespace, with the plugin
        // name as the last fallback. Otherwise the superclass's display name is returned, not the
        // value read here.
        String displayName = getDisplayNameFromConfiguration();
        if (displayName != null && displayName.startsWith("I18N ERROR: ")) {
            displayName = getPropertyForI18nFailure("display_name", this::getName);
        } else {
            displayName = super.getDisplayName();
        }

        return displayName;
    }

    @Override
    public String getShortDisplayName() {
        // Uses the same marker check as getDisplayName but has no name fallback, so if no
        // localized property exists the short name becomes an empty string.
        String displayName = getShortDisplayNameFromConfiguration();
        if (displayName != null && displayName.startsWith("I18N ERROR: ")) {
            displayName = getPropertyForI18nFailure("display_name_short", null);
        } else {
            displayName = super.getShortDisplayName();
        }
        return displayName;
    }

    @Override
    public String getDescription() {
        // Handles the marker as above; a missing localized description yields an empty string.
        String description = getDescriptionFromConfiguration();
        if (description != null && description.startsWith("I18N ERROR: ")) {
            description = getPropertyForI18nFailure("description", null);
        } else {
            description = super.getDescription();
        }

        return description;
    }

    /**
     * Looks up the property in localized.<language>, using the current locale's language code,
     * then in localized.en, then asks nameSupplier, and finally settles on an empty string. For
     * example, with locale fr and only localized.en.display_name set to Search, the French lookup
     * yields null and Search is returned.
     */
    private final String getPropertyForI18nFailure(final String property, final Supplier<String> nameSupplier) {
        Configuration namespace = getConfiguration().getNamespace(PROP_NAMESPACE_LOCALIZED);
        String langName = i18n.getLocale().getLocale().getLanguage();
        String name = namespace.getNamespace(langName).getProperty(property);
        // The English retry is skipped when the language already is en, since that lookup just
        // failed.
        if (name == null && !"en".equals(langName)) {
            // try english before giving up
            name = namespace.getNamespace("en").getProperty(property);
        }

        if (name == null) {
            if (nameSupplier == null) {
                name = "";
            } else {
                name = nameSupplier.get();
            }
        }
        return name;
    }

    /**
     * The counter never resets, so every configuration set or update on any plugin consumes a new
     * number.
     */
    protected final void setUniqueId() {
        uniqueId = getConfiguration().getName() + "-" + counter.getAndIncrement();
    }

    @SDL(ignore = true)
    public java.io.File getRoot() {
        return root;
    }

    @SDL(ignore = true)
    public void setRoot(java.io.File root) {
        this.root = root;
    }

    @SDL(ignore = true)
    public java.io.File getZipfile() {
        return zipfile;
    }

    @SDL(ignore = true)
    public void setZipfile(java.io.File zipfile) {
        this.zipfile = zipfile;
    }

    /**
     * Null when no zip file has been set.
     */
    public String getZippath() {
        return zipfile != null ? zipfile.getPath() : null;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * State lives in the plugin factory, not on the plugin, so each call reflects the factory's
     * current view.
     */
    public boolean isEnabled() {
        return ServerConfiguration.getInstance().getPluginFactory().isEnabled(this);
    }

    public boolean isChecked() {
        return ServerConfiguration.getInstance().getPluginFactory().isChecked(this);
    }

    public String getDisabledReason() {
        return ServerConfiguration.getInstance().getPluginFactory().getDisabledReason(this);
    }

    /**
     * Falls back to n/a when the configuration has no version property.
     */
    public String getVersion() {
        return SimpleProperties.loadString(getConfiguration(), "version", "n/a");
    }

    /**
     * Enabling is allowed exactly when the factory reports no disabled reason.
     */
    public boolean allowEnable() {
        return !(getDisabledReason() != null);
    }

    /**
     * Builds a new list on each call; an empty list means nothing usable was found.
     */
    public List<String> getClasspathElements() {
        ArrayList<String> components = new ArrayList<String>();

        String classpath = getConfiguration().getProperty("classpath");
        if (classpath != null) {
            // The plugin configuration contains a classpath; only entries inside the plugin root are used.
            ArrayList<String> parts = new ArrayList<String>();
            NativeTypeConversion.string2list(classpath, parts, true);
            for (String part : parts) {
                java.io.File path = new java.io.File(this.root, part);
                // Entries for which isOrIsDescendant is false are skipped silently, so a bad
                // classpath entry shrinks the result instead of raising an error.
                if (JavaFileUtil.isOrIsDescendant(this.root, path)) {
                    components.add(path.getPath());
                }
            }

        } else {
            // The plugin configuration doesn't contain a classpath: use the root if it holds .class files, the config
            // directory if it holds i18n resources, and every .jar file found below the root.
            java.io.File[] classes = JavaFileUtil.findFilesByExtension(getRoot(), "class", true);
            // The root is added once if any .class file is found, not once per file.
            if (classes.length > 0) {
                components.add(getRoot().getPath());
            }

            java.io.File resourcesDirectory = new java.io.File(getRoot(),
                    "config" + java.io.File.separator + "i18n" + java.io.File.separator + "resources");
            // The check is on config/i18n/resources, yet the entry added is the config directory
            // above it.
            if (resourcesDirectory.exists()) {
                components.add(getRoot().getPath() + java.io.File.separator + "config");
            }

            // Each jar is added separately, after the root and config entries, so the list's order
            // follows these three steps.
            java.io.File[] jars = JavaFileUtil.findFilesByExtension(getRoot(), "jar", true);
            for (java.io.File jar : jars) {
                components.add(jar.getPath());
            }
        }

        return components;
    }

    @SDL(ignore = true)
    public boolean hasUserConfiguration() {
        return SimpleProperties.loadBoolean(getConfiguration(), "user_config");
    }

    /**
     * The user_config flag alone is not enough: a user settings container is built only when the
     * flag is set, and true is returned only if the plugin's user namespace defines at least one
     * setting.
     */
    public boolean hasUserConfiguration(Context context) {
        if (!hasUserConfiguration()) {
            return false;
        }

        SettingContainer container = context.getSdkFactory().createUserSettingsContainer();
        return hasSettings(context, container, "user");
    }

    @SDL(ignore = true)
    public boolean hasProjectConfiguration() {
        return SimpleProperties.loadBoolean(getConfiguration(), "project_config");
    }

    /**
     * Works like the user variant, reading the project_config flag and the project namespace.
     */
    public boolean hasProjectConfiguration(Context context) {
        if (!hasProjectConfiguration()) {
            return false;
        }

        SettingContainer container = context.getSdkFactory().createProjectSettingsContainer();
        return hasSettings(context, container, "project");
    }

    /**
     * Unlike the other two flags, this one has an explicit false default and no settings check.
     */
    public boolean hasServerConfiguration() {
        return SimpleProperties.loadBoolean(getConfiguration(), "server_config", false);
    }

    public boolean isLicensed() {
        LicenseRules rules = ServerConfiguration.getInstance().getServer().getLicenseRules();
        Set<String> components = SimpleProperties.loadSet(getConfiguration(), "require_licensed_components_all");
        // The all-list takes precedence: when it is non-empty, require_licensed_components_any is
        // never read. For example, all={a} and any={b} checks only a.
        if (!components.isEmpty()) {
            // require all of the components
            return rules.componentsLicensedAll(components);
        }

        components = SimpleProperties.loadSet(getConfiguration(), "require_licensed_components_any");
        if (!components.isEmpty()) {
            return rules.componentsLicensedAny(components);
        }

        // there is nothing defined so we assume it is licensed.
        return true;
    }

    /**
     * Reads the set stored under external_sources.<lowercased source type name>; for example, a
     * constant named X_Y reads external_sources.x_y.
     */
    public final Set<String> getExternalResourceSources(ContentSecurityPolicy.SourceType type) {
        Configuration resourcesConfiguration = getConfiguration().getNamespace("external_sources");
        return SimpleProperties.loadSet(resourcesConfiguration, type.name().toLowerCase());
    }

    private final boolean hasSettings(Context context, SettingContainer container, String name) {
        // The container is initialized from the plugin's namespace named after the scope label, so
        // callers pass a freshly created container each time.
        container.init(context, getConfiguration().getNamespace(name), name);
        if (CollectionsUtil.size(container.getSettings()) > 0) {
            return true;
        }

        return false;
    }
}
