/*
 * Renders a persistent following box. The box draws itself from the view data.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.FollowingBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class FollowingBoxRenderer extends ContainerRenderer<FollowingBox> {

  @Override
  public FollowingBox create(ViewRequest request,
                          ViewData view,
                          Panel container)
  {
    return new FollowingBox();
  }

  @Override
  public void render(FollowingBox left,
                     ViewRequest request,
                     ViewData view,
                     Panel container)
  {
    // Only the box's own render runs; no child views are rendered here.
    left.render(view);
  }

}
