package tsi.config;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.util.IconFile;

import core.traction.Engine;
import core.traction.sdk.util.SimpleIconFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tsi.util.ThreadLocalData_;

/**
 * Loads icon configurations
 */
public final class IconFactory extends AbstractConfiguredElementFactory {

    public static final String ICONS_DIR = "icons";

    // keywords
    public static final String DEFAULT_ICON = "_default";
    public static final String FOLDER_ICON = "_folder";
    public static final String WEBDAV_FOLDER_ICON = "_webdav_folder";

    private static final String getIconDirectoryPath(String configurationDirectoryPath) {
        return configurationDirectoryPath + File.separator + "file" + File.separator + IconFactory.ICONS_DIR;
    }

    /**
     * Creates an {@link IconFile} for the given platform-specific icon file path.
     *
     * @param imageResourceType the {@link Icon.ImageResourceType} to be provided to the {@link IconFile} instance
     */
    private static final IconFile createIconFileForBuiltInPath(String platformSpecificIconFilePath,
                                                               Icon.ImageResourceType imageResourceType) {
        return SimpleIconFile.createInstance(Engine.config.getMappedSystemFile(platformSpecificIconFilePath),
                imageResourceType);
    }

    private final Map<String, IconConfig> ext2icon = new HashMap<String, IconConfig>();
    private final Map<String, IconFile> path2icon = new ConcurrentHashMap<String, IconFile>();

    private volatile IconConfig defaultIcon;
    private volatile IconConfig folderIcon;
    private volatile IconConfig webdavFolderIcon;

    /**
     * Loads all icon configurations from the given configuration directory. While loading, this factory is made
     * available as the thread's bootstrap {@link IconFactory}.
     * 
     * @param configDirectoryPath the base configuration directory
     */
    public final void init(String configDirectoryPath) {
        // The current bootstrap is saved so it can be restored even if loading fails.
        BootstrapConfiguration_ current = BootstrapConfiguration_.getInternalInstance();

        // While loading runs, lookups of the IconFactory on this thread resolve to this instance
        // rather than the one being replaced.
        ThreadLocalData_.setBootstrapConfiguration(getChainedBootstrapConfiguration(current));
        try {
            init_(configDirectoryPath);
        } finally {
            ThreadLocalData_.setBootstrapConfiguration(current);
        }
    }

    /**
     * Every lookup except the IconFactory is forwarded to the saved configuration.
     */
    private final BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current) {
        return new StaticForwardingBootstrapConfiguration(current) {
            @Override
            public final IconFactory getIconFactory() {
                return IconFactory.this;
            }
        };
    }

    private final void init_(String configDirectoryPath) {
        String iconsDirectoryPath = getIconDirectoryPath(configDirectoryPath);
        // Uses defaultLoader rather than loader(), unlike the other factories here.
        defaultLoader().createConfiguredElements(iconsDirectoryPath, IconConfig.class, IconConfig.class, this.ext2icon);

        this.defaultIcon = this.ext2icon.get(DEFAULT_ICON);
        // A built-in default is created when "_default" is not configured, so this field is
        // normally non-null.
        if (this.defaultIcon == null) {
            this.defaultIcon = loadDefaultIcon(iconsDirectoryPath);
        }
        this.defaultIcon.init(this, Icon.ImageResourceType.FILE_ICON);

        for (IconConfig config : this.ext2icon.values()) {
            // The default config is set and initialized first, so defaults requested during
            // these calls come from this factory.
            if (config != this.defaultIcon) {
                config.init(this, Icon.ImageResourceType.FILE_ICON);
            }
        }

        // The fallbacks are chained in order: a missing folder icon falls back to the default, and
        // a missing WebDAV icon falls back to the folder icon.
        this.folderIcon = this.ext2icon.get(FOLDER_ICON);
        if (this.folderIcon == null) {
            this.folderIcon = this.defaultIcon;
        }

        this.webdavFolderIcon = this.ext2icon.get(WEBDAV_FOLDER_ICON);
        if (this.webdavFolderIcon == null) {
            this.webdavFolderIcon = this.folderIcon;
        }
    }

    /**
     * The FILEPATH entry gives the in-memory configuration the location a "_default.properties"
     * file would have had.
     */
    private final IconConfig loadDefaultIcon(String iconConfigurationDirectoryPath) {
        Map<String, String> configProps = new HashMap<String, String>();
        configProps.put(SpecialConfigurationProperty.FILEPATH.key,
                iconConfigurationDirectoryPath + File.separator + DEFAULT_ICON + ".properties");
        configProps.put("icon12", "images/doctype/generic-12.png");
        configProps.put("icon", "images/modern/fileicons/ic_generic.gif");
        configProps.put("thumbnail", "images/modern/fileicons/ic_generic.gif");
        configProps.put("stylename", "generic");

        return loader().createConfiguredElement(DEFAULT_ICON, configProps, IconConfig.class, IconConfig.class);
    }

    /**
     * Returns the {@link IconFile} for the given platform-specific path, creating and caching it on first use.
     *
     * @param platformSpecificIconFilePath the platform-specific path to the icon file whose {@link IconFile}
     * should be returned
     * @return the {@link IconFile} representing the image data at the platform specific icon file path, or
     * <code>null</code> if the path is <code>null</code>.
     */
    final IconFile getIconFile(String platformSpecificIconFilePath, Icon.ImageResourceType imageResourceType) {
        if (platformSpecificIconFilePath == null) {
            return null;
        } else {
            // This is a concurrent map, so concurrent callers are safe; each path is
            // cached with the image type given on its first request.
            return this.path2icon.computeIfAbsent(platformSpecificIconFilePath,
                                                  path -> createIconFileForBuiltInPath(path,
                                                                                       imageResourceType));
        }
    }

    /**
     * Returns an {@link IconConfig} instance suitable for use with the specified filename extension.
     *
     * @param ext the extension to use to return an {@link IconConfig} instance
     * @return a {@link IconConfig} instance matching a given extension, or the default one
     */
    public final IconConfig getIconConfig(String ext) {
        if (ext == null) {
            return this.defaultIcon;
        }

        // Keys are matched in lower case, so "PNG" and "png" find the same entry; an unknown
        // extension falls back to the default.
        return this.ext2icon.getOrDefault(ext.toLowerCase(), this.defaultIcon);
    }

    /**
     * Returns the default {@link IconConfig}, as configured in the file icons directory.
     * 
     * @return get the default {@link IconConfig}
     */
    public final IconConfig getDefaultIconConfig() {
        return this.defaultIcon;
    }

    /**
     * Returns the default {@link IconConfig} for a folder, as configured in the file icons directory.
     * 
     * @return the default folder {@link IconConfig}
     */
    public final IconConfig getFolderIconConfig() {
        return this.folderIcon;
    }

    /**
     * Returns the default {@link IconConfig} for a WebDAV folder.
     * 
     * @return the default folder {@link IconConfig} for WebDAV
     */
    public final IconConfig getWebdavFolderIconConfig() {
        return this.webdavFolderIcon;
    }

    /**
     * Returns the {@link IconFile} for a static image at the given platform-specific path.
     *
     * @param platformSpecificIconFilePath The path to a static image file.
     * @param imageResourceType the {@link Icon.ImageResourceType} to be provided to the {@link IconFile} instance
     * @return the {@link IconFile}, or <code>null</code> if <code>platformSpecificIconFilePath</code> is
     * <code>null</code>
     */
    public final IconFile getStaticImageIconFile(String platformSpecificIconFilePath,
                                                 Icon.ImageResourceType imageResourceType) {
        // The result comes from the same cache as the file icons, so a path first requested with a
        // different type keeps that type.
        return getIconFile(platformSpecificIconFilePath, imageResourceType);
    }
}
