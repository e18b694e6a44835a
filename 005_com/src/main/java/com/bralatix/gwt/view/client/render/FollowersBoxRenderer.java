/*
 * Renders a persistent followers box. The box draws itself from the view data.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.FollowersBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class FollowersBoxRenderer extends ContainerRenderer<FollowersBox> {

  @Override
  public FollowersBox create(ViewRequest request,
                          ViewData view,
                          Panel container)
  {
    return new FollowersBox();
  }

  @Override
  public void render(FollowersBox followers,
                     ViewRequest request,
                     ViewData view,
                     Panel container)
  {
    // Only the box's own render runs; renderChildren is not called here.
    followers.render(view);
  }

}
