/*
 * Shows caller-supplied HTML in one lazily built dialog; each show call replaces the panel's
 * content and moves that same dialog to the given position.
 */
package com.bralatix.gwt.traction.client.util;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;

public class DebugWindow extends Composite
{
  private static DebugWindow window = null;

  private SimplePanel div = new SimplePanel();
  private TractionDialogBox dialog;

  public DebugWindow()
  {
    initWidget(div);

    dialog = new TractionDialogBox(true, false);
    dialog.setText("Debug Window");
    dialog.setWidget(this);
  }

  public static final void show(int x, int y, String html)
  {
    // The first call builds the window; later calls reuse it, so earlier content is overwritten.
    if (window == null)
      window = new DebugWindow();

    window.div.getElement().setInnerHTML(html);

    window.dialog.setPopupPosition(x, y);
    window.dialog.show();
  }
}
