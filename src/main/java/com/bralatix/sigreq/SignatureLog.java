/*
 * Writes one CSV row for each signature entry to a log file under the system's mapped "logs"
 * folder, and can delete that file. A caller passes an entry to log, which builds the row values
 * first and then, while holding the writer's lock, writes the heading row if the file does not
 * exist yet, followed by the data row. Each value goes through safeCsv before the values are
 * joined with commas. The same lock guards delete, so a deletion cannot fall between the existence
 * check and the writes of a log call.
 */
package com.bralatix.sigreq;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogWriter;
import com.bralatix.sdk.util.log.OtherLogOptions;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public final class SignatureLog {
    
    private static final String LOG_FILE_PATH =
            "logs" + File.separator + "signatures.csv";
    
    /**
     * Column order must match the order in which getSignatureLogLineValues adds its values, since
     * rows carry no names.
     */
    private static final String[] LOG_FILE_COLUMN_HEADINGS = {"Date",
            "User ID",
            "User Name",
            "User Display Name",
            "User Security Principal",
            "Signature Requirement",
            "Document",
    };
    
    /**
     * Null becomes an empty field; any value holding whitespace (newlines included, because of
     * (?s)), a comma or a double quote is wrapped in quotes with inner quotes doubled, so a"b c is
     * written as "a""b c".
     */
    private static final String safeCsv(String val) {
        if (val == null) {
            return "";
        }
        else if (val.matches("(?s).*[\\s,\"].*")) {
            // quote the value, doubling any embedded quotes
            return '"' + val.replace("\"", "\"\"") + '"';
        }
        else {
            return val;
        }
    }
    
    private static final OtherLogOptions getLogOptions() {
        return OtherLogOptions.createInstanceForCustomLogFile(
                "sigreq", Engine.config.getMappedSystemFile(LOG_FILE_PATH),
                true);
    }
    
    private static final PrintWriter createLogWriter() {
        final OtherLogOptions logOptions = getLogOptions();
        // Prefix printing is turned off so each line holds only the CSV row.
        logOptions.setPrintPrefix(false);
        
        final LogWriter lw = new LogWriter(logOptions);
        return new PrintWriter(lw);
    }
    
    private static final DateFormat createDateFormat() {
        final DateFormat ret = DateFormats.getTimeStampFormat();
        // Timestamps are rendered in GMT so rows match whatever the server's time zone is.
        ret.setTimeZone(TimeZone.getTimeZone("GMT"));
        return ret;
    }
    
    private final PrintWriter logWriter = createLogWriter();
    private final DateFormat dateFormat = createDateFormat();
    
    /**
     * The path is resolved again on each call rather than cached.
     */
    private final File logFile() {
        return Engine.config.getMappedSystemFile(LOG_FILE_PATH);
    }

    /**
     * Row values are built outside the lock, so only the file check and the writes are serialized.
     */
    public final void log(Entry signatureEntry) throws IOException {
        final Iterable<String> values = getSignatureLogLineValues(signatureEntry);
        
        synchronized (logWriter) {
            // The heading row is written only when the file is absent, so it appears once at the
            // top of a new or just-deleted file.
            if (!logFile().exists()) {
                logCsv(Arrays.asList(LOG_FILE_COLUMN_HEADINGS));
            }
            
            logCsv(values);
        }
    }

    public final void delete() {

        final File lf = logFile();
        boolean success;
        synchronized (logWriter) {
            // A missing file counts as a successful delete; only a failed delete of an existing
            // file logs a warning.
            if (lf.exists()) {
                success = lf.delete();
            }
            else {
                success = true;
            }
        }
        
        if (!success) {
            Debug.logWarning("Unable to delete the log file " + lf);
        }
    }
    
    private final void logCsv(Iterable<String> values)
            throws IOException {
        // An empty iterable writes nothing at all, not even a blank line.
        final Iterator<String> iter = values.iterator();
        if (iter.hasNext()) {
            final StringBuilder ret = new StringBuilder();
            ret.append(safeCsv(iter.next()));
            while (iter.hasNext()) {
                ret.append(",");
                ret.append(safeCsv(iter.next()));
            }
            
            logWriter.println(ret.toString());
        }
    }
    
    private final Iterable<String> getSignatureLogLineValues(Entry entry) {
        final List<String> ret = new ArrayList<>();
        // DateFormat instances are not synchronized, and this one is shared by every call on the
        // instance, so formatting is locked.
        synchronized(dateFormat) {
            ret.add(dateFormat.format(entry.getDate()));
        }
        
        final User author = entry.getAuthor();
        ret.add(String.valueOf(author.getId()));
        ret.add(author.getName());
        ret.add(author.getDisplayName());
        // The author must be a User_ here, otherwise the cast throws ClassCastException.
        ret.add(((User_)author).getPrincipalImpl().getEncoding());
        
        final Reference sigReq =
                SignatureRequirementUtil.getSignatureRequirementForSignature(entry);
        // A missing requirement or document still adds an empty value, so every row keeps all
        // seven columns.
        if (sigReq == null) {
            ret.add("");
        }
        else {
            ret.add(sigReq.getTractionId().removeItem().getName());
        }
        
        final TractionId targetDocumentVersion =
                SignatureRequirementUtil.getSignedDocumentId(entry);
        if (targetDocumentVersion == null) {
            ret.add("");
        }
        else {
            ret.add(targetDocumentVersion.getName());
        }
        
        return ret;
    }
}
