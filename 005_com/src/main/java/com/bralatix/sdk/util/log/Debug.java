package com.bralatix.sdk.util.log;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static class containing debugging code, used across the entire server.
 * Numerous debugging streams are created and used for displaying useful
 * information (or, debugging information, I suppose you could say) to the user.
 */
public final class Debug {

	/**
	 * Generic message constant used for static initializer loading problems.
	 */

	private static final String MESSAGE_STATIC_INITIALIZER_ERROR = "Exception in static initializer";

	/**
	 * UNSET means setLogDebugStatus has never been called, so resetLogDebugStatus leaves every
	 * stream alone.
	 */
	private enum LogDebugStatus {
		UNSET, ON, OFF
	}

	private static LogDebugStatus logDebug = LogDebugStatus.UNSET;

	/*
	 * Debugging streams -----------------------------------------------
	 */
	/**
	 * System err as a printwriter.
	 */
	public static final PrintWriter sysErrPrintWriter = new PrintWriter(
			new OutputStreamWriter(System.err, StandardCharsets.UTF_8));

	/**
	 * Tee writer for standard output.
	 *
	 * @see #teelog
	 */
	public static volatile TeeWriter teeout;

	/**
	 * A reference to the destination to which all output sent to <code>err</code>
	 * is copied (in real-time).
	 *
	 * @see #teelog
	 */
	public static volatile TeeWriter teeerr;

	/**
	 * A reference to the destination to which all output sent to <code>log</code>
	 * is copied (in real-time).
	 *
	 * @see #teeerr
	 */
	public static volatile TeeWriter teelog;

	/**
	 * Error output stream
	 */
	public static volatile PrintWriter err;

	/**
	 * Informational output stream.
	 *
	 */
	public static volatile PrintWriter log;

	/**
	 * Statistical output stream.
	 *
	 * @see #statsWriter
	 */
	public static volatile PrintWriter stats;

	/**
	 * W3C log stream.
	 *
	 * @see #w3cWriter
	 */
	public static volatile PrintWriter w3c;
	public static final String W3C = "w3c";

	/**
	 * Usercreation stream for logging creation of users
	 *
	 */

	public static volatile PrintWriter usercreation;
	public static final String USERCREATION = "usercreation";

	/**
	 * HTTP headers, redirects, etc. and self induced requests
	 */
	public static volatile DebugWriter http;

	/**
	 * HTTP keep-alive debugging output
	 */
	public static volatile DebugWriter keepalive;

	/**
	 * Outputs the user-agent used for each request
	 */
	public static volatile DebugWriter useragent;

	/**
	 * User properties
	 */
	public static volatile DebugWriter user;

	/**
	 * Search expression evaluation, etc.
	 */
	public static volatile DebugWriter eval;

	/**
	 * Timing output, for rough measuring
	 */
	public static volatile DebugWriter timing;

	/**
	 * XML parser output during entry submit
	 */
	public static volatile DebugWriter parser;

	/**
	 * Entry properties
	 */
	public static volatile DebugWriter entry;

	/**
	 * Cross-reference debugging output
	 */
	public static volatile DebugWriter xref;

	/**
	 * File servlet output
	 */
	public static volatile DebugWriter fileservlet;

	/**
	 * Static JS/CSS, attachments, etc.
	 */
	public static volatile DebugWriter file;

	/**
	 * Email output
	 */
	public static volatile DebugWriter sendmail;

	/**
	 * POP/IMAP mail reading.
	 */
	public static volatile DebugWriter mail;

	/**
	 * Xml transformations
	 */
	public static volatile DebugWriter xform;

	/**
	 * Module information requests
	 */
	public static volatile DebugWriter module;

	/**
	 * Image requests
	 */
	public static volatile DebugWriter img;

	/**
	 * Caching of any kind
	 */
	public static volatile DebugWriter cache;

	/**
	 * Rapid selector expression parsing (very verbose).
	 */
	public static volatile DebugWriter rs;

	/**
	 * User authentication and permission settings lookup.
	 */
	public static volatile DebugWriter auth;

	/**
	 * User and group entry lookup.
	 */
	public static volatile DebugWriter lookup;

	/**
	 * Mail thread and related activities.
	 */
	public static volatile DebugWriter mailthread;

	/**
	 * Personal setup interfaces.
	 */
	public static volatile DebugWriter usersetup;

	/**
	 * Dialog with the mail server.
	 */
	public static volatile DebugWriter mailserver;

	/**
	 * Semaphore locking.
	 */
	public static volatile DebugWriter lock;

	/**
	 * Low-level journal operations.
	 */
	public static volatile DebugWriter journal;

	/**
	 * Polling requests from other clients.
	 */
	public static volatile DebugWriter biff;

	/**
	 * Server configuration and startup.
	 */
	public static volatile DebugWriter config;

	/**
	 * Input, output files, compressions, caching system for files
	 */
	public static volatile DebugWriter io;

	/**
	 * Output from various view generation functions
	 */
	public static volatile DebugWriter view;

	/**
	 * Output from mechanisms for handling multiple distributed servers.
	 */
	public static volatile DebugWriter distrib;

	/**
	 * Output from entry cache.
	 */
	public static volatile DebugWriter entrycache;

	/**
	 * Output from digest generator.
	 */
	public static volatile DebugWriter digest;

	/**
	 * Exceptions thrown internally by the SDK.
	 */
	public static volatile DebugWriter sdk;

	/**
	 * Skin Definition Language implementation output.
	 */
	public static volatile DebugWriter sdl;

	/**
	 * Output from SDL tags.
	 */
	public static volatile DebugWriter sdltag;

	/**
	 * Output from SDL templates.
	 */
	public static volatile DebugWriter sdltemplate;

	/**
	 * Output from low-level MIME processing for mail processing.
	 */
	public static volatile DebugWriter mime;

	/**
	 * Output from full text search system.
	 */
	public static volatile DebugWriter ftsearch;
	public static volatile DebugWriter ftupdate;

	/**
	 * Batch testing of security and functionality.
	 */
	public static volatile DebugWriter test;

	/**
	 * Newsfeed generation output.
	 */
	public static volatile DebugWriter newsfeed;

	/**
	 * Comment display; enabling this stream disables comment display.
	 */
	public static volatile DebugWriter comments;

	/**
	 * iterators
	 */
	public static volatile DebugWriter iter;

	/**
	 * multipart data parser
	 */
	public static volatile DebugWriter multipart;

	/**
	 * encoding
	 */
	public static volatile DebugWriter encoding;

	/**
	 * news page
	 */
	public static volatile DebugWriter np;

	/**
	 * export handing (pdf, wordml, etc.)
	 */
	public static volatile DebugWriter export;

	/**
	 * mail header output (from threading)
	 */
	public static volatile DebugWriter mailheader;

	/**
	 * debugging of actions (executing actions, etc.)
	 */
	public static volatile DebugWriter action;

	/**
	 * debugging of soap services
	 */
	public static volatile DebugWriter soap;

	/**
	 * debugging of xmlrpc handlers
	 */
	public static volatile DebugWriter xmlrpc;

	/**
	 * debugging of erasing entries
	 */
	public static volatile DebugWriter erase;

	/**
	 * debugging of perspective module
	 */
	public static volatile DebugWriter perspective;

	/**
	 * debugging of shutdown events and semaphore
	 */
	public static volatile DebugWriter shutdown;

	/**
	 * debugging of event handling.
	 */
	public static volatile DebugWriter event;

	/**
	 * debugging of i18n
	 */
	public static volatile DebugWriter i18n;

	/**
	 * debugging of ldap
	 */
	public static volatile DebugWriter ldap;

	/**
	 * details of query execution strategies
	 */
	public static volatile DebugWriter explain;

	/**
	 * debugging of WebDAV
	 */
	public static volatile DebugWriter webdav;

	/**
	 * debugging of RSS/ATOM feed parsing
	 */
	public static volatile DebugWriter feed;

	/**
	 * debugging of form data parsing
	 */
	public static volatile DebugWriter formparser;

	/**
	 * debugging of SSL, Keys, and Trusted Certificates
	 */
	public static volatile DebugWriter ssl;

	/**
	 * debugging of mail filters
	 */
	public static volatile DebugWriter mailfilter;

	/**
	 * debugging of xform deltas
	 */
	public static volatile DebugWriter xfdelta;

	/**
	 * debugging of outgoing HTTP Client requests made by this server.
	 */
	public static volatile DebugWriter httpclient;

	/**
	 * debugging of daemons.
	 */
	public static volatile DebugWriter daemon;

	/**
	 * debugging of external search
	 */
	public static volatile DebugWriter extsearch;

	/**
	 * debugging of entry filter/processing rules
	 */
	public static volatile DebugWriter entryfilter;

	/**
	 * rendering/processing of entry content tokens {{...}}
	 */
	public static volatile DebugWriter render;

	/**
	 * informational messages about the article editing and creation processes
	 */
	public static volatile DebugWriter edit;

	/**
	 * setup
	 */
	public static volatile DebugWriter setup;

	/**
	 * jpa (Java Persistence Architecture)
	 */
	public static volatile DebugWriter jpa;

	/**
	 * JDBC connection debug
	 */
	public static volatile DebugWriter jdbc;

	/**
	 * output from the individual atoms for the SDK
	 */
	public static volatile DebugWriter atoms;

	/**
	 * Database output
	 */
	public static volatile DebugWriter db;

	/**
	 * Records and record processing
	 */
	public static volatile DebugWriter records;

	/**
	 * User creation/lookup operations
	 */
	public static volatile DebugWriter useradmin;

	/**
	 * cached permissions
	 */
	public static volatile DebugWriter permcache;

	/**
	 * trie output
	 */
	public static volatile DebugWriter trie;

	/**
	 * subscriptions and alerts
	 */
	public static volatile DebugWriter subscription;

	/**
	 * RDB back end processing
	 */
	public static volatile DebugWriter rdb;

	/**
	 * persistent message queues
	 */
	public static volatile DebugWriter queues;

	/**
	 * proxies
	 */
	public static volatile DebugWriter proxies;

	/**
	 * forms
	 */
	public static volatile DebugWriter forms;

	/**
	 * private drafts
	 */
	public static volatile DebugWriter drafts;

	/**
	 * Java standard components (redirected logging)
	 */
	public static volatile DebugWriter java;

	/**
	 * GWT
	 */
	public static volatile DebugWriter gwt;

	/**
	 * SQL import
	 */
	public static volatile DebugWriter sqlimport;

	/**
	 * Ordered lists
	 */
	public static volatile DebugWriter lists;

	/**
	 * Output stream used for standard debug output (<em>deprecated</em>).
	 */
	@Deprecated
	public static volatile DebugWriter out;

	/**
	 * standard error wrapped as an output stream writer.
	 */
	public static volatile OutputStreamWriter systemErrWrapper;

	/**
	 * standard out wrapped as an output stream writer.
	 */
	public static volatile OutputStreamWriter systemOutWrapper;

	/**
	 * LogWriter used to back <code>stats</code> PrintWriter.
	 */
	public static volatile LogWriter statsWriter = null;

	/**
	 * LogWriter receiving debug output through the <code>log</code> and
	 * <code>err</code> tees.
	 */
	public static volatile LogWriter debugWriter = null;

	/**
	 * LogWriter used to back <code>log</code> PrintWriter.
	 */
	public static volatile LogWriter logWriter = null;

	/**
	 * LogWriter used to back <code>w3c</code> PrintWriter.
	 */
	public static volatile LogWriter w3cWriter = null;

	/**
	 * LogWriter used to back <code>usercreation</code> PrintWriter.
	 */
	public static volatile LogWriter usercreationWriter = null;

	/**
	 * This tree-map contains all debugging streams. The comparator used is simply
	 * the string comparator.
	 */
	private static final TreeMap<String, DebugWriter> streams = new TreeMap<String, DebugWriter>();

	public static final String ALL = "all";

	/**
	 * Set once by init() and never cleared. Methods that touch the tees check it.
	 */
	private static final AtomicBoolean state = new AtomicBoolean(false);

	public static final boolean isInitialized() {
		return state.get();
	}

	/**
	 * Walks the TreeMap, so the names come out in string order, for example "action" before
	 * "auth".
	 */
	public static final Set<String> getAllAvailableDebugModes() {
		Set<String> ret = new LinkedHashSet<String>();
		Iterator<DebugWriter> iter = streams.values().iterator();

		while (iter.hasNext()) {
			DebugWriter stream = iter.next();
			ret.add(stream.getName());
		}

		return ret;
	}

	/**
	 * Runs once per process: the compare-and-set flips the flag before any stream exists, so a
	 * second call throws even if the first one failed halfway. Errors inside the body are only
	 * printed to System.err, which can leave later streams null while isInitialized() already
	 * reports true.
	 */
	public static synchronized final void init() {
		if (!state.compareAndSet(false, true)) {
			throw new IllegalStateException("Wrong state: " + state.get() + " (expected false).");
		}
		try {
			// The console wrappers use the internal encoding, while sysErrPrintWriter above always
			// uses UTF-8.
			systemErrWrapper = new OutputStreamWriter(System.err, Encoding.getInternalEncoding());
			systemOutWrapper = new OutputStreamWriter(System.out, Encoding.getInternalEncoding());
			logWriter = new LogWriter();
			debugWriter = new LogWriter();

			// teelog copies to logWriter and debugWriter. teeerr also copies to standard error, so
			// only err output reaches the console.
			teelog = new TeeWriter("log");
			teeerr = new TeeWriter("err");
			teelog.add(logWriter);
			teelog.add(debugWriter);
			teeerr.add(logWriter);
			teeerr.add(systemErrWrapper);
			teeerr.add(debugWriter);

			log = new PrintWriter(teelog);
			err = new PrintWriter(teeerr);

			statsWriter = new LogWriter();
			stats = new PrintWriter(statsWriter);

			w3cWriter = new LogWriter();
			w3c = new PrintWriter(w3cWriter);

			usercreationWriter = new LogWriter();
			usercreation = new PrintWriter(usercreationWriter);

			// Register all streams
			register(biff = DebugWriter.create("biff", "polling requests from other Traction clients"));
			register(journal = DebugWriter.create("journal", "low-level journal operations"));
			register(lock = DebugWriter.create("lock", "semaphore locking"));
			register(mailserver = DebugWriter.create("mailserver", "dialog with mail server"));
			register(usersetup = DebugWriter.create("usersetup", "personal setup interfaces"));
			register(mailthread = DebugWriter.create("mailthread", "mail thread timing and activity"));
			register(out = DebugWriter.create("out", "miscellaneous output"));
			register(rs = DebugWriter.create("rs", "rapid selector expression parsing (very verbose)"));
			register(auth = DebugWriter.create("auth", "user authentication, permissions checking"));
			register(cache = DebugWriter.create("cache", "cache hits, misses, loads, stores"));
			register(lookup = DebugWriter.create("lookup", "user and group lookup"));
			register(img = DebugWriter.create("img", "image I/O, serve timing, etc."));
			register(module = DebugWriter.create("module", "module selection, url transformation"));
			register(xform = DebugWriter.create("xform", "xml tranformations"));
			register(mail = DebugWriter.create("mail", "pop/imap mail reading"));
			register(sendmail = DebugWriter.create("sendmail", "sending entries via email"));
			register(file = DebugWriter.create("file", "static JS/CSS, attachments, etc."));
			register(xref = DebugWriter.create("xref", "cross reference panel"));
			register(fileservlet = DebugWriter.create("fileservlet", "serving images, attachments, etc."));
			register(entry = DebugWriter.create("entry", "entry properties, etc."));
			register(parser = DebugWriter.create("parser", "xml parser during entry submit"));
			register(timing = DebugWriter.create("timing", "timing output, for rough measuring"));
			register(eval = DebugWriter.create("eval", "search evaluator"));
			register(explain = DebugWriter.create("explain", "details of query execution strategies"));
			register(user = DebugWriter.create("user", "user properties"));
			register(http = DebugWriter.create("http", "http headers, redirects, etc. and self induced requests"));
			register(useragent = DebugWriter.create("useragent", "prints the user-agent used to make each request"));
			register(multipart = DebugWriter.create("multipart", "multipart data parser."));
			register(encoding = DebugWriter.create("encoding", "character encoding platform differences."));
			register(config = DebugWriter.create("config", "server configuration and startup"));
			register(io = DebugWriter.create("io", "File I/O, compression, etc."));
			register(view = DebugWriter.create("view", "view generation progress indicators"));
			register(distrib = DebugWriter.create("distrib", "mechanisms for handling multiple distributed servers"));
			register(entrycache = DebugWriter.create("entrycache", "caching of entries"));
			register(digest = DebugWriter.create("digest", "sending of digests"));
			register(sdk = DebugWriter.create("sdk", "internal SDK exceptions"));
			register(sdl = DebugWriter.create("sdl", "Skin Definition Language implementation"));
			register(sdltag = DebugWriter.create("sdltag", "Debug output from SDL tag implementations"));
			register(sdltemplate = DebugWriter.create("sdltemplate", "Debug output from SDL templates"));
			register(mime = DebugWriter.create("mime", "low-level mail MIME processing"));
			register(ftsearch = DebugWriter.create("ftsearch", "full-text search engine"));
			register(ftupdate = DebugWriter.create("ftupdate", "full-text search update"));
			register(test = DebugWriter.create("test", "batch testing Traction security and functionality"));
			register(newsfeed = DebugWriter.create("newsfeed", "reading and writing of xml newsfeeds"));
			register(comments = DebugWriter.create("comments", "Turning on this error stream will disable comment display"));
			register(iter = DebugWriter.create("iterators", "iterator problem indicators"));

			register(np = DebugWriter.create("np", "newspage generation code"));
			register(export = DebugWriter.create("export", "export operations (PDF, WordML, etc.)"));
			register(mailheader = DebugWriter.create("mailheader", "output from mail threading"));
			register(action = DebugWriter.create("action", "execution and display of actions"));
			register(soap = DebugWriter.create("soap", "soap services"));
			register(xmlrpc = DebugWriter.create("xmlrpc", "xmlrpc handlers"));
			register(erase = DebugWriter.create("erase", "erasing entries"));
			register(perspective = DebugWriter.create("perspective", "perspective logic"));
			register(shutdown = DebugWriter.create("shutdown", "shutdown semaphore"));
			register(event = DebugWriter.create("event", "a) used to debug listeners, b) enables listeners to be run via URLs"));
			register(i18n = DebugWriter.create("i18n", "internationalization"));
			register(keepalive = DebugWriter.create("keepalive", "http keep-alive"));
			register(ldap = DebugWriter.create("ldap", "ldap connection details"));
			register(webdav = DebugWriter.create("webdav", "WebDAV system"));
			// The third argument is passed to create() and is not used anywhere else in this
			// class.
			register(feed = DebugWriter.create("feed", "RSS/Atom Feed Parsing", "feedreader"));
			register(formparser = DebugWriter.create("formparser", "Form Data Parsing"));
			register(ssl = DebugWriter.create("ssl", "SSL, Keys, and Trusted Certificates"));
			register(mailfilter = DebugWriter.create("mailfilter", "Mail Filter Processing"));
			register(xfdelta = DebugWriter.create("xfdelta", "outputs xform input and output when they differ"));
			register(httpclient = DebugWriter.create("httpclient", "http requests made by this server"));
			register(daemon = DebugWriter.create("daemon", "daemon task processing"));
			register(extsearch = DebugWriter.create("extsearch", "External search engine indexing and querying"));
			register(entryfilter = DebugWriter.create("entryfilter", "Entry Filter Processing"));
			register(render = DebugWriter.create("render", "content token rendering"));
			register(edit = DebugWriter.create("edit", "article creation and editing"));
			register(setup = DebugWriter.create("setup", "Server/Journal/Project/User Setup"));
			register(jpa = DebugWriter.create("jpa", "Java Persistence Architecture"));
			register(jdbc = DebugWriter.create("jdbc", "JDBC Connection Debugging"));
			register(atoms = DebugWriter.create("atoms", "atom objects for the SDK implementation"));
			register(db = DebugWriter.create("db", "General Database output"));
			register(records = DebugWriter.create("records", "Records and record processing"));
			register(useradmin = DebugWriter.create("useradmin", "User creation and lookups"));
			register(permcache = DebugWriter.create("permcache", "Permissions cache"));
			register(trie = DebugWriter.create("trie", "Trie"));
			register(subscription = DebugWriter.create("subscription", "subscriptions and alerts"));
			register(rdb = DebugWriter.create("rdb", "RDB back end"));
			register(queues = DebugWriter.create("queues", "persistent message queues"));
			register(proxies = DebugWriter.create("proxies", "Managing proxy entries for external resources"));
			register(forms = DebugWriter.create("forms", "Forms, data sources, and related services"));
			register(drafts = DebugWriter.create("drafts", "Private drafts"));
			register(java = DebugWriter.create("java", "Java standard components (redirected logging)"));
			register(gwt = DebugWriter.create("gwt", "GWT services"));
			register(sqlimport = DebugWriter.create("sqlimport", "Data import into SQL"));
			register(lists = DebugWriter.create("lists", "Ordered lists and sychronization"));

		} catch (Exception e) {
			System.err.println("Debug.java: Exception in init: " + e);
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Initializes the options of all built-in log types, reapplies the log debug
	 * status and sets the log aliases from the server configuration.
	 *
	 * @throws MessageException
	 */
	public static final synchronized void initOptions() throws MessageException {
		for (BuiltInLogType<?> type : BuiltInLogType.getAllTypes()) {
			type.initOptions();
		}
		resetLogDebugStatus();
		LoggingAdapterUtil.setLogAliases(ServerConfiguration.getInstance().getServer().getLogAliases());
	}

	/**
	 * Registers a debug writer under its name.
	 *
	 * @param dw
	 *            the <code>DebugWriter</code> to register.
	 */
	private static synchronized final void register(DebugWriter dw) {
		streams.put(dw.getName(), dw);
		// Each registration reapplies the log-debug status. While the status is still UNSET during
		// init, this returns immediately and never touches the tees.
		resetLogDebugStatus();
	}

	/**
	 * Gets the debug stream registered under the given name.
	 *
	 * @param name
	 *            name of the debug stream to return
	 * @return the debug stream, or null if none is registered under that name
	 */
	public static synchronized final DebugWriter getStream(String name) {
		return streams.get(name);
	}

	/**
	 * Gets all debugging streams.
	 *
	 * @return a copy of the current map of debugging streams.
	 */
	public static synchronized final TreeMap<String, DebugWriter> getStreams() {
		// Returns a copy so callers can iterate over it without holding the class lock.
		return new TreeMap<String, DebugWriter>(streams);
	}

	// /////////////////////////////////////////////////////////////////////////////
	public static synchronized void setActivityLogStatus(boolean enabled) {
		// Activity logging only attaches logWriter to the two tees or detaches it. The stats, w3c
		// and usercreation writers are left as they are.
		if (!isInitialized()) {
			throw new IllegalStateException("Wrong state: " + state.get() + " (expected true).");
		}
		if (enabled) {
			teelog.add(logWriter);
			teeerr.add(logWriter);
		} else {
			teelog.remove(logWriter);
			teeerr.remove(logWriter);
		}
	}

	/**
	 * Does nothing until setLogDebugStatus has been called once. After that, it pushes the
	 * remembered ON or OFF state onto every stream again, so streams registered or re-moded later
	 * pick up the same log-debug setting.
	 */
	private static synchronized final void resetLogDebugStatus() {
		if (logDebug != LogDebugStatus.UNSET) {
			setLogDebugStatus(logDebug == LogDebugStatus.ON);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Sets the status of log debugging for all streams.
	// The debug writer stays attached to the log and err tees
	// while log debugging is on or at least one stream is enabled;
	// otherwise it is removed.
	public static synchronized final void setLogDebugStatus(boolean enabled) {
		if (!isInitialized()) {
			throw new IllegalStateException("Wrong state: " + state.get() + " (expected true).");
		}
		if (enabled) {
			logDebug = LogDebugStatus.ON;
		} else {
			logDebug = LogDebugStatus.OFF;
		}

		boolean atLeastOneStreamEnabled = false;
		Iterator<DebugWriter> iter = streams.values().iterator();
		while (iter.hasNext()) {
			DebugWriter cur = iter.next();
			cur.setLogDebugStatus(enabled);
			if (cur.enabled()) {
				atLeastOneStreamEnabled = true;
			}
		}

		// ensure the debug stream is added/removed appropriately
		if (enabled || atLeastOneStreamEnabled) {
			teelog.add(debugWriter);
			teeerr.add(debugWriter);
		} else {
			teelog.remove(debugWriter);
			teeerr.remove(debugWriter);
		}
	}

	/**
	 * Gets the debugging output streams which are configured for output to the log.
	 * 
	 * @return the debugging output streams which are configured for output to the
	 *         log.
	 */
	public static synchronized final String getLogDebugModes() {
		StringBuilder ret = new StringBuilder();
		Iterator<DebugWriter> iter = streams.values().iterator();
		while (iter.hasNext()) {
			DebugWriter cur = iter.next();
			if (cur.getLogDebug()) {
				if (ret.length() > 0) {
					ret.append(",");
				}
				ret.append(cur.getName());
			}
		}

		return ret.toString();
	}

	/**
	 * Sets the log debug modes.
	 *
	 * @param options
	 *            options holding the debugging modes to turn on
	 */
	public static synchronized final void setLogDebugModes(DebugLogOptions options) {
		// Any stream whose name is not in the enabled set is switched off. Every call therefore
		// replaces the whole set of log-debug modes rather than adding to it.
		Set<String> logDebugModes = options.getEnabledModes();
		Iterator<DebugWriter> liter = streams.values().iterator();
		while (liter.hasNext()) {
			DebugWriter cur = liter.next();
			cur.setLogDebug(logDebugModes.contains(cur.getName()));
		}
	}

	/*
	 * Currently enabled dash debug modes. ------------
	 */
	private static Set<String> dashDebugModes_ = null;

	/**
	 * Gets which debug modes are currently activated.
	 *
	 * @return which debug modes are currently activated
	 */
	public static synchronized final Set<String> getDashDebugModes() {
		// Before any modes are set, this returns an empty set that cannot be modified. After that,
		// it returns a copy, so callers cannot change the stored set.
		if (dashDebugModes_ == null) {
			return Collections.emptySet();
		}
		return new LinkedHashSet<String>(dashDebugModes_);
	}

	/**
	 * Sets the dash debug modes.
	 *
	 * @param dashDebugModesSpec
	 *            the list of modes to set
	 */
	public static final void setDashDebugModes(String dashDebugModesSpec) {
		setDashDebugModes(string2debugNames(dashDebugModesSpec));
	}

	/**
	 * Convert names in a string (e.g. "&lt;name&gt;,&lt;name&gt;, ...") to a set
	 * of debug names, ignoring unknown values.
	 * 
	 * @param namesListSpec
	 *            a string (e.g. "&lt;name&gt;,&lt;name&gt;, ...")
	 * @return a set of debug names, ignoring unknown values.
	 */
	public static final Set<String> string2debugNames(String namesListSpec) {
		// Names keep the order given in the spec, and repeated names are kept once. Unknown names
		// are dropped without notice, so "http,bogus" gives {http}. If the list contains "all",
		// every registered name is returned, whatever else is listed.
		Set<String> names = new LinkedHashSet<String>();
		NativeTypeConversion.stringToList(namesListSpec, names);

		Set<String> all = getAllAvailableDebugModes();

		// Special "all" value to enable all debugging...
		if (names.contains(ALL)) {
			return new LinkedHashSet<String>(all);
		}

		Iterator<String> iter = names.iterator();
		while (iter.hasNext()) {
			if (!all.contains(iter.next())) {
				iter.remove();
			}
		}

		return names;
	}

	/**
	 * Sets which debugging streams are dash-debugging streams.
	 *
	 * @param dashDebugModes
	 *            which debugging streams are dash-debugging streams
	 */
	public static synchronized final void setDashDebugModes(Set<String> dashDebugModes) {
		if (dashDebugModes == null) {
			final DebugLogType loggingType = DebugLogType.getInstance();
			dashDebugModes = loggingType.getOptions().getEnabledModes();
		}
		dashDebugModes_ = dashDebugModes;
		Iterator<DebugWriter> iter = streams.values().iterator();
		while (iter.hasNext()) {
			DebugWriter cur = iter.next();
			cur.setDashDebug(dashDebugModes_.contains(cur.getName()));
		}

		// Reapplied afterwards because setting dash debug can change which streams count as
		// enabled.
		resetLogDebugStatus();
	}

	/**
	 * Test if the <code>out</code> stream is enabled.
	 */
	@Deprecated
	public static final boolean outEnabled() {
		// Throws if called before init(), because out is assigned only there.
		return out.enabled();
	}

	/**
	 * Prints the current status of all the DebugWriters.
	 * 
	 * @param pw
	 *            Output stream
	 */
	public static final void printDebugStatus(PrintStream pw) {
		Iterator<DebugWriter> debugStreams = streams.values().iterator();
		// Pads names to 12 columns. A name of 12 characters or more gets no padding, because stop
		// is zero or negative. For example, "http" is followed by 8 spaces.
		int max = 12;

		pw.println("Debug status ----------------------------------------");
		while (debugStreams.hasNext()) {
			DebugWriter writer = debugStreams.next();
			pw.print(writer.getName());
			int stop = max - writer.getName().length();
			for (int i = 0; i < stop; i++) {
				pw.print(' ');
			}

			// Flags a stream that is set to dash debug but does not report dash debugging.
			if (writer.getDashDebug()) {
				if (!writer.isDashDebugging()) {
					pw.println(" problem!!!");
					pw.println(" set to dash debug, but not dash debugging");
				}
			}

			pw.println("log=" + writer.isLogging() + "\tout=" + writer.isDashDebugging());
		}
	}

	/**
	 * This method is used to output an hex value from a byte array.
	 * 
	 * @param d
	 *            PrintWriter in which the hex value is displayed
	 * @param prompt
	 *            is a string that would be output first
	 * @param b
	 *            byte array to display
	 */
	protected static void printHex(NamedLogWriter d, String prompt, byte[] b) {
		if (d.enabled()) {
			for (int x = 0; x < b.length; x++) {
				// Masking with 0xFF turns a signed byte into 0 to 255, so -1 prints as "ff" and
				// not as a sign-extended value. Single digits are not padded: 10 prints as "a".
				// Each byte is followed by one space.
				prompt = prompt + Long.toHexString(b[x] & 0x000000FF) + " ";
			}
			d.println(prompt);
		}
	}

	protected static void printHex(NamedLogWriter d, String prompt, String s, String encoding)
			throws UnsupportedEncodingException {
		// Encoding happens only when the writer is enabled, so an unsupported encoding name throws
		// only while debugging is on.
		if (d.enabled()) {
			byte[] temp;
			temp = s.getBytes(encoding);

			Debug.printHex(d, prompt, temp);
		}

	}

	/**
	 * Logs a fatal error to the err stream.
	 * 
	 * @param e
	 *            original cause, may be null
	 * @param message
	 *            informative statement
	 */
	public static final void logFatal(Throwable e, String message) {
		formatFatal(err, e, message);
	}

	/**
	 * Writes a fatal error message to the specified stream.
	 * 
	 * @param writer
	 *            stream to write
	 * @param e
	 *            exception, may be null
	 * @param message
	 *            message; '[FATAL ERROR]' appended as a prefix
	 */
	public static final void formatFatal(PrintWriter writer, Throwable e, String message) {
		// The colon is always appended, even when there is no exception to follow.
		writer.println("[FATAL ERROR] " + message + ":");
		if (e != null) {
			e.printStackTrace(writer);
		}
	}

	/**
	 * Logs a severe error to the err stream, following the same rules as
	 * <code>formatSevere(PrintWriter, Throwable, String)</code>.
	 * 
	 * @param e
	 *            original cause, may be null
	 * @param message
	 *            informative statement
	 */
	public static final void logSevere(Throwable e, String message) {
		formatSevere(err, e, message);
	}

	/**
	 * Writes a severe error message to the specified stream.
	 * 
	 * @param writer
	 *            stream to write
	 * @param e
	 *            exception, may be null
	 * @param message
	 *            message; '[SEVERE ERROR]' appended as a prefix
	 */
	public static final void formatSevere(PrintWriter writer, Throwable e, String message) {
		if (e == null) {
			writer.println("[SEVERE ERROR] " + message);
		} else {
			writer.println("[SEVERE ERROR] " + message + ":");
			e.printStackTrace(writer);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// logError() -- logs a non-fatal error to the appropriate stream
	// //////////////////////////////////////////////////////////////////////////////
	public static final void logError(Throwable e, String message) {
		logError(e, message, null);
	}

	/**
	 * Format an error in detail to the specified <code>PrintWriter</code>,
	 * including the stack trace of the exception if there is one.
	 * 
	 * @param writer
	 *            stream to write
	 * @param e
	 *            optional exception
	 * @param message
	 *            generic information, if any, regarding the error
	 */
	public static final void formatError(PrintWriter writer, Throwable e, String message) {
		// As with formatFatal, the colon is written even when e is null.
		writer.println("[ERROR] " + message + ":");
		if (e != null) {
			e.printStackTrace(writer); // no SDL trace here
		}
	}

	/**
	 * If the writer is null or disabled, the exception is folded into one line on log, followed by
	 * a hint naming the stream to enable. No stack trace is written. If the writer is enabled, the
	 * full trace goes to that writer instead.
	 */
	public static final void logError(NamedLogWriter debug, Throwable e, String message) {
		if (debug == null || !debug.enabled()) {
			if (e != null) {
				// For example, message "save failed", e "java.io.IOException: x" and stream "io"
				// give "[ERROR] save failed: java.io.IOException: x (Enable io debugging for
				// further information.)".
				message = getMessageWithEnableDebugSuggestion(message + ": " + e, debug);
			}
			log.println("[ERROR] " + message);
		} else {
			formatError(debug, e, message);
		}
	}

	/**
	 * A null writer gets no hint, because there is no name to suggest.
	 */
	private static final String getMessageWithEnableDebugSuggestion(String message, NamedLogWriter debug) {
		if (debug == null) {
			return message;
		}
		return message + " (Enable " + debug.getName() + " debugging for further information.)";
	}

	/**
	 * An explicit scope takes priority. Otherwise the SDL stack recorded for this thread is used,
	 * which may be null.
	 */
	private static final String getSdlStackTrace(Scope scope) {
		if (scope != null) {
			StringBuffer stackbuffer = new StringBuffer();
			scope.buildStackTrace(stackbuffer);
			return stackbuffer.toString();
		} else {
			return ThreadLocalData.getSdlStack();
		}
	}

	public static final void logError(Throwable e, String message, Scope scope) {

		String sdlStack = getSdlStackTrace(scope);

		// The trailing colon is written only when a stack or a trace follows on the next line.
		if ((e == null) && (sdlStack == null)) {
			log.println("[ERROR] " + message);
		} else {
			log.println("[ERROR] " + message + ":");
		}

		if (sdlStack != null) {
			log.println("at: " + sdlStack);
		}

		if (e != null) {
			e.printStackTrace(log);
		}
	}

	/**
	 * Logs the specified warning to log.
	 * 
	 * @param message
	 *            warning message
	 */
	public static final void logWarning(String message) {
		formatWarning(log, null, message);
	}

	/**
	 * Logs the specified warning's cause to log.
	 * 
	 * @param e
	 *            original cause, may be null
	 * @param message
	 *            warning message
	 */
	public static final void logWarning(Throwable e, String message) {
		formatWarning(log, e, message);
	}

	// /////////////////////////////////////////////////////////////////////////
	// formatWarning()
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Writes the specified warning to the specified stream.
	 * 
	 * @param writer
	 *            stream to write to
	 * @param message
	 *            warning message
	 */
	public static final void formatWarning(PrintWriter writer, String message) {
		formatWarning(writer, null, message);
	}

	/**
	 * Writes the specified warning and its cause to the specified stream.
	 * 
	 * @param writer
	 *            stream to write to
	 * @param e
	 *            original cause, may be null
	 * @param message
	 *            warning message
	 */
	public static final void formatWarning(PrintWriter writer, Throwable e, String message) {
		// Warnings show only the exception's toString(), never its stack trace.
		if (e == null) {
			writer.println("[WARNING] " + message);
		} else {
			writer.println("[WARNING] " + message + ": " + e);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// logWarning()
	// //////////////////////////////////////////////////////////////////////////////
	public static final void logWarning(NamedLogWriter debug, String message) {
		logWarning(debug, null, message);
	}

	public static final void logWarning(NamedLogWriter debug, Throwable e, String message) {
		logWarning(debug, e, message, null);
	}

	public static final void logWarning(NamedLogWriter debug, String message, Scope scope) {
		logWarning(debug, null, message, scope);
	}

	/**
	 * A null or disabled writer sends the warning to log as a single line. The exception appears
	 * only as its toString() text, and the enable hint is added only when there is an exception.
	 * The scope is ignored on this path.
	 */
	public static final void logWarning(NamedLogWriter debug, Throwable e, String message, Scope scope) {
		if ((debug == null) || !debug.enabled()) {
			if (e != null) {
				message = getMessageWithEnableDebugSuggestion(message, debug);
			}
			formatWarning(log, e, message);
		} else {
			// On an enabled writer, the colon marks that a scope stack or an exception trace
			// follows.
			if ((e == null) && (scope == null)) {
				debug.println("[WARNING] ", message);
			} else {
				debug.println("[WARNING] ", message, ":");
			}

			if (scope != null) {
				StringBuffer stackbuffer = new StringBuffer();
				scope.buildStackTrace(stackbuffer);
				String stack = stackbuffer.toString();

				debug.println("at:" + stack);
			}

			if (e != null) {
				e.printStackTrace(debug);
			}

		}

	}

	// //////////////////////////////////////////////////////////////////////////////
	// logInfo()
	// logs general info
	// //////////////////////////////////////////////////////////////////////////////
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

	/**
	 * Info is written only to an enabled writer. With a null or disabled writer, nothing is logged
	 * at all, not even to log.
	 */
	public static final void logInfo(NamedLogWriter debug, Throwable e, String message, Scope scope) {
		if (debug == null) {
			return;
		}

		if (!debug.enabled()) {
			// nothing to report...
			return;
		}

		// The exception appears in the first line and then again as a full stack trace below it.
		formatInfo(debug, e, message);
		if (scope != null) {
			StringBuffer stackbuffer = new StringBuffer();
			scope.buildStackTrace(stackbuffer);
			String stack = stackbuffer.toString();

			debug.println("at:" + stack);
		}

		if (e != null) {
			e.printStackTrace(debug);
		}
	}

	/**
	 * Logs information to the err stream. Unlike {@link Debug#logInfo}, this marks
	 * the informational statement as more significant than ordinary ones, so that
	 * administrators pay particular attention to it.
	 * 
	 * @param message
	 *            description of what may be out of the ordinary
	 */
	public static final void logImportantInfo(String message) {
		// Goes to err, so through teeerr it is also copied to standard error, which is not the
		// case for log.
		formatInfo(err, message);
	}

	/**
	 * Reports information to the specified <code>PrintWriter</code>.
	 * 
	 * @param writer
	 *            stream to write
	 * @param message
	 *            message; '[INFO]' appended as a prefix
	 */
	public static final void formatInfo(PrintWriter writer, String message) {
		formatInfo(writer, null, message);
	}

	/**
	 * Reports informational statement to the specified <code>PrintWriter</code>.
	 * 
	 * @param writer
	 *            stream to write
	 * @param e
	 *            exception, may be null
	 * @param message
	 *            message; '[INFO]' appended as a prefix
	 */
	public static final void formatInfo(PrintWriter writer, Throwable e, String message) {
		if (e == null) {
			writer.println("[INFO] " + message);
		} else {
			writer.println("[INFO] " + message + ": " + e);
		}
	}

	/**
	 * Reports debug statement to the specified <code>PrintWriter</code>.
	 * 
	 * @param writer
	 *            stream to write
	 * @param e
	 *            exception, may be null
	 * @param message
	 *            message; '[DEBUG]' appended as a prefix
	 */
	public static final void formatDebug(PrintWriter writer, Throwable e, String message) {
		if (e == null) {
			writer.println("[DEBUG] " + message);
		} else {
			writer.println("[DEBUG] " + message + ": " + e);
		}
	}

	/**
	 * Factored-out semantics for reporting static initialization errors.
	 * 
	 * @param e
	 *            cause of the error
	 */
	public static final void reportStaticInitializerError(Throwable e) {
		reportStaticInitializerError(e, null);
	}

	/**
	 * Factored-out semantics for reporting static initialization errors. If Debug
	 * is not initialized yet, the error is reported to System.err.
	 * 
	 * @param e
	 *            cause of the error
	 * @param message
	 *            general information, if any, pertaining to this exception
	 */
	public static final void reportStaticInitializerError(Throwable e, String message) {
		// This may run before init(), or after init() failed before err was created. In that case
		// err is null and the report goes straight to System.err. Either way, e must be non-null,
		// because both paths print its stack trace.
		if (message == null) {
			message = MESSAGE_STATIC_INITIALIZER_ERROR;
		}
		if (err == null) {
			System.err.println(message + ":");
			e.printStackTrace(System.err);
		} else {
			logSevere(e, message);
		}
	}
}
