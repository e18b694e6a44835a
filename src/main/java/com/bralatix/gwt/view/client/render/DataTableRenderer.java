package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * A renderer responsible for passing data table values to the page script.
 */
public class DataTableRenderer extends ViewRenderer {

  @Override
  public Widget render(ViewRequest request,
                       ViewData view,
                       Panel container)
  {
    // Passes both values to a page-level script function, so that function must exist on the host
    // window before this view renders.
    setDataTable(view.getProperty("data"), view.getProperty("json"));

    return null;
  }

  native public void setDataTable(String data, String json)
  /*-{
    $wnd.setDataTable(data, json);
  }-*/;

}
