package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

/**
 * A combined dropdown of all labels, use for singular label selection.
 *
 * The list is built live, any inactive labels removed.
 *
 */
public class LabelSelect extends Select{

    public LabelSelect(){
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        Editor e = new Editor();
        e.init(this, container);
        return e;
    }

    public static final class Editor extends SingleSelectEditor {
        protected Context context;
        protected Project p;
        protected boolean showblank;

        public static final String PROP_SHOW_BLANK = "showblank";

        public Editor(){
        }
        /**
         * Keeps the context and project for building the label options when the editor is shown.
         */
        public void init(Setting setting, SettingContainer container) {
            super.init(setting);
            this.context = container.getContext();
            this.p = container.getProject();

            // Default for boolean is false.
            showblank = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_SHOW_BLANK, false);
        }

        @Override
        public boolean getIncludeDefaultOption() {
            // The default option is left out because the options come from the live label list.
            return false;
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            // Without a project no labels can be listed, so the editor is hidden.
            if (p == null) {
               return false;
            }
            else {
                // hold on to the current value, and let us
                // over-write it after to stop persistence of the
                // possibly defaulted first value from the underlying setting editors
                String defValue = getDefaultValue(store);
                if (showblank) {
                    // When configured, an empty entry comes first so that no label can be chosen.
                    this.addOption("", "");
                }
                // Only active labels are offered.
                LabelNameIterator iter = p.getLabels(context).getActive();
                if (iter.hasNext()) {
                    while (iter.hasNext()) {
                        String shortName = iter.nextLabelName().getShortName();
                        this.addOption(shortName, shortName);
                    }
                }
                boolean ret = super.modifyScope(scope, store);
                if (ret) {
                    // Writes back the default captured earlier over whatever the base setup set.
                    scope.setVariable("default_value", defValue);
                }
                return ret;
            }
        }
    }

}
