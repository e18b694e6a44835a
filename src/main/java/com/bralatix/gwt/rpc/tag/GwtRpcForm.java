package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.server.FormsServiceUtil;
import com.bralatix.gwt.forms.server.GetFormDataFormOperation;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.ForwardingFormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.schema.Schema;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.FormDefinition_;

/**
 * Form view whose FormData comes from the current GWT view action when useViewAction is true, or
 * else is built from the inline child fields and request data.
 */
public final class GwtRpcForm extends GwtRpcView {

	/**
	 * The wrapper, form definition and {@link FormData} obtained through a ViewActionDisplayWrapper.
	 */
	private static final class ViewActionDisplayWrapperFormData {
		private final ViewActionDisplayWrapper wrapper;
		private final FormDefinition definition;
		private final FormData formData;

		private ViewActionDisplayWrapperFormData(ViewActionDisplayWrapper wrapper, FormDefinition definition, FormData formData) {
			this.wrapper = wrapper;
			this.definition = definition;
			this.formData = formData;
		}

		public final FormData getFormData() {
			return formData;
		}

		/**
		 * Falls back to an empty "HtmlForm" view when no form data was obtained, so callers never
		 * get null.
		 */
		public final ViewData getViewData() {
			if(formData == null) return new ViewData("HtmlForm");
			return formData.html;
		}

		public final FormDefinition getFormDefinition() {
			return definition;
		}
	}







	/**
	 * Holds the {@link FormDefinition} created for an inline form.
	 */
	private static final class InlineFormDefinition {
		private final FormDefinition definition;

		private InlineFormDefinition(FormDefinition definition) {
			this.definition = definition;
		}

		public final FormDefinition getFormDefinition() {
			return definition;
		}
	}







	/**
	 * A {@link FormDefinition} whose form properties come from a separate map, falling back to
	 * those of the delegate.
	 */
	private static final class FormDefinitionWithCustomProperties extends ForwardingFormDefinition {
		private final FormDefinition definition;
		private final HashMap<String, String> otherFormProperties;

		/**
		 * The map is kept as is, not copied, so later writes through getFormProperties land in it.
		 */
		private FormDefinitionWithCustomProperties(FormDefinition definition, HashMap<String, String> otherFormProperties) {
			this.definition = definition;
			this.otherFormProperties = otherFormProperties;

		}

		@Override
		public final FormDefinition delegate() {
			return definition;
		}

		/**
		 * When writing property values, go there; otherwise fall back to reading off the normal behavior.
		 */
		@Override
		public final GetPutProperty getFormProperties() {
			// Reads look in the custom map first and then in the delegate's properties.
			return SimpleProperties.asGetPutProperty(otherFormProperties).withDefaults(definition.getFormProperties());
		}

		@Override
		public final Field getFieldForLabelNameBucket(LabelNameBucket bucket) {
			return delegate().getFieldForLabelNameBucket(bucket);
		}

		@Override
		public final Field getFieldForReferenceBucket(ReferenceBucket bucket) {
			return delegate().getFieldForReferenceBucket(bucket);
		}
	}






	/**
	 * Content key under which the FormData is attached to the view.
	 */
	private static final String KEY_FORMDATA = "formdata";



	private static final DataFactory dataFactory() {
		return ServerConfiguration.getInstance().getDataFactory();
	}




	public GwtRpcForm(Configuration config) {
		super(config);
	}

	@Override
	public String getName(Scope scope) {
		return getAttributeValue("name", scope, "HtmlForm");
	}

	@Override
	public void modifyViewData(Scope scope, ViewData parentView, PrintWriter out, ViewData view, PrintWriter pr) throws IOException {

		// The FormData either comes from the current view action or is built from the inline fields

		FormData formData = null;
		// The wrapper data is only read here; it is expected to have been created earlier by
		// createViewData in this scope.
		if(useCurrentViewActionDisplayWrapper(scope)) {
			ViewActionDisplayWrapperFormData current = scope.getCurrent(ViewActionDisplayWrapperFormData.class);
			if(current != null) formData = current.getFormData();
		} else {
			final String formFactoryName = getAttributeValue("form", scope);
			// Without a form name, use the navigation formdata
			if(StringUtils.isBlank(formFactoryName)) {
				formData = getNavigationFormData(scope, view, formFactoryName);
			}
		}

		// With no FormData the view gets no formdata content at all.
		if(formData != null) view.addContent(KEY_FORMDATA, formData);
	}


	@Override
	protected final ViewData createViewData(Scope parentScope, Scope scope) {
		// In view-action mode the view data is the form's own HTML view, so the child tags write
		// into it.
		if(useCurrentViewActionDisplayWrapper(parentScope)) {
			return getOrCreateViewActionDisplayWrapperFormData(scope).getViewData();
		} else {
			return super.createViewData(parentScope, scope);
		}
	}

	@Override
	public final void evalChildren(Scope scope, PrintWriter out) throws IOException {
		// If the FormDefinition is not already in scope, then we must create an anonymous one so
		// that the children (Form Fields, etc) have a Form to deal with.
		FormDefinition existing = scope.getCurrent(FormDefinition.class);
		// An existing definition in scope is left alone, so nested forms reuse the outer one.
		if(existing == null) {
			FormDefinition definition = getOrCreateFormDefinitionForInlineForm(scope);
			if(definition != null) definition.modifyScope(scope);
		}
		super.evalChildren(scope, out);
	}

	private final FormDefinition getOrCreateFormDefinitionForInlineForm(Scope scope) throws ConfigurationException {
		if(useCurrentViewActionDisplayWrapper(scope)) {
			return getOrCreateViewActionDisplayWrapperFormData(scope).getFormDefinition();
		} else {
			return getOrCreateInlineForm(scope).getFormDefinition();
		}
	}


	/**
	 * Returns the inline form definition held in scope, creating and storing it if needed.
	 */
	private final InlineFormDefinition getOrCreateInlineForm(Scope scope) {
		// Cached in scope so repeated calls within one tag evaluation share one definition.
		InlineFormDefinition created = scope.getCurrent(InlineFormDefinition.class);
		if(created == null) {
			created = createInlineForm(scope);
			scope.setCurrent(InlineFormDefinition.class, created);
		}
		return created;
	}



	private final InlineFormDefinition createInlineForm(Scope scope) {

		GetPutProperty props = SimpleProperties.asGetPutProperty(new HashMap<String, String>());

		final FormDefinition newDefinition;

		// Two cases rolled up into one:  first, if there is no form or formFactory, it's on the self-formdata
		// Or there is a factory, and we build on that. The end result of either is a "newDefinition".
		final FormFactory formFactory = getFormFactory(scope);

		// With no factory, either because no form attribute is set or because the name is unknown,
		// an empty anonymous form and schema are used.
		if(formFactory == null) {
			newDefinition = FormDefinition_.createInstance(scope.getContext(), FormFactory.createAnonymousEmptyInstance(), props, Schema.createEmpty());
		} else {

			// For non-anonymous forms, start with the properties of the current view
			props.putAllProperties(RpcFactory.fromGetProperty(getOrCreateCurrentView(scope)));

			// The schema may be null; the definition is still created with it after a warning.
			Schema schema = dataFactory().getSchema(scope.getContext(), formFactory, props.toReadOnly(), scope.getCurrentUser());
			if(schema == null) Debug.logWarning("gwt.rpc.form: Found a FormFactory named '" + formFactory + "', but could not retrieve/generate a schema.");
			newDefinition = FormDefinition_.createInstance(scope.getContext(), formFactory, props.toReadWrite(), schema);
		}
		return new InlineFormDefinition(newDefinition);
	}



	private final boolean useCurrentViewActionDisplayWrapper(Scope scope) {
		// Enabled by the useViewAction attribute
		if(NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_USE_VIEW_ACTION, scope), false)) return true;

		return false;
	}

	private static final String ATTR_USE_VIEW_ACTION = "useViewAction";

	/**
	 * Gets the form data of the current view action held in scope, creating and storing it if needed.
	 * @param scope
	 * @return
	 */
	private final ViewActionDisplayWrapperFormData getOrCreateViewActionDisplayWrapperFormData(Scope scope) {
		// Cached in scope so the operation runs once per scope, even though createViewData and
		// evalChildren both ask for it.
		ViewActionDisplayWrapperFormData created = scope.getCurrent(ViewActionDisplayWrapperFormData.class);
		if(created == null) {
			created = createViewActionDisplayWrapperFormData(scope);
			scope.setCurrent(ViewActionDisplayWrapperFormData.class, created);
		}
		return created;
	}


	/**
	 * Using a wrapping ViewActionDisplay, we get the GWT form action and generate the HTML data from it.
	 * 
	 * @param scope
	 * @return
	 */
	private final ViewActionDisplayWrapperFormData createViewActionDisplayWrapperFormData(Scope scope) {
		
		// We must have a viewactiondisplay, or this is bad
		ViewActionDisplayWrapper actionWrapper = scope.getCurrent(ViewActionDisplayWrapper.class);
		// Each failure below still returns a holder with null parts, so callers get an empty
		// HtmlForm view and no definition instead of null.
		if(actionWrapper == null) {
			logMissingObjectWarning(scope, ViewActionDisplayWrapper.class);
			return new ViewActionDisplayWrapperFormData(null, null, null);
		}
		
		if(!actionWrapper.isGwt()) {
			logWarning(scope, new ConfigurationException("Not a GWT ViewActionDisplay."), "This can only be used with a GWT form");
			return new ViewActionDisplayWrapperFormData(actionWrapper, null, null);
		}

		if(! "form".equals(actionWrapper.getGwtKey())) {
			logWarning(scope, new ConfigurationException("Not a form ViewActionDisplay."), "This can only be used with a 'form' GWT action");
			return new ViewActionDisplayWrapperFormData(actionWrapper, null, null);
		}


		String formFactoryName = actionWrapper.getGwtActionProperties().getProperty("form");
		if(StringUtils.isBlank(formFactoryName)) {
			logWarning(scope, new ConfigurationException("No form= GWT view action property."), "The form= GWT view action property is required to identify a FormFactory");
			return new ViewActionDisplayWrapperFormData(actionWrapper, null, null);
		}

		// We create a map of properties off the GWT action properties
		HashMap<String, String> props = CollectionsUtil.<String, String>hashMap(actionWrapper.getGwtActionProperties().getAllProperties());


		ListContext list = scope.getCurrent(ListContext.class);
		// The list context name is passed along as "listctx" so the operation can see it.
		if(list != null) props.put("listctx", list.getName());


		// Here, we want to create a {@link FormData} from the properties on the ViewActionDisplay
		GetFormDataFormOperation op = new GetFormDataFormOperation(scope.getContext(), props, null, new HashMap<String, String>());

		try {
			op.run();
		} catch (FormOperationException e) {
			Debug.logError(e, "Failed to create FormData for action " + actionWrapper);
			// On failure the definition obtained so far is still kept, so the children can render,
			// but there is no form data.
			return new ViewActionDisplayWrapperFormData(actionWrapper, op.getFormDefinition(), null);
		}

		return new ViewActionDisplayWrapperFormData(actionWrapper, op.getFormDefinition(), op.getFormData()); 
	}



	/**
	 * Returns the formFactory, based off the @form attribute.
	 * 
	 * @param scope
	 * @return
	 */
	private final FormFactory getFormFactory(Scope scope) {
		final String formFactoryName = getAttributeValue("form", scope);
		// A blank name means an anonymous form; an unknown name also yields null, after a warning.
		if(StringUtils.isBlank(formFactoryName)) return null; 
		FormFactory factory = dataFactory().getFormFactory(formFactoryName);
		if(factory == null) Debug.logWarning("gwt.rpc.form: Could not find a FormFactory named '" + formFactoryName + "'.");
		return factory;
	}




	private final FormData getNavigationFormData(Scope scope, ViewData view, String formFactoryName) {
		view.getProperties();


		HashMap<String, String> props = new HashMap<String, String>();
		HashMap<String, ArrayList<ViewContent>> fieldData = new HashMap<String, ArrayList<ViewContent>>();

		// We want to pre-populate with "default-" from the triggering element
		Context context = scope.getContext();


		// Example: a view property "default-title" seeds the property "title".
		for(String key : view.getPropertyNames()) {
			if(key.startsWith("default-")) props.put(key.substring("default-".length()), view.getProperty(key));

		}


		RequestData reqdata = context.getRequest().getRequestData();
		// Request values are added after the defaults, so they override them.
		for(String name: reqdata.getPropertyNames()) {
			String value = reqdata.getProperty(name);
			props.put(name, value);
		}

		FormDefinition definition = null;

		// The inline definition collects the fields of the view
		definition = getOrCreateInlineForm(scope).getFormDefinition();

		if(definition == null) {
			logMissingObjectWarning(scope, FormDefinition.class);
			return null;
		}



		ArrayList<ViewContent> children = view.getContent();
		// A null content list aborts with no FormData; an empty list gives a FormData with no
		// fields.
		if(children == null) {
			logMissingObjectWarning(scope, new ConfigurationException("No fields were available to render."));
			return null;
		}
		for(ViewContent child : children) {
			final Field field;
			try {
				// Every child must be ViewData; any other content type fails this cast.
				field = FormsServiceUtil.getFieldFromViewData((ViewData) child);

			} catch(ConfigurationException e) {
				// We just log the exception
				Debug.logWarning(Debug.forms, e, "Unexpected problem attempting to load the field from " + child);
				// A field that fails to load is skipped, and the rest are still added.
				continue;
			}
			definition.addField(context, field);
		}

		// Applies the data providers to the values and field data, then throws all this back into a FormData.
		FormsServiceUtil.applyDataProviders(context, SimpleProperties.asGetPutProperty(props), fieldData, definition);


		Debug.forms.println("HTML FormData for ", formFactoryName);
		return new FormData(null, props, fieldData, null, null, null);
	}
}
