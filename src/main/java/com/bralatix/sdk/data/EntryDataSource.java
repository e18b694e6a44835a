package com.bralatix.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Map;

/**
 * The single source on a form that creates the new Entry for the edit session; other sources only
 * store values elsewhere.
 */
public interface EntryDataSource extends DataSource {
	/**
	 * Any edits to an entry correspond to getting, and updating, the new Entry (which might not be the same as the original Entry if there are forks). 
	 * This method will return the Entry for the Form that is in edit through one of the DataSources
	 * @param outValues 
	 * @param formStore 
	 * @throws AuthenticationException 
	 * @throws NamingCollisionException 
	 * @throws JournalException 
	 */
	public NewContentEntry getNewEntry(Map<String,String> outValues, GetPutProperty formStore) throws AuthenticationException, JournalException, NamingCollisionException;

	/**
	 * Get the expected {@link EntryClass} for the new Entry created by this <code>EntryDataSource</code>.
	 */
	public EntryClass getCreatesEntryClass();

	/**
	 * Does this {@link EntryDataSource} support {@link PersonalDraft}s?
	 * Default is <code>true</code>
	 */
	public default boolean supportsPersonalDraft() {
		// Implementations that cannot rebuild an entry from a draft should return false so draft
		// saving is not offered.
		return true;
	}
	
	
	/**
	 * Load an existing {@link PersonalDraft} into a new entry.
	 * @param draft
	 * @throws AuthenticationException 
	 * @throws NamingCollisionException 
	 * @throws JournalException 
	 */
	public NewContentEntry loadDraft(PersonalDraft draft) throws AuthenticationException, JournalException, NamingCollisionException;
	
	/** 
	 * Get the draft display title for <code>sourceProperties</code>.
	 * Default returns <code>null</code>.
	 * @param sourceProperties
	 */
	public default String getDraftDisplayTitle(GetProperty sourceProperties) {
		// A null title leaves the caller to choose its own display text.
		return null;
	}
	
	/**
	 * Get the type of draft stored
	 * @param sourceProperties
	 */
	public default PersonalDraftType getDraftType(GetProperty sourceProperties) {
		// The default null means no specific draft type is given; callers must handle null.
		return null;
	}
	
	/**
	 * Return a new <code>PersonalDraft</code> pending creation from the provided
	 * <code>sourceProperties</code>.
	 * @param sourceProperties
	 */
	public PersonalDraft getPersonalDraft(GetProperty sourceProperties);
}
