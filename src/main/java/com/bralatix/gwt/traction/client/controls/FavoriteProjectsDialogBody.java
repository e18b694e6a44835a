/*
 * Builds the dialog's content: an empty div panel for the caller to fill, then a "but" row holding
 * a Save button, a localized "or" separator and a Cancel link. The fields are public so the owning
 * dialog can insert its editor and attach the click handlers, which this class does not do itself.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.traction.client.i18n;

public class FavoriteProjectsDialogBody extends Composite
{
    public Anchor cancel;
    public FlowPanel div;
    public Button save;
    public FavoriteProjectsDialogBody()
    {
        FlowPanel container = new FlowPanel();
        div = new FlowPanel();
        container.add(div);
        FlowPanel x1 = new FlowPanel();
        x1.addStyleName("but");
        save = new Button("");
        save.setText(i18n.core.Save() + "");
        x1.add(save);
        InlineHTML x2 = new InlineHTML(" " + i18n.core.or() + " ");
        x1.add(x2);
        cancel = new Anchor("", true);
        cancel.setText(i18n.core.Cancel() + "");
        x1.add(cancel);
        container.add(x1);
        initWidget(container);
    }
}
