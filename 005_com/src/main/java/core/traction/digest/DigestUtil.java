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
import com.bralatix.sdk.view.IncludeManager.IncludedFiles;
import com.tractionsoftware.commons.util.ThreadsUtil;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;
import core.traction.sdk.view.tag.DigestTag;
import core.traction.server.WebServerUtils;
import core.traction.server.background.InterruptedBackgroundCyclicTaskException;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

/**
 * Static helpers for scheduling, generating and sending digests; a single shared lock keeps digest
 * runs from overlapping.
 */
public class DigestUtil {

    /**
     * Length of a digest cycle, and also the grace period after a scheduled time during which that
     * time still counts as today.
     */
    public static final int DIGEST_CYCLE_INTERVAL_MINUTES = 5;

    /**
     * Held by DigestSender for a whole run, so at most one run of digest generation happens at a
     * time across all callers.
     */
    private static final ReentrantLock digestRunLock = new ReentrantLock();

    /**
     * Indicates if the current time is the scheduled runTime for a digest.
     *
     * @param currentCycleRunTime
     *            the run time of the current digest cycle
     * @param digestScheduledDate
     *            the time that this digest is scheduled to run
     * @return true if the scheduled time is not after the cycle time
     * @throws NullPointerException
     *             if either parameter is <tt>null</tt>
     */
    public static final boolean isDigestTime(Date currentCycleRunTime, Date digestScheduledDate) {
        // we compare the later date with "<=" but do it in the more
        // readable way, of whether the earlier time is "strictly after"
        // (that is: is greater than but not equal to) the later time
        if (digestScheduledDate.after(currentCycleRunTime)) {
            // A schedule exactly equal to the cycle time falls through to true, so a digest
            // scheduled on the cycle boundary runs in that cycle.
            Debug.digest.println(" Not time yet: schedule ", digestScheduledDate, " > cycle time ",
                    currentCycleRunTime);
            return false;
        }

        Debug.digest.println(" Time to run: schedule ", digestScheduledDate, " >= cycle time ",
                currentCycleRunTime);
        return true;
    }

    /**
     * Attempts to generate and send a new server digest right away (using the current
     * time as the stop time), waiting until that starts (thus throwing an Exception if
     * we couldn't start it right away).
     *
     * <strong>Note</strong> that if this method succeeds in generating and starting
     * to send a digest, it will return right away and the digests will
     * be generated and send asynchronously. Therefore, we don't provide any feedback on
     * success or failure beyond that.
     */
    public static final void tryToSendServerDigestNow() {
        // Check non-atomically to avoid spinning up a thread that immediately fails, but thread will
        // use atomic lock to ensure that only one digest run happens at a time
        if (digestRunLock.isLocked()) {
            // isLocked is only a hint: the lock can change state right after this check, so
            // DigestSender still calls tryLock and reports the result through the StartSignal.
            throw new IllegalStateException("Another digest processor is already running.");
        }

        /* Probably safe to try to send right now */

        StartSignal startSignal = new StartSignal();
        // Only this single digest is sent, with a StartSignal and no silent failure, so a busy
        // lock comes back to this caller as an exception.
        DigestSender digestSender = new DigestSender(Stream.of(getServerDigestInfoForNow()), startSignal, false);

        Thread digestSendThread = new Thread(digestSender, "admin-requested-digest");
        // The digest runs on its own thread; the caller waits only until the lock has been taken,
        // not until sending is finished.
        digestSendThread.start();

        // Throws IllegalStateException if the sender could not take the lock or gave no signal
        // within five seconds.
        startSignal.waitForSignal();
    }

    /**
     * Attempts to generate and send a new user digest right away (using the current
     * time as the stop time), waiting until that starts (thus throwing an Exception if
     * we couldn't start it right away).
     *
     * <strong>Note</strong> that if this method succeeds in generating and starting
     * to send a digest, it will return right away and the digests will
     * be generated and send asynchronously. Therefore, we don't provide any feedback on
     * success or failure beyond that.
     */
    public static final void tryToSendServerDigestNow(User_ user) {
        Objects.requireNonNull(user, "User");
        // Named, active accounts only; these checks run before the lock check, so bad input is
        // reported even while another run is busy.
        if (!user.isNamedAccount()) // don't include built-in accounts
        {
            throw new IllegalArgumentException("Can't generate digest for built-in account.");
        }
        if (!user.isActive()) {
            throw new IllegalArgumentException("Can't generate digest for inactive account.");
        }

        // Check non-atomically to avoid spinning up a thread that immediately fails, but thread will
        // use atomic lock to ensure that only one digest run happens at a time
        if (digestRunLock.isLocked()) {
            throw new IllegalStateException("Another digest processor is already running.");
        }

        /* Probably safe to try to send right now */

        StartSignal startSignal = new StartSignal();
        // Same flow as the server digest above, but only the digest for this one user is built.
        DigestSender digestSender = new DigestSender(Stream.of(getUserDigestInfoForNow(user)), startSignal, false);

        Thread digestSendThread = new Thread(digestSender, "user-requested-digest");
        digestSendThread.start();

        startSignal.waitForSignal();
    }

    /**
     * Tells all the user and server digests that are ready to generate and send to do so right now.
     */
    public static final void findAndFireProcessReadyDigests() {
        // Runs on the calling thread without a StartSignal and fails silently, so a busy lock just
        // skips this cycle.
        DigestSender digestSender = new DigestSender(getReadyDigests(), null, true);
        digestSender.run();
    }

    private static final ServerDigestInfo getServerDigestInfoForNow() {
        return ServerDigestInfo.createInstance(new Date());
    }

    private static final UserDigestInfo getUserDigestInfoForNow(User_ user) {
        return UserDigestInfo.createInstance(user, new Date());
    }

    private static final Stream<? extends DigestInfo> getReadyDigests() {
        // Digest generation requires email to be enabled
        try {
            // If SMTP or outgoing email is unavailable, the warning is logged and an empty stream
            // is returned, so no digest is generated in this cycle.
            ServerAdmin.getServerDataInterpreter().getSmtpSettings().checkAvailableX();
            Server_.getInstance().checkOutgoingEmailEnabledX(null);
        } catch (Exception x) {
            Debug.logWarning(Debug.digest, x, "Digest generation is not available");
            return Stream.empty();
        }

        // The stream is lazy: users and their digest infos are read and filtered while
        // DigestSender iterates, inside the lock.
        return Stream.concat(getUserDigests(), getServerDigests());
    }

    private static final Stream<UserDigestInfo> getUserDigests() {
        return Engine.atoms
                .getUsers(ActiveStatusFilter.ACTIVE)
                .stream()
                .map(User_::getUserDataInterpreter)
                .map(UserDataInterpreter::getAllDigestInfos)
                .flatMap(Collection::stream)
                .filter(DigestInfoBase::shouldGenerateAndSend);
    }

    private static final Stream<ServerDigestInfo> getServerDigests() {
        return ServerAdmin
                .getServerDataInterpreter()
                .getAllDigestInfos()
                .stream()
                .filter(DigestInfoBase::shouldGenerateAndSend);
    }

    /**
     * Returns the earliest eligible scheduled time for the given time of day, taking
     * into account whether the cycle would still be running when now arrives.
     *
     * This date will be time today if that's still possible (because now is within five
     * minutes after the scheduled time or before it) or the time tomorrow otherwise.
     *
     * @return a date for that time, either today or tomorrow
     */
    public static final Date getNextEligibleScheduleTime(Date now, LocalTime time) {
        // First, set time of day to the scheduled digest TOD today
        final Calendar scheduledTimeToday = DateFormats.getGregorianCalendar(now);
        // The time is built from midnight with only hour and minute set, so seconds and
        // milliseconds are always zero.
        DateFormats.setToMidnight(scheduledTimeToday);
        scheduledTimeToday.set(Calendar.HOUR_OF_DAY, time.getHour());
        scheduledTimeToday.set(Calendar.MINUTE, time.getMinute());

        final Date scheduledTime = scheduledTimeToday.getTime();

        // Our last possible run time is 5 minutes after the scheduled time
        final Date scheduledTimeLastPossibleRunTime = new Date(scheduledTime.getTime() +
                DIGEST_CYCLE_INTERVAL_MINUTES * 60000L - 1);
        // Example: a schedule at 09:00 with a 5-minute interval stays today until 09:04:59.999; at
        // 09:05:00 or later, tomorrow's 09:00 is returned.
        if (now.after(scheduledTimeLastPossibleRunTime)) {
            // Too late, calculate the next time to run the digest based on the time of day.
            final Date tomorrow = getTimeTomorrow(scheduledTime, time);
            Debug.digest.println("Too for scheduled digest time ", scheduledTime, "; using same time tomorrow ", tomorrow);
            return tomorrow;
        }

        Debug.digest.println("Using scheduled digest time ", scheduledTime);
        return scheduledTime;
    }

    /**
     * Returns the given time of day on the day after the given date.
     *
     * @param date
     *            the date to start from.
     * @param time
     *            the time of day to set.
     * @return new {@link Date}, one calendar day later, at the given time of day.
     * @throws NullPointerException
     *             if an arg is <tt>null</tt>.
     */
    public static final Date getTimeTomorrow(Date date, LocalTime time) {
        // Adding a calendar day instead of 24 hours keeps the same wall-clock time across daylight
        // saving changes.
        Calendar todayCalendar = DateFormats.getGregorianCalendar(date);
        todayCalendar.add(Calendar.DATE, 1);
        todayCalendar.set(Calendar.HOUR_OF_DAY, time.getHour());
        todayCalendar.set(Calendar.MINUTE, time.getMinute());
        return todayCalendar.getTime();
    }

    /**
     * Build digest subject from options and insert params.
     * <p>
     * Inserted into MessageFormat as # Arg 0: journal.displayName, 1:
     * server.serverName, 2: given from-date, 3: given from-time (in
     * SHORT format), 4: given to-date, 5: given to-time (in SHORT format).
     */
    protected static final String getMessageSubject(UserDataInterpreter userData, Date digestTime) {
        // Both dates are the digest window, running from the user's last digest to digestTime.
        DateFormat subjectDates = DateFormats.getDateInstance(DateFormat.SHORT);
        DateFormat subjectTimes = DateFormats.getTimeInstance(DateFormat.SHORT);

        String sDateStr = subjectDates.format(userData.getLastDigest());
        String sTimeStr = subjectTimes.format(userData.getLastDigest());
        String eDateStr = subjectDates.format(digestTime);
        String eTimeStr = subjectTimes.format(digestTime);

        String digestSubjectFormat = SimpleProperties.loadString(
                DigestUtil.getDigestSkinConfiguration(userData), "digest_subject");
        // A blank skin subject falls back to the display name, argument 0, followed by the
        // localised digest name.
        if (StringUtils.isBlank(digestSubjectFormat)) {
            digestSubjectFormat = "{0} " + i18n.core("digest_name");
        }

        String journalDisplayName = ServerAdmin.getJournalInfo().getDisplayName();
        String serverName = ServerAdmin.getServerDataInterpreter().getServerName();

        // MessageFormat treats single quotes in the configured pattern as quoting, so a literal
        // apostrophe has to be written as two quotes.
        return MessageFormat.format(digestSubjectFormat, journalDisplayName, serverName, sDateStr, sTimeStr, eDateStr,
                eTimeStr);
    }

    protected static final GetProperty getDigestSkinConfiguration(UserDataInterpreter userData) {
        return userData.getDigest().getConfiguration();
    }

    /**
     * Retrieve the text and/or HTML parts of the digest and their attachments, depending
     * on the given format.
     *
     * NOTE -- this should only be called from inside the digest-processing thread.
     *
     * @param ctx
     * @param currentDigestTime
     * @param sendToAddress
     * @param format
     *
     * @return an empty GeneratedDigest if there are no digest projects, or a GeneratedDigest that
     * contains TempFiles for the generated digest body and related/other attachments
     */
    public static final GeneratedDigest generateDigest(Context_ ctx, Date currentDigestTime,
            String sendToAddress, EmailMessageFormat format) throws DigestGenerationFailedException {
        // Collects the generated versions and their attachments.
        final GeneratedDigestBuilder work = new GeneratedDigestBuilder(ctx);

        // build the URL we'll request from -- this is shared by all the
        // executions below -- if it's null, we got nothing
        // configured for this
        URLspec url = getUrl(ctx, "rchron", currentDigestTime, sendToAddress);
        // No digest projects means no URL, and the shared empty digest is returned without making
        // any request.
        if (url == null) {
            return EMPTY_DIGEST;
        }

        // Now, get each view response, changing the type each time.
        if (format.shouldUseText()) {
            // The same URLspec is reused, and only its type changes between the text and HTML
            // requests.
            url.setType("digest_text");
            getContentAndAddAttachmentsFromView(work, url.toString(), MediaType.PLAIN_TEXT_UTF_8
                    .toString());
        }

        if (format.shouldUseHtml()) {
            url.setType("digest_html");
            getContentAndAddAttachmentsFromView(work, url.toString(), MediaType.HTML_UTF_8
                    .toString());
        }

        // If both parts were EMPTY, the result has no body and its isEmpty method returns true.
        return work.getFinalGeneratedDigest();
    }

    /**
     * Called between two generated digests: checks for interrupts and, if the
     * digest_throttle property is set, sleeps that many milliseconds.
     *
     * @throws InterruptedBackgroundCyclicTaskException
     *             if the thread has been interrupted before or after sleeping.
     */
    public static final void betweenGeneratedDigests() {
        // Thread.interrupted clears the flag, so the interrupt is raised here as the task
        // exception rather than left pending.
        if (Thread.interrupted()) {
            throw new InterruptedBackgroundCyclicTaskException("digest generation");
        }

        // digest_throttle is in milliseconds; zero or a negative value disables the pause.
        long sleepBetweenGeneratedDigests = SimpleProperties
                .loadLong(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "digest_throttle", 0L);
        if (sleepBetweenGeneratedDigests > 0) {
            Debug.digest.println("Sleeping for ", sleepBetweenGeneratedDigests, "ms");

            ThreadsUtil.tryToSleep(sleepBetweenGeneratedDigests);

            Debug.digest.println("Done sleeping.");

            if (Thread.interrupted()) {
                throw new InterruptedBackgroundCyclicTaskException("digest generation");
            }
        }
    }

    /**
     * Sends a request to the given view URL, adding the body and related/other
     * attachments to the builder.
     *
     * @param work
     *            the builder that accumulates information for the current digest
     * @param viewUrl
     *            the digest URL to pull this version from
     * @param contentType
     *            the content type of the temp file holding the response
     * @throws DigestGenerationFailedException
     *             when anything goes wrong internally.
     */
    private static final void getContentAndAddAttachmentsFromView(GeneratedDigestBuilder work, String viewUrl,
            String contentType) throws DigestGenerationFailedException {
        final Context_ ctx = work.getContext();

        final FileData digestTempMetadata = FileData.createInstanceForUnnamedResource("digest", contentType, null);

        // The temp file is registered with the context, so it can be cleaned up with the context
        // even after this try block closes it.
        try (AbstractTempFile tempFile = TempFileUtil.createNewEmptyTempFile(digestTempMetadata, false, ctx.user())) {
            ctx.addTransientTempFile(tempFile);
            getContentAndAddAttachmentsFromViewImpl(work, viewUrl, tempFile);
        } catch (IOException | RuntimeException e) {
            throw new DigestGenerationFailedException(e);
        }
    }

    private static final boolean getContentAndAddAttachmentsFromViewImpl(GeneratedDigestBuilder work,
            String viewUrl, TempFile tempFile) throws IOException, DigestGenerationFailedException {
        // First, run the request with the URL and save the result into the temp file.

        final TsiServletRequest req;
        // The output stream is closed before the status is read, so the temp file holds the
        // complete response when it is added as a version.
        try (OutputStream fileOut = tempFile.getOutputStream()) {
            req = doRequest(work.getContext().user(), viewUrl, fileOut);
            fileOut.flush();
        }

        // digest view reports errors via status tag -- if we get one of
        // the known error types out of there, we bail here.
        final DigestTag.Status status = DigestTag.getStatus(req);
        // A missing status tag means the view never reached the digest tag, so the request counts
        // as failed.
        if (status == null) {
            // we didn't complete the request, bail
            throw new DigestGenerationFailedException("The digest generation request did not seem to generate a digest.");
        }

        switch (status) {
            case TIMEOUT:
                throw new DigestGenerationFailedException(
                        "The digest generation request was aborted because it was taking too long.");
            case INCOMPLETE:
            case ERROR:
                throw DigestGenerationFailedException.createInstance(req);
            case EMPTY:
                // An EMPTY status adds no version, so the temp file is not used as a digest body.
                return false;
            default:
                // great -- add it to the pile and move on
                work.addVersion(tempFile, req);
                return true;
        }
    }

    private static final TsiServletRequest doRequest(User_ user, String viewUrl, OutputStream out) {
        // The view renders as the digest user in a separate request thread, tagged with a per-user
        // id.
        return WebServerUtils.runRecursiveRequestInSeparateThread(getRequestId(user), viewUrl, user, getHeaders(user), out);
    }

    private static final String getRequestId(User_ user) {
        return "digest-" + user.getName();
    }

    private static final HttpHeaderCollection getHeaders(User_ user) {
        // The User-Agent comes from the user's digest skin configuration and defaults to
        // "mozilla".
        return HttpHeaderCollection.createInstance(Map.of("User-Agent", List.of(
                SimpleProperties.loadString(user.getUserDataInterpreter().getDigest().getConfiguration(), "User-Agent", "mozilla"))));
    }

    /**
     * Creates and returns a new {@link URLspec} for the digest, based on
     * the {@link Context} and the current digest time. If the <tt>ctx</tt>'s
     * user has no digest projects, this returns <tt>null</tt>.
     *
     * NOTE -- this should only be called from inside the digest-processing thread.
     *
     * @param ctx
     *            the context that provides the user doing this digest
     * @param viewType
     *            the view type to set on the URL
     * @param currentDigestTime
     *            the end time of the digest
     * @param sendToAddress
     *            the address to send the digest to, or <tt>null</tt>
     * @return the URLspec to use to request the digest, or <tt>null</tt> if
     *         there are no digest projects
     */
    protected static final URLspec getUrl(Context_ ctx, String viewType, Date currentDigestTime,
            String sendToAddress) {
        URLspec url = new URLspec();
        User_ user = ctx.user();

        // right off the bat, set out context
        url.setUserContext(ctx.getUserContext());

        // build the project list and add it as an argument
        List<Project> digestProjects = Arrays.asList(ctx.getProjects().getDigest());
        // This null return is what generateDigest treats as an empty digest.
        if (digestProjects.isEmpty()) {
            Debug.digest
                    .println("List of digest projects to include is empty for ", ctx.getUser().getName());
            return null;
        }

        SimpleDateFormat fmt = DateFormats.getUrlDateTimeFormat();

        // set the args, finally
        url.setProj(StringUtil.join(
                digestProjects.stream().map(Project::getKey).iterator(), ','));
        url.setType(viewType);
        // The window starts at the user's last digest and ends at this cycle's time, so
        // consecutive digests adjoin without gaps or overlap.
        url.setSdate(fmt.format(user.getUserDataInterpreter().getLastDigest()));
        // we use currentDigestTime as the end time, so that digests are exactly adjoining
        url.setEdate(fmt.format(currentDigestTime));

        // Add the address to send this to, if any
        if (sendToAddress != null) {
            url.setParam("email", sendToAddress);
        }

        return url;
    }

    private static final class StartSignal implements Consumer<Boolean> {

        /**
         * The latch is counted down once; waitForSignal reads wasAbleToRun only after the latch
         * releases, and volatile makes the sender's write visible.
         */
        private final CountDownLatch onStartSignalTripped;
        private volatile boolean wasAbleToRun;

        private StartSignal() {
            this.onStartSignalTripped = new CountDownLatch(1);
        }

        @Override
        public final void accept(Boolean wasAbleToRun) {
            this.wasAbleToRun = wasAbleToRun;
            onStartSignalTripped.countDown();
        }

        public final void waitForSignal() {
            boolean waitCompleted;
            try {
                // A timeout of five seconds, or an interrupt, is treated as a failed start.
                waitCompleted = onStartSignalTripped.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException x) {
                Debug.logInfo(Debug.digest, x, "Interrupted waiting for successful start callback signal");
                // Eh, we'll treat this as a failure.
                waitCompleted = false;
            }

            if (!waitCompleted) {
                throw new IllegalStateException("Another digest processor may already running.");
            }

            if (!wasAbleToRun) {
                throw new IllegalStateException("Another digest processor is already running.");
            }
        }
    }

    /**
     * A shared instance with no bodies and no attachments; closing it deletes nothing.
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

    private static final class GeneratedDigestBuilder {

        private final Context_ ctx;

        private TempFile bodyText;
        private TempFile bodyHtml;

        private final List<Function<Context, IncludedFiles>> includedFilesProviders = new ArrayList<>();

        private GeneratedDigestBuilder(Context_ ctx) {
            this.ctx = ctx;
        }

        public final void addAttachments(Function<Context, IncludedFiles> includedFilesProvider) {
            if (includedFilesProvider != null) {
                includedFilesProviders.add(includedFilesProvider);
            }
        }

        private final IncludedFiles toFiles(Function<Context, IncludedFiles> provider) {
            return provider.apply(ctx);
        }

        /**
         * Providers are called now, once each, and the resulting file lists are fixed for the
         * returned digest.
         */
        public final GeneratedDigest getFinalGeneratedDigest() {
            final List<IncludedFiles> includedFiles = includedFilesProviders
                    .stream()
                    .map(this::toFiles)
                    .collect(Collectors.toList());

            // The returned digest reads the builder's current body fields, so a version added
            // later would also show up here.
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
                    return Iterables.concat(Iterables.transform(includedFiles, IncludedFiles::getEmbeddedFiles));
                }

                @Override
                public final Iterable<? extends FileInfo> getOtherAttachments() {
                    return Iterables.concat(Iterables.transform(includedFiles, IncludedFiles::getOtherFiles));
                }
            };
        }

        public final Context_ getContext() {
            return ctx;
        }

        public final void addVersion(TempFile temp, TsiServletRequest req) {
            // An HTML content type selects the HTML slot and anything else the text slot; a second
            // version of the same kind replaces the first.
            if (MimeTypeUtil.isTextHtmlContentType(temp.getContentType())) {
                bodyHtml = temp;
            } else {
                bodyText = temp;
            }

            // Add the provider of the files included by this version.
            addAttachments(DigestTag.getIncludedFilesProvider(req));
        }

        public final void cleanup() {
            if (this.bodyText != null) {
                this.bodyText.delete();
            }

            if (this.bodyHtml != null) {
                this.bodyHtml.delete();
            }
        }

        private final Iterator<FileInfo> url2files(Collection<String> urls) {
            return urls
                    .stream()
                    .map(this::url2file)
                    .filter(Objects::nonNull)
                    .filter(FileInfo::isValid)
                    .iterator();
        }

        private final FileInfo url2file(String url) {
            // A failed lookup is logged and turned into null, so one bad URL does not fail the
            // whole digest.
            try {
                return ctx.getJournal().getFile(url, ctx.getDefaultJournalRequest());
            } catch (Exception x) {
                // Just log and return null.
                Debug.logWarning(Debug.digest, x, "Failed to retrieve file by URL '" +
                        url + "' to attach it to this digest message");
                return null;
            }
        }
    }

    private static final class DigestSender implements Runnable {

        private final Stream<? extends DigestInfo> digestsToSend;
        private final Consumer<Boolean> startSignal;
        private final boolean failSilently;

        private DigestSender(Stream<? extends DigestInfo> digestsToSend, Consumer<Boolean> startSignal, boolean failSilently) {
            this.digestsToSend = digestsToSend;
            this.startSignal = startSignal;
            this.failSilently = failSilently;
        }

        @Override
        public final void run() {
            // tryLock never blocks, so a concurrent run is reported at once rather than queued.
            final boolean obtainedLock = digestRunLock.tryLock();
            if (!obtainedLock) {
                if (startSignal != null) {
                    // The waiting caller must always be signalled, on both paths, or it would wait
                    // the full five seconds.
                    startSignal.accept(Boolean.FALSE);
                }
                if (failSilently) {
                    Debug.digest.println(
                            "Another digest processor is already running.");
                    return;
                }

                throw new IllegalStateException("Another digest processor is already running.");
            }

            try {
                if (startSignal != null) {
                    startSignal.accept(Boolean.TRUE);
                }

                runImpl();
            } finally {
                // The lock is released even if a digest throws, so later cycles are not blocked.
                digestRunLock.unlock();
            }
        }

        private final void runImpl() {
            final Iterator<? extends DigestInfo> iter = digestsToSend.iterator();
            // When there is nothing to do, only a debug line is logged.
            if (!iter.hasNext()) {
                Debug.digest.println("No digests are ready to generate and send at this time.");
                return;
            }

            Debug.digest.println("Started generating and sending digests.");

            // The first digest runs without a pause before it
            iter.next().run();

            while (iter.hasNext()) {
                // Run "betweenGeneratedDigests" before each one except the first:
                DigestUtil.betweenGeneratedDigests();

                final DigestInfo currDigest = iter.next();

                currDigest.run();
            }

            Debug.digest.println("Finished generating and sending digests.");
        }
    }
}
