/*
 * Offers a document XML export as a view action by handing out a display, which decides where the
 * action appears and builds the export address, and a handler, which redirects there.
 */
package ro.talnonor.umb.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class DocumentXmlExport extends ViewAction {

  public ViewActionDisplay createActionDisplay() {
    return new DocumentXmlExportDisplay();
  }

  public ViewActionHandler createActionHandler() {
    return new DocumentXmlExportHandler();
  }

  public boolean validateConfiguration(Configuration config,
      PrintWriter writer) {
    return false;
  }
}
