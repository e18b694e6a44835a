package tsi.sdk.settings;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import core.traction.Engine;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;

/**
 * A button which is only visible if there is a current journal, and if
 * there is not a current journal, the descriptions are useless.
 */
public final class JdbcExtAdminButton extends Button{
    /**
     * Sets the "status" description from the journal's current auxiliary JDBC parameters.
     */
    public static final void setStatusDescriptions(Scope scope){
        JournalAuxiliaryJdbcParameters current = Engine.journal.getAuxiliaryJdbcVal();
        scope.setVariable("status", current.getStatusDescription());

        JournalAuxiliaryJdbcParameters currentStored =
                JournalAuxiliaryJdbcParameters.loadInstance(Engine.journal);
        // "updatedSettingDescription" is set only when the stored parameters differ from the
        // current ones, that is, a change is pending.
        if (!current.equals(currentStored)){
            scope.setVariable("updatedSettingDescription", currentStored.getDescription());
        }
    }

    /**
     * Sets the state visibility based on the success of getting the journal settings which drives it,
     * if that fails, its not shown.
     */
    @Override
    public final boolean modifyScope(Scope scope) {
        // Without a journal the parameters cannot be loaded, so the button is hidden.
        if (!Engine.hasJournal()) {
            return false;
        }
        else if (!super.modifyScope(scope)) {
            return false;
        }
        // Runs only after the base scope setup succeeded.
        setStatusDescriptions(scope);
        return true;
    }
}
