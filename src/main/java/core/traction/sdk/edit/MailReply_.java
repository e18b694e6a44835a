/*
 * Builds an entry that is posted as an email reply to one or more existing entries.
 * createNormalMailReply checks the right to author in the project, then getTargetEntries turns the
 * requested IDs into an ordered set of EntryInfo, and the constructor stores that set. Every later
 * step reads the set: the default title and publish lock for a single target, the permission
 * check, the relationship blocks, the In-Reply-To and References headers, and the notification
 * document IDs. setupEmail fills the outgoing message from the rendered entry, wrapping HTML in an
 * SDL template and adding plain text as the message format requires.
 */
package core.traction.sdk.edit;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.LockableValueHolder;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;
import tsi.util.RsExpressionUtil;

/**
 * A {@link NewEntry_} that adds proper threading information to posts that are sent
 * out as email.
 *
 */
public final class MailReply_ extends NewMailEntry_ implements MailReply {

    /**
     * SDL template used to wrap the HTML body of a reply email.
     */
    private static final String SDL_TEMPLATE_SPEC_CONTAINER_HTML = "com.bralatix.sdl.emailout.emailreply_html_container";

    /**
     * Never empty, because getTargetEntries throws when it would be. Its order is the requested
     * order after duplicates are removed, and getFirst() is taken as the single or leading target.
     */
    private final SequencedSet<EntryInfo<?,?,?,?,?,?,?>> targets;


    /**
     * Creates an email reply to the given target entries.
     *
     * @param ctx           request context
     * @param project       project in which to post the reply
     * @param requestedTargets  targets of the reply; item parts of the IDs are ignored
     * @param draftId       ID of an existing draft to be used for the new post
     * @return  a new {@code MailReply_}
     * @throws AuthenticationException if the caller may not author in <tt>project</tt> or read
     *         a target, or if no valid target is given
     * @throws MailConfigurationException if the mail message cannot be set up
     */
    public static final MailReply_ createNormalMailReply(final Context_ ctx, final Project_ project, final Collection<? extends TractionId> requestedTargets, final UUID draftId)
            throws AuthenticationException, MailConfigurationException {
        // Runs before any target is resolved. Java evaluates the arguments left to right, so
        // createMessageWrapper runs before getTargetEntries, and a mail configuration failure
        // surfaces before any target error.
        ctx.getSecurityManager().checkAuthorX(project);
        return new MailReply_(ctx, project, draftId, createMessageWrapper(ctx), getTargetEntries(ctx, requestedTargets));
    }

    /**
     * Returns the {@link EntryInfo} representing the entries targeted by the reply,
     * or throws {@link AuthenticationException} if any of the requested entries cannot
     * be accessed.
     * <p>
     * Requested targets that are invalid, do not exist or are erased cause an exception as
     * well; {@code null} targets are skipped.
     */
    @VisibleForTesting
    static final SequencedSet<EntryInfo<?,?,?,?,?,?,?>> getTargetEntries(final Context_ ctx, final Collection<? extends TractionId> requestedTargets) throws AuthenticationException {
        // Insertion order is kept, which later decides the first target and the last Message-Id.
        final var targetEntries = new LinkedHashSet<EntryInfo<?,?,?,?,?,?,?>>();
        // Keyed on the ID with its item removed, so two IDs for the same entry that differ only in
        // their item part yield one target.
        final Set<TractionId> seen = new LinkedHashSet<>();

        TractionSecurityManager_ security = ctx.security();

        // A null collection skips the loop and ends in the no-target exception below.
        if (requestedTargets != null) {
            for (var reqTarget : requestedTargets) {
                if (reqTarget == null) continue;

                // An invalid ID throws at once, even if other requested targets are fine.
                if (!reqTarget.isValid()) {
                    throw SecurityExceptionUtil.noSuchEntryException(reqTarget);
                }

                // Normalised through getOriginal() and removeItem(), so item parts of the
                // requested IDs are ignored.
                var target = reqTarget.getOriginal().removeItem();

                // avoid duplicate targets (and the associated potential overhead)

                if (!seen.add(target)) continue;

                // The read check comes before the lookup, so an unreadable target fails on
                // permission before its existence is tested.
                security.checkReadX(target, PermissionsTestModerationMode.PERMISSION);

                final long fqid = target.getFqid();
                EntryInfo<?,?,?,?,?,?,?> entryInfo;
                try {
                    entryInfo = Engine.meta.getEntryInfo(fqid);
                } catch (EntryOutOfRangeException e) {
                    // For a missing entry, project read access is checked first; a caller who
                    // cannot read the project gets that failure rather than the no-such-entry one.
                    security.checkReadX(target.getProject());
                    throw SecurityExceptionUtil.noSuchEntryException(target);
                }

                // An entry that exists but is erased is rejected with its own exception.
                if (entryInfo.isErased()) {
                    throw SecurityExceptionUtil.erasedEmailReplyTargetException(target);
                }

                targetEntries.add(entryInfo);
            }
        }

        // This is reached when the input is null, empty or made only of nulls, for example a list
        // holding a single null.
        if (targetEntries.isEmpty()) {
            throw SecurityExceptionUtil.noEmailReplyTargetException();
        }

        return targetEntries;
    }

    /**
     * Temporary personal draft that marks itself as an email reply to the targets of this reply.
     */
    private final class MailReplyTempPersonalDraft extends NewEntry_.NewEntryTempPersonalDraft {
        /**
         * A non-static inner class, so getEmailReplyTargetIds reads the targets of the enclosing
         * reply.
         */
        private MailReplyTempPersonalDraft() { }

        @Override public final boolean isEmailReply() { return true; }
        @Override public final SequencedSet<? extends TractionId> getEmailReplyTargetIds() { return getTargetIds(); }

    }

    private MailReply_(final Context_ context, final Project_ proj, final UUID draftId, final MessageWrapper message, final SequencedSet<EntryInfo<?,?,?,?,?,?,?>> targets) {
        super(context, proj, 150, draftId, message);
        this.targets = targets;
        // Must follow the assignment above, because setDefaultTitle reads targets; forceUntitled
        // is false.
        setDefaultTitle(false);

        // A reply to a single target that has no published version may not be published.

        if (targets.size() == 1) {
            // Only a lone target can lock publishing. With two targets, an unpublished one does
            // not turn it off.
            final EntryInfo<?,?,?,?,?,?,?> entryInfo = targets.getFirst();
            if (!entryInfo.hasPublishedVersion()) {
                shutOffPublishOnSubmit(AbstractNewContentEntry_.PublishStateLockedReason.UNPUBLISHED_REPLY_TARGET);
            }
        }

        updateLinkByNameFlags(false, false);
    }

    @Override
    protected PersonalDraft createTempPersonalDraft() { return new MailReplyTempPersonalDraft(); }

    @Override
    protected final LockableValueHolder<EmailMessageFormat> getInitFormat() {
        // The initial format and the link option come from server-wide settings.
        return ServerAdmin.getServerDataInterpreter().getEmailMessageFormat();
    }

    @Override
    protected final LockableValueHolder<Boolean> getInitIncludeTractionLinks() {
        return ServerAdmin.getServerDataInterpreter().getEmailMessageIncludeLinks();
    }

    @Override
    public final Target getActivityTarget() {
        // Only the first target is used, so later targets do not appear in the activity target.
        return ctx.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(targets.getFirst().getTractionId(), proj);
    }

    @Override
    public final Operation getActivityOperation() { return StandardOperation.ENTRY_REPLY; }

    @Override
    public final SequencedSet<? extends TractionId> getTargetIds() {
        // Builds a new set on each call, in target order.
        return targets.stream()
            .map(EntryInfo::getTractionId)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public final EntrySet getTargets() {
        // Each call makes its own clean journal request and loads every target's entry through it.
        final var jreq = (JournalRequest_)ctx.createCleanJournalRequest();

        final var builder = SimpleEntrySet.builder(jreq);
        targets.stream()
            .map(target -> target.getEntry(jreq))
            .forEach(builder::add);
        return builder.build();
    }

    @Override
    protected void checkPermissions() throws AuthenticationException {
        // The comment check runs only for a single target; with several targets only the
        // entry-class test below applies.
        if (targets.size() == 1) {
            getSecurityManager().checkCommentX(targets.getFirst().getTractionId(), proj, publishOnSubmit());
        }

        // The entry class receives a read-only wrapper, so it can inspect the reply while writes
        // through it go through the read-only check.
        if (!getEntryClass().canEmailReply(ForwardingMailReply.createReadOnlyInstance(this))) {
            throw SecurityExceptionUtil.customInvalidConditionFriendlyException("You are not allowed to create comments or replies using the "+getEntryClass().getDisplayName()+" entry class.");
        }
    }

    @Override
    protected final void addCustomRelationships(final Writer writer) throws IOException {
        // When required, one replies block is written per target; two targets give two blocks.
        if (Engine.meta.requiresExplicitEmailRepliesReference()) {
            for (var target : targets) {
                Debug.edit.println("Using email replies target=", target);
                RsExpressionUtil.writeInternalRsBlock("this +:response:replies " + target.getTractionId(), writer);
            }
        }
    }

    /**
     * Targets whose Message-Id lookup returns null are dropped, so the list can be shorter than
     * the target set.
     */
    private final List<String> getReplyTargetMessageIds() {
        return targets.stream()
            .map(this::getMessageId)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    private final String getMessageId(final EntryInfo<?,?,?,?,?,?,?> target) {
        try {
            // Looked up per target for the current user's ID.
            return Engine.meta.getMessageId(target.getFqid(), user.getId());
        } catch (EntryOutOfRangeException e) {
            Debug.logWarning(Debug.edit, e, "Unexpected error retrieving reply target "+target);
        } catch (IOException e) {
            Debug.logError(e, "Unexpected error reading/writing Message-Id for reply target "+target);
        }

        // After a logged failure, null is returned and then filtered out by the caller.
        return null;
    }

    @Override
    protected final void setRecordEntryProperties(final NewContentEntryRecord record) throws SubmitException {
        // thread the message under the Message-Ids of the reply targets

        try {
            final var replyMessageIds = getReplyTargetMessageIds();

            // With targets A and B having Message-Ids <a> and <b>, In-Reply-To becomes <b> and
            // References becomes "<a> <b>". With no IDs, no header is set but saveChanges still
            // runs.
            if (!replyMessageIds.isEmpty()) {
                final String lastMessageId = replyMessageIds.getLast();

                message.mimeMessage.setHeader("In-Reply-To", lastMessageId);
                message.mimeMessage.setHeader("References", StringUtil.join(replyMessageIds, ' '));
            }

            message.mimeMessage.saveChanges();
        } catch (MessagingException e) {
            // A header failure becomes a SubmitException, and the superclass step is then skipped.
            throw new SubmitException(e);
        }

        // Runs after the headers are set on the MIME message.
        super.setRecordEntryProperties(record);
    }

    @Override
    protected final Set<String> getAssociatedNotificationDocumentIds(final Entry justPosted) {
        // Collects document IDs from all targets into one set, so an ID shared by two targets
        // appears once.
        return targets.stream()
            .map(EntryInfo::getTractionId)
            .map(this::getEntry)
            .map(this::getDocumentIdsForEntry)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    }

    @Override
    protected final Stats.Counter getStatsCounter() { return Stats.email_reply; }

    @Override
    public final boolean setDefaultTitle(final boolean forceUntitled) {
        // A default title is set only when there is no title and exactly one target; forceUntitled
        // is not consulted. The result says whether a title now exists.
        if (!hasTitle() && targets.size() == 1) {
            setDefaultTitleFromTarget(targets.getFirst());
        }

        return hasTitle();
    }

    @Override
    protected final void setupEmail(final Message message, final EntryForMessage entry) {
        message.setSubject(entry.getRendering().getSubject());

        String body = entry.getRendering().getHtmlBody();

        EmailMessageFormat format = getMessageFormat();

        // HTML and text are decided separately, and each is derived from the unwrapped rendered
        // body.
        if (format.shouldUseHtml()) {
            String bodyHtml = wrapInHTML(body);

            message.setBodyHtml(bodyHtml);
        }

        if (format.shouldUseText()) {
            message.setBodyText(Transformer.htmlToTextOnly().transform(body));
        }

        IncludeManager.IncludedFiles files = entry.getRendering().getIncludedFiles();

        // Embedded files are attached with true and all other included files with false.
        for (FileInfo file : files.getEmbeddedFiles()) {
            message.addAttachment(file, true);
        }

        for (FileInfo file : files.getOtherFiles()) {
            message.addAttachment(file, false);
        }
    }

    private final String wrapInHTML(final String emailbody) {
        // Each call makes a new evaluator for the container template and binds the body as
        // bodyHtml.
        SdlEvaluator sdlEval = ctx.getSdlFactory().createSdlEvaluator(ctx, SDL_TEMPLATE_SPEC_CONTAINER_HTML);
        sdlEval.setVariable("bodyHtml", emailbody);
        return sdlEval.eval();
    }

    /**
     * Lists every target, joined with commas.
     */
    @Override
    protected final String debugDescription() { return "email reply to "+StringUtil.join(targets, ','); }
}
