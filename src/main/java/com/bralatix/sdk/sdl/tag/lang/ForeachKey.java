/*
 * Iterates the keys of a map derived from a variable's value. A private Foreach receives copies of
 * the 'listvariable' and 'listvariableindex' attributes, the filename and the line number, and
 * performs the variable lookup exactly as a foreach tag would. getMapFromObject then turns that
 * value into a map according to its type, returning null with a warning when no map can be made. A
 * missing variable is logged and gives a null map source.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplestGetPropertyAt;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This tag iterates through the keys in a map or object. The map itself can be a variable or an object
 * that implements {@link GetProperty}.
 */
public class ForeachKey extends AbstractForeachKey<Object> {

   /**
    * The delegate is used only to resolve the list variable; it shares this tag's configuration.
    */
   private final Foreach foreach;

   public ForeachKey(Configuration config) {
      super(config);
      this.foreach = new Foreach(config);
   }

   @Override
   public void addAttribute(Attribute attribute) {
      super.addAttribute(attribute);
      // defaultString keeps a null attribute name from throwing in the switch. Only these two
      // names reach the delegate, while this tag still keeps every attribute.
      switch (StringUtils.defaultString(attribute.getName())) {
      case "listvariable", "listvariableindex":
         this.foreach.addAttribute(attribute);
         break;
      }
   }
   
   @Override
   public void setFilename(String filename) {
      super.setFilename(filename);
      // Keeps the delegate's filename and line number in step with this tag's.
      this.foreach.setFilename(filename);
   }
   
   @Override
   public void setLineNumber(int lineNumber) {
      super.setLineNumber(lineNumber);
      this.foreach.setLineNumber(lineNumber);
   }
   
   @Override
   protected final Object getMapSource(Scope scope) {
      Object obj = getVariableValue(scope);
      if ( obj == null) {
         logWarning(scope, new MissingObjectException(), "No variable for " + this.getName() + "?");
         return null;
      }
      return obj;
   }
   
   @Override
   protected final Map<?, ?> getMap(Scope scope, Object mapSource) { return getMapFromObject(scope, mapSource); }
   
   @Override
   protected final String getMapVariableName(Scope scope, AbstractForeachKey<Object>.MapWrapper wrapper) {
      // When the source is already a Map, the method returns null; otherwise it uses the 'setmap'
      // attribute, which defaults to "map".
      if(wrapper.getMapSource() instanceof Map<?,?>) return null;
      return getAttributeValue("setmap", scope, "map");
   }
   
   protected Object getVariableValue(Scope scope) {
      return foreach.getListVariable(scope);
   }

   protected Map<?, ?> getMapFromObject( Scope scope, Object o ) {
      if(o instanceof Map<?,?> map) {
         return map;
      } else if (o instanceof GetPropertyAt props) {
         return props.asGetProperty().getAllProperties();
      } else if (o instanceof GetProperty props) {
         return props.getAllProperties();
      } else if (o instanceof ConfiguredElement objConfig) {
         return objConfig.getConfiguration().getAllProperties();
      } else if (o instanceof Object[] oArray) {
         return SimplestGetPropertyAt.getInstance(Arrays.asList(oArray)).asGetProperty().getAllProperties();
      } else if (o instanceof List<?> oList) {
         return SimplestGetPropertyAt.getInstance(oList).asGetProperty().getAllProperties();
      } else if (o instanceof String s) {
         return getMapFromSerialization(scope, s);
      } else {
         return getMapFromOtherObject(scope, o);
      }
   }

   protected Map<String, String> getMapFromSerialization(Scope scope, String s) {
      Map<String, String> map = new LinkedHashMap<>();
      // A LinkedHashMap keeps entries in parse order; null is returned when string2map reports
      // failure.
      if (NativeTypeConversion.string2map(s, map)) {
         return map;
      } else {
         return null;
      }
   }

   protected Map<String, String> getMapFromOtherObject(Scope scope, Object o) {
      // Unsupported types are logged as a missing Map and give null.
      logMissingObjectWarning(scope, Map.class, getName() + " failed to determine a Map from " + o);
      return null;
   }
   
}
