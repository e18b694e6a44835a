/*
 * Persistent renderer for a follow button: create makes one FollowButton, and each render passes
 * the whole view to that button so it can update itself.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.FollowButton;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class FollowButtonRenderer extends PersistentRenderer<FollowButton> {

  public FollowButtonRenderer() {
  }

  public FollowButton create(ViewRequest request,
                             ViewData view,
                             Panel container)
  {
    return new FollowButton();
  }

  public void render(FollowButton button,
                     ViewRequest request,
                     ViewData view,
                     Panel container)
  {
    button.render(view);
  }

}
