/*
 * Generates and sends email digests. The periodic cycle calls findAndFireProcessReadyDigests,
 * which collects every due user and server digest schedule and runs them one after another in a
 * DigestSender on the calling thread. Admin requests start a DigestSender on a new thread and wait
 * up to five seconds for it to report whether it started. All senders share digestRunLock, so at
 * most one batch runs at a time. For each recipient, generateDigest builds a view URL and renders
 * the text view, the HTML view or both into temp files through recursive requests, and
 * GeneratedDigestBuilder collects the bodies and their attachments into a GeneratedDigest.
 */
package core.traction.digest;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.net.MediaType;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.MimeTypeUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.tractionsoftware.commons.util.ThreadsUtil;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;
import core.traction.sdk.view.tag.DigestTag;
import core.traction.server.RecursiveRequestUtil;
import core.traction.server.background.InterruptedBackgroundCyclicTaskException;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.Server_;
import tsi.view.URLspec;

public class DigestUtil {

    /**
     * Length of one digest cycle; getNextEligibleScheduleTime treats a scheduled time as still
     * runnable until almost this long after it has passed.
     */
    public static final Duration DIGEST_CYCLE_INTERVAL = Duration.ofMinutes(5);
    
    /**
     * Shared by every DigestSender and taken with tryLock, so a second batch gives up at once
     * instead of queueing behind the running one.
     */
    private static final ReentrantLock digestRunLock = new ReentrantLock();
    
    /**
     * Returned by generateDigest when the user has no projects included in the digest: both bodies
     * are null and both attachment lists are empty.
     */
    private static final GeneratedDigest EMPTY_DIGEST = new GeneratedDigest() {
        @Override
        public final TempFile getBodyTextResponse() {
            return null;
        }

        @Override
        public final TempFile getBodyHtmlResponse() {
            return null;
        }

        @Override
        public final Iterable<? extends FileInfo> getRelatedAttachments() {
            return ImmutableList.of();
        }

        @Override
        public final Iterable<? extends FileInfo> getOtherAttachments() {
            return ImmutableList.of();
        }
    };
    
    // ==========================================================================
    // nested class(es)
    
    private static final class GeneratedDigestBuilder {
        /**
         * Holds one digest under construction: a text body, an HTML body and the attachment
         * providers of each rendered version. Providers are stored as functions and are applied to
         * ctx only when getFinalGeneratedDigest runs.
         */
        private final List<Function<Context, IncludeManager.IncludedFiles>> includedFilesProviders=new ArrayList<>();
        private TempFile bodyText;
        private TempFile bodyHtml;
        private final Context_ ctx;
        
        private GeneratedDigestBuilder(Context_ ctx) {
            this.ctx = ctx;
        }

        /**
         * Null providers are dropped here, so toFiles never receives null.
         */
        public final void addAttachments(Function<Context, IncludeManager.IncludedFiles> includedFilesProvider) {
            if (includedFilesProvider != null) {
                includedFilesProviders.add(includedFilesProvider);
            }
        }

        private final IncludeManager.IncludedFiles toFiles(Function<Context, IncludeManager.IncludedFiles> provider) {
            return provider.apply(ctx);
        }

        /**
         * Applies every provider once, in the order added, and keeps the results. The returned
         * digest's attachment lists are live concatenations over those results: related
         * attachments from the embedded files, other attachments from the remaining files.
         */
        public final GeneratedDigest getFinalGeneratedDigest() {
            List<IncludeManager.IncludedFiles> includedFiles=includedFilesProviders.stream()
                .map(this::toFiles)
                .collect(Collectors.toList());
            return new GeneratedDigest() {
                @Override
                public final TempFile getBodyTextResponse() {
                    return bodyText;
                }

                @Override
                public final TempFile getBodyHtmlResponse() {
                    return bodyHtml;
                }

                @Override
                public final Iterable<? extends FileInfo> getRelatedAttachments() {
                    return Iterables.concat(Iterables.transform(includedFiles, IncludeManager.IncludedFiles::getEmbeddedFiles));
                }

                @Override
                public final Iterable<? extends FileInfo> getOtherAttachments() {
                    return Iterables.concat(Iterables.transform(includedFiles, IncludeManager.IncludedFiles::getOtherFiles));
                }
            };
        }

        public final Context_ getContext() { return ctx; }

        /**
         * Chooses the slot by content type: an HTML type becomes the HTML body and any other type
         * becomes the text body, replacing an earlier file of the same kind. The request's
         * attachment provider is recorded too, so each rendered version contributes its own
         * attachments.
         */
        public final void addVersion(TempFile temp, TsiServletRequest req) {
            if (MimeTypeUtil.isTextHtmlContentType(temp.getContentType())) {
                bodyHtml=temp;
            } else {
                bodyText=temp;
            }
            addAttachments(DigestTag.getIncludedFilesProvider(req));
        }

        /**
         * Deletes whichever bodies were set and skips the unset ones.
         */
        public final void cleanup() {
            if (bodyText != null) {
                bodyText.delete();
            }
            if (bodyHtml != null) {
                bodyHtml.delete();
            }
        }
        
        /**
         * Resolves each URL to a journal file and drops URLs that failed to resolve or resolved to
         * an invalid file. The iterator is lazy, so resolution happens as it is consumed.
         */
        private final Iterator<FileInfo> url2files(Collection<String> urls) {
            return urls.stream()
                .map(this::url2file)
                .filter(Objects::nonNull)
                .filter(FileInfo::isValid)
                .iterator();
        }

        /**
         * Any failure is logged and turned into null, so one bad URL does not stop the other
         * attachments from being resolved.
         */
        private final FileInfo url2file(String url) {
            try {
                return ctx.getJournal().getFile(url, ctx.getDefaultJournalRequest());
            } catch (Exception e) {
                Debug.logWarning(Debug.digest, e, "Failed to retrieve file by URL '"+url+"' to attach it to this digest message");
                return null;
            }
        }
    }
    
    /**
     * Runs a stream of digest schedules as one batch while holding digestRunLock. When a
     * startSignal is given, it is told whether the lock was obtained before any digest runs.
     * failSilently chooses between logging and throwing when another batch already holds the lock.
     */
    private static final class DigestSender implements Runnable {
        private final Stream<? extends DigestInfo> digestsToSend;
        private final Consumer<Boolean> startSignal;
        private final boolean failSilently;
        
        private DigestSender(Stream<? extends DigestInfo> digestsToSend,
                             Consumer<Boolean> startSignal,
                             boolean failSilently) {
            this.digestsToSend = digestsToSend;
            this.startSignal = startSignal;
            this.failSilently = failSilently;
        }

        @Override
        public final void run() {
            // tryLock does not wait: if another batch is running, this one is abandoned.
            boolean obtainedLock=digestRunLock.tryLock();
            if (! obtainedLock) {
                // The signal is sent before the throw, so a waiting caller is released with false
                // instead of waiting out its timeout.
                if (startSignal != null) {
                    startSignal.accept(false);
                }
                if (failSilently) {
                    Debug.digest.println("Another digest processor is already running.");
                    return;
                }
                throw new IllegalStateException("Another digest processor is already running.");
            }
            
            try {
                if (startSignal != null) {
                    startSignal.accept(true);
                }
                runImpl();
            } finally {
                // Released in finally, so a failing digest does not lock out later batches.
                digestRunLock.unlock();
            }
        }
        
        /**
         * The stream is consumed here, under the lock, so its lazy filters, such as the
         * shouldGenerateAndSend checks from getReadyDigests, are evaluated while no other batch
         * can run.
         */
        private final void runImpl() {
            Iterator<? extends DigestInfo> iter=digestsToSend.iterator();
            if (! iter.hasNext()) {
                Debug.digest.println("No digests are ready to generate and send at this time.");
                return;
            }
            
            Debug.digest.println("Started generating and sending digests.");
            
            // The throttle runs only between digests, never before the first or after the last;
            // for three digests it runs twice.
            iter.next().run();
            while (iter.hasNext()) {
                betweenGeneratedDigests();
                iter.next().run();
            }
            
            Debug.digest.println("Finished generating and sending digests.");
        }
    }
    
    private static final class StartSignal implements Consumer<Boolean> {
        /**
         * Counted down once, by accept, so waitForSignal can block until the sender has tried the
         * lock.
         */
        private final CountDownLatch onStartSignalTripped=new CountDownLatch(1);
        /**
         * Volatile because it is written on the sender thread and read on the waiting caller's
         * thread.
         */
        private volatile boolean wasAbleToRun;
        
        @Override
        public final void accept(Boolean wasAbleToRun) {
            this.wasAbleToRun = wasAbleToRun;
            onStartSignalTripped.countDown();
        }
        
        /**
         * Waits at most five seconds. A timeout, an interrupt or a reported failure to get the
         * lock all end in IllegalStateException; a normal return means the sender obtained the
         * lock and has started.
         */
        public final void waitForSignal() {
            boolean waitCompleted;
            
            try {
                waitCompleted=onStartSignalTripped.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Debug.logInfo(Debug.digest, e, "Interrupted waiting for successful start callback signal");
                waitCompleted = false;
            }
            
            if (! waitCompleted) {
                throw new IllegalStateException("Another digest processor may already running.");
            }
            if (! wasAbleToRun) {
                throw new IllegalStateException("Another digest processor is already running.");
            }
        }
    }
    
    
    // ==========================================================================
    // METHODS
    
    public static final boolean isDigestTime(Date now, Date scheduledTime) {
        // A schedule is due when it equals or precedes the cycle time. For example, with a cycle
        // time of 09:02, a 09:00 schedule is due and a 09:05 schedule is not.
        if (scheduledTime.after(now)) {
            Debug.digest.println(" Not time yet: schedule ",scheduledTime," > cycle time ",now);
            return false;
        }
        Debug.digest.println(" Time to run: schedule ",scheduledTime," >= cycle time ",now);
        return true;
    }
    
    public static final void tryToSendServerDigestNow() {
        // Early check that gives the caller an immediate error; the sender's own tryLock still
        // decides whether the run goes ahead.
        if (digestRunLock.isLocked()) {
            throw new IllegalStateException("Another digest processor is already running.");
        }
        // The digest runs on a separate thread; this caller waits only for confirmation that it
        // started, not for it to finish.
        StartSignal startSignal=new StartSignal();
        DigestSender sender=new DigestSender(Stream.of(getServerDigestInfoForNow()), startSignal, false);
        Thread thread=new Thread(sender, "admin-requested-digest");
        thread.start();
        startSignal.waitForSignal();
    }
    
    /**
     * Same as the server variant but for one user's own digest, after rejecting null, built-in and
     * inactive accounts.
     */
    public static final void tryToSendServerDigestNow(User_ user) {
        Objects.requireNonNull(user, "User");
        if (! user.isNamedAccount()) {
            throw new IllegalArgumentException("Can't generate digest for built-in account.");
        }
        if (! user.isActive()) {
            throw new IllegalArgumentException("Can't generate digest for inactive account.");
        }
        if (digestRunLock.isLocked()) {
            throw new IllegalStateException("Another digest processor is already running.");
        }
        StartSignal startSignal=new StartSignal();
        DigestSender sender=new DigestSender(Stream.of(getUserDigestInfoForNow(user)), startSignal, false);
        Thread thread=new Thread(sender, "user-requested-digest");
        thread.start();
        startSignal.waitForSignal();
    }
    
    /**
     * Entry point for the periodic cycle. It runs on the calling thread without a start signal,
     * and if another batch holds the lock it only logs and returns.
     */
    public static final void findAndFireProcessReadyDigests() {
        DigestSender sender=new DigestSender(getReadyDigests(), null, true);
        sender.run();
    }
    
    private static final ServerDigestInfo getServerDigestInfoForNow() {
        return ServerDigestInfo.createInstance(new Date());
    }
    
    private static final UserDigestInfo getUserDigestInfoForNow(User_ user) {
        return UserDigestInfo.createInstance(user, new Date());
    }
    
    private static final Stream<? extends DigestInfo> getReadyDigests() {
        try {
            // Both the SMTP settings and outgoing email must be usable; if either check throws, no
            // digest is considered in this cycle.
            ServerAdmin.getServerDataInterpreter().getSmtpSettings().checkAvailableX();
            Server_.getInstance().checkOutgoingEmailEnabledX(null);
        } catch (Exception e) {
            Debug.logWarning(Debug.digest, e, "Digest generation is not available");
            return Stream.empty();
        }
        // User digests are processed before server digests.
        return Stream.concat(getUserDigests(), getServerDigests());
    }
    
    private static final Stream<UserDigestInfo> getUserDigests() {
        // Every digest schedule of every active user, kept only when it reports that it should
        // generate and send now.
        return Engine.atoms.getUsers(ActiveStatusFilter.ACTIVE).stream()
                .map(User_::getUserDataInterpreter)
                .map(UserDataInterpreter::getAllDigestInfos)
                .flatMap(Collection::stream)
                .filter(DigestInfoBase::shouldGenerateAndSend);
    }
    
    private static final Stream<ServerDigestInfo> getServerDigests() {
        return ServerAdmin.getServerDataInterpreter().getAllDigestInfos().stream()
                .filter(DigestInfoBase::shouldGenerateAndSend);
    }
    
    /**
     * Returns the first occurrence of the daily time that can still run. Today's occurrence counts
     * if now is no later than one cycle interval minus 1 ms after it. With time 09:00 and a
     * five-minute cycle, the last runnable moment is 09:04:59.999: now at 08:00 or 09:03 gives
     * today 09:00, and now at 09:06 gives tomorrow 09:00.
     */
    public static final Date getNextEligibleScheduleTime(Date now, LocalTime time) {
        Calendar scheduledTimeToday=DateFormats.getGregorianCalendar(now);
        DateFormats.setToMidnight(scheduledTimeToday);
        scheduledTimeToday.set(Calendar.HOUR_OF_DAY, time.getHour());
        scheduledTimeToday.set(Calendar.MINUTE, time.getMinute());
        Date scheduledTime=scheduledTimeToday.getTime();
        
        // Subtracting 1 ms makes the window half-open, so a cycle exactly one interval after the
        // schedule counts as too late.
        Date scheduledTimeLastPossibleRunTime=new Date(scheduledTime.getTime()
                                                       +DIGEST_CYCLE_INTERVAL.toMillis()
                                                       // to be precise, subtract 1 millisecond
                                                       -1);
        
        if (now.after(scheduledTimeLastPossibleRunTime)) {
            Date tomorrow=getTimeTomorrow(scheduledTime, time);
            Debug.digest.println("Too for scheduled digest time ",scheduledTime,"; using same time tomorrow ",tomorrow);
            return tomorrow;
        } else {
            Debug.digest.println("Using scheduled digest time ",scheduledTime);
            return scheduledTime;
        }
    }
    
    /**
     * Adds one calendar day to date, then sets the hour and minute from time.
     */
    public static final Date getTimeTomorrow(Date date, LocalTime time) {
        Calendar todayCalendar=DateFormats.getGregorianCalendar(date);
        todayCalendar.add(Calendar.DATE, 1);
        todayCalendar.set(Calendar.HOUR_OF_DAY, time.getHour());
        todayCalendar.set(Calendar.MINUTE, time.getMinute());
        return todayCalendar.getTime();
    }
    
    /**
     * The subject covers the span from the user's last digest to now. Placeholders in the skin's
     * digest_subject pattern are {0} journal display name, {1} server name, {2} and {3} start date
     * and time, and {4} and {5} end date and time, all in short format. A blank pattern falls back
     * to {0} followed by the localized digest name, so journal Team gives "Team " plus that name.
     */
    protected static final String getMessageSubject(UserDataInterpreter userData,
                                                    Date now) {
        DateFormat subjectDates=DateFormats.getDateInstance(DateFormat.SHORT);
        DateFormat subjectTimes=DateFormats.getTimeInstance(DateFormat.SHORT);
        
        String sDateStr=subjectDates.format(userData.getLastDigest());
        String sTimeStr=subjectTimes.format(userData.getLastDigest());
        String eDateStr=subjectDates.format(now);
        String eTimeStr=subjectTimes.format(now);

        String digestSubjectFormat=SimpleProperties.loadString(userData.getBaseDigestSkinConfiguration(),
                                                               "digest_subject");
        if (StringUtils.isBlank(digestSubjectFormat)) {
            digestSubjectFormat="{0} "+i18n.core("digest_name");
        }
        String journalDisplayName=ServerAdmin.getJournalInfo().getDisplayName();
        String serverName=ServerAdmin.getServerDataInterpreter().getServerName();

        return MessageFormat.format(digestSubjectFormat, 
                                    journalDisplayName, 
                                    serverName,
                                    sDateStr, sTimeStr,
                                    eDateStr, eTimeStr
                                   );
    }
    
    /**
     * Reads the configuration of the digest tied to ctx for this user, not the base configuration
     * used for the subject and headers.
     */
    protected static final GetProperty getDigestSkinConfiguration(Context_ ctx, UserDataInterpreter userData) {
        return userData.getDigest(ctx).getConfiguration();
    }
    
    /**
     * @throws DigestGenerationFailedException if generating the text or HTML
     *      version of the digest fails.
     */
    public static final GeneratedDigest generateDigest(Context_ ctx,
                                                       Date currentDigestTime,
                                                       String sendToAddress,
                                                       EmailMessageFormat format)
            throws DigestGenerationFailedException {
        // Collects the text and HTML versions as they are rendered; both views reuse one URL
        // object and change only its type.
        GeneratedDigestBuilder work=new GeneratedDigestBuilder(ctx);
        
        URLspec url=getUrl(ctx, "rchron", currentDigestTime, sendToAddress);
        // A null URL means no projects are included in the digest, so nothing is rendered.
        if (url == null) {
            return EMPTY_DIGEST;
        }
        
        // Text is rendered before HTML, and the format may request either or both; a failure in
        // either aborts the whole digest with DigestGenerationFailedException.
        if (format.shouldUseText()) {
            url.setType("digest_text");
            getContentAndAddAttachmentsFromView(work, url.toString(), MediaType.PLAIN_TEXT_UTF_8.toString());
        }
        
        if (format.shouldUseHtml()) {
            url.setType("digest_html");
            getContentAndAddAttachmentsFromView(work, url.toString(), MediaType.HTML_UTF_8.toString());
        }

        return work.getFinalGeneratedDigest();
    }
    
    /**
     * @throws InterruptedBackgroundCyclicTaskException on interrupt
     */
    public static final void betweenGeneratedDigests() {
        // Thread.interrupted clears the flag, so the interrupt is reported once, as the task
        // exception.
        if (Thread.interrupted()) {
            throw new InterruptedBackgroundCyclicTaskException("digest generation");
        }
        // Throttle delay in milliseconds, read from the server properties; the default 0 or any
        // negative value skips the sleep.
        long sleepBetweenGeneratedDigests=SimpleProperties.loadLong(
                ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                "digest_throttle", 
                0);
        if (sleepBetweenGeneratedDigests > 0) {
            Debug.digest.println("Sleeping for ",sleepBetweenGeneratedDigests,"ms");
            ThreadsUtil.tryToSleep(sleepBetweenGeneratedDigests);
            Debug.digest.println("Done sleeping.");
            // Checked again after the sleep, so an interrupt that arrived meanwhile stops the
            // batch before the next digest.
            if (Thread.interrupted()) {
                throw new InterruptedBackgroundCyclicTaskException("digest generation");
            }
        }
    }
    
    private static final void getContentAndAddAttachmentsFromView(GeneratedDigestBuilder work,
                                                                  String viewUrl,
                                                                  String contentType)
            throws DigestGenerationFailedException {
        Context_ ctx=work.getContext();
        // Metadata for an unnamed temp resource that carries the content type, which addVersion
        // later uses to choose between the HTML and text body.
        FileData digestTempMetadata=FileData.createInstanceForUnnamedResource("digest",
                                                                              contentType,
                                                                              null);
        try (AbstractTempFile tempFile=TempFileUtil.createNewEmptyTempFile(digestTempMetadata,
                                                                           false, 
                                                                           ctx.user())) {
            ctx.addTransientTempFile(tempFile);
            getContentAndAddAttachmentsFromViewImpl(work, viewUrl, tempFile);
        } catch (IOException | RuntimeException e) {
            throw new DigestGenerationFailedException(e);
        }
    }
    
    /**
     * Renders the view into tempFile and classifies the result by the status the digest tag left
     * on the request. Returns false for an empty digest, without changing the builder, and true
     * once the file is recorded as a version.
     */
    private static final boolean getContentAndAddAttachmentsFromViewImpl(GeneratedDigestBuilder work,
                                                                         String viewUrl,
                                                                         TempFile tempFile) 
                 throws IOException, DigestGenerationFailedException {
        TsiServletRequest req;
        // The output stream is flushed and closed before the status is read, so a recorded file
        // holds the whole rendered view.
        try (OutputStream out=tempFile.getOutputStream()) {
            req=doRequest(work.getContext().user(), viewUrl, out);
            out.flush();
        }
        // if we got this far, maybe we generated the digest?
        DigestTag.Status status=DigestTag.getStatus(req);
        // A request with no status is treated as a failure to generate.
        if (status == null) {
            throw new DigestGenerationFailedException("The digest generation request did not seem to generate a digest.");
        }
        switch (status) {
            case TIMEOUT:
                throw new DigestGenerationFailedException("The digest generation request was aborted because it was taking too long.");
            // An empty digest is not an error; the file is simply not added.
            case EMPTY:
                return false;
            case INCOMPLETE:
            case ERROR:
                throw DigestGenerationFailedException.createInstance(req);
            default:

                work.addVersion(tempFile, req);

                return true;
        }
    }
    
    private static final TsiServletRequest doRequest(User_ user, String viewUrl, OutputStream out) {
        // Renders the view through a recursive request on a separate thread, identified as
        // "digest-" plus the user name and sent with the header from getHeaders, writing the
        // response into out.
        return RecursiveRequestUtil.runRecursiveRequestInSeparateThread(getRequestId(user), viewUrl, user, 
                                                                        getHeaders(user), out);
    }
    
    private static final String getRequestId(User_ user) {
        return "digest-"+user.getName();
    }

    /**
     * The User-Agent for the recursive request comes from the user's base digest skin
     * configuration, with a fixed default when it is unset.
     */
    private static final HttpHeaderCollection getHeaders(User_ user) {
        return HttpHeaderCollection.createInstance(
                Map.of("User-Agent", 
                       List.of(SimpleProperties.loadString(user.getUserDataInterpreter().getBaseDigestSkinConfiguration(),
                                                           "User-Agent", 
                                                           "teampage"))));
    }
    
    /**
     * Builds the digest view URL for ctx's user, or returns null when no projects are included in
     * the digest.
     */
    protected static final URLspec getUrl(Context_ ctx, String viewType,
                                          Date currentDigestTime,
                                          String sendToAddress) {
        URLspec url=new URLspec();
        User_ user=ctx.user();

        url.setUserContext(ctx.getUserContext());

        Set<? extends Project> digestProjects=ctx.getProjects().getIncludedInDigest();
        if (digestProjects.isEmpty()) {
            Debug.digest.println("List of digest projects to include is empty for ",ctx.getUser().getName());
            return null;
        }
        SimpleDateFormat urlDateTimeFmt=DateFormats.getUrlDateTimeFormat();
        // proj lists the included project keys joined by commas; keys A and B give "A,B".
        url.setProj(StringUtil.join(digestProjects.stream()
                                    .map(Project::getKey)
                                    .iterator()
                                    , ','));
        url.setType(viewType);
        // The date range runs from the user's last digest (sdate) to currentDigestTime (edate),
        // both in the URL date-time format; email is added only when sendToAddress is non-null.
        url.setSdate(urlDateTimeFmt.format(user.getUserDataInterpreter().getLastDigest()));
        url.setEdate(urlDateTimeFmt.format(currentDigestTime));

        if (sendToAddress != null) {
            url.setParam("email", sendToAddress);
        }

        return url;
    }
}
