/*
 * Runs the periodic refresh of one feed: it downloads the feed over HTTP, stores its state through
 * a FeedStore, and posts entries that were not yet submitted as new entries, acting as the feed's
 * configured post user. start schedules this task on one daemon Timer shared by every processor,
 * and shutdown cancels that Timer. run, refresh and post each go through process, which holds the
 * handle's lock, downloads first and then calls submit. submit hands the posting work to a
 * RequestTask run as the post user; that task builds a PostFeedData which creates one NewEntry per
 * unsubmitted FeedEntry_ and marks it submitted in the store.
 */
package core.traction.sdk.feed;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.feed.FeedEntry;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.httpclient.HttpRequest;
import com.bralatix.sdk.util.httpclient.HttpResult;
import com.bralatix.sdk.util.httpclient.HttpUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.sdk.db.JdbcVal;
import core.traction.server.WebServerUtils;
import core.traction.util.task.RequestTaskService;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.config.ConfigurationManager;
import tsi.config.FeedConfiguration;

/**
 * This class handles the refreshing of a feed.
 */
public final class FeedProcessor
extends
    TimerTask
{
    /**
     * Shutdown the feed processor.
     */
    public final static synchronized void shutdown()
    {
        // Cancelling the shared timer stops the scheduled refreshes of every feed at once, not
        // only one.
        Debug.feed.println("FeedProcessor_.shutdown()");
        stopTimer();
    }
    
    /**
     * Timer.cancel discards all tasks scheduled on it, and a cancelled Timer cannot take new
     * tasks, so the field is cleared to let getOrCreateTimer build a fresh one.
     */
    private final static synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * The timer is created lazily as a daemon thread named "feeds" so it never keeps the JVM
     * alive; the class lock keeps creation and shutdown from racing.
     */
    private final static synchronized Timer getOrCreateTimer() {
        if (timer == null) {
            timer = new Timer("feeds", true);
        }
        return timer;
    }
    
    /**
     * Shared by all FeedProcessor instances and guarded by the class lock.
     */
    private static Timer timer = null;

    /**
     * Returns the FeedStore to use.
     */
    public final static FeedStore getFeedStore(FeedProcessor owner)
    {
        // A new store is built on every call from the JDBC extension properties, and it is told
        // which processor owns it; without those properties no feed state can be stored, so the
        // call fails at once.
        JdbcVal jdbc = JdbcVal.fromExtensionProperties();
        if (jdbc == null) {
            throw new UnsupportedOperationException("Jdbc extension properties have not been defined!");
        }
        FeedStore feedStore = FeedStore.createStore(jdbc);
        feedStore.setOwner(owner);
        return feedStore;
    }

    /**
     * A TimerTask can be scheduled only once, and scheduling it again throws
     * IllegalStateException, so this flag lets start run its scheduling logic a single time per
     * instance.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Construct the FeedProcessor for the given handle.
     * You must call start to actually begin feed processing.
     */
    public FeedProcessor(FeedHandle handle)
    {
        // The handle also serves as the lock that serializes start with every download and post
        // for this feed.
        this.handle = handle;
    }

    /**
     * Start the FeedProcessor (just once).
     */
    public final void start() {
        synchronized (handle) {
            start_();
        }
    }

    private final void start_()
    {
        // Later calls return here even if the first call scheduled nothing, for example because
        // the feed manager was disabled at that time.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        Date lastUpdate = handle.getFeed().getLastUpdate();
        long frequency = handle.getSettings().getFrequency();
        // The first run is delayed so that runs keep the configured spacing across restarts; e.g.
        // frequency 60000 ms with the last update 20000 ms ago gives delay 40000, 90000 ms ago
        // gives -30000 which is clamped to 0, and no last update runs at once.
        long delay = 0L;
        if (lastUpdate != null) {
            long timeSinceLast = System.currentTimeMillis() - lastUpdate.getTime();
            delay = frequency - timeSinceLast;
            if (delay < 0L) {
                delay = 0L;
            }
        }
        Debug.feed.println(handle.getSettings().getLogId(), "scheduling frequency=", 
            frequency + "ms, delay=", delay + "ms");
        if (FeedManager_.enabled()) {
            try {
                // Fixed-rate scheduling makes up missed periods with runs back to back; an
                // IllegalStateException here means the timer was cancelled or this task was
                // already scheduled or cancelled, and it is only logged.
                getOrCreateTimer().scheduleAtFixedRate(this, delay, frequency);
            } catch (IllegalStateException e) {
                Debug.logWarning(Debug.feed, e, 
                    "Unexpected error while attempting to schedule a timer task for automatically updating the feed " + 
                        handle.getSettings().getId());
            }
        }
    }

    @Override
    public final void run()
    {
        try {
            // While the journal is not ready the run just returns, and the timer tries again at
            // the next period.
            if (!Engine.admin.getJournalManager().currentJournalInitialized() || 
                    !Engine.startup.getIsSafeToAppendRecords()) {
                Debug.feed.println("Delaying FeedManager until initialization complete.");
                return;
            }
            // scheduledExecutionTime is the time this run was meant to start; with fixed-rate
            // catch-up after a stall, runs more than one period late are dropped, e.g. frequency
            // 60000 and a run due 150000 ms ago is skipped.
            if (System.currentTimeMillis() - scheduledExecutionTime() > handle.getSettings().getFrequency()) {
                // this execution started more than one period late -- skip it
                return;
            }
            // Timed runs download and then post, and they are skipped for inactive feeds.
            process("run...", true, true, false);
        } catch (Exception e) {
            Debug.logError(e, "The FeedProcessor encountered an unexpected problem");
        }
    }
    
    public void refresh() {
        // A manual refresh works even on inactive feeds and posts even when the download failed.
        process("refresh...", true, true, true);
    }

    public void post() {
        // Posting without a download treats the download as successful and posts from the
        // definition the feed already holds.
        process("post...", true, false, false);
    }

    private void process(String logmsg, boolean doPost, boolean doDownload, boolean isRefresh) {
        synchronized (handle) {
            process_(logmsg, doPost, doDownload, isRefresh);
        }
    }
    
    private void process_(String logmsg, boolean doPost, boolean doDownload, boolean isRefresh) {
        FeedSettings_ settings = handle.getSettings();
        // Only refresh gets past this for a feed that is not active.
        if (!settings.active && !isRefresh) {
            return; // do nothing for inactive feeds
        }
        try {
            Debug.feed.println(settings.getLogId(), logmsg);
            boolean success = doDownload ? download() : true;
            // Posting needs the feed manager enabled and posting turned on in the settings, plus
            // either a successful download or a manual refresh.
            if (FeedManager_.enabled() && 
                (success || isRefresh) && settings.getPost()) {
                submit(handle.getFeed());
            }
        } catch (Exception e) {
            // Failures, including an exception rethrown from submit, end up as the feed's last
            // error; they are not saved to the store here.
            handle.getFeed().setLastError(e.getMessage());
            Debug.logWarning(Debug.feed, e, "Unexpected error processing a feed");
        }
    }

    private final boolean download()
    {
        String error = null;
        Feed_ feed = getHandle().getFeed();
        FeedSettings_ settings = getHandle().getSettings();
        try {
            ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
            HttpResult result = HttpUtil.
                download2bytes(
                    getRequest(feed, settings), responseBuffer);
            // An empty body leaves the previous feed definition in place instead of wiping it.
            if (result.getBytes() > 0) {
                feed.setFeedDefinition(responseBuffer.toByteArray());
            }
            // 304: not modified since the last download
            if (result.getBytes() > 0 || 
                    result.getStatusCode() == 304) {
                feed.setLastUpdate(new Date());
            }
            // A null error message is what this method treats as success.
            error = result.getErrorMessage();
            Debug.feed.println(settings.getLogId(), "bytes=" + result.getBytes(), " (",
                result.getStatusCode() + ")");
        } catch (Exception e) {
            Debug.feed.println(settings.getLogId(), 
                " Unexpected problem processing this feed (",settings.getUrl(),"):");
            Debug.feed.printStackTrace(e);
            error = e.toString();
        }
        Debug.feed.println(settings.getLogId(), "lasterror=", error);
        // The error is stored and saved on every download, so a successful one clears an earlier
        // error.
        feed.setLastError(error);
        save(feed);
        return error == null;
    }

    private HttpRequest getRequest(Feed_ feed, FeedSettings_ settings)
    {
        // Uses the same URL and credentials as the settings, and asks the server to close the
        // connection after the response.
        HttpRequest request =  new HttpRequest(settings.url,
                settings.getCredentials());
        request.setHeader("User-Agent", "Traction/" + WebServerUtils.serverVersion);
        request.setHeader("Connection", "close");
        return request;
    }

    private FeedStore getFeedStore()
    {
        // Each call builds a new store through the static factory, with this processor as its
        // owner.
        return getFeedStore(this);
    }

    private final void save(Feed_ feed)
    {
        try {
            // A failure to store is only logged, so download still returns its result based on the
            // HTTP outcome.
            getFeedStore().saveFeed(feed);
        } catch (RuntimeException e) {
            Debug.logWarning(Debug.feed, e, 
                "Unexpected error trying to store the state of feed " + feed);
        }
    }
    /**
     * RequestTask that carries the feed and post user into the forked task; its results come back
     * to submit through the volatile fields submitted and e.
     */
    private final class ResumePostData implements RequestTask
    {
        @Override
        public final void execute(Context context)
        {
            // The context passed in belongs to the user the task was forked as, so the entries are
            // created by that user.
            submitted = resumePost(context, feed);
        }
        
        @Override
        public final void onError(Exception e)
        {
            // The exception is kept for submit to rethrow; the outer try keeps the reporting
            // itself from throwing.
            try {
                Debug.log.println("Failed in attempt to fork as user " + user.getName()
                        + " to post mail message:");
                e.printStackTrace(Debug.log);
                this.e = e;
            } catch (Exception e1) {
                // Don't throw an exception when trying to report on an
                // exception.
            }
        }
        
        @Override
        public final void onSuccessfulCompletion()
        {
            // null op
        }
        
        @Override
        public final String getId()
        {
            return "resumefeedprocess";
        }
        
        /**
         * Volatile so that a value written by the thread running the task is seen by the thread
         * that called submit.
         */
        protected volatile Exception e;
        
        private final Feed_ feed;

        private ResumePostData(Feed_ feed, User_ user)
        {
            this.feed = feed;
            this.user = user;
        }

        protected volatile int submitted;
        
        private final User_ user;
    }

    private final User_ getUser()
    {
        // The post user from the settings is cast to User_, because forkAsUser is called with a
        // User_.
        return (User_) getHandle().getSettings().getPostUser();
    }

    private final int submit(Feed_ feed) throws Exception
    {
        // Posting always runs as the configured post user, whatever thread called process.
        User_ user = getUser();
        ResumePostData data = new ResumePostData(feed, user);
        Debug.feed.println("Forking as user ", user.getName(), 
            " to continue feed processing.");
        RequestTaskService.forkAsUser(data, user);
        // An error recorded by onError before forkAsUser returns is rethrown, and process_ then
        // stores it as the feed's last error.
        if (data.e != null) {
            throw data.e;
        }
        // The returned count is the number of entries created; process_ does not use it.
        return data.submitted;
    }

    private final int resumePost(Context context, Feed_ feed)
    {
        // The assert is only checked when assertions are enabled.
        assert feed != null;
        // A fresh PostFeedData per submission, so its copied feed metadata matches the feed as it
        // is now.
        PostFeedData data = new PostFeedData(feed, context);
        data.postUnposted();
        return data.submitted;
    }

    /**
     * Holds the state of one posting pass: metadata copied once from the feed, the entry being
     * posted, and the count of entries created.
     */
    private final class PostFeedData
    {
        private final static String BODY_START_TAG = "<body>";

        /**
         * Reads cur and settings each time it is asked, so its answers always concern the entry
         * now being posted.
         */
        private final class FeedEntryAndSettingsAutomaticAttachmentCaptureOptions
            implements NewEntry.AutomaticAttachmentCaptureOptions
        {
            @Override
            public final Collection<String> getUrls()
            {
                // Returning null instead of the enclosure URLs means no attachments are captured
                // when the settings turn them off.
                if (settings.getPostAttachments()) {
                    return cur.getEnclosureURLs();
                }
                return null;
            }

            @Override
            public final HttpCredentials getCredentials(String url)
            {
                // The feed's own credentials are given for every attachment URL, whatever its
                // host.
                return settings.getCredentials();
            }

            @Override
            public final java.net.URL getBaseUrl()
            {
                try {
                    // Relative links in entry content are resolved against the feed URL; a
                    // malformed URL is logged and gives null.
                    return new URL(settings.url);
                } catch (MalformedURLException e) {
                    Debug.logWarning(Debug.feed, e, "Unexpected error constructing URL for feed " + settings.url);
                    return null;
                }
            }
        }

        /**
         * Counts the entries successfully created in this pass.
         */
        protected volatile int submitted = 0;

        private PostFeedData(Feed_ feed, Context context)
        {
            this.feed = feed;
            feedStore = getFeedStore();
            settings = getHandle().getSettings();
            // Feed and image values are copied once here and reused for each entry posted in this
            // pass.
            ft = feed.getTitle();
            fd = feed.getDescription();
            fp = feed.getPublisher();
            fc = feed.getCopyright();
            fl = feed.getLink();
            fx = feed.getFeedLink();
            it = feed.getImage().getTitle();
            is = feed.getImage().getSrc();
            il = feed.getImage().getLink();
            iw = feed.getImage().getWidth();
            ih = feed.getImage().getHeight();
            this.context = context;
        }

        private final void printDebugInfo()
        {
            Debug.feed.println("          title: ", feed.getTitle());
            Debug.feed.println("    description: ", feed.getDescription());
            Debug.feed.println("      publisher: ", feed.getPublisher());
            Debug.feed.println("      copyright: ", feed.getCopyright());
            Debug.feed.println("           link: ", feed.getLink());
            Debug.feed.println(settings.getLogId(), "feed: ", feed.getFeedLink());
            Debug.feed.println(settings.getLogId(), "snarf enclosures: " + settings.getPostAttachments());
        }

        private final void postUnposted()
        {
            FeedEntry[] entries = feed.getEntries();
            printDebugInfo();
            int sz = entries != null ? entries.length : 0;
            // Entries are walked from the last array index down to the first.
            for (int i = sz - 1; i >= 0; i--) {
                FeedEntry_ cur = (FeedEntry_) entries[i];
                // The store remembers which entries were posted, so entries seen on earlier runs
                // are not posted again.
                if (feedStore.wasSubmitted(cur)) {
                    Debug.feed.println(settings.getLogId(), 
                        "already submitted: ", cur.getPermalink());
                } else {
                    Debug.feed.println(settings.getLogId(), 
                        "not submitted: ", cur.getPermalink());
                    try {
                        postEntry(cur);
                    } catch (AuthenticationException ae) {
                        feed.setLastError(ae.getMessage());
                    } catch (SubmitException e) {
                        feed.setLastError(e.getMessage());
                    }
                }
            }
        }

        private final void postEntry(FeedEntry_ cur) throws SubmitException, AuthenticationException
        {
            // cur must be set before getNewEntry, since both it and the attachment options read
            // it.
            this.cur = cur;
            NewEntry ne = getNewEntry();
            // The entry is marked submitted only after submit returns, so an entry whose submit
            // threw is tried again on a later run.
            TractionId newId = ne.submit();
            logWarningsAndInfo(ne, newId);
        }

        private final void logWarningsAndInfo(NewEntry ne, TractionId newId)
        {
            // Recording the new id in the store is what makes wasSubmitted true for this entry
            // from now on.
            submitted++;
            Debug.log.println("Successfully added new entry " + newId + " received via feed reader as " + context.getUser().getName() + ".");
            feedStore.setSubmitted(cur, (TractionId_) newId);
            if (Debug.feed.enabled()) {
                for (String warningMsg : ne.getSubmissionWarningMessages()) {
                    Debug.feed.println(settings.getLogId(), newId, 
                        " - WARNING: ", warningMsg);
                }
            }
            Debug.feed.println(settings.getLogId(), "submitted: ", newId);
        }

        private final NewEntry getNewEntry() throws AuthenticationException
        {
            // Every entry is created in the project named by the feed settings.
            NewEntry ne = context.getSdkFactory().createNewEntry(settings.getPostProject(), context);
            ne.setTitle(cur.getTitle());
            
            // first, interpret the feed entry body as plain html
            String body = Transformer.inputFeed().transform(cur.getBody());

            // then pass it through the xml transformation so the body
            // becomes well formed xml
            Transformer transformer = ConfigurationManager.getTransformerFactory().getXMLTransformer();

            // The check ignores case; e.g. "<p>hi</p>" becomes "<body><p>hi</p>", while a body
            // already containing "<BODY>" is left alone.
            if (body.toLowerCase().indexOf(BODY_START_TAG) == -1) {
                // manually prep it with a starting <body> tag. if we don't do this,
                // the transformer won't know where to start.
                body = BODY_START_TAG + body;
            }
            
            body = transformer.transform(body);
            ne.setContent(body);
            // The label setting is one string split into separate labels.
            ne.setLabels(FormUtil.splitStrings(settings.getPostLabels()));
            PropStore ep = ne.getPropertyStore();
            // All feed properties go into the "feed" sub-space of the new entry's property store.
            PropStore ns = ep.getSubSpace("feed");
            FeedConfiguration fconfig = ConfigurationManager.getFeedConfiguration();
            // Each standard property is written only when the feed configuration includes its key.
            if (fconfig.includeStandardProperty("et")) {
                SimpleProperties.saveString(ns, "et",cur.getTitle()); // entry.title
            }
            if (fconfig.includeStandardProperty("el")) {
                SimpleProperties.saveString(ns, "el", cur.getPermalink()); // entry.link
            }
            if (fconfig.includeStandardProperty("ed")) {
                Date d = cur.getDate();
                // An entry without a date gets no date property instead of a null.
                if (d != null) {
                    SimpleProperties.saveLong(ns, "ed", d.getTime()); // entry.date
                }
            }
            if (fconfig.includeStandardProperty("ft")) {
                SimpleProperties.saveString(ns, "ft", ft); // feed.title
            }
            if (fconfig.includeStandardProperty("fd")) {
                SimpleProperties.saveString(ns, "fd", fd); // feed.description
            }
            if (fconfig.includeStandardProperty("fl")) {
                SimpleProperties.saveString(ns, "fl", fl); // feed.link
            }
            if (fconfig.includeStandardProperty("fx")) {
                SimpleProperties.saveString(ns, "fx", fx); // feed.feedLink
            }
            if (fconfig.includeStandardProperty("fc")) {
                SimpleProperties.saveString(ns, "fc", fc); // feed.copyright
            }
            if (fconfig.includeStandardProperty("fp")) {
                SimpleProperties.saveString(ns, "fp", fp); // feed.publisher
            }
            if (fconfig.includeStandardProperty("it")) {
                SimpleProperties.saveString(ns, "it", it); // feed-image.title
            }
            if (fconfig.includeStandardProperty("is")) {
                SimpleProperties.saveString(ns, "is", is); // feed-image.src
            }
            if (fconfig.includeStandardProperty("il")) {
                SimpleProperties.saveString(ns, "il", il); // feed-image.link
            }
            if (fconfig.includeStandardProperty("iw")) {
                SimpleProperties.saveInt(ns, "iw", iw); // feed-image.width
            }
            if (fconfig.includeStandardProperty("ih")) {
                SimpleProperties.saveInt(ns, "ih", ih); // feed-image.height
            }
            // For each special property name the rules are tried in order; a rule starting with
            // "feed/" reads the rest as a path into the feed, one starting with "entry/" reads it
            // from the entry, any other rule gives null. The first non-null value is saved and the
            // break skips the remaining rules, e.g. rules entry/a then feed/b save a's value when
            // the entry has one, else b's.
            Map<String, List<String>> special = fconfig.getSpecialProperties();
            Iterator<Map.Entry<String, List<String>>> iter = special.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, List<String>> e = iter.next();
                String name = e.getKey();
                List<String> rules = e.getValue();
                Iterator<String> ruleiter = rules.iterator();
                while (ruleiter.hasNext()) {
                    String rule = ruleiter.next();
                    String value = null;
                    if (rule.startsWith("feed/")) {
                        String xpath = rule.substring("feed/".length());
                        value = feed.getElementValue(xpath);
                    } else if (rule.startsWith("entry/")) {
                        String xpath = rule.substring("entry/".length());
                        value = cur.getElementValue(xpath);
                    }
                    if (value != null) {
                        SimpleProperties.saveString(ns, name, value);
                        break;
                    }
                }
            }
            // The same options object is set on every new entry; it follows cur, so it answers for
            // the entry being built.
            ne.setAutomaticAttachmentCaptureOptions(autoCaptureAttachmentCaptureOptions);
            return ne;
        }

        /**
         * Changed by postEntry for each entry; only one entry is in progress at a time.
         */
        private FeedEntry_ cur;

        private final NewEntry.AutomaticAttachmentCaptureOptions autoCaptureAttachmentCaptureOptions = new FeedEntryAndSettingsAutomaticAttachmentCaptureOptions();

        private final Context context;
        private final Feed_ feed;
        private final FeedStore feedStore;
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
        private final FeedSettings_ settings;
    }
    
    /**
     * Get the backing handle object.
     */
    protected final FeedHandle getHandle()
    {
        // Gives the inner classes access to the feed and its settings; the same handle is the lock
        // used by start and process.
        return handle;
    }
    
    private final FeedHandle handle;
}
