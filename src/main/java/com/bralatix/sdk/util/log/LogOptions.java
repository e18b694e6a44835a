package com.bralatix.sdk.util.log;

import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

/**
 * An abstract class represents the information needed to configure an instance of {@link LogWriter}.  There is a
 * sub-class for each type of log.
 * <p/>
 * The options hold the following properties:
 * <ul>
 * <li>The file path for the log file</li>
 * <li>The unit of time after which output to a new log file should begin</li>
 * <li>The size cap in megabytes before output to a new log file should begin</li>
 * <li>The number of days after which logs should be zipped</li>
 * <li>The number of days after which zipped log files are deleted</li>
 * </ul>
 */
public abstract class LogOptions implements ComplexProperty {
    /** Returns a copy of these options. */
    public abstract LogOptions copy();
    
    /** Returns the type to which these options apply. */
    public abstract LogType getType();
    
    /**
     * These keys are shared by loadInstance and saveInstance, so renaming one breaks reading of
     * stored settings.
     */
    public static final String ENABLED = "enabled";
    public static final String FILENAME = "filename";
    public static final String RANGE_UNIT = "rangeunit";
    public static final String AUTO_DATE = "autodate";
    public static final String MAX_SIZE_MB = "maxsizemb";
    public static final String AUTO_SIZE = "autosize";
    public static final String ZIP_DAYS = "zipdays";
    public static final String AUTO_ZIP = "autozip";
    public static final String DELETE_DAYS = "deletedays";
    public static final String AUTO_DELETE = "autodelete";
    
    /** The default unit into which time is broken for data rotation purposes. */
    public static final int DEFAULT_RANGE_UNIT = 11;
    
    /** The default size cap in MB before output to a new log file should begin. */
    public static final int DEFAULT_MAX_SIZE_MB = 50;
    
    /** The default number of days after which logs should be zipped. */
    public static final int DEFAULT_ZIP_DAYS = 7;
    
    /** The default number of days after which zipped log files are deleted. */
    public static final int DEFAULT_DELETE_DAYS = 30;
    
    private boolean enabled = false;
    private File file;
    private int rangeUnit = DEFAULT_RANGE_UNIT;
    private boolean autoDate = false;
    private int maxSizeMB = DEFAULT_MAX_SIZE_MB;
    private boolean autoSize = false;
    private int zipDays = DEFAULT_ZIP_DAYS;
    private boolean autoZip = false;
    private int deleteDays = DEFAULT_DELETE_DAYS;
    private boolean autoDelete = false;
    protected String lastError = null;
        
    protected LogOptions() { }
    
    protected LogOptions(LogOptions source) {
        this.enabled = source.enabled;
        // The File is shared, not copied; File is immutable, so sharing it is enough for copy().
        this.file = source.file;
        this.rangeUnit = source.rangeUnit;
        this.autoDate = source.autoDate;
        this.maxSizeMB = source.maxSizeMB;
        this.autoSize = source.autoSize;
        this.zipDays = source.zipDays;
        this.autoZip = source.autoZip;
        this.deleteDays = source.deleteDays;
        this.autoDelete = source.autoDelete;
        this.lastError = source.lastError;
    }
    
    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(getType());
        ret.append(":");
        ret.append(this.enabled ? "enabled" : "disabled");
        ret.append("[");
        appendBasicProps(ret);
        appendOtherProps(ret);
        ret.append("]");
        return ret.toString();
    }
    
    /**
     * Sub-classes are expected to use this together with basicHashCode so that equality and
     * hashing cover the same fields; the enabled flag and lastError are not part of either.
     */
    protected final boolean hasSameBasicOptions(LogOptions othr) {
        if (   Objects.equals(getType(), othr.getType())
            && Objects.equals(this.file, othr.file)
            && this.rangeUnit == othr.rangeUnit
            && this.autoDate == othr.autoDate
            && this.maxSizeMB == othr.maxSizeMB
            && this.autoSize == othr.autoSize
            && this.zipDays == othr.zipDays
            && this.autoZip == othr.autoZip
            && this.deleteDays == othr.deleteDays
            && this.autoDelete == othr.autoDelete) {
            return true;
        }
        return false;
    }
    
    protected final int basicHashCode() {
        int ret = Objects
            .hash( getType()
                 , this.file
                 , this.rangeUnit
                 , this.autoDate
                 , this.maxSizeMB
                 , this.autoSize
                 , this.zipDays
                 , this.autoZip
                 , this.deleteDays
                 , this.autoDelete);
        return ret;
    }
    
    /**
     * Returns an error message that provides extra information about the most recent validation failure, or
     * <code>null</code> if none was recorded.
     */
    public final String getDataError() { return this.lastError; }
    
    /** True if this log is enabled. */
    public final boolean isEnabled() { return this.enabled; }
    
    /** Returns the log file, or <code>null</code> if not set. */
    public final File getFile() { return this.file; }
    
    /**
     * Returns the unit into which time is broken for data rotation purposes.  See <code>StandardDateRange</code> for
     * potential values.
     * @return The value, which is -1 if date rotation is disabled.
     */
    public final int getRangeUnit() { return this.rangeUnit; }
    
    /**
     * If true, {@link LogWriter} begins output to a new log file once the time of a message passes
     * {@link #getNextRotation(Date)}.  If rotation is not being performed, {@link LogWriter} becomes a simple append
     * to file capability (no date logic).
     */
    public final boolean getAutoDate() { return this.autoDate; }
    
    /** Returns the maximum size that a file may reach in bytes before output to a new log file should begin. */
    public final int getMaxSizeBytes() {
        // A cap of zero or below means no limit, and any value above 2047 MB would overflow an int
        // once multiplied, so both map to Integer.MAX_VALUE.
        if (this.maxSizeMB <= 0 || this.maxSizeMB > Integer.MAX_VALUE/(1024*1024)) { return Integer.MAX_VALUE; }
        // Example: 50 MB gives 50*1024*1024 = 52428800 bytes.
        return this.maxSizeMB*1024*1024;
    }
    
    /**
     * Returns the size cap in megabytes before output to a new log file should begin.
     * 
     * @return zero or a negative number if there should be no cap, otherwise the cap in megabytes
     */
    public final int getMaxSizeMB() { return this.maxSizeMB; }
    
    /**
     * @return if true, commence logging to a new file when size exceeds max.
     */
    public final boolean getAutoSize() { return this.autoSize; }
    
    /**
     * Returns the number of days after which logs should be zipped.
     * 
     * @return the number of days as described
     */
    public final int getZipDays() { return this.zipDays; }
    
    /** Zip files matching the configured path */
    public final boolean getAutoZip() { return this.autoZip; }
    
    /**
     * Returns the number of days after which zipped log files are deleted.
     * 
     * @return the number of days as described
     */
    public final int getDeleteDays() { return this.deleteDays; }
    
    /** Delete files matching the configured path and age */
    public final boolean getAutoDelete() { return this.autoDelete; }
    
    /** If true, the LogWriter should print a preceding style tag to this stream */
    public boolean printPrefix() { return true; }
    
    /**
     * Returns the next date at which a log rotation should be done based on the given date, or <code>null</code> if
     * date rotation is turned off.
     * 
     * @see #getRangeUnit()
     * @see StandardDateRange
     */
    public final Date getNextRotation(Date today) {
        // -1 is the only value treated as disabled; any other value is handed to StandardDateRange
        // as a unit.
        if (this.rangeUnit == -1) { return null; }
        StandardDateRange now = new StandardDateRange(today, this.rangeUnit, TimeZone.getDefault());
        GregorianCalendar gcal = new GregorianCalendar(TimeZone.getDefault());
        // The rotation point is one second past the end of the current range with milliseconds
        // cleared, which is the start of the next range when the range ends on a whole second.
        gcal.setTime(now.getEndDate());
        gcal.add(Calendar.SECOND, 1);
        gcal.set(Calendar.MILLISECOND, 0);
        return gcal.getTime();
    }
    
    /**
     * Validates and loads the options into this instance from the given properties.  Call {@link #getDataError()}
     * for details when validation fails.
     * 
     * @param props where to read the properties from
     * @return false if the file path is missing or invalid
     */
    @Override
    public boolean loadInstance(GetProperty props) {
        boolean ret = true;
        // The file is read first so that the error for a missing or invalid path is recorded
        // before the other fields are loaded.
        this.file = SimpleProperties.loadSystemFile(props, FILENAME, null);
        if (this.file == null) {
            this.lastError = "No file path was specified.";
            ret = false;
        } else {
            try {
                if (this.file.exists()) {
                    if (this.file.isDirectory()) {
                        this.lastError = "The path '"+this.file+"' refers to an existing directory.";
                        ret = false;
                    }
                } else {
                    File containingDirectory = this.file.getParentFile();
                    // A missing parent directory only records an error message and still returns
                    // true, so the load counts as valid; a file with no parent is resolved
                    // against the current directory and is not checked here.
                    if (containingDirectory != null && !containingDirectory.exists()) {
                        this.lastError = "The containing directory "+containingDirectory+" does not exist.";
                    }
                }
            } catch (SecurityException se) {
                this.lastError = "Unexpected error validating the file "+this.file+": "+se.getMessage();
                ret = false;
                Debug.logWarning(Debug.file, se, "Unexpected error validating log options target file "+this.file);
            }
        }
        // The other fields are loaded even when the path check has failed, so the instance is
        // fully populated either way.
        this.enabled = SimpleProperties.loadBoolean(props, ENABLED);
        // Numeric fields keep their current value as the default when the property is absent,
        // while the booleans are loaded without a default.
        this.rangeUnit = SimpleProperties.loadInt(props, RANGE_UNIT, this.rangeUnit);
        this.maxSizeMB = SimpleProperties.loadInt(props, MAX_SIZE_MB, this.maxSizeMB);
        this.zipDays = SimpleProperties.loadInt(props, ZIP_DAYS, this.zipDays);
        this.deleteDays = SimpleProperties.loadInt(props, DELETE_DAYS, this.deleteDays);
        this.autoDate = SimpleProperties.loadBoolean(props, AUTO_DATE);
        this.autoSize = SimpleProperties.loadBoolean(props, AUTO_SIZE);
        this.autoZip = SimpleProperties.loadBoolean(props, AUTO_ZIP);
        this.autoDelete = SimpleProperties.loadBoolean(props, AUTO_DELETE);
        return ret;
    }

    @Override
    public void saveInstance(GetPutProperty props) {
        SimpleProperties.saveBoolean(props, ENABLED, this.enabled);
        SimpleProperties.saveSystemFile(props, FILENAME, this.file);
        SimpleProperties.saveInt(props, RANGE_UNIT, this.rangeUnit);
        SimpleProperties.saveInt(props, MAX_SIZE_MB, this.maxSizeMB);
        SimpleProperties.saveInt(props, ZIP_DAYS, this.zipDays);
        SimpleProperties.saveInt(props, DELETE_DAYS, this.deleteDays);
        SimpleProperties.saveBoolean(props, AUTO_DATE, this.autoDate);
        SimpleProperties.saveBoolean(props, AUTO_SIZE, this.autoSize);
        SimpleProperties.saveBoolean(props, AUTO_ZIP, this.autoZip);
        SimpleProperties.saveBoolean(props, AUTO_DELETE, this.autoDelete);
    }
    
    /** Dumps debugging information about this class to STDERR. */
    public void dump() {
        System.err.println("----------------------------------------");
        System.err.println("type:       "+getType());
        System.err.println("enabled:    "+this.enabled);
        System.err.println("filepath:   "+this.file);
        System.err.println("rangeUnit:  "+this.rangeUnit+" ("+this.autoDate+")");
        System.err.println("maxSizeMB:  "+this.maxSizeMB+" ("+this.autoSize+")");
        System.err.println("zipDays:    "+this.zipDays+" ("+this.autoZip+")");
        System.err.println("deleteDays: "+this.deleteDays+" ("+this.autoDelete+")");
        System.err.println("----------------------------------------");
    }
    
    protected void appendBasicProps(StringBuilder ret) {
        ret.append(this.file);
        ret.append(";rangeUnit:");
        ret.append(this.rangeUnit);
        ret.append("(");
        ret.append(this.autoDate);
        ret.append(");");
        ret.append("maxSizeMB:");
        ret.append(this.maxSizeMB);
        ret.append("(");
        ret.append(this.autoSize);
        ret.append(");");
        ret.append("zipDays:");
        ret.append(this.zipDays);
        ret.append("(");
        ret.append(this.autoZip);
        ret.append(");");
        ret.append("deleteDays:");
        ret.append(this.deleteDays);
        ret.append("(");
        ret.append(this.autoDelete);
        ret.append(");");
    }
    
    protected void appendOtherProps(StringBuilder ret) { }
}
