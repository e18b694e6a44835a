/*
 * A button for the JDBC extension admin view that puts the journal's auxiliary JDBC status into
 * the template scope. modifyScope first requires that a journal exists and that the superclass
 * accepts the scope. The static helper then compares the parameters in use with the stored ones.
 * When they differ, it also exposes a description of the stored settings.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import core.traction.Engine;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;

/**
 * A button used in the JDBC extension admin view.
 *
 */
public final class JdbcExtAdminButton extends Button {

    public static final void setStatusDescriptions(Scope scope) {
        JournalAuxiliaryJdbcParameters current = Engine.journal.getAuxiliaryJdbcVal();
        scope.setVariable("status", current.getStatusDescription());

        JournalAuxiliaryJdbcParameters currentStored = JournalAuxiliaryJdbcParameters.loadInstance(Engine.journal);

        // "updatedSettingDescription" is set only when the stored parameters differ from the
        // active ones, so a template can test for its presence.
        if (!current.equals(currentStored)) {
            scope.setVariable("updatedSettingDescription", currentStored.getDescription());
        }
    }

    public JdbcExtAdminButton(Configuration config) {
        super(config);
    }

    @Override
    public final boolean modifyScope(Scope scope){
        if (!Engine.hasJournal()) {
            return false;
        }

        if (!super.modifyScope(scope)) {
            return false;
        }

        setStatusDescriptions(scope);

        return true;
    }

}
