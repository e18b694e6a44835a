/*
 * Exposes a personal draft: its identity, title, type, content, timestamps, and the edit, comment,
 * email reply, project, goal, milestone and page-name context it carries. Targets are held as
 * TractionIds, and the default methods resolve them into entries through SdkServiceUtil with the
 * caller's request, only when asked. load turns the draft into a NewContentEntry, or fails with
 * PersonalDraftLoadFailedException.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SequencedSet;

@SDL(tag = "personaldraft")
public interface PersonalDraft
        extends GetProperty {

    //
    // Note: We do not define an equals method and it is not appropriate to compare these as
    //       anything but identical object references. If control code (business logic) wants
    //       like draft objects treated as the same then it should do so based upon the
    //       values of getId.
    //

    public static final Comparator<PersonalDraft> DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING =
            Comparator.comparing(PersonalDraft::lastModified,
                    Comparator.<Date>naturalOrder().reversed());

    /**
     * Sorts by display title ignoring case, with null titles first; the newest-first ordering
     * above instead reverses the natural order of lastModified.
     */
    public static final Comparator<PersonalDraft> ASCENDING_ALPHABETICAL_TITLE_ORDERING =
            Comparator.comparing(PersonalDraft::getDisplayTitle,
                    Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

    public String getId();

    public String getDisplayTitle();

    public String getType();
    public String getSubType();

    public EntryClass getEntryClass();
    public boolean useFormFactory();

    public String getDescription();
    public String getDescriptionHtml();

    public boolean isAutoSave();

    public Date lastModified();

    // new-entry edit functionality:

    public boolean isEdit();

    @SDL(recurse = false)
    public TractionId getEditTargetId();

    /**
     * 
     * @param jrequest
     * @return entry edit target or null
     */
    @SDL(recurse = false)
    public default Entry getEditTarget(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        // Resolves getEditTargetId through SdkServiceUtil.getEntryOrNull, so the entry is looked
        // up on each call rather than cached here.
        return SdkServiceUtil.getEntryOrNull(getEditTargetId(), jrequest);
    }

    // new-entry comment functionality:

    public boolean isComment();

    @SDL(recurse = false)
    public TractionId getCommentTargetId();

    /**
     * 
     * @param jrequest
     * @return entry comment target or null
     */
    @SDL(recurse = false)
    public default Entry getCommentTarget(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        return SdkServiceUtil.getEntryOrNull(getCommentTargetId(), jrequest);
    }

    // new-entry email functionality:

    public boolean isEmailReply();

    /**
     * The ordered reply target ids that getEmailReplyTargets resolves.
     */
    public SequencedSet<? extends TractionId> getEmailReplyTargetIds();

    /**
     * 
     * @param jrequest
     * @return set of email-target objects or an empty set
     */
    @SDL(recurse = false)
    public default EntrySet getEmailReplyTargets(CJournalRequest jrequest) {
        // Unlike the single-entry lookups, this declares no checked exceptions and builds an
        // EntrySet from the sequenced set of reply ids.
        return SdkServiceUtil.getEntrySet(getEmailReplyTargetIds(), jrequest);
    }

    @SDL(tag = "haspostproject")
    public boolean hasPostProject();
    public Project getPostProject();

    /**
     * Derived from the goal id alone, so it is true whenever an id is present, whether or not
     * getOwningGoal can resolve it.
     */
    @SDL(tag = "hasowninggoal")
    public default boolean hasOwningGoal() {
        return getOwningGoalId() != null;
    }

    @SDL(recurse = false)
    public TractionId getOwningGoalId();

    @SDL(recurse = false)
    public default Entry getOwningGoal(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        return SdkServiceUtil.getEntryOrNull(getOwningGoalId(), jrequest);
    }

    /**
     * Like hasOwningGoal, this tests only that a milestone id is present.
     */
    @SDL(tag = "hasowningmilestone")
    public default boolean hasOwningMilestone() {
        return getOwningMilestoneId() != null;
    }

    @SDL(recurse = false)
    public TractionId getOwningMilestoneId();

    @SDL(recurse = false)
    public default Entry getOwningMilestone(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        return SdkServiceUtil.getEntryOrNull(getOwningMilestoneId(), jrequest);
    }

    @SDL(tag = "haspagenames")
    public boolean hasPageNames();

    /**
     * The page name changes recorded with the draft; PageNameState helpers such as
     * displayOperations can summarize this list.
     */
    public List<PageNameState> getPageNameStates();

    public SequencedSet<EmailAddress> getEmailRecipients();

    @SDL(ignore = true)
    public GetProperty getFormProperties();

    public String getContent();

    @SDL(ignore = true)
    public String getContentSnippetText();
    public String getContentSnippetHtmlText();

    // load functionality:

    public NewContentEntry load()
            throws PersonalDraftLoadFailedException, AuthenticationException;

    public boolean isPersisted();
}
