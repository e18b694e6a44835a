package com.bralatix.gwt.forms.client;

import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.fields.FieldFactorySet;
import com.bralatix.gwt.forms.client.fields.ProjectField;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main facade for building forms.
 */
public final class FormManager implements FieldFactorySet {

   /**
    * Single shared instance; init replaces any earlier one.
    */
   private static FormManager instance;

   public static boolean isFileDropSupported = false;

   private final FieldFactorySet fieldFactories;


   /**
    * Initialise the form manager with a set of field factories.
    *
    * @param fieldFactories The factories used to create fields and widgets.
    */
   public static final void init(FieldFactorySet fieldFactories) {
      // Each call swaps in a new manager, and later get() calls see only the latest factories.
      instance = new FormManager(fieldFactories);
   }

   /**
    * Fails fast with IllegalStateException if init has not been called yet.
    */
   public static final FormManager get() {
      if (instance == null) {
         throw new IllegalStateException(
               "FormManager.init must be called before trying to use the FormManager");
      }
      return instance;
   }

   private FormManager(FieldFactorySet fieldFactories) {
      this.fieldFactories = fieldFactories;
   }


   public final <F extends Form> F buildForm(FormManager.Parameters<F> params) throws FormException {
      F form = params.createForm();
      // The tab index base is set before any field is built, so fields created during build can
      // take their tab order from it.
      form.getCommon().setBaseTabIndex(params.getBoostTabIndex());
      Schema schema = params.getSchema();
         SimpleFormContext formctx = new SimpleFormContext(form);
         build(form,schema,formctx);
         // Bindings are set up only after all schema elements are added, so every field they refer
         // to already exists.
         formctx.getBindings().setup(form, params);
         // The form finishes its field setup before doAfterBuild and before any focus call.
         form.onAfterAllFieldsAdded();
         form.doAfterBuild();
         if (ParseProperty.asBoolean(schema.getProperties(), "focus", false)) {
            form.getCommon().focus();
         }
         // Runs before finishBuilding, matching the order documented on
         // Parameters.onBuildComplete.
         params.onBuildComplete(form);
         form.getCommon().finishBuilding();
         return form;
   }


   private final void build(Form form, Schema schema, FormContext formctx) throws FormException {
      // Elements are added in schema order, with the form itself as the top container.
      for (SchemaElement element : schema.elements) {
         element.addToForm(form, form, formctx,this);
      }
   }

   @Override
   public final Field<?> createField(String type, FormContext formctx, FieldDefinition definition) {
      return fieldFactories.createField(type,formctx,definition);
   }

   @Override
   public final Widget createWidget(String type, FormContext formctx, FieldDefinition definition) {
      return fieldFactories.createWidget(type,formctx,definition);
   }

   public static interface Parameters<F extends Form> {

      /**
       * @return The schema for the form to build
       */
      public Schema getSchema();

      /**
       * @return The form instance to use.
       */
      public F createForm();

      /**
       * @return The hashmap of dependencies.
       */
      public HashMap<String, ArrayList<String>> getValueDependencies();

      /**
       * @return The offset used as the base tab index of the form.
       */
      public int getBoostTabIndex();


      /**
       * Callback notifying of when the build is complete.
       * {@link CommonForm#finishBuilding()} is called after this method.
       *
       * @param form the fully constructed form.
       */
      public void onBuildComplete(Form form);


      /**
       * @return The default project field.
       */
      public ProjectField getDefaultProjectField();

   }

}
