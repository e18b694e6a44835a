package com.tractionsoftware.gwt.user.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;

/**
 * A DialogBox that may show a close icon in its caption and that fires an {@link OpenEvent} each
 * time it is shown. A click on the close icon calls {@link #onCloseClick(ClickEvent)}, which hides
 * the dialog unless a subclass decides otherwise.
 */
public class TractionDialogBox extends DialogBox implements HasOpenHandlers<TractionDialogBox> {

    /** The close icon; it is attached and detached along with the dialog's caption. */
    private static final class CloseAnchor extends Anchor {

        private CloseAnchor() {
            super("\u00d7");
            setStyleName("tractionDialogBox-close");
        }

        private void attach() {
            onAttach();
        }

        private void detach() {
            onDetach();
        }
    }

    /** Holds extra controls (e.g. a maximize button) shown in the caption before the close icon. */
    private static final class ControlPanel extends FlowPanel {

        private ControlPanel() {
            setStyleName("tractionDialogBox-controls");
        }

        private void attach() {
            onAttach();
        }

        private void detach() {
            onDetach();
        }
    }

    private final ControlPanel controlPanel;

    private final CloseAnchor closeAnchor;

    /**
     * @param autoHide whether a click outside hides the dialog
     * @param modal whether events outside the dialog are ignored while it shows
     * @param closeBtn whether the caption shows a close icon
     */
    public TractionDialogBox(boolean autoHide, boolean modal, boolean closeBtn) {
        super(autoHide, modal);
        this.controlPanel = new ControlPanel();
        getCaption().asWidget().getElement().appendChild(this.controlPanel.getElement());
        this.closeAnchor = new CloseAnchor();
        this.closeAnchor.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                onCloseClick(event);
            }
        });
        this.closeAnchor.setVisible(closeBtn);
        getCaption().asWidget().getElement().appendChild(this.closeAnchor.getElement());
    }

    /** The panel in the caption to which callers add their own controls. */
    public FlowPanel getControlPanel() {
        return this.controlPanel;
    }

    /** Shows or hides the close icon in the caption. */
    public void setCloseIconVisible(boolean visible) {
        this.closeAnchor.setVisible(visible);
    }

    /** Called when the close icon is clicked; hides the dialog. */
    protected void onCloseClick(ClickEvent event) {
        hide();
    }

    /**
     * Closes the dialog as a script action named by the command would (e.g. a link's onclick).
     *
     * @return false, so that a link's default action does not follow
     */
    public boolean close(String command) {
        hide();
        return false;
    }

    @Override
    public void show() {
        final boolean wasShowing = isShowing();
        super.show();
        if (!wasShowing) {
            OpenEvent.fire(this, this);
        }
    }

    @Override
    public HandlerRegistration addOpenHandler(OpenHandler<TractionDialogBox> handler) {
        return addHandler(handler, OpenEvent.getType());
    }

    @Override
    protected void doAttachChildren() {
        super.doAttachChildren();
        this.controlPanel.attach();
        this.closeAnchor.attach();
    }

    @Override
    protected void doDetachChildren() {
        super.doDetachChildren();
        this.controlPanel.detach();
        this.closeAnchor.detach();
    }
}
