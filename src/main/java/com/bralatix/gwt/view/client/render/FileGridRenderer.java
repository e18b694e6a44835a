/*
 * Connects a persistent FileGrid widget with a page-level FileController script. render lets the
 * grid draw the view, checks the required attributes and then starts the controller through JSNI.
 * destroy stops the controller before tearing down the widget and running the base cleanup.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.FileGrid;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class FileGridRenderer extends PersistentRenderer<FileGrid> {

  public FileGridRenderer() {
  }

  public FileGrid create(ViewRequest request,
                         ViewData view,
                         Panel container)
  {
    return new FileGrid();
  }


  public void render(FileGrid grid,
                     ViewRequest request,
                     ViewData view,
                     Panel container)
  {
    String id = view.getProperty("id", null);
    String path = view.getProperty("path", null);
    // -1000 marks a missing userid and is checked below; webdav and refresh default to 0 and 30
    // and are not checked.
    int userid = view.getPropertyInt("userid", -1000);
    int webdav = view.getPropertyInt("webdav", 0);
    int refresh = view.getPropertyInt("refresh", 30);
    boolean initialFull = view.getPropertyBoolean("initial_full", false);
    // The grid renders before validation, so its content still shows when the controller cannot
    // start.
    grid.render(view);

    if(id == null || userid == -1000 || path == null) {
      ViewEngine.displayError(
        "gwt.rpc.view name=FileController requires id=, userid=, path=, and webdav= attributes",
        container
      );
      return;
    }

    // The values go to the script's init in the same order as the Java arguments.
    init(id, userid, path, webdav, refresh, initialFull);
  }

  public static native void init(String id, int userid, String path, int webdav, int refresh, boolean initialFull) /*-{
     $wnd.interflow.controllers.FileController.init(id, userid, path, webdav, refresh, initialFull);
  }-*/;

  public void destroy(FileGrid widget) {
    GWT.log("Stopping FileController.", null);

    // Stopping the controller first means it is no longer running while the widget it serves is
    // destroyed.
    stop();
    widget.destroy();

    super.destroy(widget);
  }

  private static native void stop() /*-{
    $wnd.interflow.controllers.FileController.stop();
  }-*/;

}
