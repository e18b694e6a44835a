package com.bralatix.gwt.forms.client;

import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.layout.Group;

/**
 * A container that schema elements add their fields, groups and plain widgets to.
 */
public interface HasFields {


   /**
    * The definition is the schema element the field was built from.
    */
   public void addField(Field<?> field, SchemaElement definition);

   public void addGroup(Group<?, ?> group, FieldGroupDefinition groupDefinition);

   /**
    * Add a widget that does NOT implement the Field interface
    * @param widget The widget to add
    * @param definition The SchemaElement this originated from.
    */
   public void addWidget(Widget widget, SchemaElement definition);

   /**
    * Called when all fields have been added, so implementations can finish
    * up anything they need to do before the Form is used.
    */
   public void onAfterAllFieldsAdded();
}
