/*
 * Side-box renderer for draft mode. The constructor gives the localized draft-mode heading and the
 * sect-drafts class, createControl builds a new DraftSelector, and renderControl pushes the view's
 * draft flag into it.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.controls.DraftSelector;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class DraftSelectorRenderer extends SideBoxWidgetRenderer<DraftSelector> {

  public DraftSelectorRenderer() {
    super(i18n.core.draft_mode_heading(), "sect-drafts");
  }


  public DraftSelector createControl(ViewRequest request,
                                ViewData view,
                                Panel container)
  {
    return new DraftSelector();
  }

  public void renderControl(SideBoxWidget<DraftSelector> box,
                            DraftSelector draftselect,
                            ViewRequest request,
                            ViewData view,
                            Panel container)
  {
    // A view without the draft property turns draft mode off, because the flag defaults to false.
    boolean isDraftMode = view.getPropertyBoolean("draft", false);
    draftselect.setDraftMode(isDraftMode);
  }
}
