/*
 * Gathers everything a client needs to display one form, as FormOperation callbacks fire, and
 * assembles it into a single FormData. onForm keeps the definition and any valid target ids.
 * onFinalDefinition builds the RPC schema and the rendered HTML, then hands them to the subclass's
 * applyDefaults. Each applyDataSource call asks the subclass for values, records field
 * dependencies and applies the values as overrides. onComplete runs the data providers into the
 * shared data map, and getFormData then packages the collected state once and caches it.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.Schema;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.RpcFactory;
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

public abstract class AbstractGetFormDataFormOperation extends FormOperation
{
   private Schema rpcSchema = null;
   private ViewData html = null;
   private final HashMap<String, ArrayList<ViewContent>> data = new HashMap<>();
   private final HashMap<String, ArrayList<String>> valueDependencies = new HashMap<>();
   
   private FormData formData;
   private FormDefinition definition;
   private TractionId editTargetId;
   private TractionId singleReclassificationTargetId;
   
   protected AbstractGetFormDataFormOperation(Context context, 
         HashMap<String, String> formProperties, HashMap<String, String> formValues)
   {
      super(context, formProperties, formValues);
   }

   @Override
   public final void onNoFormSpecified()
   {
      super.onNoFormSpecified();
   }

   @Override
   protected final void onForm(FormDefinition definition, Form fm)
   {
      this.definition = definition;

      // A target id is kept only when it is non-null and valid; otherwise the field keeps its
      // earlier value, initially null.
      TractionId tractionId = fm.getEditTargetId();
      if(tractionId != null && tractionId.isValid())
      {
         this.editTargetId = tractionId;
      }

      tractionId = fm.getSingleReclassificationTargetId();
      if(tractionId != null && tractionId.isValid())
      {
         this.singleReclassificationTargetId = tractionId;
      }
   }

   @Override
   protected final void onFinalDefinition(FormDefinition_ definition)
   {
      this.rpcSchema = FormsServiceUtil.createSchema(context, definition);
      this.html = 
         FormsServiceUtil.renderHtmlForm(context, definition.getFormProperties(), 
               definition, getFormValuesStore().toReadOnly());
      // Runs after html has been assigned, so subclasses receive the freshly rendered view.
      applyDefaults(definition, this.html);
   }

   protected abstract void applyDefaults(FormDefinition_ definition, ViewData html);
   
   @Override
   public final void applyDataSource(Form form, FormDefinition_ definition, DataSource provider)
   {
      // The overrides are written into this.html, which is only assigned in onFinalDefinition, so
      // data sources must be applied after that callback.
      GetPutProperty props = getValues(provider);
      recordValueDependencies(provider);
      applyOverrides(definition, props);
   }

   protected abstract GetPutProperty getValues(DataSource provider);
   
   protected final void recordValueDependencies(DataSource provider)
   {
      for(Map.Entry<String, Set<String>> entry : 
            provider.getFieldValueDependencies().entrySet())
      {
         // Each set is copied into a new list. If two data sources report the same field, the
         // later one replaces the earlier entry rather than merging with it.
         this.valueDependencies.put(entry.getKey(), new ArrayList<>(entry.getValue()));
      }
   }

   protected final void applyOverrides(FormDefinition_ definition, GetPutProperty props)
   {
      FormsServiceUtil.applyOverrideValues(definition, props);
      FormsServiceUtil.applyOverrideValues(this.html, props);
   }

   @Override
   public final void onComplete(FormDefinition_ definition, Form tsiForm)
   {
      applyDataProviders(definition, getFormValuesStore().toReadOnly(), this.data);
      onAfterGetValues(this.context, definition, getFormValuesStore());
   }

   public final FormData getFormData()
   {
      // Built once and cached. State changed by later callbacks does not show up in the FormData
      // that was already returned.
      if(this.formData == null)
      {
         this.formData = new FormData(this.rpcSchema, this.formValues, this.data, 
               this.valueDependencies, this.html);
         
         if(this.editTargetId != null)
         {
            // The edit target also carries the security manager's checkEraseAllQ result for that
            // id.
            this.formData.setEditTargetId(RpcFactory.createTractionId(this.editTargetId), 
                  this.context.getSecurityManager().checkEraseAllQ(this.editTargetId));
         }
         if(this.singleReclassificationTargetId != null)
         {
            this.formData.setSingleReclassificationTargetId(
                  RpcFactory.createTractionId(this.singleReclassificationTargetId));
         }
      }
      
      return this.formData;
   }
   
   public final FormDefinition getFormDefinition()
   {
      return this.definition;
   }
}
