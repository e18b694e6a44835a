/*
 * Maps document ids to detail messages stored in an XML-encoded ConcurrentPropertiesFile. get
 * reads one property, and delete and moveAside remove or rename the backing file.
 */
package tsi.sdk.search;

import com.bralatix.sdk.util.ConcurrentPropertiesFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;

public final class SimplePropertiesFileDetailMessages {
  
  public static final SimplePropertiesFileDetailMessages getInstance(File file) throws IOException {
    return new SimplePropertiesFileDetailMessages(ConcurrentPropertiesFile.createInstance(file, ConcurrentPropertiesFile.EncodingStyle.XML));
  }

  private final ConcurrentPropertiesFile props;
  
  public SimplePropertiesFileDetailMessages(ConcurrentPropertiesFile props) {
    this.props = props;
  }

  @Override
  public final String toString() {
    return "External search engine index errors properties file " + props;
  }
  
  public final synchronized String get(String id) {
    // A null id returns null without reading the properties.
    if (id == null) {
      return null;
    }
    
    return props.getProperties().getProperty(id);
  }
  
  public final void delete() {
    JavaFileUtil.deleteOrDeleteOnExit(props.getTarget());
  }
  
  public final void moveAside() {
    File messageFiles = props.getTarget();
    // The file is renamed by appending ".old"; a failed move is only logged.
    File newLocation = new File(messageFiles.getPath() + ".old");
    try {
      JavaFileUtil.move(messageFiles, newLocation);
    } catch (IOException e) {
      Debug.logWarning("Failed to move aside migrated search engine document index status message tracker file " + newLocation);
    }
  }
  
}
