/*
 * Runs the export by redirecting the response to the address the display builds.
 */
package ro.talnonor.umb.view.action;

import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class DocumentXmlExportHandler extends ViewActionHandler {

  public void execute() throws IOException {

    HttpResponse res = context.getHttpResponse();

    res.sendRedirect(DocumentXmlExportDisplay.getWindowUrl(context));
  }
}
