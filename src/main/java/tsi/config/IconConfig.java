package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IconFile;

import java.io.PrintWriter;

/**
 * Configuration wrapper for icon definitions
 */
public final class IconConfig extends ConfiguredElement {
    private volatile IconFile original;
    private volatile IconFile icon12;
    private volatile IconFile thumbnail;
    private volatile String stylename;

    public IconConfig(Configuration config) {
        super(config);
    }

    /**
     * Initializes this {@link IconConfig} object from configuration value, sourcing the icon files using the given
     * {@link IconFactory}.
     *
     * @param iconfactory the {@link IconFactory} to used to load {@link IconFile} objects for this {@link IconConfig}
     * instance
     * @param imageResourceType the {@link Icon.ImageResourceType} to be provided to the {@link IconFactory} when it
     * loads the requested {@link IconFile} instances
     */
    public final void init(IconFactory_ iconfactory, Icon.ImageResourceType imageResourceType) {
        // Each path below resolves to null when its property is absent, and that null is replaced
        // by the default icon's file.
        Configuration config = getConfiguration();

        String iconpath = SimpleProperties.loadString(config, "icon");
        this.original = iconfactory.getIconFile(iconpath, imageResourceType);
        String icon12path = SimpleProperties.loadString(config, "icon12");
        this.icon12 = iconfactory.getIconFile(icon12path, imageResourceType);
        String thumbnailpath = SimpleProperties.loadString(config, "thumbnail");
        this.thumbnail = iconfactory.getIconFile(thumbnailpath, imageResourceType);
        // The style name has no fallback, so it stays null when the property is not set.
        this.stylename = SimpleProperties.loadString(config, "stylename");
        // use the default images if they are not set for this configuration
        if (this.original == null) {
            // When getDefaultIconConfig() returns null this line throws, so which default is
            // present decides the outcome.
            this.original = iconfactory.getDefaultIconConfig().getOriginal();
        }
        if (this.icon12 == null) {
            this.icon12 = iconfactory.getDefaultIconConfig().getIcon12();
        }
        if (this.thumbnail == null) {
            this.thumbnail = iconfactory.getDefaultIconConfig().getThumbnail();
        }
    }

    public final IconFile getOriginal() {
        return this.original;
    }

    public final IconFile getIcon12() {
        return this.icon12;
    }

    public final IconFile getThumbnail() {
        return this.thumbnail;
    }

    public final String getStyleName() {
        return this.stylename;
    }

    public final boolean validateConfiguration(Configuration config, PrintWriter err) {
        // Always reports the configuration as valid; missing files fall back to the defaults in
        // init.
        return false;
    }
}
