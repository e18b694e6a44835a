/*
 * Collects everything the client needs to render a form. The form callbacks fill private state.
 * onForm records the definition and the edit and reclassification targets. onFinalDefinition
 * builds the schema and renders the HTML. applyDataSource gathers field dependencies and applies
 * overrides to both the definition and the HTML. onComplete runs the data providers. Subclasses
 * choose where values come from and which defaults apply. getFormData packages the collected state
 * into a FormData once and returns that same object afterwards.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.Schema;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tsi.sdk.data.FormDefinition_;

public abstract class AbstractGetFormDataFormOperation extends FormOperation {
	
	/**
	 * Both stay null until onFinalDefinition runs; applyOverrides passes html as it stands.
	 */
	private Schema rpcSchema = null;
	private ViewData html = null;

	/**
	 * Filled by applyDataProviders in onComplete; FormData receives this map itself, not a copy.
	 */
	private final HashMap<String, ArrayList<ViewContent>> data = new HashMap<String, ArrayList<ViewContent>>();
	/**
	 * Keyed by field name; if a later data source reports the same field, its list replaces the
	 * earlier one.
	 */
	private final HashMap<String, ArrayList<String>> valueDependencies = new HashMap<String, ArrayList<String>>();

	private PersonalDraft draft;
	
	private FormData formData;
	private FormDefinition definition;
	
	private TractionId editTargetId;
	private TractionId singleReclassificationTargetId;

	/**
	 * Constructor.
	 * 
	 * @param context SDK root object
	 * @param formProperties properties of the form configuration
	 * @param formValues current values read from the UI form
	 */
	protected AbstractGetFormDataFormOperation(
			final Context context, 
			final HashMap<String, String> formProperties, 
			final HashMap<String, String> formValues) {
		super(context, formProperties, formValues);
	}
	
	
	@Override
	public final void onNoFormSpecified() {
		// Delegates to the base handler and is final so that subclasses cannot change this
		// handling.
		super.onNoFormSpecified();
	}

	protected final void setPersonalDraft(final PersonalDraft draft) {
		this.draft = draft;
	}
	
	protected final PersonalDraft getPersonalDraft() {
		return draft;
	}
	
	@Override
	protected final void onForm(final FormDefinition definition, final Form fm) {
		this.definition = definition;
		// Only non-null, valid ids are kept; an invalid candidate leaves any earlier target in
		// place.
		TractionId candidateId = fm.getEditTargetId();
		if (candidateId != null && candidateId.isValid()) {
			editTargetId = candidateId;
		}
		candidateId = fm.getSingleReclassificationTargetId();
		if (candidateId != null && candidateId.isValid()) {
			singleReclassificationTargetId = candidateId;
		}
	}
	
	@Override
	protected final void onFinalDefinition(FormDefinition_ definition) {
		rpcSchema = FormsServiceUtil.createSchema(context, definition);
		// Rendering reads a read-only view of the current values, so it cannot change them.
		html = FormsServiceUtil.renderHtmlForm(
				context,
				definition.getFormProperties(), 
				definition,
				getFormValuesStore().toReadOnly());
		// Runs after html exists, so subclasses can apply defaults to the rendered view.
		applyDefaults(definition, html);
	}
	
	protected abstract void applyDefaults(FormDefinition_ definition, ViewData html);
	
	@Override
	public final void applyDataSource(final Form fm, final FormDefinition_ definition, final DataSource source) {
		// The subclass decides which store supplies values; overrides then write into that store.
		GetPutProperty formValuesStore = getValues(source);
		recordValueDependencies(source);
		applyOverrides(definition, formValuesStore);
	}
	
	protected abstract GetPutProperty getValues(final DataSource source);
	
	protected final void recordValueDependencies(final DataSource source) {
		for (final Map.Entry<String, Set<String>> entry : source.getFieldValueDependencies().entrySet()) {
			valueDependencies.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
		}
	}
	
	/**
	 * Overrides go to both the definition and the rendered html; if onFinalDefinition has not yet
	 * run, html is null here.
	 */
	protected final void applyOverrides(FormDefinition_ definition, GetPutProperty formValuesStore) {
		FormsServiceUtil.applyOverrideValues(definition, formValuesStore);
		FormsServiceUtil.applyOverrideValues(html, formValuesStore);
	}

	@Override
	public final void onComplete(final FormDefinition_ definition, final Form fm) {
		// Providers see values only through a read-only view; onAfterGetValues then receives the
		// writable store.
		applyDataProviders(definition, getFormValuesStore().toReadOnly(), data);
		onAfterGetValues(context, definition, getFormValuesStore());
	}

	/**
	 * Built lazily on the first call, after the callbacks should have finished. Schema, html,
	 * draft and targets are captured then, so later changes to those fields are not reflected.
	 */
	public final FormData getFormData() {
		if (formData == null) {
			formData = new FormData(rpcSchema, formValues, data, valueDependencies, draft, html);
			if (editTargetId != null) {
				// Erase permission is checked against the server-side id before it is converted to
				// the RPC form.
				formData.setEditTargetId(RpcFactory.createTractionId(context, editTargetId),
						context.getSecurityManager().checkEraseAllQ(editTargetId));
			}
			if (singleReclassificationTargetId != null) {
				formData.setSingleReclassificationTargetId(RpcFactory.createTractionId(context, singleReclassificationTargetId));
			}
		}
		return formData;
	}
	
	public final FormDefinition getFormDefinition() {
		return definition;
	}
	
}
