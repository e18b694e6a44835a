/*
 * Handles the IP and innovation setup forms: it loads nothing, and on save it checks the chosen
 * type and template, looks up the related IO, trigger and target entries, and writes what the
 * following form needs under the "next" namespace of this form's properties. Which variant is
 * active is decided by the form factory name, "ip_setup" or "ci_innovation_setup", which picks
 * both the setup field and the next form's type field. Changing a type field clears the chosen
 * template, since the template list depends on the type.
 */
package com.bralatix.cisystem.data;

import com.google.common.collect.ImmutableMap;
import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;

/**
 * Manages operations for the IP setup form.
 *
 */
public final class IPSetupSource extends AbstractDataSource {

   /**
    * Field names on the setup form; the template select field type reads the two type fields to
    * decide which templates to list.
    */
   public static final String FORM_FIELD_NAME_SETUP_IP_TYPE = "ci_ip_setup_type";
   public static final String FORM_FIELD_NAME_SETUP_IP_TEMPLATE = "ci_ip_setup_template";
   public static final String FORM_FIELD_NAME_SETUP_INNOVATION_TYPE = "ci_innovation_setup_type";

   /**
    * @param ctx current context
    * @param sourceFactoryConfig data source factory configuration
    * @param def definition of data being loaded
    */
   public IPSetupSource(Context ctx,
                        Configuration sourceFactoryConfig,
                        FormDefinition def) {
      super(ctx, sourceFactoryConfig, def);
   }

   @Override
   public void getValues(Map<String, String> preFormValues,
                         GetPutProperty formValues) {
      // No values to load
   }

   /**
    * Checks run in order: IO, trigger and target lookup, then type, then template. The first
    * failure writes one message under the "_ipsetup" error key and returns before anything is
    * written to "next", so a failed save leaves no partial next-form properties.
    */
   @Override
   public void setValues(GetProperty formValues,
                         GetPutProperty errors) {

      // Resolve the entries the IP relates to.
      Entry ioEntry;
      try {
         ioEntry = IOIPUtil.getTargetIOEntryFromIPFormProperties(ctx, formProperties().toReadOnly());
      } catch (ConfigurationException e) {
         errors.putProperty("_ipsetup", e.getMessage());
         return;
      }

      Entry triggerEntry;
      try {
         triggerEntry = IOIPUtil.getTriggerEntryFromInnovationFormProperties(ctx, formProperties().toReadOnly());
      } catch (ConfigurationException e) {
         errors.putProperty("_ipsetup", e.getMessage());
         return;
      }

      Entry targetEntry;
      try {
         targetEntry = IOIPUtil.getTargetEntryFromIPFormProperties(ctx, formProperties().toReadOnly());
      } catch (ConfigurationException e) {
         errors.putProperty("_ipsetup", e.getMessage());
         return;
      }

      // The type field name depends on the form factory name; for an unknown factory the helper
      // throws ConfigurationException, which is not caught here and reaches the caller.
      String ipType = SimpleProperties.loadString(formValues,
                                                  getIpSetupFormTypeFieldName());
      if (ipType == null) {
         errors.putProperty("_ipsetup", "Please select an IP type.");
         return;
      }
      // The template is read as a number, the fqid that the template select writes as its option
      // value.
      TractionId templId = ctx.getSdkFactory().createTractionId
         (SimpleProperties.loadLong(formValues, FORM_FIELD_NAME_SETUP_IP_TEMPLATE));
      if (templId == null) {
         errors.putProperty("_ipsetup", "Please select a template.");
         return;
      }

      // Set up the properties for the ensuing IP form.
      GetPutProperty ipFormProperties = formProperties().getNamespace("next");
      Configuration ipFormFactoryConfig = getFormDefinition().getFormFactory().
         getConfiguration().getNamespace("next");
      String nextIpFormFactoryName = SimpleProperties.loadString(ipFormFactoryConfig, "form", "ip");
      SimpleProperties.saveString(ipFormProperties, "form", nextIpFormFactoryName);
      // Related entries are optional: each fqid is saved only when its lookup returned an entry.
      if (ioEntry != null) {
         SimpleProperties.saveLong(ipFormProperties, "io", ioEntry.getTractionId().getFqid());
      }
      if (triggerEntry != null) {
         SimpleProperties.saveLong(ipFormProperties, "ci_innovation_trigger", triggerEntry.getTractionId().getFqid());
      }
      if (targetEntry != null) {
         SimpleProperties.saveLong(ipFormProperties, "ci_ip_target", targetEntry.getTractionId().getFqid());
      }

      String title = formProperties().getProperty("title");
      if (title != null) {
         SimpleProperties.saveString(ipFormProperties, "title", title);
      }

      // Add the template.
      GetPutProperty ipTemplFormProperties = ipFormProperties.
         getNamespace("template");
      SimpleProperties.saveLong(ipTemplFormProperties, "fqid", templId.getFqid());

      // Add the type.
      GetPutProperty ipDefaultFormProperties = ipFormProperties.
         getNamespace("default");
      // The type becomes a default on the next form under that form's own field name; for
      // "ip_setup" the value picked in ci_ip_setup_type is saved as default ci_ip_type. The due
      // property and project defaults are set to empty strings.
      SimpleProperties.saveString(ipDefaultFormProperties, getIpFormTypeFieldName(), ipType);
      SimpleProperties.saveString(ipDefaultFormProperties.getNamespace("property"), "due", "");
      SimpleProperties.saveString(ipDefaultFormProperties, "project", "");
   }

   /**
    * Changing either type field resets the template to empty so a template of the old type is not
    * kept; any other field, or a null name (treated as empty), clears nothing.
    */
   @Override
   public Map<String, String> getUpdatedDependentValues(GetProperty formValues,
                                                        String lastChangedFieldName) {
      switch (StringUtils.defaultString(lastChangedFieldName)) {
      case FORM_FIELD_NAME_SETUP_IP_TYPE:
      case FORM_FIELD_NAME_SETUP_INNOVATION_TYPE:
         return ImmutableMap.of(FORM_FIELD_NAME_SETUP_IP_TEMPLATE, "");
      default:
         return ImmutableMap.of();
      }
   }

   /**
    * Maps the form factory name to the field on the next form that holds the type; any other name
    * throws ConfigurationException.
    */
   private String getIpFormTypeFieldName() {
      final String result;

      switch (definition.getFormFactory().getName()) {

      case "ip_setup":
         result = "ci_ip_type";
         break;

      case "ci_innovation_setup":
         result = "ci_innovation_type";
         break;

      default:
         throw new ConfigurationException();
      }

      return result;
   }

   /**
    * Same factory-name switch as above, but gives the type field on this setup form.
    */
   private String getIpSetupFormTypeFieldName() {
      final String result;

      switch (definition.getFormFactory().getName()) {

      case "ip_setup":
         result = FORM_FIELD_NAME_SETUP_IP_TYPE;
         break;

      case "ci_innovation_setup":
         result = FORM_FIELD_NAME_SETUP_INNOVATION_TYPE;
         break;

      default:
         throw new ConfigurationException();
      }

      return result;
   }

}
