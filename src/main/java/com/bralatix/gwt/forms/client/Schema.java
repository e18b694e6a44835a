/*
 * Top-level form description: a property map plus the ordered elements FormManager adds to a form.
 * getProperties exposes props as a GetProperty for lookups such as "focus".
 */
package com.bralatix.gwt.forms.client;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;
import java.util.HashMap;

public class Schema implements ViewContent {


   public HashMap<String,String> props;
   public ArrayList<SchemaElement> elements;

   public final GetProperty getProperties() {
      return ParseProperty.asGetProperty(props);
   }

}
