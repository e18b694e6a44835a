/*
 * Builds the editor for the current journal's auxiliary JDBC parameters. getEditor creates and
 * initialises an Editor. Its modifyScope loads the parameters from the store to fill the scope,
 * and its processAndCreateParameters builds them from the submitted form. Both paths read
 * Engine.journal, so the editor only does its work when Engine.hasJournal() is true.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import core.traction.Engine;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;

/**
 * Setting for the auxiliary JDBC parameters of the current journal; the editor
 * loads and processes them through JournalAuxiliaryJdbcParameters.
 */
public final class JournalAuxiliaryJdbcParametersSetting extends AbstractJdbcParametersSetting{
    private static final class Editor extends
            AbstractJdbcParametersSetting.Editor<JournalAuxiliaryJdbcParameters>{

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            // The journal check comes first, so with no journal the base scope setup is skipped
            // and false is returned without touching the scope.
            if (!Engine.hasJournal() ||
                (!super.modifyScope(scope, store))){
                return false;
            }

            JournalAuxiliaryJdbcParameters.loadInstance(Engine.journal, store).modifyScopeForEditor(scope, store);
            return true;
        }

        @Override
        protected final JournalAuxiliaryJdbcParameters processAndCreateParameters(
                GetProperty form, GetPutProperty store) {
            return JournalAuxiliaryJdbcParameters.processForm(Engine.journal, form, store);
        }

    } //end of class Editor

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        JournalAuxiliaryJdbcParametersSetting.Editor ret = new JournalAuxiliaryJdbcParametersSetting.Editor();
        ret.init(this);
        return ret;
    }

}
