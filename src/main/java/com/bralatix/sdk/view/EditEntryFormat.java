/*
 * Entry format used for editing, which never includes submitted-by information.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;

public class EditEntryFormat extends EntryFormat {

  @Override
  public boolean includeSubmittedBy(CJournalRequest jreq, Entry entry) {
    return false;
  }

}
