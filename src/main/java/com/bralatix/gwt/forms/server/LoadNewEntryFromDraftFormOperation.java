/*
 * Rebuilds a form operation from a stored personal draft, using its saved form properties and
 * values, and turns that draft into a new content entry through the first entry data source the
 * form reports. The entry is only fetched after the operation has run, and is cached once a load
 * succeeds.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.EntryDataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.PersonalDraft;

public final class LoadNewEntryFromDraftFormOperation extends FormOperation {
	
	private final class NewEntryLoader {
		private final EntryDataSource entrySource;
		private boolean loaded = false;
		private NewContentEntry result;
		
		private NewEntryLoader(final EntryDataSource entrySource) {
			this.entrySource = entrySource;
		}
		
		/**
		 * Loads at most once. The flag is set only after a successful load, so if loading throws,
		 * a later call tries again.
		 */
		public final NewContentEntry get() throws AuthenticationException, JournalException, NamingCollisionException {
			if (!loaded) {
				result = entrySource.loadDraft(sdkDraft);
				loaded = true;
			}
			return result;
		}
	}
	
	
	private final PersonalDraft sdkDraft;
	/**
	 * Stays null until onDataSourceCreated is given an EntryDataSource; only the first such source
	 * is kept, and later ones are ignored.
	 */
	private NewEntryLoader loader;
	
	
	public LoadNewEntryFromDraftFormOperation(final Context context, final PersonalDraft sdkDraft) {
		super(context, LoadDraftDataFormOperation.getFormProperties(sdkDraft), LoadDraftDataFormOperation.getSavedFormValues(sdkDraft));
		this.sdkDraft = sdkDraft;
	}
	
	
	@Override
	protected final void onDataSourceCreated(final Form fm, final DataSource source) {
		if (loader == null && source instanceof EntryDataSource) {
			final EntryDataSource entrySource = (EntryDataSource)source;
			loader = new NewEntryLoader(entrySource);
		}
	}
	
	
	/**
	 * Throws IllegalStateException before the operation has run, and ConfigurationException when
	 * no entry data source was ever reported, meaning the draft does not describe an entry;
	 * otherwise defers to the loader's cached result.
	 */
	public final NewContentEntry getNewEntry() throws AuthenticationException, JournalException, NamingCollisionException {
		if (!hasRun()) {
			throw new IllegalStateException();
		}
		if (loader == null) {
			throw new ConfigurationException("These form data don't seem to represent a draft entry.");
		}
		return loader.get();
	}

}
