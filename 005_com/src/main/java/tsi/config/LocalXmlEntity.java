/*
 * Configured element that points at one local file through its file property. Validation checks
 * that the file exists, is not a directory and is readable, and getReader opens it as buffered
 * UTF-8 text.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

import org.apache.commons.lang3.StringUtils;

public final class LocalXmlEntity extends ConfiguredElement {
  private static final String PROP_NAME_FILE_PATH = "file";

  /**
   * Resolved in setConfiguration; null when the property is absent.
   */
  private volatile File file;

  // -----------------------------------------------------------------------------------------------
  // private methods
  // -----------------------------------------------------------------------------------------------
  private static final File loadFile(Configuration config) {
    return loadFile(SimpleProperties.loadString(config, PROP_NAME_FILE_PATH, null));
  }

  private static final File loadFile(String filePathSpec) {
    // A missing property gives null without a lookup; otherwise the engine configuration's
    // findFile resolves the spec.
    if (filePathSpec == null) {
      return null;
    }
    return Engine.config.findFile(filePathSpec);
  }

  // -----------------------------------------------------------------------------------------------
  // public methods
  // -----------------------------------------------------------------------------------------------
  @Override
  public final boolean validateConfiguration(Configuration test, PrintWriter errorStream) {
    // The spec is trimmed here, so a blank value counts as missing. Each failed check prints one
    // message and returns true (invalid). False comes only after the file is found, is not a
    // directory and is readable.
    final String filePathSpec = StringUtils.trimToNull(SimpleProperties.loadString(test, PROP_NAME_FILE_PATH));

    if (filePathSpec == null) {
      printRequiredPropertyMissingOrEmpty(errorStream, PROP_NAME_FILE_PATH);
      return true;
    }

    final File file = loadFile(filePathSpec);

    if (file == null || !file.exists()) {
      errorStream.println("The file referred to by the file property could not be found.");
      return true;
    }

    if (file.isDirectory()) {
      errorStream.println(
          "The file referred to by the file property exists, but is a directory.");
      return true;
    }

    if (!file.canRead()) {
      errorStream.println("The file referred to by the file property exists, but cannot be read.");

      return true;
    }

    return false;
  }

  @Override
  public final void setConfiguration(Configuration config) {
    super.setConfiguration(config);
    file = loadFile(config);
  }

  /**
   * Every call opens a new reader on the file resolved by setConfiguration, and the caller must
   * close it.
   */
  public final Reader getReader() throws IOException {
    return JavaFileUtil.getBufferedUtf8Reader(file);
  }
}
