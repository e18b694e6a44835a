package tsi.config;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;

/**
 * Class representing a folder containing configuration files. Such files will have the specified extension.
 */
public class ConfigurationFolder {
    private final Path path;
    private final ConfigurationFile.Extension extension;

    public ConfigurationFolder(final Path path, final ConfigurationFile.Extension extension) {
        // Path must be non-null; with assertions off a null path fails later in hashCode or
        // equals.
        assert path != null;
        this.path = path;
        this.extension = extension;
    }

    /**
     * Creates an instance with the specified path (as a String). If <tt>path</tt> contains forward slashes,
     * they are converted to the platform-specific file separator before the path is created.
     */
    public ConfigurationFolder(final String path, final ConfigurationFile.Extension extension) {
        // Only '/' is rewritten, so a backslash path on a '/' platform stays unchanged.
        this(FileSystems.getDefault().getPath(path.replace("/", File.separator)), extension);
    }

    public Path getPath() {
        return path;
    }

    public ConfigurationFile.Extension getExtension() {
        return extension;
    }

    public ConfigurationFile getFile(final String name) {
        return new ConfigurationFile(this, name, extension);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ConfigurationFolder)) {
            return false;
        }
        final ConfigurationFolder other = (ConfigurationFolder) obj;
        return path.equals(other.path);
    }

    @Override
    public String toString() {
        return "ConfigurationFolder for " + path;
    }
}
