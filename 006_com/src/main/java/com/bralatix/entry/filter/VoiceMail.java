/*
 * Rewrites incoming entries that look like voicemail notifications so the attached audio is shown
 * through a quicktime markup tag. When the title contains "[PBX]:", the caller text between
 * START_DELIMITER and END_DELIMITER in the body becomes the new title, and the body is replaced by
 * the tag alone. Otherwise, if the body contains the listen-to-attachment sentence, only that
 * sentence is swapped for the tag. Entries matching neither case are left unchanged.
 */
package com.bralatix.entry.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

public class VoiceMail extends EntryFilter {
  private static final String START_DELIMITER = "5550123456 from ";
  private static final String END_DELIMITER = ", on ";
  
  private static final int START_DELIMITER_SIZE = START_DELIMITER.length();

  @Override
  public void process(Context context, NewEntry newentry) {
    Debug.entryfilter.println("VoiceMail");
    
    if (newentry.getTitle().indexOf("[PBX]:") > -1) {
      // Extract the info we need and make the correct subject line.
      final String body = newentry.getContent();
      
      // sindex is computed before the presence check; if START_DELIMITER is absent, indexOf gives
      // -1 and sindex becomes START_DELIMITER_SIZE - 1, which is why the check below tests indexOf
      // itself rather than sindex.
      final int sindex = body.indexOf(START_DELIMITER) + START_DELIMITER_SIZE;
      final int eindex = body.indexOf(END_DELIMITER);
      // Also rejects bodies where END_DELIMITER is missing (eindex -1) or appears before the
      // caller text, so substring below never gets a negative range.
      if (body.indexOf(START_DELIMITER) < 0 || eindex < sindex) {
        Debug.entryfilter.println("Voicemail body not in expected format. Skipping.");
        return;
      }
      
      String title = "Voicemail from " + body.substring(sindex, eindex+1);
      String content = "[[ /quicktime @1 ]]";
      
      Debug.entryfilter.println(newentry.getTitle(), " -> ", title);
      Debug.entryfilter.println(body, " -> ", content);
      
      newentry.setTitle(title);
      newentry.setContent(content);
      // The new content is markup rather than prose, so the plain-text flag is cleared.
      newentry.setPlainText(false);
    } else if (newentry.getContent().indexOf("Click on the attached file to listen to your message.") > -1) {
      newentry.setContent(newentry.getContent().replace("Click on the attached file to listen to your message.", "[[/quicktime @1]]"));
    } else {
      Debug.entryfilter.println("Not voicemail. Skipping.");
    }
  }
  
  @Override
  public boolean validateConfiguration(Configuration config, PrintWriter print) {
    return false;
  }
}
