/*
 * A setting that edits the journal's auxiliary JDBC parameters through the generic JDBC-parameter
 * editor of its base class. The nested editor fills the template scope from the parameters loaded
 * for the current journal and store. It turns submitted forms into a parameters object through
 * JournalAuxiliaryJdbcParameters.processForm. Both paths use Engine.journal, so the scope path
 * first checks that a journal exists.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import core.traction.Engine;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;

/**
 * Journal auxiliary JDBC parameters setting.
 *
 */
public final class JournalAuxiliaryJdbcParametersSetting extends AbstractJdbcParametersSetting {

    private static final class Editor
    extends AbstractJdbcParametersSetting.Editor<JournalAuxiliaryJdbcParameters> {

        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            // Without a journal there is nothing to load, so the scope is refused before the
            // superclass or Engine.journal is touched.
            if (!Engine.hasJournal()) {
                return false;
            }

            if (!super.modifyScope(scope, store)) {
                return false;
            }

            JournalAuxiliaryJdbcParameters.loadInstance(Engine.journal, store).modifyScopeForEditor(scope, store);

            return true;
        }

        /**
         * Supplies the base editor with a parameters object built from the form; parsing and
         * storing are left to JournalAuxiliaryJdbcParameters.processForm for the current journal.
         */
        @Override
        protected final JournalAuxiliaryJdbcParameters processAndCreateParameters(GetProperty form, GetPutProperty store) {
            return JournalAuxiliaryJdbcParameters.processForm(Engine.journal, form, store);
        }
    }

    public JournalAuxiliaryJdbcParametersSetting(Configuration config) {
        super(config);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
}
