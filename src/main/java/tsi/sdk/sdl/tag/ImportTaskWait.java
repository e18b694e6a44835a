/*
 * Tag that calls ImportTaskManager.waitForTask for the importer named by the "importer" attribute.
 * It prints nothing to the output.
 */
package tsi.sdk.sdl.tag;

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

public final class ImportTaskWait extends Tag {

	public ImportTaskWait(Configuration config) {
		super(config);
	}
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final String importerName = getAttributeValue(ImportTaskRequest.ATTR_IMPORTER, scope);
        // A blank attribute skips the wait. An unknown name throws ConfigurationException out of
        // eval.
        if (StringUtils.isBlank(importerName)) return;
        Importer importer = ConfigurationManager.getImporters().getImporter(importerName);
        if (importer == null) {
        	throw new ConfigurationException("No such Importer " + importerName);
        }
    	try {
			ImportTaskManager.waitForTask(importer);
		} catch (InterruptedException e) {
			Debug.logWarning(e, "This thread was interrupted while waiting for the task for the importer " + importer);
			// Throwing InterruptedException cleared the thread's interrupt flag, so this sets it
			// again for code further up the stack. The tag itself then returns normally.
			Thread.currentThread().interrupt();
		}
    }
}
