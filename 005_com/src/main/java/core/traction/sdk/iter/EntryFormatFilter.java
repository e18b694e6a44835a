/*
 * Predicate whose true result means skip. An entry is skipped if the request's EntryFormat
 * excludes it or if it was erased. The format is taken from the request once, at construction.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.util.function.Predicate;

public class EntryFormatFilter implements Predicate<Entry> {

  private final CJournalRequest jrequest;
  private final EntryFormat format;

  public EntryFormatFilter(CJournalRequest jrequest) {
    this.jrequest = jrequest;
    this.format = jrequest.getEntryFormat();
  }

  @Override
  public final boolean test(Entry e) {
    // The format is checked first, so an erased entry that the format also excludes is logged with
    // the format reason.
    if (!format.includeEntry(jrequest, e)) {
      Debug.sdk.println("EntryFormatFilter_ is skipping ", e, " (per ", format.getClass().getName(), ")");
      return true;
    }
    if (e.wasErased()) {
      Debug.sdk.println("EntryFormatFilter_ is skipping ", e, " because it was erased.");
      return true;
    }
    // False means the entry is kept.
    return false;
  }

}
