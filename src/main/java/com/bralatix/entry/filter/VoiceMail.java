/*
 * Turns voicemail notification entries into playable entries. If the title holds "[PBX]:", the
 * caller text between the two delimiters becomes the new title and the body becomes quicktime
 * markup for the first attachment. Otherwise, a fixed listen-prompt sentence in the body is
 * swapped for that markup.
 */
package com.bralatix.entry.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

/**
 * A simple filter for parsing a voicemail entry out of the plain text emails
 * sent from the office phone.
 *
 */
public class VoiceMail extends EntryFilter {
    public VoiceMail(Configuration config) {
        super(config);
    }


    private static final String START_DELIMITER = "2125550100 from ";
    private static final String END_DELIMITER = ", on ";
    /**
     * Added to the start delimiter's index so the caller text begins just past it.
     */
    private static final int START_DELIMITER_SIZE = START_DELIMITER.length();

    public void process(Context context, NewContentEntry entry) {
        Debug.entryfilter.println("VoiceMail");

        if (entry.getTitle().indexOf("[PBX]:") > -1) {
            String body = entry.getContent();
            // The body must hold both delimiters, with the start one first; otherwise the entry is
            // left as it is.
            int start = body.indexOf(START_DELIMITER) + START_DELIMITER_SIZE;
            // Only the first ", on " counts, even if the caller text itself contains one.
            int end = body.indexOf(END_DELIMITER);
            if (body.indexOf(START_DELIMITER) < 0 || end < start) {
                Debug.entryfilter.println("Voicemail body not in expected format. Skipping.");
                return;
            }
            // The end index is one past the comma, so the comma is kept: START_DELIMITER + "Bob,
            // on Mon" gives "Voicemail from Bob,".
            String newtitle = "Voicemail from " + body.substring(start, end + 1);
            String newbody = "[[ /quicktime @1 ]]";

            Debug.entryfilter.println(entry.getTitle(), " -> ", newtitle);
            Debug.entryfilter.println(body, " -> ", newbody);

            entry.setTitle(newtitle);
            entry.setContent(newbody);
            entry.setAutomaticLineWrappingActive(false);
        }
        else if (entry.getContent().indexOf("Click on the attached file to listen to your message.") > -1) {
            // Every occurrence of the sentence is replaced, not just the first.
            entry.setContent(entry.getContent().replace("Click on the attached file to listen to your message.", "[[/quicktime @1]]"));
        }
        else {
            Debug.entryfilter.println("Not voicemail. Skipping.");
        }
    }

    public boolean validateConfiguration(Configuration config, PrintWriter out) {
        return false;
    }

}
