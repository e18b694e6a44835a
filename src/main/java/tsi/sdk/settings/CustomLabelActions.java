/*
 * A text-area setting that edits a set of custom label actions. On submit, the editor rebuilds the
 * action set from the form, saves it to the store and then validates each action against the user
 * context. If any action fails, the editor returns false and puts the combined messages in
 * mainErrorMessage, but the set stays saved. On render, it first requires the superclass to
 * succeed, then loads the stored set and publishes its serialization, the default set's
 * serialization, the actions, the active ids and the highest id into the template scope.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringMessageTracker;
import com.bralatix.settings.TextArea;

import core.traction.Engine;
import core.traction.sdk.CustomLabelActionSet_;
import core.traction.sdk.CustomLabelAction_;

import tsi.sdk.Context_;

public class CustomLabelActions extends TextArea {

    public CustomLabelActions(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer sc) {
        return new CustomLabelActions.Editor(sc, this);
    }

    private static final class Editor extends TextArea.Editor {

        private Editor(SettingContainer sc, Setting setting) {
            super(sc, setting);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            // A missing value under the setting's own key means nothing was submitted, so the
            // store is left untouched and processing succeeds.
            String serial = SimpleProperties.loadString(form, null, null);
            if (serial == null) {
                return true;
            }
            CustomLabelActionSet_ set = CustomLabelActionSet_.getCollectionFromForm(form);
            // Saved regardless of whether it contains errors.
            set.saveInstance(store);
            // Failures are collected rather than thrown, so every invalid action in one submission
            // contributes its message to a single combined error.
            StringMessageTracker errs = new StringMessageTracker();
            for (CustomLabelAction_ action : set.getAll()) {
                try {
                    action.validate(ctx().getUserContext());
                } catch (Exception ex) {
                    errs.addErrorMessage(ex.getMessage());
                }
            }
            if (errs.hadErrors()) {
                mainErrorMessage = errs.getErrorMessage();
                return false;
            }
            return true;
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            if (!super.modifyScope(scope, store)) {
                return false;
            }
            // The interpreter's set is a container only: loadInstance replaces its contents with
            // what is in the store, so the scope shows stored values.
            CustomLabelActionSet_ set = Engine.journal.getJournalDataInterpreter().getCustomLabelActionSet();
            set.loadInstance(store);
            SimpleProperties.saveString(scope, "setting.value", ComplexPropertyList.getSerializationFromList(set.getAll()));
            // The default set's serialization is published next to the current value, so the
            // template has both to work with.
            SimpleProperties.saveString(scope, "setting.default", ComplexPropertyList.getSerializationFromList(CustomLabelActionSet_.getDefaultActionSet().getAll()));
            scope.setVariable(VAR_ACTIONS, set.getAll());
            scope.setVariable(VAR_ACTIVE, set.getActiveActionIds());
            scope.setVariable(VAR_MAX_ID, set.getMaxId());
            return true;
        }

        /**
         * Assumes the editor runs under a Context_; any other context type would make this cast
         * throw ClassCastException.
         */
        private final Context_ ctx() {
            return (Context_) getContext();
        }
    }

    private static final String VAR_ACTIONS = "actions";

    private static final String VAR_ACTIVE = "active";

    private static final String VAR_MAX_ID = "maxId";
}
