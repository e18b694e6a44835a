/*
 * A text-area setting whose editor takes a submitted set of custom label actions from the form,
 * writes it to the store and validates every action against the current user context, reporting
 * all failures as one error. When rendering, it loads the stored actions into the set that the
 * journal data interpreter provides. It then puts into the template scope the serialized list, the
 * default set's serialization, the actions themselves, the active action ids and the highest id.
 * The editor must be initialised with a container before process runs, because validation reads
 * the container's context.
 */
package tsi.sdk.settings;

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

public class CustomLabelActions extends TextArea
{
    private static final class Editor extends TextArea.Editor
    {
        private Context_ ctx;

        protected void init(Setting setting, SettingContainer container)
        {
            super.init(setting);
            // The cast requires the container's context to be a Context_; any other context type
            // throws ClassCastException here, when the editor is created.
            ctx = (Context_) container.getContext();
        }
        
        @Override
        public boolean process(GetProperty form, GetPutProperty store)
        {
            // Nothing submitted for this setting
            if(SimpleProperties.loadString(form, null, null) == null) { return true; }
            
            // Save the submitted actions, then validate each of them
            final CustomLabelActionSet_ set = CustomLabelActionSet_.getCollectionFromForm(form);
            // The store is written before any validation runs, so a false return reports the
            // errors but does not undo this save.
            set.saveInstance(store);
            
            // Errors are collected rather than thrown, so every action is validated and every
            // failure message is reported, not only the first.
            final StringMessageTracker errs = new StringMessageTracker();
            for(CustomLabelAction_ action : set.getAll())
            {
                try { action.validate(ctx.getUserContext()); }
                catch(Exception e) { errs.addErrorMessage(e.getMessage()); }
            }
            if(errs.hadErrors())
            {
                // mainErrorMessage is the inherited field that carries the combined message back
                // to the container.
                mainErrorMessage = errs.getErrorMessage();
                return false;
            }
            return true;
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store)
        {
            if(!super.modifyScope(scope, store)) { return false; }
            final CustomLabelActionSet_ set = Engine.journal.getJournalDataInterpreter().getCustomLabelActionSet();
            // The stored values are loaded into the journal's set, so the scope reflects what was
            // saved by process.
            set.loadInstance(store);
            SimpleProperties.saveString(scope, "setting.value", ComplexPropertyList.getSerializationFromList(set.getAll()));
            SimpleProperties.saveString(scope, "setting.default", 
                    ComplexPropertyList.getSerializationFromList(CustomLabelActionSet_.getDefaultActionSet().getAll()));
            // These variables, named by the constants below, carry the live action objects, the
            // ids of the active actions and the highest action id.
            scope.setVariable(VAR_ACTIONS, set.getAll());
            scope.setVariable(VAR_ACTIVE, set.getActiveActionIds());
            scope.setVariable(VAR_MAX_ID, set.getMaxId());
            return true;
        }
    }
    
    @Override
    public SettingEditor getEditor(SettingContainer container)
    {
        final Editor ret = new Editor();
        // The two-argument init is required here, since it is the only place ctx is set.
        ret.init(this, container);
        return ret;
    }
    
    private static final String VAR_ACTIONS = "actions";
    private static final String VAR_ACTIVE = "active";
    private static final String VAR_MAX_ID = "maxId";
}
