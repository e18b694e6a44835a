/*
 * Daemon variant of Url2File that reruns the configured url-to-file requests only when the
 * journal's last entry date has moved past the date recorded at this daemon's previous update.
 */
package tsi.sdk.view.listener;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Url2FileDaemon extends Url2File {
    /**
     * Static and keyed by the daemon's config name, so each configured daemon keeps its own record
     * across instances.
     */
    private static final Map<String,Date> lastEntryDateAtLastUpdate = new HashMap<>();
    
    public Url2FileDaemon(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public void generate() throws IOException {
        String daemonName = this.config.getName();
        
        Date lastEntryDate = this.context.getJournal().getLastEntryDate();
        Date atLastUpdate = lastEntryDateAtLastUpdate.get(daemonName);
        // With no record yet it always runs; after that it skips when the last entry date is null
        // or not strictly later than the recorded one.
        if (atLastUpdate != null &&
            (lastEntryDate == null || !lastEntryDate.after(atLastUpdate))) {
            Debug.daemon.println("Url2FileDaemon[", daemonName, "]: No update needed.");
            return;
        }

        long start = Debug.daemon.timedStart("Url2FileDaemon["+daemonName+"]: Updating...");
        // A null default user means the configured user= value, or the visitor user when that is
        // unset.
        this.process(null);
        // Recorded only after process returns normally, so a failed run is retried next time.
        lastEntryDateAtLastUpdate.put(daemonName, lastEntryDate);
        Debug.daemon.timedEnd(start);
    }   
}
