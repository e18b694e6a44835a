/*
 * Keeps one feed up to date on a shared background timer and turns its new items into posts. A
 * processor is scheduled once on a lazily created daemon timer. On each tick, refresh or post call
 * it locks the feed handle, downloads the feed with a conditional GET when asked to, and saves the
 * bytes, update time and any error through a feed store. Posting then runs as the configured post
 * user. It walks entries in reverse of their listed order, skips those the store already marks as
 * submitted, and turns each new one into a new entry with configured feed properties and optional
 * enclosure attachments.
 */
package core.traction.sdk.feed;

import com.google.common.collect.Lists;
import com.google.common.net.MediaType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.httpclient.HttpBrowser;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.httpclient.HttpResult;
import com.bralatix.sdk.util.httpclient.HttpUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.UserActivityEvent;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.util.task.RequestTaskService;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpStatus;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.FeedConfiguration;

/**
 * Handles the processing of a single feed.
 */
public final class FeedProcessor extends TimerTask 
{   
    /**
     * Single timer shared by every processor, guarded by the class lock in the synchronized static
     * methods. It is created on first schedule and set back to null by stopTimer, so a later
     * schedule gets a fresh one.
     */
    private static Timer timer = null;
    
    /**
     * Cancelling the shared timer drops the schedules of every processor at once. A processor that
     * was already started will not schedule itself again, because its started flag stays set.
     */
    public final static synchronized void shutdown ()
    {
        Debug.feed.println("FeedProcessor_.shutdown()");
        
        stopTimer();
    }
    
    private final static synchronized void stopTimer ()
    {
        if (timer != null) {
            // Timer.cancel discards all scheduled tasks; a task that is already running finishes
            // its current run.
            timer.cancel();
            timer = null;
        }
    }
    
    private final static synchronized Timer getOrCreateTimer()
    {
        if (timer == null) {
            // Daemon thread, so a pending feed schedule does not keep the JVM alive.
            timer = new Timer("feeds", true);
        }
        
        return timer;
    }
    
    /**
     * Builds a new store on every call from the journal's auxiliary JDBC value, with the given
     * processor as owner. Callers that need one store across several calls, such as PostFeedData,
     * keep the instance themselves.
     */
    public static final FeedStore getFeedStore(FeedProcessor owner)
    {
        FeedStore feedStore = FeedStore.createStore(Engine.journal.getAuxiliaryJdbcVal());
        feedStore.setOwner(owner);
        return feedStore;
    }
    
    /**
     * Built without parameters, like the other types it is compared with after withoutParameters.
     */
    public static final MediaType TYPE_RSS_XML = MediaType.create("application", "rss+xml");
    
    /**
     * Accepts a response Content-Type of application/xml, text/xml, Atom or RSS, ignoring
     * parameters such as charset; a blank or absent header is also accepted. Example:
     * "application/atom+xml; charset=utf-8" passes, while "text/html" throws.
     */
    private static final void checkSyndicationFormatX (String contentTypeSpec) throws FeedProcessException
    {
        if (StringUtils.isBlank(contentTypeSpec)) return;
        try {
            // parse throws IllegalArgumentException on a malformed header, and the catch turns it
            // into a FeedProcessException with the parse error as cause.
            MediaType type = MediaType.parse(contentTypeSpec).withoutParameters();
            if (type.is(MediaType.APPLICATION_XML_UTF_8.withoutParameters())
            || type.is(MediaType.XML_UTF_8.withoutParameters())
            || type.is(MediaType.ATOM_UTF_8.withoutParameters())
            || type.is(TYPE_RSS_XML)) {
                return;
            }
        } catch (IllegalArgumentException x) {
            throw new FeedProcessException("Request was successful, but response was not a supported sydnication format (" + contentTypeSpec + "): " + x, x);
        }
        // Reached for any well-formed type outside the accepted list.
        throw new FeedProcessException("Request was successful, but response was not a supported sydnication format (" + contentTypeSpec + ").");
    }
    
    
    
    // ---------------------------------------------------------------------- //
    
    private final AtomicBoolean started = new AtomicBoolean(false);

    /** @param handle handle associated with the Feed to be processed. */
    public FeedProcessor(FeedHandle handle)
    {
        this.handle = handle;
    }

    public final void start() 
    {
        // Locks on the handle, the same monitor process uses, so scheduling never overlaps a
        // running download or post for this feed.
        synchronized (handle) {
            start_();
        }
    }

    private final void start_() 
    {
        // schedule the repeating TimerTask only once per instance.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // if the time is right, schedule the feed ASAP.
        Date lastUpdate = handle.getFeed().getLastUpdate();
        long frequency = handle.getSettings().getFrequency();
        long delay;
        if (lastUpdate != null) {
            long timeSinceLast = System.currentTimeMillis() - lastUpdate.getTime();
            // The first delay is whatever remains of the period since the last update. Example:
            // frequency 3600000 ms with the last update 1000000 ms ago gives a delay of 2600000
            // ms. An update 5000000 ms ago gives a negative value, which is clamped to 0 so the
            // feed runs at once.
            delay = frequency - timeSinceLast;
            if (delay < 0) delay = 0;
        } else {
            // A feed that was never updated is fetched immediately.
            delay = 0;
        }
        Debug.feed.println(handle.getSettings().getLogId(), "scheduling frequency=",frequency+"ms, delay=",delay+"ms");
        // this `if` condition ensures that when FeedManager is shutdown, we won't continue processing feeds.
        if (FeedManager_.enabled()) {
            try {
                // Fixed-rate scheduling keeps runs aligned to the first start. Timer throws
                // IllegalStateException if it was cancelled or this task was already scheduled,
                // and that is logged here instead of propagated.
                getOrCreateTimer().scheduleAtFixedRate(this, delay, frequency);
            } catch (IllegalStateException x) {
                Debug.logWarning(Debug.feed, x, "Unexpected error while attempting to schedule a timer task for automatically updating the feed "+handle.getSettings().getId());
            }
        }
    }
    
    /**
     * Timer entry point. Every exception is caught, because an exception escaping a TimerTask
     * kills the Timer thread and with it the schedule of every feed.
     */
    public final void run()
    {
        try {
            // Before the journal is ready the tick is simply dropped; the next periodic tick tries
            // again.
            if (!Engine.admin.getJournalManager().currentJournalInitialized() || !Engine.startup.getIsSafeToAppendRecords()) {
                Debug.feed.println("Delaying FeedManager until initialization complete.");
                return;
            }
            // Skip runs that have fallen more than one period behind schedule.
            if ((System.currentTimeMillis() - scheduledExecutionTime()) > handle.getSettings().getFrequency()) {
                // Example: with frequency 600000 ms, a run scheduled for time T that only starts
                // at T+600001 ms returns here, while one starting at T+600000 ms still proceeds.
                return;
            }

            // Scheduled runs download and then post, and they respect the active flag.
            process("run...", true, true, false);
        } catch (Exception e) {
            Debug.logError(e, "The FeedProcessor encountered an unexpected problem");
        }
    }

    /** Force an immediate refresh of the Feed. */
    public void refresh() { process("refresh...", true, true, true); }

    /** Force the Feed to be parsed and publish any new posts. */
    public void post() { process("post...", true, false, false); }

    /**
     * Uses the same handle lock as start, so a timer tick, a refresh and a post on one feed run
     * one after another, never together.
     */
    private void process (String logmsg, boolean doPost, boolean doDownload, boolean isRefresh)
    {
        synchronized (handle) {
            process_(logmsg, doPost, doDownload, isRefresh);
        }
    }

    private void process_ (String logMessage, boolean doPost, boolean doDownload, boolean isRefresh)
    {
        FeedSettings_ settings = handle.getSettings();
        // A feed may be temporarily stopped via the active configuration
        // property; a refresh still proceeds.
        if (!settings.active && !isRefresh) return;

        Feed_ feed = handle.getFeed();
        try {
            Debug.feed.println(settings.getLogId(), logMessage);
            // This short-circuits. When doDownload is false, as for post(), no request is made,
            // success is true and posting works from the feed as currently held.
            boolean success = !doDownload || retrieveLatestFeed();

            // Only post when the feed manager is enabled, the post flag is
            // set, and the download succeeded or this is a refresh.
            if (FeedManager_.enabled() && (success||isRefresh) && settings.getPost()) {
                submit(feed);
            }
        } catch (Exception e) {
            // Exceptions from submit end here, including a FeedProcessException raised by
            // onFinish, and their message becomes the feed's last error.
            feed.setLastError(e.getMessage());
            Debug.logError(e, "The feed " + feed);
        }
    }

    /**
     * Returns true only for a 200 with an accepted content type, or for a 304. Every failure is
     * logged, stored as the feed's last error and reported as false rather than thrown.
     */
    private final boolean retrieveLatestFeed ()
    {
        Feed_ feed = getHandle().getFeed();
        FeedSettings_ settings = getHandle().getSettings();
        
        ClassicHttpRequest request;
        try {
            // A malformed settings URL fails here, before any connection is made.
            request = getRequest(feed, settings);
        } catch (URISyntaxException | RuntimeException e) {
            Debug.logWarning (Debug.feed, e, settings.getLogId() + " Unexpected problem downloading or parsing this feed from " + settings.getUrl());
            updateFeedError(feed, e);
            return false;
        }
        
        // Try-with-resources closes the browser on every path, including the FeedProcessException
        // thrown below.
        try (HttpBrowser browser = HttpUtil.createBrowser(request.getUri(), settings.getCredentials())) {

            // The whole body is buffered in memory before it is stored.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpResult<IOUtil.CopyResult> result = browser.copy(request, out);
            
            final int statusCode = result.getResponseStatusCode();
            switch (statusCode) {
            case HttpStatus.SC_OK:
                // Checked before the body is kept, so a 200 response of an unsupported type throws
                // and leaves the stored definition untouched.
                checkSyndicationFormatX(
                    result.getResponseHeaders().getFirstValue("Content-Type"));
                IOUtil.CopyResult copyResult = result.getResponseBody();
                byte[] data = out.toByteArray();
                updateFeedDefinition(feed, data);
                Debug.logInfo(Debug.feed, settings.getLogId() + ": [OK] (" + copyResult + ")");
                break;

            case HttpStatus.SC_NOT_MODIFIED:
                // nothing more to do because there are no changes.
                // exercise the stream to free any resources associated with
                // the request.
                updateFeedDefinition(feed, null);
                result.getResponseBody();
                Debug.logInfo(Debug.feed, settings.getLogId() + ": [Unmodified since" + feed.getLastUpdate() + "]");
                break;

            default:
                final String statusDetail;
                // A status of -1 is reported as a request that failed, not as an HTTP status.
                if (statusCode == -1) {
                    statusDetail = "request failed";
                } else {
                    statusDetail = "HTTP " + statusCode;
                }
                Exception bodyFailure;
                String errorDetail;
                // read the body so that a failure doing so is chained as the
                // cause of the reported error.
                try {
                    result.getResponseBody();
                    bodyFailure = null;
                    errorDetail = "Unsupported response code " + statusCode;
                } catch (Exception x) {
                    bodyFailure = x;
                    errorDetail = x.toString();
                }
                // Thrown inside the try, so the outer catch logs it and records it as the feed's
                // last error. bodyFailure is null when the body was read without error.
                throw new FeedProcessException("Feed update failed ("+statusDetail+"): " + errorDetail, bodyFailure);
            }
            return true;
        } catch (Exception e) {
            Debug.logWarning (Debug.feed, e, settings.getLogId() + " Unexpected problem downloading or parsing this feed from " + settings.getUrl());
            updateFeedError(feed, e);
            return false;
        }
    }
    
    /**
     * ArrayUtils.getLength returns 0 for null, so a null body and an empty body both keep the old
     * definition. The time set here is later sent as If-Modified-Since and used by start to
     * compute the first delay.
     */
    private final void updateFeedDefinition (Feed_ feed, byte[] data)
    {
        if (ArrayUtils.getLength(data) > 0) {
            feed.setFeedDefinition(data);
        }
        feed.setLastUpdate(new Date());
        feed.setLastError(null);
        save(feed);
    }
    
    private final void updateFeedError (Feed_ feed, Throwable x)
    {
        // Only the error text changes and the last update time is kept. The next request therefore
        // still sends the previous If-Modified-Since, and start still counts from the last good
        // update.
        feed.setLastError(x.toString());
        save(feed);
    }

    private ClassicHttpRequest getRequest(Feed_ feed, FeedSettings_ settings) throws URISyntaxException
    {
        // new URI throws URISyntaxException for a malformed URL, and the caller handles it.
        HttpGet request = new HttpGet(new URI(settings.url));
        request.setHeader("User-Agent", ServerAdmin.getVersionIdentifierForHeader());
        // Sends the last update time so the server can answer 304 when nothing has changed.
        HttpUtil.setHeader(request, "If-Modified-Since", feed.getLastUpdate());
        return request;
    }

    private FeedStore getFeedStore()
    {
        return getFeedStore(this);
    }

    /**
     * Storage failures are logged and swallowed, so they never turn a successful download into a
     * failure.
     */
    private final void save (Feed_ feed)
    {
        try {
            getFeedStore().saveFeed(feed);
        } catch (RuntimeException x) {
            Debug.logWarning (Debug.feed, x, "Unexpected error trying to store the state of feed "+feed);
        }
    }

    /**
     * Also serves as the per-feed lock in start and process.
     */
    private final FeedHandle handle;
     
    
    /**
     * Lets the posting work run as a RequestTask under the post user and carries its outcome back
     * to submit. execute and onError only record state; onFinish, called afterwards, turns that
     * state into a log line or an exception.
     */
    private final class ResumePostData implements RequestTask
    {
        private final Feed_ feed;
        
        /**
         * Volatile, so values written while the task runs are seen by the thread that calls
         * onFinish.
         */
        private volatile FeedProcessException error;
        private volatile boolean hasRun;
        private volatile int submitted;
        
        private ResumePostData (Feed_ feed)
        {
            this.feed = feed;
            submitted = 0;
            hasRun = false;
        }
        
        @Override
        public final void execute(Context context)
        {
            try {
                // If resumePost throws, submitted stays 0 but finally still sets hasRun.
                submitted = resumePost(context, feed);
            } finally {
                hasRun = true;
            }
        }

        @Override
        public final void onError(Exception x)
        {
            hasRun = true;
            // Records the current stack into the exception before it is wrapped.
            x.fillInStackTrace();
            error = new FeedProcessException(x);
        }

        @Override
        public final String getId()
        {
            return "resumefeedprocess";
        }
        
        public final void onFinish () throws FeedProcessException
        {
            // The error is checked first, because onError sets both the error and hasRun.
            if (error != null) throw error;
            
            if (hasRun) {
                Debug.feed.println("The feed processor finished processing ",feed,", creating ",submitted," new entries.");
                return;
            }
            // Neither execute nor onError was called, so the task service never ran the task.
            throw new FeedProcessException("The feed processor never had a chance to run for "+feed+".");
        }
    }
    
    
    private final User_ getUser ()
    {
        // The cast requires the configured post user to be a User_; any other type throws
        // ClassCastException.
        return (User_)getHandle().getSettings().getPostUser();
    }
    
    private final void submit (Feed_ feed) throws FeedProcessException
    {   
        User_ user = getUser();
        ResumePostData data = new ResumePostData(feed);
        Debug.feed.println("Ready to process ", feed, " as ", user);
        // Runs the task as the post user, with the read-write form action and an initiator tag
        // built from the feed id and title. Example: feed 42 titled News gives
        // feed-process-42-News.
        RequestTaskService.runInCurrentThreadAsUser(
            data, user,
            TractionUrlGenerator.getReadWriteFormAction(),
            Collections.singletonMap("initiator", "feed-process-"+feed.getId()+"-"+feed.getTitle())
        );
        
        // Must follow the run. It rethrows any error recorded by onError, or throws if the task
        // never ran, so that process_ records the failure.
        data.onFinish();
    }
    
    private final int resumePost (Context context, Feed_ feed)
    {
        assert feed != null;
        // A fresh PostFeedData for each run captures the feed's current header values and starts
        // the counter at zero.
        PostFeedData data = new PostFeedData(feed, context);
        data.postUnposted();
        // Fired after posting, whether or not any entries were new.
        fireUserActivityEvent(context);
        // The number of entries successfully created in this run.
        return data.submitted.get();
    }
    
    private final void fireUserActivityEvent (Context context)
    {
        User_ user = (User_)context.getUser();
        try {
            // Activity is recorded only for named, active accounts, and only when the server
            // settings track account activity.
            if (user.isNamedAccount() && user.isActive() && ServerAdmin.getServerDataInterpreter().trackUserAccountActivity()) {
                Engine.events.post(new UserActivityEvent((User_)context.getUser(), context.getTodaysDate()));
            }
        } catch (RuntimeException x) {
            Debug.logWarning(Debug.feed,x,"Failed to mark the user "+user+" active as of the date of this feed entry post operation");
        }
    }
    
    /**
     * Posts the not-yet-submitted entries of one feed within a single request context. Feed-level
     * values are copied once in the constructor. currentlyBeingPosted is set by postEntry and read
     * by getNewEntry, logWarningsAndInfo and the attachment options, so an instance handles one
     * entry at a time and serves a single run.
     */
    private final class PostFeedData 
    {
        private PostFeedData(Feed_ feed, Context context)
        {
            this.feed = feed;
            this.feedStore = getFeedStore();
            this.settings = getHandle().getSettings();
            this.ft = feed.getTitle();
            this.fd = feed.getDescription();
            this.fp = feed.getPublisher();
            this.fc = feed.getCopyright();
            this.fl = feed.getLink();
            this.fx = feed.getFeedLink();
            // Reads the image fields directly, so a feed whose getImage returns null throws
            // NullPointerException here.
            this.it = feed.getImage().getTitle();
            this.is = feed.getImage().getSrc();
            this.il = feed.getImage().getLink();
            this.iw = feed.getImage().getWidth();
            this.ih = feed.getImage().getHeight();
            this.context = context;
        }
        
        private final void printDebugInfo()
        {
            Debug.feed.println("          title: ",feed.getTitle());
            Debug.feed.println("    description: ",feed.getDescription());
            Debug.feed.println("      publisher: ",feed.getPublisher());
            Debug.feed.println("      copyright: ",feed.getCopyright());
            Debug.feed.println("           link: ",feed.getLink());
            Debug.feed.println (settings.getLogId(), "feed: ", feed.getFeedLink());
            Debug.feed.println (settings.getLogId(), "snarf enclosures: " + settings.getPostAttachments());
        }
        
        private final void postUnposted ()
        {
            List<FeedEntry_> entries = feed.getEntries();
            printDebugInfo();
            // post the entries in the reverse of the order the feed lists them.
            entries = Lists.reverse(entries);
            // Example: a feed listing C, B, A posts A first, then B, then C. Lists.reverse returns
            // a reversed view without copying the list.
            for (FeedEntry_ cur : entries) {
                // The store's submitted record is what prevents an entry from being posted again
                // on later runs; logWarningsAndInfo writes it.
                if (feedStore.wasSubmitted(cur)) {
                    Debug.feed.println(settings.getLogId(), "already submitted: ", Objects.toString(cur.getPermalink(), "[no permalink]"));
                    continue;
                } else {
                    Debug.feed.println(settings.getLogId(), "not submitted: ", Objects.toString(cur.getPermalink(), "[no permalink]"));
                }
                try {
                    postEntry(cur);
                } catch (Exception x) {
                    // record the reason the entry was rejected and proceed
                    // with the rest of the entries.
                    feed.setLastError(x.getMessage());
                    continue;
                }
            }
        }
        
        private final void postEntry (FeedEntry_ unposted) throws SubmitException, AuthenticationException
        {
            // Set first, because getNewEntry builds the new entry from this field.
            currentlyBeingPosted = unposted;
            NewEntry ne = getNewEntry();   
            try {
                ne.submit();
            } catch (SubmitException x) {
                // An entry can be created and still raise SubmitException. That case is logged as
                // non-fatal but still rethrown, so postUnposted stores its message as the last
                // error.
                if (ne.wasSuccessful()) {
                    Debug.logWarning(Debug.feed, x, "There was a non-fatal exception while creating "+ne+" via the feed reader");
                }
                throw x;
            } finally {
                // Runs both on success and on such partial failures, so a created entry is marked
                // submitted and is not posted again on the next run.
                if (ne.wasSuccessful()) {
                    logWarningsAndInfo(ne);
                }
            }
        }
        
        private final void logWarningsAndInfo (NewEntry ne)
        {
            TractionId_ newId = (TractionId_)ne.getNewRecordId();
            submitted.incrementAndGet();
            Debug.logInfo("Successfully submitted "+ne+" from the syndication feed item \""+currentlyBeingPosted+"\".");
            // Links the feed item to the new record in the store; wasSubmitted consults this link
            // on later runs.
            feedStore.setSubmitted(currentlyBeingPosted, newId);
            for (String warningMsg : ne.getSubmissionWarningMessages()) {
                Debug.logWarning(settings.getLogId()+ " submission warning for "+newId+": "+warningMsg);
            }
            Debug.feed.println(settings.getLogId(), "submitted: ", newId);
        }
        
        private final NewEntry getNewEntry () throws AuthenticationException
        {
            // Can throw AuthenticationException, which postUnposted handles like any other
            // rejected entry.
            NewEntry ne = context.getSdkFactory().createNewEntry(settings.getPostProject());

            // The title is reduced to literal text, while the raw title is still saved in the "et"
            // property below.
            ne.setTitle(HtmlUtil.getLiteralText(currentlyBeingPosted.getTitle()));

            ne.setContent(Transformer.inputFeed().transform(currentlyBeingPosted.getBody()));
            ne.setLabels(LabelName.splitLabelNames(settings.getPostLabels()));
            GetPutProperty ep = ne.getProperties();

            // All feed properties go into the "feed" namespace of the new entry, and each standard
            // property is written only when the feed configuration includes its key.
            final GetPutProperty ns = ep.getNamespace("feed");
            final FeedConfiguration fconfig = ConfigurationManager.getFeedConfiguration();

            if (fconfig.includeStandardProperty("et")) {
                SimpleProperties.saveString(ns, "et", currentlyBeingPosted.getTitle());
            }
            if (fconfig.includeStandardProperty("el")) {
                SimpleProperties.saveString(ns, "el", currentlyBeingPosted.getPermalink());
            }
            if (fconfig.includeStandardProperty("ed")) {
                Date d = currentlyBeingPosted.getDate();
                // An entry without a date gets no "ed" property; otherwise the property holds
                // milliseconds since the epoch.
                if (d != null) {
                    SimpleProperties.saveLong(ns, "ed", d.getTime());
                }
            }
            if (fconfig.includeStandardProperty("ft")) {
                SimpleProperties.saveString(ns, "ft", ft);
            }
            if (fconfig.includeStandardProperty("fd")) {
                SimpleProperties.saveString(ns, "fd", fd);
            }
            if (fconfig.includeStandardProperty("fl")) {
                SimpleProperties.saveString(ns, "fl", fl);
            }
            if (fconfig.includeStandardProperty("fx")) {
                SimpleProperties.saveString(ns, "fx", fx);
            }
            if (fconfig.includeStandardProperty("fc")) {
                SimpleProperties.saveString(ns, "fc", fc);
            }
            if (fconfig.includeStandardProperty("fp")) {
                SimpleProperties.saveString(ns, "fp", fp);
            }
            if (fconfig.includeStandardProperty("it")) {
                SimpleProperties.saveString(ns, "it", it);
            }
            if (fconfig.includeStandardProperty("is")) {
                SimpleProperties.saveString(ns, "is", is);
            }
            if (fconfig.includeStandardProperty("il")) {
                SimpleProperties.saveString(ns, "il", il);
            }
            if (fconfig.includeStandardProperty("iw")) {
                SimpleProperties.saveInt(ns, "iw", iw);
            }
            if (fconfig.includeStandardProperty("ih")) {
                SimpleProperties.saveInt(ns, "ih", ih);
            }

            // Each special property maps a name to an ordered list of rules. A rule prefixed feed/
            // looks up its remainder in the feed, a rule prefixed entry/ looks it up in the
            // current entry, and any other rule is ignored. Example: rules [entry/x, feed/y] store
            // the entry's x value, or the feed's y value when x is null; if both are null the
            // property is not written.
            final Map<String, List<String>> special = fconfig.getSpecialProperties();
            for (Map.Entry<String, List<String>> e : special.entrySet()) {
                String name = e.getKey();
                List<String> rules = e.getValue();
                
                // first one that matches is the winner.
                search_rules:
                for (String rule : rules) {
                    String value = null;
                    if (rule.startsWith("feed/")) {
                        String xpath = rule.substring("feed/".length());
                        value = feed.getElementValue(xpath);
                    } else if (rule.startsWith("entry/")) {
                        String xpath = rule.substring("entry/".length());
                        value = currentlyBeingPosted.getElementValue(xpath);
                    }
                    if (value != null) {
                       SimpleProperties.saveString(ns, name, value);
                       break search_rules;
                    }
                }
            }
            
            // The same options object is reused for every entry and reads currentlyBeingPosted
            // each time it is asked.
            ne.setAutomaticAttachmentCaptureOptions(autoCaptureAttachmentCaptureOptions);
            return ne;
        }

        /**
         * Tells the new entry which enclosure URLs to capture as attachments and which credentials
         * to send when fetching each of them.
         */
        private final class FeedEntryAndSettingsAutomaticAttachmentCaptureOptions implements NewContentEntry.AutomaticAttachmentCaptureOptions
        {
            private URI feedUri;
            
            @Override
            public Set<URI> getURIs ()
            {
                if (settings.getPostAttachments()) {
                    final URI baseURI = getFeedURI();
                    // Enclosure specs are resolved against the feed URI. Specs for which toURISafe
                    // returns null are dropped, and the set removes duplicates.
                    return currentlyBeingPosted.getEnclosureUrls().stream()
                        .map(uriSpec->UrlUtil.toURISafe(baseURI, uriSpec))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                } else {
                    return Collections.emptySet();
                }
            }
            
            @Override
            public final HttpCredentials getCredentials (URI uri)
            {
                // currently will only return credentials for resources which
                // are contained within the feed uri, same domain, port and
                // protocol as the feed within which the entry in question
                // appeared.
                URI feedUri = getFeedURI(); 
                // With no feed URI there is nothing to compare against, so no credentials are
                // sent.
                if (feedUri==null) {
                    return null;
                }
                // Every URI this UrlUtil check rejects gets null instead of the feed's
                // credentials.
                if (UrlUtil.canSafelyUseSameCredentials(uri, feedUri)) {
                    return settings.getCredentials();
                } else {
                    return null;
                }
            }
            
            private final URI getFeedURI ()
            {
                return settings.getUri();
            }
        }

        private final Feed_ feed;
        private final FeedStore feedStore;
        private final FeedSettings_ settings;
        private final Context context;

        /**
         * Feed-level values are copied once at construction, so every entry posted in a run
         * carries the same values.
         */
        private final String ft;
        private final String fd;
        private final String fp;
        private final String fc;
        private final String fl;
        private final String fx;

        private final String it;
        private final String is;
        private final String il;
        private final int iw;
        private final int ih;
        
        /**
         * Incremented once for each entry created; resumePost reads it as the run's result.
         */
        private final AtomicInteger submitted = new AtomicInteger(0);
        /**
         * The entry now being turned into a new entry; null until the first postEntry call.
         */
        private FeedEntry_ currentlyBeingPosted;
        
        private final NewContentEntry.AutomaticAttachmentCaptureOptions autoCaptureAttachmentCaptureOptions
            = new FeedEntryAndSettingsAutomaticAttachmentCaptureOptions();
    }

    /**
     * Accessor for the handle, used by the inner classes.
     */
    final FeedHandle getHandle() { return handle; }
}
