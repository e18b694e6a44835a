package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.IconFactory;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.view.ViewAction;

import core.traction.Engine;
import core.traction.sdk.util.SimpleIconFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The file icons (config/file/icons, one configuration per file name extension plus the
 * "_default", "_folder" and "_webdav_folder" keywords) and the icon image files they and the view
 * actions name.
 */
public final class IconFactory_ extends AbstractConfiguredElementFactory implements IconFactory {

    public static final String ICONS_DIR = "icons";

    public static final String DEFAULT_ICON = "_default";
    public static final String FOLDER_ICON = "_folder";
    public static final String WEBDAV_FOLDER_ICON = "_webdav_folder";

    public static final String getIconDirectoryPath(String configurationDirectoryPath) {
        return configurationDirectoryPath + File.separator + "file" + File.separator + ICONS_DIR;
    }

    public static final IconFactory_ createInstance(String configDirectoryPath) {
        return new IconFactory_(configDirectoryPath);
    }

    private static final IconFile createIconFileForBuiltInPath(String platformSpecificIconFilePath,
            Icon.ImageResourceType imageResourceType) {
        return SimpleIconFile.createInstance(Engine.config.getMappedSystemFile(platformSpecificIconFilePath), imageResourceType);
    }

    private final Map<String, IconConfig> ext2icon = new HashMap<>();
    private final Map<String, IconFile> path2icon = new ConcurrentHashMap<>();

    private volatile IconConfig defaultIcon;
    private volatile IconConfig folderIcon;
    private volatile IconConfig webdavFolderIcon;

    private IconFactory_(String configDirectoryPath) {
        super(configDirectoryPath);
        // While the icons load, this factory answers the bootstrap icon factory lookups.
        try (Resource resource = BootstrapConfiguration_.chain(this::getChainedBootstrapConfiguration)) {
            load(getIconDirectoryPath(configDirectoryPath));
        }
    }

    private final BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current) {
        return new StaticForwardingBootstrapConfiguration(current) {
            @Override
            public final IconFactory_ getIconFactory() {
                return IconFactory_.this;
            }
        };
    }

    private final void load(String iconsDirectoryPath) {
        initLoader().createConfiguredObjects(iconsDirectoryPath, IconConfig.class, IconConfig.class, this.ext2icon);
        // IconConfig.init takes a missing image from the default icon, so the default is set first: the built-in
        // one, then the configured one, whose own gaps come from the built-in one.
        this.defaultIcon = createBuiltInDefaultIcon(iconsDirectoryPath);
        IconConfig configuredDefault = this.ext2icon.get(DEFAULT_ICON);
        if (configuredDefault != null) {
            configuredDefault.init(this, Icon.ImageResourceType.FILE_ICON);
            this.defaultIcon = configuredDefault;
        }
        for (IconConfig config : this.ext2icon.values()) {
            if (config != configuredDefault) {
                config.init(this, Icon.ImageResourceType.FILE_ICON);
            }
        }
        // A missing folder icon falls back to the default, a missing WebDAV folder icon to the folder icon.
        IconConfig folder = this.ext2icon.get(FOLDER_ICON);
        this.folderIcon = (folder != null) ? folder : this.defaultIcon;
        IconConfig webdavFolder = this.ext2icon.get(WEBDAV_FOLDER_ICON);
        this.webdavFolderIcon = (webdavFolder != null) ? webdavFolder : this.folderIcon;
    }

    /** The default icon used when no "_default" icon is configured. */
    private final IconConfig createBuiltInDefaultIcon(String iconsDirectoryPath) {
        Map<String, String> props = new HashMap<>();
        props.put(SpecialConfigurationProperty.FILEPATH.key, iconsDirectoryPath + File.separator + DEFAULT_ICON + ".properties");
        props.put("icon12", "images/doctype/generic-12.png");
        props.put("icon", "images/modern/fileicons/ic_generic.gif");
        props.put("thumbnail", "images/modern/fileicons/ic_generic.gif");
        props.put("stylename", "generic");
        props.put("fa-icon", "file"); // the icon style name that File.getIconStyleName reads (Documents page metadata "fa")
        IconConfig config = initLoader().createConfiguredObject(DEFAULT_ICON, props, NormalConfigurationCreator.withNoDefaults(),
                DefaultConfiguredElementCreator.createInstance(IconConfig.class, IconConfig.class));
        config.init(this, Icon.ImageResourceType.FILE_ICON);
        return config;
    }

    /**
     * The icon file at the given platform-specific path, created on first use and then shared;
     * <code>null</code> for a <code>null</code> path.
     */
    @Override
    public final IconFile getIconFile(String platformSpecificIconFilePath, Icon.ImageResourceType imageResourceType) {
        if (platformSpecificIconFilePath == null) {
            return null;
        }
        return this.path2icon.computeIfAbsent(platformSpecificIconFilePath,
                path -> createIconFileForBuiltInPath(path, imageResourceType));
    }

    /** The icon configuration for a file name extension, or the default one. */
    public final IconConfig getIconConfig(String ext) {
        if (ext == null) {
            return this.defaultIcon;
        }
        return this.ext2icon.getOrDefault(ext.toLowerCase(), this.defaultIcon);
    }

    public final IconConfig getDefaultIconConfig() {
        return this.defaultIcon;
    }

    public final IconConfig getFolderIconConfig() {
        return this.folderIcon;
    }

    public final IconConfig getWebdavFolderIconConfig() {
        return this.webdavFolderIcon;
    }

    public final IconFile getStaticImageIconFile(String platformSpecificIconFilePath, Icon.ImageResourceType imageResourceType) {
        return getIconFile(platformSpecificIconFilePath, imageResourceType);
    }

    /**
     * The icons a view action names in its itemicon, entryicon, viewicon and toolicon properties
     * (paths relative to the server root); an icon that is not set is <code>null</code>.
     */
    @Override
    public final ViewAction.Icons getActionIcons(Configuration protoHandlerConfig) {
        final Icon item = getActionIcon(protoHandlerConfig, "itemicon");
        final Icon entry = getActionIcon(protoHandlerConfig, "entryicon");
        final Icon view = getActionIcon(protoHandlerConfig, "viewicon");
        final Icon tool = getActionIcon(protoHandlerConfig, "toolicon");
        return new ViewAction.Icons() {
            @Override
            public Icon forItem() {
                return item;
            }

            @Override
            public Icon forEntry() {
                return entry;
            }

            @Override
            public Icon forView() {
                return view;
            }

            @Override
            public Icon forTool() {
                return tool;
            }
        };
    }

    private final Icon getActionIcon(Configuration config, String propName) {
        String value = config.getProperty(propName);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String path = StringUtils.removeStart(JavaFileUtil.platformSpecificPath(value), File.separator);
        return getIconFile(path, Icon.ImageResourceType.ACTION_ICON).getImage();
    }
}
