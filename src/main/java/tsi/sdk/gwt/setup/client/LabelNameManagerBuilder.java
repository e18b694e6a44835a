package tsi.sdk.gwt.setup.client;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.progressive.Enhancement;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.HTMLAttributes;

/**
 * Builds the label name manager panel on the page's "label-name-manager"
 * element and sets up its javascript hooks.
 */
public class LabelNameManagerBuilder implements Enhancement {

  /**
   * Static, so only the most recently built panel is held here.
   */
  public static LabelNameManagerPanel panel;

  @Override
  public void enhance(ViewState vs, EventBus appEventBus) {

    // get the element anchor
    RootPanel div = RootPanel.get("label-name-manager");
    // Pages without the anchor element are left untouched.
    if (div == null) {
      return;
    }

    // pull the attributes from the element
    HTMLAttributes atts = new HTMLAttributes(div.getElement());
    // A missing project id becomes -1; adding is allowed unless data-canAdd says otherwise.
    final Project project = new Project(ParseProperty.asInteger(atts, "data-projectId", -1));
    final boolean canAdd = ParseProperty.asBoolean(atts, "data-canAdd", true);

    // create the LabelNameManagerPanel
    panel = new LabelNameManagerPanel(project, canAdd);
    div.add(panel);

    // set up javascript anchor
    LabelNameManagerPanel.setupJavascript();

  }
}
