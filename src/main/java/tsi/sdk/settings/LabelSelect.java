package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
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
 * A setting for selecting one of the labels currently active on the project
 * (specified in the setting's container).
 *
 * The resulting value of this setting will ultimately be the short name of the
 * label in question.
 *
 */
public class LabelSelect extends Select {

    /**
     * Optional property used to indicate whether "no label" should be an option.
     */
    public static final String PROP_SHOW_BLANK = "showblank";

    public static final class Editor extends SingleSelectEditor {

        private final Project project;
        private final boolean showblank;

        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
            project = container.getProject();
            showblank = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_SHOW_BLANK, false);
        }

        @Override
        public boolean getIncludeDefaultOption(){
            // The default option is turned off here; a blank choice is available only through
            // "showblank".
            return false;
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store){
            // Without a project there are no labels to offer, so the editor is not shown.
            if (project == null) {
                return false;
            }

            // The default is read before options are added and is exposed to the template only if
            // the superclass succeeds.
            String defValue = getDefaultValue(store);
            if(showblank){
                // Options appear in the order they are added: blank first, then the active labels.
                addOption("","");
            }

            LabelNameIterator iter = project.getLabelNames(getContext()).getActive();
            if(iter.hasNext()){
                while(iter.hasNext()){
                    String shortName = iter.next().getShortName();
                    addOption(shortName, shortName);
                }
            }

            boolean ret = super.modifyScope(scope, store);
            if(ret){
                scope.setVariable("default_value", defValue);
            }

            return ret;
        }
    }

    public LabelSelect(Configuration config){
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container){
        return new Editor(container, this);
    }
}
