package tsi.config;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

/**
 * A configuration file: a name (without its extension) inside a {@link ConfigurationFolder}.
 * Two instances are equal when their folders and names are equal, so they can key the maps
 * that the configuration formats fill.
 */
public class ConfigurationFile {

    /**
     * A configuration file extension, held without its leading period.
     */
    public static final class Extension {
        private final String extension;

        public Extension(final String extension) {
            Objects.requireNonNull(extension);
            // Callers pass the extension with or without its period (".css" and "css").
            this.extension = (extension.startsWith(".") ? extension.substring(1) : extension).toLowerCase(Locale.ROOT);
        }

        /** Returns the extension of the given file name or path; a name without one gives the empty extension. */
        public static final Extension get(final String fileName) {
            final String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar)) + 1);
            final int dot = name.lastIndexOf('.');
            return new Extension(dot < 0 ? "" : name.substring(dot + 1));
        }

        /** The extension without its period. */
        public final String getExtension() {
            return this.extension;
        }

        /** Whether the given file name ends with this extension. */
        public final boolean matches(final String fileName) {
            return get(fileName).equals(this);
        }

        /**
         * Whether files with this extension hold key=value properties. Other files (generated
         * style sheets and the like) are listed with their meta data only.
         */
        public final boolean isPropertiesFormat() {
            return PROPERTIES.equals(this) || TEMPLATE.equals(this);
        }

        @Override
        public final int hashCode() {
            return this.extension.hashCode();
        }

        @Override
        public final boolean equals(final Object obj) {
            return (obj instanceof Extension) && this.extension.equals(((Extension) obj).extension);
        }

        @Override
        public final String toString() {
            return "." + this.extension;
        }
    }

    public static final Extension PROPERTIES = new Extension("properties");
    public static final Extension TEMPLATE = new Extension(ConfigurationUtils.TEMPLATE_EXT);

    private final ConfigurationFolder folder;
    private final String name;
    private final Extension extension;

    public ConfigurationFile(final ConfigurationFolder folder, final String name, final Extension extension) {
        this.folder = Objects.requireNonNull(folder);
        this.name = Objects.requireNonNull(name);
        this.extension = extension;
    }

    /**
     * Creates an instance for a path like <tt>config/misc/system.properties</tt>: the folder is
     * the parent path and the name is the file name without its extension.
     */
    public ConfigurationFile(final String path) {
        this(folderOf(path), nameOf(path), Extension.get(path));
    }

    private static final ConfigurationFolder folderOf(final String path) {
        final Path parent = FileSystems.getDefault().getPath(path.replace("/", File.separator)).getParent();
        return new ConfigurationFolder(parent == null ? FileSystems.getDefault().getPath("") : parent, Extension.get(path));
    }

    private static final String nameOf(final String path) {
        final String fileName = FileSystems.getDefault().getPath(path.replace("/", File.separator)).getFileName().toString();
        final int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    public final ConfigurationFolder getFolder() {
        return this.folder;
    }

    /** The file name without its extension. */
    public final String getName() {
        return this.name;
    }

    public final Extension getExtension() {
        return this.extension;
    }

    @Override
    public int hashCode() {
        return 31 * this.folder.hashCode() + this.name.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConfigurationFile)) {
            return false;
        }
        final ConfigurationFile other = (ConfigurationFile) obj;
        return this.folder.equals(other.folder) && this.name.equals(other.name);
    }

    @Override
    public String toString() {
        return this.folder.getPath().resolve(this.name + (this.extension == null ? "" : this.extension.toString())).toString();
    }
}
