package tsi.sdk.view.listener;

import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A daemon that updates a file with the contents of a URL whenever the journal
 * has newer entries.
 */
public class Url2FileDaemon extends Url2File {

  /**
   * The date of the last journal entry seen at each daemon's most recent update,
   * keyed by daemon name. Used to decide whether a new update is needed.
   */
  private static final Map<String, Date> lastEntryDateAtLastUpdate =
      new HashMap<String, Date>();

  /**
   * Runs only on the first call for this daemon name or when the journal has a newer entry. A null
   * last-entry date after the first run means no update.
   */
  @Override
  public void generate() throws IOException {
    final String daemonName = viewConfiguration().getName();
    final Date lastEntryDate = context.getJournal().getLastEntryDate();
    final Date atLastUpdate = lastEntryDateAtLastUpdate.get(daemonName);
    if (atLastUpdate == null || (lastEntryDate != null && lastEntryDate.after(atLastUpdate))) {
      long start =
          Debug.daemon.timedStart("Url2FileDaemon[" + daemonName + "]: Updating...");
      // A null default leaves the choice to the "user" property, otherwise the visitor.
      super.process(null);
      // Recorded only after process succeeds, so a failed run is tried again on the next call. The
      // map is static and unsynchronized.
      lastEntryDateAtLastUpdate.put(daemonName, lastEntryDate);
      Debug.daemon.timedEnd(start);
    } else {
      Debug.daemon.println("Url2FileDaemon[", daemonName, "]: No update needed.");
    }

  }

}
