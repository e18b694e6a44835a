/*
 * Holds a logo image file with an optional link URL and text, built from the project properties
 * "mstimg", "msglnk" and "msgtxt". A shared factory default is built from the default project
 * settings by initFactoryDefault and read through getFactoryDefault. It stays null until that call
 * succeeds. The icons handed out are lazy wrappers that load the image from the file, at an
 * optional maximum size, only when first used. They report the property's text as their alt text.
 */
package tsi.sdk.props;

import com.bralatix.sdk.ForwardingIcon;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.util.LogoImageIconFile;
import core.traction.sdk.util.LogoImageUtil;

import org.apache.commons.lang3.StringUtils;

public final class LogoImageProperty {
    /**
     * Volatile, so a value set by initFactoryDefault on one thread is seen by readers on other
     * threads.
     */
    private static volatile LogoImageProperty FACTORY_DEFAULT;
    
    public static final void initFactoryDefault() {
        // initialize from the default settings
        LogoImageProperty candidate = LogoImageProperty.fromProjectProperties(
                MasterPropStore.defaultProperties().getDefaultSettingValues("project"));
        // On failure, any earlier default is kept and only a warning is logged.
        if (candidate != null) {
            FACTORY_DEFAULT = candidate;
        } else {
            Debug.logWarning("Failed to initialize factory default logo image property.");
        }
    }
    
    public static final LogoImageProperty getFactoryDefault() {
        return FACTORY_DEFAULT;
    }

    /**
     * A blank or null path maps to null, so a missing or empty "mstimg" makes
     * fromProjectProperties return null.
     */
    private static final PropertyLoader<LogoImageIconFile> logoImageIconLoader() {
        return new AbstractPropertyLoader<LogoImageIconFile>(LogoImageIconFile.class) {
            @Override
            public final LogoImageIconFile apply(final String propertyName, final String logoImageFilePath) {
                if (StringUtils.isBlank(logoImageFilePath)) {
                    return null;
                }
                return LogoImageIconFile.createInstance(logoImageFilePath);
            }
        };
    }
     
    public static final LogoImageProperty fromProjectProperties(GetProperty props) {
        final LogoImageIconFile iconFile = props.getProperty("mstimg", logoImageIconLoader(), true);
        // Without an image file there is no logo, so null is returned even when a link or text is
        // set.
        if (iconFile == null) {
            return null;
        }
        return new LogoImageProperty(
            iconFile,
            SimpleProperties.loadString(props, "msglnk"),
            SimpleProperties.loadString(props, "msgtxt"));
    }
    
    /**
     * Non-static, so it reads the enclosing property's iconFile and text.
     */
    private final class LogoImageIcon extends ForwardingIcon {

        private final Dimensions<Integer> maxDimensions;
        private Icon icon;
        
        private LogoImageIcon(Dimensions<Integer> maxDimensions) {
            super();
            this.maxDimensions = maxDimensions;
        }

        @Override
        protected final Icon delegate() {
            // The image is loaded on the first delegate call and then cached for this wrapper
            // only.
            if (icon == null) {
                icon = iconFile.getImage(maxDimensions);
            }
            return icon;
        }

        @Override
        public final String getAltText() {
            return getText();
        }
    }
    
    private final LogoImageIconFile iconFile;
    private final String linkUrl;
    private final String text;
    
    public LogoImageProperty(LogoImageIconFile iconFile, String linkUrl, String text) {
        super();
        this.iconFile = iconFile;
        this.linkUrl = linkUrl;
        this.text = text;
    }

    public final Icon getIcon() {
        // No size limit is given; the null dimensions are passed on to the icon file when the
        // image loads.
        return getIcon(null);
    }
    
    public final Icon getIcon(Dimensions<Integer> maxDimensions) {
        // Each call makes a new wrapper, so a loaded image is not shared between icons.
        return new LogoImageIcon(maxDimensions);
    }
    
    /**
     * Both this method and getImagePath derive their result from the icon file's name; this one
     * gives a URL and getImagePath gives a file path.
     */
    public final String getImage() {
        return LogoImageUtil.getUrlToLogoImage(iconFile.getFilename());
    }
    
    public final String getImagePath() {
        return LogoImageUtil.getPathToLogoImage(iconFile.getFilename());
    }

    public final String getLink() {
        return linkUrl;
    }

    public final String getText() {
        return text;
    }
    
    @Override
    public final String toString() {
        // Produces text such as LogoImageProperty:{file,link,"text"}, with the text quoted and
        // null fields printed as null. toDebugString differs only in using the icon file's debug
        // form.
        StringBuilder ret = new StringBuilder();
        ret.append(getClass().getSimpleName());
        ret.append(":{");
        ret.append(iconFile);
        ret.append(",");
        ret.append(linkUrl);
        ret.append(",\"");
        ret.append(text);
        ret.append("\"}");
        return ret.toString();
    }
    
    public final String toDebugString() {
        StringBuilder ret = new StringBuilder();
        ret.append(getClass().getSimpleName());
        ret.append(":{");
        ret.append(iconFile.toDebugString());
        ret.append(",");
        ret.append(linkUrl);
        ret.append(",\"");
        ret.append(text);
        ret.append("\"}");
        return ret.toString();
    }
}
