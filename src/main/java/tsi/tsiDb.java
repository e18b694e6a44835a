package tsi;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.RebuildIndicesException;
import core.traction.journal.admin.RebuildIndicesProgress;
import core.traction.journal.atom.User_;
import core.traction.journal.content.token.JaxoParserAdapter;
import core.traction.util.bootstrap.ArgumentInterpreter;
import core.traction.util.bootstrap.TractionServer;
import core.traction.util.bootstrap.TractionServerType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.admin.TsiDbManager;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbTractionId;
import tsi.cache.FastProjectSort;
import tsi.config.ConfigurationManager;
import tsi.config.ParserConfiguration;
import tsi.datamgr.datammap;
import tsi.journal.TsiDbEntryInfo;
import tsi.journal.dbdriver;
import tsi.journal.servio;
import tsi.render.ItemToken;
import tsi.render.tokenCatOff;
import tsi.render.tokenCatOn;
import tsi.render.tokenConfigured;
import tsi.render.tokenEffectivity;
import tsi.render.tokenErr;
import tsi.render.tokenImg;
import tsi.render.tokenMarker;
import tsi.render.tokenMedia;
import tsi.render.tokenRecat;
import tsi.render.tokenRelationship;
import tsi.render.tokenSumm;
import tsi.render.tokenTag;
import tsi.render.tokenText;
import tsi.render.tokenTractionReference;
import tsi.render.tokenTractionUser;
import tsi.render.tokenTractionView;
import tsi.render.tokenURL;
import tsi.render.tokenURLA;
import tsi.render.tokenURLB;
import tsi.render.tokenWikiLink;
import tsi.rs.RsContext;
import tsi.rs.RsException;
import tsi.rs.RsImageData;
import tsi.rs.RsMediaData;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.RsSummarizesEntry;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.token.MediaForHtml;
import tsi.text.ImgXForm;
import tsi.util.ConsoleUtil;
import tsi.util.MediaTokenMigration;
import tsi.view.URLspec;

/**
 * All members are static, so the class acts as one process-wide database: every caller sees the
 * same Meta, search indices and driver, and the synchronized methods all share the one class lock.
 */
public class tsiDb {

    /**
     * Distribution strings stored on an entry. cvtentry2stream writes TypeDist_public only when
     * getDist equals PUBLIC exactly, and readRecordFromJournal maps the stored code back to one of
     * these two strings, so any other value reads back as PRIVATE.
     */
    public static final String PUBLIC = "Public";
    public static final String PRIVATE = "Private";


    /**
     * Block tags, each written as a short at the start of a record block. readRecordFromJournal
     * switches on these tags, and TypeEOF (-1) ends the record. TypeNames and TypeDist have no
     * case in that reader and would reach its unknown-tag branch.
     */
    public static final short TypeCategory = 1;
    public static final short TypeNames = 2;
    public static final short TypeDist = 3;
    public static final short TypeOfMsg = 4;
    public static final short TypeOfMeta = 5;
    public static final short TypeOfItemId = 6;
    public static final short TypeEOF = -1;

    /**
     * These values go into the low 16 bits of the TypeBody index int. The reader treats only the
     * value 1 as public, so every other value reads back as private.
     */
    public static final int TypeDist_public = 1;
    public static final int TypeDist_private = 2;

    /**
     * Tag of the body block. After its header comes the token stream that cvtfiletotext_ decodes.
     * Its value 16 keeps it apart from the other tags 1 to 6 and -1.
     */
    public static final short TypeBody = 0x10;

    /**
     * Token type codes for the body stream. Each code is written as a type byte by outwritelen,
     * which adds 128 to flag a short length and uses 254 and 255 for the long form and the end of
     * the stream. These codes therefore stay below 128.
     */
    public static final int TextTypeRaw = 0;// a stream of raw text
    public static final int TextTypeNL = 1; // \n to be converted to <p>
    public static final int TextTypeMark = 2;
    public static final int TextTypeErr = 3; // + error message text string
    public static final int TextTypeTag = 4; // + tag item text string
    public static final int TextTypeRawW = 5;

    /**
     * These two codes bracket an item in the stream. The reader starts a new item on ItemS, and on
     * ItemE it appends that item to the entry and remembers it as the last item.
     */
    public static final int TextTypeItemS = 8;
    public static final int TextTypeItemE = 9;
    public static final int TextTypeCat = 32; 	// + id number in hex 
    public static final int TextTypeURL = 33;
    public static final int TextTypeURLA = 34;
    public static final int TextTypeURLB = 35;
    public static final int TextTypeImgRef = 36;
    public static final int TextTypeTraction = 37;
    public static final int TextTypeTractionV = 38;
    public static final int TextTypeURLimp = 39; 			// URLimp  (implied from text)
    public static final int TextTypeCatOn = 40;
    public static final int TextTypeCatOff = 41;
    public static final int TextTypeRel = 42; // + relid + subj_long_value + long_value + itemid
    public static final int TextTypeRecat = 43;
    public static final int TextTypeSumm = 44;
    public static final int TextTypeCatPrev = 45;
    public static final int TextTypeEffectivity = 46;
    public static final int TextTypeAdmin = 50;

    public static final int TextTypeEmailHeader = 51; 
    public static final int TextTypeEmailBody = 52; //	+ body text

    public static final int TextTypeInflator = 60; //		+ inflator type

    public static final int TextTypeInternal = 61;

    public static final int TextTypeEntryProperties = 62;
    public static final int TextTypeConfigureToken = 63;
    public static final int TextTypeWikiLink = 64;
    public static final int TextTypeWikiLinkOp = 65;
    public static final int TextTypeLink = 66;
    public static final int TextTypeLinkOptions = 67;
    public static final int TextTypeGrammar = 68;
    public static final int TextTypeParsedConfig = 69;
    public static final int TextTypeOpaqueType = 70;
    public static final int TextTypeTractionU = 71;

    /**
     * These are the record kinds and destinations of the parsed-configuration list that parseRs
     * case 32 writes after a TextTypeParsedConfig token. Each record is a kind byte, a destination
     * byte and a long or a string. ParseTypeEOF ends the list.
     */
    public static final int ParseTypeLong = 0;
    public static final int ParseTypeStr = 1;
    public static final int ParseTypeEOF = 255;
    public static final int ParseDestOp = 0;
    public static final int ParseDestSizeX = 1;
    public static final int ParseDestSizeY = 2;
    public static final int ParseDestSizeZ = 3;
    public static final int ParseDestProp = 4;
    public static final int ParseDestSrc = 5;
    public static final int ParseDestAttach = 6;
    public static final int ParseDestpSrc = 7;
    public static final int ParseDestpAttach = 8;

    /**
     * Writers emit 254 in place of a type byte when a length needs an int. 255 ends both a body
     * stream and the journal header field list.
     */
    public static final int TextTypeLongStr = 254;
    public static final int TextTypeEOF = 255;
    public static final int ENTRY_SIZE = 2048;

    /**
     * Set by initDb only after initDb_ has returned normally, and read under the class lock by
     * isInitialized.
     */
    static private boolean initialized = false;

    // Core classes.
    public static meta Meta;

    /**
     * User records shared by doAdmin and createJournal. initBasic replaces this object each time
     * it runs.
     */
    public static TsiDbUserRecordManager Passwd;

    public static ftwrapper Ftsearch;	// keyword/search index
	/**
	 * Page-name index opened by createPnSearch under the file name PN_FNAME. Rebuild's commit pass
	 * reads page names through Meta.pn, not through this field.
	 */
	public static ftsearch Pnsearch;

    /**
     * InitializationOptions.createInstance picks the value from the server type. NONE opens the
     * existing indices and queues an incremental update. NORMAL rebuilds every index from the
     * journal. TEST queues a test rebuild, and initDb_ then opens no search index.
     */
    public static enum RebuildType {
        NONE,
        NORMAL,
        TEST;
    }

    /**
     * Immutable pair passed into initDb_. forceFtRebuild matters even with NONE, because it resets
     * lastFtBuild so the full-text index catches up from the start.
     */
    public static final class RebuildParameters {
        public final RebuildType rebuildType;
        public final boolean forceFtRebuild;

        public RebuildParameters(RebuildType rebuildType, boolean forceFtRebuild) {
            this.rebuildType = rebuildType;
            this.forceFtRebuild = forceFtRebuild;
        }
    }

    public static final class InitializationOptions {
        /**
         * Takes the server type from the service and the startup arguments from the engine, then
         * builds the options with the overload below.
         */
        public static final InitializationOptions createInstance(TractionServer service) {
            return createInstance(service.getType(), Engine.startup.getArguments());
        }

        public static final InitializationOptions createInstance(TractionServerType type, ArgumentInterpreter interpreter) {
            // Both rebuild server types map to NORMAL, the test type maps to TEST, and any other
            // type falls through to NONE. forceftrebuild is passed through unchanged in all three
            // branches.
            switch (type) {
                case INDICES_REBUILD_REQUESTED:
                case INDICES_REBUILD_CONFIGURED:
                    return new InitializationOptions(new RebuildParameters(RebuildType.NORMAL, interpreter.forceftrebuild));
                case TEST_INDICES_REBUILD_REQUESTED:
                    return new InitializationOptions(new RebuildParameters(RebuildType.TEST, interpreter.forceftrebuild));
                default:
                    return new InitializationOptions(new RebuildParameters(RebuildType.NONE, interpreter.forceftrebuild));
            }
        }

        public final RebuildParameters rebuildParams;

        public InitializationOptions(RebuildParameters rebuildParams) {
            this.rebuildParams = rebuildParams;
        }
    }

    /**
     * Storage back end of a full-text index. The code is an external setting value, and the
     * description appears only in the log line that log writes.
     */
    public static enum FulltextIndexStorage {
        MEMORY(0, "memory-based"),
        MMAP_BRAF(1, "disk+BufferedRandomAccessFile"),
        MMAP_NIO(2, "disk+NIO");

        private final int code;
        private final String desc;

        /**
         * Codes that are not listed fall back to MMAP_BRAF.
         */
        public static final FulltextIndexStorage fromCode(int code) {
            // For example, code 1 and an unknown code such as 7 both give MMAP_BRAF, so a bad
            // setting still yields a disk-based index.
            switch (code) {
                case 0:
                    return MEMORY;
                case 2:
                    return MMAP_NIO;
                default:
                    return MMAP_BRAF;
            }
        }

        private FulltextIndexStorage(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public final int code() {
            return code;
        }

        /**
         * The indexType argument is only a label placed in front of the message, such as "Page
         * name" or "Fulltext".
         */
        public final void log(String indexType) {
            Debug.logInfo(indexType + " search index: using " + desc);
        }
    }

    /**
     * When this is set, Rebuild reposts each record's combined item text through postRecord
     * instead of adding the record to Meta.
     */
    public static boolean decipherJournal = false;
    /**
     * Gates full-text rebuilding in three places: the rebuildft decision in initDb_, the updateft
     * argument in fullRebuild, and the makeFtCurrent call in Rebuild's commit pass.
     */
    public static boolean rebuildFtsearch = true;
    /**
     * When this is set, grammars and relationship tokens whose target fqid fails
     * Meta.checkValidFqid are dropped while reading, instead of being added to the entry.
     */
    public static boolean ignoreBadGrammars = false;
    /**
     * Storage used by the full-text index. It also decides the page-name index storage in
     * createPnSearch, where NIO is kept and any other value becomes BRAF.
     */
    public static FulltextIndexStorage ftMethod = FulltextIndexStorage.MMAP_NIO;
    /**
     * Set to true only by setUpTestRebuild.
     */
    public static boolean checkrebuild = false;
    public static int flushInterval = 25000;
    /**
     * Cached on first use by getFulltextLocale and replaced by updateFtParseLocale. It is volatile
     * so that other threads see a replaced locale.
     */
    private static volatile Locale ftLocale = null;
    public static boolean disableperspective = true;
    /**
     * Only the value FT_FLAGS_ENTRY_GRAIN switches to entry-level granularity; every other value
     * means item level.
     */
    public static int ftflags = 0;
    /**
     * Set once by initDb_ through one of the three setUp methods, then run and cleared by
     * runStartupTasks. finishInitCurrentDb refuses to start while it is null.
     */
    private static volatile AbstractRebuildTask rebuildTask = null;

    // Read flags
    public static final int APPLY_CORRECTIONS = 1;
    /**
     * Bits combined into readflags. EXCISE_ENTRY is tested by equality in cvtfiletotext_ and
     * readRecordFromJournal, so it works only when passed alone, without any other bit.
     */
    public static final int APPLY_CONVERSIONS = 2;
    public static final int APPLY_RECATS = 4;
    public static final int IGNORE_BODYTEXT = 8;
    public static final int APPLY_IN_REBUILD = 16;
    public static final int ONLY_ITEM_0 = 32;
    public static final int IGNORE_STRINGS = 64;
    public static final int READ_FOR_PREVIEW = 128;
    public static final int EXCISE_ENTRY = 32768;

    // Post flags
    public static final int POST_FLAG_NONE = 0;
    /**
     * Bits of postflags. PREVIEW skips category registration in makecat and the disk write in
     * postRecord. PUBLISH adds a verb-14 grammar. NOUPDATE skips the Meta flush after the append.
     */
    public static final int POST_FLAG_PREVIEW = 1;
    public static final int POST_FLAG_PUBLISH = 2;
    public static final int POST_FLAG_NOUPDATE = 4;
    public static final int POST_FLAG_RICHTEXT = 8;

    /**
     * Synchronized so that it sees the value written inside the synchronized initDb.
     */
    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Driver shared by every read and write here. Each operation opens its own handle with
     * getJournalFd and closes it afterwards. initDb_ assigns this field unconditionally, replacing
     * any driver set through useIODriver.
     */
    public static volatile dbdriver iodriver = null;

    public final static String JOURNAL_VERSION = "1.1";

    /**
     * Base file names given to the full-text index and to the page-name index when they are
     * constructed.
     */
    public static final String WORD_FNAME = "words";
	public static final String PN_FNAME = "pnames";

    /**
     * The driver is set only when none is set yet; later calls are ignored.
     */
    public static void useIODriver(dbdriver driverToUse) {
        if (iodriver == null) {
            iodriver = driverToUse;
        }
    }

    static final boolean POST_CATS_AFTER = false;

    /**
     * Discards any earlier user and metadata objects and creates fresh ones. initDb calls it
     * before the journal setup, so initDb_ always works on a new Meta.
     */
    static public final synchronized void initBasic() {
        Passwd = new TsiDbUserRecordManager();
        Meta = new meta();
    }

    /**
     * Passwd and Meta are rebuilt together with the journal setup, which runs only once.
     */
    static public synchronized void initDb(TsiDbJournalInfo ji, InitializationOptions options, TsiDbManager mgr) throws IOException {
        // If initDb_ throws, initialized stays false, so a later call starts again with new Passwd
        // and Meta objects and opens the driver again.
        if (!initialized) {
            initBasic();
            initDb_(ji, options, mgr);
            initialized = true;
        }
    }

    /**
     * A test rebuild returns early and opens no search indices. A missing journal forces a rebuild
     * but aborts after the indices are created.
     */
    private static final void initDb_(TsiDbJournalInfo ji, InitializationOptions options, TsiDbManager mgr) throws IOException {
        // The mmapbug property sets bit 1 of datammap.init_flags before any index is created
        // below, so the flag reaches every memory-mapped index opened during this start.
        if (SimpleProperties.loadBoolean(
                ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                "mmapbug", false)) {
            datammap.init_flags |= 1;
        }
        // The driver comes from the journal info and replaces whatever was set before.
        iodriver = ji.createIODriver();
        // A failure while checking the lock only logs; startup goes on. A set lock is reported but
        // does not stop startup.
        try {
            if (iodriver.isLocked()) {
                Debug.logImportantInfo("Dirty flag found in database on startup");
            }
        } catch (Exception e) {
            Debug.logSevere(e, "Failed to check locked status of the driver for the journal " + ji);
        }

        // abortStartup is set only for a missing journal. It makes initDb_ return after the
        // indices are created, without queuing any rebuild task, so a later finishInitCurrentDb
        // would find rebuildTask null and throw IllegalStateException.
        boolean abortStartup = false;
        boolean doRebuild = options.rebuildParams.rebuildType != RebuildType.NONE;

        // The test path returns before the journal check, so it never sets up the real rebuild
        // task.
        if (options.rebuildParams.rebuildType == RebuildType.TEST) {
            setUpTestRebuild();
            return;
        }

        // A journal that does not exist yet is treated as a rebuild, so the indices are created
        // empty and in rebuild mode.
        if (!iodriver.isExistingJournal()) {
            doRebuild = true;
            abortStartup = true;
        }
        // A normal start checks the stored meta version. A rebuild skips that check and tells the
        // manager, when one was passed, before Meta is initialized for rebuilding.
        if (!doRebuild) {
            Meta.check_meta_version();
        } else {
            if (mgr != null) {
                mgr.onBeforeInitMetaForRebuild();
            }
        }

        // The page-name index is opened before Meta.init, in rebuild mode whenever doRebuild is
        // set, and its stop list is cleared at once.
        Pnsearch = createPnSearch(doRebuild);
		Pnsearch.clearStopList();

        // Meta is initialized for rebuilding or for loading, following doRebuild; the same flag
        // was used for the page-name index just above.
        Meta.init(doRebuild);

        // For example, a normal start without forcing gives false. A rebuild or a forced start
        // gives rebuildFtsearch, which defaults to true, so setting that flag to false turns off
        // full-text work even for rebuilds.
        boolean rebuildft;
        if (!doRebuild && !options.rebuildParams.forceFtRebuild) {
                // Nothing to do.
            rebuildft = false;
        } else {
            rebuildft = rebuildFtsearch;
        }
        // Forcing a full-text rebuild on a normal start resets lastFtBuild, so the indices catch
        // up from the start.
        if (!doRebuild && options.rebuildParams.forceFtRebuild) {
            Meta.lastFtBuild = 0;
            if (rebuildft) {
                Debug.logImportantInfo("Detected that fulltext tables were reset. Triggering rebuild.");
            }
        }
        // The full-text index is created last. It is opened in rebuild mode only when rebuildft is
        // true.
        Ftsearch = createFtSearch(rebuildft);
        if (abortStartup) {
            return;
        }
        if (doRebuild) {
            setUpRealRebuild();
            return;
        }
        // Only a normal start loads the rs and property data here and queues the incremental
        // update. The rebuild path loads them inside Rebuild's commit pass.
        Meta.loadrs();
        Meta.loadProps();
        setUpCheckForUpdate();
    }

    /**
     * The null check and the store are not under a lock, so concurrent first calls may each ask
     * the server data interpreter for the locale; the last store wins.
     */
    public static final Locale getFulltextLocale() {
        if (ftLocale == null) {
            ftLocale = ServerAdmin.getServerDataInterpreter().getFullTextParseLocale();
        }
        return ftLocale;
    }

    /**
     * Reads the locale again, for example after the server setting has changed. Later
     * getFulltextLocale calls return the new value.
     */
    public static final void updateFtParseLocale() {
        ftLocale = ServerAdmin.getServerDataInterpreter().getFullTextParseLocale();
    }

    /**
     * The page-name index uses NIO only when ftMethod is MMAP_NIO. MEMORY and MMAP_BRAF both give
     * the BRAF variant, so this index is never held only in memory.
     */
    private static ftsearch createPnSearch(boolean rebuild) throws IOException {
        FulltextIndexStorage pnMethod;
        ftsearch ret;
        if (ftMethod == FulltextIndexStorage.MMAP_NIO) {
            pnMethod = FulltextIndexStorage.MMAP_NIO;
            ret = new ftsearch(PN_FNAME, rebuild, true);
        } else {
            pnMethod = FulltextIndexStorage.MMAP_BRAF;
            ret = new ftsearch(PN_FNAME, rebuild, false);
        }
        pnMethod.log("Page name");
        return ret;
    }

    /**
     * When full-text indexing is off in the server settings, an ftNull object is returned, so
     * Ftsearch is still non-null and the callers' flush, add and remove calls need no null check.
     */
    private static ftwrapper createFtSearch(boolean rebuild) throws IOException {
        if (ServerAdmin.getServerDataInterpreter().buildFullTextIndex()) {
            ftwrapper ret = ftsearch.createInstance(ftMethod, WORD_FNAME, rebuild);
            ftMethod.log("Fulltext");
            return ret;
        } else {
            Debug.log.println("Fulltext search: index disabled.");
            return new ftNull();
        }
    }

    /**
     * True if finishInitCurrentDb() has executed, otherwise false.
     */
    static private final AtomicBoolean finishedInit = new AtomicBoolean(false);

    /**
     * Started at most once by startFtBuildTask and read by updateFtBuildInterval; both are
     * synchronized on the class.
     */
    private static FtBuildBackgroundThread ftBuildBackgroundThread;

    /**
     * Values compared with ftflags. Only ENTRY_GRAIN changes the granularity.
     */
    public static final int FT_FLAGS_ITEM_GRAIN = 0;
    public static final int FT_FLAGS_ENTRY_GRAIN = 1;

    /**
    Finishes initialization of the current tsiDb, immediately 
    performing an index rebuild in some cases.
    @throws IllegalStateException If no rebuild task has been enqueued,
    or if this method is called more than once.
     */
    public static void finishInitCurrentDb() throws CannotInitializeException, IOException, RebuildIndicesException, IllegalStateException {
        // getAndSet makes a second call fail, even when two callers race.
        if (finishedInit.getAndSet(true)) {
            throw new IllegalStateException();
        }
        if (rebuildTask == null) {
            // This should never happen.
            throw new IllegalStateException("No bootstrapping rebuild task has been enqueued.");
        }
        // Runs only on the first call and only when a task was queued, so the bootstrap task and
        // the rebuild task each run once per process.
        runStartupTasks();
    }

    @SuppressWarnings(value = "deprecation")
    private static void runStartupTasks() throws CannotInitializeException, IOException, RebuildIndicesException {
        // The order matters: the bootstrap task runs and rethrows any stored failure before the
        // rebuild task starts. If either throws, rebuildTask is not cleared.
        TsiDbBootstrapTask bootstrapTask = TsiDbBootstrapTask.createInstance();
        bootstrapTask.run();
        bootstrapTask.throwException();
        rebuildTask.run();
        rebuildTask.throwException();
        rebuildTask = null;
    }

    /**
     * initDb_ returns before Meta.init on the test path, so the global category operations are
     * initialized here, and checkrebuild is set for the test task.
     */
    private static void setUpTestRebuild() {
        Meta.initGlobalCatOps();
        checkrebuild = true;
        rebuildTask = new TestFullRebuildTask();
    }

    private static void setUpRealRebuild() {
        rebuildTask = new RealFullRebuildTask();
    }

    private static void setUpCheckForUpdate() {
        rebuildTask = new IncrementalRebuildTask();
    }

    /**
     * Throws when the thread already exists, so the background build runs at most once per
     * process. The thread runs at minimum priority so that it yields to request threads.
     */
    private static synchronized void startFtBuildTask() {
        if (ftBuildBackgroundThread != null) {
            throw new IllegalStateException("The TSIDB background FT build thread is already running.");
        }
        ftBuildBackgroundThread = new FtBuildBackgroundThread();
        ftBuildBackgroundThread.setPriority(Thread.MIN_PRIORITY);
        ftBuildBackgroundThread.start();
        Debug.ftupdate.println(ftBuildBackgroundThread);
    }

    /**
     * Does nothing before startFtBuildTask has run, so an interval change made earlier takes
     * effect only through the thread's own start-up.
     */
    public static synchronized void updateFtBuildInterval() {
        if (ftBuildBackgroundThread != null) {
            ftBuildBackgroundThread.updateInterval();
        }
    }

    /**
     * Replays the whole journal from offset 0 into Meta, with no full-text index and no commit
     * pass, and prints any warnings registered meanwhile.
     */
    public static void testRebuild(JournalRequest_ jreq) throws IOException, RebuildIndicesException {
        initFtBuildWarnings();
        try (dbdriver Journalf = iodriver.getJournalFd(false)) {
            Rebuild(jreq, Journalf, 0, false, false);
        }
        printFtBuildWarnings();
    }

    /**
     * Full rebuild from offset 0 with the commit pass on. It then saves the final message
     * position, writes the rebuilt metadata out, logs the elapsed time and unlocks the database.
     */
    public static void fullRebuild(JournalRequest_ jreq) throws IOException, RebuildIndicesException {
        Debug.log.println("Rebuild started.");
        java.util.Date st = new java.util.Date();

        // The journal handle stays open only for the replay and for reading the final message
        // position. The later Meta writes do not use it.
        try (dbdriver Journalf = iodriver.getJournalFd(false)) {
            initFtBuildWarnings();
            Rebuild(jreq, Journalf, 0, rebuildFtsearch, true);
            printFtBuildWarnings();
            meta.setfinalMsgPos(Journalf.getfinalMsgPos());
        }

        Debug.logImportantInfo("Writing out new database...");
        Meta.flushmailheader();
        Meta.reSort();
        Meta.updateJe(null);
        java.util.Date et = new java.util.Date();
        // Example: 3725 seconds give elapsedmin 62 and elapsedhrs 1, which are passed on as 1, 62
        // % 60 = 2 and 3725 % 60 = 5.
        int elapsedsec = (int) ((et.getTime() - st.getTime()) / 1000L);
        int elapsedmin = elapsedsec / 60;
        int elapsedhrs = elapsedmin / 60;
        Debug.logImportantInfo("Done.  Total build time = ");
        Debug.logImportantInfo(ConsoleUtil.fmtTime(elapsedhrs, elapsedmin % 60, elapsedsec % 60));
        Debug.logImportantInfo("Rebuild completed.");
        // The lock is released only after the new database has been written. If anything above
        // throws, the lock stays set.
        iodriver.unlockDb();
    }

    /**
     * Tells whether the fulltext index is to be built.
     * <p>
     * @return true if index building is enabled.
     */
    public static final boolean buildFulltextIndex() {
        return ServerAdmin.getServerDataInterpreter().buildFullTextIndex();
    }

    public static final boolean buildFulltextIndexWithItemLevelGranularity() {
        // Every flags value except FT_FLAGS_ENTRY_GRAIN means item-level granularity.
        if (ftflags == FT_FLAGS_ENTRY_GRAIN) {
            return false;
        }
        return true;
    }

    /**
     * Both conditions must hold: item-level granularity and full-text building turned on in the
     * server settings.
     */
    public static final boolean hasItemLevelFulltextIndex() {
        if (!buildFulltextIndexWithItemLevelGranularity()) {
            return false;
        }
        return ServerAdmin.getServerDataInterpreter().buildFullTextIndex();
    }

    /**
     * Replaced at the start of every Rebuild call. It is volatile so that progress readers on
     * other threads see the new object.
     */
    public static volatile RebuildIndicesProgressImpl rebuildProgress = null;

    /**
     * Progress of one Rebuild call, split into phases. Only the phases that the call will actually
     * run exist.
     */
    protected static final class RebuildIndicesProgressImpl extends RebuildIndicesProgress {

        public final SimplePhase metadata;
        public final SimplePhase fulltext;
        public final SimplePhase names;

        /**
         * Metadata progress is counted in bytes up to eofpos. The full-text and name phases count
         * records, start with a total of 0 and exist only when updateft or commit is set.
         */
        private RebuildIndicesProgressImpl(boolean commit, boolean updateft, long eofpos) {
            metadata = new SimplePhase("Metadata index", "B", eofpos);
            if (updateft) {
                fulltext = new SimplePhase("Fulltext index", "recs", 0);
            } else {
                fulltext = null;
            }
            if (commit) {
                names = new SimplePhase("Name index consistency", "recs", 0);
            } else {
                names = null;
            }
        }

        /**
         * Returns the phases that exist, always in the order metadata, full-text, names. For
         * example, updateft false and commit true gives metadata and names.
         */
        @Override
        public final List<Phase> getPhases() {
            if (fulltext == null) {
                if (names == null) {
                    return ImmutableList.<Phase>of(metadata);
                } else {
                    return ImmutableList.<Phase>of(metadata, names);
                }
            } else {
                if (names == null) {
                    return ImmutableList.<Phase>of(metadata, fulltext);
                } else {
                    return ImmutableList.<Phase>of(metadata, fulltext, names);
                }
            }
        }
    }

    /**
     * Two passes. Pass one replays every record into Meta and checks that ids are in order. The
     * commit pass rebuilds full-text and checks name operations on excised chains.
     */
    static protected RebuildIndicesProgressImpl Rebuild(
            JournalRequest_ jreq, dbdriver Journalf, long start, boolean updateft, boolean commit)
            throws IOException, RebuildIndicesException {
        // eofpos is the file length and bounds the record scan. endpos, the final message
        // position, is used only for the percentage.
        long eofpos = Journalf.baf.length();
        rebuildProgress = new RebuildIndicesProgressImpl(commit, updateft, eofpos);

        int cnt = 0;
        long curpos = 0;
        java.util.Date startTime = new java.util.Date();
        try {
            // pcts[0] holds the percentage that is shown. The other slots and date_arr are passed
            // to ConsoleUtil.progress unchanged on every call.
            int[] pcts = {0, -1, 0, 500};
            java.util.Date[] date_arr = new java.util.Date[2];
            date_arr[0] = startTime;
            date_arr[1] = startTime;
            long endpos = Journalf.getfinalMsgPos();
            long offset = start;
            rebuildProgress.metadata.setCompleted(curpos);
            System.err.println("\nRebuilding metadata index (1/2)");
            // curpos is the start of the record being read. offset becomes the start of the next
            // record, or a negative value at the end.
            while (true) {
                curpos = offset;
                // Returns a negative value at the end of the file. The call is repeated after
                // loadrec, so the next offset comes from the freshly read record.
                offset = Journalf.seekNextEntry(curpos, eofpos);
                if (offset < 0) {
                    break;
                }
                rebuildProgress.metadata.setCompleted(curpos);
                // Each record is read into a new entry with id -1. The last constructor argument
                // differs in decipher mode; both entries read through this journal handle.
                entry msg;
                if (!decipherJournal) {
                    msg = entry.newEntry(-1, 0, 0, 82);
                    msg.setParam(Journalf, null);
                } else {
                    msg = entry.newEntry(-1, 0, 0, 16);
                    msg.setParam(Journalf, null);
                }
                // The entry and the driver are both set to the record start before loadrec. The
                // position is set on the entry again once the record has been read.
                msg.setJournalPosition(curpos);
                Journalf.setPos(curpos);
                msg.loadrec();
                // make sure next entry pointer did not go bad
                offset = Journalf.seekNextEntry(curpos, eofpos);
                // Records that come back with a negative id are only counted and shown in the
                // progress; they are not indexed.
                if (msg.getMessageId() >= 0) {
                    msg.setJournalPosition(curpos);
                    // Entries must appear in id order within each project; a gap stops the
                    // rebuild.
                    if (msg.getMessageId() != Meta.getLastIndex(msg.getProjectId())) {
                        throw new CannotInitializeException("Help.  Index mismatch "
                                + msg.getMessageId() + " "
                                + msg.getProjectId() + " "
                                + Meta.getLastIndex(msg.getProjectId()));
                    }

                    // Decipher mode joins every item's text with blank lines into item 0 and
                    // reposts the result. The reposted record gets the next id and is written to
                    // the journal again, and then the entry position is reset to the record just
                    // read.
                    if (decipherJournal) {
                        StringBuilder sb = new StringBuilder();
                        for (item itm: msg.getItemElements()) {
                            sb.append(itm.getText(msg));
                            sb.append("\n\n");
                        }
                        msg.getItemAt(0).setTextRaw(sb.toString());
                        tsiDb.postRecord(msg, msg.getProjectId(), 0, null, jreq);
                        msg.setJournalPosition(curpos);
                    } else {
                        // The normal path adds the record to Meta, which raises the project's last
                        // index that the id check above compares against.
                        Meta.addEntry(msg);
                    }
                }
                // Percent done across the message area, for example (offset 500 - start 0) * 100 /
                // endpos 1000 = 50.
                pcts[0] = (int) (((offset - start) * 100L) / (endpos - start));
                ConsoleUtil.progress(pcts, date_arr);
                cnt++;
            }

            // The metadata phase is marked complete at the file length, and the final 100% is
            // shown before the commit pass starts.
            rebuildProgress.metadata.setCompleted(eofpos);
            pcts[0] = 100;
            ConsoleUtil.progress(pcts, date_arr);
            // Only fullRebuild asks for the commit pass; testRebuild stops after the metadata
            // replay.
            if (commit) {
                System.err.println("\n\n\nRebuilding fulltext index (2/2)");
                Meta.loadrs();
                Meta.loadProps();

                FastProjectSort.expire(); // expire permissions cache
                jreq.setProjects(null);	// ditto for the req
                // The full-text catch-up is gated by rebuildFtsearch here. updateft only decides
                // the final flush and clear further down.
                if (rebuildFtsearch) {
                    Meta.makeFtCurrent(jreq, true, rebuildProgress.fulltext);
                }
                // Adds up every project's last index, which is the number of ids the name check
                // will visit. For example, last indices 10 and 5 give a total of 15.
                int total = 0;
                for (int pid = 0; pid < Meta.getNumProjects(); pid++) {
                    total += Meta.getLastIndex(pid);
                }
                int cmplv;
                // names is set whenever commit is true, so this line is reached only on the commit
                // pass.
                rebuildProgress.names.updateTotal(total);
                // cmplv counts the visited ids, so the names phase goes from 0 up to the total.
                cmplv = 0;
                for (int pid = 0; pid < Meta.getNumProjects(); pid++) {
                    int maxind = Meta.getLastIndex(pid);
                    // ind stays below maxind, the id the next post in that project would get, so
                    // every stored id of the project is visited once.
                    for (int ind = 0; ind < maxind; ind++) {
                        cmplv++;
                        rebuildProgress.names.setCompleted(cmplv);
                        journal_entry je = Meta.getJournalEntry(entry.fqid(pid, ind));
                        // The entry is skipped when it is a correction that points forward. It is
                        // also skipped when its original still has a live correction (flag bit 1
                        // clear).
                        if (je.correction != -1
                                && je.correction > entry.recid(je.fqid)) {
                            continue;
                        }
                        if (je.correction != -1) {
                            // For a correction, the original of its chain is checked instead. If
                            // any entry listed in slot 3 of the original's incoming references is
                            // not excised, the chain is skipped.
                            je = Meta.getJournalEntry(Meta.findOriginal(je.fqid));
                            je.loadReferences();
                            // When the references or slot 3 are null, no live correction was
                            // found, and the original goes on to the excise check below.
                            if (je.referencesIn != null) {
                                if (je.referencesIn[3] != null) {
                                    Iterator<meta_entry> it = je.referencesIn[3].iterator();
                                    boolean found_live = false;
                                    while (it.hasNext()) {
                                        meta_entry mta = it.next();
                                        journal_entry curje = Meta.getJournalEntry(mta.getSourceFqid());
                                        if ((curje.flags & 1) == 0) {
                                            found_live = true;
                                            break;
                                        }
                                    }
                                    if (found_live) {
                                        continue;
                                    }
                                }
                            }
                        }
                        // Flag bit 1 marks an excised entry; name operations on it are only
                        // reported.
                        if ((je.flags & 1) != 0) {
                            // The page names of the excised entry are fetched. Any name operation
                            // found is reported on stderr, and the rebuild continues.
                            ArrayList<pagenamehistory> ar = Meta.pn.getPageNames(je.fqid, 0, true);
                            if (ar.size() != 0) {
                                System.err.println("Name operation on excised chain for fqid " + je.fqid + " " + String.valueOf(ar.get(0)));
                            }
                        }
                    }
                }
                System.err.print('\n');
                // The final flush and clear run only when updateft was passed, which fullRebuild
                // sets from rebuildFtsearch.
                if (updateft) {
                    Ftsearch.flush(true);
                    Ftsearch.clear();
                }

                // The rs and property data are loaded a second time, after the full-text and name
                // passes.
                Meta.loadrs();
                Meta.loadProps();

            }
            System.err.print('\n');
        } catch (IOException | EntryOutOfRangeException | RuntimeException e) {
            // The message carries the number of records already read and the start position of the
            // record being read, so the failing record can be found in the file.
            String errorMsg = "A fatal error was encountered during rebuild "
                    + "while processing entry " + cnt + ' ' + curpos;
            Debug.logFatal(e, errorMsg);
            throw new RebuildIndicesException(errorMsg, e);
        }
        // cnt counts every record seen, admin records included.
        Debug.logImportantInfo("Total number of journal entries: " + cnt);
        return rebuildProgress;
    }

    /**
     * This method updates the metadata and fulltext indexes that are not
     * current for the TSI DB.
     *
     * @param jreq The journal request for the given db.
     * @throws IOException
     */
   public static void incrementalRebuildOnStartup(JournalRequest_ jreq)
           throws IOException, RebuildIndicesException {
        // Meta catches up with the journal first, and its result decides the reloads further down.
        boolean didMetaUpdate = Meta.checkForUpdate(jreq);

        // Full-text catch-up runs only when full-text building is on. Failures are logged and do
        // not stop startup.
        boolean buildFt = buildFulltextIndex();
        if (buildFt) {
            try {
                Meta.makeFtCurrent(jreq, true, null);
            } catch (Exception e) {
                // do not fail permanently
                Debug.logSevere(e, "There was an unexpected error while attempting to update TeamPage's native fulltext indices on startup");
            }
        }

        // The rs and property data are reloaded, and the permissions cache project maximum is
        // reset, only when Meta actually took in new records.
        if (didMetaUpdate) {
            Meta.loadrs();
            Meta.loadProps();
			TsiDbAdminFactory.getCurrentTsiDbJournalInfo().initPermissionsCacheProjectMax();

        }
        // The background full-text thread starts only after the startup catch-up; it is not
        // started when full-text building is off.
        if (buildFt) {
            startFtBuildTask();
        }
    }

	
	/**
	 * Opens a new journal handle with the same false flag the read paths use. The caller owns the
	 * handle and must close it, as postRecord does with try-with-resources.
	 */
	public static dbdriver getIODriver() throws IOException
	{
		return iodriver.getJournalFd(false);
	}

    // populate ftsearch index 
    protected static void addToftindex(JournalRequest_ jreq, entry msg) throws IOException {
        // Adds the entry to the shared full-text index through the Ftsearch object that initDb_
        // created.
        Ftsearch.add(jreq, msg);
    }

    /**
     * Once set, warning collection stays on for the rest of the process, because nothing here sets
     * this flag back to false.
     */
    private static boolean ftBuild = false;

    /**
     * Called just before a build, so that warnings registered during the build are kept for
     * printFtBuildWarnings.
     */
    private static synchronized void initFtBuildWarnings() {
        ftBuild = true;
    }

    /**
     * Warnings are collected only once a full-text build has begun; otherwise they are dropped.
     */
    public static synchronized void registerFtBuildWarning(String error) {
        // Warnings that arrive before any build has begun are dropped.
        if (!ftBuild) {
            return;
        }
        if (ftBuildWarnings == null) {
            ftBuildWarnings = new ArrayList<>();
        }
        ftBuildWarnings.add(error);
    }

    /**
     * Created on the first registered warning and set back to null after printing, so each build
     * prints only its own warnings.
     */
    private static List<String> ftBuildWarnings;

    /**
     * Does nothing when no warning was registered. Otherwise it prints the whole list between
     * banners on stderr and then clears it.
     */
    private static synchronized void printFtBuildWarnings() {
        if (ftBuildWarnings == null) {
            return;
        }
        System.err.flush();
        System.err.println();
        System.err.println("************************************************************");
        System.err.println("************************************************************");
        System.err.println("The following non-fatal errors occurred while rebuilding fulltext indices:");
        for (String e : ftBuildWarnings) {
            System.err.println(e);
        }
        System.err.println("(Inspect traction.log or debug.log for further information.)");
        System.err.println("************************************************************");
        System.err.println("************************************************************");
        System.err.println();
        ftBuildWarnings = null;
    }
	
	protected static void logParseError(Exception e, String message)
	{
		Debug.logWarning(Debug.parser, e, message);
	}

    /**
     * The exception message becomes the error text. The original token string is used both as the
     * bad part and as the original text, and the error is marked localized.
     */
    protected static void onPermissionError(servio ob, entry msg, item thisItem, AuthenticationException e, String tokenTypeDesc, String originalRsStr) {
        logParseError(e, "Failed to handle " + tokenTypeDesc + " (" + originalRsStr + ")");
        addErrorToken(ob, msg, true, e.getMessage(), originalRsStr, originalRsStr);
    }


    /**
     * The bad token is taken from the exception, and the exception's locale-resource flag decides
     * whether the error token is marked localized.
     */
    protected static void onRsParseError(servio ob, entry msg, item thisItem, RsException e, String tokenTypeDesc, String originalRsStr) {
        logParseError(e, "Failed to handle " + tokenTypeDesc + ' ' + e.getBadToken() + " (" + originalRsStr + ")");
        addErrorToken(ob, msg, e.isLocaleResource(), e.getMessage(), e.getBadToken(), originalRsStr);
    }

    protected static void onRsParseError(servio ob, entry msg, item thisItem, Exception e, String message, String badPart, String original) {
        logParseError(e, message);
        addErrorToken(ob, msg, false, message, badPart, original);
    }

    /**
     * Writes three TextTypeErr tokens: the marker character plus the error text, the bad part or
     * an empty string, and the original text. The TextTypeErr case in cvtfiletotext_ reads the
     * first as the token string and the next two with dcreadstring, and turns an empty bad part
     * back into null.
     */
    protected static void addErrorToken(servio sb,
            entry msg,
            boolean islocalized,
            String errorType,
            String badPart,
            String original) {

        if (sb != null) {
            outtxt(sb, (islocalized ? "1" : " ") + errorType, TextTypeErr);
            outtxt(sb, StringUtils.defaultString(badPart), TextTypeErr);
            outtxt(sb, original, TextTypeErr);
        }
    }

    /**
     * Admin commands are matched by prefix; the argument starts at a fixed offset. "user+" and
     * "proj+" are 5 characters, so offset 6 also skips one separator.
     */
    public static void doAdmin(entry msg, servio sb, String inbuf, JournalRequest_ jreq) {
        // "proj+" hands the trimmed project line to Meta.modProject, which writes its result to
        // sb.
        if (inbuf.startsWith("proj+")) {
            String proj = StringUtil.getTrimmedSubstring(inbuf, 6);
            Meta.modProject(sb, proj, msg);
        } else if (inbuf.startsWith("journalname"))
        {
            // A journalname command always throws UnsupportedOperationException, which is not
            // caught here.
            throw new UnsupportedOperationException();
        } else if (inbuf.startsWith("user+")) {
            // The user line is echoed to sb between fixed marker strings. The echo is skipped when
            // sb is null, but the user is set in either case.
            String userln = StringUtil.getTrimmedSubstring(inbuf, 6);
            if (sb != null) {
                sb.writestringUTF8("0010");
                sb.writestringUTF8(userln);
                sb.writestringUTF8("\n0000\n");
            }
            // set defaults
            Passwd.setUser(userln, msg);
        } else if (inbuf.startsWith("excise")) {
            // "excise" has 6 characters, so offset 7 also skips one separator before the entry id.
            String id = StringUtil.getTrimmedSubstring(inbuf, 7);
            if (sb != null) {
                sb.writestringUTF8("0011");
                sb.writestringUTF8(id);
                sb.writestringUTF8("\n");
            }
            // Excise failures are logged and not rethrown. Meta.flushEntry sits in the same try,
            // so it does not run after a failure.
            long fqid = entry.getEntryId(id);
            try {
                exciseRecord(entry.getEntry(fqid, 0), jreq);
                Meta.flushEntry(msg, entry.getEntryId(id));
            } catch (IOException | EntryOutOfRangeException e) {
                Debug.logError(e, "Excise record failed for the entry " + atoms().getEntryId(fqid) + " (" + fqid + ')');
            }
        }

    }

    // returns the category id; when create is set the category is
    // registered in the prepend data and added to toadd
    protected static int makecat(int pstflag, RsProjectTypeValue v, entry msg, boolean create, item toadd) throws IOException {
        // The category string is built with the type name in front, except for topics. For
        // example, type status with value open gives status:open, and the topic open gives open.
        String catprefix = "";
        String catstr;
        if (v.getEffectiveType() == LabelType.TOPIC) {
            catstr = v.value;
        } else {
            catprefix = v.getEffectiveTypeName();
            catstr = v.getEffectiveTypeName() + ':' + v.value;
        }

        // For a category in another project, ":name:" is put in front of both strings. For
        // example, project P gives :P:status:open and the prefix :P:status.
        int rspjid = Meta.findIndex(0, 0, v.projectName);
        if (rspjid != msg.getProjectId()) {
            catprefix = ':' + v.projectName + ':' + catprefix;
            catstr = ':' + v.projectName + ':' + catstr;
        }
        // Categories are registered in the prepend only for non-preview posts with create set.
        if (((pstflag & POST_FLAG_PREVIEW) == 0) && create) {
            if (msg.getPrepend() == null) {
                msg.initPrepend();
            }
            // For an entry-type label, the project's entry-type category is registered once, only
            // when the prefix is not yet known in that project.
            if ((v.getEffectiveType() == LabelType.ENTRY)
                    && (Meta.findIndex(1, rspjid, catprefix) == -1)) {
                Meta.setCatState(msg.getPrepend(), (short) rspjid, RsProcessor.TYPE_ENTRY, true, 3, false);
            }
            Meta.setCatState(msg.getPrepend(), msg.getProjectId(), catstr, true, 1, true);
        }

        // The id is looked up after any registration. A category that is unknown and was not
        // registered gives the lookup's -1.
        int catid = Meta.findIndex(1, msg.getProjectId(), catstr);

        if (create && (toadd != null)) {
            toadd.addCat(catid);
        }
        return catid;
    }

    /**
     * Only the first element of misc is checked for the target user.
     */
    private static final User_ getTargetUser(Vector<? super User_> misc) {
        // Callers reach this only with misc null or of size 1, because parseRs case 4 leaves
        // earlier when the size is different; an empty vector would make elementAt(0) throw.
        if (misc == null) {
            return null;
        }
        if (misc.elementAt(0) instanceof User_) {
            return ((User_) misc.elementAt(0));
        }
        return null;
    }

    /**
     * The same rule as getTargetUser: only the first element's type is tested, and parseRs then
     * casts every element to RsProjectEntryID.
     */
    private static final boolean targetsRsProjectEntryIDs(Vector<? super RsProjectEntryID> misc) {
        if (misc == null) {
            return false;
        }
        if (misc.elementAt(0) instanceof RsProjectEntryID) {
            return true;
        }
        return false;
    }

    /**
     * Payload: width, height and border as shorts, then, for an attachment, the fqid as a long and
     * the number as a short. The reader parses them as hex fields at 0, 4 and 8 and, when present,
     * 12 to 28 and 28 to 32.
     */
    private static void writeRsImageData(entry msg, int toktype, servio ob, RsResponseEntry e,
            List<FileData> attachments, Context_ ctx)
            throws IOException {
        RsImageData rid = e.image;

        // Set up the image data for use by the image token.
        ImgXForm.setUpRsImageDataForImageToken(ctx, rid, attachments);

        servio sb1 = new servio();
        sb1.writeshort((short) rid.width);
        sb1.writeshort((short) rid.height);
        sb1.writeshort((short) rid.border);
        if (rid.attach != null) {
            long att;
            // An attachment with a negative entry id refers to the entry being posted, so the fqid
            // is built from this entry's project and id.
            if (rid.attach.entry < 0) {
                att = entry.fqid(msg.getProjectId(), msg.getMessageId());
            } else {
                att = cvtRsPEID(rid.attach);
            }
            sb1.writelong(att);
            sb1.writeshort((short) rid.attach.id);
        }
        // The url is the link text of the header, and the label, alt and src follow as three
        // link-option strings, in the order the reader takes them back.
        tsiDb.dumptype(ob, toktype, e.properties, null, sb1.getData(), e.url);
        sb1.close();
        tsiDb.outtxt(ob, e.label == null ? "" : e.label, TextTypeLinkOptions);
        tsiDb.outtxt(ob, rid.alt != null ? rid.alt : "", TextTypeLinkOptions);
        tsiDb.outtxt(ob, rid.src != null ? rid.src : "",
                TextTypeLinkOptions);
    }

   /**
    * Runs one rapid-selector expression from the input text. For each result type it writes stream
    * tokens to ob (when ob is not null) and adds grammars, categories or name operations to msg.
    * Parse failures become error tokens and do not throw.
    */
   protected static void parseRs(servio ob, int pstflags, entry msg, item thisItem,
            URLspec ur, int linecnt, String text, int spos, int epos,
            String original_rsstr, List<FileData> attachments, JournalRequest_ jreq)
            throws IOException {
        // Only the characters from spos up to epos are looked up. original_rsstr is kept only for
        // error tokens.
        String rsstr = text.substring(spos, epos);
        try {
            RsResponse resp = RsProcessor.lookup(rsstr, new RsContext(ur, new TsiDbEntryInfo(msg)), 6);
            // An ambiguous response or an empty result falls through to an error token at the end,
            // not to the switch.
            if (!resp.isAmbiguous()) {
                RsResponseEntry e = resp.getResult();
                if (e != null) {
                    // An internal response first writes its rs text. The reader then marks the
                    // next link or category token as internal and keeps the text on the item in
                    // uiRS.
                    if (ob != null && e.isInternal) {
                        outtxt(ob, resp.getRsText(), TextTypeInternal);
                    }
                    // -1 means no operation code yet. Only the fall-through chain of cases 25 to
                    // 30 sets it.
                    int opid = -1;
                    switch (e.getType()) {
                        // Item markers are ignored on line 0. A marker raises itemMax when needed
                        // and selects the current item.
                        case 1:
                            // item marker; ignored on the first line
                            if (linecnt != 0 && e.number != 0) {
                                if (ob != null) {
                                    outtxt(ob, '0' + Integer.toString(e.number), TextTypeMark);
                                }
                                // For example, marker 03 on an entry whose itemMax is 2 raises
                                // itemMax to 3 and then selects item 3; marker 01 only selects
                                // item 1.
                                if (e.number > msg.getItemMax()) {
									msg.setItemMax((short) e.number);
                                }
                                msg.setItemQ(e.number);
                            }
                            break;
                        case 2: {
                            // An action code of 101 means the category is created when missing.
                            int catid = makecat(pstflags, e.value, msg,
                                    (e.value.action == 101),
                                    null);
                            if (!"reclassification".equals(e.value.value)) {
                                if (ob != null && linecnt != 0) {
                                    outcat(ob, catid, TextTypeCat);
                                }
                                thisItem.addCat(catid);
                            }

                            break;
                        }
                        // Relationship: the verb becomes a category. The subject defaults to this
                        // entry. An object that is not a valid fqid throws
                        // EntryOutOfRangeException, which the catch at the end turns into an error
                        // token.
                        case 3: {
                            int catid = makecat(pstflags, e.verb, msg,
                                    (e.verb.action == 101),
                                    null);
                            // The subject is this entry's own fqid when the expression names no
                            // subject.
                            long sub;
                            if (e.subject == null) {
                                sub = entry.fqid(msg.getProjectId(), msg.getMessageId());
                            } else {
                                sub = cvtRsPEID(e.subject);
                            }
                            long obj = cvtRsPEID(e.object);
                            // Only the object is checked for range here; the subject is used as it
                            // was given.
                            if (!Meta.checkValidFqid(obj)) {
                                throw new EntryOutOfRangeException(entry.recid(obj), -1);
                            }
                            if (ob != null) {
                                ob.writebyte((byte) TextTypeRel);
                                // The payload length is two longs, an int and a short.
                                ob.writebyte((byte) (2 * servio.szlong()
                                        + servio.szint()
                                        + servio.szshort()));
                                ob.writeint(catid);
                                ob.writelong(sub);
                                ob.writelong(obj);
                                ob.writeshort((short) e.object.id);
                            }
                            // cid stays -1 for the named verbs, and the grammar for them then
                            // carries no category.
                            int cid = -1;
                            short tp;
                            // now correct verb
                            if ("comments".equals(e.verb.value)) {
                                tp = 8;
                            } else if ("emails".equals(e.verb.value)) {
                                tp = 2;
                            } else if ("trackbacks".equals(e.verb.value)) {
                                tp = 11;
                            } else if ("pings".equals(e.verb.value)) {
                                tp = 12;
                            } else if ("parents".equals(e.verb.value)) {
                                tp = 15;
                            } else {
                                tp = 5;
                                cid = catid;
                            }

                            grammar g = new grammar(sub,
                                    (short) 0,
                                    tp,
                                    obj, (short) e.object.id, cid);
                            msg.addMeta(g);

                            break;
                        }
                        // Links. Most branches need ob, so during a non-output parse nothing, not
                        // even a back-reference grammar, is recorded for this case.
                        case 4:
                            if (ob != null) {
                                if (e.object != null && !resp.objectIsView()) {
                                    // A misc list with more than one element is written only as a
                                    // type marker or an error, with no link payload.
                                    if (e.misc != null && e.misc.size() != 1) {
                                        if (e.object.type == 2) {
                                            ob.writebyte((byte) TextTypeTraction);
                                        } else if (e.object.type != 4) {
                                            onRsParseError(ob, msg, thisItem, new IllegalArgumentException("ID type " + e.object.type),
                                                    "Unrecognized RS ID type " + e.object.type + " for Traction link type token (" + e.object + ')',
                                                    rsstr, original_rsstr);
                                        }
                                        break;
                                    }
                                    // writetref decides whether a back-reference grammar is added.
                                    // A link to this entry itself never adds one.
                                    boolean writetref = false;
                                    RsProjectEntryID rid = e.object;
                                    int pid;
                                    long eid;
                                    if (rid.entry < 0) {
                                        pid = msg.getProjectId();
                                        eid = entry.fqid(pid, msg.getMessageId());
                                    } else {
                                        pid = Meta.findIndex(0, 0, rid.projectName);
                                        eid = entry.fqid(pid, rid.entry);
                                        // A back-reference grammar (verb 7) is added for links to
                                        // other entries. For request 3 a link to the referenced
                                        // entry also counts as a self link.
                                        if (msg.getRequest() != 3) {
                                            if ((rid.entry != msg.getMessageId()) || (pid != msg.getProjectId())) {
                                                writetref = true;
                                            }
                                        } else if ((pid != msg.getProjectId()) || ((rid.entry != msg.getMessageId()) && (rid.entry != msg.getRefId()))) {
                                            writetref = true;
                                        }
                                    }
                                    // fqeid keeps the resolved target fqid for the back-reference
                                    // grammar below.
                                    long fqeid = eid;
                                    int recid = entry.recid(eid);
                                    int lastIndex = Meta.getLastIndex(pid);
                                    // The target is valid when its id is below the project's last
                                    // index, or equals it and is this entry being posted.
                                    if (lastIndex >= recid && (lastIndex != recid || eid == msg.getFqid())) {
                                        // For example, with last index 10, id 9 is accepted, id 11
                                        // is rejected, and id 10 only when it is the entry being
                                        // posted.
                                        servio sb1 = new servio();
                                        sb1.writelong(eid);
                                        sb1.writeshort((short) e.object.type);
                                        sb1.writeshort((short) e.object.id);
                                        tsiDb.dumptype(ob, TextTypeTraction, e.properties, null, sb1.getData(), e.label);
                                        sb1.close();
                                        // The back-reference source is -1, which cvtentry2stream
                                        // replaces with this entry's fqid when it writes the
                                        // grammar.
                                        if (writetref) {
                                            grammar g = new grammar(-1L, (short) -1, (short) 7, fqeid, (short) 0, 0);
                                            msg.addMeta(g);
                                        }
                                    } else {
                                        String targetIdDisp = Meta.findSymbol(0, 0, pid) + recid;
                                        onRsParseError(ob, msg, thisItem, new EntryOutOfRangeException(recid, lastIndex - 1),
                                                "Referenced ID " + targetIdDisp + " out of range", rsstr, original_rsstr);
                                    }
                                    break;
                                }
                                // When the single misc element is a user, the link token carries
                                // that user's id as an int payload.
                                User_ targetUser = getTargetUser(e.misc);
                                if (targetUser != null) {
                                    servio sb1 = new servio();
                                    sb1.writeint(targetUser.getId());
                                    tsiDb.dumptype(ob, TextTypeTractionU, e.properties, null, sb1.getData(), e.label);
                                    sb1.close();
                                } else {
                                    // Each listed entry is range-checked with the exact opposite
                                    // of the single-link test and, when valid, gets its own
                                    // back-reference. One view token is written after all of them.
                                    if (targetsRsProjectEntryIDs(e.misc)) {
                                        for (Object o : e.misc) {
                                            RsProjectEntryID rid = (RsProjectEntryID) o;
                                            int pid = Meta.findIndex(0, 0, rid.projectName);
                                            int recid = rid.entry;
                                            int lastIndex = Meta.getLastIndex(pid);
											if (lastIndex < recid || (lastIndex == recid && (entry.fqid(pid, recid) != msg.getFqid()))) {
												String targetIdDisp = Meta.findSymbol(0, 0, pid) + recid;
												onRsParseError(ob, msg, thisItem, new EntryOutOfRangeException(recid, lastIndex - 1),
														"Referenced ID " + targetIdDisp + " out of range", rsstr, original_rsstr);
											} else {
												boolean writetref = false;
												if (rid.entry >= 0 && pid >= 0) {
													if (msg.getRequest() != 3) {
														if ((rid.entry != msg.getMessageId()) || (pid != msg.getProjectId())) {
															writetref = true;
														}
													} else if ((pid != msg.getProjectId()) || ((rid.entry != msg.getMessageId()) && (rid.entry != msg.getRefId()))) {
														writetref = true;
													}
												}
												if (writetref) {
													grammar g = new grammar(-1,
															(short) -1, (short) 7,
															entry.fqid(pid, rid.entry), (short) -1, 0);
													msg.addMeta(g);
												}
											}
										}
									}

									// A view token has no binary payload; the label is its link
									// text.
									tsiDb.dumptype(ob, TextTypeTractionV, e.properties, null, null, e.label);
                                }
                                // Object links leave this case earlier with break, so only user
                                // and view tokens get this trailing rs text, which their readers
                                // take as rstext.
                                outtxt(ob, resp.getRsText(), TextTypeLinkOptions);
                            }
                            break;
                        // Image reference: the same payload as case 14 with an image, but under
                        // the TextTypeImgRef type.
                        case 9:
                            if (ob != null) {
                                writeRsImageData(msg, TextTypeImgRef, ob,
                                        e, attachments, jreq.ctx);
                            }
                            break;
                        // Without an image, a plain URLA header is followed by the label. With an
                        // image, writeRsImageData writes the full image payload under the URLB
                        // type.
                        case 14:
                            if (ob != null) {
                                if (e.image == null) {
                                    tsiDb.dumptype(ob, TextTypeURLA, e.properties, null, null, e.url);
                                    outtxt(ob, e.label == null ? "" : e.label, TextTypeLinkOptions);
                                } else {
                                    writeRsImageData(msg, TextTypeURLB, ob,
                                            e, attachments, jreq.ctx);
                                }
                            }
                            break;
                        // The admin command goes into the body only as a token. Its effect goes
                        // through doAdmin into the prepend buffer, which writeToDisk appends as an
                        // admin record ahead of the entry.
                        case 10:
                            if (ob != null) {
                                outtxt(ob, e.label, TextTypeAdmin);
                            }
                            if (msg.getPrepend() == null) {
                                msg.initPrepend();
                            }
                            doAdmin(msg, msg.getPrepend(), e.label, jreq);
                            break;
                        // Summaries. The misc elements are cast to RsSummarizesEntry, and each
                        // adds one grammar whose type decides the range.
                        case 11: {
                            int sz = e.misc.size();
                            if (ob != null) {
                                ob.writebyte((byte) tsiDb.TextTypeSumm);
                                // The zero byte takes the place of a length, so the reader gets an
                                // empty token string and then reads the count and the parts
                                // itself.
                                ob.writebyte((byte) 0);
                                ob.writeshort((short) sz);
                            }
                            for (int lp = 0; lp < sz; lp++) {
                                RsSummarizesEntry se = (RsSummarizesEntry) e.misc.elementAt(lp);
                                grammar g;
                                if (ob != null) {
                                    ob.writeshort((short) se.type);
                                }
                                switch (se.type) {
                                    case 1:
                                    case 2: {
                                        // A date range. Type 1 passes its start date as both ends;
                                        // type 2 uses the given end date.
                                        daterange sr = new daterange();
                                        sr.parseDate(se.sdate, (se.type == 1) ? se.sdate : se.edate);
                                        // The dates become entry indices of this project. The
                                        // grammar's object is the start entry, and its misc int is
                                        // the stop index.
                                        Meta.cvtDate2Ind(msg.getProjectId(), sr);
                                        g = new grammar(-1,
                                                (short) -1, (short) 6,
                                                entry.fqid(msg.getProjectId(),
                                                sr.startind),
                                                (short) -1,
                                                sr.stopind);
                                        if (ob != null) {
                                            outtxt(ob, se.sdate, TextTypeRaw);
                                            if (se.type == 2) {
                                                outtxt(ob, se.edate, TextTypeRaw);
                                            }
                                        }
                                        break;
                                    }
                                    case 3:
                                    case 4: {
                                        // An entry range. The object is the start fqid and the
                                        // misc int is the end's record id; type 3 uses the start
                                        // as its own end.
                                        long s1 = cvtRsPEID(se.start);
                                        long s2 = (se.type == 3) ? s1 : cvtRsPEID(se.end);
                                        g = new grammar(-1,
                                                (short) -1, (short) 6,
                                                s1,
                                                (short) -1,
                                                entry.recid(s2));

                                        if (ob != null) {
                                            ob.writelong(s1);
                                            ob.writelong(s2);
                                        }
                                        break;
                                    }
                                    default:
                                        g = null;
                                        break;
                                }

                                // Unknown summarize types add no grammar, but their type short has
                                // already been written to ob.
                                if (g != null) {
                                    msg.addMeta(g);
                                }
                            }

                            break;
                        }
                        // Makes the entry a request-3 reply to the given id. The link checks in
                        // case 4 and postRecord's case 3 read this request and ref id later.
                        case 7:
                            msg.setRequest(3);
                            msg.setRefId(e.object.entry);
                            break;
                        // Reclassification. The header is the target fqid and item id, then a
                        // removal count with the category ids, then an addition count with its
                        // ids, the layout that the TextTypeRecat reader expects.
                        case 8: {
                            long sub = cvtRsPEID(e.object);
                            short obid = (short) e.object.id;
                            if (obid == -1) {
                                obid = 0;
                            }
                            // -2 reclassifies every item of the target, and a missing item id (-1)
                            // means item 0.
                            if (e.reclassifyAll) {
                                obid = -2;
                            }
                            if (ob != null) {
                                ob.writebyte((byte) tsiDb.TextTypeRecat);
                                ob.writebyte((byte) 0);
                                ob.writelong(sub);
                                ob.writeshort(obid);
                            }
                            // oldmsg stays null unless labels must be inspected. doneInAdvance
                            // then says that additions were recorded per matching item and must
                            // not be recorded again.
                            entry oldmsg = null;
                            boolean doneInAdvance = false;
                            int lp;
                            grammar g;

                            int szs = e.subtractions.size();
                            int sza = e.additions.size();
                            // When there are both removals and additions, the old entry's labels
                            // are checked so that additions are applied only where a removed
                            // category was present.
                            if (szs > 0 && sza > 0) {
                                doneInAdvance = true;
                            }

                            // The old entry is loaded for reclassify-all or for a combined removal
                            // and addition, and in both cases doneInAdvance ends up true.
                            if (e.reclassifyAll || doneInAdvance) {
                                oldmsg = entry.getEntry(sub, 7);
                                oldmsg.setParam(null, null);
                                doneInAdvance = true;
                            }
                            if (ob != null) {
                                ob.writeshort((short) szs);
                            }
                            for (lp = 0; lp < szs; lp++) {
                                RsProjectTypeValue rpv = e.subtractions.elementAt(lp);
                                int catid = makecat(pstflags, rpv, msg, (rpv.action == 101),
                                        null);
                                // For each old item that carries the removed category, a verb-4
                                // grammar is recorded for that item, followed by one verb-1
                                // grammar for each addition on the same item.
                                if (e.reclassifyAll) {
                                    for (int lp1 = 0; lp1 < oldmsg.getNumItems(); lp1++) {
                                        item it = oldmsg.getItemAt(lp1);
                                        for (Integer ival : it.getLabelIds()) {
                                            if (ival == catid) {
                                                g = new grammar(-1,
                                                        (short) -1, (short) 4,
                                                        sub, it.itemId, catid);
                                                msg.addMeta(g);
                                                // now add in additional categories
                                                for (int lp2 = 0; lp2 < sza; lp2++) {
                                                    rpv = e.additions.elementAt(lp2);
                                                    int ncatid = makecat(pstflags, rpv, msg, (rpv.action == 101),
                                                            null);
                                                    g = new grammar(-1,
                                                            (short) -1, (short) 1,
                                                            sub, it.itemId, ncatid);
                                                    msg.addMeta(g);
                                                }

                                            }
                                        }
                                    }

                                } else if (doneInAdvance) {
                                    // Only the item whose id equals the object's item id is
                                    // checked, and the loop stops at the first match.
                                    int lp1;
                                    for (lp1 = 0; lp1 < oldmsg.getNumItems(); lp1++) {
                                        item it = oldmsg.getItemAt(lp1);
                                        if (it.itemId == e.object.id) {
                                            for (Integer ival : it.getLabelIds()) {
                                                if (ival == catid) {
                                                    g = new grammar(-1,
                                                            (short) -1, (short) 4,
                                                            sub, it.itemId, catid);
                                                    msg.addMeta(g);
                                                    // now add in additional categories
                                                    for (int lp2 = 0; lp2 < sza; lp2++) {
                                                        rpv = e.additions.elementAt(lp2);
                                                        int ncatid = makecat(pstflags, rpv, msg, (rpv.action == 101),
                                                                null);
                                                        g = new grammar(-1,
                                                                (short) -1, (short) 1,
                                                                sub, it.itemId, ncatid);
                                                        msg.addMeta(g);
                                                    }

                                                }
                                            }
                                            break;
                                        }
                                    }

                                } else {
                                    // With no old entry loaded, each removal is recorded directly
                                    // against obid.
                                    g = new grammar(-1,
                                            (short) -1, (short) 4,
                                            sub, obid, catid);
                                    msg.addMeta(g);
                                }
                                if (ob != null) {
                                    ob.writeint(catid);
                                }
                            }
                            // write out additional categories
                            if (ob != null) {
                                ob.writeshort((short) sza);
                            }
                            // Addition ids are always written to ob, whatever path was taken.
                            for (lp = 0; lp < sza; lp++) {
                                RsProjectTypeValue rpv = e.additions.elementAt(lp);
                                int catid = makecat(pstflags, rpv, msg, (rpv.action == 101),
                                        null);
                                // Additions already recorded per matching item are skipped here.
                                // For example, removing :a and adding :b when only item 2 has :a
                                // gives verb 4 and verb 1 for item 2 only.
                                if (!doneInAdvance) {
                                    g = new grammar(-1,
                                            (short) -1, (short) 1,
                                            sub, obid, catid);
                                    msg.addMeta(g);
                                }
                                if (ob != null) {
                                    ob.writeint(catid);
                                }
                            }

                            break;
                        }
                        case 5: {
                            int catid = makecat(pstflags, e.value, msg, (e.value.action == 101), thisItem);
                            if (ob != null && linecnt != 0) {
                                outcat(ob, catid, TextTypeCat);
                            }

                            break;
                        }
                        // The category is never created here (create is false), and its state is
                        // cleared in the prepend buffer.
                        case 6: {
                            if (msg.getPrepend() == null) {
                                msg.initPrepend();
                            }
                            int catid = makecat(pstflags, e.value, msg, false,
                                    null);
                            if (ob != null) {
                                outcat(ob, catid, TextTypeCatOff);
                            }
                            Meta.unsetCatState(msg.getPrepend(), catid, 1);
                            break;

                        }
                        // Wiki link. It is handled only when ob is not null, and is also recorded
                        // on the entry as a page-name history record with operation 8.
                        case 21: {
                            if (ob != null) {
                                short pjid;
                                // The project id is -2 when there is no value, which the reader
                                // treats as an implied link to this entry's project, and -1 when
                                // the value names no project.
                                if (e.value != null) {
                                    if (e.value.projectName != null) {
                                        pjid = (short) Meta.findIndex(0, 0, e.value.projectName);
                                    } else {
                                        pjid = -1;
                                    }
                                } else {
                                    pjid = -2;
                                }
                                String pjstr = Meta.pagename_getpjstr(pjid);
                                pagenamehistory pn = new pagenamehistory();
                                pn.opDateRaw = msg.getMsgDateRaw();
                                pn.operation = 8;
                                short pid = (pjid == -2) ? msg.getProjectId() : pjid;
                                pn.targetNameId = pagenamehistory.idfromidx(pid, -1);
                                if (Meta.pn.getPageNameId(pid, e.label, 0) == -1) { // no pageid match
                                    // A second lookup in another mode may give a page id; its
                                    // current name then replaces the label, so the link follows a
                                    // renamed page.
                                    long pgid = Meta.pn.getPageNameId(pid, e.label, 2);
                                    if (pgid != -1) {
                                        String newlab = Meta.pn.getPageName(pgid, 0);
                                        if (newlab != null && newlab.length() > 0) {
                                            e.label = newlab;
                                        }
                                    }
                                }
                                // The name stored in the history record is the label after any
                                // replacement above.
                                pn.name = e.label;
                                pn.fqid = msg.getFqid();
                                msg.addwikilink(pn);

                                // The project string is the text data of the header. The reader
                                // parses the project id from offset 6 of the header.
                                tsiDb.dumptype(ob, TextTypeWikiLink, e.properties, pjstr, null, e.label);
                                outtxt(ob, resp.getRsText(), TextTypeLinkOptions);
                            }
                            break;
                        }
                        // Name operations. Each type maps to one operation value, and all of them
                        // share the payload layout below.
                        case 22:
                        case 23:
                        case 24:
                        case 31: {
                            if (ob != null) {
                                pagenamehistory pn = new pagenamehistory();
                                pn.targetNameId = -1;
                                switch (e.getType()) {
                                    case 22:
                                        pn.operation = 1;
                                        break;
                                    case 23:
                                        pn.operation = 4;
                                        pn.newname = e.url;
                                        break;
                                    case 24:
                                        pn.operation = 2;
                                        break;
                                    case 31:
                                        pn.operation = 16;
                                        break;
                                    default:
                                        break;
                                }
                                pn.opDateRaw = msg.getMsgDateRaw();
                                pn.name = e.label;
                                pn.fqid = msg.getFqid();
                                servio sb1 = new servio();
                                sb1.writeshort(pn.operation);
                                short pjid;
                                if (e.value != null) {
                                    if (e.value.projectName != null) {
                                        pjid = (short) Meta.findIndex(0, 0, e.value.projectName);
                                    } else {
                                        pjid = -1;
                                    }
                                } else {
                                    pjid = -2;
                                }
                                // The index part comes from the initial -1 through pagenameidx;
                                // only the project part is chosen here, with -2 meaning this
                                // entry's project.
                                pn.targetNameId = pagenamehistory.idfromidx((pjid == -2) ? msg.getProjectId() : pjid, // project id
                                        pagenamehistory.pagenameidx(pn.targetNameId)); // idx
                                // Payload: operation as 4 hex characters, target id as 16, then
                                // the name. The reader uses the substrings 0 to 4, 4 to 20 and
                                // from 20 on.
                                sb1.writelong(pn.targetNameId);
                                sb1.writestringUTF8(pn.name);
                                msg.addnameop(pn);

                                outtxt(ob, sb1.getData(), TextTypeWikiLinkOp);
                                // Bits 0x04 and 0x10 mean a new name follows; only case 23 sets
                                // newname.
                                if ((pn.operation & 0x14) != 0) {
                                    outtxt(ob, pn.newname, TextTypeWikiLinkOp);
                                }
                                sb1.close();
                            }
                            break;
                        }
                        // These cases fall through on purpose: each sets opid only when no earlier
                        // case has set it. For example, case 25 gives 65537 and case 30 gives
                        // 196608.
                        case 25:
                            opid = 65537;
                        case 26:
                            if (opid == -1) {
                                opid = 65536;
                            }
                        case 27:
                            if (opid == -1) {
                                opid = 131073;
                            }
                        case 28:
                            if (opid == -1) {
                                opid = 131072;
                            }
                        case 29:
                            if (opid == -1) {
                                opid = 196609;
                            }
                        case 30:
                            if (opid == -1) {
                                opid = 196608;
                            }
                            // Without targets a single verb-14 grammar with object -1 is recorded;
                            // otherwise one grammar is recorded per target entry. These cases
                            // write nothing to ob.
                            if (e.misc == null) {
                                dumpgrammar(ob, msg, -1,
                                        (short) -1, (short) 14,
                                        -1, (short) -1, opid);
                            } else {
                                for (Object o : e.misc) {
                                    RsProjectEntryID rid = (RsProjectEntryID) o;
                                    dumpgrammar(ob, msg, -1,
                                            (short) -1, (short) 14,
                                            cvtRsPEID(rid), (short) -1, opid);
                                }
                            }
                            break;
                        // The label becomes an inflator token, and the reader copies its text into
                        // the item's inflator field.
                        case 15: {
                            // gets expanded by display code
                            outtxt(ob, e.label, TextTypeInflator);
                            break;
                        }
                        // The layout is name, rs text, a property count short (-1 for none) and
                        // then key and value strings, in the order the TextTypeConfigureToken
                        // reader expects.
                        case 19: {
                            outtxt(ob, e.getValue(), TextTypeConfigureToken);
                            outtxt(ob, resp.getRsText(), TextTypeConfigureToken);
                            if (e.properties == null) {
                                ob.writeshort((short) -1);
                            } else {
                                Object[] keyarr = e.properties.keySet().toArray();
                                int num = keyarr.length;
                                ob.writeshort((short) num);
                                for (int i = 0; i < num; i++) {
                                    // write key
                                    tsiDb.outtxt(ob, (String) keyarr[i], TextTypeConfigureToken);
                                    // write value
                                    tsiDb.outtxt(ob, e.properties.get(keyarr[i]), TextTypeConfigureToken);
                                }
                            }
                            break;
                        }
                        // Media token. It is written only when the first misc element holds media
                        // data.
                        case 32: {
                            RsMediaData media;
							// Media tokens need the data in the first misc element, otherwise
							// nothing is written.
							if (e.misc == null || (media = (RsMediaData) e.misc.get(0)) == null) {
								break;
							}
							// The rs text is the token string. Each following record is a kind, a
							// destination and a value, and the TextTypeParsedConfig reader loops
							// over them.
							outtxt(ob, resp.getRsText(), TextTypeParsedConfig);
							dataoutstr(ob, ParseDestOp, e.getValue());
                            // A width or height of -1 means not given, and that record is left
                            // out.
                            if (media.width!=-1) {
                                dataoutlong(ob, ParseDestSizeX, media.width);
                            }
                            if (media.height!=-1) {
                                dataoutlong(ob, ParseDestSizeY, media.height);
                            }
                            if (media.src != null) {
                                dataoutstr(ob, ParseDestSrc, media.src);
                            }
                            if (media.attach != null) {
                                dataoutattach(ob, ParseDestAttach, media.attach, msg);
                            }
                            if (media.previewSrc != null) {
                                dataoutstr(ob, ParseDestpSrc, media.previewSrc);
                            }
                            if (media.previewAttach != null) {
                                dataoutattach(ob, ParseDestpAttach, media.previewAttach, msg);
                            }
                            if (e.properties != null) {
                                Object[] keyarr = e.properties.keySet().toArray();
                                int num = keyarr.length;
                                for (int i = 0; i < num; i++) {
                                    // Each property is two string records with destination
                                    // ParseDestProp. The reader takes the first as the key and
                                    // reads the second's header bytes and value itself.
                                    dataoutstr(ob, ParseDestProp, (String) keyarr[i]);
                                    dataoutstr(ob, ParseDestProp, e.properties.get(keyarr[i]));
                                }
                            }
                            // Ends the parse-record list read at TextTypeParsedConfig.
                            ob.writebyte((byte) ParseTypeEOF);
                            break;
                        }
                        default:
                            break;
                    }

                } else {
                    // An empty result becomes an error token with the looked-up text as the bad
                    // part, and so does an ambiguous one below.
                    onRsParseError(ob, msg, thisItem, new IllegalArgumentException(), "No result from the rapid selector", rsstr, original_rsstr);
                }
            } else {
                onRsParseError(ob, msg, thisItem, new IllegalArgumentException(), "Multiple results for ambiguous rapid selector expression", rsstr, original_rsstr);
            }
        } catch (RsException e) {
            // Only RsException and EntryOutOfRangeException become error tokens. An IOException
            // from writing ob still propagates to the caller.
            onRsParseError(ob, msg, thisItem, e, "RS token", original_rsstr);
        } catch (EntryOutOfRangeException e) {
            onRsParseError(ob, msg, thisItem, e, "Unresolved reference from RS token", rsstr, original_rsstr);
        }
    }

    /**
     * A long record: kind byte, destination byte and then the long.
     */
    private static void dataoutlong(servio ob, int dest, long val) {
        ob.writebyte((byte) ParseTypeLong);
        ob.writebyte((byte) dest);
        ob.writelong(val);
    }
    /**
     * The string goes through outtxt with TextTypeParsedConfig, so the reader takes it back with
     * dcreadstring.
     */
    private static void dataoutstr(servio ob, int dest, String str) {
        ob.writebyte((byte) ParseTypeStr);
        ob.writebyte((byte) dest);
        outtxt(ob, str, TextTypeParsedConfig);
    }
    /**
     * The attachment is written as two long records: the entry fqid (this entry when entry < 0)
     * and then the number.
     */
    private static void dataoutattach(servio ob, int dest, RsProjectEntryID aid, entry msg) {
        // An attachment is written as two long records with the same destination; the reader reads
        // the second header and long itself.
        long att;
        if (aid.entry < 0) {
            att = entry.fqid(msg.getProjectId(), msg.getMessageId());
        } else {
            att = cvtRsPEID(aid);
        }
        dataoutlong(ob, dest, att);
        dataoutlong(ob, dest, (long) aid.id);
    }

    private static void dumpgrammar(servio ob, entry msg, long subj, short itemid, short v, long do0, short ditem, int do1) {

        grammar g = new grammar(subj, itemid, v, do0, ditem, do1);
        msg.addMeta(g);
    }

    /**
     * Turns the project name into its index and packs it with the entry id into an fqid. An
     * unknown project gives the lookup's -1 index.
     */
    private static long cvtRsPEID(RsProjectEntryID e) {
        return entry.fqid(Meta.findIndex(0, 0, e.projectName), e.entry);
    }

    /**
    Writes a link token header followed by its properties and link text.
     */
    static void dumptype(servio ob, int toktype, Map<String, String> prop, String nonexdata, byte[] banonexdata, String str) {
        // Header: type byte, property count short (-1 when prop is null), then the binary data or
        // a UTF-8 string, all sent as one TextTypeLink token. For example, three properties give
        // count 3, six option strings and then the link text.
        servio sb1 = new servio();
        sb1.writebyte((byte) toktype);
        short nump = -1;
        Object[] keyarr = null;
        if (prop != null) {
            keyarr = prop.keySet().toArray();
            nump = (short) keyarr.length;
        }
        sb1.writeshort(nump);
        if (banonexdata != null) {
            sb1.write(banonexdata);
        } else if (nonexdata != null) {
            sb1.writestringUTF8(nonexdata);
        }
        tsiDb.outtxt(ob, sb1.getData(), TextTypeLink);
        // With nump -1 the loop does not run, so only the link text follows the header.
        for (int i = 0; i < nump; i++) {
            // write key
            outtxt(ob, (String) keyarr[i], TextTypeLinkOptions);
            // write value
            outtxt(ob, prop.get(keyarr[i]), TextTypeLinkOptions);
        }
        outtxt(ob, str == null ? "" : str, TextTypeLinkOptions);

    }

    /**
     * False when no driver is set yet; otherwise the driver reports whether the journal can be
     * written.
     */
    public static boolean canWriteJournal() {
		if(iodriver==null)
		{
			return false;
		}
        return iodriver.isJournalRW();
    }

    /**
     * Appends entry to journal.
     *
     * @param msg The entry to append.
     * @param projid
     * @param postflags
     * @param attachments
     * @param jreq
     * @return The entry msg.
     */
    public synchronized static entry postRecord(entry msg, short projid, int postflags, List<FileData> attachments, JournalRequest_ jreq) {
        // Synchronized on the class, so ids are assigned and records appended one at a time. The
        // meter and stats calls are closed in the finally block.
        long meter = TsiDbMeters.tsiDbAppendRecordEntry.start();
        long sttime = Stats.append.enter();
        try {
            msg.setProjectId(projid);
            // The new entry's id is the project's current last index, which Rebuild later checks
            // entry by entry.
            msg.setMessageId(Meta.getLastIndex(msg.getProjectId()));
            // A missing date is set to the current time, and it is later written into the record
            // header.
            if (msg.getMsgDate() == null) {
                msg.setMsgDateRaw(System.currentTimeMillis());
            }
            // A fresh output buffer is started before any body data is written.
            msg.initOcache();
            servio txtcache;
            // build output record
            switch (msg.getRequest()) {
                // A request-1 record resolves its ref to the original and gets a fixed body of a
                // zero text length, the end-of-stream byte and a newline; no input text is parsed.
                case 1:
                    txtcache = new servio();
                    // findOriginal resolves the ref to the chain's original, so later records
                    // point at the original and not at a correction.
                    msg.setRefId(Meta.findOriginal(msg.getProjectId(), msg.getRefId()));
                    txtcache.writelong(0);
                    txtcache.writebyte((byte) TextTypeEOF);
                    txtcache.writestringUTF8("\n");
                    break;
                case 2: {
                    msg.setRefId(Meta.findOriginal(msg.getProjectId(), msg.getRefId()));
                    entry oldmsg = entry.getEntry(entry.fqid(msg.getProjectId(), msg.getRefId()), 1);
                    oldmsg.setParam(null, null);
                    // For request 2 a grammar links this entry to the original, and the entry is
                    // then stored as a plain request 0 that keeps the original's item count.
                    grammar g = new grammar(msg.getFqid(), (short) -1,
                            msg.getRequest(), entry.fqid(msg.getProjectId(), msg.getRefId()), (short) -1, 0);
                    msg.addMeta(g);
                    msg.setRefId(0);
                    msg.setRequest(0);
                    // The item max is copied from the original before trimmsg, so parseRs raises
                    // itemMax only for markers beyond the original's count.
                    msg.setItemMax(oldmsg.getItemMax());
                    trimmsg(postflags, msg, attachments, jreq);
                    // trimmsg writes into the output buffer. That buffer becomes txtcache, and a
                    // fresh buffer is started for the record header.
                    txtcache = msg.getOcache();
                    msg.initOcache();
                    break;
                }
                case 3: {
                    msg.setRefId(Meta.findOriginal(msg.getProjectId(), msg.getRefId()));
                    entry oldmsg = entry.getEntry(entry.fqid(msg.getProjectId(), msg.getRefId()), 1);
                    oldmsg.setParam(null, null);
                    msg.setItemMax(oldmsg.getItemMax());
                    trimmsg(postflags, msg, attachments, jreq);
                    txtcache = msg.getOcache();
                    msg.initOcache();
                    break;
                }
                // Request 8 resolves its ref to the original and then takes the default path.
                case 8:
                    msg.setRefId(Meta.findOriginal(msg.getProjectId(), msg.getRefId()));
                 // fall through
                default:
                    trimmsg(postflags, msg, attachments, jreq);
                    txtcache = msg.getOcache();
                    msg.initOcache();
                    break;
                // These case labels come after default, but Java matches labels by value, so 11,
                // 12 and 13 still reach this branch.
                case 11:
                case 12:
                case 13:
                    // Prepends a category token when the project has no response:replies category
                    // yet.
                    if (Meta.findIndex(1, msg.getProjectId(), "response:replies") == -1) {
                        // The token is put in front of the first item's input text, so the parser
                        // sees it before the user's text.
                        String text = "[[ +:response:replies]]" + msg.getItemAt(0).inputText;
                        msg.getItemAt(0).inputText = text;
                    }
                    trimmsg(postflags, msg, attachments, jreq);
                    txtcache = msg.getOcache();
                    msg.initOcache();
                    break;
            }
            // Publish adds a verb-14 grammar with the code 65539, in the same code family as the
            // opids set in parseRs.
            if ((postflags & POST_FLAG_PUBLISH) != 0) {
                grammar g = new grammar(msg.getFqid(), (short) -1,
                        (short) 14, msg.getFqid(), (short) -1,
                        65539);
                msg.addMeta(g);
            }

            // ne stays null, so cvtentry2stream writes every grammar into this record.
            entry ne = null;
            //string data into entry
            cvtentry2stream(txtcache, msg, ne);

            // A preview skips the write, the Meta update and the flush.
            if ((postflags & POST_FLAG_PREVIEW) == 0) {
                // The record, with any prepend before it, is written before Meta learns of it; if
                // the write throws, Meta.addEntry is not reached.
                writeToDisk(msg);
                // The serialized bytes are dropped before indexing so they are not kept in memory.
                msg.emptyOcache(); // avoid having the journal data we just kept in memory in this field
                // Add entry to the meta database
                Meta.addEntry(msg);

                if ((postflags & POST_FLAG_NOUPDATE) == 0) {
                    // The flag is read before the flush call, which may change it; a single entry
                    // is written only when a full save was not already due.
                    boolean will_save = Meta.flush_updateje;
                    // Meta handles the general flush first. The single entry is written only when
                    // no full save was already due.
                    Meta.updateForAppendRecordFlushAll();
                    if (!will_save) {
                        Meta.updateForAppendRecordWriteOne(msg);
                    }
                    Meta.flushmailheader();
                }
            } else {
                // A preview is reloaded through a new journal handle, which is closed after the
                // reload.
                try (dbdriver previewJournalf = getIODriver()) {
                    msg.reloadForPreview(previewJournalf);
                }
            }
        } catch (IOException e) {
            // IOException and EntryOutOfRangeException are logged and wrapped in
            // TractionRuntimeException; runtime exceptions are logged and rethrown unchanged.
            Debug.logError(e, "Unexpected failure in TSI DB postRecord");
            throw new TractionRuntimeException(e);
        } catch (RuntimeException e) {
            Debug.logError(e, "Unexpected failure in TSI DB postRecord");
            throw e;
        } catch (EntryOutOfRangeException e) {
            Debug.logError(e, "Unexpected failure in TSI DB postRecord");
            throw new TractionRuntimeException(e);
        } finally {
            // The stats and the meter are closed on every path, including thrown exceptions.
            Stats.append.exit(sttime);
            TsiDbMeters.tsiDbAppendRecordEntry.end(meter);
        }
        return msg;
    }

    private static void writeToDisk(entry msg) throws IOException {
        // Opens a handle with the true flag and closes it once the entry is written.
        try (dbdriver Journalf = iodriver.getJournalFd(true)) {
            writeToDisk(msg, Journalf);
        }
    }

    /**
     * Journal lock bracket. A pending admin prepend is written before the entry, so its operations
     * take effect first in the journal.
     */
    private static final void writeToDisk(entry msg, dbdriver Journalf) throws IOException {
        // Lock
        Journalf.lockDb();
        try {
            if (msg.getPrepend() != null) {
                appendAdmin(Journalf, msg.getUserId(), msg.getMsgDate(), msg.getPrepend());
            }
            // writeEntry returns the record's journal position, and that becomes the entry's
            // position for later reads.
            msg.setJournalPosition(Journalf.writeEntry(msg.getJournalPosition(), msg.getOcache()));
        } finally {
            // Remove lock
            Journalf.unlockDb();
        }
    }

    // serializes the entry header, categories, body and grammars into the output cache
    private static void cvtentry2stream(servio txtcache, entry msg, entry aftermsg) throws IOException {
        // Record layout: a header of project, id, date and user, then blocks each tagged by a
        // short, ending with TypeEOF and padding. The field order must match
        // readRecordFromJournal.
        msg.getOcache().writeshort(msg.getProjectId());
        msg.getOcache().writeint(msg.getMessageId());
        msg.getOcache().writelong(msg.getMsgDate().getTime());
        msg.getOcache().writeint(msg.getUserId());
        // The request type and ref id are stored only for non-zero requests. The reader resets
        // both to 0 before the tags, so a missing block reads as request 0.
        if (msg.getRequest() != 0) {
            msg.getOcache().writeshort(TypeOfMsg);
            msg.getOcache().writeint(msg.getRequest());
            msg.getOcache().writelong(msg.getRefId());
        }
        // An entry always has at least item 0, because categories and the body are tied to it.
        if (msg.getNumItems() == 0) {
            item thisItem = new item();
            msg.appendItem(thisItem);
        }
        // Only item 0's categories are stored in the header block. A copy is taken so the list
        // stays fixed while it is written.
        List<Integer> catlist = ImmutableList.copyOf(msg.getItemAt(0).getLabelIds());
        int sz = catlist.size();
        if (!catlist.isEmpty()) {
            int numwritten = 0;
            msg.getOcache().writeshort(TypeCategory);
            // For example, categories 7 and 9 are written as 7 then 9, which the reader takes from
            // the high and low halves of its long. A single 7 gets a padding 0, while the count
            // stays 1.
            msg.getOcache().writeint(sz);
            Iterator<Integer> cats = catlist.iterator();
            while (cats.hasNext()) {
                Integer ival = cats.next();
                msg.getOcache().writeint(ival.intValue());
                numwritten++;
            }
            // the first two category ids always occupy a long
            for (; numwritten < 2; numwritten++) {
                msg.getOcache().writeint(0);
            }
        }
        msg.getOcache().writeshort(TypeBody);
        int wint;
        if (msg.getDist() != null) {
            // compareTo returns 0 only for exact equality with "Public".
            wint = msg.getDist().compareTo(PUBLIC) == 0 ? TypeDist_public : TypeDist_private;
        } else {
            wint = TypeDist_public;
        }
        // The UI id max goes in the high 16 bits and the distribution in the low bits; this is
        // decoded at TypeBody.
        wint |= msg.getUiIdMax() << 16;
        // For example, a UI id max of 3 with public distribution gives 0x00030001.
        msg.getOcache().writeint(wint);
        msg.getOcache().write(txtcache.getData());
        txtcache.close();
        // Grammars added by parseRs and postRecord follow the body as TypeOfMeta blocks, one per
        // grammar.
        List<grammar> v = msg.getAppList();
        if (v != null) {
            Iterator<grammar> it = v.iterator();
            while (it.hasNext()) {
                grammar g = it.next();
                // A verb-1 grammar is moved to aftermsg with its source id plus one. aftermsg is
                // null at the only call site, so it is always written here.
                if (aftermsg != null && g.getVerb() == 1) {
                    g.setSourceFqid(g.getSourceFqid() + 1L);
                    aftermsg.addMeta(g);
                    it.remove();
                    continue;
                }
                msg.getOcache().writeshort(TypeOfMeta);
                msg.getOcache().writeint(g.getVerb());
                // A source of -1 stands for this entry, so this entry's fqid is stored in the
                // subject slot.
                long sub = g.getSourceFqid();
                if (sub == -1L) {
                    sub = msg.getFqid();
                }
                // For verbs 1 and 4 the category (misc) is stored in the subject slot; the reader
                // swaps it back.
                if (g.getVerb() == 1 || g.getVerb() == 4) {
                    sub = g.getMisc();
                }
                // Then come the object fqid and the object item id. Verbs 5, 6 and 14 add their
                // misc int, as the reader expects.
                msg.getOcache().writelong(sub);
                msg.getOcache().writelong(g.getDOFqid());
                msg.getOcache().writeshort(g.getDOItemId());
                switch (g.getVerb()) {
                    case 5:
                    case 6:
                    case 14:
                        msg.getOcache().writeint(g.getMisc());
                        break;
                    default:
                        break;
                }
            }
        }
        boolean writeItems = false;
        int i;
        // The item id table is written only when some id is not the identity mapping. When absent,
        // the reader fills in identities.
        for (i = 0; i < msg.getItemMax() && i < msg.getNumItemIds(); i++) {
            if (msg.getItemNumberFromId(i) != i) {
                writeItems = true;
                break;
            }
        }
        if (writeItems) {
            msg.getOcache().writeshort(TypeOfItemId);
            msg.getOcache().writeint(msg.getItemMax());
            // The table's index is itemMax. The reader takes the first four ids from its long, so
            // fewer than four are padded with -1.
            for (i = 0; i < msg.getItemMax(); i++) {
                msg.getOcache().writeshort(msg.getItemNumberFromId(i));
            }
            // the first four item ids always occupy a long
            for (; i < 4; i++) {
                msg.getOcache().writeshort((short) -1);
            }
        }
        // TypeEOF and then padding. The reader skips the padding after it reads tag -1.
        msg.getOcache().writeshort(TypeEOF);
        msg.getOcache().writepad();
    }

    /**
     * Appends an admin record to the journal.
     * <p>
     * This method converts a user and a date to an admin entry.
     *
     * @param userid The ID of the user, -1 for admin.
     * @param dt The date of the record.
     * @param fn Data to append.
     * @throws IOException
     */
    public synchronized static void appendAdmin(int userid, java.util.Date dt, servio fn) throws IOException {
        // Public entry point: it opens a writable handle, appends, closes the handle and then
        // tells Meta that an admin record was added.
        long meter = TsiDbMeters.tsiDbAppendRecordAdmin.start();
        try {
            try (dbdriver Journalf = iodriver.getJournalFd(true)) {
                appendAdmin(Journalf, userid, dt, fn);
            }
            // Meta is updated only after a successful append, because an exception skips this
            // line.
            Meta.updateForAppendAdmin();
        } finally {
            TsiDbMeters.tsiDbAppendRecordAdmin.end(meter);
        }
    }

    /**
     * An admin record has a header with project 65535 (read back as -1) and id -1. The first 4
     * bytes of fn are a hex command code; code 1 marks Meta as dirty.
     */
    public synchronized static void appendAdmin(dbdriver iod, int userid, java.util.Date dt, servio fn) throws IOException {
        servio sb = new servio();
        // special header
        sb.writeshort((short) 65535);
        sb.writeint(-1);
        sb.writelong(dt.getTime());
        sb.writeint(userid);
        // A newline follows the header, then fn's bytes, a -1 short and another newline.
        sb.writestringUTF8("\n");
        byte[] b = fn.getData();

		// This assumes fn holds at least 4 bytes, or the String constructor throws.
		String cidstr = new String(b, 0, 4, Encoding.getInternalEncoding());
		// The code is read from the first four characters as hex. For example, 0001 gives 1, and
		// only code 1 marks Meta dirty.
		long cid = servio.dehexify(cidstr);

        if (cid == 1) {
            Meta.dbDirty = true;
        }

        // fn is written whole, including the four code characters, after the header.
        sb.write(b);
        sb.writeshort((short) -1);
        sb.writestringUTF8("\n");
        iod.writeEntry(-1, sb);
    }

    /**
     * Normalizes the input text, writes the text length and the optional header tokens, then
     * parses the body into stream tokens.
     */
    private static void trimmsg(int postflags, entry msg, List<FileData> attachments, JournalRequest_ jreq) throws IOException {
        // Only item 0's input text is normalized and parsed. A missing item 0 throws
        // NullPointerException with the message "item".
        item itm = msg.getItemAt(0);
        Objects.requireNonNull(itm, "item");
        // Carriage returns are removed and the text is trimmed; for example "a\r\nb " becomes
        // "a\nb".
        String text = StringUtils.remove(itm.inputText, '\r').trim();
        itm.setTextRaw(text);

        // Item selection is reset to -1 before parsing, so a marker token sets it from scratch.
        msg.setItemQ(-1);
        // This length lands in the long slot of the TypeBody block header, which
        // readRecordFromJournal reads as off and does not use.
        msg.getOcache().writelong(text.length());
        if (msg.getPropertiesEncoding() != null) {
            tsiDb.outtxt(msg.getOcache(), msg.getPropertiesEncoding(), TextTypeEntryProperties);
        }
        String etypestring;
        if ((etypestring = msg.getEntryTypeString()) != null) {
            tsiDb.outtxt(msg.getOcache(), etypestring, tsiDb.TextTypeOpaqueType);

        }
        List<String> headerValues = msg.getRawEmailHeaderLines();
        if (headerValues != null && !headerValues.isEmpty()) {
            servio ob = msg.getOcache();
            if (ob != null) {
                int num = headerValues.size();
                // The header list is one token with a zero length byte, a count short and one
                // string per header, in the order the TextTypeEmailHeader reader reads them.
                ob.writebyte((byte) TextTypeEmailHeader);
                ob.writebyte((byte) 0);
                ob.writeshort((short) num);
                for (String headerValue: headerValues) {
                    tsiDb.outtxt(ob, headerValue, TextTypeEmailHeader);
                }
            }
        }
        // The e-mail body becomes one token, which the reader stores back on the entry rather than
        // in an item.
        String ebody = msg.getEmailBody();
        if (ebody != null) {
            tsiDb.outtxt(msg.getOcache(), ebody, TextTypeEmailBody);
        }
        cvttexttojasp(postflags, msg, attachments, jreq);
    }

    private static void cvttexttojasp(int postflags, entry msg, List<FileData> attachments, JournalRequest_ jreq) throws IOException {
        // convert the input text to stream tokens.
        URLspec ur = new URLspec();
        // The URL context carries the user, the project symbol and the entry date in URL date
        // format.
        ur.setUser(atoms().getUser(msg.getUserId()));

        SimpleDateFormat inpformat = DateFormats.getUrlDateFormat();
        ur.setProj(Meta.findSymbol(0, 0, msg.getProjectId()));
        ur.setSdate(inpformat.format(msg.getMsgDate()));

		String useInputText = msg.getItemAt(0).inputText;
		// jaspwrapper gets the same output buffer, so the parsed tokens follow the header tokens
		// written in trimmsg.
		jaspwrapper jw = new jaspwrapper(msg.getOcache(), postflags, msg, ur, attachments, jreq);
		JaxoParserAdapter.ParseResult result;
		try (JaxoParserAdapter.ParseTarget target = JaxoParserAdapter.createSimpleTarget(useInputText, jw)) {
			result = ParserConfiguration.getInstance().getParser().parse(target);
		}
		// The parse result is only printed for debugging; nothing here checks it.
		result.printDebug();
	}

    protected static void outcat(servio sb, int catid, int type) {
        // The length byte is the size of an int in the stream. The reader parses the payload
        // string as hex to get the category id back.
        sb.writebyte((byte) (type));
        sb.writebyte((byte) servio.szint());
        sb.writeint(catid);
    }

    protected static void outtxt(servio sb, String s, int type) {
        // The length is the UTF-8 byte count, not the character count, so multibyte text gets the
        // right prefix.
        outwritelen(sb, servio.getUTF8StringLen(s), type);
        sb.writestringUTF8(s);
    }

    protected static void outtxt(servio sb, byte[] b, int type) {
        // Raw bytes are prefixed with their own length and written unchanged.
        outwritelen(sb, b.length, type);
        sb.write(b);
    }

    /**
     * Length prefix of a token: up to 255 bytes takes the type byte plus one length byte; up to
     * 32767 sets the type's high bit and uses a short; anything longer writes 254, then the type
     * and an int. Readers in dcreadstring, cvtfiletotext_ and loadJournal decode the same three
     * forms, so type codes must stay below 128 and must never equal 126 (126 + 128 = 254).
     */
    private static void outwritelen(servio sb, int len, int type) {
        // For example, a 300-byte TextTypeRaw token gets type byte 128, the short 300 and then the
        // bytes; a 100-byte token gets 0 and the byte 100.
        if (len <= 255) {
            sb.writebyte((byte) (type));
            sb.writebyte((byte) len);
        } else if (len <= 32767) {
            sb.writebyte((byte) (type + 128));
            sb.writeshort((short) len);
        } else {
            sb.writebyte((byte) 254);
            sb.writebyte((byte) type);
            sb.writeint(len);
        }
    }

    // Take out offending data.
    private static void xout(BufferedRandomAccessFile fd, long pos, int len)
            throws IOException {
        // Overwrites every non-whitespace byte of the range with 'x' in place. Whitespace, line
        // breaks included, is kept.
        byte[] b = new byte[len];
        long curpos = fd.getFilePointer();
        fd.seek(pos);
        fd.read(b);
        for (int i = 0; i < len; i++) {
            if (!Character.isWhitespace((char) b[i])) {
                b[i] = 'x';
            }
        }

        // The file pointer is put back, so the caller goes on reading where it was.
        fd.seek(pos);
        fd.write(b);
        fd.seek(curpos);
    }

    /**
     * Reads one length-prefixed string in the outwritelen format. When excise is set, the string
     * bytes are first overwritten in the file by xout, then read back, so the returned text is
     * already blanked.
     */
    private static String dcreadstring(BufferedRandomAccessFile Journalf, boolean excise) throws IOException {
        int s1;
        // The same three length forms as outwritelen. The type byte is read and discarded, so any
        // token type is accepted here.
        int cmd = servio.readunsignedbyte(Journalf);
        if (cmd >= 0x80) {
            if (cmd == 0xfe) {
                // large char string
                cmd = servio.readunsignedbyte(Journalf);
                s1 = servio.readint(Journalf);
            } else {
                s1 = servio.readshort(Journalf);
                cmd -= 0x80;
            }
        } else {
            s1 = servio.readunsignedbyte(Journalf);
        }

        if (excise) {
            long fpos = Journalf.getFilePointer();
            xout(Journalf, fpos, s1);
        }
        return servio.readstringUTF8(Journalf, s1);

    }

    /**
     * Records how many payload bytes the body held.
     */
    private static void cvtfiletotext(BufferedRandomAccessFile Journalf, int readflags, entry msg) throws IOException {
        // The size counts only the payload lengths of top-level tokens; strings read through
        // dcreadstring are not added.
        int dataSize = cvtfiletotext_(Journalf, readflags, msg);
        Debug.journal.println("cvtfiletotext read ", dataSize, "B of entry data");
        msg.setReadDataSize(dataSize);
    }
  /**
     * Reads the data of a single journal entry.
     * <p>
     * This method may modify the entry data in the journal file.
     *
     * @param Journalf
     * @param readflags
     * @param msg
     * @return The byte size of read data.
     * @throws IOException
     */
	private static int cvtfiletotext_(BufferedRandomAccessFile Journalf, int readflags, entry msg) throws IOException {
        // thisItem is the item being filled, and lastItem is the one most recently closed.
        // Category tokens read while no item is open go to lastItem.
        item thisItem = null;
        item lastItem = null;
		int pint = 0;
		// Set by a TextTypeInternal token and cleared by the next link-like or category token,
		// which it hides from the rendered items.
		boolean isInternal = false;
        // Conversions change only the TextTypeRawW handling, where a raw read adds late text to
        // the item just closed.
        boolean convert = (readflags & APPLY_CONVERSIONS) != 0;
        boolean inRebuild = (readflags & APPLY_IN_REBUILD) != 0;
        boolean onlyitem0 = (readflags & ONLY_ITEM_0) != 0;
        boolean nostrings = (readflags & IGNORE_STRINGS) != 0;
        long fpos = 0;
        int datasz = 0;
        // Excise is only active when the flags equal EXCISE_ENTRY exactly, not when the bit is
        // merely set.
        boolean excise = (readflags == EXCISE_ENTRY);
        while (true) {
            int len;
            int cmd = servio.readunsignedbyte(Journalf);
            // Byte 0xff ends the stream. An open item is appended, and it gets id 0 when no item
            // has been appended yet.
            if (cmd == 0xff) {
                if (thisItem != null) {
                    if (msg.getNumItems() == 0) {
                        thisItem.itemId = 0;
                    }
                    msg.appendItem(thisItem);
                }
                return datasz;
            }
            // The same three length forms that outwritelen writes, so the type code and the length
            // come out the same for every form.
            if (cmd >= 0x80) {
                if (cmd == 0xfe) {
                    // large char string
                    cmd = servio.readunsignedbyte(Journalf);
                    len = servio.readint(Journalf);
                } else {
                    len = servio.readshort(Journalf);
                    cmd -= 0x80;
                }
            } else {
                len = servio.readunsignedbyte(Journalf);
            }
            // The payload start is saved before the read so that excise can blank exactly these
            // bytes.
            datasz += len;
            // The payload start is remembered before the read, so xout can blank the same bytes
            // afterwards.
            if (excise) {
                fpos = Journalf.getFilePointer();
            }
            boolean intercepted = false;

            // do quick filters on byte counts to avoid creating memory
            if (nostrings) {
                // With IGNORE_STRINGS, text-like tokens are skipped by length. NL still closes an
                // item, so the item count matches a full read.
                switch (cmd) {
                    // outText categories
                    case TextTypeRaw:
                    case TextTypeNL:
                    case TextTypeErr:
                    case TextTypeTag:
                    case TextTypeRawW:
                    case TextTypeEmailBody:
                    case TextTypeInflator:
                        if (thisItem == null) {
                            lastItem = thisItem;
                            thisItem = new item();
                        }
                        if (cmd == TextTypeNL) {
                            msg.appendItem(thisItem);
                            thisItem = new item();
                        }
                        intercepted = true;
                        Journalf.skipBytes(len);
                        break;
                    default:
                        break;
                }
            }
            String s;
            // Tokens not skipped above are read as strings, including the headers of link and
            // structured tokens, whose extra parts follow.
            if (!intercepted) {
                s = servio.readstringUTF8(Journalf, len);
            } else {
                s = null;
            }

            if (nostrings && intercepted) {
                continue;
            }

            switch (cmd) {
                // outText categories
                case TextTypeRaw:
                    if (thisItem == null) {
                        lastItem = thisItem;
                        thisItem = new item();
                    }
                    thisItem.tokens.add(new tokenText(s));
                    // The bytes are blanked after the token was built, so the item still holds the
                    // original text for this read.
                    if (excise) {
                        xout(Journalf, fpos, len);
                    }
                    break;
                case TextTypeRawW:
                    // In a raw read (no conversions, not internal), text arriving after an item
                    // was closed is added to that closed item.
                    if (!convert && !isInternal) {
                        if (thisItem == null) {
                            if (lastItem != null) {
                                lastItem.tokens.add(new tokenText(s));
                                break;
                            }
                            thisItem = new item();
                        }
                        thisItem.tokens.add(new tokenText(s));
                        break;
                    }
                    if (thisItem == null) {
                        lastItem = thisItem;
                        thisItem = new item();
                    }
                    thisItem.tokens.add(new tokenText(s));
                    break;

                // A newline token closes the current item with its text and starts a new one.
                case TextTypeNL: {
                    if (excise) {
                        xout(Journalf, fpos, len);
                    }
                    if (thisItem == null) {
                        lastItem = thisItem;
                        thisItem = new item();
                    }
                    thisItem.tokens.add(new tokenText(s));
                    msg.appendItem(thisItem);
                    // With ONLY_ITEM_0, reading stops after the first closed item, and the rest of
                    // the record is left unread.
                    if (onlyitem0) {
                        return datasz;
                    }
                    thisItem = new item();
                    break;
                }
                case TextTypeMark:
                    break;
                case TextTypeErr: {
                    if (thisItem == null) {
                        lastItem = thisItem;
                        thisItem = new item();
                    }
                    boolean islocalized = false;
                    // The first character marks a localized error ('1'); the rest is the error
                    // text, as written by addErrorToken.
                    if (s.charAt(0) == '1') {
                        islocalized = true;
                    }

                    // substring(1) drops the marker character, and the rest is the error text.
                    String errorType = s.substring(1);
                    if (excise) {
                        xout(Journalf, fpos, len);
                    }
                    // An empty bad part was written by addErrorToken for a null one, so it is
                    // turned back into null.
                    String badRsToken = dcreadstring(Journalf, excise);
                    if (badRsToken.length() == 0) {
                        badRsToken = null;
                    }
                    String all = dcreadstring(Journalf, excise);
                    thisItem.tokens.add(new tokenErr(islocalized, errorType, badRsToken, all));
                    break;
                }
                case TextTypeTag:
                    if (thisItem == null) {
                        lastItem = thisItem;
                        thisItem = new item();
                    }
                    thisItem.tokens.add(new tokenTag(s));
                    if (excise) {
                        xout(Journalf, fpos, len);
                    }
                    break;

                // A new item starts here, replacing any open item without appending it.
                case TextTypeItemS:
                    thisItem = new item();
                    break;
                // Closes the current item. Later category tokens reach it through lastItem.
                case TextTypeItemE:
                    msg.appendItem(thisItem);
                    lastItem = thisItem;
                    thisItem = null;

                    if (onlyitem0) {
                        return datasz;
                    }
                    break;
                case TextTypeLink: {
                    // The link header is in hex text: 2 digits of link type, then 4 digits of
                    // property count, where a leading F means none (-1).
                    int ltype = Integer.parseInt(s.substring(0, 2), 16);
                    // For example, a header starting "25FFFF" gives type 37 and, because of the F,
                    // no properties.
                    int nump = Integer.parseInt(s.substring(2, 6), 16);
                    if (s.charAt(2) == 'F') {
                        nump = -1;
                    }
					// map stays null unless the count is positive, so the tokens built below get
					// null when there are no properties.
					HashMap<String, String> map = null;
					ItemToken tok = null;

					// Properties come as key and value strings before the link text, in dumptype's
					// order.
					if (nump > 0) {
						map = new HashMap<>();
						while (nump-- > 0) {
							String key = dcreadstring(Journalf, excise);
							String value = dcreadstring(Journalf, excise);
							map.put(key, value);
						}
					}

					// Wiki-link targets are never blanked on excise, because page-name history
					// still refers to them.
					String lurl = dcreadstring(Journalf,
							ltype == TextTypeWikiLink ? false : excise);

					// A link read before any item was appended belongs to the title item.
					boolean isTitleItem = (msg.getNumItems() == 0);
					switch (ltype) {
						// Internal URLs are read but make no token.
						case TextTypeURL:
						case TextTypeURLimp:
							if (!isInternal) {
								tok = new tokenURL(lurl, isTitleItem,
										ltype == TextTypeURLimp, map);
							}
							break;
						case TextTypeURLA: {
                            String s1 = dcreadstring(Journalf, excise);
                            if (!isInternal) {
                                tok = new tokenURLA(lurl, s1, isTitleItem, map);
                            }
                            break;
                        }
                        case TextTypeURLB: {
							// parm is the binary payload from writeRsImageData. A length over 14
							// means the attachment fields are present.
							String parm = s.substring(6);
                            String s1 = dcreadstring(Journalf, excise);
                            String alt = dcreadstring(Journalf, excise);
                            String src = dcreadstring(Journalf, excise);
                            if (!isInternal) {
                                int w = Integer.parseInt(parm.substring(0, 4), 16);
                                int h = Integer.parseInt(parm.substring(4, 8), 16);
                                int border = Integer.parseInt(parm.substring(8, 12), 16);
                                boolean att = parm.length() > 14; // the attachment's entry and number follow, as with TextTypeImgRef
                                long attFqid = att ? Long.parseLong(parm.substring(12, 28), 16) : -1;
                                int attNumber = att ? Short.parseShort(parm.substring(28, 32), 16) : 0;
                                String attRef = att ? rsAttachmentReference(msg, attFqid, attNumber, inRebuild) : null;
                                tok = new tokenURLB(lurl, s1, alt, src, w, h, border, map, attRef, attFqid, attNumber, msg.getTractionId());
                            }
                            break;
                        }
                        case TextTypeImgRef: {
                            String parm = s.substring(6);
                            // The first option is the label, which the image token does not use.
                            dcreadstring(Journalf, excise);
                            String alt = dcreadstring(Journalf, excise);
                            String src = dcreadstring(Journalf, excise);
                            // A payload that starts with 'x' makes no token. Otherwise the first
                            // 12 hex characters give width, height and border.
                            if (parm.charAt(0) != 'x') {
                                int w = Integer.parseInt(parm.substring(0, 4), 16);
                                int h = Integer.parseInt(parm.substring(4, 8), 16);
                                int border = Integer.parseInt(parm.substring(8, 12), 16);
                                long attachmentEntryFqid = -1;
                                int attachmentNumber = 0;
                                String rsAttachmentReference = null;
                                if (parm.length() > 14) {
                                    parm = parm.substring(12);
                                    attachmentEntryFqid = Long.parseLong(parm.substring(0, 16), 16);
                                    attachmentNumber = Short.parseShort(parm.substring(16, 20), 16);
                                    rsAttachmentReference = rsAttachmentReference(msg, attachmentEntryFqid, attachmentNumber, inRebuild);
                                }
                                if (!isInternal) {
                                    tok = new tokenImg(alt, src, w, h, border, rsAttachmentReference,
                                            attachmentEntryFqid, attachmentNumber, map, msg.getTractionId());
                                }
                            }
                            break;
                        }
                        // TextTypeTraction link. The payload holds the target fqid, a type and an
                        // item id, as case 4 of parseRs writes them.
                        case TextTypeTraction: {
                            String parm = s.substring(6);
                            if (!isInternal) {
                                // An empty link text becomes null.
                                if (lurl.isEmpty()) {
                                    lurl = null;
                                }
                                long messid = servio.dehexify(parm.substring(0, 16));
                                int typeii = (int) servio.dehexify(parm.substring(16, 20));
                                int iid = (int) servio.dehexify(parm.substring(20, 24));
                                // A negative fqid refers to the entry itself.
                                if (messid < 0) {
                                    messid = msg.getFqid();
                                }
                                if (typeii == 1) {
                                    iid = -1;
                                }
                                String pj = Meta.findSymbol(0, 0, entry.projid(messid));
                                String id = Integer.toString(entry.recid(messid));
                                String urlstr;
                                // A type-2 link to this entry gets an empty URL string. Any other
                                // gets the project symbol plus the record id, for example P12 for
                                // project P, record 12.
                                if (msg.isSameEntryAs(messid, inRebuild) && typeii == 2) {
                                    urlstr = "";
                                } else {
                                    urlstr = pj + id;
                                }
                                TsiDbTractionId tractionId;
                                // In a preview, a link to the entry itself takes its id from the
                                // entry's own id object, and links to other previewed entries use
                                // its preview info.
                                if (msg.isPreviewFor(messid)) {
                                    if (messid == msg.getFqid()) {
                                        tractionId = (TsiDbTractionId) msg.getTractionId().getId(iid, typeii);
                                    } else {
                                        tractionId = atoms().getPreviewId(messid, iid, typeii, msg.getTractionId().getPreviewInfo());
                                    }
                                } else {
                                    tractionId = atoms().getId(messid, iid, typeii);
                                }
                                tok = new tokenTractionReference(tractionId, lurl, urlstr, isTitleItem, map);
                            }
                            break;
                        }
                        // A view link reads its rs text without excise blanking.
                        case TextTypeTractionV: {
                            String rstext = dcreadstring(Journalf, false);
                            if (!isInternal) {
                                tok = new tokenTractionView(lurl, rstext, isTitleItem, map);
                            }
                            break;
                        }
                        // A user link looks the user up by the parsed id and keeps the trailing rs
                        // text.
                        case TextTypeTractionU: {
                            String parm = s.substring(4);
                            int targetUserId = (int) servio.dehexify(parm);
                            String rstext = dcreadstring(Journalf, false);
                            if (!isInternal) {
                                tok = new tokenTractionUser(lurl, rstext, isTitleItem, map, atoms().getUser(targetUserId));
                            }
                            break;
                        }
                        // Wiki link: the rs text and the target are not blanked on excise.
                        case TextTypeWikiLink: {
                            String rstext = dcreadstring(Journalf, false);
                            short projid = (short) servio.dehexify(s.substring(6));
                            boolean implied = false;
                            // Project -2 marks an implied link to this entry's project.
                            if (projid == -2) {
                                implied = true;
                                projid = msg.getProjectId();
                            }

                            if (!isInternal) {
                                // Each wiki link is also added to the entry as a page-name history
                                // record with operation 8.
                                pagenamehistory pn = new pagenamehistory();
                                pn.opDateRaw = msg.getMsgDateRaw();
                                pn.fqid = msg.getFqid();
                                pn.operation = 8;
                                pn.targetNameId = pagenamehistory.idfromidx(projid, -1);
                                pn.name = lurl;
                                msg.addwikilink(pn);

                                tok = new tokenWikiLink(rstext, lurl,
                                        isTitleItem, projid, msg.getFqid(), implied, map);
                            }
                            break;
                        }
                        // Unknown link types make no token, and "??" is printed to stderr.
                        default:
                            System.err.println("??");
                            break;
                    }
                    // An internal marker hides exactly one link token and is then cleared.
                    if (!isInternal) {
                        if (tok != null) {
                            if (thisItem == null) {
                                lastItem = thisItem;
                                thisItem = new item();
                            }
                            thisItem.tokens.add(tok);
                        }
                    } else {
                        // An internal marker hides only the next link token; here it is consumed.
                        isInternal = false; // reset
                    }
                    break;
                }
                case TextTypeWikiLinkOp: {
                    if (!isInternal) {
                        pagenamehistory pn = new pagenamehistory();
                        pn.operation = Short.parseShort(s.substring(0, 4), 16);
                        pn.targetNameId = servio.dehexify(s.substring(4, 20));
                        pn.name = s.substring(20);
                        pn.opDateRaw = msg.getMsgDateRaw();
                        pn.fqid = msg.getFqid();

                        // Operations with bit 0x04 or 0x10 carry a new name string; this matches
                        // the writer in parseRs.
                        if ((pn.operation & 0x14) != 0) {
                            pn.newname = dcreadstring(Journalf, false);
                        }
                        msg.addnameop(pn);
                    }
                    break;
                }
                // A grammar token only clears the internal marker.
                case TextTypeGrammar: {
                    if (isInternal) {
                        isInternal = false;
                    }
                    break;
                }
                // The opaque entry type string goes back onto the entry, not into an item.
                case TextTypeOpaqueType: {
                    msg.setEntryTypeString(s);
                    break;
                }
                // The category is added even when internal; internal only skips the quoting.
                // Reclassification categories are skipped entirely.
                case TextTypeCatOn:
                case TextTypeCat:
                    pint = Integer.parseInt(s, 16);
                    String catstr = Meta.findSymbol(1, msg.getProjectId(), pint);
                    if (!catstr.equals("reclassification")) {

                        // For example, the category name my tag becomes "my tag" with quotes in
                        // the token text.
                        if (!isInternal && catstr.indexOf(' ') >= 0) {
                            catstr = '\"' + catstr + '\"';
                        }
                        // With no open item, the category goes to lastItem, the item just closed.
                        item it = ((thisItem == null) ? lastItem : thisItem);
                        it.addCat(pint);
						it.tokens.add(new tokenCatOn(catstr, pint));
                    }
					isInternal = false;

					break;
				// A category-off token adds only a display token to the item and changes none of
				// its categories.
				case TextTypeCatOff: {
					pint = Integer.parseInt(s, 16);
					if (!isInternal) {
						String catstr1 = Meta.findSymbol(1, msg.getProjectId(), pint);
						if (catstr1.indexOf(' ') >= 0) {
							catstr1 = '\"' + catstr1 + '\"';
						}
						if (thisItem == null) {
							lastItem = thisItem;
							thisItem = new item();
						}
						thisItem.tokens.add(new tokenCatOff(catstr1));
					}
					isInternal = false;

					break;
				}
				// Plain URL tokens written directly, not inside a link header. Excise blanks them,
				// and internal ones make no token.
				case TextTypeURL:
				case TextTypeURLimp: {
					if (excise) {
						xout(Journalf, fpos, len);
					}
					if (!isInternal) {
						boolean isTitleItem = (msg.getNumItems() == 0);
						boolean isImp = (cmd == TextTypeURLimp);
						if (thisItem == null) {
							lastItem = thisItem;
							thisItem = new item();
						}
						thisItem.tokens.add(new tokenURL(s, isTitleItem, isImp, null));
					}
					isInternal = false;
					break;
				}
				// The label follows as a separate string and is blanked on excise like the url.
				case TextTypeURLA: {
					if (excise) {
						xout(Journalf, fpos, len);
					}
					String s1 = dcreadstring(Journalf, excise);
					if (!isInternal) {
						boolean isTitle = (msg.getNumItems() == 0);
						if (thisItem == null) {
							lastItem = thisItem;
							thisItem = new item();
						}
						thisItem.tokens.add(new tokenURLA(s, s1, isTitle, null));
					}
					isInternal = false;
					break;
				}
				case TextTypeURLB: {
					if (excise) {
						xout(Journalf, fpos, len);
					}
					String s1 = dcreadstring(Journalf, excise);
					String alt = dcreadstring(Journalf, excise);
					String src = dcreadstring(Journalf, excise);
					// In this direct form the image parameters come as a fifth string after src,
					// not inside a link header.
					String parm = dcreadstring(Journalf, false);

					if (!isInternal) {
						int w = Integer.parseInt(parm.substring(0, 4), 16);
						int h = Integer.parseInt(parm.substring(4, 8), 16);
						int border = Integer.parseInt(parm.substring(8, 12), 16);

						if (thisItem == null) {
							lastItem = thisItem;
							thisItem = new item();
						}
						thisItem.tokens.add(new tokenURLB(s, s1, alt, src, w, h, border, null, null, -1, 0, null));
					}
					isInternal = false;
					break;
				}
				case TextTypeInternal:
					// mark so next op is ignored
					if (thisItem == null) {
						lastItem = thisItem;
						thisItem = new item();
					}
					if (thisItem.uiRS == null) {
						thisItem.uiRS = new Vector<>();
					}
					// The internal rs text is kept on the item in uiRS even though the next link
					// is hidden.
					thisItem.uiRS.addElement(s);
					isInternal = true;
					break;
				// Direct image token. Its parameter string may also announce a property table and
				// an attachment.
				case TextTypeImgRef: {
					if (excise) {
						xout(Journalf, fpos, len);
					}
					String s1 = dcreadstring(Journalf, excise);
					// The parameter string is read without blanking, so the sizes still parse
					// after an excise.
					String parm = dcreadstring(Journalf, false);
					int w = Integer.parseInt(parm.substring(0, 4), 16);
					int h = Integer.parseInt(parm.substring(4, 8), 16);
					int border = Integer.parseInt(parm.substring(8, 12), 16);
					long attachmentEntryFqid = -1;
					int attachmentNumber = 0;
					String projectName = null;
					String rsAttachmentReference = null;
					HashMap<String, String> map = null;
					boolean preview = false;
					if (parm.length() > 14) {
						String scontin;
						// '+' at position 12 means a property table follows, followed by the
						// attachment reference string.
						if (parm.charAt(12) == '+') {
							// property table follows
							int num = Integer.parseInt(parm.substring(13, 17), 16);
							map = new HashMap<>();
							while (num-- > 0) {
								String key = dcreadstring(Journalf, excise);
								String value = dcreadstring(Journalf, excise);
								map.put(key, value);
							}
							scontin = dcreadstring(Journalf, excise);
						} else {
							scontin = parm.substring(12);
						}
						// A continuation that starts with 'x', or that is shorter than 2
						// characters, gives no attachment.
						if (scontin.length() > 1 && scontin.charAt(0) != 'x') {
							attachmentEntryFqid = Long.parseLong(scontin.substring(0, 16), 16);
							attachmentNumber = Short.parseShort(scontin.substring(16, 20), 16);
							int projectId = entry.projid(attachmentEntryFqid);
							projectName = Meta.findSymbol(0, 0, projectId);
							// For example, project P, record 12 and attachment 3 give P12@3.
							rsAttachmentReference = projectName + entry.recid(attachmentEntryFqid) + '@' + attachmentNumber;
							preview = msg.isPreviewFor(attachmentEntryFqid);
						}
					}

					if (thisItem == null) {
						lastItem = thisItem;
						thisItem = new item();
					}
					thisItem.tokens.add(new tokenImg(s, s1, w, h, border,
							rsAttachmentReference, attachmentEntryFqid, attachmentNumber, map,
							msg.getTractionId()));
					isInternal = false;
					break;
				}
				// In the direct form the type comes first as 4 hex characters and the fqid as 12
				// more. For non-zero types the item id follows, and any rest is the link text.
				case TextTypeTraction: {
					if (!isInternal) {
						{
							String lnk = null;
							// typeid 0 has no item id, so its link text starts at 16 instead of
							// 20.
							int typeid = Integer.parseInt(s.substring(0, 4), 16);
							int iid = -1;
							String urlstr;
							long messid;
							String pj;
							String id;
							// 'F' in the id field means the link points at this entry itself.
							if (s.charAt(4) == 'F') {
								messid = entry.fqid(msg.getProjectId(), msg.getMessageId());
								pj = Meta.findSymbol(0, 0, entry.projid(messid));
								id = Integer.toString(entry.recid(messid));
							} else {
								messid = Long.parseLong(s.substring(4, 16), 16);
								pj = Meta.findSymbol(0, 0, entry.projid(messid));
								id = Integer.toString(entry.recid(messid));
							}
							if (messid == entry.fqid(msg.getProjectId(), msg.getMessageId())
									&& typeid == 2) {
								urlstr = "";
							} else {
								urlstr = pj + id;
							}
							int sztxt;
							if (typeid != 0) {
								sztxt = 20;
							} else {
								sztxt = 16;
							}
							// Text past the fixed fields is the link text, and it stays null when
							// there is none.
							if (s.length() > sztxt) {
								lnk = s.substring(sztxt);
							}
							if (typeid != 0) {
								iid = Integer.parseInt(s.substring(16, 20), 16);
							}
							if (thisItem == null) {
								lastItem = thisItem;
								thisItem = new item();
							}
							TsiDbTractionId tractionId;
							// The preview handling matches the link-header form, except that a
							// link to this entry uses the id object itself.
							if (msg.isPreviewFor(messid)) {
								if (messid == msg.getFqid()) {
									tractionId = msg.getTractionId();
								} else {
									tractionId = atoms().getPreviewId(messid, iid, typeid, msg.getTractionId().getPreviewInfo());
								}
							} else {
								tractionId = atoms().getId(messid, iid, typeid);
							}
                            thisItem.tokens.add(new tokenTractionReference(tractionId, lnk,
									urlstr, msg.getNumItems() == 0, null));
						}
						break;
					}
					isInternal = false;
					break;
				}
				// A view token in direct form: its src is blanked on excise, and its rs text is
				// not.
				case TextTypeTractionV: {
					if (excise) {
						xout(Journalf, fpos, len);
					}
					String src = dcreadstring(Journalf, excise);
					String rstext = dcreadstring(Journalf, false);
					if (!isInternal) {
						if (thisItem == null) {
							lastItem = thisItem;
							thisItem = new item();
						}
						thisItem.tokens.add(new tokenTractionView(src, rstext, msg.getNumItems() == 0, null));
					}
					isInternal = false;
					break;
				}
				// The properties encoding goes back onto the entry, not into an item.
				case TextTypeEntryProperties: {
					msg.setPropertiesEncoding(s);
					break;
				}
				// The payload offsets match parseRs case 3: category 0 to 8, subject 8 to 24,
				// object 24 to 40 and item id from 40.
				case TextTypeRel: {
					if (!isInternal) {
						pint = (int) servio.dehexify(s.substring(0, 8));
						long smid = servio.dehexify(s.substring(8, 24));
						long dmid = servio.dehexify(s.substring(24, 40));
						short eid = (short) servio.dehexify(s.substring(40));
						if (thisItem == null) {
							lastItem = thisItem;
							thisItem = new item();
						}
						boolean add = true;
						// The relationship is dropped when validity checking is on and the object
						// is not a valid fqid.
						if (ignoreBadGrammars) {
							if (!Meta.checkValidFqid(dmid)) {
								add = false;
							}
						}
						if (add) {
							thisItem.tokens.add(new tokenRelationship(
									pint, smid, dmid, eid));
						}
					}
					isInternal = false;
					break;
				}
				// do not act
				case TextTypeAdmin: {
					if (thisItem == null) {
						lastItem = thisItem;
						thisItem = new item();
					}
					break;
				}
				// Email header list: each header is read with its own string prefix.
				case TextTypeEmailHeader: {
					long fpos1;
					if (thisItem == null) {
						lastItem = thisItem;
						thisItem = new item();
					}
					// The count comes after the zero-length token, as trimmsg writes it.
					int num = servio.readshort(Journalf);
					while (num-- > 0) {
						fpos1 = Journalf.getFilePointer();
						s = dcreadstring(Journalf, false);
						if (excise) {
							// In excise mode, Message-ID headers are kept and every other header
							// is reread with blanking.
							if (!s.toLowerCase().startsWith("message-id:")) {
								Journalf.seek(fpos1);
								s = dcreadstring(Journalf, excise);
							}
						}
						msg.addEmailHeader(s);
					}
					break;
				}
				// The e-mail body is stored back on the entry; the item is opened only so that
				// later tokens have one.
				case TextTypeEmailBody: {
					if (thisItem == null) {
						lastItem = thisItem;
						thisItem = new item();
					}
					msg.setEmailBody(s);
					break;
				}
				// The inflator text goes into the item's inflator field rather than into its
				// tokens.
				case TextTypeInflator: {
					if (thisItem == null) {
						lastItem = thisItem;
						thisItem = new item();
					}
					thisItem.inflator = s;
					break;
				}
				case TextTypeEffectivity: {
					// The two longs are read only to stay aligned and are not used.
					String text = dcreadstring(Journalf, false);
					servio.readlong(Journalf);
					servio.readlong(Journalf);
					if (!isInternal) {
						if (thisItem == null) {
							lastItem = thisItem;
							thisItem = new item();
						}
						thisItem.tokens.add(new tokenEffectivity(text));
					}
					isInternal = false;
					break;
				}

				// The summary text is built from every part and added once, after the last part.
				// For example, entries P4 and P7 of type 4 give " P4-P7".
				case TextTypeSumm: {
					int num;
					num = servio.readshort(Journalf);
					StringBuilder str = new StringBuilder();
					while (num-- > 0) {

						int type;
						long s1, s2;
						type = servio.readshort(Journalf);
						// A type outside 1 to 4 reads nothing more, which matches parseRs, where
						// such a type writes only its type short.
						if (type == 1) {
							String s1s = dcreadstring(Journalf, false);
							str.append(' ');
							str.append(s1s);
						} else if (type == 2) {
							String s1s = dcreadstring(Journalf, false);
							String s2s = dcreadstring(Journalf, false);
							str.append(' ');
							str.append(s1s);
							str.append('-');
							str.append(s2s);
						} else if (type == 3) {
							s1 = servio.readlong(Journalf);
							s2 = servio.readlong(Journalf);
							str.append(' ');
							str.append(Meta.makeEntryName(s1));
						} else if (type == 4) {
							s1 = servio.readlong(Journalf);
							s2 = servio.readlong(Journalf);
							str.append(' ');
							str.append(Meta.makeEntryName(s1));
							str.append('-');
							str.append(Meta.makeEntryName(s2));
						}

						// num has already been decremented, so num == 0 marks the last part. A
						// count of 0 adds no token.
						if (!isInternal && num == 0) {
							if (thisItem == null) {
								lastItem = thisItem;
								thisItem = new item();
							}
							thisItem.tokens.add(new tokenSumm(str.toString()));
						}
					}
					if (isInternal) {
						isInternal = false;
					}
					break;
				}
				// Builds display text such as "P4.03 remove :a add :b" from the layout that
				// parseRs case 8 writes.
				case TextTypeRecat: {
					int num;
					long subj;
					int sid;
					int catid;

					subj = servio.readlong(Journalf);
					sid = servio.readshort(Journalf);
					StringBuilder str = new StringBuilder();

					// A negative subject leaves out the entry name. Item -2 shows as ".*", a
					// positive id as ".0" plus the id, and 0 shows nothing.
					if (subj >= 0) {
						str.append(Meta.makeEntryName(subj));
						if (sid > 0) {
							str.append(".0").append(sid);
						} else if (sid == -2) {
							str.append(".*");
						}
					}

					// Removal ids come before addition ids, in the order parseRs writes them.
					num = servio.readshort(Journalf);
					if (num > 0) {
						while (num-- > 0) {
							catid = servio.readint(Journalf);
							str.append(" remove :");
							str.append(Meta.findSymbol(1, msg.getProjectId(), catid));
						}
					}
					num = servio.readshort(Journalf);
					if (num > 0) {
						while (num-- > 0) {
							catid = servio.readint(Journalf);
							str.append(" add :");
							str.append(Meta.findSymbol(1, msg.getProjectId(), catid));
						}
					}
					if (!isInternal) {
						if (thisItem == null) {
							lastItem = thisItem;
							thisItem = new item();
						}
						thisItem.tokens.add(new tokenRecat(str.toString()));
					}
					if (isInternal) {
						isInternal = false;
					}
					break;
				}
                // parsed configuration (media token)
                case TextTypeParsedConfig: {
                    if (thisItem == null) {
                        lastItem = thisItem;
                        thisItem = new item();
                    }
					// The token string is the rs text that parseRs wrote before the records.
					String rstext = s;
					HashMap<String, String> map = null;
					String mname = null;
					TsiDbTractionId mattach = null;
					String msrc = null;
					TsiDbTractionId mpattach = null;
					String mpsrc = null;
					int szx = -1;
					int szy = -1;
					int comm;
					// Records are read until ParseTypeEOF. Each is a kind, a destination and a
					// long or a string.
					while ((comm = servio.readunsignedbyte(Journalf)) != ParseTypeEOF) {
						int dest = servio.readunsignedbyte(Journalf);
						long lval = 0;
						long lval1 = 0;
						String str = null;
						switch (comm) {
							case ParseTypeLong:
								lval = servio.readlong(Journalf);
								break;
							case ParseTypeStr:
								str = dcreadstring(Journalf, excise);
								break;
							default:
								System.err.println("Unknown ParseType");
								break;
						}
						switch (dest) {
							case ParseDestOp:
								mname = str;
								break;
							case ParseDestSizeX:
								szx = (int) lval;
								break;
							case ParseDestSizeY:
								szy = (int) lval;
								break;
							case ParseDestSizeZ:
								break;
							case ParseDestProp: {
								if (map == null) {
									map = new HashMap<>();
								}
								// The value here carries its own parse-type and dest bytes,
								// written by the second dataoutstr, which are skipped.
								servio.readunsignedbyte(Journalf);
								servio.readunsignedbyte(Journalf);
								String value = dcreadstring(Journalf, excise);
								map.put(str, value);
								break;
							}
							case ParseDestSrc:
								msrc = str;
								break;
							case ParseDestAttach: {
								// The attachment number comes as a second long record with the
								// same dest; its two header bytes are skipped.
								servio.readunsignedbyte(Journalf);
								servio.readunsignedbyte(Journalf);
								lval1 = servio.readlong(Journalf);
								// In a preview, the attachment id comes from the entry's own id
								// object; otherwise it comes from the atom factory.
								if (msg.isPreviewFor(lval)) {
                                    mattach = (TsiDbTractionId) msg.getTractionId().getAttachmentId((int) lval1);
								} else {
                                    mattach = atoms().getAttachmentId(lval, (int) lval1);
                                }
								break;
							}
							case ParseDestpSrc:
								mpsrc = str;
								break;
							case ParseDestpAttach: {
								servio.readunsignedbyte(Journalf);
								servio.readunsignedbyte(Journalf);
								lval1 = servio.readlong(Journalf);
								if (msg.isPreviewFor(lval)) {
                                    mpattach = (TsiDbTractionId) msg.getTractionId().getAttachmentId((int) lval1);
								} else {
                                    mpattach = atoms().getAttachmentId(lval, (int) lval1);
                                }
								break;
							}
							default:
								System.err.println("Unknown ParseDest");
								break;
						}
					}
                    thisItem.tokens.add(new tokenMedia(rstext, mname, map, mattach, msrc, mpattach, mpsrc, szx, szy,
							msg.getTractionId()));
                    break;
                }
                // The layout is name, rs text, a property count (-1 for none) and pairs, as
                // parseRs case 19 writes them.
                case TextTypeConfigureToken: {
                    if (thisItem == null) {
                        lastItem = thisItem;
                        thisItem = new item();
                    }
                    String name = s;
                    String rstext = dcreadstring(Journalf, excise);
                    // A count of -1 gives a null map, and 0 gives an empty one.
                    int num = servio.readshort(Journalf);
                    HashMap<String, String> map;
                    if (num == -1) {
                        map = null;
                    } else {
                        map = new HashMap<>();
                        while (num-- > 0) {
                            String key = dcreadstring(Journalf, excise);
                            String value = dcreadstring(Journalf, excise);
                            map.put(key, value);
                        }
                    }
                    // The token may be migrated to a media token; see getTokenFromConfiguredToken.
                    thisItem.tokens.add(getTokenFromConfiguredToken(msg, rstext, name, map, inRebuild));
                    break;
                }
				// Unknown token types are logged and their payload string is dropped.
				default:
					Debug.logError(new IllegalArgumentException("Unknown token type " + cmd), "Ignoring this unexpected token");
					break;
            } // switch
        } // while

    }

	/**
	 * An image's attachment as the rapid selector names it: @N for the entry's own, [project+recid]@N for another
	 * entry's and always during a rebuild.
	 */
	private static String rsAttachmentReference(entry msg, long attachmentEntryFqid, int attachmentNumber, boolean inRebuild) {
		// For example, attachment 3 on the same entry gives "@3", and on record 12 of project P it
		// gives "P12@3".
		StringBuilder rsAttachmentReferenceBuff = new StringBuilder();
		if (inRebuild || !msg.isSameEntryAs(attachmentEntryFqid, false)) {
			rsAttachmentReferenceBuff.append(Meta.findSymbol(0, 0, entry.projid(attachmentEntryFqid)));
			rsAttachmentReferenceBuff.append(entry.recid(attachmentEntryFqid));
		}
		rsAttachmentReferenceBuff.append('@');
		rsAttachmentReferenceBuff.append(attachmentNumber);
		return rsAttachmentReferenceBuff.toString();
	}

	/**
	 * Old configured tokens whose renderer is a media renderer are turned into media tokens. This
	 * is never done during rebuild or without properties or a URL context.
	 */
	private static final ItemToken getTokenFromConfiguredToken(entry msg, String rstext, String name,
			HashMap<String, String> map, boolean inRebuild) {
		// Tokens that cannot be converted stay as configured tokens with their original rs text.
		if (!canConvertConfiguredToMedia(name, map, inRebuild)) {
			return new tokenConfigured(rstext, name, map);
		}
		// A URL context is needed. It is copied and set to this entry's project and record before
		// migration.
		URLspec workUrl = getWorkUrlForTokenConversion(msg);
		if (workUrl == null) {
			return new tokenConfigured(rstext, name, map);
		}
		TsiDbTractionId id = msg.getTractionId();
		workUrl.setProj(id.getProject().getName());
		workUrl.setRec(String.valueOf(id.getEntry()));

		// The new media token gets a rebuilt rs string, and its attachments are made absolute
		// against this entry's id.
		RsMediaData data = MediaTokenMigration.fromOldTokenProperties(map, workUrl);

		return new tokenMedia(MediaTokenMigration.newRs(name, data, map), name, map,
				data.attach == null ? null : data.attach.getAbsoluteTractionId(id, atoms()),
				data.src,
				data.previewAttach == null ? null : data.previewAttach.getAbsoluteTractionId(id, atoms()),
				data.previewSrc, data.width, data.height, id);
	}

	/**
	 * Only the renderer for this token name in the "html" renderer set is checked; a media
	 * renderer there allows conversion.
	 */
	private static final boolean canConvertConfiguredToMedia(String name, HashMap<String, String> map, boolean inRebuild) {
		if (inRebuild || map == null) {
			return false;
		} else if (ConfigurationManager.getTokenFactory()
				.getSet("html", null)
				.getRenderer(name) instanceof MediaForHtml) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a copy, so setting the project and record does not change the entry's own context.
	 */
	private static final URLspec getWorkUrlForTokenConversion(entry msg) {
		if (msg.context == null) {
			return null;
		}
		URLspec url = msg.context.getUrlspec();
		if (url == null) {
			return null;
		}
		return url.copy();
	}

	/**
	 * Excise removes the entry from the full-text index first, while its text can still be read.
	 * It then rereads it in excise mode, which blanks the string bytes in place, and evicts the
	 * cached data.
	 */
	private static synchronized void exciseRecord(entry msg, JournalRequest_ jreq)
			throws IOException, EntryOutOfRangeException {

		// The handle is opened with the same true flag as writeToDisk, because the excise read
		// writes to the file.
		try (dbdriver Journalf = iodriver.getJournalFd(true)) {
			long mfqid = msg.getFqid();
			// get excise version  (this gives us the proper readpos.)
			entry omsg = entry.getEntry(mfqid, 18);
			omsg.setParam(Journalf, null);
			// Every request type takes the default branch.
			switch (msg.getRequest()) {
				default:
					// Full-text removal failures are logged, and the excise still goes on.
					try {
						if (Ftsearch != null) {
							Ftsearch.remove(jreq, omsg);
						}
					} catch (RuntimeException e) {
						Debug.logError(e, "Failed to remove " + msg + " from the fulltext index on excise");
					}
					// The excise read blanks the text bytes in place and builds no items.
					readRecord(omsg, EXCISE_ENTRY, null, Journalf);
					// removed from being cached.
					Meta.entryDataCache.remove(mfqid);
					if (Ftsearch != null) {
						Ftsearch.flush(true);
					}
					break;
			}
		}
	}

	/**
	 * Reads a journal entry
	 *
	 * @param msg a fully or partially initialized entry object
	 * @param readflags flags specifying how much of the entry to read
	 * @param sr a daterange object.
	 * @param Journalf open java descriptor to be used if there is a cache miss
	 * @throws IOException if there is a problem reading the journal entry
	 */
	public static void readRecord(entry msg, int readflags, daterange sr, dbdriver Journalf) throws IOException {
		// try cache lookup
		if ((readflags & READ_FOR_PREVIEW) != 0 || Engine.traction.getType().isRebuildOrImport() ||
				!loadRecordFromCache(msg, readflags, sr)) {
			// The cache is skipped for previews and during a rebuild or an import; otherwise a
			// cache hit returns without touching the journal.
			long meter = TsiDbMeters.tsiDbReadRecord.start();
			try {
				// With no handle given, one is opened just for this read and closed afterwards.
				if (Journalf == null) {
					try (dbdriver useJournalf = iodriver.getJournalFd(false)) {
						jumpToPositionAndReadRecordFromJournal(msg, useJournalf, readflags, sr);
					}
				} else {
					jumpToPositionAndReadRecordFromJournal(msg, Journalf, readflags, sr);
				}
			} catch (EntryOutOfRangeException e) {
				// EntryOutOfRangeException is wrapped in TractionRuntimeException, so callers see
				// only IOException and runtime exceptions.
				throw new TractionRuntimeException(e);
			} finally {
				TsiDbMeters.tsiDbReadRecord.end(meter);
			}
		}
	}

	/**
	 * Serves a read from the entry data cache. This is only done for stored entries (id >= 0) and
	 * only when APPLY_CONVERSIONS is set. Recats are still applied after a hit, because they can
	 * change after the data was cached.
	 */
	public static boolean loadRecordFromCache(entry msg, int readflags, daterange sr) throws IOException {

		// Unposted and preview entries with negative ids are never served from the cache.
		if (msg.getMessageId() < 0) {
			return false;
		}

		// Reads without APPLY_CONVERSIONS always go to the journal.
		boolean convert = (readflags & APPLY_CONVERSIONS) != 0;
		if (!convert) {
			return false;
		}

		// The cache is keyed by fqid, and readRecordFromJournal fills it after a full read.
		BasicJournalRecordData cachedEntryRecordData = Meta.entryDataCache.get(msg.getFqid());
		if (cachedEntryRecordData == null) {
			return false;
		} else {
			// found in cache 
			msg.applyBasicJournalRecordDataFromCache(cachedEntryRecordData);

			boolean applycat = (readflags & APPLY_RECATS) != 0;
			if (applycat) {
				Meta.applyRecats(msg);
			}
			return true;
		}

	}

	/**
	 * A preview or unposted entry (id < 0) is read from wherever the driver already stands, so the
	 * caller must position it.
	 */
	private static final boolean jumpToPositionAndReadRecordFromJournal(entry msg, dbdriver Journalf, int readflags, daterange sr)
			throws IOException, EntryOutOfRangeException {
		// Stored entries are moved to their saved journal position first.
		if (((readflags & READ_FOR_PREVIEW) == 0) && msg.getMessageId() >= 0) {
			Journalf.setPos(msg.getJournalPosition());
		}

		boolean ret = readRecordFromJournal(msg, readflags, sr, Journalf);
		return ret;
	}

	/**
	 * Reads one record at the current position: a fixed header, then tagged blocks, each a short
	 * tag, an int index and a long, until tag -1. A message id of -1 marks an admin record, which
	 * goes to Meta.load and returns false.
	 */
	private static final boolean readRecordFromJournal(entry msg, int readflags, daterange sr, dbdriver Journalf) throws IOException {
		// Header fields in the order that cvtentry2stream and appendAdmin write them: project
		// short, id int, date long, user int.
		msg.setProjectId(servio.readshort(Journalf.baf));
		msg.setMessageId(servio.readint(Journalf.baf));
		msg.setMsgDateRaw(servio.readlong(Journalf.baf));
		msg.setUserId(servio.readint(Journalf.baf));
		// The request and ref id are reset so a record without a TypeOfMsg block reads as request
		// 0, even when msg is reused.
		msg.setRequest(0);
		msg.setRefId(0);
		if (msg.getMessageId() == -1) {
			Meta.load(Journalf.baf, msg);
			return false;
		}

		// APPLY_IN_REBUILD, IGNORE_STRINGS, ONLY_ITEM_0 and READ_FOR_PREVIEW each keep the result
		// out of the cache further down.
		boolean convert = (readflags & APPLY_CONVERSIONS) != 0;
		boolean xmlconvert = (readflags & APPLY_IN_REBUILD) != 0;
		boolean applycat = (readflags & APPLY_RECATS) != 0;
		boolean ignorebody = (readflags & IGNORE_BODYTEXT) != 0;
		boolean nostrings = (readflags & IGNORE_STRINGS) != 0;
		boolean onlyitem0 = (readflags & ONLY_ITEM_0) != 0;
		boolean forPreview = (readflags & READ_FOR_PREVIEW) != 0;

		// Category ids are collected here and attached to item 0 after the body has been read.
		Set<Integer> catv = new LinkedHashSet<>();

		readLoop:
		while (true) {
			// Tag -1 ends the record. After the pad is skipped, item ids are extended so every
			// loaded item has an identity mapping; for example, 3 items with itemMax 1 give ids
			// 1->1 and 2->2.
			int tag = servio.readshort(Journalf.baf);
			if (tag == -1) {
				Journalf.baf.skipBytes(servio.szpad());
				int sz = msg.getNumItems();
				if (msg.getItemMax() < sz) {
					msg.resizeItem(sz);
					for (int i = msg.getItemMax(); i < sz; i++) {
						msg.setItemId(i, i);
					}
					msg.setItemMax(sz);
				}
				break;
			}
			// Every block header has an int index and a long, even when a block does not use them.
			int index = servio.readint(Journalf.baf);
			long off = servio.readlong(Journalf.baf);
			// Every block header carries an int index and a long, so small payloads live in them
			// directly: categories, item ids and grammar subjects are unpacked from the long
			// below.
			switch (tag) {
				case TypeOfMeta: {
					long do0;
					short item;
					int do1;
					do0 = servio.readlong(Journalf.baf);
					item = servio.readshort(Journalf.baf);
					do1 = 0;
					// Only verbs 5, 6, 10 and 14 carry a trailing int. This must match the writer
					// in cvtentry2stream, which writes it for 5, 6 and 14.
					if ((index == 6)
							|| (index == 5)
							|| (index == 10)
							|| (index == 14)) {
						do1 = servio.readint(Journalf.baf);
					} else if ((index == 1) || (index == 4)) {
						do1 = (int) off;
						off = msg.getFqid();
						if (item == -1) {
							item = 0;
						}
					}
					// The grammar's source is off, which is this entry's fqid for verbs 1 and 4
					// and the stored subject for every other verb.
					grammar g = new grammar(off, (short) -1, (short) index, do0, item, do1);

					boolean add = true;
					// Verb 10 is read so the stream stays aligned but is never added to the entry.
					if (index == 10) {
						add = false;
					}
					if (ignoreBadGrammars) {
						if (!Meta.checkValidFqid(do0)) {
							add = false;
						}
					}

					// An index above 0x20 is logged and the grammar is dropped.
					if (index > 0x20) {
						System.out.println("Id " + Integer.toString(msg.getMessageId()) + " index = " + Integer.toString(index));
						break;
					}
					if (add) {
						msg.addMeta(g);
					}
				}
				break;
				// The first four item ids are packed as 16-bit fields in the long, highest first;
				// for example, 0x0000000100020003 gives ids 0,1,2,3. Further ids follow as shorts.
				case TypeOfItemId: {
					// The item max and the id table size are set from the index before the ids are
					// filled in.
					msg.setItemMax(index);
					msg.resizeItem(index);
					int lp = 0;
					while (lp < index) {
						if (lp < 4) {
							msg.setItemId(lp, (int) ((off >> (16 * (3 - lp))) & 0xffff));
						} else {
							msg.setItemId(lp, servio.readshort(Journalf.baf));
						}
						lp++;
					}
				}
				break;
				// The first two category ids are the high and low halves of the long; the rest
				// follow as ints. A set removes duplicates while keeping their order.
				case TypeCategory: {
					for (int lp = 0; lp < index; lp++) {
						int catid;
						if (lp < 2) {
							if (lp == 0) {
								catid = (int) (off >> 32);
							} else {
								// ~0 is the int -1, widened to all ones, so this is a plain cast
								// that takes the low 32 bits.
								catid = (int) (off & ~0);
							}
						} else {
							catid = servio.readint(Journalf.baf);
						}
						catv.add(catid);
					}

				}
				break;
				// The ref id is the long slot cut down to an int.
				case TypeOfMsg:
					msg.setRequest(index);
					msg.setRefId((int) off);
					break;
				// The high 16 bits of index are the UI id max and the low 16 bits are the
				// distribution; 1 means public and any other value private.
				case TypeBody: {
					msg.setUiIdMax(index >> 16);
					if ((index & 0xFFFF) == 1) {
						msg.setDist(tsiDb.PUBLIC);
					} else {
						msg.setDist(tsiDb.PRIVATE);
					}
					// IGNORE_BODYTEXT returns right after the body block header, so grammars and
					// item ids after the body are never read.
					if (ignorebody) {
						return true;
					}

					cvtfiletotext(Journalf.baf, readflags, msg);
					// An excise read only rewrites bytes; it builds no items and attaches no
					// categories.
					if (readflags != EXCISE_ENTRY) {
						// An entry always ends up with at least one item, so item 0 can take the
						// header categories.
						if ((msg.getNumItems() == 0) || (msg.getSizeNumItems() == 0)) {
							msg.appendItemRaw(new item());
						}
						// Categories read from the header always go to item 0.
						msg.getRawItemAt(0).addCats(catv);
						if (onlyitem0) {
							break readLoop;
						}
					}
					// The padding after the body stream is skipped before the next tag.
					Journalf.baf.skipBytes(servio.szpad());
					break;
				}
				// Unknown tags are logged and nothing more is read for them.
				default:
					Debug.logError(new IllegalArgumentException("Unknown tag (container token) type " + tag),
							"Ignoring this unexpected tag");
					break;
			}
		}

		// Maps each loaded item to the id whose number points at it. Items with no such id get a
		// new one past the current max, and the id table grows with it.
		int num = msg.getItemMax();
		int sz = msg.getSizeNumItems();
		for (int i = 0; i < sz; i++) {
			item it = msg.getItemAt(i);
			int j;
			// The search runs from num down to 0. For example, with num 3 and ids 0 to 0, 1 to 2
			// and 2 to 1, item 1 gets id 2.
			for (j = num; j >= 0; j--) {
				if (msg.getItemNumberFromId(j) == i) {
					break;
				}
			}
			if (j != -1) {
				it.itemId = (short) j;
			} else {
				// An item that no id points at gets the next id past the maximum, and the table
				// grows to hold it.
				it.itemId = (short) num++;
				msg.resizeItem(num);
				msg.setItemMax(num);
				msg.setItemId(it.itemId, i);
			}
			// Every item except the first gets a leading marker token such as "[[03]]", so its id
			// can be seen when it is rendered.
			if (i != 0) {
				StringBuilder ns = new StringBuilder();
				ns.append("[[0");
				ns.append(Integer.toString(it.itemId));
				ns.append("]]");
				it.tokens.insertElementAt(new tokenMarker(ns.toString()), 0);
			}
		}

		// Only fully converted, complete, non-preview reads go into the cache, because
		// loadRecordFromCache only serves reads that ask for conversions.
		if (convert && !xmlconvert && !nostrings && !onlyitem0 && !forPreview && !Engine.traction.getType().isRebuildOrImport()) {
			Meta.entryDataCache.add(msg);
            	}

		// Recats are applied after the cache add, matching loadRecordFromCache, which applies them
		// after a cache hit.
		if (applycat && !onlyitem0) {
			Meta.applyRecats(msg);
                }
		return true;
	}

	/**
     * Gets the creation details from a journal file.
	 *
     * @param ji The journal
	 * @throws IOException If the journal cannot be read.
	 */
	public static void loadJournal(TsiDbJournalInfo ji) throws IOException {

        // Keep the driver open until we've read what we came for.
        try (dbdriver sfio = ji.createIODriver(); dbdriver jfio = sfio.getJournalFd(false)) {
            // A journal without a valid header gets generated creation details instead.
            JournalInfo.CreationDetails loadedDetails = loadJournal(jfio);
            if (loadedDetails != null) {
                ji.setLoadedCreationDetails(loadedDetails);
            } else {
                ji.createFakeCreationDetailsForMissingJournalHeader();
            }
        }
    }

    /**
     * Returns null for a damaged header and details with every field null for an empty journal, so
     * the caller can tell the two apart.
     */
    private static JournalInfo.CreationDetails loadJournal(dbdriver jfio) throws IOException {

		// Journal attributes:
		String licenseID = null;
		String ownerKey = null;
		String displayName = null;
		String journalFormatVer = null;
		String tractionVer = null;
		Date createDate = null;
		String createUser = null;

		// With no handle, or with a journal in which no entry is found, every field stays null.
		if (jfio != null) {
			long offset = jfio.seekNextEntry(0, jfio.baf.length());
			// The header must be the first record, so reading starts at position 0.
			if (offset >= 0) {
				jfio.setPos(0L);
				BufferedRandomAccessFile jf = jfio.baf;
				// These must be the admin-record markers written by appendAdmin, that is, the
				// short 65535 read as -1 and the id -1.
				if (servio.readshort(jf) != -1) {
					logMissingJournalHeader(1);
					return null;
				}
				if (servio.readint(jf) != -1) {
					logMissingJournalHeader(2);
					return null;
				}
				// The admin record's date is taken as the journal's creation date.
				createDate = servio.readdate(jf);
				servio.readint(jf); // userid
				jf.skipBytes(servio.szpad());

				// createJournal writes a zero type short and then a length short, which is read
				// and ignored.
				int type = servio.readshort(jf);
				if (type != 0) {
					logMissingJournalHeader(3);
					return null;
				}
				servio.readshort(jf);
				// Fields use the outwritelen length forms. Field numbers 1 to 6 fill the details,
				// and other numbers are logged.
				while (true) {
					int s1;
					int cmd = servio.readunsignedbyte(jf);
					if (cmd == 0xff) {
						break;
					}
					if (cmd >= 0x80) {
						if (cmd == 0xfe) {
							// large char string
							cmd = servio.readunsignedbyte(jf);
							s1 = servio.readint(jf);
						} else {
							s1 = servio.readshort(jf);
							cmd -= 0x80;
						}
					} else {
						s1 = servio.readunsignedbyte(jf);
					}

					switch (cmd) {
						case 1:
							licenseID = servio.readstringUTF8(jf, s1);
							break;
						case 2:
							ownerKey = servio.readstringUTF8(jf, s1);
							break;
						case 3:
							displayName = servio.readstringUTF8(jf, s1);
							break;
						case 4:
							journalFormatVer = servio.readstringUTF8(jf, s1);
							break;
						case 5:
							tractionVer = servio.readstringUTF8(jf, s1);
							break;
						case 6:
							createUser = servio.readstringUTF8(jf, s1);
							break;
						default:
							Debug.logError(new IllegalArgumentException("Unknown journal header token "
									+ cmd), "Ignoring this unexpected token");
							break;
					}
				}
			}
		}

        // Missing fields are passed as null.
        return JournalInfo.createSimpleCreationDetails(licenseID,
                ownerKey, displayName, journalFormatVer, tractionVer, createDate, createUser);
	}

    /**
     * The code tells which header check failed: 1 the project marker, 2 the id, 3 the type short.
     */
    private static final void logMissingJournalHeader(int code) {
        Debug.logImportantInfo("This journal does not seem to have a valid journal header (code " + code
                + "). This means that this journal may be damaged.");
        }

    /**
     * Builds the journal header body as numbered string fields 1 to 6 ending with TextTypeEOF,
     * prefixed by a zero type short and the length. loadJournal reads exactly this.
     */
    protected static servio createJournal(servio newsb, TsiDbJournalInfo ji) {
        JournalInfo.CreationDetails details = ji.getCreationDetails();

        String licenseID = details.getLicenseId();
        if (licenseID != null) {
            // Only non-null fields are written, and loadJournal leaves the missing ones null.
            outtxt(newsb, licenseID, 1);
        }
        String ownerKey = details.getOwnerKey();
        if (ownerKey != null) {
            outtxt(newsb, ownerKey, 2);
        }
        String displayName = details.getDisplayName();
        if (displayName != null) {
            outtxt(newsb, displayName, 3);
        }
        String journalFormatVer = details.getJournalFormatVersion();
        if (journalFormatVer != null) {
            outtxt(newsb, journalFormatVer, 4);
        }
        String tractionVer = details.getTractionVersion();
        if (tractionVer != null) {
            outtxt(newsb, tractionVer, 5);
        }
        String createUser = details.getUserName();
        if (createUser != null) {
            outtxt(newsb, createUser, 6);
        }
        // The end byte closes the field list that loadJournal reads.
        newsb.writebyte((byte) TextTypeEOF);
        byte[] b = newsb.getData();
        newsb.close();
        servio sb = new servio();
        // The zero type short is checked by loadJournal, and the length short is read and ignored
        // there.
        sb.writeshort((short) 0);
        sb.writeshort((short) b.length);
        sb.write(b);
        return sb;
    }

    public static void createJournal(TsiDbJournalInfo ji) throws IOException {
        // userid stays -1 when no creating user name is given; otherwise it is looked up in
        // Passwd.
        int userid = -1;
        servio sb = createJournal(new servio(), ji);
        try (dbdriver jf = iodriver.createJournal(ji.getPath())) {
            JournalInfo.CreationDetails details = ji.getCreationDetails();
            String createUser = details.getUserName();
            if (createUser != null) {
                userid = Passwd.getUserId(createUser);
            }
            // The header becomes the first admin record of the new journal, which is where
            // loadJournal looks for it.
            appendAdmin(jf, userid, details.getDate(), sb);
        }
    }

    /**
     * Reads the atom factory from the current journal info on each call, so it follows a change of
     * the current journal.
     */
    protected static final TsiDbAtomFactory atoms() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
    }
}
