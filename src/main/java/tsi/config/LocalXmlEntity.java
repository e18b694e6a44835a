/*
 * Resolves a configured file once, when the element is constructed, and opens readers over its
 * content on demand. The constructor calls loadFile, which reads the "file" property, looks it up
 * through the engine configuration and accepts it only if it exists, is not a directory and can be
 * read; otherwise it throws a ConfigurationException. Each later call to getReader opens that same
 * file as buffered UTF-8.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * Helper class that supplies XML entities referenced by file.
 */
public final class LocalXmlEntity extends ConfiguredElement {

    private static final String PROP_NAME_FILE_PATH = "file";

    private final File file;

    private static final File loadFile(Configuration config) {
        // Surrounding whitespace is trimmed before lookup, so " a.xml " is searched for as
        // "a.xml".
        String filePathSpec = getRequiredNonBlankProperty(config, PROP_NAME_FILE_PATH).trim();
        File file = Engine.config.findFile(filePathSpec);
        // A null result from findFile and a path that does not exist both end in the not-found
        // exception below.
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                throw new ConfigurationException("The file referred to by the " + PROP_NAME_FILE_PATH
                                                                                             + " property exists, but is a directory.");
            }
            if (! file.canRead()) {
                throw new ConfigurationException("The file referred to by the " + PROP_NAME_FILE_PATH
                                                                                             + " property exists, but cannot be read.");
            }
            return file;
        }
        throw new ConfigurationException("The file referred to by the " + PROP_NAME_FILE_PATH
                                                                                     + " property could not be found.");
    }

    public LocalXmlEntity(Configuration config) {
        super(config);
        this.file = loadFile(config);
    }

    /**
     * @return A reader for the entity content.
     * @throws IOException
     *             Unable to obtain a reader associated with the entity content.
     */
    public final Reader getReader() throws IOException {
        // Each call opens a new reader, and closing it is left to the caller.
        return JavaFileUtil.getBufferedUtf8Reader(file);
    }

}
