/*
 * Builds and sends an email reply to one or more existing entries. The static factory checks
 * author rights on the project. getTargets then turns the requested ids into a de-duplicated list
 * of readable, non-erased entries, and that list is kept for the object's life. The list drives
 * the default title, publish locking, permission checks, "replies" relationship blocks, threading
 * headers and notification document ids. setRecordEntryProperties sets In-Reply-To and References
 * from the targets' message ids before delegating to the parent, and setupEmail fills the subject,
 * the HTML and/or text body and the attachments from the rendered entry.
 */
package core.traction.sdk.edit;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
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
import core.traction.journal.atom.User_;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;
import tsi.util.RsExpressionUtil;

/**
 * A new email reply.
 */
public final class MailReply_ extends NewMailEntry_ implements MailReply {

	/**
	 * Create a new {@link MailReply_}
	 *
	 * @param ctx
	 * @param proj
	 * @param requestedTargets
	 * @return
	 * @throws AuthenticationException
	 * @throws MailConfigurationException
	 */
	public final static MailReply_ createNormalMailReply( final Context ctx , final Project proj , final TractionId [] requestedTargets ) throws AuthenticationException , MailConfigurationException {
		// Authorship on the project is checked before any target is resolved, so a user without
		// author rights fails here even when every target is readable.
		ctx.getSecurityManager().checkAuthorX( proj );
		// getTargets throws rather than returning an empty list, so the constructor always gets at
		// least one target; getActivityTarget and the single-target branches rely on this.
		final ImmutableList<EntryInfo<?,?,?,?,?,?,?>> targets = getTargets( ctx , requestedTargets );
		return new MailReply_( ( Context_ )ctx , ( User_ )ctx.getUser() , ( Project_ )proj , createMessageWrapper( ctx ) , targets );
	}

	/**
	 * Gets the entries targeted by a {@link MailReply_}.
	 *
	 * @param ctx
	 * @param requestedTargets
	 * @return
	 * @throws AuthenticationException
	 */
	@VisibleForTesting
	final static ImmutableList<EntryInfo<?,?,?,?,?,?,?>> getTargets( final Context ctx , final TractionId [] requestedTargets ) throws AuthenticationException {
		final ImmutableList.Builder<EntryInfo<?,?,?,?,?,?,?>> filteredTargets = ImmutableList.builder();
		// Records ids already taken, so a repeat is skipped while the list keeps request order;
		// for example [A, B, A] yields [A, B].
		final Set<TractionId> seen = new LinkedHashSet<TractionId>();
		final TractionSecurityManager_ security = ( ( Context_ )ctx ).security();
		// A null array is not rejected here; it falls through to the empty-result check below and
		// throws the no-target exception.
		if ( requestedTargets != null ) {
			targets: for ( TractionId targetId : requestedTargets ) {
				if ( targetId == null ) {
					// skip
					continue targets;
				}
				// A null element is only skipped, but an invalid id aborts the whole reply.
				if ( !targetId.isValid() ) {
					// fail
					throw SecurityExceptionUtil.noSuchEntryException( targetId );
				}
				// The id is normalised before the duplicate test, so two ids that reduce to the
				// same original entry count as one target.
				targetId = targetId.getOriginal().removeItem();
				if ( seen.add( targetId ) ) {
					final long fqid = targetId.getFqid();
					try {
						// The lookup runs before the read check; a missing entry throws
						// EntryOutOfRangeException, which is handled below.
						final EntryInfo<?,?,?,?,?,?,?> entryInfo = Engine.meta.getEntryInfo( fqid );
						// check permissions
						security.checkReadX( targetId , PermissionsTestModerationMode.PERMISSION );
						// do not reply to erased entry -- fail the reply
						if ( entryInfo.isErased() ) {
							// One erased target fails the whole reply, even when the other targets
							// are valid.
							throw SecurityExceptionUtil.erasedEmailReplyTargetException( targetId );
						}
						filteredTargets.add( entryInfo );
					} catch ( EntryOutOfRangeException e ) {
						// For a missing entry, read access to the project is checked first, so a
						// caller who cannot read the project gets that security failure instead of
						// the no-such-entry exception.
						security.checkReadX( targetId.getProject() );
						throw SecurityExceptionUtil.noSuchEntryException( targetId );
					}
				}
			}
		}
		final ImmutableList<EntryInfo<?,?,?,?,?,?,?>> ret = filteredTargets.build();
		// Reached when the array was null or held only null elements.
		if ( ret.isEmpty() ) {
			// nothing valid to reply to
			throw SecurityExceptionUtil.noEmailReplyTargetException();
		}
		return ret;
	}

	private final static String SDL_TEMPLATE_SPEC_CONTAINER_HTML = "com.bralatix.sdl.emailout.emailreply_html_container";

	/**
	 * Targeted entries.
	 */
	private final ImmutableList<EntryInfo<?,?,?,?,?,?,?>> targets;

	/**
	 * Private instance -- use {@link #createNormalMailReply(Context, Project, TractionId[])} to instantiate.
	 *
	 * @param ctx
	 * @param user
	 * @param proj
	 * @param message
	 * @param targets
	 */
	private MailReply_( final Context_ ctx , final User_ user , final Project_ proj , final MessageWrapper message , final ImmutableList<EntryInfo<?,?,?,?,?,?,?>> targets ) {
		super( ctx , user , proj , 150 , message );
		this.targets = targets;
		// setDefaultTitle reads targets, so this call must come after the field is assigned.
		setDefaultTitle( false );
		// block publish on reply to unpublished
		if ( targets.size() == 1 ) {
			// Publishing is locked only for a single target that has no published version; replies
			// to several targets are not locked here.
			final EntryInfo<?,?,?,?,?,?,?> entryInfo = targets.iterator().next();
			if ( !entryInfo.hasPublishedVersion() ) {
				shutOffPublishOnSubmit( PublishStateLockedReason.UNPUBLISHED_REPLY_TARGET );
			}
		}
		updateLinkByNameFlags( false , false );
	}


	@Override
	protected final LockableValueHolder<EmailMessageFormat> getInitFormat() {
		return ServerAdmin.getServerDataInterpreter().getEmailMessageFormat();
	}

	@Override
	protected final LockableValueHolder<Boolean> getInitIncludeTractionLinks() {
		return ServerAdmin.getServerDataInterpreter().getEmailMessageIncludeLinks();
	}

	// TargetSource

	@Override
	public final Target getActivityTarget() {
		// Only the first target becomes the activity target; the list is never empty because
		// getTargets rejects that case.
		return ctx.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject( targets.iterator().next().getTractionId() , proj );
	}

	// MailReply

	@Override
	public final Operation getActivityOperation() {
		return StandardOperation.ENTRY_REPLY;
	}

	@Override
	public final TractionId [] getTargetIds() {
		// Ids are returned in target order, which is the request order after de-duplication.
		return targets.stream().map( EntryInfo<?,?,?,?,?,?,?>::getTractionId ).toArray( TractionId[]::new );
	}

	@Override
	public final EntrySet getTargets() {
		// One clean journal request is created and shared by every entry in the returned set.
		final JournalRequest_ jreq = ( JournalRequest_ )ctx.createCleanJournalRequest();
		final SimpleEntrySet.Builder builder = SimpleEntrySet.builder( jreq );
		targets.stream().map( entryInfo -> entryInfo.getEntry( jreq ) ).forEach( builder::add );
		return builder.build();
	}

	@Override
	protected void checkPermissions() throws AuthenticationException {
		// The comment check runs only for a single target, and it passes the current publish flag,
		// which the constructor may have switched off; replies to several targets rely on the
		// entry-class check alone.
		if ( targets.size() == 1 ) {
			getSecurityManager().checkCommentX( targets.iterator().next().getTractionId() , proj , publishOnSubmit() );
		}
		// The entry class decides through a read-only view of this reply.
		if ( !getEntryClass().canEmailReply( ForwardingMailReply.createReadOnlyInstance( this ) ) ) {
			throw SecurityExceptionUtil.customInvalidConditionFriendlyException( "You are not allowed to create comments or replies using the " + getEntryClass().getDisplayName() + " entry class." );
		}
	}

	@Override
	protected final void addCustomRelationships( final Writer out ) throws IOException {
		// connect to the replied-to entries when an explicit reference is required
		if ( Engine.meta.requiresExplicitEmailRepliesReference() ) {
			// One "replies" relationship block is written per target, in target order, and only
			// when the engine requires the explicit reference.
			for ( EntryInfo<?,?,?,?,?,?,?> target : targets ) {
				Debug.edit.println( "Using email replies target=" , target );
				RsExpressionUtil.writeInternalRsBlockForRelationship( out , "replies" , target.getTractionId() );
			}
		}
	}
	private final List<String> getReplyTargetMessageIds() {
		// Targets whose message id cannot be read give null and are dropped, so the list may be
		// shorter than targets or empty.
		return targets.stream().map( this::getMessageId ).filter( Objects::nonNull ).collect( Collectors.toList() );
	}
	private final String getMessageId( final EntryInfo<?,?,?,?,?,?,?> target ) {
		try {
			// The message id is looked up per target and per current user.
			return Engine.meta.getMessageId( target.getFqid() , user.getId() );
		} catch ( EntryOutOfRangeException e ) {
			Debug.logWarning( Debug.edit , e , "Unexpected error retrieving reply target " + target );
		} catch ( IOException e ) {
			Debug.logError( e , "Unexpected error reading/writing Message-Id for reply target " + target );
		}
		// The failure is logged and null is returned, so a missing message id does not stop the
		// submit.
		return null;
	}
	@Override
	protected final void setRecordEntryProperties( final NewContentEntryRecord record ) throws SubmitException {
		try {
			// set the In-Reply-To and References headers for this email
			final List<String> replyMessageIds = getReplyTargetMessageIds();
			// With no message ids the threading headers are left unset, but saveChanges below
			// still runs.
			if ( !replyMessageIds.isEmpty() ) {
				// In-Reply-To takes the last id and References lists all of them separated by
				// spaces; for ids <a> and <b> this gives In-Reply-To <b> and References "<a> <b>".
				final String lastMessageId = replyMessageIds.getLast();
				message.mimeMessage.setHeader( "In-Reply-To" , lastMessageId );
				message.mimeMessage.setHeader( "References" , StringUtil.join( replyMessageIds , ' ' ) );
			}
			// saveChanges brings the MIME message's headers up to date with the changes; a
			// MessagingException from any step is wrapped in a SubmitException.
			message.mimeMessage.saveChanges();
		} catch ( MessagingException e ) {
			throw new SubmitException( e );
		}
		// The headers are set before the parent fills in the record properties.
		super.setRecordEntryProperties( record );
	}

	// NewContentEntryPost_

	@Override
	protected final Set<String> getAssociatedNotificationDocumentIds( Entry justPosted ) {
		// Each target id is resolved to an entry and its document ids are merged into one set, so
		// an id shared by several targets appears once.
		return targets.stream().map( EntryInfo<?,?,?,?,?,?,?>::getTractionId ).map( this::getEntry ).map( this::getDocumentIdsForEntry ).flatMap( Collection::stream ).collect( Collectors.toSet() );
	}

	// AbstractNewContentEntry_

	@Override
	protected final Stats.Counter getStatsCounter() {
		return Stats.email_reply;
	}

	// NewEntry_

	@Override
	public final boolean setDefaultTitle( final boolean forceUntitled ) {
		// A title is derived only when none is set and there is exactly one target; the result
		// reports whether a title now exists.
		if ( !hasTitle() && targets.size() == 1 ) {
			setDefaultTitleFromTarget ( targets.iterator().next() );
		}
		return hasTitle();
	}

	// NewMailEntry_

	@Override
	protected final void setupEmail( final Message message , final EntryForMessage entry ) {
		// start with preprocessed content/subject
		message.setSubject( entry.getRendering().getSubject() );

		// set the body (HTML and/or Text)
		final String body = entry.getRendering().getHtmlBody();
		final EmailMessageFormat format = getMessageFormat();
		// HTML and text are independent checks, so a format may produce both bodies.
		if ( format.shouldUseHtml() ) {
			final String bodyHtml = wrapInHTML( body );
			message.setBodyHtml( bodyHtml );
		}
		if ( format.shouldUseText() ) {
			// The text body comes from the raw rendered HTML, not from the template-wrapped
			// version.
			message.setBodyText( Transformer.htmlToTextOnly().transform( body ) );
		}

		final IncludeManager.IncludedFiles files = entry.getRendering().getIncludedFiles();

		// set inline (embedded) attachments
		for ( FileInfo file : files.getEmbeddedFiles() ) {
			// Embedded files are added as inline attachments, flagged true.
			message.addAttachment( file , true );
		}

		// set non-inline attachments
		for ( FileInfo file : files.getOtherFiles() ) {
			// All other included files are added as regular attachments, flagged false.
			message.addAttachment( file , false );
		}
	}
	private final String wrapInHTML( final String emailbody ) {
		// A new evaluator is created on each call and the body is handed to the container template
		// as the variable bodyHtml.
		final SdlEvaluator sdlEval = ctx.getSdlFactory().createSdlEvaluator( ctx , SDL_TEMPLATE_SPEC_CONTAINER_HTML );
		sdlEval.setVariable( "bodyHtml" , emailbody );
		return sdlEval.eval();
	}

	// MESSAGING

	@Override
	protected final String debugDescription() {
		// Lists the targets joined with commas.
		return "email reply to " + StringUtil.join( targets , ',' );
	}
}
