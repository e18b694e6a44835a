/*
 * Writes one comma-separated row per newly created user to a log through a PrintWriter, plus a
 * header row of column titles when the log file is missing or after rotate archives it. Each row
 * reads COLUMNS values by index from the profile wrapper and passes each through writeCell, the
 * same routine the header uses, so rows and header share quoting and layout. A volatile static
 * flag lets any thread switch row logging off.
 */
package tsi.admin;

import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogManager;

import core.traction.journal.atom.data.UserDataInterpreter;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

public final class UserCreationLogger {

    public static final String USER_CREATION_LOG_FILE_NAME = "usercreation.log";

    /**
     * The position of each heading fixes the property index println reads for that column.
     */
    protected final static String[] COLUMN_HEADINGS = { "User ID", "User Name", "First", "Last", "Emails", "Job Title", "Org Type", "Org Name", "Address", "City", "State", "ZIP", "Country", "Phone" };

    protected final static int COLUMNS = COLUMN_HEADINGS.length;

    /**
     * The last cell gets no trailing separator, so a 14-column row holds 13 commas.
     */
    protected final static int LAST_COLUMN_INDEX = COLUMN_HEADINGS.length - 1;

    protected final static char SEPARATOR = ',';

    protected volatile static boolean enabled_ = true;

    protected volatile static boolean initialized = false;

    public static void setEnabled(boolean enabled) {
        enabled_ = enabled;
    }
    
    public static boolean enabled() {
        return enabled_;
    }

    /**
     * Write a profile entry to the user creation logfile.
     *
     * @param profileInfo
     */
    public final static void println(final UserDataInterpreter profileInfo) {
        println(profileInfo, Debug.usercreation);
    }

    public final static void println(final UserDataInterpreter profileInfo, final PrintWriter pw) {
        if (!enabled())
            return;

        final StringBuilder buffer = new StringBuilder();
        final GetPropertyAt profileData = new UserProfile(profileInfo);

        // Property index i must line up with heading i.
        for (int i = 0; i < COLUMNS; i++)
            writeCell(buffer, profileData.getPropertyAt(i), i != LAST_COLUMN_INDEX);

        pw.println(buffer);
    }

    /**
     * Initialize the user creation log file.
     */
    protected final static void init() {
        initialized = false;

        // logfileExists returns false on any exception, so a failed check also leads to a new
        // header being written.
        if (!logfileExists())
            newLogFile();
    }

    public final static void reset() {
        initialized = false;

        init();
    }

    protected final static boolean logfileExists() {
        try {
            return ServerAdmin.getServerDataInterpreter().getUserCreationLogFile().exists();
        } catch (final Exception e) {
            Debug.logWarning(e, "Attempt to test whether user creation log file exists failed");
            return false;
        }
    }

    /**
     * Non-null values are wrapped in quotes, with inner quotes doubled and each run of line breaks
     * or whitespace turned into ", " so a record stays on one line; for example, a "b" becomes "a,
     * ""b""". A null leaves the cell empty but still gets its separator.
     */
    protected final static void writeCell(final StringBuilder buffer, final Object writeMe, final boolean writeSeparator) {
        if (writeMe != null) {
            buffer.append('"');
            buffer.append(writeMe.toString().replaceAll("\"", "\"\"").replaceAll("[\n\r\\s*]+", ", "));
            buffer.append('"');
        }

        if (writeSeparator)
            buffer.append(SEPARATOR);
    }

    protected final static void writeHeader() {
        writeHeader(Debug.usercreation);
    }

    protected final static void writeHeader(final PrintWriter pw) {
        final StringBuilder header = new StringBuilder();

        for (int i = 0; i < COLUMNS; i++)
            writeCell(header, COLUMN_HEADINGS[i], i != LAST_COLUMN_INDEX);

        pw.println(header);
    }

    protected final static void newLogFile() {
        writeHeader();
    }

    /**
     * Archive the user creation logfile.
     */
    protected static File archiveLogFile() {
        return LogManager.archive(ServerAdmin.getServerDataInterpreter().getUserCreationLogFile(), new Date());
    }

    /**
     * Archives the current file first, then writes a fresh header, and returns the File that
     * LogManager.archive gave back.
     */
    public static File rotate() {
        final File old = archiveLogFile();
        newLogFile();
        return old;
    }
}
