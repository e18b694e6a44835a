/*
 * Applies submitted form values to every data source of a form and hands the form and each source
 * one shared error store. If the errors map is still empty at completion, the working draft is
 * deleted. The RPC result carries the properties, errors, draft and an optional reset draft.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.HashMap;

import tsi.sdk.data.FormDefinition_;

public final class SetFormDataFormOperation extends FormOperation {
	
	private final HashMap<String, String> errors = new HashMap<String, String>();
	/**
	 * The error store given to the form and to every source; it is built from the errors map that
	 * onComplete checks.
	 */
	private final GetPutProperty errorsStore = SimpleProperties.asGetPutProperty(errors);
	private final PersonalDraft workingDraft;
	private final boolean resetting;
	private SetFormDataResult result;
	

	public SetFormDataFormOperation(final Context context,
			final HashMap<String, String> formProperties, final HashMap<String, String> formValues,
			final PersonalDraft workingDraft, final boolean resetting
	) {
		super(context, formProperties, formValues);
		this.workingDraft = workingDraft;
		this.resetting = resetting;
	}
	
	
	/**
	 * Returns the live map, not a copy.
	 */
	public final HashMap<String, String> getErrors() {
		return errors;
	}
	
	@Override
	protected final void onForm(final FormDefinition definition, final Form fm) {
		onBeforeSetValues(this.context, definition, formValues);
	}

	@Override
	protected final void applyDataSource(final Form fm, final FormDefinition_ definition, final DataSource source) {
		final GetPutProperty formValuesStore = getFormValuesStore();
		// The form's hook runs before the source takes the values, so it sees the same value and
		// error stores first. The source then receives only a read-only view of the values.
		fm.onBeforeSetValues(source, formValuesStore, this.errorsStore);
		source.setValues(formValuesStore.toReadOnly(), this.errorsStore);
	}

	@Override
	protected final void onComplete(final FormDefinition_ definition, final Form fm) {
		if (this.errors.isEmpty()) { 
			FormsServiceUtil.deleteDraftOnSuccessfulSetFormData(this.context, this.workingDraft);
		}
	}

	public final SetFormDataResult getResult() {
		// Built on the first call and cached, so createResetDraft runs at most once and later
		// calls return the same object.
		if (this.result == null) {
			this.result = new SetFormDataResult(formProperties, this.errors, this.workingDraft, this.resetting ? this.createResetDraft() : null);
		}
		return this.result;
	}

}
