package com.bralatix.support.data;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.support.SupportUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;

/**
 * Setup form source that turns the first form's instance fields into the properties of the form
 * that follows it, and fills the journal and host fields in from the name as the user types.
 */
public final class ImpiCustomerUpdateSetupSource extends AbstractDataSource
{
	
	public static final String FORM_FIELD_NAME_SETUP_NAMESPACE = "support_impi_customer_update";
	public static final String FORM_FIELD_NAME_INSTANCE_NAME = "support_impi_customer_update_name";
	public static final String FORM_FIELD_NAME_INSTANCE_JOURNAL = "support_impi_customer_update_journal";
	public static final String FORM_FIELD_NAME_INSTANCE_HOST = "support_impi_customer_update_host";
	

	public ImpiCustomerUpdateSetupSource(Context context, Configuration sourceFactoryConfig,
			FormDefinition formDefinition)
	{
		super(context, sourceFactoryConfig, formDefinition);
	}

	
	@Override
	public final void getValues(Map<String, String> unencodedParams, GetPutProperty errorProps)
	{

		// init the property object
		applyDefaultValues(formPropertyDefaults().toReadOnly(), errorProps);

		// apply the values on the URL request
		applyDefaultValues(unencodedParams, errorProps);

		// next pull cookie values
		applyCookieValues(errorProps);

		// now apply user preferences
		applyPreferenceValues(errorProps, formProperties().toReadOnly());

	}


	@Override
	public final void setValues(GetProperty formValues, GetPutProperty errorProps)
	{
		
		// pull out our form properties into their own namespace so we don't have to always deal with the parent offsets
		final GetProperty setupFormValues = formValues.getNamespace(FORM_FIELD_NAME_SETUP_NAMESPACE);

		// get the next form namespace, which is going to hold the next form properties
		final GetPutProperty nextFormProperties = formProperties().getNamespace("next");
		
		// calculate the name of the form that needs to be used next, either the one above or something specific from the configuration
		final Configuration nextFormFactoryConfig = getFormDefinition().getFormFactory().getConfiguration().getNamespace("next");
		// When the factory configuration names no next form, this setup namespace's own name is
		// used as the form name.
		final String nextForm = SimpleProperties.loadString(nextFormFactoryConfig, "form", FORM_FIELD_NAME_SETUP_NAMESPACE);
		SimpleProperties.saveString(nextFormProperties, "form", nextForm);

		// setup the customer instance
		final ImpiCustomerUpdateTaskEntrySource.TargetCustomerInstance instance = new ImpiCustomerUpdateTaskEntrySource.TargetCustomerInstance();
		// The returned flag is not checked; when name or volume is blank, only those two fields
		// are loaded and the rest stay at their previous values.
		instance.loadInstance(setupFormValues);
		
		// fill in the instance for the next form
		final GetPutProperty nextCustomerInfoFormProperties = nextFormProperties.getNamespace(ImpiCustomerUpdateTaskEntrySource.FORM_PROPERTY_NAMESPACE_INSTANCE);
		// The task entry source reads this namespace back, so the key must stay equal to
		// FORM_PROPERTY_NAMESPACE_INSTANCE.
		instance.saveInstance(nextCustomerInfoFormProperties);

		// add the project to the task entry param
		final Project defaultProject = SupportUtil.getDefaultImpiCustomerUpdateTaskProject(ctx);
		// With no default project configured, no project is written and the next form keeps its
		// own default.
		if (defaultProject != null) {
			SimpleProperties.saveInt(nextFormProperties, "project", defaultProject.getId());
		}

		// put a heading with the new task title in the next form properties
		nextFormProperties.putProperty("html", "New Task: " + ImpiCustomerUpdateTaskEntrySource.getTemplatedTitle(instance));

	}


	public final String getDraftDisplayTitle(GetProperty formValues) {
		return null;
	}


	public final PersonalDraftType getDraftType(GetProperty formValues) {
		return null;
	}


	@Override
	public final Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedParam)
	{

		// A null parameter becomes an empty string, so the switch cannot throw and falls through
		// to the empty map.
		switch (StringUtils.defaultString(modifiedParam))
		{

			// if name is set, chain it into the journal and the host field
			case FORM_FIELD_NAME_INSTANCE_NAME:

				// get the name
				final String name = formValues.getProperty(FORM_FIELD_NAME_INSTANCE_NAME);
	
				// return a map that sets both of the other fields
				return ImmutableMap.of(
					FORM_FIELD_NAME_INSTANCE_JOURNAL, StringUtils.defaultString(name),
					FORM_FIELD_NAME_INSTANCE_HOST, StringUtils.trimToEmpty(name) + ".impi.solutions"
				);

			default:
				// always return an empty map
				return ImmutableMap.of();
		}

	}
	
	

}
