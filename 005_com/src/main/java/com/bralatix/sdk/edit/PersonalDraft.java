/*
 * Read-only view of a saved personal draft, published to SDL under the "personaldraft" tag and
 * readable as properties. Related entries such as the edit target, comment target, owning goal and
 * owning milestone are held as ids. Default methods resolve those ids into entries or an entry set
 * through SdkServiceUtil, using the caller's request. load rebuilds an editable NewContentEntry
 * from the draft, and the two comparators order draft lists by time or by title.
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

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SDL(tag = "personaldraft")
public interface PersonalDraft extends GetProperty {
	
    /**
     * Newest first: it compares lastModified dates in reversed natural order.
     */
    public static final Comparator<PersonalDraft> DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING = 
    		Comparator.comparing(PersonalDraft::lastModified, Comparator.<Date>naturalOrder().reversed());
    /**
     * Sorts by display title A to Z ignoring case, with drafts that have no title placed first.
     */
    public static final Comparator<PersonalDraft> ASCENDING_ALPHABETICAL_TITLE_ORDERING        = 
    		Comparator.comparing(PersonalDraft::getDisplayTitle, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

    public String       getId();
    public String       getDisplayTitle();
    public String       getType();
    public String       getSubType();
    public EntryClass   getEntryClass();
    public boolean      useFormFactory();
    public String       getDescription();
    public String       getDescriptionHtml();
    public boolean      isAutoSave();
    public Date         lastModified();
    public boolean      isEdit();
    
    @SDL(recurse = false)
    public TractionId   getEditTargetId();
	@SDL(recurse = false)
    public default Entry getEditTarget(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        return SdkServiceUtil.getEntryOrNull(getEditTargetId(), jrequest);
    }
    
    public boolean      isComment();

    @SDL(recurse = false)
    public TractionId   getCommentTargetId();
	@SDL(recurse = false)
    public default Entry getCommentTarget(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        return SdkServiceUtil.getEntryOrNull(getCommentTargetId(), jrequest);
    }
    
    public boolean      isEmailReply();
    
    public Set<TractionId>  getEmailReplyTargetIds();
	@SDL(recurse = false)
    public default EntrySet getEmailReplyTargets(CJournalRequest jrequest) {
        return SdkServiceUtil.getEntrySet(getEmailReplyTargetIds(), jrequest);
    }
    
    @SDL(tag = "haspostproject")
    boolean hasPostProject();
    public Project      getPostProject();
    
    @SDL(tag = "hasowninggoal")
    public default boolean hasOwningGoal() {
    	return getOwningGoalId() != null;
    }
    @SDL(recurse = false)
    public TractionId   getOwningGoalId();
	@SDL(recurse = false)
    public default Entry getOwningGoal(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        return SdkServiceUtil.getEntryOrNull(getOwningGoalId(), jrequest);
    }
    
    @SDL(tag = "hasowningmilestone")
    public default boolean hasOwningMilestone() {
    	return getOwningMilestoneId() != null;
    }
    @SDL(recurse = false)
    public TractionId   getOwningMilestoneId();
	@SDL(recurse = false)
    public default Entry getOwningMilestone(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        return SdkServiceUtil.getEntryOrNull(getOwningMilestoneId(), jrequest);
    }
    
    @SDL(tag = "haspagenames")
    public boolean         hasPageNames();
    public List<PageNameState> 
                           getPageNameStates();

    public List<EmailAddress>
                           getEmailRecipients();

    @SDL(ignore = true)
    public GetProperty getFormProperties();
    public String      getContent();
    @SDL(ignore = true)
    public String      getContentSnippetText();
    public String      getContentSnippetHtmlText();

    /**
     * Rebuilds the editable content entry that this draft was saved from; reading it may fail with
     * an IOException or an AuthenticationException.
     */
    public NewContentEntry load() throws IOException, AuthenticationException;
}
