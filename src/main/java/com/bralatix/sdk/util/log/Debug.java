package com.bralatix.sdk.util.log;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ConcernLevel;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 *  Logging and debugging utility methods and singletons. Provides:
 *  <ul>
 *   <li> Multiple named debug streams
 *   <li> Logging to the activity log and the debug log
 *   <li> Standard formats for fatal, severe, error, warning, info, debug and trace messages
 *  </ul>
 *
 *  One of {@link #initForService()} or {@link #initForOtherProcess()} must be called
 *  before the loggers and debug streams are usable.
 */
public final class Debug {
  private static final String MESSAGE_STATIC_INITIALIZER_ERROR = "Exception in static initializer";
  /**
   * UNSET means the global debug switch has never been set, so resetLogDebugStatus leaves the tees
   * alone.
   */
  private enum LogDebugStatus { UNSET, ON, OFF }
  private static LogDebugStatus logDebug = LogDebugStatus.UNSET;

  public static final PrintWriter sysErrPrintWriter =
      IOUtil.getFlushInsteadOfClosePrintWriter(new OutputStreamWriter(System.err, StandardCharsets.UTF_8));

  public static volatile TeeLogWriter teeout;

  public static volatile TeeLogWriter teeerr;

  public static volatile TeeLogWriter teelog;

  public static volatile PrintWriter err;
  // duplicates teelog
  public static volatile PrintWriter log;
  public static volatile PrintWriter stats;
  public static volatile PrintWriter w3c;
  public static final String W3C = "w3c";
  public static volatile PrintWriter usercreation;
  public static final String USERCREATION = "usercreation";

  public static final DebugWriter action      = DebugWriter.create("action", "execution and display of actions");
  public static final DebugWriter atoms       = DebugWriter.create("atoms", "atom objects for the SDK implementation");
  public static final DebugWriter auth        = DebugWriter.create("auth", "user authentication, permissions checking");
  public static final DebugWriter background  = DebugWriter.create("background", "background tasks (task processors, daemons, etc.)");
  public static final DebugWriter cache       = DebugWriter.create("cache", "cache hits, misses, loads, stores");
  public static final DebugWriter config      = DebugWriter.create("config", "server configuration and startup");
  public static final DebugWriter comments    = DebugWriter.create("comments", "Turning on this error stream will disable comment display");
  public static final DebugWriter daemon      = DebugWriter.create("daemon", "daemon task processing");
  public static final DebugWriter db          = DebugWriter.create("db", "General Database output");
  public static final DebugWriter digest      = DebugWriter.create("digest", "sending of digests");
  public static final DebugWriter drafts      = DebugWriter.create("drafts", "Private drafts");
  public static final DebugWriter edit        = DebugWriter.create("edit", "article creation and editing");
  public static final DebugWriter encoding    = DebugWriter.create("encoding", "character encoding platform differences.");
  public static final DebugWriter entry       = DebugWriter.create("entry", "entry properties, etc.");
  public static final DebugWriter entryfilter = DebugWriter.create("entryfilter", "Entry Filter Processing");
  public static final DebugWriter erase       = DebugWriter.create("erase", "erasing entries");
  public static final DebugWriter eval        = DebugWriter.create("eval", "search evaluator");
  public static final DebugWriter event       = DebugWriter.create("event", "a) used to debug listeners, b) enables listeners to be run via URLs");
  public static final DebugWriter explain     = DebugWriter.create("explain", "details of query execution strategies");
  public static final DebugWriter extidentity = DebugWriter.create("extidentity", "lookups/queries to external identity services (LDAP, ActiveDirectory, etc.), management of associated security principals");
  public static final DebugWriter extsearch   = DebugWriter.create("extsearch", "External search engine indexing and querying");
  public static final DebugWriter export      = DebugWriter.create("export", "export operations (PDF, WordML, etc.)");
  public static final DebugWriter feed        = DebugWriter.create("feed", "RSS/Atom Feed Parsing");
  public static final DebugWriter file        = DebugWriter.create("file", "static JS/CSS, attachments, etc.");
  public static final DebugWriter fileservlet = DebugWriter.create("fileservlet", "serving images, attachments, etc.");
  public static final DebugWriter formparser  = DebugWriter.create("formparser", "Form Data Parsing");
  public static final DebugWriter forms       = DebugWriter.create("forms", "Forms, data sources, and related services");
  public static final DebugWriter ftsearch    = DebugWriter.create("ftsearch", "full-text search engine");
  public static final DebugWriter ftupdate    = DebugWriter.create("ftupdate", "full-text search update");
  public static final DebugWriter gwt         = DebugWriter.create("gwt", "GWT services");
  public static final DebugWriter http        = DebugWriter.create("http", "http headers, redirects, etc. and self induced requests");
  public static final DebugWriter httpclient  = DebugWriter.create("httpclient", "http requests made by this server");
  public static final DebugWriter i18n        = DebugWriter.create("i18n", "internationalization");
  public static final DebugWriter img         = DebugWriter.create("img", "image I/O, serve timing, etc.");
  public static final DebugWriter io          = DebugWriter.create("io", "File I/O, compression, etc.");
  public static final DebugWriter entrycache  = DebugWriter.create("entrycache", "caching of entries");
  public static final DebugWriter module      = DebugWriter.create("module", "module selection, url transformation");
  public static final DebugWriter np          = DebugWriter.create("np", "newspage generation code");
  public static final DebugWriter out         = DebugWriter.create("out", "miscellaneous output");
  public static final DebugWriter sdltemplate = DebugWriter.create("sdltemplate", "Debug output from SDL templates");
  public static final DebugWriter jdbc        = DebugWriter.create("jdbc", "JDBC Connection Debugging");
  public static final DebugWriter journal     = DebugWriter.create("journal", "low-level journal operations");
  public static final DebugWriter jpa         = DebugWriter.create("jpa", "Java Persistence Architecture");
  public static final DebugWriter lists       = DebugWriter.create("lists", "Ordered lists and sychronization");
  public static final DebugWriter lock        = DebugWriter.create("lock", "semaphore locking");
  public static final DebugWriter lookup      = DebugWriter.create("lookup", "user and group lookup");
  public static final DebugWriter mail        = DebugWriter.create("mail", "pop/imap mail reading");
  public static final DebugWriter mailfilter  = DebugWriter.create("mailfilter", "Mail Filter Processing");
  public static final DebugWriter mailheader  = DebugWriter.create("mailheader", "output from mail threading");
  public static final DebugWriter mailserver  = DebugWriter.create("mailserver", "dialog with mail server");
  public static final DebugWriter mailthread  = DebugWriter.create("mailthread", "mail thread timing and activity");
  public static final DebugWriter mime        = DebugWriter.create("mime", "low-level mail MIME processing");
  public static final DebugWriter multipart   = DebugWriter.create("multipart", "multipart data parser.");
  public static final DebugWriter parser      = DebugWriter.create("parser", "xml parser during entry submit");
  public static final DebugWriter permcache   = DebugWriter.create("permcache", "Permissions cache");
  public static final DebugWriter problems    = DebugWriter.create("problems", "details of otherwise uncategorized problems, including \"friendly\" errors");
  public static final DebugWriter props       = DebugWriter.create("props", "object properties");
  public static final DebugWriter proxies     = DebugWriter.create("proxies", "Managing proxy entries for external resources");
  public static final DebugWriter queues      = DebugWriter.create("queues", "persistent message queues");
  public static final DebugWriter rdb         = DebugWriter.create("rdb", "RDB back end");
  public static final DebugWriter records     = DebugWriter.create("records", "Records and record processing");
  public static final DebugWriter render      = DebugWriter.create("render", "content token rendering");
  public static final DebugWriter rest        = DebugWriter.create("rest", "REST API");
  public static final DebugWriter rs          = DebugWriter.create("rs", "rapid selector expression parsing (very verbose)");
  public static final DebugWriter sdk         = DebugWriter.create("sdk", "internal SDK exceptions");
  public static final DebugWriter sdl         = DebugWriter.create("sdl", "Debug output for SDL template evaluation");
  public static final DebugWriter sdltag      = DebugWriter.create("sdltag", "Debug output for SDL tag implementations");
  public static final DebugWriter sendmail    = DebugWriter.create("sendmail", "sending entries via email");
  public static final DebugWriter setup       = DebugWriter.create("setup", "Server/Journal/Project/User Setup");
  public static final DebugWriter shutdown    = DebugWriter.create("shutdown", "shutdown semaphore");
  public static final DebugWriter soap        = DebugWriter.create("soap", "soap services");
  public static final DebugWriter sqlimport   = DebugWriter.create("sqlimport", "Data import into SQL");
  public static final DebugWriter ssl         = DebugWriter.create("ssl", "SSL, Keys, and Trusted Certificates");
  public static final DebugWriter subscription = DebugWriter.create("subscription", "subscriptions and alerts");
  public static final DebugWriter test        = DebugWriter.create("test", "batch testing Traction security and functionality");
  public static final DebugWriter timing      = DebugWriter.create("timing", "timing output, for rough measuring");
  public static final DebugWriter trie        = DebugWriter.create("trie", "Trie");
  public static final DebugWriter unifiedsearch = DebugWriter.create("unifiedsearch", "TeamPage's unified search capabilities");
  public static final DebugWriter user        = DebugWriter.create("user", "user properties");
  public static final DebugWriter useragent   = DebugWriter.create("useragent", "prints the user-agent used to make each request");
  public static final DebugWriter usersetup   = DebugWriter.create("usersetup", "personal setup interfaces");
  public static final DebugWriter view        = DebugWriter.create("view", "view generation progress indicators");
  public static final DebugWriter webdav      = DebugWriter.create("webdav", "WebDAV system");
  public static final DebugWriter xfdelta     = DebugWriter.create("xfdelta", "outputs xform input and output when they differ");
  public static final DebugWriter xform       = DebugWriter.create("xform", "xml tranformations");
  public static final DebugWriter xmlrpc      = DebugWriter.create("xmlrpc", "xmlrpc handlers");
  public static final DebugWriter xref        = DebugWriter.create("xref", "cross reference panel");

  public static volatile OutputStreamWriter systemErrWrapper;
  public static volatile OutputStreamWriter systemOutWrapper;

  public static volatile LogWriter statsWriter;

  public static volatile LogWriter debugWriter;

  public static volatile LogWriter logWriter;

  public static volatile LogWriter w3cWriter;

  public static volatile LogWriter usercreationWriter;

  private static final SortedMap<String, DebugWriter> writers = new TreeMap<>();

  /**
   * Magic constant that can be used to enable all debugging streams in a
   * {@link DebugLogOptions}.
   */
  public static final String ALL = "all";

  private static final AtomicBoolean initState = new AtomicBoolean(false);

  public static final boolean isInitialized() {
    return initState.get();
  }

  /**
   *  Get a set containing all known debug streams. All streams in this set will have {@link DebugWriter}
   *  objects. You must call {@link #initForService} before trying to get stream objects.
   *  The user should never rely on the internal ordering of this set, nor should they rely
   *  on a particular sub-set being enabled at any given time: use the {@link DebugLogOptions}
   *  interface to manage enable/disable.
   */
  public static final Set<String> getAllAvailableDebugModes() {
    // Iterating the TreeMap yields names in ascending order, e.g. "action", "atoms", "auth";
    // before initialization the set is empty.
    Set<String> ret = new LinkedHashSet<String>();
    for (DebugWriter stream : writers.values()) {
      ret.add(stream.getName());
    }
    return ret;
  }


  /**
   *  In-the-context-of-a-teampage-server initialization,
   *  must be called by service runtime before using any debugging functions.
   *  Calls {@link #initBasicLoggers()} and {@link #initServiceLoggers()}.
   */
  public static final synchronized void initForService() {
    // The flag is set before the loggers are built, so a second init call throws even when the
    // first one failed partway. Failures inside the try are only printed to System.err, leaving
    // the class marked initialized with some writers possibly null.
    if (!initState.compareAndSet(false, true)) {
      throw new IllegalStateException(
          "Wrong state: " + initState.get() + " (expected false).");
    }
    try {
      initBasicLoggers();
      initServiceLoggers();
      registerDebugWriters();
    } catch (Exception e) {
      System.err.println("Debug.java: Exception in init: " + e);
      e.printStackTrace(System.err);
    }
  }

  /**
   *  Out-of-TeamPage-server (e.g., standard command line tools) should call this one when
   *  using any debugging functions. Calls {@link #initBasicLoggers()}.
   */
  public static final synchronized void initForOtherProcess() {
    // Same one-shot guard as initForService: only one of the two init methods may ever run, and
    // only once.
    if (!initState.compareAndSet(false, true)) {
      throw new IllegalStateException(
          "Wrong state: " + initState.get() + " (expected false).");
    }
    try {
      initBasicLoggers();
      registerDebugWriters();
    } catch (Exception e) {
      System.err.println("Debug.java: Exception in init: " + e);
      e.printStackTrace(System.err);
    }
  }

  private static final void initBasicLoggers() throws IOException {
    systemErrWrapper = new OutputStreamWriter(System.err, Encoding.getInternalEncoding());
    systemOutWrapper = new OutputStreamWriter(System.out, Encoding.getInternalEncoding());

    logWriter = new LogWriter();
    debugWriter = new LogWriter();

    // The log tee feeds both the activity log and the debug log; the err tee additionally echoes
    // to standard error. The activity and debug writers can later be detached by
    // setActivityLogStatus and setLogDebugStatus.
    teelog = new TeeLogWriter("log");
    teeerr = new TeeLogWriter("err");

    // Adding logWriter here matches the enabled state of setActivityLogStatus(true);
    // setActivityLogStatus adds or removes the same writer from both tees.
    teelog.add(logWriter);
    teelog.add(debugWriter);

    teeerr.add(logWriter);
    teeerr.add(systemErrWrapper);
    teeerr.add(debugWriter);

    // log and err wrap the tees, so every message printed through them fans out to all writers
    // currently attached.
    log = new PrintWriter(teelog);
    err = new PrintWriter(teeerr);
  }

  private static final void initServiceLoggers() {
    statsWriter = new LogWriter();
    stats = new PrintWriter(statsWriter);

    w3cWriter = new LogWriter();
    w3c = new PrintWriter(w3cWriter);

    usercreationWriter = new LogWriter();
    usercreation = new PrintWriter(usercreationWriter);
  }

  /**
   * Registration order does not matter for lookup, since writers is a TreeMap sorted by name.
   * xmlrpc is declared above but is not registered here, so getStream("xmlrpc") returns null.
   */
  private static final void registerDebugWriters() {
    register(action);
    register(atoms);
    register(auth);
    register(background);
    register(cache);
    register(comments);
    register(config);
    register(daemon);
    register(db);
    register(digest);
    register(drafts);
    register(edit);
    register(encoding);
    register(entry);
    register(entrycache);
    register(entryfilter);
    register(erase);
    register(eval);
    register(event);
    register(explain);
    register(extidentity);
    register(extsearch);
    register(export);
    register(feed);
    register(file);
    register(fileservlet);
    register(formparser);
    register(forms);
    register(ftsearch);
    register(ftupdate);
    register(gwt);
    register(http);
    register(httpclient);
    register(i18n);
    register(img);
    register(io);
    register(jdbc);
    register(journal);
    register(jpa);
    register(lists);
    register(lock);
    register(lookup);
    register(mail);
    register(mailfilter);
    register(mailheader);
    register(mailserver);
    register(mailthread);
    register(mime);
    register(module);
    register(multipart);
    register(np);
    register(out);
    register(parser);
    register(permcache);
    register(problems);
    register(props);
    register(proxies);
    register(queues);
    register(rdb);
    register(records);
    register(render);
    register(rest);
    register(rs);
    register(sdk);
    register(sdl);
    register(sdltag);
    register(sdltemplate);
    register(sendmail);
    register(setup);
    register(shutdown);
    register(soap);
    register(sqlimport);
    register(ssl);
    register(subscription);
    register(test);
    register(timing);
    register(trie);
    register(unifiedsearch);
    register(user);
    register(useragent);
    register(usersetup);
    register(view);
    register(webdav);
    register(xfdelta);
    register(xform);
    register(xref);
  }

  /**
   *  Initializes logging and debugging options for a service process, using
   *  the most recent configurations from the global {@link ServerConfiguration} object.
   */
  public static final synchronized void initOptionsForService() throws MessageException {
    for (BuiltInLogType<?> type : BuiltInLogType.getAllTypes()) {
      type.initOptions(true);
    }
    resetLogDebugStatus();
    LoggingAdapterUtil.setLogAliases(
        ServerConfiguration.getInstance().getServer().getLogAliases());
  }

  /**
   *  Initializes logging and debugging options for a conventional (non-service) process, reading the
   *  current journal state.
   *  
   *  @param outsideTeamPageServerDirectory
   *    if the JVM was started from outside the TeamPage server directory
   */
  public static final synchronized void initOptionsForOtherProcess(boolean outsideTeamPageServerDirectory) throws MessageException {
    ActivityLogType.getInstance().initOptions(!outsideTeamPageServerDirectory);
    DebugLogType.getInstance().initOptions(!outsideTeamPageServerDirectory);
    resetLogDebugStatus();
  }

  private static final synchronized void register(DebugWriter dw) {
    writers.put(dw.getName(), dw);
    // Reapplying the status here makes a newly registered stream pick up the current global on/off
    // state.
    resetLogDebugStatus();
  }

  /**
   *  Gets the {@link DebugWriter} for the debugging stream with the given name. If no such
   *  stream was discovered during initialization, then this method returns null. If {@link #initForService()} or
   *  {@link #initForOtherProcess()} was not called, then this method returns null.
  **/
  public static final synchronized DebugWriter getStream(String name)
  {
    return writers.get(name);
  }

  /**
   *  Gets an ascending sorted map of all debug stream names to their {@link DebugWriter} objects. This map is empty if
   *  {@link #initForService()} or {@link #initForOtherProcess()} was not called.
  **/
  public static final synchronized SortedMap<String, DebugWriter> getWriters()
  {
    // Read-only view over the live map, not a snapshot: it reflects later registrations and is not
    // protected by this class's lock once returned.
    return Collections.unmodifiableSortedMap(writers);
  }

  /**
   *  Turns on and off activity logging by adding/removing the activity log writer
   *  to the tee loggers. If {@link #initForService()} or  {@link #initForOtherProcess()} was not called, then this method
   *  throws an {@link IllegalStateException}.
   *
   *  @param enabled  sets the activity logging state.
   */
  public static synchronized void setActivityLogStatus(boolean enabled) {
    // Throws before initialization because teelog and teeerr are still null then.
    if (!isInitialized()) {
      throw new IllegalStateException(
          "Wrong state: " + initState.get() + " (expected true).");
    }
    if (enabled) {
      teelog.add(logWriter);
      teeerr.add(logWriter);
    } else {
      teelog.remove(logWriter);
      teeerr.remove(logWriter);
    }
    return;
  }

  private static final synchronized void resetLogDebugStatus() {
    // Nothing is applied until setLogDebugStatus has been called once; before that, registration
    // and mode changes leave the tees untouched. This also keeps register from calling
    // setLogDebugStatus, which would throw if not yet initialized.
    if (logDebug != LogDebugStatus.UNSET) {
      setLogDebugStatus(logDebug == LogDebugStatus.ON);
    }
  }

  /**
   *  Adds/removes the debug log writer to the tee loggers.
   *  If {@link #initForService()} or {@link #initForOtherProcess()} was not
   *  called, then this method throws an {@link IllegalStateException}.
   *  @param enabled  sets the overall debugging state. This is the general on/off switch for
   *  turning on all of the debugging streams individually.
  **/
  public static final synchronized void setLogDebugStatus(boolean enabled) {
    if (!isInitialized()) {
      throw new IllegalStateException(
          "Wrong state: " + initState.get() + " (expected true).");
    }
    // The last requested state is remembered so that resetLogDebugStatus can reapply it after
    // streams are registered or their modes change.
    logDebug = enabled ? LogDebugStatus.ON : LogDebugStatus.OFF;
    boolean atLeastOneStreamEnabled = false;
    for (DebugWriter cur : writers.values()) {
      cur.setLogDebugStatus(enabled);
      if (cur.enabled()) {
        atLeastOneStreamEnabled = true;
      }
    }
    // The debug writer stays attached to the tees while any single stream is enabled, even with
    // the global switch off, so per-stream output still reaches the debug log.
    if (enabled || atLeastOneStreamEnabled) {
      teelog.add(debugWriter);
      teeerr.add(debugWriter);
    } else {
      teelog.remove(debugWriter);
      teeerr.remove(debugWriter);
    }
  }

  /**
   *  Gets a comma separated list of the names of debug streams
   *  whose log debugging is currently enabled. If none is enabled,
   *  then a blank string is returned.
   */
  public static final synchronized String getLogDebugModes() {
      StringBuilder ret = new StringBuilder();
      for (DebugWriter cur : writers.values()) {
        if (cur.getLogDebug()) {
          // Produces, for example, "cache,db" when only those two streams have log debugging on;
          // an empty string when none do.
          if (!ret.isEmpty()) { ret.append(","); }
          ret.append(cur.getName());
        }
      }
      return ret.toString();
  }

  /**
   *  Enables log debugging for exactly the debug streams named in the enabled modes of {@code options}.
   */
  public static final synchronized void setLogDebugModes(DebugLogOptions options) {
    // Every registered stream is set on or off, so streams absent from the options are switched
    // off, not left as they were.
    Set<String> logDebugModes = options.getEnabledModes();
    for (DebugWriter cur : writers.values()) {
      cur.setLogDebug(logDebugModes.contains(cur.getName()));
    }
  }

  /**
   *  Dash-debug modes set locally for this process; null until set.
   */
  private static Set<String> dashDebugModes_ = null;

  /**
   *  Returns a copy of the dash-debug modes, or an empty set if none have been set.
   */
  public static final synchronized Set<String> getDashDebugModes() {
    // An empty set is returned until modes are first set; the copy keeps callers from changing the
    // stored set.
    if (dashDebugModes_ == null) {
      return Collections.emptySet();
    }
    return new LinkedHashSet<String>(dashDebugModes_);
  }
  
  public static final void setDashDebugModes(String dashDebugModesSpec) {
    setDashDebugModes(string2debugNames(dashDebugModesSpec));
  }

  /**
   * Converts a comma-separated list of debug names into a set of debug names (without duplicates and excluding non-valid debug names).
   * As a special case, a single {@code all} will be converted to a set of all available debug modes.
   */
  public static final Set<String> string2debugNames(String namesListSpec) {
    Set<String> names = new LinkedHashSet<>();
    NativeTypeConversion.stringToList(namesListSpec, names);
    Set<String> all = getAllAvailableDebugModes();
    // "all" anywhere in the list wins over every other name, e.g. "db,all" gives every registered
    // mode.
    if (names.contains(ALL)) {
      return new LinkedHashSet<>(all);
    }
    // Unknown names are dropped silently, e.g. "db,nosuch" becomes just "db". Before
    // initialization no names are registered, so every name is dropped.
    names.removeIf(s -> !all.contains(s));
    return names;
  }
  
  public static final synchronized void setDashDebugModes(Set<String> dashDebugModes) {
    // A null argument falls back to the modes enabled in the debug log options.
    if (dashDebugModes == null) {
      dashDebugModes = DebugLogType.getInstance()
          .getOptions().getEnabledModes();
    }
    dashDebugModes_ = dashDebugModes;
    for (DebugWriter cur : writers.values()) {
      // Streams not named in the set have dash-debugging turned off.
      cur.setDashDebug(dashDebugModes_.contains(cur.getName()));
    }
    resetLogDebugStatus();
  }

  static void printHex(NamedLogWriter d, String prompt, byte[]b) {
    if (d.enabled()) {
      StringBuilder printPrompt = new StringBuilder(prompt);
      for (byte value : b) {
        // Masking with 0xFF prints bytes as unsigned, e.g. -1 becomes "ff" rather than a
        // sign-extended value. No zero padding is added, so 0x0A prints as "a".
        printPrompt.append(Long.toHexString(value & 0xFF)).append(' ');
      }
      d.println(printPrompt);
    }
  }

  static void printHex(NamedLogWriter d, String prompt, String s, Charset charset) {
    if (d.enabled()) {
      // Skips encoding the string when the stream is off.
      printHex(d, prompt, s.getBytes(charset));
    }
  }


  /**
   *  FATAL ERROR: Severe, Unrecoverable Errors
   *  Use this method for errors that will likely cause
   *  the applicaiton to stop, or are already known to
   *  have caused this. This is equivalent to a
   *  <em>severe</em> logging in Java Logging.
   *  @param e An Exception (may be null)
   *  @param message A message describing the issue
   */
  public static final void logFatal(Throwable e, String message) {
    formatFatal(err, e, message);
  }

  /**
   *  Formats a fatal error message
   */
  public static final void formatFatal(PrintWriter writer, Throwable e, String message) {
    writer.println("[FATAL ERROR] " + message + ":");
    if (e != null)
      e.printStackTrace(writer);
  }



  /**
   *  SEVERE: Severe, Recoverable Errors
   *  Here's an example of a message:<br>
   *  <tt>[SEVERE] Can't connect to the database.</tt><br>
   *  Use this method where errors occurred, but recoverable
   *  and it is likely that more errors will occur in the same
   *  vein before the application or engine can be restarted.
   *  This is equivalent to a Java Logging <em>severe</em> level.
   *  @param e An Exception (may be null)
   *  @param message A log message
   */
  public static final void logSevere(Throwable e, String message) {
    logSevere(e, message, null);
  }

  public static final void logSevere(Throwable e, String message, Scope scope) {
    formatSevere(err, e, message, scope);
  }

  /**
   *  Prints a severe message to the given writer
   */
  public static final void formatSevere(PrintWriter writer, Throwable e, String message) {
    formatSevere(writer, e, message, null);
  }

  /**
   *  Prints a severe message to the given writer and writes
   *  the stack trace to the logging system if {@code e} is non-null.
   *  @param writer
   *    The stream to write the {@link Throwable#toString() toString()} in addition
   *    to logging the stack trace of {@code e}.
   *  @param e
   *    The exception to log, may be null.
   *  @param message
   *    On-line readable error message describing the problem that occured.
   */
  public static final void formatSevere(PrintWriter writer, Throwable e, String message, Scope scope) {
    String sdlStack = getSdlStackTrace(scope);
    // The trailing colon is added only when a stack trace or SDL location follows the message.
    if (e == null && sdlStack == null)
      writer.println("[SEVERE] " + message);
    else
      writer.println("[SEVERE] " + message + ":");
    if (sdlStack != null)
      log.println("at: " + sdlStack);
    if (e != null) {
      e.printStackTrace(log);
      if (writer != log)
        writer.println(e);
    }
  }

  public static final void logError(String message) {
    logError((Throwable) null, message);
  }

  /**
   *  ERROR: Severe, Recoverable Errors
   *  errors occurred, but recoverable
   *  and it is likely that more errors will occur in the same
   *  vein before the application or engine can be restarted.
   *
   *  @param e An Exception (may be null)
   *  @param message A log message
   */
  public static final void logError(Throwable e, String message) {
    logError(e, message, null);
  }

  /**
   *  Prints a error message to the given writer and writes
   *  the stack trace to the logging system if {@code e} is non-null.
   *  @param writer
   *    The stream to write the {@link Throwable#toString() toString()} in addition
   *    to logging the stack trace of {@code e}.
   *  @param e
   *    The exception to log, may be null.
   *  @param message
   *    On-line readable error message describing the problem that occured.
   */
  public static final void formatError(PrintWriter writer, Throwable e, String message) {
    formatError(writer, e, message, null);
  }

  /**
   *  Prints a error message to the given writer and writes
   *  the stack trace to the logging system if {@code e} is non-null.
   *  @param writer
   *    The stream to write the {@link Throwable#toString() toString()} in addition
   *    to logging the stack trace of {@code e}.
   *  @param e
   *    The exception to log, may be null.
   *  @param message
   *    On-line readable error message describing the problem that occured.
   *  @param scope
   *    The scope to use for additional trace , if available.
   */
  public static final void formatError(PrintWriter writer, Throwable e, String message, Scope scope) {
    String sdlStack = getSdlStackTrace(scope);
    if (e == null && sdlStack == null)
      writer.println("[ERROR] " + message);
    else
      writer.println("[ERROR] " + message + ":");
    if (sdlStack != null)
      log.println("at: " + sdlStack);
    if (e != null) {
      // As in formatSevere: the stack trace always goes to log, while writer only gets the
      // exception's toString unless it is log.
      e.printStackTrace(log);
      if (writer != log)
        writer.println(e);
    }
  }

  public static final void logError(NamedLogWriter debug, String message) {
    logError(debug, null, message);
  }

  /**
   *  Logs an error through a debugging stream. If the stream is enabled, the formatted error
   *  (with stack trace, if any) is written to it. Otherwise a single <tt>[ERROR]</tt> line is
   *  written to the log; if an exception is given, that line names it and suggests enabling
   *  the stream for further information.
   *
   *  @param debug The debugging stream to write to, may be null.
   *  @param e An exception to display. This is optional, in that if it is null, it won't be displayed.
   *  @param message A text description of the problem that occurred. 
   */
  public static final void logError(NamedLogWriter debug, Throwable e, String message) {
    if (debug != null && debug.enabled()) {
      formatError(debug, e, message, null);
    } else {
      // With the stream off, the stack trace is dropped and only the exception's toString is kept,
      // with a hint naming the stream to enable.
      if (e != null)
        message = getMessageWithEnableDebugSuggestion(message + ": " + e, debug);
      log.println("[ERROR] " + message);
    }
  }
  
  private static final String getMessageWithEnableDebugSuggestion(String message, NamedLogWriter debug) {
    if (debug == null)
      return message;
    else 
      return message + " (Enable " + debug.getName() + " debugging for further information.)";
  }
  
  /**
   * An explicit scope takes precedence; otherwise the SDL stack recorded for the current thread is
   * used, which may be null.
   */
  private static final String getSdlStackTrace(Scope scope) {
    if (scope != null) {
      StringBuilder stackbuffer = new StringBuilder();
      scope.buildStackTrace(stackbuffer);
      return stackbuffer.toString();
      
    }
    
    return ThreadLocalData.getSdlStack();
  }

  public static final void logError(Throwable e, String message, Scope scope) {
    formatError(log, e, message, scope);
  }

  /**
   *  WARNING: something that should be checked.
   *  Here's an example of a message:<br>
   *  <tt>[WARNING] <i>something</i> is fishy, you should confirm its validity</tt><br>
   *
   *  @param message A log message
   */
  public static final void logWarning(String message) {
    formatWarning(log, null, message);
  }

  public static final void logWarning(Throwable e, String message) {
    formatWarning(log, e, message);
  }

  public static final void formatWarning(PrintWriter writer, String message) {
    formatWarning(writer, null, message);
  }

  public static final void formatWarning(PrintWriter writer, Throwable e, String message) {
    if (e == null)
      writer.println("[WARNING] " + message);
    else
      writer.println("[WARNING] " + message + ": " + e);
  }

  public static final void logWarning(NamedLogWriter debug, String message) {
    logWarning(debug, null, message);
  }

  public static final void logWarning(NamedLogWriter debug, Throwable e, String message) {
    logWarning(debug, e, message, null);
  }

  public static final void logWarning(NamedLogWriter debug, String message, Scope scope) {
    logWarning(debug, null, message, scope);
  }

  public static final void logWarning(NamedLogWriter debug, Throwable e, String message, Scope scope) {
    if (debug != null && debug.enabled()) {
      // With the stream on, the whole warning, SDL location and stack trace go to the stream only;
      // with it off, a one-line warning goes to log.
      String sdlStack = getSdlStackTrace(scope);
      if (e == null && sdlStack == null)
        debug.println("[WARNING] ", message);
      else
        debug.println("[WARNING] ", message, ":");
      if (sdlStack != null)
        debug.println("at: " + sdlStack);
      if (e != null)
        e.printStackTrace(debug);
    } else {
      if (e != null)
        message = getMessageWithEnableDebugSuggestion(message, debug);
      formatWarning(log, e, message);
    }
  }


  /* *** INFO or MESSAGE: General Information Messages *** */


  /**
   *  INFO or MESSAGE: General Information Messages
   *  Here's an example of a message:<br>
   *  <tt>[INFO] starting to read the database</tt><br>
   *  Use this for logging messages you want as part of a verbose logging level.
   *  This is equivalent to a Java Logging <em>info</em> level.
   *
   *  @param message A log message
   */
  public static final void logInfo(String message) {
    logInfo((Throwable) null, message);
  }

  public static final void logInfo(Throwable e, String message) {
    formatInfo(log, e, message);
  }

  public static final void logInfo(NamedLogWriter debug, String message) {
    logInfo(debug, null, message);
  }

  public static final void logInfo(NamedLogWriter debug, Throwable e, String message) {
    logInfo(debug, e, message, null);
  }

  public static final void logInfo(NamedLogWriter debug, String message, Scope scope) {
    logInfo(debug, null, message, scope);
  }

  public static final void logInfo(NamedLogWriter debug, Throwable e, String message, Scope scope) {
    // Info, debug and trace output is written only to an enabled stream; with a null or disabled
    // stream nothing is logged at all.
    if (debug == null) return;
    if (debug.enabled()) {
      formatInfo(debug, e, message);
      String sdlStack = getSdlStackTrace(scope);
      if (sdlStack != null)
        debug.println("at: " + sdlStack);
      if (e != null)
        e.printStackTrace(debug);
    }
  }

  public static final void logDebug(
      NamedLogWriter debug, Throwable e, String message) {
    logDebug(debug, e, message, null);
  }

  public static final void logDebug(
      NamedLogWriter debug, Throwable e, String message, Scope scope) {
    if (debug == null) return;
    if (debug.enabled()) {
      formatDebug(debug, e, message);
      // Unlike logInfo, only an explicit scope is traced here; the thread's SDL stack is not
      // consulted.
      if (scope != null) {
        StringBuilder stackbuffer = new StringBuilder();
        scope.buildStackTrace(stackbuffer);
        String stack = stackbuffer.toString();
        debug.println("at:" + stack);
      }
      if (e != null)
        e.printStackTrace(debug);
    }
  }

  public static final void logTrace(
      NamedLogWriter debug, Throwable e, String message) {
    logTrace(debug, e, message, null);
  }

  public static final void logTrace(
      NamedLogWriter debug, Throwable e, String message, Scope scope) {
    if (debug == null) return;
    if (debug.enabled()) {
      formatTrace(debug, e, message);
      if (scope != null) {
        StringBuilder stackbuffer = new StringBuilder();
        scope.buildStackTrace(stackbuffer);
        String stack = stackbuffer.toString();
        debug.println("at:" + stack);
      }
      if (e != null)
        e.printStackTrace(debug);
    }
  }

  public static final void logImportantInfo(String message) {
    // Goes to err, so the message also reaches standard error as well as the logs.
    formatInfo(err, message);
  }

  public static final void formatInfo(PrintWriter writer, String message) {
    formatInfo(writer, null, message);
  }

  public static final void formatInfo(PrintWriter writer, Throwable e, String message) {
    if (e == null)
      writer.println("[INFO] " + message);
    else
      writer.println("[INFO] " + message + ": " + e);
  }

  public static final void formatDebug(PrintWriter writer, String message) {
    formatDebug(writer, null, message);
  }

  /** Whether the "out" debug writer (miscellaneous output) is enabled. */
  @Deprecated
  public static final boolean outEnabled() {
    return out.enabled();
  }

  public static final void formatDebug(PrintWriter writer, Throwable e, String message) {
    if (e == null)
      writer.println("[DEBUG] " + message);
    else
      writer.println("[DEBUG] " + message + ": " + e);
  }

  public static final void formatTrace(PrintWriter writer, String message) {
    formatTrace(writer, null, message);
  }

  public static final void formatTrace(PrintWriter writer, Throwable e, String message) {
    if (e == null)
      writer.println("[TRACE] " + message);
    else
      writer.println("[TRACE] " + message + ": " + e);
  }

  /**
   *  Standard handling of static initialization errors, using the default message.
   *  If logging is not initialized yet, the error is written to <code>System.err</code>.
   */
  public static final void reportStaticInitializerError(Throwable e) {
    reportStaticInitializerError(e,null);
  }

  /**
   *  Standard handling of static initialization errors. If logging is not initialized yet,
   *  the error is written to <code>System.err</code>; otherwise it is logged as severe.
   *
   *  @param e the error to log
   *  @param message the error message to display, may be null for the default message
   */
  public static final void reportStaticInitializerError(Throwable e, String message) {
    if (message == null)
      message = MESSAGE_STATIC_INITIALIZER_ERROR;
    // err is still null before initialization, so the message goes straight to standard error; the
    // stack trace is printed in both cases, which needs a non-null e.
    if (err == null) {
      System.err.println(message + ":");
      e.printStackTrace(System.err);
    } else {
      Debug.logSevere(e, message);
    }
  }


  /**
   *  Recommended remedial action for operations that are deemed low-to-medium possibility of being related
   *  to performance issues to detect via {@link Debug#checkPerformanceIssue(NamedLogWriter, Scope, OperationDurationChecker, Duration, Supplier)}
   *  and other related methods.
   */
  public static final String MESSAGE_PERFORMANCE_ISSUE_MAJOR = "This suggests a possible environmental issue or a performance problem";

  /**
   *  Recommended remedial action for operations that are deemed highly likely to be related
   *  to performance issues to detect via {@link Debug#checkPerformanceIssue(NamedLogWriter, Scope, OperationDurationChecker, Duration, Supplier)}
   *  and other related methods.
   */
  public static final String MESSAGE_PERFORMANCE_ISSUE_EXTREME = "This suggests a serious environmental issue or a performance problem, and may require immediate attention to prevent further problems";

  /**
   *  Recommended remedial action for operations that are deemed low possibility of being related
   *  to performance issues to detect via {@link Debug#checkPerformanceIssue(NamedLogWriter, Scope, OperationDurationChecker, Duration, Supplier)}
   *  and other related methods.
   */
  public  static final String MESSAGE_PERFORMANCE_ISSUE_MINOR = "If this happens often, it may suggest an environmental issue or a performance problem";

  /**
   *  Get the commonly used format of a performance issue summary including the 
   *  {@link DurationFormats#getFormattedDuration(Duration) simple formatted duration} and the
   *  concern level.
   */
  @Beta
  public static final String getPerformanceIssueSummary(ConcernLevel level, Object info, Duration duration) {
    // For example, "MAJOR performance issue: query took" followed by the formatted duration and a
    // period; the level text is whatever the ConcernLevel value's toString gives.
    return level + " performance issue: " + info
        + " took " + DurationFormats.getFormattedDuration(duration) + ".";
  }
  
  @Beta
  public final static void logPerformanceIssueExtreme(NamedLogWriter log, Object info, Scope scope, Duration duration) {
    String summary = getPerformanceIssueSummary(ConcernLevel.EXTREME, info, duration);
    // With the stream on, the summary is wrapped in an exception so that a stack trace of the
    // caller appears in the log; otherwise a single line is logged.
    if (log.enabled()) {
      logSevere(new ConfigurationException(summary), MESSAGE_PERFORMANCE_ISSUE_EXTREME, scope);
    } else {
      logSevere(null, summary + " " + MESSAGE_PERFORMANCE_ISSUE_EXTREME + ".", scope);
    }
  }

  @Beta
  public final static void logPerformanceIssueMajor(NamedLogWriter log, Object info, Scope scope, Duration duration) {
    String summary = getPerformanceIssueSummary(ConcernLevel.MAJOR, info, duration);
    if (log.enabled()) {
      logError(new ConfigurationException(summary), MESSAGE_PERFORMANCE_ISSUE_MAJOR, scope);
    } else {
      logError(null, summary + " " + MESSAGE_PERFORMANCE_ISSUE_MAJOR + ".", scope);
    }
  }

  @Beta
  public final static void logPerformanceIssueMinor(NamedLogWriter log, Object info, Scope scope, Duration duration) {
    String summary = getPerformanceIssueSummary(ConcernLevel.MINOR, info, duration);
    if (log.enabled()) {
      // Minor issues are logged through the caller's stream as warnings, so with the stream off
      // they go to the main log as one line.
      logWarning(log, new ConfigurationException(summary), MESSAGE_PERFORMANCE_ISSUE_MINOR, scope);
    } else {
      logWarning(log, null, summary + " " + MESSAGE_PERFORMANCE_ISSUE_MINOR + ".", scope);
    }
  }

  /**
   *  Standardized logging format and method for reporting periods of time for activities.
   *  <p>
   *  The level is first determined with {@code checker}. An {@code EXTREME} level is logged as severe,
   *  a {@code MAJOR} level as an error and a {@code MINOR} level as a warning; other levels are not logged.
   *  If {@code log} is enabled, the summary is logged as an exception so that a stack trace is included.
   *
   *  @param log
   *    Your logger for reporting the issue.
   *  @param scope
   *    Currently unused.
   *  @param checker
   *    The operation specific checker that maps {@code duration} to a {@link ConcernLevel}.
   *  @param duration
   *    A measured amount of time to check.
   *  @param info
   *    Information about the measured activity; {@link Supplier#get()} is only called if an issue is reported.
   */
  @Beta
  public final static void checkPerformanceIssue(NamedLogWriter log, Scope scope,
      OperationDurationChecker checker, Duration duration, Supplier<?> info) {
    // The checker classifies the duration first; info is only evaluated when a level is actually
    // logged, so an expensive description costs nothing for fast operations. The scope argument is
    // not passed on: null is always handed to the level methods, so the SDL trace falls back to
    // the thread-local stack.
    switch(checker.apply(duration)) {
    case EXTREME: logPerformanceIssueExtreme(log, info.get(), null, duration); break;
    case MAJOR: logPerformanceIssueMajor(log, info.get(), null, duration); break;
    case MINOR: logPerformanceIssueMinor(log, info.get(), null, duration); break;
    default: break;
    }
  }
}
