/*
 * Persistent renderer for FileGrid2. It creates the widget and lets it render each view itself. On
 * destroy it runs the base cleanup before the widget's own destroy, the opposite order from
 * FileGridRenderer.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.FileGrid2;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class FileGridRenderer2 extends PersistentRenderer<FileGrid2> {

  @Override
  public FileGrid2 create(ViewRequest request,
                          ViewData view,
                          Panel container)
  {
    return new FileGrid2();
  }

  @Override
  public void render(FileGrid2 widget,
                     ViewRequest request,
                     ViewData view,
                     Panel container)
  {
    widget.render(view);
  }

  @Override
  public void destroy(FileGrid2 widget) {
    super.destroy(widget);
    widget.destroy();
  }

}
