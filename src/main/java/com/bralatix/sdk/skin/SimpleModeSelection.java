/*
 * Enum of the three simple mode choices, parsed either from a name or from a property set. The
 * overloads without a default forward to the defaulted ones, passing null as the default.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Helper for reading the property that controls when *SIMPLE MODE* is used.
 */
public enum SimpleModeSelection {

   ALWAYS,
   MOBILE,
   NEVER,
   ;

   public static final SimpleModeSelection get(String selectionName) {
      return get(selectionName, null);
   }
   /**
    * Parsing is handed to ObjectsUtil.enumFromString, which receives defaultSelection as its
    * fallback.
    */
   public static final SimpleModeSelection get(String selectionName, SimpleModeSelection defaultSelection) {
      return ObjectsUtil.<SimpleModeSelection>enumFromString(SimpleModeSelection.class, selectionName, defaultSelection);
   }
   public static final SimpleModeSelection load(GetProperty properties) {
      return load(properties, null);
   }
   public static final SimpleModeSelection load(GetProperty properties, SimpleModeSelection defaultSelection) {
      // The name is read from the property keyed by Skin.PROP_NAME_SIMPLE_MODE.
      return get(SimpleProperties.loadString(properties, Skin.PROP_NAME_SIMPLE_MODE), defaultSelection);
   }

}
