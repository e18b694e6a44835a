/*
 * Gathers the rendered HTML, the top-level properties and per-field settings of an HTML form from
 * a ViewData tree. The constructor takes the output and property map, then walks the direct
 * children to fill the field-property, default-value and reset-value maps. The getters hand out
 * these maps themselves rather than copies, so callers share and can change their contents.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.core.client.GWT;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Simple holder for the configuration data for a HTML form element.
 */
public class HtmlFormFieldData implements GetProperty {

   final String html;


   private final HashMap<String,String> properties;

   /**
    * The field properties, keyed by field name.
    */
   final HashMap<String,GetProperty> htmlFieldPropertiesSet = new HashMap<String,GetProperty>();
   /**
    * Holds only child values whose "sticky" attribute is not true. Sticky fields get a default
    * value but no reset value.
    */
   final HashMap<String, String> resetValues = new HashMap<String, String>();
   final HashMap<String, String> defaultValues = new HashMap<String, String>();
   final HashMap<String, ArrayList<String>> dependencies = new HashMap<String, ArrayList<String>>();

   public HtmlFormFieldData(ViewData gwtRpcForm) {
      this.html = gwtRpcForm.getOutput();
      this.properties = gwtRpcForm.getProperties();
      // Must run after properties is assigned, because the last step of collection reads the
      // "default-" entries from it.
      collectFieldsAndValues(gwtRpcForm);
   }

   public void collectFieldsAndValues(ViewData gwtRpcForm) {
      ArrayList<ViewContent> views = gwtRpcForm.getContent();
      if (views != null) {
         for (ViewContent child : views) {
            if (!(child instanceof ViewData)) {
               GWT.log("Warning: child "+child+" was not a ViewData; HtmlFormFieldData cannot retrieve html field properties.");
               continue;
            }
            ViewData data = (ViewData)child;
            GetProperty attrs = ParseProperty.asGetProperty(data.getProperties());
            // A later child with the same name replaces the earlier one's stored properties.
            String name = attrs.getProperty("name");
            htmlFieldPropertiesSet.put(name,attrs);
            String value = attrs.getProperty("value");
            if (value != null) {
               defaultValues.put(name,value);
               if (!ParseProperty.asBoolean(attrs,"sticky",false)) {
                  resetValues.put(name,value);
               }
            }
         }
      }

      // Runs after the children, so these entries override child values as defaults. For example,
      // "default-city" sets the default for "city", because substring(8) drops the eight-character
      // prefix. Reset values are not affected.
      for (String name : properties.keySet()) {
         if (name.startsWith("default-")) {
            defaultValues.put(name.substring(8), properties.get(name));
         }
      }
   }

   public String getHtml() {
      return html;
   }


   @Override
   public String getProperty(String property) {
      return properties.get(property);
   }


   @Override
   public String[] getPropertyNames() {
      return properties.keySet().toArray(new String[properties.size()]);
   }

   public HashMap<String,String> getProperties() {
      return properties;
   }

   public Set<String> getFieldNames() {
      return htmlFieldPropertiesSet.keySet();
   }

   public HashMap<String,GetProperty> getHtmlFieldPropertiesSet() {
      return htmlFieldPropertiesSet;
   }

   public GetProperty getHtmlFieldProperties(String name) {
      return htmlFieldPropertiesSet.get(name);
   }

   public HashMap<String, String> getResetValues() {
      return resetValues;
   }

   public HashMap<String, String> getDefaultValues() {
      return defaultValues;
   }

   public HashMap<String, ArrayList<String>> getValueDependencies() {
      return dependencies;
   }


}
