/*
 * Builds a search control: an outer container holds a box with an icon label, the SetupSearch
 * input and an error panel, each styled by CSS class names. The search and error fields are public
 * so callers can reach the input and the error panel. Focus handling ties the suggest box's value
 * box to the container element.
 */
package tsi.sdk.gwt.setup.client;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ui.Focuser;

public class SetupSearchControl extends Composite {
    public SetupSearch search;
    public SimplePanel error;

    public SetupSearchControl(final SetupSearch.Configuration configuration) {
        final SimplePanel container = new SimplePanel();
        container.setStyleName("setup-search-container");

        final FlowPanel box = new FlowPanel();
        box.setStyleName("setup-search-box");

        final InlineLabel icon = new InlineLabel();
        icon.setStyleName("gwt-search-icon");
        box.add(icon);

        search = new SetupSearch(configuration);
        search.setStyleName("gwt-search-box");

        String popupStyleName = "gwt-search-suggestions";
        // When the simpleMode option is true, a second class name is appended after a space, so
        // the popup gets two classes instead of one.
        if (Options.get().getBoolean("simpleMode", false)) {
            popupStyleName += " proteus-search-suggestions-simple";
        }
        search.setPopupStyleName(popupStyleName);
        box.add(search);

        error = new SimplePanel();
        // The error panel starts hidden, and nothing in this constructor shows it.
        error.setVisible(false);
        error.addStyleName("gwt-search-error");
        box.add(error);

        // This runs after the SetupSearch exists because it needs the suggest box's value box. It
        // is paired with the outer container's element, not the inner box.
        Focuser.relayFocus(search.getSuggestBox().getValueBox(), container.getElement());

        container.add(box);
        initWidget(container);
    }
}
