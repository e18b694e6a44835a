/*
 * Builds a layout group from a schema group definition. addToForm picks the group type, adds each
 * child field into that group instead of the outer container, then passes the finished group to
 * the container.
 */
package com.bralatix.gwt.forms.client;

import com.bralatix.gwt.forms.client.fields.FieldFactorySet;
import com.bralatix.gwt.forms.client.layout.FieldRow;
import com.bralatix.gwt.forms.client.layout.FieldsetGroup;
import com.bralatix.gwt.forms.client.layout.Group;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;

public class FieldGroupDefinition extends AbstractSchemaElement {

   public String name;

   public ArrayList<FieldDefinition> fields;

   @Override
   public final ArrayList<? extends GetProperty> getChildrenProperties(String name) {
      // A fresh empty list is returned on every call, whatever name is asked for.
      ArrayList<GetProperty> result = new ArrayList<GetProperty>();
      return result;
   }

   @Override
   public final void addToForm(Form form, HasFields container, FormContext formctx, FieldFactorySet fieldFactories)
         throws FormException {
      Group<?,?> group = getGroup();
      for (FieldDefinition field : fields) {
         field.addToForm(form, group, formctx, fieldFactories);
      }
      // Runs after the loop so the group has seen every field, and before addGroup so the
      // container receives a finished group.
      group.onAfterAllFieldsAdded();
      container.addGroup(group, this);

   }


   private final Group<?, ?> getGroup() {
      Group<?,?> group;

      // A missing type gives the empty string and so reaches the default branch, building a
      // FieldsetGroup. Lowercasing lets "Composite" select FieldRow.
      String tagName = ParseProperty.asString(getProperties(),"type","").toLowerCase();
      switch (tagName) {
      case "fieldset":
      default:
         group = new FieldsetGroup(this);
         break;
      case "composite":
         group = new FieldRow(this);
         break;
      }

      return group;
   }

}
