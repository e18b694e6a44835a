/*
 * Reads, lists, deletes and saves personal drafts. Every read takes an includeFiles flag, and
 * getDraftsByRelevance also takes an entry, a project and a user as context. The delete and save
 * methods declare PersonalDraftDataModificationException.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;

import java.util.Date;

public interface PersonalDraftManager {

	public PersonalDraft          getDraft(String id, boolean includeFiles);
	public Iterable<? extends PersonalDraft>   
	                              getDrafts(boolean includeFiles);
	public Iterable<? extends PersonalDraft>   
								  getDraftsByRelevance(Entry  contextualDraftsTarget, 
														Project contextualDraftsProject, 
														User    user, 
														boolean includeFiles);
	public boolean                deleteDraft(String draftId) throws PersonalDraftDataModificationException;
	public void                   deleteDrafts(Iterable<String> draftIds) throws PersonalDraftDataModificationException;
    public void                   deleteAllDrafts() throws PersonalDraftDataModificationException;
    public void                   deleteDraftsOlderThan(Date cutoff) throws PersonalDraftDataModificationException;
    
	/**
	 * Takes a NewPersonalDraft and returns it as a PersonalDraft.
	 */
	public PersonalDraft          saveDraft(NewPersonalDraft draft) throws PersonalDraftDataModificationException;

}
