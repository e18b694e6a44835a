/*
 * Saves the current form state as a personal draft. Each data source passed to applyDataSource is
 * collected in call order. On completion, an adapter over those sources and the form maps goes to
 * the user's personal-draft store. The saved draft then becomes an RPC result, paired with a fresh
 * reset draft when resetting is set. The adapter works out its title, type and temp files only
 * when asked, from the collected sources and the current form value store.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.ServerSaveDraftResult;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.EntryDataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.edit.NewPersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsi.sdk.data.FormDefinition_;

public final class SaveDraftDataFormOperation extends FormOperation {

	/**
	 * Presents the working client draft to the SDK as a NewPersonalDraft. Only the ID comes from
	 * the client draft; every other answer is read from the enclosing operation at call time.
	 */
	private final class NewPersonalDraftAdapter implements NewPersonalDraft {
		private final PersonalDraft draft;
		
		private NewPersonalDraftAdapter(final PersonalDraft draft) {
			this.draft = draft;
		}
		
		@Override
		public final String getID() {
			return draft.id;
		}
		
		@Override
		public final String getDisplayTitle() {
			return getFirstEntrySource().getDraftDisplayTitle(getReadOnlyFormValues());
		}
		
		@Override
		public final PersonalDraftType getType() {
			return getFirstEntrySource().getDraftType(getReadOnlyFormValues());
		}
		
		/**
		 * Concatenates the lists of each source in collection order and skips sources that return
		 * null; duplicates are kept. Example: sources returning [a, b], null and [c] give [a, b,
		 * c].
		 */
		@Override
		public final List<String> getTempFilePaths() {
			final GetProperty roFormValues = getReadOnlyFormValues();
			final List<String> tempFilePaths = new ArrayList<String>();
			for (final DataSource source : getAllSources()) {
				final List<String> tempFilePathsForSource = source.getTempFilePaths(roFormValues);
				if (tempFilePathsForSource == null) {
					continue;
				}
				
				tempFilePaths.addAll(tempFilePathsForSource);
			}
			
			return tempFilePaths;
		}
		
		/**
		 * Hands out a new HashMap, so the receiver can change it without touching the operation's
		 * own map; getFormValues does the same for the values.
		 */
		@Override
		public final Map<String, String> getFormProperties() {
			return new HashMap<String, String>(formProperties);
		}
		
		@Override
		public final Map<String, String> getFormValues() {
			return new HashMap<String, String>(formValues);
		}
		
		private final GetProperty getReadOnlyFormValues() {
			return getFormValuesStore().toReadOnly();
		}
		
		/**
		 * The first collected source that is an EntryDataSource, by insertion order, or null when
		 * there is none.
		 */
		private final EntryDataSource getFirstEntrySource() {
			return sources.stream()
					.filter(EntryDataSource.class::isInstance)
					.map(EntryDataSource.class::cast)
					.findFirst()
					.orElse(null)
					;
		}
		
		private final Iterable<DataSource> getAllSources() {
			return sources;
		}
		
	}
	
	
	/**
	 * Filled only by applyDataSource; createNewPersonalDraft refuses to build an adapter while it
	 * is empty.
	 */
	private final List<DataSource> sources = new ArrayList<DataSource>();
	private final PersonalDraft workingDraft;
	private final boolean resetting;
	private SaveDraftResult result;
	
	
	public SaveDraftDataFormOperation(final Context context,
			final HashMap<String, String> formProperties, final HashMap<String, String> formValues,
			final PersonalDraft workingDraft, final boolean resetting) {
		super(context, formProperties, formValues);
		
		this.workingDraft = workingDraft;
		this.resetting = resetting;
	}
	
	
	@Override
	public final void applyDataSource(final Form fm, final FormDefinition_ definition, final DataSource source) {
		sources.add(source);
	}

	@Override
	protected final void onComplete(final FormDefinition_ definition, final Form fm) {
		try {
			// The SDK draft type is written out in full because the imported PersonalDraft is the
			// client-side class used for workingDraft.
			final com.bralatix.sdk.edit.PersonalDraft sdkDraft = this.context.getPersonal().getPersonalDrafts().saveDraft(this.createNewPersonalDraft(this.workingDraft));
			Debug.forms.println("FormsServiceImpl.saveDraftData saved personal draft ", sdkDraft.getId(), " for ", this.context.getUser());
			// A reset draft is created only when resetting is set; otherwise the second argument
			// is null.
			result = new ServerSaveDraftResult(RpcFactory.createPersonalDraft(this.context, sdkDraft), this.resetting ? this.createResetDraft() : null);			
		} catch (final PersonalDraftDataModificationException e) {
			// The save failure is rethrown unchecked, and result then stays unset.
			throw new TractionRuntimeException(e);
		}
	}

	/**
	 * Null until onComplete has saved the draft successfully.
	 */
	public final SaveDraftResult getResult() {
		return result;
	}
	
	public final NewPersonalDraft createNewPersonalDraft(final PersonalDraft draft) {
		if (sources.isEmpty()) {
			throw new ConfigurationException("Could not load any DataSources.");
		}

		return new NewPersonalDraftAdapter(draft);
	}

}
