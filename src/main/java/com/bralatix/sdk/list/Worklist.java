package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;

/**
 * Wrapper around a user's worklist. 
 */
@Beta
public interface Worklist {

    /**
     * @return get the owner of this worklist
     */
    User getUser();
    
    /**
     * @return an iterable set of entries in the user's worklist
     * @throws AuthenticationException if the authenticated user does not have permission to read the entries.
     */
    EntrySet getEntries(CJournalRequest jrequest) throws AuthenticationException;
    
    /**
     * Checks if this worklist contains the specified entry id
     * @return true if entry is present on this worklist, false otherwise.
     */
    boolean contains(TractionId entryId);
    
    /**
     * Adds an entry to the worklist.
     * @param entryId id of entry to add
     * @throws AuthenticationException if the authenticated user does not have permission to modify this worklist.
     */
    void add(TractionId entryId) throws AuthenticationException;
 
    /**
     * Removes an entry from the worklist
     * @param entryId id of entry to remove.
     * @throws AuthenticationException if the authenticated user does not have permission to modify this worklist.
     */
    void remove(TractionId entryId) throws AuthenticationException;
 
    /**
     * Moves an entry within the worklist.
     * @param entryId id of entry to move
     * @param beforeGoalId id of the goal that this entry will be moved "before".  I.e., this entry will precede
     * the specified beforeGoalId.
     * @param afterGoalId id of the goal that this entry will be moved "after".  I.e., this entry will follow 
     * the specified afterGoalId.
     * @throws AuthenticationException if the authenticated user does not have permission to modify this worklist.
     * @throws SubmitException in case of errors
     * @throws AdminOperationException in case of errors
     */
    void move(TractionId entryId, TractionId beforeGoalId, TractionId afterGoalId) throws AuthenticationException, SubmitException, AdminOperationException;
    
    /**
     * Resets the order of the worklist
     * @throws AuthenticationException if the authenticated user does not have permission to modify this 
     * worklist.
     * @throws SubmitException in case of errors
     * @throws AdminOperationException in case of errors
     */
    void resetOrder() throws AuthenticationException, SubmitException, AdminOperationException;
}
