/*
 * Turns configured page fields into email address pill boxes. The constructor reads the "fields"
 * options list, and addPillBox handles each entry: it finds the input named by "hidden" inside the
 * element named by "id", then adds a pill box that starts with that input's value and stays
 * synchronized with it.
 */
package com.bralatix.gwt.emailpillbox.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.pillbox.client.EmailAddressPillBox;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ui.SyncHidden;

import java.util.ArrayList;

public class EmailPillBox {

  public EmailPillBox() {
    ArrayList<Options> optionsList = Options.get(this).getOptionsList("fields");

    for (Options options : optionsList) {
      addPillBox(options);
    }
  }

  public void addPillBox(Options options) {
    String id = options.getString("id");
    String inputName = options.getString("hidden");
    // A missing "tabindex" yields -1, which later means "leave the pill box's tab index alone".
    int tabindex = (int) options.getNumber("tabindex", -1);
    RootPanel div = RootPanel.get(id);
    NodeList<Element> inputs = div.getElement().getElementsByTagName("input");
    InputElement input = null;

    // On a name match the loop breaks; otherwise input is reset to null, so no match leaves input
    // null and nothing is added.
    for (int i = 0; i < inputs.getLength(); i++) {
      Element cur = inputs.getItem(i);
      if ("input".equalsIgnoreCase(cur.getTagName())) {
        input = InputElement.as(cur);
        if (inputName.equals(input.getName())) {
          break;
        } else {
          input = null;
        }
      }
    }

    if (input != null) {
      EmailAddressPillBox pillbox = EmailAddressPillBox.createDefaultInstance();

      pillbox.setValueData(input.getValue());

      if (tabindex != -1) {
        pillbox.setTabIndex(tabindex);
      }

      SyncHidden.bind(pillbox, input);

      RegionAwarePanel regions = new RegionAwarePanel();

      regions.add(pillbox);
      div.add(regions);
    }
  }
}
