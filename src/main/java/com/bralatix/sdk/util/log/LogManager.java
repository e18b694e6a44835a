package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Provides static methods that are useful when working with logs.
 */
public final class LogManager {
    private LogManager() { }
    
    /**
     * Given a log file, renames to a unique name using the given date and the default archive date stamp format.
     * If the rename cannot be performed, a warning message is printed and <code>null</code> is returned.
     * <p/>
     * The new name is the log name followed by '-', the date stamp, '-', a three digit index and the extension.  If
     * that file already exists (a previous log was archived), then the next index is tried, and so on.
     * 
     * @param logFile the log file to archive
     * @param now the date of the log message being written now
     * @return the archive file or <code>null</code> if the rename failed
     */
    public static final File archive(File logFile, Date now) {
        return archive(logFile, now, DateFormats.getDefaultArchiveLogFileNameDateStampFormat());
    }
    
    /**
     * Given a log file, renames to a unique name using the given date format.  If the rename cannot be performed, a
     * warning message is printed and <code>null</code> is returned.
     * <p/>
     * The new name is the log name followed by '-', the date stamp, '-', a three digit index and the extension.  If
     * that file already exists (a previous log was archived), then the next index is tried, and so on.
     * 
     * @param logFile the log file to archive
     * @param now the date of the log message being written now
     * @param sdf the date stamp format
     * @return the archive file or <code>null</code> if the rename failed
     */
    public static final File archive(File logFile, Date now, DateFormat sdf) {
        // The archive name is chosen before the move, so another process creating the same name in
        // between makes the move fail or clash; on failure null is returned and the log file stays
        // in place.
        File newFile = getNewArchiveFile(logFile, now, sdf);
        boolean moved;
        try {
            moved = JavaFileUtil.move(logFile, newFile);
        } catch (IOException e) {
            moved = false;
        }
        if (!moved) {
            // Failures are only logged as a warning, so callers must check for null instead of
            // catching an exception.
            Debug.logWarning(Debug.file, "Failed to archive log file "+(logFile));
            newFile = null;
        }
        return newFile;
    }
    
    /** Returns the next unique archive file in the series for the given date stamp. */
    public static final File getNewArchiveFile(File logFile, Date now, DateFormat sdf) {
        // The extension is split off at the last dot of the whole absolute path, so a dot in a
        // directory name with an extensionless file name splits the path inside the directory
        // part.
        String baseAbsolutePath = logFile.getAbsolutePath();
        int indexOfDot = baseAbsolutePath.lastIndexOf('.');
        String ext = "";
        if (indexOfDot != -1) {
            ext = baseAbsolutePath.substring(indexOfDot);
            baseAbsolutePath = baseAbsolutePath.substring(0, indexOfDot);
        }
        // The stamp is lowercased so names built from formats with month or day names stay
        // consistent in case.
        String dateStamp = sdf.format(now).toLowerCase();
        // Example: "/logs/server.log" on a stamp "20240105" gives the base
        // "/logs/server-20240105-", and the first free index then gives
        // "/logs/server-20240105-001.log".
        baseAbsolutePath = baseAbsolutePath+"-"+dateStamp+"-";
        baseAbsolutePath = addIndex(baseAbsolutePath, ext);
        File ret = new File(baseAbsolutePath);
        return ret;
    }
    
    /** Returns the first path of the form base + index + extension that does not exist yet, starting at index 1. */
    private static final String addIndex(String baseAbsolutePath, String ext) {
        // The loop has no upper bound; it stops only at the first index whose file does not exist,
        // so many archives on one date make each call slower.
        for (int i=1; true; i++) {
            String guess = baseAbsolutePath+pad(i)+ext;
            File guessF = new File(guess);
            if (!guessF.exists()) { return guess; }
        }
    }
    
    /** Left pads the given integer (sequence number) to 3 digits. */
    private static final String pad(int i) {
        if (i < 10) { return "00"+i; }
        if (i < 100) { return "0"+i; }
        // Indexes of 1000 or more are not padded and come out with four or more digits.
        return String.valueOf(i);
    }
    
    /**
     * Returns the 'quantity' most recent archived files for the given log file, or the empty array, sorted by the
     * date and index encoded in their names.
     * 
     * @param logFile the log file
     * @param quantity limit the return value to this many files
     * @return the recent files as described
     */
    public static final File[] getArchivedFiles(File logFile, int quantity) {
        // A null file, a file without a parent, or an unreadable directory all yield an empty
        // array rather than null.
        if (logFile == null) { return new File[]{}; }
        String name = JavaFileUtil.stripExtension(logFile.getName());
        String extension = JavaFileUtil.getExtension(logFile.getName(), "");
        RecentFilter ff = new RecentFilter(name, extension);
        File containingDirectory = logFile.getParentFile();
        if (containingDirectory == null) { return new File[]{}; }
        File[] ret = containingDirectory.listFiles(ff);
        if (ret == null) { return new File[]{}; }
        // The false flag and the name and extension go to the comparator, which orders by the
        // stamp and index encoded in the name.
        Arrays.sort(ret, new SortByEncodedDateAndIndex(false, name, extension));
        // A quantity at or above the match count returns every match; a negative quantity makes
        // copyOfRange throw.
        if (quantity >= ret.length) { return ret; }
        ret = Arrays.copyOfRange(ret, 0, quantity);
        return ret;
    }
    
    /** The former name of {@link #getArchivedFiles(File, int)}. */
    public static final File[] getRecentFiles(File logFile, int quantity) {
        return getArchivedFiles(logFile, quantity);
    }
    
    /**
     * Given a recent file (i.e. a log with a date stamp and index encoded) and a log file name, extract and return
     * the YYYYMMDD date stamp encoded in the file name.  Returns <code>Integer.MIN_VALUE</code> if the name has no
     * dash after the log name, and 0 if the date stamp cannot be read.
     * 
     * @param recentFile the recent file, or null
     * @param name the encoding log file name
     * @param extension the encoding log file extension
     * @return the YYYYMMDD date stamp as described
     */
    public static final int getYYYYMMDDFromName(File recentFile, String name, String extension) {
        try {
            String recentFileName = recentFile.getName();
            // The log name is assumed to be a prefix of the file name; its length is simply
            // skipped without checking.
            String afterName = recentFileName.substring(name.length());
            int yyyymmddStart = afterName.indexOf('-');
            if (yyyymmddStart == -1) { return Integer.MIN_VALUE; }
            // Example: for name "server" and file "server-20240105-003.log", afterName is
            // "-20240105-003.log", giving the text between the first two dashes, "20240105".
            int yyyymmddEnd = afterName.indexOf('-', yyyymmddStart+1);
            // With no second dash the end index is -1, substring throws, and the catch returns 0.
            String yyyymmddStr = afterName.substring(yyyymmddStart+1, yyyymmddEnd);
            int ret = NativeTypeConversion.string2int(yyyymmddStr, 0);
            return ret;
        } catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * Given a recent file (i.e. a log with a date stamp and index encoded) and a log file name, extract and return
     * the serial number encoded in the file name.  If no serial number is encoded, returns 0.
     * 
     * @param recentFile the recent file, or null
     * @param name the encoding log file name
     * @param extension the encoding log file extension
     * @return the serial number
     */
    public static final int getSerialNumberFromName(File recentFile, String name, String extension) {
        try {
            String recentFileName = recentFile.getName();
            String afterName = recentFileName.substring(name.length());
            // The last dash comes before the index and the last dot before the extension, so
            // "-20240105-003.log" gives "003", read as 3.
            int serialStart = afterName.lastIndexOf('-');
            if (serialStart == -1) { return 0; }
            int serialEnd = afterName.lastIndexOf('.');
            String serialStr = afterName.substring(serialStart+1, serialEnd);
            int ret = NativeTypeConversion.string2int(serialStr, 0);
            return ret;
        } catch (Exception ex) {
            return 0;
        }
    }
}
