/*
 * Shows a labelled text box and a reset button, and reports each filter edit to one Handler. Each
 * key release in the box, and each reset click after it empties the box, goes through
 * notifyFilterChange. That method passes the control itself, so the handler reads the current text
 * with getValue. The style name given to the constructor is also the prefix for the styles of the
 * child widgets.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.HtmlLabel;

public class FilterControl extends Composite {
    private HtmlLabel label = new HtmlLabel(i18n.core.ssetup_people_user_browser_filter_by_textbox_label());
    private TextBox textbox = new TextBox();
    private Button reset = new Button(i18n.core.Reset());
    /**
     * Must not be null, because notifyFilterChange calls it without a check. It is called on each
     * key release, whether or not the text changed.
     */
    private FilterControl.Handler handler;

    public FilterControl(FilterControl.Handler handler) {
        this("browseFilter", handler);
    }

    public FilterControl(String styleName, FilterControl.Handler handler) {
        this.handler = handler;
        FlowPanel container = new FlowPanel();
        this.label.setFor(textbox);
        this.bindEvents();
        container.add(this.label);
        container.add(this.textbox);
        container.add(this.reset);
        initWidget(container);
        // Comes after initWidget because the call styles the composite's root element; for example
        // "browseFilter" gives the children "browseFilterLabel", "browseFilterInput" and
        // "browseFilterReset".
        setStyleName(styleName);
    }

    @Override
    public void setStyleName(String styleName) {
        super.setStyleName(styleName);
        this.label.setStyleName(styleName + "Label");
        this.textbox.setStyleName(styleName + "Input");
        this.reset.setStyleName(styleName + "Reset");
    }

    private void bindEvents() {
        this.textbox.addKeyUpHandler(new KeyUpHandler() {
            public void onKeyUp(KeyUpEvent event) {
                notifyFilterChange();
            }
        });
        this.reset.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // The box is emptied first, so the handler reads an empty value from getValue.
                textbox.setValue("");
                notifyFilterChange();
            }
        });
    }

    public String getValue() {
        return this.textbox.getValue();
    }

    public void notifyFilterChange() {
        this.handler.onFilterChange(this);
    }

    public interface Handler {
        void onFilterChange(FilterControl control);
    }
}
