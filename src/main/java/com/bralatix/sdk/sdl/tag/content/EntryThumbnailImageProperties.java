package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Dimensions;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Output the properties of an {@code entry}'s thumbnail image.
 *
 * @hasScopeProvider    Entry
 * @tractionSDLAttribute      width
 *                            [Optional] The maximum width the image should be
 *                            scaled to.
 * @tractionSDLAttribute      height
 *                            [Optional] The maximum height the image should be
 *                            scaled to.
 */
public class EntryThumbnailImageProperties extends Tag {
   public static final String PROP_NAME_NAME = "name";
   
   private static enum Property {
      URL,
      WIDTH,
      HEIGHT;

      /** @return The enum value based on config property value, which must specify a value. */
      public static final Property loadValidProperty(Configuration config) {
         // Blank is the default so that a missing and an empty property both fail the check below.
         String value = SimpleProperties.loadString(config, PROP_NAME_NAME, "");
         if(StringUtils.isBlank(value)) {
            throw ConfiguredElement.missingOrBlankRequiredPropertyException(config, PROP_NAME_NAME);
         }
         // An unrecognized name yields null, reported separately from the blank case.
         Property prop = ObjectsUtil.enumFromString(Property.class, value, null);
         
         if(prop == null) {
            throw new ConfigurationException("Missing or invalid value for "+PROP_NAME_NAME+"= configuration property.");
         }
         
         return prop;
      }
   }
   
   private final Property property;
   
   /** @internal */
   public EntryThumbnailImageProperties(Configuration config) {
      super(config);
      // Validated at construction, so a bad name property fails when the tag is configured rather
      // than at render time.
      property = Property.loadValidProperty(config);
   }

   @Override
   public void eval(Scope scope, PrintWriter out) throws IOException {
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return;
      }
      
      Icon image = entry.getThumbnail();
      final Dimensions<Integer> maxDimensions = getMaxDimensions(scope);
      if(maxDimensions != null) {
         // The scaled icon replaces the original, so the URL, width and height printed all
         // describe the scaled image.
         image = image.getScaled(maxDimensions);
      }
      
      // Each tag instance prints exactly one property, chosen once from its configuration.
      switch(property) {
         case URL:
            out.print(image.getImageURL(scope.getCurrentUrlGenerator()));
            break;
         case WIDTH:
            out.print(image.getWidth());
            break;
         case HEIGHT:
            out.print(image.getHeight());
            break;
      }
   }
   
   /**
    * Return an object representing the pixel dimensions to resize the image to,
    * or null if the image should not be resized.
    * @param scope
    * @return pixel dimensions, or null
    * @tractionSDLAttribute      width
    * @tractionSDLAttribute      height
    */
   protected Dimensions<Integer> getMaxDimensions(Scope scope) {
      String widthAttr = getAttributeValue("width", scope);
      String heightAttr = getAttributeValue("height", scope);

      // Only when both are blank is the image left unscaled; one given dimension is enough to
      // scale.
      if(StringUtils.isBlank(widthAttr) && StringUtils.isBlank(heightAttr)) {
         return null;
      } else { // a dimension that is not specified is passed as -1
         // For example width="100" with no height gives 100 by -1; an unparseable value also
         // becomes -1.
         return Dimensions.getInstanceInPixels(
               NativeTypeConversion.stringToInt(widthAttr, -1), 
               NativeTypeConversion.stringToInt(heightAttr, -1));
      }
   }
}
