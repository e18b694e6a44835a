/*
 * Lays out the setup search as a container panel holding a box with a search icon, the SetupSearch
 * suggest box and a hidden error panel, each given its own CSS class.
 */
package tsi.sdk.gwt.setup.client;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.traction.client.ui.Focuser;

public class SetupSearchControl extends Composite {
    /**
     * Public so that SetupSearchBuilder can focus it, attach its selection handler and clear its
     * text.
     */
    public SetupSearch search;
    public SimplePanel error;

    /**
     * The containers for all the setup search widgets
     * @param configuration The search widget configuration
     */
    public SetupSearchControl(SetupSearch.Configuration configuration) {
        SimplePanel container = new SimplePanel();
        container.setStyleName("setup-search-container");

        FlowPanel box = new FlowPanel();
        box.setStyleName("setup-search-box");

        // This local label shadows the search field, which is why the suggest box is reached as
        // this.search below.
        InlineLabel search = new InlineLabel();
        search.setStyleName("gwt-search-icon");
        box.add(search);

        this.search = new SetupSearch(configuration);
        this.search.setStyleName("gwt-search-box");
        this.search.setPopupStyleName("gwt-search-suggestions");
        box.add(this.search);

        error = new SimplePanel();
        error.setVisible(false);
        error.addStyleName("gwt-search-error");
        box.add(error);

        Focuser.relayFocus(this.search.getSuggestBox().getValueBox(), container.getElement());

        container.add(box);
        initWidget(container);
    }
}
