/*
 * Contract for each node of a form schema. A node exposes its properties, takes its name from the
 * "name" property by default, and adds itself to a form through a given container.
 */
package com.bralatix.gwt.forms.client;

import com.bralatix.gwt.forms.client.fields.FieldFactorySet;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.props.GetProperty;

import java.util.ArrayList;

public interface SchemaElement extends ViewContent {

   public GetProperty getProperties();

   public default String getName() {
      return getProperties().getProperty("name");
   }

   public ArrayList<? extends GetProperty> getChildrenProperties(String name);

   public void addToForm(Form form, HasFields container, FormContext formctx, FieldFactorySet fieldFactories) throws FormException;
}
