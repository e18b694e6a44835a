/*
 * Supplies the enclosing lock tag with the setup lock of the importer named by the importer
 * attribute; when and how that lock is acquired and released is left to LockTag.
 */
package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LockTag;

import core.traction.sdk.util.Importer;

import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

/**
 * Holds the setup lock of the named importer.
 */
public final class ImportTaskSetupLock extends LockTag {

  /**
   * @param configuration
   */
  public ImportTaskSetupLock(Configuration configuration) {
    super(configuration);
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.tag.lang.LockTag#getLock(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  protected final Lock getLock(Scope scope) {

    String importerID = getAttributeValue("importer", scope);
    if (StringUtils.isBlank(importerID)) {
      // A blank attribute yields no lock instead of an error, unlike an unknown ID, which throws
      // below.
      return null;
    }

    Importer importer = ConfigurationManager.getImporters().getImporter(importerID);
    if (importer == null) {
      throw new ConfigurationException("No such Importer " + importerID);
    }

    return importer.getSetupLock();
  }

}
