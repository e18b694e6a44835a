/*
 * Cancels a form by giving each of its data sources a read-only view of the submitted values,
 * through cleanupCanceled. A missing form name, an unknown form, or a failure to create any data
 * source is only logged as a warning, with no FormOperationException thrown. Cancellation
 * therefore carries on for whatever data sources could still be created.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;

import tsi.sdk.data.FormDefinition_;

public final class CancelFormDataFormOperation extends FormOperation
{
   public CancelFormDataFormOperation(Context context, 
         HashMap<String, String> formProperties, HashMap<String, String> formValues)
   {
      super(context, formProperties, formValues);
   }

   @Override
   protected final void onNoFormSpecified()
   {
      Debug.logWarning("No form name specified (no form property in the form configuration file?).");
   }

   @Override
   protected final void onNoSuchForm(String formName)
   {
      Debug.logWarning("Could not find a form named '" + formName + "'.");
   }
   
   @Override
   protected final void applyDataSource(Form fm, FormDefinition_ definition, DataSource source)
   {
      // Read-only, so cleanup can inspect the submitted values but not change the operation's
      // value store.
      source.cleanupCanceled(getFormValuesStore().toReadOnly());
   }

   @Override
   protected final void onDataSourceCreationAuthenticationException(DataSourceFactory factory, AuthenticationException e)
         throws FormOperationException
   {
      // The exception is swallowed, so one failing data source factory does not stop the other
      // sources from being cleaned up.
      Debug.logWarning("Ignoring this error for this cancel operation.");
   }

   @Override
   protected final void onDataSourceCreationConfigurationException(DataSourceFactory factory, ConfigurationException e)
         throws FormOperationException
   {
      Debug.logWarning("Ignoring this error for this cancel operation.");
   }

   @Override
   protected final void onDataSourceCreationOtherException(DataSourceFactory factory, RuntimeException e)
         throws FormOperationException
   {
      Debug.logWarning("Ignoring this error for this cancel operation.");
   }
}
