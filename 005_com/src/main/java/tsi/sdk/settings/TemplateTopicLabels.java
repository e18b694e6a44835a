/*
 * Keeps topic labels in two stored strings, one for labels users see and one for hidden labels.
 * process saves both posted strings. modifyScope splits each back into a sorted list of options,
 * which the template shows as separate active and inactive lists.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Setting splitting topic labels into an active (user-visible) and an inactive list.
 */
public class TemplateTopicLabels extends Select {

  public SettingEditor getEditor(SettingContainer container) {
    Editor e = new Editor();
    e.init(this);
    return e;
  }

  public final static class Editor extends Select.SingleSelectEditor {

    /** Property key containing user-visible topic labels. */
    public final static String ACTIVE = "active";

    /** Property key containing labels not visible to user. */
    public final static String INACTIVE = "inactive";

    public boolean process(GetProperty form, GetPutProperty store) {
      // The setting's own form value holds the active labels, and the separate unused field holds
      // the inactive ones.
      String used = SimpleProperties.loadString(form, null, null);
      String unused = SimpleProperties.loadString(form, "unused", null);

      // The store is left untouched only when both fields are absent; if either is posted, both
      // keys are written.
      if (used == null && unused == null) return true;

      SimpleProperties.saveString(store, ACTIVE, used);
      SimpleProperties.saveString(store, INACTIVE, unused);

      return true;
    }

    public boolean modifyScope(Scope scope, GetProperty store) {
      boolean ret = super.modifyScope(scope, store);
      
      if (ret) {
        ArrayList<String> activeTopicLabelNames = new ArrayList<String>();
        SimpleProperties.loadList(store, ACTIVE, activeTopicLabelNames, 1);
        // Sorting uses natural String order, so labels b and a load as [a, b], and uppercase names
        // sort before lowercase ones.
        Collections.sort(activeTopicLabelNames);
        ArrayList<Option> activeTopicLabelOptions = new ArrayList<Option>();
        for(String activeLN : activeTopicLabelNames) {
          // Each label serves as both the option value and its displayed text.
          activeTopicLabelOptions.add(new Option(activeLN, activeLN));
        }
        scope.setVariable("setting.active", activeTopicLabelOptions);

        ArrayList<String> inactiveTopicLabelNames = new ArrayList<String>();
        SimpleProperties.loadList(store, INACTIVE, inactiveTopicLabelNames, 1);
        Collections.sort(inactiveTopicLabelNames);
        ArrayList<Option> inactiveTopicLabelOptions = new ArrayList<Option>();
        for(String inactiveLN : inactiveTopicLabelNames) {
          inactiveTopicLabelOptions.add(new Option(inactiveLN, inactiveLN));
        }
        scope.setVariable("setting.inactive", inactiveTopicLabelOptions);
      }

      return ret;
    }
  }
}
