/*
 * Builds a project select field whose default projects are the IP department projects.
 * getProjectDataProvider collects the form's entry source parameters, the required permission and
 * the blank-option text and hands them to a provider subclass that changes only how default
 * projects are found. The required permission comes from the field configuration's "permission"
 * setting, falling back to ACCESS.
 */
package com.bralatix.cisystem.data.field.type;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.html.SimplestSelectOption;

import java.util.Collection;
import java.util.Iterator;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.entry.EntrySourceOperation;
import tsi.sdk.data.field.type.DefaultProjectsDataProvider;
import tsi.sdk.data.field.type.ProjectSelectFieldType;

/**
 * Provides a project select whose default projects are the IP department
 * projects.
 *
 */
public final class IPDepartmentProjectSelectFieldType extends ProjectSelectFieldType {

   /**
    * @param config the field type's configuration
    */
   public IPDepartmentProjectSelectFieldType(final Configuration config) {
      super(config);
   }

   @Override
   protected FieldType.DataProvider getProjectDataProvider(Context ctx,
                                                           FormDefinition formDefinition,
                                                           Field field) {
      final IPDepartmentProjectSelectFieldType projectSelectFieldType = this;
      return new IPDepartmentProjectSelectDataProvider(ctx,
         formDefinition,
         field,
         projectSelectFieldType,
         null,
         AbstractEntrySource.getParameters(ctx, formDefinition),
         getRequiredPermission(ctx, field, formDefinition),
         getBlankOptionText(ctx, field, formDefinition));
   }

   private static final class IPDepartmentProjectSelectDataProvider extends DefaultProjectsDataProvider {

      public IPDepartmentProjectSelectDataProvider(Context ctx,
                                                   FormDefinition formDefinition,
                                                   Field field,
                                                   FieldType fieldType,
                                                   Collection<SimplestSelectOption> selectOptions,
                                                   AbstractEntrySource.Parameters parameters,
                                                   Permission requiredPermission,
                                                   String blankOptionText) {
         super(ctx, formDefinition, field, fieldType, selectOptions, parameters, requiredPermission, blankOptionText);
      }

      @Override
      protected Iterable<? extends Project> getDefaultProjects(final Context ctx,
                                                               final EntrySourceOperation operation) {
         // The projects are not fetched here: each call to iterator() asks IOIPUtil again, so
         // every pass over the defaults gets a fresh list.
         return new Iterable<Project>() {

            @Override
            public Iterator<Project> iterator() {
               // Uses the context given to this method and the base provider's permission field.
               return IOIPUtil.getIPDepartmentProjects(ctx, permission);
            }

         };
      }

   }

   /**
    * Reads only the field's own configuration; the context and form definition play no part.
    */
   @Override
   protected Permission getRequiredPermission(Context ctx, Field field, FormDefinition formDefinition) {
      return SimpleProperties.loadPermission(field.getConfiguration(),
                                             "permission",
                                             Permission.ACCESS);
   }

}
