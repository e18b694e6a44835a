/*
 * Keeps a journal-backed entry database in static state: initDb opens the I/O driver, the
 * page-name and fulltext searchers and the metadata, then queues one rebuild task, which
 * finishInitCurrentDb runs after a bootstrap task. Posting runs postRecord, then trimmsg, then
 * cvttexttojasp, which hands the text to the configured parser with a jaspwrapper; handleRS turns
 * each resolved token into tagged bytes, categories and grammar records on the entry.
 * cvtentry2stream frames the record and writetodisk appends it, together with any pending admin
 * record. Reading reverses this: readRecord_ walks the framed sections and cvtfiletotext decodes
 * body tokens into items and render tokens, while Rebuild replays the whole journal through the
 * same reader to refill Meta. Meta, Passwd, Ftsearch, Pnsearch and iodriver are shared globals, so
 * initBasic and initDb must run before any read, post or rebuild.
 */
package tsi;

import com.jaxo.traction.Notifiable;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.RebuildIndicesException;
import core.traction.journal.admin.RebuildIndicesProgress;
import core.traction.journal.atom.User_;
import core.traction.journal.content.token.JaxoParserAdapter;
import core.traction.util.bootstrap.ArgumentInterpreter;
import core.traction.util.bootstrap.CannotInitializeException;
import core.traction.util.bootstrap.TractionServer;
import core.traction.util.bootstrap.TractionServerType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.admin.TsiDbManager;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbTractionId;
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
import tsi.sdk.JournalRequest_;
import tsi.sdk.UserContext_;
import tsi.sdk.token.MediaForHtml;
import tsi.text.ImgXForm;
import tsi.util.ConsoleUtil;
import tsi.util.MediaTokenMigration;
import tsi.view.URLspec;

/**
 * Every member is static, so the class works as one shared module whose globals are filled in by
 * initBasic and initDb and then used by the read, post and rebuild paths.
 */
public class tsiDb {

		/**
		 * Distribution strings. cvtentry2stream stores PUBLIC as TypeDist_public and any other
		 * non-null value as TypeDist_private; readRecord_ maps a low half of 1 back to PUBLIC and
		 * any other value to PRIVATE.
		 */
		public static final String PUBLIC = "Public";
	public static final String PRIVATE = "Private";

	/**
	 * Section tags of a framed record. readRecord_ reads each section as a short tag, an int and a
	 * long, and stops at TypeEOF (-1). appendAdmin also compares the hex command at the start of
	 * an admin payload with TypeCategory to mark the metadata dirty.
	 */
	public static final short TypeCategory = 1;
    public static final short TypeNames = 2;
    public static final short TypeDist = 3;
    public static final short TypeOfMsg = 4;
    public static final short TypeOfMeta = 5;
    public static final short TypeOfItemId  = 6;
    public static final short TypeEOF = -1;

//  These symbolize the destination fields in the TypeDist integer.
//  They are provided to make the code easier to understand.
    public static final int   TypeDist_public = 0x00000001;
    public static final int   TypeDist_private = 0x00000002;
    /**
     * Tag of the body section. Its int holds the distribution flag in the low 16 bits and the item
     * interaction count in the high 16 bits, and the body tokens follow it.
     */
    public static final short TypeBody = 0x0010;
    /**
     * Body token type bytes. Because outwritelen adds 0x80 for medium lengths and uses 0xfe as an
     * escape, and the readers treat any byte of 0x80 or more as a header marker, every type code
     * used with outwritelen must stay below 0x80.
     */
    public static final int   TextTypeRaw = 0;
    public final static int   TextTypeNL  = 1;
    public final static int   TextTypeMark  = 2;
    public final static int   TextTypeErr = 3;
    public final static int   TextTypeTag = 4;
    public final static int   TextTypeRawW  = 5;
    public final static int   TextTypeItemS  = 8;
    public final static int   TextTypeItemE  = 9;
	public final static int   TextTypeCat = 0x20;
	public final static int   TextTypeURL = 0x21;
	public final static int   TextTypeURLA = 0x22;
	public final static int   TextTypeURLB = 0x23;
	public final static int   TextTypeImgRef = 0x24;
	public final static int   TextTypeTraction = 0x25;
	public final static int   TextTypeTractionV = 0x26;
    public final static int   TextTypeURLimp = 0x27;
	public final static int   TextTypeCatOn = 0x28;
	public final static int   TextTypeCatOff = 0x29;
	public final static int   TextTypeRel = 0x2a;
	public final static int   TextTypeRecat = 0x2b;
	public final static int   TextTypeSumm = 0x2c;
	public final static int   TextTypeCatPrev = 0x2d;
    public final static int   TextTypeEffectivity   = 0x2e;
    public final static int   TextTypeAdmin = 0x32;
    public final static int   TextTypeEmailHeader = 0x33;
    public final static int   TextTypeEmailBody = 0x34;
    public final static int   TextTypeInflator = 0x3c;
    public final static int   TextTypeInternal = 0x3d;
	public final static int   TextTypeEntryProperties = 0x3e;
	public final static int   TextTypeConfigureToken = 0x3f;
    public final static int   TextTypeWikiLink     = 0x40;
    public final static int   TextTypeWikiLinkOp     = 0x41;
    public final static int   TextTypeLink = 0x42;
    public final static int   TextTypeLinkOptions = 0x43;
    public final static int   TextTypeGrammar = 0x44;
    public final static int   TextTypeParsedConfig = 0x45;
  	public final static int   TextTypeOpaqueType = 0x46;
    public final static int		TextTypeTractionU = 0x47;

	/**
	 * Value types inside a parsed-config (media) block. Each value is a type byte and a
	 * destination byte; ParseTypeLong is followed by an eight-byte long, ParseTypeStr by an outtxt
	 * string, and ParseTypeEOF ends the block.
	 */
	public final static int ParseTypeLong = 0;
	public final static int ParseTypeStr = 1;
	public final static int ParseTypeEOF = 0xff;

	/**
	 * Destination slots for parsed-config values. dataoutattach writes two longs to the same
	 * attach slot, and the reader skips the second value's type and destination bytes before it
	 * reads the item id.
	 */
	public final static int ParseDestOp = 0;
	public final static int ParseDestSizeX = 1;
	public final static int ParseDestSizeY = 2;
	public final static int ParseDestSizeZ = 3;
	public final static int ParseDestProp = 4;
	public final static int ParseDestSrc = 5;
	public final static int ParseDestAttach = 6;
	public final static int ParseDestpSrc = 7;
	public final static int ParseDestpAttach = 8;


    /**
     * TextTypeLongStr (0xfe) is the byte that outwritelen writes before the real type and a
     * four-byte length for payloads above 0x7fff bytes; TextTypeEOF (0xff) ends a body token
     * stream.
     */
    public final static int   TextTypeLongStr = 0xfe;
    public final static int   TextTypeEOF = 0xff;

    public final static int   ENTRY_SIZE = 2048;

    /**
     * InitializationOptions.createInstance picks the value from the server type. initDb_ treats
     * NONE as a normal start and NORMAL as a full index rebuild; TEST only queues a
     * TestFullRebuildTask and returns before any index is opened.
     */
    public static enum RebuildType
    {
        /**
         * Do not rebuild.
         */
        NONE,

        /**
         * Do a normal rebuild of all indices.
         */
        NORMAL,

        /**
         * Do a test rebuild of all indices.
         */
        TEST
    }

    /**
     * Conveys information back to the caller.
     */
    public static final class RebuildParameters
    {
        /**
         * The chosen rebuild mode. forceFtRebuild comes from the startup arguments; when it is set
         * without a rebuild, initDb_ zeroes Meta.lastFtBuild and may open the fulltext index
         * afresh.
         */
        public final RebuildType rebuildType;
        public final boolean forceFtRebuild;

        public RebuildParameters(RebuildType rebuildType, boolean forceFtRebuild)
        {
            this.rebuildType = rebuildType;
            this.forceFtRebuild = forceFtRebuild;
        }
    }

    /**
     * Conveys information back to the caller.
     */
    public static final class InitializationOptions
    {
        /**
         * The only state held is the rebuild parameters, which initDb_ reads to decide between a
         * normal start, a full rebuild and a test rebuild.
         */
        public final RebuildParameters rebuildParams;

        /**
         * Takes the type from the running service and the arguments from the startup record held
         * by Engine.startup.
         */
        public final static InitializationOptions createInstance(TractionServer service)
        {
            return createInstance(service.getType(), Engine.startup.getArguments());
        }

        public final static InitializationOptions createInstance(TractionServerType type,
            ArgumentInterpreter interpreter)
        {
            // A requested or a configured rebuild both give NORMAL, and a requested test gives
            // TEST. Every other server type, NORMAL included, gives NONE. forceftrebuild is passed
            // through in all three cases.
            switch (type)
            {
            case INDICES_REBUILD_REQUESTED:
            case INDICES_REBUILD_CONFIGURED:
                return new InitializationOptions(new RebuildParameters(RebuildType.NORMAL,
                    interpreter.forceftrebuild));

            case TEST_INDICES_REBUILD_REQUESTED:
                return new InitializationOptions(new RebuildParameters(RebuildType.TEST,
                    interpreter.forceftrebuild));

            default:
                return new InitializationOptions(new RebuildParameters(RebuildType.NONE,
                    interpreter.forceftrebuild));
            }
        }

        public InitializationOptions(RebuildParameters rebuildParams)
        {
            this.rebuildParams = rebuildParams;
        }
    }

    /**
     * For initialization purposes, use a non-blocking method for setting
     * the initialization state.
     */
    private static final AtomicBoolean initted = new AtomicBoolean(false);

    /**
     * Created by initBasic. Almost every method below reaches Meta directly, so initBasic has to
     * run before any read, post or rebuild.
     */
    public static meta Meta;
    public static passwd Passwd;
	/**
	 * Set up by {@link tsiDb#initDb(TsiDbJournalInfo, InitializationOptions, TsiDbManager)}.
	 */
	public static ftwrapper Ftsearch;
    /**
     * Page-name searcher over PN_FNAME. initDb_ opens it with the rebuild flag and clears its stop
     * list. Ftsearch, by contrast, comes from createFtSearch and can be an ftNull.
     */
    public static ftsearch Pnsearch;

    /**
     * When set, Rebuild reads each record with APPLY_IN_REBUILD only, joins all item texts into
     * item 0 and posts the record again through postRecord, instead of adding it to Meta.
     */
    public static boolean decipherJournal = false;
    /**
     * initDb_ copies this into rebuildft when a rebuild or a forced fulltext rebuild is requested,
     * and fullRebuild passes it to Rebuild as updateft.
     */
    public static boolean rebuildFtsearch = true;
    /**
     * When true, relationship tokens and grammar records whose target fqid fails
     * Meta.checkValidFqid are dropped while reading.
     */
    public static boolean ignoreBadGrammars = false;
    /**
     * createFtSearch uses ftsearch.getOldMethod only when this is 0; any other value builds a new
     * ftsearch.
     */
    public static int ftMethod = 2;
    /**
     * With twopass on, Rebuild first fills only the metadata and then builds fulltext in a
     * separate Meta.makeFtCurrent pass, and its read flags include IGNORE_STRINGS. With it off,
     * each entry goes into the fulltext index during the scan.
     */
    public static boolean twopass = true;
    /**
     * setUpTestRebuild sets this, together with fresh category and effectivity lists in Meta,
     * before it queues the test task.
     */
    public static boolean checkrebuild = false;
    /**
     * Used only in single-pass rebuilds. Ftsearch is flushed whenever the running entry count is a
     * multiple of this value; the count starts at 0, so the first entry also triggers a flush.
     */
    public static int flushInterval = 25000;
    public static Locale ftparselocale = null;

    public static boolean disableperspective = false;
	public static int ftflags = 0;

	/**
	 * Set up by {@link tsiDb#initDb(TsiDbJournalInfo, InitializationOptions, TsiDbManager)} when appropriate.
	 * A non-null value indicates that the last step in initialization is to
	 * rebuild any or all of the fulltext indices (default) or just identify
	 * the changes that would trigger a rebuild (test rebuild).
	 */
	private static volatile AbstractRebuildTask rebuildTask = null;

	/**
	 * Rebuild replaces this with a new progress object over a copy-on-write phase list, so another
	 * thread can iterate the phases while Rebuild swaps in the name phase.
	 */
	public static volatile RebuildIndicesProgress rebuildProgress = null;

	/**
	 * Read flags for readRecord and cvtfiletotext, combined with OR. EXCISE_ENTRY is tested for
	 * equality, not as a bit, so it takes effect only when passed alone, as exciseRecord does.
	 */
	public static final	int	APPLY_CORRECTIONS	= 0x0001;
	public static final	int	APPLY_CONVERSIONS	= 0x0002;
	public static final	int	APPLY_RECATS		= 0x0004;
	public static final	int	IGNORE_BODYTEXT	= 0x0008;
	public static final	int	APPLY_IN_REBUILD	= 0x0010;
	public static final	int	ONLY_ITEM_0	= 0x0020;
	public static final	int	IGNORE_STRINGS	= 0x0040;
	public static final	int	EXCISE_ENTRY	= 0x8000;

  // XML posting macros
	public static final int	POST_FLAG_NONE			= 0x0;
	/**
	 * postRecord flags. PREVIEW serializes the entry and reads it back without writing. PUBLISH
	 * adds a verb-14 grammar that points at the entry itself. NOUPDATE skips Meta.update and the
	 * journal-entry save after the write.
	 */
	public static final int	POST_FLAG_PREVIEW		= 0x1;
	public static final int	POST_FLAG_PUBLISH		= 0x2;
	public static final int	POST_FLAG_NOUPDATE	= 0x4;
	public static final int	POST_FLAG_RICHTEXT	= 0x8;

	/**
	 * Volatile because it is replaced during initialization and read from other threads.
	 * useIODriver sets it only while it is null, but initDb_ overwrites it with the driver from
	 * the journal info.
	 */
	public static volatile dbdriver iodriver;

	public static final String JOURNAL_VERSION = "1.1";

	/**
	 * File names for the word (fulltext) searcher and the page-name searcher.
	 */
	public static final String WORD_FNAME = "words";
	public static final String PN_FNAME = "pnames";

	static final boolean POST_CATS_AFTER = false;

    /**
     * Checks to see if the TSIDB has been initalized.
     * @return <code>true</code> if the TsiDB has been initialized
     * via {@link #initDb(TsiDbJournalInfo, InitializationOptions, TsiDbManager)},
     * <code>false</code> if not, even if an initialization is in progress.
     */
    public static boolean isInitted()
    {
        return initted.get();
    }

	/**
	 * Installs the driver only when none is set yet, so a second call is ignored.
	 */
	public static void useIODriver(dbdriver driverToUse) {
	  if( iodriver == null ) {
	    iodriver = driverToUse;
	  }
	}

    /**
     * Replaces both globals under the class lock. initDb calls it first so that Meta exists before
     * initDb_ reads its version or loads it.
     */
    public static synchronized final void initBasic()
    {
        Passwd		= new passwd();
        Meta = new meta();
    }

	/**
	 * Initializes the TSIDB for the current database.
	 * To trigger the rebuild required to make the new database active, you
	 * must subsequently call {@link #finishInitCurrentDb()}.
	 * @param newDb the database to use
	 * @throws IOException if the databases cannot be accessed
	 */
    public static synchronized void initNewDb(TsiDbJournalInfo newDb)
        throws IOException
    {
        // Runs a normal start with empty startup arguments and no manager, so forceFtRebuild is
        // false and no rebuild is chosen unless the journal does not exist yet.
        initDb(newDb, InitializationOptions.createInstance(TractionServerType.NORMAL,
                new ArgumentInterpreter(new String[]{})), null);
    }

    public static synchronized void initDb(TsiDbJournalInfo ji,
        InitializationOptions options, TsiDbManager mgr)
        throws IOException
    {
        // Only the first call initializes; later calls return without doing anything. initted is
        // set before initDb_ runs, so an exception from initDb_ still leaves the flag set and
        // later calls will not retry.
        if (!initted.get())
        {
            initBasic();
            /*
             * It is technically possible to have an illegal state since there is
             * always a gap between changing the initted flag and completing
             * initialization within initDb_().  However, that doesn't represent
             * an inconsistent state and there's nothing that could really be
             * done to address the issue.
             */
            initted.set(true);
            initDb_(ji, options, mgr);
        }
    }

    /**
     * The order matters. The mmapbug property is read first, the driver is opened, and then the
     * code picks a test rebuild, a full rebuild or a normal start. A TEST rebuild returns before
     * Pnsearch, Meta.init or Ftsearch are set up. A journal that does not exist yet forces a
     * rebuild so the index files are created, then returns once Ftsearch is built, without queuing
     * a task, so a later finishInitCurrentDb throws.
     */
    private static void initDb_(TsiDbJournalInfo ji,
        InitializationOptions options, TsiDbManager mgr)
        throws IOException
    {
        if(SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
            "mmapbug",false))
        {
          // Sets bit 1 of the memory-map flags when the mmapbug server property is true.
          datammap.init_flags	|=	1;
        }

        iodriver = ji.createIODriver();

        // A locked (dirty) journal at startup only prints a warning. If the check itself fails,
        // the failure is logged and startup goes on.
        try
        {
            if(iodriver.isLocked())
            {
                Debug.err.println("Dirty flag found in database on startup");
            }
        }
        catch (Exception e)
        {
            Debug.logSevere(e, "Failed to check locked status of the driver for the journal " + ji);
        }

        boolean abortStartup = false;
		boolean	doRebuild = options.rebuildParams.rebuildType != RebuildType.NONE;

        if (options.rebuildParams.rebuildType == RebuildType.TEST)
        {
            setUpTestRebuild();
			return;
        }

        if (!iodriver.isExistingJournal())
        {
            // No journal yet: create the indices, then stop the startup here.
            doRebuild = true;
            abortStartup = true;
        }

		if( !doRebuild ) {
			// Only a normal start checks the stored metadata version. A rebuild skips the check
			// because the metadata is about to be recreated, and gives the manager, if there is
			// one, a chance to prepare first.
			Meta.check_meta_version();
		}
        else if (mgr != null)
        {
            mgr.onBeforeInitMetaForRebuild();
        }

		// The rebuild flag is passed through, so a rebuild opens the page-name index afresh.
		Pnsearch	= new ftsearch( PN_FNAME, doRebuild );
        Pnsearch.clearStopList();

		Meta.init( doRebuild );

		boolean rebuildft = false;
		// rebuildft is true only when rebuildFtsearch is on and either a rebuild or a forced
		// fulltext rebuild was requested. Example: no rebuild, forceFtRebuild true and
		// rebuildFtsearch true give rebuildft true, and the next block zeroes lastFtBuild.
		if(doRebuild || options.rebuildParams.forceFtRebuild) {
		  rebuildft	= rebuildFtsearch;
		}
        if (!doRebuild && options.rebuildParams.forceFtRebuild)
        {
            // lastFtBuild is zeroed whenever a fulltext rebuild is forced without a full rebuild,
            // even if rebuildFtsearch is off; the log line appears only when rebuildft is set.
            Meta.lastFtBuild = 0;
			if (rebuildft)
			    Debug.err.println("Detected that fulltext tables were reset. Triggering rebuild.");
        }

        Ftsearch	= createFtSearch(rebuildft);
		// For a new journal, startup stops here: the indices exist, but no stores are loaded and
		// no rebuild task is queued.
		if( abortStartup ) return;

		// A rebuild queues the full rebuild task. A normal start loads the record stores and
		// properties now and queues the incremental task, which finishInitCurrentDb runs later.
		if( doRebuild )
		{
            setUpRealRebuild();
		}
        else
        {
            Meta.loadrs();
            Meta.loadProps();
            setUpCheckForUpdate();
		}
	}

    /**
     * Builds a word searcher only when the server data says fulltext indexing is on; otherwise it
     * returns an ftNull, so Ftsearch is still set.
     */
    private static ftwrapper createFtSearch(boolean rebuildft) throws IOException
    {
        if (ServerAdmin.getServerDataInterpreter().buildFullTextIndex())
        {
    		if( ftMethod == 0 )
                return ftsearch.getOldMethod( WORD_FNAME, rebuildft );
    		return new ftsearch( WORD_FNAME, rebuildft );
        }
        else
        {
    		return new ftNull();
        }
    }

    /**
     * For initialization purposes, use a non-blocking method for setting
     * the initialization state.
     */
    private static final AtomicBoolean finishedInit = new AtomicBoolean(false);

    /**
     * Background thread that manages building the fulltext indices in deferred
     * mode.
     * Created by {@link #startFtBuildTask()}.
     */
    private static FtBuildBackgroundThread ftBuildBackgroundThread;

	/**
	 * Filled by registerFtBuildWarning during a rebuild; printFtBuildWarnings prints it and sets
	 * it back to null.
	 */
	private static List<String> ftBuildWarnings;

    /**
     * Can run only once. getAndSet flips the flag before the check, so a second call throws even
     * if the first one failed. It also needs a rebuild task queued by initDb_; a test, full or
     * incremental setup queues one, but a brand-new journal does not.
     */
    public static void finishInitCurrentDb()
        throws CannotInitializeException, IOException,
            RebuildIndicesException, IllegalStateException
		{
        if (finishedInit.getAndSet(true))
        {
            throw new IllegalStateException();
        }
        if (rebuildTask == null)
        {
            throw new IllegalStateException("No bootstrapping rebuild task has been enqueued.");
        }
        runStartupTasks();
    }

    /**
     * Performs first-time tasks that are required to complete setup once
     * initialization is complete.
	 *
	 * @throws IOException if the bootstrapping process fails because of an I/O
	 * access problem
     */
    private static void runStartupTasks()
        throws CannotInitializeException, IOException, RebuildIndicesException
    {
        // throwException is called right after each run, so a failing bootstrap task stops the
        // sequence before the rebuild task starts.
        TsiDbBootstrapTask bootstrapTask = TsiDbBootstrapTask.createInstance();
        bootstrapTask.run();
        bootstrapTask.throwException();

        rebuildTask.run();
        rebuildTask.throwException();
        // The task is cleared only after both tasks have finished without throwing.
        rebuildTask = null;
	}

    /**
     * Gives Meta empty lists for the category additions, subtractions and effectivity dates found
     * during the test, and sets checkrebuild before the test task is queued.
     */
    private static void setUpTestRebuild()
    {
        Meta.catadds = new ArrayList<>();
        Meta.catsubs = new ArrayList<>();
        Meta.effectdates = new ArrayList<>();
        checkrebuild = true;
        rebuildTask = new TestFullRebuildTask();
    }

    private static void setUpRealRebuild()
    {
        rebuildTask = new RealFullRebuildTask();
    }

    private static void setUpCheckForUpdate()
    {
        rebuildTask = new IncrementalRebuildTask();
	}

    /**
     * Only one background builder may exist, and a second call throws. The thread runs at minimum
     * priority so it yields to other work.
     */
    private static synchronized void startFtBuildTask()
    {
        if (ftBuildBackgroundThread != null)
        {
            throw new IllegalStateException("The TSIDB background FT build thread is already running.");
        }
        ftBuildBackgroundThread = new FtBuildBackgroundThread();
        ftBuildBackgroundThread.setPriority(Thread.MIN_PRIORITY);
        ftBuildBackgroundThread.start();
        Debug.ftupdate.println(ftBuildBackgroundThread);
    }

    /**
     * Does nothing when the background builder has not been started.
     */
    public static synchronized void updateFtBuildInterval()
    {
        if (ftBuildBackgroundThread != null)
        {
            ftBuildBackgroundThread.updateInterval();
        }
    }

    /**
     * Replays the whole journal without fulltext updates and without the commit step, so only the
     * metadata pass runs. The handle is closed even if Rebuild throws, but collected warnings are
     * printed only when it succeeds.
     */
    public static void testRebuild(JournalRequest_ jreq)
        throws IOException, RebuildIndicesException
    {
        initFtBuildWarnings();
        dbdriver Journalf		= iodriver.getJournalFd(false);
        try {
            Rebuild(jreq, Journalf, 0, false, false);
        } finally {
            Journalf.close();
        }
        printFtBuildWarnings();
    }

    /**
     * Replays the whole journal with fulltext updates and the commit step. It then records the
     * final message position, writes the mail header, re-sorts and saves the journal entries,
     * prints the elapsed time and unlocks the database.
     */
    public static void fullRebuild(JournalRequest_ jreq)
        throws IOException, RebuildIndicesException
    {
        Debug.log.println("Rebuild started.");
        dbdriver Journalf		= iodriver.getJournalFd(false);
        java.util.Date	st	= new java.util.Date();
        initFtBuildWarnings();
        Rebuild(jreq, Journalf, 0, rebuildFtsearch, true );
        printFtBuildWarnings();

        meta.setfinalMsgPos(Journalf.getfinalMsgPos());
        Journalf.close();
        Debug.err.print( "Writing out new database..." );
        Meta.flushmailheader();
        Meta.reSort();
        Meta.updateJe(null);
		java.util.Date	et	= new java.util.Date();
        // Elapsed time is broken into hours, minutes and seconds for display. Example: 3725
        // seconds gives 62 minutes and 1 hour, printed with 62 % 60 = 2 minutes and 3725 % 60 = 5
        // seconds.
        int elapsedsec	= (int)((et.getTime()-st.getTime())/1000L);
        int elapsedmin	= elapsedsec/60;
        int elapsedhrs	= elapsedmin/60;
        Debug.err.print( "Done.  Total build time = " );
        Debug.err.println(ConsoleUtil.fmtTime(elapsedhrs, elapsedmin % 60, elapsedsec % 60));
        Debug.log.println("Rebuild completed.");
        iodriver.unlockDb();

    }

    /**
     * Lets Meta pick up entries it has not indexed yet, then brings fulltext up to date; a
     * fulltext failure is logged and does not stop startup. Stores and properties are reloaded
     * only when Meta changed, and the background fulltext builder starts last, only when fulltext
     * indexing is on.
     */
    public static void incrementalRebuildOnStartup(JournalRequest_ jreq)
        throws IOException, RebuildIndicesException
    {
        boolean didMetaUpdate = Meta.checkForUpdate(jreq);

        boolean buildFt = ServerAdmin.getServerDataInterpreter().buildFullTextIndex();
        if (buildFt)
        {
            try
            {
                Meta.makeFtCurrent(jreq, true, null);
            }
            catch (Exception e)
            {
                Debug.logSevere(e,
                    "There was an unexpected error while attempting to update TeamPage's native fulltext indices on startup");
            }
        }

		if (didMetaUpdate)
		{
	        Meta.loadrs();
	        Meta.loadProps();
        }

        if (buildFt)
        {
            startFtBuildTask();
        }
	}

    /**
     * Returns a read handle (false means not for writing) from the driver; elsewhere in this class
     * such handles are closed by the caller after use.
     */
    public static dbdriver getIODriver()
        throws IOException
    {
        return iodriver.getJournalFd(false);
    }

	/**
	 * Adds the entry to the word index. Rebuild calls this only in single-pass mode.
	 */
	protected static void addToftindex( JournalRequest_ jreq, entry msg ) throws IOException {
		Ftsearch.add( jreq, msg );
	}

	/**
	 * Scans from start to the end of the journal, loads each record and requires its message id to
	 * equal Meta's next index for its project, so records must appear in order. Progress phases
	 * are bytes of metadata, then, with twopass, fulltext records, then, with commit,
	 * name-consistency records. The commit step optionally builds fulltext, checks name operations
	 * against excised chains, flushes fulltext and reloads the stores. An I/O, range or runtime
	 * failure is logged and wrapped in RebuildIndicesException with the entry count and position.
	 */
	protected static void Rebuild( JournalRequest_ jreq , dbdriver Journalf , long start, boolean updateft, boolean commit) throws IOException, RebuildIndicesException
    {
        long eofpos = Journalf.baf.length();
        List<RebuildIndicesProgress.Phase> phases = new CopyOnWriteArrayList<RebuildIndicesProgress.Phase>();
        rebuildProgress = new RebuildIndicesProgress(phases);
        RebuildIndicesProgress.Phase metaPhase = new RebuildIndicesProgress.Phase("Metadata index", "B", eofpos);
        phases.add(metaPhase);
        RebuildIndicesProgress.Phase namesPhase = null;
        if (twopass)
        {
            phases.add(new RebuildIndicesProgress.Phase("Fulltext index", "recs", 0));
            if (commit)
            {
                namesPhase = new RebuildIndicesProgress.Phase("Name index consistency", "recs", 0);
                phases.add(namesPhase);
            }
        }

        Debug.out.println( "Starting rebuild..." );
		int		cnt		= 0;
        long curpos = 0;
        Date startTime = new Date();
        try
        {
            // State for ConsoleUtil.progress; pcts[0] holds the percent of the byte range that is
            // done.
            int[] pcts = {0, -1, 0, 500};
            Date[] date_arr = {startTime, startTime};
            long endpos = Journalf.getfinalMsgPos();
            long offset = start;
            metaPhase.setCompleted(curpos);

            if(!twopass)
            {
                System.err.println("\nRebuild progress");
            }
            else
            {
                System.err.println("\nRebuilding metadata index (1/2)");
            }
            // seekNextEntry finds the next record at or after the current offset and returns a
            // negative value at end of file, which ends the scan.
            while (true)
            {
                curpos = offset;
                if ((offset = Journalf.seekNextEntry(curpos, eofpos)) < 0)
                    break;
                metaPhase.setCompleted(curpos);
                entry msg;
                if( !decipherJournal )
                {
                    // 0x12 is APPLY_CONVERSIONS plus APPLY_IN_REBUILD, and the added 64 is
                    // IGNORE_STRINGS, used when twopass defers fulltext to a later pass. The
                    // deciphering path passes 16, which is APPLY_IN_REBUILD alone.
                    msg		= entry.newEntry( -1, 0, 0, 0x12 | (twopass ? 64 : 0) );
                    msg.setParam(Journalf, null);
				}
                else
                {
                    msg     = entry.newEntry( -1, 0, 0, 16 );
                    msg.setParam(Journalf, null);
                }
                // The position is set on the entry and on the handle before loadrec, so the record
                // is read from curpos.
                msg.setJournalPosition(curpos);
                Journalf.setPos( curpos );
                msg.loadrec();

			        offset	= Journalf.seekNextEntry(curpos,eofpos);

				// Only records with a non-negative message id are checked and indexed.
				if( msg.getMessageId() >= 0 )
				{
					msg.setJournalPosition( curpos );
					// getLastIndex is the index the next posted entry in that project would
					// receive, as postRecord uses it, so any gap or reordering aborts the rebuild.
					// Example: a project with entries 0 to 9 already indexed requires the next
					// record to be 10.
					if( msg.getMessageId() != Meta.getLastIndex( msg.getProjectId() ))
					{
						throw new CannotInitializeException( "Help.  Index mismatch " +
								msg.getMessageId() + " " + msg.getProjectId() + " " +
								Meta.getLastIndex( msg.getProjectId() ));
                    }
                    if(decipherJournal)
                    {
                        StringBuffer sb = new StringBuffer();
                        for(Iterator it=msg.getItemElements();it.hasNext();)
                        sb.append(((item)it.next()).getText(msg)).append("\n\n");
                        msg.getItemAt(0).setTextRaw(sb.toString());
                        postRecord( msg, msg.getProjectId(), 0, null, jreq);
                        msg.setJournalPosition( curpos );
                    }
                    else
                    {
                        if(updateft && !twopass)
                        	addToftindex( jreq, msg );
						Meta.addEntry( msg );
                    }
				}
                // Integer percent of the range read. Example: start 0, endpos 4000 and offset 1000
                // give 25.
                pcts[0] = (int) ((offset - start)*100 / (endpos - start));
                ConsoleUtil.progress(pcts, date_arr);
				// Flush the fulltext index every flushInterval entries.
				if( ((cnt++)%flushInterval == 0) && updateft && !twopass)
					Ftsearch.flush(true);
			}
            // The metadata phase is marked complete at the file length, whatever position the last
            // record ended at.
            metaPhase.setCompleted(eofpos);
            pcts[0] = 100;
            ConsoleUtil.progress(pcts, date_arr);
			if( commit )
			{
				// Stores and properties are loaded before makeFtCurrent, which gets
				// rebuildProgress so it can report its own phase.
				if (twopass)
				{
					System.err.println( "\n\n\nRebuilding fulltext index (2/2)" );
					Meta.loadrs();
					Meta.loadProps();
			Meta.makeFtCurrent( jreq, true, rebuildProgress );
				}
			// Check name index consistency across all entries.
			int total = 0;
			// The sum of getLastIndex over all projects sets the size of the name phase, which
			// replaces the entry at index 2 of the phase list.
			for( int pid = 0; pid < Meta.getNumProjects(); pid++)
			{
				total += Meta.getLastIndex( pid );
			}

			namesPhase = new RebuildIndicesProgress.Phase("Name index consistency", "recs", total);
			phases.set(2, namesPhase);
			int recordsComplete = 0;

			for( int pid = 0; pid < Meta.getNumProjects(); pid++)
			{
				int	maxind	= Meta.getLastIndex( pid );
				for( int ind = 0; ind < maxind; ind++ )
				{
					recordsComplete++;
					namesPhase.setCompleted(recordsComplete);
					journal_entry je	= Meta.getJournalEntry( entry.fqid( pid, ind ) );
					// Checks entries that are not corrections, or whose correction does not exceed
					// their own record id. For the latter, the original entry is loaded, and if
					// any source in its fourth inbound reference list is without flag bit 1, the
					// entry is skipped.
					if( (je.correction == -1) || (je.correction <= entry.recid(je.fqid)) )
					{
						if( je.correction != -1 )
						{
							je	= Meta.getJournalEntry( Meta.findOriginal( je.fqid ));
							je.loadReferences();
							if( (je.referencesIn != null) && (je.referencesIn[3] != null) )
							{
								Iterator<meta_entry>	it	= je.referencesIn[3].iterator();
								boolean	found_live	= false;
								while( it.hasNext() )
								{
									meta_entry	mta		= it.next();
									journal_entry	curje	= Meta.getJournalEntry(mta.getSourceFqid());
									if( (curje.flags&1) == 0 )
									{
										found_live	= true;
										break;
									}
								}
								if( found_live )
									continue;
							}
						}
						// A root with flag bit 1, which the message calls an excised chain, that
						// still has page names is reported; the rebuild goes on.
						if( (je.flags & 1) != 0 )
						{
							ArrayList	ar	= Meta.pn.getPageNames( je.fqid, 0, true );
							if( ar.size() != 0)
								System.err.println( "Name operation on excised chain for fqid " +
									je.fqid + " " + ar.get( 0 ));
						}
					}
				}
			}

			System.err.print( '\n' );

			// After the final flush, clear_ftdirty is called only in single-pass mode; in two-pass
			// mode fulltext was already handled by makeFtCurrent.
			if( updateft )
			{
				Ftsearch.flush(true);
				if (!twopass)
                    Meta.clear_ftdirty();
				Ftsearch.clear();
			}

			Meta.loadrs();
			Meta.loadProps();
			}
            System.err.print( '\n' );
        }
        catch(IOException | EntryOutOfRangeException | RuntimeException e)
        {
            String errorMsg = "A fatal error was encountered during rebuild while processing entry " + cnt + " " + curpos;
            Debug.logFatal(e, errorMsg);
            throw new RebuildIndicesException(errorMsg, e);
        }
        Debug.err.println( "Total number of journal entries: " + cnt );
		Debug.log.println( "Rebuild journal entries: " + cnt );
	}

	/**
	 * Warnings are collected only after initFtBuildWarnings has run once; nothing in this class
	 * sets the flag back to false.
	 */
	private static boolean ftBuild = false;
	private static synchronized void initFtBuildWarnings()
	{
		ftBuild = true;
	}

	/**
	 * Warnings that arrive before any rebuild has started are ignored. The list is created when
	 * the first warning arrives.
	 */
	public static synchronized void registerFtBuildWarning(String error)
	{
		if (!ftBuild) return;
		if (ftBuildWarnings == null)
		{
			ftBuildWarnings = new ArrayList<String>();
		}
		ftBuildWarnings.add(error);
	}

	/**
	 * Prints nothing if no warning came in, then discards the list so the next rebuild starts
	 * empty.
	 */
	private static synchronized void printFtBuildWarnings()
	{
		if (ftBuildWarnings == null) return;
		System.err.flush();
		System.err.println();
		System.err.println("************************************************************");
		System.err.println("************************************************************");
		System.err.println("The following non-fatal errors occurred while rebuilding fulltext indices:");
		for (String e : ftBuildWarnings)
		{
			System.err.println(e);
		}
		System.err.println("(Inspect traction.log or debug.log for further information.)");
		System.err.println("************************************************************");
		System.err.println("************************************************************");
		System.err.println("");
		ftBuildWarnings = null;
	}

	/**
	 * Writes a type and length header in one of three sizes: up to 255 bytes as the type and one
	 * length byte; up to 0x7fff as type plus 0x80 and a short; larger as 0xfe, the type and an
	 * int. Example: a 300-byte payload of type 0x21 gets byte 0xa1 and the short 300.
	 * dcreadstring, cvtfiletotext and loadJournal decode exactly these three forms.
	 */
	private static void outwritelen(servio sb,int len,int type)
	{
		if( len <= 255 )
		{
			sb.writebyte( (byte) type );
			sb.writebyte( (byte) len );
		}
		else if( len <= 0x7fff )
		{
			sb.writebyte( (byte) (0x80+type) );
			sb.writeshort( (short) len );
		}
		else
		{
			sb.writebyte( (byte) -2 );
			sb.writebyte( (byte) type );
			sb.writeint((int) len );
		}
	}

	/**
	 * The length is the UTF-8 byte count, not the character count, so text with multi-byte
	 * characters gets the right header size.
	 */
	protected static void	outtxt( servio sb , String s , int type )
	{
      outwritelen(sb,servio.getUTF8StringLen(s),type);
      sb.writestringUTF8( s );
	}

	protected static void outtxt( servio sb , byte[] b, int type) {
	  outwritelen(sb, b.length, type);
	  sb.write(b);
	}

	/**
	 * A category token is the type byte, servio.szint() as the length byte, and then the id;
	 * cvtfiletotext reads the payload back as a hex string.
	 */
	protected static void	outcat( servio sb , int catid , int type )
	{
		sb.writebyte( (byte) type );
		sb.writebyte( (byte) servio.szint() );
		sb.writeint( catid );
	}

	/**
	 * Appends the id only if it is not already present, so the list has no duplicates. The caller
	 * must have created catlist first, because this method does not.
	 */
	public static void		addcat( entry msg , item ent , int catid )
	{
		Integer	iobj	= new Integer( catid );
		if( ent.catlist.indexOf( iobj ) < 0 )
			ent.catlist.addElement( iobj );
	}

	/**
	 * Runs one admin command. proj+ passes the rest to Meta.modProject. user+ writes a 0010 record
	 * and registers the user. excise writes a 0011 record, masks the entry's text in the journal
	 * and flushes it from Meta. With sb null nothing is written for user+ or excise, but the
	 * action still runs. Unknown commands do nothing.
	 */
	public static void		doAdmin( entry msg , servio sb , String cmd, JournalRequest_ jreq )
	{
		if( cmd.startsWith( "proj+" ) )
		{
			String		proj	= cmd.substring(6).trim();
			// The next line writes out the appropriate journal entry to the admin journal string.
			Meta.modProject( sb , proj ,msg );
		}
		else if( cmd.startsWith( "journalname" ) )
		{
			throw new UnsupportedOperationException();
		}
		else if( cmd.startsWith( "user+" ) )
		{
			String		userln	= cmd.substring(6).trim();
			if( sb != null )
			{
				sb.writestringUTF8( "0010" );
				sb.writestringUTF8( userln );
				sb.writestringUTF8( "\n0000\n" );
			}
			Passwd.setUser( userln , msg );
		}
		else if( cmd.startsWith( "excise" ) )
		{
			String		id	= cmd.substring( 7 ).trim();
			if( sb != null )
			{
				sb.writestringUTF8( "0011" );
				sb.writestringUTF8( id );
				sb.writestringUTF8( "\n" );
			}
			long fqid	= entry.getEntryId( id );
			// An excise failure is only logged, so the command still counts as handled.
			try {
				exciseRecord( entry.getEntry( fqid , 0 , null ) , jreq);
				Meta.flushEntry( msg , entry.getEntryId( id ));
			}
			catch( IOException | EntryOutOfRangeException e )
			{
				Debug.logError(e, "Excise record failed for the entry " + atoms().getEntryId(fqid) + " (" + fqid + ")");
			}
		}
	}

	/**
	 * Builds the category string: a topic uses the bare value, other types become type:value, and
	 * a category from another project gets a :project: prefix. Example: type status, value open
	 * and project B, posted in project A, give :B:status:open. When bit 1 of the post flags is
	 * clear and create is set, the category state is recorded in the entry's prepend buffer. The
	 * id is then looked up, added to toadd if there is one, and returned.
	 */
	protected static int	makecat( int pstflag ,
		RsProjectTypeValue operand,
		entry msg , boolean create , item toadd )
        throws IOException
	{
		String			catprefix	= "";
		String			catstr;
		if( operand.type.equals( "topic" ) )
		{
			catstr					= operand.value;
		}
		else
		{
			catprefix				= operand.type;
			catstr					= operand.type + ":" + operand.value;
		}
		int rspjid	= Meta.findIndex( 0 , 0 , operand.projectName );
		if( rspjid != msg.getProjectId() )
		{
			catprefix	= ":" + operand.projectName + ":" + catprefix;
			catstr		= ":" + operand.projectName + ":" + catstr;
		}
		if( (pstflag & 1) == 0 )
		{
			if( create )
			{
				if(	msg.getPrepend() == null )
					msg.initPrepend();
				// For a -e operand whose prefix is not yet known in the target project, the prefix
				// is registered first, before the full category.
				if( operand.type.equals( "-e" ) && (Meta.findIndex( 1 , rspjid , catprefix ) == -1)  )
					Meta.setCatState(  msg.getPrepend(), (short) rspjid, "-e" , true , 3 ,false);
				Meta.setCatState( msg.getPrepend(), msg.getProjectId(), catstr , true , 1 ,true);
			}
		}

		int		catid	= Meta.findIndex( 1 , msg.getProjectId(), catstr );
		if( create && (toadd != null) )
		{
			if( toadd.catlist == null )
				toadd.catlist	= new Vector<>();
			addcat( msg, toadd, catid );
		}
		return catid;
	}

	/**
	 * Writes three error strings: the type behind a 1 when localized or a space otherwise, the
	 * detail or an empty string, and the whole token; cvtfiletotext reads them back as a tokenErr.
	 * The error is recorded on the entry even when sb is null.
	 */
	protected static void	dumperr( servio sb , entry msg , item ent , boolean islocalized ,
		String errorType,
		String detail,
		String whole )
	{
    	if (sb != null)
	    {
			outtxt( sb , (islocalized?"1":" ") + errorType , TextTypeErr );
			outtxt( sb , detail == null ? "" : detail , TextTypeErr );
			outtxt( sb , whole , TextTypeErr );
		}
        msg.addError(errorType, detail, whole);
	}

	/**
	 * Converts a project name and entry number to an fqid through Meta's project index.
	 */
	private static long cvtRsPEID( RsProjectEntryID e )
	{
		return entry.fqid( Meta.findIndex( 0 , 0 , e.projectName ) ,
			e.entry );
	}

	/**
	 * Writes an image link. When an attached image has no width or no height, ImgXForm is asked
	 * for its real size. If both are missing, the scale is applied unless it is -1; if one is
	 * missing, it is derived from the given one at the image's aspect ratio. Example: a requested
	 * height of 100 on a 400x200 image gives a width of 100/200*400 = 200. The binary part holds
	 * width, height, border and, for attachments, the fqid and attachment id; label, alt and src
	 * strings follow.
	 */
	private static void writerid( entry msg, int toktype, servio ob, RsResponseEntry e,
        Vector<? extends FileData> attachments, UserContext context)
        throws IOException
	{
		RsImageData rid	= e.image;
		if ((rid.attach != null) && (rid.width == 0 || rid.height == 0))
		{
			// The width and / or height is missing.
			// Try to determine it on the fly and then set the width / height.
			int rw = rid.width;
			int rh = rid.height;

			boolean determinedActualSize = false;
			try
			{
				// An entry of -1 means the attachment belongs to the entry being posted, so the
				// file comes from the upload list, whose ids start at 1. An id beyond the end of
				// the list leaves the size undetermined.
				if (rid.attach.entry == -1)
				{
					if (rid.attach.id <= attachments.size())
					{
						determinedActualSize = ImgXForm.determineAttachedImageSize(rid,
							attachments.elementAt(rid.attach.id - 1), context);
					}
				}
				else
				{
					determinedActualSize = ImgXForm.determineAttachedImageSize(rid, null, context);
				}
			}
			catch (Exception x)
			{
				Debug.logError(x, "Unable to determine the size of the attachment image " + rid);
			}

			// rw and rh keep the requested sizes, because the lookup has replaced rid.width and
			// rid.height with the image's real ones.
			if (determinedActualSize)
			{
				if (rw == 0 && rh == 0)
				{
					if (rid.scale != -1.0)
					{
						rid.width = (int) (rid.width * rid.scale);
						rid.height = (int) (rid.height * rid.scale);
					}
				}
				else if (rw == 0)
				{
					// Keep the aspect ratio of the actual image.
					rid.width = (int) ((double) rh / rid.height * rid.width);
					rid.height = rh;
				}
				else if (rh == 0)
				{
					// Keep the aspect ratio of the actual image.
					rid.height = (int) ((double) rw / rid.width * rid.height);
					rid.width = rw;
				}
			}
		}

		servio	sb1	= new servio();
		// Sizes are written as shorts, so values above 32767 wrap.
		sb1.writeshort( (short) rid.width );
		sb1.writeshort( (short) rid.height );
		sb1.writeshort( (short) rid.border );
		if( rid.attach != null )
		{
			long att;
			if( rid.attach.entry < 0 ) // an identifier for same entry.
				att	= entry.fqid( msg.getProjectId() , msg.getMessageId() );
			else
				att	= cvtRsPEID( rid.attach );
			sb1.writelong( att );
			sb1.writeshort( (short) rid.attach.id );
		}
        dumptype( ob , toktype , e.properties , null , sb1.getData() , e.url );
		sb1.close();
		outtxt( ob , e.label == null? "" : e.label , TextTypeLinkOptions );
		outtxt( ob , rid.alt != null? rid.alt : "" , TextTypeLinkOptions );
		outtxt( ob , rid.src != null? rid.src : "" , TextTypeLinkOptions );
	}

    /**
     * Reads one string in outwritelen's format and ignores its type byte. With excise set, it
     * first overwrites the payload bytes in the file with x, keeping whitespace, and then reads
     * the masked text back.
     */
    private static String dcreadstring( BufferedRandomAccessFile Journalf, boolean excise )
        throws IOException
	{
        int cmd	= servio.readunsignedbyte( Journalf );
        int len;
        if( cmd >= 0x80 )
		{
			if( cmd == 0xfe )
			{
                cmd		= servio.readunsignedbyte( Journalf );
				len	= servio.readint( Journalf );
			}
			else
			{
                len		= servio.readshort( Journalf );
				cmd		-= 0x80;
			}
		}
		else
		{
            len		= servio.readunsignedbyte( Journalf );
		}
        if (excise)
        {
            long fpos=Journalf.getFilePointer();
            xout(Journalf,fpos,len);
		}
        return servio.readstringUTF8( Journalf,len );
	}

	/**
	 * Resolves the token text between spos and epos through RsProcessor, with the URL context and
	 * this entry, and acts on the result type. It writes tokens into ob, adds categories or
	 * grammars to msg, or records page-name operations. ob may be null when only metadata is
	 * wanted; most cases then write nothing but still change msg. Ambiguous or empty results and
	 * RsExceptions become error tokens, and a reference to a missing entry is logged and the token
	 * dropped.
	 */
	protected static void handleRS( servio ob, int pstflags, entry msg, item thisItem,
        URLspec ur,	int linecnt, String text, int spos, int epos, String original_rsstr,
        Vector<? extends FileData> attachments, JournalRequest_ jreq)
        throws IOException
    {
        String rsstr = text.substring(spos, epos);
        try {
			RsResponse resp = RsProcessor.lookup(rsstr, new RsContext(ur, new TsiDbEntryInfo(msg)),
				6);

			if ( ! resp.isAmbiguous() ) {
				RsResponseEntry e = resp.getResult();
				if( e != null ) {
					// Internal results keep their resolved text as a TextTypeInternal token. On
					// reading, that token makes cvtfiletotext skip the rendering token that
					// follows it.
					if( ob != null && e.isInternal )
						outtxt( ob , resp.getRsText() , TextTypeInternal );
					int opid	= -1;
					switch( e.getType() ) {
						// An item marker counts only after the first line. It raises the item
						// maximum when the number is new, and setItemQ records the current item.
						case 1:
							if( linecnt != 0 && e.number != 0 )
							{
								if( ob != null )
								  outtxt( ob , "0"+Integer.toString( e.number ),
											 TextTypeMark );
                                if( e.number > msg.getItemMax() )
								  msg.setItemMax( (short) e.number );
								msg.setItemQ( e.number );
							}
							break;
						// Adds the category to the current item unless its value is
						// reclassification; the category token is written only after the first
						// line.
						case 2:
						{
							int	catid = makecat(
								pstflags , e.value , msg ,
								e.value.action == 101 , null );
							if( !e.value.value.equals( "reclassification" ) )
							{
								if( ob != null && linecnt != 0 )
									outcat( ob , catid , TextTypeCat );
								if( thisItem.catlist == null )
									thisItem.catlist = new Vector<>( 3 );
								addcat( msg, thisItem, catid );
							}
							break;
						}
						// Relationship. The subject defaults to this entry, and an object that
						// fails checkValidFqid throws EntryOutOfRangeException, which drops the
						// token. The verb string picks the grammar verb, and only verbs not listed
						// keep the category id. Example: comments gives verb 8 with cid -1.
						case 3:
						{
							int catid = makecat(
								pstflags, e.verb, msg,
								e.verb.action == 101, null);
							long sub1;
							if(e.subject == null)
								sub1 = entry.fqid( msg.getProjectId(), msg.getMessageId() );
							else
								sub1 = cvtRsPEID( e.subject );
                    		long obj1 = cvtRsPEID( e.object );
							if( ! Meta.checkValidFqid( obj1 ) )
								throw new EntryOutOfRangeException( entry.recid( obj1 ) , -1 );
							if( ob != null )
							{
								ob.writebyte( (byte) TextTypeRel );
								// The length byte is the sum of the field sizes: two longs, an int
								// and a short.
								ob.writebyte( (byte) (2*servio.szlong()+servio.szint()
									+servio.szshort()) );
								ob.writeint( catid );
								ob.writelong( sub1 );
								ob.writelong( obj1 );
								ob.writeshort( (short) e.object.id );
							}
							int cid = -1;
							short tp;
							if( e.verb.value.equals( "comments" ) )
							{
								tp = 8;
							}
							else if( e.verb.value.equals( "emails" ) )
							{
								tp = 2;
							}
							else if( e.verb.value.equals( "trackbacks" ) )
							{
								tp = 11;
							}
							else if( e.verb.value.equals( "pings" ) )
							{
								tp = 12;
							}
                            else if( e.verb.value.equals( "parents" ) )
                            {
                                tp = 15;
                            }
							else {
								tp = 5;
								cid = catid;
							}
							grammar	g	= new grammar( sub1 , (short) 0 , tp , obj1 , (short) e.object.id , cid );
							msg.addMeta( g );
							break;
						}
						// Reference. A single entry target becomes a TextTypeTraction link, a user
						// target a TextTypeTractionU link, and a list a view token. Targets
						// outside this entry, or outside its reply target for request 3, also get
						// a verb-7 grammar.
						case 4:
							if( ob != null )
							{
								if( e.object != null && !resp.objectIsView() )
								{
									if( e.misc == null || (e.misc != null && e.misc.size() == 1) )
									{
										boolean	writetref	= false;

										int	pid;
										long	eid;
										// A negative entry number means this entry, which does not
										// need a reference grammar.
										if (e.object.entry < 0)
										{
											pid	= msg.getProjectId();
											eid = entry.fqid( msg.getProjectId() , msg.getMessageId() );
										}
										else
										{
											pid	= Meta.findIndex( 0 , 0 , e.object.projectName );
											eid = entry.fqid( pid, e.object.entry );
											if( msg.getRequest() != 3 ) {
												if( e.object.entry == msg.getMessageId() &&
													pid == msg.getProjectId() )
													;
												else
													writetref = true;
											}
											else
											{
												if( e.object.entry == msg.getMessageId() ||
													e.object.entry == msg.getRefId() )
													;
												else
													writetref = true;
											}
										}

										long fqeid	= eid;
										int recid = entry.recid( eid );
										int	lastIndex	= Meta.getLastIndex( pid );
										// A record id beyond lastIndex is out of range, and so is
										// one equal to it unless it is the entry being posted,
										// whose own index is not counted yet. Example: with
										// lastIndex 5, record 5 is accepted only when eid equals
										// msg's fqid.
										if( lastIndex < recid ||
											( lastIndex == recid &&
											  eid != msg.getFqid() ) )
										{
											dumperr( ob , msg , thisItem , false , "Reference out of range" ,
												 null , Meta.findSymbol( 0 , 0 , pid ) +
													Integer.toString(
														entry.recid( fqeid ) ) );
											break;
										}
										servio sb1 = new servio();
										sb1.writelong( eid );
										sb1.writeshort( (short) e.object.type );
										sb1.writeshort( (short) e.object.id );
										dumptype( ob , TextTypeTraction , e.properties, null, sb1.getData(), e.label );

										sb1.close();

										if( writetref )
										{
											grammar	g	= new grammar( -1L , (short) -1 , (short) 7 , fqeid , (short) 0 , 0 );
											msg.addMeta( g );
										}
									}
									else
									{
										int		l	= 0;
										if( e.object.type == 2 )
											ob.writebyte( (byte) TextTypeTraction );
										else if( e.object.type == 4 )
											;
										else {
											Debug.err.println( "Something confused" );
										}
									}
								}
								else
								{
									User_		targetUser	= getTargetUser( e.misc );
									if( targetUser != null )
									{
										servio	sb1	= new servio();
										sb1.writeint( targetUser.getId() );
										dumptype( ob , TextTypeTractionU , e.properties , null , sb1.getData(), e.label );
										sb1.close();
									}
									else
									{
										// Each listed entry is range-checked; a bad one becomes an
										// error token and the loop goes on with the rest.
										if( targetsRsProjectEntryIDs( e.misc ) )    // then it's a list of RsPEIDs or a SINGLE RsPEID
										{
											for( Enumeration en = e.misc.elements(); en.hasMoreElements(); )
											{
												RsProjectEntryID	rid	= (RsProjectEntryID) en.nextElement();
												int	pid	= Meta.findIndex( 0 , 0 , rid.projectName );
												boolean	writetref	= false;
												int recid = rid.entry;
												int	lastIndex	= Meta.getLastIndex( pid );
												if( lastIndex < recid ||
												    ( lastIndex == recid &&
												      entry.fqid( pid , rid.entry ) != msg.getFqid() ) )
												{
													dumperr( ob , msg , thisItem , false , "Reference out of range" ,
														null , Meta.findSymbol( 0 , 0 , pid ) +
														Integer.toString( rid.entry ) );
													continue;
												}
												if( rid.entry >= 0 && pid >= 0 )
												{
													if( msg.getRequest() != 3 ) {
														if( rid.entry == msg.getMessageId() &&
															pid == msg.getProjectId() )
																;
														else
															writetref = true;
													}
													else {
														if( rid.entry == msg.getMessageId() ||
															rid.entry == msg.getRefId() )
															;
														else
															writetref = true;
													}
												}
												if( writetref )
												{
													grammar	g	= new grammar( -1L , (short) -1 , (short) 7 , entry.fqid( pid , rid.entry ) , (short) -1 , 0 );
													msg.addMeta( g );
												}
											}
										}
										dumptype( ob , TextTypeTractionV /* 38 */, e.properties , null, null, e.label );
									}
									outtxt( ob , resp.getRsText() , TextTypeLinkOptions /* 67 */ );
								}
							}
							break;
						// Unlike case 2, the id reaches thisItem through makecat itself, and
						// reclassification is not excluded.
						case 5:
						{
							int catid = makecat( pstflags , e.value , msg , e.value.action == 101 , thisItem );
							if( ob != null && linecnt != 0 )
								outcat( ob , catid , TextTypeCat );
							break;
						}
						// Category off. The prepend buffer is created first because unsetCatState
						// writes into it; a TextTypeCatOff token is written as well.
						case 6:
						{
							if(	msg.getPrepend() == null )
								msg.initPrepend();
							int catid = makecat( pstflags , e.value , msg , false , null );
							if( ob != null )
								outcat( ob , catid , TextTypeCatOff );
							Meta.unsetCatState( msg.getPrepend(), catid, 1 );
							break;
						}
						// Marks the entry as request 3 on the given entry number; later reference
						// tokens compare their targets with this reference id.
						case 7:
							msg.setRequest( 3 );
							msg.setRefId( e.object.entry );
							break;
						// Reclassification. It writes the subject and item, then the counts and
						// ids of removals and additions. When both lists are non-empty, or all
						// items are addressed, the old entry is read and each removal is paired
						// with the additions on the items that really carry it; doneInAdvance then
						// stops the additions loop from adding them again. Item -1 becomes 0, and
						// reclassifyAll uses -2.
						case 8:
						{
							long sub1 = cvtRsPEID( e.object );
							short obid = (short) e.object.id;
							if( obid == -1 )
								obid = 0;
							if( e.reclassifyAll )
								obid = -2;
							if( ob != null )
							{
								ob.writebyte( (byte) TextTypeRecat );
								ob.writebyte( (byte) 0 );
								ob.writelong( sub1 );
								ob.writeshort( obid );
							}
							entry oldmsg = null;
							boolean doneInAdvance = false;
							int szs = e.subtractions.size();
							int sza = e.additions.size();
							if( szs > 0 && sza > 0 )
								doneInAdvance = true;
							if( e.reclassifyAll || doneInAdvance )
							{
								oldmsg = entry.getEntry( sub1 , 7 , null );
								oldmsg.setParam( null, null );
								doneInAdvance = true;
							}
							if( ob != null )
								ob.writeshort( (short) szs );
							for( int lp = 0; lp < szs; lp++ )
							{
								RsProjectTypeValue rpv = e.subtractions.elementAt( lp );
								int catid = makecat( pstflags , rpv , msg , rpv.action == 101 , null );
								if( e.reclassifyAll )
								{
									// Move every item carrying the category.
									for( int lp1 = 0; lp1 < oldmsg.getNumItems(); lp1++ )
									{
										item it = oldmsg.getItemAt( lp1 );
										for( Enumeration cen = it.catlist.elements(); cen.hasMoreElements(); )
										{
											Integer ival = (Integer) cen.nextElement();
											if( ival.intValue() == catid )
											{
												grammar g = new grammar( -1L , (short) -1 , (short) 4 , sub1 , it.itemId , catid );
												msg.addMeta( g );
												for( int lp2 = 0; lp2 < sza; lp2++ )
												{
													rpv = e.additions.elementAt( lp2 );
													int ncatid = makecat( pstflags , rpv , msg , rpv.action == 101 , null );
													g = new grammar( -1L , (short) -1 , (short) 1 , sub1 , it.itemId , ncatid );
													msg.addMeta( g );
												}
											}
										}
									}
								}
								else if( doneInAdvance )
								{
									// Only the addressed item is moved.
									for( int lp1 = 0; lp1 < oldmsg.getNumItems(); lp1++ )
									{
										item it = oldmsg.getItemAt( lp1 );
										if( it.itemId == e.object.id )
										{
											for( Enumeration cen = it.catlist.elements(); cen.hasMoreElements(); )
											{
												Integer ival = (Integer) cen.nextElement();
												if( ival.intValue() == catid )
												{
													grammar g = new grammar( -1L , (short) -1 , (short) 4 , sub1 , it.itemId , catid );
													msg.addMeta( g );
													for( int lp2 = 0; lp2 < sza; lp2++ )
													{
														rpv = e.additions.elementAt( lp2 );
														int ncatid = makecat( pstflags , rpv , msg , rpv.action == 101 , null );
														g = new grammar( -1L , (short) -1 , (short) 1 , sub1 , it.itemId , ncatid );
														msg.addMeta( g );
													}
												}
											}
											break;
										}
									}
								}
								else
								{
									// Without the old entry, the removal targets the item id given
									// in the token.
									grammar g = new grammar( -1L , (short) -1 , (short) 4 , sub1 , obid , catid );
									msg.addMeta( g );
								}
								if( ob != null )
									ob.writeint( catid );
							}
							if( ob != null )
								ob.writeshort( (short) sza );
							for( int lp = 0; lp < sza; lp++ )
							{
								RsProjectTypeValue rpv = e.additions.elementAt( lp );
								int catid = makecat( pstflags , rpv , msg , rpv.action == 101 , null );
								if( !doneInAdvance )
								{
									grammar g = new grammar( -1L , (short) -1 , (short) 1 , sub1 , obid , catid );
									msg.addMeta( g );
								}
								if( ob != null )
									ob.writeint( catid );
							}
							break;
						}
						// Image references are written only when an output stream exists; the size
						// lookup runs as the posting user.
						case 9:
							if( ob != null )
								writerid( msg , TextTypeImgRef , ob , e , attachments , UserContext_.forUser( ur.getUser() ) );
							break;
						// Admin tokens run at once through doAdmin into the prepend buffer, which
						// writetodisk appends as a separate admin record ahead of the entry.
						case 10:
							if( ob != null )
								outtxt( ob , e.label , TextTypeAdmin /* 50 */ );
							if(	msg.getPrepend() == null )
								msg.initPrepend();
							doAdmin( msg, msg.getPrepend(), e.label, jreq );
							break;
						// Summarizes. It writes the count and then each range's type. Types 1 and
						// 2 turn dates into index ranges through Meta.cvtDate2Ind, and type 1 uses
						// its start date for both ends. Types 3 and 4 store entry fqids, and type
						// 3 uses the start as the end as well. Other types write nothing more and
						// add no grammar.
						case 11:
						{
							int sz = e.misc.size();
							if( ob != null )
							{
								ob.writebyte( (byte) TextTypeSumm );
								ob.writebyte( (byte) 0 );
								ob.writeshort( (short) sz );
							}
							for( int lp = 0; lp < sz; lp++ )
							{
								RsSummarizesEntry se = (RsSummarizesEntry) e.misc.elementAt( lp );
								if( ob != null )
									ob.writeshort( (short) se.type );
								grammar g;
								switch( se.type )
								{
									case 1:
									case 2:
									{
										daterange sr = new daterange( msg.getProjectId() );
										sr.parseDate( se.sdate , se.type == 1 ? se.sdate : se.edate );
										Meta.cvtDate2Ind( msg.getProjectId() , sr );
										g = new grammar( -1L , (short) -1 , (short) 6 ,
											entry.fqid( msg.getProjectId() , sr.startind ) , (short) -1 , sr.stopind );
										if( ob != null )
										{
											outtxt( ob , se.sdate , TextTypeRaw );
											if( se.type == 2 )
												outtxt( ob , se.edate , TextTypeRaw );
										}
										break;
									}
									case 3:
									case 4:
									{
										long s1 = cvtRsPEID( se.start );
										long s2 = se.type == 3 ? s1 : cvtRsPEID( se.end );
										g = new grammar( -1L , (short) -1 , (short) 6 , s1 , (short) -1 , entry.recid( s2 ) );
										if( ob != null )
										{
											ob.writelong( s1 );
											ob.writelong( s2 );
										}
										break;
									}
									default:
										g = null;
										break;
								}
								if( g != null )
									msg.addMeta( g );
							}
							break;
						}
						case 14:
							if( ob != null )
							{
								if( e.image == null )
								{
									dumptype( ob , TextTypeURLA , e.properties , null , null , e.url );
									outtxt( ob , e.label == null ? "" : e.label , TextTypeLinkOptions );
								}
								else
								{
									writerid( msg , TextTypeURLB , ob , e , attachments , UserContext_.forUser( ur.getUser() ) );
								}
							}
							break;
						// Cases 15, 19 and 32, unlike most others, write without checking ob, so
						// they need a non-null stream.
						case 15:
							outtxt( ob , e.label , TextTypeInflator /* 60 */ );
							break;
						// Configured token: name, full text, then the property count (-1 for none)
						// and the key and value pairs, which is the layout cvtfiletotext reads
						// back.
						case 19:
							outtxt( ob , e.getValue() , TextTypeConfigureToken /* 63 */ );
							outtxt( ob , resp.getRsText() , TextTypeConfigureToken /* 63 */ );
							if( e.properties == null )
							{
								ob.writeshort( (short) -1 );
							}
							else
							{
								Object[] keyarr	= e.properties.keySet().toArray();
								int	num	= keyarr.length;
								ob.writeshort( (short) num );
								for( int i = 0; i < num; i++ )
								{
									outtxt( ob , (String) keyarr[ i ] , TextTypeConfigureToken /* 63 */ );
									outtxt( ob , ((String) e.properties.get( keyarr[ i ] )) , TextTypeConfigureToken /* 63 */ );
								}
							}
							break;
						// pjid is -2 when no value was given, -1 when the value names no project,
						// and otherwise the project index. If the label is not a current page name
						// but getPageNameId with argument 2 finds one, the label becomes that
						// page's name. The link is recorded on the entry with operation 8.
						case 21:
							if( ob != null )
							{
								short pjid;
								if( e.value != null ) {
									if( e.value.projectName != null )
										pjid	= (short) Meta.findIndex( 0 , 0 , e.value.projectName );
									else
										pjid	= (short) -1;
								}
								else
									pjid	= (short) -2;
                                String pjstr    = Meta.pagename_getpjstr( pjid );
								pagenamehistory pn = new pagenamehistory();
								pn.opDate = msg.getMsgDate();
								pn.operation = 8;
								short pid	= ( pjid == (short) -2 ) ? msg.getProjectId() : pjid;
								pn.targetNameId = pagenamehistory.idfromidx( pid  , -1 );
								if (Meta.pn.getPageNameId(pid, e.label, 0) == -1)
								{
									long pgid = Meta.pn.getPageNameId(pid, e.label, 2);
									if (pgid != -1)
									{
										String newlab = Meta.pn.getPageName( pgid, 0 );
										if (newlab != null && newlab.length() > 0)
										{
											e.label = newlab;
										}
									}
								}
								pn.name	= e.label;
								pn.fqid = msg.getFqid();
								msg.addwikilink( pn );
								dumptype( ob, TextTypeWikiLink /* 64 */, e.properties ,pjstr, null, e.label );
								outtxt( ob , resp.getRsText() , TextTypeLinkOptions /* 67 */ );
							}
							break;

						// Page-name operations: 22, 23, 24 and 31 map to operations 1, 4, 2 and
						// 16, and 23 also takes the new name from the url field. The packed record
						// holds the operation, target name id and name. A second string follows
						// when operation bit 0x14 is set, and cvtfiletotext checks the same bits.
						case 22:
						case 23:
						case 24:
						case 31:
							if( ob != null )
							{
								pagenamehistory pn = new pagenamehistory();
								pn.targetNameId = -1;
								switch( e.getType() )
								{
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
								}
								pn.opDate = msg.getMsgDate();
								pn.name	= e.label;
								pn.fqid = msg.getFqid();

								servio	sb1	= new servio();
								sb1.writeshort( pn.operation );
								short pjid;
								if( e.value != null ) {
									if( e.value.projectName != null )
										pjid	= (short) Meta.findIndex( 0 , 0 , e.value.projectName );
									else
										pjid	= (short) -1;
								}
								else
									pjid	= (short) -2;
								pn.targetNameId = pagenamehistory.idfromidx( (pjid==(short) -2)?msg.getProjectId():pjid , pagenamehistory.pagenameidx( pn.targetNameId ) );
								sb1.writelong( pn.targetNameId );
								sb1.writestringUTF8( pn.name );
								msg.addnameop( pn );
								outtxt( ob , sb1.getData() , TextTypeWikiLinkOp /* 65 */ );
								if( (pn.operation & 0x14) != 0 )
									outtxt( ob , pn.newname , TextTypeWikiLinkOp /* 65 */ ); // The new name, if renaming
								sb1.close();
							}
							break;
						// Operator tokens: each records an operator grammar entry.
						case 25:
							// The operator cases fall through. The first case reached sets opid
							// and the later ifs leave it alone, so 25 yields 65537 and 30 yields
							// 196608. Each target in misc, or a single -1 target when there is
							// none, gets a verb-14 grammar with that value.
							if( opid == -1 )
								opid	= 65537;
						case 26:
							if( opid == -1 )
								opid	= 65536;
						case 27:
							if( opid == -1 )
								opid	= 131073;
						case 28:
							if( opid == -1 )
								opid	= 131072;
						case 29:
							if( opid == -1 )
								opid	= 196609;
							// fall through
						case 30:
							if( opid == -1 )
								opid	= 196608;
							if( e.misc == null )
							{
								dumpgrammar( ob , msg , -1L , (short) -1 , (short) 14 ,
									-1L , (short) -1 , opid );
							}
							else
							{
								for( Enumeration en = e.misc.elements(); en.hasMoreElements(); )
								{
									RsProjectEntryID	rid	= (RsProjectEntryID) en.nextElement();
									dumpgrammar( ob , msg , -1L , (short) -1 , (short) 14 ,
										cvtRsPEID( rid ) , (short) -1 , opid );
								}
							}
							break;
						// Media token, written only when misc holds a media record. It writes the
						// full text, then typed values for operation, sizes, sources, attachments
						// and properties, and ends with ParseTypeEOF; sizes of -1 are left out.
						case 32:
						{
                      		RsMediaData media;
							if( e.misc != null && ( (media=(RsMediaData) e.misc.get(0)) != null) )
							{
                              	outtxt( ob , resp.getRsText() , TextTypeParsedConfig /* 69 */ );
								dataoutstr( ob , ParseDestOp , e.getValue() );
								if( media.width != -1 )
									dataoutlong( ob , ParseDestSizeX , media.width );
								if( media.height != -1 )
									dataoutlong( ob , ParseDestSizeY , media.height );

								if( media.src != null )
									dataoutstr( ob , ParseDestSrc , media.src );
								if( media.attach != null )
									dataoutattach( ob , ParseDestAttach , media.attach , msg );
								if( media.previewSrc != null )
									dataoutstr( ob , ParseDestpSrc , media.previewSrc );
								if( media.previewAttach != null )
									dataoutattach( ob , ParseDestpAttach , media.previewAttach , msg );
								if( e.properties != null )
								{
									Object[] keyarr	= e.properties.keySet().toArray();
									int	num	= keyarr.length;
									for( int i = 0; i < num; i++ ) {
										dataoutstr( ob , ParseDestProp , (String) keyarr[ i ] );
										dataoutstr( ob , ParseDestProp , ((String) e.properties.get( keyarr[ i ] )) );
									}
								}
								ob.writebyte( (byte) ParseTypeEOF );
							}
							break;
						}
						default:
							break;
					}
                }else
				{
					dumperr( ob , msg , thisItem , false , "Something's wrong.  No result" ,
						null , rsstr );
				}
			}else
			{
				dumperr( ob , msg , thisItem , false , "Ambiguous" , null , rsstr );
			}
		}
		catch(RsException e)
		{
			Debug.logWarning(Debug.journal, e, "Failed to handle the RS token " + rsstr);
			dumperr(ob, msg, thisItem, e.isLocaleResource(), e.getMessage(), e.getBadToken(), original_rsstr);
		}
        catch(EntryOutOfRangeException e)
        {
            Debug.logWarning(Debug.journal, e, "Failed to handle the RS token " + rsstr);
            // Skip this token since it references an invalid entry
        }
	}

	/**
	 * Looks only at the first element of misc.
	 */
	private static final User_ getTargetUser(Vector misc)
	{
		if (misc == null)
			return null;
		if (misc.elementAt(0) instanceof User_)
			return (User_) misc.elementAt(0);
		else
			return null;
	}

	/**
	 * True when the first element is an entry id; the caller then treats every element as one.
	 */
	private static final boolean targetsRsProjectEntryIDs(Vector  misc)
	{
		if (misc == null)
			return false;
		if (misc.elementAt(0) instanceof RsProjectEntryID)
			return true;    // a list of RsProjectEntryIDs
		else
			return false;
	}

	/**
	 * Writes a type byte, a destination byte and an eight-byte value.
	 */
	private static void dataoutlong( servio ob , int dest , long val )
	{
		ob.writebyte( (byte) ParseTypeLong );
		ob.writebyte( (byte) dest );
		ob.writelong( val );
	}

	private static void dataoutstr( servio ob , int dest , String str )
	{
		ob.writebyte( (byte) ParseTypeStr );
		ob.writebyte( (byte) dest );
		outtxt( ob , str , TextTypeParsedConfig /* 69 */ );
	}

	/**
	 * A negative entry means the posting entry's own fqid. The attachment id follows as a second
	 * long under the same destination.
	 */
	private static void dataoutattach( servio ob , int dest , RsProjectEntryID aid , entry msg )
	{
		long	att;
		if( aid.entry < 0 ) // an identifier for same entry.
			att	= entry.fqid( msg.getProjectId() , msg.getMessageId() );
		else
			att	= cvtRsPEID( aid );
		dataoutlong( ob , dest , att );
		dataoutlong( ob , dest , aid.id );
	}

	/**
	 * Adds a grammar with the given fields to msg; nothing is written to ob.
	 */
	private static void	dumpgrammar( servio ob , entry msg , long subj , short itemid , short v ,
		long do0 , short ditem , int do1 )
    {
		grammar	g	= new grammar( subj , itemid , v , do0 , ditem , do1 );
        msg.addMeta( g );
    }

//Utility output function...
    static void dumptype( servio ob, int toktype, Map<String, String> prop, String nonexdata, byte[] banonexdata, String label )
    {
		// Writes a link token. An inner buffer holds the type byte, the property count (-1 for
		// none) and either raw bytes or a string, and is wrapped as TextTypeLink; each property
		// key and value follow, then the label, empty when null. The TextTypeLink reader in
		// cvtfiletotext parses the type and count back from the start of the payload.
		servio	sb1	= new servio();
		sb1.writebyte( (byte) toktype );
		short nump		= (short) -1;
		Object[] keyarr	= null;
		if( prop != null )
		{
			keyarr				= prop.keySet().toArray();
			nump				= (short) keyarr.length;
		}
		sb1.writeshort( nump );
		if( banonexdata != null )
			sb1.write( banonexdata );
		else if( nonexdata != null )
			sb1.writestringUTF8( nonexdata );
		outtxt( ob , sb1.getData() , TextTypeLink /* 66 */ );
		for( int i = 0; i < nump; i++ ) {
			outtxt( ob , (String) keyarr[ i ] , TextTypeLinkOptions /* 67 */ );
			outtxt( ob , prop.get( keyarr[ i ] ) , TextTypeLinkOptions /* 67 */ );
		}
		outtxt( ob , label == null? "" : label , TextTypeLinkOptions /* 67 */ );
    }

    /**
     * Atom factory of the journal that TsiDbAdminFactory reports as current.
     */
    private static final TsiDbAtomFactory atoms()
    {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
    }

	/**
	 * Feeds item 0's input text to the configured parser as bytes in the internal encoding. A
	 * URLspec carries the posting user, project and date, and a jaspwrapper receives the parse
	 * events for the entry's output cache. The project names known to Meta are handed over so the
	 * parser can recognize them.
	 */
	private static void cvttexttojasp(int postflags, entry msg, Vector<? extends FileData> attachments, JournalRequest_ jreq)
	    throws UnsupportedEncodingException
	{
		String		text	= msg.getItemAt( 0 ).inputText;
		URLspec ur = new URLspec();
		ur.setUser(atoms().getUser(msg.getUserId()));
        SimpleDateFormat inpformat = DateFormats.getUrlDateFormat();

		ur.setProj( Meta.findSymbol( 0 , 0 , msg.getProjectId() ) );
		ur.setSdate( inpformat.format( msg.getMsgDate() ) );
        jaspwrapper jw= new jaspwrapper(msg.getOcache(),postflags,msg,ur,attachments,jreq);
        final byte[] b= text.getBytes(Encoding.getInternalEncoding());
		Debug.encoding.printHex("Byte array for parser: ", b);
        final InputStream is = new ByteArrayInputStream(b);
        final JaxoParserAdapter.ParseResult result = ParserConfiguration.getInstance().getParser()
                .parse(new JaxoParserAdapter.ParseTarget()
        {
            @Override
            public final Notifiable getNotifiable()
            {
                return jw;
            }

            @Override
            public final InputStream getInput()
            {
                return is;
            }

            @Override
            public final String getInputCharsetEncodingName()
            {
                return Encoding.getInternalEncoding();
            }

            @Override
            public final Collection<String> getProjectNamesToRecognize()
            {
                return Meta.getListAll(null, 0, 0);
            }

            @Override
            public final void close() {
                FileUtil.close(is);
            }
        });
        result.printDebug();
	}

	/**
	 * Appends an admin record through a write handle, then updates Meta. The meter is ended in the
	 * finally block, even on failure.
	 */
	public static synchronized void		appendAdmin( int userid ,
		Date dt , servio fn ) throws IOException
    {
    	long meter = Meter.journalDbAppendAdmin.start();
    	try
    	{
            dbdriver Journalf		= iodriver.getJournalFd(true);
            appendAdmin(Journalf, userid, dt, fn);
            Journalf.close();
            Meta.update(Meter.journalMetaUpdateAppendAdmin);
    	}
    	finally
    	{
    		Meter.journalDbAppendAdmin.end(meter);
    	}
    }

	/**
	 * Admin records use project -1 and message id -1, which readRecord_ hands to Meta.load. The
	 * first four payload bytes are read as a hex command; a value equal to TypeCategory marks Meta
	 * dirty. Example: a doAdmin user+ payload starts with 0010.
	 */
	public static synchronized void appendAdmin( dbdriver iod, int userid,
	    Date dt , servio fn ) throws IOException
	{
		servio	sb	= new servio();
		sb.writeshort( (short) -1 );
		sb.writeint( -1 );
		sb.writelong( dt.getTime() );
		sb.writeint( userid );
		sb.writestringUTF8( "\n" );
		byte[] b = fn.getData();
		String	 cidstr	= new String( b , 0 , 4 , Encoding.getInternalEncoding() );
		long cid	= servio.dehexify( cidstr );
		if( cid == TypeCategory )
		{
			Meta.dbDirty = true;
		}
		sb.write( b );
		sb.writeshort( (short) -1 );
		sb.writestringUTF8( "\n" );
		iod.writeEntry( -1L , sb );
	}

  /**
   * Prepares item 0: trims the text, removes every carriage return, stores the result as raw text
   * and clears the item counter. It then writes the text length, properties, entry type, e-mail
   * headers and e-mail body into the output cache before parsing. The length is taken after
   * trimming but before carriage returns are removed.
   */
  private static void trimmsg(int postflags, entry msg, Vector<? extends FileData> attachments, JournalRequest_ jreq)
      throws UnsupportedEncodingException
	{
		int		msglen;
		String text = msg.getItemAt(0).inputText;

		text = text.trim();

		Debug.encoding.println("this is the string that's going to the parser: " + text);
		msglen = text.length();
		char[]  msgchrs = new char[ msglen ];
		text.getChars( 0, msglen, msgchrs, 0 );

		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < msglen; i++ )
		{
			if( msgchrs[ i ] != '\r' )
				sb.append( msgchrs[ i ] );
		}

		msg.getItemAt( 0 ).setTextRaw( sb.toString() );
		msg.setItemQ( -1 );

		msg.getOcache().writelong( text.length() );

		if(msg.getProperties() != null)
		{
			outtxt( msg.getOcache(), msg.getProperties(), TextTypeEntryProperties );
		}

    // Write out the entry type string, if one is set.
    String etypestring;
    if( (etypestring = msg.getEntryTypeString()) != null )
    {
      outtxt( msg.getOcache(), etypestring, TextTypeOpaqueType );
    }

		// Write out the Email, if supplied
		ArrayList<String>	eh	= msg.getEmailHeaders();
		if( eh != null )
		{
			servio	ob	= msg.getOcache();
			if( ob != null )
			{
				int	num	= eh.size();
				ob.writebyte( (byte) TextTypeEmailHeader );
				ob.writebyte( (byte) 0 );
				ob.writeshort( (short) num );
				for( int i = 0; i < num; i++ )
					outtxt( ob , ((String) eh.get( i )) , TextTypeEmailHeader );
			}
		}
		String		ebody	= msg.getEmailBody();
		if( ebody != null )
			outtxt( msg.getOcache(), ebody, TextTypeEmailBody );

		cvttexttojasp(postflags, msg, attachments, jreq);
	}

    /**
     * Reports false when no driver is set or when the permission check throws.
     */
    public static boolean canWriteJournal()
    {
        try
        {
            return iodriver != null && iodriver.isJournalRW(); }
        catch (IOException e)
        {
            Debug.log.println("Had trouble checking for permission to write to journal.  Returning Read-Only.");
            e.printStackTrace( Debug.log );

            return false;
        }
    }

    /**
     * Assigns the entry the next index in its project and serializes it. Unless this is a preview,
     * it then writes the entry to disk and updates the metadata. The method is synchronized so
     * that message ids and journal appends stay in order. An IOException is logged and rethrown
     * as a TractionRuntimeException.
     */
    public static synchronized entry postRecord( entry msg, short projid,
        int postflags, Vector<? extends FileData> attachments, JournalRequest_ jreq)
    {
    	long meter = Meter.journalDbAppendRecord.start();
    	long sttime = Stats.append.enter();
        try
        {
            msg.setProjectId( projid );
            msg.setMessageId( Meta.getLastIndex( msg.getProjectId() ) );
            if( msg.getMsgDate() == null )
                msg.setMsgDate(new java.util.Date());

            msg.initOcache();
			servio txtcache;
			// The request type decides how the text cache is built. 1 writes an empty body. 2
			// links to the original entry with a grammar and then turns into a plain post. 3 keeps
			// the reply reference. 11 to 13 add a response:replies category token when that
			// category is missing. 8 resolves the reference to the original.
			switch( msg.getRequest() )
			{
				case 1:
				{
					txtcache = new servio();
					msg.setRefId( Meta.findOriginal( msg.getProjectId() , msg.getRefId() ) );
					// An empty body: zero length, the end byte and a newline.
					txtcache.writelong( 0 ); // no text
					txtcache.writebyte( (byte) -1 );
					txtcache.writestringUTF8( "\n" );
					break;
				}
				case 2:
				{
					msg.setRefId( Meta.findOriginal( msg.getProjectId() , msg.getRefId() ));
					entry	oldmsg;
					oldmsg	= entry.getEntry( entry.fqid( msg.getProjectId() , msg.getRefId() ) , 1 , null );
					oldmsg.setParam( null, null );
					grammar	g	= new grammar( msg.getFqid() , (short) -1 , msg.getRequest() ,
						entry.fqid(  msg.getProjectId() , msg.getRefId() ) , (short) -1 , 0 );
					msg.addMeta( g );
					// After the grammar is added the entry is stored as a plain post, so
					// cvtentry2stream writes no request section.
					msg.setRefId( 0 );
					msg.setRequest( 0 );

					msg.setItemMax(  oldmsg.getItemMax() );
					// Place another item.
                    trimmsg( postflags, msg, attachments, jreq );
					// The parser filled the output cache. That cache becomes the text cache, and a
					// fresh output cache is started for the framed record.
					txtcache	= msg.getOcache();
     				msg.initOcache();
					break;
 				}
				case 3:
				{
					msg.setRefId( Meta.findOriginal( msg.getProjectId() , msg.getRefId() ));
					entry	oldmsg;
					oldmsg	= entry.getEntry( entry.fqid( msg.getProjectId() , msg.getRefId() ) , 1 , null );

					oldmsg.setParam( null, null );
					boolean	found	= false;

					msg.setItemMax(  oldmsg.getItemMax() );
					// Place another item.
                    trimmsg( postflags, msg, attachments, jreq );
					txtcache	= msg.getOcache();
     				msg.initOcache();
					break;
				}
				case 11:
				case 12:
				case 13:
					// When the project has no response:replies category yet, a category token for
					// it is put in front of the text before parsing.
					if( Meta.findIndex( 1 , msg.getProjectId() , "response:replies" ) == -1 )
					{
						String	text	= "[[ +:response:replies]]" + msg.getItemAt( 0 ).inputText;
						msg.getItemAt( 0 ).inputText	= text;
					}
                	trimmsg( postflags, msg, attachments, jreq );
					txtcache	= msg.getOcache();
     				msg.initOcache();
					break;
                case 8:
                {
                    msg.setRefId( Meta.findOriginal( msg.getProjectId() , msg.getRefId() ) );
                    trimmsg( postflags, msg, attachments, jreq );
                    txtcache    = msg.getOcache();
                    msg.initOcache();
                    break;
                }
				default:
                	trimmsg( postflags, msg, attachments, jreq );
                	txtcache	= msg.getOcache();
     				msg.initOcache();
					break;
			}

			// Publishing adds a verb-14 grammar from the entry to itself with the value 65539.
			if( (postflags & POST_FLAG_PUBLISH) != 0 )
			{
                 grammar g = new grammar(msg.getFqid(), (short) -1, (short) 14,
                     msg.getFqid(), (short) -1, 65539);
				msg.addMeta( g );
			}

            entry   aftermsg    = null;
            // aftermsg is null here, so every grammar is written into this record.
            cvtentry2stream( txtcache, msg, aftermsg );
			// A preview is written to no file. The serialized bytes are put into the buffer of a
			// read handle and read back through readRecord, so the caller gets a decoded entry.
			if( (postflags & POST_FLAG_PREVIEW) == 0 )
			{
				// flush text cache to disk
				writetodisk( msg );
				msg.emptyOcache();

				Meta.addEntry( msg );

				if( (postflags & POST_FLAG_NOUPDATE) == 0 )
				{
					// updateJe runs for this entry only when flush_updateje was false before
					// Meta.update.
					boolean	will_save	= Meta.flush_updateje;
					Meta.update(Meter.journalMetaUpdateAppendRecord);
					if( !will_save )
						Meta.updateJe( msg );
					Meta.flushmailheader();
				}
			}else {
				dbdriver jf =  iodriver.getJournalFd(false);
				byte[] b= msg.getOcache().getData();
				jf.baf.setfilbuf(b);

				try {
					msg = readRecord(msg,jf,0,null);
				} finally {
					jf.close();
				}
			}


        }catch( IOException ex )
        {
        	ex.printStackTrace( Debug.err);
            throw new TractionRuntimeException( ex );
       }catch(RuntimeException exr) {
       	exr.printStackTrace( Debug.err);
       	throw exr;
       }
       catch(EntryOutOfRangeException exeob )
	   {
	 	 exeob.printStackTrace( Debug.journal );
	 	 throw new TractionRuntimeException( exeob );
	   }
	   finally
	   {
	   	Stats.append.exit(sttime);
	   	Meter.journalDbAppendRecord.end(meter);
	   }
       return msg;
    }

	/**
	 * The database lock is held while a pending admin prepend and then the entry are appended, so
	 * the admin record lands first. The position returned for the entry is stored back on it. The
	 * handle is closed and the lock released even on failure.
	 */
	private static void writetodisk(entry msg) throws IOException
	{
		dbdriver Journalf		= iodriver.getJournalFd(true);
		Journalf.lockDb();
		try
		{
			if( msg.getPrepend() != null )
				appendAdmin( Journalf, msg.getUserId(), msg.getMsgDate(), msg.getPrepend());
			msg.setJournalPosition( Journalf.writeEntry( msg.getJournalPosition(), msg.getOcache()) );
		}
		finally
		{
			Journalf.close();
			Journalf.unlockDb();
		}
	}

	/**
	 * Frames one record: header, then an optional request section (tag 4), an optional category
	 * section (tag 1), and the body section (0x10) with distribution and text cache. A tag-5
	 * section follows for each grammar, then an optional item map (tag 6), and finally the -1 end
	 * tag and padding. readRecord_ reads every section as tag, int and long, in this layout.
	 */
	private static void cvtentry2stream( servio txtcache , entry msg , entry aftermsg )
        throws IOException
	{
		//  Start writing the body of the document to the output stream.
		//  First the project id
		msg.getOcache().writeshort( msg.getProjectId() );
		//  Second the msg id
		msg.getOcache().writeint( msg.getMessageId() );
		//  Then the date
		msg.getOcache().writelong( msg.getMsgDate().getTime() );
		//  Then the user id
		msg.getOcache().writeint( msg.getUserId() );
		if( msg.getRequest() != 0 )
		{
			msg.getOcache().writeshort( (short) 4 );
			msg.getOcache().writeint(  (msg.getRequest() ) );
			msg.getOcache().writelong( (msg.getRefId() ) );
		}
		// An entry without items gets one empty item, so item 0 exists for the category section.
		if( msg.getNumItems() == 0 )
		{
			item thisItem = new item( msg );
			msg.appendItem( thisItem );
		}
		// The first two ids fill the section's long slot and any further ones follow as ints;
		// fewer than two are padded with zeros. Example: a single category 7 writes 7 and 0, and
		// the reader, seeing a count of 1, takes 7 from the high half.
		int sz = msg.getItemAt( 0 ).catlist.size();
		if( sz != 0 )
		{
	   		int numwritten = 0;
			msg.getOcache().writeshort( (short) 1 );
			msg.getOcache().writeint( sz );
			Enumeration<Integer> en = msg.getItemAt( 0 ).catlist.elements();
			while( en.hasMoreElements() )
			{
				Integer ival = en.nextElement();
				msg.getOcache().writeint( ival.intValue() );
       			numwritten++;
			}
			for( ; numwritten < 2; numwritten++ )
			{
				msg.getOcache().writeint( 0 );
			}
		}
		msg.getOcache().writeshort( (short) TypeBody );

		//  The second int of TypeBody handles distributions first

		int		wint;
		// No distribution counts as public, and any value other than Public counts as private.
		if( msg.getDist() != null )
		{
    		wint = msg.getDist().compareTo( PUBLIC ) == 0 ? TypeDist_public : TypeDist_private;
		}
		else
			wint = TypeDist_public;

		// Example: public with 3 interaction items gives 0x00030001.
		wint |= msg.getUiIdMax() << 16; // upper half holds the number of
					// interaction items.

		msg.getOcache().writeint( wint );
		msg.getOcache().write( txtcache.getData() );
		txtcache.close();

		//  Meta is done here.
		ArrayList<grammar>	v	= msg.getAppList();
		if( v != null )
		{
            for(Iterator<grammar> it = v.iterator(); it.hasNext(); )
            {
				grammar	g	= it.next();
                // With an after-entry, verb-1 grammars move to it with their source fqid raised by
                // one, and they are not written here.
                if(aftermsg != null && g.getVerb() == 1 )
                {
                    g.setSourceFqid(g.getSourceFqid() +1L);
                    aftermsg.addMeta(g);
                    it.remove();
                    continue;
				}
				msg.getOcache().writeshort( (short) 5 );
				msg.getOcache().writeint( g.getVerb() );
				long sub = g.getSourceFqid();
				// A source of -1 means this entry. Verbs 1 and 4 store their misc value in the
				// source slot instead, and readRecord_ moves it back.
				if( sub == -1 )
					sub = msg.getFqid();
				if( g.getVerb() == 1 || g.getVerb() == 4 )
					sub = g.getMisc();

				msg.getOcache().writelong( sub );
				msg.getOcache().writelong( g.getDOFqid() );
				msg.getOcache().writeshort( g.getDOItemId() );
				// Only verbs 5, 6 and 14 carry an extra int here; the reader expects one for 5, 6,
				// 10 and 14.
				switch( g.getVerb() )
				{
					case 5:
					case 6:
					case 14:
						msg.getOcache().writeint( g.getMisc() );
						break;
				}
			}
		}
		boolean	writeItems	= false;
		int i;
		// The item map is written only when some id differs from its position. Example: ids 0, 2,
		// 1 need a map, while 0, 1, 2 do not.
		for( i = 0; i < msg.getItemMax() && i < msg.getNumItemIds(); i++ )
		{
			if( msg.cvtItemId( i ) != i )
			{
				writeItems	= true;
				break;
			}
		}
		if( writeItems )
		{
			msg.getOcache().writeshort( (short) TypeOfItemId );
			msg.getOcache().writeint( msg.getItemMax() );

			for( i = 0; i < msg.getItemMax(); i++ )
			{
				msg.getOcache().writeshort( msg.cvtItemId( i ) );
			}
			// At least four slots are written, padded with -1, because the reader takes the first
			// four ids from the section's long field.
			for( ; i < 4; i++ )
				msg.getOcache().writeshort( (short) -1 );
		}
		msg.getOcache().writeshort( (short) TypeEOF );
		msg.getOcache().writepad();
 	}

	/**
	 * Overwrites len bytes at pos with x, keeping whitespace bytes, and then restores the file
	 * pointer. The number of bytes is unchanged, so the record keeps its size.
	 */
	private static	void	xout( BufferedRandomAccessFile	fd , long pos , int len )
		throws IOException
	{
		byte[]	b	= new byte[ len ];
		long		curpos	= fd.getFilePointer();
		fd.seek( pos );
		fd.read( b );
		for( int i = 0; i < len; i++ )
			if( !Character.isWhitespace( (char) b[ i ] ) )
				b[i]	= 'x';
		fd.seek( pos );
		fd.write( b );
		fd.seek( curpos );
	}

    /**
     * Decodes body tokens until TextTypeEOF. Text, newline and item start and end tokens build the
     * items, and render tokens go onto the open item, or a new one. A TextTypeInternal token sets
     * isInternal, which makes the next rendering token be skipped. The return value is the sum of
     * the payload lengths from the headers, which readRecord_ stores as the entry size. With
     * excise, text payloads are masked in place.
     */
    private static int cvtfiletotext( BufferedRandomAccessFile Journalf, int readflags, entry msg )
        throws IOException
    {
        boolean nl = false;
        item	thisItem        = null;
        item    lastItem        = null;
        int		pint            = 0;
        boolean		isInternal	= false;

        boolean		convert		= (readflags & APPLY_CONVERSIONS)!=0;
        boolean		inRebuild		= (readflags & APPLY_IN_REBUILD)!=0;
        boolean	onlyitem0	= ((readflags & ONLY_ITEM_0)!=0);
        boolean nostrings   = ((readflags & IGNORE_STRINGS)!=0);
        long fpos=0;
        int datasz = 0;

        // Excise mode applies only when the flags equal EXCISE_ENTRY exactly.
        boolean excise = (readflags == EXCISE_ENTRY);

		while( true )
		{
            int cmd	= servio.readunsignedbyte( Journalf );
			if( cmd == TextTypeEOF )
			{
                // A final open item is kept, and if it is the first item it gets id 0.
                if( thisItem != null )
                {
                    if( msg.getNumItems() == 0 )
                        thisItem.itemId = 0;
                    msg.appendItem( thisItem );
                }
                break;
			}
            int len;
            if( cmd >= 0x80 )
			{
				if( cmd == 0xfe )
				{
                    cmd		= servio.readunsignedbyte( Journalf );
					len	= servio.readint( Journalf );
				}
				else
				{
                    len		= servio.readshort( Journalf );
					cmd		-= 0x80;
				}
			}
			else
			{
                len		= servio.readunsignedbyte( Journalf );
            }
            datasz += len;
            if(excise)
            {
                fpos=Journalf.getFilePointer();
            }
            boolean intercepted = false;
            // With IGNORE_STRINGS, plain-text kinds are skipped by length without decoding, but
            // newlines still split items, so the item count stays right.
            if(nostrings) switch(cmd)
            {
            case TextTypeRaw:
            case TextTypeNL:
            case TextTypeErr:
            case TextTypeTag:
            case TextTypeRawW:
            case TextTypeEmailBody:
            case TextTypeInflator:
                if( thisItem == null )
                {
                    lastItem	= thisItem ;
                    thisItem	= new item( msg );
                }
                if( cmd == TextTypeNL )
                {
                    msg.appendItem( thisItem );
                    thisItem	= new item( msg );
                }
                intercepted = true;
                Journalf.skipBytes(len);
            }
            // Every other payload is first read as a UTF-8 string of len bytes, including kinds
            // that go on to read more strings.
            String	s = intercepted?null:servio.readstringUTF8( Journalf, len );
            if(nostrings && intercepted) continue;
  			switch( cmd )
			{
                case TextTypeRaw:
                    if(thisItem == null )
                    {
                        lastItem	= thisItem ;
                        thisItem	= new item( msg );
                    }
                    thisItem.tokens.add( new tokenText( s ) );
                    if(excise) xout(Journalf,fpos,len);
                    break;
                case TextTypeNL:
                    if(excise) xout(Journalf,fpos,len);
                    if( thisItem == null )
                    {
                        lastItem	= thisItem ;
                        thisItem	= new item( msg );
                    }
                    thisItem.tokens.add( new tokenText( s ) );
                    msg.appendItem( thisItem );
					// With ONLY_ITEM_0, reading stops at the first completed item, and the file
					// pointer is left in the middle of the record.
					if( onlyitem0 )
						return datasz;
					thisItem	= new item( msg );
                    break;
                case TextTypeMark:
                    break;
				case TextTypeErr:
				{
					if( thisItem == null )
					{
       					lastItem	= thisItem ;
     					thisItem	= new item( msg );
					}
					boolean	islocalized	= false;
					// The first character is the localized flag written by dumperr; the rest is
					// the error type.
					if( s.charAt(0) == '1' )
						islocalized	= true;
					String et = s.substring( 1 );
					if(excise) xout(Journalf,fpos,len);
					String rs = dcreadstring(Journalf,excise);
					if( rs.length() == 0 )
						rs	= null;
					String all	= dcreadstring(Journalf,excise);
					thisItem.tokens.add( new tokenErr( islocalized , et , rs , all ) );
					break;
				}
                case TextTypeTag:
					if( thisItem == null )
					{
       					lastItem	= thisItem ;
     					thisItem	= new item( msg );
					}
                    thisItem.tokens.add( new tokenTag( s ) );
                    if(excise) xout(Journalf,fpos,len);
                    break;
				// Outside conversion and internal mode, wrapped text that arrives with no open
				// item joins the previous item instead of starting a new one.
				case TextTypeRawW:
					// Outside conversion, text with no open item joins the previous item.
					if( !convert && !isInternal && thisItem == null && lastItem != null )
					{
						lastItem.tokens.add( new tokenText( s ) );
						break;
					}
                    if(thisItem == null )
                    {
                        lastItem	= thisItem ;
                        thisItem	= new item( msg );
                    }
                    thisItem.tokens.add( new tokenText( s ) );
                    break;
                case TextTypeItemS:
                    thisItem	= new item( msg );
                    break;
                case TextTypeItemE:
                    msg.appendItem( thisItem );
                    lastItem	= thisItem;
                    thisItem	= null;
                    if( onlyitem0 )
                        return datasz;
                    break;
                // The payload is a hex category id. The name is quoted when it contains a space,
                // unless the token is internal, and reclassification is not shown. The category
                // goes on the open item or, if there is none, the last item, which must then
                // exist.
                case TextTypeCat:
                case TextTypeCatOn:
                {
                    pint			= Integer.parseInt( s , 16 );
                    String catstr	= Meta.findSymbol( 1 , msg.getProjectId() , pint );
                    if( !catstr.equals( "reclassification" ) )
                    {
						if( !isInternal && catstr.indexOf( ' ' ) >= 0 )
							catstr	= "\"" + catstr + "\"";

						item	it	= thisItem == null ? lastItem : thisItem;
						if( it.catlist == null )
						   it.catlist	= new Vector<>();
						addcat( msg, it, pint );
						it.tokens.add( new tokenCatOn( catstr , pint ) );
                    }
					isInternal	= false;
                    break;
                }
                case TextTypeURL:
                case TextTypeURLimp:
                    if(excise) xout(Journalf,fpos,len);
                    if( !isInternal )
                    {
                        // A URL met before any item has been completed belongs to the title item.
                        boolean isTitleItem = msg.getNumItems() == 0;
                        boolean isImp = cmd == TextTypeURLimp;
                        if( thisItem == null )
                        {
                            lastItem	= thisItem ;
                            thisItem	= new item( msg );
                        }
                        thisItem.tokens.add( new tokenURL( s, isTitleItem, isImp, null ) );
                    }
                    else
                        isInternal	= false;
                    break;
                case TextTypeURLA:
                {
                    if(excise) xout(Journalf,fpos,len);
                    String s1 = dcreadstring( Journalf, excise );
                    if( !isInternal )
                    {
                        boolean isTitle = msg.getNumItems() == 0;
                        if( thisItem == null )
                        {
                            lastItem	= thisItem ;
                            thisItem	= new item( msg );
                        }
                        thisItem.tokens.add( new tokenURLA( s, s1, isTitle, null ) );
                    }
                    else
                        isInternal	= false;
                    break;
                }
                case TextTypeURLB:
                {
                    if(excise) xout(Journalf,fpos,len);
                    String s1	= dcreadstring( Journalf, excise );
                    String alt	= dcreadstring( Journalf, excise );
                    String src	= dcreadstring( Journalf, excise );
                    String parm	= dcreadstring( Journalf, false );
                    if( !isInternal )
                    {
                        // The parameter string holds width, height and border as four hex digits
                        // each.
                        int w		= Integer.parseInt( parm.substring(0,4), 16 );
                        int h		= Integer.parseInt( parm.substring(4,8), 16 );
                        int border	= Integer.parseInt( parm.substring(8,12), 16 );
                        if( thisItem == null )
                        {
                            lastItem	= thisItem ;
                            thisItem	= new item( msg );
                        }
                        thisItem.tokens.add( new tokenURLB( s, s1, alt, src, w, h, border, null ) );
                    }
                    else
                        isInternal	= false;
                    break;
                }
                case TextTypeImgRef:
                {
                    if(excise) xout(Journalf,fpos,len);
                    String s1	= dcreadstring( Journalf, excise );
                    String parm	= dcreadstring( Journalf, false );
                    int w		= Integer.parseInt( parm.substring(0,4), 16 );
                    int h		= Integer.parseInt( parm.substring(4,8), 16 );
                    int border	= Integer.parseInt( parm.substring(8,12), 16 );
                    long		ment	= -1;
                    int		mid		= 0;
                    String		pj		= null;
                    String		urlstr	= null;
                    HashMap	map		= null;
                    // Longer parameters carry either a + with a four-digit property count,
                    // followed by the property strings and a fresh parameter string, or the
                    // reference text right after the sizes. A reference that does not start with x
                    // has a 16-digit fqid and a 4-digit item id, shown as project, record, @ and
                    // item.
                    if( parm.length() > 14 )
                    {
                        // '+' marks an attached property list before the reference.
                        if( parm.charAt( 12 ) == '+' )
                        {
                            int num = Integer.parseInt( parm.substring(13,17), 16 );
                            map = new HashMap<>();
                            while( num-- > 0 )
                            {
                                String key = dcreadstring( Journalf, excise );
                                String value = dcreadstring( Journalf, excise );
                                map.put( key, value );
                            }
                            parm = dcreadstring( Journalf, excise );
                        }
                        else
                            parm = parm.substring( 12 );
                        if( parm.length() > 1 && parm.charAt( 0 ) != 'x' )
                        {
                            ment	= Long.parseLong( parm.substring(0,16), 16 );
                            mid		= Short.parseShort( parm.substring(16,20), 16 );
                            pj		= Meta.findSymbol( 0 , 0 , entry.projid( ment ) );
                            urlstr	= pj + Integer.toString(entry.recid( ment )) + "@" + Integer.toString( mid );
                        }
                    }
                    if( thisItem == null )
                    {
                        lastItem	= thisItem ;
                        thisItem	= new item( msg );
                    }
                    thisItem.tokens.add( new tokenImg( s, s1, w, h, border, pj, urlstr, ment, mid, map ) );
                    isInternal	= false;
                    break;
                }
                case TextTypeTraction:
                    if( !isInternal )
                    {
                        String lnk = null;
                        int typeid = Integer.parseInt( s.substring(0,4), 16 );
                        int iid = -1;
                        long messid;
                        String pj;
                        String id;
                        // An F at position 4 means this entry; otherwise the hex digits from 4 to
                        // 15 give the fqid.
                        if( s.charAt( 4 ) == 'F' )
                        {
                            messid	= entry.fqid( msg.getProjectId(), msg.getMessageId() );
                            pj		= Meta.findSymbol( 0 , 0 , entry.projid( messid ) );
                            id		= Integer.toString( entry.recid( messid ) );
                        }
                        else
                        {
                            messid	= Long.parseLong( s.substring(4,16), 16 );
                            pj		= Meta.findSymbol( 0 , 0 , entry.projid( messid ) );
                            id		= Integer.toString( entry.recid( messid ) );
                        }
                        String urlstr;
                        // A type-2 reference to this entry gets an empty url. Types other than 0
                        // keep an item id in digits 16 to 19, and their link text starts at 20
                        // instead of 16.
                        if( messid == entry.fqid( msg.getProjectId(), msg.getMessageId() ) && typeid == 2 )
                            urlstr	= "";
                        else
                            urlstr	= pj + id;
                        int sztxt;
                        if( typeid != 0 )
                            sztxt = 20;
                        else
                            sztxt = 16;
                        if( s.length() > sztxt )
                            lnk = s.substring( sztxt );
                        if( typeid != 0 )
                            iid = Integer.parseInt( s.substring(16,20), 16 );
                        if( thisItem == null )
                        {
                            lastItem	= thisItem ;
                            thisItem	= new item( msg );
                        }
                        thisItem.tokens.add( new tokenTractionReference( pj, id, messid, typeid, lnk, urlstr, iid,
                            msg.getNumItems() == 0, null ) );
                    }
                    else
                        isInternal	= false;
                    break;
                case TextTypeTractionV:
                {
                    if(excise) xout(Journalf,fpos,len);
                    String src = dcreadstring( Journalf, excise );
                    String rstext = dcreadstring( Journalf, false );
                    if( !isInternal )
                    {
                        if( thisItem == null )
                        {
                            lastItem	= thisItem ;
                            thisItem	= new item( msg );
                        }
                        thisItem.tokens.add( new tokenTractionView( src, rstext, msg.getNumItems() == 0, null ) );
                    }
                    else
                        isInternal	= false;
                    break;
                }
                case TextTypeCatOff:
                    pint			= Integer.parseInt( s , 16 );
  					if( !isInternal )
					{
					String	catstr	= Meta.findSymbol( 1 , msg.getProjectId() , pint );
					if( catstr.indexOf( ' ' ) >= 0 )
						catstr	= "\"" + catstr + "\"";
                     	if( thisItem == null )
						{
           				    	lastItem	= thisItem ;
         					thisItem	= new item( msg );
						}
						thisItem.tokens.add( new tokenCatOff( catstr ) );
					}
					isInternal	= false;
                    break;
                case TextTypeRel:
					if( !isInternal )
					{
						// Payload layout: 8 hex digits of category id, 16 of source fqid, 16 of
						// target fqid, then the item id.
						pint = (int) servio.dehexify( s.substring(0,8) );
						long		smid	= servio.dehexify( s.substring(8,24) );
						long		dmid	= servio.dehexify( s.substring(24,40) );
						short	eid		= (short) servio.dehexify( s.substring(40) );
						if( thisItem == null )
						{
           					lastItem	= thisItem ;
         					thisItem	= new item( msg );
						}
						boolean		add	=	true;
						if( ignoreBadGrammars && !Meta.checkValidFqid( dmid ) )
							add = false;
                        if( add )
                            thisItem.tokens.add( new tokenRelationship( pint, smid, dmid, eid ) );
                    }
                    else
                  	  isInternal = false;
               		break;
                // The recategorization data is binary and follows the header: subject, item, then
                // the removal ids and the addition ids. It becomes readable text; item 3, for
                // example, is shown as name.03, followed by remove :x and add :y parts.
                case TextTypeRecat:
                {
                	long subj = servio.readlong( Journalf );
					int	sid	= servio.readshort( Journalf );
					StringBuffer desc = new StringBuffer();
					if( subj >= 0 )
					{
						desc.append( Meta.makeEntryName( subj ) );
						if( sid > 0 )
						{
							desc.append( ".0" );
							desc.append( Integer.toString( sid ) );
						}
						else if( sid == -2 )
							desc.append( ".*" );
					}
					int num = servio.readshort( Journalf );
					if( num > 0 )
					{
						while( num-- > 0 )
						{
							int catid = servio.readint( Journalf );
							desc.append( " remove :" );
							desc.append( Meta.findSymbol( 1 , msg.getProjectId() , catid ) );
						}
					}
					num = servio.readshort( Journalf );
					if( num > 0 )
					{
						while( num-- > 0 )
						{
							int catid = servio.readint( Journalf );
							desc.append( " add :" );
							desc.append( Meta.findSymbol( 1 , msg.getProjectId() , catid ) );
						}
					}
  					if( !isInternal )
					{
						if( thisItem == null )
						{
           					lastItem	= thisItem ;
							thisItem	= new item( msg );
						}
						thisItem.tokens.add( new tokenRecat( desc.toString() ) );
                    }
                    if(isInternal)
                    	isInternal = false;
                    break;
                }
                // All ranges go into one description, and the token is added after the last range,
                // so an empty list adds no token.
                case TextTypeSumm:
                {
					int num = servio.readshort( Journalf );
					StringBuffer desc = new StringBuffer();
					grammar g = null;
                    while( num-- > 0 )
					{
						int	type	= servio.readshort( Journalf );
						if( type == 1 )
						{
							String s1 = dcreadstring( Journalf, false );
							desc.append( ' ' );
							desc.append( s1 );
						}
						else if( type == 2 )
						{
							String s1 = dcreadstring( Journalf, false );
							String s2 = dcreadstring( Journalf, false );
							desc.append( ' ' );
							desc.append( s1 );
							desc.append( '-' );
							desc.append( s2 );
						}
						else if( type == 3 )
						{
							long ls1 = servio.readlong( Journalf );
							servio.readlong( Journalf );
							desc.append( ' ' );
							desc.append( Meta.makeEntryName( ls1 ) );
						}
						else if( type == 4 )
						{
							long ls1 = servio.readlong( Journalf );
							long ls2 = servio.readlong( Journalf );
							desc.append( ' ' );
							desc.append( Meta.makeEntryName( ls1 ) );
							desc.append( '-' );
							desc.append( Meta.makeEntryName( ls2 ) );
						}
  						if( !isInternal && num == 0 )
						{
                     	   	if( thisItem == null )
							{
           				    	lastItem	= thisItem ;
         						thisItem	= new item( msg );
							}
							thisItem.tokens.add( new tokenSumm( desc.toString() ) );
                    	}
                    }
                    if(isInternal)
                    	isInternal = false;
					break;
                }
                // The two longs after the text are read only to move past them.
                case TextTypeEffectivity:
                {
                    String		projstr	= s;
          			String		text	= dcreadstring( Journalf, false );
                    servio.readlong( Journalf );
                    servio.readlong( Journalf );
 					if( !isInternal )
                    {
						if( thisItem == null )
						{
           				    	lastItem	= thisItem ;
         					thisItem	= new item( msg );
						}
						thisItem.tokens.add( new tokenEffectivity( text ) );
                    }
                    else
                    	isInternal = false;
                    break;
                }
                case TextTypeAdmin:
					if( thisItem == null )
					{
       					lastItem	= thisItem ;
     					thisItem	= new item( msg );
					}
                    break;
                case TextTypeEmailHeader:
                {
					if( thisItem == null )
					{
           					lastItem	= thisItem ;
         					thisItem	= new item( msg );
					}
					int num = servio.readshort( Journalf );
					while( num-- > 0 )
					{
						// With excise, every header except Message-ID (in any case) is read again
						// in masking mode, so only the message id survives.
						long	fpos1	= Journalf.getFilePointer();
						String s1	= dcreadstring( Journalf, false );
						// On excise, every header except the message id is blanked.
						if( excise && !s1.toLowerCase().startsWith( "message-id:" ) )
						  {
						     Journalf.seek( fpos1 );
						     s1	= dcreadstring( Journalf, excise );
						  }
						msg.addEmailHeader( s1 );
					}
					break;
                }
                case TextTypeEmailBody:
					if( thisItem == null )
					{
           					lastItem	= thisItem ;
         					thisItem	= new item( msg );
					}
					msg.setEmailBody( s );
                    break;
				case TextTypeInflator:
					if( thisItem == null )
					{
       					lastItem	= thisItem ;
     					thisItem	= new item( msg );
					}
					thisItem.inflator = s;
					break;
                case TextTypeInternal:
					if( thisItem == null )
					{
            			lastItem	= thisItem ;
         				thisItem	= new item( msg );
					}
					if( thisItem.uiRS == null )
						thisItem.uiRS	= new Vector<>();
					thisItem.uiRS.addElement( s );
                    isInternal	= true;
                    break;
                case TextTypeEntryProperties:
					msg.setProperties( s );
                    break;
               // A configured token may be turned into a media token; getTokenFromConfiguredToken
               // decides which.
               case TextTypeConfigureToken:
               {
					if( thisItem == null )
					{
       					lastItem	= thisItem ;
     					thisItem	= new item( msg );
					}
					String name = s;
					String rstext = dcreadstring( Journalf, excise );
					int num = servio.readshort( Journalf );
					HashMap<String, String> map;
					if( num == -1 )
                        map = null;
					else
					{
                        map = new HashMap<String, String>();
						while( num-- > 0 )
						{
							String key = dcreadstring( Journalf, excise );
       						String value = dcreadstring( Journalf, excise );
       						map.put( key, value );
						}
					}
					thisItem.tokens.add( getTokenFromConfiguredToken( msg, rstext, name, map, inRebuild ) );
					break;
               }
                // Decodes the packed operation: 4 hex digits of operation, 16 of target name id,
                // then the name; the new name follows as a string when bit 0x14 is set.
                case TextTypeWikiLinkOp:
  					if( !isInternal )
					{
						pagenamehistory pn = new pagenamehistory();
						pn.operation = Short.parseShort( s.substring( 0, 4 ), 16 );
						pn.targetNameId = servio.dehexify( s.substring(4,20) );
						pn.name = s.substring(20);
						pn.opDate = msg.getMsgDate();
						pn.fqid  = msg.getFqid();
						if( (pn.operation&0x14)!=0 ) {
							pn.newname	= dcreadstring( Journalf, false );
						}
						msg.addnameop( pn );
					}
                    break;
                // The payload starts with a two-digit link type and a four-digit property count;
                // an F at position 2 means there are no properties, matching the -1 that dumptype
                // writes. The first string after the properties is the link target, masked on
                // excise except for wiki links.
                case TextTypeLink:
                {
                	int		ltype	= Integer.parseInt( s.substring(0,2), 16 );
                	int nump		= Integer.parseInt( s.substring(2,6), 16 );
                    if( s.charAt( 2 ) == 'F' )
					  nump	= -1;
					HashMap		map	= null;
					ItemToken		tok	= null;
					if( nump > 0 )
					{
						map = new HashMap<>();
						while( nump-- > 0 )
						{
							String key = dcreadstring( Journalf, excise );
           					String value = dcreadstring( Journalf, excise );
           					map.put( key, value );
						}
					}

					String lurl = dcreadstring( Journalf, (ltype == TextTypeWikiLink ? false : excise) );
					boolean isTitleItem = msg.getNumItems() == 0;
					switch( ltype )
					{
						case TextTypeURL:
						case TextTypeURLimp:
							if( !isInternal )
                                tok = new tokenURL( lurl, isTitleItem, ltype == TextTypeURLimp, map );
                            break;
						case TextTypeURLA:
						{
							String s1	= dcreadstring( Journalf, excise );
							if( !isInternal )
								tok = new tokenURLA( lurl, s1, isTitleItem, map );
	                        break;
						}
                      	case TextTypeURLB:
                      	{
                        	String parm	= s.substring( 6 );
							String s1	= dcreadstring( Journalf, excise );
							String alt	= dcreadstring( Journalf, excise );
							String src	= dcreadstring( Journalf, excise );
							if( !isInternal )
                            {
								int w		= Integer.parseInt( parm.substring(0,4), 16 );
								int h		= Integer.parseInt( parm.substring(4,8), 16 );
								int border	= Integer.parseInt( parm.substring(8,12), 16 );
								tok = new tokenURLB( lurl, s1, alt, src, w, h, border, null );
							}
							break;
                      	}
						case TextTypeImgRef:
						{
							String parm		= s.substring( 6 );
							dcreadstring( Journalf, excise );
							String alt			= dcreadstring( Journalf, excise );
							String src			= dcreadstring( Journalf, excise );
							// A parameter that starts with x produces no token; the three strings
							// before it have still been consumed.
							if( parm.charAt( 0 ) != 'x' )
       						{
							int w		= Integer.parseInt( parm.substring(0,4), 16 );
							int h		= Integer.parseInt( parm.substring(4,8), 16 );
							int border	= Integer.parseInt( parm.substring(8,12), 16 );
							long			ment	= -1;
							int		mid		= 0;
							String			pj		= null;
							String	 		urlstr	= null;
							if( parm.length() > 14 )
							{
								parm	= parm.substring(12);
       						ment	= Long.parseLong( parm.substring(0,16), 16 );
       						mid		= Short.parseShort( parm.substring(16,20), 16 );
       						pj		= Meta.findSymbol( 0 , 0 , entry.projid( ment ) );
       						StringBuilder urlstrb = new StringBuilder();
       						// References to the same entry keep only the item part.
       						if( inRebuild || !msg.isSameEntryAs( ment ) )
       						{
       							urlstrb.append( pj );
       							urlstrb.append( Integer.toString( entry.recid( ment ) ) );
       						}
       						urlstrb.append( "@" );
       						urlstrb.append( Integer.toString( mid ) );
       						urlstr	= urlstrb.toString();
      					}
                        	if(!isInternal)
                                tok = new tokenImg( alt, src, w , h , border, pj, urlstr, ment, mid, map );
					}
							break;
						}
						case TextTypeTraction:
						{
                             	String parm	= s.substring(6);
   							if( !isInternal )
							{
								if( lurl.length() == 0 )
									lurl = null;
								long		messid	= servio.dehexify( parm.substring(0,16) );
								int	 typeii	= (int)servio.dehexify( parm.substring(16,20) );
								int	iid			= (int)servio.dehexify( parm.substring(20,24) );
								// A negative fqid stands for this entry, and type-1 references
								// drop their item id.
								if( messid < 0 )
									messid	= msg.getFqid();
								if( typeii == 1 )
									iid	= -1;
								String pj		= Meta.findSymbol( 0 , 0 , entry.projid( messid ) );
								String id	= Integer.toString( entry.recid( messid ) );
								String urlstr;
								if( messid == msg.getFqid() && typeii == 2 )
									urlstr	= "";
								else
									urlstr	= pj + id ;

                           		tok = new tokenTractionReference( pj, id, messid, typeii, lurl, urlstr, iid, isTitleItem , map );
			  				}
                            break;
						}
                      	case TextTypeTractionV:
                      	{
   							String rstext = dcreadstring( Journalf, false );
   							if( !isInternal )
                                tok = new tokenTractionView( lurl, rstext, isTitleItem, map );
	                        break;
                      	}
                        case TextTypeWikiLink:
                        {
                            String rstext = dcreadstring( Journalf, false );
                            short projid  = (short)servio.dehexify( s.substring(6) );
							boolean	implied	= false;
                            // -2 marks a link with no project named. It resolves to this entry's
                            // project and the token is flagged as implied.
                            if( projid == -2 )
							{
								implied = true;
								projid	= msg.getProjectId();
							}
                            if( !isInternal )
							{
								pagenamehistory pn = new pagenamehistory();
								pn.opDate = msg.getMsgDate();
								pn.fqid = msg.getFqid();
								pn.operation = 8;
								pn.targetNameId = pagenamehistory.idfromidx( projid, -1 );
								pn.name = lurl;
								msg.addwikilink( pn );
                       				     tok = new tokenWikiLink( rstext, lurl, isTitleItem,
								projid, msg.getFqid(), implied, map );
							}
                            break;
                        }
                        case TextTypeTractionU:
                        {
                            String parm = s.substring( 4 );
                            int targetUserId = (int)servio.dehexify( parm );
                            String rstext = dcreadstring( Journalf, false );
                            if( !isInternal )
                                tok = new tokenTractionUser( lurl, rstext, isTitleItem, map,
                                    atoms().getUser( targetUserId ) );
                            break;
                        }
						default:
							System.err.println( "??" );
					}
					if( !isInternal )
					{
						if( tok != null )
						{
                     	   if( thisItem == null )
							{
           				    	lastItem	= thisItem ;
         						thisItem	= new item( msg );
							}
							thisItem.tokens.add( tok );
                    }
                    }
                    else
                      isInternal	= false;
                    break;
                }
                case TextTypeGrammar:
                    if( !isInternal )
                    {
                    }
                    else
                      isInternal	= false;
                    break;
                case TextTypeParsedConfig:
                {
					if( thisItem == null )
					{
           					lastItem	= thisItem ;
         					thisItem	= new item( msg );
					}
                    String rstext = s;
					HashMap<String, String> map = null;
					String mname = null;
					TsiDbTractionId mattach = null;
					String msrc = null;
					TsiDbTractionId mpattach = null;
					String mpsrc = null;
					int szx = -1;
					int szy = -1;

					// Reads typed values until ParseTypeEOF. A property is a key followed by a
					// value whose own type and destination bytes are skipped. An attachment is an
					// fqid and then, after skipped type and destination bytes, an item id.
					while( (cmd=servio.readunsignedbyte(Journalf)) != ParseTypeEOF )
					{
						int dest=servio.readunsignedbyte(Journalf);
						String param = null;
						long lval = 0;
						long lvalminor = 0;
						switch( cmd )
						{
							case ParseTypeLong:
								lval=servio.readlong(Journalf);
								break;
							case ParseTypeStr:
								param = dcreadstring( Journalf, excise );
								break;
							default:
								System.err.println("Unknown ParseType");
						}

						switch( dest )
						{
							case ParseDestOp:
								mname = param;
								break;
							case ParseDestSizeX:
								szx = (int) lval;
								break;
							case ParseDestSizeY:
								szy = (int) lval;
								break;
							case ParseDestSizeZ:
								break;
							case ParseDestProp:
								if( map == null )
									map = new HashMap<>();
								// skip the type and destination bytes of the value
								servio.readunsignedbyte(Journalf);
								servio.readunsignedbyte(Journalf);
								map.put( param, dcreadstring( Journalf, excise ) );
								break;
							case ParseDestSrc:
								msrc = param;
								break;
							case ParseDestAttach:
								servio.readunsignedbyte(Journalf);
								servio.readunsignedbyte(Journalf);
								lvalminor = servio.readlong( Journalf );
								mattach = atoms().getAttachmentId( lval, (int)lvalminor );
								break;
							case ParseDestpSrc:
								mpsrc = param;
								break;
							case ParseDestpAttach:
								servio.readunsignedbyte(Journalf);
								servio.readunsignedbyte(Journalf);
								lvalminor = servio.readlong( Journalf );
								mpattach = atoms().getAttachmentId( lval, (int)lvalminor );
								break;
							default:
								System.err.println("Unknown ParseDest");
								break;
						}
					}
					thisItem.tokens.add( new tokenMedia( rstext, mname, map, mattach, msrc, mpattach, mpsrc, szx, szy ) );
                    break;
                }
                case TextTypeOpaqueType:
                    msg.setEntryTypeString( s );
                    break;
				default:
					Debug.err.println( "Unknown tag in text field" );
					break;
			}
		}
		return datasz;
	}

	/**
	 * Outside a rebuild, a configured token that has properties, a URL context and an HTML
	 * renderer of type MediaForHtml becomes a tokenMedia. A copy of the context URL is pointed at
	 * this entry, the properties are converted by MediaTokenMigration, and attachments become
	 * absolute ids. In every other case a plain tokenConfigured is returned.
	 */
	private static ItemToken getTokenFromConfiguredToken(entry msg, String rstext,
		String name, HashMap<String, String> map, boolean inRebuild)
	{
		if (!inRebuild && (map != null)
			&& (ConfigurationManager.getTokenFactory().getSet("html", null
            ).getRenderer(name) instanceof MediaForHtml)
			&& (msg.context != null) && (msg.context.getUrlspec() != null))
		{
			URLspec workUrl = msg.context.getUrlspec().copy();
			TsiDbTractionId id = msg.getTractionId();
			workUrl.setProj(id.getProject().getName());
			workUrl.setRec(String.valueOf(id.getEntry()));
			RsMediaData data = MediaTokenMigration.fromOldTokenProperties(map, workUrl);
			return new tokenMedia(MediaTokenMigration.newRs(name, data, map), name, map,
				(data.attach == null)
					? null
					: data.attach.getAbsoluteTractionId(id, atoms()),
				data.src,
				(data.previewAttach == null)
					? null
					: data.previewAttach.getAbsoluteTractionId(id, atoms()),
				data.previewSrc,
				data.width, data.height);
		}
		else
		{
			return new tokenConfigured(rstext, name, map);
		}
	}

    /**
     * Opens a write handle and reads the entry with flag 18 (APPLY_CONVERSIONS and
     * APPLY_IN_REBUILD). It removes the entry from fulltext, logging a failure, then reads it
     * again with EXCISE_ENTRY so its strings are masked in place. Finally it drops the entry from
     * Meta's cache and flushes fulltext. The handle is closed in all cases.
     */
    private static synchronized void exciseRecord(entry msg, JournalRequest_ jreq)
     throws IOException,EntryOutOfRangeException
    {
        dbdriver Journalf	= iodriver.getJournalFd(true);
        try {
            long	mfqid	= msg.getFqid();
    		entry	omsg	= entry.getEntry( mfqid , 18 , null );
    		omsg.setParam( Journalf, null );
            switch( msg.getRequest( ) )
            {
            	default:
					try {
						if(Ftsearch != null)
							Ftsearch.remove( jreq, omsg );
					}
					catch( RuntimeException e )
					{
						Debug.logError(e, "Failed to remove " + msg + " from the fulltext index on excise");
					}
					readRecord( omsg, Journalf, EXCISE_ENTRY, null );
					Meta.removeCachedFqid( mfqid );
                    if(Ftsearch != null)
                    Ftsearch.flush(true);
				}
		}
		finally
		{
	  		Journalf.close();
		}
	}

    /**
     * With APPLY_CONVERSIONS, a cached copy is returned unless the cache holds only item 0 (flag
     * 0x20) and the full entry was asked for. Otherwise the record is read from jf, or from a
     * handle opened here and closed afterwards. An entry with a message id is first positioned at
     * its journal position, while a negative id reads from the handle's current position. Range
     * errors are rethrown as TractionRuntimeException.
     */
    public static entry readRecord( entry msg, dbdriver jf, int readflags, daterange sr )
        throws IOException
    {
        dbdriver useJf = null;
        try
        {
        	if( msg.getMessageId() >= 0 )
    		{
    		// only deal with cache when loading
    			entry tmpent;
    			boolean convert	= (readflags & APPLY_CONVERSIONS)!=0;
    			  // load with categories
    			boolean applycat	= ( readflags & APPLY_RECATS)!=0;
    			boolean onlyitem0	= ( readflags & ONLY_ITEM_0)!=0;

      			if( convert  && (tmpent = msg.getCache()) != null ) {
   					boolean cacheok	= true;
   					if( (tmpent.getflags() & 0x20) != 0 )
   					{
						if( onlyitem0 == false ) // don't buffer this.
   					  	  cacheok	= false;
   					}
   					if( cacheok ) {
   						msg.copyInto( tmpent );
   						if( applycat )
      						Meta.applyRecats( msg, sr );
						return msg;
   					}
				}
        	}
        	useJf = jf == null ? iodriver.getJournalFd(false) : jf;
        	if( msg.getMessageId() >= 0 )
        	    useJf.setPos(msg.getJournalPosition());



        	long meter = Meter.journalDbReadRecord.start();
        	try {
        	    readRecord_( msg, readflags, sr, useJf );

                return msg;
            }
    		finally
    		{
    			Meter.journalDbReadRecord.end(meter);
    		}
        }
        catch( EntryOutOfRangeException e )
        {
        	throw new TractionRuntimeException( e );
        }
        finally
        {
            if (jf == null && useJf != null) FileUtil.close(useJf);
        }
    }

	/**
	 * Reads the header and hands admin records (id -1) to Meta.load, returning null for them. It
	 * then loops over tag, int and long sections until tag -1. The body section decodes the text
	 * and merges the header categories into item 0. Afterwards each item gets its id from the item
	 * map, unmapped items get new ids, and every item after the first gets a [[0n]] marker token.
	 * Converted reads are cached and recategorizations applied.
	 */
	private static final entry readRecord_( entry msg, int readflags, daterange sr, dbdriver Journalf ) throws IOException, EntryOutOfRangeException
	{
        boolean convert	= (readflags & APPLY_CONVERSIONS)!=0;
        boolean xmlconvert	= (readflags & APPLY_IN_REBUILD)!=0;
        boolean correct	= (readflags & APPLY_CORRECTIONS)!=0;
        boolean applycat	= ( readflags & APPLY_RECATS)!=0;
        boolean ignorebody	= ( readflags & IGNORE_BODYTEXT)!=0;
        boolean	nostrings	= ( readflags & IGNORE_STRINGS)!=0;
		boolean	onlyitem0	= ( readflags & ONLY_ITEM_0)!=0;

        msg.setProjectId( servio.readshort( Journalf.baf ) );
        msg.setMessageId( servio.readint( Journalf.baf ) );
        msg.setMsgDate( new java.util.Date( servio.readlong( Journalf.baf )) );
        msg.setUserId( servio.readint( Journalf.baf ) );
        msg.setRequest( 0 );
        msg.setRefId( 0 );

        if( msg.getMessageId() == -1 )
        {
            Meta.load( Journalf.baf, msg );
            return null;
        }

        Vector	catv	= new Vector<>();
        readLoop:
        while( true )
        {
            int tag	= servio.readshort( Journalf.baf );
            if( tag == -1 )
            {
                // At the end tag the padding is skipped, and the item map grows to cover every
                // item, with each new slot mapped to itself.
                Journalf.baf.skipBytes( servio.szpad() );
                int sz = msg.getNumItems();
                if( msg.getItemMax() < sz )
                {
                    msg.resizeItem( sz );
                    for( int i = msg.getItemMax(); i < sz; i++ )
                        msg.setItemId( i, i );
                    msg.setItemMax( sz );
                }
                break;
            }
            int index	= servio.readint( Journalf.baf);
            long off	= servio.readlong( Journalf.baf);
            switch( tag )
            {
            	case TypeOfMsg:
                    msg.setRequest( index );
                    msg.setRefId( (int) off );
                    break;
                case TypeCategory:
                    for( int i = 0; i < index; i++ )
                    {
                        int catid;
                        if( i < 2 )
                        {
                            // The first two category ids share the long: high 32 bits first, then
                            // low 32 bits. Example: off 0x0000000700000009 with a count of 2 gives
                            // 7 and 9.
                            if( i == 0 ) catid	= (int) ( off >> 32 );
                            else         catid	= (int) ( off & 0xffffffff );
                        }
                        else
                        {
                            catid	= servio.readint( Journalf.baf );
                        }
                        catv.addElement( new  Integer( catid ) );
                    }
                    break;
                case TypeOfMeta:
                {
					long do0     = servio.readlong( Journalf.baf );
					short item_id = (short) servio.readshort( Journalf.baf );
					int do1      = 0;
					// Verbs 6, 5, 10 and 14 carry an extra int. Verbs 1 and 4 hold the misc value
					// in the source slot, so it is moved back, the source becomes this entry, and
					// an item of -1 is read as 0.
					if( index == 6 || index == 5 || index == 10 || index == 14 )
						do1	= servio.readint( Journalf.baf );
					else if( index == 1 || index == 4 )
					{
						do1		= (int) off;
						off		= msg.getFqid();
						if( item_id == -1 )
							item_id	= 0;
					}
					grammar g	= new grammar( off, (short) -1,
						(short) index, do0, item_id , do1);
					boolean add	= true;
					// Verb-10 grammars are read past but not attached.
					if( index == 10 )
						add		= false;
            		if( ignoreBadGrammars ) {
            		    if(!Meta.checkValidFqid(do0))
            		        add = false;
            		}
					// Indexes above 32 are logged and dropped.
					if( index > 32 ) {
                         System.out.println( "Id " + Integer.toString( msg.getMessageId()  ) +
								" index = " + Integer.toString( index ) );
						break;
					}
					if( add )
						msg.addMeta( g );
                    break;
                }

                case TypeOfItemId:
                    msg.setItemMax( index );
                    msg.resizeItem( index );
                    // The first four ids come from the long, highest 16 bits first, and the rest
                    // follow as shorts. Example: off 0x0000000200010003 gives ids 0, 2, 1 and 3.
                    for( int i = 0; i < index; i++ )
                    {
                        if( i < 4 )
                            msg.setItemId( i, (int) ((off >> (3-i)*16)&0xffff ) );
                        else
                            msg.setItemId( i, servio.readshort( Journalf.baf ) );
                    }
                    break;
                // IGNORE_BODYTEXT returns right after the distribution is set, with no items read.
                case TypeBody:
                    msg.setUiIdMax(index >> 16 );
                    if( (index & 0xffff) == 1 )
                        msg.setDist( PUBLIC );
                    else
                        msg.setDist( PRIVATE );
                    if( ignorebody )
                    	return msg;

                    msg.setSize( cvtfiletotext( Journalf.baf, readflags, msg ) );

                    // Except on excise, item 0 is created if needed and receives the header
                    // categories, merged without duplicates when the body already set some.
                    if( readflags != EXCISE_ENTRY ) {
                      if(msg.getNumItems() == 0 || msg.getSizeNumItems() == 0) {
                         msg.appendItemRaw( new item(msg) );
                      }
                      item newv = msg.getRawItemAt( 0 );
                      if( newv.catlist == null )
                        newv.catlist	= catv;
                      else {
                        for( Enumeration	en = catv.elements(); en.hasMoreElements(); )
                        {
                            Integer	iobj	= (Integer) en.nextElement();
                            addcat( msg, newv, iobj );
                        }
                      }

			if( onlyitem0 )
				break readLoop;
                    }
                    Journalf.baf.skipBytes( servio.szpad() );
                    break;
                default:
                    Debug.err.println( "Bad token" );
                    break;
            }
        }
        int	num	= msg.getItemMax();
        int sz = msg.getSizeNumItems();
        item oldit = null;
        for( int i = 0; i < sz; i++ )
        {
            // Fix the item_id of each item.
			item it = msg.getItemAt( i );
            int	j;
            // Finds the highest map slot that holds i. An unmapped position gets the next free id,
            // and the map grows by one.
            for( j = num; j >= 0 && msg.cvtItemId(j) != i; j-- )
                ;
            if( j != -1 )
            {
                it.itemId	= (short) j;
            }
            else{
                it.itemId	= (short) (num++);
                msg.resizeItem( num );
                msg.setItemMax( num );
                msg.setItemId( it.itemId , i );
			}
            // Items after the first start with a marker token carrying their id; item id 3, for
            // example, gives [[03]].
            if( i != 0 )
            {
				StringBuffer ns = new StringBuffer();
				ns.append( "[[0" );
				ns.append( Integer.toString( it.itemId ) );
				ns.append( "]]" );
				it.tokens.insertElementAt( new tokenMarker( ns.toString() ), 0 );
            }
			oldit = it;
        }
        // Only converted reads done outside a rebuild and outside IGNORE_STRINGS are cached; a
        // clone of the entry is stored.
        if( convert && !(xmlconvert || nostrings) )
        {
			try{
                entry tmpent;
                Meta.setMetaCache(msg.getFqid(), tmpent = (entry) msg.clone() );
                msg.copyInto(tmpent);
			}catch(CloneNotSupportedException exeab)
			{
			}
        }
        // Recategorizations are not applied to item-0-only reads.
        if( applycat && !onlyitem0 )
        	Meta.applyRecats( msg, sr );
        return msg;
	}

	/**
	 * Reads the creation details from the journal's first record, an admin record (project -1, id
	 * -1) whose body starts with a zero short and a length short, followed by typed strings 1 to 6
	 * up to TextTypeEOF. A missing or different first record leaves every detail null, and the
	 * nulls are still passed to the journal info. Both handles are closed in the finally block.
	 */
	public static void loadJournal(TsiDbJournalInfo ji) throws IOException {

	  dbdriver sfio = ji.createIODriver();
	  final dbdriver jfio = sfio.getJournalFd(false);

  	  String licenseID = null;
      String ownerKey = null;
      String displayName = null;
      String journalFormatVer = null;
      String tractionVer = null;
      Date createDate = null;
      String createUser = null;

	  try {
	  // seekNextEntry returns a negative value for an empty journal, so nothing is read.
	  if( jfio != null && jfio.seekNextEntry(0, jfio.baf.length()) >= 0 )
	  {
	    jfio.setPos(0);
	    BufferedRandomAccessFile jf = jfio.baf;
	    if( servio.readshort( jf ) != -1 ) {
	      jfio.close();
	      return;
	    }
	    if( servio.readint( jf ) != -1 ) {
	      jfio.close();
	      return;
	    }
	    createDate = new Date( servio.readlong( jf ) );
	    servio.readint( jf );
	    jf.skipBytes( servio.szpad() );
	    if( servio.readshort( jf ) != 0 ) {
	      jfio.close();
	      return;
	    }
	    servio.readshort( jf );
	    boolean lp = true;
	    while( true )
	    {
	      int cmd = servio.readunsignedbyte( jf );
	      if( cmd == TextTypeEOF ) {
	        jfio.close();
	        break;
	      }
	      int len;
	      if( cmd >= 0x80 )
	      {
	        if( cmd == 0xfe )
	        {
	          cmd	= servio.readunsignedbyte( jf );
	          len	= servio.readint( jf );
	        }
	        else
	        {
	          len	= servio.readshort( jf );
	          cmd	-= 0x80;
	        }
	      }
	      else
	      {
	        len	= servio.readunsignedbyte( jf );
	      }
	      switch( cmd )
	      {
	        case 1:
	          licenseID = servio.readstringUTF8( jf, len );
	          break;
	        case 2:
	          ownerKey = servio.readstringUTF8( jf, len );
	          break;
	        case 3:
	          displayName = servio.readstringUTF8( jf, len );
	          break;
	        case 4:
	          journalFormatVer = servio.readstringUTF8( jf, len );
	          break;
	        case 5:
	          tractionVer = servio.readstringUTF8( jf, len );
	          break;
	        case 6:
	          createUser = servio.readstringUTF8( jf, len );
	          break;
	        default:
	          Debug.err.println( "Error reading journal header in adminread!" );
	          break;
	      }
	    }
	  }
	  } finally {
	    if( jfio != null ) jfio.close();
	    sfio.close();
	  }
	  ji.setCreationDetailsOnLoadOrCreate(licenseID, ownerKey, displayName, journalFormatVer, tractionVer,
	      createDate, createUser);
	}

    /**
     * Builds the header that loadJournal reads. The creation strings get type codes 1 to 6, null
     * ones are left out, and TextTypeEOF follows. The result is wrapped in a new buffer behind a
     * zero short and its byte length. The passed buffer is closed and the new one returned.
     */
    protected static servio createJournal(servio newsb, TsiDbJournalInfo ji)
    {
    	JournalInfo.CreationDetails details = ji.getCreationDetails();
        String licenseID = details.getLicenseId();
        if (licenseID != null) outtxt(newsb, licenseID, 1);
        String ownerKey = details.getOwnerKey();
        if (ownerKey != null) outtxt(newsb, ownerKey, 2);
        String displayName = details.getDisplayName();
        if (displayName != null) outtxt(newsb, displayName, 3);
        String journalFormatVer = details.getJournalFormatVersion();
        if (journalFormatVer !=null) outtxt(newsb, journalFormatVer, 4);
        String tractionVer = details.getTractionVersion();
        if (tractionVer != null) outtxt(newsb, tractionVer, 5);
        String createUser = details.getUserName();
        if (createUser != null) outtxt(newsb, createUser, 6);
        newsb.writebyte((byte)tsiDb.TextTypeEOF);
        byte[] b = newsb.getData();
        newsb.close();

        newsb		= new servio();
        //  Header information first.
        newsb.writeshort( (short) 0 );
        newsb.writeshort( (short)b.length );
        newsb.write( b );
        return(newsb);
	}

    /**
     * Creates the journal file through the driver and writes the header as its first admin record.
     * The creating user's id is used when a user is named; otherwise the id is -1.
     */
    public static void createJournal(TsiDbJournalInfo ji) throws IOException {
        int userid = -1;              // Default to no userid
        servio sb = tsiDb.createJournal(new servio(), ji);
        dbdriver jf = iodriver.createJournal(ji.getPath());
        JournalInfo.CreationDetails details = ji.getCreationDetails();
        String createUser = details.getUserName();
        if (createUser != null) {
          userid = Passwd.getUserId(createUser);
        }
        appendAdmin(jf, userid, details.getDate(), sb);
        jf.close();
    }


}
