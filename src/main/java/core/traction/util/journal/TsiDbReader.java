package core.traction.util.journal;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.PasswordField;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.TsiDbUserInfo;
import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.atom.TsiDbTractionId;
import tsi.config.ConfigurationManager;
import tsi.journal.servio;
import tsi.pagenamehistory;
import tsi.pump.AttachRec;
import tsi.pump.Inflator;
import tsi.pump.MultiRecatRec;
import tsi.pump.SingleRecatRec;
import tsi.rs.RsAtomStringMapper;
import tsi.rs.RsEntrySpec;
import tsi.rs.RsMediaData;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.RsStringMapper;
import tsi.sdk.token.MediaForHtml;
import tsi.util.MediaTokenMigration;
import tsi.view.URLgen;
import tsi.view.URLspec;

/**
 * Traction journal reader superclass.
 */
public abstract class TsiDbReader<A extends AdmRecordDetails, M extends MsgRecordDetails<?>, S extends Stats> {
  /**
   * Project flags
   */
  public static final int PROJ_INACTIVE = 0x0001;
  public static final int PROJ_VIEW_DISABLED = 0x0002;
  public static final int PROJ_ENTRY_DISABLED = 0x0004;  
  /**
   * Publishing related fields
   */
  public static final int PROJ_ALLOWPUBLISH = 0x0008;
  /**
   * The shift equals the bit position of PROJ_ALLOWPUBLISH (0x0008 is 1 << 3), so shifting by 3
   * moves the publish field down to bit 0.
   */
  public static final int PROJ_ALLOWPUBLISH_SHIFT = 3;
  public static final int PROJ_ALLOWPUBLISH_1 = 0x0010;
  public static final int PROJ_ALLOWPUBLISH_2 = 0x0020;
  /**
   * This mask is the union of the three publish bits: 0x0008 | 0x0010 | 0x0020 = 0x0038.
   */
  public static final int PROJ_ALLOWPUBLISH_BITS = 0x0038;

  /**
   * If true, fix missing label issues,
   * inserting the missing labels
   */
  private final boolean fixcats;
  /**
   * If true, check that labels referenced
   * by entries actually exist.
   */
  private final boolean checkcats;
  
  /**
   * Position (record number) in the processed journal file.
   */
  private long pos = 1;

  /**
   * Time the export process started.
   */
  private long processStartTime = -1;
  /**
   * Pointer to the file position where we stopped processing,
   * assuming all goes well.
   */
  private long filePointer = -1;
  /**
   * Whether the reader is currently in the middle of handling a record.
   */
  private boolean inRecord = false;
  /**
   * Supplied file handle of Journal.db.
   */
  private BufferedRandomAccessFile journalFile;

  /**
   * The writer to send output to.
   * <p>
   * This is not the same as the log, so do NOT write debug or 
   * error information to this stream!
   */
  protected PrintWriter out;
  /**
   * URL specification used for rapid selector processing.
   */
  private URLspec urlspec;
  /**
   * The RsStringMapper that can be used to convert ids
   * to generic rapid-selection statements.
   */
  private RsStringMapper mapper;
  /**
   * The hash table used to map label ids to label names.
   */
  private final Hashtable<Integer, String> cats = new Hashtable<>();

  /**
   * High-level details of the current administration record
   * being processed.
   */
  protected final A currentAdminRecordDetails = createAdmRecordDetails();
  /**
   * High-level details of the current entry (or message) record
   * being processed.
   */
  protected final M currentEntryDetails = createMsgRecordDetails();
  /**
   * High-level details of the current message being processed.
   * <p>
   * This field is set when entering a record and can either refer 
   * to {@link #currentAdminRecordDetails} or 
   * {@link #currentEntryDetails}, depending on which type of record 
   * we are currently in.
   */
  private RecordDetails currentRecordDetails;
    
  /**
   * Export statistics.
   */
  protected final S stats;
  /**
   * Journal info object describing this file-based Traction 
   * installation.
   */
  protected final TsiDbFileJournalInfo ji;
  /**
   * Whether we are operating in test mode.
   */
  protected final boolean testMode;
  
  /**
   * Does the current entry record have any start-item tokens?
   */
  private boolean entryHasStartItemTokens = false;
  /**
   * Whether to ignore the next whitespace text token found
   * in the current entry.
   */
  private boolean ignoreNextRawW = false;
  
  /**
   * The reader's log.
   */
  public final TsiDbReaderLog log;
  /**
   * Traction journal reader data, tracking progress
   * and import artifacts between imports. 
   */
  protected final TsiDbReaderData data;
  private final URLgen urlgen;
    
  /**
   * Create a new reader.
   * <p> 
   * This needs a lot of parameters:
   * @param readerDataFilePath File path to a reader data file
   * from a previous exports.  If not provided, a fresh reader data
   * record will be initialized and a new one saved at the end of
   * this export.
   * @param fixcats If true, fixes issues with not-yet created labels
   * that are referenced.
   * @param checkcats If true, checks references to labels
   * for issues and logs issues.
   * @param testMode If true, caused unexpected issues to be logged 
   * as warnings.
   */
  public TsiDbReader(final String readerDataFilePath, final boolean fixcats, final boolean checkcats, final boolean testMode, final URLgen urlgen) {
    // Only file-based journal info is accepted, because the reader opens Journal.db under the
    // supplied path of that installation.
    final JournalInfo<?> curDb = ServerAdmin.getJournalInfo();
    if (!(curDb instanceof TsiDbFileJournalInfo)) {
      throw new TractionRuntimeException("This works for Traction TeamPage journals only.", 0);
    }
    this.ji = (TsiDbFileJournalInfo)curDb;
    this.fixcats = fixcats;
    this.checkcats = checkcats;
    this.testMode = testMode;
    // Initialize logs
    this.log = new TsiDbReaderLog(this);
    // Initialize stats
    this.stats = createStats();
    // Initialize other fields
    this.data = initReaderData(readerDataFilePath);
    // The URL generator must be set before any error handling runs, since closing the log file
    // builds a link to it through this generator.
    this.urlgen = urlgen;
    // Open the journal file and seek to the start position
    preProcess();
  }
    
  /**
   * Load or initialize the reader data.
   * @param readerDataFilePath File path to a reader data file
   * from a previous exports.  If not provided, a fresh reader data
   * record will be initialized and a new one saved at the end of
   * this export.
   * @return A fully initialized reader data object.
   * @see {@link #data}
   */
  private final TsiDbReaderData initReaderData(final String readerDataFilePath) {
    // A blank or null path means a fresh export, so the read starts at the beginning of the
    // journal file.
    if (StringUtils.isBlank(readerDataFilePath)) {
      return new TsiDbReaderData();
    } else {
      try {
        final File readerDataFile = new File(readerDataFilePath);
        final TsiDbReaderData restored = TsiDbReaderData.loadFromFile(readerDataFile, this.log);
        this.log.status.println("Restored reader data from file ", readerDataFile);
        return restored;
      } catch (Exception e) {
        e.printStackTrace(Debug.log);
        // A reader data file that is given but cannot be loaded stops construction, rather than
        // silently starting over from the beginning.
        throw new RuntimeException(e);
      }
    }
  }
  
  /**
   * Get a human-readable text name for use in debug output.
   */
  protected abstract String debugIn();
    
  /**
   * Get a human-readable text name for use in common output.
   */
  public abstract String getName();
  
  /**
   * Create a new instance of a subclass of administration 
   * record details for use in this reader.
   */
  protected abstract A createAdmRecordDetails();
  
  /**
   * Create a new instance of a subclass of message record
   * details for use in this reader.
   */
  protected abstract M createMsgRecordDetails();
  
  /**
   * Create a new instance of a subclass of statistics
   * for use in this reader.
   */
  protected abstract S createStats();
  
  /**
   * Perform pre-processing work that must occur before
   * export work.  This is called automatically by the 
   * superclass when the reader has been constructed.
   */
  private final void preProcess() {
    // Prepare file
    try {
      // The journal file has to be open before seeking, and a failed open ends construction before
      // any reader data is captured.
      openJournalFile();
    } catch (IOException e) {
      e.printStackTrace(Debug.log);
      throw new TractionRuntimeException("Cannot open the journal file!");
    }
    try {
      seekInJournalFile();
    } catch (IOException e) {
      // Once the file is open, a failed seek goes through the error path, so the file and the log
      // are closed before the exception leaves.
      fireError();
      e.printStackTrace(Debug.log);
      throw new TractionRuntimeException("Cannot seek in the journal file!");
    }

  }
  
  /**
   * Process the journal file.
   */
  public final void process(final PrintWriter useWriter, final URLspec useUrlspec) throws IOException {    
    // Prepare and start
    fireStartProcess(useWriter, useUrlspec);
    // Run through file
    try {
      // Every exception from the read loop is turned into a TractionRuntimeException that carries
      // the file offset, position and record. The normal end of the file does not reach here,
      // because process_ handles the EOFException itself.
      process_();
    } catch (Exception e) {
      // Do this immediately so log data is flushed
      try {
        // Error cleanup runs first so the log is flushed and closed. Any failure during cleanup is
        // ignored so the original cause is the one reported.
        fireError();
      } catch (Exception e1) {
        // Don't care
      }
      throw createProcessException(e);
    }
    // Success tasks
    try {
      fireSuccess();
    } catch (Exception e) {
      e.printStackTrace(Debug.log);
      throw createSuccessException(e);
    }
  }
  
  /**
   * Get ready to start journal file processing.
   * @param useWriter The writer to use.
   */
  private final void fireStartProcess(final PrintWriter useWriter, final URLspec useUrlspec) throws IOException {
    // Reset file pointer
    this.filePointer = journalFile.getFilePointer();
    // Handle writers
    log.removeWriter(out);
    // The log writes to the output writer, so the previous writer is detached before it is
    // replaced. Otherwise log output would go to both writers.
    out = useWriter;
    this.urlspec = useUrlspec;
    // Get ready to start
    this.pos = 1;
    // The writer is attached after the start state is reset, so start status lines also reach the
    // output.
    log.addWriter(out);
    // Do status start
    this.processStartTime = System.currentTimeMillis();
    // log
    logStartStatus();
    onStartProcess();
  }
  
  /**
   * Hook method for handling specialized start processing.
   * This is called automatically during {@link #fireStartProcess()}.
   */
  protected abstract void onStartProcess();
  
  /**
   * Indicate an error occurred.  Do what is absolutely necessary
   * to finish processing due to an error.
   */
  protected final void fireError() {
    // An error run passes true, so the seek position and the reader data file are not saved. The
    // next run therefore resumes from the last successfully saved position.
    captureReaderData(true);
    // Close file
    closeFile();
    onError();    
    // The log file is reported and closed last, after the subclass error hook has had a chance to
    // write to it.
    reportAndCloseLogFile();
  }
  
  /**
   * Hook method for handling specialized error processing.
   * This is called automatically during {@link #fireError()}.
   */
  protected abstract void onError();
  
  /**
   * Report log file and close the log file.  Also report
   * location on the output writer.
   */
  private final void reportAndCloseLogFile() {
    // Don't close out, we don't know about its lifecycle!
    // Report and close log file
    try {
      final String logFilePath = log.getLogFilePath();
      final String logUrl = this.urlgen.localFile(new File(logFilePath));
      // This link goes to the output writer, not the log. The writer itself is left open because
      // its owner is the caller.
      out.println("The complete log file for this operation is located at <a href=\"" + logUrl + "\" target=\"_blank\">" + logFilePath  + "</a>");
    } catch (Exception e) {
      Debug.logError(e, "Failed to finish log file " + log);
    }
    // The log is closed even when building or printing the link fails.
    IOUtil.close(this.log);
  }

  /**
   * Indicate successful processing of the entire journal file.
   */
  private final void fireSuccess() throws Exception {
    // A successful run records the current file pointer as the next seek position and saves the
    // reader data, so the next export resumes after the last record read.
    captureReaderData(false);
    // Close file
    closeFile();
    // The success status is logged before the subclass hook and the statistics, and all of them
    // come before the log is closed.
    logSuccessStatus();
    try {
      onSuccess();
      logStats();    
    } finally {
      reportAndCloseLogFile();
    }
  }
  
  /**
   * Hook method for handling specialized success processing.
   * This is called automatically during {@link #fireSuccess()}.
   */
  protected abstract void onSuccess() throws Exception;
  
  /**
   * Close journal file.
   */
  private final void closeFile() {
    // The journal file is opened once in the constructor and closed on both the success and the
    // error path, so each reader instance can be processed only once.
    IOUtil.close(this.journalFile);
  }

  /**
   * Open the Journal.db file
   */
  private final void openJournalFile() throws IOException {
    // Journal.db is opened read-only.
    this.journalFile = new BufferedRandomAccessFile(this.ji.getSuppliedPath() + File.separator + "Journal.db", "r");
  }

  /**
   * Skip forward in Journal.db to the location where
   * an earlier export left off.
   */
  private final void seekInJournalFile() throws IOException {
    final long seekPos = data.getJournalFileSeekPosition();
    // A seek position of 0 or less means there is no earlier export, so reading starts at offset
    // 0.
    if (seekPos > 0) {
      // Resume where an earlier export left off
      this.log.status.println("Seeking to position ", seekPos, "...");    
      this.journalFile.seek(seekPos);
    }
  }

  /**
   * Create and return an exception that should be thrown
   * due to a failure during export processing ({@link #process_()}).
   */
  private final TractionRuntimeException createProcessException(final Exception e) {
    this.log.err.printStackTrace(e);
    // The offset, the record position and the current record description are folded into the
    // message. This lets a failure be found in the journal file.
    return new TractionRuntimeException("Journal reader failed at offset "+this.journalFile.getOffset()+", position "+this.pos+", record "+this.currentRecordInfo()+" due to: "+e.getMessage());
  }
  
  /**
   * Create and return an exception that should be thrown
   * due to a failure during export success processing 
   * ({@link #fireSuccess()}).
   */
  private final TractionRuntimeException createSuccessException(final Exception e) {
    throw new TractionRuntimeException("Exception while finishing processing: "+e.getMessage());
  }
  
  /**
   * Log the initial note about journal file reading being started.
   */
  private final void logStartStatus() {
    // processStartTime is set just before this call, so the start date and the later duration
    // share one clock reading.
    this.log.status.println("Starting journal file reader at "+new Date(this.processStartTime));
    long seekPos = data.getJournalFileSeekPosition();
    if (seekPos > 0) {
      // This is not a fresh export
      this.log.status.println("- Journal reader starting at position ", seekPos);
    }
    this.log.status.println("Check Label IDs: " + (this.checkcats ? "active" : "inactive") + " Fix Label IDs: " + (this.fixcats ? "active" : "inactive"));
    if (this.testMode) {
      this.log.status.println("Test mode active.");
    }
  }

  /**
   * Log the export duration and, unless the export is finishing
   * due to an error, capture reader data into {@link #data}
   * and save it.
   * @param err If true, indicates that export
   * is finishing due to error.
   */
  private final void captureReaderData(final boolean err) {
    try {
      // processStartTime stays at -1 when the failure happens before process() started, for
      // example a failed seek in the constructor. In that case no duration is logged.
      if (this.processStartTime != -1) {
        this.filePointer = journalFile.getFilePointer();
        final long now = System.currentTimeMillis();
        this.log.status.println("Export took " + DurationFormats.getFormattedDuration(now-this.processStartTime));
      }
    } catch (Exception e) {
      e.printStackTrace(this.log.err);
    }
    if (!err) {
      try {
        // Each part of saving is guarded separately, so a failure to read the file pointer still
        // lets the reader data be saved.
        data.recordSeekPosition(journalFile.getFilePointer());
      } catch (Exception e) {
        this.log.err.println("Could not retrieve and record journal file pointer position!");
      }
      try {
        // getNewReaderDataFile may return null when no data file is wanted.
        this.data.saveToFile(getNewReaderDataFile(), this.log);
      } catch (Exception e) {
        e.printStackTrace(this.log.err);
      }
    }
  }
  
  /**
   * Is a given file name a reader data file?
   */
  public final static boolean isDataFile(final String fileName) {
    // Reader data files are recognized only by the "-data-" marker in the file name.
    return fileName.contains("-data-");
  }

  /**
   * Get a new reader-data file.
   * If none exists or is desired, this can return null.
   */
  protected abstract File getNewReaderDataFile();
  
  /**
   * Log the final statistics for this export session.
   */
  private final void logStats() {
    try {
      this.log.status.println();
      this.log.status.println("Final statistics:");
      stats.printSummary(this.log.status);
    } catch (Exception e) {
      e.printStackTrace(this.log.err);
    }
  }
  
  /**
   * Write end status about this export session to the log.
   */
  private final void logSuccessStatus() {
    try {
      // Log file line
      this.log.status.println("Finished at file offset ", filePointer);
    } catch (Exception e) {
      e.printStackTrace(this.log.err);
    }
  }

  /**
   * Get a human-readable summary of the current record being
   * processed.
   * <p>
   * This is fetched from {@link #currentRecordDetails}, which
   * primarily describes the current record, yet may also refer 
   * to the previous record if the current record is not in progress.
   */
  public final String currentRecordInfo() {
    // After a record is exited this still describes that record, so failure messages between
    // records name the last record that was read.
    return this.currentRecordDetails==null ? "(none)" : this.currentRecordDetails.desc();
  }
  
  /**
   * Perform generalized record starting tasks and mark
   * that we are in a record.
   */
  private final void enterRecord() {
    // Only the flag is set here. Entry and admin details are initialized by the specific enter
    // methods.
    this.inRecord = true;
  }
  
  /**
   * Hook method for specialized tasks when entering any kind of record.
   */
  protected abstract void fireEnterRecord();
    
  /**
   * Mark that we are no longer in a record.
   */
  private final void exitRecord() {
    this.inRecord = false;
  }
  
  /**
   * Hook method for specialized tasks when exiting any kind of record.
   */
  protected abstract void fireExitRecord() throws IOException;
  
  /**
   * Tasks and init for entering an administrative record.
   */
  private final void enterAdminRecord(final int projectId, final int authorId, final long date) {
    enterRecord();
    // The details object is reused for every admin record, and init resets it with the header
    // fields of the new record.
    currentAdminRecordDetails.init(projectId, authorId, date);
    this.currentRecordDetails = currentAdminRecordDetails;
    stats.countAdminRecord();
  }
  /**
   * Tasks and init for exiting an administrative record.
   */
  private final void exitAdminRecord() {
    exitRecord();
  }
  
  /**
   * Tasks and init for entering an entry record.
   */
  private final void enterEntryRecord(final int projectId, final int entryId, final int authorId, final long date) {
    enterRecord();
    // The same entry details instance is reused for every entry record. Anything stored in it
    // lives only until the next init.
    currentEntryDetails.init(projectId, entryId, authorId, date);
    this.currentRecordDetails = currentEntryDetails;
    stats.countEntryRecord();
  }
  
  /**
   * Tasks for exiting an entry record.
   */
  private final void exitEntryRecord() throws IOException {
    // The flag is cleared before handling, so handlers see the reader as outside the record.
    exitRecord();
    try {
      // A RuntimeException while handling one entry is logged and reading continues with the next
      // record. This includes an unknown entry type thrown by handleEntryRecord. An IOException
      // still ends the whole run.
      handleEntryRecord();
    } catch (RuntimeException e) {
      log.err.println("Unable to handle entry record ", this.currentEntryDetails, ":");
      e.printStackTrace(this.log.err);
    }
  }

  /**
   * Is the reader currently processing a record?
   */
  protected final boolean isInRecord() {
    return this.inRecord;
  }
    
  /**
   * Get a copy of the current URL specification, set to the
   * project of the current entry, for use with rapid selector logic.
   */
  protected final URLspec getUrlspecForRsProcessor() {
    // A copy is used so that setting the project for one entry does not change the shared URL spec
    // passed to process.
    final URLspec ret = this.urlspec.copy();
    ret.setProj(this.currentEntryDetails.getProject().getName());
    return ret;
  }

  /**
   * Quick access to fetch the RsStringMapper object in this class.
   * Only used when necessary since it will be done lazily.
   */
  protected final RsStringMapper getRsStringMapper() {
    // The mapper is created on first use and then reused for the rest of the run.
    if (this.mapper==null) {
      this.mapper = new RsAtomStringMapper();
    }
    return this.mapper;
  }
  
  /**
   * Convert a rapid-selection statement to more readable text
   * by replacing IDs with path text.
   * @param rsFormat Text containing rapid-selection statements OR
   * actual token text where rapid-selection statements can be
   * found.
   * @param tokenType A description of what type of token type
   * the 'rsFormat' text came from.
   */
  protected final String getGenericRsText(final String rsFormat, final String tokenType) {
    try {
      final RsResponse res = RsProcessor.lookup(rsFormat, getUrlspecForRsProcessor(), 
          1, -536870913);
      return res.getGenericRsText(getRsStringMapper());
    } catch (Exception e) {
      if (this.testMode) {
        log.warn.println("Unable to process rapid selector format text to get generic text for ", tokenType, " token '", rsFormat, "'", debugIn(), ": ", e.getMessage());
      }
      // A lookup failure is not fatal: the stack trace goes to the info log and the input text is
      // returned unchanged.
      e.printStackTrace(this.log.info);
    }
    // Just return what came in
    return rsFormat;
  }

  /**
   * Read bytes from the file as characters into a string.
   * @param num The number of bytes to read.
   */
  private final String dcreadbytes(int num) throws IOException {
    StringBuilder sb = new StringBuilder();
    // This reads exactly num bytes. A num of 0 returns an empty string.
    while ((num--) != 0) {
      // RandomAccessFile.read returns -1 at the end of the file. Cast to char this becomes 0xFFFF,
      // which is above 255, so the end of the file raises EOFException. That exception is what
      // ends the main loop.
      char c = (char)this.journalFile.read();
      if (c < 0 || c > 255) {
        throw new EOFException();
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Read a hex value of a given length, treating a 16-digit
   * all-F value as -1.
   * @param num Number of bytes to read, typically 4, 8, or 16.
   */
  private final long dchexbytes(final int num) throws IOException {
    final String str = dcreadbytes(num);
    // Only the exact 16-digit all-F value maps to -1. Parsing it as a long would overflow, because
    // FFFFFFFFFFFFFFFF is above Long.MAX_VALUE.
    if (num == 16 && str.equals("FFFFFFFFFFFFFFFF")) {
      return -1;
    } else {
      // The field is fixed-width hex text, for example "001A" read with num 4 gives 26.
      return Long.parseLong(str, 16);
    }
  }

  /**
   * Read a string token from the journal, handling its
   * encoding, and append the fetched string to an
   * existing StringBuilder object.
   * @return The token type read, or 0xFF at the end of a body.
   */
  private final int dcreadstring(final StringBuilder sb) throws IOException {
    int len;
    // The first byte selects the form of the length. Below 128 it is the type and a one-byte
    // length follows. 255 ends a body and reads nothing more. 254 is followed by a type byte and
    // an int length. 128 to 253 carry a short length, and the type is the byte minus 128, so 0x81
    // becomes type 1.
    int cmd = servio.readunsignedbyte(journalFile);
    if (cmd < 128) {
      len = servio.readunsignedbyte(journalFile);
    } else if (cmd == 255) {
      // At the end marker no text is appended, and 255 is returned so callers can stop their loop.
      return cmd;
    } else if (cmd == 254) {
      cmd = servio.readunsignedbyte(journalFile);
      len = servio.readint(journalFile);
    } else {
      len = servio.readshort(journalFile);
      cmd -= 128;
    }
    String str;
    // Type 1 text is stored as CP1252 bytes. Every other type is read as UTF-8.
    if (cmd == 1) {
      byte[] b = new byte[len];
      journalFile.read(b);
      str = new String(b, "CP1252");
    } else {
      str = servio.readstringUTF8(journalFile, len);
    }
    // A null builder still consumes the string, so the stream stays aligned.
    if (sb != null) { 
      sb.append(str);
    }
    return cmd;
  }
  
  /**
   * Convenience method for getting a string quickly.
   */
  private final String readString() throws IOException {
    StringBuilder sb = new StringBuilder();
    dcreadstring(sb);
    return sb.toString();
  }
  
  /**
   * Read string properties from the journal.
   */
  private final HashMap<String, String> readProps() throws IOException {
    HashMap<String, String> ret = new HashMap<>();
    // The property count is 4 hex digits, and each property is a key line followed by a value
    // line.
    int len = (int)dchexbytes(4);
    if (len != 0) {
      for (; len-- > 0;) {
        ret.put(journalFile.readLineUTF8(), journalFile.readLineUTF8());
      }
    } else {
      // A count of zero is still followed by one line, which is consumed so the next token starts
      // in the right place.
      journalFile.readLineUTF8();
    }
    return ret;
  }

  /**
   * Process journal records found in the underlying file in 
   * sequential order.
   * <p>
   * Record types we support are journal/project/user/label creation,
   * as well as journal/project/user/label management, flush
   * records, and message ID mapping records.
   */
  private final void process_() throws IOException {
    try {
      while (true) {
        // Each record header is fixed-width hex: 4 digits of project id, 8 of message id, 16 of
        // date and 8 of user id, 36 characters in all. Running out of bytes here or anywhere else
        // ends the loop through EOFException.
        long pid = dchexbytes(4);

        long mid = dchexbytes(8);
        long mdt = dchexbytes(16);

        int userid = (int)dchexbytes(8);
        // Only the header with project 0xFFFF and message 0xFFFFFFFF marks an administrative
        // record. Any other combination is an entry record.
        if ((pid != 0xFFFF) || (mid != 0xFFFFFFFFL)) {
          // Handle entry record
          // --------------------------------------------------
          enterEntryRecord((int)pid, (int)mid, userid, mdt);
          while (true) {
            // Entry tokens begin with a 4-digit hex type, then 8 digits of index and 16 digits of
            // offset. Type 0xFFFF ends the record and is followed only by padding.
            int type = (int)dchexbytes(4);
            if (type == 0xFFFF) {
              journalFile.skipBytes(servio.szpad());
              break;
            }
            long index = (int)dchexbytes(8);
            long offset = dchexbytes(16);
            switch (type) {
              case 1: {
                for (int i = 0; i < index; ++i) {
                  int catid;
                  // The first two label ids are packed into the offset: the upper 32 bits, then
                  // the lower 32 bits. Any further ids are read from the file. For example, an
                  // index of 3 takes two ids from the offset and reads one more.
                  if (i < 2) { 
                    if (i == 0)
                      catid = (int)(offset >> 32);
                    else
                      catid = (int)(offset & 0xFFFFFFFF);
                  } else
                    catid = (int)dchexbytes(8);
                  currentEntryDetails.recordEntryLabel(catid);
                }
                break;
              }
              case 4: {
                currentEntryDetails.recordEntryRecordType((short)index, (int)offset);
                break;
              }
              case 5: {
                long do0 = dchexbytes(16);
                int do1 = 0;
                short itemId = (short)dchexbytes(4);
                // Only grammar indices 5, 6, 10 and 14 carry an extra 8-digit value. All other
                // indices leave do1 at 0.
                if (index == 6L ||
                    index == 5L ||
                    index == 10L ||
                    index == 14L) {
                  do1 = (int)dchexbytes(8);
                }
                currentEntryDetails.recordGrammar(index, offset, do0, do1, itemId);
                break;
              }
              case 6: {
                short[] itemIds = new short[(int)index];
                for (int i = 0; i < index; ++i) {
                  // Up to four item ids are packed into the 64-bit offset as 16-bit values, most
                  // significant first: i = 0 uses bits 48 to 63 and i = 3 uses bits 0 to 15. Ids
                  // from the fifth onward are read as 4 hex digits each.
                  if (i < 4)
                    itemIds[i] = (short)((offset >> ((3 - i) * 16)) & 0xFFFF);
                  else
                    itemIds[i] = (short)dchexbytes(4);
                }
                currentEntryDetails.recordItemIds(itemIds);
                break;
              }
              case 16: {
                // The next attachment number is carried in the upper 16 bits of the index, for
                // example 0x00030000 gives 3.
                currentEntryDetails.recordNextAttachmentNumber((int)index >> 16);
                // The body tokens follow this token directly in the stream, so they are read here,
                // before the next header token.
                handleEntryBody();
                break;
              }
              default:
                // The index and offset of an unknown token have already been read, so reading
                // continues at the next token type.
                log.err.println("\nUnknown token type "+type + " @"+journalFile.getFilePointer());
                break;
            }

          }
          // The entry is handed to the subclass only after all of its tokens have been read into
          // currentEntryDetails.
          exitEntryRecord();
        } else {
          // Handle administrative record
          // --------------------------------------------------
          // Begin
          enterAdminRecord((int)pid, userid, mdt);
          // Admin data
          journalFile.skipBytes(servio.szpad());
          boolean lp = true;
          while (lp) {
            int type = (int)dchexbytes(4);
            switch (type) {
              case 19: {
                // This 4-digit value is read only to advance past it, followed by padding, before
                // the settings properties.
                dchexbytes(4);
                journalFile.skipBytes(servio.szpad());
                stats.count(JournalRecord.Type.JOURNAL_SETTINGS_CHANGE);
                handleJournalSettingsChangeRecord(readProps());
                break;
              }
              case 17: {
                handleFlushRecord(journalFile.readLineUTF8());
                break;
              }
              case 18: {
                handleMessageIdMappingRecord(journalFile.readLineUTF8());
                break;
              }
              case 2: {
                int catid = (int)dchexbytes(8);
                int flags = (int)dchexbytes(8);
                String str = journalFile.readLineUTF8();
                if (checkcats || fixcats) {
                  // A label id holds the project in its upper 16 bits and the label offset within
                  // that project in its lower 16 bits. For example, 0x00020003 is project 2,
                  // offset 3.
                  int projid = (catid >> 16) & 0xFFFF;
                  int catoff = catid & 0xFFFF;
                  // Offset 0 has no predecessor. For any other offset, a missing predecessor
                  // triggers a scan of every lower offset in the project.
                  if (catoff > 0) {
                    int checkid = (projid << 16) | (catoff-1);
                    if (cats.get(checkid) == null) {
                      for (int i = 0; i < catoff; ++i) {
                        checkid = (projid << 16) | i;
                        if (cats.get(checkid) == null) {
                          log.warn.println("Missing category.  Project#", projid, 
                              " Category#", i);
                          if (fixcats) {
                            // The placeholder is named from the combined id, for example project 2
                            // offset 0 gives "Missing131072". It is stored in the map first so
                            // later checks find it.
                            String newcatname = "Missing"+checkid;
                            cats.put(checkid, newcatname);                            
                            if (handleCat(checkid, false, LabelType.TOPIC, 0, newcatname, newcatname, null)) {
                              stats.count(JournalRecord.Type.LABEL_NAME_MANAGEMENT);
                            }
                          }
                        }
                      }
                    }
                  }
                }                
                // The label is stored after the gap check, so its own id never counts as present
                // while its predecessors are checked. A duplicate id replaces the earlier name.
                cats.put(catid, str);                
                boolean active = (flags & 1) != 0;
                // The "response:" prefix selects the response label type. The name passed on has
                // the 9-character prefix removed.
                boolean responseType = str.startsWith("response:");
                if (handleCat(catid, 
                              active, 
                              responseType ? LabelType.RESPONSE : LabelType.TOPIC, 
                              flags, str, getUnqualifiedLabelName(str), readProps())) {
                  stats.count(JournalRecord.Type.LABEL_NAME_MANAGEMENT);
                }
                break;
              }
              case 65535:
                // The end of the administrative token list is followed by padding, which is
                // skipped before the next record header.
                journalFile.skipBytes(servio.szpad());
                lp = false;
                break;
              case 16: {
                handleUserRecord();
                break;
              }
              case 0: {
                int len = (int)dchexbytes(4);
                handleJournalRecord(len);
                break;
              }
              case 1: {
                int pjid = (int)dchexbytes(4);
                long flags = dchexbytes(8);
                String str = journalFile.readLineUTF8();
                handleProjectRecord(pjid, flags, str);
                break;
              }
              default:
                // An unknown administrative token type consumes nothing more. Its data, if any,
                // would be read as the next token type.
                log.err.println("\nUnknown token in non-entry type " + type + " @"+journalFile.getFilePointer());
                break;
            }
          }
          // End
          exitAdminRecord();
        }
        // The position counts records read since process started, not records since the start of
        // the file.
        ++this.pos;
      }
    } catch (EOFException e) {
      // Processing complete
    }
  }

  /**
   * Given a label name that might be like "response:<given name>",
   * strip off the "response" part and the colon so that 
   * just the given name can be returned.
   * @param fullyQualifiedLabelName A string that might be like 
   * "response:myname" or just "myname".
   */
  private final static String getUnqualifiedLabelName(final String fullyQualifiedLabelName) {
    if (fullyQualifiedLabelName.startsWith("response:")) {
      // 9 is the length of "response:".
      return fullyQualifiedLabelName.substring(9);
    } else {
      return fullyQualifiedLabelName;
    }
  }
  
  /**
   * Subclass helper method for determining if a logged
   * user is active.
   * @param props User properties
   * @return True if the user is active based on
   * the value of the "inactive" property.
   */
  protected final boolean isUserActive(final Map<String, String> props) {
    if (props == null) {
      return true;
    }
    final Object inactiveProp = props.get("inactive");
    if (inactiveProp == null) {
      return true;    
    }
    // The flag is absent or null counts as active. Only a value that Boolean.parseBoolean reads as
    // true, in any letter case, makes the user inactive.
    return !Boolean.parseBoolean(props.get("inactive"));
  }
  
  /**
   * Basic container for journal record data.
   * <p>
   * See: {@link #handleJournalRecordData(JournalRecordData)}. 
   */
  protected final static class JournalRecordData {
    public String licenseID;
    public String ownerKey;
    public String displayName;
    public String journalFormatVer;
    public String tractionVer;
    public String createUser;
    /**
     * This field is not read from the journal. It is filled in after the header fields are parsed.
     */
    public String uuid; // Generated by the reader

    public JournalRecordData() {
      // NOOP        
    }
  }
  
  /**
   * Handle a journal creation event (type 0) record.
   */
  private final void handleJournalRecord(final int blockLength) throws IOException {
    final JournalRecordData journalData = new JournalRecordData();
    while (true) {
      int len;
      // This uses the same length-prefix forms as dcreadstring. Value 255 ends the header.
      int cmd = servio.readunsignedbyte(journalFile);
      if (cmd == 255) {
        break;
      } else if (cmd < 128) {
        len = servio.readunsignedbyte(journalFile);
      } else if (cmd == 254) {
        cmd = servio.readunsignedbyte(journalFile);
        len = servio.readint(journalFile);
      } else {
        len = servio.readshort(journalFile);
        cmd -= 128;
      }
      switch (cmd) {
        case 1:
          journalData.licenseID = servio.readstringUTF8(journalFile, len);
          break;
        case 2:
          journalData.ownerKey = servio.readstringUTF8(journalFile, len);
          break;
        case 3:
          journalData.displayName = servio.readstringUTF8(journalFile, len);
          break;
        case 4:
          journalData.journalFormatVer = servio.readstringUTF8(journalFile, len);
          break;
        case 5:
          journalData.tractionVer = servio.readstringUTF8(journalFile, len);
          break;
        case 6:
          journalData.createUser = servio.readstringUTF8(journalFile, len);
          break;
        // An unknown field type logs an error without reading its bytes, so the next byte is taken
        // as the next field type.
        default:
          log.err.println("Error reading journal header!");
          break;
      }
    }
    // Generate a new UUID for reader use
    journalData.uuid = JdbcUtil.newIdString();
    stats.count(JournalRecord.Type.JOURNAL_CREATION);
    data.recordJournalUuid(journalData.uuid);
    // Subclass handling
    handleJournalRecordData(journalData);
  }

  /**
   * Hook method for handling creation of a new journal.
   */
  protected abstract void handleJournalRecordData(final JournalRecordData journalData) throws IOException;
  
  /**
   * Handle the creation or settings change of a project.
   */
  private final void handleProjectRecord(final int pjid, final long flags, final String name) throws IOException {
    // Whether a project was seen, according to the reader data, decides between a creation and a
    // settings change. Because that data carries over between exports, a project created in an
    // earlier export counts as a settings change.
    if (this.data.seenProject(pjid)) {
      // Settings change
      data.setProjectDraftSupport(pjid, flags, this.log);      
      stats.count(JournalRecord.Type.PROJECT_SETTINGS_CHANGE);
      // Properties are read in both branches, because they follow the project name in the stream
      // either way.
      handleProjectSettingsChangeRecord(pjid, flags, name, readProps());
    } else {
      // Project creation
      stats.count(JournalRecord.Type.PROJECT_CREATION);
      handleNewProjectRecord(pjid, flags, name, readProps());
    }
  }
  
  /**
   * Hook method for handling creation of a new project.
   */
  protected abstract void handleNewProjectRecord(final int projectId, final long flags, final String name, final HashMap<String, String> props) throws IOException;
  
  /**
   * Hook method for handling changes of project settings.
   */
  protected abstract void handleProjectSettingsChangeRecord(final int projectId, final long flags, final String name, final HashMap<String, String> props) throws IOException;

  /**
   * Handle a category, ultimately passed on to a subclass.
   * <p>
   * This method returns true if the category was handled,
   * false if it was blocked for some reason.
   * 
   * @param catid Category id.
   * @param active
   * @param catType
   * @param catFlags
   * @param name The full category name.
   * @param unqualifiedName The unqualified category name.
   * Some hook implementations MIGHT SET LAZY FIXES for unqualified names.
   * @param props
   * @return true If the category was handled, false if not
   * @throws IOException
   */  
  protected abstract boolean handleCat(final int catid, final boolean active, final LabelType catType, int catFlags, final String name, final String unqualifiedName, final HashMap<String, String> props) throws IOException;
  
  /**
   * Handle the creation or settings change of a user.
   */
  private final void handleUserRecord() throws IOException {
    // The user line has the form name:password:id. A line with fewer than three fields fails with
    // an index exception.
    final String[] userInfo = journalFile.readLineUTF8().split(":");
    final String userName = userInfo[0];
    final PasswordField passwordField = TsiDbUserInfo.fromTsidbPasswordField(userInfo[1]);
    final int userId = Integer.parseInt(userInfo[2]);
    // New users and settings changes are told apart by the reader data, in the same way as
    // projects.
    if (this.data.seenUser(userId)) {
      // Seen before
      stats.count(JournalRecord.Type.USER_SETTINGS_CHANGE);
      handleUserSettingsChangeRecord(userId, userName, passwordField, readProps());
    } else {
      // New user
      stats.count(JournalRecord.Type.USER_CREATION);
      handleNewUserRecord(userId, userName, passwordField, readProps());              
    }
  }
  
  /**
   * Hook method for handling new users, called while
   * processing journal records in {@link #process_()}.
   */
  protected abstract void handleNewUserRecord(final int userId, final String userName, final PasswordField passwordField, final HashMap<String, String> props) throws IOException;
  
  /**
   * Hook method for handling user setting changes, called 
   * while processing journal records in {@link #process_()}.
   */
  protected abstract void handleUserSettingsChangeRecord(final int userId, final String userName, final PasswordField passwordField, final HashMap<String, String> props) throws IOException;
  
  /**
   * Handle when a journal flush is found.
   */
  protected abstract void handleFlushRecord(final String line) throws IOException;
  
  /**
   * Hook method for handling message ID mappings, called 
   * while processing journal records in {@link #process_()}.
   */
  protected abstract void handleMessageIdMappingRecord(final String line) throws IOException;
  
  /**
   * Handle journal setting changes, which are represented as 
   * string-key-value-pair properties.
   */
  protected abstract void handleJournalSettingsChangeRecord(final HashMap<String, String> props) throws IOException;
  
  /**
   * Read the body of an entry record, found as token type 16
   * in {@link #process_() the journal processing loop}.
   */
  private final void handleEntryBody() throws IOException {
    boolean loop = true;
    // The item state is reset for every body, so flags from the previous entry do not carry over.
    this.entryHasStartItemTokens = false;
    this.ignoreNextRawW = false;
    this.currentEntryDetails.clearCurrentItem();
    while (loop) {
      StringBuilder nsb = new StringBuilder();
      // Each token is read first, and then offered to start an implicit item before it is handled,
      // so the handler already sees the current item.
      int cmd = dcreadstring(nsb);
      offerToStartItem(cmd);
      switch (cmd) {
        case 0: {
          handleTextToken(nsb.toString());
          break;
        }
        case 1: {
          handleTextToken(nsb.toString());
          break;
        }
        case 3: {
          handleSimpleDeprecatedToken(cmd, "TextTypeErr", nsb.toString());
          break;
        }
        case 4: {
          handleTagToken(nsb.toString());
          break;
        }
        case 5: {
          // The whitespace token right after a finish-item token is dropped once, and the flag is
          // cleared either way.
          if (!this.ignoreNextRawW) {
            handleWhitespaceTextToken(nsb.toString());
          } else {
            this.ignoreNextRawW = false;
          }
          break;
        }
        case 8: {
          handleStartItemToken(nsb.toString());
          // A start item cancels any pending whitespace skip.
          this.ignoreNextRawW = false;
          break;
        }
        case 9: {
          handleFinishItemToken(nsb.toString());
          break;
        }
        case 2: {
          handleItemMarkerToken(NativeTypeConversion.stringToInt(nsb.toString(), -1));
          break;
        }
        case 32:
        case 40: {
          // The token holds only the hex label offset. It is combined with the project of the
          // current entry in the same way as label ids, for example project 2 and "3" give
          // 0x00020003.
          int catId = (this.currentEntryDetails.getProjectId() << 16) | Integer.parseInt(nsb.toString(), 16);
          handleCatToken(catId);
          break;
        }
        case 41: {
          handleSimpleDeprecatedToken(cmd, "TextTypeCatOff", nsb.toString());
          break;
        }
        case 33:
        case 39: {
          handleUrlToken(nsb.toString());
          break;
        }
        case 34: {
          String linkUrl = nsb.toString();
          // A link token stores the URL as the token text and the label as a second string.
          String label = readString();
          handleLinkToken(null, linkUrl, label);
          break;
        }
        case 35: {
          String linkUrl = nsb.toString();
          String label = readString();
          String altText = readString();
          String imgSrcUrl = readString();
          String parm = readString();
          handleImageToken(parm, null/*props*/, linkUrl, label, altText, imgSrcUrl);
          break;
          
        }
        case 36: {
          String altText = nsb.toString();
          String imgSrcUrl = readString();
          String parm = readString();
          HashMap<String, String> props = null;
          // The parameter starts with width, height and border as 4 hex digits each, 12 characters
          // in all. A '+' at index 12 means a 4-digit property count follows at index 13 to 16.
          // Then come that many key and value strings, and then the rest of the parameter as a
          // separate string.
          if (parm.length() > 14 && parm.charAt(12) == '+') {
            int propertyCount = Integer.parseInt(parm.substring(13, 17), 16);
            props = new HashMap<String, String>();
            for (; propertyCount-- > 0;) {
              String key = readString();
              String value = readString();
              props.put(key, value);
            }
            parm = parm.substring(0, 12) + readString();
          } 
          
          // An 'x' at index 12 means the image is not handled, though its strings have already
          // been read.
          if (parm.length() == 12 || (parm.length() > 12 && parm.charAt(12) != 'x')) {
            handleImageToken(parm, props, null, null, altText, imgSrcUrl);
          }
          break;
          
        }
        case 42: {
          handleRelationshipToken(nsb.toString());
          break;
        }
        case 37: {
          String parm = nsb.toString();
          // The reference parameter has 4 hex digits of id type, then 12 hex digits of entry id.
          // An 'F' in their place means the current entry. A 4-digit sub id follows only when the
          // type is not 0, and any remaining text is the label. For type 0 the fixed part is 16
          // characters, for other types 20.
          int idType = Integer.parseInt(parm.substring(0, 4), 16);
          int subId = -1;
        
          long entryId;
          if (parm.charAt(4) == 'F') entryId = this.currentEntryDetails.getFqid();
          else entryId = Long.parseLong(parm.substring(4, 16), 16);  
            
          if (idType != 0) subId = Integer.parseInt(parm.substring(16, 20), 16);
          int sz = idType != 0 ? 20 : 16;
          String label = null;
          if (parm.length() > sz) label = parm.substring(sz);
          
          handleReferenceToken(idType, entryId, subId, null, label);
          break;
          
        }
        case 38: {
          String label = readString();
          String rsText = readString();
          // The token text is read but not passed on; only the label and the RS text are used.
          String tp = nsb.toString();
          handleViewOrReferenceToken(null, label, rsText);
          break;
          
        }
        case 43: {
          // A recategorization token has a 16-digit subject, a 4-digit id, and then two counted
          // lists of 8-digit label ids: removals first, then additions.
          long subj = dchexbytes(16);
          short sid = (short)dchexbytes(4);
        
          int n1 = (int)dchexbytes(4);
          ArrayList<Integer> rems = new ArrayList<Integer>(n1);
          while(n1 -- > 0) rems.add(Integer.valueOf((int)dchexbytes(8)));
          
          n1 = (int)dchexbytes(4);
          ArrayList<Integer> adds = new ArrayList<Integer>(n1);
          while(n1 -- > 0) adds.add(Integer.valueOf((int)dchexbytes(8)));
          
          handleRecatToken(nsb.toString(), subj, sid, rems, adds);
          break;
          
        }
        case 44: {
          // Read past the sub-records of this token
          int num = (int)dchexbytes(4);
          // The sub-records are read only to move past them. Their sizes depend on the type, so
          // each must be consumed to keep the stream aligned.
          while(num -- > 0) {
            int type = (int)dchexbytes(4);
            switch (type) {
              case 1: {
                StringBuilder sb = new StringBuilder();
                dcreadstring(sb);
                break;
              }
              case 2: {
                StringBuilder sb = new StringBuilder();
                dcreadstring(sb);
                sb = new StringBuilder();
                dcreadstring(sb);
                break;
              }
              case 3: {
                dchexbytes(16);
                dchexbytes(16);
                break;
              }
              case 4: {
                dchexbytes(16);
                dchexbytes(16);
                break;
              }
              // An unknown sub-record type reads nothing, so any data it carries would be taken as
              // the next sub-record.
              default:
                break;
            }
          }
          break;
          
        }
        case 46: {
          // This token is skipped by reading one string and two 16-digit values.
          StringBuilder sb = new StringBuilder();
          dcreadstring(sb);        
          dchexbytes(16);
          dchexbytes(16);
          break;
          
        }
        case 50: {
          
          handleAdminToken(nsb.toString());
          break;
          
        }
        case 51: {
          
          // The header count is 4 hex digits, followed by that many strings.
          int num = (int)dchexbytes(4);
          ArrayList<String> headers = new ArrayList<String>(num);
          while(num -- > 0) {
            StringBuilder sb = new StringBuilder();
            dcreadstring(sb);
            headers.add(sb.toString());
          }
          
          handleEmailHeaderToken(nsb.toString(), headers);
          break;
          
        }
        case 52: {
          
          handleEmailBodyToken(nsb.toString());
          break;
          
        }
        case 60: {       
          
          handleInflatorToken(nsb.toString());
          break;
          
        }
        case 61: {
          
          handleInternalToken(nsb.toString());
          break;
          
        }
        case 62: {
          
          handleEntryPropertiesToken(nsb.toString());
          break;
          
        }
        case 63: {
          
          StringBuilder nsb1 = new StringBuilder();
          dcreadstring(nsb1);
          // The property count is 4 hex digits, followed by pairs of strings: key first, then
          // value.
          int num = (int)dchexbytes(4);
          HashMap<String, String> props = new HashMap<String, String>(num);
          while(num > 0) {
            num -= 1;
            props.put(readString(), readString());
          }
          
          handleConfiguredOrMediaToken(nsb.toString(), nsb1.toString(), props);
          break;
          
        }
        case 255: {
          
          handleFinishBodyToken(nsb.toString());
          loop = false;
          // The end-of-body token is followed by padding before the next entry token.
          journalFile.skipBytes(servio.szpad());
          break;            
        }
        case 65: {
          
          short op = Short.parseShort(nsb.substring(0, 4),16);
          String setOrRemap = null;
          // Operations with a bit in 0x14 carry an extra string with the new name. It has to be
          // read before any parsing that could fail, so the stream stays aligned.
          if ((op & 0x14) != 0) {
            StringBuilder nsb1 = new StringBuilder();
            dcreadstring(nsb1);
            setOrRemap = nsb1.toString();
          }
          
          String opEncoding = nsb.toString();
          short operation = Short.parseShort(opEncoding.substring(0, 4), 16);
          // The operation text is 4 hex digits of operation, 16 of name id, and then the name.
          long targetNameId = servio.dehexify(opEncoding.substring(4,20));
          int nameProjId = pagenamehistory.projidFromPageNameId(targetNameId);
          String name = opEncoding.substring(20);
          String newname = null;
          if ( (operation & 0x14) != 0) {
            newname = setOrRemap;
          }
          PageNameOperation.PageNameAction action;
          // Operation 2 removes, 4 renames, and every other value is treated as an add.
          switch (operation) {
            case 2: action = PageNameOperation.PageNameAction.REMOVE; break;
            case 4: action = PageNameOperation.PageNameAction.RENAME; break;
            default: action = PageNameOperation.PageNameAction.ADD; break;
          }
          handleWikiLinkOperationToken(action, targetNameId, nameProjId, name, newname);
          break;
          
        }
        case 66: {
          
          handleLinkableToken(nsb.toString());
          break;
          
        }
        case 70: {
          
          handleCustomEntryTypeToken(nsb.toString());
          break;
          
        }
        case 69: {
          
          String rstext = nsb.toString();
      
          HashMap<String, String> map = null;
          
          String mname = null;
          TractionId mattach = null;
          String msrc = null;
          
          TractionId mpattach = null;
          String mpsrc = null;
          
          int szx = -1, szy = -1;
          
          int comm;
          // Media fields come as pairs of kind and destination bytes until 0xFF. Kind 0 carries a
          // long and kind 1 a string. Destinations 4, 6 and 8 then read two more bytes and a
          // further value.
          while ((comm = servio.readunsignedbyte(journalFile)) != 0xFF) {
            int dest = servio.readunsignedbyte(journalFile);
            
            String str = null;
            long lval = 0, lvalminor = 0;
            
            switch (comm) {
              case 0: lval = servio.readlong(journalFile); break;
              case 1: nsb = new StringBuilder(); dcreadstring(nsb); str = nsb.toString(); break;
              default: {
                // An unknown kind reads no value, so the destination that follows sees a null
                // string and a value of 0.
                System.err.println("Unknown ParseType");
              }
            }
            
            switch (dest) {
              case 0: mname = str; break;
              case 1: szx = (int)lval; break;
              case 2: szy = (int)lval; break;
              case 3: break;
              case 4: {
                if (map == null) map = new HashMap<String, String>();
                servio.readunsignedbyte(journalFile);
                servio.readunsignedbyte(journalFile);
                nsb = new StringBuilder();
                dcreadstring(nsb);
                map.put(str, nsb.toString());
                break;
              }
              case 5: msrc = str; break;
              case 6: { 
                servio.readunsignedbyte(journalFile); servio.readunsignedbyte(journalFile); 
                lvalminor = servio.readlong(journalFile); 
                // The attachment id is built from the long read for this field and the minor value
                // read after it.
                mattach = ji.atoms().getAttachmentId(lval, (int)lvalminor); 
                break; 
              }
              case 7: { mpsrc = str; break; }
              case 8: { 
                servio.readunsignedbyte(journalFile); servio.readunsignedbyte(journalFile); 
                lvalminor = servio.readlong(journalFile); 
                mpattach = ji.atoms().getAttachmentId(lval, (int)lvalminor); 
                break;
              }
              default: {
                System.err.println("Unknown ParseDest");
              }
            }
          }
          
          handleMediaToken(mname, rstext, map, mattach, msrc, mpattach, mpsrc, szx, szy);

          break;
          
        }
        default: {
          log.err.println("Unknown tag type " + cmd + " @"+journalFile.getFilePointer());
          break;
        }
      }
      
      // Every token is also offered to end an implicit item after handling, including tokens that
      // did not start one.
      offerToEndItem(cmd);
    }
    // Some entries don't have ENTRY_BODY tokens,
    // but the processor still needs items to use.  So anytime
    // we end an entry with no items, log a little and
    // set up a new blank item (and dont clear)
    if (!this.currentEntryDetails.hasItems()) {
      this.currentEntryDetails.setupNewItem();
      log.info.println("Added one empty item to ", this.currentEntryDetails.getTractionId(), " to ensure it has at least one.");
    }
  }
  
  /**
   * Offer to start an implicit item in the current entry.
   * This results in a call to the current entry details'
   * setupNewItem() method if certain conditions have been met.
   * @param tokenType The type of token being processed.
   * @see MsgRecordDetails#setupNewItem()
   */
  private final void offerToStartItem(final int tokenType) {
    // Implicit items are made only while the entry has shown no explicit start-item token and no
    // item is open. After the first explicit start, only start and finish tokens control items.
    if (!this.entryHasStartItemTokens && this.tokenTypeRequiresNewImplicitItem(tokenType) && this.currentEntryDetails.hasNoCurrentItem()) {
      // Implicitly start a new item due to a token that belongs to an item.
      if (this.testMode) {
        log.info.println("Found implicit item start due to a token of type ", tokenType, debugIn());
      }
      this.currentEntryDetails.setupNewItem();
    }
  }

  /**
   * Does a given token type require a new implicit item
   * if the current entry does not have any start-item
   * tokens?
   */
  private final boolean tokenTypeRequiresNewImplicitItem(final int tokenType) {
    switch (tokenType) {
    // These token types manage items or the body themselves, so they never open an implicit item.
    case 8: // start item
    case 9: // finish item
    case 2: // explicit item marker
    case 62: // entry properties
    case 70: // custom entry type
    case 255: // end of body
      return false;
    default:
      return true;
    }    
  }

  /**
   * Offer to finish an item of the current entry, as long as
   * the item is implicitly finished by the token just 
   * processed.  If this is the case, and the current
   * entry does not have any start-item tokens, then an implicit 
   * item is finished.  If the current item is not marked as 
   * started for some reason, this call fails silently.
   */
  private final void offerToEndItem(final int tokenType) {
    // Only type 1 text ends an implicit item. Other text tokens keep adding to the open item.
    if (!this.entryHasStartItemTokens && this.tokenTypeRequiresEndingImplicitItem(tokenType)) {
      // Implicitly finish an implicit item due to a token that operates on an item.
      this.currentEntryDetails.clearCurrentItem();
    }    
  }
  
  /**
   * Determines if a given token type ends an
   * implicit entry item, as long as the current entry
   * does not include any start-item tokens.
   */
  private final boolean tokenTypeRequiresEndingImplicitItem(final int tokenType) {
    switch (tokenType) {
    case 1:
      return true;
    default:
      return false;
    }
  }
  
  /**
   * Handle an explicit start-item token by marking the entry
   * as having start-item tokens and starting a new item.
   */
  private final void handleStartItemToken(final String parm) {
    // Once set, this flag stays true until the next body, which turns off both implicit start and
    // implicit end.
    this.entryHasStartItemTokens = true;
    this.currentEntryDetails.setupNewItem();
  }
  
  /**
   * Handle a finish-item token by clearing the current item;
   * the next whitespace text token is ignored.
   */
  private final void handleFinishItemToken(final String parm) {
    this.currentEntryDetails.clearCurrentItem();
    // The whitespace token that follows a finish item belongs to the item boundary, so it is
    // skipped.
    this.ignoreNextRawW = true;
  }
  
  /**
   * Hook method for handling end-of-body tokens.
   * @param parm Token parameter, typically the text from
   * the token, or empty text if the token has no text.
   */
  protected void handleFinishBodyToken(String parm) {
    // NOOP
  }
  
  private final void handleLinkableToken(final String lstr) throws IOException {
    HashMap<String, String> props;
    // A linkable token has a 2-digit hex wrapped type, then 4 digits of property count, then the
    // parameter. A leading 'F' in the count means no properties, not a large count.
    short typ = Short.parseShort(lstr.substring(0, 2), 16);
    String amt = lstr.substring(2, 6);
    short len1;
    if (amt.charAt(0) == 'F')
      len1 = -1;
    else
      len1 = Short.parseShort(amt, 16);
    
    String parm = lstr.substring(6);
    
    props = null;
    if (len1 > 0) {
      props = new HashMap<String, String>();
      for (; len1-- > 0;)
        props.put(readString(), readString());
    } 
    // The link URL comes after the properties, and any type-specific strings come after the link
    // URL.
    String linkUrl = readString();
    
    switch (typ) {
    case 33:
    case 39:
      handleUrlToken(linkUrl);
      break;
    case 34:
      handleLinkToken(props, linkUrl, readString());
      break;
    case 35:
      handleImageToken(parm, props, linkUrl, readString(), readString(), readString());
      break;    
    
    case 36:
      // The first extra string of a wrapped image is read and not used.
      readString();
      String alt = readString();
      String src = readString();
      // A parameter starting with 'x' suppresses the image after its strings have been read.
      if (parm.charAt(0) != 'x') {
        handleImageToken(parm, props, linkUrl, null, alt, src);
      }
      break;
    case 37:
      long entryId = servio.dehexify(parm.substring(0, 16));
      int idType = (int)servio.dehexify(parm.substring(16, 20));
      int subId = (int)servio.dehexify(parm.substring(20, 24));
      // The sub id is passed only when the id type is not 1; otherwise -1 is passed.
      handleReferenceToken(idType, entryId, idType != 1 ? subId : -1, props, linkUrl);
      break;
    case 64: {
      String nameAsTyped = linkUrl;
      String rsText = readString();
      // The project is read as a 16-bit value, so -2 means a global link, -1 means an RS link
      // ("*"), and any other value is a project id.
      short projectId = (short) servio.dehexify(parm);
      String project;
      if (projectId == -2) {
        // Global
        project = null;
      } else if (projectId == -1) {
        // RS
        project = "*";
      } else {
        project = this.ji.atoms().getProject(projectId).getName();
      }
      handleWikiLinkToken(props, nameAsTyped, rsText, project);
      break;
    }
    case 38:
      handleViewOrReferenceToken(props, linkUrl, readString());
      break;
    case 71: {
      // The first 4 characters of the parameter are skipped, and the rest is the hex user id.
      int targetUserId = (int)servio.dehexify(parm.substring(4));
      String label = linkUrl;
      String rsText = readString();
      handleUserReferenceToken(props, label, rsText, this.ji.atoms().getUser(targetUserId));
      break;
    }
    default:
      // An unknown wrapped type logs a warning after the link URL has been read, but any further
      // strings for that type are not read.
      log.warn.println("Unexpected wrapped link token type ", typ, " with parameter '", parm, "' and link expr '", linkUrl, "'", debugIn());
    }
  }
  
  /**
   * Simple handling of category tokens.
   */
  protected abstract void handleCatToken(final int catId);
  
  /**
   * Simple handling of deprecated tokens.
   * <p>
   * This method is also used for ignored legacy tokens.
   */
  protected void handleSimpleDeprecatedToken(int cmd, final String cmdName, final String tokenStr) {
    log.warn.println("Skipping deprecated token ", cmdName, " (", cmd, ") ", tokenStr, " ", debugIn());
  }
  
  /**
   * Handle a simple URL token.
   */
  protected abstract void handleUrlToken(final String url);
  
  /**
   * Handle a link token.
   */
  protected abstract void handleLinkToken(final HashMap<String, String> tokenAttributes, final String linkUrl, final String label);

  /**
   * Handle access to an attached image.
   * <p>
   * If the border is greater than zero, the image should have
   * a border drawn around it not unlike the way tables are formatted.
   * <p>
   * For correct behavior, the height and width properties should 
   * be examined in 'tokenAttributes', and the most accurate applied
   * to the image.
   * <p>
   * Tokens of this type may or linked or may not be.
   * @param attachmentId The attachment ID.  If this is null, the
   * image is referenced by the media attribute in the token attributes.
   * If this is given, the media attribute for the token attributes
   * will be null.
   * @param width The image width to use.  This SHOULD NOT BE
   * taken from token attributes, but rather, what is given here.
   * If this is not a positive value, width and height should not be specified.
   * @param height The image height to use.  This SHOULD NOT BE 
   * taken from token attributes, but rather, what is given here.
   * If this is not a positive value, width and height should not be specified.
   * @param border If this is 1, the image should have a border
   * around it, and if this is 0 it should not.
   * @param linkUrl if not null, indicates that the image is 
   * a link and that this represents the link URL target.
   * @param label Indicates this is a link, and that this is the label for that link.
   * This can coexist with the image title, which can be thought of as the tooltip 
   * that appears when hovering over the image. 
   */
  protected abstract void handleImageToken(final TractionId attachmentId, final int width, final int height, final int border, final HashMap<String, String> tokenAttributes, final String linkUrl, final String label, final String altText, final String imgSrcUrl);
  
  /**
   * Handle an image token.
   * @param parm Token text, containing size.
   * @param tokenAttributes Token attributes
   * @param linkUrl If this token represents a link, this contains the
   * link URL.
   * @param label If this token represents a link, this contains the label.
   * @param altText The image alt text.
   * @param imgSrcUrl The source URL of the image.
   */
  private final void handleImageToken(String parm, final HashMap<String, String> tokenAttributes, final String linkUrl, final String label, final String altText, final String imgSrcUrl) {
    // Width, height and border are 4 hex digits each, for example "00640032" gives width 100 and
    // height 50.
    int w = Integer.parseInt(parm.substring(0, 4), 16);
    int h = Integer.parseInt(parm.substring(4, 8), 16);
    int b = Integer.parseInt(parm.substring(8, 12), 16);
    TsiDbTractionId attachmentId = null;
    // Beyond the 12 size characters, a 16-digit entry id and a 4-digit attachment number name an
    // attached image. Without them the attachment id stays null.
    if (parm.length() > 14) {
      parm = parm.substring(12);
      long entryId = Long.parseLong(parm.substring(0, 16), 16);
      // The attachment number is parsed as a short, so values of 8000 hex and above fail to parse.
      int attachmentNumber = Short.parseShort(parm.substring(16, 20), 16);
      attachmentId = ji.atoms().getAttachmentId(entryId, attachmentNumber);
    }
    handleImageToken(attachmentId, w, h, b, tokenAttributes, linkUrl, label, altText, imgSrcUrl);
  }
  
  /**
   * Handle a reference token which is used for linking
   * to entry items that are NOT views.
   */
  protected abstract void handleReferenceToken(final int idType, final long entryId, final int subId, final HashMap<String, String> tokenAttributes, final String label, final String genericRsText);
  
  /**
   * Handle a reference to an entry item that is NOT 
   * a view.
   * @param idType The traction ID type.
   * @param entryId The entry ID
   * @param subId The ID's subId, if any.
   * @param tokenAttributes Token attributes
   * @param label If not null, the label or URL expression as typed by the user.
   */
  private final void handleReferenceToken(final int idType, final long entryId, final int subId, final HashMap<String, String> tokenAttributes, final String label) {
    final TsiDbTractionId realTarget = this.ji.atoms().getId(entryId, subId, idType);
    // The generic RS text is built from the resolved target, so references read the same whatever
    // entry they appear in.
    handleReferenceToken(idType, entryId, subId, tokenAttributes, label,
        RsEntrySpec.getGenericRsText(getRsStringMapper(), realTarget.toString(), realTarget.getProject()));
  }
  
  /**
   * Handle a reference token which is used for linking
   * to entry items that are views.
   * @param tokenAttributes Token attributes
   * @param label The label or URL expression as typed by the user.
   * @param rsFormat The rapid-selection format that can be used
   * to reference the view in any entry.
   */
  protected abstract void handleViewToken(HashMap<String, String> tokenAttributes, final String label, final String rsFormat);
  
  /**
   * Handle a single reference to a view.
   * @param label The label or URL expression as typed by the user.
   * @param rsFormat The rapid-selection format that can be used
   * to reference the view in any entry.
   */
  protected abstract void handleReferenceViewToken(HashMap<String, String> tokenAttributes, final String label, final String rsFormat, ArrayList<RsProjectEntryID> rsIds);
  
  /**
   * If a linkable token or rs text finds a reference to a view.
   */
  private final void handleViewOrReferenceToken(final HashMap<String, String> tokenAttributes, final String label, final String rsFormat) {
    String genericRsFormat;
    try {
      // These are the same lookup arguments used in getGenericRsText.
      final RsResponse res = RsProcessor.lookup(rsFormat, getUrlspecForRsProcessor(), 1, -536870913);
      // Always handle generic RS string
      genericRsFormat = res.getGenericRsText(getRsStringMapper());
      final RsResponseEntry e = res.getResult();
      if (e != null) {
        switch (e.getType()) {
        case 4: {
          // A response of type 4 whose object is not a view is handled as a plain reference.
          if (e.object != null && !res.objectIsView()) {
            // Not a view
            handleReferenceToken(e.object.type, e.object.entry, e.object.id, tokenAttributes, label, genericRsFormat);
            return;
          } else {
            // There is some misc information
            if (e.misc != null && !e.misc.isEmpty()) {
              // The type of the first element of the misc list decides the handling: a list of
              // project entry ids means a view reference, and a user means a user reference.
              if (e.misc.elementAt(0) instanceof RsProjectEntryID) {
                final ArrayList<RsProjectEntryID> rsIds = new ArrayList<>(e.misc.size());
                for (Object o : e.misc) {
                  rsIds.add((RsProjectEntryID)o);
                }
                handleReferenceViewToken(tokenAttributes, label, genericRsFormat, rsIds);
              } else if (e.misc.elementAt(0) instanceof User_) {
                handleUserReferenceToken(tokenAttributes, label, genericRsFormat, (User_)e.misc.elementAt(0));
              }
              // A non-empty misc list always returns here, even when its first element is neither
              // kind.
              return;
            }
          }
          break;
        }
        default:
          // Any other response type, or type 4 with no object and no misc list, falls through to
          // view handling.
          log.warn.println("Unexpected RS response type ", e.getType(), " for view token '", rsFormat, "'", debugIn());
          break;
        }
      }
    } catch (Exception e) {
      log.warn.println("Unable to process rapid selector format text to get generic text for ", "view token '", rsFormat, "'", debugIn(), ": ", e.getMessage());
      // On failure the original text is used in place of the generic form.
      genericRsFormat = rsFormat;
    }
    // It is a view, or we threw an exception (probably because it is a token view reference),
    // so just do the view handling with the original RS format text supplied.
    handleViewToken(tokenAttributes, label, genericRsFormat);    
  }
  
  /**
   * Handle a reference to a user.
   * @param label The label or URL expression as typed by the user.
   * @param rsFormat The rapid-selection format that can be used
   * to reference the user in any entry.
   */
  protected abstract void handleUserReferenceToken(HashMap<String, String> tokenAttributes, final String label, final String rsFormat, final User_ user);
  
  /**
   * Handle a reference to a wiki link.
   * @param props
   * @param nameAsTyped What the user typed in for the wiki name.
   * This SHOULD BE interpreted in the context of the entry that
   * is being exported and not the entry that may be viewing it.
   * @param rsText RS text to find the wiki entry.
   * @param project The name of the project to interpret the 
   * 'nameAsTyped' and 'rsText' in, may be null if the wiki link
   * is global, or "*" if the wiki link is RS.
   */
  protected abstract void handleWikiLinkToken(final HashMap<String, String> props, String nameAsTyped, String rsText, final String project);
  
  /**
   * Handle a recategorization token.
   * @param parm Token text describing the recategorization.
   * @param subj Subject read from the token.
   * @param sid Subject ID to use.
   * @param rems List of label IDs to be removed.
   * @param adds List of label IDs to be added.
   */
  protected void handleRecatToken(String parm, long subj, short sid, ArrayList<Integer> rems, ArrayList<Integer> adds) {    
    // NOOP
  }

  /**
   * Email body tokens are no longer supported and are only logged.
   * @param body Email body.
   */
  private final void handleEmailBodyToken(final String body) {
    log.info.println("Skipping email body token (no longer supported): ", body);
  }
  
  /**
   * This is an email message.  The supplied list contains 
   * various headers used to describe it.
   * 
   * @param parm Not used.
   * @param headers Email headers.
   */
  private final void handleEmailHeaderToken(String parm, final ArrayList<String> headers) {
    // Only the headers are recorded; the token parameter is ignored.
    currentEntryDetails.recordEmailHeaders(headers);
  }

  /**
   * Record entry properties parsed from an XML tag property string.
   */
  private final void handleEntryPropertiesToken(String xmlTagProp) {
    final HashMap<String, String> map = new HashMap<>();
    final XMLTagProperty xmlMapStore = new XMLTagProperty(map);
    final boolean gotProps = NativeTypeConversion.xmltag2map(xmlTagProp, xmlMapStore, 0);
    // Properties that cannot be parsed are dropped without logging, and the entry keeps whatever
    // properties it already had.
    if (!gotProps) {
      // Not parseable
      return;
    }
    currentEntryDetails.recordEntryProperties(map);
  }

  /**
   * This entry has a custom entry type.
   */
  private final void handleCustomEntryTypeToken(String customEntryType) {
    currentEntryDetails.recordCustomEntryType(customEntryType);
  }

  /**
   * Handle inflator-encoded data, such as re-categorization
   * or attachment data. 
   */
  private final void handleInflatorToken(final String inflatorEncoding) {
    // Get encoding type
    final Inflator.Type encodingType = Inflator.getEncodingType(inflatorEncoding);
    switch (encodingType) {
      // Check multi-recat type
      case MULTI_RECAT: try {
        // Recategorization details are loaded into the current entry's details object. A failure
        // is logged and skipped, and does not end the entry.
        MultiRecatRec.loadDetailsFromEncoding(currentEntryDetails.getMultiRecatDetails(), inflatorEncoding, getUrlspecForRsProcessor(), currentEntryDetails.getProject(), true);
      } catch (Exception e) {
        if (this.testMode) {
          log.warn.println("Unable to inflate '", inflatorEncoding, "'", debugIn(), ": ", e.getMessage());
        }
        // Soft fail it.
        e.printStackTrace(this.log.info);
      } break;
        
      // Check single recat type
      case SINGLE_RECAT: try {
        SingleRecatRec.loadDetailsFromEncoding(currentEntryDetails.getSingleRecatDetails(), inflatorEncoding, getUrlspecForRsProcessor(), currentEntryDetails.getProject(), true);
      } catch (Exception e) {
        if (this.testMode) {
          log.warn.println("Unable to inflate '", inflatorEncoding, "'", debugIn(), ": ", e.getMessage());
        }
        e.printStackTrace(this.log.info);
      } break;
        
      // Check attachment type
      case ATTACHMENT: {
        final AttachRec rec = AttachRec.inflate(inflatorEncoding);
        // An attachment encoding that cannot be inflated records nothing.
        if (rec ==null) return;
        currentEntryDetails.recordAttachments(rec.getAttachmentFields());
        break;
      }
        
      default:
        log.warn.println("Unknown inflator type ", encodingType, " for enoding '", inflatorEncoding, "'", debugIn());
    }    
  }
  
  /**
   * Handle an internal token.
   */
  protected abstract void handleInternalToken(String token);
  
  /**
   * Handle configured tokens, which is anything but a hardcoded
   * tokens.
   * @param tokenName The name of the configured token.
   * @param rsFormat The RS version of the token.
   * @param tokenAttributes Encoded token attributes representing
   * how the token object was configured.
   */
  private final void handleConfiguredOrMediaToken(final String tokenName, final String rsFormat, final HashMap<String, String> tokenAttributes) {
    // Only tokens that have attributes and are rendered by MediaForHtml are migrated. Everything
    // else is passed on unchanged.
    if (tokenAttributes != null && ConfigurationManager.getTokenFactory().getSet("html", null).getRenderer(tokenName) instanceof MediaForHtml) {
      // Previous media token; migrate it into the latest media token form.
      handleConfiguredMediaToken(tokenName, rsFormat, tokenAttributes);
    } else {
      // Not a media token
      handleConfiguredToken(tokenName, rsFormat, tokenAttributes);
    }
  }
  
  /**
   * Handle a token that is configured and not from the old media protocol.
   * @param tokenName
   * @param rsFormat
   * @param tokenAttributes
   */
  protected abstract void handleConfiguredToken(final String tokenName, final String rsFormat, final HashMap<String, String> tokenAttributes);
  
  /**
   * The old media token protocol is being used and must be dealt with.
   * <p>
   * The token is migrated into the new media token form, which includes
   * building a new RS, and then passed to {@link #handleMediaToken(String, String,
   * HashMap, TractionId, String, TractionId, String, int, int)}.
   * <p> 
   * This is used when the configured token renderer is an instance of
   * {@link MediaForHtml} and token attributes are available.
   * @param tokenName The name of the configured token.
   * @param rsFormat An RS version of the token.
   * @param tokenAttributes Encoded token attributes representing
   * how the token object was configured.
   */
  private final void handleConfiguredMediaToken(final String tokenName, final String rsFormat, final HashMap<String, String> tokenAttributes) {
    // Run migration process
    final URLspec workUrl = getUrlspecForRsProcessor();
    final TractionId id = currentEntryDetails.getTractionId();
    // The migration URL is set to the current entry's project and entry number, so migrated
    // relative references resolve against that entry.
    workUrl.setProj(id.getProject().getName());
    workUrl.setRec(String.valueOf(id.getEntry()));
    final RsMediaData data = MediaTokenMigration.fromOldTokenProperties(tokenAttributes, workUrl);
    // New RS format
    final String newRsFormat = MediaTokenMigration.newRs(tokenName, data, tokenAttributes);
    if (this.testMode) {
      log.info.println("Migrating existing media token ", rsFormat, " -> ", newRsFormat, debugIn());
    }
    // Handle it...
    handleMediaToken(tokenName, newRsFormat, tokenAttributes, 
        data.attach == null ? null : this.ji.atoms().getId(data.attach), data.src,
        data.previewAttach == null ? null : this.ji.atoms().getId(data.previewAttach), data.previewSrc,
        data.width, data.height);
  }
  
  /**
   * Handle a media token, which may take the form of a migrated
   * old media token prototype.
   * @param tokenName The name of the configured token.
   * @param rsText Rapid selection text describing underlying media.
   * @param tokenAttributes Token attributes.
   * @param attachId Attachment ID of the main attachment referenced
   * for this media.
   * @param src URL address to the full-size or better version of
   * the media, which may or may not be the same as attachId.
   * @param previewAttachId Attachment ID of the attachment referenced
   * as the preview for the media's primary source.
   * @param previewSrc URL address to preview version of
   * the media, which may or may not be the same as attachId.
   * @param width Width to use, if positively valued.
   * @param height Height to use, if positively valued.
   */
  protected abstract void handleMediaToken(String tokenName, String rsText, final HashMap<String, String> tokenAttributes, final TractionId attachId, final String src, final TractionId previewAttachId, final String previewSrc, final int width, final int height);
  
  /**
   * Handle text content.
   */
  protected abstract void handleTextToken(String text);
  
  /**
   * Handle a tag instance, which is a reference to a 
   * shared tag resource.
   * @param fqTagName The FQ name of the tag.
   */
  protected abstract void handleTagToken(final String fqTagName);
  
  /**
   * Handle simple whitespace text.
   */
  protected abstract void handleWhitespaceTextToken(String text);
  
  /**
   * Marker for an item token.
   * @param itemId The marked item's ID.
   */
  protected abstract void handleItemMarkerToken(final int itemId);
  
  /**
   * Handle a relationship token, if it exists.
   * @param relationshipEncoding The token text.
   */
  protected void handleRelationshipToken(final String relationshipEncoding) {
    // NOOP
  }
  
  /**
   * Handle administrative tokens.
   */
  protected abstract void handleAdminToken(String token);
  
  /**
   * A wiki link operation, such as an add, remove, or rename.
   * @param action The action for this operation.
   * @param targetNameId Name ID referenced by this operation.
   * @param projectId Project ID derived from the name ID.
   * @param name The name that was referenced.
   * @param newName If the operation sets or remaps a name, this is the
   * new name.
   */
  protected abstract void handleWikiLinkOperationToken(final PageNameOperation.PageNameAction action, final long targetNameId, final int projectId, String name, final String newName);
  
  /**
   * Determine the journal record type of the current entry record
   * and pass it on to {@link #handleEntryRecord(JournalRecord.Type)}.
   * Entry records of type 1 are skipped.
   */
  private final void handleEntryRecord() throws IOException {
    JournalRecord.Type t;
    // The numeric entry record type decides the journal record type. Type 1 produces no call at
    // all, and an unknown type throws, which the caller logs before continuing.
    switch (this.currentEntryDetails.getType()) {
      case -1:
      case 0:
      case 2:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 23:
      case 24:
      case 25:
      case 26:
        t = JournalRecord.Type.CONTENT_ENTRY_CREATION;
        break;
      case 1:
        return;
      case 3:
        t = JournalRecord.Type.ENTRY_EDIT;
        break;
      case 8:
        t = JournalRecord.Type.SINGLE_RECLASSIFY;
        break;
      case 9:
        t = JournalRecord.Type.MULTI_RECLASSIFY;
        break;
      case 10:
        t = JournalRecord.Type.ENTRY_ERASURE;
        break;
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
        t = JournalRecord.Type.ENTRY_STATUS_CHANGE;
        break;
      default:
        throw new RuntimeException("Unknown entry record type! " + this.currentEntryDetails.getType());
    }
    handleEntryRecord(t);
  }
  
  /**
   * Hook method for handling an entry record once it has been read.
   * The entry's data is available in {@link #currentEntryDetails}.
   *
   * @param t The journal record type derived from the entry record type.
   */
  protected abstract void handleEntryRecord(final JournalRecord.Type t) throws IOException;
}
