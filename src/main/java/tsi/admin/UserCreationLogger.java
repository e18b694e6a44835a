package tsi.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogManager;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Utility to help keep a useful list of new user creations, written as comma-separated
 * records to the user creation log.
 */
public final class UserCreationLogger {

    /**
     * Name of the user creation log file.
     */
    public static final String USER_CREATION_LOG_FILE_NAME = "usercreation.log";

    /**
     * Whether user creations are written to the log.
     */
    private static volatile boolean enabled_ = true;

    private static volatile boolean initialized = false;

    /**
     * Provide access of User and User.Profile as an indexed list of column values.
     */
    private static final class UserProfileGetPropertyAt implements GetPropertyAt {
        private final String[] data;

        /**
         * Cell i holds the value of the i-th name from allPropNames(), so that set's order must
         * match COLUMN_HEADINGS. Guava's ImmutableSet keeps insertion order. A name added there
         * without a heading makes data[i] go out of bounds.
         */
        static final UserProfileGetPropertyAt createInstance(final UserDataInterpreter userData) {
            final User_ user = userData.getUser();
            final GetProperty store = userData.getPropertiesNoDefaults();
            final String[] data = new String[COLUMNS];
            data[0] = String.valueOf(user.getId());
            data[1] = user.getName();
            // The first two property names (user id and user name) are filled in above
            int i = 0;
            // Skips the first two names, userid and username, because they come from User_ rather
            // than the property store.
            for( final String propName : allPropNames() ){
                if( i >= 2 ){
                    // A property missing from the store leaves null here, which writeCell writes
                    // as an empty cell.
                    data[i] = store.getProperty(propName);
                }
                i++;
            }
            return new UserProfileGetPropertyAt(data);
        }

        private UserProfileGetPropertyAt(final String[] data){
            this.data = data;
        }

        @Override
        public final Object getPropertyAt(final int index) {
            // The index must be 0 to COLUMNS-1, that is 0 to 13 for the 14 headings.
            return data[index];
        }

        @Override
        public final boolean contains(final Object object) {
            return ArrayUtils.contains(data, object);
        }

        @Override
        public Set<Integer> getPropertyNumbers() {
            // The result holds every valid index, for example {0, 1, ..., 13}.
            return IntStream.range(0, data.length).boxed().collect(Collectors.toSet());
        }

        @Override
        public final int size() {
            return 0;
        }

        @Override
        public final boolean isEmpty() {
            return false;
        }
    }

    /**
     * Provide access of User and User.Profile as named properties.
     */
    private static final class UserProfileGetProperty implements GetProperty {
        private final User_ user;
        private final GetProperty store;

        private UserProfileGetProperty(final UserDataInterpreter userData) {
            user = userData.getUser();
            store = userData.getPropertiesNoDefaults();
        }

        @Override
        public final Set<String> getPropertyNames() {
            return allPropNames();
        }

        @Override
        public final String getProperty(final String name) {
            if( "userid".equals(name) ){
                return String.valueOf(user.getId());
            } else if( "username".equals(name) ){
                return user.getName();
            } else {
                return store.getProperty(name);
            }
        }

        @Override
        public final boolean isEmpty() {
            return false;
        }
    }

    /**
     * The order here fixes the column order of every record and must stay aligned with
     * COLUMN_HEADINGS. A new set is built on each call.
     */
    public static final Set<String> allPropNames() {
        return ImmutableSet.of(
                "userid",
                "username",
                "profile_firstname",
                "profile_lastname",
                "emails",
                "profile_jobtitle",
                "profile_org_type",
                "profile_org_name",
                "profile_org_address",
                "profile_org_city",
                "profile_org_state",
                "profile_org_postalcode",
                "profile_org_country",
                "profile_phone"
                );
    }

    /**
     * Turns logging of user creations on or off.
     */
    public static void setEnabled(final boolean enabled) {
        enabled_ = enabled;
    }

    public static boolean enabled() {
        return enabled_;
    }

    /**
     * Write newUser to the current log file.
     */
    public static final void println(final UserDataInterpreter profileInfo) {
        // Writes to the Debug.usercreation writer, the same one that receives the header.
        println(profileInfo, Debug.usercreation);
    }

    /**
     * Write the user's data as one record to the given writer.
     */
    public static final void println(final UserDataInterpreter userData,final PrintWriter pw) {
        // When disabled, nothing is written, not even an empty line.
        if( !enabled() ){ return; }
        final StringBuilder buffer = new StringBuilder();
        final GetPropertyAt profileData = UserProfileGetPropertyAt.createInstance(userData);
        for( int i = 0; i < COLUMNS; i++ ){
            // Every cell but the last gets a trailing comma, so 14 cells produce 13 commas and no
            // comma at the end of the line.
            writeCell(buffer, profileData.getPropertyAt(i), (i != LAST_COLUMN_INDEX));
        }
        pw.println(buffer);
    }

    /**
     * Initialize the log if needed.
     */
    private static final void init() {
        initialized = false;
        // The header is written only when no log file exists, so an existing log does not get a
        // second header.
        if( !logfileExists() ){
            newLogFile();
        }
    }

    /**
     * Starts a new log file with headers if none exists.
     */
    public static final void reset() {
        initialized = false;
        init();
    }

    private static final boolean logfileExists() {
        boolean exists = false;
        try {
            // Any failure here counts as "does not exist", so a header is written.
            exists = ServerAdmin.getServerDataInterpreter().getUserCreationLogFile().exists();
        }
        catch ( Exception e ) {
            Debug.logWarning(e, "Attempt to test whether user creation log file exists failed");
        }
        return exists;
    }


    /**
     * Record a cell of data in a comma-separated file.
     *
     * @param buffer - The StringBuilder buffer to write the cell data to.
     * @param writeMe - The data to write; if null, no output written
     * @param writeSeparator - If true, a comma is written to buffer.
     */
    private static final void writeCell(final StringBuilder buffer, final Object writeMe, final boolean writeSeparator) {
        // A null value still gets its separator, so later values stay in their own columns.
        if( writeMe != null ){
            buffer.append('"');
            // Embedded quotes are doubled, as CSV requires. Runs of line breaks, whitespace or '*'
            // collapse to ", ", so "a\r\nb" is written as "a, b" and each record stays on one
            // line.
            buffer.append(writeMe.toString().replaceAll("\"","\"\"").replaceAll("[\n\r\\s*]+", ", "));
            buffer.append('"');
        }
        if( writeSeparator ){
            buffer.append(',');
        }
    }

    private static final void writeHeader() {
        writeHeader(Debug.usercreation);
    }

    private static final void writeHeader(final PrintWriter pw) {
        final StringBuilder header = new StringBuilder();
        for( int i = 0; i < COLUMNS; i++ ){
            writeCell(header, COLUMN_HEADINGS[i], (i != LAST_COLUMN_INDEX));
        }
        pw.println(header);
    }

    /**
     * Column headings for the data to write. Columns correspond to the order
     * of {@link #allPropNames()}.
     */
    private static final String[] COLUMN_HEADINGS = {
        "User ID",
        "User Name",
        "First",
        "Last",
        "Emails",
        "Job Title",
        "Org Type",
        "Org Name",
        "Address",
        "City",
        "State",
        "ZIP",
        "Country",
        "Phone"
    };

    /**
     * The number of columns found in a log file (both headers and data records).
     */
    static final int COLUMNS = UserCreationLogger.COLUMN_HEADINGS.length;

    /**
     * With 14 headings this is 13, the only column written without a trailing comma.
     */
    private static final int LAST_COLUMN_INDEX = UserCreationLogger.COLUMN_HEADINGS.length -1;

    private static final void newLogFile() {
        // Write the log headers
        writeHeader();
    }


    /**
     * Archive the existing user creation log file.
     *
     * @return - the archived log file.
     */
    private static File archiveLogFile() {
        final File oldLogFile = ServerAdmin.getServerDataInterpreter().getUserCreationLogFile();
        // The archive is stamped with the current time.
        final File renamedFile = LogManager.archive(oldLogFile, new java.util.Date());
        return renamedFile;
    }

    /**
     * Triggers the log to "rotate" - archives the existing usercreation.log file and writes new headers.
     *
     * @return - the old usercreation log file, archived
     */
    public static File rotate() {
        // Archive old log file
        final File oldLogFile = archiveLogFile();
        // Create a new user creation log file
        newLogFile();
        return oldLogFile;
    }

}
