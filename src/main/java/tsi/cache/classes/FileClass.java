/*
 * Turns string cache keys into file-backed cache entries. createInstance reads a file path from a
 * StringKey and loads it as a CacheableFile, or logs the problem and returns null when the key is
 * missing, of the wrong type, or cannot be loaded. saveInstance always refuses, and onLoadInstance
 * moves the container to SERVER whatever was configured.
 */
package tsi.cache.classes;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.cache.BuiltInCacheContainerType;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

import org.apache.commons.lang3.Strings;

import tsi.admin.AdminRecord;
import tsi.cache.CacheableClass;
import tsi.cache.StringKey;
import tsi.file.CacheableFile;

public class FileClass extends CacheableClass {

  public FileClass(String name) {
    super(name);
  }

  @Override
  public CacheableObject createInstance(CacheKey key) {

    // Get the file path.
    if (key == null) {
      // A null key is logged as a warning with a fresh NullPointerException attached for its stack
      // trace, and no entry is produced.
      Debug.logWarning(Debug.cache, new NullPointerException("key"), "Missing file key");
      return null;
    }
    if (!(key instanceof StringKey)) {
      Debug.logWarning(
          Debug.cache,
          new ClassCastException(
              "Required key type "
                  + StringKey.class.getName()
                  + ", but was "
                  + key.getClass().getName()),
          "Wrong type of cache key supplied to load a file");
      return null;
    }
    // The path is passed to CacheableFile.fromFilePath exactly as stored in the key, with no
    // trimming or normalizing.
    String filePath = ((StringKey) key).str();
    try {
      return CacheableFile.fromFilePath(filePath);
    } catch (IOException | NullPointerException | IllegalArgumentException exc) {
      // A failure on a path ending in ".css.map" (case-sensitive) is logged only at info level;
      // every other failure is a warning. Both cases return null.
      if (Strings.CS.endsWith(filePath, ".css.map")) {
        Debug.logInfo(Debug.cache, exc, "No CSS map file found at " + filePath);
      } else {
        Debug.logWarning(
            Debug.cache, exc, "Failed to load a CacheableFile for file path " + filePath);
      }
      return null;
    }
  }

  @Override
  public boolean saveInstance(CacheableObject atom, CacheKey key, AdminRecord adminRecord, int adminUserId) {
    // Files are never written back through the cache, whatever the arguments.
    return false;
  }

  @Override
  protected void onLoadInstance(GetProperty properties) {
    // Any other container type is reported on Debug.err and then overwritten, so loading continues
    // on SERVER instead of failing.
    if (getContainerType() != BuiltInCacheContainerType.SERVER) {
      Debug.err.println("Files may only be cached on the SERVER cache.");
      Debug.err.println(" Their container was specified as: " + getContainerType());
      Debug.err.println(" They will be cached on the SERVER cache.");
      containerType = BuiltInCacheContainerType.SERVER;
    }
  }
}
