/*
 * Supplies the names, permission checks and reviewer roles for a workflow in which a Ringi article
 * gets one follow-up request, and that request gathers reviews in numbered phases and can be
 * cancelled. Each check ending in Q returns false where its X partner throws a MessageException
 * carrying a user-facing message. Both load the request state through FullRequestData and compare
 * the context's user with the author, the owner or the reviewers of the next incomplete phase.
 * Property and role names are built by SimplePropertyNameMapper.ns from a namespace and a suffix.
 * lockRingiArticle locks the article once its request exists, and it logs rather than throws when
 * anything fails.
 */
package com.bralatix.ringi;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.edit.NewLock;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

/**
 * Utility methods for dealing with common operations involving Ringi entries.
 */
public final class RingiUtil
{
    /**
     * Namespace shared by the per-phase reviewer entry properties and every reviewer role name.
     * The phase number or one of the suffixes "all", "next" and "ondeck" is appended to it.
     */
    public static final String ENTRY_PROPERTY_REQUEST_REVIEWER_NAMESPACE = "ringi_reviewer";
    public static final String ENTRY_PROPERTY_NAME_REVIEW_RESULT = "ringi_review_result";
    /**
     * Namespace of the per-user preference that holds a default reviewer for each phase;
     * getDefaultReviewersUserPropertyName appends the phase number to it.
     */
    public static final String USER_PROPERTY_NAMESPACE_RINGI_DEFAULT_REVIEWER = "ringi_default_reviewer";
    
    /**
     * These suffixes are not numeric, so these role names cannot clash with the digit-suffixed
     * names used for single phases.
     */
    public static final String USER_ROLE_NAME_ALL_REVIEWER = SimplePropertyNameMapper.ns(ENTRY_PROPERTY_REQUEST_REVIEWER_NAMESPACE, "all");
    public static final String USER_ROLE_NAME_NEXT_REVIEWER = SimplePropertyNameMapper.ns(ENTRY_PROPERTY_REQUEST_REVIEWER_NAMESPACE, "next");
    public static final String USER_ROLE_NAME_ONDECK_REVIEWER = SimplePropertyNameMapper.ns(ENTRY_PROPERTY_REQUEST_REVIEWER_NAMESPACE, "ondeck");
    /**
     * Each check compares these strings with getEntryClass().getName(). The index types below hold
     * the same values and are used as the filter set for reference lookups.
     */
    public static final String ENTRY_CLASS_NAME_ARTICLE = "ringi_article";
    public static final String ENTRY_CLASS_NAME_REQUEST = "ringi_request";
    public static final String ENTRY_CLASS_NAME_REVIEW = "ringi_review";
    public static final String ENTRY_CLASS_NAME_CANCELLATION = "ringi_cancellation";
    public static final String INDEX_ENTRY_TYPE_ARTICLE = "ringi_article";
    public static final String INDEX_ENTRY_TYPE_REQUEST = "ringi_request";
    public static final String INDEX_ENTRY_TYPE_REVIEW = "ringi_review";
    public static final String INDEX_ENTRY_TYPE_CANCELLATION = "ringi_cancellation";
    public static final String VERB_NAME_REVIEWS = "reviews";
    public static final String VERB_NAME_CANCELS = "cancels";
    public static final String FORM_FIELD_NAME_REQUEST_TARGET_ARTICLE = "ringi_request_target_article";
    public static final String FORM_FIELD_NAME_REVIEW_TARGET_REQUEST = "ringi_review_target_request";
    public static final String FORM_FIELD_NAME_REQUEST_SUBJECT = "property_ringi_subject";
    public static final String FORM_FIELD_NAME_ARTICLE_COPY_SOURCE = "ringi_article_copy_source";
    public static final String FORM_FIELD_NAME_REVIEW_REASON = "property_ringi_review_reason";
    public static final String FORM_FIELD_NAME_REVIEW_RESULT = "property_ringi_review_result";
    public static final String FORM_FIELD_NAME_CANCELATION_TARGET = "ringi_cancellation_target";
    /**
     * Parsed as a topic label in each article's project by getCancelledLabelNameForProject; it is
     * not a fixed label object.
     */
    public static final String TAG_NAME_CANCELLED = "Cancelled";
    
    /**
     * The result equals the name of the role for the same phase, so phase 2 gives
     * ns("ringi_reviewer", "2") in both places. Unlike getDefaultReviewersUserPropertyName, this
     * method does not check the range of phase.
     */
    public static final String getReviewPhaseRequestEntryPropertyName(int phase)
    {
        return SimplePropertyNameMapper.ns(ENTRY_PROPERTY_REQUEST_REVIEWER_NAMESPACE, String.valueOf(phase));
    }
    
    /**
     * Returns null for zero or negative phases. Phases 1 to 6 return the shared instances built at
     * class load. Any higher phase gets a new instance on each call, so callers must not compare
     * roles by identity. For example, phase 7 yields a role whose users come from getReviewers(7).
     */
    public static final RingiReviewerUserRole getReviewRoleForPhase(final int phase)
    {
        if (phase < 1)
        {
            return null;
        }
        
        switch (phase)
        {
            case 1:
                return USER_ROLE_REQUEST_REVIEWER_1;
                
            case 2:
                return USER_ROLE_REQUEST_REVIEWER_2;
                
            case 3:
                return USER_ROLE_REQUEST_REVIEWER_3;
                
            case 4:
                return USER_ROLE_REQUEST_REVIEWER_4;
                
            case 5:
                return USER_ROLE_REQUEST_REVIEWER_5;
                
            case 6:
                return USER_ROLE_REQUEST_REVIEWER_6;
                
            default:
                return FullRequestDataReviewersUserRole.getInstance(phase);
        }
    }
    
    /**
     * Returns -1 for any entry that is not an article. Otherwise it returns the number of
     * referencing entries that getReferenceEntries finds under "tasks" and filtered to the request
     * index type; only the size of that result is used.
     */
    public static final int getRequestCountForArticle(final Entry article)
    {
        if (!ENTRY_CLASS_NAME_ARTICLE.equals(article.getEntryClass().getName()))
        {
            // not an article
            
            return -1;
        }
        
        return SdkServiceUtil
            .getReferenceEntries(article,
                                 article.getContext().createCleanJournalRequest(),
                                 "tasks",
                                 1,
                                 ImmutableSet.of(INDEX_ENTRY_TYPE_REQUEST))
            .size();
    }
    
    /**
     * Returns false in the same cases where checkCreateRequestForArticleX throws, so the two
     * methods must change together. The class check comes first, so FullRequestData is only loaded
     * for articles.
     */
    public static final boolean checkCreateRequestForArticleQ(final Entry targetArticle)
    {
        if (!ENTRY_CLASS_NAME_ARTICLE.equals(targetArticle.getEntryClass().getName()))
        {
            // not an article
            
            return false;
        }
        
        // The || short-circuits, so when the current user is not the author the request lookup
        // never runs.
        if (!targetArticle.getAuthor().equals(targetArticle.getContext().getUser()) || // not the author
            FullRequestData.getInstanceForArticle(targetArticle).getRequest().exists() // already has a follow-up
        )
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Throws for the first condition that fails, in the order class, authorship, then existing
     * request, and returns normally when a request may be created.
     */
    public static final void checkCreateRequestForArticleX(final Entry targetArticle)
    {
        if (!ENTRY_CLASS_NAME_ARTICLE.equals(targetArticle.getEntryClass().getName()))
        {
            // not an article
            
            throw new MessageException("Target is not a Ringi article.");
        }
        
        if (!targetArticle.getAuthor().equals(targetArticle.getContext().getUser()))
        {
            // not the author
            
            throw new MessageException("Only the Ringi article author may create the follow-up request task.");
        }
        
        if (FullRequestData.getInstanceForArticle(targetArticle).getRequest().exists())
        {
            // already has a follow-up
            
            throw new MessageException("Target already has a follow-up entry.");
        }
        
        return;
    }
    
    /**
     * A supportedPhase of zero or less skips the phase match and only tests whether the user
     * reviews the next incomplete phase. Example: phase 1 is done, so the next incomplete phase is
     * 2; a supportedPhase of 2 with the user listed returns true, while 3 returns false.
     */
    public static final boolean checkCreateNextReviewForRequestQ(final Entry targetRequest,
                                                                 final int supportedPhase)
    {
        if (!ENTRY_CLASS_NAME_REQUEST.equals(targetRequest.getEntryClass().getName()))
        {
            // not a request
            
            return false;
        }
        
        final FullRequestData fullRequestData = FullRequestData.getInstanceForRequest(targetRequest);
        final RequestDetails request = fullRequestData.getRequest();
        
        // Cancelled and rejected requests both end here, before any review data is read.
        if (request.isCancelled() || request.isRejected())
        {
            // no further reviews accepted
            
            return false;
        }
        
        final ReviewSet reviews = fullRequestData.getReviews();
        
        if (supportedPhase > 0)
        {
            // When every phase is complete this is -1, as the -1 branch of
            // checkCreateReviewForRequestX shows. A positive supportedPhase can never equal it, so
            // the method returns false.
            final int nextIncompleteReviewPhase = reviews.getNextIncompleteReviewPhase();
            if (supportedPhase != nextIncompleteReviewPhase)
            {
                // the given phase is not the one currently open for review
                
                return false;
            }
        }
        
        if (reviews.getNextIncompletePhaseReviewers().contains(targetRequest.getContext().getUser()))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Cancellation is the only status this method checks. After that it separates the phase cases
     * so each gets its own message. Example: with next incomplete phase 2, a supportingPhase of 1
     * gets "already been submitted" and 3 gets the earlier-phases message.
     */
    public static final void checkCreateReviewForRequestX(final Entry targetRequest,
                                                          final int supportingPhase)
    {
        if (!ENTRY_CLASS_NAME_REQUEST.equals(targetRequest.getEntryClass().getName()))
        {
            // not a request
            
            throw new MessageException("Target is not a Ringi request.");
        }
        
        final FullRequestData fullRequestData = FullRequestData.getInstanceForRequest(targetRequest);
        if (fullRequestData.getRequest().isCancelled())
        {
            // no further reviews accepted
            
            throw new MessageException("The request has been cancelled.");
        }
        
        final ReviewSet reviews = fullRequestData.getReviews();
        if (supportingPhase > 0)
        {
            final int nextIncompleteReviewPhase = reviews.getNextIncompleteReviewPhase();
            if (nextIncompleteReviewPhase == -1)
            {
                // all phases complete
                
                throw new MessageException("The review process for this request has already been completed.");
            }
            else if (supportingPhase < nextIncompleteReviewPhase)
            {
                // this review is already submitted
                
                throw new MessageException("The review for phase " + supportingPhase + " has already been submitted.");
            }
            else if (supportingPhase > nextIncompleteReviewPhase)
            {
                // one or more previous phases haven't been examined yet
                
                throw new MessageException("The review for phase " +
                                           supportingPhase +
                                           " cannot be submitted until the reviews for earlier phases have been submitted.");
            }
        }
        
        // Membership is checked after the phase tests, so a phase error is reported in preference
        // to "not a reviewer".
        if (reviews.getNextIncompletePhaseReviewers().contains(targetRequest.getContext().getUser()))
        {
            // ok
            
            return;
        }
        
        throw new MessageException("You do not appear to be a reviewer for the next phase of the review process for this request.");
    }
    
    /**
     * The preference name comes from getDefaultReviewersUserPropertyName, which throws
     * IllegalArgumentException for phases below 1. A missing preference yields Integer.MIN_VALUE,
     * which still goes to createUser. A user is returned only if it is a named account, so the
     * result holds one user or none.
     */
    public static final UserSet getDefaultReviewers(final Context context,
                                                    final int supportedPhase)
    {
        final int courtesyUserId = context.getPersonal()
            .getPreferences()
            .getProperties()
            .getIntProperty(getDefaultReviewersUserPropertyName(supportedPhase), Integer.MIN_VALUE);
        
        final User courtesyReviewer = context.getSdkFactory().createUser(courtesyUserId);
        
        if (courtesyReviewer.isNamedAccount())
        {
            return CollectionUserSet.getUserSet(ImmutableSet.of(courtesyReviewer));
        }
        
        return AbstractUserSet.empty();
    }
    
    /**
     * Example: phase 2 gives ns("ringi_default_reviewer", "2"); phase 0 throws with "0" as the
     * message.
     */
    public static final String getDefaultReviewersUserPropertyName(final int supportedPhase)
    {
        if (supportedPhase < 1)
        {
            throw new IllegalArgumentException(String.valueOf(supportedPhase));
        }
        
        return SimplePropertyNameMapper.ns(USER_PROPERTY_NAMESPACE_RINGI_DEFAULT_REVIEWER,
                                           String.valueOf(supportedPhase));
    }
    
    /**
     * Takes the id of a newly created entry and locks the Ringi article behind it if that entry is
     * a request. Every failure is logged and swallowed: an unreadable entry, a non-request, a
     * missing, locked or erased article, or a failed lock. A caller therefore cannot tell from
     * this method whether a lock was made.
     */
    public static final void lockRingiArticle(final Context context,
                                              final TractionId followUpId)
    {
        final Entry followUp;
        try
        {
            followUp = context.getJournal().getEntry(followUpId, context.createCleanJournalRequest());
        }
        catch (AuthenticationException ignore)
        {
            Debug.logInfo(Debug.event,
                          ignore,
                          "Ringi article lock listener ignoring invisible entry " + followUpId);
            
            return;
        }
        catch (JournalException oops)
        {
            Debug.logError(oops, "Failed to read " + followUpId + " to lock an associated Ringi article");
            
            return;
        }
        
        // Entries of any other class are ignored without logging.
        if (!ENTRY_CLASS_NAME_REQUEST.equals(followUp.getEntryClass().getName()))
        {
            // not a request
            
            return;
        }
        
        // getEntry may return null, and the else branch below logs that case as an error.
        final Entry targetArticle = FullRequestData.getInstanceForRequest(followUp).getArticle().getEntry();
        if (targetArticle != null)
        {
            // The locked test runs before the erased test, so an erased article that is still
            // locked is reported as already locked.
            if (targetArticle.isLocked())
            {
                // nothing to do
                
                Debug.logInfo(Debug.event,
                              new IllegalStateException(),
                              "The Ringi article " + targetArticle + " is already locked.");
                
                return;
            }
            else if (targetArticle.wasErased())
            {
                // dead
                
                Debug.logError(new IllegalStateException(),
                               "The Ringi article " + targetArticle + " was erased, and can't be locked.");
                
                return;
            }
            
            try
            {
                // The lock is created in the article's own project, with the article's id as its
                // one target, and it takes effect on submit.
                final NewLock lock = context.getSdkFactory()
                    .createNewLock(targetArticle.getContainingProject());
                lock.addTarget(targetArticle.getTractionId());
                lock.submit();
                
                Debug.logInfo("Locked Ringi article " + targetArticle + " following creation of request task " +
                              followUp +
                              ".");
            }
            catch (Exception wrenchesInSocks)
            {
                // warn and proceed
                
                Debug.logWarning(Debug.event,
                                 wrenchesInSocks,
                                 "Failed to lock the Ringi article " + targetArticle);
            }
        }
        else
        {
            Debug.logError(new IllegalArgumentException(),
                           "Couldn't find the Ringi article associated with " + followUp +
                               " to set up a lock operation");
        }
    }
    
    /**
     * Returns true only for a request entry owned by the current user that is not exact, not
     * erased and not already cancelled, and only if the user may apply the Cancelled label in the
     * article's project. The cheap entry tests run before FullRequestData is loaded.
     */
    public static final boolean checkCancelRequestQ(final Entry entry)
    {
        if (!ENTRY_CLASS_NAME_REQUEST.equals(entry.getEntryClass().getName()) ||
            !entry.isMine() ||
            entry.isExact() ||
            entry.wasErased())
        {
            return false;
        }
        
        final FullRequestData childData = FullRequestData.getInstanceForRequest(entry);
        if (childData.getRequest().isCancelled())
        {
            return false;
        }
        
        if (!checkApplyCancelledLabelNameInArticleProjectQ(childData.getArticle()))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks in a different order from checkCancelRequestQ. The status switch comes first: any of
     * the three cancelled states throws "Cancelled." and UNDEFINED throws. All other states fall
     * through to the label-permission, erased and ownership checks, and each check throws its own
     * message.
     */
    public static final void checkCancelRequestX(final Entry targetRequest)
    {
        final FullRequestData fullRequestData = FullRequestData.getInstanceForRequest(targetRequest);
        switch (fullRequestData.getRequest().getStatus())
        {
            case CANCELLED:
            case APPROVED_CANCELLED:
            case REJECTED_CANCELLED:
            {
                throw new MessageException("Cancelled.");
            }
            
            case UNDEFINED:
            {
                throw new MessageException("Not a request?");
            }
        }
        
        if (!checkApplyCancelledLabelNameInArticleProjectQ(fullRequestData.getArticle()))
        {
            throw new MessageException("Can't apply Cancelled tag in associated Ringi article's space.");
        }
        
        if (targetRequest.wasErased())
        {
            throw new MessageException("Can't cancel an erased request.");
        }
        
        if (!targetRequest.isMine())
        {
            throw new MessageException("Only the requesting user can cancel a request.");
        }
    }
    
    /**
     * Returns false when the article does not exist or the Cancelled label cannot be parsed for
     * its project. Otherwise the security manager's reclassify check on that label decides the
     * result.
     */
    protected static final boolean checkApplyCancelledLabelNameInArticleProjectQ(final ArticleDetails articleDetails)
    {
        if (articleDetails.exists())
        {
            final Entry articleEntry = articleDetails.getEntry();
            
            final LabelName cancelledLabelName = getCancelledLabelNameForProject(articleEntry);
            if (cancelledLabelName != null)
            {
                return articleEntry.getContext().getSecurityManager().checkReclassifyQ(cancelledLabelName);
            }
        }
        
        return false;
    }
    
    /**
     * Builds rapid-selector text for the topic label "Cancelled", passing null for the first
     * argument. It then parses that text in the containing project of the given entry, so the
     * label can differ by project. Any exception is logged as a warning and gives null.
     */
    public static final LabelName getCancelledLabelNameForProject(final Entry anyEntryInSpace)
    {
        final String cancelledRsFormat = LabelNameUtil.getRapidSelectorFormattedLabelName(null,
                                                                                          LabelType.TOPIC,
                                                                                          TAG_NAME_CANCELLED,
                                                                                          true);
        
        final LabelName cancelledLabel;
        try
        {
            cancelledLabel = anyEntryInSpace.getContext()
                .getRapidSelector()
                .parseLabelName(cancelledRsFormat, anyEntryInSpace.getContainingProject());
        }
        catch (Exception bummer)
        {
            Debug.logWarning(Debug.forms,
                             bummer,
                             "Can't retrieve CancelledLabelName for " + anyEntryInSpace.getContainingProject());
            
            return null;
        }
        
        return cancelledLabel;
    }
    
   /**
    * Role for a single review phase. Its name equals
    * getReviewPhaseRequestEntryPropertyName(phase), and its users are resolved for each entry
    * through FullRequestData. The only state is the phase number, which is fixed at construction.
    */
   private static final class FullRequestDataReviewersUserRole implements RingiReviewerUserRole
   {
       private final int phase;
       
       /**
        * Always builds a new object. Phases 1 to 6 are shared only because the static fields below
        * keep them.
        */
       private static final FullRequestDataReviewersUserRole getInstance(final int phase)
       {
           return new FullRequestDataReviewersUserRole(phase);
       }
       
       private FullRequestDataReviewersUserRole(final int phase)
       {
           this.phase = phase;
       }
       
       @Override
       public final int getPhase()
       {
           return phase;
       }
       
       @Override
       public final String getName()
       {
           return SimplePropertyNameMapper.ns(ENTRY_PROPERTY_REQUEST_REVIEWER_NAMESPACE, String.valueOf(phase));
       }
       
       @Override
       public final UserSet getUsersForEntry(final Entry entry)
       {
           // The entry is treated as a request whatever its class, and the reviewers come from its
           // review set.
           return FullRequestData.getInstanceForRequest(entry).getReviews().getReviewers(phase);
       }
   }
   
   /**
    * Built once when the class is initialised and handed out by getReviewRoleForPhase for phases 1
    * to 6.
    */
   private static final RingiReviewerUserRole USER_ROLE_REQUEST_REVIEWER_1 = FullRequestDataReviewersUserRole.getInstance(1);
   private static final RingiReviewerUserRole USER_ROLE_REQUEST_REVIEWER_2 = FullRequestDataReviewersUserRole.getInstance(2);
   private static final RingiReviewerUserRole USER_ROLE_REQUEST_REVIEWER_3 = FullRequestDataReviewersUserRole.getInstance(3);
   private static final RingiReviewerUserRole USER_ROLE_REQUEST_REVIEWER_4 = FullRequestDataReviewersUserRole.getInstance(4);
   private static final RingiReviewerUserRole USER_ROLE_REQUEST_REVIEWER_5 = FullRequestDataReviewersUserRole.getInstance(5);
   private static final RingiReviewerUserRole USER_ROLE_REQUEST_REVIEWER_6 = FullRequestDataReviewersUserRole.getInstance(6);
   
   /**
    * Role covering every reviewer of the request across all phases, named with the "all" suffix.
    */
   public static final Entry.UserRole USER_ROLE_REQUEST_ALL_REVIEWERS = new Entry.UserRole()
   {
       @Override
       public final String getName()
       {
           return USER_ROLE_NAME_ALL_REVIEWER;
       }
       
       @Override
       public final UserSet getUsersForEntry(final Entry entry)
       {
           return FullRequestData.getInstanceForRequest(entry).getReviews().getAllReviewers();
       }
       
       @Override
       public final String toString()
       {
           return "All Ringi request reviewers";
       }
   };
   
   /**
    * Role covering the reviewers of the next incomplete phase. This is the same set that the
    * create-review checks test the current user against.
    */
   public static final Entry.UserRole USER_ROLE_REQUEST_NEXT_REVIEWER = new Entry.UserRole()
   {
       @Override
       public final String getName()
       {
           return USER_ROLE_NAME_NEXT_REVIEWER;
       }
       
       @Override
       public final UserSet getUsersForEntry(final Entry entry)
       {
           return FullRequestData.getInstanceForRequest(entry).getReviews().getNextIncompletePhaseReviewers();
       }
       
       @Override
       public final String toString()
       {
           return "Next Ringi request reviewer(s)";
       }
   };
   
   /**
    * Role covering the reviewers that getOnDeckIncompletePhaseReviewers returns for the request.
    */
   public static final Entry.UserRole USER_ROLE_REQUEST_ONDECK_REVIEWER = new Entry.UserRole()
   {
       @Override
       public final String getName()
       {
           return USER_ROLE_NAME_ONDECK_REVIEWER;
       }
       
       @Override
       public final UserSet getUsersForEntry(final Entry entry)
       {
           return FullRequestData.getInstanceForRequest(entry).getReviews().getOnDeckIncompletePhaseReviewers();
       }
       
       @Override
       public final String toString()
       {
           return "On-Deck Ringi request reviewer(s)";
       }
   };
   
   /**
    * Role covering reviewers who have already completed their review. Unlike the other roles,
    * getName returns null, so no name constant exists for it.
    */
   public static final Entry.UserRole USER_ROLE_REQUEST_COMPLETE_REVIEWERS = new Entry.UserRole()
   {
       @Override
       public final String getName()
       {
           return null;
       }
       
       @Override
       public final UserSet getUsersForEntry(final Entry entry)
       {
           return FullRequestData.getInstanceForRequest(entry).getReviews().getCompletedReviewers();
       }
       
       @Override
       public final String toString()
       {
           return "Completed Ringi request reviewer(s)";
       }
   };
}
