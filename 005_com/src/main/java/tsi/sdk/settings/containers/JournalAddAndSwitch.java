/*
 * Registers a new journal and switches to it in one pass. The stage flow goes from "location" to
 * "confirmation" and never skips confirmation; the requested operation then writes a journal
 * configuration, finds the journal for the saved configuration name, and restarts onto it.
 */
package tsi.sdk.settings.containers;

import core.traction.journal.admin.JournalInfo;

import java.io.IOException;

/**
 * JournalAddAndSwitch is a simplified version of JournalEdit that just registers a new journal and then selects it.
 */
public final class JournalAddAndSwitch extends JournalEdit{
    
    /**
     * Journals that need a rebuild when switched to restart in REBUILD mode; all others restart in
     * NORMAL mode.
     */
    private static final ModeAfterRestart getRestartMode(core.traction.journal.admin.JournalInfo<?> selectedJournalInfo){
        if(selectedJournalInfo.requiresRebuildOnSwitch())
            return ModeAfterRestart.REBUILD;
        else
            return ModeAfterRestart.NORMAL;
    }
    
    @Override
    protected final void performRequestedOperation(com.bralatix.sdk.props.GetProperty values){
        try{
            com.bralatix.sdk.TractionUrl url = getUrlCopyWithAction();

            //create a journal configuration file
            
            createJournalConfig(values,url);
                
            //find the journal for the newly saved configuration, then switch to it
            core.traction.journal.admin.JournalInfo<?> selectedJournalInfo = tsi.admin.DbList.getInstance().getJournalInfoByConfigurationName(savedConfigurationName,JournalInfo.Mode.INSPECTION);
            // A lookup miss stops here, before setCurrentJournalAndRestart is reached, so no
            // restart happens.
            if(selectedJournalInfo == null)throw new IllegalArgumentException("Can't find a journal for configuration name "+savedConfigurationName+".");
            setCurrentJournalAndRestart( selectedJournalInfo,url, getRestartMode(selectedJournalInfo));
        }catch(IOException e){
            // An IOException from the try block is turned into the custom unexpected-error
            // exception with this message.
            throw customUnexpectedErrorException(e, "There was an unexpected problem creating the journal configuration file for the newly registered journal.");
        }
    }
    
    @Override
    protected final String getDefaultStage(){
        return "location";
    }
    
    @Override
    protected final boolean skipConfirmationStage(com.bralatix.sdk.props.GetProperty values){
        return false;
    }
    
    @Override
    protected final String getNextStage(com.bralatix.sdk.props.GetProperty values){
        return "confirmation";
    }
}
