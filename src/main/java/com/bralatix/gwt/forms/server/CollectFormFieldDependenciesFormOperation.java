package com.bralatix.gwt.forms.server;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tsi.sdk.data.FormDefinition_;

/**
 * Collects form field value dependencies reported by the form's data sources.
 *
 * @see #getDependencies()
 */
public final class CollectFormFieldDependenciesFormOperation extends FormOperation
{
   private final HashMap<String, ArrayList<String>> dependencies =
      new HashMap<String, ArrayList<String>>();
   
   public CollectFormFieldDependenciesFormOperation(Context context, HashMap<String, String> formProperties)
   {
      // Starts with no form values, because dependencies come only from the data sources.
      super(context, formProperties, new HashMap<String, String>());
   }

   @Override
   protected final void applyDataSource(Form fm, FormDefinition_ definition, DataSource source)
   {
      for(Map.Entry<String, Set<String>> entry : 
            source.getFieldValueDependencies().entrySet())
      {
         // The set's fields are copied into the key's list; if two sources report the same key, the
         // later one's fields are added to the earlier list.
         ArrayList<String> list = this.dependencies.computeIfAbsent(entry.getKey(), key -> new ArrayList<String>());
         for(String field : entry.getValue())
         {
            if(!list.contains(field))
            {
               list.add(field);
            }
         }
      }
   }
   
   /**
    * Returns a map whose keys are field names and whose values are the names of the fields that
    * depend on the value of that field.
    */
   public final HashMap<String, ArrayList<String>> getDependencies()
   {
      // Returns the live map, not a copy, so callers' changes affect this operation.
      return this.dependencies;
   }
}
