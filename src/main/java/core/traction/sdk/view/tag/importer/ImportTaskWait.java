/*
 * Looks up the importer named by the importer attribute and blocks the evaluating thread in
 * ImportTaskManager.waitForTask for its task, writing no output. A blank attribute returns at
 * once, and an unknown importer ID throws ConfigurationException.
 */
package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

/**
 * ImportTaskWait waits for the import task of the named importer.
 *
 */
public final class ImportTaskWait extends Tag {

	public ImportTaskWait(Configuration config) {
		super(config);
	}

  @Override
  public final void eval(Scope scope, PrintWriter writer) 
      throws IOException {  
    String importerID = getAttributeValue("importer", scope);
    if (StringUtils.isBlank(importerID)) {
      return;
    }
    
    Importer importer = ConfigurationManager.getImporters().getImporter(importerID);
    if (importer == null) {
      // Unlike in the boolean importer tags, this failure is not caught or turned into an error
      // message; it propagates out of eval.
      throw new ConfigurationException("No such Importer " + importerID);
    }

    try {
      ImportTaskManager.waitForTask(importer);
    } catch(InterruptedException e) {
      // An interrupt ends the wait early; it is logged and the interrupt flag is restored.
      Debug.logWarning(e, "This thread was interrupted while waiting for the task for the importer " + importer);
      Thread.currentThread().interrupt();
    }
  }
	
}
