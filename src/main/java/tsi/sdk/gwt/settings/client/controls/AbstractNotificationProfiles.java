/*
 * Builds a shell with a hidden tip (bulb image plus a save-changes hint) above an empty panel.
 * Subclasses put the profiles into the public panel and show the tip when needed.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.bralatix.gwt.traction.client.i18n;

public abstract class AbstractNotificationProfiles extends Composite
{
    public FlowPanel panel;
    public FlowPanel tip;

    public AbstractNotificationProfiles()
    {
        FlowPanel container = new FlowPanel();

        tip = new FlowPanel();
        tip.addStyleName("tip");
        tip.setVisible(false);
        Image tipImage = new Image("/images/bulb3.gif");
        // Prefetching loads the bulb image up front, so it is ready when the hidden tip is later
        // shown.
        Image.prefetch("/images/bulb3.gif");
        tip.add(tipImage);
        HTML tipText = new HTML(i18n.core.gwtctrl_apply_save_changes_tip() + "");
        tip.add(tipText);
        container.add(tip);

        panel = new FlowPanel();
        container.add(panel);

        initWidget(container);

        addStyleName("nprofs");
    }
}
